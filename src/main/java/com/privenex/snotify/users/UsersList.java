package com.privenex.snotify.users;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.CustomError;
import com.privenex.snotify.R;
import com.privenex.snotify.Utils;
import com.privenex.snotify.customObjects.User;
import com.privenex.snotify.settings.ChangeSettings;
import com.privenex.snotify.terms.DisplayGuide;
import com.privenex.snotify.terms.DisplayTerms;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.actionbar.ActionBarSlideIcon;

import java.util.ArrayList;

/**
 * Activity that hosts the users list fragment and a left sliding menu, and handles the fragment's
 * query, refresh, search and back callbacks.
 */
public class UsersList extends ActionBarActivity implements 	UsersListFragment.UsersListener {

	//local variables
	/** This is the activity of the current activity */
	private Activity activity;

	/** This is the context of the current activity */
	private Context ctx;

	/** This is the fragment manager of the activity */
	private FragmentManager fm;

	//fragment showing the users list
	private UsersListFragment usersFrag;

	/** This is the custom dialog */
	private CustomDialog dlg;

	/**
	 * Set only by onRefreshList, so that onQueryCompleted ends the refresh state only for queries
	 * started by a refresh.
	 */
	private boolean refreshing;

	//sliding menu
	private SlidingMenu menu;

	private Typeface tf_reg, tf_black;

	private boolean fromNotif = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_users_list);

		ctx = this;
		activity = this;

		Utils.addTitle(this);

		tf_reg = Typeface.createFromAsset(activity.getAssets(), "ProximaNova-Regular.otf");
		tf_black = Typeface.createFromAsset(activity.getAssets(), "ProximaNova-Black.otf");

		//fragment initialization
		usersFrag = (UsersListFragment)getSupportFragmentManager().findFragmentById(R.id.usersListFrag);

		fm = getSupportFragmentManager();

		//----------- INIT SLIDE MENU ---------
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setTouchModeBehind(SlidingMenu.TOUCHMODE_MARGIN);
		// Only drags that start within this margin of the edge move the menu, so touches elsewhere
		// still reach the list.
		menu.setTouchmodeMarginThreshold(20);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Converts 300dp to pixels, rounded to the nearest pixel. At density 2.0, 300 * 2 + 0.5 =
		// 600.5, which becomes 600 px.
		int widthDisplay = (int) (300 * metrics.density + 0.5f);
		menu.setBehindWidth(widthDisplay);
		menu.setFadeDegree(0.35f);
		menu.setMenu(R.layout.slide_menu);


		menu.setActionBarSlideIcon(new ActionBarSlideIcon(this, R.drawable.slide_icon, R.string.open_drawer, R.string.open_drawer));
		// SLIDING_WINDOW slides the whole window, action bar included.
		menu.attachToActivity(this,SlidingMenu.SLIDING_WINDOW);

		//icon for sliding menu
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_ab_notifications_active);

		downloadUsers();

	}

	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	public void onPause(){
		super.onPause();

		// An open menu is closed on leaving, so the list is shown when the activity comes back.
		if(menu.isMenuShowing())
			menu.toggle();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();

		if(dlg != null)
			dlg.dismiss();

		// Dropping the reference releases the dialog and the context it holds.
		dlg = null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Both orientations use a fixed 400 px here, which replaces the density-scaled width
			// set in onCreate.
			menu.setBehindWidth(400);
		}
		else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			menu.setBehindWidth(400);
		}
	}

	/**--------------------------- ACTION BAR ---------------------*/

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.users_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result=true;

		Intent i, intent_terms, intent_help;

		switch(item.getItemId()){

		case R.id.change_settings: 
			i = new Intent(ctx, ChangeSettings.class);
			startActivity(i);
			break;

		case R.id.term_cond: 

			intent_terms = new Intent(ctx, DisplayTerms.class);
			startActivity(intent_terms);
			break;

		case R.id.help: 

			intent_help = new Intent(ctx, DisplayGuide.class);
			startActivity(intent_help);
			break;

		case android.R.id.home: 
			// The home icon toggles the sliding menu instead of navigating up.
			menu.toggle();
			break;	

		default:
			result=super.onOptionsItemSelected(item);
			break;
		}	
		return result;
	}

	/** DOWNLOADING PART */

	/**
	 * downloads users from server
	 */
	private void downloadUsers(){

		// Null arguments ask for the full list. Refresh and clearing the search use the same
		// request.
		usersFrag.getUsers(null, null);
	}

	/**
	 * Override of onNewIntent to receive a new intent while this activity is alive
	 */
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Later getIntent() calls then return this intent, not the one that started the activity.
		setIntent(intent);
	}

	/**
	 * Method used to display different type of Dialog.
	 * @param dlgType is the type of Dialog we want to display
	 * @param msg is the message we want to display on the dialog
	 */
	private void showDialog(int dlgType, String msg){

		if(dlg == null)
			dlg = new CustomDialog(ctx);

		// The default listener is set on every call because the dialog is reused. Without it, a
		// listener set by type 2 would stay in place.
		dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// consume every key; back dismisses the dialog
				if(keyCode == KeyEvent.KEYCODE_BACK){
					dlg.dismiss();
				}
				return true;
			}
		});

		switch(dlgType)
		{
		// Type 2 replaces the listener, so back also finishes the activity.
		case 2:
			dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// consume every key; back closes the activity and the dialog
					if(keyCode == KeyEvent.KEYCODE_BACK){
						finish();
						dlg.dismiss();
					}
					return true;
				}
			});
			break;
		}

		dlg.showGVDialog(dlgType, msg);
	}


	@Override
	public void onQueryCompleted(CustomError error, ArrayList<User> result) {

		// The refresh state ends before the error check, so it also stops when the query fails.
		if(refreshing){

			refreshing = false;
			usersFrag.refreshDone();
		}

		//there is an error
		if(error != null)
		{
			showDialog(1, Utils.parseErrorCodes(ctx, error.getStatusCode()));
		}
	}

	@Override
	public void onBackPressed() {

		// When opened from a notification, back builds the parent stack in a new task instead of
		// just finishing.
		if(fromNotif){

			Intent upIntent = NavUtils.getParentActivityIntent(this);
			// This activity is NOT part of this app's task, so create a new task
			// when navigating up, with a synthesized back stack.
			TaskStackBuilder.create(this)
			// Add all of this activity's parents to the back stack
			.addNextIntentWithParentStack(upIntent)
			// Navigate up to the closest parent
			.startActivities();

		}
		else
			finish();
	}

	@Override
	public void onRefreshList() {

		refreshing = true;
		downloadUsers();

	}

	@Override
	public void onSearch(String s) {

		usersFrag.getUsers(null, s);

	}

	@Override
	public void cleanSearch() {

		usersFrag.getUsers(null, null);

	}

	@Override
	public void onBackWasPressed() {
		onBackPressed();
	}


}
