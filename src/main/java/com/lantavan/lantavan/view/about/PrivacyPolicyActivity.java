/*
 * Shows the privacy policy screen; all of its content comes from the activity_privacy_policy
 * layout, with no WebView or URL loading here. onCreate records the screen with Tracker and swaps
 * the action bar title for the shared custom layout carrying the privacy label. The Up arrow is
 * routed to Back in onOptionsItemSelected.
 */
package com.lantavan.lantavan.view.about;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.lantavan.lantavan.R;
import com.lantavan.lantavan.util.Tracker;
import com.lantavan.lantavan.view.AbstractActionBarActivity;

public class PrivacyPolicyActivity extends AbstractActionBarActivity {

    private static final String TAG = PrivacyPolicyActivity.class.getSimpleName();

    private ActionBar mActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy_policy);

        // Set Analytics name.
        Tracker.trackScreenWithName("PrivacyPolicy");

        /**
         * Action bar customization.
         */
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);

        // Inflated without a parent; setCustomView attaches it, which is what makes getParent
        // return the Toolbar below.
        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.action_bar_about, null);
        mActionBar.setCustomView(actionBarLayout);


        // Remove padding
        Toolbar parent=(Toolbar)actionBarLayout.getParent();
        // Zero insets remove the toolbar's default start padding around the custom title.
        parent.setContentInsetsAbsolute(0, 0);

        TextView tv = (TextView) actionBarLayout.findViewById(R.id.navbar_about_title);
        tv.setText(getResources().getString(R.string.about_privacy_policy_label));

    }

    @Override
    public void onBackPressed() {
        // Call Activity implementation.
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up arrow handled as Back; returning true stops further menu handling.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
