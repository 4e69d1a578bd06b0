/*
 * Shows the offers for one search (from city, to city, departure date) and lets the user switch
 * between the day before, the chosen day and the day after, sort the list, filter it by transport
 * mode and open an offer. A search first fetches the routes between the two cities and sorts them
 * by type. It then sends one network request per route and merges every partner's parsed results
 * into requesters_results, which feeds SearchResultListAdapter. While nbPendingRequests is above
 * zero, a waiter panel cycling partner names replaces the sort tabs; when it reaches zero the
 * results are cached under the selected day slot and the transport toolbar appears. Requests are
 * cancelled on pause, before every new search and by the stop button.
 */
package com.lantavan.lantavan.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.lantavan.lantavan.AppController;
import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.R;
import com.lantavan.lantavan.adapter.SearchResultListAdapter;
import com.lantavan.lantavan.connect.CustomJsonArrayRequest;
import com.lantavan.lantavan.connect.JSONParser;
import com.lantavan.lantavan.connect.RequestSender;
import com.lantavan.lantavan.listener.RequesterErrorListener;
import com.lantavan.lantavan.listener.RequesterResponseListener;
import com.lantavan.lantavan.model.Offer;
import com.lantavan.lantavan.model.Search;
import com.lantavan.lantavan.model.SearchResult;
import com.lantavan.lantavan.model.referentiel.Requester;
import com.lantavan.lantavan.model.referentiel.Route;
import com.lantavan.lantavan.util.ContextInit;
import com.lantavan.lantavan.util.SharingUtils;
import com.lantavan.lantavan.util.Tracker;
import com.lantavan.utils.CacheData;
import com.lantavan.utils.DetectScrollListView;
import com.lantavan.utils.OnDetectScrollListener;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Implements the callbacks of four fragments (transport-mode toolbar, calendar dialog, aggregated
 * offers panel and review popup), so each of them reports user actions back to this activity,
 * which owns the search state.
 */
public class SearchResultsActivity extends AbstractActionBarActivity implements SearchResultsToolbarFragment.OnToolbarFragmentInteractionListener, CustomCalendarFragment.OnCalendarFragmentInteractionListener, AggregatedOffersFragment.OnAggregatedOffersFragmetListener, ReviewPopupFragment.OnReviewPopupFragmentInteractionListener {

    /**
     * Day slots held in current_selected_date, as offsets of -1, 0 and +1 day from date_current.
     * The slot picks the date to search, where the indicator slides and which cache key and cache
     * flag are used.
     */
    private static final int SELECTED_DATE_DAY_BEFORE = -1;
    private static final int SELECTED_DATE_DAY_CURRENT = 0;
    private static final int SELECTED_DATE_DAY_AFTER = 1;

    public final String TAG = "SearchResultsActivity";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate and initValues when the
     * activity is recreated.
     */
    public final String CURRENT_SEARCH = "current_search";
    public final String ROUTE_LAST_UPDATE = "route_last_update";
    public final String CACHE_STATE_DATE_BEFORE = "cache_state_date_before";
    public final String CACHE_STATE_DATE_CURRENT = "cache_state_date_current";
    public final String CACHE_STATE_DATE_AFTER = "cache_state_date_after";
    public final String SELECTED_DATE = "selected_date";
    public final String CURRENT_ROUTES = "current_routes";

    /**
     * Codes for displayErrorOverlay; each one picks the message and what a tap on the overlay
     * does. Code 0 matches none of them and is only passed together with display false, to hide
     * the overlay.
     */
    private final int ERROR_LAYOUT_NO_OFFER_WITH_FILTER = 1;
    private final int ERROR_LAYOUT_NO_RESULTS = 2;
    private final int ERROR_LAYOUT_NO_SERVICE = 3;
    private final int ERROR_LAYOUT_NO_OFFER_SEARCH_STOPPED = 4;

    /**
     * Length of every YoYo animation here; animateWaiterPartnerName also waits this long plus 100
     * ms before fading a partner name out.
     */
    private static final long LOADING_ANIMATION_TIME_IN_MILLIS = 500;
    /**
     * 24 * 60 * 60 * 1000 ms, used to step a Date one day back or forward and to compute yesterday
     * for the past-date checks.
     */
    private static final long DAY_IN_MILLIS = 86400000;

    private SearchResultsToolbarFragment search_result_toolbar_fragment;
    private CustomCalendarFragment calendar_fragment;
    private AggregatedOffersFragment aggregated_offer_fragment;
    private ReviewPopupFragment review_popup_fragment;
    private FragmentManager fragment_manager;

    /**
     * Accumulates the parsed results of every partner request of the current search; it is cleared
     * just before the requests are launched and written to the cache once none are pending.
     */
    private SearchResultListAdapter searchResultsAdapter;
    /**
     * Routes of the current city pair in type order; one request is sent per route. Kept in the
     * bundle so a recreated activity can skip refetching them while get_routes_last_update is
     * still within the routes TTL.
     */
    private ArrayList<Route> current_routes;
    private ArrayList<SearchResult> requesters_results;

    /**
     * mDateFormat prints the date in the no-results message; mCalendarDateFormat labels the three
     * day tabs and, since "E dd/MM" drops the time, is also used to compare two dates by day.
     */
    private SimpleDateFormat mDateFormat;
    /**
     * date_current is the centre tab; date_before and date_after are exactly DAY_IN_MILLIS away
     * and are always set together by setCalendarDates.
     */
    private Date date_before, date_current, date_after;
    /**
     * Holds one of the SELECTED_DATE_DAY_* slots; restored from the bundle, and reset to the
     * current slot when a date is chosen in the calendar.
     */
    private int current_selected_date;

    /**
     * Partner names shown one at a time in the waiter; the list is rotated one place after each
     * name is shown.
     */
    private ArrayList<String> partners_names;
    private TextView partner_name_tv, error_textview;
    /**
     * Time in ms when routes last arrived; 0 means never, which makes updateSearchDateAndResults
     * fetch routes again.
     */
    private long get_routes_last_update;
    private DetectScrollListView search_results_listview;

    private RelativeLayout error_layout, waiter_layout, hidable_filters;
    private ImageButton share_button;
    private ActionBar mActionBar;

    /**
     * Slot i holds i + 1 while transport mode i + 1 is shown and 0 while it is hidden, so {1, 0,
     * 3, 4} hides mode 2. Its digits form the constraint string given to the adapter's Filter.
     */
    private int[] visible_results_tranport_types;

    private RadioButton radio0, radio1, radio2;

    private TextView tv_calendar_before, tv_calendar_current, tv_calendar_after;
    private SimpleDateFormat mCalendarDateFormat;
    private RelativeLayout calendar_date_indicator, calendar_button, tri_relative;
    /**
     * Pixel sizes computed once in onWindowFocusChanged. tv_calendar_arrow_x_pos is the x where
     * the date indicator currently sits, and it is the start point of its next slide.
     */
    private int calendar_side_padding_px, calendar_button_width_px, calendar_date_and_indicator_width, tv_calendar_arrow_x_pos;

    //add for stopping search
    private Button button_stop_search;

    // Use in restore activity to get the cached data
    private boolean cache_existing_for_day_before, cache_existing_for_day_current, cache_existing_for_day_after;

    /**
     * SCROLL_UP, SCROLL_DOWN or 0 before any scroll, so the filter bar animates only when the
     * scroll direction changes.
     */
    private int last_scroll;

    /**
     * activityFirstLaunch makes the sizing in onWindowFocusChanged run once; partnersWaiterRunning
     * stops a new search from starting a second partner-name loop; waiterIsVisible starts true in
     * initValues, so the first displayWaiter(false) animates the waiter out and
     * displayWaiter(true) does nothing before that.
     */
    private boolean activityFirstLaunch;
    private boolean partnersWaiterRunning;
    private boolean waiterIsVisible;

    /**
     * Slide time of the date indicator in ms; date-tab taps wait 1.25 times this (250 ms) before
     * searching, so the slide has ended when the list is cleared.
     */
    private final long anim_arrow_duration = 200;

    private Search current_search;

    /**
     * Set when an offer is opened; onResume then offers the review popup, and showReviewPopup
     * clears it so the popup is offered once per visit.
     */
    private boolean openedFromBackFromPartnerView;

