package com.syvaren.bd;

import static com.syvaren.bd.TestApp.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import app.bootstrap.OpenMode;
import app.bootstrap.QuickAction;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class WebViewClientTest {
    private PortalStub portal;
    private MainActivity activity;
    private WebViewClient client;

    @Before
    public void start() throws Exception {
        portal = PortalStub.start(0);
        activity = TestApp.launchAt(portal.baseUrl() + "/index.php").get();
        idleUntil(() -> activity.splashDismissed && activity.config.allowedHosts.contains("127.0.0.1"));
        client = shadowOf(activity.webView).getWebViewClient();
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    /**
     * A fixed GET request with a gesture and no redirect; only the URL, the main-frame flag and
     * the headers vary between cases.
     */
    static WebResourceRequest request(String url, boolean mainFrame, Map<String, String> headers) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /**
     * True means the client took the URL away from the WebView; false means the WebView loads it.
     */
    private boolean route(String url) {
        return client.shouldOverrideUrlLoading(activity.webView, request(url, true, Map.of()));
    }

    /**
     * Pops the next started activity from the shadow, so each call consumes one intent, and null
     * means nothing was launched since.
     */
    private String openedOutside() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void linksAreRoutedInsideOrOutside() {
        assertTrue(route("https://m.facebook.com/portal.page"));
        assertEquals(Intent.ACTION_VIEW + " https://m.facebook.com/portal.page", openedOutside());
        assertFalse(route("https://sandbox.eps.com.bd/checkout?order=7"));
        assertFalse(route(portal.baseUrl() + "/games.php"));
        assertNull(openedOutside());

        assertTrue(route("https://other-site.test/offer"));
        assertEquals(Intent.ACTION_VIEW + " https://other-site.test/offer", openedOutside());
        // Once a page on another host is loaded, links on that host stay inside, but a /download/
        // path is still sent out.
        activity.loadPage("https://lobby.partner.test/");
        assertFalse(route("https://lobby.partner.test/table/3"));
        assertTrue(route("https://lobby.partner.test/download/app.apk"));
        assertEquals(Intent.ACTION_VIEW + " https://lobby.partner.test/download/app.apk", openedOutside());
        assertTrue(route("tel:+8801700000000"));
        assertEquals(Intent.ACTION_VIEW + " tel:+8801700000000", openedOutside());
    }

    @Test
    public void finishedPageIsRememberedShowsItsActionsAndProbesForThePlayer() {
        activity.config = TestApp.configWith(portal.baseUrl() + "/index.php",
                List.of(new QuickAction("shop", "Shop", "/shop.php", OpenMode.INTERNAL, "", 1, List.of())), true);
        String page = portal.baseUrl() + "/lobby.php";
        activity.webView.loadUrl(page);
        client.onPageStarted(activity.webView, page, null);
        assertEquals(View.VISIBLE, activity.pageLoadingOverlay.getVisibility());

        // Finishing the page records it as the last good URL, draws the one quick action and runs
        // the player probe, leaving four pending callbacks.
        client.onPageFinished(activity.webView, page);
        assertEquals(page, activity.lastGoodUrl);
        assertEquals(1, activity.quickActionsContainer.getChildCount());
        assertEquals(MainActivity.PROBE_SCRIPT, shadowOf(activity.webView).getLastEvaluatedJavascript());
        assertEquals(4, activity.pendingCallbacks.size());

        // With no player id the probe repeats: 600 ms after another script ran, the probe is again
        // the last one evaluated.
        activity.webView.evaluateJavascript("marker", null);
        TestApp.idle(600);
        assertEquals(MainActivity.PROBE_SCRIPT, shadowOf(activity.webView).getLastEvaluatedJavascript());

        // With a player id set, 6000 ms pass without another probe, so the marker stays last.
        activity.playerId = "P1";
        activity.webView.evaluateJavascript("marker", null);
        TestApp.idle(6000);
        assertEquals("marker", shadowOf(activity.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void onlyAMainFrameErrorShowsTheOfflineScreen() {
        String page = portal.baseUrl() + "/lobby.php";
        client.onReceivedError(activity.webView, request(page + "/logo.png", false, Map.of()), null);
        assertEquals(View.GONE, activity.offlineOverlay.getVisibility());
        client.onReceivedError(activity.webView, request(page, true, Map.of()), null);
        assertEquals(View.VISIBLE, activity.offlineOverlay.getVisibility());
        assertEquals(View.GONE, activity.webView.getVisibility());
    }

    @Test
    public void requestsGiveThePlayerIdFromTheirUrlOrHeaders() throws Exception {
        // Null lets the WebView load the request itself; the id comes from the player_id query
        // parameter and is set later, so the test waits.
        assertNull(client.shouldInterceptRequest(activity.webView,
                request("https://api.portal.test/wallet?player_id=P2024&x=1", false, Map.of())));
        idleUntil(() -> "P2024".equals(activity.playerId));
        assertEquals("request_url", activity.getPlayerIdSource());

        activity.playerId = null;
        // Without a URL parameter the id comes from a header value, here the part after game_id:
        // up to the semicolon.
        assertNull(client.shouldInterceptRequest(activity.webView,
                request("https://api.portal.test/wallet", false, Map.of("X-Context", "game_id: G77881; lang=bn"))));
        idleUntil(() -> "G77881".equals(activity.playerId));
        assertEquals("request_header", activity.getPlayerIdSource());
    }
}
