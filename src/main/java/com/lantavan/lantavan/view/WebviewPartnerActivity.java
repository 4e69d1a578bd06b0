/*
 * Shows a partner's booking page for a chosen offer in an embedded WebView, behind a loader screen
 * that names the partner until a page outside the stored redirect hosts appears. onCreate reads
 * the offer, search result and search from the launching intent and sets up the toolbar, loader
 * text, share button and WebView settings. onResume loads mUrl. The two inner client classes drive
 * the progress bar, reveal the page, send non-http links to other apps and store marketplace
 * credentials from a login callback URL. A touch on the WebView sets mChangedUrl; after that, any
 * navigation to a different URL sets mUserHasChangedPage, which decides how up and back behave.
 */
package com.lantavan.lantavan.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.R;
import com.lantavan.lantavan.connect.MarketplaceSession;
import com.lantavan.lantavan.connect.NavigationService;
import com.lantavan.lantavan.model.Offer;
import com.lantavan.lantavan.model.Search;
import com.lantavan.lantavan.model.SearchResult;
import com.lantavan.lantavan.util.Tracker;

import java.text.SimpleDateFormat;
import java.util.Set;

public class WebviewPartnerActivity extends AbstractActionBarActivity implements View.OnTouchListener {

    public static final String TAG = "WebviewPartnerActivity";
    /**
     * Intent extra keys. The offer and the search result are only read when both are present; the
     * search only controls whether sharing is offered.
     */
    public static final String EXTRA_OFFER = "offer_extra";
    public static final String EXTRA_SEARCH_RESULT = "search_result_extra";
    public static final String EXTRA_SEARCH = "search_extra";
    private WebView mWebview;
    private ActionBar mActionBar;
    /**
     * URL loaded on each resume. It starts as the offer's redirection link, and
     * shouldOverrideUrlLoading replaces it with each URL it loads itself, so resuming or sharing
     * uses the latest page.
     */
    private String mUrl;
    /**
     * mChangedUrl is set by the first touch-down on the WebView. mUserHasChangedPage is set when a
     * later navigation targets a URL other than mUrl.
     */
    private boolean mUserHasChangedPage, mChangedUrl;
    private ProgressBar mProgressBar;
    /**
     * Read from the shared preferences key "redirect_hosts". It is null when nothing is stored. A
     * page whose URL contains any entry is treated as an intermediate redirect and keeps the
     * loader shown.
     */
    private Set<String> mRedirectHosts;
	private RelativeLayout waiter_layout;
    private ImageButton share_button;
	private TextView loading_partner_tv;
    /**
     * Stays true until hideLoader runs, so later page loads do not replay the fade-out.
     */
    private boolean waiterVisible = true ;
    private SearchResult redirected_search_result;
    private Offer redirected_offer;
    /**
     * Shared duration for the WebView, loader and share button fades.
     */
    public static final long TRANSITION_ANIMATION_TIME_IN_MILLIS = 300;

