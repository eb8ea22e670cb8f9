/*
 * Keeps the signed-in user's session and the app's notification settings as static state, backed
 * by string preferences read and written through CustomApplication.loadPref and savePref. The user
 * id, mobile, prefix and hash code are cached in fields and fall back to the stored value when the
 * cache fails Utils.isValidString, while name, surname, email and notifier id are read from
 * preferences on every call. The User object is rebuilt from those preferences on first access. A
 * list of blocked notifier ids lives in memory and is mirrored in preferences as a JSON array
 * string. Sound, vibration, notification, distance and a daily from/until time window are stored
 * as plain strings and parsed on read.
 */
package com.privenex.snotify;

import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;

import com.privenex.snotify.customObjects.User;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class SessionInfo {
	/**
	 * In-memory caches. An empty string means nothing is cached, and the setters reset a cache to
	 * "" when given null.
	 */
	private static String USER_ID = "";
	private static String MOBILE = "";
	private static String PREFIX = "";
	private static String HASHCODE = "";
	private static User USER = null;
	/**
	 * Stays null until it is first loaded or added to, so readers must handle null, as
	 * isNotAllowedNotifier does.
	 */
	private static ArrayList<String> notifiersArray;

	
	/**
	 * Rebuilds USER from stored preferences on first use. restoreUserInfo always assigns a new
	 * User, so this does not return null.
	 */
	public static User getUser(){
		if (USER == null){
			restoreUserInfo();
		}
		return USER;
	}

	/**
	 * Writes each field of the user to preferences and then reloads the blocked-notifier list.
	 * Passing null clears every stored field, including the hash code, which this method never
	 * sets from a user, and then calls CustomApplication.resetUser.
	 */
	public static void setUser(User user){
		USER = user;
		if (USER != null) {
			SessionInfo.setUserID(user.getId());
			SessionInfo.setMobile(user.getMobile());
			SessionInfo.setName(user.getName());
			SessionInfo.setSurname(user.getSurname());
			SessionInfo.setEmail(user.getMail());
			SessionInfo.setNotifierId(user.getNotifierId());
			SessionInfo.setEmailActive(user.isEmailActive());
			SessionInfo.restoreNotifiersArray();
		} else {
			SessionInfo.setUserID(null);
			SessionInfo.setMobile(null);
			SessionInfo.setHashCode(null);
			SessionInfo.setName(null);
			SessionInfo.setSurname(null);
			SessionInfo.setEmail(null);
			SessionInfo.setNotifierId(null);
			SessionInfo.setEmailActive(false);
			CustomApplication.resetUser();
		}
	}
	
	/**
	 * Does the same writes as setUser but skips reloading the notifier list. A null argument only
	 * clears USER and leaves preferences untouched, so the next getUser call rebuilds a User from
	 * them.
	 */
	public static void setUserInfo(User user){
		USER = user;
		if (USER != null) {
			SessionInfo.setUserID(user.getId());
			SessionInfo.setMobile(user.getMobile());
			SessionInfo.setName(user.getName());
			SessionInfo.setSurname(user.getSurname());
			SessionInfo.setEmail(user.getMail());
			SessionInfo.setNotifierId(user.getNotifierId());
			SessionInfo.setEmailActive(user.isEmailActive());
		} 
	}
	
	
	/**
	 * Builds the User through the getters, so each field takes whatever is currently stored for
	 * its key, and also reloads the blocked-notifier list.
	 */
	public static void restoreUserInfo(){
		USER = new User();
		USER.setId(getUserID());
		USER.setMobile(getMobile());
		USER.setName(getName());
		USER.setSurname(getSurname());
		USER.setMail(getEmail());
		USER.setNotifierId(getNotifierId());
		USER.setEmailActive(isEmailActive());
		restoreNotifiersArray();
	}
	
	/**
	 * A missing or invalid stored value counts as a first run. Otherwise Boolean.valueOf applies,
	 * so anything but "true" (case-insensitive) gives false.
	 */
	public static boolean isFirstRun(){
		return Utils.isValidString(CustomApplication.loadPref("isfirstRun"))? Boolean.valueOf(CustomApplication.loadPref("isfirstRun")) : true;
	}
	
	public static void firstRunDone(){
		CustomApplication.savePref("isfirstRun", "false");
	}
	
	
	/**
	 * Leaves an empty list rather than null, so later checks do not reload from preferences.
	 */
	public static void removeNotifiersArray(){
		CustomApplication.savePref("notifiersArray", null);
		notifiersArray = new ArrayList<String>();
	}
	
	/**
	 * Replaces the in-memory list with the stored JSON array. With nothing valid stored, it passes
	 * null to savePref for the key and starts an empty list. A JSONException is printed and not
	 * rethrown.
	 */
	public static void restoreNotifiersArray(){
		String notifierIds = CustomApplication.loadPref("notifiersArray");
		if (Utils.isValidString(notifierIds)){
			try {
				JSONArray jsArray = new JSONArray(notifierIds);
				notifiersArray = new ArrayList<String>();
				for (int i=0; i<jsArray.length(); i++){
					notifiersArray.add(jsArray.getString(i));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		} else {

			CustomApplication.savePref("notifiersArray", null);
			notifiersArray = new ArrayList<String>();

		}
	}
	
	/**
	 * Loads the list from preferences only while it is still null, then checks membership.
	 * Example: with ["12","34"] stored, "34" gives true and "56" gives false. Missing or
	 * unparsable data gives false.
	 */
	public static boolean isNotAllowedNotifier(String notifierId){
		if (notifiersArray != null){
			if (notifiersArray.contains(notifierId))
				return true;
		} else {
			// List not loaded yet: read it from the stored JSON preference
			String notifierIds = CustomApplication.loadPref("notifiersArray");
			if (Utils.isValidString(notifierIds)){
				try {
					JSONArray jsArray = new JSONArray(notifierIds);
					notifiersArray = new ArrayList<String>();
					for (int i=0; i<jsArray.length(); i++){
						notifiersArray.add(jsArray.getString(i));
					}
					if (notifiersArray.contains(notifierId))
						return true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} 
		}
		return false;
	}
	
	/**
	 * Creates the list if needed, skips duplicates, and rewrites the whole stored array on every
	 * call, even when nothing was added.
	 */
	public static void addNotAllowedNotifier(String notifierId){
		if (notifiersArray == null)
			notifiersArray = new ArrayList<String>();
		if (!notifiersArray.contains(notifierId))
			notifiersArray.add(notifierId);
		// Saved as a JSON array of strings, e.g. ids 12 and 34 give ["12","34"], which is later
		// read back with JSONArray.
		CustomApplication.savePref("notifiersArray", new JSONArray(notifiersArray).toString());
	}
	
	/**
	 * Does nothing while the list is not loaded. Otherwise it removes the first matching id and
	 * saves the full array again.
	 */
	public static void removeNotAllowedNotifier(String notifierId){
		if (notifiersArray != null){
			notifiersArray.remove(notifierId);
			CustomApplication.savePref("notifiersArray", new JSONArray(notifiersArray).toString());
		}
	}
	
	/**
	 * Stored as text: 2.5f is saved as "2.5".
	 */
	public static void changeDistance(float newDistance){
		CustomApplication.savePref("distance", String.valueOf(newDistance));
	}
	
	/**
	 * Example: a stored "2.5" gives 2.5f. With nothing stored the distance is 0.
	 */
	public static float getDistance(){
		return (CustomApplication.loadPref("distance") != null && CustomApplication.loadPref("distance") != "" ) 
				? Float.parseFloat(CustomApplication.loadPref("distance")) : 0F;
	}
	
	/**
	 * Returns the cache if it is valid, else copies the "hashcode" preference into it. A null
	 * preference leaves the cache at "".
	 */
	public static String getHashCode(){
		if (Utils.isValidString(HASHCODE))
			return HASHCODE;
		
		String tmpHashCode = CustomApplication.loadPref("hashcode");
		if (tmpHashCode != null)
			HASHCODE = tmpHashCode;
		
		return HASHCODE;
	}
	
	/**
	 * With null, null is passed to savePref and the cache becomes "", so the next getHashCode
	 * looks in preferences again.
	 */
	public static void setHashCode(String hashCode){
		if (hashCode != null) {
			HASHCODE = hashCode;
			CustomApplication.savePref("hashcode", hashCode);
		} else {
			CustomApplication.savePref("hashcode", hashCode);
			HASHCODE = "";
		}
	}
	
	/**
	 * Uses the same cache-then-preference lookup as getHashCode, with the "userId" key.
	 */
	public static String getUserID(){
		
		if (Utils.isValidString(USER_ID))
			return USER_ID;
		
		String tmpUserId = CustomApplication.loadPref("userId");
		
		if (tmpUserId != null)
			USER_ID = tmpUserId;
		
		return USER_ID;
	}
	
	public static void setUserID(String newUserId){
		if (newUserId != null) {
			USER_ID = newUserId;
			CustomApplication.savePref("userId", newUserId);	
		} else {
			USER_ID = "";
			CustomApplication.savePref("userId", newUserId);
			
		}
		
	}
	
	/**
	 * Uses the same cache-then-preference lookup, with the "mobile" key.
	 */
	public static String getMobile(){
		if (Utils.isValidString(MOBILE))
			return MOBILE;
		
		String tmpMobile = CustomApplication.loadPref("mobile");
		
		if (tmpMobile != null)
			MOBILE = tmpMobile;
		
		return MOBILE;
	}
	
	/**
	 * Uses the same cache-then-preference lookup, with the "prefix" key.
	 */
	public static String getPrefix(){
		if (Utils.isValidString(PREFIX))
			return PREFIX;
		
		String tmpPrefix = CustomApplication.loadPref("prefix");
		
		if (tmpPrefix != null)
			PREFIX = tmpPrefix;
		
		return PREFIX;
	}
	
	
	/**
	 * Unlike the getters above, these have no cache and read preferences on every call.
	 */
	public static String getEmail(){
		return CustomApplication.loadPref("email");
	}
	
	public static String getName(){
		return CustomApplication.loadPref("name");
	}
	
	public static String getSurname(){
		return CustomApplication.loadPref("surname");
	}
	
	public static String getNotifierId(){
		return CustomApplication.loadPref("notifierId");
	}
	
	/**
	 * A missing value means false. Otherwise the stored "true" or "false" is parsed with
	 * Boolean.valueOf.
	 */
	public static boolean isEmailActive(){
		String isActive = CustomApplication.loadPref("emailActive");
		return (isActive != null) ? Boolean.valueOf(isActive) : false;
	}
	
	/**
	 * Goes through getUser, so it may trigger restoreUserInfo. It is true when the user's notifier
	 * id passes Utils.isValidString.
	 */
	public static boolean isNotifier(){
		return Utils.isValidString(SessionInfo.getUser().getNotifierId()); 
	}
					
	/**
	 * Both branches make the same call, so null is passed to savePref as is. The same holds for
	 * the name, surname and notifier id setters below.
	 */
	public static void setEmail(String newEmail){
		if (newEmail != null)
			CustomApplication.savePref("email", newEmail);
		else
			CustomApplication.savePref("email", newEmail);
	}
	
	public static void setName(String newName){
		if (newName != null)
			CustomApplication.savePref("name", newName);
		else
			CustomApplication.savePref("name", newName);
	}
	
	public static void setSurname(String newSurname){
		if (newSurname != null)
			CustomApplication.savePref("surname", newSurname);
		else
			CustomApplication.savePref("surname", newSurname);
	}
	
	public static void setNotifierId(String newNotifierId){
		if (newNotifierId != null)
			CustomApplication.savePref("notifierId", newNotifierId);
		else
			CustomApplication.savePref("notifierId", newNotifierId);
	}
	
	/**
	 * Saved as "true" or "false" and read back by isEmailActive.
	 */
	public static void setEmailActive(boolean isActive){
		CustomApplication.savePref("emailActive", String.valueOf(isActive));
	}
	
	/**
	 * Unlike setEmail, this also updates the MOBILE cache. Null resets the cache to "".
	 */
	public static void setMobile(String newMobile){
		if (newMobile != null) {
			MOBILE = newMobile;
			CustomApplication.savePref("mobile", newMobile);
		} else {
			CustomApplication.savePref("mobile", newMobile);
			MOBILE = "";
		}
	}
	
	public static void setPrefix(String newPrefix){
		if (newPrefix != null) {
			PREFIX = newPrefix;
			CustomApplication.savePref("prefix", newPrefix);
		} else {
			CustomApplication.savePref("prefix", newPrefix);
			PREFIX = "";
		}
	}
	
	
	/**
	 * Defaults to enabled. When no valid value is stored, it saves "true" first, so later calls
	 * read the stored flag.
	 */
	public static boolean areNotificationsEnabled(){
		
		
		if (Utils.isValidString(CustomApplication.loadPref("notificationsEnabled"))){
			return Boolean.valueOf(CustomApplication.loadPref("notificationsEnabled"));
		} else {
			enableNotifications();
			return true;
		}
	}
	
	
	public static void disableNotifications(){
		
		CustomApplication.savePref("notificationsEnabled", "false");
		
	}
	
	public static void enableNotifications(){
		CustomApplication.savePref("notificationsEnabled", "true");
	}
	
	/**
	 * Uses the same default as notifications: it writes "true" when nothing valid is stored.
	 */
	public static boolean isVibrationEnabled(){		
		if (Utils.isValidString(CustomApplication.loadPref("vibrationEnabled"))){
			return Boolean.valueOf(CustomApplication.loadPref("vibrationEnabled"));
		}
		else{
			enableVibration();
			return true;
		}
	}
	
	/**
	 * Uses "yes"/"no" rather than "true"/"false", and any stored value other than "yes" means
	 * disabled. With nothing valid stored, it writes "yes" and returns true.
	 */
	public static boolean isSoundEnabled(){
		if (Utils.isValidString(CustomApplication.loadPref("soundEnabled"))){
			Logger.i("TAG", "Sound enabled "+ CustomApplication.loadPref("soundEnabled"));
			return (CustomApplication.loadPref("soundEnabled").equals("yes") ? true : false);
		} else {
			Logger.i("TAG", "Sound enabled is true");
			enableSounds();
			return true;
		} 	
	}
	
	public static void disableVibration(){
		CustomApplication.savePref("vibrationEnabled", "false");
	}
	
	public static void enableVibration(){
		CustomApplication.savePref("vibrationEnabled", "true");
	}
	
	public static void enableSounds(){
		CustomApplication.savePref("soundEnabled", "yes");
	}
	
	public static void disableSounds(){
		CustomApplication.savePref("soundEnabled", "no");
	}
	
	/**
	 * Parses the tone string stored by setSoundUri or setDefaultSoundUri.
	 */
	public static Uri getSoundUri(){
		String tone = CustomApplication.loadPref("soundUri");		
		return Uri.parse(tone);
	}
	
	public static void setSoundUri(Uri uri){
		CustomApplication.savePref("soundUri", uri.toString());				
	}
	
	/**
	 * Stores the first non-null of three: the device's current notification ringtone (looked up
	 * through ConnectionConfig.getContext()), RingtoneManager's default notification Uri, then
	 * Settings.System.DEFAULT_NOTIFICATION_URI.
	 */
	public static void setDefaultSoundUri(){
		if (RingtoneManager.getActualDefaultRingtoneUri(ConnectionConfig.getContext(), RingtoneManager.TYPE_NOTIFICATION) != null){
			CustomApplication.savePref("soundUri", RingtoneManager.getActualDefaultRingtoneUri(ConnectionConfig.getContext(),RingtoneManager.TYPE_NOTIFICATION).toString());
		} else if (RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) != null){
			CustomApplication.savePref("soundUri", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
		} else {
			CustomApplication.savePref("soundUri", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
		}
	}
	
	/**
	 * Keeps only the hour of day and minute and drops the date. Example: 22:30 to 07:15 stores
	 * "22", "30", "7" and "15".
	 */
	public static void saveInterval(Calendar from, Calendar to){
		CustomApplication.savePref("fromHour", String.valueOf(from.get(Calendar.HOUR_OF_DAY)));
		CustomApplication.savePref("fromMinute", String.valueOf(from.get(Calendar.MINUTE)));
		CustomApplication.savePref("untilHour", String.valueOf(to.get(Calendar.HOUR_OF_DAY)));
		CustomApplication.savePref("untilMinute", String.valueOf(to.get(Calendar.MINUTE)));
	}
	
	/**
	 * Passes null to savePref for each of the four keys that saveInterval writes.
	 */
	public static void removeInterval(){
		
		CustomApplication.savePref("fromHour", null);
		CustomApplication.savePref("fromMinute", null);
		CustomApplication.savePref("untilHour", null);
		CustomApplication.savePref("untilMinute", null);
	}
	
	/**
	 * Returns null unless all four parts pass Utils.isValidString. Otherwise it sets the stored
	 * hour and minute on two Calendars dated today, with seconds zeroed. Example: 22:30 to 07:15
	 * gives "from" today at 22:30:00 and "until" today at 07:15:00, so "until" can fall before
	 * "from" and callers must handle a window that crosses midnight.
	 */
	public static Map<String, Calendar> getInterval(){
		Map<String, Calendar> intervalMap = null;
		
		if (Utils.isValidString(CustomApplication.loadPref("fromHour")) &&
			Utils.isValidString(CustomApplication.loadPref("fromMinute")) &&
		Utils.isValidString(CustomApplication.loadPref("untilHour")) &&
		Utils.isValidString(CustomApplication.loadPref("untilMinute")) ) {
			
			
			// Integer.valueOf throws NumberFormatException if a stored part is not an integer.
			int fromHour = Integer.valueOf(CustomApplication.loadPref("fromHour"));
			int fromMinute = Integer.valueOf(CustomApplication.loadPref("fromMinute"));
			int untilHour = Integer.valueOf(CustomApplication.loadPref("untilHour"));
			int untilMinute = Integer.valueOf(CustomApplication.loadPref("untilMinute"));
			
			Calendar until = Calendar.getInstance();
			until.set(Calendar.HOUR_OF_DAY, untilHour);
			until.set(Calendar.MINUTE, untilMinute);
			until.set(Calendar.SECOND, 0);
			
			Calendar from = Calendar.getInstance();
			from.set(Calendar.HOUR_OF_DAY, fromHour);
			from.set(Calendar.MINUTE, fromMinute);
			from.set(Calendar.SECOND, 0);
			
			intervalMap = new HashMap<String, Calendar>();
						
			intervalMap.put("from", from);
			intervalMap.put("until", until);
					
		}		
		return intervalMap;		
	}
	
	
	
}
