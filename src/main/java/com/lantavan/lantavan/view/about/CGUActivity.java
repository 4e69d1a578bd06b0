/*
 * Shows the terms page for the current market inside a WebView, with a progress bar overlay. The
 * page URL is read from shared preferences under a key built from "cgu_url" plus the saved market
 * country. The WebViewClient shows and resets the bar when a page starts and hides it when the
 * page finishes, while the WebChromeClient moves it in between. Link taps are loaded back into the
 * same WebView, so navigation stays inside this screen.
 */
package com.lantavan.lantavan.view.about;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.R;
import com.lantavan.lantavan.util.Tracker;
import com.lantavan.lantavan.view.AbstractActionBarActivity;

public class CGUActivity extends AbstractActionBarActivity {

    private static final String TAG = CGUActivity.class.getSimpleName();

    private ActionBar mActionBar;

    /**
     * Created in onCreate; its two clients write to mProgressBar, so both fields must be assigned
     * before the first load starts.
     */
    private WebView mWebview;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cgu);

        // Set Analytics name.
        Tracker.trackScreenWithName("CGU");

        /**
         * Action bar customization.
         */
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);

        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.action_bar_about, null);
        mActionBar.setCustomView(actionBarLayout);


        // Remove padding
        Toolbar parent=(Toolbar)actionBarLayout.getParent();
        parent.setContentInsetsAbsolute(0, 0);

        TextView tv = (TextView) actionBarLayout.findViewById(R.id.navbar_about_title);
        tv.setText(getResources().getString(R.string.about_cgu_label));

        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar_cgu);
        mWebview  = (WebView) findViewById(R.id.webview);

        // Both clients are attached before loadUrl so the callbacks for the very first page reach
        // the progress bar.
        mWebview.setWebViewClient(new CustomWebViewClient());
        mWebview.setWebChromeClient(new CustomWebChromeClient());

        mWebview.getSettings().setJavaScriptEnabled(true); // enable javascript

        mWebview.getSettings().setLoadsImagesAutomatically(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        mWebview.getSettings().setBuiltInZoomControls(true);
        mWebview.getSettings().setDisplayZoomControls(false);
        // Together with a wide viewport this scales the page out to fit the screen width on first
        // display.
        mWebview.getSettings().setLoadWithOverviewMode(true);
        mWebview.getSettings().setUseWideViewPort(true);
        mWebview.getSettings().setDomStorageEnabled(true);


        mWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // The CGU URL is stored per market country
        mWebview.loadUrl(LantavanApplication.getSharedPreferences().getString("cgu_url" + LantavanApplication.getSharedPreferences().getString("market_country", "FR"), "https://api.app.example/v1.0"));
    }


    @Override
    public void onBackPressed() {
        // Call Activity implementation.
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up arrow behaves like Back and the event is reported as handled.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * CustomWebViewClient Class.
     */
    private class CustomWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hidden once the page is done; progress is also set to 100 so it ends full.
            mProgressBar.setVisibility(View.GONE);
            mProgressBar.setProgress(100);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Runs again for every navigation, including links reloaded by
            // shouldOverrideUrlLoading, so the bar restarts from 0.
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.setProgress(0);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true after loading the URL here means the WebView does not hand the link
            // to another app; every link opens in this view.
            view.loadUrl(url);
            return true;
        }
    }


    /**
     * CustomWebChromeClient Class.
     */
    private class CustomWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int progress) {
            // WebView reports progress from 0 to 100 while loading; the value is copied straight
            // into the bar.
            mProgressBar.setProgress(progress);
        }
    }
}
