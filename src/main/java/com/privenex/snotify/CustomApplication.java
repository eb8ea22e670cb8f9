/*
 * Sets up process-wide state at app start: it points ConnectionConfig at the PRO environment,
 * replaces its retry intervals and timeouts, and loads SQLCipher's native libraries. It also keeps
 * the application context in a static field so the static savePref and loadPref helpers can use a
 * private preferences file, and resetUser uses them and SessionInfo to restore first-run defaults.
 */
package com.privenex.snotify;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import net.sqlcipher.database.SQLiteDatabase;

public class CustomApplication extends Application {
    
	/**
     * Action Type.
     */
    public enum ActionType {
        SHARE,
        DOWNLOAD,
        PREVIEW
    }
    
	private static Context ctx;
	
	/**
	 * These are distinct integer codes from 1 to 24; a new one must take an unused value to stay
	 * unique.
	 */
	public static int CHANGE_SETTINGS_SCREEN_REQCODE = 1;
	public static int SHOW_NOTIFIER_SCREEN_REQCODE = 2;
	public static int QUERY_MSG_NOTIFIER_SCREEN_REQCODE = 3;
	public static int MSG_GROUPED_SCREEN_REQCODE = 4;
	public static int SHOW_MESSAGE_SCREEN_REQCODE = 5;
	public static int SCAN_SCREEN_REQCODE = 6;
	public static int SOUND_PICKER_SCREEN_REQCODE = 7;
	public static int ALARM_REQCODE_FROM = 8;
	public static int ALARM_REQCODE_UNTIL = 9;
	public static int MSG_FAVORITE_SCREEN_REQCODE = 10;
	public static int REQCODE_SELECTIMAGEFROMGALLERY = 11;
	public static int REQUEST_CROP_ICON = 12;
	public static int REPLY_MESSAGE_SCREEN_REQCODE = 13;
	public static int REQCODE_SELECTFILE = 14;
	public static int USERS_LIST_SCREEN_REQCODE = 15;
	public static int USERS_MESSAGES_SCREEN_REQCODE = 16;
	public static int SHOW_USER_MESSAGE_SCREEN_REQCODE = 17;
	public static int USERS_MESSAGES_GROUPED_SCREEN_REQCODE = 18;
	public static int REQCODE_QUERY_NOTIFIERS = 19;
	public static int REQCODE_QUERY_PROXIMITY = 20;
	public static int SHOW_PROX_MESSAGE_SCREEN_REQCODE = 21;
	public static int SHOW_PROX_FAV_MESSAGE_SCREEN_REQCODE = 22;
	public static int REQCODE_TERMS = 23;
	public static int REQCODE_GUIDE = 24;

	/****************************************************************/
	/*	 This method is called when the application starts			*/
	/*																*/
	/****************************************************************/
	@Override
    public void onCreate() {
        super.onCreate(); 

        // The static ctx is only set here, so savePref, loadPref and resetUser fail if they run
        // before onCreate. The following initialize with PRO (ordinal 2) stores endpoint "3",
        // which ConnectionConfig.getEnvironment maps to ServerURLs.SERVER_PRO.
        ctx = getApplicationContext();
        
        // Initializes the connection configuration (PRO environment)
		ConnectionConfig.initialize(this,
                ConnectionConfig.KEnvironment.PRO);
		
		Logger.disableLogs();
		
		// Initializes retry intervals
		ConnectionConfig.setRetryIntervals(new long[]{1000, 2000});
		
		// Forces the timeout values
		ConnectionConfig.setConnectionTimeout(10000);
		// These calls replace ConnectionConfig's 2000 and 5000 ms retry defaults and its 15000 ms
		// socket timeout; the connection timeout stays at 10000 ms.
		ConnectionConfig.setSocketTimeout(20000);

		// SQLCipher's native libraries must be loaded before any encrypted database is opened, so
		// this runs at start.
		SQLiteDatabase.loadLibs(this);
    }

	
	public static void savePref(String key, String value) {
		// A null value is stored as an empty string and any other value is trimmed, so "  abc " is
		// saved as "abc".
		String newValue = "";
		
		if(value != null) newValue = value.trim();
		
		SharedPreferences sp = ctx.getSharedPreferences("snotify_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();
		e.putString(key, newValue);
		// commit writes synchronously, so a loadPref that follows sees the new value.
		e.commit();
	}
	
	public static String loadPref(String key) {
		SharedPreferences sp = ctx.getSharedPreferences("snotify_prefs", Context.MODE_PRIVATE);
		String ret = sp.getString(key, null);
		
		// A missing key yields an empty string rather than null, which matches how savePref stores
		// null.
		if(ret == null) ret = "";
		
		return ret;
	}
	
	public static void resetUser() {
		// The flag is stored as the string "true" because every value in these preferences is a
		// string.
		savePref("isfirstRun", "true");
		SessionInfo.enableNotifications();
		SessionInfo.enableVibration();
		SessionInfo.removeInterval();
		SessionInfo.removeNotifiersArray();
	}
}
