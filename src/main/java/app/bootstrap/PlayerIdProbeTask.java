/*
 * Runnable that acts only if the activity still has no non-blank player id. It then reads the
 * WebView's current URL and calls probePlayerId when shouldProbePlayerId accepts that URL. delayMs
 * is used only in the log line.
 */
package app.bootstrap;

import android.util.Log;
import android.webkit.WebView;

import com.syvaren.bd.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

// Retries the player id probe while no player id is known
public final class PlayerIdProbeTask implements Runnable {
    public final MainActivity activity;
    public final long delayMs;

    public PlayerIdProbeTask(MainActivity activity, long delayMs) {
        this.activity = activity;
        this.delayMs = delayMs;
    }

    @Override
    public final void run() {
        String playerId = activity.playerId;
        if (playerId == null || StringsKt.isBlank(playerId)) {
            WebView webView = activity.webView;
            if (webView == null) {
                // Throws UninitializedPropertyAccessException if the task runs before the activity
                // has set its webView field.
                Intrinsics.throwUninitializedPropertyAccessException("webView");
                throw null;
            }
            String url = webView.getUrl();
            // A page without a URL is checked as the empty string rather than skipped.
            if (url == null) {
                url = "";
            }
            if (MainActivity.shouldProbePlayerId(url)) {
                Log.d("AppShell", "player_id probe retry delay=" + delayMs + "ms url=" + url);
                activity.probePlayerId(url);
            }
        }
    }
}
