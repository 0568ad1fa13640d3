/*
 * Where a QuickAction opens its URL; callers branch on ordinal, so keep this order.
 */
package app.bootstrap;

public enum OpenMode {
    INTERNAL,
    EXTERNAL
}
