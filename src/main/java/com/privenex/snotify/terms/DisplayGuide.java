package com.privenex.snotify.terms;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.privenex.snotify.R;
import com.privenex.snotify.Utils;
import com.privenex.snotify.settings.ChangeSettings;

/**
 * Shows the app's guide, a page in the app's assets, in the layout DisplayTerms uses for the terms.
 * It sets no result; the callers that start it for a result with REQCODE_GUIDE read none.
 */
public class DisplayGuide extends ActionBarActivity {
	private Context ctx;
	private WebView mWebView;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_display_terms);
		ctx = this;

		//Crear el Action bar
		Utils.addTitle(this);

		progressBar = (ProgressBar) findViewById(R.id.progressBar_gone);
		mWebView = (WebView) findViewById(R.id.webview_terms);

		// Shows the progress bar while the page loads.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap bitmap) {
				super.onPageStarted(view, url, bitmap);
				progressBar.setVisibility(View.VISIBLE);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.GONE);
			}
		});
		mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		mWebView.loadUrl("file:///android_asset/guide.html");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The terms' menu, without the help item that would open this screen again.
		getMenuInflater().inflate(R.menu.display_download, menu);
		menu.findItem(R.id.action_help).setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_config_dialog) {
			startActivity(new Intent(ctx, ChangeSettings.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
