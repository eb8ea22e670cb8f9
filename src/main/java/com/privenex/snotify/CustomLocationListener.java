/*
 * Turns start commands into location broadcasts. onCreate fetches the LocationManager that
 * onStartCommand later uses. A start request registers this same object with each provider that is
 * present. Every fix then passes through onLocationChanged, the only place where broadcasts are
 * built, and that includes the last known fix, which is replayed at once. Registration and removal
 * both use this one listener instance, so a single removeUpdates drops the subscriptions to all
 * providers together.
 */
package com.privenex.snotify;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.privenex.snotify.customObjects.GeoInformation;

/**
 * Service that the screens showing the user's position start through startService with the action
 * "startListening" and stop the same way with the action "stopListening". While listening it sends
 * the last known location first and then every fix of the GPS and network providers (those the
 * device has) as the broadcast <package>.LocationServiceUpdate, with the "longitude" and
 * "latitude" extras in degrees (double).
 */
public class CustomLocationListener extends Service implements LocationListener {

	/**
	 * Set once in onCreate, which Android calls before any onStartCommand, so it is non-null
	 * whenever a command arrives.
	 */
	private LocationManager lm;

	@Override
	public void onCreate() {
		super.onCreate();
		lm = (LocationManager) getSystemService(LOCATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ("startListening".equals(intent.getAction())) {
			// The stored fix is replayed through the same broadcast path, so a screen gets a
			// position before the first new fix arrives; nothing is sent when there is none.
			Location location = GeoInformation.getLocation(this);
			if (location != null)
				onLocationChanged(location);

			// min time in msec, min distance in metres
			if (lm.getAllProviders().contains(LocationManager.GPS_PROVIDER))
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 50f, this);
			// With 0 ms and 50 m, a fix is delivered whenever the position has moved at least 50
			// metres, however soon after the previous one; a device with both providers sends
			// fixes from both to the same callback.
			if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 50f, this);
		} else if ("stopListening".equals(intent.getAction())) {
			lm.removeUpdates(this);
			// Stops only if no start came after this stop (the next screen's onResume follows
			// the previous screen's onPause).
			stopSelf(startId);
		}
		// Android does not recreate the service after killing it, so listening resumes only with
		// the next startListening command.
		return START_NOT_STICKY;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Only the two coordinates are sent; the accuracy, time and provider of the fix are
		// dropped.
		Intent intent = new Intent(getPackageName() + ".LocationServiceUpdate");
		intent.putExtra("longitude", location.getLongitude());
		intent.putExtra("latitude", location.getLatitude());
		sendBroadcast(intent);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so clients reach the service only through startService
		// intents.
		return null;
	}
}
