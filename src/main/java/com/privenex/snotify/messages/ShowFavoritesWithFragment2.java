/*
 * Shows the user's favorite messages as a list fragment, with a detail pane beside it when the
 * frag_content frame is visible (wide layout); otherwise selecting a message opens
 * DetailsActivity2. Callbacks from the list fragment and the detail fragment come back here and
 * are turned into calls on mFrag, so the list stays in step with whatever the detail view changed,
 * deleted or paged to. While resumed it also listens for pushed-message broadcasts and stores
 * them, runs a sliding side menu, and runs a contextual action mode for multi-select. On back, the
 * result code tells the caller whether any message was read here.
 */
package com.privenex.snotify.messages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.privenex.snotify.CustomApplication;
import com.privenex.snotify.CustomDialog;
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
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.actionbar.ActionBarSlideIcon;

import java.util.ArrayList;

/**
 * The visibility of fLay is the single switch between two-pane and single-pane behaviour in every
 * callback below.
 */
public class ShowFavoritesWithFragment2 extends ActionBarActivity implements
		FavoritesListFragment.MessagesListener,
		MessageDetailFragment2.DetailsListener {
	/**
	 * Taken from the layout rather than created here; every list change in this activity goes
	 * through it.
	 */
	private FavoritesListFragment mFrag;
	private SlidingMenu menu;
	/**
	 * Set by onRefreshList and cleared in onQueryCompleted, so refreshDone is only sent for a
	 * query that a refresh started.
	 */
	private boolean refreshing;
	private Message msg;
	private Typeface tf_bold, tf_reg;
	/**
	 * Total from the last completed query, passed on to each detail fragment and to
	 * DetailsActivity2.
	 */
	private int query_count;
	private boolean pictureWasLoaded = false;
	/**
	 * Becomes true through onMessageRead or when a regular message is received, and then picks
	 * RESULT_OK in onBackPressed.
	 */
	private boolean messages_were_read = false;
	private FragmentManager fm;
	private FrameLayout fLay;
	private MessageDetailFragment2 dFrag;
	private VoidFragment vFrag;
	private ShowFavoritesWithFragment2 activity;
	/**
	 * Current search text, or null when no search is active; it is forwarded to detail paging and
	 * to addMessages.
	 */
	private String filter;
	public CustomDialog dlg;
	private Context ctx;
	private final static String TAG = "ShowFavoriteWithFragment";
	/**
	 * Non-null only while the contextual action mode is open; onDestroyActionMode resets it.
	 */
	private ActionMode mActionMode;

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_details_with_fragment2);
		ctx = this;
		activity = this;
		Utils.addTitle(ShowFavoritesWithFragment2.this);
		tf_reg = Typeface.createFromAsset(this.getAssets(),
				"ProximaNova-Regular.otf");
		tf_bold = Typeface.createFromAsset(this.getAssets(),
				"ProximaNova-Bold.otf");
		mFrag = (FavoritesListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.favorites_list_frag);
		fm = getSupportFragmentManager();
		fLay = (FrameLayout) findViewById(R.id.frag_content);
		if (savedInstanceState != null) {
			restoreInstanceState(savedInstanceState);
		}
		// The list is loaded before the pane setup, whatever the layout.
		mFrag.getMessages(null,null);

		// In two-pane mode an empty VoidFragment fills the detail frame until a message is
		// selected.
		if (fLay.getVisibility() == View.VISIBLE) {
			vFrag = new VoidFragment();
			fm.beginTransaction().add(R.id.frag_content, vFrag).commit();
		} else {
			fm.beginTransaction().show(mFrag).commit();
		}

		// Create sliding menu
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setTouchModeBehind(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setTouchmodeMarginThreshold(20);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		// 300dp converted to pixels
		menu.setBehindWidth((int) (300.0f * getResources().getDisplayMetrics().density + 0.5f));
		menu.setFadeDegree(0.35f);
		menu.setMenu(R.layout.menu);
		menu.setActionBarSlideIcon(new ActionBarSlideIcon(this,
				R.drawable.menu_icon, R.string.drawer_content, R.string.drawer_content));
		menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);

		// Tapping this home icon toggles the sliding menu in onOptionsItemSelected instead of
		// navigating up.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.drawer_icon);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		super.onSaveInstanceState(savedInstanceState);
		// Stored under the same key that restoreInstanceState reads.
		savedInstanceState.putBoolean("ShowMessage.pictureLoaded",
				pictureWasLoaded);
	}

	private void restoreInstanceState(Bundle savedInstanceState) {
		savedInstanceState.getBoolean("ShowMessage.pictureLoaded");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.show_favorites, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean ret = true;
		// Each screen is started with its own request code; when it returns, onActivityResult
		// reloads the list because these codes are neither the message nor the notifier code.
		switch (item.getItemId()) {

		case R.id.menu_terms: {
			Intent intent_terms = new Intent(ctx, DisplayTerms.class);
			startActivityForResult(intent_terms,
					CustomApplication.REQCODE_TERMS);
			break;
		}
		case R.id.menu_guide:
			Intent intent_help = new Intent(ctx, DisplayGuide.class);
			startActivityForResult(intent_help, CustomApplication.REQCODE_GUIDE);
			break;
		case R.id.menu_settings:
			Intent i = new Intent(ctx, ChangeSettings.class);
			startActivityForResult(i,CustomApplication.CHANGE_SETTINGS_SCREEN_REQCODE);
			break;
		case android.R.id.home:
			menu.toggle();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only DetailsActivity2 results carry the parallel "messages" and "positions" lists; a
		// cancelled result from it changes nothing.
		if (requestCode == CustomApplication.SHOW_MESSAGE_SCREEN_REQCODE) {
			if (resultCode == Activity.RESULT_OK) {
				ArrayList<Message> messages = data.getExtras().getParcelableArrayList(
						"messages");
				ArrayList<Integer> positions = data.getExtras()
						.getIntegerArrayList("positions");
				applyListChanges(messages, positions);
				mFrag.closeOpenedItems();
				mFrag.clearChecked();
			}
		} else if (requestCode != CustomApplication.SHOW_NOTIFIER_SCREEN_REQCODE) {
			mFrag.getMessages(null,null);
		}
	}

	/**
	 * Entry i of positions is the list index for entry i of messages, so messages must be at least
	 * as long as positions. Example: positions [3, 5] with messages [A favorite, B not] replaces
	 * rows 3 and 5, then deletes B. All replacements run before any deletion so the indices still
	 * point at the right rows.
	 */
	private void applyListChanges(ArrayList<Message> messages, ArrayList<Integer> positions) {
		Logger.i(TAG, "On activity result");
		if (messages != null && positions != null) {
			ArrayList<Message> toDelete = new ArrayList<Message>();
			for (int i = 0; i < positions.size(); i++) {
				mFrag.changeItem(positions.get(i), messages.get(i));
				if (!messages.get(i).isFavorite()) {
					toDelete.add(messages.get(i));
				}
			}
			mFrag.deleteElements(toDelete);
			mFrag.updateLastShown();
		}
	}

 

	@Override
	public void onBackPressed() {
		// The intent carries no data; only the result code matters to the caller.
		Intent intent = new Intent();
		if (!messages_were_read) {
			setResult(Activity.RESULT_CANCELED, intent);
		} else {
			setResult(Activity.RESULT_OK, intent);
		}
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered with a permission, so only senders holding it can deliver; priority 2 orders
		// this receiver in the ordered broadcast. Every onResume registration is matched by the
		// unregister in onPause.
		IntentFilter filter = new IntentFilter(this.getPackageName() + ".GCMMessage");
		filter.setPriority(2);
		this.getApplicationContext().registerReceiver(mMessageReceiver, filter, this.getPackageName() + ".permission.GCM_MESSAGE", null);
	}

	@Override
	public void onPause() {
		super.onPause();
		this.getApplicationContext().unregisterReceiver(mMessageReceiver);
		// Leaves the activity with the side menu closed.
		if (menu.isMenuShowing()) {
			menu.toggle();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (dlg != null) {
			dlg.dismiss();
		}
		dlg = null;
	}

	@Override
	public void onQueryCompleted(Message message, int count) {
		// A new query result replaces the rows, so any open selection mode is ended first.
		if(mActionMode != null){
			mActionMode.finish();
		}
		query_count = count;
		if (refreshing) {
			refreshing = false;
			mFrag.refreshDone();
			filter = null;
		}
		// After every query the detail pane is cleared back to the placeholder, since the shown
		// message may no longer be in the list.
		if (fLay.getVisibility() == View.VISIBLE) {
			vFrag = new VoidFragment();
			fm.beginTransaction().replace(R.id.frag_content, vFrag).commit();
		}
	}

	@Override
	public void onRefreshList() {
		refreshing = true;
		mFrag.getMessages(null,null);
	}

	@Override
	public void onItemSelected(Message message, int position) {
		// Both branches put a detail fragment into frag_content; in single-pane mode the frame is
		// hidden and DetailsActivity2 is started too, its result arriving in onActivityResult.
		if (fLay.getVisibility() == View.VISIBLE) {
			dFrag = MessageDetailFragment2.newInstance(message.getId(), position, query_count);
			fm.beginTransaction().replace(R.id.frag_content, dFrag).setTransition(FragmentTransaction.TRANSIT_EXIT_MASK).commit();
		} else {
			dFrag = MessageDetailFragment2.newInstance(message.getId(), position, query_count);
			fm.beginTransaction().replace(R.id.frag_content, dFrag).setTransition(FragmentTransaction.TRANSIT_EXIT_MASK).commit();
			Intent i = new Intent(activity, DetailsActivity2.class);
			i.putExtra("messageId", message.getId());
			i.putExtra("position", position);
			i.putExtra("favorites", true);
			i.putExtra("query_count", query_count);
			i.putExtra("notifierId", message.getNotifierId());
			// The filter is only added while a search is active, so the detail screen can page
			// within the same search.
			if(filter!=null)
				i.putExtra("filter", filter);
			activity.startActivityForResult(i,CustomApplication.SHOW_MESSAGE_SCREEN_REQCODE);
		}
	}

	@Override
	public void onMessageDisplayed(Message message, int position) {
		this.msg = message;
		// A position at or past the adapter's end means the detail view paged beyond the loaded
		// rows, so the message is appended; otherwise the existing row is updated in place.
		if (position >= mFrag.getAdapterCount()) {
			mFrag.addElement(message);
			mFrag.updateLastShown();
		} else {
			mFrag.changeItem(position, message);
		}
	}

	@Override
	public void onMessageChanged(Message message, int position) {
		// A message that is no longer a favorite leaves this list, and in two-pane mode its detail
		// is replaced by the placeholder.
		if (message.isFavorite()) {
			mFrag.changeItem(position, message);
		} else {
			mFrag.removeItem(position);
			if (fLay.getVisibility() == View.VISIBLE) {
				vFrag = new VoidFragment();
				fm.beginTransaction().replace(R.id.frag_content, vFrag).commit();
			}
		}
	}

	@Override
	public void onReplyPressed(Message message, int position) {
		Intent send_msg_intent = new Intent(ctx, SendMessage.class);
		send_msg_intent.putExtra("subject", "FWD: " + message.getSubject());
		send_msg_intent.putExtra("notifierId", message.getNotifierId());
		send_msg_intent.putExtra("notifierName", message.getName());
		startActivityForResult(send_msg_intent, CustomApplication.REPLY_MESSAGE_SCREEN_REQCODE);
	}

	@Override
	public void onSearch(String filter) {
		mFrag.searchMessages(null, null, filter);
		this.filter = filter;
	}

	@Override
	public void cleanSearch() {
		mFrag.getMessages(null, null);
		filter = null;
	}

	@Override
	public void onMessageRead() {
		messages_were_read = true;
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast is aborted on a matching action, so receivers after this one in the
			// ordered broadcast don't get it. Regular messages for the current user and admin
			// messages for the current notifier are stored; any other message is dropped after the
			// abort.
			if (intent.getAction().equals(context.getPackageName() + ".GCMMessage")) {
				abortBroadcast();
				Message m = Message.parseMessage(intent.getExtras());
				if (m.getCategory().equals(Message.MessageCategory.REGULAR) 
						&& m.getReceiver().equals(SessionInfo.getUserID())) {
					// Favorites reload the list; other messages raise a notification, or post a
					// count when notifications are off.
					if (m.isFavorite()) {
						new StoreMessage(m, context).execute();
						mFrag.getMessages(null, null);
					} else {
						new StoreMessage(m, context).execute();
						if (SessionInfo.areNotificationsEnabled()) {
							Notifications.createNotification(context, m);
						} else {
							Notifications.getNumberAndPost(m.getSender());
						}
					}
					// The body is fetched and the message marked received for both regular
					// branches.
					MessagesCalls.getMessageBody(m.getId(), context);
					MessagesCalls.markAsReceived(m.getId());
					messages_were_read = true;
				} else if (m.getCategory().equals(Message.MessageCategory.ADMIN) 
						&& m.getReceiver().equals(SessionInfo.getNotifierId())) {
					new StoreUserMessage(m, context).execute();
					if (SessionInfo.areNotificationsEnabled()) {
						Notifications.createNotification(context, m);
					} else {
						Notifications.getUserNumberAndPost(m.getSender());
					}
					MessagesCalls.getUserMessageBody(m.getId(), context);
					MessagesCalls.AdminMarkAsReceived(m.getId());
				}

			}
		}
	};

 
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Checks the orientation of the screen
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			menu.setBehindWidth(400);
			if (Utils.hasLargeScreen(ctx)) {
				fLay.setVisibility(View.VISIBLE);
				mFrag.closeOpenedItems();
			}
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) { 
			fLay.setVisibility(View.GONE);
			mFrag.closeOpenedItems();
			menu.setBehindWidth(400);
		}
	}

 

	@Override
	public void onNextPressed(Message message, int position) {
		// Only in two-pane mode; onPrevPressed differs only in passing 1 instead of 0 and in the
		// slide direction.
		if (fLay.getVisibility() == View.VISIBLE) {
			dFrag = MessageDetailFragment2.newInstance(position, query_count, message.getDate(),
					message.getId(), null, filter, 0, true);
			fm.beginTransaction()
			.setCustomAnimations(R.anim.anim_slide_in_right,
					R.anim.anim_slide_out_left)
					.replace(R.id.frag_content, dFrag).commit();
		} 
	}

	@Override
	public void onPrevPressed(Message message, int position) {
		if (fLay.getVisibility() == View.VISIBLE) {
			dFrag = MessageDetailFragment2.newInstance(position, query_count, message.getDate(),
					message.getId(), null, filter, 1, true);
			fm.beginTransaction()
			.setCustomAnimations(R.anim.anim_slide_in_left,
					R.anim.anim_slide_out_right)
					.replace(R.id.frag_content, dFrag).commit();
		}
	}

	@Override
	public void onError() {
		// Any error from a fragment is answered by reloading the list.
		mFrag.getMessages(null, null);
	}

	@Override
	public void itemChecked(boolean isChecked, int position) {
		mFrag.closeOpenedItems();
		if ( !mFrag.areItemsChecked()) {
			mActionMode.finish();
		} else {
			if ( mActionMode == null ) {
				mActionMode = startSupportActionMode(new ActionModeCallback());
			} else {
				mActionMode.setTitle(String.valueOf(mFrag.getCheckedCount()));
			}
		}

	}
 

	@Override
	public void onMessageDeleted(String id) {
		// The pane is cleared only if it currently shows the deleted message.
		if( fLay.getVisibility() == View.VISIBLE 
				&& dFrag != null && dFrag.isAdded()){
			String messageId = dFrag.getMessageId();
			if( messageId != null && messageId.equals(id) ) {
				vFrag = new VoidFragment();
				fm.beginTransaction().replace(R.id.frag_content, vFrag)
				.commit();
			}
		} 
		clearChecked();
		// Passes 1, just as onMessagesDeleted passes the size of its deleted batch.
		mFrag.addMessages(null, null, filter, 1);
	}

	@Override
	public void clearChecked() {
		if(mActionMode != null){
			mActionMode.finish();
		}
	}

	/**
	 * The action mode title always shows how many rows are checked.
	 */
	private class ActionModeCallback implements ActionMode.Callback {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater menuInflater = mode.getMenuInflater();
			menuInflater.inflate(R.menu.list_menu_edit, menu);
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
			boolean ret = true;
			switch ( item.getItemId() ) {
			case R.id.delete:
				mFrag.closeOpenedItems();
				// Delete and unfavorite end the mode, which clears the checks through
				// onDestroyActionMode; select all keeps it open and refreshes the count.
				mFrag.removeChecked();
				mode.finish();
				break;

			case R.id.not_favorite:
				mFrag.closeOpenedItems();
				mFrag.removeCheckedFromFavorites();
				mode.finish();
				break;
			case R.id.select_all:
				mFrag.closeOpenedItems();
				mFrag.selectAll();
				mode.setTitle(String.valueOf(mFrag.getCheckedCount()));
				break;
			default:
				ret = false;	
			}
			return ret;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Cleared so that the next checked item starts a fresh mode in itemChecked.
			mActionMode = null;
			mFrag.clearChecked();
		}

	}

	@Override
	public void onMessagesDeleted(ArrayList<Message> messages) {
		if( fLay.getVisibility() == View.VISIBLE 
				&& dFrag != null && dFrag.isAdded()){
			String messageId = dFrag.getMessageId();
			// The loop stops at the first match, since one replacement is enough to clear the
			// pane.
			if( messageId != null ) {
				for (int i = 0; i < messages.size(); i++) {
					if (messages.get(i).getId().equals(messageId)) {
						vFrag = new VoidFragment();
						fm.beginTransaction().replace(R.id.frag_content, vFrag).commit();
						break;
					}
				}
			}
		} 
		mFrag.addMessages(null, null, filter, messages.size());
	}
	
	@Override
	public void onBackWasPressed() {
		onBackPressed();
	}
}
