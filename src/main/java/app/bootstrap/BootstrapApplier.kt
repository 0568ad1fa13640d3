/*
 * Fetches a fresh config off the main thread and loads its home URL only when that URL is HTTP on
 * a new host; otherwise it blanks the page and shows the offline overlay.
 */
package app.bootstrap

import com.syvaren.bd.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * ブートストラップ設定を取得し、新しいホストのホーム URL があればそれを読み込む。
 * なければ空ページに切り替えてオフライン表示を出す。
 */
suspend fun applyBootstrap(
    activity: MainActivity,
    fallbackUrl: String?,
) {
    val fresh = withContext(Dispatchers.IO) { activity.loadConfig() }
    val fetchedHost = MainActivity.extractHost(fresh.homeUrl)
    // An unchanged or blank host also leads to the offline path.
    if (MainActivity.isHttpUrl(fresh.homeUrl) && fetchedHost.isNotBlank() && fetchedHost != activity.currentHost) {
        activity.config = fresh
        activity.cacheHomeUrl(fresh)
        activity.currentHost = fetchedHost
        activity.expectingLoad = true
        activity.webView.loadUrl(fresh.homeUrl)
        return
    }
    activity.webView.loadUrl("about:blank")
    activity.showOfflineOverlay(fallbackUrl)
}
