/*
 * Retries sending the GCM registration to the app server, and waits for connectivity first when
 * the device is offline. registerNotifications either asks GCM for a registration id or, if the
 * device already has one, sends it to the server.
 */
package com.privenex.snotify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.privenex.snotify.server_requests.UserRequests;
import com.google.android.gcm.GCMRegistrar;

public final class RetryManager {
    private static String TAG = "RetryManager";
    public static void retryLater(Context context) {

        if (isConnected(context)) {
            registerNotifications(context);
        } else {
            // Wait for connectivity before retrying the registration
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Waits on while still offline, then unregisters first so the retry runs once
                    // per wait.
                    if (!isConnected(context))
                        return;
                    context.unregisterReceiver(this);
                    registerNotifications(context);
                }
            };
            // Registers for connectivity changes, then checks again. If the network came up
            // between the first check and this registration, no change broadcast might follow, so
            // the receiver is removed and the retry runs at once.
            context.registerReceiver(receiver, new IntentFilter(
                    ConnectivityManager.CONNECTIVITY_ACTION));
            if (isConnected(context)) {
                context.unregisterReceiver(receiver);
                registerNotifications(context);
            }

        }

    }

    public static boolean isConnected(Context context)
    {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = cm.getActiveNetworkInfo();
        // No active network counts as offline.
        return network != null ? network.isConnected() : false;
    }

    public static void registerNotifications(Context ctx){
        GCMRegistrar.checkDevice(ctx);
        GCMRegistrar.checkManifest(ctx);
        final String regId = GCMRegistrar.getRegistrationId(ctx);
        // In this branch GCM is only asked to register; nothing is sent to the app server here.
        if (regId.equals("")) {
            // Not yet registered on GCM
            Logger.i(TAG, "Registering on GCM...");
            GCMRegistrar.register(ctx, ConnectionConfig.getSenderId());

        } else {
            // Device is already registered on GCM
            Logger.w(TAG, "Device already registered...");
            Logger.i(TAG, "RegistrationID obtained");
            // A failure on this path is only logged; no further retry is scheduled.
            UserRequests.registerNotifications(regId,
                    new RequestListener() {
                        @Override
                        public void onComplete(CustomResponse response) {
                            Logger.i(TAG, "Notifications active");
                        }

                        @Override
                        public void onError(CustomError error) {
                            Logger.i(TAG, "Error registering notifications");
                        }
                    }
            );

        }
    }
}