    /**
     * Each tracking flag lets its Tracker event fire only for the first such action in this
     * activity instance; initValues sets them all to true.
     */
    private boolean mShouldTrackOnSortChange;
    private boolean mShouldTrackOnFilterChange;
    private boolean mShouldTrackOnNewDate;
    private boolean mShouldTrackOnDateChange;
    /**
     * Blocks a second show of the calendar dialog until onCalendarDismiss clears it.
     */
    private boolean mCalendarFragmentVisible = false;

    /**
     * Date used to build the partner request URLs; updateSearchDateAndResults sets it along with
     * the search's departure date.
     */
    private Date current_date;

    /**
     * nbPendingRequests rises after each request is queued and falls on each response or error;
     * reaching 0 ends the search. requests_handler only carries the delayed launch of requests, so
     * cancelAllRunningRequests can drop it. While searchInProgress is true, an empty filter result
     * shows no overlay.
     */
    private int nbPendingRequests;
    private final Handler requests_handler = new Handler();
    private boolean searchInProgress;

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putSerializable(CURRENT_SEARCH, current_search);
        bundle.putBoolean(CACHE_STATE_DATE_BEFORE, cache_existing_for_day_before);
        bundle.putBoolean(CACHE_STATE_DATE_CURRENT, cache_existing_for_day_current);
        bundle.putBoolean(CACHE_STATE_DATE_AFTER, cache_existing_for_day_after);
        bundle.putInt(SELECTED_DATE, current_selected_date);
        bundle.putLong(ROUTE_LAST_UPDATE, get_routes_last_update);
        bundle.putParcelableArrayList(CURRENT_ROUTES, current_routes);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: initValues runs before the views and search are read, and
        // setCalendarDates needs both current_search and the calendar TextViews. No search starts
        // in onCreate; onResume starts it for the selected day.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);

        Tracker.trackScreenWithName("Results");

        initValues(savedInstanceState);

        // A restored search wins over the intent, so a date changed on this screen survives
        // rotation.
        if (savedInstanceState != null) {
            current_search = (Search) savedInstanceState.getSerializable(CURRENT_SEARCH);
        } else {
            // Get search from intent
            Intent intent = getIntent();
            if (intent != null) {
                if (intent.getData() != null) {
                    // Search from link
                    Uri data = intent.getData();
                    // A shared link carries the whole search, which SharingUtils rebuilds from the
                    // Uri.
                    current_search = SharingUtils.getSearchObjectFromSharedIntent(data);

                    // The cut-off is now minus one day. Opened at noon on the 10th, a link
                    // departing at 09:00 on the 9th is past, so the search is saved for
                    // MainActivity and this activity finishes; a link departing at 13:00 on the
                    // 9th is still searched.
                    Calendar comparing_date = Calendar.getInstance();
                    comparing_date.setTime(new Date());
                    comparing_date.add(Calendar.DATE, -1);

                    if (current_search.getDep_date().before(comparing_date.getTime())) {
                        // The date has already past
                        Tracker.trackOnPastDueDate();
                        CacheData.getInstance(this).saveCurrentSearch(current_search);
                        startActivity(new Intent(SearchResultsActivity.this, MainActivity.class));
                        finish();
                    }
                } else if (intent.getExtras() != null) {
                    if (intent.getExtras().containsKey("search_terms")) {
                        current_search = (Search) intent.getSerializableExtra("search_terms");
                    }
                }
            }
        }

        // Every mode visible at start: index mode - 1 holds mode.
        visible_results_tranport_types = new int[]{1, 2, 3, 4};
        searchResultsAdapter = new SearchResultListAdapter(this, this, new ArrayList<SearchResult>(), visible_results_tranport_types);

        error_layout = (RelativeLayout) findViewById(R.id.search_results_error_layout);
        error_textview = (TextView) findViewById(R.id.search_results_error_text);

        tv_calendar_before = (TextView) findViewById(R.id.calendar_date_before);
        tv_calendar_current = (TextView) findViewById(R.id.calendar_date_current);
        tv_calendar_after = (TextView) findViewById(R.id.calendar_date_after);
        calendar_date_indicator = (RelativeLayout) findViewById(R.id.date_frame_indicator);
        calendar_button = (RelativeLayout) findViewById(R.id.calendar_icon_layout);

        waiter_layout = (RelativeLayout) findViewById(R.id.search_results_waiter);
        partner_name_tv = (TextView) waiter_layout.findViewById(R.id.waiter_partner_name);
        button_stop_search = (Button) findViewById(R.id.button_stop_search);
        tri_relative = (RelativeLayout) findViewById(R.id.tri_relative);
        hidable_filters = (RelativeLayout) findViewById(R.id.hidable_filters);

        // Each sort tab takes 30% of the screen width
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        // Integer division happens first: a 1080 px wide screen gives 10 * 30 = 300 px per tab,
        // and any remainder below 100 px is dropped before the 30% is taken.
        int buttonWidth = (screenWidth / 100) * 30;

        radio0 = (RadioButton) findViewById(R.id.tri_radio0);
        radio1 = (RadioButton) findViewById(R.id.tri_radio1);
        radio2 = (RadioButton) findViewById(R.id.tri_radio2);

        RadioGroup rg = (RadioGroup) findViewById(R.id.tri_buttons);
        // The initial sort follows whichever tab is checked in the layout; this call also colours
        // the tabs.
        searchResultsAdapter.setCurrentSortCriteria(getFilterCriteriaFromRadioButtonCheckedId(rg.getCheckedRadioButtonId()));

        ViewGroup.LayoutParams param_radio0 = radio0.getLayoutParams();
        param_radio0.width = buttonWidth;
        radio0.setLayoutParams(param_radio0);

        ViewGroup.LayoutParams param_radio1 = radio1.getLayoutParams();
        param_radio1.width = buttonWidth;
        radio1.setLayoutParams(param_radio1);

