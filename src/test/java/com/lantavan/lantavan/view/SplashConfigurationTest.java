/*
 * Checks how SplashScreenActivity handles versioning settings already stored in shared
 * preferences, and a configuration it cannot parse. launchWithStoredType writes "type" and
 * "action_url"; launch stops the app's request queue so the splash screen's own download never
 * answers, builds the activity and idles until it starts an activity or shows a dialog. Each test
 * pairs one stored type with the behavior its name states, then drives the dialog's buttons or
 * back key and checks finishing and started intents.
 */
package com.lantavan.lantavan.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;

import com.lantavan.lantavan.AppController;
import com.lantavan.lantavan.AppTestCase;
import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.R;
import com.lantavan.lantavan.util.ContextInit;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The splash screen's versioning dialog, and a configuration it cannot read (the download: SplashScreenActivityTest). */
public class SplashConfigurationTest extends AppTestCase {

    /**
     * Stored as action_url; the mandatory update must open exactly this address.
     */
    private static final String UPDATE_URL = "https://store.example/lantavan";

    private static SharedPreferences settings() {
        return LantavanApplication.getSharedPreferences();
    }

    @Test
    public void blockedVersionHasNoWayIntoTheApp() throws Exception {
        SplashScreenActivity splash = launchWithStoredType(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The blocked dialog cannot be cancelled: the back key finishes the splash screen, and the
        // negative button starts no activity.
        assertFalse(shadowOf(dialog).isCancelable());

        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(splash.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil(() -> true);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void mandatoryUpdateOnlyOpensTheUpdate() throws Exception {
        SplashScreenActivity splash = launchWithStoredType(2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        // The mandatory dialog hides its negative button; the second null check shows the positive
        // button started one intent only.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> true);
        Intent update = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals(UPDATE_URL, update.getDataString());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void optionalAndInfoDialogsAreDismissedIntoTheApp() throws Exception {
        // optional: its dismiss button ("Later")
        SplashScreenActivity splash = launchWithStoredType(3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil(() -> true);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        // info: the back key
        splash = launchWithStoredType(4);
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        idleUntil(() -> true);
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unreadableConfigurationLeavesTheAppUsable() throws Exception {
        // the back end's configuration, with a versioning type this app does not know
        JSONObject conf = new JSONObject(new String(new URL(LantavanApplication.getContext()
                .getString(R.string.conf_file_url)).openStream().readAllBytes(), "UTF-8"));
        // Type 5 is outside the known values; whether storing it throws or not, the stored type
        // must end up 0.
        conf.put("type", 5);
        // what the splash screen's listener does with it
        try {
            ContextInit.putConfInSharedPreferences(conf);
        } catch (JSONException e) {
            ContextInit.checkConfInSharedPreferences();
        }
        // The default of -1 tells a missing key apart from the stored 0.
        assertEquals(0, settings().getInt("type", -1));

        SplashScreenActivity splash = launch();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /** A later launch: the versioning settings that the last configuration stored. */
    private static SplashScreenActivity launchWithStoredType(int type) throws Exception {
        // commit() writes before the activity is built, so the splash screen reads these values.
        settings().edit().putInt("type", type).putString("action_url", UPDATE_URL).commit();
        return launch();
    }

    /** A launch whose own download has not come back yet: the splash screen goes by the stored settings. */
    private static SplashScreenActivity launch() throws Exception {
        // With the queue stopped, the configuration download cannot answer, so the splash screen
        // acts only on the stored settings.
        AppController.getInstance(LantavanApplication.getContext()).getRequestQueue().stop();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null
                || ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return splash;
    }
}
