/*
 * Re-fetches the config on the IO dispatcher and keeps it only if its home URL is HTTP, else falls
 * back to the cached home config, then the current one. It then re-sends push_bind and refreshes
 * swipe and quick actions. On resume it may navigate home or show the offline overlay.
 */
package app.bootstrap

import com.syvaren.bd.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * ブートストラップ設定を再取得して反映し、push_bind の送信、画面の更新、
 * 必要ならホーム URL への再読み込みかオフライン表示を行う。
 */
suspend fun refreshBootstrap(
    activity: MainActivity,
    fromResume: Boolean,
) {
    val fresh = withContext(Dispatchers.IO) { activity.loadConfig() }
    if (MainActivity.isHttpUrl(fresh.homeUrl)) {
        activity.config = fresh
        activity.cacheHomeUrl(fresh)
    } else {
        val cached = activity.loadCachedHomeConfig()
        activity.config = cached ?: activity.config
    }
    // With a known player id the bind is sent unforced under its recorded source; without one it
    // is forced with an empty id and the source rules_refresh.
    if (activity.playerId?.isNotBlank() == true) {
        activity.sendPushBind(activity.playerId ?: "", activity.webView.url ?: "", activity.playerIdSource, force = false)
    } else {
        activity.sendPushBind("", activity.webView.url ?: "", "rules_refresh", force = true)
    }
    activity.updateSwipeEnabled()
    activity.renderQuickActions(activity.webView.url ?: "")
    val currentUrl = activity.webView.url ?: ""
    // Example: resuming on about:blank with an HTTP home URL sets needNavigate and loads home.
    val needNavigate = fromResume && !MainActivity.isHttpUrl(currentUrl) && MainActivity.isHttpUrl(activity.config.homeUrl)
    val host = MainActivity.extractHost(activity.config.homeUrl)
    // ホームのホストが変わり、表示中ページが旧ホストか未読み込みなら新しいホームへ移る
    val homeChanged = fromResume && MainActivity.isHttpUrl(activity.config.homeUrl) && host.isNotBlank() && !activity.currentHost.isNullOrBlank() &&
        host != activity.currentHost && (MainActivity.extractHost(currentUrl) == activity.currentHost || MainActivity.extractHost(currentUrl).isBlank() || !activity.splashDismissed)
    if (needNavigate || homeChanged) {
        activity.expectingLoad = true
        activity.currentHost = host
        activity.webView.loadUrl(activity.config.homeUrl)
    } else if (fromResume && !MainActivity.isHttpUrl(currentUrl) && !MainActivity.isHttpUrl(activity.config.homeUrl)) {
        activity.showOfflineOverlay(null)
    }
}
