/*
 * Immutable description of one quick-action button, holding its id, label, url, open mode, emoji,
 * sort order and a list of visibleOnPatterns. Equality, hashing and printing cover all seven
 * fields.
 */
package app.bootstrap;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class QuickAction {
    public final String actionId;
    public final String emoji;
    public final String label;
    public final int order;
    public final OpenMode openMode;
    /**
     * Kept raw; MainActivityDispatcher treats it as a keyword when, trimmed and lowercased, it is
     * home, __home__, exit or __exit__, and resolves it otherwise.
     */
    public final String url;
    /**
     * A raw List, compared and hashed as a whole through its own equals and hashCode.
     */
    public final List visibleOnPatterns;

    /**
     * openMode is not null-checked here, yet hashCode and MainActivityDispatcher call methods on
     * it, so callers need to pass a non-null mode.
     */
    public QuickAction(String id, String label, String url, OpenMode openMode, String emoji, int order, List visibleOnPatterns) {
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(label, "label");
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(emoji, "emoji");
        Intrinsics.checkNotNullParameter(visibleOnPatterns, "visibleOnPatterns");
        this.actionId = id;
        this.label = label;
        this.url = url;
        this.openMode = openMode;
        this.emoji = emoji;
        this.order = order;
        this.visibleOnPatterns = visibleOnPatterns;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof QuickAction)) {
                return false;
            }
            QuickAction quickAction = (QuickAction) obj;
            if (!Intrinsics.areEqual(this.actionId, quickAction.actionId)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.label, quickAction.label)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.url, quickAction.url)) {
                return false;
            }
            if (this.openMode != quickAction.openMode) {
                return false;
            }
            if (!Intrinsics.areEqual(this.emoji, quickAction.emoji)) {
                return false;
            }
            if (this.order != quickAction.order) {
                return false;
            }
            if (!Intrinsics.areEqual(this.visibleOnPatterns, quickAction.visibleOnPatterns)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Hashes fields in constructor order, multiplying the running total by 31 before adding
        // each next field, as in h = h*31 + field.
        return this.visibleOnPatterns.hashCode() + ((Integer.hashCode(this.order) + ((this.emoji.hashCode() + ((this.openMode.hashCode() + ((this.url.hashCode() + ((this.label.hashCode() + (this.actionId.hashCode() * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "QuickAction(id=" + this.actionId + ", label=" + this.label + ", url=" + this.url + ", openMode=" + this.openMode
                + ", emoji=" + this.emoji + ", order=" + this.order + ", visibleOnPatterns=" + this.visibleOnPatterns + ")";
    }
}
