/*
 * Drives the main WebView's navigation and page lifecycle for MainActivity, reading and writing
 * that activity's fields directly. shouldOverrideUrlLoading decides, link by link, whether the
 * WebView loads a url or hands it to activity.openExternal. onPageFinished records the last http
 * page, redraws quick actions, and starts a player-id probe with delayed retries that the next
 * finished page cancels. shouldInterceptRequest watches outgoing requests for a player id until
 * one is set, passing any it finds back to the UI thread.
 */
package app.bootstrap;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvaren.bd.MainActivity;
import com.syvaren.bd.R;

import java.util.Locale;
import java.util.Map;

import kotlin.Unit;

public final class MainWebViewClient extends WebViewClient {
    /**
     * Shared by every callback; its config is read on each navigation, so a config swapped in
     * later takes effect on the next link.
     */
    public final MainActivity activity;

    public MainWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Social and messenger links always leave; then the config's force patterns (force-inside beating
     * force-external) win over hosts; trusted, allowed and recently loaded hosts stay inside; anything
     * else is left to the config's isExternalUrl. Returning false lets the WebView load it.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        String host = request.getUrl().getHost();
        for (String pattern : BootstrapConfig.externalSchemePatterns) {
            // String.matches needs the whole url to fit. None of these match a "mailto:" link, so
            // it goes on to the config checks below.
            if (url.matches(pattern)) {
                activity.openExternal(url);
                return true;
            }
        }
        if (!BootstrapConfig.matchesAny(activity.config.forceInsidePatterns, url)
                && BootstrapConfig.matchesAny(activity.config.forceExternalPatterns, url)) {
            activity.openExternal(url);
            return true;
        }
        // The host is lowercased before the exact lookup, while allowedUrlPatterns are matched
        // against the url as written.
        boolean inside = host != null && BootstrapConfig.trustedHosts.contains(host.toLowerCase(Locale.ROOT));
        for (String pattern : BootstrapConfig.allowedUrlPatterns) {
            // Every pattern is tried, though a single full match is enough.
            inside = inside || url.matches(pattern);
        }
        // Only a url that none of these keeps inside, and that isExternalUrl sends out, reaches
        // openExternal below.
        if (inside || activity.isKnownHost(url) || !activity.config.isExternalUrl(url)) {
            return false;
        }
        activity.openExternal(url);
        return true;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        activity.showPageLoading();
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        activity.hidePageLoading();
        // Clears the pull-to-refresh spinner; a finished page load is the only place this client
        // does so.
        activity.swipeRefresh.setRefreshing(false);
        if (MainActivity.isHttpUrl(url)) {
            activity.lastGoodUrl = url;
        }
        activity.renderQuickActions(url);
        // A new page drops the retries scheduled for the last one.
        activity.cancelPendingCallbacks();
        // The probe runs only while no player id is held and shouldProbePlayerId accepts the page.
        // It runs once now and again after each delay in retryDelaysMs.
        if ((activity.playerId == null || activity.playerId.isBlank()) && MainActivity.shouldProbePlayerId(url)) {
            activity.probePlayerId(url);
            for (long delayMs : activity.retryDelaysMs) {
                PlayerIdProbeTask retry = new PlayerIdProbeTask(activity, delayMs);
                // Each retry is kept in pendingCallbacks so that cancelPendingCallbacks, called
                // when the next page finishes, can drop it.
                activity.pendingCallbacks.add(retry);
                activity.handler.postDelayed(retry, delayMs);
            }
        }
        // After the migrate login, offer to remove the old app while it is still installed.
        if (url.equals(activity.oldAppMigrationUrl) && activity.isOldAppInstalled()) {
            LegacyAppLauncher uninstall = new LegacyAppLauncher(activity, LegacyAppLauncher.UNINSTALL_OLD_APP);
            activity.showActionSheet("\uD83D\uDCE6", activity.getString(R.string.old_app_sheet_title),
                    activity.getString(R.string.old_app_sheet_message), activity.getString(R.string.old_app_sheet_action),
                    () -> {
                        uninstall.invoke();
                        return Unit.INSTANCE;
                    }, activity.getString(R.string.old_app_sheet_dismiss));
        }
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Errors from images, scripts and other subresources are ignored; only a failed top-level
        // load shows the offline overlay for that url.
        if (request.isForMainFrame()) {
            activity.showOfflineOverlay(request.getUrl().toString());
        }
    }

    /**
     * Runs off the UI thread and never intercepts: while no player id is known it only looks for one in
     * the request's URL, then in its header values.
     */
    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Read on a WebView worker thread; once a non-blank id is set, every later request returns
        // at once.
        String known = activity.playerId;
        if (known != null && !known.isBlank()) {
            return null;
        }
        String url = request.getUrl().toString();
        if (MainActivity.containsPlayerIdKey(url)) {
            String found = MainActivity.extractPlayerIdFromUrl(url);
            if (found != null) {
                // The found id is handed to the UI thread rather than applied in this callback.
                activity.runOnUiThread(new MainActivityTask(activity, found, 2));
                return null;
            }
        }
        Map<String, String> headers = request.getRequestHeaders();
        if (headers != null) {
            for (String value : headers.values()) {
                // Header values are parsed as query strings, and the first header that yields a
                // candidate wins.
                String candidate = value != null && MainActivity.containsPlayerIdKey(value) ? MainActivity.extractPlayerIdFromQuery(value) : null;
                if (candidate != null) {
                    activity.runOnUiThread(new MainActivityTask(activity, candidate, 3));
                    return null;
                }
            }
        }
        return null;
    }
}
