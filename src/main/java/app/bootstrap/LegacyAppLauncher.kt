/*
 * Runs one of several MainActivity operations chosen by the action code given at construction. The
 * result is returned as Any?, so callers cast it. The operations are the bootstrap preferences,
 * the connectivity manager, the raw config, a system uninstall prompt, or a launch of the old app.
 */
package app.bootstrap

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.widget.Toast
import com.syvaren.bd.MainActivity
import com.syvaren.bd.R

/**
 * `MainActivity` が使う SharedPreferences / ConnectivityManager の遅延取得と、
 * 旧アプリのアンインストール・起動処理を 1 つの lambda にまとめる。
 *
 * @param action 実行する処理を選ぶ番号。
 */
class LegacyAppLauncher(
    private val activity: MainActivity,
    private val action: Int,
) : Function0<Any?> {
    override fun invoke(): Any? =
        when (action) {
            // Each call re-fetches the object; nothing is cached in this class.
            BOOTSTRAP_PREFS -> activity.getSharedPreferences("gamezoon_remote_bootstrap", Context.MODE_PRIVATE)
            CONNECTIVITY_MANAGER -> activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            CONFIG_RAW -> activity.config.raw
            // If the uninstall screen cannot be started, a long toast asks the user to uninstall
            // manually.
            UNINSTALL_OLD_APP -> {
                runCatching {
                    activity.startActivity(
                        Intent(
                            Intent.ACTION_DELETE,
                            Uri.parse("package:com.swiftbit.eliteplaybd3"),
                        ),
                    )
                }.onFailure {
                    Toast.makeText(activity, activity.getString(R.string.old_app_uninstall_manual), Toast.LENGTH_LONG).show()
                }
                Unit
            }
            else -> {
                val launchIntent =
                    activity.packageManager.getLaunchIntentForPackage("com.swiftbit.eliteplaybd3")
                if (launchIntent == null) {
                    Toast.makeText(activity, activity.getString(R.string.old_app_uninstall_manual), Toast.LENGTH_SHORT).show()
                } else {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    runCatching { activity.startActivity(launchIntent) }
                }
                Unit
            }
        }

    companion object {
        const val CONFIG_RAW = 2
        const val BOOTSTRAP_PREFS = 0
        const val CONNECTIVITY_MANAGER = 1
        const val UNINSTALL_OLD_APP = 3
    }
}
