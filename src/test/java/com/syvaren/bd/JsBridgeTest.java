/*
 * Tests the JavaScript interface that MainActivity registers on its WebView under the name
 * GameZoonNative. Each test calls one bridge method directly from Java, as page script would, and
 * then checks the effect on the device. The four cases are: copying to the clipboard with a toast,
 * setting and reading back the player id, sharing trimmed text through a chooser, and a failure
 * toast when no app can open a URL.
 */
package com.syvaren.bd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import app.bootstrap.JsBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The object the page reaches as window.GameZoonNative, called as the page would call it. */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    private MainActivity activity;
    private JsBridge bridge;

    @Before
    public void start() {
        activity = TestApp.launchAt("http://127.0.0.1:1/index.php").get();
        // The bridge is fetched from the Robolectric WebView shadow by the exact name the page
        // uses, so renaming the interface breaks every test here at setup.
        bridge = (JsBridge) shadowOf(activity.webView).getJavascriptInterface("GameZoonNative");
    }

    @Test
    public void copyPutsTheTextOnTheClipboard() {
        bridge.copyText("PROMO-2024");
        // Results are checked only after TestApp.idle, so the tests do not assume the bridge acts
        // inline on the calling thread.
        TestApp.idle(10);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("PROMO-2024", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playerIdIsSetAndReadBack() {
        bridge.setPlayerId("J500");
        TestApp.idle(10);
        assertEquals("J500", activity.playerId);
        // The source tag records which path set the id; PlayerIdTest expects "probe" and
        // "server_bind" for the other paths.
        assertEquals("js_bridge", activity.getPlayerIdSource());
        assertEquals("J500", bridge.getPlayerId());
    }

    @Test
    public void shareStartsAChooserWithTheTrimmedText() {
        bridge.shareText("  Join me in Ludo!  ");
        TestApp.idle(10);
        Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent in EXTRA_INTENT, so the text check has to
        // unwrap it first; spaces on both ends are expected to be gone.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Join me in Ludo!", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void urlNoAppCanOpenShowsTheFailure() {
        // With checkActivities(true), Robolectric throws ActivityNotFoundException when no
        // activity resolves an intent, and nothing resolves this custom scheme. openExternal must
        // therefore catch that failure and show the toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        bridge.openExternal("portalgame://lobby/7");
        TestApp.idle(10);
        assertEquals(activity.getString(R.string.external_open_failed), ShadowToast.getTextOfLatestToast());
    }
}
