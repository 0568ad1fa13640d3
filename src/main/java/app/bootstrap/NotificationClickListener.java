/*
 * OneSignal click listener that works out a target from the notification's additional data, a URL
 * and the trimmed action id, then opens that target on the UI thread.
 */
package app.bootstrap;

import com.syvaren.bd.MainActivity;
import com.onesignal.notifications.INotificationClickEvent;
import com.onesignal.notifications.INotificationClickListener;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class NotificationClickListener implements INotificationClickListener {
    public final MainActivity activity;

    public NotificationClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(INotificationClickEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        String rawActionId = event.getResult().getActionId();
        String actionId;
        // A missing action id becomes the empty string, so parseNotificationAction never gets null
        // for it.
        if (rawActionId != null) {
            actionId = StringsKt.trim(rawActionId).toString();
        } else {
            actionId = null;
        }

        if (actionId == null) {
            actionId = "";
        }

        // The URL from the click result wins; the notification's launch URL is used only when the
        // result has none.
        NotificationTarget target = MainActivity.parseNotificationAction(event.getNotification().getAdditionalData(), event.getResult().getUrl() != null ? event.getResult().getUrl() : event.getNotification().getLaunchURL(), actionId);
        activity.runOnUiThread(
                () -> activity.openTarget(target));
    }
}
