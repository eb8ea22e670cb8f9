/*
 * Loads the proximity messages stored in the local database on a background AsyncTask and lists
 * them in a SwipeListView whose rows can be swiped right to reveal a back view. A modal
 * CustomDialog covers the load and is dismissed when the result arrives. Selection, check, delete,
 * refresh and back events are forwarded to the hosting Activity through
 * ProximityFavMessagesListener, which the host must implement. The adapter field is set only when
 * a load finishes, so the adapter-backed public methods need one load to have completed first.
 */
package com.privenex.snotify.proximity;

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
import android.widget.TextView;

import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.CustomError;
import com.privenex.snotify.R;
import com.privenex.snotify.customObjects.GeoInformation;
import com.privenex.snotify.customObjects.ProximityMessage;
import com.privenex.snotify.db.DBAdapter;
import com.privenex.snotify.swipe.BaseSwipeListViewListener;
import com.privenex.snotify.swipe.SwipeListView;

import java.util.ArrayList;

public class ProximityFavListFragment extends Fragment{
	private Activity activity;
	private TextView tv_get_more;
	private ProxFavFragListAdapter adapter;
	/**
	 * Created lazily by showDialog and reused for every load; onDestroy nulls it, and the null
	 * checks before each dismiss rely on that.
	 */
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
		// Pull-to-refresh only starts the spinner and asks the host to reload; nothing here stops
		// it until the host calls refreshDone.
		sw_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
	            @Override
	            public void onRefresh() {
	            	sw_refresh.setRefreshing(true);
	            	mCallback.onFavRefreshList();
	            }
	    });
		
		lv_messages = (SwipeListView)view.findViewById(R.id.sw_list);
		// The swipe mode and right action differ from ProximityListFragment, which uses
		// SWIPE_MODE_NONE and SWIPE_ACTION_NONE.
		lv_messages.setSwipeMode(SwipeListView.SWIPE_MODE_RIGHT); // Set swipe mode
		lv_messages.setSwipeActionRight(SwipeListView.SWIPE_ACTION_REVEAL); // Set right behavior
		 lv_messages.setOffsetRight(150f); // Right side offset
		 lv_messages.setOffsetLeft(150f); // Left side offset
		 lv_messages.setAnimationTime(50); // Animation time
     
		 lv_messages.setSwipeOpenOnLongPress(false); // enable or disable SwipeOpenOnLongPress
		 // FOCUS_AFTER_DESCENDANTS lets focusable views inside a row take focus first, and the
		 // list takes focus only when none of them wants it.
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
					// Tapping a row's revealed back view animates that row closed again.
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
        super.onDestroy();
        // Dismissing and nulling the dialog means a load task that finishes after destruction
        // finds dlg null and skips the dismiss.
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
		super.onCreate(savedInstanceState);
    }
	
	private ProximityFavMessagesListener mCallback;
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity=activity;
        try {
            // The host Activity is cast to the callback interface here, so attaching to an
            // Activity that does not implement ProximityFavMessagesListener fails with a
            // ClassCastException naming that Activity.
            mCallback = (ProximityFavMessagesListener) activity;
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
	 * Clears the adapter's checks first and then tells the host, so both sides agree no item is
	 * checked; needs a finished load, since adapter is null until then.
	 */
	public void clearChecked(){adapter.clearChecked();
	mCallback.favClearChecked();
	}
	public int getCheckedCount(){
		return adapter.getCheckedCount();
	}

	public void closeOpenedItems(){
		lv_messages.closeOpenedItems();
	}
	
	/**
	 * Like itemChecked and onMessageDeleted, this only relays the event to the host Activity with
	 * the same arguments.
	 */
	public void itemSelected(ProximityMessage message, int position){
		mCallback.onFavItemSelected(message, position);
	}
	
	/**
	 * Shows the loading dialog and starts a new load task on each call; onAttach and onCreateView
	 * must have run, because the task uses activity and lv_messages.
	 */
	public void getMessages(GeoInformation geo){
		showDialog(2, "");
        new getMessages().execute();
		}
	
	public int getAdapterCount(){
		return adapter.getCount();
	}
	
	public void itemChecked(boolean checked, int position){
		mCallback.favItemChecked(checked, position);
	}
	
	public void onMessageDeleted(String id){
		mCallback.onFavMessageDeleted(id);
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
	
	//-------------------LIST METHODS-------------------------------------------------
	private void setOMatches() {
		// An empty adapter is still installed so that the adapter-backed methods have an adapter
		// after a load that found nothing.
		adapter = new ProxFavFragListAdapter(activity, new ArrayList<ProximityMessage>(), dlg,ProximityFavListFragment.this);
		adapter.notifyDataSetChanged();
		// tv_get_more is the only footer this class adds, so any footer present is that one and is
		// removed before a fresh one replaces it.
		if(lv_messages.getFooterViewsCount() > 0)
			lv_messages.removeFooterView(tv_get_more);
		tv_get_more=newFooter();
		tv_get_more.setText(R.string.dialog_o_matches);
		tv_get_more.setOnClickListener(null);
		// The footer is added before setAdapter because ListView on older Android versions rejects
		// addFooterView once an adapter has been set.
		lv_messages.addFooterView(tv_get_more);
		lv_messages.setAdapter(adapter);
	}
	private void show(ArrayList<ProximityMessage> m) {
		adapter = new ProxFavFragListAdapter(activity, m, dlg,ProximityFavListFragment.this);
		adapter.notifyDataSetChanged();
		// Removing the footer drops a no-matches line left by an earlier empty load, so real
		// results are never followed by it.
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
	public void oldMessages(){
		// Hands the list the adapter already holds back to the host as a successful result,
		// without reading the database again.
		mCallback.onFavQueryCompleted(null, adapter.getMessages());
	}
	
	//-----------------DIALOG METHODS-------------------------------------------------
	private void showDialog(int dlgtypeCustomMessage, String message) {
		if (dlg == null) {
			dlg = new CustomDialog(activity);
		}
		// Default handling: back dismisses the dialog, and every key returns true, so all key
		// events are consumed while it shows.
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
			// For type 2, the loading dialog, this listener replaces the default one so back also
			// notifies the host through backPressed before dismissing; the load task is not
			// cancelled.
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
	
	//-----------THREADS---------------------------------------------------------------
	private class getMessages extends AsyncTask<Void, Integer, ArrayList<ProximityMessage>> {
        public getMessages() {

        }
        @Override
        protected ArrayList<ProximityMessage> doInBackground(Void... arg0) {
			// Runs off the UI thread; the database is opened and closed within this one call.
			DBAdapter db=new DBAdapter(activity);
			db.open();
			ArrayList<ProximityMessage> msg=db.getProximityMessages();
			db.close();
			// An empty result becomes null so onPostExecute picks the no-matches branch: 0 rows
			// gives null, while 3 rows are returned as they are.
			if(msg.isEmpty())msg=null;
			return msg;
        }

        @Override
        protected void onProgressUpdate(Integer... percent) {
        }

        @Override
        protected void onPreExecute() {
        	// getMessages has already created dlg, so this second call reuses the same dialog
        	// instead of making another.
        	showDialog(2, "");
        }

        @Override
        protected void onPostExecute(ArrayList<ProximityMessage> msg) {
        	// With rows, the list is shown and the same list goes to the host; with null, the
        	// no-matches footer is shown and the host still gets an empty list, never null. The
        	// error is null in both cases.
        	if(msg!=null){
        		show(msg);
        		mCallback.onFavQueryCompleted(null, msg);
        	}else{
    			setOMatches();
    			mCallback.onFavQueryCompleted(null, new ArrayList<ProximityMessage>());
            }
            if(dlg!=null)
         	   dlg.dismiss();
        }

        @Override
        protected void onCancelled() {
        }
	}
	//-----------CALLBACKS-------------------------------------------
	public interface ProximityFavMessagesListener{
		/**
		 * This fragment always passes null as the error, since the database load reports no
		 * CustomError.
		 */
		public void onFavQueryCompleted(CustomError error, ArrayList<ProximityMessage> msg);
		public void onFavItemSelected(ProximityMessage message, int position);
		public void favItemChecked(boolean checked, int position);
		public void favClearChecked();
		public void onFavMessageDeleted(String id);
		public void onFavRefreshList();
		public void onFavBackWasPressed();
	}
	
	/**
	 * Called from the loading dialog's back handler to relay the back press to the host.
	 */
	public void backPressed(){
		mCallback.onFavBackWasPressed();
	}
}
