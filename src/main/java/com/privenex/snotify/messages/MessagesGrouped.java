/*
 * Shows the user's messages grouped by notifier in a swipeable list, loading 20 groups at a time
 * from the local database on background tasks. getMessages and search start a getGroups task with
 * no cursor, and that task replaces the whole adapter through show or setOMatches. The "get more"
 * footer and the deletion callbacks pass the last group's date and notifier id as a cursor, so
 * their tasks append rows instead. While the activity is resumed, incoming message broadcasts are
 * stored and trigger a reload. Checked rows drive a contextual action mode whose delete
 * confirmation goes through the shared CustomDialog.
 */
package com.privenex.snotify.messages;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.privenex.snotify.CustomApplication;
import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.Logger;
import com.privenex.snotify.Notifications;
import com.privenex.snotify.R;
import com.privenex.snotify.SessionInfo;
import com.privenex.snotify.Utils;
import com.privenex.snotify.asynctasks.StoreMessage;
import com.privenex.snotify.asynctasks.StoreUserMessage;
import com.privenex.snotify.customElements.ClearableEditText;
import com.privenex.snotify.customElements.ClearableEditText.Listener;
import com.privenex.snotify.customElements.ClearableEditText.TextChangeListener;
import com.privenex.snotify.customObjects.Group;
import com.privenex.snotify.customObjects.Message;
import com.privenex.snotify.customObjects.Message.MessageCategory;
import com.privenex.snotify.db.DBAdapter;
import com.privenex.snotify.notifiers.QueryNotifiers;
import com.privenex.snotify.settings.ChangeSettings;
import com.privenex.snotify.swipe.BaseSwipeListViewListener;
import com.privenex.snotify.swipe.SwipeListView;
import com.privenex.snotify.terms.DisplayGuide;
import com.privenex.snotify.terms.DisplayTerms;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.actionbar.ActionBarSlideIcon;

import java.util.ArrayList;

public class MessagesGrouped extends ActionBarActivity{
	private final static String TAG="MessagesGrouped";
	private SlidingMenu menu;
	private Context ctx;
	private Activity activity;
	private CustomDialog dlg;
	private SwipeRefreshLayout sw_refresh;
	/**
	 * True while a pull-to-refresh reload is in flight; the full-reload branches of getGroups stop
	 * the spinner, clear this flag and reset any active search.
	 */
	private boolean refresh;
	private SwipeListView lv_messages;
	private MessagesGroupedListAdapter adapter;
	private DBAdapter db;
	private ActionMode mActionMode;
	/**
	 * Footer row, which is either the clickable "get more" link or the inert "no matches" label;
	 * every full load removes it and builds a new one.
	 */
	private TextView tv_get_more;
	/**
	 * Date and notifier id of the last group returned by the most recent task, written in
	 * doInBackground; the footer click uses them as the cursor for the next page.
	 */
	private long returnlastShown;
	private String returnlastId;
	
