/*
 * Deletes one message, identified by its id, from the local database on a worker thread, then
 * dismisses the dialog on the UI thread. The dialog comes from the constructor or is created by
 * showDialog when progress is published. onPostExecute closes whichever instance dlg holds at that
 * point.
 */
package com.privenex.snotify.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.db.DBAdapter;

/**
 * @Objetivo Clase que elimina un mensaje del notificador.
 **/

public class DeleteMessage extends AsyncTask<Void, Integer, Boolean> {
    private Context ctx;
    private String messageId;
    private CustomDialog dlg;

    public DeleteMessage(String messageId, Context ctx, CustomDialog dlg) {
        this.ctx = ctx;
        this.messageId = messageId;
        this.dlg = dlg;
    }

    protected Boolean doInBackground(Void... params) {

        DBAdapter db = new DBAdapter(ctx);
        db.open();
        // The id is passed through as given; the adapter decides what a missing id means.
        db.deleteMessage(messageId);

        db.close();
        return true;
    }

    protected void onProgressUpdate(Integer... values) {
        showDialog(2, "");


    }

    protected void onPreExecute() {


    }


    protected void onPostExecute(Boolean result) {

        if (dlg != null) {
            dlg.dismiss();
        }
    }

    protected void onCancelled() {

    }

    /**
     * A dialog created here replaces the null in dlg, which lets onPostExecute dismiss it.
     */
    private void showDialog(int dlgtype, String message) {

        if (dlg == null) {
            dlg = new CustomDialog(ctx);
        }
        dlg.showGVDialog(dlgtype, message);


    }
}
