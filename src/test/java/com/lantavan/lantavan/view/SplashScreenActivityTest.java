/*
 * Starts the splash screen under Robolectric and checks what a first launch leaves behind. The
 * main screen is started and the splash finishes, and the market defaults are written to shared
 * preferences. The city autocomplete table is filled, and the downloaded configuration lands in
 * the cache and in the preferences. The test waits on idleUntil for the two results it polls, the
 * next started activity and the partner whitelist, before asserting on them.
 */
package com.lantavan.lantavan.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import com.lantavan.lantavan.AppTestCase;
import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.database.DatabaseManager;
import com.lantavan.lantavan.model.CityAutocomplete;
import com.lantavan.utils.CacheData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashScreenActivityTest extends AppTestCase {

    @Test
    public void freshLaunchStoresTheMarketDefaultsLocalCitiesAndConfigurationThenOpensTheMainScreen() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

        // A one-element array lets the lambda given to idleUntil store the intent it finds, since
        // a lambda can only capture effectively final locals.
        Intent[] next = new Intent[1];
        assertTrue(idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null));
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // app_locale_code_country is FR
        SharedPreferences settings = LantavanApplication.getSharedPreferences();
        assertEquals("FR", settings.getString("market_country", null));
        assertEquals("KBFR", settings.getString("publisher_code", null));
        assertEquals("EUR", settings.getString("default_currency", null));

        List<String> names = new ArrayList<>();
        // Reads every row of the city autocomplete table through the shared DatabaseManager; only
        // names are compared, so row order and count do not matter.
        for (CityAutocomplete city : DatabaseManager.getInstance(splash).getHelper().getCityAutocompleteDao().findAll()) {
            names.add(city.getNom());
        }
        // The list is the failure message, so a failed run shows what was actually stored.
        assertTrue(names.toString(), names.contains("Paris") && names.contains("Lyon") && !names.contains("London"));

        // the downloaded configuration, each setting with the type it is read with
        CacheData cache = CacheData.getInstance(splash);
        // Waits again, because reading the whitelist before idleUntil returns true could still
        // give null.
        assertTrue(idleUntil(() -> cache.getPartnersWhitelist("GB") != null));
        assertArrayEquals(new int[]{14, 7, 9, 12}, cache.getPartnersWhitelist("GB"));
        assertEquals("http://127.0.0.1:8631", settings.getString("requester_endpoint", null));
        // Each setting is read with the getter of its stored type; SharedPreferences throws
        // ClassCastException if a key was stored with another type.
        assertEquals(30, settings.getInt("routes_timeout_in_seconds", 0));
        assertEquals(1.17f, settings.getFloat("GBP-EUR", 0f), 0.0001f);
        assertEquals(Collections.singleton("127.0.0.1:8631/redirect.php"), settings.getStringSet("redirect_hosts", null));
    }
}
