/*
 * Checks the About screen and the screens its items open: version and market labels, the store
 * intent, the privacy text, the CGU and licenses web pages, and the market picker. openItem taps
 * an item, asserts the started intent targets the expected class, and builds that activity from
 * the same intent, as the app would start it. Only the CGU test stores the downloaded
 * configuration first, because its URL is built from it, and sets the market to GB before opening
 * About.
 */
package com.lantavan.lantavan.view.about;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantavan.lantavan.AppTestCase;
import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.R;
import com.lantavan.lantavan.util.ContextInit;

import java.net.URL;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class AboutActivityTest extends AppTestCase {

    private AboutActivity mAbout;

    private void open() {
        mAbout = Robolectric.buildActivity(AboutActivity.class).setup().get();
    }

    /** Taps an item of About and starts the screen it asks for. */
    private <T extends Activity> T openItem(int item, Class<T> screen) {
        mAbout.findViewById(item).performClick();
        Intent intent = shadowOf(mAbout).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building from the captured intent hands on whatever extras About put into it.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String loadedUrl(Activity activity) {
        return shadowOf((android.webkit.WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void showsVersionAndMarket() {
        open();
        assertEquals("1.0", text(mAbout, R.id.item_version_number));
        // The label shows the country name, not the code kept in market_country.
        assertEquals("France", text(mAbout, R.id.item_market_country));
    }

    @Test
    public void storeLinkOpensTheAppInTheStore() {
        open();
        mAbout.findViewById(R.id.item_store).performClick();
        Intent intent = shadowOf(mAbout).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The store link uses the market scheme with the package name as id.
        assertEquals("market://details?id=com.lantavan.lantavan", intent.getDataString());
    }

    @Test
    public void privacyPolicyShowsItsText() {
        open();
        Activity privacy = openItem(R.id.item_privacy_policy, PrivacyPolicyActivity.class);
        assertEquals(privacy.getString(R.string.about_privacy_policy_label), text(privacy, R.id.navbar_about_title));
        // The content view's first child is the page layout and its first child the text view, so
        // moving the text in the layout breaks this path.
        ViewGroup page = (ViewGroup) ((ViewGroup) privacy.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(privacy.getString(R.string.privacy_policy_text), ((TextView) page.getChildAt(0)).getText().toString());
    }

    @Test
    public void cguLoadsTheMarketsCguUrl() throws Exception {
        String conf = new String(new URL(LantavanApplication.getContext().getString(R.string.conf_file_url)).openStream().readAllBytes(), "UTF-8");
        ContextInit.putConfInSharedPreferences(new JSONObject(conf));
        // commit writes synchronously, so GB is stored before About and the CGU screen read it;
        // the loaded URL ends with that code.
        LantavanApplication.getSharedPreferences().edit().putString("market_country", "GB").commit();
        open();
        assertEquals("http://127.0.0.1:8631/cgu/GB", loadedUrl(openItem(R.id.item_cgu, CGUActivity.class)));
    }

    @Test
    public void licensesLoadsTheLicensesPage() throws Exception {
        open();
        Activity licenses = openItem(R.id.item_licenses, LicensesActivity.class);
        assertEquals("file:///android_asset/www/open_source_licenses.html", loadedUrl(licenses));
        // Opening the asset proves the licenses file exists, since open throws IOException
        // otherwise.
        licenses.getAssets().open("www/open_source_licenses.html").close();
    }

    @Test
    public void marketSelectionStoresTheChosenMarketAndShowsIt() {
        open();
        mAbout.findViewById(R.id.item_market).performClick();
        // Idling lets the dialog shown by the click be created before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("France", "Germany", "Spain", "Italy", "Belgium", "United Kingdom", "Other countries"),
                Arrays.asList(shadowOf(dialog).getItems()).stream().map(Object::toString).toList());
        // Index 5 is United Kingdom in the list above; choosing it must write GB, KBGB and GBP and
        // refresh the label.
        shadowOf(dialog).clickOnItem(5);
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences settings = LantavanApplication.getSharedPreferences();
        assertEquals("GB", settings.getString("market_country", null));
        assertEquals("KBGB", settings.getString("publisher_code", null));
        assertEquals("GBP", settings.getString("default_currency", null));
        assertEquals("United Kingdom", text(mAbout, R.id.item_market_country));
    }
}
