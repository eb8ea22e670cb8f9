/*
 * Removes every stored message of one notifier on a worker thread. doInBackground passes
 * notifierId to DBAdapter.deleteMessagesFromNotifier inside an open/close pair. onPostExecute then
 * dismisses dlg on the UI thread if a dialog was passed in or created by showDialog during a
 * progress update.
 */
package com.privenex.snotify.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.db.DBAdapter;

/**
 * @Objetivo Clase que elimina todos los mensajes de un notificador.
 **/

public class DeleteNotifierMessages extends AsyncTask<Void, Integer, Boolean> {


    private Context ctx;
    private String notifierId;
    private CustomDialog dlg;

    public DeleteNotifierMessages(String notifierId, Context ctx, CustomDialog dlg) {
        this.ctx = ctx;
        this.notifierId = notifierId;
        this.dlg = dlg;
    }

    protected Boolean doInBackground(Void... params) {
        DBAdapter db = new DBAdapter(ctx);
        db.open();
        // All rows of this notifier are removed by one adapter call.
        db.deleteMessagesFromNotifier(notifierId);
        db.close();

        return true;
    }

    protected void onProgressUpdate(Integer... values) {
        showDialog(2, "");


    }

    protected void onPreExecute() {

    }


    /**
     * A null dlg is skipped, so no dialog is required.
     */
    protected void onPostExecute(Boolean result) {


        if (dlg != null) {
            dlg.dismiss();
        }
    }

    protected void onCancelled() {

    }

    /**
     * Lazily creates the dialog and stores it in dlg so the post-execute dismissal finds it.
     */
    private void showDialog(int dlgtype, String message) {

        if (dlg == null) {
            dlg = new CustomDialog(ctx);
        }
        dlg.showGVDialog(dlgtype, message);


    }
}
