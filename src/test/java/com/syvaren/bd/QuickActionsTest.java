/*
 * Tests the quick action chips that renderQuickActions builds from the config for the current
 * page. chipFor installs a config holding the given actions, renders for a page URL and returns
 * the first chip. The tests check which chips show on which pages, their order, text and tint, and
 * what a tap does. A tap loads internal targets in the WebView, opens external ones in another
 * app, loads the home for the "home" keyword and finishes the activity for "__EXIT__".
 */
package com.syvaren.bd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import app.bootstrap.OpenMode;
import app.bootstrap.QuickAction;
import java.util.List;
import kotlin.text.Regex;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuickActionsTest {
    private static final String HOME = "http://127.0.0.1:1/index.php";
    /**
     * GAMES has no page patterns and shows on every page tested. CHAT's only pattern matches the
     * path /index.php.
     */
    private static final QuickAction GAMES = new QuickAction("games", "Games", "games.php?tab=new", OpenMode.INTERNAL, "\uD83C\uDFB2", 2, List.of());
    private static final QuickAction CHAT =
            new QuickAction("chat", "Chat", "https://t.me/portal", OpenMode.EXTERNAL, "", 1, List.of(new Regex("^/index\\.php$")));
    private MainActivity activity;

    @Before
    public void start() {
        activity = TestApp.launchAt(HOME).get();
    }

    private TextView chipFor(List<QuickAction> actions, String page) {
        activity.config = TestApp.configWith(HOME, actions, true);
        activity.renderQuickActions(page);
        return (TextView) activity.quickActionsContainer.getChildAt(0);
    }

    private String chipText(int index) {
        return ((TextView) activity.quickActionsContainer.getChildAt(index)).getText().toString();
    }

    @Test
    public void chipsShowOnThePagesTheirPatternsMatch() {
        // On the bare root page both chips show. CHAT, whose sixth argument is 1, comes before
        // GAMES with 2, even though GAMES is listed first.
        chipFor(List.of(GAMES, CHAT), "http://127.0.0.1:1/?src=app");
        assertEquals(View.VISIBLE, activity.quickActionsScroll.getVisibility());
        assertEquals(2, activity.quickActionsContainer.getChildCount());
        // An external chip with no icon gets a marker after its label; an icon, when present, is
        // put before the label with a space.
        assertEquals("Chat \u2197", chipText(0));
        assertEquals("\uD83C\uDFB2 Games", chipText(1));
        // The tint is read from each chip's background tint list, so the first and second chips
        // are expected to carry different colours.
        assertEquals(Color.parseColor("#2A4EFF"), activity.quickActionsContainer.getChildAt(0).getBackgroundTintList().getDefaultColor());
        assertEquals(Color.parseColor("#1FA66A"), activity.quickActionsContainer.getChildAt(1).getBackgroundTintList().getDefaultColor());

        // /profile.php fails CHAT's pattern, leaving only GAMES.
        chipFor(List.of(GAMES, CHAT), "http://127.0.0.1:1/profile.php");
        assertEquals(1, activity.quickActionsContainer.getChildCount());
        assertEquals("\uD83C\uDFB2 Games", chipText(0));

        chipFor(List.of(CHAT), "http://127.0.0.1:1/profile.php");
        assertEquals(0, activity.quickActionsContainer.getChildCount());
        // With no chips left, the whole scroll row is hidden, not just emptied.
        assertEquals(View.GONE, activity.quickActionsScroll.getVisibility());
    }

    @Test
    public void tapsOpenInsideOutsideOrActOnKeywords() {
        // The relative target is resolved against the home URL, keeping its query.
        chipFor(List.of(GAMES), HOME).performClick();
        assertEquals("http://127.0.0.1:1/games.php?tab=new", activity.webView.getUrl());

        chipFor(List.of(CHAT), HOME).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://t.me/portal", intent.getDataString());

        // The target is trimmed before the keyword check, so " home " still loads the home URL.
        chipFor(List.of(new QuickAction("home", "Home", " home ", OpenMode.INTERNAL, "", 1, List.of())), HOME).performClick();
        assertEquals(HOME, activity.webView.getUrl());

        chipFor(List.of(new QuickAction("exit", "Exit", "__EXIT__", OpenMode.INTERNAL, "", 1, List.of())), HOME).performClick();
        assertTrue(activity.isFinishing());
    }
}
