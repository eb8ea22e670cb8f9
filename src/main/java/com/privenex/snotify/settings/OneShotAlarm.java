package com.privenex.snotify.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.privenex.snotify.SessionInfo;

/**
 * Fired by the daily quiet-interval alarms (set by ChangeSettings and again by OnBootReceiver):
 * the "enable" extra is false at the start of the interval and true at its end. The end turns
 * notifications on only where the user left them on: turning them off in ChangeSettings
 * unregisters the device from push.
 */
public class OneShotAlarm extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (intent.getBooleanExtra("enable", true)) {
			if (!GCMRegistrar.getRegistrationId(context).isEmpty())
				SessionInfo.enableNotifications();
		}
		else
			SessionInfo.disableNotifications();
		
	}
	
}