	// Search
	private String filter;
	private ClearableEditText et_search;
	private ImageButton btn_search;
	/**
	 * Set once a non-empty search is submitted, and cleared by clearing the search box or when a
	 * pull-to-refresh finishes.
	 */
	private boolean searching=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_messages);
		ctx=this;
		activity=this;
		Utils.addTitle(this);
		db = new DBAdapter(ctx);
		refresh = false;

		// Delete Notifications Displayed
		Notifications.resetArray();
		// Opening the list cancels every notification this app is showing, after the Notifications
		// array has been reset.
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		
		// Slide Menu Creation
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setTouchModeBehind(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		// Converts 300 dp to pixels and rounds by adding 0.5 before truncating; at density 2.0
		// this gives 600.5, which becomes 600 px.
		menu.setBehindWidth((int) ((300 * getResources().getDisplayMetrics().density) + 0.5f));
		menu.setFadeDegree(0.35f);
		menu.setMenu(R.layout.join_person);
		menu.setSelectorEnabled(true);
		menu.setActionBarSlideIcon(new ActionBarSlideIcon(this, R.drawable.ic_drawer, R.string.drawer_content, R.string.drawer_content));
		menu.setSlidingEnabled(true);
		menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		menu.setTouchmodeMarginThreshold(20);


		sw_refresh = (SwipeRefreshLayout) findViewById(R.id.sw_refresh);
		sw_refresh.setColorScheme(R.color.btn_blue_default,R.color.btn_green_default,R.color.btn_violet_default,R.color.btn_orange_default);

		sw_refresh.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Detaches the footer's click listener while the list is rebuilt, and drops the
				// filter so the refresh loads every group; getGroups reads refresh to stop the
				// spinner afterwards.
				sw_refresh.setRefreshing(true);
				if(tv_get_more!=null)
					tv_get_more.setOnClickListener(null);
				refresh=true;
				filter = null;
				getMessages(false);
			}
		});

		lv_messages= (SwipeListView) findViewById(R.id.lv_messages);
		lv_messages.setSwipeMode(SwipeListView.SWIPE_MODE_RIGHT);
		lv_messages.setSwipeActionRight(SwipeListView.SWIPE_ACTION_REVEAL);
		lv_messages.setOffsetRight(150);
		lv_messages.setOffsetLeft(150);
		lv_messages.setAnimationTime(50);
		lv_messages.setSwipeOpenOnLongPress(false);
		lv_messages.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

		lv_messages.setSwipeListViewListener(new BaseSwipeListViewListener() {
			/** Not Used **/
			@Override
			public void onOpened(int position, boolean toRight) {}
			@Override
			public void onClosed(int position, boolean fromRight) {}
			@Override
			public void onListChanged() {}
			@Override
			public void onMove(int position, float x) {}
			@Override
			public void onStartOpen(int position, int action, boolean right) {}
			@Override
			public void onStartClose(int position, boolean right) {}
			/** USED **/
			@Override
			public void onClickFrontView(int position) {
				Intent i= new Intent(activity, ShowMessageWithFragment2.class);
				// Subtracts 1 because the search header added below occupies list position 0;
				// tapping the first group gives position 1, which is adapter item 0.
				i.putExtra("notifierId", adapter.getItem(position-1).getNotifierId());
				i.putExtra("notifierName", adapter.getItem(position-1).getNotifierName());
				activity.startActivityForResult(i, CustomApplication.QUERY_MSG_NOTIFIER_SCREEN_REQCODE);
			}
			@Override
			public void onClickBackView(int position) {
				// A tap on the revealed back view only slides the row closed.
				lv_messages.closeAnimate(position);
			}
			@Override
			public void onDismiss(int[] reverseSortedPositions) {}
		});


		lv_messages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,long id) {
				Intent i= new Intent(activity, ShowMessageWithFragment2.class);
				// Same header offset as the swipe front-view click.
				i.putExtra("notifierId", adapter.getItem(pos-1).getNotifierId());
				i.putExtra("notifierName", adapter.getItem(pos-1).getNotifierName());
				activity.startActivityForResult(i, CustomApplication.QUERY_MSG_NOTIFIER_SCREEN_REQCODE);
			}
		});

		// jump is true only for this first load, so an empty, unfiltered database sends the user
		// straight to QueryNotifiers.
		getMessages(true);

		// Search Bar
		View search_view=getLayoutInflater().inflate(R.layout.search_messages_layout,null);
		et_search = (ClearableEditText) search_view.findViewById(R.id.et_msg_search);
		btn_search = (ImageButton) search_view.findViewById(R.id.btn_msg_search);
		btn_search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only strings accepted by Utils.isValidString start a search; otherwise the
				// button does nothing.
				if(Utils.isValidString(et_search.getText().toString())){
					filter = et_search.getText().toString();
					search();
					searching=true;
				}
			}
		});
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if(Utils.isValidString(et_search.getText().toString())){
						searching=true;
						filter = et_search.getText().toString();
						search();
					}
				}
				// Returning false leaves the editor's default handling of the action in place.
				return false;
			}
		});
		// The header becomes position 0 of the list, which is why the item click handlers read
		// adapter.getItem(pos-1).
		lv_messages.addHeaderView(search_view);
		et_search.setListener(new Listener() {
			@Override
			public void didClearText() {
				// Clearing the box reloads the full list only when a search was actually applied;
				// clearing typed but unsubmitted text does nothing.
				if(searching){
					searching=false;
					filter=null;
					getMessages(false);
				}
			}
		});
		et_search.setTextChangeListener(new TextChangeListener() {
			@Override
			public void didChangeText() {
				
			}
		});
		
		/** Action Bar SetUp **/
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Listens for the package-specific action with priority 2, and accepts it only from
		// senders holding the app's GCM_MESSAGE permission; onPause must undo this registration.
		IntentFilter intentFilter=new IntentFilter(this.getPackageName()+".GCMMessage");
		intentFilter.setPriority(2);
		getApplicationContext().registerReceiver(mMessageReceiver,intentFilter,getPackageName()+".permission.GCM_MESSAGE",null);
		getMessages(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume; unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		getApplicationContext().unregisterReceiver(mMessageReceiver);
		if(menu.isMenuShowing())
			menu.toggle();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		if(dlg!=null)
			dlg.dismiss();
		dlg=null;
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			if(intent.getAction().equals(context.getPackageName()+".GCMMessage")){
				// On ordered delivery, this stops lower-priority receivers from also handling the
				// message while this screen is active.
				abortBroadcast();
				com.privenex.snotify.customObjects.Message m= Message.parseMessage(intent.getExtras());				
					// A regular message addressed to the logged-in user is stored, the list is
					// reloaded, its body is fetched and it is reported as received.
					if(m.getCategory().equals(MessageCategory.REGULAR)){
						if(m.getReceiver().equals(SessionInfo.getUserID())){
							new StoreMessage(m,context).execute();
							getMessages(false);
							MessagesCalls.getMessageBody(m.getId(),context);
							MessagesCalls.markAsReceived(m.getId());
						}
					}else if(m.getCategory().equals(MessageCategory.ADMIN)){
						// An admin message addressed to this notifier is stored as a user message
						// and either notified or posted by sender number; this branch does not
						// reload the list.
						if(m.getReceiver().equals(SessionInfo.getNotifierId())){
							new StoreUserMessage(m,context).execute();
							if(SessionInfo.areNotificationsEnabled())
								Notifications.createNotification(context, m);
							else
								Notifications.getUserNumberAndPost(m.getSender());
							MessagesCalls.getUserMessageBody(m.getId(),context);
							MessagesCalls.AdminMarkAsReceived(m.getId());
						}
				}
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.messages, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean used = false;
		switch(item.getItemId()){
		case android.R.id.home:
			// The home button shows the drawer icon, so it opens or closes the sliding menu
			// instead of navigating up.
			menu.toggle();
			used=true;
			break;
		case R.id.action_terms:
			Intent intent_terms = new Intent(ctx,DisplayTerms.class);
			startActivityForResult(intent_terms,CustomApplication.REQCODE_TERMS);
			used=true;
			break;
		case R.id.action_help:
			Intent intent_help = new Intent(ctx,DisplayGuide.class);
			startActivityForResult(intent_help,CustomApplication.REQCODE_GUIDE);
			used=true;
			break;
		case R.id.settings:
			Intent i= new Intent(ctx,ChangeSettings.class);
			startActivityForResult(i, CustomApplication.CHANGE_SETTINGS_SCREEN_REQCODE);
			used=true;
			break;
		default:
			used=super.onOptionsItemSelected(item);
		}
		return used;
	}
	
	
	private void getMessages(boolean jump) {
		// Passing no cursor makes getGroups replace the list rather than append to it.
		new getGroups(null,null,jump).execute();
	}
	
	/**
	 * Launches the Query Notifiers Fragment
	 */
	private void launchSearchNotifiers() {
		Intent i = new Intent(this,QueryNotifiers.class);
		startActivity(i);
	}
	
	/**
	 * Builds a fresh adapter, drops the old footer, and adds a "get more" footer only when the
	 * total exceeds the rows loaded. With count 45 and 20 rows loaded, the footer appears, and its
	 * click asks for the page after returnlastShown and returnlastId.
	 */
	private void show(ArrayList<Group> grps, int count,String filter) {

		adapter = new MessagesGroupedListAdapter(this, grps,dlg);
		adapter.notifyDataSetChanged();
		if(lv_messages.getFooterViewsCount() > 0){
			lv_messages.removeFooterView(tv_get_more);
		}
		Logger.i("TAG", "Count: "+count+ " Adapter: "+adapter.getCount());
		if(count > adapter.getCount()){
			tv_get_more = newFooter();
			lv_messages.addFooterView(tv_get_more);
			tv_get_more.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					new getGroups(String.valueOf(returnlastShown), returnlastId,false).execute();
				}
			});	
		}
		// The adapter is set after the footer is added, so the footer shows below the rows.
		lv_messages.setAdapter(adapter);
		lv_messages.invalidateViews();
	}

	private TextView newFooter(){
		TextView aux_get_more = new TextView(activity);
		aux_get_more.setText(R.string.lv_get_more);
		aux_get_more.setGravity(Gravity.CENTER);
		aux_get_more.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
		aux_get_more.setTextColor(Color.DKGRAY);
		return aux_get_more;
	}

	private void loadMore(ArrayList<Group> groups) {
		// Appends to the current adapter, keeping rows already shown.
		adapter.addElements(groups);
	}
	
	private void search(){
		// A full reload that applies the current filter; jump is false, so an empty result shows
		// "no matches" and opens no other screen.
		new getGroups(null,null,false).execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.i(TAG, "OnActivityResult grouped");
	}

	@Override
	public void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		setIntent(intent);
	}

	private void setOMatches() {
		// Replaces the list with an empty adapter and a non-clickable "no matches" footer.
		adapter = new MessagesGroupedListAdapter(this, new ArrayList<Group>(),dlg);
		adapter.notifyDataSetChanged();
		if (lv_messages.getFooterViewsCount() > 0) {
			lv_messages.removeFooterView(tv_get_more);
		}
		tv_get_more = newFooter();
		tv_get_more.setText(R.string.lv_no_matches);
		tv_get_more.setOnClickListener(null);
		lv_messages.addFooterView(tv_get_more);
		lv_messages.setAdapter(adapter);
	}
	
	/**
	 * Displays a Dialog of the given type with a message
	 */
	private void showDialog(int dlgtypeCustomMessage, String message) {

		// One dialog is created lazily and reused for every call; show also hands it to the
		// adapter.
		if(dlg==null)
			dlg = new CustomDialog(ctx);

		// Default key handling: back dismisses the dialog, and returning true swallows every other
		// key while it is shown.
		dlg.setOnKeyListener(new DialogInterface.OnKeyListener(){   
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event){
				if(keyCode == KeyEvent.KEYCODE_BACK){
					dlg.dismiss();
				}
				return true;
			}
		});

		switch(dlgtypeCustomMessage){

		// Progress dialog
		case 2:
			// For the progress dialog, back also finishes the activity, abandoning the load in
			// progress.
			dlg.setOnKeyListener(new DialogInterface.OnKeyListener(){   
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event){
					if(keyCode == KeyEvent.KEYCODE_BACK){
						finish();
						dlg.dismiss();
					}
					return true;
				}
			});
			break;

		// Confirmation to delete the checked groups
		case 15:
			// Confirming removes the checked groups and ends the action mode, and ending the mode
			// clears the adapter's checks.
			dlg.setOkButtonCustomClick(new OnClickListener() {
				@Override
				public void onClick(View v) {
					adapter.removeChecked();
					mActionMode.finish();
				}
			});
			break;

		default: break;
		}
		dlg.showGVDialog(dlgtypeCustomMessage, message);
	}

	/**
	 * Tops the list up after deletions. The cursor is the last remaining row's date and notifier
	 * id, so rows past it are appended; if the list is empty, both stay null and the result
	 * replaces the list.
	 */
	private class addMessages extends AsyncTask<Void, Integer, ArrayList<Group>>{
		private String lastShown;
		private String lastId;
		private int amount;
		private int count;

		public addMessages(int amount) {
			this.amount=amount;
			if(adapter.getCount() > 0){
				lastShown = String.valueOf(adapter.getItem(adapter.getCount()-1).getLastDate());
				lastId = adapter.getItem(adapter.getCount()-1).getNotifierId();
			}else
				lastShown = null;
		}

		@Override
		protected ArrayList<Group> doInBackground(Void... params){
			ArrayList<com.privenex.snotify.customObjects.Group> grps;
			db.open();
			// Page size is 20 groups, after the cursor, matching filter.
			grps = db.getGroups(lastShown,lastId,20,filter);
			// An empty page becomes null. The cursor fields and count are updated only when rows
			// came back, so an empty page leaves the previous cursor in place.
			if (!grps.isEmpty()){
				returnlastShown = grps.get(grps.size()-1).getLastDate();
				returnlastId = grps.get(grps.size()-1).getNotifierId();
				count = db.countGroups(filter);
				db.close();
			}else{
				db.close();
				grps = null;
			}
			return grps;
		}

		@Override
		protected void onProgressUpdate(Integer... values){}

		@Override
		protected void onPreExecute(){
			showDialog(2, "");
		}

		@Override
		protected void onPostExecute(ArrayList<Group> grps){
			if(grps!=null){
				if(lastShown!=null && lastId!=null){
					loadMore(grps);
					// Once the appended rows reach the total count, nothing remains to page, so
					// the footer is removed.
					if(count == adapter.getCount()){
						Logger.i(TAG, "No more to load");
						lv_messages.removeFooterView(tv_get_more);
					}
				}else{
					show(grps,count,filter);
				}
			}
			if(dlg!=null)
				dlg.dismiss();
			clearChecked();
		}
		@Override
		protected void onCancelled(){}
	}

	/**
	 * Loads one page of groups. With a null cursor it replaces the list, using show or
	 * setOMatches; with a cursor it appends through loadMore. jump controls the redirect when
	 * nothing is found.
	 */
	private class getGroups extends AsyncTask<Void, Integer, ArrayList<Group>>{
		private String lastShown;
		private String lastId;
		private int count;
		private boolean jump;

		public getGroups(String lastShown, String lastId, boolean jump){
			this.lastShown=lastShown;
			this.lastId=lastId;
			this.jump=jump;
		}

		@Override
		protected ArrayList<Group> doInBackground(Void... params){
			ArrayList<com.privenex.snotify.customObjects.Group> grps;
			db.open();
			grps = db.getGroups(lastShown,lastId,20,filter);
			if (!grps.isEmpty()){
				returnlastShown = grps.get(grps.size()-1).getLastDate();
				returnlastId = grps.get(grps.size()-1).getNotifierId();
				count = db.countGroups(filter);
				db.close();
			}else{
				db.close();
				grps = null;
			}
			return grps;
		}

		@Override
		protected void onProgressUpdate(Integer... values){}

		@Override
		protected void onPreExecute(){
			showDialog(2, "");
		}

		@Override
		protected void onPostExecute(ArrayList<Group> grps){
			if(grps!=null){
				// Append path, taken when a cursor was given; the footer goes away once every
				// counted group is shown.
				if(lastShown!=null && lastId!=null){
					loadMore(grps);
					if(count == adapter.getCount()){
						Logger.i(TAG, "No more to load");
						lv_messages.removeFooterView(tv_get_more);
					}
					if(dlg!=null)
						dlg.dismiss();
				}else{
					// Full-load path with results; it ends any pull-to-refresh and resets the
					// search state that the refresh started.
					show(grps,count,null);
					if(refresh){
						sw_refresh.setRefreshing(false);
						refresh = false;
						if(searching){
							// searching is cleared first, so if emptying the box reaches
							// didClearText, its guard starts no second reload.
							searching=false;
							filter=null;
							et_search.setText("");
							et_search.setClearIconVisible(false);
						}
					}
					clearChecked();
				}
				if(dlg!=null)
					dlg.dismiss();
			}else if(lastShown!=null && lastId!=null){
				lv_messages.removeFooterView(tv_get_more);
				if(dlg!=null)
					dlg.dismiss();
			}else{
				// A full load that returned nothing shows "no matches"; only an unfiltered first
				// load then opens QueryNotifiers.
				setOMatches();
				if(refresh){
					sw_refresh.setRefreshing(false);
					refresh = false;
					if(searching){
						searching=false;
						filter=null;
						et_search.setText("");
						et_search.setClearIconVisible(false);
					}
				}
				clearChecked();
				if(dlg!=null)
					dlg.dismiss();
				
				if(filter==null && jump)
					launchSearchNotifiers();
			}
			// Runs on every path, so no row stays swiped open after the data changes.
			closeOpenedItems();
		}
		@Override
		protected void onCancelled(){}
	}

	/**
	 * Closes swiped rows and ends any action mode; onDestroyActionMode then clears the adapter's
	 * checks.
	 */
	public void clearChecked(){
		lv_messages.closeOpenedItems();
		if(mActionMode!=null)
			mActionMode.finish();
	}
	
	public void closeOpenedItems(){
		lv_messages.closeOpenedItems();
	}

	public void onMessagesDeleted(ArrayList<Group> m) {
		// Both deletion callbacks start the same top-up task after the cursor formed by the
		// remaining rows.
		new addMessages(m.size()).execute();
	}
	public void onMessageDeleted() {
		new addMessages(1).execute();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		lv_messages.closeOpenedItems();
		// Both orientations set the same 400 px drawer width, replacing the density-based width
		// from onCreate.
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			menu.setBehindWidth(400);
		else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			menu.setBehindWidth(400);
	}

	public void itemChecked(boolean isChecked, int position) {
		lv_messages.closeOpenedItems();
		// With no rows checked, the mode ends. The first check starts the mode, and later checks
		// update its title to the checked count.
		if(!adapter.areItemsChecked())
			mActionMode.finish();
		else if(mActionMode == null)
			mActionMode=startSupportActionMode(new ActionModeCallback());
		else
			mActionMode.setTitle(String.valueOf(adapter.getCheckedCount()));
	}

	
	/**
	 * Action Bar Listener
	 */
	private class ActionModeCallback implements ActionMode.Callback {
	    // Called when the action mode is created; startSupportActionMode() was called
	    @Override
	    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	        // Inflate a menu resource providing context menu items
	        MenuInflater inflater = mode.getMenuInflater();
	        inflater.inflate(R.menu.group_list_action_mode, menu);
	        // The mode's title is the number of checked rows.
	        mode.setTitle(String.valueOf(adapter.getCheckedCount()));
	        return true;
	    }

	    // Called each time the action mode is shown. Always called after onCreateActionMode, but
	    // may be called multiple times if the mode is invalidated.
	    @Override
	    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	        // The menu is never changed after creation, so false reports that nothing was updated.
	        return false; // Return false if nothing is done
	    }

	    // Called when the user selects a contextual menu item
	    @Override
	    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	        switch (item.getItemId()) {
	        case R.id.group_del:
	        	// Deletion waits for the confirmation dialog, type 15, whose OK button removes the
	        	// checked rows.
	        	showDialog(15,"");
	            return true;
	        case R.id.group_sel_all:
	        	lv_messages.closeOpenedItems();
	        	// Closes swiped rows before checking every group, then updates the count in the
	        	// title.
	        	adapter.selectAll();
	        	mode.setTitle(String.valueOf(adapter.getCheckedCount()));
	        	return true;
	        default:
	            return false;
	        }
	    }

	    // Called when the user exits the action mode
	    @Override
	    public void onDestroyActionMode(ActionMode mode) {
	    	// Clearing the reference lets the next check start a new action mode in itemChecked.
	    	adapter.clearChecked();
	        mActionMode = null;
	    }
	}
}
