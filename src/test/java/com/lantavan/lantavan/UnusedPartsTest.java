/*
 * Calls parts directly instead of going through screens. These are the horizontal calendar in a
 * bare activity, a Volley request that reports a redirect target, the service list adapter's row
 * reuse, the delayed autocomplete's indicator and timing, the descent-shifted text view, and two
 * string helpers. Every test relies on the base class's server, its polling helper and its
 * per-test singleton reset.
 */
package com.lantavan.lantavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lantavan.lantavan.adapter.ServiceKbListAdapter;
import com.lantavan.lantavan.adapter.horizontalscrollcalendar.HorizontalScrollCalendarAdapter;
import com.lantavan.lantavan.connect.JSONParser;
import com.lantavan.lantavan.connect.RedirectionRequest;
import com.lantavan.lantavan.model.ServiceKb;
import com.lantavan.lantavan.view.CustomRecyclerView;
import com.lantavan.lantavan.view.horizontalscrollcalendar.HorizontalScrollCalendarDateHolder;
import com.lantavan.lantavan.view.horizontalscrollcalendar.HorizontalScrollCalendarMiniCalHolder;
import com.lantavan.utils.DelayAutoCompleteTextView;
import com.lantavan.utils.HashUtils;
import com.lantavan.utils.ToplineTextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** Parts that no screen uses but that callers can, each called as a caller would. */
public class UnusedPartsTest extends AppTestCase {

    /** A screen showing the horizontal calendar, as its adapter requires (a CustomRecyclerView in an HCS listener). */
    public static class CalendarHost extends Activity implements HorizontalScrollCalendarAdapter.HCSAdapterInteractionListener {
        /**
         * Records each adapter callback in order: the Date passed, or a marker string for the icon
         * and current-date callbacks.
         */
        final List<Object> mClicks = new ArrayList<>();
        CustomRecyclerView mList;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mList = new CustomRecyclerView(this);
            mList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            setContentView(mList);
        }

        public void onClickDate(Date d) { mClicks.add(d); }
        public void onClickCal() { mClicks.add("cal"); }
        public void onClickCurrentDate(Date d) { mClicks.add("current"); }

