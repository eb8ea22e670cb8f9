/*
 * Two-tab screen that switches between a nearby list fragment and a saved list fragment. Both are
 * declared in the layout and are swapped with show and hide. The activity is the listener of both.
 * The list_first and fav_first flags decide whether a tab reloads when it is selected: a finished
 * query clears them, and saves, new positions or returns from details set them again. Positions
 * arrive by broadcast from CustomLocationListener while the activity is resumed. A single
 * contextual action mode covers the checked rows of whichever tab is showing, and checked_tab
 * picks its menu.
 */
package com.privenex.snotify.proximity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RadioButton;

import com.privenex.snotify.CustomApplication;
import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.CustomError;
import com.privenex.snotify.CustomLocationListener;
import com.privenex.snotify.R;
import com.privenex.snotify.SessionInfo;
import com.privenex.snotify.Utils;
import com.privenex.snotify.customObjects.GeoInformation;
import com.privenex.snotify.customObjects.ProximityMessage;
import com.privenex.snotify.settings.ChangeSettings;
import com.privenex.snotify.terms.DisplayGuide;
import com.privenex.snotify.terms.DisplayTerms;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.actionbar.ActionBarSlideIcon;

import java.util.ArrayList;

/**
 * Proximity messages: one tab lists the messages the server has within the distance set in the
 * settings around the last position, the other the ones saved on the device.
 */
