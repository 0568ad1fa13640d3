/*
 * Window-insets callback that keeps a view's left, right and bottom padding and rewrites only the
 * top.
 */
package app.bootstrap;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import kotlin.jvm.internal.Intrinsics;

// Adds the status bar inset to the view's base top padding
public final class InsetsPaddingListener implements OnApplyWindowInsetsListener {
    public final int basePaddingTop;

    public InsetsPaddingListener(int basePaddingTop) {
        this.basePaddingTop = basePaddingTop;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Intrinsics.checkNotNullParameter(view, "view");
        int statusBarsTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
        // Built from the stored base, not from the view's current padding, so repeated inset
        // passes do not stack: with a base of 8 and a 24 px bar the top is 32 every time.
        int topPadding = basePaddingTop + statusBarsTop;
        view.setPadding(view.getPaddingLeft(), topPadding, view.getPaddingRight(), view.getPaddingBottom());
        return insets;
    }
}
