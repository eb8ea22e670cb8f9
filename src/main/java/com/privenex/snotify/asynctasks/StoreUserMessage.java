/*
 * Stores one message through DBAdapter.insertUserMessage on a background thread. There is no
 * dialog, every UI-thread hook is empty, and the result is always true.
 */
package com.privenex.snotify.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.privenex.snotify.customObjects.Message;
import com.privenex.snotify.db.DBAdapter;

public class StoreUserMessage extends AsyncTask<Void, Integer, Boolean>{
	private Context ctx;
	private Message message;

	public StoreUserMessage(Message message, Context ctx){
		this.ctx=ctx;
		this.message=message;
	}
	@Override
	protected Boolean doInBackground(Void... v) {
		// Each run opens its own adapter and closes it after the single insert.
		DBAdapter db=new DBAdapter(ctx);
		db.open();
		db.insertUserMessage(message);
		db.close();
		return true;
	}

	@Override
	protected void onProgressUpdate(Integer... v) {

	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected void onPostExecute(Boolean result) {
		return;
	}

	@Override
	protected void onCancelled() {
	}
}
