/*
 * Decides where the app goes at launch. If a session hash code is stored, it downloads a banner,
 * restores the saved user, registers for push notifications and opens the grouped message list. If
 * no hash code is stored, it goes straight to registration. Both outcomes of the banner request
 * end in the message list: success shows the image and leaves 300 ms later, while an error leaves
 * at once. Every route finishes this activity, so back never returns to the splash.
 */
package com.privenex.snotify.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;

import com.bugsense.trace.BugSenseHandler;
import com.privenex.snotify.ConnectionConfig;
import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.CustomError;
import com.privenex.snotify.CustomResponse;
import com.privenex.snotify.ImageLoader;
import com.privenex.snotify.Logger;
import com.privenex.snotify.R;
import com.privenex.snotify.RequestListener;
import com.privenex.snotify.SessionInfo;
import com.privenex.snotify.Utils;
import com.privenex.snotify.customElements.ResizableImageView;
import com.privenex.snotify.messages.MessagesGrouped;
import com.privenex.snotify.server_requests.UserRequests;
import com.google.android.gcm.GCMRegistrar;

public final class AutoLoginActivity extends Activity {

	private ResizableImageView image_loading;
	private ProgressBar progressBar;

	private Context ctx;
	private Activity activity;
	private static String TAG = "LoginActivity";

	private CustomDialog dlg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		ctx = this;
		activity = this;

		// Crash reporting is started before any of the routing requests below are made.
		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");

		image_loading = (ResizableImageView) findViewById(R.id.splash_image);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

		// A valid stored hash code is the only sign of an existing session; any other value sends
		// the user to registration.
		if (Utils.isValidString(SessionInfo.getHashCode())) {
			downloadBanner();
		}
		else {
			launchRegister();
		}
	}

	private void downloadBanner() {
		UserRequests.downloadBanner(new RequestListener<String>() {
			@Override
			public void onComplete(CustomResponse<String> response) {
				// The response content is handed to the image loader as the banner source,
				// together with the progress bar shown while it loads.
				ImageLoader imageLoader = new ImageLoader(AutoLoginActivity.this, R.drawable.icon_red);
				imageLoader.DisplayImage(response.getContent(), image_loading, progressBar);

				// The user is restored before notification registration, which checks the
				// session's notification flag.
				SessionInfo.restoreUserInfo();
				registerNotifications();

				Handler mainHandler = new Handler(getMainLooper());
				Runnable myrunnable = new Runnable() {
					@Override
					public void run() {
						startMainActivity();
					}
				};
				// startMainActivity runs on the main thread 300 ms later, leaving the banner on
				// screen for that time.
				mainHandler.postDelayed(myrunnable, 300);
			}

			@Override
			public void onError(CustomError error) {
				SessionInfo.restoreUserInfo();
				registerNotifications();
				startMainActivity();
			}
		});
	}

	/**
	 * Nothing happens unless notifications are enabled in the session. Without a stored
	 * registration id it asks GCM to register with the configured sender id; with one it sends
	 * that id to the server. Server failures are only logged here, while LoginActivity also
	 * schedules a retry.
	 */
	private void registerNotifications() {
		if (SessionInfo.areNotificationsEnabled()) {

			// Make sure the device has the proper dependencies.
			GCMRegistrar.checkDevice(ctx);

			// Make sure the manifest was properly set.
			GCMRegistrar.checkManifest(ctx);

			// Get GCM registration id
			final String regId = GCMRegistrar.getRegistrationId(ctx);

			// Check if regid already presents
			if (regId.equals("")) {
				// Register with GCM
				Logger.i(TAG, "Registering on GCM...");
				GCMRegistrar.register(ctx, ConnectionConfig.getSenderId());

			}

			else {
				// Device is already registered on GCM Server
				Logger.w(TAG, "Device already registered...");
				Logger.i(TAG, "RegistrationID present");
				UserRequests.registerNotifications(regId, new RequestListener() {
					@Override
					public void onComplete(CustomResponse response) {
						Logger.i(TAG, "Notifications active");
					}

					@Override
					public void onError(CustomError error) {
						Logger.i(TAG, "Error registering notifications");
					}
				});
			}
		}
	}

	private void launchRegister() {
		Intent i = new Intent(this, RegisterActivity.class);
		startActivity(i);
		// Finishing removes the splash from the back stack.
		this.finish();
	}

	private void startMainActivity() {
		Intent i = new Intent(this, MessagesGrouped.class);
		startActivity(i);
		this.finish();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (this.dlg != null)
			this.dlg.dismiss();
		this.dlg = null;

	}
}
