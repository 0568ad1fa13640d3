/*
 * Immutable value with five boolean flags, an int version code and a link string that may be null.
 * equals, hashCode and toString all cover all seven fields, so two instances built from the same
 * values compare equal and hash alike.
 */
package app.bootstrap;

public final class AppDownload {
    /**
     * Every field is public final and set once in the constructor, so an instance never changes
     * after it is built.
     */
    public final boolean appUpdate;
    public final boolean requiredUpdate;
    public final int versionCode;
    public final boolean inAppUpdate;
    public final boolean playstore;
    public final boolean externalUpdate;
    public final String appNewLink;
    /**
     * No argument is checked, so any int (zero or negative included) and a null link are stored
     * exactly as given.
     */
    public AppDownload(boolean appUpdate, boolean requiredUpdate, int versionCode, boolean inAppUpdate, boolean playstore, boolean externalUpdate, String appNewLink) {
        this.appUpdate = appUpdate;
        this.requiredUpdate = requiredUpdate;
        this.versionCode = versionCode;
        this.inAppUpdate = inAppUpdate;
        this.playstore = playstore;
        this.externalUpdate = externalUpdate;
        this.appNewLink = appNewLink;
    }

    /**
     * Compares the cheap primitive fields first and the string last. areEqual treats two null
     * links as equal, and a null link against a non-null one as different.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof AppDownload)) {
            return false;
        } else {
            AppDownload download = (AppDownload)other;
            if (this.appUpdate != download.appUpdate) {
                return false;
            } else if (this.requiredUpdate != download.requiredUpdate) {
                return false;
            } else if (this.versionCode != download.versionCode) {
                return false;
            } else if (this.inAppUpdate != download.inAppUpdate) {
                return false;
            } else if (this.playstore != download.playstore) {
                return false;
            } else if (this.externalUpdate != download.externalUpdate) {
                return false;
            } else if (!kotlin.jvm.internal.Intrinsics.areEqual(this.appNewLink, download.appNewLink)) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Starts from appUpdate and folds in each later field with factor 31, so the result depends on
     * field order as well as on values. Objects that equals calls equal always get the same hash.
     */
    @Override
    public final int hashCode() {
        // A null appNewLink hashes as 0, as the constructor accepts it.
        return (this.appNewLink == null ? 0 : this.appNewLink.hashCode()) + ((Boolean.hashCode(this.externalUpdate) + ((Boolean.hashCode(this.playstore) + ((Boolean.hashCode(this.inAppUpdate) + ((Integer.hashCode(this.versionCode) + ((Boolean.hashCode(this.requiredUpdate) + (Boolean.hashCode(this.appUpdate) * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    /**
     * Prints the fields in declaration order; a null link is appended as the text null.
     */
    @Override
    public final String toString() {
        return new StringBuilder("AppDownload(appUpdate=").append(this.appUpdate).append(", requiredUpdate=").append(this.requiredUpdate).append(", versionCode=").append(this.versionCode).append(", inAppUpdate=").append(this.inAppUpdate).append(", playstore=").append(this.playstore).append(", externalUpdate=").append(this.externalUpdate).append(", appNewLink=").append(this.appNewLink).append(")").toString();
    }
}
