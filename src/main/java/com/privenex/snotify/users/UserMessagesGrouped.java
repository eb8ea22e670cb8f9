/*
 * Shows the conversations grouped per user, read from the local database in pages of 20, with a
 * search header, a load-more footer, swipe-to-refresh and a left sliding menu. Every load goes
 * through the getGroups task. It reads on a background thread, then either rebuilds the adapter
 * through show or setOMatches, or appends a page through loadMore. The fields filter, refresh,
 * searching, returnlastShown and returnlastId carry state between the UI callbacks and that task.
 * While the screen is resumed, a priority receiver takes incoming push messages and stores them,
 * and for admin messages to the notifier it reloads the list.
 */
package com.privenex.snotify.users;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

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
import com.privenex.snotify.db.DBAdapter;
import com.privenex.snotify.messages.MessagesCalls;
import com.privenex.snotify.settings.ChangeSettings;
import com.privenex.snotify.terms.DisplayGuide;
import com.privenex.snotify.terms.DisplayTerms;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.actionbar.ActionBarSlideIcon;

import java.util.ArrayList;

public class UserMessagesGrouped extends ActionBarActivity {

	private static String TAG = "MessagesGrouped";
	private SlidingMenu menu;
	private ImageButton btn_search;
	private ClearableEditText et_search;
	/**
	 * Search text handed to the database queries; null means no filter. Refresh, clearing the
	 * field and editing it after a search all set it back to null.
	 */
	private String filter;
	private Context ctx;
	private Activity activity;
	private ListView lv_messages;
	private DBAdapter db;
	private UserMessagesGroupedListAdapter adapter;
	private TextView tv_get_more;
	/**
	 * Cursor of the last row of the latest page (its last date and user id), written by getGroups
	 * on the background thread and read by the load-more footer to ask for the next page.
	 */
	private long returnlastShown;
	private String returnlastId;
	/**
	 * True only while a swipe-refresh load is in flight; getGroups stops the spinner and clears it
	 * when that load ends.
	 */
	private boolean refresh;
	private CustomDialog dlg;
	private SwipeRefreshLayout sw_refresh;
	/**
	 * Set after a search runs, so that clearing or editing the field reloads the full list once
	 * rather than on every keystroke.
	 */
	private boolean searching = false;
	
