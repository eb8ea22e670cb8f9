/*
 * Shows notifier lists in three tabs: the user's subscriptions, nearby notifiers with a map, and
 * all notifiers. A side sliding menu and an action-bar menu give search, settings, help, terms and
 * QR scanning. Each tab downloads its list the first time it is shown. Results come back through
 * onQueryCompleted, and the static first and searching flags decide whether to reload, restore a
 * filtered view or show the plain list. Subscription changes from the detail screen or a scanned
 * code are pushed to the other list fragments through the static subscribe method. Location
 * broadcasts, received only between onResume and onPause, mark the nearby tab for reload.
 */
package com.privenex.snotify.notifiers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.privenex.snotify.CustomApplication;
import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.CustomError;
import com.privenex.snotify.CustomLocationListener;
import com.privenex.snotify.CustomResponse;
import com.privenex.snotify.Logger;
import com.privenex.snotify.R;
import com.privenex.snotify.RequestListener;
import com.privenex.snotify.SearchDialog;
import com.privenex.snotify.SessionInfo;
import com.privenex.snotify.Utils;
import com.privenex.snotify.customObjects.Category;
import com.privenex.snotify.customObjects.GeoInformation;
import com.privenex.snotify.customObjects.Notifier;
import com.privenex.snotify.customObjects.Subscription;
import com.privenex.snotify.login.LoginActivity;
import com.privenex.snotify.server_requests.NotifiersRequests;
import com.privenex.snotify.server_requests.NotifiersRequests.NotifiersType;
import com.privenex.snotify.server_requests.NotifiersRequests.SearchFields;
import com.privenex.snotify.settings.ChangeSettings;
import com.privenex.snotify.terms.DisplayGuide;
import com.privenex.snotify.terms.DisplayTerms;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.actionbar.ActionBarSlideIcon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The three list fragments report back through the AllNotifiersListener methods: onQueryCompleted
 * when a query ends, onRefreshList on pull-to-refresh, and onBackWasPressed.
 */
