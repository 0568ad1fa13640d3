/*
 * Small one-shot actions built around a JsBridge, each taking its text or URL in the constructor
 * and using the bridge's context for system services and activity launches. Failures to launch are
 * caught and reported through bridge.showMessage instead of being thrown.
 */
package app.bootstrap

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.syvaren.bd.R

/**
 * `JsBridge` から呼ばれる副作用をまとめたクラス群。
 *
 * - [ClipboardHelper] — テキストをクリップボードにコピーする。
 * - [ExternalBrowserOpener] — URL を外部アプリで開く。
 * - [AppShareLauncher] — テキストを共有する。
 * - [MessageToast] — テキストをトーストで表示する。
 */
class ClipboardHelper(
    private val bridge: JsBridge,
    private val label: String,
) {
    /** クリップボードに label を書き込み、コピー完了のメッセージを出す。 */
    fun copyString() {
        val clipboard = bridge.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip's description label is copied_text; the constructor's label field is the copied
        // content.
        clipboard.setPrimaryClip(ClipData.newPlainText("copied_text", label))
        bridge.showMessage(bridge.context.getString(R.string.copied))
    }
}

/** URL を外部アプリで開き、失敗したらメッセージを出す。 */
class ExternalBrowserOpener(
    private val bridge: JsBridge,
    private val url: String,
) {
    fun run() {
        val intent =
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                // NEW_TASK is added because the start comes from the bridge's context, which need
                // not be an activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        // If no app handles the URL, startActivity throws and only a message is shown.
        runCatching { bridge.context.startActivity(intent) }
            .onFailure {
                bridge.showMessage(bridge.context.getString(R.string.external_open_failed))
            }
    }
}

/** 前後の空白を除いたテキストを共有シートで送り、失敗したらメッセージを出す。 */
class AppShareLauncher(
    private val bridge: JsBridge,
    private val text: String,
) {
    fun run() {
        val share = text.trim()
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, share)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // The chooser intent gets its own NEW_TASK flag, since flags on the wrapped intent do not
        // carry over to the chooser.
        runCatching { bridge.context.startActivity(Intent.createChooser(intent, bridge.context.getString(R.string.share_chooser_title)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            .onFailure {
                bridge.showMessage(bridge.context.getString(R.string.share_failed))
            }
    }
}

/** テキストを短いトーストで表示する。 */
class MessageToast(
    private val bridge: JsBridge,
    private val text: String,
) {
    fun run() {
        Toast.makeText(bridge.context, text, Toast.LENGTH_SHORT).show()
    }
}