	/**
	 * Registered in onResume and unregistered in onPause, so it only acts while this screen is in
	 * front.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Extract data included in the Intent
			final String action = intent.getAction();

			if (action.equals(context.getPackageName() + ".GCMMessage")) {
				// Stops an ordered broadcast here so lower-priority receivers of the same action
				// do not handle the message a second time.
				abortBroadcast();
				Message message = Message.parseMessage(intent.getExtras());
				// Regular messages for the current user are stored, then either notified or only
				// counted when notifications are off, and then fetched and acknowledged; the list
				// is not reloaded for them.
				if (message.getCategory().equals(Message.MessageCategory.REGULAR)
						&& message.getReceiver().equals(SessionInfo.getUserID())) {
					new StoreMessage(message, context).execute();
					if (SessionInfo.areNotificationsEnabled())
						Notifications.createNotification(context, message);
					else
						Notifications.getNumberAndPost(message.getSender());
					MessagesCalls.getMessageBody(message.getId(), context);
					MessagesCalls.markAsReceived(message.getId());
				} else if (message.getCategory().equals(Message.MessageCategory.ADMIN)
						&& message.getReceiver().equals(SessionInfo.getNotifierId())) {
					// Admin messages addressed to the notifier are stored as user messages and are
					// the only case that reloads the grouped list.
					new StoreUserMessage(message, context).execute();
					getMessages();
					MessagesCalls.getUserMessageBody(message.getId(), context);
					MessagesCalls.AdminMarkAsReceived(message.getId());
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_messages_grouped);

		ctx = this;
		activity = this;

		Utils.addTitle(this);

		db = new DBAdapter(ctx);
		this.refresh = false;
		
		// Opening this screen clears pending notifications: the in-app array is reset and every
		// notification the app has posted is cancelled.
		Notifications.resetArray();
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager notificationManager = (NotificationManager) getSystemService(ns);
		notificationManager.cancelAll();
		
		sw_refresh = (SwipeRefreshLayout) findViewById(R.id.messages_swipe);
		sw_refresh.setColorScheme(R.color.orange, R.color.blue, R.color.green, R.color.red);
		sw_refresh.setOnRefreshListener(new OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				sw_refresh.setRefreshing(true);
				// The load-more click is detached so no page request for the old cursor can start
				// while the list is rebuilt from the first page.
				if (tv_get_more != null)
					tv_get_more.setOnClickListener(null);
				refresh = true;
				// A refresh always shows the unfiltered list; onPostExecute also empties the
				// search field if a search was active.
				filter = null;
				getMessages();
			}
		});

		lv_messages = (ListView) findViewById(R.id.lv_schedule_mainView);
		lv_messages.setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);
		lv_messages.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long arg3) {
				// The search header takes the first position of the list
				if (position < 1 || adapter == null || position > adapter.getCount())
					return;
				// Position 0 is the search header, so the group for position 3 is adapter item 2.
				// The list is reloaded on return in onActivityResult.
				Intent i = new Intent(activity, UserMessagesActivity.class);
				i.putExtra("userId", adapter.getItem(position - 1).getUserId());
				i.putExtra("userName", adapter.getItem(position - 1).getUserName());
				activity.startActivityForResult(i, CustomApplication.USERS_MESSAGES_SCREEN_REQCODE);
			}
		});
		// The result is posted to the UI thread and runs after onCreate returns, so show sees the
		// header already attached. onPreExecute runs right away and shows the dialog.
		getMessages();

		// Ponemos el search bar (por encima de la lista)
		View search_view = getLayoutInflater().inflate(R.layout.layout_search, null);
		et_search = (ClearableEditText) search_view.findViewById(R.id.et_search);
		btn_search = (ImageButton) search_view.findViewById(R.id.btn_search);

		btn_search.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A search runs only when Utils.isValidString accepts the text; otherwise the
				// current list stays as it is.
				if (Utils.isValidString(et_search.getText().toString())) {
					filter = et_search.getText().toString();
					search();
					searching = true;
				}
			}
		});

		et_search.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (Utils.isValidString(et_search.getText().toString())) {
						searching = true;
						filter = et_search.getText().toString();
						search();
					}
				}
				// Returning false leaves the editor's default handling of the action in place.
				return false;
			}
		});

		// Added before any setAdapter call, because setAdapter runs only when a load finishes;
		// older Android versions require headers to be added before the adapter is set.
		lv_messages.addHeaderView(search_view);

		et_search.setListener(new Listener() {

			@Override
			public void didClearText() {
				// Without an active search, clearing the field does nothing, so no reload is
				// started for text that was never applied.
				if (searching) {
					searching = false;					
					filter = null;
					getMessages();
				}
			}
		});

		et_search.setTextChangeListener(new TextChangeListener() {

			@Override
			public void didChangeText() {
				// Any edit after a search drops the filter and reloads, so the list never stays
				// filtered by text the field no longer holds.
				if (searching) {
					filter = null;
					searching = false;
					getMessages();
				}
			}
		});

		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setTouchModeBehind(SlidingMenu.TOUCHMODE_MARGIN);
		// Only touches within this margin threshold open or close the menu, leaving the list's own
		// touches to the list.
		menu.setTouchmodeMarginThreshold(20);

		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);

		// Behind width se pone desde dp a px
		int pixels = (int) ((300 * getResources().getDisplayMetrics().density) + 0.5f);
		menu.setBehindWidth(pixels);
		menu.setFadeDegree(0.35f);

		menu.setMenu(R.layout.layout_sliding_menu);

		menu.setActionBarSlideIcon(new ActionBarSlideIcon(this, R.drawable.ic_drawer, R.string.open_menu,
				R.string.open_menu));

		// Attached to the whole window, so the action bar slides together with the content.
		menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The home icon shows the menu drawable, and onOptionsItemSelected maps home to toggling
		// the sliding menu.
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Registramos el broadcast receiver para GCM
		IntentFilter intentFilter = new IntentFilter(getPackageName() + ".GCMMessage");
		intentFilter.setPriority(2);
		// Registered on the application context with a permission, so only senders holding it are
		// delivered. Priority 2 puts it ahead of lower-priority receivers of the ordered
		// broadcast.
		getApplicationContext().registerReceiver(mMessageReceiver, intentFilter, getPackageName() + ".permission.GCM_MESSAGE", null);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getApplicationContext().unregisterReceiver(mMessageReceiver);
		// An open menu is closed so the screen comes back with the list in view.
		if (menu.isMenuShowing())
			menu.toggle();
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The shared dialog is dismissed so its window does not outlive the activity.
		if (dlg != null)
			dlg.dismiss();
		dlg = null;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				menu.toggle();
				ret = true;
				break;
			case R.id.action_settings_menu:
				Intent i = new Intent(ctx, ChangeSettings.class);
				startActivityForResult(i, CustomApplication.CHANGE_SETTINGS_SCREEN_REQCODE);
				ret = true;
				break;
			case R.id.action_terms_menu:
				Intent intent_terms = new Intent(ctx, DisplayTerms.class);
				startActivityForResult(intent_terms, CustomApplication.REQCODE_TERMS);
				ret = true;
				break;
			case R.id.action_guide_menu:
				Intent intent_help = new Intent(ctx, DisplayGuide.class);
				startActivityForResult(intent_help, CustomApplication.REQCODE_GUIDE);
				ret = true;
				break;
			default:
				// Items not handled here fall through to the superclass, which returns its own
				// result.
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}

	/**
	 * Loads the first page, with no cursor, under whatever filter is set at the time.
	 */
	private void getMessages() {
		new getGroups(null, null).execute();
	}

