/*
 * Shows a paged, searchable list of messages read from the local database, in a swipeable list
 * with a search header row and pull-to-refresh. The host activity must implement MessagesListener;
 * onAttach stores it, and search, refresh, selection, deletion and back events are forwarded to
 * it. getMessages, searchMessages and addMessages start background tasks that query DBAdapter one
 * page at a time and store the total match count and the date and id of the last loaded row in
 * shared fields. On the UI thread each task then either builds a new adapter for a first page or
 * appends rows, and it adds or removes a "load more" footer by comparing that total with the
 * adapter size. A modal dialog covers each load; pressing back while it is shown also notifies the
 * host.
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

public class MessagesListFragment extends Fragment{
	
	private static String TAG = "MessagesListFragment";

	private Activity activity;
	
	private SwipeListView lv_messages;
	private MsgFragListAdapter adapter;
	
	private TextView tv_get_more;
    /**
     * Total number of matching messages, from countMessagesShort. Written by the background tasks
     * and compared with adapter.getCount() to decide whether the footer stays.
     */
    private int count;
    /**
     * Date of the last loaded message. The footer click sends it as a string to fetch the page
     * after it.
     */
    private long returnlastShown;
    /**
     * Id of the last loaded message, sent together with returnlastShown as the paging cursor.
     */
    private String returnlastId;
    
    /**
     * Progress dialog created lazily in showDialog and also handed to each new adapter.
     */
    private CustomDialog dlg;
    
    private MessagesListener mCallback;
    public interface MessagesListener {
    	public void onItemSelected(Message msg, int position);
    	public void onBackWasPressed();
    	public void onQueryCompleted(Message msg, int count);
    	public void onMessageDeleted(String messageId);
    	public void onMessagesDeleted(ArrayList<Message> msg);
    	public void itemChecked(boolean checked, int position);
    	public void clearChecked();
    	public void onSearch(String filter);
    	public void cleanSearch();
    	public void onRefreshList();
    }

	// Search 
	private ClearableEditText et_search;
	private ImageButton btn_search;
	/**
	 * Set after a non-empty search is submitted, so that clearing the text calls cleanSearch once
	 * and not after every clear.
	 */
	private boolean searching = false;
	
	// Refresh
	private SwipeRefreshLayout sw_refresh;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_list_notifications, container, false);
        
        /* Refresh */
        sw_refresh = (SwipeRefreshLayout) view.findViewById(R.id.sw_list_refresh);
        sw_refresh.setColorScheme(R.color.orange, R.color.holo_blue_light, R.color.orange_d, R.color.holo_blue_c);
        sw_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				sw_refresh.setRefreshing(true);
				// The host does the reload; the spinner keeps running until it calls refreshDone.
				mCallback.onRefreshList();
			}
        });
        
        
        /* Messages list */
        
        
        lv_messages = (SwipeListView) view.findViewById(R.id.lv_not_list); 
		// Only right swipes are handled; they reveal the back view, with 150 px offsets on both
		// sides and a 50 ms animation.
		lv_messages.setSwipeMode(SwipeListView.SWIPE_MODE_RIGHT);
		lv_messages.setSwipeActionRight(SwipeListView.SWIPE_ACTION_REVEAL);
		lv_messages.setOffsetRight(150f);
		lv_messages.setOffsetLeft(150f);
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
			public void onStartOpen(final int position, int action, boolean right) {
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
		
		// Cabecera
		
			View search_view = inflater.inflate(R.layout.search_header, null);
			
			
			et_search = (ClearableEditText) search_view.findViewById(R.id.et_search);
			btn_search = (ImageButton) search_view.findViewById(R.id.btn_search);
			
			// The search row becomes list position 0, so list positions are offset by one from
			// adapter positions.
			lv_messages.addHeaderView(search_view);
			
			btn_search.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Text that fails Utils.isValidString starts no search, so the click does
					// nothing.
					if(Utils.isValidString(et_search.getText().toString())){
						searching = true;
						mCallback.onSearch(et_search.getText().toString());
					}
					
				}
			});
			
			// Search
			et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if(actionId == EditorInfo.IME_ACTION_SEARCH){
						if(Utils.isValidString(et_search.getText().toString())){
							searching = true;
							mCallback.onSearch(et_search.getText().toString());
						}
						
					}
					// Returning false leaves the editor's default handling of the action in place.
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
	public void onDestroy(){
		super.onDestroy();
		// The dialog is dismissed and cleared, so a task that finishes later finds dlg null and
		// skips its own dismiss.
		if(dlg != null)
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
    		// Rethrown with a message naming the interface, so a host that does not implement it
    		// fails at attach time.
    		throw new ClassCastException(activity.toString() + " must implement MessagesListener");
    	}
    }
    
    @Override
    public void onHiddenChanged(boolean hidden){
    }
    
    @Override
    public void setMenuVisibility(boolean visible){
    	super.setMenuVisibility(visible);
    }

    /**
     * Like most adapter wrappers below, this needs a completed load, because adapter is assigned
     * only in show or setOMatches.
     */
    public void changeItem(int position, Message value){
    	adapter.changeItem(position, value);
    }
    
    public void addElement(Message value){
    	adapter.addElement(value);
    }
    
    /** Get the last message shown */
    public void updateLastShown(){
    	// Requires a non-empty adapter, since getItem(getCount()-1) is the last row. If the list
    	// already holds all count messages, the footer is dropped.
    	returnlastShown = adapter.getItem((adapter.getCount()-1)).getDate();
    	if(adapter.getCount() == count){
			lv_messages.removeFooterView(tv_get_more);
		}
    }
    
    public void refreshDone(){
    	// Stops the spinner and resets search state and text, because a refresh shows the
    	// unfiltered list.
    	sw_refresh.setRefreshing(false);
    	searching = false;
    	et_search.setText("");
    	et_search.setClearIconVisible(false);
    }
    
    public void clearChecked(){
    	adapter.clearChecked();
    	mCallback.clearChecked();
    }
    
    public int getCheckedCount(){
    	return adapter.getCheckedCount();
    }
    
    public void closeOpenedItems(){
    	lv_messages.closeOpenedItems();
    }
    
    public void itemSelected(Message message, int position){
    	mCallback.onItemSelected(message, position);	
    }
    public void getMessages(String lastShown, String lastId, String notifierId){
    	// Null lastShown and lastId ask for a first page and rebuild the list; non-null values
    	// append the page after that cursor.
    	new getMessages(lastShown, lastId, notifierId, null).execute();
    }
    
    public void searchMessages(String lastShown, String lastId, String filter, String notifierId){
    	new getMessages(lastShown, lastId, notifierId, filter).execute();
    }
    
    public int getAdapterCount(){
    	return adapter.getCount();
    }
    
    /**
     * Loads one page of up to 20 messages, optionally filtered. The constructor's arguments select
     * between first-page and next-page handling.
     */
    private class getMessages extends AsyncTask<Void, Integer, ArrayList<Message>>{
    	
    	private String notifierId;
		private String lastShown, lastId, filter;
    	
    	public getMessages(String lastShown, String lastId, String notifierId, String filter){
    		this.lastShown = lastShown; 
    		this.lastId = lastId;
    		this.notifierId = notifierId;
    		this.filter = filter;
    	}
    	
		@Override
		protected ArrayList<Message> doInBackground(Void... params) {
			DBAdapter db = new DBAdapter(activity);
			db.open();
			ArrayList<Message> msg = db.getMessagesShort(notifierId, lastShown, lastId, 20, filter);
			
			// The cursor fields and count change only when rows come back; an empty page leaves
			// them untouched and returns null to onPostExecute.
			if(!msg.isEmpty()){
				returnlastShown = msg.get(msg.size()-1).getDate();
				returnlastId = msg.get(msg.size()-1).getId();
				count = db.countMessagesShort(notifierId, filter);
				db.close();
				return msg;
			}else{
				db.close();
				return null;
			}
		}
		
		@Override
		protected void onCancelled(){
		}
		
		@Override
		protected void onProgressUpdate(Integer... values){
		}
		
		@Override
		protected void onPreExecute(){
			showDialog(2, "");
		}
		
		@Override
		protected void onPostExecute(ArrayList<Message> msg){
			// Three outcomes. If rows come back with a cursor, they are appended. If rows come
			// back without one, the list is rebuilt. If nothing comes back after a cursor, the
			// footer is removed because the list is complete. If nothing comes back on a first
			// request, the list shows "no items".
			if(msg != null){ // There are results
				if(lastShown != null && lastId != null){
					loadMore(msg);
					if(count == adapter.getCount()){ // No more messages to load
						Logger.i(TAG, "No more to load");
						lv_messages.removeFooterView(tv_get_more);
					}
				}else{ // First request
					show(msg, count, filter, notifierId);				
					// The host receives the first message of the new list and the total match
					// count.
					mCallback.onQueryCompleted(msg.get(0), count);
				}
				
			}else if(lastShown != null && lastId != null){ // No more messages to load
				lv_messages.removeFooterView(tv_get_more);
			}else{ // No results
				setOMatches();
				mCallback.onQueryCompleted(null, 0);
			}
			
			if(dlg != null){
				dlg.dismiss();
			}
		}
    }
    
    public void addMessages(String lastShown, String last_id, String notifierId, String filter, int amount){
    	// The resume point is taken from the adapter's last item when the task is constructed, not
    	// from the lastShown and last_id arguments.
    	new addMessages(lastShown, last_id, notifierId, filter, amount).execute();
    }
    
    public void itemChecked(boolean checked, int position){
    	mCallback.itemChecked(checked, position);
    }
    
    private class addMessages extends AsyncTask<Void, Integer, ArrayList<Message>>{
    	
    	private String notifierId;
		private String lastShown, last_id, filter;
		private int amount;
    	
    	public addMessages(String lastShown, String last_id, String notifierId, String filter, int amount){
    		// Continue from the last message currently in the list
    		if(adapter.getCount() > 0){
    			Message m = adapter.getItem((adapter.getCount() -1));
    			this.lastShown = String.valueOf(m.getDate());
				this.last_id = m.getId();
			}else{
				this.lastShown = null;
				this.last_id = null;
			}
    		this.filter = filter;
    		this.notifierId = notifierId;
    		this.amount = amount;
    	}
    	
		@Override
		protected ArrayList<Message> doInBackground(Void... params) {
			DBAdapter db = new DBAdapter(activity);
			db.open();
			// The page size comes from the caller here instead of the fixed 20 used by
			// getMessages.
			ArrayList<Message> msg = db.getMessagesShort(notifierId, lastShown, last_id, amount, filter);
			
			if(!msg.isEmpty()){
				returnlastShown = msg.get(msg.size()-1).getDate();
				returnlastId = msg.get(msg.size()-1).getId();
				count = db.countMessagesShort(notifierId, filter);
				db.close();
				return msg;
			}else{
				db.close();
				return null;
			}
		}
		
		@Override
		protected void onCancelled(){
		}
		
		@Override
		protected void onProgressUpdate(Integer... values){
		}
		
		@Override
		protected void onPreExecute(){
			showDialog(2, "");
		}
		
		@Override
		protected void onPostExecute(ArrayList<Message> msg){
			// Unlike getMessages, an empty result changes nothing in the list; only the dialog is
			// dismissed.
			if(msg != null){ // There are results
				if(lastShown != null && last_id != null){
					loadMore(msg);
					if(count == adapter.getCount()){ // No more messages to load
						Logger.i(TAG, "No more to load");
						lv_messages.removeFooterView(tv_get_more);
					}
				}else{ // First request
					show(msg, count, filter, notifierId);				
					mCallback.onQueryCompleted(msg.get(0), count);
				}
				
			}
			
			if(dlg != null){
				dlg.dismiss();
			}
		}
    }
    
    public void onMessageDeleted(String messageId){
    	mCallback.onMessageDeleted(messageId);
    }
    
    public void onMessagesDeleted(ArrayList<Message> m){
    	mCallback.onMessagesDeleted(m);
    }
    
    public void removeChecked(){
    	adapter.removeChecked();
    }
    
    public void selectAll(){
    	adapter.selectAll();
    }
    
    public void favorites(boolean enable){
    	adapter.favorites(enable);
    }
    
    public boolean areItemsChecked(){
    	return adapter.areItemsChecked();
    }
    
    private void setOMatches(){
    	// The empty adapter is created before the footer is swapped, so the list still gets an
    	// adapter and shows only the "no items" footer.
    	adapter = new MsgFragListAdapter(activity, new ArrayList<Message>(), dlg, this);
		adapter.notifyDataSetChanged();
    	// The old footer is removed first, so at most one footer is ever attached.
    	if(lv_messages.getFooterViewsCount() > 0){
			lv_messages.removeFooterView(tv_get_more);
		}
    	tv_get_more = newFooter();
    	tv_get_more.setText(R.string.list_no_items);
    	// The "no items" footer is not clickable, so it cannot start a page load.
    	tv_get_more.setOnClickListener(null);
    	lv_messages.addFooterView(tv_get_more);
    	
		lv_messages.setAdapter(adapter);
    }
    
    private void show(ArrayList<Message> m, int count, final String filter, final String notifierId){
    	// The list is replaced, not appended to; this is the path for the first page and for any
    	// request without a cursor.
    	adapter = new MsgFragListAdapter(activity, m, dlg, this);
    	adapter.notifyDataSetChanged();
    	if(lv_messages.getFooterViewsCount() > 0){
			lv_messages.removeFooterView(tv_get_more);
		}
    	// The footer appears only while matches remain. For example, with count 45 and 20 rows it
    	// shows; after two more loads the rows reach 45 == count and onPostExecute removes it.
    	if(count > adapter.getCount()){
    		tv_get_more = newFooter();
    		lv_messages.addFooterView(tv_get_more);
			tv_get_more.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v) {
    				// The cursor fields are read at click time, so each click continues from
    				// wherever the most recent load stopped.
    				new getMessages(String.valueOf(returnlastShown), returnlastId, notifierId, filter).execute();
    			}
    		});
    	}

    	lv_messages.setAdapter(adapter);
    	lv_messages.invalidateViews();
    	
    	
    }
    private TextView newFooter(){
		// Each call builds a fresh centred 16sp "load more" label; callers replace the text or the
		// click handler as needed.
		TextView tv_get_more = new TextView(activity);
		tv_get_more.setText(R.string.load_more);
		tv_get_more.setGravity(Gravity.CENTER);
		tv_get_more.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tv_get_more.setTextColor(Color.DKGRAY);
		return tv_get_more;
    }
    private void loadMore(ArrayList<Message> messages){
    	// New rows are appended after the existing ones, keeping the rows already loaded.
    	adapter.addElements(messages);
    }
    private void showDialog(int dlgtype, String message){
		// One dialog instance is reused across loads. Its key listener is reset on every call.
		if(dlg == null){
			dlg = new CustomDialog(activity);
		}
		
		dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK){
					dlg.dismiss();
				}
				// Returning true consumes every key while the dialog is up, not just back.
				return true;
			}
		});
		
		// Both load tasks pass type 2, so during loading the listener below replaces the plain
		// dismiss-on-back one.
		switch(dlgtype){
			case 2:
				// Back key also leaves the screen
				dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if(keyCode == KeyEvent.KEYCODE_BACK){
							// The host is told about the back press before the dialog closes, so
							// back cancels the whole screen and not only the wait.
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
		// The type and text are passed on to CustomDialog; the load tasks send an empty message.
		dlg.showGVDialog(dlgtype, message);
	}

    public void backPressed(){
    	mCallback.onBackWasPressed();
    }
}
