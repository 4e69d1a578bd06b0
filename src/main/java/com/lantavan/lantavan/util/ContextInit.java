/*
 * Static helpers for market and configuration setup. putConfInSharedPreferences copies a
 * downloaded JSON configuration into the main preferences and the partner whitelists into
 * CacheData. checkConfInSharedPreferences repairs the versioning type when that copy could not be
 * made. The market helpers all start from getMarketCodeForMarket, which folds any country into one
 * of seven codes. putLocalAutocompleteCitiesInDb uses that code to seed the city table from a
 * bundled asset.
 */
package com.lantavan.lantavan.util;

import android.content.SharedPreferences;
import android.util.Log;

import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.R;
import com.lantavan.lantavan.database.DatabaseManager;
import com.lantavan.lantavan.database.dao.CityAutocompleteDao;
import com.lantavan.lantavan.model.CityAutocomplete;
import com.lantavan.utils.CacheData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Market defaults and the settings of the downloaded configuration file
 */
public class ContextInit {

    private static final String TAG = "ContextInit";

    /**
     * Asset read by putLocalAutocompleteCitiesInDb; its top-level keys are market codes.
     */
    private static final String LOCAL_CITIES_FILE = "local_cities.json";

    // settings read with getString()
    private static final String[] STRING_KEYS = {
            "routes_endpoint", "routes_service_name",
            "requester_endpoint", "requester_service_name",
            "city_from_location_endpoint", "city_from_location_service_name",
            "autocompletion_endpoint", "autocompletion_service_name",
            "login_endpoint", "login_service_name",
            "send_password_endpoint", "send_password_service_name",
            "user_info_endpoint", "user_info_service_name",
            "redirect_endpoint", "redirect_service_name"};

    // settings read with getInt()
    private static final String[] INT_KEYS = {
            "routes_cache_ttl_in_seconds", "routes_timeout_in_seconds",
            "requester_cache_ttl_in_seconds", "requester_timeout_in_seconds",
            "user_info_cache_ttl_in_seconds", "user_info_timeout_in_seconds",
            "prompt_user_review_enabled"};

    // settings read with getFloat()
    private static final String[] FLOAT_KEYS = {"USD-EUR", "GBP-EUR", "EUR-USD", "GBP-USD", "USD-GBP", "EUR-GBP"};

    // versioning ("type" 0 to 4) texts: when missing, the splash screen shows its own default for the type
    private static final String[] VERSIONING_KEYS = {"title", "message", "dismiss_button_label", "action_button_label", "action_url"};

    // settings suffixed with the market code (blog_urlFR, cgu_urlGB...): a market without one has none
    private static final String[] MARKET_KEYS = {"blog_url", "cgu_url"};

    /**
     * Every key in STRING_KEYS, INT_KEYS and FLOAT_KEYS is required. JSONObject throws
     * JSONException when a key is missing or cannot be converted, and the exception leaves before
     * commit, so the stored preferences stay as they were.
     */
    public static void putConfInSharedPreferences(JSONObject conf) throws JSONException {
        SharedPreferences.Editor editor = LantavanApplication.getSharedPreferences().edit();

        for (String key : STRING_KEYS) {
            editor.putString(key, conf.getString(key));
        }
        for (String key : INT_KEYS) {
            editor.putInt(key, conf.getInt(key));
        }
        for (String key : FLOAT_KEYS) {
            // Rates are stored as float and so keep only about seven significant digits of the
            // JSON double.
            editor.putFloat(key, (float) conf.getDouble(key));
        }

        int type = conf.getInt("type");
        // Only types 0 to 4 are accepted; any other value aborts the whole update before commit.
        if (type < 0 || type > 4) {
            throw new JSONException("Unknown versioning type " + type);
        }
        editor.putInt("type", type);
        for (String key : VERSIONING_KEYS) {
            // Absent texts are removed rather than skipped, so texts from an earlier configuration
            // do not survive into this one.
            if (conf.has(key)) {
                editor.putString(key, conf.getString(key));
            } else {
                editor.remove(key);
            }
        }

        JSONArray hosts = conf.getJSONArray("redirect_hosts");
        // The set drops duplicate hosts, and putStringSet replaces the previous set as a whole.
        Set<String> redirect_hosts = new HashSet<>();
        for (int i = 0; i < hosts.length(); i++) {
            redirect_hosts.add(hosts.getString(i));
        }
        editor.putStringSet("redirect_hosts", redirect_hosts);

        // Only markets listed in available_markets are examined; keys in the file for any other
        // market are ignored.
        String[] markets = LantavanApplication.getContext().getResources().getStringArray(R.array.available_markets);
        for (String market : markets) {
            for (String key : MARKET_KEYS) {
                if (conf.has(key + market)) {
                    editor.putString(key + market, conf.getString(key + market));
                } else {
                    editor.remove(key + market);
                }
            }
        }

        // read the whitelists before anything is stored, so that a bad file stores nothing
        JSONObject whitelists = conf.getJSONObject("partners_whitelist");
        Map<String, int[]> partners_whitelists = new HashMap<>();
        Iterator<String> markets_keys = whitelists.keys();
        while (markets_keys.hasNext()) {
            String market = markets_keys.next();
            // Each value must be an array of integers; a non-integer entry throws, and nothing is
            // committed.
            JSONArray ids = whitelists.getJSONArray(market);
            int[] partners_id = new int[ids.length()];
            for (int i = 0; i < ids.length(); i++) {
                partners_id[i] = ids.getInt(i);
            }
            partners_whitelists.put(market, partners_id);
        }

        // commit writes synchronously, so the settings are stored before any whitelist is saved.
        editor.commit();

        // One save per market key found in partners_whitelist, in no fixed order.
        for (Map.Entry<String, int[]> whitelist : partners_whitelists.entrySet()) {
            CacheData.getInstance(LantavanApplication.getContext()).savePartnersWhitelist(whitelist.getValue(), whitelist.getKey());
        }
    }

