/*
 * Sets or clears the favorite state of a list of messages on a background thread. It passes enable
 * and the string list to DBAdapter in one call. A progress dialog is shown before the write and
 * dismissed after it, but only when show_progress is true.
 */
package com.privenex.snotify.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.db.DBAdapter;

import java.util.ArrayList;

public class MarkAsFavorites extends AsyncTask<Void, Integer, Boolean>{
	private ArrayList<String> messages;
	private Context ctx;
	private boolean show_progress,enable;
	private CustomDialog dlg;

	public MarkAsFavorites(boolean enable,ArrayList<String> messages, Context ctx, boolean show_progress, CustomDialog dlg){
		this.ctx=ctx;
		this.messages=messages;
		this.show_progress=show_progress;
		this.dlg=dlg;
		this.enable=enable;
	}	
	@Override
	protected Boolean doInBackground(Void... v) {
		DBAdapter db=new DBAdapter(ctx);
		db.open();
		// The whole list goes into one adapter call, so every entry is updated while the same
		// connection is open.
		db.updateMessageFavorites(enable,this.messages);
		db.close();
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
	
	private void showDialog(int dlgtypeCustomMessage, String message) {
		if(dlg==null){
			dlg=new CustomDialog(ctx);
		}
		dlg.showGVDialog(dlgtypeCustomMessage,message);
	}
}
