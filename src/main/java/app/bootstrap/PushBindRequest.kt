/*
 * Sends a push_bind GET with an optional cookie and user agent and turns the outcome into a code
 * and body pair. It logs either that pair or the error. A successful reply may also supply a user
 * id, which is passed to the UI thread.
 */
package app.bootstrap

import android.util.Log
import com.syvaren.bd.MainActivity
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * push_bind の GET リクエストを送り、結果をログに出す。
 * 2xx 応答でユーザー ID が未設定なら、応答 JSON の player_id / external_id / user_id
 * の順で ID を取り出して UI スレッドで反映する。
 */
suspend fun pushBindRequest(
    requestUrl: String,
    cookie: String,
    userAgent: String,
    playerId: String,
    source: String,
    subId: String,
    pageUrl: String,
    userId: String,
    activity: MainActivity,
) {
    val result =
        runCatching {
            val connection =
                URL(requestUrl).openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            // Connect and read each give up after 7000 ms, so a stalled server fails the call and
            // ends in the warning log.
            connection.connectTimeout = 7000
            connection.readTimeout = 7000
            connection.instanceFollowRedirects = true
            connection.setRequestProperty("Accept", "*/*")
            if (cookie.isNotBlank()) connection.setRequestProperty("Cookie", cookie)
            if (userAgent.isNotBlank()) connection.setRequestProperty("User-Agent", userAgent)
            try {
                val code = connection.responseCode
                // 本文の読み取りに失敗しても応答コードは返し、本文は空にする
                val body =
                    runCatching {
                        val stream =
                            if (code in 200..399) connection.inputStream else connection.errorStream
                        stream?.bufferedReader(Charsets.UTF_8)?.use { reader -> reader.readText() }
                    }.getOrNull() ?: ""
                code to body
            } finally {
                connection.disconnect()
            }
        }

    result.getOrNull()?.let { (code, body) ->
        Log.d(
            "ArcadeHubLog",
            "push_bind hit code=$code player_id=${playerId.ifBlank { "<empty>" }} " +
                "source=$source sub_id=${subId.ifBlank { "<empty>" }} url=$pageUrl " +
                "cookie=${cookie.isNotBlank()} body=${body.trim()}",
        )
        // Only a 2xx reply is searched for an id, and only while no user id is known; a 3xx body
        // is logged but ignored.
        if (code in 200..299 && userId.isBlank() && body.isNotBlank()) {
            runCatching {
                val json = JSONObject(body)
                // optString returns an empty string for absent keys, so the first non-blank of the
                // three wins. For example, a blank player_id and an external_id of abc give abc.
                // Unparsable JSON is swallowed by runCatching.
                json.optString("player_id").trim()
                    .ifBlank { json.optString("external_id").trim() }
                    .ifBlank { json.optString("user_id").trim() }
            }.onSuccess { derivedUserId ->
                if (derivedUserId.isNotBlank()) {
                    // The player id is bound on the UI thread because this function may run off it.
                    activity.runOnUiThread(MainActivityTask(activity, derivedUserId, 0))
                }
            }
        }
    }

    result.exceptionOrNull()?.let { error ->
        Log.w(
            "ArcadeHubLog",
            "push_bind failed player_id=$playerId source=$source sub_id=$subId " +
                "url=$pageUrl error=${error.message}",
        )
    }
}
