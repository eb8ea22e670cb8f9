/*
 * Deletes one proximity message by id on a worker thread. Unlike the other delete tasks,
 * show_progress gates both showing the dialog in onProgressUpdate and dismissing it in
 * onPostExecute. With false, a dialog the caller passed in is neither shown nor dismissed by this
 * task.
 */
package com.privenex.snotify.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.db.DBAdapter;

/**
 * @Objetivo Clase que elimina un mensaje cercano.
 **/

public class DeleteProxMessage extends AsyncTask<Void, Integer, Boolean> {
    private Context ctx;
    private String messageId;
    private CustomDialog dlg;
    /**
     * Read on the UI thread in both onProgressUpdate and onPostExecute, so the dialog is either
     * fully handled by this task or left untouched.
     */
    private boolean show_progress = false;

    public DeleteProxMessage(String messageId, Context ctx, boolean show_progress, CustomDialog dlg) {
        this.ctx = ctx;
        this.messageId = messageId;
        this.dlg = dlg;
        this.show_progress = show_progress;
    }

    protected Boolean doInBackground(Void... params) {
        DBAdapter db = new DBAdapter(ctx);
        db.open();
        db.deleteProxMessage(messageId);
        db.close();
        return true;
    }

    protected void onProgressUpdate(Integer... values) {
        if (show_progress) {
            showDialog(2, "");
        }

    }

    protected void onPreExecute() {

    }


    protected void onPostExecute(Boolean result) {
        // When show_progress is false, even a non-null dlg stays as the caller left it.
        if (show_progress && dlg != null) {
            dlg.dismiss();
        }
    }

    protected void onCancelled() {

    }

    /**
     * Creates a dialog from ctx only when none was supplied, and keeps it in dlg for
     * onPostExecute.
     */
    private void showDialog(int dlgtype, String message) {

        if (dlg == null) {
            dlg = new CustomDialog(ctx);
        }
        dlg.showGVDialog(dlgtype, message);


    }
}
