/*
 * Exercises the partner web view screen. open() reads the configuration from the URL in
 * R.string.conf_file_url and stores it through ContextInit. It then starts the activity with
 * offer, search result and search extras, keeping the activity, its WebView and its WebViewClient
 * in fields. Each test calls open() first and then calls the client callbacks directly instead of
 * loading real pages. It checks the last loaded URL, the loader view, started intents, dialogs and
 * stored credentials. Dialog buttons go through press, which idles the main looper so their
 * listeners run before the assertions.
 */
package com.lantavan.lantavan.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lantavan.lantavan.AppTestCase;
import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.R;
import com.lantavan.lantavan.model.Offer;
import com.lantavan.lantavan.model.Search;
import com.lantavan.lantavan.model.SearchResult;
import com.lantavan.lantavan.model.referentiel.City;
import com.lantavan.lantavan.util.ContextInit;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class WebviewPartnerActivityTest extends AppTestCase {

    /**
     * The offer's redirection link; several tests assert the web view still shows it after an
     * intercepted URL, proving the page was not replaced.
     */
    private static final String LINK = "http://127.0.0.1:8631/partner/36/offer/1/2/2026-12-24/0800";

    /**
     * These three fields are set by open(), so every test must call it before touching them.
     */
    private WebviewPartnerActivity mActivity;
    private WebView mWebview;
    private WebViewClient mClient;

    /** Opens the partner page as the results screen does for an offer of partner 36, with the downloaded settings. */
    private void open() throws Exception {
        // Reads the whole configuration as UTF-8 and stores it as the app does, so settings such
        // as redirect_hosts exist before the activity starts.
        String conf = new String(new URL(LantavanApplication.getContext().getString(R.string.conf_file_url)).openStream().readAllBytes(), "UTF-8");
        ContextInit.putConfInSharedPreferences(new JSONObject(conf));
        // Partner 36 and its name feed the bar and loader texts asserted below.
        Offer offer = new Offer(2500f, 36, "Ticket Resale");
        offer.setRedirection_link(LINK);
        SearchResult result = new SearchResult();
        // This departure date is what the share message prints as 24/12/2026.
        result.setDep_date(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-12-24 08:00"));
        Search search = new Search(new City(1001, "Paris", 48.8566, 2.3522), new City(1002, "Lyon", 45.764, 4.8357));
        Intent intent = new Intent(LantavanApplication.getContext(), WebviewPartnerActivity.class)
                .putExtra("offer_extra", offer).putExtra("search_result_extra", result).putExtra("search_extra", search);
        // setup() runs create, start, resume and makes the activity visible, so the load of LINK
        // is already requested when open() returns.
        mActivity = Robolectric.buildActivity(WebviewPartnerActivity.class, intent).setup().get();
        mWebview = mActivity.findViewById(R.id.webBrowser);
        // The client the activity installed on its WebView, kept so tests can invoke its callbacks
        // by hand.
        mClient = shadowOf(mWebview).getWebViewClient();
    }

    private View loader() {
        return mActivity.findViewById(R.id.main_redirection_layout);
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the click's listener work before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    @Test
    public void loadsTheOfferWithThePartnerNameInBarAndLoader() throws Exception {
        open();
        assertEquals(LINK, shadowOf(mWebview).getLastLoadedUrl());
        assertEquals("Ticket Resale", text(R.id.navbar_partner_name));
        assertEquals("Taking you to Ticket Resale", text(R.id.loading_partner));
        assertEquals(View.VISIBLE, loader().getVisibility());
    }

    @Test
    public void shareOfferOpensChooserWithMessage() throws Exception {
        open();
        mActivity.findViewById(R.id.share_offer_button).performClick();
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Trip from Paris to Lyon on 24/12/2026: " + LINK, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void loaderHiddenOnlyWhenAPageThatIsNotARedirectHostFinishes() throws Exception {
        open();
        // This URL matches the configured redirect host, so finishing it must keep the loader
        // shown; the one-second idle lets any delayed hide run first.
        mClient.onPageFinished(mWebview, "http://127.0.0.1:8631/redirect.php?part_id=36");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, loader().getVisibility());
        // Finishing the partner page itself hides the loader, as INVISIBLE rather than GONE.
        mClient.onPageFinished(mWebview, LINK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, loader().getVisibility());
    }

    @Test
    public void loadErrorShowsErrorPageAndItsDialog() throws Exception {
        open();
        mClient.onReceivedError(mWebview, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", LINK);
        assertEquals("file:///android_asset/www/error_webpage.html", shadowOf(mWebview).getLastLoadedUrl());
        // Opening the asset proves the error page the WebView was pointed at exists; open throws
        // IOException otherwise.
        mActivity.getAssets().open("www/error_webpage.html").close();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Redirection error", shadowOf(dialog).getTitle().toString());
        // The neutral button of the error dialog closes the screen.
        press(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void didLoginUrlStoresMarketplaceCredentials() throws Exception {
        open();
        // Returning true means the WebView does not navigate; the decoded query values, with %40
        // turned into @, go to the secured preferences and the page stays on LINK.
        assertTrue(mClient.shouldOverrideUrlLoading(mWebview, "lantavan://did_login?user=jane%40mail.example&password=s3cret"));
        assertEquals("jane@mail.example", LantavanApplication.getSecuredSharedPreferences().getString("login", null));
        assertEquals("s3cret", LantavanApplication.getSecuredSharedPreferences().getString("password", null));
        assertEquals(LINK, shadowOf(mWebview).getLastLoadedUrl());

        // a page of another site may not set them
        mWebview.loadUrl("http://localhost:8631/partner/36/seats");
        mClient.shouldOverrideUrlLoading(mWebview, "lantavan://did_login?user=other&password=x");
        assertEquals("jane@mail.example", LantavanApplication.getSecuredSharedPreferences().getString("login", null));
    }

    @Test
    public void anotherAppsLinkOpensThatApp() throws Exception {
        open();
        // An unhandled scheme goes to the system as an ACTION_VIEW intent carrying the same URL,
        // while the WebView keeps its page.
        assertTrue(mClient.shouldOverrideUrlLoading(mWebview, "partnerapp://booking/42"));
        Intent app = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals("partnerapp://booking/42", app.getDataString());
        assertEquals(LINK, shadowOf(mWebview).getLastLoadedUrl());
    }

    @Test
    public void backAsksOnlyWhenTheUserLeftTheFirstPage() throws Exception {
        open();
        // With no touch before it, this navigation counts as not caused by the user, so back
        // finishes at once and no dialog is shown.
        mClient.shouldOverrideUrlLoading(mWebview, LINK + "?step=2"); // a redirect the user did not cause
        shadowOf(mActivity).clickMenuItem(android.R.id.home);
        assertTrue(mActivity.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A second open() builds a fresh activity, so the second half starts from the first page
        // again.
        open();
        long now = SystemClock.uptimeMillis();
        // A touch down on the WebView before the next navigation marks that navigation as the
        // user's, which is what makes back ask.
        mWebview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        mClient.shouldOverrideUrlLoading(mWebview, "http://127.0.0.1:8631/partner/36/seats");
        shadowOf(mActivity).clickMenuItem(android.R.id.home);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leave the booking?", shadowOf(dialog).getTitle().toString());
        // Negative keeps the user on the page; the next back shows the dialog again, and positive
        // leaves.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(mActivity.isFinishing());
        shadowOf(mActivity).clickMenuItem(android.R.id.home);
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(mActivity.isFinishing());
    }
}
