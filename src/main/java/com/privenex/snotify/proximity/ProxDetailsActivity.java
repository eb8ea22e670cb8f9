/*
 * Shows one proximity message in a ProxDetailFragment and hands back to the caller which messages
 * were opened and whether one was replied to. The launching intent's extras supply the message,
 * its list position, the notifier id, a query count and optional filter and favorites flags, and
 * onCreate passes these to the first fragment. The fragment's callbacks drive the rest: each
 * displayed message is recorded, in favorites mode next and previous swap in a fresh fragment, and
 * a back request either leaves full screen or finishes with the recorded lists as the result. A
 * background task sets the action bar icon from the notifier logo held in the file cache.
 */
package com.privenex.snotify.proximity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.privenex.snotify.ConnectionConfig;
import com.privenex.snotify.CustomApplication;
import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.FileCache;
import com.privenex.snotify.Logger;
import com.privenex.snotify.R;
import com.privenex.snotify.SessionInfo;
import com.privenex.snotify.Utils;
import com.privenex.snotify.customObjects.ProximityMessage;
import com.privenex.snotify.settings.ChangeSettings;
import com.privenex.snotify.terms.DisplayGuide;
import com.privenex.snotify.terms.DisplayTerms;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class ProxDetailsActivity extends ActionBarActivity implements ProxDetailFragment.DetailsListener {
	
	private ProximityMessage message;
	private boolean replied = false;
	private int position, query_count;	
	private ProxDetailFragment dFrag;
	private FragmentManager fm;
	private String notifierId, filter;	
	private FrameLayout fLay;
	/**
	 * These two lists run in parallel, with the entry at each index of open_messages belonging to
	 * the same index of positions. Both stay null until the first onMessageDisplayed, so back()
	 * can put null extras.
	 */
	private ArrayList<ProximityMessage> open_messages;
	private ArrayList<Integer> positions;
	private Context ctx;
	/**
	 * It is public, and onDestroy dismisses it if it is still set.
	 */
	public CustomDialog dlg;
	/**
	 * This becomes true whenever the "favorites" key is present, whatever its value.
	 */
	private boolean favorites = false;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);	
		ctx = this;

		Utils.addTitle(this);
	
		fLay = (FrameLayout) findViewById(R.id.frdetails);
		RelativeLayout blank = (RelativeLayout) findViewById(R.id.blank);
		blank.setVisibility(View.GONE);
		
		// getExtras() must be non-null here, and a missing int key such as "position" reads as 0.
		message = getIntent().getExtras().getParcelable("message");
		
		position = getIntent().getExtras().getInt("position");
		notifierId = getIntent().getExtras().getString("notifierId");
		query_count = getIntent().getExtras().getInt("query_count");
		
		if (getIntent().getExtras().containsKey("filter"))
			filter = getIntent().getExtras().getString("filter");
		
		if (getIntent().getExtras().containsKey("favorites"))
			favorites = true;
		
		fm = getSupportFragmentManager();
		dFrag = ProxDetailFragment.newInstance(message, position, query_count, favorites);
		fm.beginTransaction().add(R.id.frdetails, dFrag).commit();
		
		// The icon loads after the fragment is committed; until onPostExecute runs, the action bar
		// keeps whatever icon Utils.addTitle set.
		new getIcon().execute();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.details, menu);		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();
		switch(id) {
		// The home button calls back() directly, so it works even in the large-screen landscape
		// case where onBackPressed ignores the press.
		case android.R.id.home:
			
			back();
			break;
			
			
			case R.id.settings:
				
				Intent i = new Intent(ctx,ChangeSettings.class);
				startActivity(i);
				break;
			
			case R.id.terms:
				
				Intent intent_terms = new Intent(ctx,DisplayTerms.class);
				startActivity(intent_terms);		
				break;
				
			case R.id.help:			
				
				Intent intent_help = new Intent(ctx,DisplayGuide.class);
				startActivity(intent_help);
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
			
		}
		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A successful reply finishes the screen through the normal back path, and the result then
		// carries replied=true.
		if (requestCode == CustomApplication.REPLY_MESSAGE_SCREEN_REQCODE && resultCode == RESULT_OK) {
			replied = true;
			onBackPressed();
		}
	}
	
	
	@Override
	public void onBackPressed() {
		Configuration newConfig = getResources().getConfiguration();
		// On a large screen in landscape the press is swallowed and nothing is finished.
		// onBackWasPressed from the fragment is swallowed the same way.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && Utils.hasLargeScreen(ctx))
			return;	
		back();
			
	}
	
	private void back(){

		// While the fragment is full screen, the first back only exits full screen, and a second
		// back finishes the activity.
		if (dFrag != null && dFrag.isFullScreen()) dFrag.closeFullScreen();
		else {
			if (dFrag != null) dFrag.deleteWebView();
			Intent intent = new Intent();
			// The caller receives every message shown in this session and its position, not just
			// the one it launched with.
			intent.putExtra("messages", open_messages);
			intent.putExtra("positions", positions);
			intent.putExtra("replied", replied);
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	
	@Override
	  public void onPause(){
	  super.onPause();
	}
	
	@Override
	public void onDestroy(){		
		super.onDestroy();
		
		if(dlg != null){
			dlg.dismiss();
		}
		
		dlg = null;
	}




	@Override
	public void onMessageDisplayed(ProximityMessage message, int position) {
		addMessageInfo(message, position);
	}
	
	@Override
	public void onMessageRead() {			
	}
	
	@Override
	public void onNextPressed(ProximityMessage message, int position) {
		// Outside favorites mode, next and previous do nothing here.
		if (favorites) {
			// The new fragment is built from the current message's date and id. The fifth argument
			// is 0 for next and 1 for previous (see onPrevPressed).
			dFrag = ProxDetailFragment.newInstance(position, query_count, message.getDate(), message.getId(), 0, favorites);
			fm.beginTransaction().setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out).replace(R.id.frdetails, dFrag).commit();
		}
	}

	@Override
	public void onPrevPressed(ProximityMessage message, int position) {
		if (favorites) {
			// At position 0 there is nothing before, so previous acts as back.
			if (position > 0) {
				dFrag = ProxDetailFragment.newInstance(position, query_count, message.getDate(), message.getId(), 1, favorites);
				fm.beginTransaction().setCustomAnimations(R.anim.slide_right_in, R.anim.slide_right_out).replace(R.id.frdetails, dFrag).commit();
			} else {
				back();
			}
		}
	}
	
	/**
	 * Records a shown message once per position. For example, showing positions 3, 4, 3 leaves
	 * positions as [3, 4], and the first message object seen at 3 is kept.
	 */
	private void addMessageInfo (ProximityMessage message, int position) {
		
		if (this.open_messages == null) {
			this.open_messages = new ArrayList<ProximityMessage>();
		}
		
		if (this.positions == null) {
			this.positions = new ArrayList<Integer>();
		}
		
		if (!this.positions.contains(position)) {
			this.open_messages.add(message);
			this.positions.add(position);
		}
		
	}
	
	
	@Override
	public void onError() {		
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	
		super.onConfigurationChanged(newConfig);
		
	}	


	@Override
	public void onBackWasPressed() {
		onBackPressed();
		
	}
	
	// *********************************************************************************************************
	// private classes
	
	// Loads the notifier logo from the file cache and shows it as the action bar icon
	private class getIcon extends AsyncTask<Void, Integer, Bitmap> {

		/**
		 * The stream is kept as a field and closed only on the success path in doInBackground.
		 */
		private FileInputStream input = null;
		
		@Override
		protected Bitmap doInBackground(Void... params) {
			FileCache fileCache = new FileCache(getApplicationContext());

			Bitmap bm = null;				
			// This URL string is the same one ProxFavFragListAdapter passes to ImageLoader, so the
			// same cached file is looked up here.
			String urlPhoto = ConnectionConfig.getEnvironment()+"notifier/logo?mobile="+SessionInfo.getMobile()+"&prefix="+SessionInfo.getPrefix()+"&code="+SessionInfo.getHashCode()+"&notifier="+notifierId+"&thumbnail=1";
			
			File f = fileCache.getFile(urlPhoto);
			try {				
				input = new FileInputStream(f);
				// decodeStream yields null for undecodable data, and a missing cache file goes to
				// the FileNotFoundException branch, so either way bm stays null.
				bm = BitmapFactory.decodeStream(input);
				input.close();
				Logger.i("LLEGAAAA", "llegaaaaaaaa");

			} catch (FileNotFoundException e) {
				
				e.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
	
			return bm;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(Bitmap bm) {
			// A null bitmap falls back to the bundled logo_actionbar drawable.
			if (bm != null) {
				getSupportActionBar().setIcon(new BitmapDrawable(getResources(), bm));
			} else getSupportActionBar().setIcon(R.drawable.logo_actionbar);
			
		}

		@Override
		protected void onCancelled() {

		}
	};
	
	// *********************************************************************************************************
}
