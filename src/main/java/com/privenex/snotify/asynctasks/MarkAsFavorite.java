/*
 * Writes the favorite state of one message to the local database in the background, with an
 * optional progress dialog around the write. show_progress governs both showing the dialog and
 * dismissing it, so a supplied dialog is left untouched when the flag is false.
 */
package com.privenex.snotify.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.customObjects.Message;
import com.privenex.snotify.db.DBAdapter;

public class MarkAsFavorite extends AsyncTask<Void, Integer, Boolean>{
	private Message message;
	private Context ctx;
	private boolean show_progress;
	private CustomDialog dlg;

	public MarkAsFavorite(Message message, Context ctx, boolean show_progress, CustomDialog dlg){
		this.ctx=ctx;
		this.message=message;
		this.show_progress=show_progress;
		this.dlg=dlg;
	}	
	@Override
	protected Boolean doInBackground(Void... v) {
		DBAdapter db=new DBAdapter(ctx);
		db.open();
		db.updateMessageFavorite(message);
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
	
	private void showDialog(int dlgtypeCustomMessage,final String message) {
		// Creates a dialog from ctx when the caller supplied none.
		if(dlg==null){
			dlg=new CustomDialog(ctx);
		}
		dlg.showGVDialog(dlgtypeCustomMessage,message);
	}
}
