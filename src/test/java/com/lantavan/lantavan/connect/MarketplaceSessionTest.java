/*
 * Runs the marketplace session against the local stub server. Before each test it fetches the
 * configuration from the server and stores it. A listener logs each session callback as a short
 * string, in order. Login goes through a WebView post, and this test's shadow lets it fire the
 * page-finished step by hand. The other calls go straight out through the request queue and are
 * awaited with idleUntil.
 */
package com.lantavan.lantavan.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lantavan.lantavan.AppTestCase;
import com.lantavan.lantavan.LantavanApplication;
import com.lantavan.lantavan.util.ContextInit;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/** The marketplace session against the back-end replacement (user marie / tickets42, 3 unread messages). */
@Config(shadows = MarketplaceSessionTest.LastWebView.class)
public class MarketplaceSessionTest extends AppTestCase {

    /** Remembers the WebView that checkLogin creates and the form it posts (the default shadow loads nothing). */
    @Implements(WebView.class)
    public static class LastWebView extends ShadowWebView {
        /**
         * Static, so the test can read the view and form after checkLogin returns; cleared before
         * each login.
         */
        static WebView sView;
        static String sPosted;
        @RealObject WebView mReal;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            sView = mReal;
            // Joins the URL and the form body with '?' so the test can compare one string. The
            // bytes are decoded with the default charset.
            sPosted = url + "?" + new String(postData);
        }
    }

    /**
     * JUnit creates a new instance for each test, so each test starts with an empty event log.
     */
    private final List<String> mEvents = new ArrayList<>();
    private MarketplaceSession mSession;

    @Before
    public void storeConfAndListen() throws Exception {
        // Fetches conf.json synchronously over HTTP and stores it in shared preferences. The
        // session reads its settings there, which the login_endpoint override below relies on.
        ContextInit.putConfInSharedPreferences(new JSONObject(
                new String(new URL("http://127.0.0.1:8631/conf.json").openStream().readAllBytes(), "UTF-8")));
        // A fresh session each test, because the base class clears the cached instance after every
        // test.
        mSession = MarketplaceSession.getInstance(LantavanApplication.getContext());
        mSession.setOnCheckLoginListener(new MarketplaceSession.OnCheckLogin() {
            public void onLoginSuccess(String username, String password) { mEvents.add("success " + username); }
            public void onLoginFailure() { mEvents.add("failure"); }
            public void onPasswordSendSuccess() { mEvents.add("password sent"); }
            public void onPasswordSendFailure() { mEvents.add("password not sent"); }
            public void onReceiveMessagesNumber(int number) { mEvents.add("messages " + number); }
        });
    }

    /** checkLogin posts through a WebView; when its page has finished, the client sends the login again with Volley. */
    private void checkLoginAsThePageFinishes() throws Exception {
        // Cleared so that the view read below is the one this checkLogin call created.
        LastWebView.sView = null;
        mSession.checkLogin();
        WebViewClient client = shadowOf(LastWebView.sView).getWebViewClient();
        // Calling onPageFinished directly starts the Volley login. The wait then lasts until the
        // first callback is logged.
        client.onPageFinished(LastWebView.sView, "http://127.0.0.1:8631/login.php");
        idleUntil(() -> !mEvents.isEmpty());
    }

    @Test
    public void storedCredentialsLogIn() throws Exception {
        mSession.setCredentials("marie", "tickets42");
        checkLoginAsThePageFinishes();
        // The posted form holds the stored credentials plus fixed ajax and keep flags.
        assertEquals("http://127.0.0.1:8631/login.php?login=marie&password=tickets42&ajax=1&keep=1", LastWebView.sPosted);
        assertEquals("[success marie]", mEvents.toString());
        assertTrue(mSession.hasCredentials());
    }

    @Test
    public void wrongCredentialsFailAndAreRemoved() throws Exception {
        mSession.setCredentials("marie", "wrong");
        checkLoginAsThePageFinishes();
        assertEquals("[failure]", mEvents.toString());
        // A rejected login removes the stored credentials. The unreachable-service case below
        // keeps them.
        assertFalse(mSession.hasCredentials());
    }

    @Test
    public void unreachableLoginServiceFailsAndKeepsTheCredentials() throws Exception {
        mSession.setCredentials("marie", "tickets42");
        // Pointing login_endpoint at a local port the stub server does not use makes the Volley
        // login fail with no reply.
        LantavanApplication.getSharedPreferences().edit().putString("login_endpoint", "http://127.0.0.1:9").commit();
        checkLoginAsThePageFinishes();
        assertEquals("[failure]", mEvents.toString());
        assertTrue(mSession.hasCredentials());
    }

    @Test
    public void sendPasswordSucceeds() throws Exception {
        // Sending a password needs no stored credentials.
        mSession.sendPassword("marie@example.com");
        idleUntil(() -> !mEvents.isEmpty());
        assertEquals("[password sent]", mEvents.toString());
    }

    @Test
    public void messagesNumberIsAskedWithTheStoredCredentials() throws Exception {
        mSession.setCredentials("marie", "tickets42");
        // Uses the credentials set just above, with no login step first.
        mSession.getMessagesNumber();
        idleUntil(() -> !mEvents.isEmpty());
        assertEquals("[messages 3]", mEvents.toString());
    }
}
