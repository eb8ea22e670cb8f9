/*
 * Inserts a list of messages into the local database in one DBAdapter.insertMessages call on a
 * background thread, always behind a progress dialog. onPreExecute shows the dialog, creating one
 * from the context if none was passed, and onPostExecute dismisses it once the insert returns.
 */
package com.privenex.snotify.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.customObjects.Message;
import com.privenex.snotify.db.DBAdapter;

import java.util.ArrayList;

public class StoreMessages extends AsyncTask<Void,Integer,Boolean> {
	private ArrayList<Message> messages;
	private Context ctx;
	private CustomDialog dlg;

	public StoreMessages(ArrayList<Message> messages, Context ctx, CustomDialog dlg){
		this.ctx=ctx;
		this.messages=messages;
		this.dlg=dlg;
	}
	
	@Override
	protected void onPreExecute() {
    	// The dialog is shown unconditionally, with no flag to suppress it.
    	showDialog(2,"");    		
	}

	@Override
	protected void onProgressUpdate(Integer... values) {		
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (dlg != null) dlg.dismiss();
		return;
	}

	@Override
	protected void onCancelled() {
	}

	@Override
	protected Boolean doInBackground(Void... v) {
		DBAdapter db=new DBAdapter(ctx);
		db.open();
		db.insertMessages(messages);
		db.close();
		return true;
	}
	
	private void showDialog(int dlgtypeCustomMessage,final String message) {
		if(dlg==null){
			dlg=new CustomDialog(ctx);
		}
		dlg.showGVDialog(dlgtypeCustomMessage,message);
	}
}
