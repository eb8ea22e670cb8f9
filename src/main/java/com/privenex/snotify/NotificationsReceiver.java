/*
 * Handles the app's GCM broadcasts, told apart by action names that start with the package name. A
 * new registration id is sent to the app server, with a later retry if that fails. An incoming
 * message is stored, then either shown or just counted, and reported back to the server. An
 * unregistration switches notifications off locally and clears the id on the server; the two error
 * actions are only logged.
 */
package com.privenex.snotify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.privenex.snotify.asynctasks.StoreMessage;
import com.privenex.snotify.asynctasks.StoreUserMessage;
import com.privenex.snotify.customObjects.Message;
import com.privenex.snotify.messages.MessagesCalls;
import com.privenex.snotify.server_requests.UserRequests;

public class NotificationsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(context.getPackageName() + ".GCMRegistered")) {

            Logger.i("GLASS NOTIFICATION", action);

            // On failure the retry gets the application context. RetryManager may register a
            // receiver on it, which a receiver's own context does not allow.
            UserRequests.registerNotifications(intent.getStringExtra("regId"), new RequestListener() {
                @Override
                public void onComplete(CustomResponse response) {
                    Logger.i("NotificationsReceiver", "Notifications active");
                }

                @Override
                public void onError(CustomError error) {
                    Logger.i("NotificationsReceiver", "Error registering notifications, retry later");
                    RetryManager.retryLater(context.getApplicationContext());
                }
            });
        }
        if (action.equals(context.getPackageName() + ".GCMMessage")) {
            Logger.i("GLASS NOTIFICATION", action);
            Logger.i("GLASS NOTIFICATION", intent.getExtras().toString());
            // Every message is parsed, but only the two branches below act on it. Any other
            // category or receiver is dropped after logging.
            Message message = Message.parseMessage(intent.getExtras());
            // A regular message needs a session hash that Utils.isValidString accepts, and it must
            // be addressed to the logged-in user.
            if(Utils.isValidString(SessionInfo.getHashCode()) && message.getCategory().equals(Message.MessageCategory.REGULAR) && message.getReceiver().equals(SessionInfo.getUserID())) {
                Logger.i("GLASS NOTIFICATION", message.toString());
                new StoreMessage(message, context).execute();
                // With notifications off nothing is shown, but the sender's count is still raised.
                if (SessionInfo.areNotificationsEnabled())
                    Notifications.createNotification(context, message);
                else
                    Notifications.getNumberAndPost(message.getSender());
                // Receipt is acknowledged and the body is fetched whether or not a notification
                // was shown.
                MessagesCalls.markAsReceived(message.getId());
                MessagesCalls.getMessageBody(message.getId(), context);
            }else if(message.getCategory().equals(Message.MessageCategory.ADMIN) && message.getReceiver().equals(SessionInfo.getNotifierId())) {
                new StoreUserMessage(message, context).execute();
                if (SessionInfo.areNotificationsEnabled())
                    Notifications.createNotification(context, message);
                else
                    Notifications.getUserNumberAndPost(message.getSender());
                MessagesCalls.AdminMarkAsReceived(message.getId());
                MessagesCalls.getUserMessageBody(message.getId(), context);
            }
        }
        if (action.equals(context.getPackageName() + ".GCMUnregistered")) {
            Log.i("GLASS NOTIFICATION", action);
            SessionInfo.disableNotifications();
            // A null id clears the registration on the app server. A failure here is only logged
            // and is not retried.
            UserRequests.registerNotifications(null, new RequestListener() {
                @Override
                public void onComplete(CustomResponse response) {
                    Logger.i("NotificationsReceiver", "Notifications inactive");
                }

                @Override
                public void onError(CustomError error) {
                    Logger.i("NotificationsReceiver", "Error unregistering notifications on the app server");
                }
            });
        }

        if (action.equals(context.getPackageName() + ".GCMRecoverableError")) {
            Log.i("GLASS NOTIFICATION", action);
        }

        if (action.equals(context.getPackageName() + ".GCMError")) {
            Log.i("GLASS NOTIFICATION", action);
        }
    }
}
