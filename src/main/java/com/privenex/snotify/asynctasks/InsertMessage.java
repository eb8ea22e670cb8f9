/*
 * Inserts one message into the local database on a background thread. The dialog passed in is
 * dismissed when the task finishes, and onPreExecute shows nothing.
 */
package com.privenex.snotify.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.customObjects.Message;
import com.privenex.snotify.db.DBAdapter;

public class InsertMessage extends AsyncTask<Void, Integer, Boolean>{
	private Context ctx;
	private Message message;
	private CustomDialog dlg;

	public InsertMessage(Message message, Context ctx, CustomDialog dlg){
		this.ctx=ctx;
		this.message=message;
		this.dlg=dlg;
	}
	@Override
	protected Boolean doInBackground(Void... v) {
		// A fresh adapter is opened and closed around the single insert, so no connection outlives
		// the run.
		DBAdapter db=new DBAdapter(ctx);
		db.open();
		db.insertMessage(message);
		db.close();
		return true;
	}

	@Override
	protected void onProgressUpdate(Integer... v) {
		showDialog(2,"");
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (dlg != null) dlg.dismiss();
		return;
	}

	@Override
	protected void onCancelled() {		
	}
	
	private void showDialog(int dlgtypeCustomMessage,final String message) {
		if(dlg==null){
			dlg=new CustomDialog(ctx);
		}
		dlg.showGVDialog(dlgtypeCustomMessage,message);
	}
}
