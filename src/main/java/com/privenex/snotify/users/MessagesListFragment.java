/*
 * Shows a swipeable list of the messages for a given notifier id, loaded in pages from the local
 * database, with a search box as list header and a "get more" footer. Two AsyncTasks query
 * DBAdapter off the main thread and store the last row's date and id plus the total matching count
 * in shared fields. Back on the main thread they either rebuild the adapter for a first page or
 * append to it, and drop the footer once the adapter holds every matching row. User actions such
 * as refresh, search, clearing, selection, checks and deletions are forwarded to the host
 * activity, which must implement MessagesListener. A shared progress dialog is shown before each
 * query and dismissed after it.
 */
package com.privenex.snotify.users;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.TextView;

import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.Logger;
import com.privenex.snotify.R;
import com.privenex.snotify.Utils;
import com.privenex.snotify.customElements.ClearableEditText;
import com.privenex.snotify.customObjects.Message;
import com.privenex.snotify.db.DBAdapter;
import com.privenex.snotify.swipe.BaseSwipeListViewListener;
import com.privenex.snotify.swipe.SwipeListView;

import java.util.ArrayList;

public class MessagesListFragment extends Fragment {
	private static String TAG = "MessagesListFragment";

	/**
	 * Host activity, cast in onAttach; every query result and user action is reported through it,
	 * so it must be set before any view callback fires.
	 */
	private MessagesListener mCallback;

	/**
	 * Replaced as a whole by show and setOMatches; until one of them runs it is null, so the
	 * public methods that delegate to it expect a query to have completed first.
	 */
	private MsgFragListAdapter adapter;

	// footer de la lista para get more
	private TextView tv_get_more;
	/**
	 * One progress dialog shared by both loader tasks and passed to each adapter; created lazily
	 * in showDialog and released in onDestroy.
	 */
	private CustomDialog dlg;

	private SwipeRefreshLayout sw_refresh;
	private ClearableEditText et_search;
	private ImageButton btn_search;
	private SwipeListView lv_messages;

	private Activity activity;

	/**
	 * Id of the last row of the latest non-empty query; with returnlastShown it forms the paging
	 * cursor used by the footer click.
	 */
	private String returnlastId;
	private long returnlastShown;

	/**
	 * Total rows matching the current notifier and filter, as counted by the database; compared
	 * with the adapter size to decide whether the footer is still needed.
	 */
	private int count;

	/**
	 * Set only when a non-blank search is submitted, so clearing the box calls cleanSearch only
	 * when there is a search to undo.
	 */
	private boolean searching = false;

	public interface MessagesListener {
		public void onItemSelected(Message message, int position);

		public void onMessageDeleted(String id);

		public void onMessagesDeleted(ArrayList<Message> messages);

		public void onQueryCompleted(Message lastMessage, int counter);

		public void itemChecked(boolean checkboxSelected, int selectCount);

		public void onBackWasPressed();

		public void onRefreshList();

		public void onSearch(String search);

		public void clearChecked();

		public void cleanSearch();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_messages_list, container, false);

