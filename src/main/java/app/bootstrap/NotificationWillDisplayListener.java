/*
 * The replacement is an in-app banner built from the notification and its parsed target.
 */
package app.bootstrap;

import com.syvaren.bd.MainActivity;
import com.onesignal.notifications.INotificationLifecycleListener;
import com.onesignal.notifications.INotificationWillDisplayEvent;

import kotlin.jvm.internal.Intrinsics;

// Stops the default display of a OneSignal notification and handles its target on the UI thread
public final class NotificationWillDisplayListener implements INotificationLifecycleListener {
    public final MainActivity activity;

    public NotificationWillDisplayListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onWillDisplay(INotificationWillDisplayEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        // Called before parsing, so the default display stays suppressed even if a later step
        // throws.
        event.preventDefault();
        // The launch URL is the only URL source here and the action id is empty, unlike the click
        // path, which has a result to read both from.
        NotificationTarget target = MainActivity.parseNotificationAction(event.getNotification().getAdditionalData(), event.getNotification().getLaunchURL(), "");
        activity.runOnUiThread(
                () -> activity.showInAppBanner(event.getNotification(), target));
    }
}
