/*
 * One-argument lambda. In mode 0 it takes a player id and posts a MainActivityTask in mode 1,
 * which tags the id as bridge, to the UI thread; any other mode multiplies a number by the display
 * density.
 */
package app.bootstrap;

import com.syvaren.bd.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

// Mode 0: bridge player id callback; otherwise converts dp to px
public final class MainActivityFunction extends Lambda implements Function1 {
    public final int mode;
    public final MainActivity activity;

    public MainActivityFunction(MainActivity activity, int mode) {
        super(1);
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (mode) {
            case 0 -> {
                String playerId = (String) obj;
                // A null id throws here before anything is posted. A blank id is not filtered and
                // is passed on as is.
                Intrinsics.checkNotNullParameter(playerId, "playerId");
                activity.runOnUiThread(
                        new MainActivityTask(activity, playerId, 1));
                return Unit.INSTANCE;
            }
            case 2 -> {
                // The int cast truncates toward zero: 10 at density 2.625 gives 26.25 and returns
                // 26.
                return (int) (((Number) obj).intValue() * activity.getResources().getDisplayMetrics().density);
            }
            default -> {
                return (int) (((Number) obj).intValue() * activity.getResources().getDisplayMetrics().density);
            }
        }
    }
}