        /**
         * Scrolls, then forces a 480×100 measure and layout so RecyclerView binds the holder.
         * Without the layout pass, findViewHolderForAdapterPosition returns null for positions not
         * yet laid out.
         */
        Object holderAt(int position) {
            mList.scrollToPosition(position);
            mList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            mList.layout(0, 0, 480, 100);
            return mList.findViewHolderForAdapterPosition(position);
        }
    }

    private static String day(Date date, int plusDays) {
        // Shifts the date by whole days of 86400000 ms. It formats the result with the French
        // short weekday and day/month, the text the assertions compare with each cell.
        return new SimpleDateFormat("E dd/MM", Locale.FRENCH).format(new Date(date.getTime() + plusDays * 86400000L));
    }

    @Test
    public void horizontalCalendarShowsDaysAroundADateAndPassesTapsOn() {
        CalendarHost host = Robolectric.buildActivity(CalendarHost.class).setup().get();
        // GregorianCalendar months are 0-based. The noon time keeps whole-day shifts from crossing
        // midnight.
        Date date = new GregorianCalendar(2026, 11, 24, 12, 0).getTime();
        host.mList.setAdapter(new HorizontalScrollCalendarAdapter(host, date, host));
        // The assertions below read position 11 as the given date, position 1 as ten days earlier,
        // and position 21 as the calendar icon.
        assertEquals(22, host.mList.getAdapter().getItemCount());

        HorizontalScrollCalendarDateHolder chosen = (HorizontalScrollCalendarDateHolder) host.holderAt(11);
        assertEquals(day(date, 0), chosen.getDateTextView().getText().toString());
        HorizontalScrollCalendarDateHolder first = (HorizontalScrollCalendarDateHolder) host.holderAt(1);
        assertEquals(day(date, -10), first.getDateTextView().getText().toString());
        float activeSize = chosen.getDateTextView().getTextSize();
        // The given date's cell is drawn larger than the others. Tapping another date must move
        // that size to the tapped cell, as checked below.
        assertTrue(activeSize > first.getDateTextView().getTextSize());

        HorizontalScrollCalendarDateHolder next = (HorizontalScrollCalendarDateHolder) host.holderAt(12);
        next.getDateTextView().performClick();
        // Tapping position 12 reports the next day, which shows that each cell carries its own
        // Date.
        assertEquals(Arrays.asList(new Date(date.getTime() + 86400000L)), host.mClicks);
        assertEquals(activeSize, next.getDateTextView().getTextSize(), 0.01);

        ((HorizontalScrollCalendarMiniCalHolder) host.holderAt(21)).getCalImageView().performClick();
        // The icon tap is logged second, after the date tap.
        assertEquals("cal", host.mClicks.get(1));
    }

    /**
     * Queues a RedirectionRequest on the app's shared queue and waits until either listener fires.
     * Slot 0 says which listener fired; slot 1 holds the location or the error. On timeout slot 0
     * stays null.
     */
    private static Object[] askRedirection(String offer) throws Exception {
        final Object[] got = new Object[2];
        AppController.getInstance(LantavanApplication.getContext()).addToRequestQueue(new RedirectionRequest(Request.Method.GET,
                "http://127.0.0.1:8631/redirect.php?part_id=103&extra=" + offer,
                new Response.Listener<String>() {
                    public void onResponse(String location) { got[0] = "response"; got[1] = location; }
                }, new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) { got[0] = "error"; got[1] = error; }
                }));
        idleUntil(() -> got[0] != null);
        return got;
    }

    @Test
    public void redirectionRequestGivesTheLocationOfTheRedirection() throws Exception {
        // The offer URL is sent as the extra parameter, and the same URL is expected back as the
        // redirect location.
        String offer = "http://127.0.0.1:8631/partner/103/offer/14/24/2026-12-24/0900";
        assertEquals(Arrays.asList("response", offer), Arrays.asList(askRedirection(offer)));
    }

    @Test
    public void serviceListAndDelayedAutocomplete() throws Exception {
        CalendarHost host = Robolectric.buildActivity(CalendarHost.class).setup().get();
        ServiceKbListAdapter services = new ServiceKbListAdapter(host, new ArrayList<>(Arrays.asList(
                new ServiceKb(R.mipmap.ic_launcher, "Messages", "3 unread"), new ServiceKb(R.mipmap.ic_launcher, "Sell", "Your tickets"))));
        // Passing the first row back as convertView must return that same view, rebound to the
        // second service. The next asserts therefore read the second service's texts.
        View row = services.getView(0, null, new ListView(host));
        assertEquals(row, services.getView(1, row, new ListView(host)));
        assertEquals("Sell", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("Your tickets", ((TextView) row.findViewById(R.id.subtitle)).getText().toString());

        DelayAutoCompleteTextView field = new DelayAutoCompleteTextView(host, null);
        ProgressBar loading = new ProgressBar(host);
        loading.setVisibility(View.GONE);
        field.setLoadingIndicator(loading);
        // Setting text shows the indicator at once, but filtering waits for the 500 ms delay.
        // After 400 ms all three cities are still in the adapter.
        field.setAutoCompleteDelay(500);
        ArrayAdapter<String> cities = new ArrayAdapter<>(host, android.R.layout.simple_list_item_1, new String[]{"Paris", "Pau", "Lyon"});
        field.setAdapter(cities);
        field.setText("Pa");
        assertEquals(View.VISIBLE, loading.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(3, cities.getCount());
        // The last 100 ms reaches the delay. ArrayAdapter filters on a worker thread, so idleUntil
        // polls until the indicator hides; then only the two cities starting with "Pa" remain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(idleUntil(() -> loading.getVisibility() == View.GONE));
        assertEquals(2, cities.getCount());
    }

    /**
     * Returns the lowest bitmap row holding any non-transparent pixel when "Paris" is drawn at 40
     * sp, or -1 if nothing is drawn. measure(0, 0) is UNSPECIFIED both ways, so the view takes its
     * natural size.
     */
    private static int lowestInkRow(TextView view) {
        view.setText("Paris");
        view.setTextSize(40);
        view.measure(0, 0);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        for (int y = bitmap.getHeight() - 1; y >= 0; y--) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) != 0) return y;
            }
        }
        return -1;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void toplineTextIsDrawnUpByItsDescent() {
        Activity host = Robolectric.buildActivity(CalendarHost.class).setup().get();
        ToplineTextView top = new ToplineTextView(host, null);
        int topInk = lowestInkRow(top);
        // The gap below the baseline must be positive, or the comparison below would prove
        // nothing.
        assertTrue(top.getHeight() > top.getBaseline());
        // The custom view's lowest ink must sit higher than a plain TextView's by exactly its
        // height minus its baseline.
        assertEquals(lowestInkRow(new TextView(host)) - (top.getHeight() - top.getBaseline()), topInk);
    }

    @Test
    public void md5AndJsonValidity() {
        // Expects the lowercase hex form of the digest.
        assertEquals("0cc175b9c0f1b6a831c399e269772661", HashUtils.md5("a"));
        JSONParser parser = JSONParser.getInstance(LantavanApplication.getContext());
        // Both an object and an array count as valid JSON; an HTML error page does not.
        assertTrue(parser.isJSONValid("{\"status\":\"ok\"}"));
        assertTrue(parser.isJSONValid("[1,2]"));
        assertFalse(parser.isJSONValid("<html>Error</html>"));
    }
}
