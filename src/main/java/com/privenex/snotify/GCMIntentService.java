/*
 * Translates each GCM callback into an in-app broadcast built by newIntent, whose action is the
 * package name plus a fixed suffix for each event. Registration ids and error ids travel as
 * extras, while the whole extras of a pushed message are copied over. Only the message uses an
 * ordered broadcast, and only onRecoverableError returns a value, which it takes from the base
 * class.
 */
package com.privenex.snotify;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Called back by GCM. Each callback is relayed as a broadcast named after the package
 * (NotificationsReceiver and the open screens listen for them). A pushed message goes out as an
 * ordered broadcast so that an open screen, registered with a higher priority, can take it first.
 */
public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMIntentService";

	public GCMIntentService() {
		// The base class receives the sender id from ConnectionConfig each time the service is
		// constructed.
		super(ConnectionConfig.getSenderId());
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Logger.i(TAG, "Device registered");
		Intent intent = newIntent(context, ".GCMRegistered");
		intent.putExtra("regId", registrationId);
		context.sendBroadcast(intent);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Logger.i(TAG, "Device unregistered");
		Intent intent = newIntent(context, ".GCMUnregistered");
		intent.putExtra("regId", registrationId);
		context.sendBroadcast(intent);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Logger.i(TAG, "Received message");
		Intent message = newIntent(context, ".GCMMessage");
		// All extras of the GCM intent are copied, so receivers read the payload keys exactly as
		// the server sent them.
		message.putExtras(intent);
		// A null receiver permission means no permission is required; because newIntent sets the
		// package, delivery stays within this app.
		context.sendOrderedBroadcast(message, null);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Logger.i(TAG, "Received error: " + errorId);
		Intent intent = newIntent(context, ".GCMError");
		intent.putExtra("error", errorId);
		context.sendBroadcast(intent);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Logger.i(TAG, "Received recoverable error: " + errorId);
		Intent intent = newIntent(context, ".GCMRecoverableError");
		intent.putExtra("error", errorId);
		context.sendBroadcast(intent);
		// The decision whether to retry stays with the base class; the broadcast only informs
		// listeners.
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * The package is set so that the receivers declared in the manifest get it too.
	 */
	private static Intent newIntent(Context context, String action) {
		Intent intent = new Intent(context.getPackageName() + action);
		intent.setPackage(context.getPackageName());
		return intent;
	}
}