	/**
	 * Replaces the adapter with a new one over grps and decides on the footer by comparing the
	 * total with the rows loaded. A total of 45 with 20 rows adds a load-more footer; a total of
	 * 20 with 20 rows does not.
	 */
	private void show(ArrayList<Group> grps, int count, String filter) {

		adapter = new UserMessagesGroupedListAdapter(this, grps, dlg);
		adapter.notifyDataSetChanged();

		// Any old footer is removed first so at most one footer is ever attached.
		if (lv_messages.getFooterViewsCount() > 0) {
			lv_messages.removeFooterView(tv_get_more);
		}

		Logger.i("TAG", "Count: " + count + " Adapter: " + adapter.getCount());
		if (count > adapter.getCount()) {
			// Siguen existiendo mensajes
			tv_get_more = newFooter();
			lv_messages.addFooterView(tv_get_more);

			tv_get_more.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Asks for the page after the last row shown, using the cursor saved by the
					// previous load.
					new getGroups(String.valueOf(returnlastShown), returnlastId).execute();
				}
			});
		}

		lv_messages.setAdapter(adapter);
		lv_messages.invalidateViews();
	}

	private TextView newFooter() {
		TextView aux_get_more = new TextView(activity);
		aux_get_more.setText(R.string.load_more);
		aux_get_more.setGravity(Gravity.CENTER);
		aux_get_more.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		aux_get_more.setTextColor(Color.DKGRAY);

		return aux_get_more;
	}

	private void loadMore(ArrayList<Group> groups) {
		adapter.addElements(groups);
	}

	/**
	 * Same first-page load as getMessages; the filter field set by the caller is what narrows it.
	 */
	private void search() {
		new getGroups(null, null).execute();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Logger.i(TAG, "OnActivityResult grouped");
		// Returning from a conversation reloads the groups so they reflect what changed there.
		if (requestCode == CustomApplication.USERS_MESSAGES_SCREEN_REQCODE) {
			getMessages();
		}
	}
	
	@Override
    public void onNewIntent (Intent intent)
    {
        super.onNewIntent(intent);
        // Only stores the new intent so later getIntent calls see it; the list is not reloaded.
        setIntent(intent);
    }
	
	/**
	 * Shows the no-matches state: an empty adapter and a footer with the no-matches text and no
	 * click action, which replaces any load-more footer.
	 */
	private void setOMatches() {

		// Creamos el adapter vacío para setear
		adapter = new UserMessagesGroupedListAdapter(this, new ArrayList<Group>(), dlg);
		adapter.notifyDataSetChanged();

		if (lv_messages.getFooterViewsCount() > 0) {
			// No necesitamos sobreescribir el footer ni tocar el existente, lo eliminamos
			lv_messages.removeFooterView(tv_get_more);
		}
			
		tv_get_more = newFooter();
		tv_get_more.setText(R.string.no_matches);

		// No hay función onClick
		tv_get_more.setOnClickListener(null);
		lv_messages.addFooterView(tv_get_more);

		lv_messages.setAdapter(adapter);

	}
	
	private void showDialog(int dlgtypeCustomMessage, String message) {

		// One CustomDialog is reused for the activity and created on first use.
		if (dlg == null)
			dlg = new CustomDialog(ctx);
		// By default Back only dismisses the dialog. Returning true consumes every key while it is
		// shown.
		dlg.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dlg.dismiss();
				}
				return true;
			}
		});

		switch (dlgtypeCustomMessage) {
			// For type 2, which getGroups uses before each load, Back also finishes the activity.
			case 2:
				dlg.setOnKeyListener(new OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							finish();
							dlg.dismiss();
						}
						return true;
					}
				});
				break;
		}
		dlg.showGVDialog(dlgtypeCustomMessage, message);
	}


	/**
	 * Loads one page of up to 20 groups. Null lastShown and lastId mean the first page, which
	 * replaces the list. Non-null values mean the page after that cursor, which is appended.
	 */
	private class getGroups extends AsyncTask<Void, Integer, ArrayList<Group>> {
		
		private String lastShown;
		private String lastId;
		private int count;
		

		public getGroups(String lastShown, String lastId) {
			this.lastShown = lastShown;
			this.lastId = lastId;
		}

		@Override
		protected ArrayList<Group> doInBackground(Void... params) {
			ArrayList<Group> grps = null;

			db.open();
			grps = db.getUserGroups(lastShown, lastId, 20, filter);
			// On a non-empty page the cursor is saved from its last row and the total matching
			// count is read for the footer decision. An empty page returns null, which
			// onPostExecute shows as no matches, also for a load-more request.
			if (!grps.isEmpty()) {
				returnlastShown = grps.get(grps.size() - 1).getLastDate();
				returnlastId = grps.get(grps.size() - 1).getUserId();
				// Contamos el número de elementos a mostrar
				count = db.countUserGroups(filter);
				db.close();

			} else {
				db.close();
				grps = null;
			}

			return grps;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPreExecute() {
			// Shows the blocking dialog before every load; each branch of onPostExecute dismisses
			// it.
			showDialog(2, "");
		}

		@Override
		protected void onPostExecute(ArrayList<Group> grps) {
			// Worked case: with a total of 45, pages of 20, 20 and 5 bring the adapter to 45, and
			// the footer is removed after the third page.
			if (grps != null) {
				// show messages
				if (lastShown != null && lastId != null) {
					// load more
					loadMore(grps);
					// Comprobamos si quedan más mensajes por cargar
					if (count == adapter.getCount()) {
						Logger.i(TAG, "No more to load");
						lv_messages.removeFooterView(tv_get_more);
					}
					if (dlg != null)
						dlg.dismiss();
				} else {
					// First-page result. After a swipe refresh, the spinner is stopped and any
					// search text is emptied.
					show(grps, count, null);
					if (refresh) {
						sw_refresh.setRefreshing(false);
						refresh = false;
						if (searching) {
							// searching is cleared before setText, so the clear or change
							// listeners that this setText may fire see false and start no second
							// reload.
							searching = false;
							filter = null;
							et_search.setText("");
						}
					}
				}
				if (dlg != null)
					dlg.dismiss();
			} else {
				// A null result leaves the list empty with the no-matches footer, and any refresh
				// state is reset the same way as for a first page.
				setOMatches();
				if (refresh) {
					sw_refresh.setRefreshing(false);
					refresh = false;
					if (searching) {
						searching = false;
						filter = null;
						et_search.setText("");
					}
				}
				if (dlg != null)
					dlg.dismiss();
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
	
	/**
	 * Runs only when the activity handles configuration changes itself. Both orientations set a
	 * fixed width of 400, replacing the density-based width from onCreate.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			menu.setBehindWidth(400);
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			menu.setBehindWidth(400);
		}
	}


}
