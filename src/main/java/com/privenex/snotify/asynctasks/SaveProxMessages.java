/*
 * Inserts a list of proximity messages through one DBAdapter.insertProxMessages call on a
 * background thread, with the adapter opened before and closed after. A progress dialog is shown
 * during the write only when show_progress is true, and it is created from the context if the
 * caller passed none.
 */
package com.privenex.snotify.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.customObjects.ProximityMessage;
import com.privenex.snotify.db.DBAdapter;

import java.util.ArrayList;

public class SaveProxMessages extends AsyncTask<Void, Integer, Boolean>{
	private ArrayList<ProximityMessage> messages;
	private Context ctx;
	private boolean show_progress;
	private CustomDialog dlg;

	public SaveProxMessages(ArrayList<ProximityMessage> messages, Context ctx, boolean show_progress, CustomDialog dlg){
		this.ctx=ctx;
		this.messages=messages;
		this.show_progress=show_progress;
		this.dlg=dlg;
	}	
	@Override
	protected Boolean doInBackground(Void... v) {
		DBAdapter db=new DBAdapter(ctx);
		db.open();
		db.insertProxMessages(this.messages);
		db.close();
		// True is returned on every path because the adapter call reports nothing back here.
		return true;
	}

	@Override
	protected void onProgressUpdate(Integer... v) {

	}

	@Override
	protected void onPreExecute() {
		if(show_progress){
			showDialog(2,"");
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (show_progress && dlg != null) dlg.dismiss();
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
