/*
 * Tests how MainActivity handles OneSignal notification events. The events are built here as
 * dynamic proxies, whose getters answer from a map and whose other calls are recorded in a shared
 * list. A notification arriving in the foreground must suppress the SDK's own display and show the
 * in-app banner instead. Tapping the banner or its action opens the target either in the WebView
 * or in another app, and a banner with no action hides itself after a while. A click prefers the
 * result URL over the launch URL, and parseNotificationAction picks its URL, open mode and label
 * from prefixed keys, plain keys or the launch URL.
 */
package com.syvaren.bd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import app.bootstrap.NotificationTarget;
import app.bootstrap.OpenMode;
import com.onesignal.notifications.IDisplayableNotification;
import com.onesignal.notifications.INotificationClickEvent;
import com.onesignal.notifications.INotificationClickResult;
import com.onesignal.notifications.INotificationWillDisplayEvent;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK's events are made here from OneSignal's interfaces, as the SDK hands them to the app's listeners. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private static final String HOME = "http://127.0.0.1:1/index.php";
    /**
     * JUnit 4 makes a new instance for each test, so the list starts empty every time. It is
     * shared by every fake, so it shows all non-getter calls made on the event and the
     * notification together.
     */
    private final List<String> calls = new java.util.ArrayList<>();
    private MainActivity activity;

    @Before
    public void start() {
        activity = TestApp.launchAt(HOME).get();
    }

    /** An object of the interface whose getters answer from the map (getX: key "x") and that records other calls. */
    private <T> T fake(Class<T> type, Map<String, Object> values) {
        // The handler answers any method whose name starts with "get" from the map; a missing key
        // yields null. Every other method name is appended to calls and returns null, which is
        // enough for void methods such as preventDefault.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            String name = method.getName();
            if (name.startsWith("get")) {
                // The key is the rest of the name with its first letter lower-cased: getActionId
                // gives "actionId", and getLaunchURL gives "launchURL".
                return values.get(Character.toLowerCase(name.charAt(3)) + name.substring(4));
            }
            calls.add(name);
            return null;
        }));
    }

    private IDisplayableNotification notification(String title, String body, JSONObject data, String launchUrl) {
        Map<String, Object> values = new HashMap<>();
        values.put("title", title);
        values.put("body", body);
        values.put("additionalData", data);
        values.put("launchURL", launchUrl);
        return fake(IDisplayableNotification.class, values);
    }

    private void arrive(IDisplayableNotification notification) {
        // The event's getNotification answers with the given notification. The wait lets the
        // banner be shown before the checks.
        activity.getForegroundListener().onWillDisplay(fake(INotificationWillDisplayEvent.class, Map.of("notification", notification)));
        TestApp.idle(300);
    }

    @Test
    public void foregroundNotificationShowsTheBannerAndItsActionOpensInside() throws Exception {
        arrive(notification("Tournament", "Starts in 5 minutes", new JSONObject().put("url", "/tournament.php").put("cta", "Join"), null));
        // Only preventDefault was called, across both fakes: the SDK's own display is stopped and
        // nothing else non-getter is touched.
        assertEquals(List.of("preventDefault"), calls);
        assertEquals(View.VISIBLE, activity.inAppNotificationBanner.getVisibility());
        assertEquals("Tournament", activity.inAppNotificationTitle.getText().toString());
        assertEquals("Starts in 5 minutes", activity.inAppNotificationBody.getText().toString());
        assertEquals(View.VISIBLE, activity.inAppNotificationAction.getVisibility());
        assertEquals("Join", activity.inAppNotificationAction.getText().toString());

        activity.inAppNotificationAction.performClick();
        // The relative "/tournament.php" is resolved against the home host before it is loaded
        // inside the WebView.
        assertEquals("http://127.0.0.1:1/tournament.php", activity.webView.getUrl());
        TestApp.idle(300);
        assertEquals(View.GONE, activity.inAppNotificationBanner.getVisibility());
    }

    @Test
    public void externalTargetOpensInAnotherApp() throws Exception {
        // open_mode "browser" sends the URL outside the app. Tapping the banner itself, not just
        // its action button, follows the target.
        arrive(notification("Live", "Watch now", new JSONObject().put("url", "https://youtu.be/live1").put("open_mode", "browser"), null));
        activity.inAppNotificationBanner.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://youtu.be/live1", intent.getDataString());
    }

    @Test
    public void plainNotificationHasNoActionAndTheBannerHidesItself() {
        arrive(notification("Hello", "Good luck today", new JSONObject(), null));
        assertEquals(View.VISIBLE, activity.inAppNotificationBanner.getVisibility());
        assertEquals(View.GONE, activity.inAppNotificationAction.getVisibility());
        // The banner is already visible after the 300 of idle in arrive and is gone once 6500 more
        // have passed, with no tap.
        TestApp.idle(6500);
        assertEquals(View.GONE, activity.inAppNotificationBanner.getVisibility());
    }

    @Test
    public void clickOpensTheResultUrlOverTheLaunchUrl() {
        // The result has a padded action id and its own URL. The notification's launch URL points
        // at a different page, and the result URL is the one expected to load.
        INotificationClickResult result = fake(INotificationClickResult.class, Map.of("actionId", " claim ", "url", HOME.replace("index", "bonus")));
        activity.getNotificationClickListener().onClick(fake(INotificationClickEvent.class,
                Map.of("notification", notification("Bonus", "", new JSONObject(), HOME.replace("index", "news")), "result", result)));
        TestApp.idle(10);
        assertEquals(HOME.replace("index", "bonus"), activity.webView.getUrl());
    }

    @Test
    public void notificationActionsAreParsed() throws Exception {
        JSONObject data = new JSONObject().put("claim_url", "/claim.php").put("claim_open_mode", "outside")
                .put("claim_label", "Claim").put("url", "/other.php").put("cta", "Open");
        // With action id "claim", the claim_-prefixed keys win over the plain ones, and "outside"
        // maps to EXTERNAL.
        NotificationTarget claim = MainActivity.parseNotificationAction(data, null, "claim");
        assertEquals("/claim.php", claim.url);
        assertEquals(OpenMode.EXTERNAL, claim.openMode);
        assertEquals("Claim", claim.buttonLabel);
        // An empty action id reads the plain url and cta keys; with no open mode given, the mode
        // is INTERNAL.
        NotificationTarget plain = MainActivity.parseNotificationAction(data, null, "");
        assertEquals("/other.php", plain.url);
        assertEquals(OpenMode.INTERNAL, plain.openMode);
        assertEquals("Open", plain.buttonLabel);

        // With no url in the data, the launch-URL argument is used, and the camelCase "openMode"
        // key is read too.
        NotificationTarget fallback = MainActivity.parseNotificationAction(new JSONObject().put("openMode", "external"), "https://t.me/portal", "");
        assertEquals("https://t.me/portal", fallback.url);
        assertEquals(OpenMode.EXTERNAL, fallback.openMode);
        // Null data together with a blank launch URL gives a target whose url is null.
        assertTrue(MainActivity.parseNotificationAction(null, " ", "").url == null);
    }
}
