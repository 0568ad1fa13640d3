/*
 * Tests the migration from an older installed package. A migrate deep link with an acceptable
 * token opens migrate_login.php on the home host, and an unacceptable token falls back to the
 * normal home URL. When the login page finishes loading with the old package still installed, a
 * bottom sheet offers to uninstall it. Once the package is gone, a resume records that in prefs
 * and shows a toast a single time. launch() marks the network online and caches HOME before
 * building the activity, so every start has a home to load.
 */
package com.syvaren.bd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MigrationTest {
    private static final String HOME = "http://127.0.0.1:1/index.php";
    /**
     * This token is 36 characters long and accepted; the 9-character "short1234" used below is
     * ignored.
     */
    private static final String TOKEN = "a1B2c3D4e5F6a1B2c3D4e5F6a1B2c3D4e5F6";
    private static final String OLD_APP = "com.swiftbit.eliteplaybd3";

    private static Intent migrateLink(String token) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("eliteplaybd://migrate?token=" + token));
    }

    private static ActivityController<MainActivity> launch(Intent intent) {
        TestApp.setOnline(true);
        TestApp.cacheHome(HOME);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /**
     * Registers the old package with the shadow package manager so the activity sees it as
     * installed until deletePackage removes it.
     */
    private static void installOldApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = OLD_APP;
        shadowOf(TestApp.app().getPackageManager()).installPackage(info);
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string; contentEquals
     * compares any CharSequence, so styled text still matches. It returns null when nothing
     * matches, and the caller clicks the result directly, so a missing label fails the test with a
     * NullPointerException.
     */
    private static TextView withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void migrateLinkOpensTheLoginOnTheHomeHostAndABadTokenIsIgnored() {
        String login = "http://127.0.0.1:1/migrate_login.php?token=" + TOKEN;
        assertEquals(login, launch(migrateLink(TOKEN)).get().webView.getUrl());
        // A rejected token leaves the start on the home page with its src query added, not on the
        // login page.
        assertEquals(HOME + "?src=entolas_online", launch(migrateLink("short1234")).get().webView.getUrl());

        ActivityController<MainActivity> running = launch(new Intent(Intent.ACTION_MAIN));
        // A link delivered to an activity that is already running must behave like a cold start.
        // It also stores the login URL in oldAppMigrationUrl, which the next test uses to
        // recognise the login page.
        running.newIntent(migrateLink(TOKEN));
        assertEquals(login, running.get().webView.getUrl());
        assertEquals(login, running.get().oldAppMigrationUrl);
    }

    @Test
    public void loginPageOffersToUninstallTheOldApp() {
        installOldApp();
        MainActivity activity = launch(migrateLink(TOKEN)).get();
        // Calls onPageFinished directly, as the WebView would once the login page loads. The sheet
        // is only looked for after idling, because it may appear later.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, activity.oldAppMigrationUrl);
        TestApp.idle(100);

        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // The sheet must open fully expanded rather than peeking.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED,
                BottomSheetBehavior.from(sheet.findViewById(R.id.design_bottom_sheet)).getState());
        View content = sheet.findViewById(R.id.design_bottom_sheet);
        withText(content, activity.getString(R.string.old_app_sheet_action)).performClick();
        assertFalse(sheet.isShowing());
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        // ACTION_DELETE with a "package:" data URI is the platform's request to uninstall that
        // package.
        assertEquals("package:" + OLD_APP, uninstall.getDataString());
    }

    @Test
    public void onceTheOldAppIsGoneTheMoveIsRecordedAndToldOnce() {
        installOldApp();
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        // While the old package is installed, starting the app must not record the migration as
        // done.
        assertFalse(controller.get().getPrefs().getBoolean("old_app_migration_done", false));

        shadowOf(TestApp.app().getPackageManager()).deletePackage(OLD_APP);
        // The check runs again on resume, so a pause and resume after deletion is what sets the
        // flag and shows the toast.
        controller.pause().resume();
        assertTrue(controller.get().getPrefs().getBoolean("old_app_migration_done", false));
        String removed = controller.get().getString(R.string.old_app_removed);
        assertTrue(ShadowToast.showedToast(removed));
        // Toasts are cleared so the next check sees only what the second resume shows; by then the
        // flag is already recorded.
        ShadowToast.reset();
        controller.pause().resume();
        assertFalse(ShadowToast.showedToast(removed));
    }
}
