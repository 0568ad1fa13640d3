/*
 * Holds two suspend helpers. One opts the push subscription in, asks for notification permission
 * and then syncs the subscription. The other runs a CoroutineWorker's doWork and completes its
 * future.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.bootstrap

import android.widget.Toast
import androidx.work.CoroutineWorker
import com.syvaren.bd.MainActivity
import com.syvaren.bd.R
import com.onesignal.OneSignal

/**
 * 通知の購読をオプトインして OS の通知権限を要求し、購読状態を同期する。
 */
suspend fun requestNotificationPermission(activity: MainActivity) {
    OneSignal.User.pushSubscription.optIn()
    val granted = OneSignal.Notifications.requestPermission(true)
    if (!granted) {
        // 権限が得られなかったときは OS 設定から有効にするよう案内する
        Toast.makeText(
            activity,
            activity.getString(R.string.enable_notifications_settings_hint),
            Toast.LENGTH_LONG,
        ).show()
    }
    // Opting in again after the prompt and then syncing with the reason permission happen whether
    // or not permission was granted.
    OneSignal.User.pushSubscription.optIn()
    activity.syncSubscription("permission")
}

/**
 * worker の doWork() を実行し、結果または例外を worker の future に渡す。
 */
suspend fun runWorkerTask(worker: CoroutineWorker) {
    runCatching {
        worker.future.set(worker.doWork())
    }.onFailure {
        worker.future.setException(it)
    }
}
