/*
 * Tests how MainActivity learns, stores and reports the player id against a local PortalStub
 * server. The stub records each push_bind request's parameters in binds and keeps a
 * visitor-to-player map. start() launches at the stub's index and waits until the config's
 * pushBindUrl points at the stub. The tests cover a probe result, a restored stored id, an id
 * named by the portal, a failed bind request, duplicate bind suppression, the page-side bind
 * script, and decoding of probe values.
 */
package com.syvaren.bd;

import static com.syvaren.bd.TestApp.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.CookieManager;
import app.bootstrap.ProbeResultCallback;
import app.bootstrap.PushBindRequestKt;
import com.onesignal.OneSignal;
import com.onesignal.user.internal.PushSubscription;
import com.onesignal.user.internal.subscriptions.SubscriptionModel;
import java.util.Map;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class PlayerIdTest {
    private final PortalStub portal;

    public PlayerIdTest() throws Exception {
        // JUnit builds a new instance for each test, so each test gets its own stub, stopped in
        // stopPortal.
        portal = PortalStub.start(0);
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    private MainActivity start() throws Exception {
        MainActivity activity = TestApp.launchAt(portal.baseUrl() + "/index.php").get();
        // Binds are only checked against the stub, so tests first wait until the loaded config's
        // pushBindUrl targets the stub's address.
        idleUntil(() -> activity.config.pushBindUrl != null && activity.config.pushBindUrl.startsWith(portal.baseUrl()));
        return activity;
    }

    private long bindsFor(String player) {
        // Counts the recorded bind requests whose player_id parameter equals the given id.
        return portal.binds.stream().filter(b -> player.equals(b.get("player_id"))).count();
    }

    @Test
    public void probeResultBindsStoresAndTellsThePortal() throws Exception {
        // The visitor cookie is set before launch; the bind is expected to forward its value, and
        // the stub then maps v7 to the player.
        CookieManager.getInstance().setCookie(portal.baseUrl(), "visitor=v7");
        MainActivity activity = start();

        // The value arrives as evaluateJavascript delivers it, JSON-encoded, so the quotes around
        // P12345 must be stripped.
        new ProbeResultCallback(activity, activity.webView.getUrl()).onReceiveValue("\"P12345\"");
        assertEquals("P12345", activity.playerId);
        assertEquals("P12345", activity.getPrefs().getString("last_player_id", null));
        assertEquals("probe", activity.getPrefs().getString("last_player_source", null));
        idleUntil(() -> bindsFor("P12345") > 0);
        Map<String, String> call = portal.binds.stream().filter(b -> "P12345".equals(b.get("player_id"))).findFirst().get();
        assertEquals("probe", call.get("id_source"));
        assertEquals("v7", call.get("visitor"));
        // The user agent reported in the bind must end with the suffix string resource added to
        // the WebView's user agent.
        assertTrue(call.get("user_agent").endsWith(activity.getString(R.string.webview_ua_suffix)));
        assertEquals("P12345", portal.playerByVisitor.get("v7"));
    }

    @Test
    public void knownSubscriptionIsBoundToThePlayerOnResume() throws Exception {
        ActivityController<MainActivity> controller = TestApp.launchAt(portal.baseUrl() + "/index.php");
        MainActivity activity = controller.get();
        new ProbeResultCallback(activity, activity.webView.getUrl()).onReceiveValue("\"P77\"");
        // The public push subscription is cast to the SDK's internal class so its id can be forced
        // to a known value.
        SubscriptionModel subscription = ((PushSubscription) OneSignal.getUser().getPushSubscription()).getModel();
        String localId = subscription.getId();
        subscription.setId("S77");
        try {
            // The bind is sent on resume, and it carries the subscription id with the player id as
            // both player_id and external_id.
            controller.pause().resume();
            idleUntil(() -> portal.binds.stream().anyMatch(b -> "S77".equals(b.get("subscription_id"))));
            Map<String, String> call = portal.binds.stream().filter(b -> "S77".equals(b.get("subscription_id"))).findFirst().get();
            assertEquals("P77", call.get("player_id"));
            assertEquals("P77", call.get("external_id"));
        } finally {
            subscription.setId(localId); // OneSignal outlives each test's app
        }
    }

    @Test
    public void startRestoresTheStoredPlayerId() throws Exception {
        // commit writes synchronously, so the stored id and source exist before the activity
        // starts.
        TestApp.app().getSharedPreferences("main_prefs", Context.MODE_PRIVATE).edit()
                .putString("last_player_id", "P55").putString("last_player_source", "js_bridge").commit();
        MainActivity activity = start();
        assertEquals("P55", activity.playerId);
        assertEquals("js_bridge", activity.getPlayerIdSource());
        idleUntil(() -> bindsFor("P55") > 0);
    }

    @Test
    public void portalAnswerNamingThePlayerBecomesTheAppsId() throws Exception {
        // The stub already knows visitor v42 as P42, so its answer to the bind names the player.
        // The app adopts that id with source "server_bind".
        portal.playerByVisitor.put("v42", "P42");
        CookieManager.getInstance().setCookie(portal.baseUrl(), "visitor=v42");
        MainActivity activity = start();
        idleUntil(() -> "P42".equals(activity.playerId));
        assertEquals("server_bind", activity.getPlayerIdSource());
    }

    @Test
    public void refusedPushBindIsLoggedAndNothingBreaks() throws Exception {
        MainActivity activity = start();
        // pushBindRequest is called directly against a URL the test expects to fail. Failure must
        // be logged with the player id and must leave playerId unset.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> PushBindRequestKt.pushBindRequest(
                "http://127.0.0.1:1/push_bind.php?player_id=P9", "", "ua", "P9", "probe", "", "page", "P9", activity, continuation));
        assertTrue(ShadowLog.getLogsForTag("ArcadeHubLog").stream().anyMatch(l -> l.msg.startsWith("push_bind failed player_id=P9")));
        assertNull(activity.playerId);
    }

    @Test
    public void sameBindWithinAMomentIsSentOnce() throws Exception {
        MainActivity activity = start();
        String page = activity.webView.getUrl();
        // Two identical probe binds and one js_bridge bind give exactly two requests: the repeated
        // one is dropped, and a different source counts as a new bind.
        activity.sendPushBind("P31", page, "probe", false);
        activity.sendPushBind("P31", page, "probe", false);
        activity.sendPushBind("P31", page, "js_bridge", false);
        idleUntil(() -> bindsFor("P31") == 2);
        // Extra looper and wall-clock waiting gives a late duplicate time to arrive before the
        // count is checked again.
        TestApp.idle(300);
        Thread.sleep(300);
        assertEquals(2, bindsFor("P31"));
    }

    @Test
    public void pageBindRunsOnlyOnThePushBindHost() throws Exception {
        MainActivity activity = start();
        // "marker" becomes the last evaluated script, so an unchanged value proves that a bind for
        // another host ran nothing in the page.
        activity.webView.evaluateJavascript("marker", null);
        activity.bindPushInWebView("P8", "https://other-host.test/lobby", "probe");
        assertEquals("marker", shadowOf(activity.webView).getLastEvaluatedJavascript());
        activity.bindPushInWebView("P8", portal.baseUrl() + "/lobby", "probe");
        String script = shadowOf(activity.webView).getLastEvaluatedJavascript();
        // On the push bind host, the injected script calls push_bind.php with the player id and
        // reports back through the bridge's reportPushBindResult.
        assertTrue(script.contains("push_bind.php?player_id=P8&"));
        assertTrue(script.contains("GameZoonNative.reportPushBindResult"));
    }

    @Test
    public void probeResultsAreDecoded() throws Exception {
        MainActivity activity = start();
        ProbeResultCallback callback = new ProbeResultCallback(activity, "https://portal.test/");
        // A JSON null leaves the id unset, and a bare number is taken as its text.
        callback.onReceiveValue("null");
        assertNull(activity.playerId);
        callback.onReceiveValue("20240611");
        assertEquals("20240611", activity.playerId);
        // An escaped quote inside the string is decoded, and spaces inside the quotes are trimmed.
        callback.onReceiveValue("\"Q\\\"88");
        assertEquals("Q\"88", activity.playerId);
        callback.onReceiveValue("\" M7 \"");
        assertEquals("M7", activity.playerId);
    }
}
