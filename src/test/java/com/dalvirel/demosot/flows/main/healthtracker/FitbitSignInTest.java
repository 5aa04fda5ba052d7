/*
 * Follows a Fitbit sign-in from the tracker screen. The Fitbit button's intent is used to build
 * the login activity, and its WebView must load the authorize page with the client id served by
 * the stub backend. Feeding the redirect with a code to the WebView client must queue exactly one
 * token exchange and finish the login with RESULT_OK. The result is then handed back to the
 * tracker, which finishes. One FitbitData row must hold the issued tokens, and the refresh token
 * with the client secret must be posted to the backend. The second test points the token host at
 * an address nothing answers, so the login ends cancelled.
 */
package com.dalvirel.demosot.flows.main.healthtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.android.volley.RequestQueue;
import com.dalvirel.demosot.Fixtures;
import com.dalvirel.demosot.R;
import com.dalvirel.demosot.models.FitbitData;
import com.dalvirel.demosot.stubs.BackendServer;
import com.dalvirel.demosot.utility.SystemManager;
import com.dalvirel.demosot.utility.TestApp;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** Signing in to Fitbit from the tracker screen stores the tokens and registers them with the backend. */
@RunWith(RobolectricTestRunner.class)
public class FitbitSignInTest {
    @Test
    public void signInExchangesCodeOnceAndSavesTokens() {
        // The client id and secret asserted below come from backend.key, so this setup has to run
        // before the tracker screen starts.
        TrackerFixtures.pairedWithKeys();
        BackendServer backend = TestApp.backend();
        TrackerLoginActivity tracker = Robolectric.buildActivity(TrackerLoginActivity.class).setup().get();
        tracker.findViewById(R.id.buttonFitbit).performClick();
        Intent loginIntent = shadowOf(tracker).getNextStartedActivity();
        assertEquals(LoginFitbitActivity.class.getName(), loginIntent.getComponent().getClassName());

        LoginFitbitActivity login = Robolectric.buildActivity(LoginFitbitActivity.class, loginIntent).setup().get();
        WebView webView = login.findViewById(R.id.webview);
        ShadowWebView shadowWebView = shadowOf(webView);
        assertTrue(shadowWebView.getLastLoadedUrl().startsWith("https://www.fitbit.com/oauth2/authorize?"));
        // The id is wrapped in & on both sides, so it must match a whole query parameter rather
        // than a prefix of another value.
        assertTrue(shadowWebView.getLastLoadedUrl().contains("&client_id=" + backend.key("fitbitProdConsumerKey") + "&"));

        AtomicInteger exchanges = new AtomicInteger();
        // Registered before the redirect is fed in, so every token request queued during the
        // exchange is counted. The count of 1 checked later catches an exchange sent twice.
        SystemManager.getRequestQueue(login).addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().contains(BackendServer.OAUTH_TOKEN)) {
                exchanges.incrementAndGet();
            }
        });
        // The trailing fragment after the code is kept, so the redirect is handled with it
        // present.
        String redirect = LoginFitbitActivity.REDIRECT_URL + "?code=c0de42#_=_";
        // true means the client takes over the redirect instead of letting the WebView load it.
        assertTrue(shadowWebView.getWebViewClient().shouldOverrideUrlLoading(webView, request(redirect)));
        Fixtures.idleUntil(login::isFinishing, 5000);
        assertEquals(1, exchanges.get());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // Results are not passed between activities in Robolectric, so the login's result intent
        // is delivered to the tracker by hand.
        shadowOf(tracker).receiveResult(loginIntent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        assertTrue(tracker.isFinishing());
        // The token body the stub last issued; the saved row and the posted body must both carry
        // its values.
        JsonObject token = backend.lastToken();
        List<FitbitData> saved = FitbitData.listAll(FitbitData.class);
        assertEquals(1, saved.size());
        assertEquals(TrackerFixtures.SERIAL, saved.get(0).getSerialNumber());
        assertEquals(token.get("refresh_token").getAsString(), saved.get(0).getRefreshToken());
        assertEquals(token.get("access_token").getAsString(), saved.get(0).getAccessToken());
        assertEquals(backend.key("fitbitProdConsumerKey"), saved.get(0).getClientID());

        // The backend registration is asynchronous, so this polls up to 5000 ms for a post under
        // the serial.
        Fixtures.idleUntil(() -> backend.posted(BackendServer.FITBIT_TOKEN_POST, TrackerFixtures.SERIAL) != null, 5000);
        JsonObject posted = backend.posted(BackendServer.FITBIT_TOKEN_POST, TrackerFixtures.SERIAL);
        assertEquals("true", posted.get("isActive").getAsString());
        assertEquals(token.get("refresh_token").getAsString(), posted.get("refreshToken").getAsString());
        assertEquals(backend.key("fitbitProdConsumerSecret"), posted.get("clientSecret").getAsString());
    }

    @Test
    public void failedExchangeEndsTheSignInCancelled() {
        TrackerFixtures.pairedWithKeys();
        LoginFitbitActivity login = Robolectric.buildActivity(LoginFitbitActivity.class).setup().get();
        WebView webView = login.findViewById(R.id.webview);
        String host = System.getProperty("demosot.fitbit");
        // Set after the login activity is built, yet the test expects failure, so the host must be
        // read when the exchange runs. The finally block restores it for later tests.
        System.setProperty("demosot.fitbit", "http://127.0.0.1:1");   // nothing answers there
        try {
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(LoginFitbitActivity.REDIRECT_URL + "?code=c0de42"));
            Fixtures.idleUntil(login::isFinishing, 10000);
        } finally {
            System.setProperty("demosot.fitbit", host);
        }
        // A failed exchange finishes the login with RESULT_CANCELED, not RESULT_OK.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
    }

    private static WebResourceRequest request(String url) {
        // Only getUrl carries data; the rest describe a main-frame GET redirect without a user
        // gesture and with no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return true; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
