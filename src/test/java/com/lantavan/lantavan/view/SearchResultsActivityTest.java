/*
 * Opens SearchResultsActivity with Robolectric, either from a Search intent or from a shared link,
 * while the app's endpoints point at the local server on port 8631, at an unreachable port, or at
 * a Partners socket server. Each test pumps the main looper with runUntil or run until the results
 * list, the waiter and the error overlay reach an expected state. It then asserts on the adapter's
 * current results, rendered rows, started intents, fragments and dialogs. State shared between
 * helpers is the controller and activity pair set by open, plus shared preferences, where
 * setEndpoint redirects the routes and requester calls. storeConf reloads the configuration before
 * each test, and closePartners shuts any Partners server after it.
 */
package com.lantavan.lantavan.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.lantavan.lantavan.AppController;
import com.lantavan.lantavan.AppTestCase;
import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.R;
import com.lantavan.lantavan.adapter.SearchResultListAdapter;
import com.lantavan.lantavan.model.Offer;
import com.lantavan.lantavan.model.Search;
import com.lantavan.lantavan.model.SearchResult;
import com.lantavan.lantavan.model.referentiel.City;
import com.lantavan.lantavan.util.ContextInit;
import com.lantavan.utils.CacheData;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.nineoldandroids.animation.ValueAnimator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The search results screen through its real views, against the back-end replacement. */
public class SearchResultsActivityTest extends AppTestCase {

    /**
     * Takes one yyyy-MM-dd day; it serves both as the expected shared link and as an incoming VIEW
     * link, and its ids 1001 and 1002 match the Paris and Lyon ids that openParisLyon uses.
     */
    private static final String PARIS_LYON_LINK = "https://www.travel-site.example/search/Paris_1001/Lyon_1002/%s-0/";
    private ActivityController<SearchResultsActivity> controller;
    private SearchResultsActivity activity;
    /**
     * Set only by tests that need a failing or silent requester; it stays null otherwise, so
     * closePartners skips it.
     */
    private Partners partners;

