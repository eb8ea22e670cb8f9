/*
 * Fetches one notifier by the id passed in the "notifierId" intent extra and shows its HTML
 * catalog in a WebView. onCreate sets up the WebView and then calls getNotifier, which shows a
 * progress dialog. On success the HTML is loaded; on failure the dialog switches to an error
 * message built from the status code. Callback shows the progress bar while a page loads and hands
 * plain http links to another app. The options menu opens settings, terms or the guide, or
 * navigates up to the parent activity.
 */
package com.privenex.snotify.notifiers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.privenex.snotify.CustomApplication;
import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.CustomError;
import com.privenex.snotify.CustomResponse;
import com.privenex.snotify.R;
import com.privenex.snotify.RequestListener;
import com.privenex.snotify.Utils;
import com.privenex.snotify.customObjects.Notifier;
import com.privenex.snotify.server_requests.NotifiersRequests;
import com.privenex.snotify.settings.ChangeSettings;
import com.privenex.snotify.terms.DisplayGuide;
import com.privenex.snotify.terms.DisplayTerms;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DisplayCatalog extends ActionBarActivity
{
	private WebView mWebView;

	private String notifierId;
	private ProgressBar progressBar;

	private Context ctx;

	private CustomDialog dlg;

	@Override
	@SuppressLint("NewApi") 
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.display_catalog);

		ctx = this;

		// getExtras throws if the intent carries no extras, so callers must always supply
		// notifierId.
		notifierId = getIntent().getExtras().getString("notifierId");

		Utils.addTitle(this);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);

		mWebView = (WebView)findViewById(R.id.webView);
		mWebView.setWebViewClient(new Callback()); 
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) 
        {
        	mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        
        // setDisplayZoomControls exists from API 11. Turning it off hides the on-screen zoom
        // buttons while pinch zoom from the built-in controls keeps working.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        { // API 11
        	mWebView.getSettings().setDisplayZoomControls(false);
        }
        
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(false);
        mWebView.setWebViewClient(new Callback());
        
		getNotifier();

	}

	// Shows the progress bar while loading and opens http links in an external app
	private class Callback extends WebViewClient
	{
		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			boolean intercepted = false;
			try
			{
				if (url != null && url.startsWith("http://"))
				{
					view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					intercepted = true;
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return intercepted;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean rtn = true;
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		switch (id)
		{
			case R.id.action_settings:

				Intent i = new Intent(ctx, ChangeSettings.class);
				// Started for a result under the application's settings request code.
				startActivityForResult(i, CustomApplication.CHANGE_SETTINGS_SCREEN_REQCODE);

				break;

			case R.id.action_terms:
				Intent intent_terms = new Intent(ctx, DisplayTerms.class);
				startActivity(intent_terms);
				break;

			case R.id.action_help:
				Intent intent_help = new Intent(ctx, DisplayGuide.class);
				startActivity(intent_help);
				break;

			case android.R.id.home:
				Intent intent = NavUtils.getParentActivityIntent(this);
				// CLEAR_TOP with SINGLE_TOP returns to an existing parent instance instead of
				// stacking a new copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				NavUtils.navigateUpTo(this, intent);

				break;

			default:
				rtn = super.onOptionsItemSelected(item);
				break;
		}

		return rtn;

	}

	private void getNotifier()
	{
		// progress dialog
		showDialog(2, "");

		NotifiersRequests.getNotifier(notifierId, new RequestListener<Notifier>()
		{
			@Override
			public void onComplete(CustomResponse<Notifier> response)
			{
				// Dismissing before the load lets the progress bar from Callback take over while
				// the page renders.
				if (dlg != null)
					dlg.dismiss();
				try
				{
				
					// loadData expects percent-encoded content, but URLEncoder writes spaces as
					// '+', so those are turned back into spaces. A literal plus becomes %2B first
					// and survives: "a b+c" gives "a+b%2Bc", then "a b%2Bc", which renders as "a
					// b+c".
					mWebView.loadData(URLEncoder.encode(response.getContent().getHTMLCatalog(),"utf-8").replaceAll("\\+", " "), "text/html; charset=utf-8", null);
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				} 
			}

			@Override
			public void onError(CustomError error)
			{
				// Type 1 shows the message text built from the status code, reusing the dialog
				// that was showing progress.
				showDialog(1, Utils.parseErrorCodes(ctx, error.getStatusCode()));
			}
		});

	}

	private void showDialog(int dlgtypeCustomMessage, String message)
	{
		// Created on first use; onDestroy dismisses it and sets it to null.
		if (dlg == null)
			dlg = new CustomDialog(ctx);

		dlg.showGVDialog(dlgtypeCustomMessage, message);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (dlg != null)
		{
			dlg.dismiss();
		}

		dlg = null;

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

}
