/*
 * Builds the slide-out navigation list shown beside the app's main screens. onCreateView inflates
 * the list and a separate header view. onActivityCreated then fills a SampleAdapter with one row
 * per screen, marks the hosting activity's row as selected, loads the user's thumbnail into the
 * header and adds the header as list position 0. onListItemClick maps list positions back to
 * activities and starts the chosen one unless it is already the host. The adapter draws rows and
 * section headings from two layouts, and headings use the bold typeface loaded in
 * onActivityCreated.
 */
package com.privenex.snotify.slideList;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privenex.snotify.ConnectionConfig;
import com.privenex.snotify.CustomApplication;
import com.privenex.snotify.ImageLoader;
import com.privenex.snotify.R;
import com.privenex.snotify.SessionInfo;
import com.privenex.snotify.messages.MessagesGrouped;
import com.privenex.snotify.messages.ShowFavoritesWithFragment2;
import com.privenex.snotify.notifiers.QueryNotifiers;
import com.privenex.snotify.proximity.QueryProximity;
import com.privenex.snotify.users.UserMessagesGrouped;
import com.privenex.snotify.users.UsersList;

public class SampleListFragment extends ListFragment {
	/**
	 * Inflated in onCreateView without a parent and added to the list last in onActivityCreated,
	 * which makes every menu row's list position one more than its adapter index.
	 */
	private RelativeLayout header;
	/**
	 * Loaded from assets in onActivityCreated and read by getView for section headings, while menu
	 * rows load their own copy of the same font.
	 */
	private Typeface tf_bold;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 
		// With a null parent the header is not attached anywhere until onActivityCreated adds it
		// to the ListView.
		header = (RelativeLayout) inflater.inflate(R.layout.view_header, null);
		
