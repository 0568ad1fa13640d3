/*
 * Immutable bundle of four flags for share, copy, paste and open-external support, with value
 * equality, hashing and printing over all four.
 */
package app.bootstrap;

public final class BridgeFeatures {
    public final boolean copyEnabled;
    public final boolean openExternalEnabled;
    public final boolean pasteEnabled;
    public final boolean shareEnabled;

    /**
     * The argument order (share, copy, paste, openExternal) differs from the field order above,
     * and all four are booleans, so a swapped argument compiles without error.
     */
    public BridgeFeatures(boolean shareEnabled, boolean copyEnabled, boolean pasteEnabled, boolean openExternalEnabled) {
        this.shareEnabled = shareEnabled;
        this.copyEnabled = copyEnabled;
        this.pasteEnabled = pasteEnabled;
        this.openExternalEnabled = openExternalEnabled;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof BridgeFeatures)) {
                return false;
            }
            BridgeFeatures bridgeFeatures = (BridgeFeatures) obj;
            if (this.shareEnabled != bridgeFeatures.shareEnabled || this.copyEnabled != bridgeFeatures.copyEnabled || this.pasteEnabled != bridgeFeatures.pasteEnabled || this.openExternalEnabled != bridgeFeatures.openExternalEnabled) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the flags in constructor order: ((share*31 + copy)*31 + paste)*31 + openExternal,
        // where Boolean.hashCode is 1231 for true and 1237 for false.
        return Boolean.hashCode(this.openExternalEnabled) + ((Boolean.hashCode(this.pasteEnabled) + ((Boolean.hashCode(this.copyEnabled) + (Boolean.hashCode(this.shareEnabled) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "BridgeFeatures(shareEnabled=" + this.shareEnabled + ", copyEnabled=" + this.copyEnabled + ", pasteEnabled=" + this.pasteEnabled + ", openExternalEnabled=" + this.openExternalEnabled + ")";
    }
}
