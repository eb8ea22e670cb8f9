/*
 * Shows one message in a detail fragment, lets the user page through the messages of a query, and
 * forwards the shown message to its user as a push message with an optional typed body and
 * attached file. onCreate reads the message id, position, user id and count from the intent
 * extras, adds the first detail fragment and starts loading the user's cached photo as the action
 * bar icon. The fragment calls back through DetailsListener: each displayed message is recorded
 * once per position, and next or previous presses swap in a new fragment. An attachment is picked
 * from the gallery or a file chooser, turned into a File off the main thread and kept in the file
 * field that sendMessage reads. back() hands the recorded messages, their positions and a replied
 * flag to the caller.
 */
package com.privenex.snotify.users;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.privenex.snotify.ConnectionConfig;
import com.privenex.snotify.CustomApplication;
import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.CustomError;
import com.privenex.snotify.CustomResponse;
import com.privenex.snotify.FileCache;
import com.privenex.snotify.Logger;
import com.privenex.snotify.R;
import com.privenex.snotify.RequestListener;
import com.privenex.snotify.SelectionDialog;
import com.privenex.snotify.SessionInfo;
import com.privenex.snotify.Utils;
import com.privenex.snotify.asynctasks.StoreUserMessage;
import com.privenex.snotify.customObjects.Message;
import com.privenex.snotify.filechooser.FileChooser;
import com.privenex.snotify.server_requests.MessagesRequests;
import com.privenex.snotify.settings.ChangeSettings;
import com.privenex.snotify.terms.DisplayGuide;
import com.privenex.snotify.terms.DisplayTerms;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UserMessageDetailsActivity extends ActionBarActivity implements UserMessageDetailFragment.DetailsListener
{
	private FragmentManager fm;
	private UserMessageDetailFragment dFrag;
	private FrameLayout fLay;
	private int position;
	private String messageId, FileName, userId;
	private int query_count;
	/**
	 * Parallel to positions: the message at index i was displayed at positions.get(i). Both lists
	 * stay null until addMessageInfo first runs, so back() can return null extras.
	 */
	private ArrayList<Message> open_messages;
	private ArrayList<Integer> positions;
	/**
	 * replied is set after a successful forward, whether sent here or from SendUserMessage.
	 * favorites turns true when the "favorites" extra is present at all, whatever its value.
	 */
	private boolean replied = false, favorites = false;
	public CustomDialog dlg;
	private SelectionDialog sdlg;
	private Context ctx;
	private Activity activity;
	private String filter;
	private Button btn_attachment, btn_send;
	private EditText et_send_body;
	/**
	 * Current attachment. Null means none. process_file sets it, remove_attachment clears it and
	 * sendMessage sends whatever it holds.
	 */
	private File file;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.top_message_details_activty);
		
		ctx = this;
		activity = this;
		Utils.addTitle(this);
		
		fLay = (FrameLayout) findViewById(R.id.frame_top_msg_details);
		btn_attachment = (Button) findViewById(R.id.btn_umd_attachment);
		btn_attachment.setOnClickListener(new View.OnClickListener() 
		{

			@Override
			public void onClick(View v) 
			{
				attachment();
			}

		});

		et_send_body = (EditText) findViewById(R.id.et_umd_body);

		btn_send = (Button) findViewById(R.id.btn_umsg_send);
		btn_send.setOnClickListener(new View.OnClickListener() 
		{

			@Override
			public void onClick(View v) 
			{
				// A send needs a body that passes Utils.isValidString after trimming, or an
				// attachment. An attachment with a blank body is allowed.
				if(!Utils.isValidString(et_send_body.getText().toString().trim())&&file==null)
					showDialog(1, ctx.getResources().getString(R.string.suse_reply_body_error));
				else
					sendMessage();

			}

		});
		
		
		// getExtras() is used without a null check, so the starting intent must carry these
		// extras.
		messageId = getIntent().getExtras().getString("messageId");
		position = getIntent().getExtras().getInt("position");
		userId = getIntent().getExtras().getString("userId");
		query_count = getIntent().getExtras().getInt("query_count");
		
		if(getIntent().getExtras().containsKey("filter"))
			filter = getIntent().getExtras().getString("filter");
		if(getIntent().getExtras().containsKey("favorites"))
			favorites = true;
		
		fm = getSupportFragmentManager();
		// Only the first fragment is built from the message id. Later ones use the overload that
		// takes date, id, user, filter and direction.
		dFrag = UserMessageDetailFragment.newInstance(messageId, position, query_count);
		fm.beginTransaction().add(R.id.frame_top_msg_details, dFrag).commit();
		new getIcon().execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.top_message_details_activty, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
		case R.id.item_change_settings:
			Intent i = new Intent(ctx, ChangeSettings.class);
			startActivity(i);
			break;
		case R.id.item_display_terms:
			Intent intent_terms = new Intent(ctx,DisplayTerms.class);
			startActivity(intent_terms);
			break;
		case R.id.item_display_guide:
			Intent intent_help = new Intent(ctx,DisplayGuide.class);
			startActivityForResult(intent_help,CustomApplication.REQCODE_GUIDE);
			break;
		case android.R.id.home:
			back();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A successful send from the forward screen closes this screen too, so the caller receives
		// replied = true.
		if(requestCode == CustomApplication.REPLY_MESSAGE_SCREEN_REQCODE && resultCode==Activity.RESULT_OK)
		{
			replied = true;
			back();
		}
		
		if (requestCode == CustomApplication.REQCODE_SELECTIMAGEFROMGALLERY && 
				resultCode == RESULT_OK) 
		{
			// data is used without a null check whenever the result is RESULT_OK.
			Uri selectedImageUri = data.getData();
			// The gallery yields a Uri and the file chooser a path string. The request code tells
			// process_file which of the two to use.
			new process_file(selectedImageUri, null,CustomApplication.REQCODE_SELECTIMAGEFROMGALLERY).execute();
		}
		if (requestCode == CustomApplication.REQCODE_SELECTFILE && 
				resultCode == RESULT_OK) 
		{
			String fileSelected = data.getStringExtra("fileSelected");
			new process_file(null, fileSelected,CustomApplication.REQCODE_SELECTFILE).execute();
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		// On a large screen in landscape the back key does nothing here. onBackWasPressed and the
		// progress dialog's back handler route through this method, so the same rule applies to
		// them.
		if(getResources().getConfiguration().orientation == 
				Configuration.ORIENTATION_LANDSCAPE && Utils.hasLargeScreen(ctx))
			return;
		back();
	}
	
	private void back()
	{
		// Back first leaves the fragment's full-screen mode. Only a press outside full screen
		// closes the activity.
		if(dFrag.isFullScreen())
			dFrag.closeFullScreen();
		else
		{
			dFrag.deleteWebView();
			Intent intent = new Intent();
			intent.putExtra("messages", open_messages);
			intent.putExtra("positions", positions);
			intent.putExtra("replied", replied);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	@Override
	public void onPause() 
	{
		super.onPause();
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		// Dismissing the shared dialog keeps it from staying attached to the destroyed activity's
		// window.
		if(dlg != null)
			dlg.dismiss();
		dlg = null;
	}
	@Override
	public void onMessageDisplayed(Message m, int pos) 
	{
		addMessageInfo(m, pos);
		msg = m;
	}

	@Override
	public void onMessageRead() 
	{
	}

	@Override
	public void onNextPressed(Message message, int pos) 
	{
		dFrag = UserMessageDetailFragment.newInstance(pos, query_count, 
				message.getDate(), message.getId(),userId,filter,
				0,favorites);
		fm.beginTransaction()
			.setCustomAnimations(R.anim.next_slide_in_left, R.anim.next_slide_out_right)
			.replace(R.id.frame_top_msg_details, dFrag)
			.commit();
	}
	
	@Override
	public void onPrevPressed(Message message, int pos) 
	{
		// At position 0 there is no earlier message, so a previous press closes the screen just as
		// back does.
		if(pos > 0)
		{
			dFrag = UserMessageDetailFragment.newInstance(pos, query_count, 
					message.getDate(), message.getId(), userId,filter,
					1,favorites);
			fm.beginTransaction()
				.setCustomAnimations(R.anim.prev_slide_in_right, R.anim.prev_slide_out_left)
				.replace(R.id.frame_top_msg_details, dFrag)
				.commit();
		}
		else
		{
			back();
		}
	}
	
	@Override
	public void onReplyPressed(Message message, int position)
	{
		Intent send_msg_intent = new Intent(ctx,SendUserMessage.class);
		// The forward goes to the message's own user and not to the userId field. Its result
		// arrives in onActivityResult under REPLY_MESSAGE_SCREEN_REQCODE.
		send_msg_intent.putExtra("subject", "FWD: " + message.getSubject());
		send_msg_intent.putExtra("userId", message.getUserId());
		send_msg_intent.putExtra("userName", message.getName());
		send_msg_intent.putExtra("push", true);
		startActivityForResult(send_msg_intent,CustomApplication.REPLY_MESSAGE_SCREEN_REQCODE);
	}
	
	private void addMessageInfo(Message message, int position)
	{
		if(open_messages == null)
			open_messages = new ArrayList<Message>();
		if(positions == null)
			positions = new ArrayList<Integer>();		
		// Entries are deduplicated by position, and the first Message seen there is kept. Visiting
		// positions 3, 4 and 3 leaves two entries, for 3 and 4.
		if(!positions.contains(position))
		{
			open_messages.add(message);
			positions.add(position);
		}
	}
	
	@Override
	public void onError() 
	{
		// A fragment error returns RESULT_CANCELED with no messages, positions or replied flag.
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onBackWasPressed() 
	{
		onBackPressed();
	}
	
	private void attachment() {
		// Type 1 is the only selection dialog type that gets image and file handlers.
		showSelectionDialog(1);
	}
	
	/**
	 * Remove the attachment that selected
	 */
	private void remove_attachment() {
		file = null;
		FileName = null;
		// Restores the inactive icon and the picker click, undoing what process_file.onPostExecute
		// set on success.
		btn_attachment.setBackgroundResource(R.drawable.selector_umsg_btn_attachment);

		btn_attachment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				attachment();
			}

		});
	}
	
	private Message msg;
	
	public void sendMessage() 
	{
		// The type 2 dialog stays up while the request runs. Its back key also triggers
		// onBackPressed.
		showDialog(2,"");
		
		Map<MessagesRequests.Channels, String> channels = new HashMap<>();
		// Only the push channel is requested, with the value "1".
		channels.put(MessagesRequests.Channels.PUSH, "1");
		
		// The subject is "Fwd:" plus the subject of the fragment's current message. The body is
		// sent untrimmed, and file may be null.
		MessagesRequests.adminSendMessage("Fwd:" + dFrag.getMessage().getSubject(), 
				et_send_body.getText().toString(),
				userId,file, channels,new RequestListener<String>() 
		{

			@Override
			public void onComplete(CustomResponse<String> response) 
			{
				// Builds a local Message from the response content and the same values that were
				// sent. A null result is reported as a failed send.
				Message msg = Message.parseUserMessageFromSend(response.getContent(), 
						"Fwd:" + dFrag.getMessage().getSubject(), 
						et_send_body.getText().toString(),userId, 
						dFrag.getMessage().getName(), file);
				if(msg != null)
				{

					if(dlg != null)
						dlg.dismiss();
					// On success the message is stored through StoreUserMessage and the screen
					// closes with replied = true.
					new StoreUserMessage(msg, ctx).execute();
					replied = true;
					back();
					
				}
				else
					showDialog(1, ctx.getResources().getString(R.string.tsm_send_failed));
			}

			@Override
			public void onError(CustomError error) 
			{
				
				// showDialog reuses dlg, so the progress dialog is replaced by the type 1 failure
				// message.
				showDialog(1, ctx.getResources().getString(R.string.tsm_send_failed));
			}
		});
	}
	
	/**
	 * create the dialog passing the type
	 * @param dlgtypeCustomMessage
	 * @param message 
	 */
	private void showDialog(int dlgtypeCustomMessage, String message)
	{
		// One CustomDialog is reused. Its key listener is reset on every call, so the type 2
		// handler from an earlier call is dropped.
		if(dlg == null)
			dlg = new CustomDialog(ctx);
		
		dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) 
			{
				if(keyCode == KeyEvent.KEYCODE_BACK)
				{
					dlg.dismiss();
				}
				// Returning true consumes every key while the dialog is shown, not only back.
				return true;
			}
		});
		
		switch (dlgtypeCustomMessage) 
		{
		case 2:
			// For the type 2 progress dialog, back also leaves the screen or full-screen mode
			// before the dialog closes.
			dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) 
				{
					if(keyCode == KeyEvent.KEYCODE_BACK)
					{
						onBackPressed();
						dlg.dismiss();
					}
					return true;
				}
			});
			break;

		default:
			break;
		}
		
		dlg.showGVDialog(dlgtypeCustomMessage, message);
	}
	
	
	private void showSelectionDialog(int dlgtypeCustomMessage)
	{
		// The SelectionDialog is created once and its button handlers are rebound on each call.
		if(sdlg == null)
			sdlg = new SelectionDialog(ctx);

		switch (dlgtypeCustomMessage) 
		{
		case 1:
			
			sdlg.setImageButtonCustomClick(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					sdlg.dismiss();
					Intent intent_image = new Intent();
					// A system content picker limited to images. The choice returns as a Uri under
					// REQCODE_SELECTIMAGEFROMGALLERY.
					intent_image.setType("image/*");
					intent_image.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(Intent.createChooser(intent_image, "Select Image"),
							CustomApplication.REQCODE_SELECTIMAGEFROMGALLERY);
				}
			});
			
			sdlg.setFileButtonCustomClick(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					sdlg.dismiss();
					Intent intent_file = new Intent(ctx,FileChooser.class);
					startActivityForResult(intent_file,
							CustomApplication.REQCODE_SELECTFILE);
				}
			});
			break;

		default:
			break;
		}

		sdlg.showGVDialog(dlgtypeCustomMessage);
	}
	
	private class process_file extends AsyncTask<Void, Integer, File>
	{
		private File f;
		private Uri selectedImageUri;
		private int call;
		private String fileSelected;

		public process_file(Uri uri,String fileSelected, int call)
		{
			selectedImageUri = uri;
			this.call = call;
			this.fileSelected = fileSelected;
		}
		
		@Override
		protected File doInBackground(Void... params)
		{
			// A gallery Uri is first resolved to a file path. If that fails, the Uri's own path is
			// used when it is a file Uri, the only kind whose path is a file path.
			if(call == CustomApplication.REQCODE_SELECTIMAGEFROMGALLERY)
			{
				fileSelected = Utils.getPath(activity, selectedImageUri);
				if(fileSelected == null && ContentResolver.SCHEME_FILE.equals(selectedImageUri.getScheme()))
				{
					fileSelected = selectedImageUri.getPath();
				}
			}
			// A null path leaves f null, and onPostExecute then shows the attachment error. A
			// chooser path is wrapped as given, without checking that the file exists.
			if(fileSelected != null)
			{
				f = new File(fileSelected);
			}
			return f;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			
		}

		@Override
		protected void onPreExecute() {
			// The progress dialog covers the path lookup and is dismissed only on success. On
			// failure it is replaced by the error message.
			showDialog(2, "");
		}

		@Override
		protected void onPostExecute(File result) {
			

			if(result != null)
			{
				// After success the attachment button acts as a remove button, and a second tap
				// clears file and FileName.
				btn_attachment.setBackgroundResource(R.drawable.selector_umsg_btn_attachment_active);

				btn_attachment.setOnClickListener(new View.OnClickListener() 
				{

					@Override
					public void onClick(View v) 
					{
						remove_attachment();
					}
				});
				
				FileName = result.getName();
				file = result;
				if(dlg != null)
					dlg.dismiss();
			}
			else
			{
				showDialog(1, 
						ctx.getResources().getString(R.string.suser_attachment_error));
			}
		}

		@Override
		protected void onCancelled() 
		{
		}

	}
	private class getIcon extends AsyncTask<Void, Integer, Bitmap> 
	{
		private FileInputStream input = null;
		
		@Override
		protected Bitmap doInBackground(Void... params)
		{
			FileCache fileCache = new FileCache(getApplicationContext());
			Bitmap bm = null;
			// The URL combines the environment base, session mobile, prefix and hash code, and the
			// user id with thumbnail=1. Here it serves only as the FileCache key, so no download
			// happens.
			String urlPhoto = ConnectionConfig.getEnvironment() +"user/photo?mobile=" + SessionInfo.getMobile() +
					"&prefix=" + SessionInfo.getPrefix() + 
					"&code=" + SessionInfo.getHashCode() + 
					"&user=" + userId + "&thumbnail=1";
			File f = fileCache.getFile(urlPhoto);
			try 
			{
				// A missing cache file or a decode failure leaves bm null and is only logged.
				input = new FileInputStream(f);
				bm = BitmapFactory.decodeStream(input);
				input.close();
				Logger.i("LLEGAAAA", "llegaaaaaaaa");
			}
			catch (FileNotFoundException e) 
			{
				e.printStackTrace();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			return bm;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Bitmap bm) 
		{
			// Without a cached photo the action bar falls back to the default logo.
			if(bm != null)
				getSupportActionBar().setIcon(new BitmapDrawable(getResources(), bm));
			else
				getSupportActionBar().setIcon(R.drawable.ic_snotify_logo);
		}

		@Override
		protected void onCancelled() {
			
		}

	}

}
