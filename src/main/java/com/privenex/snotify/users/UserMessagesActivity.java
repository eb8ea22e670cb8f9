/*
 * Shows the message list for one user, whose id and name come from the "userId" and "userName"
 * extras, and listens to both the list fragment and the detail fragment. When the detail frame is
 * visible (two-pane), selecting a message swaps a UserMessageDetailFragment into that frame.
 * Otherwise it opens UserMessageDetailsActivity for a result and applies the returned row changes
 * to the list. While the activity is resumed, a high-priority receiver takes incoming GCM
 * broadcasts, stores them, and either reloads this list or posts a notification. The fields
 * filter, query_count, refreshing and messages_were_read carry state between these callbacks, and
 * messages_were_read decides the result returned on exit.
 */
package com.privenex.snotify.users;

import android.annotation.SuppressLint;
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
import com.privenex.snotify.messages.MessagesCalls;
import com.privenex.snotify.settings.ChangeSettings;
import com.privenex.snotify.terms.DisplayGuide;
import com.privenex.snotify.terms.DisplayTerms;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class UserMessagesActivity extends ActionBarActivity implements MessagesListFragment.MessagesListener, UserMessageDetailFragment.DetailsListener{

	// --- start Regular Class Vars
	// ---- start String Vars
	private static String TAG = "ShowMessageWithFragment";
	/**
	 * Key of this conversation: passed to every list reload and compared with the sender of
	 * incoming admin messages to decide whether to reload or notify.
	 */
	private String userId;
	private String userName;
	/**
	 * Current search text. onSearch sets it; cleanSearch and a finished pull refresh clear it. It
	 * is forwarded to detail screens and to addMessages so later loads keep the same search.
	 */
	private String filter;
	// ---- end String Vars
	// ---- start Numbers vars
	private int query_count;
	// ---- end Numbers vars
	// ---- start Booleans vars
	private boolean refreshing;
	/**
	 * Chooses RESULT_OK over RESULT_CANCELED when leaving. It is set by onMessageRead and whenever
	 * an admin message for the notifier arrives.
	 */
	private boolean messages_were_read = false;
	/**
	 * Only the presence of the "fromNotif" extra sets this. When true, leaving rebuilds the parent
	 * task stack instead of finishing with a result.
	 */
	private boolean fromNotif  = false;
	// ---- end Booleans vars
	// ---- start Other Vars
	
	private Message msg;
	private Context ctx;
	/**
	 * Never created in this class; onDestroy only dismisses it if something else has set it.
	 */
	public CustomDialog dlg;
	/**
	 * Same object as ctx; lets the inner task and receiver reach the outer instance explicitly.
	 */
	private UserMessagesActivity activity;
	// ---- end Other Vars
	// --- end Regular Class Vars---

	// --- start Life Cycle Methods
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_messages);

		ctx = this;
		activity = this;
		// Getting intent extras
		userId = getIntent().getExtras().getString("userId");
		userName = getIntent().getExtras().getString("userName");
		
		// Passes this userId to Notifications.removeUserArraySender as soon as the conversation
		// opens.
		Notifications.removeUserArraySender(userId);
		if(getIntent().getExtras().containsKey("fromNotif")){
			fromNotif = true;
		}
		
		// Get UI References
		fLay = (FrameLayout) findViewById(R.id.message_detail_frame);
		// The list fragment is declared in the layout, so it exists right after setContentView.
		// The detail frame is filled only through transactions.
		mFrag = (MessagesListFragment) getSupportFragmentManager().findFragmentById(R.id.list_frag);
		fm = getSupportFragmentManager();

		Utils.addTitle(this);

		setTitle(userName);
		Utils.addTitle(this);
		// Get userImage
		new getIcon().execute();

		// Busco mensajes
		mFrag.getMessages(null, null, userId);

		// A visible frame means two-pane mode, so it starts with a VoidFragment placeholder until
		// a message is picked.
		if (fLay.getVisibility() == FrameLayout.VISIBLE) {
			vFrag = new VoidFragment();
			fm.beginTransaction().add(R.id.message_detail_frame, vFrag).commit();
		} else {
			fm.beginTransaction().show(mFrag).commit();
		}
	}
	// --- end Life Cycle Methods
	
	// --- start UI Creation
	
	/**
	 * Creates the main menu in the ActionBar.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.item_category_menu, menu);
		return true;
	}
	// --- end UI Creation---
	
	// --- start Intent logic
	// ---- start onOptionsItemSelected
	/****
	 * Handles events on action bar items.
	 ****/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The Up button goes through the same path as system back, so the fromNotif and result
			// rules apply to it too.
			backPressed();
			break;
		case R.id.menu_options_settings:
			Intent intent = new Intent(ctx, ChangeSettings.class);
			// On return, onActivityResult reloads the list because this request code is neither
			// the detail nor the notifier code.
			startActivityForResult(intent, CustomApplication.CHANGE_SETTINGS_SCREEN_REQCODE);
			break;
		case R.id.menu_options_terms:
			Intent intent_terms = new Intent(ctx, DisplayTerms.class);
			startActivity(intent_terms);
			break;
		case R.id.menu_options_help:
			Intent intent_help = new Intent(ctx, DisplayGuide.class);
			startActivity(intent_help);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	// ---- end onOptionsItemSelected
	// --- end Intent logic

	// --- start Event Managing Methods

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Three outcomes. A detail screen returning OK either reloads (after a reply) or patches
		// rows. A cancelled detail screen does nothing. Any other request except the notifier
		// screen reloads the list.
		super.onActivityResult(requestCode, resultCode, data);
		ArrayList<Message> messages;
		ArrayList<Integer> positions;
		if(requestCode == CustomApplication.SHOW_USER_MESSAGE_SCREEN_REQCODE){
			if(resultCode==RESULT_OK){
				if(data.getExtras().getBoolean("replied")){
					mFrag.getMessages(null, null, userId);
				}	else	{	
					// Parallel lists: messages.get(i) replaces the row at positions.get(i).
					messages = data.getExtras().getParcelableArrayList("messages");
					positions = data.getExtras().getIntegerArrayList("positions");
	
					applyListChanges(messages, positions);
					mFrag.closeOpenedItems();
					mFrag.clearChecked();
				}
			}
		}	else if(requestCode != CustomApplication.SHOW_NOTIFIER_SCREEN_REQCODE){
			mFrag.getMessages(null, null, userId);
		}
	}
	
	/**
	 * For example, positions [2, 5] with messages [a, b] makes row 2 show a and row 5 show b.
	 * Nothing happens if either list is null. messages must be at least as long as positions.
	 */
	private void applyListChanges(ArrayList<Message> messages, ArrayList<Integer> positions){
		if(messages!=null && positions!=null){
			for (int i=0; i<positions.size(); i++){
				mFrag.changeItem(positions.get(i), messages.get(i));
			}
			mFrag.updateLastShown();
		}
	}
	
	private void backPressed(){
		if(fromNotif){
			// Opened from a notification there is no back stack, so the parent's stack is built
			// and started instead of returning a result. This activity is not finished here.
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			TaskStackBuilder.create(this)
			    .addNextIntentWithParentStack(upIntent)
			    .startActivities();
		}	else	{
			Intent intent = new Intent();
			// Tells the caller whether anything was read, so it can decide whether to refresh.
			if(!messages_were_read){
				setResult(RESULT_CANCELED, intent);
			}	else	{
				setResult(RESULT_OK, intent);
			}
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		backPressed();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter(
				getPackageName() + ".GCMMessage");

		// Priority 2 lets this receiver see the ordered broadcast before lower-priority ones,
		// which abortBroadcast in onReceive then cuts off.
		intentFilter.setPriority(2);

		// Registered on the application context with a permission, so only senders holding that
		// permission reach it. onPause must unregister it on the same context.
		getApplicationContext().registerReceiver(mMessageReceiver,
				intentFilter, getPackageName() + ".permission.GCM_MESSAGE", null);
		
		
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// Pairs with onResume, so GCM messages are intercepted only while this screen is in the
		// foreground.
		getApplicationContext().unregisterReceiver(mMessageReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (dlg != null)
			dlg.dismiss();
		dlg = null;
		
		
	}
	// --- end Event Managing Methods---

	// --- start Regular Class Methods

	@Override
	public void onQueryCompleted(Message msg, int count) {
		// Total result count, later handed to detail fragments and the detail activity for paging.
		query_count = count;
		// A new result set ends any selection, since the checked rows belonged to the old list.
		if(mActionMode!=null){
			mActionMode.finish();
		}
		// if it's a tablet, replace Message Details with VoidFragment 
		if (fLay.getVisibility() == FrameLayout.VISIBLE) {
			vFrag = new VoidFragment();
			fm.beginTransaction().replace(R.id.message_detail_frame, vFrag).commit();
		}
		// Only onRefreshList sets refreshing. Finishing a refresh also drops the search filter.
		if(refreshing){
			refreshing = false;
			mFrag.refreshDone();
			filter = null;
		}
	}

	@Override
	public void onRefreshList() {
		refreshing = true;
		mFrag.getMessages(null, null, userId);
	}

	@Override
	public void onItemSelected(Message msg, int position) {
		// Both branches build the detail fragment. On a single pane the detail activity is also
		// started with id, position, query_count, userId and, when searching, the filter, so it
		// can page through the same results.
		if (fLay.getVisibility() == FrameLayout.VISIBLE) {
			dFrag = UserMessageDetailFragment.newInstance(msg.getId(), position, query_count);
			fm.beginTransaction().replace(R.id.message_detail_frame, dFrag).setTransition(FragmentTransaction.TRANSIT_EXIT_MASK).commit();
		} else {
			dFrag = UserMessageDetailFragment.newInstance(msg.getId(), position, query_count);
			fm.beginTransaction().replace(R.id.message_detail_frame, dFrag).setTransition(FragmentTransaction.TRANSIT_EXIT_MASK).commit();
			
			Intent intent = new Intent(activity, UserMessageDetailsActivity.class);
			intent.putExtra("messageId", msg.getId());
			intent.putExtra("position", position);
			intent.putExtra("query_count", query_count);
			intent.putExtra("userId", userId);
			if(filter!=null){
				intent.putExtra("filter", filter);
			}
			activity.startActivityForResult(intent, CustomApplication.SHOW_USER_MESSAGE_SCREEN_REQCODE);
		}
	}

	@Override
	public void onMessageDisplayed(Message msg, int position) {
		// Called as the detail view pages. A position at or past the adapter count is a message
		// not yet loaded, so it is appended; for example, 20 rows and position 20 adds a row.
		// Otherwise row position is replaced.
		this.msg = msg;
		if(position>=mFrag.getAdapterCount()){
			mFrag.addElement(msg);
			mFrag.updateLastShown();
		}else{
			mFrag.changeItem(position, msg);
		}
	}
	// --- end Regular Class Methods---

	// --- start Inner Classes	
	
	/**
	 * Loads the user's cached photo thumbnail and sets it as the action bar icon.
	 */
	private class getIcon extends AsyncTask<Void, Integer, Bitmap>{

		private FileInputStream input = null;
		
		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bm = null;
			FileCache fileCache = new FileCache( activity.getApplicationContext());
			// This URL is only the lookup key for FileCache; nothing is downloaded here. It
			// combines the environment, session credentials, userId and thumbnail=1.
			String urlSring = ConnectionConfig.getEnvironment()+"user/photo?mobile="+SessionInfo.getMobile()+"&prefix="+SessionInfo.getPrefix()+"&code="+SessionInfo.getHashCode()+"&user="+userId+"&thumbnail=1";
        	File photoFile = fileCache.getFile(urlSring);
        	
        	// A missing file or a decode failure leaves bm null, which onPostExecute turns into
        	// the default person icon.
        	try {
        		input = new FileInputStream(photoFile);
                bm = BitmapFactory.decodeStream( input );
                
                input.close();
                Logger.i("LLEGAAAA", "llegaaaaaaaa");
            } 
        	catch( FileNotFoundException e ) {
            	e.printStackTrace();
            } 
        	catch( Exception e ) {
        		e.printStackTrace();
        	}
        	
			return bm;
		}

		@Override
		protected void onProgressUpdate(Integer... values){
			
		}

		@Override
		protected void onPreExecute(){

		}

		@Override
		protected void onPostExecute(Bitmap bm){
			if(bm!=null){
				getSupportActionBar().setIcon(new BitmapDrawable(getResources(), bm));
			}else{
				getSupportActionBar().setIcon(R.drawable.ic_action_person);
			}
		}

		@Override
		protected void onCancelled(){

		}

	}

	// --- end Inner Classes---
	
	
	/**********************************************************************************
     * ----------------------------------Variables-------------------------------------
     **********************************************************************************/
    
    private MessagesListFragment mFrag;

    /**
     * Its visibility is the only test for two-pane mode across this class; onConfigurationChanged
     * switches it.
     */
    private FrameLayout fLay;
    
    private FragmentManager fm;    
    /**
     * The detail fragment shown last; the delete callbacks compare its message id with the deleted
     * ones.
     */
    private UserMessageDetailFragment dFrag;
    private VoidFragment vFrag;
    
    /**
     * Non-null only while the contextual bar is shown; onDestroyActionMode resets it.
     */
    private ActionMode mActionMode;
    
    /**********************************************************************************
     * ----------------------------------------End------------------------------------- 
     **********************************************************************************/
    
    /**********************************************************************************
     * ---------------------------------BroadcastReceiver-----------------------------------
     **********************************************************************************/
    
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	
	/**********************************************************************************
     * Called when a new GCM message broadcast is received
     **********************************************************************************/
	@Override
	public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    if (action.equals(context.getPackageName() + ".GCMMessage")) {
		// Stops the ordered broadcast here, so lower-priority receivers do not also handle the
		// message while this screen is resumed.
		abortBroadcast();
		Message message = Message.parseMessage(intent.getExtras());

		// Regular messages for the session user are stored and notified even though this screen
		// does not list them. Admin messages for the notifier id belong to user conversations.
		if (message.getCategory().equals(Message.MessageCategory.REGULAR) && message.getReceiver().equals(SessionInfo.getUserID())) {
		    new StoreMessage(message, context).execute();
		    
		    if(SessionInfo.areNotificationsEnabled()){
			Notifications.createNotification(context, message);
		    } else{
			Notifications.getNumberAndPost(message.getSender());
		    }
		    MessagesCalls.getMessageBody(message.getId(), context);
		    MessagesCalls.markAsReceived(message.getId());

		} else if (message.getCategory().equals(Message.MessageCategory.ADMIN) && message.getReceiver().equals(SessionInfo.getNotifierId())) {
		    // A message from the user on screen is stored and the list reloaded without a
		    // notification. Other senders get a notification or a counter update, depending on the
		    // setting.
		    if (message.getSender().equals(userId)) {

			new StoreUserMessage(message, context).execute();
			mFrag.getMessages(null, null, userId);

		    } else {
			new StoreUserMessage(message, context).execute();
			if(SessionInfo.areNotificationsEnabled()){
			    Notifications.createNotification(context, message);
			} else{
			    Notifications.getNumberAndPost(message.getSender());
			}
		    }
		    MessagesCalls.getUserMessageBody(message.getId(), context);
		    MessagesCalls.AdminMarkAsReceived(message.getId());
		    // Set for every admin message handled here, so leaving returns RESULT_OK.
		    messages_were_read = true;
		    
		}
	    }
	}
    };
    /**********************************************************************************
     * ----------------------------------------End-------------------------------------
     **********************************************************************************/
	private class ActionModeCallback  implements ActionMode.Callback{
		
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.getMenuInflater().inflate(R.menu.contextual_menu, menu);
			// The title is the number of checked rows, for example "3".
			mode.setTitle(String.valueOf(mFrag.getCheckedCount()));
			return true;
		}

		// Called each time the action mode is shown. Always called after onCreateActionMode, but
		// may be called multiple times if the mode is invalidated.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false; // Return false if nothing is done
		}

		// Called when the user selects a contextual menu item
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean result  = true;
			switch (item.getItemId()) {
				case R.id.menu_contextual_erase:
					mFrag.closeOpenedItems();
					// Open rows are closed before removal. mode.finish then triggers
					// onDestroyActionMode, which clears the checks.
					mFrag.removeChecked();
					mode.finish(); // Action picked, so close the CAB
					break;
				case R.id.menu_contextual_select_all:
					mFrag.closeOpenedItems();
					mFrag.selectAll();
					mode.setTitle(String.valueOf(mFrag.getCheckedCount()));
					break;
				default:
					result  = false;
					break;
			}
			return result;
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mActionMode = null;
			mFrag.clearChecked();
		}
	}
    
    /**********************************************************************************
     * ------------------------------ Fragment listeners--------------------------------
     **********************************************************************************/

	@Override
	public void onNextPressed(Message msg, int position) {
		// if it's a tablet execute the fragment transactions
		if (fLay.getVisibility() == FrameLayout.VISIBLE) {
			// Direction flag 0 means next and 1 (in onPrevPressed) means previous, with matching
			// slide animations. Nothing happens here unless the detail frame is visible.
			dFrag = UserMessageDetailFragment.newInstance(position, query_count, msg.getDate(), msg.getId(), userId, filter, 0, false);
			fm.beginTransaction().setCustomAnimations(R.anim.animation_enter_from_right, R.anim.animation_leave_from_left)
					.replace(R.id.message_detail_frame, dFrag).commit();
		}
	}

	@Override
	public void onPrevPressed(Message msg, int position) {
		// if it's a tablet execute the fragment transactions
		if (fLay.getVisibility() == FrameLayout.VISIBLE) {
			dFrag = UserMessageDetailFragment.newInstance(position, query_count, msg.getDate(), msg.getId(), userId, filter, 1, false);
			fm.beginTransaction().setCustomAnimations(R.anim.animation_enter_from_left, R.anim.animation_leave_from_right)
					.replace(R.id.message_detail_frame, dFrag).commit();
		}
	}
	
	 @Override
	    public void onError() {
		// Any error reported by the detail fragment reloads the full list for this user.
		mFrag.getMessages(null, null, userId);
	    }

	    @Override
	    public void onReplyPressed(Message msg, int position) {
		Intent send_msg_intent = new Intent(ctx, SendUserMessage.class);
		// The subject gets the "FWD: " prefix. The REPLY request code makes onActivityResult
		// reload the list on return.
		send_msg_intent.putExtra("subject", "FWD: "+msg.getSubject());
		send_msg_intent.putExtra("userId", msg.getUserId());
		send_msg_intent.putExtra("userName", msg.getName());
		startActivityForResult(send_msg_intent, CustomApplication.REPLY_MESSAGE_SCREEN_REQCODE);
	    }
	    
	    @Override
	    public void onSearch(String filter) {
		// The filter is stored so later refills and detail screens reuse the same search.
		mFrag.searchMessages(null, null, filter, userId);
		this.filter = filter;
	    }
	    
	    @Override
	    public void cleanSearch() {
		mFrag.getMessages(null, null, userId);
		filter = null;
	    }

		@Override
		public void onMessageRead() {
			this.messages_were_read = true;
		}

		@Override
		public void onConfigurationChanged(Configuration newConfig){
			super.onConfigurationChanged(newConfig);
			// show the detail frame only on large screens in landscape
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && Utils.hasLargeScreen(ctx)){
				fLay.setVisibility(FrameLayout.VISIBLE);
				mFrag.closeOpenedItems();
			}else	{
				fLay.setVisibility(FrameLayout.GONE);
				mFrag.closeOpenedItems();
			}
			
		}

		@Override
		public void itemChecked(boolean checked, int postion) {
			// With no checks left, the mode ends. The first check starts it. Later checks only
			// refresh the count in the title.
			mFrag.closeOpenedItems();
			if(!mFrag.areItemsChecked()){
				mActionMode.finish();
			}else{
				if(mActionMode == null){
					mActionMode = startSupportActionMode(new ActionModeCallback());
				}else{
					mActionMode.setTitle(String.valueOf(mFrag.getCheckedCount()));
				}
			}
		}

		@Override
		public void clearChecked() {
			if(mActionMode!=null){
				mActionMode.finish();
			}
		}

		@Override
		public void onMessageDeleted(String message_id) {
			// If the deleted message is open in the detail pane, the pane goes back to the
			// placeholder.
			if(fLay.getVisibility() == FrameLayout.VISIBLE){
				if(dFrag!=null && dFrag.isAdded()){
					String id = dFrag.getMessageId();
					if(id!=null && id.equals(message_id)){
						vFrag = new VoidFragment();
						fm.beginTransaction().replace(R.id.message_detail_frame, vFrag).commit();
					}
				}
			}
			clearChecked();
			// Passes 1, the number of rows just removed, with the current filter;
			// onMessagesDeleted passes m.size() instead.
			mFrag.addMessages(null, null, userId, filter, 1);
		}

		@Override
		public void onMessagesDeleted(ArrayList<Message> m) {
			if(fLay.getVisibility() == FrameLayout.VISIBLE){
				if(dFrag!=null && dFrag.isAdded()){
					String id = dFrag.getMessageId();
					if(id!=null){
						// The loop stops at the first deleted message that matches the open one.
						for(int i=0; i<m.size();i++){
							if(m.get(i).getId().equals(id)){
								vFrag = new VoidFragment();
								fm.beginTransaction().replace(R.id.message_detail_frame, vFrag).commit();
								break;
							}
						}
					}
				}
			}
			mFrag.addMessages(null, null, userId, filter, m.size());
		}
		@Override
		public void onBackWasPressed() {
			// Routes the fragment's back request through onBackPressed, so the fromNotif and
			// result rules apply.
			onBackPressed();			
		}
	/**********************************************************************************
     * ----------------------------------------End-------------------------------------
     **********************************************************************************/
	
}
