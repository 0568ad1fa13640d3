/*
 * Runs one UI step on MainActivity as a Runnable, with action choosing the step. Cases 0, 1, 2 and
 * 5 hide a view (loading card, notification banner, loading overlay, splash) and put its alpha,
 * translation or scale back to rest values, so a later show starts from full opacity and unit
 * scale. Case 3 swaps the splash for the page-loading state, 4 hides the banner, 6 shows the
 * offline overlay, and any other value retries loading after an offline start. View access goes
 * through MainActivity fields and throws Kotlin's uninitialized-property exception when a field is
 * unset.
 */
package app.bootstrap;

import android.view.View;
import android.webkit.WebView;

import com.syvaren.bd.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class MainActivityUiTask implements Runnable {
    /**
     * Fixed per instance; 0 to 6 pick named steps, and every other value runs the offline retry in
     * the default branch.
     */
    public final int action;
    public final MainActivity activity;

    public MainActivityUiTask(MainActivity mainActivity, int action) {
        this.action = action;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (this.action) {
            case 0:
                View view = mainActivity.pageLoadingCard;
                if (view != null) {
                    // The card is hidden first, then its alpha and scale are reset to 1, undoing
                    // any fade or shrink while it is not visible.
                    view.setVisibility(View.GONE);
                    View view2 = mainActivity.pageLoadingCard;
                    if (view2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("pageLoadingCard");
                        throw null;
                    }
                    view2.setAlpha(1.0f);
                    View view3 = mainActivity.pageLoadingCard;
                    if (view3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("pageLoadingCard");
                        throw null;
                    }
                    view3.setScaleX(1.0f);
                    View view4 = mainActivity.pageLoadingCard;
                    if (view4 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("pageLoadingCard");
                        throw null;
                    }
                    view4.setScaleY(1.0f);
                    return;
                }
                // Reached only when pageLoadingCard is unset at the first read.
                Intrinsics.throwUninitializedPropertyAccessException("pageLoadingCard");
                throw null;
            case 1:
                View view8 = mainActivity.inAppNotificationBanner;
                if (view8 != null) {
                    view8.setVisibility(View.GONE);
                    View view9 = mainActivity.inAppNotificationBanner;
                    if (view9 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("inAppNotificationBanner");
                        throw null;
                    }
                    view9.setAlpha(1.0f);
                    View view10 = mainActivity.inAppNotificationBanner;
                    if (view10 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("inAppNotificationBanner");
                        throw null;
                    }
                    view10.setTranslationY(0.0f);
                    // The action view is hidden along with the banner, so it stays gone on the
                    // next banner unless made visible again.
                    View view11 = mainActivity.inAppNotificationAction;
                    if (view11 != null) {
                        view11.setVisibility(View.GONE);
                        return;
                    } else {
                        Intrinsics.throwUninitializedPropertyAccessException("inAppNotificationAction");
                        throw null;
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("inAppNotificationBanner");
                    throw null;
                }
            case 2:
                // Only alpha is reset for the overlay; this task sets no translation or scale on
                // it.
                View view12 = mainActivity.pageLoadingOverlay;
                if (view12 != null) {
                    view12.setVisibility(View.GONE);
                    View view13 = mainActivity.pageLoadingOverlay;
                    if (view13 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("pageLoadingOverlay");
                        throw null;
                    }
                    view13.setAlpha(1.0f);
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("pageLoadingOverlay");
                throw null;
            case 3:
                // Page loading is shown only if the splash was not already dismissed, and before
                // hideSplash, so the loading state is up as the splash goes.
                if (!mainActivity.splashDismissed) {
                    mainActivity.showPageLoading();
                }
                // hideSplash runs even when the splash was already dismissed.
                mainActivity.hideSplash();
                return;
            case 4:
                // Hides the banner through the same hideInAppBanner call the click listeners use.
                mainActivity.hideInAppBanner();
                return;
            case 5:
                View view14 = mainActivity.splashContainer;
                if (view14 != null) {
                    view14.setVisibility(View.GONE);
                    // The splash layer type is switched off right after hiding, before the
                    // container and core scene are reset to alpha 1, no translation and scale 1.
                    mainActivity.setSplashLayerType(false);
                    View view15 = mainActivity.splashContainer;
                    if (view15 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("splashContainer");
                        throw null;
                    }
                    view15.setAlpha(1.0f);
                    View view16 = mainActivity.splashCoreScene;
                    if (view16 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("splashCoreScene");
                        throw null;
                    }
                    view16.setAlpha(1.0f);
                    View view17 = mainActivity.splashCoreScene;
                    if (view17 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("splashCoreScene");
                        throw null;
                    }
                    view17.setTranslationY(0.0f);
                    View view18 = mainActivity.splashCoreScene;
                    if (view18 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("splashCoreScene");
                        throw null;
                    }
                    view18.setScaleX(1.0f);
                    View view19 = mainActivity.splashCoreScene;
                    if (view19 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("splashCoreScene");
                        throw null;
                    }
                    view19.setScaleY(1.0f);
                    return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("splashContainer");
                throw null;
            case 6:
                // offlineOnStart is set before the overlay appears, which is what lets the default
                // branch reload a page later.
                mainActivity.offlineOnStart = true;
                WebView webView = mainActivity.webView;
                if (webView != null) {
                    // Passes the current WebView URL, which may be null, to the overlay.
                    mainActivity.showOfflineOverlay(webView.getUrl());
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
            default:
                // Runs only while the offline overlay is visible; otherwise it does nothing.
                View view20 = mainActivity.offlineOverlay;
                if (view20 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("offlineOverlay");
                    throw null;
                } else if (view20.getVisibility() == View.VISIBLE) {
                    mainActivity.hideOfflineOverlay();
                    // Without offlineOnStart, the overlay is only hidden and no page is reloaded.
                    if (mainActivity.offlineOnStart) {
                        // Same target order as the retry tap: lastGoodUrl, else an http current
                        // URL, else an http homeUrl. With none of these, it returns and leaves
                        // offlineOnStart set.
                        String target = mainActivity.lastGoodUrl;
                        if (target == null) {
                            WebView webView2 = mainActivity.webView;
                            if (webView2 != null) {
                                String url = webView2.getUrl();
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
                                Intrinsics.throwUninitializedPropertyAccessException("webView");
                                throw null;
                            }
                        }
                        // Unlike the retry tap, offlineOnStart is cleared only once a target
                        // exists, and expectingLoad is raised before loadUrl starts the load.
                        mainActivity.offlineOnStart = false;
                        mainActivity.expectingLoad = true;
                        WebView webView3 = mainActivity.webView;
                        if (webView3 != null) {
                            webView3.loadUrl(target);
                            return;
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("webView");
                            throw null;
                        }
                    }
                    return;
                } else {
                    return;
                }
        }
    }
}
