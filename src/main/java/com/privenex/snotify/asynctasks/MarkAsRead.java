/*
 * Saves a message back to the local database through DBAdapter.updateMessage on a background
 * thread. A progress dialog is shown only when show_dlg is true, and onPostExecute dismisses it
 * under the same flag, so a dialog passed with show_dlg false is neither shown nor dismissed.
 */
package com.privenex.snotify.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.customObjects.Message;
import com.privenex.snotify.db.DBAdapter;

public class MarkAsRead extends AsyncTask<Void, Integer, Boolean>{
	private Message message;
	private Context ctx;
	private boolean show_dlg;
	private CustomDialog dlg;

	public MarkAsRead(Message message, Context ctx, CustomDialog dlg,boolean show_dlg){
		this.ctx=ctx;
		this.message=message;
		this.dlg=dlg;
		this.show_dlg=show_dlg;
	}	
	@Override
	protected Boolean doInBackground(Void... v) {
		DBAdapter db=new DBAdapter(ctx);
		db.open();
		db.updateMessage(message);
		db.close();
		return true;
	}
	@Override
	protected void onProgressUpdate(Integer... v) {

	}
	@Override
	protected void onPreExecute() {
		if(show_dlg){
			showDialog(2,"");
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (dlg != null && show_dlg) dlg.dismiss();
		return;
	}

	@Override
	protected void onCancelled() {		
	}
	
	private void showDialog(int dlgtypeCustomMessage,final String message) {
		// Reached only when show_dlg is true; builds a dialog from ctx if none was passed.
		if(dlg==null){
			dlg=new CustomDialog(ctx);
		}
		dlg.showGVDialog(dlgtypeCustomMessage,message);
	}
}