        ViewGroup.LayoutParams param_radio2 = radio2.getLayoutParams();
        param_radio2.width = buttonWidth;
        radio2.setLayoutParams(param_radio2);

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Only the first sort change is tracked; every change then re-sorts the adapter
                // data and refreshes the list.
                if (mShouldTrackOnSortChange) {
                    Tracker.trackOnSortChange();
                    mShouldTrackOnSortChange = false;
                }
                searchResultsAdapter.setCurrentSortCriteria(getFilterCriteriaFromRadioButtonCheckedId(checkedId));
                searchResultsAdapter.sortByCurrentCriteria();
                searchResultsAdapter.notifyDataSetChanged();
            }
        });

        search_results_listview = (DetectScrollListView) findViewById(R.id.search_result_list);
        // The filter bar slides away while scrolling down and comes back while scrolling up;
        // last_scroll keeps each animation from restarting on every scroll event.
        search_results_listview.setOnDetectScrollListener(new OnDetectScrollListener() {
            @Override
            public void onUpScrolling() {
                if (last_scroll != SCROLL_UP) {
                    hidable_filters.animate().translationY(0).setInterpolator(new DecelerateInterpolator()).start();
                    mActionBar.setElevation(0);
                    last_scroll = SCROLL_UP;
                }
            }

            @Override
            public void onDownScrolling() {
                if (last_scroll != SCROLL_DOWN && searchResultsAdapter.getCount() != 0) {
                    // Moving up by the bar's bottom takes it fully above its parent's top. It
                    // never hides while the list is empty. The action bar gets elevation 20 while
                    // the bar is hidden and 0 while it shows.
                    hidable_filters.animate().translationY(-(findViewById(R.id.hidable_filters).getBottom())).setInterpolator(new AccelerateInterpolator()).start();
                    mActionBar.setElevation(20);
                    last_scroll = SCROLL_DOWN;
                }
            }
        });

        search_results_listview.setAdapter(searchResultsAdapter);
        search_results_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ArrayList<SearchResult> search_results_list = searchResultsAdapter.getCurrentSearchResults();
                // The row id l, not the position i, indexes getCurrentSearchResults, so the
                // adapter's item ids must match positions in that list.
                int position = (int) l;
                SearchResult search_result = search_results_list.get(position);
                // A result with several offers opens the aggregated panel with a fade; a result
                // with one offer is opened directly as if that offer had been tapped in the panel.
                if (search_result.getOffers().size() > 1) {
                    aggregated_offer_fragment.setSearchResult(searchResultsAdapter.getCurrentSearchResults().get(position));
                    fragment_manager.beginTransaction().setCustomAnimations(R.animator.fade_in, R.animator.fade_out).show(aggregated_offer_fragment).commit();
                } else {
                    onAggrOfferClick(search_result, search_result.getOffers().get(0));
                }
            }
        });

        button_stop_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping drops both the queued requests and a launch not yet posted. Results
                // already received stay listed and are not cached; with none received, the stopped
                // overlay is shown, and tapping it searches the selected day again.
                cancelAllRunningRequests();
                searchInProgress = false;

                displayWaiter(false);
                partnersWaiterRunning = false;

                if (requesters_results.size() == 0) {
                    displayErrorOverlay(true, ERROR_LAYOUT_NO_OFFER_SEARCH_STOPPED);
                }
            }
        });

        // The three day tabs are built around the search's departure date.
        setCalendarDates(current_search.getDep_date());

        setupActionBar();

        fragment_manager = getFragmentManager();

        // The calendar dialog is a new fragment each time the activity is created, starting on the
        // centre date.
        calendar_fragment = new CustomCalendarFragment();
        calendar_fragment.setCurrentDate(date_current);

        // The transport toolbar stays hidden, with its buttons off, until results arrive or come
        // from the cache; its filters start reset.
        search_result_toolbar_fragment = (SearchResultsToolbarFragment) fragment_manager.findFragmentById(R.id.toolbar_fragment);
        search_result_toolbar_fragment.displayButtonTransportLayout(false);
        fragment_manager.beginTransaction().hide(search_result_toolbar_fragment).commit();
        search_result_toolbar_fragment.resetFilters();

        // The aggregated panel stays hidden until a row with several offers is tapped.
        aggregated_offer_fragment = (AggregatedOffersFragment) fragment_manager.findFragmentById(R.id.aggregated_offers_fragment);
        fragment_manager.beginTransaction().hide(aggregated_offer_fragment).commit();

        review_popup_fragment = new ReviewPopupFragment();

        // The tab listeners need calendar_fragment and the dates set above, so they are attached
        // last.
        createCalendarManager();
    }

    /**
     * Maps the checked sort tab to an adapter sort constant and recolours the tabs, with the
     * checked one white and the others in the primary colour. Any id other than tri_radio0 or
     * tri_radio1, including -1 when nothing is checked, selects price.
     */
    public int getFilterCriteriaFromRadioButtonCheckedId(int checkedId) {
        int filter_criteria;

        if (checkedId == R.id.tri_radio0) {
            radio0.setTextColor(getResources().getColor(R.color.white));
            radio1.setTextColor(getResources().getColor(R.color.app_views_primary));
            radio2.setTextColor(getResources().getColor(R.color.app_views_primary));
            filter_criteria = SearchResultListAdapter.SORT_BY_DEPARTURE_TIME;
        } else if (checkedId == R.id.tri_radio1) {
            radio0.setTextColor(getResources().getColor(R.color.app_views_primary));
            radio1.setTextColor(getResources().getColor(R.color.white));
            radio2.setTextColor(getResources().getColor(R.color.app_views_primary));
            filter_criteria = SearchResultListAdapter.SORT_BY_DURATION;
        } else {
            radio0.setTextColor(getResources().getColor(R.color.app_views_primary));
            radio1.setTextColor(getResources().getColor(R.color.app_views_primary));
            radio2.setTextColor(getResources().getColor(R.color.white));
            filter_criteria = SearchResultListAdapter.SORT_BY_PRICE;
        }

        return filter_criteria;
    }

    public void initValues(Bundle savedInstanceState) {
        // Resets the lists, formats and flags on every creation; a saved bundle restores only the
        // day slot, cache flags, routes and their fetch time.
        partners_names = new ArrayList<>();
        requesters_results = new ArrayList<>();
        mDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        // The locale comes from resources, so day names on the tabs follow the app's language
        // rather than the device's.
        Locale current_locale = new Locale(getResources().getString(R.string.app_locale_code_language), getResources().getString(R.string.app_locale_code_country));
        mCalendarDateFormat = new SimpleDateFormat("E dd/MM", current_locale);
        tv_calendar_arrow_x_pos = 0;
        last_scroll = 0;
        nbPendingRequests = 0;
        activityFirstLaunch = true;
        partnersWaiterRunning = false;
        // True from the start, so filters that match nothing during the first search show no
        // overlay until the search ends.
        searchInProgress = true;
        waiterIsVisible = true;

        if (savedInstanceState != null) {
            get_routes_last_update = savedInstanceState.getLong(ROUTE_LAST_UPDATE, 0);
            current_selected_date = savedInstanceState.getInt(SELECTED_DATE, SELECTED_DATE_DAY_CURRENT);
            cache_existing_for_day_before = savedInstanceState.getBoolean(CACHE_STATE_DATE_BEFORE, false);
            cache_existing_for_day_current = savedInstanceState.getBoolean(CACHE_STATE_DATE_CURRENT, false);
            cache_existing_for_day_after = savedInstanceState.getBoolean(CACHE_STATE_DATE_AFTER, false);
            current_routes = savedInstanceState.getParcelableArrayList(CURRENT_ROUTES);
        } else {
            get_routes_last_update = 0;
            current_selected_date = SELECTED_DATE_DAY_CURRENT;
            cache_existing_for_day_before = false;
            cache_existing_for_day_current = false;
            cache_existing_for_day_after = false;
            current_routes = new ArrayList<>();
        }

        openedFromBackFromPartnerView = false;

        mShouldTrackOnSortChange = true;
        mShouldTrackOnFilterChange = true;
        mShouldTrackOnNewDate = true;
        mShouldTrackOnDateChange = true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so views inflated for this activity go through ViewPump's
        // inflation pipeline.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onResume() {
        // Each resume re-runs the selected day; it pairs with onPause, which cancels requests. A
        // slot whose cache flag is set is shown from the cache with no network call.
        super.onResume();
        // Whenever the activity comes back, the aggregated panel starts hidden.
        fragment_manager.beginTransaction().hide(aggregated_offer_fragment).commit();

        final Handler handler = new Handler();
        // After 500 ms, and only when returning from an opened offer, the review popup is shown if
        // ReviewPopupFragment allows it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (openedFromBackFromPartnerView) {
                    if (review_popup_fragment.isReviewAuthorizedToDisplay()) {
                        showReviewPopup();
                    }
                }
            }
        }, 500);

        switch (current_selected_date) {
            case SELECTED_DATE_DAY_BEFORE:
                updateSearchDateAndResults(date_before);
                break;
            case SELECTED_DATE_DAY_CURRENT:
                updateSearchDateAndResults(date_current);
                break;
            case SELECTED_DATE_DAY_AFTER:
                updateSearchDateAndResults(date_after);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels requests so no response updates the list while the activity is hidden; onResume
        // searches again.
        cancelAllRunningRequests();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the aggregated panel, and only leaves the screen when the panel is not
        // visible.
        if (aggregated_offer_fragment.isVisible()) {
            onAggrOffersFragmentDismiss();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Positions and sizes are only valid once the window is laid out, so the sizing is done on
        // the first focus change, and activityFirstLaunch keeps it from running again.
        if (activityFirstLaunch) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int screenWidth = metrics.widthPixels;

            int[] posOnScreen = new int[2];
            calendar_date_indicator.getLocationInWindow(posOnScreen);

            // The indicator's window x becomes the start of its first slide.
            tv_calendar_arrow_x_pos = posOnScreen[0];

            Resources r = getResources();
            // 61 dp (calendar button) and 5 dp (side padding) converted with the screen density,
            // e.g. 122 px and 10 px at density 2.
            calendar_button_width_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 61, r.getDisplayMetrics());
            calendar_side_padding_px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, r.getDisplayMetrics());

            // Each day tab gets a third of the width left of the calendar button. At density 1 on
            // a 720 px screen: (720 - 61) * 33.33 / 100 = 219.6, so 219; labels and indicator are
            // 219 - 10 = 209 px wide, and the indicator lands at 5, 224 or 443 px for before,
            // current or after.
            calendar_date_and_indicator_width = (int) (((screenWidth - calendar_button_width_px) * 33.33) / 100);

            ViewGroup.LayoutParams param = tv_calendar_before.getLayoutParams();
            param.width = calendar_date_and_indicator_width - 2 * calendar_side_padding_px;
            tv_calendar_before.setLayoutParams(param);

            ViewGroup.LayoutParams param2 = tv_calendar_current.getLayoutParams();
            param2.width = calendar_date_and_indicator_width - 2 * calendar_side_padding_px;
            tv_calendar_current.setLayoutParams(param2);

            ViewGroup.LayoutParams param3 = tv_calendar_after.getLayoutParams();
            param3.width = calendar_date_and_indicator_width - 2 * calendar_side_padding_px;
            tv_calendar_after.setLayoutParams(param3);

            ViewGroup.LayoutParams param4 = calendar_date_indicator.getLayoutParams();
            param4.width = calendar_date_and_indicator_width - 2 * calendar_side_padding_px;
            calendar_date_indicator.setLayoutParams(param4);

            tv_calendar_current.setTypeface(LantavanApplication.getDefaultBoldTypeface(), Typeface.BOLD);
            tv_calendar_current.setTextSize(15);

            // Places the indicator on the slot restored from the bundle, or on the centre slot.
            switch (current_selected_date) {
                case SELECTED_DATE_DAY_BEFORE:
                    moveIndicatorToDate(tv_calendar_before,
                            tv_calendar_current,
                            tv_calendar_after,
                            calendar_side_padding_px,
                            anim_arrow_duration);
                    break;

                case SELECTED_DATE_DAY_CURRENT:
                    moveIndicatorToDate(tv_calendar_current,
                            tv_calendar_before,
                            tv_calendar_after,
                            calendar_date_and_indicator_width + calendar_side_padding_px,
                            anim_arrow_duration);
                    break;

                case SELECTED_DATE_DAY_AFTER:
                    moveIndicatorToDate(tv_calendar_after,
                            tv_calendar_before,
                            tv_calendar_current,
                            2 * calendar_date_and_indicator_width + calendar_side_padding_px,
                            anim_arrow_duration);
                    break;
            }

            final Handler handler = new Handler();
            // 300 ms later the indicator fades in; it is made invisible when the fade starts and
            // visible when it ends, so it does not show before the fade.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    YoYo.with(Techniques.FadeIn)
                            .duration(LOADING_ANIMATION_TIME_IN_MILLIS)
                            .withListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    super.onAnimationStart(animation);
                                    calendar_date_indicator.setVisibility(View.INVISIBLE);
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    calendar_date_indicator.setVisibility(View.VISIBLE);
                                }
                            })
                            .playOn(calendar_date_indicator);
                }
            }, 300);

            activityFirstLaunch = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search_results, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up recreates the parent back stack when NavUtils says the parent is not in this
            // task, e.g. when opened from a shared link; otherwise it returns to the existing
            // parent.
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            if (NavUtils.shouldUpRecreateTask(SearchResultsActivity.this, upIntent)) {
                TaskStackBuilder.create(this)
                        .addNextIntentWithParentStack(upIntent)
                        .startActivities();
            } else {
                NavUtils.navigateUpTo(this, upIntent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the title with a custom view showing both city names; tapping that view finishes
     * this activity, and the share button opens a chooser built by SharingUtils from the current
     * search.
     */
    private void setupActionBar() {
        LayoutInflater li = getLayoutInflater();
        ViewGroup res_recap = (ViewGroup) li.inflate(R.layout.action_bar_results, null);

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);

        TextView ville_depart = (TextView) res_recap.findViewById(R.id.action_bar_ville_depart);
        TextView ville_arrivee = (TextView) res_recap.findViewById(R.id.action_bar_ville_arrivee);

        mActionBar.setCustomView(res_recap);

        ville_depart.setText(current_search.getFrom_city().getName());
        ville_arrivee.setText(current_search.getTo_city().getName());

        mActionBar.setElevation(0);

        RelativeLayout res_recap_layout = (RelativeLayout) res_recap.findViewById(R.id.action_bar_recap_layout);
        res_recap_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        share_button = (ImageButton) res_recap.findViewById(R.id.share_button);
        share_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tracker.trackOnShareSearch();
                startActivity(SharingUtils.getSearchSharingChooserIntent(current_search, SearchResultsActivity.this, getResources().getString(R.string.results_share_label), getResources().getString(R.string.results_share_message_template)));
            }
        });
    }

    private void createCalendarManager() {
        // Each day tab sets its slot, slides the indicator and searches that date 250 ms later.
        // The before tab is ignored when its date is yesterday, which the formatted dates show.
        tv_calendar_before.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // != compares Date references, so a tab is skipped when the search already holds
                // that very Date object. Example: centre Wed 12 makes before Tue 11; if today is
                // Wed 12, yesterday formats as Tue 11 too, so the tap is ignored.
                if (current_search.getDep_date() != date_before && !mCalendarDateFormat.format(date_before.getTime()).equals(mCalendarDateFormat.format(new Date(new Date().getTime() - DAY_IN_MILLIS)))) {
                    current_selected_date = SELECTED_DATE_DAY_BEFORE;

                    if (mShouldTrackOnDateChange) {
                        Tracker.trackOnDateChange();
                        mShouldTrackOnDateChange = false;
                    }

                    moveIndicatorToDate(tv_calendar_before,
                            tv_calendar_current,
                            tv_calendar_after,
                            calendar_side_padding_px,
                            anim_arrow_duration);

                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateSearchDateAndResults(date_before);
                        }
                    }, (long) (anim_arrow_duration * 1.25));
                }
            }
        });

        tv_calendar_current.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same reference check as above; the current tab has no past-date check.
                if (current_search.getDep_date() != date_current) {
                    current_selected_date = SELECTED_DATE_DAY_CURRENT;

                    if (mShouldTrackOnDateChange) {
                        Tracker.trackOnDateChange();
                        mShouldTrackOnDateChange = false;
                    }

                    moveIndicatorToDate(tv_calendar_current,
                            tv_calendar_before,
                            tv_calendar_after,
                            calendar_date_and_indicator_width + calendar_side_padding_px,
                            anim_arrow_duration);

                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateSearchDateAndResults(date_current);
                        }
                    }, (long) (anim_arrow_duration * 1.25));
                }
            }
        });

        tv_calendar_after.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (current_search.getDep_date() != date_after) {
                    current_selected_date = SELECTED_DATE_DAY_AFTER;

                    if (mShouldTrackOnDateChange) {
                        Tracker.trackOnDateChange();
                        mShouldTrackOnDateChange = false;
                    }

                    moveIndicatorToDate(tv_calendar_after,
                            tv_calendar_before,
                            tv_calendar_current,
                            2 * calendar_date_and_indicator_width + calendar_side_padding_px,
                            anim_arrow_duration);

                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updateSearchDateAndResults(date_after);
                        }
                    }, (long) (anim_arrow_duration * 1.25));
                }
            }
        });

        calendar_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The calendar icon opens the date picker, which reports back through
                // onCalendarValidate.
                showCalendarFragment();
            }
        });
    }

    private void updateSearchDateAndResults(Date date_to_search) {
        // The search and current_date always change together; the requests read current_date.
        current_search.setDep_date(date_to_search);
        current_date = date_to_search;

        // Routes are reused within their TTL (preference in seconds, default 60). Fetched 45 s
        // ago, 45000 <= 60000, so routes are reused; a fetch time of 0 or 61 s ago fetches routes
        // again.
        if (get_routes_last_update != 0 && (System.currentTimeMillis() - get_routes_last_update) <= LantavanApplication.getSharedPreferences().getInt("routes_cache_ttl_in_seconds", 60) * 1000) {
            updateSearchResultsWithCurrentRoute();
        } else {
            updateRouteAndSearchResults();
        }

        // Sorts and filters whatever the adapter holds now; results arriving later from requests
        // are sorted and filtered again as they come.
        searchResultsAdapter.sortByCurrentCriteria();
        searchResultsAdapter.filterWithCurrentTransportModes();

        // Keeps the calendar dialog on the date now searched.
        calendar_fragment.setCurrentDate(date_to_search);
    }

    /**
     * Styles the chosen tab bold at 14 sp and the other two regular at 13 sp, then slides the
     * indicator from its last x to new_pos. fillAfter keeps it at the end point, and the saved x
     * becomes the start of the next slide.
     */
    private void moveIndicatorToDate(TextView moved_to, TextView non_moved_1, TextView non_moved_2, int new_pos, long anim_duration) {
        moved_to.setTypeface(LantavanApplication.getDefaultBoldTypeface(), Typeface.BOLD);
        moved_to.setTextSize(14);

        non_moved_1.setTypeface(LantavanApplication.getDefaultRegularTypeface(), Typeface.NORMAL);
        non_moved_1.setTextSize(13);

        non_moved_2.setTypeface(LantavanApplication.getDefaultRegularTypeface(), Typeface.NORMAL);
        non_moved_2.setTextSize(13);

        TranslateAnimation anim = new TranslateAnimation(
                tv_calendar_arrow_x_pos,
                new_pos,
                0,
                0
        );

        anim.setDuration(anim_duration);
        anim.setFillAfter(true);
        calendar_date_indicator.setAnimation(anim);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) calendar_date_indicator.getLayoutParams();
        // Dropping CENTER_HORIZONTAL puts the indicator's layout position at the left edge, so the
        // translation values are distances from that edge.
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
        calendar_date_indicator.setLayoutParams(params);
        calendar_date_indicator.startAnimation(anim);

        tv_calendar_arrow_x_pos = new_pos;

        // The before tab is greyed when its date is yesterday, matching the check that ignores
        // taps on it.
        if (mCalendarDateFormat.format(date_before.getTime()).equals(mCalendarDateFormat.format(new Date(new Date().getTime() - DAY_IN_MILLIS)))) {
            tv_calendar_before.setTextColor(getResources().getColor(R.color.search_results_past_date));
        } else {
            tv_calendar_before.setTextColor(getResources().getColor(R.color.white));
        }
    }

    /**
     * Centres the tabs on date; the neighbours keep its time of day and are exactly one
     * DAY_IN_MILLIS away. Does not search; callers do that.
     */
    public void setCalendarDates(Date date) {
        date_current = date;
        date_before = new Date(date_current.getTime() - DAY_IN_MILLIS);
        date_after = new Date(date_current.getTime() + DAY_IN_MILLIS);

        tv_calendar_before.setText(mCalendarDateFormat.format(date_before));
        tv_calendar_current.setText(mCalendarDateFormat.format(date_current));
        tv_calendar_after.setText(mCalendarDateFormat.format(date_after));
    }

    /**
     * Scroll directions, both distinct from the initial last_scroll of 0.
     */
    private static final int SCROLL_UP = 1;
    private static final int SCROLL_DOWN = 2;

    @Override
    public void onTransportModeActived(int transportMode) {
        if (mShouldTrackOnFilterChange) {
            Tracker.trackOnFilterChange();
            mShouldTrackOnFilterChange = false;
        }

        visible_results_tranport_types[transportMode - 1] = transportMode;
        searchResultsAdapter.setTransportModes(visible_results_tranport_types);

        // The constraint is the digits of the array: [1, 0, 3, 4] becomes "1034" once every run of
        // non-digits is removed. The filter runs asynchronously, so the overlay and sort happen in
        // its callback. A count of 0 shows the filter overlay only once the search has ended.
        searchResultsAdapter.getFilter().filter(Arrays.toString(visible_results_tranport_types).replaceAll("\\D+", ""), new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                if (count == 0) {
                    if (!searchInProgress) {
                        displayErrorOverlay(true, ERROR_LAYOUT_NO_OFFER_WITH_FILTER);
                    }
                } else {
                    displayErrorOverlay(false, 0);
                    searchResultsAdapter.sortByCurrentCriteria();
                    searchResultsAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onTransportModeDisabled(int transportMode) {
        if (mShouldTrackOnFilterChange) {
            Tracker.trackOnFilterChange();
            mShouldTrackOnFilterChange = false;
        }

        // Hiding a mode stores 0 in its slot, so its digit in the constraint string becomes 0.
        visible_results_tranport_types[transportMode - 1] = 0;
        searchResultsAdapter.setTransportModes(visible_results_tranport_types);

        searchResultsAdapter.getFilter().filter(Arrays.toString(visible_results_tranport_types).replaceAll("\\D+", ""), new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                if (count == 0) {
                    if (!searchInProgress) {
                        displayErrorOverlay(true, ERROR_LAYOUT_NO_OFFER_WITH_FILTER);
                    }
                } else {
                    displayErrorOverlay(false, 0);
                    searchResultsAdapter.sortByCurrentCriteria();
                    searchResultsAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onAllTransportModesState(final int[] allModesState) {
        // Keeps the caller's array itself, so later single-mode changes write into that same
        // array.
        visible_results_tranport_types = allModesState;
        searchResultsAdapter.setTransportModes(allModesState);
        searchResultsAdapter.getFilter().filter(Arrays.toString(visible_results_tranport_types).replaceAll("\\D+", ""), new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                if (count == 0) {
                    if (!searchInProgress) {
                        displayErrorOverlay(true, ERROR_LAYOUT_NO_OFFER_WITH_FILTER);
                    }
                } else {
                    displayErrorOverlay(false, 0);
                    searchResultsAdapter.sortByCurrentCriteria();
                    searchResultsAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private void updateRouteAndSearchResults() {
        // Fetches the routes for the city pair, with market and publisher codes taken from
        // preferences. Success sorts and stores them, then either shows no results or searches
        // each route; failure ends the search with the service overlay, whose tap retries.
        Tracker.trackSearch(current_search);

        RequestSender r = RequestSender.getInstance(getApplicationContext());
        r.getRoutes(current_search.getFrom_city().getId(),
                current_search.getTo_city().getId(),
                LantavanApplication.getSharedPreferences().getString("market_country", "FR"),
                LantavanApplication.getSharedPreferences().getString("publisher_code", "KB"),
                new Response.Listener<ArrayList<Route>>() {
                    @Override
                    public void onResponse(ArrayList<Route> response) {
                        // Order routes here, because the order of routes gives the sequence of the requesters to launch later
                        Collections.sort(response, new Comparator<Route>() {
                            @Override
                            public int compare(Route lhs, Route rhs) {
                                if (lhs.getType() == 1) {
                                    if (rhs.getType() == 1) {
                                        return 0;
                                    } else if (rhs.getType() == 2) {
                                        return -1;
                                    } else if (rhs.getType() == 4) {
                                        return -1;
                                    } else if (rhs.getType() == 3) {
                                        return -1;
                                    }
                                } else if (lhs.getType() == 2) {
                                    if (rhs.getType() == 1) {
                                        return 1;
                                    } else if (rhs.getType() == 2) {
                                        return 0;
                                    } else if (rhs.getType() == 4) {
                                        return 1;
                                    } else if (rhs.getType() == 3) {
                                        return -1;
                                    }
                                } else if (lhs.getType() == 4) {
                                    if (rhs.getType() == 1) {
                                        return 1;
                                    } else if (rhs.getType() == 2) {
                                        return -1;
                                    } else if (rhs.getType() == 4) {
                                        return 0;
                                    } else if (rhs.getType() == 3) {
                                        return -1;
                                    }
                                } else if (lhs.getType() == 3) {
                                    if (rhs.getType() == 1) {
                                        return 1;
                                    } else if (rhs.getType() == 2) {
                                        return 1;
                                    } else if (rhs.getType() == 4) {
                                        return 1;
                                    } else if (rhs.getType() == 3) {
                                        return 0;
                                    }
                                }
                                return 0;
                            }
                        });

                        // Stored even when empty, in which case get_routes_last_update is not set,
                        // so the next date change fetches routes again.
                        current_routes = response;

                        cancelAllRunningRequests();

                        if (response.size() == 0) {
                            displayErrorOverlay(true, ERROR_LAYOUT_NO_RESULTS);
                            displayWaiter(false);
                        } else {
                            get_routes_last_update = System.currentTimeMillis();
                            // Clears the list before the per-route search;
                            // updateSearchResultsWithCurrentRoute clears it again.
                            searchResultsAdapter.clearData();
                            searchResultsAdapter.notifyDataSetInvalidated();
                            updateSearchResultsWithCurrentRoute();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Tracker.trackOnFetchOffersFailure(current_search.getFrom_city().getName(),
                                current_search.getTo_city().getName(),
                                current_search.getDep_date());
                        searchInProgress = false;
                        displayErrorOverlay(true, ERROR_LAYOUT_NO_SERVICE);
                        displayWaiter(false);
                        partnersWaiterRunning = false;
                    }
                });
    }

    /**
     * Uses the stored routes: none gives the no-results overlay; otherwise the list is cleared and
     * the selected slot is shown from the cache if its flag is set, else requested from every
     * partner.
     */
    private void updateSearchResultsWithCurrentRoute() {
        cancelAllRunningRequests();
        if (current_routes.size() == 0) {
            displayErrorOverlay(true, ERROR_LAYOUT_NO_RESULTS);
            displayWaiter(false);
        } else {
            // clear the current search results
            searchResultsAdapter.clearData();
            searchResultsAdapter.notifyDataSetInvalidated();

            // Try to get cached search results, if one exists, immediately display them, else fetch
            boolean fetch = true;
            switch (current_selected_date) {
                case SELECTED_DATE_DAY_BEFORE:
                    if (cache_existing_for_day_before) {
                        fetch = false;
                        loadCachedSearchResults("kb_search_results_day_before_data");
                    }
                    break;
                case SELECTED_DATE_DAY_CURRENT:
                    if (cache_existing_for_day_current) {
                        fetch = false;
                        loadCachedSearchResults("kb_search_results_day_current_data");
                    }
                    break;
                case SELECTED_DATE_DAY_AFTER:
                    if (cache_existing_for_day_after) {
                        fetch = false;
                        loadCachedSearchResults("kb_search_results_day_after_data");
                    }
                    break;
            }
            if (fetch) {
                updateSearchResults();
            }
        }
    }

    /**
     * Starts a fresh request round: marks the search in progress, hides any overlay, shows the
     * waiter and, after 100 ms, starts the partner-name loop unless it is already running. The
     * requests themselves are posted 500 ms later on requests_handler, so a cancel in between
     * drops them.
     */
    private void updateSearchResults() {
        cancelAllRunningRequests();
        searchInProgress = true;
        displayErrorOverlay(false, 0);

        if (!waiterIsVisible) {
            displayWaiter(true);
        }

        if (!partnersWaiterRunning) {
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPartnersInWaiter(current_routes);
                }
            }, 100);
        }

        requests_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // clear the current search results
                searchResultsAdapter.clearData();
                searchResultsAdapter.notifyDataSetInvalidated();

                // empty the temporary list of requesters results
                requesters_results.clear();

                // reset the number of pending requests
                nbPendingRequests = 0;

                // Start new requests
                for (Route route : current_routes) {
                    // A retry value of 2 means a route whose request fails is sent once more.
                    launchRequester(route, 2);
                }
            }
        }, 500);
    }

    public void launchRequester(final Route route, final int retry) {
        // retry 2 gives next_retry 1, so the first failure relaunches with retry 1, whose
        // next_retry of 0 stops further relaunches.
        final int next_retry = retry-1;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        // The departure is sent both as Unix seconds (getTime() / 1000) and as yyyy-MM-dd.
        // Endpoint, service name, market and publisher come from preferences, and text values are
        // Uri-encoded.
        final String query_url = LantavanApplication.getSharedPreferences().getString("requester_endpoint", "https://apimobile.example/v1.0") + "/" + LantavanApplication.getSharedPreferences().getString("requester_service_name", "requester.php") + "?" + "origine=" + ContextInit.getOrigineForCountry(LantavanApplication.getSharedPreferences().getString("market_country", "FR")) + "&partenaire_id=" + route.getPartner().getId() + "&ville_dep_id=" + route.getFrom_city().getId() + "&ville_arr_id=" + route.getTo_city().getId() + "&timestamp_aller=" + (current_date.getTime() / 1000) + "&pbtm=1975884105" + "&market=" + LantavanApplication.getSharedPreferences().getString("market_country", "FR") + "&publisher_code=" + LantavanApplication.getSharedPreferences().getString("publisher_code", "KB") + "&language=" + getResources().getString(R.string.app_locale_code_language) + "&requester_name=" + Uri.encode(route.getPartner().getRequester_name()) + "&from_code=" + Uri.encode(route.getFrom_station().getSearch_code()) + "&to_code=" + Uri.encode(route.getTo_station().getSearch_code()) + "&ville_dep_id=" + route.getFrom_city().getId() + "&ville_arr_id=" + route.getTo_city().getId() + "&from_name=" + Uri.encode(route.getFrom_city().getName()) + "&to_name=" + Uri.encode(route.getTo_city().getName()) + "&departure_date=" + sdf.format(current_date);
        final Requester r = new Requester(route, current_date);
        // The Requester built from the route and date supplies its own encoded URL, appended as
        // the url parameter.
        String requester_url = query_url + "&url=" + r.getEncodedRequesterUrl();

        // Requesters of partner 36 get setIs_occasion(true); offers from that partner also open in
        // WebviewPartnerActivity in onAggrOfferClick.
        if (r.getRoute().getPartner().getId() == 36) {
            r.setIs_occasion(true);
        }

        // The last argument is the request cache TTL in ms, from a preference in seconds (default
        // 30, so 30000).
        JsonArrayRequest request = new CustomJsonArrayRequest(
                SearchResultsActivity.this,
                requester_url,
                new RequesterResponseListener<JSONArray>(r) {
                    @Override
                    public void onResponse(JSONArray response) {
                        super.onResponse(response);
                        // Decremented first, so the checks below see this response as done.
                        nbPendingRequests--;
                        JSONParser jsonParser = JSONParser.getInstance(getApplicationContext());
                        // The parser gets the shared requesters_results list, and the whole list
                        // is handed to the adapter, so each response redisplays all results
                        // gathered so far.
                        jsonParser.parseRequesterResults(response, getRequester(), requesters_results);
                        searchResultsAdapter.setData(requesters_results);
                        // sort data and filter
                        searchResultsAdapter.sortByCurrentCriteria();
                        // The filter completes asynchronously, so its callback checks the count
                        // again. After the last response, an empty filtered list shows the filter
                        // overlay when results exist, and the no-results overlay when there are
                        // none.
                        searchResultsAdapter.getFilter().filter(Arrays.toString(visible_results_tranport_types).replaceAll("\\D+", ""), new Filter.FilterListener() {
                            @Override
                            public void onFilterComplete(int count) {
                                if (nbPendingRequests == 0) {
                                    searchInProgress = false;
                                    if (searchResultsAdapter.getFilteredCount() == 0) {
                                        if (requesters_results.size() != 0) {
                                            displayErrorOverlay(true, ERROR_LAYOUT_NO_OFFER_WITH_FILTER);
                                        } else {
                                            displayErrorOverlay(true, ERROR_LAYOUT_NO_RESULTS);
                                        }
                                    }
                                }
                            }
                        });
                        searchResultsAdapter.notifyDataSetChanged();

                        // Once the last request has finished: hide the waiter, show the transport
                        // toolbar, and cache the merged results under the selected slot's key,
                        // setting its flag so later visits to that slot load from the cache.
                        if (nbPendingRequests == 0) {
                            searchInProgress = false;
                            displayWaiter(false);
                            partnersWaiterRunning = false;
                            // show the transport filters, hidden until the results came
                            fragment_manager.beginTransaction().show(search_result_toolbar_fragment).commit();
                            search_result_toolbar_fragment.displayButtonTransportLayout(true);

                            // cache the current results according to the current search date
                            switch (current_selected_date) {
                                case SELECTED_DATE_DAY_BEFORE:
                                    CacheData.getInstance(SearchResultsActivity.this).saveSearchResults("kb_search_results_day_before_data", requesters_results);
                                    cache_existing_for_day_before = true;
                                    break;
                                case SELECTED_DATE_DAY_CURRENT:
                                    CacheData.getInstance(SearchResultsActivity.this).saveSearchResults("kb_search_results_day_current_data", requesters_results);
                                    cache_existing_for_day_current = true;
                                    break;
                                case SELECTED_DATE_DAY_AFTER:
                                    CacheData.getInstance(SearchResultsActivity.this).saveSearchResults("kb_search_results_day_after_data", requesters_results);
                                    cache_existing_for_day_after = true;
                                    break;
                            }
                        }
                    }
                },
                new RequesterErrorListener(r) {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The relaunch happens before the decrement, and launchRequester
                        // increments the count itself, so the count never reaches 0 during a
                        // retry. One route: queued gives 1; first error relaunches (2) then
                        // decrements (1); second error does not relaunch and decrements to 0,
                        // ending the search.
                        if (next_retry > 0) {
                            launchRequester(route, next_retry);
                        }

                        nbPendingRequests--;
                        if (nbPendingRequests == 0) {
                            searchInProgress = false;
                            // The service overlay is shown only when nothing is displayed;
                            // whatever was received, even nothing, is still cached for the slot.
                            if (searchResultsAdapter.getFilteredCount() == 0) {
                                displayErrorOverlay(true, ERROR_LAYOUT_NO_SERVICE);
                            }
                            displayWaiter(false);
                            partnersWaiterRunning = false;
                            fragment_manager.beginTransaction().show(search_result_toolbar_fragment).commit();
                            search_result_toolbar_fragment.displayButtonTransportLayout(true);

                            // cache the current results according to the current search date
                            switch (current_selected_date) {
                                case SELECTED_DATE_DAY_BEFORE:
                                    CacheData.getInstance(SearchResultsActivity.this).saveSearchResults("kb_search_results_day_before_data", requesters_results);
                                    cache_existing_for_day_before = true;
                                    break;
                                case SELECTED_DATE_DAY_CURRENT:
                                    CacheData.getInstance(SearchResultsActivity.this).saveSearchResults("kb_search_results_day_current_data", requesters_results);
                                    cache_existing_for_day_current = true;
                                    break;
                                case SELECTED_DATE_DAY_AFTER:
                                    CacheData.getInstance(SearchResultsActivity.this).saveSearchResults("kb_search_results_day_after_data", requesters_results);
                                    cache_existing_for_day_after = true;
                                    break;
                            }
                        }
                    }
                },
                LantavanApplication.getSharedPreferences().getInt("requester_cache_ttl_in_seconds", 30) * 1000);

        // Volley's own policy: timeout from a preference in seconds (default 30, so 30000 ms), 2
        // retries and the default backoff multiplier, all beneath this method's own relaunch.
        request.setRetryPolicy(new DefaultRetryPolicy(
                LantavanApplication.getSharedPreferences().getInt("requester_timeout_in_seconds", 30) * 1000,
                2,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance(getApplicationContext()).addToRequestQueue(request);
        // Counted only after the request is queued.
        nbPendingRequests++;
    }

    // Use the caches to fetch the last results for a specific date
    private void loadCachedSearchResults(final String cache_key) {
        // Cached results replace the waiter at once: the waiter and overlay are hidden, the
        // toolbar is shown, and the data is set and filtered. The sort and the choice of empty
        // overlay happen in the filter callback, as for live results.
        displayWaiter(false);
        partnersWaiterRunning = false;
        displayErrorOverlay(false, 0);
        fragment_manager.beginTransaction().show(search_result_toolbar_fragment).commit();
        search_result_toolbar_fragment.displayButtonTransportLayout(true);
        final ArrayList<SearchResult> results = CacheData.getInstance(SearchResultsActivity.this).getSearchResults(cache_key);
        searchResultsAdapter.setData(results);

        searchResultsAdapter.getFilter().filter(Arrays.toString(visible_results_tranport_types).replaceAll("\\D+", ""), new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                // sort data and filter
                searchResultsAdapter.sortByCurrentCriteria();
                if (searchResultsAdapter.getFilteredCount() == 0) {
                    if (results.size() != 0) {
                        displayErrorOverlay(true, ERROR_LAYOUT_NO_OFFER_WITH_FILTER);
                    } else {
                        displayErrorOverlay(true, ERROR_LAYOUT_NO_RESULTS);
                    }
                }
            }
        });
    }

    /**
     * true flips the sort tabs out, then flips the waiter in, and fades the share button out;
     * false does the reverse, making the share button visible before its fade-in. waiterIsVisible
     * prevents repeating an animation; false with the waiter already hidden just sets the final
     * visibilities.
     */
    public void displayWaiter(boolean visible) {
        if (visible) {
            if (!waiterIsVisible) {
                waiterIsVisible = true;
                YoYo.with(Techniques.FlipOutX)
                        .duration(LOADING_ANIMATION_TIME_IN_MILLIS)
                        .withListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                tri_relative.setVisibility(View.GONE);
                                waiter_layout.setVisibility(View.VISIBLE);
                                YoYo.with(Techniques.FlipInX).duration(LOADING_ANIMATION_TIME_IN_MILLIS).playOn(waiter_layout);
                            }
                        }).playOn(tri_relative);

                YoYo.with(Techniques.FadeOut)
                        .duration(LOADING_ANIMATION_TIME_IN_MILLIS)
                        .withListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                share_button.setVisibility(View.GONE);
                            }
                        }).playOn(share_button);
            }
        } else {
            if (waiterIsVisible) {
                waiterIsVisible = false;
                YoYo.with(Techniques.FlipOutX)
                        .duration(LOADING_ANIMATION_TIME_IN_MILLIS)
                        .withListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                waiter_layout.setVisibility(View.GONE);
                                tri_relative.setVisibility(View.VISIBLE);
                                YoYo.with(Techniques.FlipInX).duration(LOADING_ANIMATION_TIME_IN_MILLIS).playOn(tri_relative);
                            }
                        }).playOn(waiter_layout);

                share_button.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn)
                        .duration(LOADING_ANIMATION_TIME_IN_MILLIS)
                        .withListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                share_button.setVisibility(View.VISIBLE);
                            }
                        }).playOn(share_button);
            } else {
                waiter_layout.setVisibility(View.GONE);
                tri_relative.setVisibility(View.VISIBLE);
            }
        }
    }

    public void showPartnersInWaiter(ArrayList<Route> routes) {
        Log.i(TAG, "showPartnersInWaiter");
        // Marked before the loop starts, so updateSearchResults does not start a second one.
        partnersWaiterRunning = true;
        // clear old partners names
        partners_names.clear();
        // Partner names follow the market's whitelist from CacheData. With no whitelist, or an
        // empty one, no names are collected and animateWaiterPartnerName shows nothing.
        int[] partners_id_whitelist = CacheData.getInstance(SearchResultsActivity.this).getPartnersWhitelist(LantavanApplication.getSharedPreferences().getString("market_country", "FR"));
        if (partners_id_whitelist != null && partners_id_whitelist.length != 0) {
            // order the route list with whitelist priority
            final ArrayList<Route> ordered_routes = new ArrayList<>();
            // Walks the whitelist in order and collects each of its partners' routes, skipping
            // partners outside it. Whitelist {7, 3, 9} with routes of partners 3, 7, 3 gives 7, 3,
            // 3; a partner with two routes is listed twice.
            for (int partner_id : partners_id_whitelist) {
                for (Route route : routes) {
                    if (partner_id == route.getPartner().getId()) {
                        ordered_routes.add(route);
                    }
                }
            }

            // Keeps only whitelisted partners that own a route, in whitelist order: "7", "3" in
            // the example above.
            final ArrayList<String> whitelist = new ArrayList<>();
            for (int partner_id : partners_id_whitelist) {
                boolean owns_route = false;
                for (Route ordered_route : ordered_routes) {
                    if (partner_id == ordered_route.getPartner().getId()) {
                        owns_route = true;
                    }
                }
                if (owns_route) {
                    whitelist.add(String.valueOf(partner_id));
                }
            }

            Collections.sort(ordered_routes, new Comparator<Route>() {
                @Override
                public int compare(Route route, Route route2) {
                    // Ranks by position in that reduced whitelist, which is the order
                    // ordered_routes already has.
                    int route_whitelist_pos = whitelist.indexOf(String.valueOf(route.getPartner().getId()));
                    int route2_whitelist_pos = whitelist.indexOf(String.valueOf(route2.getPartner().getId()));

                    if (route_whitelist_pos < route2_whitelist_pos) {
                        return -1;
                    } else if (route_whitelist_pos == route2_whitelist_pos) {
                        return 0;
                    } else if (route_whitelist_pos > route2_whitelist_pos) {
                        return 1;
                    }
                    return 0;
                }
            });
            for (Route route : ordered_routes) {
                partners_names.add(route.getPartner().getName());
                Log.i(TAG, partners_names.toString());
            }
        }
        animateWaiterPartnerName();
    }

    /**
     * Shows the first name with a 500 ms fade in, waits 600 ms, fades it out, then moves it to the
     * end of the list and starts again while the waiter is not GONE. Names A, B, C show A first
     * and leave B, C, A for the next turn.
     */
    public void animateWaiterPartnerName() {
        if (partners_names.size() != 0) {
            partner_name_tv.setText(partners_names.get(0));
            YoYo.with(Techniques.FadeInUp)
                    .duration(LOADING_ANIMATION_TIME_IN_MILLIS)
                    .withListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            YoYo.with(Techniques.FadeOutUp)
                                    .duration(LOADING_ANIMATION_TIME_IN_MILLIS)
                                    .delay(LOADING_ANIMATION_TIME_IN_MILLIS + 100)
                                    .withListener(new AnimatorListenerAdapter() {
                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            String first_name = partners_names.remove(0);
                                            partners_names.add(first_name);
                                            if (partners_names.size() > 0 && waiter_layout.getVisibility() != View.GONE) {
                                                animateWaiterPartnerName();
                                            }
                                        }
                                    }).playOn(partner_name_tv);
                        }
                    }).playOn(partner_name_tv);
        }
    }

    public void displayErrorOverlay(boolean display, int error_code) {
        // The text is set from the code whether or not the overlay is shown, and code 0 leaves the
        // old text in place. Only the no-results code also sends a tracking event.
        switch (error_code) {
            case ERROR_LAYOUT_NO_OFFER_WITH_FILTER:
                error_textview.setText(R.string.error_no_offers_according_filters_message);
                break;
            case ERROR_LAYOUT_NO_RESULTS:
                Tracker.trackOnNoOffersWith(current_search.getFrom_city().getName(),
                        current_search.getTo_city().getName(),
                        current_search.getDep_date());

                // The no-results template gets the departure date as dd/MM/yyyy.
                String error_message = String.format(
                        getResources().getString(R.string.results_no_offers_message_template),
                        mDateFormat.format(current_search.getDep_date()));

                error_textview.setText(error_message);
                break;
            case ERROR_LAYOUT_NO_SERVICE:
                error_textview.setText(R.string.error_service_message);
                break;
            case ERROR_LAYOUT_NO_OFFER_SEARCH_STOPPED:
                error_textview.setText(R.string.error_no_offers_search_stopped_message);
                break;
        }

        // Each code sets the overlay's click action: reset filters, retry the service, search the
        // selected day again, or open the calendar. Hiding leaves the last click listener
        // attached.
        if (display) {
            error_layout.setVisibility(View.VISIBLE);
            if (error_code == ERROR_LAYOUT_NO_OFFER_WITH_FILTER) {
                error_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        search_result_toolbar_fragment.resetFilters();
                    }
                });
            } else if (error_code == ERROR_LAYOUT_NO_SERVICE) {
                error_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A retry fetches routes again when none are stored, and otherwise reuses
                        // them.
                        if (current_routes.size() == 0) {
                            updateRouteAndSearchResults();
                        } else {
                            updateSearchResults();
                        }
                    }
                });
            } else if (error_code == ERROR_LAYOUT_NO_OFFER_SEARCH_STOPPED) {
                error_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (current_selected_date) {
                            case SELECTED_DATE_DAY_BEFORE:
                                updateSearchDateAndResults(date_before);
                                break;
                            case SELECTED_DATE_DAY_CURRENT:
                                updateSearchDateAndResults(date_current);
                                break;
                            case SELECTED_DATE_DAY_AFTER:
                                updateSearchDateAndResults(date_after);
                                break;
                        }
                    }
                });
            } else if (error_code == ERROR_LAYOUT_NO_RESULTS) {
                error_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCalendarFragment();
                    }
                });
            }
        } else {
            error_layout.setVisibility(View.GONE);
        }
    }

    public void showCalendarFragment() {
        // The flag is cleared only by onCalendarDismiss, so repeated taps cannot stack dialogs.
        if (!mCalendarFragmentVisible) {
            calendar_fragment.show(fragment_manager, "datePicker");
            mCalendarFragmentVisible = true;
            Tracker.trackScreenWithName("SelectDate");
        }
    }

    private void cancelAllRunningRequests() {
        // the partners' requests still waiting to be sent, then those in the queue
        requests_handler.removeCallbacksAndMessages(null);
        // The filter accepts every request, so everything in AppController's queue is cancelled,
        // not only this search's requests.
        AppController.getInstance(getApplicationContext()).getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

    @Override
    public void onAggrOffersFragmentDismiss() {
        // Hides the aggregated panel with the same fade used to show it.
        fragment_manager.beginTransaction().setCustomAnimations(R.animator.fade_in, R.animator.fade_out).hide(aggregated_offer_fragment).commit();
    }

    @Override
    public void onAggrOfferClick(SearchResult search_result, Offer offer) {
        // Marks the return so onResume offers the review popup.
        openedFromBackFromPartnerView = true;
        // Offers of partner 36 open in WebviewPartnerActivity, which gets the result, search and
        // offer as extras; every other offer's redirection link is opened with ACTION_VIEW.
        if (offer.getPartner_id() == 36) {
            Intent intent = new Intent(SearchResultsActivity.this, WebviewPartnerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("search_result_extra", search_result);
            intent.putExtra("search_extra", current_search);
            intent.putExtra("offer_extra", offer);
            startActivity(intent);
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(offer.getRedirection_link())));
        }
    }

    // CALLBACK FROM CALENDAR FRAGMENT
    @Override
    public void onCalendarValidate(final Date new_date) {
        // The chosen date becomes the centre tab and its slot; search runs 200 ms later, after the
        // indicator slide.
        if (mShouldTrackOnNewDate) {
            Tracker.trackOnNewDate();
            mShouldTrackOnNewDate = false;
        }

        setCalendarDates(new_date);

        current_selected_date = SELECTED_DATE_DAY_CURRENT;
        // The cache is keyed by slot, not by date, so all three flags are cleared; otherwise the
        // new dates would show results cached for the old ones.
        cache_existing_for_day_after = cache_existing_for_day_current = cache_existing_for_day_before = false;

        moveIndicatorToDate(tv_calendar_current,
                tv_calendar_before,
                tv_calendar_after,
                calendar_date_and_indicator_width + calendar_side_padding_px,
                anim_arrow_duration);

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateSearchDateAndResults(date_current);
            }
        }, anim_arrow_duration);
    }

    @Override
    public void onCalendarDismiss() {
        // Allows showCalendarFragment to show the dialog again.
        mCalendarFragmentVisible = false;
    }

    //--------------------------------------------------------------------//
    //------------------------- REVIEW POPUP CALLBACK --------------------//
    //--------------------------------------------------------------------//
    // Callback when the user wants to be redirected to the store
    @Override
    public void onReviewPopupMustRedirectToStore() {
        // Opens the store app's page for this package; if no app handles that Uri,
        // ActivityNotFoundException falls back to the web page in a browser.
        String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    // Callback when the user wants to send a mail
    @Override
    public void onReviewPopupMustRedirectToMail() {
        // Mail to a recipient and subject from resources with an empty body; the message/rfc822
        // type limits the chooser to mail apps.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.review_manager_email_recipient)});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.review_manager_email_subject));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
        emailIntent.setType("message/rfc822");
        // should_show_review is stored as false before the mail app opens; commit() writes the
        // preference synchronously.
        LantavanApplication.getSharedPreferences().edit().putBoolean("should_show_review", false).commit();
        startActivityForResult(emailIntent, 1);
    }

    // Callback for result of mailing request
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    void showReviewPopup() {
        // Clears the flag so the popup is offered only once per return from an offer.
        this.openedFromBackFromPartnerView = false;
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = fragment_manager.beginTransaction();
        // Removes any review dialog still shown under the same tag; addToBackStack lets back pop
        // this transaction.
        Fragment prev = fragment_manager.findFragmentByTag("review_popup");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        review_popup_fragment.show(ft, "review_popup");
    }
}
