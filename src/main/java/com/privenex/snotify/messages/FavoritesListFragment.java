/*
 * Shows the favorite messages in a swipe list with a search header, loading them from the local
 * database in pages on background tasks and reporting user actions to the host activity. The host
 * must implement MessagesListener; onAttach stores it as mCallback, and refresh, search,
 * clear-search, selection, deletion and query results are all passed to it. A load runs
 * getMessages or addMessages: doInBackground reads a page and the total count through DBAdapter
 * and updates the shared fields returnlastShown, returnlastId and count, then onPostExecute either
 * replaces the adapter through show or appends through loadMore, and manages a load-more footer.
 * Most list methods forward to adapter, which exists only after show or setOMatches has run.
 */
package com.privenex.snotify.messages;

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

public class FavoritesListFragment extends Fragment {

	private static String TAG = "FavoritesListFragment";
	private Activity activity;
	private SwipeListView lv_messages;
	private FavoriteFragListAdapter adapter;
	private SwipeRefreshLayout sw_refresh;
	private TextView tv_get_more;
	private CustomDialog dlg;
	/**
	 * Total number of favorites matching the current filter, taken from the last load that found
	 * rows; it is compared with the adapter's row count to decide when the load-more footer goes
	 * away.
	 */
	private int count;
	private MessagesListener mCallback;
	/**
	 * Date of the last message loaded; together with returnlastId it is the cursor that the
	 * footer's click passes to the next getMessages task.
	 */
	private long returnlastShown;
	private ClearableEditText et_search;
	private ImageButton btn_search;
	/**
	 * Set once a non-blank query has been sent, so clearing the box only calls cleanSearch after a
	 * real search; refreshDone resets it.
	 */
	private boolean searching = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_messages_list, container, false);
		sw_refresh = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
		sw_refresh.setColorScheme(R.color.swipe_refresh_1, R.color.swipe_refresh_2, R.color.swipe_refresh_3,
				R.color.swipe_refresh_4);
		sw_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The indicator stays on until the host calls refreshDone.
				sw_refresh.setRefreshing(true);
				mCallback.onRefreshList();
			}
		});

		lv_messages = (SwipeListView) view.findViewById(R.id.lv_message_list);
		lv_messages.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		lv_messages = (SwipeListView) view.findViewById(R.id.lv_message_list);
		// Only right swipes are handled, and they reveal the row's back view instead of removing
		// the row; long press does not open it.
		lv_messages.setSwipeMode(SwipeListView.SWIPE_MODE_RIGHT);
		lv_messages.setSwipeActionRight(SwipeListView.SWIPE_ACTION_REVEAL);
		lv_messages.setOffsetRight(150);
		lv_messages.setOffsetLeft(150);
		lv_messages.setAnimationTime(50);
		lv_messages.setSwipeOpenOnLongPress(false);
		lv_messages.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		lv_messages.setFastScrollEnabled(false);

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

			@Override
			public void onClickBackView(int position) {
				// Tapping the revealed back view slides the row closed again.
				lv_messages.closeAnimate(position);
			}

			@Override
			public void onDismiss(int[] reverseSortedPositions) {
			}
		});
		View search_view = inflater.inflate(R.layout.search_header, null);
		et_search = (ClearableEditText) search_view.findViewById(R.id.et_search);
		btn_search = (ImageButton) search_view.findViewById(R.id.btn_search);
		// The search box is a list header, so it scrolls with the rows instead of sitting above
		// the list.
		lv_messages.addHeaderView(search_view);
		btn_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Text rejected by Utils.isValidString is ignored, so searching stays false and no
				// query is sent.
				if (Utils.isValidString(et_search.getText().toString())) {
					searching = true;
					mCallback.onSearch(et_search.getText().toString());
				}
			}
		});
		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener(){

		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        if (actionId == EditorInfo.IME_ACTION_SEARCH &&  Utils.isValidString(et_search.getText().toString())) {
		        	searching = true;
					mCallback.onSearch(et_search.getText().toString());
		        }
				// Returning false leaves the action unconsumed, so the editor's default handling
				// still runs.
				return false;
		    }
		});
		et_search.setListener(new ClearableEditText.Listener() {

			@Override
			public void didClearText() {
				if(searching){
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
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissed here so a progress dialog is not left showing after the fragment is destroyed.
		if (dlg != null)
			dlg.dismiss();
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
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		try {
			mCallback = (MessagesListener) activity;
		} catch (ClassCastException e) {
			// Rethrown with a message that names the activity lacking the interface.
			throw new ClassCastException(activity.toString() + " must implement MessagesListener");
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
	}

	@Override
	public void setMenuVisibility(boolean visible) {
		super.setMenuVisibility(visible);
	}

	/*------------------------------------------------------------------------------
	 * MISCELLANEOUS FOR LIST 
	 -------------------------------------------------------------------------------*/
	public void changeItem(int position, Message value) {
		adapter.changeItem(position, value);
	}

	public void addElement(Message value) {
		adapter.addElement(value);
	}

	public void clearChecked() {
		// Clears the checks in the adapter first, then tells the host so its own selection state
		// matches.
		adapter.clearChecked();
		mCallback.clearChecked();
	}

	public void closeOpenedItems() {
		lv_messages.closeOpenedItems();
	}

	public int getCheckedCount() {
		return adapter.getCheckedCount();
	}

	public void removeItem(int position) {
		adapter.removeElement(position);
	}

	public void removeChecked() {
		adapter.removeChecked();
	}

	public void removeCheckedFromFavorites() {
		adapter.removeCheckedFromFavorites();
	}

	public void selectAll() {
		adapter.selectAll();
	}

	public boolean areItemsChecked() {
		return adapter.areItemsChecked();
	}

	public void updateLastShown() {
		// Reads the adapter's last row, so at least one row must be loaded. With count 45 and 45
		// rows shown, the footer is removed because nothing is left to load.
		returnlastShown = adapter.getItem(adapter.getCount() - 1).getDate();

		if (adapter.getCount() == count) {
			lv_messages.removeFooterView(tv_get_more);
		}
	}

	public void refreshDone() {
		// Stops the spinner and empties the search box, ending any search.
		sw_refresh.setRefreshing(false);
		searching = false;
		et_search.setText("");
		et_search.setClearIconVisible(false);
	}

	public void itemSelected(Message message, int position) {
		mCallback.onItemSelected(message, position);
	}

	public void getMessages(String lastShown, String lastId) {
		// A null lastShown makes the task's result replace the list; a non-null one appends a
		// page.
		new getMessages(lastShown, lastId, null).execute();
	}

	public int getAdapterCount() {
		return adapter.getCount();
	}

	public void addMessages(String lastShown, String lastId, String filter, int amount) {
		// addMessages takes its starting point from the adapter's current last row, as its
		// constructor shows, and loads amount rows with filter.
		new addMessages(lastShown, filter,  amount).execute();
	}

	public void deleteElements(ArrayList<Message> list) {
		adapter.removeItems(list);
	}

	public void onMessageDeleted(String id) {
		mCallback.onMessageDeleted(id);
	}

	public void itemChecked(boolean checked, int position) {
		mCallback.itemChecked(checked, position);
	}

	public void onMessagesDeleted(ArrayList<Message> deleted_messages) {
		mCallback.onMessagesDeleted(deleted_messages);
	}


	public void searchMessages(String lastShown, String lastId, String filter) {
		// Same as getMessages but with a filter; called with a null lastShown it starts a new
		// result list.
		new getMessages(lastShown, lastId, filter).execute();
	}

	/*------------------------------------------------------------------------------
	 *PRIVATE FUNCTIONS
	 -------------------------------------------------------------------------------*/
	private void setOMatches() {
		// Shows an empty list with a single footer reading no_matches; any old footer is removed
		// first and the click listener is cleared so tapping it loads nothing. The footer is added
		// before setAdapter, which older ListView versions require.
		adapter = new FavoriteFragListAdapter(activity, new ArrayList<Message>(), dlg, this);
		adapter.notifyDataSetChanged();
		if (lv_messages.getFooterViewsCount() > 0)
			lv_messages.removeFooterView(tv_get_more);
		tv_get_more = newFooter();
		tv_get_more.setText(R.string.no_matches);
		tv_get_more.setOnClickListener(null);
		lv_messages.addFooterView(tv_get_more);
		lv_messages.setAdapter(adapter);
	}

	private void show(ArrayList<Message> m, int count, String filter) {
		// Replaces the whole list with m. With count 45 and 20 rows, 45 > 20 adds a clickable
		// footer; with count 20 and 20 rows no footer is added.
		adapter = new FavoriteFragListAdapter(activity, m, dlg, this);
		adapter.notifyDataSetChanged();
		// Copied to a final local so the anonymous click listener can capture it.
		final String filterf = filter;
		if (lv_messages.getFooterViewsCount() > 0)
			lv_messages.removeFooterView(tv_get_more);
		if (count > adapter.getCount()) {
			tv_get_more = newFooter();
			lv_messages.addFooterView(tv_get_more);

			tv_get_more.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Reads the cursor fields at click time, so each click continues after
					// whatever page was loaded last, keeping the filter of this result list.
					new getMessages(String.valueOf(returnlastShown), returnlastId, filterf).execute();
				}
			});
		}
		lv_messages.setAdapter(adapter);
		// Forces the visible rows to redraw against the new adapter.
		lv_messages.invalidateViews();
	}

	private String returnlastId;

	/**
	 * Builds a centered 16sp dark gray footer reading load_more; setOMatches then overwrites the
	 * text.
	 */
	private TextView newFooter() {
		TextView tv_get_more = new TextView(activity);
		tv_get_more.setText(R.string.load_more);
		tv_get_more.setGravity(Gravity.CENTER);
		tv_get_more.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tv_get_more.setTextColor(Color.DKGRAY);
		return tv_get_more;
	}

	private void loadMore(ArrayList<Message> messages) {
		// Appends to the current adapter instead of replacing it, keeping scroll position and
		// checks.
		adapter.addElements(messages);
	}

	private void showDialog(int dlgtypeCustomMessage, String message) {
		// One CustomDialog is reused across loads and dismissed in onDestroy.
		if (dlg == null)
			dlg = new CustomDialog(activity);
		dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK)
					dlg.dismiss();
				// Returning true consumes every key, so the dialog reacts only to back.
				return true;
			}
		});
		switch (dlgtypeCustomMessage) {
		case 2:
			// For type 2 this replaces the listener above, so back also tells the host through
			// backPressed before dismissing.
			dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						backPressed();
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

	public void backPressed() {
		mCallback.onBackWasPressed();
	}

	/**
	 * Loads pages of up to 20 favorites; a null lastShown means a first page that replaces the
	 * list, otherwise the page is appended.
	 */
	private class getMessages extends AsyncTask<Void, Integer, ArrayList<Message>> {
		private String lastShown;
		private String lastId;
		private String filter;
		

		public getMessages(String lastShown, String lastId, String filter) {
			super();

			this.lastShown = lastShown;
			this.filter = filter;
			this.lastId = lastId;
		}

		@Override
		protected ArrayList<Message> doInBackground(Void... params) {
			DBAdapter db = new DBAdapter(activity);
			db.open();
			ArrayList<Message> msg = db.getShortFavorites(lastShown, lastId,20, filter);
			// An empty result becomes null so onPostExecute shows "no matches" (or, for a later
			// page, drops the footer). count and the cursor only change when rows were found. The
			// database is closed on both paths.
			if (!msg.isEmpty()) {
				// messages loaded
				returnlastShown = msg.get(msg.size() - 1).getDate();
				// These fields are written here on the worker thread and read later on the UI
				// thread by onPostExecute and the footer's click listener.
				returnlastId = msg.get(msg.size() - 1).getId();
				Logger.i(TAG, "return last shown: " + returnlastShown);
				count = db.countFavorites(filter);
				db.close();
			} else {
				db.close();
				msg = null;
			}
			return msg;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPreExecute() {
			// Shows dialog type 2, whose back key also notifies the host.
			showDialog(2, "");
		}

		@Override
		protected void onPostExecute(ArrayList<Message> msg) {
			if (msg != null) {
				// if messages are loaded, set matches
				if (lastShown != null) {
					loadMore(msg);
					Logger.i(TAG, "Count: " + count);
					Logger.i(TAG, "Count: " + adapter.getCount());
					// With count 45 and pages of 20, the adapter grows 20, 40, 45; after the third
					// append 45 == 45 and the footer is removed.
					if (count == adapter.getCount()) {
						Logger.i(TAG, "No more to load");
						lv_messages.removeFooterView(tv_get_more);
					}
				} else {
					show(msg, count, filter);
					// msg is never empty here, because doInBackground turns an empty result into
					// null, so get(0) has a row.
					mCallback.onQueryCompleted(msg.get(0), count);

				}
			} else if (lastShown != null) {
				// no more to load
				lv_messages.removeFooterView(tv_get_more);
			} else {
				// else, show no matches
				setOMatches();
				// The host learns there were no matches through a null message and a total of 0.
				mCallback.onQueryCompleted(null, 0);
			}
			// The dialog is dismissed on every outcome.
			if (dlg != null)
				dlg.dismiss();
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Loads amount favorites after the adapter's current last row; an empty result only closes the
	 * dialog and leaves the list as it was.
	 */
	private class addMessages extends AsyncTask<Void, Integer, ArrayList<Message>> {
		private String lastShown;
		private String lastId;
		private String filter;
		private int amount;

		public addMessages(String lastShown, String filter, int amount) {
			super();
			// Runs on the thread that creates the task and reads adapter, which must exist. With
			// no rows, lastShown stays null and the result replaces the list through show.
			if (adapter.getCount() > 0) {
				this.lastShown = String.valueOf(adapter.getItem(adapter.getCount() - 1).getDate());
				this.lastId = adapter.getItem(adapter.getCount() - 1).getId();
			} else {
				this.lastShown = null;
				this.lastId = null;
			}
			this.filter = filter;
			this.amount = amount;
		}

		@Override
		protected ArrayList<Message> doInBackground(Void... params) {
			DBAdapter db = new DBAdapter(activity);
			db.open();
			ArrayList<Message> msg = db.getShortFavorites(lastShown, lastId,amount, filter);
			if (!msg.isEmpty()) {
				// messages loaded
				returnlastShown = msg.get(msg.size() - 1).getDate();
				returnlastId = msg.get(msg.size() - 1).getId();
				count = db.countFavorites(filter);
				db.close();
			} else {
				db.close();
				msg = null;
			}
			return msg;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPreExecute() {
			showDialog(2, "");
		}

		@Override
		protected void onPostExecute(ArrayList<Message> msg) {
			if (msg != null) {
				// if messages are loaded, set matches
				if (lastShown != null) {
					loadMore(msg);
					if (count == adapter.getCount()) {
						Logger.i(TAG, "No more to load");
						lv_messages.removeFooterView(tv_get_more);
					}
				} else {
					show(msg, count, filter);
					mCallback.onQueryCompleted(msg.get(0), count);
				}
			} 
			if (dlg != null)
				dlg.dismiss();
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Callbacks the host activity must provide; onAttach rejects an activity without them.
	 */
	public interface MessagesListener {
		void onRefreshList();

		public void clearChecked();

		/**
		 * Receives the first message and the total count, or null and 0 when getMessages finds no
		 * matches.
		 */
		void onQueryCompleted(Message message, int totalCount);

		void onMessageDeleted(String messageId);

		void onItemSelected(Message message, int position);

		void itemChecked(boolean checked, int position);

		void onMessagesDeleted(ArrayList<Message> deleted_messages);

		void onSearch(String query);

		void cleanSearch();

		void onBackWasPressed();
	}
}
