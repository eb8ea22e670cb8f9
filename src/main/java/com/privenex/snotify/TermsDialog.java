/*
 * Shows a dialog with no title, where a WebView displays the bundled terms.html asset, using two
 * fonts loaded from the assets. The constructor builds the whole view and casts the context to
 * Activity, so the dialog must be created with an Activity. Both buttons dismiss the dialog by
 * default. setOkButtonCustomClick replaces the OK handler, and showGVDialog posts show() to the UI
 * thread.
 */
package com.privenex.snotify;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TermsDialog extends Dialog implements DialogInterface, View.OnClickListener {
	Context mContext;
	
	private TextView mMessage;
	
	Button cancelButton;
	Button okButton;
	
	LinearLayout btnLayout = null;
	LinearLayout mLayout = null;
	
	View decorView = null;
	private Typeface tf_reg, tf_black;
	private Activity mActivity;
	private WebView wv_terms;
	
	@SuppressLint("NewApi") public TermsDialog(Context context) {
		super(context);

		mContext = context;
		// Throws ClassCastException for a non-Activity context. The Activity is needed for
		// runOnUiThread in showGVDialog.
		mActivity = (Activity) mContext;
		
		tf_reg = Typeface.createFromAsset(mContext.getAssets(), "ProximaNova-Regular.otf");
		tf_black = Typeface.createFromAsset(mContext.getAssets(), "ProximaNova-Bold.otf");
		
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.terms);
		
		decorView = getWindow().getDecorView();
		// Clearing the window background means only the layout's own background is shown.
		decorView.setBackgroundResource(android.R.color.transparent);
		
		mLayout = (LinearLayout) findViewById(R.id.layout_message);
		btnLayout = (LinearLayout)findViewById(R.id.llBotones);
		
		okButton = (Button) findViewById(R.id.btn_si);		
		// The dialog is its own OK listener: onClick dismisses it unless setOkButtonCustomClick
		// installs another listener.
		okButton.setOnClickListener(this);
		okButton.setTypeface(tf_black);
		
	
		cancelButton = (Button) findViewById(R.id.btn_no);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Dismisses only while the dialog is showing.
				if(isShowing()){
					dismiss();
				}				
			}
		});
		
		cancelButton.setTypeface(tf_black);

		mMessage = (TextView)findViewById(R.id.tv_terms_header);
		mMessage.setTypeface(tf_black);
		

		
		wv_terms = (WebView) findViewById(R.id.wv_terms);
		
		wv_terms.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
	
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
         wv_terms.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        wv_terms.getSettings().setSupportZoom(true);
        wv_terms.getSettings().setBuiltInZoomControls(true);
        // setDisplayZoomControls exists only from API 11, so the call is gated. Pinch zoom keeps
        // working with the on-screen buttons hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            wv_terms.getSettings().setDisplayZoomControls(false);
        }

        wv_terms.getSettings().setLoadWithOverviewMode(true);
        wv_terms.getSettings().setUseWideViewPort(false);

		wv_terms.loadUrl("file:///android_asset/terms.html");

	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		
		if (v==okButton){
			this.dismiss();
		}		
	}

	/**
	 * Replaces the default dismissing listener, so the new listener must dismiss the dialog itself
	 * if that is wanted.
	 */
	public void setOkButtonCustomClick(View.OnClickListener listener){
		okButton.setOnClickListener(listener);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

	}

	/**
	 * May be called off the UI thread, because show() is posted through the Activity's
	 * runOnUiThread.
	 */
	public void showGVDialog(){
		
		mActivity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				show();
			}
		});
		
	}
	
}
