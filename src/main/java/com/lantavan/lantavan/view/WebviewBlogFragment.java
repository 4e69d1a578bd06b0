/*
 * Fragment that shows a web page in a WebView, loaded from a URL stored in the preferences under
 * "blog_url" followed by the market code. A close image asks the hosting activity, through the
 * listener, to remove the fragment. A WebViewClient and a WebChromeClient drive the progress bar
 * while pages load. reloadUrl reads the preference again and reloads the page. It uses the WebView
 * created in onCreateView, so it can only run after the view exists.
 */
package com.lantavan.lantavan.view;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.R;

/**
 * Fragment displaying the blog of the current market in a webview.
 */
public class WebviewBlogFragment extends Fragment {
    // Tag
    public static final String TAG = "WebviewBlogFragment";

    /** Listener notified when the fragment is closed **/
    private OnWebviewBlogFragmentListener mListener;

    // Views
    private WebView mWebview;
    /**
     * Tapping it notifies the host through the listener.
     */
    private ImageView mCloseButton;
    /**
     * Shown from page start to page finish and fed by onProgressChanged.
     */
    private ProgressBar mProgressBar;
    //Parameters

    private String mLandingUrl;

    /**
     * Listener the hosting activity must implement.
     */
    public interface OnWebviewBlogFragmentListener {
        /**
         * Called when the close image is tapped.
         */
        public void onWebviewBlogFragmentDismiss();
    }

    // Factory method
    public static WebviewBlogFragment newInstance() {
        // Empty arguments; the URL comes from the preferences, not the bundle.
        WebviewBlogFragment fragment = new WebviewBlogFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Public no-argument constructor, which the framework needs to re-create the fragment.
     */
    public WebviewBlogFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_webview_blog, container, false);
        // Instantiate views from layout
        this.mWebview = (WebView) rootView.findViewById(R.id.webview_simple);
        this.mCloseButton = (ImageView) rootView.findViewById(R.id.webview_simple_close);
        this.mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar_blog);

        // Close listener
        this.mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mListener is set in onAttach and cleared in onDetach.
                mListener.onWebviewBlogFragmentDismiss();
            }
        });

        //WebView init
        // 1) Set webview client and chrome client
        this.mWebview.setWebViewClient(new CustomWebViewClient());
        // The chrome client reports load progress as a value from 0 to 100.
        this.mWebview.setWebChromeClient(new CustomWebChromeClient());
        // 2) And set web settings
        this.mWebview.getSettings().setJavaScriptEnabled(true);
        this.mWebview.getSettings().setLoadsImagesAutomatically(true);
        this.mWebview.getSettings().setBuiltInZoomControls(true);//Pour activer le zoom
        this.mWebview.getSettings().setDisplayZoomControls(false);//Pour masquer les boutons de zoom
        // Together with the wide viewport, wide pages are scaled to fit the screen width.
        this.mWebview.getSettings().setLoadWithOverviewMode(true);
        this.mWebview.getSettings().setUseWideViewPort(true);
        // Enables DOM storage for pages that use it.
        this.mWebview.getSettings().setDomStorageEnabled(true);
        this.mWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // Choice of landing url
        // Preferences
       mLandingUrl = LantavanApplication.getSharedPreferences().getString("blog_url" + LantavanApplication.getSharedPreferences().getString("market_country", "FR"), "https://apimobile.example/v1.0");
        // Example: a market "GB" looks up the key "blog_urlGB"; with no market stored, "FR" is
        // used, and a missing key falls back to the fixed default URL.
        this.mWebview.loadUrl(mLandingUrl);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Throws a ClassCastException naming the activity if the host does not implement the
            // listener.
            mListener = (OnWebviewBlogFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnWebviewSimpleFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is released so the fragment no longer holds the activity.
        mListener = null;
    }

    /**
     * Automatic reload when triggered by service
     */
    public void reloadUrl() {
        // Landing url is the one stored in preferences
        mLandingUrl = LantavanApplication.getSharedPreferences().getString("blog_url" + LantavanApplication.getSharedPreferences().getString("market_country", "FR"), "https://apimobile.example/v1.0");
        // Loading it
        this.mWebview.loadUrl(mLandingUrl);
        // Needs an attached activity for the toast context and the resources.
        Toast.makeText(getActivity(), getResources().getString(R.string.service_actualites_transport_webview_update), Toast.LENGTH_LONG).show();
    }

    /** Custom webview client. Updating progressbar. **/
    private class CustomWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Called again for every redirect or link followed inside the WebView.
            super.onPageStarted(view, url, favicon);
            // Progressbar visible while the page is loading
            mProgressBar.setVisibility(View.VISIBLE);
            // Progressbar neutral
            mProgressBar.setProgress(0);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Getting back to normal display
            mProgressBar.setVisibility(View.GONE);
            // Reset to full once hidden, until the next onPageStarted sets it back to 0.
            mProgressBar.setProgress(100);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loads every link in this same WebView, and returning true tells it the app handled
            // the navigation.
            view.loadUrl(url);
            return true;
        }
    }

    /** Custom webchromeclient. Here to update progressbar **/
    private class CustomWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Progress itself
            mProgressBar.setProgress(newProgress);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result){
            // Uses the default WebChromeClient handling of JavaScript alerts.
            return super.onJsAlert(view, url, message, result);
        }
    }
}