		sw_refresh = (SwipeRefreshLayout) v.findViewById(R.id.sw_mess_list_pull_and_refresh);
		sw_refresh.setColorScheme(R.color.holo_blue_bright,
		R.color.holo_green_light,
		R.color.holo_orange_light,
		R.color.holo_red_light);
		sw_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// The spinner stays on until the host calls refreshDone.
				sw_refresh.setRefreshing(true);
				mCallback.onRefreshList();
			}
		});
		lv_messages = (SwipeListView) v.findViewById(R.id.lv_userMessages);

		// Only right swipes are handled, and they reveal the row's back view rather than
		// dismissing the row.
		lv_messages.setSwipeMode(SwipeListView.SWIPE_MODE_RIGHT);
		lv_messages.setSwipeActionRight(SwipeListView.SWIPE_ACTION_REVEAL);
		lv_messages.setOffsetRight(150f);
		lv_messages.setOffsetLeft(150f);
		lv_messages.setAnimationTime(50);
		lv_messages.setSwipeOpenOnLongPress(false);
		lv_messages.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		lv_messages.setSwipeListViewListener(new BaseSwipeListViewListener() {
			@Override
			public void onOpened(int position, boolean toRight) {
			}

			@Override
			public void onClosed(int position, boolean fromRight) {
			}

			@Override
			public void onListChanged() {
			}

			@Override
			public void onMove(int position, float x) {
			}

			@Override
			public void onStartOpen(int position, int action, boolean right) {
			}

			@Override
			public void onStartClose(int position, boolean right) {
			}

			@Override
			public void onClickFrontView(int position) {
			}

			// A tap on the revealed back view slides that row closed again; all other swipe events
			// are ignored.
			@Override
			public void onClickBackView(int position) {
				lv_messages.closeAnimate(position);
			}

			@Override
			public void onDismiss(int[] reverseSortedPositions) {
			}

		});

		// The search box is added as a list header, so it scrolls together with the messages.
		View header = inflater.inflate(R.layout.clearable_text_view, null);
		et_search = (ClearableEditText) header.findViewById(R.id.et_adapter_searchFilter);
		btn_search = (ImageButton) header.findViewById(R.id.btn_adapter_doSearch);

		lv_messages.addHeaderView(header);

		btn_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Blank or invalid text is ignored, leaving searching false and the list
				// unchanged.
				if (Utils.isValidString(et_search.getText().toString())) {
					searching = true;
					mCallback.onSearch(et_search.getText().toString());
				}
			}
		});

		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (Utils.isValidString(et_search.getText().toString())) {
						searching = true;
						mCallback.onSearch(et_search.getText().toString());
					}
				}
				// Returning false leaves the event unconsumed, so the keyboard's default handling
				// still runs after the search starts.
				return false;
			}
		});

		et_search.setListener(new ClearableEditText.Listener() {

			@Override
			public void didClearText() {
				if (searching) {
					searching = false;
					mCallback.cleanSearch();
				}
			}
		});

		et_search.setTextChangeListener(new ClearableEditText.TextChangeListener() {

			@Override
			public void didChangeText() {
			}
		});

		return v;
	}

	@Override
	public void onCreate(Bundle savedstate) {
		super.onCreate(savedstate);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The dialog is dismissed and dropped so that a later showDialog builds a new one for the
		// current activity.
		if (dlg != null) {
			dlg.dismiss();
		}
		dlg = null;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);
		// Kept for building the DBAdapter, the dialog, the adapters and the footer view.
		activity = a;
		try {
			mCallback = (MessagesListener) a;
		} catch (ClassCastException e) {
			throw new ClassCastException(a.toString() + " must implement MessagesListener");
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden){
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
	}

	public void changeItem(int selectedMessage, Message src) {
		adapter.changeItem(selectedMessage, src);
	}

	public void addElement(Message suMensaje) {
		adapter.addElement(suMensaje);
	}

	public void updateLastShown() {
		// Needs at least one loaded item: the last item's date becomes the paging cursor.
		returnlastShown = adapter.getItem(adapter.getCount() - 1).getDate();

		// ya se cargaron todos los mensajes, no hay mas que mostrar
		if (adapter.getCount() == count) {
			lv_messages.removeFooterView(tv_get_more);
		}
	}

	/**
	 * Called by the host when a refresh finishes; it also resets any active search and empties the
	 * search box without showing its clear icon.
	 */
	public void refreshDone() {
		sw_refresh.setRefreshing(false);
		searching = false;
		et_search.setText("");
		et_search.setClearIconVisible(false);
	}

	/**
	 * Unchecks the rows in the adapter first, then lets the host update its own selection state.
	 */
	public void clearChecked() {
		adapter.clearChecked();
		mCallback.clearChecked();
	}

	public int getCheckedCount() {
		return adapter.getCheckedCount();
	}
	
	public void closeOpenedItems(){
		lv_messages.closeOpenedItems();
	}

	public void itemSelected(Message message, int position) {
		mCallback.onItemSelected(message, position);
		
	}
	
	/**
	 * With null lastShown and lastId the result replaces the list and is reported via
	 * onQueryCompleted; with both set it is appended as the next page.
	 */
	public void getMessages(String lastShown, String lastId, String notifierId) {
		new getMessages(lastShown, lastId, notifierId, null).execute();
	}

	public void searchMessages(String lastShown, String lastId, String filter, String notifierId) {
		new getMessages(lastShown, lastId, notifierId, filter).execute();
	}
	
	public int getAdapterCount(){
		return adapter.getCount();
	}


	/**
	 * The lastShown and lastId arguments are not used; addMessages takes its cursor from the last
	 * loaded item.
	 */
	public void addMessages(String lastShown, String lastId, String senderId, String filter, int counter) {
		new addMessages(lastShown, lastId, senderId, filter, counter).execute();
	}

	public void itemChecked(boolean checkboxSelected, int checkedPosition){
		mCallback.itemChecked(checkboxSelected, checkedPosition);
	}

	public void onMessageDeleted(String messageId) {
		mCallback.onMessageDeleted(messageId);
	}
	
	public void onMessagesDeleted(ArrayList<Message> src){
		mCallback.onMessagesDeleted(src);
	}
	
	public void removeChecked(){
		adapter.removeChecked();
	}

	public void selectAll(){
		adapter.selectAll();
	}

	public boolean areItemsChecked(){
		return adapter.areItemsChecked();
	}


	/**
	 * Loads up to amount rows after the last loaded item; unlike getMessages, an empty result
	 * leaves the list and footer as they are.
	 */
	private class addMessages extends AsyncTask<Void, Integer, ArrayList<Message>> {

		private String lastShown;
		private String lastId;
		private String notifierId;
		private String filter;
		private int amount;

		public addMessages(String timestamp, String id, String notifierId, String filter, int amount) {
			// the paging position is taken from the last loaded item, not from the arguments
			if (adapter.getCount() > 0) {
				lastShown = String.valueOf(adapter.getItem(adapter.getCount() - 1).getDate());
				lastId = adapter.getItem(adapter.getCount() - 1).getId();
			} else {
				lastShown = null;
				lastId = null;
			}
			this.filter = filter;
			this.notifierId = notifierId;
			this.amount = amount;
		}

		@Override
		protected ArrayList<Message> doInBackground(Void... arg0) {
			// A database connection is opened per task and closed in both branches before
			// returning.
			DBAdapter db = new DBAdapter(activity);
			db.open();
			ArrayList<Message> msg = db.getUserMessagesShort(notifierId, lastShown, lastId, amount, filter);
			if (!msg.isEmpty()) {
				returnlastShown = msg.get(msg.size() - 1).getDate();
				returnlastId = msg.get(msg.size() - 1).getId();
				// The count is refreshed only when rows were found, so after an empty result it
				// keeps its previous value.
				count = db.countUserMessagesShort(notifierId, filter);
				db.close();
			} else {
				db.close();
				// Null stands for "no rows", so onPostExecute never has to handle an empty list.
				msg = null;
			}
			return msg;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPreExecute() {
			showDialog(DLGTYPE_CUSTOM_MESSAGE, "");
		}

		@Override
		protected void onPostExecute(ArrayList<Message> result) {
			if (result != null) {
				// Example: with 20 rows shown, count 45 and amount 20, an append gives 40 and the
				// footer stays; the next append reaches 45, equals count, and the footer is
				// removed.
				if ((lastShown != null) && (lastId != null)) {
					loadMore(result);
					if (count == adapter.getCount()) {
						Logger.i(TAG, "No more to load");
						lv_messages.removeFooterView(tv_get_more);
					}
				} else {
					show(result, count, filter, notifierId);
					// result is non-empty here, because doInBackground turns an empty list into
					// null.
					mCallback.onQueryCompleted(result.get(0), count);
				}
			}
			if (dlg != null)
				dlg.dismiss();
		}
	}

	/**
	 * Loads a fixed page of 20 rows starting after the cursor passed in; null cursor values mean a
	 * first page.
	 */
	private class getMessages extends AsyncTask<Void, Integer, ArrayList<Message>> {

		private String lastShown;
		private String lastId;
		private String notifierId;
		private String filter;

		public getMessages(String timestamp, String id, String notifierId, String filter) {
			lastShown = timestamp;
			lastId = id;
			this.notifierId = notifierId;
			this.filter = filter;

		}

		@Override
		protected ArrayList<Message> doInBackground(Void... arg0) {
			DBAdapter db = new DBAdapter(activity);
			db.open();
			ArrayList<Message> msg = db.getUserMessagesShort(notifierId, lastShown, lastId, 20, filter);
			if (!msg.isEmpty()) {
				returnlastShown = msg.get(msg.size() - 1).getDate();
				returnlastId = msg.get(msg.size() - 1).getId();
				count = db.countUserMessagesShort(notifierId, filter);
				db.close();
			} else {
				db.close();
				msg = null;
			}
			return msg;
		}

		@Override
		protected void onCancelled() {
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPreExecute() {
			showDialog(DLGTYPE_CUSTOM_MESSAGE, "");
		}

		@Override
		protected void onPostExecute(ArrayList<Message> result) {
			if (result != null) {
				// Both cursor values set means a later page, which is appended; otherwise the
				// adapter is rebuilt from this page.
				if ((lastShown != null) && (lastId != null)) {
					loadMore(result);
					if (count == adapter.getCount()) {
						Logger.i(TAG, "No more to load");
						lv_messages.removeFooterView(tv_get_more);
					}
				} else {
					show(result, count, filter, notifierId);
					mCallback.onQueryCompleted(result.get(0), count);
				}
			} else {
				// No rows at all: the list is cleared and the host is told there is no first
				// message and a count of 0.
				setOMatches();
				mCallback.onQueryCompleted(null, 0);
			}
			if (dlg != null)
				dlg.dismiss();
		}
	}

	/**
	 * Shows an empty list with a footer that reads "no more to show" and does nothing on click.
	 */
	private void setOMatches() {
		adapter = new MsgFragListAdapter(activity, new ArrayList<Message>(), dlg, this);
		adapter.notifyDataSetChanged();
		// The previous footer is removed first so the list never shows two footers.
		if (lv_messages.getFooterViewsCount() > 0) {
			lv_messages.removeFooterView(tv_get_more);
		}
		tv_get_more = newFooter();
		tv_get_more.setText(R.string.label_no_more_to_show);
		tv_get_more.setOnClickListener(null);
		lv_messages.addFooterView(tv_get_more);
		// The adapter is set after the footer is added; older platform versions accept footers
		// only before setAdapter.
		lv_messages.setAdapter(adapter);
	}

	// /////////////////GET AND SHOW MESSAGES/////////////////////

	private void show(ArrayList<Message> msg, int tot, final String filter, final String notifierId) {
		// create listAdapter
		adapter = new MsgFragListAdapter(activity, msg, dlg, this);
		adapter.notifyDataSetChanged();
		if (lv_messages.getFooterViewsCount() > 0) {
			lv_messages.removeFooterView(tv_get_more);
		}
		// Example: 45 matches with 20 shown adds a clickable footer; 12 matches with 12 shown adds
		// none.
		if (tot > adapter.getCount()) {
			tv_get_more = newFooter();
			lv_messages.addFooterView(tv_get_more);
			tv_get_more.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Always passes a non-null date string, so when returnlastId is set the new
					// page is appended; the filter and notifier are captured from this show call.
					new getMessages(String.valueOf(returnlastShown), returnlastId, notifierId, filter).execute();
				}
			});
		}
		lv_messages.setAdapter(adapter);
		lv_messages.invalidateViews();
	}

	/**
	 * Builds a centred 16sp dark grey footer with the "get more messages" label; callers change
	 * the label or click listener as needed.
	 */
	private TextView newFooter() {
		// create footer view
		TextView tv_get_more = new TextView(activity);
		tv_get_more.setText(R.string.label_get_more_messages);
		tv_get_more.setGravity(Gravity.CENTER);
		tv_get_more.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tv_get_more.setTextColor(Color.DKGRAY);
		return tv_get_more;
	}

	private void loadMore(ArrayList<Message> rst) {
		adapter.addElements(rst);
	}

	// Dialogs------------------------------------------------------------------
	private static final int DLGTYPE_CUSTOM_MESSAGE = 2;

	/**
	 * The general key listener is replaced for DLGTYPE_CUSTOM_MESSAGE by one that also tells the
	 * host that back was pressed; both consume every key by returning true.
	 */
	private void showDialog(int dlgtype, String Message) {
		if (dlg == null) {
			dlg = new CustomDialog(activity);
		}
		dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface arg0, int k, KeyEvent arg2) {
				// Back closes the dialog; other keys are swallowed while it shows.
				if (k == KeyEvent.KEYCODE_BACK)
					dlg.dismiss();
				return true;
			}
		});

		switch (dlgtype) {
			case DLGTYPE_CUSTOM_MESSAGE:
				dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface arg0, int k, KeyEvent arg2) {
						if (k == KeyEvent.KEYCODE_BACK) {
							// The host is notified before the dialog closes, so it can react to
							// the aborted load.
							backPressed();
							dlg.dismiss();
						}
						return true;
					}
				});
				break;
		}
		dlg.showGVDialog(dlgtype, Message);
	}

	/**
	 * Also reached from the progress dialog, so the host hears of back presses the dialog
	 * consumed.
	 */
	public void backPressed() {
		mCallback.onBackWasPressed();
	}

}
