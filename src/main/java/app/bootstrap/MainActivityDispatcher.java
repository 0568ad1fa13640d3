/*
 * Serves as one click listener for three kinds of button, with kind fixed by the constructor used.
 * Kind 0 dismisses a dialog and finishes the activity, 1 runs a QuickAction, and 2 dismisses a
 * bottom sheet and then invokes a callback. target and payload hold differently typed objects per
 * kind, and onClick casts them back according to that pairing.
 */
package app.bootstrap;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.syvaren.bd.MainActivity;

import java.util.Locale;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class MainActivityDispatcher implements View.OnClickListener {
    public final int kind;
    /**
     * Holds the dialog, QuickAction or bottom sheet depending on kind, while payload holds the
     * activity or the callback.
     */
    public final Object target;
    public final Object payload;

    public MainActivityDispatcher(Dialog dialog, MainActivity mainActivity) {
        this.kind = 0;
        this.target = dialog;
        this.payload = mainActivity;
    }

    public MainActivityDispatcher(MainActivity mainActivity, QuickAction quickAction) {
        this.kind = 1;
        this.payload = mainActivity;
        this.target = quickAction;
    }

    /**
     * Kind 2 holds no activity, only the sheet and a no-argument Function0.
     */
    public MainActivityDispatcher(BottomSheetDialog dialog, Function0 onConfirm) {
        this.kind = 2;
        this.target = dialog;
        this.payload = onConfirm;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                Dialog dialog = (Dialog) this.target;
                MainActivity mainActivity = (MainActivity) this.payload;
                // Dismisses before finishing, so the dialog is not left open as the activity
                // finishes.
                dialog.dismiss();
                mainActivity.finish();
                return;
            case 1:
                MainActivity mainActivity2 = (MainActivity) this.payload;
                QuickAction quickAction = (QuickAction) this.target;
                String url = quickAction.url;
                String keyword = StringsKt.trim(url).toString().toLowerCase(Locale.US);
                // The url is matched after trimming and US-locale lowercasing, so "Home" or "EXIT" also
                // act as keywords. Locale.US keeps the case mapping from changing with the device
                // language.
                switch (keyword) {
                    case "__exit__":
                    case "exit":
                        mainActivity2.finish();
                        return;
                    case "__home__":
                    case "home":
                        WebView webView = mainActivity2.webView;
                        if (webView != null) {
                            // Loads the configured home URL as is, without resolveAbsoluteUrl.
                            webView.loadUrl(mainActivity2.config.homeUrl);
                            return;
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("webView");
                            throw null;
                        }
                    default:
                        break;
                }
                // Keyword matching used the trimmed copy, but resolveAbsoluteUrl gets the original
                // url, spaces included.
                String resolvedUrl = mainActivity2.resolveAbsoluteUrl(url);
                // Branches on ordinal, so INTERNAL (0) loads in the app and EXTERNAL (1) opens
                // outside; reordering OpenMode would swap them.
                int ordinal = quickAction.openMode.ordinal();
                if (ordinal != 0) {
                    if (ordinal != 1) {
                        return;
                    }
                    mainActivity2.openExternal(resolvedUrl);
                    return;
                }
                // Internal actions fall back to an external open for non-http targets
                if (MainActivity.isHttpUrl(resolvedUrl)) {
                    mainActivity2.loadPage(resolvedUrl);
                    return;
                }
                mainActivity2.openExternal(resolvedUrl);
                return;
            default:
                BottomSheetDialog dialog2 = (BottomSheetDialog) this.target;
                Function0 callback = (Function0) this.payload;
                // The sheet is dismissed before the callback runs, so the callback sees it closed.
                dialog2.dismiss();
                callback.invoke();
                return;
        }
    }
}
