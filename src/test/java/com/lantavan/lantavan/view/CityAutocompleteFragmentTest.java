/*
 * Drives the city picker fragment inside MainActivity, after a real splash launch has stored the
 * configuration and the local cities. It covers the history shown for an empty field, local
 * filtering for one letter, back-end search for two or more letters with failure handling, the
 * destinations reachable from a chosen departure, and the "around me" row fed by the shadow
 * LocationManager. Every test calls launch() first, because each helper reads views through mMain.
 * Text is typed into the fragment's own field, and the chosen city is read back from the main
 * screen's header fields.
 */
package com.lantavan.lantavan.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.lantavan.lantavan.AppController;
import com.lantavan.lantavan.AppTestCase;
import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.R;
import com.lantavan.lantavan.database.DatabaseManager;
import com.lantavan.lantavan.model.CityAutocomplete;
import com.lantavan.lantavan.model.CityAutocompleteHistory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The city screen's jobs, as the main screen opens it, against the back-end replacement. */
public class CityAutocompleteFragmentTest extends AppTestCase {

    /**
     * Both location permissions are granted together or denied together in every test here.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Set by launch(), and read by every helper that finds views, fragments or services.
     */
    private MainActivity mMain;

    @Test
    public void emptyFieldShowsHistoryNewestFirstUnderAroundMe() throws Exception {
        launch();
        // The times are milliseconds since the epoch, so Marseille at 2000 is newer than Lyon at
        // 1000 and must be listed first.
        addToHistory(1002, "Lyon", 1000);
        addToHistory(1003, "Marseille", 2000);
        open(R.id.edit_ville_depart);
        ListView history = list(R.id.history_results_list);
        assertEquals(View.VISIBLE, history.getVisibility());
        assertEquals(mMain.getString(R.string.select_city_around_me), ((TextView) aroundMe()).getText().toString());
        // names() skips rows that are not cities, so the "around me" row at position 0 does not
        // appear in this list.
        assertEquals("[Marseille, Lyon]", names(history).toString());
    }

    @Test
    public void oneLetterFiltersTheLocalCities() throws Exception {
        launch();
        open(R.id.edit_ville_depart);
        type("l");
        // "l" is one letter, so matching is done against the local cities stored at launch; Lyon
        // comes before Lille.
        assertTrue(idleUntil(() -> names(list(R.id.autocomplete_results_list)).toString().equals("[Lyon, Lille]")));
    }

    @Test
    public void backToOneLetterKeepsTheLocalCitiesOverALateAnswer() throws Exception {
        launch();
        AtomicInteger finished = countFinishedRequests();
        open(R.id.edit_ville_depart);
        // Two letters send a back-end request; going back to one letter switches the list to local
        // matches while that request is still open.
        type("Lo");
        type("l");
        assertTrue(idleUntil(() -> finished.get() == 1));
        // After the request has finished, idling the main looper lets its response handler run.
        // The list must still show the local result, which proves that a late answer does not
        // overwrite it.
        shadowOf(mMain.getMainLooper()).idle();
        assertEquals("[Lyon, Lille]", names(list(R.id.autocomplete_results_list)).toString());
    }

    @Test
    public void twoLettersShowTheBackEndsCitiesWithTheWaiter() throws Exception {
        launch();
        open(R.id.edit_ville_depart);
        type("Lo");
        View waiter = mMain.findViewById(R.id.waiter_cities);
        // The waiter is visible while the back-end request is in flight and is gone once the
        // answer arrives.
        assertEquals(View.VISIBLE, waiter.getVisibility());
        assertTrue(idleUntil(() -> waiter.getVisibility() == View.GONE));
        assertEquals("[London]", names(list(R.id.autocomplete_results_list)).toString());
    }

