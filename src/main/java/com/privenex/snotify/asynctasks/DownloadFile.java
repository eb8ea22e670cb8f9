/*
 * Downloads a file from a URL into local storage off the UI thread, then hands it to another app
 * to share or view. onPreExecute shows a dialog and picks the storage subdirectory from the MIME
 * type. doInBackground either reuses an existing local file or downloads it, and records its Uri.
 * onPostExecute dismisses the dialog and starts an intent chosen by the action type. The dirType
 * and uri fields carry state between these phases, so dirType must be set before the background
 * step runs.
 */
package com.privenex.snotify.asynctasks;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.Toast;

import com.privenex.snotify.CustomApplication;
import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.FileStorage;
import com.privenex.snotify.MyHttpClient;
import com.privenex.snotify.R;
import com.privenex.snotify.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class DownloadFile extends AsyncTask<Void, Integer, Boolean>{
	private CustomApplication.ActionType actionType;
	/**
	 * dirType starts null and is filled in by onPreExecute. urlFile serves both to locate the
	 * local file and as the download address.
	 */
	private String urlFile,docName,docType,dirType=null;
	private Context ctx;
	private CustomDialog dlg;
	/**
	 * Stays null when the URL is malformed or the download throws, and then onPostExecute starts
	 * no activity.
	 */
	private Uri uri;

	public DownloadFile(CustomApplication.ActionType actionType, Context ctx, String docType, String docName, String urlFile, CustomDialog dlg){
		this.actionType=actionType;
		this.docType=docType;
		this.docName=docName;
		this.urlFile=urlFile;
		this.ctx=ctx;
		this.dlg=dlg;
	}

	@Override
	protected Boolean doInBackground(Void... v) {
		FileStorage fileStorage=new FileStorage(ctx,dirType);
		File f=fileStorage.getFile(urlFile,docName);
		// An existing file is reused with no network access, so nothing is downloaded again for
		// the same URL and name.
		if(f.exists()){
			uri= Uri.fromFile(f);
			return true;
		}
		URL url=null;
		try {
			url=new URL(urlFile);
		} catch (MalformedURLException e){
			e.printStackTrace();
		}
		// A malformed URL leaves url null, so the download is skipped and uri stays unset.
		if(url != null) {
			try {
				HttpURLConnection ucon = (HttpURLConnection)url.openConnection();
				// Only HTTPS connections get the socket factory from MyHttpClient; plain HTTP uses
				// the defaults.
				if(ucon instanceof HttpsURLConnection){
                	((HttpsURLConnection)ucon).setSSLSocketFactory(MyHttpClient.getSSLContext(ctx).getSocketFactory());
                }
				ucon.setDoInput(true);
				ucon.connect();
				InputStream input = ucon.getInputStream();
				OutputStream os = new FileOutputStream(f);
				Utils.CopyStream(input, os);
				os.close();
				input.close();
				// Set only after the copy and both closes finish, so an IOException before this
				// point leaves uri null.
				uri = Uri.fromFile(f);
				String storageState = Environment.getExternalStorageState();
				// A media scan is requested only for image, audio or video types on mounted
				// storage. For example, "image/jpeg" triggers it and "application/pdf" does not.
				if (storageState.equals(Environment.MEDIA_MOUNTED) && docType != null) {
	                 if (docType.contains("image") || docType.contains("audio") || docType.contains("video")) {
	                     ctx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
	                 }
				 }
			} catch (IOException e) {
				e.printStackTrace();
				// A partial file would be reused as complete by the next run, so it is removed.
				f.delete();
			}
		}
		return true;
	}

	@Override
	protected void onProgressUpdate(Integer... v) {

	}

	@Override
	protected void onPreExecute() {
		// AsyncTask runs this on the UI thread before doInBackground, so dirType is ready when
		// FileStorage is built.
		showDialog(2,"");
		if(docType !=null){
			// Substring checks go in order, with document types first. For example, "image/png"
			// maps to the Images folder, while "application/zip" or a null docType falls to
			// downloads.
			if ((docType.contains("application/pdf"))|| (docType.contains("application/vnd.oasis.opendocument.text"))
					|| (docType.contains("application/msword")) || (docType.contains("application/rtf"))
					|| (docType.contains("text/plain"))) {
				dirType="2me/2me Documents";
				
			}
			else if(docType.contains("image")){
				dirType="2me/2me Images";
			}
			else if(docType.contains("audio")){
				dirType="2me/2me Audio";
			}
			else if(docType.contains("video")){
				dirType="2me/2me Video";
			}
			else{
				dirType="2me/downloads";
			}
		}
		else{
			dirType="2me/downloads";
		}
	}

	@Override
	protected void onPostExecute(Boolean params) {
		if (dlg != null) dlg.dismiss();
		// SHARE offers the file through a chooser. PREVIEW and DOWNLOAD both open it with
		// ACTION_VIEW.
		switch(actionType){
		case SHARE:
			if(uri!=null){
				Intent shareIntent=new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
				shareIntent.setType(docType);
				try {
					ctx.startActivity(Intent.createChooser(shareIntent, ctx.getResources().getText(R.string.share_file_with)));
				}
				catch (ActivityNotFoundException e){
					Toast.makeText(ctx,"No handler for this type of file.", Toast.LENGTH_LONG).show();
				}
			}
			break;
		case PREVIEW:
			if(uri!=null){
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(uri, docType);
				try{
					ctx.startActivity(i);
				}
				catch (ActivityNotFoundException e){
					Toast.makeText(ctx,"No handler for this type of file.", Toast.LENGTH_LONG).show();
				}
			}
			break;
		case DOWNLOAD:
			if(uri!=null){
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(uri, docType);
				try{
					ctx.startActivity(i);
				}
				catch (ActivityNotFoundException e){
					Toast.makeText(ctx,"No handler for this type of file.", Toast.LENGTH_LONG).show();
				}
			}
			break;
		}
		return;
	}		

	@Override
	protected void onCancelled() {
		if (dlg != null) dlg.dismiss();
	}

	private void showDialog(int dlgtypeCustomMessage,final String message) {
		if(dlg==null){
			dlg=new CustomDialog(ctx);
		}
		// The listener returns true for every key, so the dialog consumes all keys. Back also
		// cancels the task, which routes completion to onCancelled instead of onPostExecute.
		dlg.setOnKeyListener(new DialogInterface.OnKeyListener(){			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,KeyEvent event) {
				if(keyCode==KeyEvent.KEYCODE_BACK){
					cancel(true);
					dlg.dismiss();
				}
				return true;
			}
		});
		dlg.showGVDialog(dlgtypeCustomMessage,message);		
	}
}
