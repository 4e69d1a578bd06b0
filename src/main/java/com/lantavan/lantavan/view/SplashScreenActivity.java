/*
 * Splash screen that shows the app version and, each time the activity resumes, runs a task that
 * prepares shared preferences and then chooses the next screen. The background step queues a
 * request for a remote configuration and seeds the review keys and market settings on first run.
 * It also sets a Firebase user property with the market. The request completes asynchronously, so
 * onPostExecute reads whatever the preferences hold at that moment, which may be values stored by
 * an earlier launch. A "type" of 0 opens MainActivity directly. Other values show a versioning
 * dialog whose texts come from the preferences, with resource strings as fallbacks. Cancelling
 * that dialog reaches onCancel, which opens MainActivity only if enter_app was set.
 */
package com.lantavan.lantavan.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lantavan.lantavan.AppController;
import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.R;
import com.lantavan.lantavan.notification.MyFirebaseMessagingService;
import com.lantavan.lantavan.util.ContextInit;
import com.lantavan.lantavan.util.Tracker;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends AbstractActivity implements DialogInterface.OnCancelListener{
    private static final String TAG = "SplashScreenActivity";

    // Show time in milliseconds
    private static final int SHOW_TIME = 1300;

    /**
     * Set only when a dismiss button is added; onCancel reads it to decide whether cancelling
     * enters the app.
     */
    private boolean enter_app = false;
    /**
     * Kept so a dialog left from an earlier resume can be dismissed before a new one is shown.
     */
    private AlertDialog alert;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView(R.layout.activity_splash_screen);

        Tracker.trackScreenWithName("Splash");

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, for example after coming back from the browser opened by the
        // action button, so the dialog is rebuilt each time.
        new MyTask().execute();
    }

    protected class MyTask extends AsyncTask<Context, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {
                TextView text = (TextView) findViewById(R.id.version_number);
                // versionName from the manifest; if the lookup fails, the stack trace is printed
                // and the text keeps its layout value.
                String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                text.setText(version);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }


        @Override
        protected String doInBackground(Context... params) {
            // Conf
            JsonObjectRequest confRequest = new JsonObjectRequest( Request.Method.GET, getResources().getString(R.string.conf_file_url), null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    try {
                        // If the JSON cannot be stored, ContextInit.checkConfInSharedPreferences
                        // runs instead.
                        ContextInit.putConfInSharedPreferences(jsonObject);
                    } catch (JSONException e1) {
                        ContextInit.checkConfInSharedPreferences();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });

            // Queuing returns at once; the response listener runs later, independently of this
            // task.
            AppController.getInstance(getApplicationContext()).addToRequestQueue(confRequest);


            // Review init
            if(!LantavanApplication.getSharedPreferences().contains("last_review_daytime")) {
                // Written once on first run; it is the reference time for the first 7-day wait in
                // ReviewPopupFragment.isReviewAuthorizedToDisplay.
                LantavanApplication.getSharedPreferences().edit().putLong("last_review_daytime", System.currentTimeMillis()).commit();
            }

            // - show review by default
            if(!LantavanApplication.getSharedPreferences().contains("should_show_review")) {
                // Seeded only if absent, so a stored false from the review popup is never
                // overwritten.
                LantavanApplication.getSharedPreferences().edit().putBoolean("should_show_review", true).commit();
            }

            // Market dependencies init
            // -- market
            if(!LantavanApplication.getSharedPreferences().contains("market_country")) {
                // The presence of "market_country" gates this whole block, so the market,
                // publisher, currency and local cities are derived from the resource country code
                // only once.
                String country_code = getResources().getString(R.string.app_locale_code_country);

                LantavanApplication.getSharedPreferences().edit().putString("market_country", ContextInit.getMarketCodeForMarket(country_code)).commit();

                // -- publisher
                LantavanApplication.getSharedPreferences().edit().putString("publisher_code", ContextInit.getPublisherCodeForCountry(country_code)).commit();

                // -- default currency
                LantavanApplication.getSharedPreferences().edit().putString("default_currency", ContextInit.getCurrencyForMarket(country_code)).commit();

                // - local cities search place default values
                ContextInit.putLocalAutocompleteCitiesInDb(country_code);
            }

            //Firebase analytics audience broadcast
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(LantavanApplication.getContext());
            // Falls back to "gb" when no market is stored.
            mFirebaseAnalytics.setUserProperty(MyFirebaseMessagingService.USER_PROPERTY_MARKET, LantavanApplication.getSharedPreferences().getString("market_country", "gb"));

            // The result carries nothing; onPostExecute relies only on the preferences.
            return "";
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // "type" is read after the background step; a missing value counts as 0.
            int versioning_control_type = LantavanApplication.getSharedPreferences().getInt("type", 0);
            if(versioning_control_type == 0){
                // Versioning control DISABLED
                // Enter application
                // Calling MainActivity
                Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                // finish() removes the splash from the back stack.
                startActivity(intent);
                // Don't redisplay SplashScreen if home button pressed to go back to the App
                finish();
            } else {
                // Versioning control ENABLED
                String title ="";
                String message = "";
                String dismiss_button_label = "";
                String action_button_label = "";
                String action_url = "";
                boolean can_enter_app = false;
                // 1 = blocked, 2 = mandatory, 3 = optional, 4 = info; any other non-zero value
                // leaves all texts empty and can_enter_app false, giving a dialog with no buttons
                // that cannot be cancelled.
                switch(versioning_control_type){
                    case 1:
                        //BLOCKED
                        title = LantavanApplication.getSharedPreferences().getString("title", getResources().getString(R.string.versioning_default_blocked_title));
                        message = LantavanApplication.getSharedPreferences().getString("message", getResources().getString(R.string.versioning_default_blocked_message));
                        dismiss_button_label = LantavanApplication.getSharedPreferences().getString("dismiss_button_label", getResources().getString(R.string.versioning_default_blocked_dismiss_button_label));
                        can_enter_app = false;
                        break;
                    case 4:
                        //INFO
                        title = LantavanApplication.getSharedPreferences().getString("title", getResources().getString(R.string.versioning_default_info_title));
                        message = LantavanApplication.getSharedPreferences().getString("message", getResources().getString(R.string.versioning_default_info_message));
                        dismiss_button_label = LantavanApplication.getSharedPreferences().getString("dismiss_button_label", getResources().getString(R.string.versioning_default_info_dismiss_button_label));
                        can_enter_app = true;
                        break;
                    case 3:
                        //OPTIONAL
                        title = LantavanApplication.getSharedPreferences().getString("title", getResources().getString(R.string.versioning_default_optional_title));
                        message = LantavanApplication.getSharedPreferences().getString("message", getResources().getString(R.string.versioning_default_optional_message));
                        dismiss_button_label = LantavanApplication.getSharedPreferences().getString("dismiss_button_label", getResources().getString(R.string.versioning_default_optional_dismiss_button_label));
                        action_button_label = LantavanApplication.getSharedPreferences().getString("action_button_label", getResources().getString(R.string.versioning_default_optional_action_button_label));
                        action_url = LantavanApplication.getSharedPreferences().getString("action_url", getResources().getString(R.string.versioning_default_optional_action_url));
                        can_enter_app = true;
                        break;
                    case 2:
                        //MANDATORY
                        title = LantavanApplication.getSharedPreferences().getString("title", getResources().getString(R.string.versioning_default_mandatory_title));
                        message = LantavanApplication.getSharedPreferences().getString("message", getResources().getString(R.string.versioning_default_mandatory_message));
                        action_button_label = LantavanApplication.getSharedPreferences().getString("action_button_label", getResources().getString(R.string.versioning_default_mandatory_action_button_label));
                        action_url = LantavanApplication.getSharedPreferences().getString("action_url", getResources().getString(R.string.versioning_default_mandatory_action_url));
                        can_enter_app = false;
                        break;
                    default:
                        break;
                }
                // Final copy so the button listener can read it.
                final String url = action_url;
                AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreenActivity.this);

                builder.setTitle(title);
                builder.setMessage(message);

                //The user can skip the Popup
                if (!"".equals(dismiss_button_label)) {
                    // Example: for case 1 enter_app is false, so cancelling via the dismiss button
                    // stays on the splash screen; for cases 3 and 4 it opens MainActivity.
                    enter_app = can_enter_app;
                    builder.setNegativeButton(dismiss_button_label, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int id) {
                            // cancel() rather than dismiss() so onCancel fires.
                            dialogInterface.cancel();
                        }
                    });
                }
                //Action Button
                if (!"".equals(action_button_label) && !"".equals(action_url)) {
                    builder.setPositiveButton(action_button_label, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int id) {
                            try {
                                // If no activity can handle the URL, the exception is caught and a
                                // toast is shown instead.
                                Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent1);
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), "Unable to Connect Try Again...",
                                        Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                            }
                            // dismiss() does not fire onCancel, so the app is not entered; the
                            // dialog returns on the next resume.
                            dialogInterface.dismiss();
                        }
                    });
                }
                // dismiss the dialog left by a former start (left with home) before showing this one
                if (alert != null) {
                    alert.dismiss();
                }
                alert = builder.create();
                // The activity receives every cancel, from the dismiss button or, when allowed,
                // from back or an outside touch.
                alert.setOnCancelListener(SplashScreenActivity.this);

                if(!can_enter_app) {
                    // Blocked and mandatory dialogs cannot be cancelled by back or an outside
                    // touch.
                    alert.setCanceledOnTouchOutside(false);
                    alert.setCancelable(false);
                    alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialogInterface, int keyCode,
                                             KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                // Back closes the splash instead, and returning true consumes the
                                // key.
                                finish();
                                return true;
                            }
                            return false;
                        }
                    });
                }
                alert.show();
            }

        }
    }


    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // We want to enter the app if cancelled
        if(enter_app) {
            // Same path as the direct entry: open MainActivity, then finish the splash.
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }

    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context so views inflated by this activity go through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }
}
