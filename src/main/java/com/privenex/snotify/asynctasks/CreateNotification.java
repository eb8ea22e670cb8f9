/*
 * Builds and posts a system notification for one Message. The constructor fixes the title,
 * doInBackground loads the large icon off the UI thread, and onPostExecute builds and posts the
 * notification on the UI thread using that bitmap. The message category picks the branch: REGULAR
 * messages open ShowMessageWithFragment2 for their notifier and respect the per-notifier block
 * list for sound and vibration, while any other category opens UserMessagesActivity for the user.
 * Both branches key the notification and its PendingIntent by the numeric sender id, so a newer
 * message from the same sender replaces the older entry.
 */
package com.privenex.snotify.asynctasks;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.privenex.snotify.Logger;
import com.privenex.snotify.Notifications;
import com.privenex.snotify.R;
import com.privenex.snotify.SessionInfo;
import com.privenex.snotify.Utils;
import com.privenex.snotify.customObjects.Message;
import com.privenex.snotify.messages.ShowMessageWithFragment2;
import com.privenex.snotify.users.UserMessagesActivity;

/**
 * @Objetivo Clase que muestra la notificación de un mensaje.
 **/

public class CreateNotification extends AsyncTask<Void, Integer, Boolean> {

    private Message message;
    private String title;
    private Context ctx;
    /**
     * Assigned in doInBackground and read in onPostExecute; AsyncTask runs these in that order, so
     * the builder sees the loaded image.
     */
    private Bitmap bitmap;

    public CreateNotification(Context ctx, Message message) {
        this.message = message;
        this.ctx = ctx;
        // A name that fails Utils.isValidString falls back to the localized unknown string, so the
        // title is never taken from an invalid name.
        if (Utils.isValidString(message.getName())) {
            this.title = message.getName();
        } else {
            this.title = ctx.getResources().getString(R.string.unknown);
        }
    }

    protected Boolean doInBackground(Void... params) {

        // REGULAR messages use the notifier image with persona2 as fallback; every other category
        // uses the sender's user image with usuario as fallback. getCategory must not return null,
        // or equals throws.
        if (message.getCategory().equals(Message.MessageCategory.REGULAR)) {
            bitmap = Utils.getNotifierBitmap(message.getSender());
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.persona2);
            }

        } else {
            bitmap = Utils.getUserBitmap(message.getSender());
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.usuario);
            }

        }
        return true;

    }

    protected void onProgressUpdate(Integer... values) {

    }

    protected void onPreExecute() {

    }


    protected void onPostExecute(Boolean result) {

        NotificationCompat.Builder mBuilder;

        // This check must match the one in doInBackground, since each branch expects the bitmap
        // type chosen there.
        if (message.getCategory().equals(Message.MessageCategory.REGULAR)) {

            //Notificacion para mensajes

            mBuilder = new NotificationCompat.Builder(ctx);

            mBuilder.setSmallIcon(R.drawable.logo_small)
                    .setLargeIcon(bitmap)
                    .setContentTitle(title)
                    .setContentText(message.getSubject())
                    .setAutoCancel(true);

            // Vibration needs the global setting on and the notifier not on the not-allowed list.
            if (SessionInfo.isVibrationEnabled() && !SessionInfo.isNotAllowedNotifier(message.getNotifierId())) {
                mBuilder.setVibrate(Notifications.pattern);
            }


            // Sound needs a configured URI as well as the same two conditions as vibration.
            if (SessionInfo.getSoundUri() != null && SessionInfo.isSoundEnabled() && !SessionInfo.isNotAllowedNotifier(message.getNotifierId())) {
                mBuilder.setSound(SessionInfo.getSoundUri());
            }

        /*
        En este pedazo de codigo se especifica hacia que activity se va cuando se presiona la notificacion
         */
            // Creates an explicit intent for an Activity in your app
            Intent resultIntent = new Intent(ctx, ShowMessageWithFragment2.class);
            // The target activity gets notifierId and notifierName; fromNotif carries the message
            // id.
            resultIntent.putExtra("notifierId", message.getNotifierId());
            resultIntent.putExtra("notifierName", message.getName());

            resultIntent.putExtra("fromNotif", message.getId());
            // SINGLE_TOP reuses the activity if it is already on top instead of stacking a second
            // copy.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);


            Logger.i("TAG", "Launch show messages: " + message.toString());
        /* The stack builder object contains an artificial back stack for the
         * started Activity.
         * This ensures that navigating backward from the Activity leads out of your application to the Home screen.
         */

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);

            // Adds the activity's declared parent chain ahead of it, so Back walks through the
            // parents.
            stackBuilder.addNextIntentWithParentStack(resultIntent);

            // Gets a PendingIntent containing the entire back stack
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(Integer.valueOf(message.getSender()), PendingIntent.FLAG_UPDATE_CURRENT);

            // The PendingIntent uses the sender id as request code with FLAG_UPDATE_CURRENT, so a
            // later message from the same sender overwrites the extras of the earlier intent;
            // Integer.valueOf throws NumberFormatException if the sender is not numeric.
            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification n = mBuilder.build();
            // The badge number comes from Notifications.getNumberAndPost for this sender. notify
            // with the same id replaces the earlier notification, e.g. two messages from sender
            // "42" leave a single entry with id 42.
            n.number = Notifications.getNumberAndPost(message.getSender());
            mNotificationManager.notify(Integer.valueOf(message.getSender()), n);
        } else {
            //Notificacion para mensajes de tipo personal

            mBuilder = new NotificationCompat.Builder(ctx);

            mBuilder.setSmallIcon(R.drawable.logo_small)
                    .setLargeIcon(bitmap)
                    .setContentTitle(title)
                    .setContentText(message.getSubject())
                    .setAutoCancel(true);

            // Personal messages skip the not-allowed notifier check; only the global vibration and
            // sound settings apply.
            if (SessionInfo.isVibrationEnabled()) {

                mBuilder.setVibrate(Notifications.pattern);

            }


            if (SessionInfo.getSoundUri() != null && SessionInfo.isSoundEnabled()) {
                mBuilder.setSound(SessionInfo.getSoundUri());

            }


            Intent resultIntent = new Intent(ctx, UserMessagesActivity.class);
            // The user branch passes userId and userName instead of the notifier extras.
            resultIntent.putExtra("userId", message.getUserId());

            resultIntent.putExtra("userName", message.getName());
            resultIntent.putExtra("fromNotif", message.getId());
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Logger.i("TAG", "Launch show messages: " + message.toString());

        /* The stack builder object contains an artificial back stack for the
         * started Activity.
         * This ensures that navigating backward from the Activity leads out of your application to the Home screen.
         */

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(ctx);

            stackBuilder.addNextIntentWithParentStack(resultIntent);

            // Gets a PendingIntent containing the entire back stack
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(Integer.valueOf(message.getSender()), PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(resultPendingIntent);
            NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification n = mBuilder.build();
            // The number comes from the user counter. Both branches post with id
            // Integer.valueOf(sender) and no tag, so a REGULAR and a personal message with the
            // same numeric sender share one notification slot.
            n.number = Notifications.getUserNumberAndPost(message.getSender());
            mNotificationManager.notify(Integer.valueOf(message.getSender()), n);

        }

    }

    protected void onCancelled() {

    }

}
