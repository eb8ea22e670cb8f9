/*
 * Once the session holds a valid hash code and a stored interval, this re-creates two daily
 * repeating alarms that broadcast to OneShotAlarm. One fires at the interval's "from" time with
 * enable false, the other at its "until" time with enable true. addAlarm moves a time that has
 * already passed to the next day before scheduling.
 */
package com.privenex.snotify.settings;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.privenex.snotify.CustomApplication;
import com.privenex.snotify.Logger;
import com.privenex.snotify.SessionInfo;
import com.privenex.snotify.Utils;

import java.util.Calendar;
import java.util.Map;

public class OnBootReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if(Utils.isValidString( SessionInfo.getHashCode()  ) ) {
			
			Map< String, Calendar > interval = SessionInfo.getInterval();
			if(interval != null) {
				
				addAlarm(context, interval.get("from"), false, CustomApplication.ALARM_REQCODE_FROM);
				
				addAlarm(context, interval.get("until"), true, CustomApplication.ALARM_REQCODE_UNTIL);
				
			}
			
		}
		
		Logger.i("OnBootReceiver", "Cell phone just rebooted");
		
	}
	
	static void addAlarm(Context ctx, Calendar cal, boolean enable, int req_code) {
		
		Calendar now = Calendar.getInstance();
		
		// If the time has already passed today, start tomorrow
		if( now.getTimeInMillis() > cal.getTimeInMillis()) {
			// For example, at 22:00 a 07:00 time has already passed, so the alarm starts at 07:00
			// tomorrow, while a 23:00 time stays today.
			cal.add(Calendar.DAY_OF_MONTH, 1);
		}
    	
		Intent notificationIntent = new Intent( ctx, OneShotAlarm.class );
        notificationIntent.putExtra("enable", enable);
        
        // The request code keeps the two alarms apart; scheduling again with the same code
        // replaces that earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast( ctx, req_code, notificationIntent, 0);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        
        am.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
		
	}
	
}
