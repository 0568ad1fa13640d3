/*
 * WebChromeClient that hands a page's permission requests to the activity on the UI thread and
 * clears the activity's pending permission state when a request is cancelled. It also hides the
 * loading indicator once progress reaches 96 and routes file chooser requests to the activity. It
 * shares state by writing fields on the activity directly, including the stored file callback.
 */
package app.bootstrap;

import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.syvaren.bd.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class MainWebChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public MainWebChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPermissionRequest(PermissionRequest request) {
        Intrinsics.checkNotNullParameter(request, "request");
        // Posted so that onPagePermissionRequest runs on the UI thread, whichever thread delivered
        // the request.
        activity.runOnUiThread(
                () -> activity.onPagePermissionRequest(request));
    }

    @Override
    public final void onPermissionRequestCanceled(PermissionRequest request) {
        // Clears the pending request and both pending permission arrays so a cancelled request leaves no
        // state.
        activity.pendingPermissionRequest = null;
        activity.pendingPermissionResources = new String[0];
        activity.pendingAndroidPermissions = new String[0];
    }

    @Override
    public final void onProgressChanged(WebView view, int newProgress) {
        // Every progress report at or above 96 calls hidePageLoading again, so that method is
        // reached several times per page load.
        if (newProgress >= 96) {
            activity.hidePageLoading();
        }

    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // Returning false tells WebView this client is not handling the chooser and will not
        // answer the callback.
        if (filePathCallback == null) {
            return false;
        } else {
            ValueCallback previousCallback = activity.filePathCallback;
            // An earlier callback still waiting is answered with null, that is, no files, before
            // the new one replaces it, so each callback gets exactly one answer.
            if (previousCallback != null) {
                previousCallback.onReceiveValue(null);
            }

            activity.filePathCallback = filePathCallback;
            // Without camera permission, the callback is kept and a permission request is
            // launched; returning true tells WebView the callback will be answered later.
            if (ContextCompat.checkSelfPermission(activity, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                activity.hasPageError = true;
                activity.notificationPermissionLauncher.launch("android.permission.CAMERA");
                return true;
            } else {
                return activity.launchFileChooser();
            }
        }
    }
}
