/*
 * Handles taps on MainActivity's notification banner and offline screen, with action choosing the
 * behaviour. Action 0 opens the notification target and hides the banner, and 1 retries the page
 * once the network is back. Action 2 only hides the banner, and any other value opens the target
 * only when its URL is non-blank.
 */
package app.bootstrap;

import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.syvaren.bd.MainActivity;
import com.syvaren.bd.R;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class MainActivityClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MainActivityClickListener(MainActivity mainActivity, int action) {
        this.action = action;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        switch (this.action) {
            case 0:
                // Unlike the default branch, this opens the target without checking its URL.
                mainActivity.openTarget(mainActivity.notificationTarget);
                mainActivity.hideInAppBanner();
                return;
            case 1:
                // While still offline, the overlay stays up and only a toast is shown.
                if (!mainActivity.hasNetworkConnection()) {
                    Toast.makeText(mainActivity, mainActivity.getString(R.string.offline_still_message), Toast.LENGTH_SHORT).show();
                    return;
                }
                // offlineOnStart is cleared before a target is sought, so it stays cleared even
                // when no target is found and nothing loads.
                mainActivity.offlineOnStart = false;
                mainActivity.hideOfflineOverlay();
                // Target order is lastGoodUrl as is, else the WebView's current URL if http, else
                // homeUrl if http, else nothing loads. For example, a null lastGoodUrl, a non-http
                // current URL and an http homeUrl load homeUrl.
                String target = mainActivity.lastGoodUrl;
                if (target == null) {
                    WebView webView = mainActivity.webView;
                    if (webView != null) {
                        String url = webView.getUrl();
                        if (url == null || !MainActivity.isHttpUrl(url)) {
                            url = null;
                        }
                        target = url;
                        if (target == null) {
                            String homeUrl = mainActivity.config.homeUrl;
                            if (!MainActivity.isHttpUrl(homeUrl)) {
                                homeUrl = null;
                            }
                            target = homeUrl;
                            if (target == null) {
                                return;
                            }
                        }
                    } else {
                        // An unset webView raises Kotlin's uninitialized-property exception
                        // instead of returning.
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                }
                WebView webView2 = mainActivity.webView;
                if (webView2 != null) {
                    webView2.loadUrl(target);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
            case 2:
                mainActivity.hideInAppBanner();
                return;
            default:
                String url = mainActivity.notificationTarget.url;
                // A null or blank URL only closes the banner and skips the notice action.
                if (url == null || StringsKt.isBlank(url)) {
                    mainActivity.hideInAppBanner();
                    return;
                }
                mainActivity.openTarget(mainActivity.notificationTarget);
                mainActivity.hideInAppBanner();
                return;
        }
    }
}
