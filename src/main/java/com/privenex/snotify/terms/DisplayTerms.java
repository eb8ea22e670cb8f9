package com.privenex.snotify.terms;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.R;
import com.privenex.snotify.Utils;
import com.privenex.snotify.settings.ChangeSettings;

/**
 * Clase que muestra los términos legales de uso de la app.
 */
public class DisplayTerms extends ActionBarActivity {
    /**
     * Set to the activity itself in onCreate, then used for resource lookups and for building the
     * menu intents.
     */
    private Context ctx;
    private CustomDialog dlg;
    private WebView mWebView;
    private ProgressBar progressBar;
    private Typeface tf_bold;
    private FrameLayout frameLayout;

    /**
     * NewApi is suppressed because setLayerType and setDisplayZoomControls run only behind the
     * SDK_INT checks below.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_terms);
        ctx = this;

        //Crear el Action bar
        Utils.addTitle(this);

        //progressBar
        progressBar = (ProgressBar) findViewById(R.id.progressBar_gone);

        //Web view
        mWebView = (WebView) findViewById(R.id.webview_terms);
        frameLayout = (FrameLayout) findViewById(R.id.framelayout_webview);
        tf_bold = Typeface.createFromAsset(this.getAssets(),"ProximaNova-Bold.otf");

        //Cabecera de texto sobre la vista web
        FrameLayout.LayoutParams lay = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);

        // The header is built in code and added last to frameLayout; since a FrameLayout draws
        // later children on top, it sits over earlier children, full width at the top.
        TextView tv1 = new TextView(this);
        tv1.setText(R.string.terms_basic);
        // A plain number here is taken as scaled pixels (sp), so the header follows the user's
        // font size setting.
        tv1.setTextSize(16);
        tv1.setGravity(Gravity.CENTER);
        tv1.setTextColor(ctx.getResources().getColor(R.color.error_red));
        tv1.setTypeface(tf_bold);
        tv1.setBackgroundColor(ctx.getResources().getColor(R.color.taskBar));
        frameLayout.addView(tv1,lay);

        // The client has to be set before loadUrl so that onPageStarted shows the progress bar for
        // the first page.
        mWebView.setWebViewClient(new Callback());

        //Permitir el zoom en la Vista web
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);

        //Callback para la Vista web
        mWebView.setWebViewClient(new Callback());

        //Ajuste del WebView
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // chromium, disable hardware acceleration
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // setDisplayZoomControls needs API 11; it hides the on-screen zoom buttons, while pinch
        // zoom stays on through setBuiltInZoomControls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.getSettings().setDisplayZoomControls(false);
        }

        mWebView.getSettings().setLoadWithOverviewMode(true);
        // With the wide viewport off, the page is laid out at the WebView's own width, and the
        // single-column layout wraps the text to fit.
        mWebView.getSettings().setUseWideViewPort(false);

        mWebView.loadUrl("file:///android_asset/terms.html");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.display_download, menu);
        // Returning true makes the inflated items appear in the action bar.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bReturn;

        // Each handled item returns true; any other item is passed to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
               Intent intent = NavUtils.getParentActivityIntent(this);
                // CLEAR_TOP with SINGLE_TOP brings back an existing parent instance in the task,
                // with the activities above it removed, instead of stacking a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                NavUtils.navigateUpTo(this, intent);
                bReturn=true;
                break;
           case R.id.action_config_dialog:
               Intent i = new Intent(ctx, ChangeSettings.class);
               startActivity(i);
               bReturn=true;
               break;
            case R.id.action_help:
                Intent intent_help = new Intent(ctx, DisplayGuide.class);
                startActivity(intent_help);
                bReturn=true;
                break;
           default:
                bReturn = super.onOptionsItemSelected(item);
        }
        return bReturn;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed before its reference is dropped, so no dialog window stays
        // attached to the destroyed activity.
        if (dlg != null) dlg.dismiss();
        dlg = null;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * An inner, non-static class, so it can reach the activity's progressBar field.
     */
    private class Callback extends WebViewClient{
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap bitmap) {
            super.onPageStarted(view, url, bitmap);
            progressBar.setVisibility(View.VISIBLE);
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try{
                if((url != null) && (url.startsWith("http://"))) {
                    view.getContext().startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }else{
                    return false;
                }
            } catch (Exception e) {
                // If starting the intent fails, for example because no app handles the URL, the
                // error is logged and false lets the WebView load the link itself.
                e.printStackTrace();
                return false;
            }
        }
    }
}
