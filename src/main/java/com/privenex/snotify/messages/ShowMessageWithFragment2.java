/*
 * Shows one notifier's messages as a list, plus a detail pane beside it when the details frame is
 * visible (landscape on a large screen). In single-pane mode a picked message opens in
 * DetailsActivity2 instead. The activity reads notifierId and notifierName from the launching
 * intent and loads the list through the list fragment. It then handles callbacks from the list and
 * detail fragments to keep both in step, sharing query_count, the search filter, the refreshing
 * flag, the selection action mode and messages_were_read. While resumed, an ordered-broadcast
 * receiver takes incoming push messages, stores them, and either reloads the list or posts a
 * notification. A background task sets the action bar icon from a cached logo file.
 */
package com.privenex.snotify.messages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.privenex.snotify.ConnectionConfig;
import com.privenex.snotify.CustomApplication;
import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.FileCache;
import com.privenex.snotify.Logger;
import com.privenex.snotify.Notifications;
import com.privenex.snotify.R;
import com.privenex.snotify.SessionInfo;
import com.privenex.snotify.Utils;
import com.privenex.snotify.asynctasks.StoreMessage;
import com.privenex.snotify.asynctasks.StoreUserMessage;
import com.privenex.snotify.customObjects.Message;
import com.privenex.snotify.settings.ChangeSettings;
import com.privenex.snotify.terms.DisplayGuide;
import com.privenex.snotify.terms.DisplayTerms;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * Two-pane decisions throughout test fLay's visibility, not the screen size directly, so
 * onConfigurationChanged is what switches the mode at runtime.
 */
public class ShowMessageWithFragment2 extends ActionBarActivity implements MessageDetailFragment2.DetailsListener,MessagesListFragment.MessagesListener{

