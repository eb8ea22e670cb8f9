/*
 * Deletes several messages of a user in one background pass through DBAdapter.deleteUserMessages,
 * then dismisses the dialog. The whole list goes to the adapter between one open and close. The
 * dialog is supplied by the caller or created by showDialog when progress is published, and
 * onPostExecute closes whichever instance dlg holds.
 */
package com.privenex.snotify.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.customObjects.Message;
import com.privenex.snotify.db.DBAdapter;

import java.util.ArrayList;

/**
 * @Objetivo Clase que elimina varios mensajes de un usuario.
 **/

public class DeleteUserMessages extends AsyncTask<Void, Integer, Boolean> {


    private Context ctx;
    private ArrayList<Message> messages;
    private CustomDialog dlg;

    public DeleteUserMessages(ArrayList<Message> messages, Context ctx, CustomDialog dlg) {
        this.ctx = ctx;
        this.messages = messages;
        this.dlg = dlg;
    }

    protected Boolean doInBackground(Void... params) {
        DBAdapter db = new DBAdapter(ctx);
        db.open();
        // The list is passed without copying, so it should stay unchanged until the task finishes.
        db.deleteUserMessages(messages);
        db.close();
        return true;
    }

    /**
     * Runs on the UI thread for each published progress value and shows the dialog.
     */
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
     * Reuses an existing dialog or creates one from ctx, storing it in dlg for onPostExecute.
     */
    private void showDialog(int dlgtype, String message) {

        if (dlg == null) {
            dlg = new CustomDialog(ctx);
        }
        dlg.showGVDialog(dlgtype, message);


    }

}
