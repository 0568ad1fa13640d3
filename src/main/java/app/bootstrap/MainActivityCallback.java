/*
 * Delivers activity results back into MainActivity, with caseIndex choosing how the result object
 * is read. Case 2 treats it as an ActivityResult from a file chooser and answers the WebView's
 * pending file callback. Case 3 treats it as a map of runtime-permission grants and settles the
 * pending web permission request. Any other index clears the page-error flag and resumes if the
 * flag was set. Each branch consumes pending state that MainActivity stored before launching, then
 * resets it, so that state must be filled before the launch.
 */
package app.bootstrap;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.content.ContextCompat;

import com.syvaren.bd.MainActivity;
import com.syvaren.bd.R;

import java.util.ArrayList;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class MainActivityCallback<O> implements ActivityResultCallback<O> {
    /**
     * Fixed per instance; it also fixes what type O must be, since each branch casts the result
     * and a mismatch throws ClassCastException.
     */
    public final int caseIndex;
    public final MainActivity activity;

    public MainActivityCallback(MainActivity mainActivity, int caseIndex) {
        this.caseIndex = caseIndex;
        this.activity = mainActivity;
    }

    @Override
    public final void onActivityResult(O obj) {
        MainActivity mainActivity = this.activity;
        switch (this.caseIndex) {
            case 2:
                ActivityResult result = (ActivityResult) obj;
                Intrinsics.checkNotNullParameter(result, "result");
                ValueCallback valueCallback = mainActivity.filePathCallback;
                // With no pending file callback there is nothing to answer, so only the stale
                // camera URI is dropped.
                if (valueCallback == null) {
                    mainActivity.cameraImageUri = null;
                } else {
                    ArrayList uris = new ArrayList();
                    // Only RESULT_OK gathers URIs. Multi-select ClipData comes before the
                    // single data URI.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent intent = result.getData();
                        ClipData clipData = null;
                        if (intent != null) {
                            clipData = intent.getClipData();
                        }
                        // Example: a multi-select return of three items with one null URI adds two
                        // URIs, and the single getData URI is not consulted.
                        if (clipData != null) {
                            int itemCount = clipData.getItemCount();
                            for (int i3 = 0; i3 < itemCount; i3++) {
                                ClipData.Item itemAt = clipData.getItemAt(i3);
                                if (itemAt != null) {
                                    Uri uri = itemAt.getUri();
                                    if (uri != null) {
                                        uris.add(uri);
                                    }
                                }
                            }
                        } else if (intent != null) {
                            Uri data = intent.getData();
                            if (data != null) {
                                uris.add(data);
                            }
                        }
                        // Fall back to the photo the camera wrote when no picked item came back
                        if (uris.isEmpty()) {
                            Uri cameraImageUri = mainActivity.cameraImageUri;
                            if (cameraImageUri != null) {
                                uris.add(cameraImageUri);
                            }
                        }
                    }
                    // An empty list becomes null, so a cancelled or empty pick reaches the web
                    // page as null rather than as an empty array.
                    if (uris.isEmpty()) {
                        uris = null;
                    }
                    valueCallback.onReceiveValue(uris != null ? (Uri[]) uris.toArray(new Uri[0]) : null);
                    // Both pending fields are cleared after the answer, so a later result with no
                    // new request takes the null-callback path above.
                    mainActivity.filePathCallback = null;
                    mainActivity.cameraImageUri = null;
                }
                return;
            case 3:
                Map map = (Map) obj;
                Intrinsics.checkNotNullParameter(map, "grantResults");
                String[] permissions = mainActivity.pendingAndroidPermissions;
                ArrayList deniedPermissions = new ArrayList();
                // A permission counts as denied when its map entry is missing or not TRUE; for
                // pending [CAMERA, RECORD_AUDIO] and a map {CAMERA=true}, deniedPermissions is
                // [RECORD_AUDIO].
                for (String permission : permissions) {
                    if (!Intrinsics.areEqual(map.get(permission), Boolean.TRUE)) {
                        deniedPermissions.add(permission);
                    }
                }
                String[] resources = mainActivity.pendingPermissionResources;
                ArrayList grantedResources = new ArrayList();
                // Audio and video capture pass only if the matching runtime permission is now held.
                // Other resources pass as they are.
                for (String resource : resources) {
                    boolean granted = false;
                    if (Intrinsics.areEqual(resource, "android.webkit.resource.AUDIO_CAPTURE")) {
                        if (ContextCompat.checkSelfPermission(mainActivity, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                            granted = true;
                        }
                    } else if (Intrinsics.areEqual(resource, "android.webkit.resource.VIDEO_CAPTURE")) {
                        if (ContextCompat.checkSelfPermission(mainActivity, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                            granted = true;
                        }
                    } else {
                        granted = true;
                    }
                    if (granted) {
                        grantedResources.add(resource);
                    }
                }
                // An empty list denies the whole web request; otherwise only the passing subset is
                // granted, e.g. [AUDIO_CAPTURE, VIDEO_CAPTURE] with only CAMERA held grants
                // [VIDEO_CAPTURE].
                String[] grantable = (String[]) grantedResources.toArray(new String[0]);
                if (grantable.length == 0) {
                    PermissionRequest permissionRequest = mainActivity.pendingPermissionRequest;
                    if (permissionRequest != null) {
                        permissionRequest.deny();
                    }
                } else {
                    PermissionRequest permissionRequest2 = mainActivity.pendingPermissionRequest;
                    if (permissionRequest2 != null) {
                        permissionRequest2.grant(grantable);
                    }
                }
                // The toast depends only on the Android permission map, so it shows even when part
                // of the web request was granted.
                if (!deniedPermissions.isEmpty()) {
                    Toast.makeText(mainActivity, mainActivity.getString(R.string.permission_denied_message), Toast.LENGTH_SHORT).show();
                }
                // Reset to empty arrays rather than null, since the loops above iterate both
                // arrays on the next result.
                mainActivity.pendingPermissionRequest = null;
                mainActivity.pendingPermissionResources = new String[0];
                mainActivity.pendingAndroidPermissions = new String[0];
                return;
            default:
                // The flag is read and cleared before resuming, so resumeAfterPermissionResult
                // runs once per time the flag was set.
                boolean hadPageError = mainActivity.hasPageError;
                mainActivity.hasPageError = false;
                if (hadPageError) {
                    mainActivity.resumeAfterPermissionResult();
                    return;
                }
                return;
        }
    }
}
