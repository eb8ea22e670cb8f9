/*
 * Requests proximity messages around a GeoInformation within a given distance through
 * ProximityRequests.getList and lists the result in a SwipeListView with swiping turned off. A
 * modal CustomDialog covers the request and is dismissed from either the success or the error
 * callback. Results, errors, selections, checks, saves, refreshes and back presses are forwarded
 * to the hosting Activity through ProximityMessagesListener, which onAttach requires it to
 * implement. The adapter is replaced on each result, so the adapter-backed public methods need one
 * request to have finished first.
 */
package com.privenex.snotify.proximity;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.CustomError;
import com.privenex.snotify.CustomResponse;
import com.privenex.snotify.R;
import com.privenex.snotify.RequestListener;
import com.privenex.snotify.customObjects.GeoInformation;
import com.privenex.snotify.customObjects.ProximityMessage;
import com.privenex.snotify.server_requests.ProximityRequests;
import com.privenex.snotify.swipe.BaseSwipeListViewListener;
import com.privenex.snotify.swipe.SwipeListView;

import java.util.ArrayList;

public class ProximityListFragment extends Fragment{
	private Activity activity;
	private TextView tv_get_more;
	private ProxFragListAdapter adapter;
	private CustomDialog dlg;
	private boolean searching=false;
	private SwipeListView lv_messages;
	private static String TAG = "ProximityListFragment";
	private SwipeRefreshLayout sw_refresh;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view=inflater.inflate(R.layout.fragment_proximity_list, container, false);
		
