/*
 * Shows the About screen. It sets a custom action bar title and the installed version number, then
 * wires each row of the layout. Tapping a row opens the store listing, one of the privacy, terms
 * or licenses screens, or a market picker dialog. The market row appears only when more than one
 * market is available. The label it shows is set at creation from the saved "market_country"
 * preference, and again whenever MarketSelectionFragment calls back through onSelectMarket, with
 * setItemMarketCountryText doing the code-to-name mapping both times.
 */
package com.lantavan.lantavan.view.about;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.R;
import com.lantavan.lantavan.util.Tracker;
import com.lantavan.lantavan.view.AbstractActionBarActivity;
import com.lantavan.lantavan.view.MarketSelectionFragment;

public class AboutActivity extends AbstractActionBarActivity implements MarketSelectionFragment.OnMarketSelectionFragmentInteractionListener {

    private static final String TAG = AboutActivity.class.getSimpleName();

    private ActionBar mActionBar;
    private RelativeLayout mItemStore;
    private RelativeLayout mItemPrivacyPolicy;
    private RelativeLayout mItemCGU;
    private RelativeLayout mItemLicenses;
    private RelativeLayout mItemMarket;
    /**
     * Shared by onCreate and onSelectMarket; both write it only through setItemMarketCountryText,
     * and it is never set when the market row is hidden.
     */
    private TextView mItemMarketCountry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        // Set Analytics name.
        Tracker.trackScreenWithName("About");

        /**
         * Action bar customization.
         */
        mActionBar = getSupportActionBar();

        // The Up arrow enabled here arrives in onOptionsItemSelected as android.R.id.home.
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);

        // Inflated without a parent; setCustomView attaches it to the toolbar, so getParent on the
        // next lines returns the Toolbar only after that call.
        ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.action_bar_about, null);
        mActionBar.setCustomView(actionBarLayout);
        Toolbar parent=(Toolbar)actionBarLayout.getParent();
        // Zero insets let the custom view span the full toolbar width instead of leaving the
        // default start padding.
        parent.setContentInsetsAbsolute(0, 0);

        TextView tv = (TextView) actionBarLayout.findViewById(R.id.navbar_about_title);
        tv.setText(getResources().getString(R.string.about));

        // Look up the menu items
        mItemStore = (RelativeLayout) findViewById(R.id.item_store);
        mItemPrivacyPolicy = (RelativeLayout) findViewById(R.id.item_privacy_policy);
        mItemCGU = (RelativeLayout) findViewById(R.id.item_cgu);
        mItemLicenses = (RelativeLayout) findViewById(R.id.item_licenses);
        mItemMarket = (RelativeLayout) findViewById(R.id.item_market);
        mItemMarketCountry = (TextView)findViewById(R.id.item_market_country);

        // With one or no market the row is removed from layout (GONE) and its label is left
        // untouched; otherwise the saved country is shown, falling back to "FR" when nothing has
        // been stored yet.
        if (LantavanApplication.getAvailableMarketsCount() > 1) {
            setItemMarketCountryText(LantavanApplication.getSharedPreferences().getString("market_country", "FR"));
        } else {
            mItemMarket.setVisibility(View.GONE);
        }

        TextView versionName = (TextView)findViewById(R.id.item_version_number);
        try {
            // Flags 0 request only the basic package info, which is enough for versionName; if the
            // lookup fails, the version label keeps its layout text.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName.setText(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mItemStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracker.trackOnAcceptReviewNotationInAbout();
                String appPackageName = getPackageName();
                // The market: link opens a store app directly; if no app handles it,
                // ActivityNotFoundException sends the user to the https page in a browser instead.
                String googlePlayMarketUri = "market://details?id=" + appPackageName;
                String googlePlayStoreUri = "https://play.google.com/store/apps/details?id=" + appPackageName;
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(googlePlayMarketUri)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(googlePlayStoreUri)));
                }
            }
        });

        mItemPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The privacy, terms and licenses rows all follow this pattern: an explicit intent
                // to the target activity with FLAG_ACTIVITY_NEW_TASK, started from the clicked
                // view's context.
                Intent mIntent = new Intent(AboutActivity.this, PrivacyPolicyActivity.class);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                v.getContext().startActivity(mIntent);
            }
        });

        mItemCGU.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(AboutActivity.this, CGUActivity.class);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                v.getContext().startActivity(mIntent);
            }
        });

        mItemLicenses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(AboutActivity.this, LicensesActivity.class);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                v.getContext().startActivity(mIntent);
            }
        });

        mItemMarket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new dialog is built on every tap and shown through the framework fragment
                // manager under the tag "marketSelector"; the chosen country comes back through
                // onSelectMarket because this activity implements the listener.
                MarketSelectionFragment marketSelectionFragment = new MarketSelectionFragment();
                marketSelectionFragment.show(getFragmentManager(), "marketSelector");

            }
        });

    }

    @Override
    public void onBackPressed() {
        // Call Activity implementation.
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Treats the action bar Up arrow as Back and returns true so the event is marked as
        // consumed.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSelectMarket(String country) {
        // Only the displayed label changes here; this method writes nothing to preferences.
        setItemMarketCountryText(country);
    }

    private void setItemMarketCountryText(String country) {
        // Maps a market code to its display-name resource, e.g. "DE" shows market_display_name_DE;
        // an unlisted code such as "US" falls to default and leaves the label as it was.
        switch (country) {
            case "FR":
                mItemMarketCountry.setText(getResources().getString(R.string.market_display_name_FR));
                break;
            case "DE":
                mItemMarketCountry.setText(getResources().getString(R.string.market_display_name_DE));
                break;
            case "ES":
                mItemMarketCountry.setText(getResources().getString(R.string.market_display_name_ES));
                break;
            case "IT":
                mItemMarketCountry.setText(getResources().getString(R.string.market_display_name_IT));
                break;
            case "BE":
                mItemMarketCountry.setText(getResources().getString(R.string.market_display_name_BE));
                break;
            case "GB":
                mItemMarketCountry.setText(getResources().getString(R.string.market_display_name_GB));
                break;
            case "OT":
                mItemMarketCountry.setText(getResources().getString(R.string.market_display_name_OT));
                break;
            default:
                break;
        }
    }
}