public class QueryProximity extends ActionBarActivity implements
		ProximityListFragment.ProximityMessagesListener,
		ProximityFavListFragment.ProximityFavMessagesListener {
	private SlidingMenu menu;
	private FragmentManager fm;
	private CustomDialog dlg;
	/**
	 * Non-null only while the contextual mode is on; onDestroyActionMode sets it back to null.
	 */
	private ActionMode mActionMode;
	private Context ctx;

	private ProximityListFragment listFrag;
	private ProximityFavListFragment favFrag;
	private RadioButton btn_list, btn_fav;
	private Typeface tf_reg, tf_black;
	/**
	 * Holds the radio button id of the tab showing, and serves as the tab key in every method.
	 */
	private int checked_tab;
	// A tab whose flag is set is downloaded again when it is selected
	private boolean list_first, fav_first;
	/**
	 * Set by the refresh callbacks so that only the matching query callback calls refreshDone,
	 * once.
	 */
	private boolean refreshing=false, fav_refreshing=false;

	/**
	 * Start from GeoInformation.getMyLocation and change only in mLocationReceiver.
	 */
	private double latitude, longitude;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.query_proximity);
		ctx=this;
		Utils.addTitle(this);

		tf_reg = Typeface.createFromAsset(getAssets(), "ProximaNova-Regular.otf");
		tf_black = Typeface.createFromAsset(getAssets(), "ProximaNova-Black.otf");

		GeoInformation geo = GeoInformation.getMyLocation(ctx);
		latitude=geo.getLat();
		longitude=geo.getLng();

		// Both flags start true, but only the nearby tab is downloaded at the end of onCreate, so
		// the saved tab loads on its first selection.
		list_first=true;
		fav_first=true;
		checked_tab=R.id.rb_prox_list;

		fm=getSupportFragmentManager();
		// The fragments come from the layout by id; they are not created here.
		listFrag=(ProximityListFragment) fm.findFragmentById(R.id.frag_prox_list);
		favFrag=(ProximityFavListFragment) fm.findFragmentById(R.id.frag_prox_fav);

		btn_list=(RadioButton) findViewById(R.id.rb_prox_list);
		btn_list.setTypeface(tf_black);
		btn_list.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeSelection(R.id.rb_prox_list);
			}
		});
		btn_fav=(RadioButton) findViewById(R.id.rb_prox_fav);
		btn_fav.setTypeface(tf_reg);
		btn_fav.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeSelection(R.id.rb_prox_fav);
			}
		});
		// The initial state matches checked_tab: nearby shown, saved hidden.
		fm.beginTransaction().show(listFrag).hide(favFrag).commit();

		// Slide Menu Creation
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setTouchModeBehind(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		// Converts 300 dp to pixels, rounded to the nearest pixel. At density 2.0 this gives
		// 600.5, truncated to 600; at density 1.5 it gives 450.
		menu.setBehindWidth((int) ((300 * getResources().getDisplayMetrics().density) + 0.5f));
		menu.setFadeDegree(0.35f);
		menu.setMenu(R.layout.menu_frame);
		menu.setActionBarSlideIcon(new ActionBarSlideIcon(this, R.drawable.ic_drawer, R.string.drawer_content, R.string.drawer_content));
		menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		menu.setTouchmodeMarginThreshold(20);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);

		downloadMessages(checked_tab);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.messages, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// true for the items handled here; any other item is left to the superclass.
		boolean used = true;
		switch(item.getItemId()){
		case android.R.id.home:
			menu.toggle();
			break;
		case R.id.action_terms:
			Intent intent_terms = new Intent(ctx,DisplayTerms.class);
			startActivityForResult(intent_terms,CustomApplication.REQCODE_TERMS);
			break;
		case R.id.action_help:
			Intent intent_help = new Intent(ctx,DisplayGuide.class);
			startActivityForResult(intent_help,CustomApplication.REQCODE_GUIDE);
			break;
		case R.id.settings:
			Intent i= new Intent(ctx,ChangeSettings.class);
			startActivityForResult(i, CustomApplication.CHANGE_SETTINGS_SCREEN_REQCODE);
			break;
		default:
			used=super.onOptionsItemSelected(item);
		}
		return used;
	}

	/**
	 * The nearby tab asks the server around the last known position, the saved tab reads the
	 * database. Each fragment shows its own wait dialog.
	 */
	private void downloadMessages(int tab) {
		// The distance is read from SessionInfo on every call, so each download uses the current
		// setting.
		if (tab==R.id.rb_prox_list)
			listFrag.getMessages(new GeoInformation(latitude, longitude), SessionInfo.getDistance());
		else
			favFrag.getMessages(new GeoInformation(latitude, longitude));
	}

	private void changeSelection(int new_check) {
		// Tapping the tab already showing does nothing and does not reload.
		if (new_check==checked_tab)
			return;
		// The selection belongs to the tab that is left
		if (mActionMode!=null)
			mActionMode.finish();
		// checked_tab changes only after the mode is finished, so onDestroyActionMode clears the
		// checks of the tab being left.
		checked_tab=new_check;
		if (new_check==R.id.rb_prox_list) {
			btn_list.setTypeface(tf_black);
			btn_fav.setTypeface(tf_reg);
			fm.beginTransaction().show(listFrag).hide(favFrag).commit();
			// The black typeface marks the selected tab and the regular one the other.
			if (list_first)
				downloadMessages(new_check);
		} else {
			btn_fav.setTypeface(tf_black);
			btn_list.setTypeface(tf_reg);
			fm.beginTransaction().show(favFrag).hide(listFrag).commit();
			if (fav_first)
				downloadMessages(new_check);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode==CustomApplication.SHOW_PROX_MESSAGE_SCREEN_REQCODE) {
			// The message may have been saved there
			if (resultCode==RESULT_OK)
				fav_first=true;
		} else if (requestCode==CustomApplication.SHOW_PROX_FAV_MESSAGE_SCREEN_REQCODE) {
			// Returning from a saved message's details always reloads the saved tab, whatever the
			// result code.
			downloadMessages(R.id.rb_prox_fav);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Listening starts on resume and stops on pause. The receiver is registered and
		// unregistered on the same application context, so each registration is matched.
		Intent in = new Intent(ctx,CustomLocationListener.class);
		in.setAction("startListening");
		startService(in);
		IntentFilter intentFilter = new IntentFilter(getPackageName()+".LocationServiceUpdate");
		getApplicationContext().registerReceiver(mLocationReceiver, intentFilter);
	}

	@Override
	public void onPause() {
		super.onPause();
		Intent in = new Intent(ctx,CustomLocationListener.class);
		in.setAction("stopListening");
		startService(in);
		getApplicationContext().unregisterReceiver(mLocationReceiver);
		// The sliding menu is closed so it is not left open when the screen comes back.
		if (menu.isMenuShowing())
			menu.toggle();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (dlg!=null)
			dlg.dismiss();
		dlg=null;
	}

	/**
	 * A new position makes the nearby list stale: it is downloaded at once when its tab shows,
	 * otherwise when the tab is selected. The service first sends the last known position, which
	 * onCreate has already used.
	 */
	private BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(context.getPackageName()+".LocationServiceUpdate")) {
				if (intent.hasExtra("longitude") && intent.hasExtra("latitude")) {
					double lng=intent.getExtras().getDouble("longitude");
					double lat=intent.getExtras().getDouble("latitude");
					// Exact comparison: a repeated fix with equal coordinates returns early,
					// without flagging or downloading.
					if (lng==longitude && lat==latitude)
						return;
					longitude=lng;
					latitude=lat;
					list_first=true;
					// When the saved tab is showing, only the flag is set, and changeSelection
					// downloads on the next switch to nearby.
					if (checked_tab==R.id.rb_prox_list)
						downloadMessages(checked_tab);
				}
			}
		}
	};

	private void showDialog(int type, String message) {
		if (dlg==null)
			dlg=new CustomDialog(ctx);
		// Back only closes this dialog, and every key is consumed while it is up.
		dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK)
					dlg.dismiss();
				return true;
			}
		});
		dlg.showGVDialog(type, message);
	}

	/**
	 * The favorites flag picks the request code, which lets onActivityResult tell which tab opened
	 * the details. count is that fragment's adapter row count.
	 */
	private void showDetails(ProximityMessage message, int position, int count, boolean favorites) {
		Intent i = new Intent(ctx, ProxDetailsActivity.class);
		i.putExtra("message", message);
		i.putExtra("position", position);
		i.putExtra("notifierId", message.getNotifierId());
		i.putExtra("query_count", count);
		if (favorites) {
			i.putExtra("favorites", true);
			startActivityForResult(i, CustomApplication.SHOW_PROX_FAV_MESSAGE_SCREEN_REQCODE);
		} else
			startActivityForResult(i, CustomApplication.SHOW_PROX_MESSAGE_SCREEN_REQCODE);
	}

	/**
	 * The first check starts the mode, and onCreateActionMode sets its title. Later checks update
	 * the title to count. When no row is checked any more, the mode finishes.
	 */
	private void checkedChanged(boolean areChecked, int count) {
		if (!areChecked) {
			if (mActionMode!=null)
				mActionMode.finish();
		} else if (mActionMode==null)
			mActionMode=startSupportActionMode(new ActionModeCallback());
		else
			mActionMode.setTitle(String.valueOf(count));
	}

	//-----------LIST CALLBACKS-------------------------------------------
	@Override
	public void onQueryCompleted(CustomError error, ArrayList<ProximityMessage> msg) {
		// On an error list_first stays true, so switching away and back to the nearby tab tries
		// again.
		if (error!=null)
			showDialog(1, Utils.parseErrorCodes(ctx, error.getStatusCode()));
		else
			list_first=false;
		if (refreshing) {
			refreshing=false;
			listFrag.refreshDone();
		}
		// A reload finishes any action mode, which drops the checked rows.
		clearChecked();
	}

	@Override
	public void onItemSelected(ProximityMessage message, int position) {
		showDetails(message, position, listFrag.getAdapterCount(), false);
	}

	@Override
	public void itemChecked(boolean checked, int position) {
		// Opened items are closed before the checked state is read for the mode.
		listFrag.closeOpenedItems();
		checkedChanged(listFrag.areItemsChecked(), listFrag.getCheckedCount());
	}

	@Override
	public void clearChecked() {
		if (mActionMode!=null)
			mActionMode.finish();
	}

	@Override
	public void onMessagesSaved() {
		fav_first=true;
	}

	@Override
	public void onRefreshList() {
		refreshing=true;
		downloadMessages(R.id.rb_prox_list);
	}

	@Override
	public void onBackWasPressed() {
		onBackPressed();
	}

	//-----------SAVED LIST CALLBACKS-------------------------------------
	@Override
	public void onFavQueryCompleted(CustomError error, ArrayList<ProximityMessage> msg) {
		// fav_first is cleared whether or not an error came back, and no error is shown for the
		// saved tab.
		fav_first=false;
		if (fav_refreshing) {
			fav_refreshing=false;
			favFrag.refreshDone();
		}
		favClearChecked();
	}

	@Override
	public void onFavItemSelected(ProximityMessage message, int position) {
		showDetails(message, position, favFrag.getAdapterCount(), true);
	}

	@Override
	public void favItemChecked(boolean checked, int position) {
		favFrag.closeOpenedItems();
		checkedChanged(favFrag.areItemsChecked(), favFrag.getCheckedCount());
	}

	@Override
	public void favClearChecked() {
		if (mActionMode!=null)
			mActionMode.finish();
	}

	@Override
	public void onFavMessageDeleted(String id) {
		// A deletion ends the action mode and, through it, the checks.
		favClearChecked();
	}

	@Override
	public void onFavRefreshList() {
		fav_refreshing=true;
		downloadMessages(R.id.rb_prox_fav);
	}

	@Override
	public void onFavBackWasPressed() {
		onBackPressed();
	}

	/**
	 * Actions on the checked rows of the tab showing: save them (nearby) or delete them (saved).
	 */
	private class ActionModeCallback implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// The nearby menu hides unfav and delete, so its remaining actions target listFrag.
			if (checked_tab==R.id.rb_prox_list) {
				mode.getMenuInflater().inflate(R.menu.context_menu, menu);
				menu.findItem(R.id.action_unfav).setVisible(false);
				menu.findItem(R.id.action_delete).setVisible(false);
				mode.setTitle(String.valueOf(listFrag.getCheckedCount()));
			} else {
				mode.getMenuInflater().inflate(R.menu.contextual_menu, menu);
				mode.setTitle(String.valueOf(favFrag.getCheckedCount()));
			}
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// false: the menu is not changed after creation.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean processed=true;
			switch (item.getItemId()) {
			// The save and select-all cases act on listFrag and the erase cases on favFrag,
			// relying on each menu being inflated only for its own tab.
			case R.id.action_fav:
				listFrag.closeOpenedItems();
				listFrag.favorites(true);
				// Finishing the mode runs onDestroyActionMode, which clears the checks.
				mode.finish();
				break;
			case R.id.select_all:
				listFrag.closeOpenedItems();
				listFrag.selectAll();
				// Select all keeps the mode open and only refreshes the count in its title.
				mode.setTitle(String.valueOf(listFrag.getCheckedCount()));
				break;
			case R.id.menu_contextual_erase:
				favFrag.closeOpenedItems();
				favFrag.removeChecked();
				mode.finish();
				break;
			case R.id.menu_contextual_select_all:
				favFrag.closeOpenedItems();
				favFrag.selectAll();
				mode.setTitle(String.valueOf(favFrag.getCheckedCount()));
				break;
			default:
				processed=false;
				break;
			}
			return processed;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Resetting the field lets checkedChanged start a new mode at the next check.
			mActionMode = null;
			if (checked_tab==R.id.rb_prox_list)
				listFrag.clearChecked();
			else
				favFrag.clearChecked();
		}
	}
}
