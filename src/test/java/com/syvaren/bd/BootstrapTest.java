/*
 * Robolectric tests of how MainActivity picks up its home url and config. A first start fetches
 * the document from a local portal server and caches its home. A failed fetch leaves a blank page
 * with the offline screen. A resume re-reads the config and reloads the home. The last test checks
 * BootstrapConfig.matchesPath on its own.
 */
package com.syvaren.bd;

import static com.syvaren.bd.TestApp.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import app.bootstrap.BootstrapConfig;
import app.bootstrap.OpenMode;
import app.bootstrap.QuickAction;
import java.util.List;
import kotlin.text.Regex;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class BootstrapTest {
    /**
     * Nothing is expected to listen on port 1 of the loopback address, so any fetch from this url
     * fails and the app must fall back.
     */
    private static final String CLOSED = "http://127.0.0.1:1/index.php";
    private final PortalStub portal;

    public BootstrapTest() throws Exception {
        // Port 0 lets the stub take any free port. JUnit builds a new instance for each test, so
        // every test gets its own server, stopped after it.
        portal = PortalStub.start(0);
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    /** A first start: nothing cached, the built-in home (here the stand-in's) in force. */
    private MainActivity firstStart(String builtInHome) {
        TestApp.setOnline(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // Set on the unstarted activity so that setup, which runs onCreate, starts from this
        // config.
        controller.get().config = BootstrapConfig.fromHomeUrl(builtInHome);
        return controller.setup().get();
    }

    private static String cachedHome() {
        // Reads the preference file and key the tests expect to hold the cached home; null means
        // nothing was cached.
        return TestApp.app().getSharedPreferences("main_prefs", Context.MODE_PRIVATE).getString("cached_home_url", null);
    }

    @Test
    public void firstStartLoadsAndCachesTheDocumentsHome() throws Exception {
        String home = portal.baseUrl() + "/index.php";
        // The built-in home points at start.php, but the test expects the fetched document to move
        // the WebView to index.php.
        MainActivity activity = firstStart(portal.baseUrl() + "/start.php");

        idleUntil(() -> home.equals(activity.webView.getUrl()));
        assertEquals(home, activity.config.homeUrl);
        assertEquals(portal.baseUrl() + "/push_bind.php", activity.config.pushBindUrl);
        assertEquals(home, cachedHome());
        // raw keeps the fetched JSON text, so a key from the document shows the config was read
        // rather than built by fromHomeUrl.
        assertTrue(activity.config.raw.contains("\"quick_actions\""));
    }

    @Test
    public void failedFirstFetchEndsOnABlankPageWithTheOfflineScreen() throws Exception {
        MainActivity activity = firstStart(CLOSED);

        idleUntil(() -> "about:blank".equals(activity.webView.getUrl()));
        assertEquals(View.VISIBLE, activity.offlineOverlay.getVisibility());
        // A failed first fetch must leave no home cached.
        assertEquals(null, cachedHome());
    }

    @Test
    public void failedRefreshKeepsTheCachedHome() throws Exception {
        ActivityController<MainActivity> controller = TestApp.launchAt(CLOSED);
        MainActivity activity = controller.get();
        idleUntil(() -> activity.splashDismissed);
        // Overwrites the config in memory, so only the refresh on resume, falling back to the
        // cached home, can bring CLOSED back.
        activity.config = BootstrapConfig.fromHomeUrl("http://127.0.0.1:2/elsewhere.php");

        controller.pause().resume();
        idleUntil(() -> CLOSED.equals(activity.config.homeUrl));
        // The page loaded is the cached home with a query parameter added.
        assertEquals(CLOSED + "?src=entolas_online", activity.webView.getUrl());
    }

    @Test
    public void resumeLoadsAHomeOnANewHost() throws Exception {
        String oldHome = portal.baseUrl().replace("127.0.0.1", "localhost") + "/index.php";
        ActivityController<MainActivity> controller = TestApp.launchAt(oldHome);
        MainActivity activity = controller.get();
        idleUntil(() -> activity.splashDismissed && activity.config.homeUrl.startsWith(portal.baseUrl()));
        // Puts the WebView back on the old host, so the resume must notice the changed home and
        // load it.
        activity.loadPage(oldHome);

        controller.pause().resume();
        idleUntil(() -> (portal.baseUrl() + "/index.php").equals(activity.webView.getUrl()));
    }

    @Test
    public void documentQuickActionsKeepTheirModeAndPatterns() throws Exception {
        MainActivity activity = TestApp.launchAt(portal.baseUrl() + "/index.php").get();
        idleUntil(() -> activity.config.quickActions.size() == 3);

        // Index 2 is the third action in list order, which the test expects to be support with
        // order 3.
        QuickAction support = activity.config.quickActions.get(2);
        assertEquals("support", support.actionId);
        assertEquals(OpenMode.EXTERNAL, support.openMode);
        assertEquals(3, support.order);
        assertEquals(1, support.visibleOnPatterns.size());
        assertEquals(OpenMode.INTERNAL, activity.config.quickActions.get(1).openMode);
        assertTrue(activity.config.allowedHosts.contains("localhost"));
    }

    @Test
    public void matchesPathLooksAtThePath() {
        List<Regex> patterns = List.of(new Regex("^/games"));
        assertTrue(BootstrapConfig.matchesPath(patterns, "https://portal.test/games/ludo?x=1"));
        // The /games in the query string is not part of the path, so the anchored pattern fails.
        assertFalse(BootstrapConfig.matchesPath(patterns, "https://portal.test/profile?next=/games"));
    }
}
