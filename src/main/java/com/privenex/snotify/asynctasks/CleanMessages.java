/*
 * Deletes every stored message of the current user on a worker thread while a dialog is on screen.
 * onPreExecute shows the dialog, doInBackground runs the delete between open and close, and
 * onPostExecute dismisses the same dialog instance held in dlg.
 */
package com.privenex.snotify.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.db.DBAdapter;

/**
 * @Objetivo Clase que elimina los mensajes del usuario actual.
 **/

public class CleanMessages extends AsyncTask<Void, Integer, Boolean> {
    private Context ctx;
    private CustomDialog dlg;

    public CleanMessages(Context ctx, CustomDialog dlg) {
        this.ctx = ctx;
        this.dlg = dlg;
    }

    protected Boolean doInBackground(Void... params) {
        DBAdapter db = new DBAdapter(ctx);
        db.open();
        db.deleteAllMessagesFromCurrentUser();
        db.close();
        return true;
    }

    protected void onProgressUpdate(Integer... values) {

    }

    protected void onPreExecute() {

        // Runs on the UI thread before doInBackground, so the dialog is visible for the whole
        // delete.
        showDialog(2, "");


    }


    protected void onPostExecute(Boolean result) {

        if (dlg != null) {
            dlg.dismiss();
        }
    }

    protected void onCancelled() {

    }

    /**
     * Reuses the caller's dialog when one was passed; otherwise creates one and keeps it in dlg so
     * onPostExecute can dismiss that same instance.
     */
    private void showDialog(int dlgtype, String message) {

        if (dlg == null) {
            dlg = new CustomDialog(ctx);
        }
        dlg.showGVDialog(dlgtype, message);


    }
}
