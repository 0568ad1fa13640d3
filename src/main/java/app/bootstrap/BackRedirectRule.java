/*
 * Holds one immutable redirect rule: a regular expression paired with a destination URL. Equality,
 * hashing and printing all go field by field.
 */
package app.bootstrap;

import kotlin.jvm.internal.Intrinsics;

public final class BackRedirectRule {
    public final kotlin.text.Regex fromPattern;
    public final String toUrl;

    /**
     * toUrl is checked and a null is rejected at construction, but fromPattern is stored unchecked
     * and may be null, which is why equals uses a null-tolerant comparison.
     */
    public BackRedirectRule(kotlin.text.Regex fromPattern, String toUrl) {
        Intrinsics.checkNotNullParameter(toUrl, "toUrl");
        this.fromPattern = fromPattern;
        this.toUrl = toUrl;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof BackRedirectRule)) {
                return false;
            }
            BackRedirectRule backRedirectRule = (BackRedirectRule) obj;
            // Intrinsics.areEqual handles a null on either side, then defers to the pattern
            // object's own equals.
            if (!Intrinsics.areEqual(this.fromPattern, backRedirectRule.fromPattern)) {
                return false;
            }
            if (!Intrinsics.areEqual(this.toUrl, backRedirectRule.toUrl)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // A null fromPattern hashes as 0, as equals accepts it.
        return this.toUrl.hashCode() + ((this.fromPattern == null ? 0 : this.fromPattern.hashCode()) * 31);
    }

    @Override
    public final String toString() {
        return "BackRedirectRule(fromPattern=" + this.fromPattern + ", toUrl=" + this.toUrl + ")";
    }
}