    @Test
    public void backEndFailureIsSaidOnce() throws Exception {
        launch();
        // Sends autocompletion to a local port where the connection is expected to fail, so every
        // back-end request ends in an error.
        LantavanApplication.getSharedPreferences().edit().putString("autocompletion_endpoint", "http://127.0.0.1:1").commit();
        AtomicInteger finished = countFinishedRequests();
        open(R.id.edit_ville_depart);
        type("Pa");
        // Each wait ensures that a request has failed before the next is typed. Two failures must
        // still produce exactly one toast.
        assertTrue(idleUntil(() -> finished.get() == 1));
        type("Par");
        assertTrue(idleUntil(() -> finished.get() == 2));
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(mMain.getString(R.string.error_plus_de_ville_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void doneKeyWithNoMatchAsksForACityOfTheList() throws Exception {
        launch();
        open(R.id.edit_ville_depart);
        type("z");
        // Idling lets the local filter for "z" run, leaving a list with no match before the done
        // key is pressed.
        shadowOf(mMain.getMainLooper()).idle();
        field().onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(mMain.getString(R.string.error_ville_message), ShadowToast.getTextOfLatestToast());
        // Nothing was chosen, so the departure header stays empty.
        assertEquals("", fieldText(R.id.edit_ville_depart));
    }

    @Test
    public void arrivalListsTheDestinationsOfTheDepartureAndChoicesReachTheMainScreen() throws Exception {
        launch();
        open(R.id.edit_ville_depart);
        type("l");
        assertTrue(idleUntil(() -> list(R.id.autocomplete_results_list).getCount() == 2));
        // Position 1 is Lille, because the local order for "l" is Lyon, then Lille.
        click(list(R.id.autocomplete_results_list), 1);
        assertEquals("Lille", fieldText(R.id.edit_ville_depart));

        open(R.id.edit_ville_arrivee);
        // Opening arrival lists, without any typing, the destinations reachable from Lille, which
        // here are only Paris.
        assertTrue(idleUntil(() -> names(list(R.id.autocomplete_results_list)).toString().equals("[Paris]")));
        assertEquals(View.VISIBLE, mMain.findViewById(R.id.available_destinations_title).getVisibility());
        // Typing inside the arrival mode filters that destination list, and one row remains for
        // "p".
        type("p");
        assertTrue(idleUntil(() -> list(R.id.autocomplete_results_list).getCount() == 1));
        click(list(R.id.autocomplete_results_list), 0);
        assertEquals("Paris", fieldText(R.id.edit_ville_arrivee));
        assertTrue(cityScreenHidden());
    }

    @Test
    public void departureWithoutDestinationSaysSo() throws Exception {
        launch();
        // An id chosen to have no destinations, so the arrival screen must report an empty list.
        addToHistory(9999, "Nowhere", 1000);
        open(R.id.edit_ville_depart);
        // Position 1, because position 0 of the history list is the "around me" row.
        click(list(R.id.history_results_list), 1);
        assertEquals("Nowhere", fieldText(R.id.edit_ville_depart));

        open(R.id.edit_ville_arrivee);
        TextView empty = (TextView) mMain.findViewById(R.id.available_destinations_empty_text);
        assertTrue(idleUntil(() -> empty.getVisibility() == View.VISIBLE));
        // The empty text is the string resource formatted with the departure name.
        assertEquals(String.format(mMain.getString(R.string.select_city_destination_empty_message), "Nowhere"), empty.getText().toString());
        mMain.onBackPressed();
        open(R.id.edit_ville_depart);
        // Going back and reopening departure must hide the arrival-only empty message.
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void aroundMeFillsAndChoosesTheCityOfTheLocation() throws Exception {
        launch();
        shadowOf(mMain.getApplication()).grantPermissions(LOCATION);
        // The granted permissions and a known GPS fix near Lyon let the click resolve to a city
        // without waiting for an update.
        knownLocation(LocationManager.GPS_PROVIDER, 45.75, 4.85, 10);
        open(R.id.edit_ville_depart);
        aroundMe().performClick();
        assertTrue(idleUntil(() -> "Lyon".equals(fieldText(R.id.edit_ville_depart))));
        assertTrue(cityScreenHidden());
    }

    @Test
    public void aroundMeTakesTheMoreAccurateKnownLocation() throws Exception {
        launch();
        shadowOf(mMain.getApplication()).grantPermissions(LOCATION);
        // The accuracy value is an estimated radius in metres, so 10 beats 3000. The GPS fix near
        // Marseille must win over the network fix near Paris.
        knownLocation(LocationManager.GPS_PROVIDER, 43.3, 5.37, 10);
        knownLocation(LocationManager.NETWORK_PROVIDER, 48.85, 2.35, 3000);
        open(R.id.edit_ville_depart);
        aroundMe().performClick();
        assertTrue(idleUntil(() -> fieldText(R.id.edit_ville_depart).length() > 0));
        assertEquals("Marseille", fieldText(R.id.edit_ville_depart));
    }

    @Test
    public void aroundMeWaitsForALocationWhenNoneIsKnown() throws Exception {
        launch();
        shadowOf(mMain.getApplication()).grantPermissions(LOCATION);
        locationManager().setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        open(R.id.edit_ville_depart);
        aroundMe().performClick();
        // No last known location exists, so the click has to wait for an update; the simulated
        // fix, delivered after the click, resolves to Lille.
        locationManager().simulateLocation(location(LocationManager.NETWORK_PROVIDER, 50.63, 3.06, 100));
        assertTrue(idleUntil(() -> "Lille".equals(fieldText(R.id.edit_ville_depart))));
    }

    @Test
    public void refusedPermissionHidesAroundMe() throws Exception {
        launch();
        open(R.id.edit_ville_depart);
        aroundMe().performClick();
        // Permissions were never granted, so the click asks for them. The test then delivers a
        // denial for both directly to the fragment.
        fragment().onRequestPermissionsResult(CityAutocompleteFragment.MY_PERMISSIONS_REQUEST_ACCESS_LOCATION, LOCATION,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // aroundMe() builds a fresh row from the adapter, so INVISIBLE here shows that the adapter
        // itself remembers the denial.
        assertEquals(View.INVISIBLE, aroundMe().getVisibility());
    }

    @Test
    public void disabledProviderShowsItsDialog() throws Exception {
        launch();
        shadowOf(mMain.getApplication()).grantPermissions(LOCATION);
        // Permissions are granted but both providers are off, which is the case that must show the
        // dialog instead of searching.
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locationManager().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        open(R.id.edit_ville_depart);
        aroundMe().performClick();
        shadowOf(mMain.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals(mMain.getString(R.string.error_ville_geoloc_unauthorized_message), shadowOf(dialog).getMessage().toString());
    }

    // Fresh install: the splash stores the configuration, the market and its local cities, then opens the main screen
    private void launch() throws Exception {
        // setup() runs the splash through to resume; the splash then does its work and starts the
        // main screen.
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // A one-element array lets the lambda below store the intent it finds.
        final Intent[] next = new Intent[1];
        assertTrue(idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null));
        // The main screen is built from the splash's own intent, so it receives whatever extras
        // the splash set.
        mMain = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
    }

    /**
     * Counts REQUEST_FINISHED events on the shared Volley queue. Only events after the listener is
     * added are counted, which is why tests call this after launch().
     */
    private AtomicInteger countFinishedRequests() {
        AtomicInteger finished = new AtomicInteger();
        AppController.getInstance(mMain).getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) finished.incrementAndGet();
        });
        return finished;
    }

    /**
     * The provider is enabled first, and its last known location is set after that.
     */
    private void knownLocation(String provider, double latitude, double longitude, float accuracy) {
        locationManager().setProviderEnabled(provider, true);
        locationManager().setLastKnownLocation(provider, location(provider, latitude, longitude, accuracy));
    }

    private static Location location(String provider, double latitude, double longitude, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Writes a history row directly through the DAO. The given time sets its place in the
     * newest-first order.
     */
    private void addToHistory(int id, String name, long time) throws Exception {
        CityAutocomplete city = new CityAutocomplete();
        city.setId(id);
        city.setNom(name);
        DatabaseManager.getInstance(mMain).getHelper().getCityAutocompleteHistoryDao().create(new CityAutocompleteHistory(city, new Date(time)));
    }

    /**
     * Clicks a main-screen header field, then idles so the fragment is shown before the test goes
     * on.
     */
    private void open(int headerField) {
        mMain.findViewById(headerField).performClick();
        shadowOf(mMain.getMainLooper()).idle();
    }

    /**
     * setText fires the field's text watchers, which is how typing reaches the filter and the
     * back-end search.
     */
    private void type(String text) {
        field().setText(text);
    }

    private void click(ListView list, int position) {
        // No row view is passed; the id comes from the adapter at that same position.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        shadowOf(mMain.getMainLooper()).idle();
    }

    private boolean cityScreenHidden() {
        return fragment().isHidden();
    }

    /**
     * Returns null when no CityAutocompleteFragment has been added to the activity.
     */
    private CityAutocompleteFragment fragment() {
        for (android.app.Fragment fragment : mMain.getFragmentManager().getFragments()) {
            if (fragment instanceof CityAutocompleteFragment) return (CityAutocompleteFragment) fragment;
        }
        return null;
    }

    private View aroundMe() {
        ListView history = list(R.id.history_results_list);
        // Position 0 of the history list is the "around me" row; a new view is built each time, so
        // it reflects the adapter's current state.
        return history.getAdapter().getView(0, null, history);
    }

    private org.robolectric.shadows.ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) mMain.getSystemService(Activity.LOCATION_SERVICE));
    }

    private EditText field() {
        // The fragment's own search field, which is a separate view from the departure and arrival
        // header fields.
        return (EditText) mMain.findViewById(R.id.edit_ville);
    }

    private String fieldText(int id) {
        return ((TextView) mMain.findViewById(id)).getText().toString();
    }

    private ListView list(int id) {
        return (ListView) mMain.findViewById(id);
    }

    /**
     * Collects only CityAutocomplete items, skipping other rows such as "around me" or titles.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof CityAutocomplete) {
                names.add(((CityAutocomplete) list.getItemAtPosition(i)).getNom());
            }
        }
        return names;
    }
}