	private static String TAG="ShowMessageWithFragment";
	/**
	 * Total reported by the last completed query; passed to every detail fragment and to
	 * DetailsActivity2 so they can page through the list.
	 */
	private int query_count;
	private Message msg;
	private VoidFragment vFrag;
	private MessageDetailFragment2 dFrag;
	private MessagesListFragment mFrag;
	private FragmentManager fm;
	private FrameLayout fLay;
	private ActionMode mActionMode;
	/**
	 * Set by onRefreshList so that the next onQueryCompleted tells the list fragment the refresh
	 * is finished.
	 */
	private boolean refreshing;
	/**
	 * Current search text, or null when no search is active; forwarded to details and to
	 * addMessages so paging and refills stay inside the search results.
	 */
	private String filter;
	private Context ctx;
	public CustomDialog dlg;
	/**
	 * Chooses the result sent on back: RESULT_OK once any message was read or received here,
	 * RESULT_CANCELED otherwise.
	 */
	private boolean messages_were_read=false;
	private ShowMessageWithFragment2 activity;
	private String notifierName;
	private String notifierId;
	/**
	 * Set when the intent has a "fromNotif" key, whatever its value; back then rebuilds the parent
	 * stack instead of returning a result.
	 */
	private boolean fromNotif=false;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_message_with_fragment);
		ctx=this;
		activity=this;
		// The launching intent must carry extras, since getExtras() is dereferenced directly.
		notifierId=getIntent().getExtras().getString("notifierId");
		notifierName=getIntent().getExtras().getString("notifierName");
		Notifications.removeArraySender(notifierId);
		if(getIntent().getExtras().containsKey("fromNotif"))
			fromNotif=true;
		Utils.addTitle(this);
		setTitle(notifierName);
		Utils.addTitle(this);
		new getIcon().execute();
		fLay = (FrameLayout) findViewById(R.id.fdetails);
		// The list fragment comes from the layout, so it exists right after setContentView and can
		// be asked for messages before any transaction.
		mFrag= (MessagesListFragment) getSupportFragmentManager().findFragmentById(R.id.flist);
		fm=getSupportFragmentManager();
		mFrag.getMessages(null,null,notifierId);
		// In two-pane mode an empty VoidFragment fills the detail frame until a message is picked.
		if(fLay.getVisibility()==View.VISIBLE)
		{
			vFrag= new VoidFragment();
			fm.beginTransaction().add(R.id.fdetails,vFrag).commit();
		}
		else
			fm.beginTransaction().show(mFrag).commit();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.show_message_with_fragment, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		boolean processed=true;
		switch(item.getItemId()) {
		case R.id.about:
			Intent intent_terms= new Intent(ctx, DisplayTerms.class);
			startActivityForResult(intent_terms, CustomApplication.REQCODE_TERMS);
			break;
		case R.id.privacy:
			Intent intent_help= new Intent(ctx, DisplayGuide.class);
			startActivityForResult(intent_help, CustomApplication.REQCODE_GUIDE);
			break;
		case R.id.settings:
			i =new Intent(ctx,ChangeSettings.class);
			startActivityForResult(i, CustomApplication.CHANGE_SETTINGS_SCREEN_REQCODE);
			break;
		case android.R.id.home:
			backPressed();
			break;
		default:
			processed=super.onOptionsItemSelected(item);
			break;
		}
		return processed;
	}  
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data){
		super.onActivityResult(requestCode,resultCode,data);
		// Results from DetailsActivity2: a reply means the list is reloaded; otherwise the edited
		// messages are written back at their positions.
		if (requestCode == CustomApplication.SHOW_MESSAGE_SCREEN_REQCODE){
			if (resultCode==RESULT_OK){
				if(data.getExtras().getBoolean("replied")){
					mFrag.getMessages(null, null,notifierId);
				}
				else{	
					ArrayList<Message> messages=data.getExtras().getParcelableArrayList("messages");
					ArrayList<Integer> positions=data.getExtras().getIntegerArrayList("positions");
					applyListChanges(messages,positions);
					mFrag.closeOpenedItems();
					mFrag.clearChecked();
				}
			}
		}
		else if (requestCode!=CustomApplication.SHOW_NOTIFIER_SCREEN_REQCODE)
			mFrag.getMessages(null, null,notifierId);
	}
	/**
	 * The two lists are parallel: messages.get(i) replaces the row at positions.get(i), so
	 * positions [3, 7] update rows 3 and 7. If either list is null, nothing changes.
	 */
	private void applyListChanges(ArrayList<Message> messages,ArrayList<Integer> positions){
		if(messages != null && positions!= null){
			for(int i=0;i<positions.size();i++)
			mFrag.changeItem(positions.get(i), messages.get(i));
			mFrag.updateLastShown();
		}
	}
	/**
	 * Shared by the toolbar Up item, the hardware back key and the detail fragment's
	 * onBackWasPressed.
	 */
	private void backPressed(){
		if(fromNotif){
			// When opened from a notification there is no caller waiting for a result, so the
			// parent activity's task stack is built and started instead.
			Intent upIntent = NavUtils.getParentActivityIntent(this);
            TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(upIntent)
                    .startActivities();
		}
		else{
			Intent intent= new Intent();
			if(!messages_were_read)
				setResult(Activity.RESULT_CANCELED, intent);
			else
				setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
	@Override
	public void onBackPressed(){
		backPressed();
	}
	@Override
	public void onResume() {
		super.onResume();
		// This action string must match the one checked in onReceive.
		IntentFilter intentFilter = new IntentFilter(getPackageName() + ".GCMMessage");
		// Higher-priority receivers of an ordered broadcast run first, and the receiver aborts the
		// broadcast, so lower-priority receivers never see it while this screen is resumed.
		intentFilter.setPriority(2); //configure broadcast intent priority for the receiver
		// Only senders holding this permission can reach the receiver; registering here and
		// unregistering in onPause limits it to the foreground.
		getApplicationContext().registerReceiver(mMessageReceiver, intentFilter, getPackageName() + ".permission.GCM_MESSAGE", null);
	}
	@Override
	public void onPause() {
		super.onPause();
		getApplicationContext().unregisterReceiver(mMessageReceiver);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (dlg !=null)	dlg.dismiss();
		dlg=null;
	}

	@Override
	public void onQueryCompleted(Message m, int count) {
		query_count=count;
		if(mActionMode!=null)
			mActionMode.finish();
		if(fLay.getVisibility()==View.VISIBLE)
		{
			vFrag= new VoidFragment();
			fm.beginTransaction().replace(R.id.fdetails,vFrag).commit();
		}
		if(refreshing)
		{
			refreshing=false;
			mFrag.refreshDone();
			filter=null;
		}
	}

	@Override
	public void onRefreshList() {
		refreshing=true;
		mFrag.getMessages(null, null,notifierId);
	}

	@Override
	public void onItemSelected(Message msg, int position) {
		// Both branches replace the detail frame. In single-pane mode that frame is GONE, so the
		// message is also opened in DetailsActivity2, and its result comes back under
		// SHOW_MESSAGE_SCREEN_REQCODE.
		if(fLay.getVisibility()==View.VISIBLE)
		{
			dFrag= MessageDetailFragment2.newInstance(msg.getId(),position, query_count);
			fm.beginTransaction().replace(R.id.fdetails, dFrag).setTransition(FragmentTransaction.TRANSIT_EXIT_MASK).commit();
		}
		else {
			dFrag= MessageDetailFragment2.newInstance(msg.getId(),position, query_count);
			fm.beginTransaction().replace(R.id.fdetails, dFrag).setTransition(FragmentTransaction.TRANSIT_EXIT_MASK).commit();
			Intent i = new Intent(activity,DetailsActivity2.class);
			i.putExtra("messageId", msg.getId());
			i.putExtra("position", position);
			i.putExtra("query_count", query_count);
			i.putExtra("notifierId", this.notifierId);
			if (filter!=null)
				i.putExtra("filter", filter);
			activity.startActivityForResult(i, CustomApplication.SHOW_MESSAGE_SCREEN_REQCODE);
		}
	}

	@Override
	public void onMessageDisplayed(Message message, int position) {
		msg=message;
		// A position at or past the adapter's end means the detail pane paged beyond the loaded
		// rows. With 20 rows loaded, position 20 is appended; position 5 replaces row 5.
		if (position>=mFrag.getAdapterCount())
		{
			mFrag.addElement(message);
			mFrag.updateLastShown();
		}
		else
			mFrag.changeItem(position,message);
	}

	@Override
	public void onMessageChanged(Message message, int position) {
		mFrag.changeItem(position, message);	
	}

	@Override
	public void onReplyPressed(Message msg, int position) {
		Intent send_msg_intent= new Intent(ctx, SendMessage.class);
		// The new message goes to the notifier of the shown message, with its subject prefixed by
		// "FWD: ".
		send_msg_intent.putExtra("subject", "FWD: "+msg.getSubject());
		send_msg_intent.putExtra("notifierId", msg.getNotifierId());
		send_msg_intent.putExtra("notifierName", msg.getName());
    	startActivityForResult(send_msg_intent,CustomApplication.REPLY_MESSAGE_SCREEN_REQCODE);
	}

	@Override
	public void onSearch(String filter) {
		mFrag.searchMessages(null, null, filter,notifierId);
		this.filter=filter;
	}
	@Override
	public void cleanSearch(){
		mFrag.getMessages(null, null,notifierId);
		filter=null;
	}
	/**
	 * Contextual action bar for checked rows; its title is the checked count, refreshed by
	 * itemChecked and by select all.
	 */
	private class ActionModeCallback implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.context_menu, menu);
			mode.setTitle(String.valueOf(mFrag.getCheckedCount()));
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework the menu was not changed.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean processed=true;
			switch (item.getItemId()) {
			case R.id.select_all:
				mFrag.closeOpenedItems();
				mFrag.selectAll();
				mode.setTitle(String.valueOf(mFrag.getCheckedCount()));
				break;
			case R.id.action_fav:
				mFrag.closeOpenedItems();
				mFrag.favorites(true);
				// finish() triggers onDestroyActionMode, which clears the checked rows.
				mode.finish();
				break;
			case R.id.action_unfav:
				mFrag.closeOpenedItems();
				mFrag.favorites(false);
				mode.finish();
				break;
			case R.id.action_delete:
				mFrag.closeOpenedItems();
				mFrag.removeChecked();
				mode.finish(); 
				break;
			default:
				processed=false;
				break;
			}
			return processed;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Nulling the field lets the next itemChecked start a new action mode.
			mActionMode = null;
			mFrag.clearChecked();
		}
	};

	@Override
	public void onMessageRead() {
		messages_were_read=true;	
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Because this callback handles the change, the activity is not recreated, and the detail
		// frame is shown only for landscape on a large screen. Open swiped rows are closed in both
		// cases.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && Utils.hasLargeScreen(ctx))
		{
			fLay.setVisibility(View.VISIBLE);
			mFrag.closeOpenedItems();
		}
		else
		{
			fLay.setVisibility(View.GONE);
			mFrag.closeOpenedItems();
		}
	}

	@Override
	public void onNextPressed(final Message msg,final int position) {
		if(fLay.getVisibility()==View.VISIBLE)
		{
			// Next and previous build the same fragment from the current message's date and id and
			// the filter; only the direction argument (0 here, 1 in onPrevPressed) and the
			// animations differ. Nothing happens in single-pane mode.
			dFrag= MessageDetailFragment2.newInstance(position, query_count, msg.getDate(), msg.getId(), notifierId,filter,0,false);
			fm.beginTransaction().setCustomAnimations(R.anim.next_in, R.anim.next_out).replace(R.id.fdetails, dFrag).commit();
		}	
	}

	@Override
	public void onPrevPressed(final Message msg,final int position) {
		if(fLay.getVisibility()==View.VISIBLE)
		{
			dFrag= MessageDetailFragment2.newInstance(position, query_count,msg.getDate(), msg.getId(), notifierId,filter,1,false);
			fm.beginTransaction().setCustomAnimations(R.anim.prev_in, R.anim.prev_out).replace(R.id.fdetails, dFrag).commit();
		}
	}

	@Override
	public void onError() {
		mFrag.getMessages(null, null,notifierId);
	}

	@Override
	public void itemChecked(boolean is_checked, int position) {
		// The first check starts the action mode, later checks update its count, and unchecking
		// the last row ends it.
		mFrag.closeOpenedItems();
		if(mFrag.areItemsChecked()==false)
		{
			mActionMode.finish();
		}
		else if (mActionMode==null)
		{
			mActionMode= this.startSupportActionMode(new ActionModeCallback());
		}
		else {
			mActionMode.setTitle(String.valueOf(mFrag.getCheckedCount()));
		}
	}

	@Override
	public void clearChecked() {
		if(mActionMode!=null)
			mActionMode.finish();
	}
	private BroadcastReceiver mMessageReceiver= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(context.getPackageName() + ".GCMMessage"))
			{
				// Aborting the ordered broadcast keeps lower-priority receivers from handling the
				// same message.
				abortBroadcast();
				Message msg = Message.parseMessage(intent.getExtras());
				// Regular messages for the current user: if they come from the notifier on screen,
				// they are stored and the list reloads. Otherwise they are stored and then either
				// notified or counted, depending on the notification setting.
				if(msg.getCategory().equals(Message.MessageCategory.REGULAR) && msg.getReceiver().equals(SessionInfo.getUserID()))
				{
					if(msg.getSender().equals(notifierId)){
						new StoreMessage(msg,context).execute();
						mFrag.getMessages(null, null, notifierId);
					}
					else{
						new StoreMessage(msg,context).execute();
						if(SessionInfo.areNotificationsEnabled())Notifications.createNotification(context,msg);
						else Notifications.getNumberAndPost(msg.getSender());
					}
					// In both regular cases the body is fetched and the message is marked as
					// received, and messages_were_read makes back return RESULT_OK.
					MessagesCalls.getMessageBody(msg.getId(), context);
					MessagesCalls.markAsReceived(msg.getId());
					messages_were_read=true;
				}
				else if(msg.getCategory().equals(Message.MessageCategory.ADMIN) && msg.getReceiver().equals(SessionInfo.getNotifierId())){
					new StoreUserMessage(msg,context).execute();
					if(SessionInfo.areNotificationsEnabled())Notifications.createNotification(context,msg);
					else Notifications.getUserNumberAndPost(msg.getSender());
					MessagesCalls.getUserMessageBody(msg.getId(), context);
					MessagesCalls.AdminMarkAsReceived(msg.getId());
				}
			}
		}
	};
	@Override
	public void onMessageDeleted(String messageId) {
		// If the deleted message is the one in the detail pane, the pane is reset to empty before
		// the list asks for more rows.
		if(fLay.getVisibility()==View.VISIBLE &&  dFrag!=null &&  dFrag.isAdded())
		{
			String id =dFrag.getMessageId();
			if(id!=null && id.equals(messageId))
			{
				vFrag= new VoidFragment();
				fm.beginTransaction().replace(R.id.fdetails,vFrag).commit();
			}
		}
		clearChecked();
		// The count passed to addMessages is the number of removed messages: 1 here, m.size() in
		// the bulk variant.
		mFrag.addMessages(null, null, notifierId,filter, 1);
	}
	@Override
	public void onMessagesDeleted(ArrayList<Message> m) {
		if(fLay.getVisibility()==View.VISIBLE && dFrag!=null &&  dFrag.isAdded())
		{
			String id =dFrag.getMessageId();
			if (id!=null){
				for(int i=0;i<m.size();i++){
					if(m.get(i).getId().equals(id)){
						vFrag= new VoidFragment();
						fm.beginTransaction().replace(R.id.fdetails,vFrag).commit();
						break;
					}
				}
			}
		}
		mFrag.addMessages(null, null, notifierId,filter, m.size());
	}
	@Override
	public void onBackWasPressed() {
		onBackPressed();
	}
	/**
	 * Loads the notifier logo from the file cache off the main thread, and sets it as the action
	 * bar icon on the main thread.
	 */
	private class getIcon extends AsyncTask<Void, Integer, Bitmap> {
		private  FileInputStream input=null;

		@Override
		protected Bitmap doInBackground(Void... params) {

			FileCache fileCache = new FileCache(activity.getApplicationContext());
			Bitmap bm=null;
			// The URL is used only as the cache lookup key; no network request is made here.
			String urlPhoto=ConnectionConfig.getEnvironment() + "notifier/logo?mobile=" + SessionInfo.getMobile() + "&prefix=" + SessionInfo.getPrefix() + "&code=" + SessionInfo.getHashCode() +"&notifier=" + notifierId + "&thumbnail=1";
			File f = fileCache.getFile(urlPhoto); 
			try {
				// If the cached file does not exist, this throws FileNotFoundException, bm stays
				// null, and onPostExecute shows the placeholder icon.
				input = new FileInputStream(f);
				bm=BitmapFactory.decodeStream(input);
				input.close();
				Logger.i("LLEGAAAA", "llegaaaaaaaa");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bm;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Bitmap bm) {
			if (bm!=null)
			{
				getSupportActionBar().setIcon(new BitmapDrawable(getResources(),bm));
			}
			else
			{
				getSupportActionBar().setIcon(R.drawable.place_holder);
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

}
