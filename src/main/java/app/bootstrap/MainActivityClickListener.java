package app.bootstrap;

import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.syvaren.bd.MainActivity;
import com.syvaren.bd.R;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Click handler for activity buttons. Case 0 acts on the pending notice, 1 retries after being
 * offline, 2 dismisses the banner, and any other value acts only if the notice has a URL.
 */
public final class MainActivityClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public MainActivityClickListener(MainActivity mainActivity, int i) {
        this.action = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        switch (this.action) {
            case 0:
                mainActivity.openTarget(mainActivity.notificationTarget);
                mainActivity.hideInAppBanner();
                return;
            case 1:
                // Without a network, this shows a toast and leaves the overlay up.
                if (!mainActivity.hasNetworkConnection()) {
                    Toast.makeText(mainActivity, mainActivity.getString(R.string.offline_still_message), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Unlike the automatic retry, this always reloads and clears the offline-at-start
                // flag whether or not it was set.
                mainActivity.offlineOnStart = false;
                mainActivity.hideOfflineOverlay();
                // Same fallback order as the automatic retry. With no usable URL, the overlay is
                // still hidden but nothing loads.
                String str = mainActivity.lastGoodUrl;
                if (str == null) {
                    WebView webView = mainActivity.webView;
                    if (webView != null) {
                        String url = webView.getUrl();
                        if (url == null || !MainActivity.isHttpUrl(url)) {
                            url = null;
                        }
                        str = url;
                        if (str == null) {
                            String str2 = mainActivity.config.homeUrl;
                            if (!MainActivity.isHttpUrl(str2)) {
                                str2 = null;
                            }
                            str = str2;
                            if (str == null) {
                                return;
                            }
                        }
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                }
                WebView webView2 = mainActivity.webView;
                if (webView2 != null) {
                    webView2.loadUrl(str);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
            case 2:
                mainActivity.hideInAppBanner();
                return;
            default:
                String str3 = mainActivity.notificationTarget.url;
                // A null or t0-rejected URL only closes the banner and skips the notice action.
                if (str3 == null || StringsKt.isBlank(str3)) {
                    mainActivity.hideInAppBanner();
                    return;
                }
                mainActivity.openTarget(mainActivity.notificationTarget);
                mainActivity.hideInAppBanner();
                return;
        }
    }
}