public class QueryNotifiers extends ActionBarActivity implements 
														AllNotifiersListFragment.AllNotifiersListener
{
    /**
     * Side drawer built in onCreate; the home button toggles it and onPause closes it if it is
     * open.
     */
    private SlidingMenu menu;
    
    private FragmentManager fm;
    
    /**
     * Null until setUpMapIfNeeded gets a map from the map fragment; addMarks does nothing while it
     * is null.
     */
    private GoogleMap mMap;

    //Dialogs
    private SearchDialog sdlg;
    private CustomDialog dlg;
    
    /**
     * A true flag means that tab has had no successful load since it was reset, so selecting it
     * downloads again. They are static so that the static subscribe method can set mine_first.
     */
    private static boolean mine_first, nearby_first, all_first;
    /**
     * searching tells whether the visible tab shows filtered results, with the revert icon on the
     * search item. The per-tab flags keep that state while a tab is hidden. refreshing marks a
     * pull-to-refresh that onQueryCompleted must finish.
     */
    private boolean searching=false,all_searching=false,
    		mine_searching=false,nearby_searching=false,
    		refreshing=false;
    /**
     * Radio button id of the visible tab. It is static because the static subscribe method reads
     * it.
     */
    private static int checked_tab;
    
    private String name,postal_code;
    
    private Typeface tf_reg;
    private Typeface tf_black;
    
    private ImageView tab_bar;
    private RadioButton btn_mine,btn_nearby,btn_all;
    
    /**
     * Layout params of the map container, saved before the map is expanded to full screen and
     * restored by the return button.
     */
    private ViewGroup.LayoutParams lay_params;
    private FrameLayout fl_map;
    
    private Activity activity;
    private Context ctx;
    /**
     * Static so that subscribe can reach them without an instance; each onCreate reassigns them
     * from the layout.
     */
    private static AllNotifiersListFragment allNotFrag,nearbyNotFrag,mineNotFrag;
    private SupportMapFragment mapFrag;
    
    /**
     * Last known position. It is refreshed from GeoInformation on nearby loads and from location
     * broadcasts, and it centres the map and places the own-location marker.
     */
    double latitude;
	double longitude;
	
	private Menu action_menu;
		
	@SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.query_notifiers);
        
        ctx=this;
    	activity=this;
    	
    	Utils.addTitle(this);
    	
    	// launchLogin finishes this activity, but the rest of this method still runs during this
    	// call.
    	if (getIntent().hasExtra("launchLogin"))
    		launchLogin();
        
        tf_reg = Typeface.createFromAsset(activity.getAssets(), "ProximaNova-Regular.otf");
	    tf_black = Typeface.createFromAsset(activity.getAssets(), "ProximaNova-Black.otf");
	    
        GeoInformation geo = GeoInformation.getMyLocation(ctx);
        
    	latitude=geo.getLat();
    	longitude=geo.getLng();
        
    	// All three tabs start stale, so each one downloads on its first selection. As the flags
    	// are static, this also clears values left by an earlier instance.
    	nearby_first=true;
       	mine_first=true;
       	all_first=true;
       	
       	// The mine tab starts selected, which matches the fragment visibility and the bold
       	// btn_mine font set below.
       	checked_tab=R.id.rb_mine;
       	
       	allNotFrag= (AllNotifiersListFragment) getSupportFragmentManager().
						       			findFragmentById(R.id.frag_allnotifiers_all);
       	nearbyNotFrag = (AllNotifiersListFragment) getSupportFragmentManager().
		       			findFragmentById(R.id.frag_allnotifiers_nearby);
       	mineNotFrag = (AllNotifiersListFragment) getSupportFragmentManager().
		       			findFragmentById(R.id.frag_allnotifiers_mine);
       	mapFrag = (SupportMapFragment) getSupportFragmentManager().
	       			findFragmentById(R.id.map);
       	
       	fm= getSupportFragmentManager();
       	
       	tab_bar=(ImageView)findViewById(R.id.iv_allnotifiers_tab_bar);
       	tab_bar.setImageDrawable(ctx.getResources().getDrawable(R.drawable.tab_bar_4_3));
       	
       	btn_all=(RadioButton) findViewById(R.id.rb_all);
       	btn_all.setTypeface(tf_reg);
       	// Each tab listener follows the same pattern. changeSelection first stores the old tab's
       	// search state and swaps the fragments. Then one of three things happens: a never-loaded
       	// tab downloads with the plain icon, a tab left in search mode gets the revert icon back,
       	// and any other tab shows the plain icon. action_menu must already exist, so this relies
       	// on onCreateOptionsMenu having run.
       	btn_all.setOnClickListener(new OnClickListener()
       	{
			@Override
			public void onClick(View v) 
			{
				// If the user taps the tab that is already selected, changeSelection does nothing,
				// but the icon logic below still runs.
				changeSelection(checked_tab,R.id.rb_all);
				if (all_first)
				{
					action_menu.findItem(R.id.action_search).
							setIcon(getResources().
							getDrawable(R.drawable.ic_action_search));
					searching=false;
					downloadNotifiers(R.id.rb_all);
				}
				else if (all_searching)
				{
					action_menu.findItem(R.id.action_search).
						setIcon(getResources().
						getDrawable(android.R.drawable.ic_menu_revert));
					searching=true;
				}
				else
				{
					action_menu.findItem(R.id.action_search).
						setIcon(getResources().
								getDrawable(R.drawable.ic_action_search));
					searching=false;
				}
			}
       	});
       	
       	btn_nearby=(RadioButton) findViewById(R.id.rb_nearby);
       	btn_nearby.setTypeface(tf_reg);
       	// Same logic as the all tab. Here changeSelection also shows the map fragment and its
       	// container.
       	btn_nearby.setOnClickListener(new OnClickListener()
       	{
			@Override
			public void onClick(View v) 
			{
				changeSelection(checked_tab,R.id.rb_nearby);
				if (nearby_first)
				{
					action_menu.findItem(R.id.action_search).
							setIcon(getResources().
							getDrawable(R.drawable.ic_action_search));
					searching=false;
					downloadNotifiers(R.id.rb_nearby);
				}
				else if (nearby_searching)
				{
					action_menu.findItem(R.id.action_search).
						setIcon(getResources().
						getDrawable(android.R.drawable.ic_menu_revert));
					searching=true;
				}
				else
				{
					action_menu.findItem(R.id.action_search).
						setIcon(getResources().
								getDrawable(R.drawable.ic_action_search));
					searching=false;
				}
			}
       	});
       	
       	btn_mine=(RadioButton) findViewById(R.id.rb_mine);
       	btn_mine.setTypeface(tf_black);
       	// Same logic as the all tab, for the subscribed list.
       	btn_mine.setOnClickListener(new OnClickListener()
       	{
			@Override
			public void onClick(View v) 
			{
				changeSelection(checked_tab,R.id.rb_mine);
				if (mine_first)
				{
					action_menu.findItem(R.id.action_search).
							setIcon(getResources().
							getDrawable(R.drawable.ic_action_search));
					searching=false;
					downloadNotifiers(R.id.rb_mine);
				}
				else if (mine_searching)
				{
					action_menu.findItem(R.id.action_search).
						setIcon(getResources().
						getDrawable(android.R.drawable.ic_menu_revert));
					searching=true;
				}
				else
				{
					action_menu.findItem(R.id.action_search).
						setIcon(getResources().
								getDrawable(R.drawable.ic_action_search));
					searching=false;
				}
			}
       	});
       	
       	// Initial visibility: only the subscribed list is shown. The map fragment is hidden and
       	// its container set to GONE.
       	fm.beginTransaction().
       			hide(nearbyNotFrag).
       			show(mineNotFrag).
       			hide(mapFrag).
       			hide(allNotFrag).
       			commit();
       	hideMap();
       	
    	/*** Initialize Slide Menu objects ***/
       	
       	menu = new SlidingMenu(this);
       	menu.setMode(SlidingMenu.LEFT);
       	menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
       	menu.setTouchModeBehind(SlidingMenu.TOUCHMODE_MARGIN);
       	menu.setTouchmodeMarginThreshold(20);
       	menu.setShadowWidthRes(R.dimen.shadow_width);
       	menu.setShadowDrawable(R.drawable.shadow);
       	// The drawer width is 300 density-independent pixels. For example, at density 2.0 it is
       	// 300*2+0.5=600.5, truncated to 600 px; the 0.5 rounds to the nearest pixel.
       	final float scale = getResources().getDisplayMetrics().density;
        int pixels = (int) (300 * scale + 0.5f);
		menu.setBehindWidth(pixels);
       	menu.setFadeDegree(0.35f);
       	menu.setMenu(R.layout.menu_frame);
       	menu.setActionBarSlideIcon(new ActionBarSlideIcon
       					(this,R.drawable.menu_icon,
       					R.dimen.slidingmenu_offset,
       					R.dimen.slidingmenu_offset));
       	// SLIDING_WINDOW slides the whole window, action bar included, when the menu opens.
       	menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
       	
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setHomeAsUpIndicator(R.drawable.left_arrow);
	    
        // First load of the starting tab. mine_first stays true until onQueryCompleted reports
        // success.
        downloadNotifiers(checked_tab);	    
    }
	
	/**
	 * Finishing after starting the login screen removes this activity from the back stack.
	 */
	private void launchLogin()
    {
		Intent i = new Intent(this,LoginActivity.class);
    	startActivity(i);
    	finish();
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    //For Search
	    getMenuInflater().inflate(R.menu.manage_notifiers_menu, menu);
	    
	    // Kept so that the tab listeners and onQueryCompleted can switch the search item's icon.
	    action_menu=menu;
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean result=true;
		switch (item.getItemId()) 
		{		        
			// The search item toggles. In search mode a press drops the filter and reloads the
			// unfiltered list; otherwise it opens the search dialog with type 1, the only type
			// that installs a search OK action.
			case R.id.action_search:
	        	if (searching)
	        	{
	        		item.setIcon(getResources().getDrawable(R.drawable.ic_action_search));
	        		searching=false;
	        		downloadNotifiers(checked_tab);
	        	}
	        	else
	        		showSearchDialog(1,item);
	            break;
            case R.id.action_settings:
            	Intent i = new Intent(ctx,ChangeSettings.class);
            	startActivityForResult(i, CustomApplication.CHANGE_SETTINGS_SCREEN_REQCODE);
            	break;
            case R.id.action_help:
            	Intent intent_help = new Intent(ctx,DisplayGuide.class);
                startActivity(intent_help);
                break;
            case R.id.action_terms:
            	Intent intent_terms = new Intent(ctx,DisplayTerms.class);
                startActivity(intent_terms);
                break;
            case R.id.action_read_qr_barcode:
            	// Starts a barcode scan; the result comes back through onActivityResult and is
            	// parsed there.
            	IntentIntegrator scan_intent = new IntentIntegrator(activity);
            	scan_intent.initiateScan();
                break;
            case android.R.id.home:
                // The home button opens or closes the side menu instead of going up.
                menu.toggle();
                break;
            default:
            	result=super.onOptionsItemSelected(item);
	    }		        
	    return result;
	}

	/**
	 * Shows the loading dialog (type 2, where back finishes the activity) and asks the tab's
	 * fragment to query with an empty filter. The answer arrives in onQueryCompleted. With an
	 * unknown tab id the dialog is shown but no query starts.
	 */
	private void downloadNotifiers(int tab)
    {
		showDialog(2, "");

		Map<SearchFields, String> map = new HashMap<SearchFields, String>();
        switch (tab) 
		{
			case R.id.rb_all:
				allNotFrag.query(map,NotifiersType.ALL,null);
				break;
			case R.id.rb_nearby:
				GeoInformation geo = GeoInformation.getMyLocation(ctx);

		    	latitude=geo.getLat();
		    	longitude=geo.getLng();
		    			    	
				// The coordinates go in as decimal strings; for example, a longitude of -3.7
				// becomes "-3.7".
				map.put(SearchFields.LNG,String.valueOf(longitude));
        		map.put(SearchFields.LAT,String.valueOf(latitude));
				nearbyNotFrag.query(map,NotifiersType.ALL,null);
				break;
			case R.id.rb_mine:
				// The subscribed tab asks for SUBSCRIBED notifiers; the other two ask for ALL.
				mineNotFrag.query(map,NotifiersType.SUBSCRIBED,null);
				break;
			default:
				break;
		}
    }
	
	/**
	 * The first call fetches the map and, if it is available, sets it up, which also shows the
	 * container. If getMap returns null, mMap stays null and the next call tries again. Once the
	 * map exists, later calls only make the container visible again.
	 */
	private void setUpMapIfNeeded() 
    {	
        if (mMap == null) 
        {
            mMap = ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map)).getMap();
            if (mMap != null) 
            {
                setUpMap();
            }
        }
        else
        {
        	fl_map=(FrameLayout)activity.findViewById(R.id.rl_allnotifiers_map);
            fl_map.setVisibility(View.VISIBLE);
        }
    }
	
	private void hideMap()
	{
        fl_map=(FrameLayout)activity.findViewById(R.id.rl_allnotifiers_map);
        fl_map.setVisibility(View.GONE);
    }

   
    /**
     * Shows the map container and arms a one-shot tap listener. The first tap expands the map to
     * fill its parent and shows a return button. The return button restores the saved size and
     * calls this method again to re-arm the listener.
     */
    private void setUpMap() 
    {
    	fl_map=(FrameLayout)activity.findViewById(R.id.rl_allnotifiers_map);
        fl_map.setVisibility(View.VISIBLE);
        
        mMap.setOnMapClickListener(new OnMapClickListener(){

			public void onMapClick(LatLng point) 
			{
				final Button btn_return=(Button)activity.findViewById(R.id.bt_allnotifiers_return_to_main_screen);
				
				// The params must be saved before they are replaced, or lay_params would hold the
				// full-screen params and the return button could not shrink the map.
				lay_params=fl_map.getLayoutParams();
				fl_map.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, 
								LayoutParams.FILL_PARENT));
				btn_return.setVisibility(View.VISIBLE);
				
				btn_return.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View arg0) 
					{
						btn_return.setVisibility(View.GONE);
						fl_map.setLayoutParams(lay_params);
						setUpMap();
					}
					
				});
				// Removing the listener stops further taps on the expanded map from overwriting
				// lay_params with the full-screen params.
				mMap.setOnMapClickListener(null);
			}
        });
    }
    
    /**
     * Builds a filter from the search dialog and queries the visible tab. Blank or invalid text
     * fields count as absent, and category id "-1" means no category. For example, name "cafe"
     * with category "-1" queries with {NAME: cafe} only.
     */
    private void search(MenuItem item)
    {
		showDialog(2, "");
        
        Map<SearchFields, String> map = new HashMap<SearchFields, String>();
        
        Category c= sdlg.getSelectedCategory();
        
        name=null;
        postal_code=null;
        
        //Check validity of edit texts
        name=checkEditText(SearchFields.NAME,R.string.ep_query_invalid_name,
        		R.string.et_query_invalid_characters_name);
        postal_code=checkEditText(SearchFields.CP,R.string.ep_query_invalid_postal_code,
        		R.string.ep_query_invalid_postal_code);

        // With no usable criteria, search mode is left without a new query, so the list keeps what
        // it already shows.
        if (name==null && postal_code==null && c.getId().equals("-1"))
        {
        	searching=false;
        	item.setIcon(getResources().getDrawable(R.drawable.ic_action_search));
        	sdlg.dismiss();
        	if (dlg!=null)
        		dlg.dismiss();
        }
        else
        {
	        if (name!=null)
	        	map.put(SearchFields.NAME, name);
	        if (postal_code!=null)
	        	map.put(SearchFields.CP, postal_code);
	        if (!c.getId().equals("-1"))
	        	map.put(SearchFields.CATEGORY, c.getId());
	        sdlg.dismiss();
	        // The nearby tab adds fresh coordinates to the filter, so a nearby search stays
	        // location-based.
	        switch (checked_tab) 
		    	{
				case R.id.rb_all:
					allNotFrag.query(map,NotifiersType.ALL,null);
					break;
				case R.id.rb_nearby:
					GeoInformation geo = GeoInformation.getMyLocation(ctx);
					
			    	latitude=geo.getLat();
			    	longitude=geo.getLng();
			    	
			    	map.put(SearchFields.LNG,String.valueOf(longitude));
	        		map.put(SearchFields.LAT,String.valueOf(latitude));
	        		nearbyNotFrag.query(map,NotifiersType.ALL,null);
					break;
				case R.id.rb_mine:
					mineNotFrag.query(map,NotifiersType.SUBSCRIBED,null);
					break;
				default:
					break;
			}
        }
    }
	
	/**
	 * Does nothing when both ids are equal. Otherwise it hides the old tab, saving the current
	 * searching flag into that tab's own flag, then shows the new tab, sets its font to bold and
	 * swaps the tab bar image. searching itself is not changed here; the click listeners set it
	 * right after.
	 */
	private void changeSelection(int old_check, int new_check)
	{		
		if (old_check!=new_check)
		{
			switch (old_check) 
			{
				case R.id.rb_all:
					btn_all.setTypeface(tf_reg);
					fm.beginTransaction().hide(allNotFrag).commit();
					all_searching=searching;
					break;
				case R.id.rb_nearby:
					btn_nearby.setTypeface(tf_reg);
					// Leaving the nearby tab hides the map fragment and sets its container to
					// GONE.
					fm.beginTransaction().hide(nearbyNotFrag).hide(mapFrag).commit();
					hideMap();
					nearby_searching=searching;
					break;
				case R.id.rb_mine:
					btn_mine.setTypeface(tf_reg);
					fm.beginTransaction().hide(mineNotFrag).commit();
					mine_searching=searching;
					break;
				default:
					break;
			}
			switch (new_check) 
			{
				case R.id.rb_all:
					btn_all.setTypeface(tf_black);
					tab_bar.setImageDrawable(ctx.getResources().getDrawable(R.drawable.tab_bar_left));
					fm.beginTransaction().show(allNotFrag).commit();
					break;
				case R.id.rb_nearby:
					btn_nearby.setTypeface(tf_black);
					tab_bar.setImageDrawable(ctx.getResources().getDrawable(R.drawable.tab_bar_mid));
					fm.beginTransaction().show(nearbyNotFrag).show(mapFrag).commit();
					setUpMapIfNeeded();
					break;
				case R.id.rb_mine:
					btn_mine.setTypeface(tf_black);
					tab_bar.setImageDrawable(ctx.getResources().getDrawable(R.drawable.tab_bar_4_3));
					fm.beginTransaction().show(mineNotFrag).commit();
					break;
				default:
					break;
			}
			// Updated last, so the switch above still sees the old tab.
			checked_tab=new_check;
		}
	}
	
	/**
	 * Returns the trimmed text only when it is non-empty and passes Utils.isValidString, otherwise
	 * null. For example, "  Main St " becomes "Main St", and "   " becomes null.
	 */
	private String checkEditText(SearchFields eText,int logic, int specialChars)
	{
		String parsed_text=null;
		if (sdlg.getEditText(eText).getText().toString().trim().equals(""))
		{
			/* Empty */
		}
		else if (Utils.isValidString(sdlg.getEditText(eText).getText().
						toString().trim()))
		{
			parsed_text=sdlg.getEditText(eText).getText().
							toString().trim();
		}
		else
		{/* Invalid */}
		return parsed_text;
	}
	
	/**
	 * Replaces all map markers with one marker per notifier, plus a marker for the user's own
	 * location. It then centres the camera there at zoom 12. With an empty list, only the
	 * own-location marker appears.
	 */
	private void addMarks(ArrayList<Notifier> notifiers)
	{
		if (mMap!=null)
		{
			mMap.clear();
			// Links each marker to its notifier for the info-window click. The own-location marker
			// is not in this map, so clicking its info window finds no notifier and does nothing.
			final HashMap<Marker, Notifier> markers=new HashMap<Marker, Notifier>();
			for (int i=0;i<notifiers.size();i++)
			{
				Notifier notifier=notifiers.get(i);
				
				Logger.i("QueryNotifiers","Geo marks: "+notifier.getGeo().getLat()+"  :  "+
												notifier.getGeo().getLng());
	    	
				Marker marker=mMap.addMarker(new MarkerOptions()
		    									.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_business))
		    									.position(new LatLng(notifier.getGeo().getLat(),
		    												   notifier.getGeo().getLng()))
		    									.title(notifier.getName()));
				markers.put(marker, notifier);
			}
			mMap.setOnInfoWindowClickListener(new OnInfoWindowClickListener(){

				@Override
				public void onInfoWindowClick(Marker marker) 
				{
					Notifier n=markers.get(marker);
					if (n!=null)
						showNotifier(n);
				}
			});
			
			//Mark my location
			mMap.addMarker(new MarkerOptions()
									.position(new LatLng(latitude,longitude))
									.title(ctx.getResources().getString(R.string.my_loc)));
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 12));
		}
	}
	
	/**
	 * The detail screen's result is handled in onActivityResult under
	 * SHOW_NOTIFIER_SCREEN_REQCODE.
	 */
	public void showNotifier(Notifier notifier)
    {
        Intent i = new Intent(activity, ShowNotifier.class);
        i.putExtra("notifier", notifier);
        activity.startActivityForResult(i,CustomApplication.SHOW_NOTIFIER_SCREEN_REQCODE);
    }
	
	/**
	 * Two separate checks run. A scan result with RESULT_OK opens the confirm dialog (type 7),
	 * whose OK button subscribes using the scanned text. A detail-screen result pushes the
	 * notifier's subscription state to the lists.
	 */
	@Override
    protected void onActivityResult(int requestCode, 
    		                            int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        IntentResult scanResult = IntentIntegrator.parseActivityResult
    											(requestCode, resultCode, data);
        if (scanResult != null) 
        {
            if (resultCode== Activity.RESULT_OK)
            {
	            String scanContent = scanResult.getContents();
	            Logger.i("QueryNotifiers","QR Scan Content: "+scanContent);
	            
	            showDialog(7,scanContent);
            }
        }
        
        if (requestCode==CustomApplication.SHOW_NOTIFIER_SCREEN_REQCODE)
		{
			if (resultCode==RESULT_OK)
        	{
				if (data!=null)
        		{	
                    Notifier notifier=data.getExtras().getParcelable("notifier");
                    
                    // The returned notifier must carry a Subscription. If its notifier id fails
                    // Utils.isValidString, the notifier counts as unsubscribed and null is used.
                    if (!Utils.isValidString(notifier.getSubscription().getNotifierId()))
                    	notifier.setSubscription(null);
	        			 
	    			// fromSubscription is true only when the extras contain the
	    			// subscription_changed key, whatever its value.
	    			subscribe(notifier.getId(),notifier.getSubscription(),
	    					data.getExtras().containsKey("subscription_changed"),true);
        		}
        	}
		}
    }
	
	/**
	 * The scanned text is sent as the notifier id. On success the change is pushed as coming from
	 * a subscription change on the detail path, so the all and nearby lists are updated and the
	 * mine tab is marked for reload. On error, an error dialog (type 1) takes the place of the
	 * loading dialog.
	 */
	private void subscribeNotifier(final String scanContent)
	{
		showDialog(2, "");
		
		NotifiersRequests.subscription(true, SessionInfo.getUserID(), 
			 			scanContent, new RequestListener<Subscription>(){

					@Override
					public void onComplete(CustomResponse<Subscription> response) 
					{
						if (response.getContent()!=null)
			        		subscribe(scanContent,response.getContent(),true,true);
		                
						if (dlg!=null)
			        		dlg.dismiss();
					}

					@Override
					public void onError(CustomError error) 
					{
						showDialog(1,
									Utils.parseErrorCodes(ctx,error.getStatusCode()));
					}
				});
	}
	
	/**
	 * Keeps the three lists consistent. When fromSubscription is false, the subscription's details
	 * changed: every list is updated if the change came from the detail screen, otherwise only the
	 * two tabs that are not visible. When fromSubscription is true, a subscription was added or
	 * removed, and the branches below handle the subscribed list.
	 */
	public static void subscribe(String notifierId,Subscription subs,boolean fromSubscription,
					                                            boolean fromShowNotifier)
	{
		if (!fromSubscription)
		{	
		    if (fromShowNotifier)
		    {
		    	allNotFrag.subscribe(notifierId,subs);
		    	nearbyNotFrag.subscribe(notifierId,subs);
		    	mineNotFrag.subscribe(notifierId,subs);
		    }
		    else
		    {
			    switch (checked_tab)
			    {
			    	case R.id.rb_all:
			    		nearbyNotFrag.subscribe(notifierId,subs);
				    	mineNotFrag.subscribe(notifierId,subs);
				    	break;
			    	case R.id.rb_nearby:
			    		allNotFrag.subscribe(notifierId,subs);
				    	mineNotFrag.subscribe(notifierId,subs);
			    		break;
			    	case R.id.rb_mine:
			    		allNotFrag.subscribe(notifierId,subs);
					    nearbyNotFrag.subscribe(notifierId,subs);
			    		break;
			    	default:
			    		break;
			    }
		    }
		}
		else
	    {
			// On the mine tab, an unsubscribe removes the row immediately. A non-null subscription
			// on this tab changes nothing here.
			if (checked_tab==R.id.rb_mine && subs==null)
			{
				mineNotFrag.removeItem(notifierId);
				allNotFrag.subscribe(notifierId,subs);
				nearbyNotFrag.subscribe(notifierId,subs);
			}
			if (checked_tab!=R.id.rb_mine)
			{
				// Outside the mine tab, the subscribed list is marked stale and reloads on its
				// next selection. For example, on the nearby tab with fromShowNotifier false and a
				// null subscription, this flag is set and only allNotFrag is updated.
				mine_first=true;
			    if (fromShowNotifier)
			    {
			    	allNotFrag.subscribe(notifierId,subs);
			    	nearbyNotFrag.subscribe(notifierId,subs);
			    }
			    else
			    {
				    switch (checked_tab)
				    {
				    	case R.id.rb_all:
				    		nearbyNotFrag.subscribe(notifierId,subs);
				    		break;
				    	case R.id.rb_nearby:
				    		allNotFrag.subscribe(notifierId,subs);
				    		break;
				    	default:
				    		break;
				    }
			    }
			}
	    }
	}

	/**
	 * The result is applied to whichever tab is visible now. On error the first flag stays set, so
	 * the tab tries again on its next selection, and the error dialog reuses the loading dialog.
	 */
	@Override
	public void onQueryCompleted(CustomError error, ArrayList<Notifier> notifiers) 
	{
		if (error != null)
		{
			showDialog(1,
					Utils.parseErrorCodes(ctx,error.getStatusCode()));
			// On error the nearby tab still shows its map container, with no markers added.
			if (checked_tab==R.id.rb_nearby)
				setUpMapIfNeeded();
			
			if (refreshing)
			{
				refreshing=false;
				switch (checked_tab)
				{
					case R.id.rb_all:
						allNotFrag.refreshDone();
						break;
					case R.id.rb_nearby:
						nearbyNotFrag.refreshDone();
						break;
					case R.id.rb_mine:
						mineNotFrag.refreshDone();
						break;
					default:
						break;
				}
			}
		}
		else
		{
			if (dlg!=null)
				dlg.dismiss();
			switch (checked_tab)
			{
				case R.id.rb_all:
					all_first=false;
					
					// A successful load of the all tab also closes the first-run state.
					if (SessionInfo.isFirstRun())
						SessionInfo.firstRunDone();
					
					// A refresh queries without a filter, so search mode is cleared and the plain
					// search icon is restored.
					if (refreshing)
					{
						action_menu.findItem(R.id.action_search).
								setIcon(getResources().
								getDrawable(R.drawable.ic_action_search));
						searching=false;
						refreshing=false;
						allNotFrag.refreshDone();
					}
					break;
				case R.id.rb_nearby:
					nearby_first=false;
					setUpMapIfNeeded();
					addMarks(notifiers);
					
					if (refreshing)
					{
						action_menu.findItem(R.id.action_search).
								setIcon(getResources().
								getDrawable(R.drawable.ic_action_search));
						searching=false;
						refreshing=false;
						nearbyNotFrag.refreshDone();
					}
					break;
				case R.id.rb_mine:
					mine_first=false;
					if (refreshing)
					{
						action_menu.findItem(R.id.action_search).
								setIcon(getResources().
								getDrawable(R.drawable.ic_action_search));
						searching=false;
						refreshing=false;
						mineNotFrag.refreshDone();
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Called by a list fragment on pull-to-refresh; onQueryCompleted consumes the flag.
	 */
	@Override
	public void onRefreshList() 
	{
		refreshing=true;
		downloadNotifiers(checked_tab);
	}

	/**
	 * All simple dialogs share one CustomDialog, so each call replaces the one on screen. By
	 * default back only dismisses it. Type 2 replaces that so back also finishes the activity, and
	 * type 7 makes OK subscribe with message. onKey returns true, so every key is consumed while a
	 * dialog is open.
	 */
	private void showDialog(int type,final String message)
	{
		if (dlg==null)
		{
			dlg=new CustomDialog(ctx);
		}

		dlg.setOnKeyListener(new OnKeyListener()
		{
	        @Override 
	        public boolean  onKey(DialogInterface arg0, int keyCode, KeyEvent event) 
	        {
	            if (keyCode == KeyEvent.KEYCODE_BACK) 
	            {
	            	dlg.dismiss();
	            }
	            return true;
	        }
		});
		
		switch (type)
		{
			case 2:
			{
				dlg.setOnKeyListener(new OnKeyListener()
				{
			        @Override 
			        public boolean  onKey(DialogInterface arg0, int keyCode, KeyEvent event) 
			        {
			            if (keyCode == KeyEvent.KEYCODE_BACK) 
			            {
			            	finish();
			            	dlg.dismiss();
			            }
			            return true;
			        }
				});
				break;
			}
			case 7:
			{
				dlg.setOkButtonCustomClick(new OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						subscribeNotifier(message);
					}
				});
			}
			default:
				break;
		}
		
		dlg.showGVDialog(type,message);
	}
	
	/**
	 * Shows the loading dialog while categories are fetched. Both outcomes reuse or create the
	 * search dialog; an error just gives it an empty category list. Its OK button sets the revert
	 * icon and search mode before search runs.
	 */
	private void showSearchDialog(final int dlgtypeCustomMessage, final MenuItem item) 
	{
		showDialog(2,"");
		
		/* Get categories from server */
		NotifiersRequests.getCategories(new RequestListener<ArrayList<Category>>(){

					@Override
					public void onComplete(CustomResponse<ArrayList<Category>> response) 
					{
						if (sdlg==null)
							sdlg=new SearchDialog(ctx);
						sdlg.setCategories(response.getContent());
		        		
		                switch (dlgtypeCustomMessage)
				        {
				            case 1:
				            	sdlg.setOkButtonCustomClick(new OnClickListener()
				                {   
				                    @Override 
				                    public void onClick(View v) 
				                    {
				                    	item.setIcon(getResources().getDrawable
				                    			(android.R.drawable.ic_menu_revert));
		                    			searching=true;
				                    	QueryNotifiers.this.search(item);
				                    }
				                });
				                break; 
				        }
		                if (dlg!=null)
				        	dlg.dismiss();
				        sdlg.showGVDialog(dlgtypeCustomMessage);
					}

					@Override
					public void onError(CustomError error) 
					{	
						if (sdlg==null)
							sdlg=new SearchDialog(ctx);
						sdlg.setCategories(new ArrayList<Category>());
		        		
		                switch (dlgtypeCustomMessage)
				        {
				            case 1:
				            	sdlg.setOkButtonCustomClick(new OnClickListener()
				                {   
				                    @Override 
				                    public void onClick(View v) 
				                    {
				                    	item.setIcon(getResources().getDrawable
				                    			(android.R.drawable.ic_menu_revert));
		                    			searching=true;
				                    	QueryNotifiers.this.search(item);
				                    }
				                });
				                break; 
				        }
		                if (dlg!=null)
				        	dlg.dismiss();
				        sdlg.showGVDialog(dlgtypeCustomMessage);
					}
					
				});
	}
	
	/**
	 * setIntent makes getIntent return the newest intent, so the login check sees its extras.
	 */
	@Override 
	public void onNewIntent(Intent intent) 
    {
        super.onNewIntent(intent);
        setIntent(intent);
        
        if (getIntent().hasExtra("launchLogin"))
    		launchLogin();
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
        // Both orientations set 400 raw pixels, which is not scaled by density as the width in
        // onCreate is.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) 
        {
        	menu.setBehindWidth(400);
        }
        else 
        	if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) 
        	menu.setBehindWidth(400);
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	
    	// Stops the location service and unregisters the receiver. This must stay paired with the
    	// registration in onResume, because unregistering a receiver that is not registered throws
    	// IllegalArgumentException.
    	Intent in = new Intent(ctx,CustomLocationListener.class);
		in.setAction("stopListening");
		startService(in);
		getApplicationContext().unregisterReceiver(mLocationReceiver);
    	
		if (menu.isMenuShowing())
    		menu.toggle();
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	
    	// Dismissing the dialog keeps its window from outliving the activity, and nulling it makes
    	// showDialog build a new one.
    	if (dlg!=null)
    		dlg.dismiss();
    	dlg=null;
    }

    @Override
    public void onResume()
    {
    	super.onResume();
    	
    	Intent in = new Intent(ctx,CustomLocationListener.class);
		in.setAction("startListening");
		startService(in);
		// The action is specific to the package, and the receiver repeats that check.
		IntentFilter intentFilter = new IntentFilter(getPackageName()+".LocationServiceUpdate");
		getApplicationContext().registerReceiver(mLocationReceiver, intentFilter);
    }
    
    /**
     * New coordinates mark the nearby tab as stale. If that tab is visible it reloads at once;
     * otherwise it reloads when next selected. Intents without both extras are ignored.
     */
    private BroadcastReceiver mLocationReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			if (intent.getAction().equals(context.
						getPackageName()+".LocationServiceUpdate"))
			{
				if (intent.hasExtra("longitude") && intent.hasExtra("latitude"))
				{
					longitude=intent.getExtras().getDouble("longitude");
					latitude=intent.getExtras().getDouble("latitude");
					nearby_first=true;
					if (checked_tab==R.id.rb_nearby)
					{
						setUpMapIfNeeded();
						downloadNotifiers(checked_tab);
					}
				}
			}
		}
		
	};

	@Override
	public void onBackWasPressed() 
	{
		// The fragment's back event goes to the activity's normal back handling.
		onBackPressed();
	}
}
