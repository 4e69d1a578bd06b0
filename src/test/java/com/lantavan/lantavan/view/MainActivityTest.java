/*
 * Exercises MainActivity's search form against the local back end. Before each test the
 * configuration is loaded into shared preferences the way the splash does it. start() builds the
 * activity and keeps both the activity and its controller for the helpers. Cities are chosen
 * through the city fragment, and the tests check the results intent and its Search, the saved
 * searches and city history, the search history list, the date picker, the return from a shared
 * link, the blog web view and the market chosen on the about screen. In this data, Paris has id
 * 1001 and Lyon 1002.
 */
package com.lantavan.lantavan.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lantavan.lantavan.AppTestCase;
import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.R;
import com.lantavan.lantavan.database.DatabaseManager;
import com.lantavan.lantavan.database.DatabaseHelper;
import com.lantavan.lantavan.model.CityAutocomplete;
import com.lantavan.lantavan.model.Search;
import com.lantavan.lantavan.util.ContextInit;
import com.lantavan.lantavan.view.about.AboutActivity;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestCase {

    /**
     * Kept so that a test can pause, stop and restart this same activity instance.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @Before
    public void loadConf() throws Exception {
        // the settings the splash screen stores from the back end's configuration file
        try (InputStream in = new URL("http://127.0.0.1:8631/conf.json").openStream()) {
            // The "\\A" delimiter makes the Scanner return the whole stream as one token, the full
            // JSON text.
            ContextInit.putConfInSharedPreferences(new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()));
        }
    }

    private MainActivity start(Intent intent) {
        // setup() runs create, start and resume, and idle() then drains the work those steps
        // posted.
        mController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        mActivity = mController.get();
        idle();
        return mActivity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return mActivity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private android.app.Fragment fragment(Class<?> type) {
        for (android.app.Fragment fragment : mActivity.getFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        return null;
    }

    private boolean cityScreenShown() {
        return !fragment(CityAutocompleteFragment.class).isHidden();
    }

    private DatabaseHelper db() {
        return DatabaseManager.getInstance(mActivity).getHelper();
    }

    /**
     * Returns -1 when no row has the name. Every item is cast to CityAutocomplete, so the list
     * must hold only cities.
     */
    private static int row(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((CityAutocomplete) list.getAdapter().getItem(i)).getNom().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the field, types in the city screen and taps the row of the city named. */
    private void chooseCity(int fieldId, String typed, final String name) throws Exception {
        click(fieldId);
        ((EditText) view(R.id.edit_ville)).setText(typed);
        final ListView list = (ListView) view(R.id.autocomplete_results_list);
        // Waits for the row, because two-letter results come from the back end and arrive after
        // setText returns.
        assertTrue(idleUntil(() -> row(list, name) >= 0));
        int p = row(list, name);
        // Passes a real row view and uses the position as the id.
        list.performItemClick(list.getAdapter().getView(p, null, list), p, p);
        idle();
    }

    private void choosePair() throws Exception {
        chooseCity(R.id.edit_ville_depart, "Pa", "Paris");
        chooseCity(R.id.edit_ville_arrivee, "Ly", "Lyon");
    }

    /**
     * Checks that the next started activity is the results screen and reads the Search stored in
     * its "search_terms" extra.
     */
    private Search nextSearch() {
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(SearchResultsActivity.class.getName(), intent.getComponent().getClassName());
        return (Search) intent.getSerializableExtra("search_terms");
    }

    private static boolean tracked(String event) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            if (item.msg.contains(event)) {
                return true;
            }
        }
        return false;
    }

    private static String day(Date date) {
        // Uses the pattern that the form's date field is compared against, in the default locale.
        return new SimpleDateFormat("dd/MM/yyyy").format(date);
    }

    @Test
    public void cityFieldsOpenTheCityScreenInTheirModeAndTheChosenCityFillsTheForm() throws Exception {
        start(null);
        click(R.id.edit_ville_depart);
        assertTrue(cityScreenShown());
        assertEquals(mActivity.getString(R.string.search_departure_city_placeholder), ((EditText) view(R.id.edit_ville)).getHint());
        mActivity.onBackPressed();
        idle();

        chooseCity(R.id.edit_ville_depart, "Pa", "Paris");
        assertEquals("Paris", text(R.id.edit_ville_depart));
        assertFalse(cityScreenShown());

        // the arrival screen lists only what the departure reaches
        click(R.id.edit_ville_arrivee);
        assertEquals(mActivity.getString(R.string.search_arrival_city_placeholder), ((EditText) view(R.id.edit_ville)).getHint());
        final ListView list = (ListView) view(R.id.autocomplete_results_list);
        assertTrue(idleUntil(() -> row(list, "Lyon") >= 0));
        // Edinburgh is not reachable from Paris, so it must be absent from the arrival list.
        assertEquals(-1, row(list, "Edinburgh"));
        list.performItemClick(null, row(list, "Lyon"), row(list, "Lyon"));
        idle();
        assertEquals("Lyon", text(R.id.edit_ville_arrivee));
        assertFalse(cityScreenShown());

        // Both chosen cities are stored in the city history under their ids.
        assertTrue(db().getCityAutocompleteHistoryDao().cityExists(1001));
        assertTrue(db().getCityAutocompleteHistoryDao().cityExists(1002));
        // a city chosen again is not kept twice
        chooseCity(R.id.edit_ville_depart, "Pa", "Paris");
        // Choosing Paris a second time still leaves exactly two history rows.
        assertEquals(2, db().getCityAutocompleteHistoryDao().findAll().size());
    }

    @Test
    public void closeButtonAndBackHideTheCityScreenWithoutLeaving() {
        start(null);
        click(R.id.edit_ville_depart);
        click(R.id.autocomplete_cancel_button);
        assertFalse(cityScreenShown());
        assertFalse(mActivity.isFinishing());

        click(R.id.edit_ville_arrivee);
        mActivity.onBackPressed();
        idle();
        assertFalse(cityScreenShown());
        assertFalse(mActivity.isFinishing());

        mActivity.onBackPressed();
        // With the city screen already hidden, back leaves the main screen.
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void dateShowsTodayThenTheDayChosenInTheCalendar() {
        start(null);
        assertEquals(day(new Date()), text(R.id.date_go));

        click(R.id.date_go_layout);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar chosen = Calendar.getInstance();
        // Calendar.add rolls into the next month or year when needed, so ten days ahead works on
        // any date.
        chosen.add(Calendar.DATE, 10);
        dialog.updateDate(chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), chosen.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(day(chosen.getTime()), text(R.id.date_go));

        // it opens again once closed
        click(R.id.date_go_layout);
        // A new dialog is shown, not the one that was closed.
        assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void switchSwapsTheCities() throws Exception {
        start(null);
        choosePair();
        click(R.id.button_switch);
        assertEquals("Lyon", text(R.id.edit_ville_depart));
        assertEquals("Paris", text(R.id.edit_ville_arrivee));
        click(R.id.bouton_rechercher);
        // After the swap, the search starts from Lyon, id 1002.
        assertEquals(1002, nextSearch().getFrom_city().getId());
    }

    @Test
    public void searchOpensTheResultsWithBothCitiesOrSaysACityIsMissing() throws Exception {
        start(null);
        chooseCity(R.id.edit_ville_depart, "Pa", "Paris");
        click(R.id.bouton_rechercher);
        // With no arrival city, the search shows a toast, starts nothing and saves nothing.
        assertEquals(mActivity.getString(R.string.error_missing_city_message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertTrue(db().getSearchDao().findAll().isEmpty());

        chooseCity(R.id.edit_ville_arrivee, "Ly", "Lyon");
        click(R.id.bouton_rechercher);
        Search search = nextSearch();
        assertEquals(1001, search.getFrom_city().getId());
        assertEquals("Lyon", search.getTo_city().getName());
        assertEquals(day(new Date()), day(search.getDep_date()));
        assertEquals(1, db().getSearchDao().findAll().size());
        // The search counter in shared preferences counts this first search.
        assertEquals(1, LantavanApplication.getSharedPreferences().getInt("nb_total_searches", 0));
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void historyListsNewestFirstAndATapSearchesAgain() throws Exception {
        start(null);
        choosePair();
        click(R.id.bouton_rechercher);
        // The pause gives the two saved searches different timestamps, so the newest-first order
        // is fixed.
        Thread.sleep(5);
        click(R.id.button_switch);
        click(R.id.bouton_rechercher);
        // Clears the earlier results intents, so nextSearch() below reads the one started by the
        // history tap.
        shadowOf(mActivity).clearNextStartedActivities();

        ListView list = (ListView) view(R.id.search_history_list);
        assertEquals(View.VISIBLE, view(R.id.search_history_header_layout).getVisibility());
        // The searches start at position 1; the newer Lyon - Paris comes before the older Paris -
        // Lyon.
        assertEquals("Lyon - Paris", list.getItemAtPosition(1));
        assertEquals("Paris - Lyon", list.getItemAtPosition(2));

        list.performItemClick(null, 2, list.getItemIdAtPosition(2));
        idle();
        assertTrue(tracked("Recherche depuis historique"));
        assertEquals(1001, nextSearch().getFrom_city().getId());
        assertEquals("Paris", text(R.id.edit_ville_depart));
        // Searching again from the history moves Paris - Lyon to the top, and it fills the form
        // with its departure city.
        assertEquals("Paris - Lyon", list.getItemAtPosition(1));
        // Three searches in all: two from the button and one from the history.
        assertEquals(3, LantavanApplication.getSharedPreferences().getInt("nb_total_searches", 0));
    }

    @Test
    public void clearingTheHistoryAsksThenEmptiesIt() throws Exception {
        start(null);
        choosePair();
        click(R.id.bouton_rechercher);

        click(R.id.clean_search_history_button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mActivity.getString(R.string.alert_delete_history_cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // Cancelling must leave the one saved search in place.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, db().getSearchDao().findAll().size());

        click(R.id.clean_search_history_button);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mActivity.getString(R.string.alert_delete_history_ok), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(tracked("Suppression historique"));
        assertTrue(db().getSearchDao().findAll().isEmpty());
        // The adapter keeps two rows besides the searches, so a count of two means no searches
        // remain.
        assertEquals(0, ((ListView) view(R.id.search_history_list)).getAdapter().getCount() - 2);
        assertEquals(View.GONE, view(R.id.search_history_header_layout).getVisibility());
    }

    @Test
    public void aPastSharedLinkBringsItsCitiesToTheForm() {
        // The link's path carries each city's name and id and a date; SearchResultsActivity, given
        // this date, passes the cities on to the main screen.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.travel-site.example/search/Paris_1001/Lyon_1002/2020-01-01-1/"));
        SearchResultsActivity results = Robolectric.buildActivity(SearchResultsActivity.class, link).setup().get();
        Intent next = shadowOf(results).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // The main screen is started from that forwarding intent, and its extras fill both city
        // fields.
        start(next);
        assertEquals("Paris", text(R.id.edit_ville_depart));
        assertEquals("Lyon", text(R.id.edit_ville_arrivee));
    }

    @Test
    public void newsItemShowsTheMarketBlogAndItsCloseButtonHidesIt() {
        start(null);
        // the blog is loaded with the screen
        assertEquals("http://127.0.0.1:8631/blog/FR", shadowOf((WebView) view(R.id.webview_simple)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, view(R.id.services_news).getVisibility());
        click(R.id.services_news);
        android.app.Fragment blog = fragment(WebviewBlogFragment.class);
        assertFalse(blog.isHidden());
        WebView webView = (WebView) view(R.id.webview_simple);
        assertEquals("http://127.0.0.1:8631/blog/FR", shadowOf(webView).getLastLoadedUrl());

        click(R.id.webview_simple_close);
        // Closing hides the blog fragment but keeps the main screen open.
        assertTrue(blog.isHidden());
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void aboutOpensAboutAndTheFooterFollowsTheMarketChosenThere() {
        start(null);
        click(R.id.about_button);
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

        // Pausing and stopping the main screen mimics another activity covering it while the about
        // screen runs.
        mController.pause().stop();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        about.findViewById(R.id.item_market).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5); // GB: no blog
        idle();
        // Restarting through resume lets the main screen pick up the market chosen on the about
        // screen, and with it the news item is hidden.
        mController.restart().start().resume();
        idle();
        assertEquals(View.GONE, view(R.id.services_news).getVisibility());
    }
}
