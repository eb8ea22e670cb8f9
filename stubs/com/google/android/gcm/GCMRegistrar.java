package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Google's GCM client library (com.google.android.gcm, not available here): a plain
 * stand-in that reaches no network. register makes a registration id locally, keeps it in
 * preferences of its own and, when the app has a <package>.GCMIntentService, starts that service
 * with the id, as the library delivers it to the app.
 */
public final class GCMRegistrar {

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/**
	 * Every device can use GCM here.
	 */
	public static void checkDevice(Context context) {
	}

	/**
	 * The manifest is not checked here.
	 */
	public static void checkManifest(Context context) {
	}

	/**
	 * Returns "" until register has run, and again after unregister.
	 */
	public static String getRegistrationId(Context context) {
		// Unlike the library, a saved id is kept when the app's version changes.
		return getPreferences(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		// The sender ids are ignored; the library sends them to GCM and gets the id back later.
		String regId = UUID.randomUUID().toString();
		setRegistrationId(context, regId);

		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId);
		startIntentService(context, intent);
	}

	public static void unregister(Context context) {
		String regId = getRegistrationId(context);
		// Cleared at once, not on GCM's reply.
		setRegistrationId(context, "");

		Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
		intent.putExtra(GCMBaseIntentService.EXTRA_UNREGISTERED, regId);
		startIntentService(context, intent);
	}

	private static void setRegistrationId(Context context, String regId) {
		getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Starts the app's <package>.GCMIntentService with the intent; without that class the id is
	 * only kept.
	 */
	private static void startIntentService(Context context, Intent intent) {
		String className = context.getPackageName() + ".GCMIntentService";
		try {
			Class.forName(className, false, context.getClassLoader());
		} catch (ClassNotFoundException e) {
			return;
		}
		intent.setClassName(context, className);
		context.startService(intent);
	}
}
