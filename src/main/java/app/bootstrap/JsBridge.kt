/*
 * Exposes a small set of native actions to page JavaScript through @JavascriptInterface methods.
 * getPlayerId answers on the calling thread from the supplied provider, turning null into an empty
 * string. Each method that changes state or shows UI posts its work to the main looper.
 * showMessage carries no annotation, so pages reach it only through showToast.
 */
package app.bootstrap

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface

/**
 * ページの JavaScript から `GameZoonNative` として呼ばれるブリッジ。
 * 呼び出しはバックグラウンドスレッドで届くので、副作用はメインスレッドで行う。
 */
class JsBridge(
    val context: Context,
    private val playerIdProvider: () -> String?,
    private val onPlayerId: (String) -> Unit,
) {
    /**
     * Bound to the main looper when the bridge is built, so the bridge may be created on any
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun showMessage(text: String) = MessageToast(this, text).run()

    @JavascriptInterface
    fun getPlayerId(): String = playerIdProvider().orEmpty()

    @JavascriptInterface
    fun setPlayerId(playerId: String) {
        mainHandler.post { onPlayerId(playerId) }
    }

    @JavascriptInterface
    fun copyText(text: String) {
        mainHandler.post { ClipboardHelper(this, text).copyString() }
    }

    @JavascriptInterface
    fun openExternal(url: String) {
        mainHandler.post { ExternalBrowserOpener(this, url).run() }
    }

    @JavascriptInterface
    fun shareText(text: String) {
        mainHandler.post { AppShareLauncher(this, text).run() }
    }

    @JavascriptInterface
    fun showToast(text: String) {
        mainHandler.post { showMessage(text) }
    }

    /** bindPushInWebView のスクリプトが、ページ内の push_bind の応答本文を渡してくる。 */
    @JavascriptInterface
    fun reportPushBindResult(body: String?) {
        Log.d("ArcadeHubLog", "push_bind page result body=${body.orEmpty().trim()}")
    }
}
