/*
 * Removes the messages of several groups from the local database on a worker thread.
 * doInBackground passes the whole list to DBAdapter.deleteMessagesFromNotifiers inside one
 * open/close pair, and onPostExecute dismisses dlg when it exists. The dialog is opened only from
 * onProgressUpdate, which runs on the UI thread for each published progress value.
 */
package com.privenex.snotify.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.customObjects.Group;
import com.privenex.snotify.db.DBAdapter;

import java.util.ArrayList;

/**
 * @Objetivo Clase que elimina los mensajes de varios grupos.
 **/

public class DeleteGroups extends AsyncTask<Void, Integer, Boolean> {
    private Context ctx;
    private ArrayList<Group> groups;
    private CustomDialog dlg;

    public DeleteGroups(ArrayList<Group> groups, Context ctx, CustomDialog dlg) {
        this.ctx = ctx;
        this.groups = groups;
        this.dlg = dlg;
    }

    /**
     * Always returns true; onPostExecute does not look at the result.
     */
    protected Boolean doInBackground(Void... params) {

        DBAdapter db = new DBAdapter(ctx);
        db.open();
        db.deleteMessagesFromNotifiers(groups);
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
     * Reuses the caller's dialog or creates one and stores it in dlg, so onPostExecute dismisses
     * that same instance.
     */
    private void showDialog(int dlgtype, String message) {

        if (dlg == null) {
            dlg = new CustomDialog(ctx);
        }
        dlg.showGVDialog(dlgtype, message);


    }
}
