package com.lantavan.lantavan.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import com.lantavan.lantavan.AppTestCase;
import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.database.DatabaseManager;
import com.lantavan.lantavan.model.CityAutocomplete;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashScreenActivityTest extends AppTestCase {

    @Test
    public void freshLaunchStoresTheMarketDefaultsAndLocalCitiesThenOpensTheMainScreen() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();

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
        for (CityAutocomplete city : DatabaseManager.getInstance(splash).getHelper().getCityAutocompleteDao().findAll()) {
            names.add(city.getNom());
        }
        assertTrue(names.toString(), names.contains("Paris") && names.contains("Lyon") && !names.contains("London"));
    }
}