		sw_refresh=(SwipeRefreshLayout)view.findViewById(R.id.as_refresh);
		sw_refresh.setColorScheme(
				R.color.refresh_color_scheme_one,R.color.refresh_color_scheme_two,
				R.color.refresh_color_scheme_three, R.color.refresh_color_scheme_four
		);
		// The refresh gesture only starts the spinner and asks the host to reload; the spinner
		// keeps running until the host calls refreshDone.
		sw_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
	            @Override
	            public void onRefresh() {
	            	sw_refresh.setRefreshing(true);
	            	mCallback.onRefreshList();
	            }
	    });
		
		lv_messages = (SwipeListView)view.findViewById(R.id.sw_list);
		// The swipe mode and right action differ from ProximityFavListFragment, which uses
		// SWIPE_MODE_RIGHT and SWIPE_ACTION_REVEAL.
		lv_messages.setSwipeMode(SwipeListView.SWIPE_MODE_NONE); // Set swipe mode
		lv_messages.setSwipeActionRight(SwipeListView.SWIPE_ACTION_NONE); // Set right behavior
		 lv_messages.setOffsetRight(150f); // Right side offset
		 lv_messages.setOffsetLeft(150f); // Left side offset
		 lv_messages.setAnimationTime(50); // Animation time
     
		 lv_messages.setSwipeOpenOnLongPress(false); // enable or disable SwipeOpenOnLongPress
		 // With FOCUS_AFTER_DESCENDANTS, focusable views inside a row get focus first, and the
		 // list takes it only when none of them wants it.
		 lv_messages.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		 lv_messages.setSwipeListViewListener(new BaseSwipeListViewListener() {
			 @Override
				public void onOpened(int position, boolean toRight) {
			 }

			 @Override
				public void onClosed(int position, boolean fromRight) {}

			 @Override
				public void onListChanged() {
			 }

			 @Override
				public void onMove(int position, float x) {}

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
					lv_messages.closeAnimate(position);
				}

				@Override
				public void onDismiss(int[] reverseSortedPositions) {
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
        // Both request callbacks check dlg for null before dismissing, so a response arriving
        // after destruction skips the dismiss.
        super.onDestroy();
        if(dlg!=null)
        	dlg.dismiss();
        dlg=null;
    }
	
	@Override
    public void onResume() {
        super.onResume();
    }
	
	@Override
   public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
    }
	
	private ProximityMessagesListener mCallback;
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity=activity;
        try {
            // Attaching to an Activity that does not implement ProximityMessagesListener fails
            // here with a ClassCastException naming that Activity.
            mCallback = (ProximityMessagesListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MessagesListener");
        }
    }
	

	@Override public void onHiddenChanged(boolean hidden) {}
	
	@Override
	public void setMenuVisibility(final boolean visible) {
		   super.setMenuVisibility(visible);
		}
	
	//	*****************************OWN METHODS YOWZA*****************************
	/**
	 * to communicate that refresh should stop animation
	 */
	public void refreshDone(){sw_refresh.setRefreshing(false);}
	/**
	 * Clears the adapter's checks and then notifies the host; adapter stays null until a request
	 * has finished, so this needs one first.
	 */
	public void clearChecked(){adapter.clearChecked();
	mCallback.clearChecked();
	}
	public int getCheckedCount(){
		return adapter.getCheckedCount();
	}

	public void closeOpenedItems(){
		lv_messages.closeOpenedItems();
	}
	
	public void itemSelected(ProximityMessage message, int position){
		mCallback.onItemSelected(message, position);
	}
	
	/**
	 * Shows the loading dialog and then issues the request; the callbacks change views, so they
	 * must arrive on the UI thread, and onCreateView and onAttach must already have run.
	 */
	public void getMessages(GeoInformation geo,float distance){
		showDialog(2, "");
        ProximityRequests.getList(geo, distance, new RequestListener<ArrayList<ProximityMessage>>() {
			@Override
			public void onComplete(CustomResponse<ArrayList<ProximityMessage>> response) {
				ArrayList<ProximityMessage> messages=response.getContent();
				// On success the content is shown unchanged and handed to the host with a null
				// error, and the dialog is dismissed only after the host has been told.
				show(messages);
	  			mCallback.onQueryCompleted(null, messages);
	  			if(dlg!=null)
	  				dlg.dismiss();
			}
			@Override
			public void onError(CustomError error) {
				// On failure the list becomes the empty no-matches view and the dialog is
				// dismissed first; then the host receives the error with a null list, which it
				// must handle, unlike the success path.
				setOMatches();
				if(dlg!=null)
	  				dlg.dismiss();
	  			mCallback.onQueryCompleted(error, null);
			}
        });       
	}
	public void oldMessages(){
		// Re-reports the list the adapter already holds as a successful result, without issuing a
		// new request.
		mCallback.onQueryCompleted(null, adapter.getMessages());
	}
	
	public int getAdapterCount(){
		return adapter.getCount();
	}
	
	public void itemChecked(boolean checked, int position){
		mCallback.itemChecked(checked, position);
	}
	
	public void onMessagesSaved(){
		mCallback.onMessagesSaved();
	}
	
	public void selectAll(){
		adapter.selectAll();
	}
	public void favorites(boolean select){
		adapter.favorites();
	}
	public boolean areItemsChecked(){
		return adapter.areItemsChecked();
	}
	
	//-------------------LIST METHODS-------------------------------------------------
	private void setOMatches() {
		// An empty adapter is installed so that the adapter-backed methods still have an adapter
		// after a failed request.
		adapter = new ProxFragListAdapter(activity, new ArrayList<ProximityMessage>(), dlg,ProximityListFragment.this);
		adapter.notifyDataSetChanged();
		// tv_get_more is the only footer added here, so any footer present is that one and is
		// removed before a new one is built.
		if(lv_messages.getFooterViewsCount() > 0)
			lv_messages.removeFooterView(tv_get_more);
		tv_get_more=newFooter();
		tv_get_more.setText(R.string.dialog_o_matches);
		tv_get_more.setOnClickListener(null);
		// Added before setAdapter because ListView on older Android versions rejects addFooterView
		// once an adapter is set.
		lv_messages.addFooterView(tv_get_more);
		lv_messages.setAdapter(adapter);
	}
	private void show(ArrayList<ProximityMessage> m) {
		adapter = new ProxFragListAdapter(activity, m, dlg,ProximityListFragment.this);
		adapter.notifyDataSetChanged();
		if(lv_messages.getFooterViewsCount() > 0)
			lv_messages.removeFooterView(tv_get_more);
		lv_messages.setAdapter(adapter);
		lv_messages.invalidateViews();
	}
	
	private TextView newFooter() {
		TextView tv_get_more=new TextView(activity);
		tv_get_more.setText(R.string.dialog_get_more);
		tv_get_more.setGravity(Gravity.CENTER);
		tv_get_more.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tv_get_more.setTextColor(Color.DKGRAY);
		return tv_get_more;
	}
	
	//-----------------DIALOG METHODS-------------------------------------------------
	private void showDialog(int dlgtypeCustomMessage, String message) {
		if (dlg == null) {
			dlg = new CustomDialog(activity);
		}
		// Default handling: back dismisses the dialog, and returning true consumes every key event
		// while it shows.
		dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				if (keyCode== KeyEvent.KEYCODE_BACK) {
					dlg.dismiss();
				}
				return true;
			}
		});
		switch (dlgtypeCustomMessage) {
		case 2:
			// Type 2, the loading dialog, replaces the default listener so back also tells the
			// host through backPressed; the pending request is not cancelled.
			dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
					if (keyCode== KeyEvent.KEYCODE_BACK) {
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
	
	//-----------CALLBACKS-------------------------------------------
	public interface ProximityMessagesListener{
		/**
		 * getMessages passes either a null error with the response's list or an error with a null
		 * list, and oldMessages always passes a null error.
		 */
		public void onQueryCompleted(CustomError error, ArrayList<ProximityMessage> msg);
		public void onItemSelected(ProximityMessage message, int position);
		public void itemChecked(boolean checked, int position);
		public void clearChecked();
		public void onMessagesSaved();
		public void onRefreshList();
		public void onBackWasPressed();
	}
	
	/**
	 * Called from the loading dialog's back handler to relay the back press to the host.
	 */
	public void backPressed(){
		mCallback.onBackWasPressed();
	}
}