    private static final int CLICK_ON_URL = 2;
    private static final int CLICK_ON_WEBVIEW = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_partner);
        Tracker.trackScreenWithName("Partner");

        // Slides this screen in. onPause and the up action apply the matching slide-out.
        overridePendingTransition(R.anim.slide_in_translate,
                R.anim.slide_out_translate);
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setElevation(0);
        // Inflated without a parent and installed as the action bar's custom view. Its Toolbar
        // parent then gets zero content insets so the custom view spans the full width.
        ViewGroup custom_toolbar = (ViewGroup) getLayoutInflater().inflate(R.layout.action_bar_partner_webview, null);
        mActionBar.setCustomView(custom_toolbar);
        ((Toolbar) custom_toolbar.getParent()).setContentInsetsAbsolute(0, 0);
        mChangedUrl = false;
        mUserHasChangedPage = false;
        // Get Loader
        waiter_layout = (RelativeLayout) findViewById(R.id.main_redirection_layout);
		loading_partner_tv = (TextView) findViewById(R.id.loading_partner);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar_partner);

        Intent intent = getIntent();
        // Both extras are needed. Otherwise mUrl, the partner name in the toolbar and the loader
        // headline are left unset.
        if ((intent.getSerializableExtra(EXTRA_SEARCH_RESULT) != null) && (intent.getSerializableExtra(EXTRA_OFFER) != null)) {
            redirected_search_result = (SearchResult) intent.getSerializableExtra(EXTRA_SEARCH_RESULT);
            redirected_offer = (Offer) intent.getSerializableExtra(EXTRA_OFFER);
            mUrl = redirected_offer.getRedirection_link();
            ((TextView) custom_toolbar.findViewById(R.id.navbar_partner_name)).setText(redirected_offer.getPartner_name());
	        // The partner name is wrapped in bold tags and parsed by Html.fromHtml. The tags
	        // disappear from the displayed text.
	        String redirection_text = getResources().getString(R.string.partner_loading_prefix) + " " + "<b>" + redirected_offer.getPartner_name() + "</b>";

			loading_partner_tv.setText(Html.fromHtml(redirection_text), TextView.BufferType.SPANNABLE);
	        Spannable spannable = (Spannable) loading_partner_tv.getText();
	        // The offsets are counted on the plain prefix plus one space, which matches the
	        // rendered text because the tags are gone. Example: with a prefix "Loading" and name
	        // "Acme", start = 8 and end = 12, so only "Acme" is colored white. The cast to
	        // Spannable above works because the text was set with BufferType.SPANNABLE.
	        int start = (getResources().getString(R.string.partner_loading_prefix) + " ").length();
	        int end = start + String.valueOf(redirected_offer.getPartner_name()).length();
	        spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.white)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Fills the bottom notice template with the partner name.
        String notice_redirection_text = String.format(getResources().getString(R.string.partner_loading_bottom_template), redirected_offer.getPartner_name());
        ((TextView)findViewById(R.id.notice_redirection)).setText(notice_redirection_text);
        // Get share button
        share_button = (ImageButton) custom_toolbar.findViewById(R.id.share_offer_button);
        mRedirectHosts = LantavanApplication.getSharedPreferences().getStringSet("redirect_hosts",null);
        // Sharing is wired only when a search was passed; otherwise the button is removed from the
        // layout.
        if (intent.getSerializableExtra(EXTRA_SEARCH) != null) {
            final Search current_search = (Search) intent.getSerializableExtra(EXTRA_SEARCH);
            share_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tracker.trackOnShareOffer();
                    // Classe pour formater la date
                    SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                    // The message template receives the departure and arrival city names, the
                    // search result's departure date as dd/MM/yyyy, and the current mUrl. It
                    // therefore shares whichever page was last loaded through
                    // shouldOverrideUrlLoading.
                    String shareMessage = String.format(WebviewPartnerActivity.this.getResources().getString(R.string.partner_share_message_template), current_search.getFrom_city().getName(), current_search.getTo_city().getName(), df.format(WebviewPartnerActivity.this.redirected_search_result.getDep_date()), mUrl);
                    Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,shareMessage);
                    // Wraps the send intent in a chooser so the user picks the target app.
                    startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.partner_share_label)));
                }
            });
        }
        else
        {
            share_button.setVisibility(View.GONE);
        }

        // The WebView stays invisible until onPageStarted sees a non-redirect URL. JavaScript and
        // DOM storage are enabled for the partner pages.
        mWebview = (WebView) findViewById(R.id.webBrowser);
        // Don't show the webview while loading page
        mWebview.setVisibility(View.INVISIBLE);
        // Make webview handle cookies
        CookieManager.getInstance().setAcceptCookie(true);
        mWebview.setWebViewClient(new CustomWebViewClient());
        mWebview.setWebChromeClient(new CustomWebChromeClient());
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setLoadsImagesAutomatically(true);
        mWebview.getSettings().setBuiltInZoomControls(true);
        mWebview.getSettings().setDisplayZoomControls(false);
        // Overview mode together with the wide viewport fits the page to the screen width. Pinch
        // zoom stays on while the on-screen zoom buttons are hidden.
        mWebview.getSettings().setLoadWithOverviewMode(true);
        mWebview.getSettings().setUseWideViewPort(true);

        mWebview.getSettings().setDomStorageEnabled(true);
        // The touch listener registered next feeds onTouch, which arms mChangedUrl.
        mWebview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // needed to see when the user clicks on valid URL in webview
        mWebview.setOnTouchListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from the dialer, another app or the share chooser
        // reloads mUrl. Only an empty string is skipped.
        if (!"".equals(mUrl)) {
            mWebview.loadUrl(mUrl);
        }


    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any page still loading when the screen leaves the foreground.
        mWebview.stopLoading();
        overridePendingTransition(R.anim.slide_from_left_translate, R.anim.slide_to_right_translate);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

    }

    private class CustomWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);
            // Hides the bar and sets it to full once a page finishes.
            mProgressBar.setVisibility(View.GONE);
            mProgressBar.setProgress(100);
            boolean isRedirectHost = false;
            // Matching is by substring anywhere in the URL. For example, a host "go.example" also
            // matches a URL that carries it in a query parameter.
            if (mRedirectHosts != null) {
                for (String host : mRedirectHosts) {
                    if (url.contains(host)) {
                        isRedirectHost = true;
                    }
                }
            }
            // The loader is hidden at most once, and only after a page outside the redirect hosts
            // has finished.
            if (!isRedirectHost) {
                if (waiterVisible) {
                    hideLoader();
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);
            Log.i(TAG, "onPageStarted : " + url);
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBar.setProgress(0);
            boolean isRedirectHost = false;
            if (mRedirectHosts != null) {
                for (String host : mRedirectHosts) {
                    if (url.contains(host)) {
                        isRedirectHost = true;
                    }
                }
            }
            // For a non-redirect page, fades the WebView in and lets a tap on the loader dismiss
            // it early, before the page finishes.
            if (!isRedirectHost) {
                mWebview.setVisibility(View.VISIBLE);
                mWebview.animate().alpha(1).setDuration(TRANSITION_ANIMATION_TIME_IN_MILLIS);
                waiter_layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideLoader();
                    }
                });
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Example: after a touch, a navigation from A (mUrl) to B sets mUserHasChangedPage,
            // and B then becomes mUrl in the else branch below.
            if (mChangedUrl && !url.equals(mUrl)) {
                mUserHasChangedPage = true;
            }
            if (!url.startsWith("http")) {

                // Phone links open the dialer. The current page is reloaded and the link itself is
                // not loaded.
                if (url.startsWith("tel:")) {

                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(intent);
                    view.reload();
                    return true;
                }
                Tracker.trackOnRedirectionToPartnerApp(url);
                // another app's link opens that app
                if (!url.startsWith(MarketplaceSession.MARKETPLACE_EVENT_DID_LOGIN)) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    } catch (ActivityNotFoundException e) {
                        // no such app here: the WebView tries the link
                    }
                }
            }
            // Login callback: store the marketplace credentials passed in the URL by the marketplace's own page
            if (url.startsWith(MarketplaceSession.MARKETPLACE_EVENT_DID_LOGIN)) {

                Uri uri = Uri.parse(url);
                String login = uri.getQueryParameter(MarketplaceSession.MARKETPLACE_EVENT_DID_LOGIN_PARAM_USER);
                String password = uri.getQueryParameter(MarketplaceSession.MARKETPLACE_EVENT_DID_LOGIN_PARAM_PASSWORD);
                // The authority of the login endpoint stored in preferences (or BASE_URL_WS_HTTP
                // by default) is compared with the authority of the page currently shown.
                // Credentials are stored only when the two match. String.valueOf turns a null page
                // URL into a string rather than passing null to parse.
                String marketplace = Uri.parse(LantavanApplication.getSharedPreferences().getString("login_endpoint", NavigationService.BASE_URL_WS_HTTP)).getAuthority();
                if (marketplace != null && marketplace.equals(Uri.parse(String.valueOf(view.getUrl())).getAuthority())) {
                    MarketplaceSession.getInstance(WebviewPartnerActivity.this).setCredentials(login, password);
                }
            }
            else
            {
                // Every other URL is loaded here and recorded, and the method always returns true,
                // so the WebView never loads a URL on its own. The login callback URL is never
                // loaded.
                view.loadUrl(url);
                mUrl = url;
            }
            return true;
        }

        @Override
        public void onReceivedSslError(WebView view,
                                       SslErrorHandler handler, SslError error) {
            // Logs the failing page and cancels the handler, so the load stops instead of
            // continuing past the certificate error.
            Tracker.trackOnPartnerSslError(mUrl);
            handler.cancel();

        }

        @Override
        public void onReceivedClientCertRequest(WebView view,
                                                ClientCertRequest request) {
            super.onReceivedClientCertRequest(view, request);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // Loads a bundled error page and shows a dialog whose only button closes this screen.
            Tracker.trackOnRedirectFailureWithPartnerName(redirected_offer.getPartner_name());
            super.onReceivedError(view, errorCode, description, failingUrl);
            mWebview.loadUrl("file:///android_asset/www/error_webpage.html");
			new AlertDialog.Builder(WebviewPartnerActivity.this)
                    .setTitle(getResources().getString(R.string.error_redirection_title))
                    .setMessage(getResources().getString(R.string.error_redirection_message))
                    .setNeutralButton(getResources().getString(R.string.alert_delete_history_ok),
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    WebviewPartnerActivity.this.finish();
                                }
                            }).create().show();
        }


    }

    private class CustomWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Feeds WebView progress (0 to 100) into the bar that onPageStarted shows.
            mProgressBar.setProgress(progress);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, final String message,
                                 final JsResult result) {

            return super.onJsAlert(view, url, message, result);

        }


    }

    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_webview_partner, menu);
        // Returning true shows the inflated menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Once the user has navigated within the partner site, leaving asks for confirmation.
            // Otherwise the screen closes at once.
            if (mUserHasChangedPage) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        this);

                // set title, message and buttons
                alertDialogBuilder
                        .setTitle(getResources().getString(R.string.webview_alert_back_title))
                        .setMessage(getResources().getString(R.string.webview_alert_back_message))
                        .setPositiveButton(getResources().getString(R.string.webview_alert_back_yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int id) {
                                        dialog.dismiss();
                                        WebviewPartnerActivity.this.finish();
                                    }
                                })

                        .setNegativeButton(getResources().getString(R.string.webview_alert_back_no),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int id) {
                                        // if this button is clicked, just close
                                        // the dialogue box and do nothing
                                        dialog.cancel();
                                    }
                                });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();

            } else {
                finish();
            }
            // This transition is set whether or not the dialog was shown, before the user answers
            // it.
            overridePendingTransition(R.anim.slide_from_left_translate,
                    R.anim.slide_to_right_translate);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key is consumed on key-down and routed to handleBack, so the default back
        // handling does not run for it.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            switch (keyCode) {

                case KeyEvent.KEYCODE_BACK:

                    handleBack();
                    return true;
            }

        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Unlike the up action, back steps through WebView history once the user has navigated. It
     * closes the screen only when no earlier page remains, or when the user never left the given
     * page.
     */
    private void handleBack() {

        if (mUserHasChangedPage) {
            if (mWebview.canGoBack()) {
                mWebview.goBack();
            } else {
                // If this is the last history page in the stack, then return to
                // the search screen
                WebviewPartnerActivity.this.finish();
            }
        } else {
            // user has not left the page given, so we expect to go
            // back when pressing the device back button
            WebviewPartnerActivity.this.finish();
        }

    }

	//  Code for hiding booking loader
	public void hideLoader() {

        // The loader fades to transparent and is made invisible only when the animation ends, so
        // it keeps covering the page during the fade.
        waiter_layout.animate().alpha(0f).setDuration(TRANSITION_ANIMATION_TIME_IN_MILLIS).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                waiter_layout.setVisibility(View.INVISIBLE);
            }
        });


        // Launch animation for share button
        share_button.setVisibility(View.VISIBLE);
        // The share button is made visible first so the FadeIn animation has a visible view to
        // animate.
        YoYo.with(Techniques.FadeIn).duration(TRANSITION_ANIMATION_TIME_IN_MILLIS).withListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                super.onAnimationEnd(animation);
                share_button.setVisibility(View.VISIBLE);
            }
        }).playOn(share_button);
    // Marks the loader as gone so onPageFinished does not call this again.
    waiterVisible = false;

    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (v.getId()) {

            case R.id.webBrowser:
                // Only a touch-down on the WebView counts as user interaction. It arms mChangedUrl
                // for shouldOverrideUrlLoading.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mChangedUrl = true;
                }
            default:
                break;

        }


        // Returns false so the WebView still receives the touch for scrolling and link clicks.
        return false;
    }
}
