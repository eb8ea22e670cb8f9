/*
 * Shows a paginated, name-sorted list of users under a search header, and hands refresh, search,
 * clear-search, back and query results to the host activity through UsersListener. getUsers
 * fetches pages of 20. A full page adds a footer whose click loads the next page after the last
 * user's id, and the fromLoadMore flag tells the completion handler to append rather than rebuild
 * the adapter. Tapping a row opens SendUserMessage with the user's id, phone, a display name and
 * one flag for each reachable channel. A single loading dialog is created lazily, reused, and
 * dismissed on success or error.
 */
package com.privenex.snotify.users;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.CustomError;
import com.privenex.snotify.CustomResponse;
import com.privenex.snotify.R;
import com.privenex.snotify.RequestListener;
import com.privenex.snotify.Utils;
import com.privenex.snotify.customElements.ClearableEditText;
import com.privenex.snotify.customObjects.PaginationParams;
import com.privenex.snotify.customObjects.User;
import com.privenex.snotify.server_requests.UserRequests;

import java.util.ArrayList;

public class UsersListFragment extends Fragment {
	
	private Activity activity;
	private UsersListener mCallback;
	private UsersListAdapter adapter;
	private SwipeRefreshLayout sw_refresh;
	private ClearableEditText et_search;
	private ImageButton btn_search;
	/**
	 * Set true only by a footer click just before getUsers, so the next completed page is appended
	 * to the adapter instead of replacing it; cleared after every completion or error.
	 */
	private boolean fromLoadMore = false;
	private TextView tv_get_more;
	/**
	 * True once a non-empty search has been submitted, so clearing the text calls cleanSearch only
	 * once per search; refreshDone also resets it.
	 */
	private boolean searching;
	/**
	 * Created on first use by showDialog and then reused; each new adapter also receives it.
	 */
	private CustomDialog dlg;
	public ListView lv_users;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.fragment_users_list, container, false);		
	    
	    sw_refresh= (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
		sw_refresh.setColorScheme(R.color.RefreshColor5, R.color.RefreshColor2, R.color.RefreshColor3, R.color.RefreshColor4);
		sw_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
		    @Override
		    public void onRefresh() {
		    	sw_refresh.setRefreshing(true);
		    	// The host reloads the list; the spinner keeps turning until refreshDone is
		    	// called.
		    	mCallback.onRefreshList();
		    }
		});
	    
	    lv_users = (ListView) view.findViewById(R.id.list_view_users);
	    lv_users.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
	    // Returns true after forwarding the event to the ListView itself, so every touch is
	    // consumed here while the parent's interception is toggled.
	    lv_users.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				int action = event.getAction();
				switch (action) 
	    	    {
	    	        case MotionEvent.ACTION_DOWN:
	    	            // Disallow ScrollView to intercept touch events.
	    	            view.getParent().requestDisallowInterceptTouchEvent(true);
	    	            break;

	    	        case MotionEvent.ACTION_UP:
	    	            // Allow ScrollView to intercept touch events.
	    	            view.getParent().requestDisallowInterceptTouchEvent(false);
	    	            break;
	    	    }

				// Handle ListView touch events.
	    	    view.onTouchEvent(event);
	    	    return true;
			}
		});
	    lv_users.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	          @Override
	          public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
	        	  Intent intent = new Intent(activity, SendUserMessage.class);        	
	        	  User aux = adapter.getItem(position-1); //We discount the searchbox
		          intent.putExtra("userId", aux.getId());
		          intent.putExtra("userPhone", aux.getMobile());
		          String name;
		          // Picks the display name: name plus surname, else whichever of the two is set,
		          // else mail, else mobile. For example, name "Ana" with an empty surname gives
		          // "Ana"; empty name, surname and mail give the mobile.
		          if(!Utils.isValidString(aux.getName()) && !Utils.isValidString(aux.getSurname())) {
		        	  if(Utils.isValidString(aux.getMail())){
		        		  name = aux.getMail();
		        	  } else {
		        		  name = aux.getMobile();
		        	  }
		          } else {
		        	  if(Utils.isValidString(aux.getName())) {
		        		  name = aux.getName();
		        		  if(Utils.isValidString(aux.getSurname())){
		        			  name = name + " "+ aux.getSurname();
		        		  }
		        	  } else {
		        		  name = aux.getSurname();	        		  
		        	  }
		          }
		          intent.putExtra("userName", name);
		          
		        //Flag each channel the user can be reached through
		          if(adapter.getItem(position-1).getMobile() != null) {
		        	  intent.putExtra("sms", true);
		          }
		          if(adapter.getItem(position-1).isEmailActive()) {
		        	  intent.putExtra("email", true);
		          }
		          if(adapter.getItem(position-1).isActive()) {
			    	  intent.putExtra("push", true);
			      }
		          activity.startActivity(intent);
	          }
	        });
	    View search_view = inflater.inflate(R.layout.head_search_users, null);
	    et_search = (ClearableEditText) search_view.findViewById(R.id.edittext_search_user);
	    btn_search = (ImageButton) search_view.findViewById(R.id.button_search_user);
	    // Added as a non-selectable header, so it shifts every row position by one.
	    lv_users.addHeaderView(search_view, null, false);
	    btn_search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Blank text is ignored, and searching stays as it was.
				if(Utils.isValidString(et_search.getText().toString())){
					searching = true;
					mCallback.onSearch(et_search.getText().toString());
				}
			}
		});
	    et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        @Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            if(actionId == EditorInfo.IME_ACTION_SEARCH) {
	            	if(Utils.isValidString(et_search.getText().toString())){
	            		searching = true;
	        			mCallback.onSearch(et_search.getText().toString());
	            	}
	            }
	            // Returning false leaves the editor's own handling of the action in place.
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
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	
	}
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    // Kept for intents, dialogs, adapters and footers. The cast below fails fast if the host
	    // does not implement UsersListener.
	    this.activity  =activity;
	    try {
        	mCallback = (UsersListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString() + " must implement UsersListener");
	    }
	}
		
	@Override
	public void onHiddenChanged(boolean hidden) {
		if(!hidden){
			// Redraws the rows when the fragment becomes visible again.
			lv_users.invalidateViews();
		}
	}

	@Override 
	public void setMenuVisibility(final boolean visible) {
		super.setMenuVisibility(visible);
	}
	//When the list has been refreshed intentionally 
	public void refreshDone() {
		sw_refresh.setRefreshing(false);
		searching = false;
		// Emptying the box leaves no filter shown once the unfiltered list is back.
		et_search.setText("");
		et_search.setClearIconVisible(false);
	}
	
	//Loads a page of users after last_shown, matching the given filter
	public void getUsers(final String last_shown, final String filter) {
		// Type 2 is the loading dialog, whose back key also notifies the listener.
		showDialog(2, "");
		// Pages hold 20 users ordered by name ascending; a null last_shown asks for the first
		// page.
		final PaginationParams pag_params = new PaginationParams(PaginationParams.OrderField.NAME, PaginationParams.OrderType.ASC, 20, last_shown);
		UserRequests.listByNotifier(filter, pag_params, new RequestListener<ArrayList<User>>() {
			private ArrayList<User> users;
			@Override
			public void onComplete(CustomResponse<ArrayList<User>> response) {
				users = response.getContent();
				// Any old footer is removed first, so at most one footer exists after each page.
				if(lv_users.getFooterViewsCount()>0){
					lv_users.removeFooterView(tv_get_more);
				}
				// A full page means more users may follow. For example, 20 results add a footer
				// that resumes after the id of result 20, while 7 results add none.
				if(users.size() == pag_params.getRows()){
					addFooter(users.get(users.size()-1).getId(), filter);
				} else if(users.isEmpty() && last_shown == null ){
					setOMatches();
				} 
				// A fresh query replaces the adapter with this page; a load-more page is appended
				// and the flag is reset.
				if(!fromLoadMore){
					adapter = new UsersListAdapter(activity, users, dlg);
					lv_users.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				} else {
					if(!users.isEmpty()){
						adapter.addElements(users);
					}
					fromLoadMore = false;
				}
				//notify list is displayed
				mCallback.onQueryCompleted(null, users);
				if(dlg != null){
					dlg.dismiss();
				}
			}
			
			@Override
			public void onError(CustomError error) {
				if(dlg != null){
					dlg.dismiss();
				}
				// A failed page is not appended, so the next query starts fresh.
				fromLoadMore = false;
				mCallback.onQueryCompleted(error, null);
			}
		});
	}
	
	/**
	 * Captures lastServed and filter so the next page continues the same query.
	 */
	private void addFooter(final String lastServed, final String filter){
		tv_get_more = newFooter();
		lv_users.addFooterView(tv_get_more);
		tv_get_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				fromLoadMore = true;
				getUsers(lastServed, filter);
			}
		});
	}
	
	/**
	 * Swaps in an empty adapter and a footer showing the no-match text, with its click listener
	 * removed so it does nothing when tapped.
	 */
	private void setOMatches(){
		adapter = new UsersListAdapter(activity, new ArrayList<User>(), dlg);
		adapter.notifyDataSetChanged();
		if(lv_users.getFooterViewsCount()>0){
			lv_users.removeFooterView(tv_get_more);
		}
		tv_get_more = newFooter();
		tv_get_more.setText(R.string.no_coincidences);
		tv_get_more.setOnClickListener(null);
		lv_users.addFooterView(tv_get_more);
		lv_users.setAdapter(adapter);
	}
	
	
	/**
	 * Builds a centred, 16sp, dark grey footer with the "more" text; callers attach the click
	 * behaviour.
	 */
	private TextView newFooter(){
		TextView aux_get_more = new TextView(activity);
		aux_get_more.setText(R.string.more_messages);
		aux_get_more.setGravity(Gravity.CENTER);
		aux_get_more.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
		aux_get_more.setTextColor(Color.DKGRAY);
		return aux_get_more;
	}

	private void showDialog(int dlgtypeCustomMessage, String message) {
		if(dlg == null){
			dlg = new CustomDialog(activity);
		}
		// Default back handling only dismisses; returning true consumes every key, so no other key
		// closes the dialog.
		dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
	
			@Override
	        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	            if (keyCode == KeyEvent.KEYCODE_BACK) {
	            	dlg.dismiss();
	            }
	            return true;
	        }
	    });
		switch(dlgtypeCustomMessage) {
		case 2:
			//Loading dialog: back also notifies the listener
			dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
				
				@Override
		        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		            if (keyCode == KeyEvent.KEYCODE_BACK) {
		            	mCallback.onBackWasPressed();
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

	/**
	 * Must be implemented by the host activity. onQueryCompleted gets either an error with a null
	 * list, or a null error with the page just loaded.
	 */
	public interface UsersListener {
		void onRefreshList();
		void onSearch(String search);
		void cleanSearch();
		void onBackWasPressed();
		void onQueryCompleted(CustomError error, ArrayList<User> users);
	}
}
