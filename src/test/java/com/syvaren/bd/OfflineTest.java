/*
 * Tests how MainActivity behaves without a network and across restarts. startOffline caches the
 * home URL and marks the device offline before building the activity, so the start takes the
 * offline path. The tests cover the offline overlay and its reload when the network returns, the
 * retry button's choice of page, pull-to-refresh, the back button's exit dialog, and restoring
 * WebView history from saved state.
 */
package com.syvaren.bd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    private static final String HOME = "http://127.0.0.1:1/index.php";

    private MainActivity startOffline() {
        TestApp.cacheHome(HOME);
        TestApp.setOnline(false);
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    @Test
    public void startOfflineShowsTheOverlayAndReloadsWhenTheNetworkReturns() {
        MainActivity activity = startOffline();
        // offlineOnStart marks that the activity began without a network, as opposed to losing it
        // later.
        assertTrue(activity.offlineOnStart);
        assertEquals(View.VISIBLE, activity.offlineOverlay.getVisibility());
        assertEquals(View.GONE, activity.webView.getVisibility());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.offline_popup_message)));

        // Set directly so the reconnect can be seen loading this page rather than the home.
        activity.lastGoodUrl = "http://127.0.0.1:1/lobby.php";
        TestApp.setOnline(true);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Calls every registered network callback as the system would on reconnect. The activity
        // is expected to reload and swap the overlay back for the WebView.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
        assertEquals("http://127.0.0.1:1/lobby.php", activity.webView.getUrl());
        assertEquals(View.GONE, activity.offlineOverlay.getVisibility());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
    }

    @Test
    public void retryNeedsANetworkThenLoadsTheLastGoodPageOrTheHome() {
        MainActivity activity = startOffline();
        // about:blank marks the WebView, so a retry that wrongly loads something while offline
        // would change the URL.
        activity.webView.loadUrl("about:blank");
        activity.offlineRetryButton.performClick();
        assertEquals(View.VISIBLE, activity.offlineOverlay.getVisibility());
        assertEquals("about:blank", activity.webView.getUrl());

        TestApp.setOnline(true);
        // With no last good page, a retry loads the home URL.
        activity.lastGoodUrl = null;
        activity.offlineRetryButton.performClick();
        assertEquals(HOME, activity.webView.getUrl());
        assertEquals(View.GONE, activity.offlineOverlay.getVisibility());

        // A URL passed to showOfflineOverlay becomes the retry target.
        activity.showOfflineOverlay("http://127.0.0.1:1/table/9");
        activity.offlineRetryButton.performClick();
        assertEquals("http://127.0.0.1:1/table/9", activity.webView.getUrl());
    }

    @Test
    public void pullToRefreshFollowsTheConfigAndTheNetwork() {
        MainActivity activity = startOffline();
        // Pull-to-refresh stays enabled while offline under the default test config.
        assertTrue(activity.swipeRefresh.isEnabled());
        activity.hideOfflineOverlay();
        activity.swipeRefresh.setRefreshing(true);
        // A refresh requested with no network must stop the spinner and bring the overlay back
        // instead of reloading.
        activity.onRefreshRequested();
        assertFalse(activity.swipeRefresh.isRefreshing());
        assertEquals(View.VISIBLE, activity.offlineOverlay.getVisibility());

        // A config built with false as its third argument turns pull-to-refresh off, but only once
        // updateSwipeEnabled applies it.
        activity.config = TestApp.configWith(HOME, java.util.List.of(), false);
        activity.updateSwipeEnabled();
        assertFalse(activity.swipeRefresh.isEnabled());
    }

    @Test
    public void backGoesBackThenAsksBeforeExiting() {
        MainActivity activity = TestApp.launchAt(HOME).get();
        // Two history entries let the first back press step back in the WebView without any
        // dialog.
        shadowOf(activity.webView).pushEntryToHistory(HOME);
        shadowOf(activity.webView).pushEntryToHistory("http://127.0.0.1:1/lobby.php");
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(HOME, activity.webView.getUrl());
        assertNull(ShadowDialog.getLatestDialog());

        // At the first entry a back press opens the exit dialog. "Stay" closes it and keeps the
        // activity running; "quit" on the next dialog finishes it.
        activity.getOnBackPressedDispatcher().onBackPressed();
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.exitStayButton).getRootView();
        ((TextView) dialog.findViewById(R.id.exitStayButton)).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());

        activity.getOnBackPressedDispatcher().onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.exitQuitButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void restartRestoresTheWebViewInsteadOfLoadingTheHome() {
        ActivityController<MainActivity> first = TestApp.launchAt(HOME);
        shadowOf(first.get().webView).pushEntryToHistory("http://127.0.0.1:1/table/4");
        Bundle saved = new Bundle();
        // The state is saved and the activity fully destroyed, so the next activity gets only the
        // bundle.
        first.saveInstanceState(saved).pause().stop().destroy();

        // Building with the saved bundle must restore the WebView at its last entry instead of
        // loading HOME.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup(saved).get();
        assertEquals("http://127.0.0.1:1/table/4", again.webView.getUrl());
    }
}
