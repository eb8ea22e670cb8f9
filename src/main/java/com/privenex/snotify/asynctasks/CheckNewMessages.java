/*
 * Stores a batch of newly received messages in the local database on a worker thread, then raises
 * the app notification on the UI thread. doInBackground reports whether anything was written, and
 * onPostExecute calls Notifications.showNotification only when that result is true, so an empty
 * batch touches neither the database nor the notification bar.
 */
package com.privenex.snotify.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.privenex.snotify.Notifications;
import com.privenex.snotify.customObjects.Message;
import com.privenex.snotify.db.DBAdapter;

import java.util.ArrayList;

/**
 * @Objetivo Clase que guarda los mensajes nuevos y muestra la notificación si hay alguno.
 **/

public class CheckNewMessages extends AsyncTask<Void, Integer, Boolean> {


    private ArrayList<Message> messages;
    private Context ctx;

    public CheckNewMessages(ArrayList<Message> messages, Context ctx) {
        this.messages = messages;
        this.ctx = ctx;
    }

    protected Boolean doInBackground(Void... params) {

        // The list must be non-null; an empty list returns false, which later suppresses the
        // notification.
        if (!messages.isEmpty()) {
            // The adapter is opened and closed within this one call, so nothing stays open after
            // the task ends.
            DBAdapter db = new DBAdapter(ctx);
            db.open();
            db.insertMessages(messages);
            db.close();
            return true;
        } else {
            return false;
        }

    }

    protected void onProgressUpdate(Integer... values) {

    }

    protected void onPreExecute() {

    }


    /**
     * Runs on the UI thread with the value from doInBackground.
     */
    protected void onPostExecute(Boolean result) {

        if (result) {

            Notifications.showNotification(ctx);
        }

    }

    protected void onCancelled() {

    }

}