    @Before
    public void storeConf() throws Exception {
        // nineoldandroids keeps its running animations in statics: without this, those of a former test stop the frames
        ValueAnimator.clearAllAnimations();
        // The "\\A" delimiter makes Scanner return the whole stream as one token; if nothing
        // listens on 8631 the IOException fails the test before it starts.
        try (InputStream in = new URL("http://127.0.0.1:8631/conf.json").openStream()) {
            ContextInit.putConfInSharedPreferences(new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()));
        }
    }

    @After
    public void closePartners() throws Exception {
        if (partners != null) {
            partners.close();
        }
    }

    /**
     * Keeps the current time of day and shifts only the date, so day(-1) is this moment yesterday,
     * as the check at the end of yesterdayCannotBeChosen relies on.
     */
    private static Calendar day(int inDays) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, inDays);
        return day;
    }

    /**
     * Compares days only, so a result at any hour of the target day matches day(inDays), which
     * carries the current clock time.
     */
    private static String ymd(Object date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * Both cities get 0 coordinates; the Search goes in under the "search_terms" extra, the key
     * the activity reads its search from.
     */
    private void open(int fromId, String from, int toId, String to, int inDays) {
        Search search = new Search(new City(fromId, from, 0, 0), new City(toId, to, 0, 0));
        search.setDep_date(day(inDays).getTime());
        open(new Intent().putExtra("search_terms", search));
    }

    private void open(Intent intent) {
        // setup() takes the activity through create, start and resume, so its search starts at
        // once; the controller is kept for recreate and the later lifecycle calls.
        controller = Robolectric.buildActivity(SearchResultsActivity.class, intent).setup();
        activity = controller.get();
    }

    private void openParisLyon(int inDays) throws Exception {
        open(1001, "Paris", 1002, "Lyon", inDays);
        // Every Paris–Lyon test here expects nine results from the local back end for whatever day
        // it asks.
        assertTrue(runUntil(() -> shows(9, inDays)));
    }

    /** Runs the main looper clock (animations, delayed posts) while the back end answers. */
    private static boolean runUntil(Callable<Boolean> condition) throws Exception {
        // Each pass advances the looper clock by 100 ms and then checks; the 20 ms real sleep
        // gives network threads time to deliver responses. After 20 s of real time it returns
        // false instead of throwing, so callers wrap it in assertTrue.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Integer division sets the step count: run(2000) makes 20 steps of 100 ms, run(150) makes
     * one, and anything under 100 makes none.
     */
    private static void run(int millis) throws Exception {
        for (int i = 0; i < millis / 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
    }

    private List<SearchResult> shown() {
        // Reads the adapter's current list, which follows sorting and filtering, rather than the
        // row views.
        return ((SearchResultListAdapter) ((ListView) view(R.id.search_result_list)).getAdapter()).getCurrentSearchResults();
    }

    /** The search has ended and the list shows count results of that day. */
    private boolean shows(int count, int inDays) {
        // An empty list leaves ofDay true, so only the exact size check and a GONE waiter (the
        // search has ended) decide the result.
        boolean ofDay = true;
        for (SearchResult result : shown()) {
            ofDay &= ymd(result.getDep_date()).equals(ymd(day(inDays).getTime()));
        }
        return ofDay && shown().size() == count && view(R.id.search_results_waiter).getVisibility() == View.GONE;
    }

    private String overlay() {
        // Null unless the error layout is VISIBLE, so callers can write expected.equals(overlay())
        // without a null check.
        return view(R.id.search_results_error_layout).getVisibility() == View.VISIBLE
                ? ((TextView) view(R.id.search_results_error_text)).getText().toString() : null;
    }

    /**
     * Throws instead of returning -1, so a missing result fails the test with a message rather
     * than a bad index.
     */
    private int find(Predicate<SearchResult> which) {
        for (int i = 0; i < shown().size(); i++) {
            if (which.test(shown().get(i))) {
                return i;
            }
        }
        throw new AssertionError("no such result");
    }

    private Intent tapResult(Predicate<SearchResult> which) {
        ListView list = (ListView) view(R.id.search_result_list);
        int position = find(which);
        // performItemClick needs a row view, so one is built through getView with no convertView;
        // the position also serves as the id. getNextStartedActivity consumes the intent and
        // returns null when the tap opened a fragment instead.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Predicate<SearchResult> at(String hhmm, int partnerId) {
        // Matches the departure time in the default time zone and the partner of the first offer
        // only; for merged results callers combine two of these with or, so the match holds
        // whichever offer comes first.
        return r -> new SimpleDateFormat("HH:mm").format(r.getDep_date()).equals(hhmm) && r.getOffers().get(0).getPartner_id() == partnerId;
    }

    private boolean sorted(ToDoubleFunction<SearchResult> key) {
        // Checks for non-decreasing order over consecutive pairs, so ties pass and an empty or
        // one-item list counts as sorted.
        for (int i = 1; i < shown().size(); i++) {
            if (key.applyAsDouble(shown().get(i - 1)) > key.applyAsDouble(shown().get(i))) {
                return false;
            }
        }
        return true;
    }

    private void setEndpoint(String name, String url) {
        // commit() writes synchronously, so the next request can read the new "<name>_endpoint"
        // value; the tests use "routes" and "requester".
        LantavanApplication.getSharedPreferences().edit().putString(name + "_endpoint", url).commit();
    }

    @Test
    public void resultsGatherPartnersOffersConvertedAndSortedByPrice() throws Exception {
        openParisLyon(3);

        TreeSet<Integer> partnerIds = new TreeSet<>();
        for (SearchResult result : shown()) {
            for (Offer offer : result.getOffers()) {
                partnerIds.add(offer.getPartner_id());
            }
        }
        // TreeSet keeps the integer ids in numeric order, so the string is stable.
        assertEquals("[5, 7, 14, 36, 103]", partnerIds.toString());
        assertTrue(sorted(SearchResult::getPrice_converted));
        assertNull(overlay());

        // 09:00 train: Railo 59 EUR and TrainTix 49 GBP (x 1.17) in one result at its best price
        SearchResult nine = shown().get(find(r -> r.getOffers().size() == 2 && new SimpleDateFormat("HH:mm").format(r.getDep_date()).equals("09:00")));
        ListView list = (ListView) view(R.id.search_result_list);
        View row = list.getAdapter().getView(shown().indexOf(nine), null, list);
        assertEquals("57,", ((TextView) row.findViewById(R.id.price_entier)).getText().toString());
        assertEquals("33 €", ((TextView) row.findViewById(R.id.price_centimes)).getText().toString());
        assertEquals("(£49.", ((TextView) row.findViewById(R.id.original_currency_price_text_entier)).getText().toString());
        assertEquals("Paris Gare de Lyon", ((TextView) row.findViewById(R.id.dep_station)).getText().toString());
        // Two merged results exist: this 09:00 one and the 18:00 one opened in
        // aResultWithSeveralOffersOpensThemByPriceAndCloses.
        assertEquals(2, shown().stream().filter(r -> r.getOffers().size() == 2).count());
    }

    @Test
    public void waiterCyclesWhitelistedPartnersAndStopSaysNothingCame() throws Exception {
        // With fail false, Partners holds every connection open without answering, so the search
        // never ends and the waiter keeps cycling.
        partners = new Partners(false);
        setEndpoint("requester", partners.url());
        open(1001, "Paris", 1002, "Lyon", 3);

        List<String> names = new ArrayList<>();
        // Records a name only when it differs from the last one recorded, because the looper ticks
        // faster than the name changes; six names show the five partners and a wrap back to the
        // first. The return value is ignored, and the assertEquals below does the checking.
        runUntil(() -> {
            String name = ((TextView) view(R.id.waiter_partner_name)).getText().toString();
            if (!name.isEmpty() && (names.isEmpty() || !names.get(names.size() - 1).equals(name))) {
                names.add(name);
            }
            return names.size() == 6;
        });
        assertEquals(Arrays.asList("Railo", "TrainTix", "Ticket Resale", "BusLine", "RoadMap Directory", "Railo"), names);

        click(R.id.button_stop_search);
        // Two seconds of looper time let the waiter hide and the overlay appear after the stop.
        run(2000);
        assertEquals(View.GONE, view(R.id.search_results_waiter).getVisibility());
        assertEquals(activity.getString(R.string.error_no_offers_search_stopped_message), overlay());

        // Closing the partners releases the held sockets; the requester is pointed back at 8631
        // before the overlay tap starts the search again.
        partners.close();
        setEndpoint("requester", "http://127.0.0.1:8631");
        click(R.id.search_results_error_layout);
        assertTrue(runUntil(() -> shows(9, 3) && overlay() == null));
    }

    @Test
    public void aGreatBritainMarketGetsItsPricesInPounds() throws Exception {
        // With a GB market and pounds as the default currency, 59 € × 0.85 = 50.15, shown as
        // "£50.15" across two views, with the euro price in brackets.
        LantavanApplication.getSharedPreferences().edit().putString("market_country", "GB").putString("default_currency", "GBP").commit();
        openParisLyon(3);
        SearchResult railo = shown().get(find(at("07:00", 5)));
        assertEquals(59 * 0.85f, railo.getPrice_converted(), 0.001);
        ListView list = (ListView) view(R.id.search_result_list);
        View row = list.getAdapter().getView(shown().indexOf(railo), null, list);
        assertEquals("£50.15", ((TextView) row.findViewById(R.id.price_entier)).getText().toString()
                + ((TextView) row.findViewById(R.id.price_centimes)).getText().toString());
        assertEquals("(59,00 €)", ((TextView) row.findViewById(R.id.original_currency_price_text_entier)).getText().toString()
                + ((TextView) row.findViewById(R.id.original_currency_price_cents)).getText().toString());
    }

    @Test
    public void noRouteOverlayOpensTheCalendar() throws Exception {
        // The local back end has no Lille–Marseille route, so the overlay shows the template
        // filled with the day in dd/MM/yyyy.
        open(1004, "Lille", 1003, "Marseille", 3);
        String expected = String.format(activity.getString(R.string.results_no_offers_message_template),
                new SimpleDateFormat("dd/MM/yyyy").format(day(3).getTime()));
        assertTrue(runUntil(() -> expected.equals(overlay())));

        click(R.id.search_results_error_layout);
        // One 100 ms step runs the click's posted work, which shows the date picker.
        run(100);
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backEndDownShowsNoServiceAndATapAsksAgain() throws Exception {
        // Nothing answers on port 9, so the routes call fails and the service error shows;
        // resetting the endpoint before the tap lets the retry succeed.
        setEndpoint("routes", "http://127.0.0.1:9");
        open(1001, "Paris", 1002, "Lyon", 3);
        assertTrue(runUntil(() -> activity.getString(R.string.error_service_message).equals(overlay())));

        setEndpoint("routes", "http://127.0.0.1:8631");
        click(R.id.search_results_error_layout);
        assertTrue(runUntil(() -> shows(9, 3) && overlay() == null));
    }

    @Test
    public void failingRequesterIsAskedTwiceThenNoServiceAndATapAsksAgain() throws Exception {
        // With fail true, each request gets an HTTP 500 and a closed connection.
        partners = new Partners(true);
        setEndpoint("requester", partners.url());
        open(1001, "Paris", 1002, "Lyon", 3);
        assertTrue(runUntil(() -> activity.getString(R.string.error_service_message).equals(overlay())
                && view(R.id.search_results_waiter).getVisibility() == View.GONE));
        // Each of the five partners was asked twice. The keys are strings, so TreeMap orders them
        // as text: "103" < "14" < "36" < "5" < "7".
        assertEquals("{103=2, 14=2, 36=2, 5=2, 7=2}", partners.asks.toString());
        // The filter toolbar stays visible even when the service error shows.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.toolbar_fragment).isVisible());

        click(R.id.search_results_error_layout);
        // The tap asks each partner twice more, so every count reaches 4.
        assertTrue(runUntil(() -> partners.asks.toString().equals("{103=4, 14=4, 36=4, 5=4, 7=4}")));
    }

    @Test
    public void turningTheScreenKeepsTheResults() throws Exception {
        openParisLyon(3);
        // With both endpoints unreachable, any results shown after recreate cannot have been
        // fetched again over the network.
        setEndpoint("routes", "http://127.0.0.1:9");
        setEndpoint("requester", "http://127.0.0.1:9");
        controller.recreate();
        activity = controller.get();
        assertTrue(runUntil(() -> shows(9, 3) && overlay() == null));
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.toolbar_fragment).isVisible());
    }

    @Test
    public void sortButtonsSortByDepartureDurationAndPrice() throws Exception {
        openParisLyon(3);
        // tri_radio0 sorts by departure; the assertFalse shows this data's departure order differs
        // from its price order, so the price check that follows is not passed in advance.
        click(R.id.tri_radio0);
        assertTrue(sorted(r -> r.getDep_date().getTime()));
        assertFalse(sorted(SearchResult::getPrice_converted));
        click(R.id.tri_radio1);
        assertTrue(sorted(SearchResult::getDuration));
        click(R.id.tri_radio2);
        assertTrue(sorted(SearchResult::getPrice_converted));
    }

    @Test
    public void daysBeforeAfterAndCalendarChangeTheDayAndAFetchedDayComesFromItsCache() throws Exception {
        openParisLyon(3);
        // One day after day 3, so the results must all be of day 4.
        click(R.id.calendar_date_after);
        assertTrue(runUntil(() -> shows(9, 4)));

        // back to the first day with the back end out of reach: its results come from the cache
        setEndpoint("routes", "http://127.0.0.1:9");
        setEndpoint("requester", "http://127.0.0.1:9");
        // The looper is run 2 more seconds and the state checked again, so a late failure from the
        // unreachable endpoints would surface as an overlay or a changed list.
        click(R.id.calendar_date_current);
        assertTrue(runUntil(() -> shows(9, 3)));
        run(2000);
        assertTrue(shows(9, 3));
        assertNull(overlay());

        setEndpoint("routes", "http://127.0.0.1:8631");
        setEndpoint("requester", "http://127.0.0.1:8631");
        // Day 2 was never fetched, so the endpoints are restored before moving to it.
        click(R.id.calendar_date_before);
        assertTrue(runUntil(() -> shows(9, 2)));

        click(R.id.calendar_icon_layout);
        run(100);
        // The positive button applies the date set through updateDate; the header is then checked
        // in the "E dd/MM" format of the default locale.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar tenDays = day(10);
        picker.updateDate(tenDays.get(Calendar.YEAR), tenDays.get(Calendar.MONTH), tenDays.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(runUntil(() -> shows(9, 10)));
        assertEquals(new SimpleDateFormat("E dd/MM").format(tenDays.getTime()),
                ((TextView) view(R.id.calendar_date_current)).getText().toString());
    }

    @Test
    public void twoDaysChosenInAFlashAskThePartnersForTheLastOnly() throws Exception {
        openParisLyon(3);
        // Volley may call the listener off the main thread, so the list must be safe across
        // threads. It is registered after the first search, so only requests from the two clicks
        // are counted, and only partner requests carry partenaire_id.
        List<String> asked = new CopyOnWriteArrayList<>();
        AppController.getInstance(activity).getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().contains("partenaire_id")) {
                asked.add(request.getUrl());
            }
        });
        click(R.id.calendar_date_after);
        click(R.id.calendar_date_before);
        assertTrue(runUntil(() -> shows(9, 2)));
        run(1000);
        // Five requests, one per partner, means that day 4, chosen and left at once, queued no
        // partner request.
        assertEquals(5, asked.size());
    }

    @Test
    public void yesterdayCannotBeChosen() throws Exception {
        // From today, the earlier-day button must not move the search; after three seconds the
        // list is still of day 0.
        openParisLyon(0);
        click(R.id.calendar_date_before);
        run(3000);
        assertTrue(runUntil(() -> shows(9, 0)));

        click(R.id.calendar_icon_layout);
        run(100);
        // the calendar's days start today
        long firstDay = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getMinDate();
        // The picker's minimum date lies after this time yesterday and not after now.
        assertTrue(firstDay > day(-1).getTimeInMillis() && firstDay <= System.currentTimeMillis());
    }

    @Test
    public void transportFilterLeavesModesOutAndItsOverlayResetsIt() throws Exception {
        openParisLyon(3);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.toolbar_fragment).isVisible());
        View filters = activity.getFragmentManager().findFragmentById(R.id.toolbar_fragment).getView();
        // Each mode button toggles its mode, and the counts check the combined effect. When every
        // mode is out, no result is left and the filter overlay shows; tapping the overlay brings
        // back all nine.
        filters.findViewById(R.id.transports_filter_button).performClick();

        filters.findViewById(R.id.transport_mode_button_quarter_bus).performClick();
        assertTrue(runUntil(() -> shown().size() == 2 && shown().get(0).getTransport_type() == 2));
        filters.findViewById(R.id.transport_mode_button_quarter_train).performClick();
        assertTrue(runUntil(() -> shown().size() == 8));
        filters.findViewById(R.id.transport_mode_button_quarter_plane).performClick();
        filters.findViewById(R.id.transport_mode_button_quarter_bus).performClick();
        assertTrue(runUntil(() -> shown().size() == 6));
        filters.findViewById(R.id.transport_mode_button_quarter_train).performClick();
        assertTrue(runUntil(() -> activity.getString(R.string.error_no_offers_according_filters_message).equals(overlay())));
        assertEquals(0, shown().size());

        click(R.id.search_results_error_layout);
        assertTrue(runUntil(() -> shown().size() == 9 && overlay() == null));

        // leaving while the filters close
        filters.findViewById(R.id.transports_filter_button).performClick();
        filters.findViewById(R.id.validate_filters_button).performClick();
        // The activity is destroyed right after the filters are validated, and a second of looper
        // time runs the work still pending; the test passes if none of it throws.
        controller.pause().stop().destroy();
        run(1000);
    }

    @Test
    public void aResultWithSeveralOffersOpensThemByPriceAndCloses() throws Exception {
        openParisLyon(3);
        // The merged 18:00 result starts no activity and opens the aggregated offers fragment,
        // listing its offers cheapest first: partner 14 at 57,33 €, then the other partner.
        assertNull(tapResult(at("18:00", 14).or(at("18:00", 5))));
        Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.aggregated_offers_fragment);
        assertTrue(fragment.isVisible());

        ListView offers = (ListView) fragment.getView().findViewById(R.id.aggregated_offers_listview);
        View first = offers.getAdapter().getView(0, null, offers);
        assertEquals("TrainTix", ((TextView) first.findViewById(R.id.aggregated_offer_partner_name)).getText().toString());
        assertEquals("57,33 €", ((TextView) first.findViewById(R.id.aggregated_offer_price)).getText().toString());
        assertEquals("Railo", ((Offer) offers.getAdapter().getItem(1)).getPartner_name());

        offers.performItemClick(first, 0, 0);
        Uri link = shadowOf(activity).getNextStartedActivity().getData();
        // Tapping the first offer opens the redirect link for that offer's partner, id 14.
        assertTrue(link.toString(), link.toString().startsWith("http://127.0.0.1:8631/redirect.php?origin=app_android_fr&part_id=14&"));

        // Both a tap on the fragment and the back key close the fragment, and the back key does
        // not finish the activity.
        fragment.getView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fragment.isVisible());
        tapResult(at("18:00", 14).or(at("18:00", 5)));
        assertTrue(fragment.isVisible());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fragment.isVisible());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void offersOpenTheWebviewForSecondHandAndTheRedirectionOrDirectoryLinkElse() throws Exception {
        openParisLyon(3);
        // The second-hand result opens the in-app web view, carrying the offer, the result and the
        // search as serializable extras.
        Intent resale = tapResult(SearchResult::isOccasion);
        assertEquals(WebviewPartnerActivity.class.getName(), resale.getComponent().getClassName());
        assertEquals(36, ((Offer) resale.getSerializableExtra("offer_extra")).getPartner_id());
        assertTrue(((SearchResult) resale.getSerializableExtra("search_result_extra")).isOccasion());
        assertEquals("Lyon", ((Search) resale.getSerializableExtra("search_extra")).getTo_city().getName());

        Intent railo = tapResult(at("07:00", 5));
        assertEquals(Intent.ACTION_VIEW, railo.getAction());
        String link = railo.getData().toString();
        // The redirect link carries the partner, the station codes and the date; its extra
        // parameter holds the partner's own offer address for that day and time.
        assertTrue(link, link.startsWith("http://127.0.0.1:8631/redirect.php?origin=app_android_fr&part_id=5&depart_code=FRPLY&arrivee_code=FRLPD&"));
        assertTrue(link, link.contains("&date_aller=" + ymd(day(3).getTime()) + "&"));
        assertTrue(link, link.contains("&extra=http://127.0.0.1:8631/partner/5/offer/11/21/" + ymd(day(3).getTime()) + "/0700&"));

        // The result of transport type 4 opens a directory page built from the two city ids.
        Intent directory = tapResult(r -> r.getTransport_type() == 4);
        assertEquals("http://www.gopili.fr/gopili/annuaire/itinerario/ruta/noindex_cityX_to_cityY.php?city_from_id=1001&city_to_id=1002",
                directory.getData().toString());
    }

    @Test
    public void shareOpensTheChooserAndItsLinkOpensTheResults() throws Exception {
        openParisLyon(3);
        // The action bar's share button starts a chooser that wraps a text intent holding the
        // search's link.
        activity.getSupportActionBar().getCustomView().findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String link = String.format(PARIS_LYON_LINK, ymd(day(3).getTime()));
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Trips from Paris to Lyon on " + ymd(day(3).getTime()) + ": " + link, shared.getStringExtra(Intent.EXTRA_TEXT));

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // The package manager resolves the browsable link to this activity, so the shared link
        // reopens the results.
        assertEquals(SearchResultsActivity.class.getName(), activity.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        open(view);
        assertTrue(runUntil(() -> shows(9, 3)));
        assertEquals("Lyon", ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_ville_arrivee)).getText().toString());
    }

    @Test
    public void aPastLinkGoesBackToTheMainScreenWithItsSearch() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(PARIS_LYON_LINK, ymd(day(-3).getTime()))));
        // Only create() is run: for a past date the activity starts MainActivity and finishes
        // during onCreate, after saving the search's cities in CacheData.
        activity = Robolectric.buildActivity(SearchResultsActivity.class, view).create().get();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        Search saved = CacheData.getInstance(activity).getCurrentSearch();
        assertEquals("Paris 1001 Lyon 1002", saved.getFrom_city().getName() + " " + saved.getFrom_city().getId() + " "
                + saved.getTo_city().getName() + " " + saved.getTo_city().getId());
    }

    /** Opens an offer of a partner, comes back to the results and gives the popup (if any) the rating. */
    private AlertDialog backFromPartner(int searches, int lastReviewDaysAgo) throws Exception {
        // The last review time is now minus whole days; 86400000L keeps the product a long, so 7
        // days gives 604800000 ms. Tapping a 07:00 offer and restarting the activity acts out the
        // return from the partner, and the latest alert dialog, or null, is what came up.
        LantavanApplication.getSharedPreferences().edit().putInt("nb_total_searches", searches)
                .putLong("last_review_daytime", System.currentTimeMillis() - lastReviewDaysAgo * 86400000L).commit();
        assertNotNull(tapResult(at("07:00", 5)));
        controller.pause().stop().restart().resume();
        run(1000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Setting the stars replaces the rating popup's dialog with the follow-up one; its positive
     * button starts the store or mail intent that is returned.
     */
    private Intent rate(AlertDialog popup, float stars) throws Exception {
        ((RatingBar) popup.findViewById(R.id.rating_bar)).setRating(stars);
        shadowOf(Looper.getMainLooper()).idle();
        // the popup's fragment still holds the dialog that follows the rating
        assertSame(ShadowAlertDialog.getLatestAlertDialog(), ((DialogFragment) activity.getFragmentManager().findFragmentByTag("review_popup")).getDialog());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void reviewAfterAPartnerWithFourStarsLeadsToTheStore() throws Exception {
        openParisLyon(3);
        // Four searches and a review seven days ago are enough for the popup; four stars lead to
        // the app's store page.
        Intent store = rate(backFromPartner(4, 7), 4f);
        assertEquals("market://details?id=com.lantavan.lantavan", store.getData().toString());
    }

    @Test
    public void reviewWaitsForFourSearchesAndSevenDaysAndFewerStarsLeadToAMail() throws Exception {
        openParisLyon(3);
        // Three searches, or a review only six days ago, show no popup; four searches and eight
        // days do, and three stars lead to an email.
        assertNull(backFromPartner(3, 8));
        assertNull(backFromPartner(4, 6));
        Intent mail = rate(backFromPartner(4, 8), 3f);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("[feedback@lantavan.example]", Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
    }

    /** Partner requesters that fail (HTTP 500) or never answer; counts the asks per partner. */
    private static class Partners extends Thread {
        /**
         * Port 0 lets the system pick a free port; the constructor starts the accept thread at
         * once, and making it a daemon keeps it from holding the JVM open.
         */
        final ServerSocket server = new ServerSocket(0);
        final boolean fail;
        /**
         * Unanswered sockets are kept here so they stay open until close() shuts them.
         */
        final List<Socket> held = new CopyOnWriteArrayList<>();
        /**
         * The server thread writes and the test thread reads, hence the synchronized map; keys are
         * strings, with "?" for a request with no partner id.
         */
        final Map<String, Integer> asks = Collections.synchronizedMap(new TreeMap<>());

        Partners(boolean fail) throws IOException {
            this.fail = fail;
            setDaemon(true);
            start();
        }

        String url() {
            return "http://127.0.0.1:" + server.getLocalPort();
        }

        public void run() {
            try {
                while (true) {
                    // accept blocks until a connection; close() makes it throw, which ends the
                    // loop through the empty catch.
                    Socket socket = server.accept();
                    // Only the request line is read; the partner id is taken from its query.
                    String line = new Scanner(socket.getInputStream(), "UTF-8").nextLine();
                    Matcher partner = Pattern.compile("partenaire_id=(\\d+)").matcher(line);
                    asks.merge(partner.find() ? partner.group(1) : "?", 1, Integer::sum);
                    if (fail) {
                        socket.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                        socket.close();
                    } else {
                        held.add(socket);
                    }
                }
            } catch (IOException closed) {
            }
        }

        void close() throws IOException {
            server.close();
            for (Socket socket : held) {
                socket.close();
            }
        }
    }
}
