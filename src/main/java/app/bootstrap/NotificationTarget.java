/*
 * Immutable value pairing a URL and a button label, either of which may be null, with a required
 * OpenMode, plus equals, hashCode and toString over all three fields.
 */
package app.bootstrap;

import kotlin.jvm.internal.Intrinsics;

// Target of a notification: url, open mode and button label
public final class NotificationTarget {
    public final String url;
    public final OpenMode openMode;
    public final String buttonLabel;

    public NotificationTarget(String url, OpenMode openMode, String buttonLabel) {
        // Only openMode is null-checked, so equals can compare it with != and hashCode can call it
        // without a guard, while url and buttonLabel need null-safe handling.
        Intrinsics.checkNotNullParameter(openMode, "openMode");
        this.url = url;
        this.openMode = openMode;
        this.buttonLabel = buttonLabel;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof NotificationTarget)) {
            return false;
        } else {
            NotificationTarget target = (NotificationTarget)other;
            if (!Intrinsics.areEqual(this.url, target.url)) {
                return false;
            } else if (this.openMode != target.openMode) {
                return false;
            } else if (!Intrinsics.areEqual(this.buttonLabel, target.buttonLabel)) {
                return false;
            } else {
                return true;
            }
        }
    }

    @Override
    public final int hashCode() {
        // A null url or buttonLabel hashes as 0; fields fold in with factor 31.
        return (this.buttonLabel == null ? 0 : this.buttonLabel.hashCode()) + ((this.openMode.hashCode() + ((this.url == null ? 0 : this.url.hashCode()) * 31)) * 31);
    }

    @Override
    public final String toString() {
        // Null url or buttonLabel values are appended as the text null.
        return new StringBuilder("NotificationTarget(url=").append(this.url).append(", openMode=").append(this.openMode).append(", buttonLabel=").append(this.buttonLabel).append(")").toString();
    }
}
