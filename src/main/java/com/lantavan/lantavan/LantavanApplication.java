/*
 * Application subclass that stores itself in a static field on creation, so static helpers can
 * reach the application context, the two private preference files and resources without a Context
 * argument. It also counts started activities through onActivityStart and onActivityStop to notice
 * a return from the background and report it to Tracker.
 */
package com.lantavan.lantavan;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;

import com.lantavan.lantavan.util.Tracker;

public class LantavanApplication extends Application {

    private static final String TAG = "LantavanApplication";

    private static final String PREFERENCES_NAME = "lantavan_preferences";
    private static final String SECURED_PREFERENCES_NAME = "lantavan_secured_preferences";

    private static LantavanApplication mInstance;

    // Number of started activities: 0 means the application is in the background
    private int mStartedActivitiesCount = 0;
    /**
     * Set when the count drops to zero and cleared on the next start, so nothing is reported at
     * first launch, only on a return.
     */
    private boolean mWentToBackground = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Every static getter below dereferences mInstance, so they work only after onCreate has
        // run.
        mInstance = this;
        Tracker.trackOnApplicationOpen();
    }

    public static Context getContext() {
        return mInstance.getApplicationContext();
    }

    public static SharedPreferences getSharedPreferences() {
        return mInstance.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    // Marketplace credentials are kept apart from the other settings
    public static SharedPreferences getSecuredSharedPreferences() {
        return mInstance.getSharedPreferences(SECURED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static Typeface getDefaultBoldTypeface() {
        return Typeface.DEFAULT_BOLD;
    }

    public static Typeface getDefaultRegularTypeface() {
        return Typeface.DEFAULT;
    }

    public static int getAvailableMarketsCount() {
        return getContext().getResources().getStringArray(R.array.available_markets).length;
    }

    public void onActivityStart(Activity activity) {
        // Example: stopping the last activity sets the flag; the next start sees count 0 and the
        // flag set, tracks once and clears the flag, so a second activity starting right after
        // does not track again.
        if (mStartedActivitiesCount == 0 && mWentToBackground) {
            mWentToBackground = false;
            Tracker.trackOnApplicationForeground();
        }
        mStartedActivitiesCount++;
    }

    public void onActivityStop(Activity activity) {
        // Start and stop calls must come in pairs, or the count will not be zero exactly when no
        // activity is started.
        mStartedActivitiesCount--;
        if (mStartedActivitiesCount == 0) {
            mWentToBackground = true;
        }
    }
}