    /**
     * After a configuration file that could not be read: what the splash screen needs to go on
     */
    public static void checkConfInSharedPreferences() {
        SharedPreferences settings = LantavanApplication.getSharedPreferences();
        // The default of 0 hides whether the key exists, hence the separate contains check. A
        // stored 7 and a missing key both become 0, while a stored 3 is kept.
        int type = settings.getInt("type", 0);
        if (!settings.contains("type") || type < 0 || type > 4) {
            settings.edit().putInt("type", 0).commit();
        }
    }

    public static String getMarketCodeForMarket(String market) {
        // Switching on a null String throws NullPointerException. Matching is case-sensitive: UK
        // gives GB, FR gives FR, and US or lowercase fr gives OT.
        switch (market) {
            case "FR":
            case "DE":
            case "ES":
            case "IT":
            case "BE":
            case "GB":
                return market;
            case "UK":
                return "GB";
            default:
                return "OT";
        }
    }

    public static String getPublisherCodeForCountry(String country) {
        // Example: UK gives KBGB, and any unlisted country gives KBOT.
        return "KB" + getMarketCodeForMarket(country);
    }

    public static String getCurrencyForMarket(String market) {
        // Only markets mapped to GB use GBP: UK gives GBP, and CH gives EUR.
        switch (getMarketCodeForMarket(market)) {
            case "GB":
                return "GBP";
            default:
                return "EUR";
        }
    }

    public static String getOrigineForCountry(String country) {
        // Example: DE gives app_android_de, and an unlisted country gives app_android_ot.
        return "app_android_" + getMarketCodeForMarket(country).toLowerCase();
    }

    public static String getDomainForCountry(String country) {
        // Example: GB or UK gives co.uk, and OT gives com.
        switch (getMarketCodeForMarket(country)) {
            case "FR":
                return "fr";
            case "DE":
                return "de";
            case "ES":
                return "es";
            case "IT":
                return "it";
            case "BE":
                return "be";
            case "GB":
                return "co.uk";
            default:
                return "com";
        }
    }

    public static String getDisplayCountryNameForMarket(String market) {
        // Names come from string resources, so they follow the device language; unlisted markets
        // get the OT entry.
        switch (getMarketCodeForMarket(market)) {
            case "FR":
                return LantavanApplication.getContext().getResources().getString(R.string.market_display_name_FR);
            case "DE":
                return LantavanApplication.getContext().getResources().getString(R.string.market_display_name_DE);
            case "ES":
                return LantavanApplication.getContext().getResources().getString(R.string.market_display_name_ES);
            case "IT":
                return LantavanApplication.getContext().getResources().getString(R.string.market_display_name_IT);
            case "BE":
                return LantavanApplication.getContext().getResources().getString(R.string.market_display_name_BE);
            case "GB":
                return LantavanApplication.getContext().getResources().getString(R.string.market_display_name_GB);
            default:
                return LantavanApplication.getContext().getResources().getString(R.string.market_display_name_OT);
        }
    }

    /**
     * Stores the market's default cities (assets/local_cities.json) for the city search
     */
    public static void putLocalAutocompleteCitiesInDb(String country) {
        InputStream inputStream = null;
        try {
            // The stream is closed in finally on every path, including the early return when the
            // market has no entry.
            inputStream = LantavanApplication.getContext().getAssets().open(LOCAL_CITIES_FILE);
            // The whole file is gathered as bytes and decoded once, so a multi-byte UTF-8
            // character split across two 4096-byte reads stays intact.
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                content.write(buffer, 0, length);
            }
            JSONObject localCities = new JSONObject(content.toString("UTF-8"));

            // optJSONArray returns null when the market code is absent or not an array, and then
            // nothing is stored.
            JSONArray cities = localCities.optJSONArray(getMarketCodeForMarket(country));
            if (cities == null) {
                return;
            }
            CityAutocompleteDao cityAutocompleteDao = DatabaseManager.getInstance(LantavanApplication.getContext()).getHelper().getCityAutocompleteDao();
            for (int i = 0; i < cities.length(); i++) {
                JSONObject city = cities.getJSONObject(i);
                // Cities already stored under the same id are left untouched, so calling this
                // again for the same market adds only the missing ones.
                if (cityAutocompleteDao.findByCityId(city.getInt("id")) != null) {
                    continue;
                }
                CityAutocomplete cityAutocomplete = new CityAutocomplete();
                cityAutocomplete.setId(city.getInt("id"));
                cityAutocomplete.setNom(city.getString("name"));
                cityAutocomplete.setPays(city.getInt("country_id"));
                // Each city must have station_types_id; a city without it throws and ends the
                // loop, and the cities created before it remain.
                JSONArray stationTypeIds = city.getJSONArray("station_types_id");
                int[] station_types_id = new int[stationTypeIds.length()];
                for (int j = 0; j < station_types_id.length; j++) {
                    station_types_id[j] = stationTypeIds.getInt(j);
                }
                cityAutocomplete.setType_id(station_types_id);
                cityAutocompleteDao.createIfNotExists(cityAutocomplete);
            }
        } catch (IOException e) {
            // Every failure is only logged: callers see no error, and any cities saved so far stay
            // in the table.
            Log.e(TAG, e.toString());
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        } catch (SQLException e) {
            Log.e(TAG, e.toString());
        } finally {
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
