/*
 * Robolectric tests of the WebView chrome client's file chooser and its handling of page
 * permission requests. A fake camera activity is registered so an image capture intent resolves.
 * Each test either grants Android permissions up front or answers the app's runtime request
 * through answerPermissionRequest. Results come back either through the chooser callback, recorded
 * in answers, or through a PageRequest that records grant and deny.
 */
package com.syvaren.bd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The chrome client called as the WebView calls it; Android's answers given through Robolectric's activity results. */
@RunWith(RobolectricTestRunner.class)
public class FileUploadTest {
    private MainActivity activity;
    private WebChromeClient chrome;
    /**
     * Each value the chooser callback receives, in order; a null entry is a cancelled pick.
     */
    private final List<Uri[]> answers = new ArrayList<>();

    @Before
    public void start() {
        // Nothing listens on port 1, so no page loads; these tests call the chrome client
        // directly.
        activity = TestApp.launchAt("http://127.0.0.1:1/index.php").get();
        chrome = shadowOf(activity.webView).getWebChromeClient();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        // Makes ACTION_IMAGE_CAPTURE resolve in the shadow package manager, as an installed camera
        // app would.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    private void grant(String... permissions) {
        // Grants at the application level, which checkSelfPermission on the activity then reports.
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    /** Android's answer to the app's last permission request: each asked permission granted if it is now held. */
    private void answerPermissionRequest() {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        // Robolectric does not answer a runtime request by itself, so the results are built from
        // what is held at this moment: held permissions give PERMISSION_GRANTED and the rest
        // PERMISSION_DENIED.
        for (int i = 0; i < results.length; i++) {
            results[i] = activity.checkSelfPermission(asked.requestedPermissions[i]);
        }
        // Delivered with the request code the app used, so the app can match it to its own
        // request.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    @Test
    public void chooserOffersTheCameraWhenItsPermissionIsHeld() {
        grant(Manifest.permission.CAMERA);
        // answers::add serves as the ValueCallback and the params are null; returning true means
        // the client keeps the callback and will answer it.
        assertTrue(chrome.onShowFileChooser(activity.webView, answers::add, null));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Parcelable[] extra = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // With the camera permission held, the capture intent is offered as the first initial
        // intent, with an output uri set.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) extra[0]).getAction());
        assertTrue(((Intent) extra[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT) != null);

        Intent picked = new Intent();
        // Two picks arrive as ClipData items, and both uris must reach the callback in one array,
        // in order.
        picked.setClipData(new ClipData("picked", new String[] {"image/*"}, new ClipData.Item(Uri.parse("content://media/1"))));
        picked.getClipData().addItem(new ClipData.Item(Uri.parse("content://media/2")));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[] {Uri.parse("content://media/1"), Uri.parse("content://media/2")}, answers.get(0));
    }

    @Test
    public void withoutTheCameraItAsksFirstThenOpensTheChooserAndACancelGivesNull() {
        assertTrue(chrome.onShowFileChooser(activity.webView, answers::add, null));
        // Robolectric records a runtime permission request as a started activity with this action,
        // so it is consumed here before the chooser.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Nothing was granted, so the camera is answered as denied and the chooser then opens
        // without the capture option.
        answerPermissionRequest();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
        // A cancelled chooser still answers the page once, with null.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }

    /** A page's request, recording what the app answers it. */
    private static final class PageRequest extends PermissionRequest {
        final String[] resources;
        String[] granted;
        boolean denied;

        PageRequest(String... resources) {
            this.resources = resources;
        }

        /**
         * Fixed origin; the tests only check what is granted or denied.
         */
        @Override public Uri getOrigin() { return Uri.parse("http://127.0.0.1:1/"); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Test
    public void pageCameraRequestIsGrantedAtOnceWhenHeld() {
        grant(Manifest.permission.CAMERA);
        PageRequest request = new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(request);
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}, request.granted);
        // A held permission is granted at once, with no runtime request.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void refusedCameraDeniesThePageAndSaysSo() {
        PageRequest request = new PageRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(request);
        // With the camera not held, the page request waits on an Android request for CAMERA.
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answerPermissionRequest();
        assertTrue(request.denied);
        assertNull(request.granted);
        assertEquals(activity.getString(R.string.permission_denied_message), ShadowToast.getTextOfLatestToast());
        // The pending page request is cleared once it has been answered.
        assertNull(activity.pendingPermissionRequest);
    }

    @Test
    public void onlyTheResourcesWhosePermissionWasGrantedReachThePage() {
        PageRequest request = new PageRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(request);
        // Audio and video each need their own Android permission, so both are asked for together.
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        grant(Manifest.permission.RECORD_AUDIO);
        // Only RECORD_AUDIO is held when the answer arrives, so the page gets audio capture alone
        // and the camera stays denied.
        answerPermissionRequest();
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}, request.granted);
        assertEquals(PackageManager.PERMISSION_DENIED, activity.checkSelfPermission(Manifest.permission.CAMERA));
    }
}
