/*
 * Callback that turns a returned text value into a player id. It trims the text, decodes it as a
 * JSON string, and passes a non-blank result to onPlayerIdCaptured with source probe; otherwise it
 * logs the URL.
 */
package app.bootstrap;

import android.util.Log;
import android.webkit.ValueCallback;

import com.syvaren.bd.MainActivity;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;

// Reads a player id from a probe result string
public final class ProbeResultCallback implements ValueCallback<String> {
    public final MainActivity activity;
    public final String url;

    public ProbeResultCallback(MainActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public final void onReceiveValue(String raw) {
        String probed = "";
        if (raw != null) {
            String trimmed = StringsKt.trim(raw).toString();
            // The text null is treated like a blank value and leaves probed empty.
            if (!StringsKt.isBlank(trimmed) && !trimmed.equals("null")) {
                Object decoded;
                try {
                    // Wrapping the text in brackets lets JSONArray parse a quoted JSON string and
                    // undo its escapes, so "abc" with quotes yields abc. An unquoted number such
                    // as 42 also parses, and optString returns 42.
                    JSONArray arr = new JSONArray("[" + trimmed + "]");
                    String first = arr.optString( 0);
                    decoded = StringsKt.trim(first).toString();
                } catch (Throwable e) {
                    decoded = ResultKt.createFailure(e);
                }
                // Not a JSON string: strip the quotes and unescape by hand
                if (decoded instanceof Result.Failure) {
                    String cleaned = StringsKt.removePrefix(trimmed, "\"");
                    if (cleaned.endsWith("\"")) {
                        int length = cleaned.length();
                        cleaned = cleaned.substring(0, length - 1);
                    }
                    // The replacements run in the order backslash-n, backslash-t, escaped quote,
                    // then doubled backslash, and the result is trimmed once more.
                    decoded = StringsKt.trim(StringsKt.replace(StringsKt.replace(StringsKt.replace(StringsKt.replace(cleaned, "\\n", "\n", false), "\\t", "\t", false), "\\\"", "\"", false), "\\\\", "\\", false)).toString();
                }
                String finalPlayerId = (String) decoded;
                probed = finalPlayerId;
                // A result that trims to blank becomes the empty string, which fails the check
                // below, so it is logged instead of captured.
                if (StringsKt.isBlank(finalPlayerId)) {
                    probed = null;
                }
                if (probed == null) {
                    probed = "";
                }
            }
        }
        String playerId = probed;
        if (!StringsKt.isBlank(playerId)) {
            activity.onPlayerIdCaptured(playerId, "probe");
        } else {
            Log.d("AppShell", "player_id probe empty url=".concat(url));
        }

    }
}