		return inflater.inflate(R.layout.fragment_list, null);
		
	}
 
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
 
		super.onActivityCreated(savedInstanceState);
		
		// Every branch below adds the same rows in the same order and differs only in which row is
		// selected. That order must match the positions tested in onListItemClick.
		SampleAdapter adapter = new SampleAdapter(getActivity() );
		
		// The host's exact class picks the branch, so a host matched by none of them, a subclass
		// included, leaves the adapter empty.
		if(getActivity().getClass() == MessagesGrouped.class) {
			
			adapter.add(new SampleItem(getString(R.string.menu_main), R.drawable.ic_nav_newmsgs, true));
			
			adapter.add(new SampleItem(getString(R.string.menu_fav), R.drawable.ic_nav_favorite, false));
			
			adapter.add(new SampleItem(getString(R.string.menu_squeries), R.drawable.ic_nav_querysmart, false));
			
			adapter.add(new SampleItem(getString(R.string.menu_prox), R.drawable.ic_nav_proximity, false));
			
			// The notifier section, a heading plus the users and sent rows, is added only for
			// sessions where SessionInfo.isNotifier is true.
			if(SessionInfo.isNotifier()) {
					
				adapter.add(new SectionItem(getString(R.string.menu_section_notifier)));
				
				adapter.add(new SampleItem(getString(R.string.menu_users), R.drawable.ic_menu_mymessages, false));
				
				adapter.add(new SampleItem(getString(R.string.menu_sent), R.drawable.ic_nav_newmsgs, false));
		
			}
			
		} else if(getActivity().getClass() == ShowFavoritesWithFragment2.class ) {
			
			adapter.add(new SampleItem(getString(R.string.menu_main), R.drawable.ic_nav_newmsgs, false));
			
			adapter.add(new SampleItem(getString(R.string.menu_fav), R.drawable.ic_nav_favorite, true));
			
			adapter.add(new SampleItem(getString(R.string.menu_squeries), R.drawable.ic_nav_querysmart, false));
			
			adapter.add(new SampleItem(getString(R.string.menu_prox), R.drawable.ic_nav_proximity, false));
			
			if(SessionInfo.isNotifier()) {
					
				adapter.add(new SectionItem(getString(R.string.menu_section_notifier)));
				
				adapter.add(new SampleItem(getString(R.string.menu_users), R.drawable.ic_menu_mymessages, false));
				
				adapter.add(new SampleItem(getString(R.string.menu_sent), R.drawable.ic_nav_newmsgs, false));
			}
			
		} else if(getActivity().getClass() == QueryNotifiers.class ) {
			
			adapter.add(new SampleItem(getString(R.string.menu_main), R.drawable.ic_nav_newmsgs, false));
			
			adapter.add(new SampleItem(getString(R.string.menu_fav), R.drawable.ic_nav_favorite, false));
			
			adapter.add(new SampleItem(getString(R.string.menu_squeries), R.drawable.ic_nav_querysmart, true));
			
			adapter.add(new SampleItem(getString(R.string.menu_prox), R.drawable.ic_nav_proximity, false));
			
			if(SessionInfo.isNotifier()) {
					
				adapter.add(new SectionItem(getString(R.string.menu_section_notifier)));
				
				adapter.add(new SampleItem(getString(R.string.menu_users), R.drawable.ic_menu_mymessages, false));
				
				adapter.add(new SampleItem(getString(R.string.menu_sent), R.drawable.ic_nav_newmsgs, false));
		
			}
			
		} else if(getActivity().getClass() == QueryProximity.class ) {
			
			adapter.add(new SampleItem(getString(R.string.menu_main), R.drawable.ic_nav_newmsgs, false));
			
			adapter.add(new SampleItem(getString(R.string.menu_fav), R.drawable.ic_nav_favorite, false));
			
			adapter.add(new SampleItem(getString(R.string.menu_squeries), R.drawable.ic_nav_querysmart, false));
			
			adapter.add(new SampleItem(getString(R.string.menu_prox), R.drawable.ic_nav_proximity, true));
			
			if(SessionInfo.isNotifier()) {
					
				adapter.add(new SectionItem(getString(R.string.menu_section_notifier)));
				
				adapter.add(new SampleItem(getString(R.string.menu_users), R.drawable.ic_menu_mymessages, false));
				
				adapter.add(new SampleItem(getString(R.string.menu_sent), R.drawable.ic_nav_newmsgs, false));
		
			}
			
		} else if(getActivity().getClass() == UsersList.class ) {
			
			adapter.add(new SampleItem(getString(R.string.menu_main), R.drawable.ic_nav_newmsgs, false));
			
			adapter.add(new SampleItem(getString(R.string.menu_fav), R.drawable.ic_nav_favorite, false));
			
			adapter.add(new SampleItem(getString(R.string.menu_squeries), R.drawable.ic_nav_querysmart, false));
			
			adapter.add(new SampleItem(getString(R.string.menu_prox), R.drawable.ic_nav_proximity, false));
			
			// On the users and user-messages screens the notifier section is added without
			// checking SessionInfo.
			adapter.add(new SectionItem(getString(R.string.menu_section_notifier)));
			
			adapter.add(new SampleItem(getString(R.string.menu_users), R.drawable.ic_menu_mymessages, true));
			
			adapter.add(new SampleItem(getString(R.string.menu_sent), R.drawable.ic_nav_newmsgs, false));
			
		} else if(getActivity().getClass() == UserMessagesGrouped.class ) {
			
			adapter.add(new SampleItem(getString(R.string.menu_main), R.drawable.ic_nav_newmsgs, false));
			
			adapter.add(new SampleItem(getString(R.string.menu_fav), R.drawable.ic_nav_favorite, false));
			
			adapter.add(new SampleItem(getString(R.string.menu_squeries), R.drawable.ic_nav_querysmart, false));
			
			adapter.add(new SampleItem(getString(R.string.menu_prox), R.drawable.ic_nav_proximity, false));
			
			adapter.add(new SectionItem(getString(R.string.menu_section_notifier)));
			
			adapter.add(new SampleItem(getString(R.string.menu_users), R.drawable.ic_menu_mymessages, false));
			
			adapter.add(new SampleItem(getString(R.string.menu_sent), R.drawable.ic_nav_newmsgs, true));
						
		}
		
		setListAdapter(adapter);
		
		ImageView logo = (ImageView)header.findViewById(R.id.image_view_person_on_list);
    	
    	tf_bold = Typeface.createFromAsset(getActivity().getAssets(),"ProximaNova-Bold.otf");    	
    	
    	ProgressBar progressBar = (ProgressBar)header.findViewById( R.id.menu_progressBar);
    	
    	ImageLoader imageLoader = new ImageLoader(getActivity(), R.drawable.templatehead_person); 	
    	
    	// The thumbnail URL is the environment base followed by "user/photo" with the session's
    	// mobile, prefix and hash code as query values. The int 1 is appended as the text "1",
    	// giving a final "&thumbnail=1".
    	String urlPic = ConnectionConfig.getEnvironment() + "user/photo?mobile=" + 
    					SessionInfo.getMobile() +
    					"&prefix=" + SessionInfo.getPrefix() + "&code=" +
    					SessionInfo.getHashCode() +
    					"&thumbnail=" + 1;
    	
    	// The photo goes into the header's logo view, with the header's progress bar passed along
    	// to the loader.
    	imageLoader.DisplayImage(urlPic, logo, progressBar);
    	
    	// The header becomes list position 0, which shifts the menu rows to positions 1 onward.
    	getListView().addHeaderView(header);
    	
	}
 
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
 
		// Position 0 is the header; ignore it unless it is already the selected row
		if(!((position==0) && (l.getSelectedItemPosition() != 0))) {
				   
			// Positions follow the build order plus the header: 1 menu_main, 2 menu_fav, 3
			// menu_squeries, 4 menu_prox, 5 the section heading, 6 menu_users, 7 menu_sent. A
			// branch is skipped when its screen is already the host, so tapping the current row,
			// or the heading at 5, starts nothing.
			if(position == 1 && getActivity().getClass() != MessagesGrouped.class) {	
				
				Intent intent = new Intent(getActivity(), MessagesGrouped.class);
				// Each screen is started for a result under its own request code, so a returning
				// result can be told apart by screen.
				startActivityForResult(intent, CustomApplication.MSG_GROUPED_SCREEN_REQCODE);
			
			} else if(position == 2 && getActivity().getClass() != ShowFavoritesWithFragment2.class) {	
				
				Intent intent = new Intent(getActivity(), ShowFavoritesWithFragment2.class);
				startActivityForResult(intent, CustomApplication.MSG_FAVORITE_SCREEN_REQCODE);
			
			} else if(position == 3 && getActivity().getClass() != QueryNotifiers.class) {	
				
				Intent intent = new Intent(getActivity(), QueryNotifiers.class);
				startActivityForResult(intent, CustomApplication.REQCODE_QUERY_NOTIFIERS);
			
			} else if(position == 4 && getActivity().getClass() != QueryProximity.class) {	
				
				Intent intent = new Intent(getActivity(), QueryProximity.class);
				startActivityForResult(intent, CustomApplication.REQCODE_QUERY_PROXIMITY);
			
			} else if(position == 6 && getActivity().getClass() != UsersList.class) {
				
				Intent intent = new Intent(getActivity(), UsersList.class);
				startActivityForResult(intent, CustomApplication.USERS_LIST_SCREEN_REQCODE);
			
			} else if(position == 7 && getActivity().getClass() != UserMessagesGrouped.class) {
				
				Intent intent = new Intent(getActivity(), UserMessagesGrouped.class);
				startActivityForResult(intent, CustomApplication.USERS_MESSAGES_GROUPED_SCREEN_REQCODE);
			
			}
		
		}
		
		// This runs for every click, header and heading included, and moves the list to the tapped
		// position.
		l.setSelection(position);
		
	}
	
	/**
	 * Common base of adapter items. Its section flag decides which layout getView inflates and
	 * which view type getItemViewType reports.
	 */
	private class GeneralItem {
		
		boolean section;

		public GeneralItem(boolean section) {
			this.section = section;
		}
		
		public boolean isSection() {
			return section;
		}
		
	}
	
	/**
	 * A navigation row: a label, an icon resource, and whether the row stands for the host screen.
	 */
	private class SampleItem extends GeneralItem{
		
		public String tag;
		public int iconRes;
		/**
		 * Each branch in onActivityCreated sets this true for exactly one row, the host's, and
		 * getView paints that row highlighted.
		 */
		public boolean selected;
		
		public SampleItem(String tag, int iconRes, boolean selected) {
			
			super(false);
			
			this.tag    	= tag;
			this.iconRes    = iconRes;
			this.selected 	= selected;
			
		}
		
	}

	/**
	 * Created with resource id 0, because getView inflates its own layouts, and filled through add
	 * in onActivityCreated.
	 */
	public class SampleAdapter extends ArrayAdapter<GeneralItem> {

		Context context;
		
		public SampleAdapter(Context context) {
			
			super(context, 0);
			
			this.context = context;
			
		}
 
		/**
		 * A null convertView is inflated as a row or a section header, depending on the item. A
		 * non-null one, of the item's own kind (see getItemViewType), is reused.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// The item's section flag decides below whether it is cast to SampleItem or
			// SectionItem.
			GeneralItem item = getItem(position);
			
			if(!item.isSection()) {
				
				if (convertView == null) {
					
					convertView = LayoutInflater.from(getContext()).
									inflate(R.layout.row, null);
					// The title's own colours, for when the view is recycled for an unselected row
					convertView.setTag(((TextView) convertView.findViewById(R.id.row_title)).getTextColors());
				}
			 
				ImageView icon = (ImageView) convertView.findViewById(R.id.row_icon);
				
				icon.setImageResource(((SampleItem) getItem(position)).iconRes);
				
				TextView title = (TextView) convertView.findViewById(R.id.row_title);
				
				title.setText(((SampleItem) getItem(position)).tag);
				
				Typeface tf_bold = Typeface.createFromAsset(getActivity().getAssets(),"ProximaNova-Bold.otf");
				
				title.setTypeface(tf_bold);
				
				// Only the selected row gets the pressed background and white text. Other rows get
				// the row's own ones back, as their view may have shown the selected row.
				if(((SampleItem) getItem(position)).selected==true) {
					
					convertView.setBackgroundColor(getContext().getResources().getColor(R.color.pressed_background));
					title.setTextColor(Color.WHITE);
				
				} else {
					
					// Resource 0 clears the pressed background that a selected row may have left
					// on this recycled view.
					convertView.setBackgroundResource(0);
					title.setTextColor((ColorStateList) convertView.getTag());
				
				}
				
			} else {
			
				if (convertView == null) {
				
					convertView = LayoutInflater.from(getContext()).
									inflate(R.layout.list_header, null);
			
				}
				
				// Section headings use the fragment's tf_bold field, which onActivityCreated
				// loads, rather than loading the font here.
				TextView title = (TextView) convertView.findViewById(R.id.list_header_title);
				
				title.setTypeface(tf_bold);
				
				title.setText(((SectionItem)item).title);
			
			}
		 
			return convertView;
			
		}
		
		// Rows and section headers are two layouts, so the list recycles each only for its own kind.
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			// Section items map to type 1 and rows to type 0, which stays within the count of 2
			// above.
			return getItem(position).isSection() ? 1 : 0;
		}
		 
	}
	
	/**
	 * A heading row in the menu. At list position 5 it matches no branch in onListItemClick, so
	 * tapping it opens no screen.
	 */
	private class SectionItem extends GeneralItem{
		
		public String title;
		
		public SectionItem(String title) {
			
			super(true);
			this.title = title;
			
		}
		
	}

}
