/*
 * Displays the open-source licenses page bundled with the app in a WebView, under the shared
 * custom action bar layout with its own title. The page is loaded once in onCreate from the app
 * assets, so it needs no network. The Up arrow is routed to Back in onOptionsItemSelected, and no
 * analytics screen is tracked here.
 */
package com.lantavan.lantavan.view.about;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.lantavan.lantavan.R;
import com.lantavan.lantavan.view.AbstractActionBarActivity;

public class LicensesActivity extends AbstractActionBarActivity {

    private static final String TAG = LicensesActivity.class.getSimpleName();

    private ActionBar mActionBar;

    private WebView mWebview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_licenses);

        /**
         * Action bar customization.
         */
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);

        // Same custom bar pattern as the other About screens; the parent Toolbar exists only after
        // setCustomView.
        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.action_bar_about, null);
        mActionBar.setCustomView(actionBarLayout);


        // Remove padding
        Toolbar parent=(Toolbar)actionBarLayout.getParent();
        parent.setContentInsetsAbsolute(0, 0);

        TextView tv = (TextView) actionBarLayout.findViewById(R.id.navbar_about_title);
        tv.setText(getResources().getString(R.string.about_licences_label));

        mWebview = (WebView) findViewById(R.id.webview);
        mWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebview.loadUrl("file:///android_asset/www/open_source_licenses.html");
    }

    @Override
    public void onBackPressed() {
        // Call Activity implementation.
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up arrow is handled as Back and marked as consumed.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
