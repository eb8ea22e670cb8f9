package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Google's GCM client library (com.google.android.gcm, not available here): a plain
 * stand-in. The app's <package>.GCMIntentService extends it; GCMRegistrar starts that service with
 * a registration intent, and any other intent handed to it is a pushed message.
 */
public abstract class GCMBaseIntentService extends IntentService {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

	/**
	 * The sender ids are ignored; the GCM library keeps them to retry registration.
	 */
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	/**
	 * Returns true to have the registration tried again; nothing retries it here.
	 */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	/**
	 * Public, so that a host can also hand an intent straight to the callbacks.
	 */
	@Override
	public final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();

		if (ACTION_REGISTRATION.equals(intent.getAction())) {
			String regId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
			String unregistered = intent.getStringExtra(EXTRA_UNREGISTERED);
			String error = intent.getStringExtra(EXTRA_ERROR);

			if (regId != null) {
				onRegistered(context, regId);
			} else if (unregistered != null) {
				onUnregistered(context, unregistered);
			} else if (ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
				onRecoverableError(context, error);
			} else if (error != null) {
				onError(context, error);
			}
		} else {
			// A deleted-messages notice also lands here; the library routes it to
			// onDeletedMessages, which this class lacks.
			onMessage(context, intent);
		}
	}
}
