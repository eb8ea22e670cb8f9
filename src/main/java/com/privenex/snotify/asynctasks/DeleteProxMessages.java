/*
 * Deletes a list of proximity messages in one background pass through
 * DBAdapter.deleteProxMessages. The show_progress flag set in the constructor controls both
 * whether onProgressUpdate shows the dialog and whether onPostExecute dismisses it. A passed-in
 * dialog is therefore left alone when the flag is false.
 */
package com.privenex.snotify.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.customObjects.ProximityMessage;
import com.privenex.snotify.db.DBAdapter;

import java.util.ArrayList;

/**
 * @Objetivo Clase que elimina los mensajes cercanos.
 **/

public class DeleteProxMessages extends AsyncTask<Void, Integer, Boolean> {


    private Context ctx;
    private ArrayList<ProximityMessage> messages;
    /**
     * Set in the constructor and read only on the UI thread callbacks.
     */
    private boolean show_progress = false;
    private CustomDialog dlg;

    public DeleteProxMessages(ArrayList<ProximityMessage> messages, Context ctx, boolean show_progress, CustomDialog dlg) {
        this.ctx = ctx;
        this.messages = messages;
        this.show_progress = show_progress;
        this.dlg = dlg;
    }

    protected Boolean doInBackground(Void... params) {
        DBAdapter db = new DBAdapter(ctx);
        db.open();
        // The adapter receives the whole list between a single open and close.
        db.deleteProxMessages(messages);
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

        // Both conditions are needed: the flag says this task owns the dialog, and the null check
        // covers the case where none was supplied or created.
        if (show_progress && dlg != null) {
            dlg.dismiss();
        }

    }

    protected void onCancelled() {

    }

    /**
     * Lazy creation stores the new dialog in dlg so the dismissal in onPostExecute acts on the
     * same instance.
     */
    private void showDialog(int dlgtype, String message) {

        if (dlg == null) {
            dlg = new CustomDialog(ctx);
        }
        dlg.showGVDialog(dlgtype, message);


    }

}
