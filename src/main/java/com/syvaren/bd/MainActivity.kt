/*
 * Hosts a WebView over a remote web portal, with an animated splash, a page-loading card, an
 * offline overlay, an in-app push banner and quick-action chips. onCreate binds the views,
 * restores the cached home URL and player id, starts the splash, configures the WebView and loads
 * one of three things: saved state, a migration login built from a deep-link token, or the home
 * page. A player id reaching onPlayerIdCaptured is saved, given to the push SDK and bound twice:
 * by a native request carrying the page's cookies and by a fetch run inside the page. Helper
 * classes built with this activity can read and change its public fields.
 */
package com.syvaren.bd

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.bootstrap.BackRedirectRule
import app.bootstrap.BootstrapConfig
import app.bootstrap.BridgeFeatures
import app.bootstrap.BottomSheetShowListener
import app.bootstrap.InsetsPaddingListener
import app.bootstrap.JsBridge
import app.bootstrap.MainActivityCallback
import app.bootstrap.MainActivityDispatcher
import app.bootstrap.MainWebChromeClient
import app.bootstrap.MainWebViewClient
import app.bootstrap.NotificationClickListener
import app.bootstrap.NotificationTarget
import app.bootstrap.NotificationWillDisplayListener
import app.bootstrap.OpenMode
import app.bootstrap.ProbeResultCallback
import app.bootstrap.QuickAction
import app.bootstrap.applyBootstrap
import app.bootstrap.pushBindRequest
import app.bootstrap.refreshBootstrap
import app.bootstrap.requestNotificationPermission
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.onesignal.OneSignal
import com.onesignal.notifications.INotification
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Each resource is tied to a lifecycle pair. Network monitoring follows onStart and onStop, which
 * register and unregister it. WebView timers follow onPause and onResume. Every animator, handler
 * callback and push listener is released in onDestroy before the WebView itself is destroyed.
 */
class MainActivity : AppCompatActivity() {
    companion object {
        const val TAG = "GameZoonBD"

        /**
         * Matches a known key only at the start of the raw query or right after an ampersand,
         * ignoring case, and captures everything up to the next ampersand. For
         * "a=1&User_ID=ab%2Dc&x=2" group 1 is "ab%2Dc", still percent-encoded, which is why
         * extractPlayerIdFromUrl decodes it afterwards. The anchor keeps "xuid=5" from matching as
         * uid.
         */
        @JvmField
        val playerIdQueryPattern =
            Regex("(?i)(?:^|&)(?:playerid|player_id|userid|user_id|uid|gameid|game_id|memberid|member_id)=([^&]+)")
        /**
         * Looser than the query pattern because it has no anchor, so a key may sit anywhere in
         * free text. It accepts "=" or ":" with optional spaces and an optional quote before the
         * value. The value must be 3 to 128 letters, digits, dots, underscores or hyphens. For
         * "player_id: 'abc123'" group 1 is "abc123". A key directly followed by a closing quote,
         * as in JSON "player_id": "x", does not match.
         */
        val playerIdTextPattern =
            Regex("(?i)(?:playerid|player_id|userid|user_id|uid|gameid|game_id|memberid|member_id)\\s*(?:=|:)\\s*['\\\"]?([A-Za-z0-9._-]{3,128})")

        /**
         * Substrings tested by containsPlayerIdKey, ignoring case, so camelCase forms also hit.
         * Only uid carries a trailing "=", so a bare word like "fluid" is not a hit, though
         * "fluid=1" still is. Every other key matches anywhere, including inside longer words.
         */
        val PLAYER_ID_KEYS = arrayOf(
            "playerid",
            "player_id",
            "userid",
            "user_id",
            "uid=",
            "gameid",
            "game_id",
            "memberid",
            "member_id"
        )

        // Looks for a player id in the query, storage, cookies, globals and page markup of the current page.
        const val PROBE_SCRIPT =
            "\n            (function () {\n                function clean(value) {\n                    if (value === null || value === undefined) return \"\";\n                    var text = String(value).trim();\n                    if (!text) return \"\";\n                    if (text.length > 80) return \"\";\n                    if (/\\s/.test(text)) return \"\";\n                    return text;\n                }\n\n                var keys = [\n                    \"playerid\", \"player_id\", \"playerId\",\n                    \"userid\", \"user_id\", \"uid\",\n                    \"gameid\", \"game_id\",\n                    \"memberid\", \"member_id\"\n                ];\n\n                try {\n                    var params = new URL(window.location.href).searchParams;\n                    for (var i = 0; i < keys.length; i++) {\n                        var queryValue = clean(params.get(keys[i]));\n                        if (queryValue) return queryValue;\n                    }\n                } catch (e) {}\n\n                try {\n                    for (var j = 0; j < keys.length; j++) {\n                        var local = clean(window.localStorage ? localStorage.getItem(keys[j]) : \"\");\n                        if (local) return local;\n                        var session = clean(window.sessionStorage ? sessionStorage.getItem(keys[j]) : \"\");\n                        if (session) return session;\n                    }\n                } catch (e) {}\n\n                try {\n                    var cookie = document.cookie || \"\";\n                    if (cookie) {\n                        var segments = cookie.split(\";\");\n                        for (var c = 0; c < segments.length; c++) {\n                            var part = segments[c].split(\"=\");\n                            if (part.length < 2) continue;\n                            var k = part[0].trim().toLowerCase();\n                            if (keys.indexOf(k) >= 0) {\n                                var cv = clean(decodeURIComponent(part.slice(1).join(\"=\")));\n                                if (cv) return cv;\n                            }\n                        }\n                    }\n                } catch (e) {}\n\n                var globals = [\"playerId\", \"PLAYER_ID\", \"userId\", \"USER_ID\", \"uid\", \"gameId\", \"GAME_ID\"];\n                for (var g = 0; g < globals.length; g++) {\n                    try {\n                        var gv = clean(window[globals[g]]);\n                        if (gv) return gv;\n                    } catch (e) {}\n                }\n\n                var path = (window.location.pathname || \"\").toLowerCase();\n                if (document.body) {\n                    var text = document.body.innerText || \"\";\n                    var labelled = text.match(/(?:game\\s*id|player\\s*id)\\s*[:#-]?\\s*([A-Za-z0-9_-]{6,64})/i);\n                    if (labelled && labelled[1]) {\n                        var lv = clean(labelled[1]);\n                        if (lv) return lv;\n                    }\n\n                    if (path.indexOf(\"profile\") >= 0) {\n                        var raw = text.match(/\\b([a-f0-9]{24})\\b/i);\n                        if (raw && raw[1]) {\n                            var rv = clean(raw[1]);\n                            if (rv) return rv;\n                        }\n                    }\n                }\n\n                try {\n                    var fromAttr =\n                        document.querySelector('[data-player-id]') ||\n                        document.querySelector('[data-playerid]') ||\n                        document.querySelector('[data-user-id]') ||\n                        document.querySelector('[data-game-id]') ||\n                        document.querySelector('meta[name=\"player_id\"]') ||\n                        document.querySelector('meta[name=\"playerid\"]') ||\n                        document.querySelector('meta[name=\"user_id\"]');\n                    if (fromAttr) {\n                        var attrVal =\n                            clean(fromAttr.getAttribute('data-player-id')) ||\n                            clean(fromAttr.getAttribute('data-playerid')) ||\n                            clean(fromAttr.getAttribute('data-user-id')) ||\n                            clean(fromAttr.getAttribute('data-game-id')) ||\n                            clean(fromAttr.getAttribute('content'));\n                        if (attrVal) return attrVal;\n                    }\n                } catch (e) {}\n\n                try {\n                    var html = document.documentElement ? (document.documentElement.outerHTML || \"\") : \"\";\n                    if (html) {\n                        var rawMatch = html.match(/(?:\\\"|')?(?:playerid|player_id|userid|user_id|uid|gameid|game_id|memberid|member_id)(?:\\\"|')?\\s*[:=]\\s*(?:\\\"|')([A-Za-z0-9_-]{4,128})(?:\\\"|')/i);\n                        if (rawMatch && rawMatch[1]) {\n                            var hv = clean(rawMatch[1]);\n                            if (hv) return hv;\n                        }\n                    }\n                } catch (e) {}\n\n                return \"\";\n            })();\n        "

        /**
         * First tries the named query parameters in list order and takes the first non-blank
         * trimmed value; getQueryParameter returns it already decoded and is case-sensitive. Only
         * when none has a value does it run the anchored regex over the raw encoded query, which
         * ignores case, and then decode the capture. Example: for "?uid=&PlayerId=42", uid is
         * empty and no listed name equals "PlayerId", so the regex finds "&PlayerId=42" and
         * returns "42". It returns null when parsing fails, the query is blank or nothing matches.
         */
        @JvmStatic
        fun extractPlayerIdFromUrl(url: String): String? {
            val parsed = runCatching { Uri.parse(url) }.getOrNull() ?: return null
            val keys = listOf(
                "playerid",
                "playerId",
                "player_id",
                "userid",
                "user_id",
                "uid",
                "gameid",
                "game_id",
                "memberid",
                "member_id"
            )
            val fromKnownParams = keys.asSequence()
                .mapNotNull { key -> parsed.getQueryParameter(key) }
                .map { it.trim() }
                .firstOrNull { it.isNotBlank() }
            if (!fromKnownParams.isNullOrBlank()) return fromKnownParams
            val query = parsed.encodedQuery.orEmpty()
            if (query.isBlank()) return null
            val match = playerIdQueryPattern.find(query) ?: return null
            // Uri.decode turns "%20" into a space, and the trim removes edge spaces, so a value
            // that decodes to spaces only yields null.
            val decoded = Uri.decode(match.groupValues[1]).trim()
            return decoded.takeIf { it.isNotBlank() }
        }

        /**
         * A cheap pre-check that returns true when the input contains any PLAYER_ID_KEYS entry,
         * ignoring case; blank input is false without scanning. It does not check that a value
         * follows, so "userid" alone returns true while extractPlayerIdFromQuery on the same text
         * returns null.
         */
        @JvmStatic
        fun containsPlayerIdKey(input: String): Boolean {
            if (input.isBlank()) return false
            return PLAYER_ID_KEYS.any { key -> input.contains(key, ignoreCase = true) }
        }

        /**
         * Runs the looser text pattern, so it accepts any string, not only a query. If the first
         * key it finds has a value shorter than 3 characters, that match fails and the search
         * moves on. For "uid=ab&player_id=xyz" the result is "xyz". It returns null when nothing
         * matches.
         */
        @JvmStatic
        fun extractPlayerIdFromQuery(query: String): String? {
            if (query.isBlank()) return null
            val match = playerIdTextPattern.find(query) ?: return null
            return match.groupValues[1].trim().takeIf { it.isNotBlank() }
        }

        /**
         * Accepts only a deep link whose scheme and host equal the expected literals, ignoring
         * case. The trimmed token query value must be at least 32 characters, all letters or
         * digits. Anything else gives null, including a null intent or an intent without data.
         * isLetterOrDigit is Unicode-aware, so non-ASCII letters pass this test;
         * buildMigrateLoginUrl percent-encodes the token in any case.
         */
        fun extractMigrateToken(intent: Intent?): String? {
            val data = intent?.data ?: return null
            if (!"eliteplaybd".equals(data.scheme, ignoreCase = true)) {
                return null
            }
            if (!"migrate".equals(data.host, ignoreCase = true)) {
                return null
            }
            val token = data.getQueryParameter("token")?.trim().orEmpty()
            if (token.length < 32 || !token.all { it.isLetterOrDigit() }) return null
            return token
        }

        fun extractHost(value: String): String {
            return runCatching {
                val host = Uri.parse(value).host
                host?.lowercase(Locale.US)?.removePrefix("www.")?.removePrefix("m.") ?: ""
            }.getOrDefault("")
        }

        @JvmStatic
        fun isHttpUrl(value: String): Boolean {
            val uri = Uri.parse(value)
            val scheme = uri.scheme?.lowercase(Locale.US).orEmpty()
            return scheme == "http" || scheme == "https"
        }

        /**
         * Every http or https page qualifies for probing; no host filter applies here.
         */
        @JvmStatic
        fun shouldProbePlayerId(url: String): Boolean = isHttpUrl(url)

        /**
         * Does the same prefix stripping as extractHost but on a host string already extracted,
         * trimmed first; null becomes "". isSameEntryPage runs both hosts through it so they
         * compare on equal terms.
         */
        fun normalizeHost(value: String?): String {
            return value?.trim()
                ?.lowercase(Locale.US)
                ?.removePrefix("www.")
                ?.removePrefix("m.")
                .orEmpty()
        }

        /**
         * Maps the empty path, "/" and "/index.php" to "/" so the site root and its index page
         * compare equal. Longer paths lose trailing slashes and are lowercased. "/Games/" gives
         * "/games", "/index.php/" gives "/", and "///" trims to "" and also gives "/".
         */
        fun normalizePath(value: String?): String {
            val raw = value.orEmpty().trim()
            val normalized = when {
                raw.isBlank() -> "/"
                raw.length > 1 -> raw.trimEnd('/').lowercase(Locale.US)
                else -> raw.lowercase(Locale.US)
            }
            return when (normalized) {
                "", "/", "/index.php" -> "/"
                else -> normalized
            }
        }

        /**
         * Resolves where a notification or one of its buttons should go. With a non-blank prefix,
         * the keys prefix_url, prefixUrl and prefix_target_url are tried first. After them come
         * targetUrl, url, target_url, link and then fallbackUrl, and an all-blank result becomes a
         * null URL. The mode follows the same prefix-then-generic order, and only "external",
         * "outside" or "browser" give EXTERNAL; anything else, including missing data, gives
         * INTERNAL. Example with prefix "btn1" and data
         * {"btn1_url":"/shop","open_mode":"browser"}: the URL is "/shop" and the mode is EXTERNAL.
         */
        @JvmStatic
        fun parseNotificationAction(
            data: JSONObject?,
            fallbackUrl: String?,
            prefix: String
        ): NotificationTarget {
            // data may be null and optString returns "" for a missing key, so every lookup ends as
            // a non-null string and the ifBlank chains below can rely on that.
            fun stringField(key: String): String {
                return data?.optString(key).orEmpty()
            }

            val cleanPrefix = prefix.trim()

            val actionUrl = if (cleanPrefix.isBlank()) {
                ""
            } else {
                stringField(cleanPrefix + "_url")
                    .ifBlank { stringField(cleanPrefix + "Url") }
                    .ifBlank { stringField(cleanPrefix + "_target_url") }
                    .trim()
            }

            val mode = if (cleanPrefix.isBlank()) {
                ""
            } else {
                stringField(cleanPrefix + "_open_mode")
                    .ifBlank { stringField(cleanPrefix + "OpenMode") }
                    .trim()
                    .lowercase(Locale.US)
            }

            val resolvedUrl = actionUrl
                .ifBlank { stringField("targetUrl") }
                .ifBlank { stringField("url") }
                .ifBlank { stringField("target_url") }
                .ifBlank { stringField("link") }
                .ifBlank { fallbackUrl.orEmpty() }
                .trim()
                .ifBlank { null }

            val resolvedMode = mode
                .ifBlank { stringField("openMode") }
                .ifBlank { stringField("open_mode") }
                .trim()
                .lowercase(Locale.US)

            val openMode = when (resolvedMode) {
                "external",
                "outside",
                "browser" -> OpenMode.EXTERNAL
                else -> OpenMode.INTERNAL
            }

            // The prefixed label keys apply only when a prefix is given. The generic keys cta,
            // buttonText and button_label then fill a blank label, which can still end as "".
            // showInAppBanner hides the action button in that case.
            val buttonLabel = if (cleanPrefix.isBlank()) {
                ""
            } else {
                stringField(cleanPrefix + "_label")
                    .ifBlank { stringField(cleanPrefix + "_text") }
            }.ifBlank { stringField("cta") }
                .ifBlank { stringField("buttonText") }
                .ifBlank { stringField("button_label") }

            return NotificationTarget(resolvedUrl, openMode, buttonLabel)
        }

        /**
         * Reads the push SDK's current subscription id. An exception while reading it and a null
         * id both give "", and callers treat "" as no subscription yet.
         */
        fun getPushSubscriptionId(): String {
            val id = runCatching {
                OneSignal.User.pushSubscription.id?.trim().orEmpty()
            }.getOrDefault("")
            return id.trim()
        }
    }

    lateinit var swipeRefresh: SwipeRefreshLayout
    lateinit var webView: WebView
    /**
     * Set only in hideSplash, when the fade actually starts. showOfflineOverlay checks it to
     * decide whether to ask for the splash to end.
     */
    @JvmField var splashDismissed = false
    /**
     * Set by onCreate and onNewIntent to the migration login URL they load. onResume clears it
     * once the old package is found uninstalled.
     */
    @JvmField var oldAppMigrationUrl: String? = null
    var pageLoadedFromNetwork = false
    @JvmField var hasPageError = false
    /**
     * Raised before each load started from this class, including loadPage, the migration loads and
     * the first home load.
     */
    @JvmField var expectingLoad = false
    /**
     * The most recently loaded host and the time after which it stops counting. recordLoadedHost
     * sets a 24-hour window, isKnownHost drops the host once that window passes, and openExternal
     * and non-http loads clear both fields.
     */
    var currentHost: String? = null
    var recentHostExpiry: Long = 0L
    /**
     * The last http(s) URL given to showOfflineOverlay. A null or non-http argument keeps the
     * previous value. Reconnection and the retry button reload it before falling back to the home
     * URL.
     */
    @JvmField var lastGoodUrl: String? = null

    /**
     * Volatile so that threads other than main see the latest write. The JsBridge built in
     * setupWebView receives a lambda that reads this field. onCreate restores the value from
     * preferences and onPlayerIdCaptured replaces it.
     */
    @Volatile
    @JvmField var playerId: String? = null
    /**
     * Label of where playerId came from. It becomes "cached" when preferences hold no stored
     * source.
     */
    var playerIdSource: String = "unknown"
    /**
     * The last subscription id seen by syncSubscription, kept only to log when it changes.
     * sendPushBind reads the SDK value itself into a local of the same name.
     */
    var subscriptionId: String? = null
    /**
     * Dedup state for sendPushBind: a call with the same key within 1200 ms of the last sent one
     * is dropped.
     */
    var lastPushKey: String? = null
    var lastPushTime = 0L
    /**
     * Limits the offline toast to one every 2800 ms.
     */
    var lastOfflineToastTime = 0L
    /**
     * Guards registration so that onStart, onStop and onDestroy never register twice and never
     * unregister a callback that is not registered.
     */
    var networkCallbackRegistered = false
    /**
     * Set true when onStart finds no connection.
     */
    @JvmField var offlineOnStart = false
    /**
     * Taken in onCreate. scheduleSplashHide measures the 400 ms minimum splash time from this
     * timestamp.
     */
    var splashStartTime = 0L

    /**
     * Bound in onCreate by findViewById. They are lateinit, so touching any of them before that
     * binding throws.
     */
    lateinit var splashContainer: View
    lateinit var splashSun: View
    lateinit var splashMoon: View
    lateinit var splashStarLayer: View
    lateinit var splashFogLayer: View
    lateinit var splashGlassLayer: View
    lateinit var splashCoreScene: View
    lateinit var splashLudoCrownBadge: View
    lateinit var splashEarth: View
    lateinit var splashBadge: View
    lateinit var splashGlow: View
    lateinit var splashOrbitRing: View
    lateinit var splashTokenOrbit: View
    lateinit var splashTokenLudoBlue: View
    lateinit var splashTokenDice: View
    lateinit var splashTokenLudoRed: View
    lateinit var splashTokenCarrom: View
    lateinit var splashTokenFruit: View
    lateinit var splashTokenKnife: View
    lateinit var splashTokenCrown: View
    lateinit var splashTokenDice3d: View
    lateinit var splashGamePlanetLudo: View
    lateinit var splashGamePlanetCarrom: View
    lateinit var splashGamePlanetDice: View
    lateinit var splashGamePlanetFruit: View
    lateinit var splashTitle: View
    lateinit var splashSubtitle: View
    lateinit var pageLoadingOverlay: View
    lateinit var pageLoadingCard: View
    lateinit var pageLoadingPulse: View
    lateinit var pageLoadingOrbitContainer: View
    lateinit var pageLoadingOrbit: View
    lateinit var pageLoadingSpinner: View
    lateinit var quickActionsScroll: ScrollView
    lateinit var quickActionsContainer: LinearLayout
    lateinit var inAppNotificationBanner: View
    lateinit var inAppNotificationTitle: TextView
    lateinit var inAppNotificationBody: TextView
    lateinit var inAppNotificationAction: TextView
    lateinit var inAppNotificationClose: View
    lateinit var offlineOverlay: View
    lateinit var offlineRetryButton: TextView

    /**
     * Each of these repeats forever once started. Keeping a reference is the only way hideSplash
     * and onDestroy can stop it.
     */
    var splashBadgeSpinAnimator: ObjectAnimator? = null
    var splashBadgePulseAnimator: ObjectAnimator? = null
    var splashGlowPulseAnimator: ObjectAnimator? = null
    var splashSunPulseAnimator: ObjectAnimator? = null
    var splashMoonDriftAnimator: ObjectAnimator? = null
    var splashFogDriftAnimator: ObjectAnimator? = null
    var splashGlassDriftAnimator: ObjectAnimator? = null
    var splashStarBobAnimator: ObjectAnimator? = null
    var splashCrownBobAnimator: ObjectAnimator? = null
    var splashDiceSpinAnimator: ObjectAnimator? = null
    var splashCrownBadgePulseAnimator: ObjectAnimator? = null
    var splashTokenOrbitSpinAnimator: ObjectAnimator? = null
    var splashOrbitRingSpinAnimator: ObjectAnimator? = null
    var splashTitleBobAnimator: ObjectAnimator? = null
    var splashSubtitlePulseAnimator: ObjectAnimator? = null
    /**
     * Animators created in loops. The token loop in onCreate, startPlanetAnimations and
     * startParticleAnimations each cancel and clear their list before refilling it, so a second
     * start does not stack animators.
     */
    val splashTokenAnimators = ArrayList<ObjectAnimator>()
    val planetAnimators = ArrayList<ObjectAnimator>()
    val particleAnimators = ArrayList<ObjectAnimator>()
    /**
     * The six particle views, added in a fixed order after a clear. Their index drives each
     * particle's offset, drift, rise and timing.
     */
    val goldParticles = ArrayList<View>()
    /**
     * Recreated on every showPageLoading call, after cancelLoadingAnimators stops the previous
     * set.
     */
    var pageLoadingSpinAnimator: ObjectAnimator? = null
    var pageLoadingOrbitAnimator: ObjectAnimator? = null
    var pageLoadingOrbitCounterSpinAnimator: ObjectAnimator? = null
    var pageLoadingPulseScaleAnimator: ObjectAnimator? = null
    var pageLoadingPulseAlphaAnimator: ObjectAnimator? = null

    /**
     * A main-dispatcher scope with a SupervisorJob, so one failing bootstrap or push job does not
     * cancel the others. onDestroy cancels the whole scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * The main-looper handler used for the splash hide, the banner auto-hide and every runnable
     * listed in pendingCallbacks.
     */
    @JvmField val handler = Handler(Looper.getMainLooper())
    /**
     * Lazy because an activity has no base context while its fields are initialised. The first use
     * comes from onCreate, after the activity is attached.
     */
    val appPrefs: SharedPreferences by lazy { getSharedPreferences("main_prefs", MODE_PRIVATE) }
    /**
     * Starts from a built-in home URL. onCreate replaces it with the cached home URL when
     * preferences hold a valid one.
     */
    @JvmField var config: BootstrapConfig = BootstrapConfig.fromHomeUrl("https://play-portal.example/index.php")
    var homeHost: String = ""
    /**
     * A pending WebView file request must be answered. launchFileChooser and onDestroy reply with
     * null before dropping it.
     */
    @JvmField var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * FileProvider URI of the temporary photo file made when the camera option is offered; the
     * capture intent points the camera output there.
     */
    @JvmField var cameraImageUri: Uri? = null
    /**
     * Starts as the JVM http.agent property. After setupWebView it holds the WebView agent with
     * the app suffix. sendPushBind sends it with the native bind request.
     */
    var userAgent: String = System.getProperty("http.agent") ?: ""
    /**
     * State for a page media permission request that is waiting on the Android runtime dialog. It
     * holds the WebView request, the resources the page asked for and the Android permissions
     * still missing.
     */
    @JvmField var pendingPermissionRequest: PermissionRequest? = null
    @JvmField var pendingPermissionResources: Array<String> = emptyArray()
    @JvmField var pendingAndroidPermissions: Array<String> = emptyArray()
    /**
     * Destination of the banner currently shown. Both the banner body and its action button open
     * it.
     */
    @JvmField var notificationTarget: NotificationTarget = NotificationTarget(null, OpenMode.INTERNAL, "")
    /**
     * Every host recorded by recordLoadedHost, in insertion order. It never expires on its own;
     * only openExternal empties it.
     */
    val knownHosts = LinkedHashSet<String>()
    val splashHideRunnable = Runnable { hideSplash() }
    /**
     * Runnables that cancelPendingCallbacks removes from handler and then forgets; onDestroy calls
     * it.
     */
    @JvmField val pendingCallbacks = ArrayList<Runnable>()
    @JvmField val retryDelaysMs = longArrayOf(500L, 1400L, 2800L, 5200L)
    /**
     * Lazy for the same reason as appPrefs: system services need an attached context.
     */
    val connectivityManager: ConnectivityManager by lazy {
        getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
    }
    /**
     * ConnectivityManager delivers these calls off the main thread, so both switch to the UI
     * thread. onAvailable reloads lastGoodUrl, or else the home URL, only while the offline
     * overlay is showing. onLost shows the overlay only if no network with internet remains, since
     * losing one network can leave another active.
     */
    val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            runOnUiThread {
                if (offlineOverlay.visibility == View.VISIBLE) {
                    val target = lastGoodUrl ?: config.homeUrl
                    if (isHttpUrl(target)) loadPage(target)
                }
            }
        }

        override fun onLost(network: Network) {
            runOnUiThread {
                if (!hasNetworkConnection()) showOfflineOverlay(webView.url)
            }
        }
    }
    val bannerHideRunnable = Runnable { hideInAppBanner() }
    /**
     * Created once and kept as fields so that onDestroy removes the same instances that onCreate
     * added.
     */
    val foregroundListener = NotificationWillDisplayListener(this)
    val notificationClickListener = NotificationClickListener(this)

    /**
     * Registered during construction, because the Activity Result API requires registration before
     * the activity starts. The three launchers share MainActivityCallback and differ only by the
     * number passed: 2 here, 3 for page permissions and 1 for the notification permission.
     */
    val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        MainActivityCallback(this, 2)
    )

    val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
        MainActivityCallback(this, 3)
    )

    @JvmField
    val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
        MainActivityCallback(this, 1)
    )

    /**
     * Order matters here. setContentView precedes every findViewById. Views are bound before the
     * cached config, player id and splash state are touched. The WebView is configured before
     * anything is loaded into it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, true)
        setContentView(R.layout.activity_main)
        Log.i(TAG, "main_started package=" + packageName + " version=1.0.8(9)")

        swipeRefresh = findViewById(R.id.swipeRefresh)
        webView = findViewById(R.id.webView)
        splashContainer = findViewById(R.id.splashContainer)
        splashSun = findViewById(R.id.splashSun)
        splashMoon = findViewById(R.id.splashMoon)
        splashStarLayer = findViewById(R.id.splashStarLayer)
        splashFogLayer = findViewById(R.id.splashFogLayer)
        splashGlassLayer = findViewById(R.id.splashGlassLayer)
        splashCoreScene = findViewById(R.id.splashCoreScene)
        splashLudoCrownBadge = findViewById(R.id.splashLudoCrownBadge)
        splashEarth = findViewById(R.id.splashEarth)
        splashBadge = findViewById(R.id.splashBadge)
        splashGlow = findViewById(R.id.splashGlow)
        splashOrbitRing = findViewById(R.id.splashOrbitRing)
        splashTokenOrbit = findViewById(R.id.splashTokenOrbit)
        splashTokenLudoBlue = findViewById(R.id.splashTokenLudoBlue)
        splashTokenDice = findViewById(R.id.splashTokenDice)
        splashTokenLudoRed = findViewById(R.id.splashTokenLudoRed)
        splashTokenCarrom = findViewById(R.id.splashTokenCarrom)
        splashTokenFruit = findViewById(R.id.splashTokenFruit)
        splashTokenKnife = findViewById(R.id.splashTokenKnife)
        splashTokenCrown = findViewById(R.id.splashTokenCrown)
        splashTokenDice3d = findViewById(R.id.splashTokenDice3d)
        splashGamePlanetLudo = findViewById(R.id.splashGamePlanetLudo)
        splashGamePlanetCarrom = findViewById(R.id.splashGamePlanetCarrom)
        splashGamePlanetDice = findViewById(R.id.splashGamePlanetDice)
        splashGamePlanetFruit = findViewById(R.id.splashGamePlanetFruit)
        goldParticles.clear()
        goldParticles.add(findViewById(R.id.splashGoldParticle1))
        goldParticles.add(findViewById(R.id.splashGoldParticle2))
        goldParticles.add(findViewById(R.id.splashGoldParticle3))
        goldParticles.add(findViewById(R.id.splashGoldParticle4))
        goldParticles.add(findViewById(R.id.splashGoldParticle5))
        goldParticles.add(findViewById(R.id.splashGoldParticle6))
        splashTitle = findViewById(R.id.splashTitle)
        splashSubtitle = findViewById(R.id.splashSubtitle)
        pageLoadingOverlay = findViewById(R.id.pageLoadingOverlay)
        pageLoadingCard = findViewById(R.id.pageLoadingCard)
        pageLoadingPulse = findViewById(R.id.pageLoadingPulse)
        pageLoadingOrbitContainer = findViewById(R.id.pageLoadingOrbitContainer)
        pageLoadingOrbit = findViewById(R.id.pageLoadingOrbit)
        pageLoadingSpinner = findViewById(R.id.pageLoadingSpinner)
        quickActionsScroll = findViewById(R.id.quickActionsScroll)
        quickActionsContainer = findViewById(R.id.quickActionsContainer)
        inAppNotificationBanner = findViewById(R.id.inAppNotificationBanner)
        inAppNotificationTitle = findViewById(R.id.inAppNotificationTitle)
        inAppNotificationBody = findViewById(R.id.inAppNotificationBody)
        inAppNotificationAction = findViewById(R.id.inAppNotificationAction)
        inAppNotificationClose = findViewById(R.id.inAppNotificationClose)
        offlineOverlay = findViewById(R.id.offlineOverlay)
        offlineRetryButton = findViewById(R.id.offlineRetryButton)

        // A home URL stored by cacheHomeUrl replaces the built-in default. A missing or non-http
        // stored value keeps the default.
        config = loadCachedHomeConfig() ?: config

        // Whitespace-only stored values count as absent, so a blank id is never restored.
        playerId = getPrefs().getString("last_player_id", null)?.trim()?.ifBlank { null }
        playerIdSource = getPrefs().getString("last_player_source", null)?.trim()?.ifBlank { null } ?: "cached"
        playerId?.let { cachedId ->
            Log.i(TAG, "restored cached player_id=" + cachedId + " source=" + playerIdSource)
        }

        splashStartTime = System.currentTimeMillis()
        // The layout's top padding is read once, before insets are requested, so the listener is
        // built with the padding the layout defines.
        val initialPadTop = swipeRefresh.paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(swipeRefresh, InsetsPaddingListener(initialPadTop))
        ViewCompat.requestApplyInsets(swipeRefresh)

        // Gives each animated splash view its own hardware layer, so alpha, scale and rotation
        // changes can be applied without redrawing the view's content on every frame.
        setSplashLayerType(true)

        // Start values for the entrance. Each view begins transparent and shifted or shrunk, and
        // the animate() calls below bring it to its resting values.
        splashSun.alpha = 0f
        splashSun.scaleX = 0.86f
        splashSun.scaleY = 0.86f
        splashMoon.alpha = 0f
        splashMoon.translationX = -12f
        splashMoon.translationY = -8f
        splashStarLayer.alpha = 0f
        splashFogLayer.alpha = 0f
        splashFogLayer.translationX = -28f
        splashGlassLayer.alpha = 0f
        splashCoreScene.alpha = 0f
        splashCoreScene.translationY = 128f
        splashCoreScene.scaleX = 0.9f
        splashCoreScene.scaleY = 0.9f
        splashLudoCrownBadge.alpha = 0f
        splashLudoCrownBadge.translationY = -26f
        splashEarth.alpha = 0f
        splashEarth.rotation = 0f
        splashEarth.scaleX = 0.82f
        splashEarth.scaleY = 0.82f
        splashEarth.translationY = 18f
        splashBadge.alpha = 0f
        splashBadge.rotation = 0f
        splashBadge.scaleX = 0.74f
        splashBadge.scaleY = 0.74f
        splashBadge.translationY = 10f
        splashGlow.alpha = 0f
        splashGlow.scaleX = 0.9f
        splashGlow.scaleY = 0.9f
        splashOrbitRing.alpha = 0f
        splashOrbitRing.scaleX = 0.9f
        splashOrbitRing.scaleY = 0.9f
        splashTokenOrbit.alpha = 0f
        splashTokenOrbit.scaleX = 0.92f
        splashTokenOrbit.scaleY = 0.92f
        splashTokenCrown.alpha = 0f
        splashTokenCrown.translationX = -20f
        splashTokenDice3d.alpha = 0f
        splashTokenDice3d.scaleX = 0.8f
        splashTokenDice3d.scaleY = 0.8f
        val planets = listOf(splashGamePlanetLudo, splashGamePlanetCarrom, splashGamePlanetDice, splashGamePlanetFruit)
        // Even indices start 130 px to the left and odd ones to the right; the first two start 26
        // px up and the last two 30 px down. So Ludo enters from the upper left, Carrom from the
        // upper right, Dice from the lower left and Fruit from the lower right.
        planets.forEachIndexed { index, planet ->
            planet.alpha = 0f
            planet.scaleX = 0.74f
            planet.scaleY = 0.74f
            planet.translationX = if (index % 2 == 0) -130f else 130f
            planet.translationY = if (index < 2) -26f else 30f
        }
        // Vertical offsets cycle 0, 6, 12 px, so particles 1 and 4 start level, 2 and 5 lower, 3
        // and 6 lowest.
        goldParticles.forEachIndexed { index, particle ->
            particle.alpha = 0f
            particle.scaleX = 0.7f
            particle.scaleY = 0.7f
            particle.translationY = (index % 3) * 6f
        }
        splashTitle.alpha = 0f
        splashTitle.translationY = 18f
        splashSubtitle.alpha = 0f
        splashSubtitle.translationY = 14f

        splashGlassLayer.animate().alpha(0.75f).setDuration(900L).setInterpolator(DecelerateInterpolator()).start()
        splashStarLayer.animate().alpha(1f).setDuration(700L).setInterpolator(DecelerateInterpolator()).start()
        splashSun.animate().alpha(0.9f).scaleX(1f).scaleY(1f).setDuration(760L).setInterpolator(DecelerateInterpolator()).start()
        splashMoon.animate().alpha(0.92f).translationX(0f).translationY(0f).setDuration(680L).setInterpolator(DecelerateInterpolator()).start()
        splashFogLayer.animate().alpha(0.86f).translationX(0f).setDuration(760L).setInterpolator(DecelerateInterpolator()).start()
        splashCoreScene.animate().alpha(1f).translationY(0f).scaleX(1f).scaleY(1f).setDuration(960L).setInterpolator(DecelerateInterpolator()).start()
        splashEarth.animate().alpha(1f).scaleX(1f).scaleY(1f).translationY(0f).setDuration(580L).setInterpolator(DecelerateInterpolator()).start()
        splashBadge.animate().alpha(1f).scaleX(1f).scaleY(1f).translationY(0f).setDuration(560L).setInterpolator(DecelerateInterpolator()).start()
        splashGlow.animate().alpha(0.8f).scaleX(1f).scaleY(1f).setDuration(620L).setInterpolator(DecelerateInterpolator()).start()
        splashOrbitRing.animate().alpha(0.92f).scaleX(1f).scaleY(1f).setDuration(620L).setInterpolator(DecelerateInterpolator()).start()
        splashTokenOrbit.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(660L).setInterpolator(DecelerateInterpolator()).start()
        splashTokenCrown.animate().alpha(1f).translationX(0f).setDuration(740L).setInterpolator(DecelerateInterpolator()).start()
        splashTokenDice3d.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(720L).setInterpolator(DecelerateInterpolator()).start()
        // The planets stagger in 90 ms apart after a 180 ms base, so their fades begin at 180,
        // 270, 360 and 450 ms.
        planets.forEachIndexed { index, planet ->
            planet.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .translationX(0f)
                .translationY(0f)
                .setStartDelay((180 + index * 90).toLong())
                .setDuration(760L)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }
        splashLudoCrownBadge.animate().alpha(1f).translationY(0f).setStartDelay(120L).setDuration(620L).setInterpolator(DecelerateInterpolator()).start()
        // Particle fades start 65 ms apart from 120 ms, so the sixth begins at 120 + 5 × 65 = 445
        // ms.
        goldParticles.forEachIndexed { index, particle ->
            particle.animate().alpha(0.96f).scaleX(1f).scaleY(1f).setStartDelay((120 + index * 65).toLong()).setDuration(540L).setInterpolator(DecelerateInterpolator()).start()
        }
        splashTitle.animate().alpha(1f).translationY(0f).setStartDelay(100L).setDuration(460L).setInterpolator(DecelerateInterpolator()).start()
        splashSubtitle.animate().alpha(0.9f).translationY(0f).setStartDelay(180L).setDuration(460L).setInterpolator(DecelerateInterpolator()).start()

        // One full turn every 11.2 s. The linear interpolator keeps the speed even across the
        // repeat point, so the spin never visibly pauses.
        splashBadgeSpinAnimator = ObjectAnimator.ofFloat(splashBadge, View.ROTATION, 0f, 360f).apply {
            duration = 11200L
            repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
        }
        splashBadgePulseAnimator = ObjectAnimator.ofPropertyValuesHolder(
            splashBadge,
            PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.05f, 1f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.05f, 1f)
        ).apply {
            duration = 1800L
            repeatCount = ObjectAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }
        splashGlowPulseAnimator = ObjectAnimator.ofFloat(splashGlow, View.ALPHA, 0.62f, 0.9f, 0.62f).apply {
            duration = 2800L
            repeatCount = ObjectAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }
        splashSunPulseAnimator = ObjectAnimator.ofPropertyValuesHolder(
            splashSun,
            PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.08f, 1f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.08f, 1f),
            PropertyValuesHolder.ofFloat(View.ALPHA, 0.68f, 0.96f, 0.68f)
        ).apply {
            duration = 3400L
            repeatCount = ObjectAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }
        splashMoonDriftAnimator = ObjectAnimator.ofPropertyValuesHolder(
            splashMoon,
            PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f, 8f, 0f, -8f, 0f),
            PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, -6f, 0f, 6f, 0f)
        ).apply {
            duration = 6400L
            repeatCount = ObjectAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }
        splashFogDriftAnimator = ObjectAnimator.ofFloat(splashFogLayer, View.TRANSLATION_X, -18f, 18f, -18f).apply {
            duration = 8800L
            repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
        }
        splashGlassDriftAnimator = ObjectAnimator.ofFloat(splashGlassLayer, View.TRANSLATION_Y, -7f, 6f, -7f).apply {
            duration = 7800L
            repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
        }
        splashStarBobAnimator = ObjectAnimator.ofFloat(splashStarLayer, View.TRANSLATION_Y, 0f, -10f, 0f, 10f, 0f).apply {
            duration = 12500L
            repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
        }
        splashTokenOrbitSpinAnimator = ObjectAnimator.ofFloat(splashTokenOrbit, View.ROTATION, 0f, 360f).apply {
            duration = 5200L
            repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
        }
        // Turns in the opposite direction to the token orbit, from 0 to -360, and more slowly, 7.6
        // s against 5.2 s, so the ring and the tokens counter-rotate.
        splashOrbitRingSpinAnimator = ObjectAnimator.ofFloat(splashOrbitRing, View.ROTATION, 0f, -360f).apply {
            duration = 7600L
            repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
        }
        splashCrownBobAnimator = ObjectAnimator.ofPropertyValuesHolder(
            splashTokenCrown,
            PropertyValuesHolder.ofFloat(View.TRANSLATION_X, -20f, 18f, -20f),
            PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, -10f, 5f, 0f),
            PropertyValuesHolder.ofFloat(View.ROTATION, -12f, 10f, -12f)
        ).apply {
            duration = 5200L
            repeatCount = ObjectAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }
        splashDiceSpinAnimator = ObjectAnimator.ofPropertyValuesHolder(
            splashTokenDice3d,
            PropertyValuesHolder.ofFloat(View.ROTATION, 0f, 180f, 360f),
            PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.2f, 1f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.2f, 1f)
        ).apply {
            duration = 2400L
            repeatCount = ObjectAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }
        splashCrownBadgePulseAnimator = ObjectAnimator.ofPropertyValuesHolder(
            splashLudoCrownBadge,
            PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.06f, 1f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.06f, 1f)
        ).apply {
            duration = 2200L
            repeatCount = ObjectAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }
        splashTitleBobAnimator = ObjectAnimator.ofFloat(splashTitle, View.TRANSLATION_Y, 0f, -4f, 0f).apply {
            duration = 2200L
            repeatCount = ObjectAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }
        splashSubtitlePulseAnimator = ObjectAnimator.ofFloat(splashSubtitle, View.ALPHA, 0.72f, 1f, 0.72f).apply {
            duration = 1800L
            repeatCount = ObjectAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }

        splashTokenAnimators.forEach { it.cancel() }
        splashTokenAnimators.clear()
        // Per-token offsets alternate by index to keep the tokens out of step. Index 0 gets tx 10,
        // ty -9, rotation 12, a 3600 ms period and no delay. Index 7 gets tx -8, ty -6, rotation
        // -12, a period of 3600 + 7 × 280 = 5560 ms and a start delay of 840 ms.
        listOf(
            splashTokenLudoBlue,
            splashTokenDice,
            splashTokenLudoRed,
            splashTokenCarrom,
            splashTokenFruit,
            splashTokenKnife,
            splashTokenCrown,
            splashTokenDice3d
        ).forEachIndexed { index, token ->
            val tx = if (index % 3 == 0) 10f else -8f
            val ty = if (index % 2 == 0) -9f else -6f
            val rot = if (index % 2 == 0) 12f else -12f
            val animator = ObjectAnimator.ofPropertyValuesHolder(
                token,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f, tx, 0f, -tx * 0.6f, 0f),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, ty, 0f, ty * 0.45f, 0f),
                PropertyValuesHolder.ofFloat(View.ROTATION, 0f, rot, 0f)
            ).apply {
                duration = 3600L + (index * 280L)
                startDelay = index * 120L
                repeatCount = ObjectAnimator.INFINITE
                interpolator = AccelerateDecelerateInterpolator()
                start()
            }
            splashTokenAnimators += animator
        }

        startPlanetAnimations()
        startParticleAnimations()
        // Called right after setup. The splash therefore ends once 400 ms have passed since
        // splashStartTime, followed by its fade, whether or not a page has loaded.
        scheduleSplashHide()

        offlineRetryButton.setOnClickListener { onRetryClicked() }
        inAppNotificationClose.setOnClickListener { hideInAppBanner() }
        // The banner body and its action button behave the same way: the banner is hidden first,
        // then the stored target opens.
        inAppNotificationBanner.setOnClickListener {
            hideInAppBanner()
            openTarget(notificationTarget)
        }
        inAppNotificationAction.setOnClickListener {
            hideInAppBanner()
            openTarget(notificationTarget)
        }

        // The callback replaces the layout's own test of whether its child can scroll up.
        // Pull-to-refresh starts only when the WebView's own scroll offset is at the top.
        swipeRefresh.setOnChildScrollUpCallback { _, _ -> webView.scrollY > 0 }
        swipeRefresh.setOnRefreshListener { onRefreshRequested() }
        updateSwipeEnabled()

        // Back walks the WebView history first. Only when no history is left does it ask before
        // leaving.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        showExitDialog()
                    }
                }
            }
        )

        setupWebView()

        OneSignal.Notifications.addForegroundLifecycleListener(foregroundListener)
        OneSignal.Notifications.addClickListener(notificationClickListener)

        // Two main-scope coroutines start here: a bootstrap refresh with the flag false, and the
        // notification permission request. syncSubscription runs synchronously and binds only if
        // the SDK already reports a subscription id.
        scope.launch { refreshBootstrap(this@MainActivity, false) }
        scope.launch { requestNotificationPermission(this@MainActivity) }
        syncSubscription("on_create")

        // At most one initial load happens here. Restored WebView state wins, then a valid
        // migration token, then the home URL with the source parameter when it is http(s). With
        // none of these, nothing is loaded here.
        val migrateToken = extractMigrateToken(intent)
        val restored = savedInstanceState != null
        if (restored) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState)
            }
        } else if (migrateToken != null) {
            expectingLoad = true
            // The same token and config always give the same URL, so the stored migration URL
            // equals the one loaded.
            oldAppMigrationUrl = buildMigrateLoginUrl(migrateToken)
            webView.loadUrl(buildMigrateLoginUrl(migrateToken))
        } else if (isHttpUrl(config.homeUrl)) {
            expectingLoad = true
            homeHost = extractHost(config.homeUrl)
            webView.loadUrl(appendSourceParam(config.homeUrl))
        }
        // With a valid cached home URL the start stops here. Without one, a fresh start with no
        // token also runs applyBootstrap with the WebView's current URL. A restored or migration
        // start instead launches a second refreshBootstrap.
        val cachedHomeUrl = getPrefs().getString("cached_home_url", null)
        if (cachedHomeUrl != null && isHttpUrl(cachedHomeUrl)) {
            return
        }
        val loadHomeWhenReady = !restored && migrateToken == null
        scope.launch {
            if (loadHomeWhenReady) applyBootstrap(this@MainActivity, webView.url) else refreshBootstrap(this@MainActivity, false)
        }
    }

    /**
     * Handles a migration deep link that arrives while the activity already exists. setIntent
     * makes later getIntent calls see the new link. Intents without a valid token change nothing.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val token = extractMigrateToken(intent)
        if (token != null && isHttpUrl(buildMigrateLoginUrl(token))) {
            expectingLoad = true
            oldAppMigrationUrl = buildMigrateLoginUrl(token)
            webView.loadUrl(buildMigrateLoginUrl(token))
        }
    }

    /**
     * Flushes cookies to persistent storage before pausing, so cookies a page set survive if the
     * process is killed in the background. pauseTimers halts JavaScript timers for every WebView
     * in the process, and onResume resumes them.
     */
    override fun onPause() {
        super.onPause()
        CookieManager.getInstance().flush()
        webView.onPause()
        webView.pauseTimers()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        webView.resumeTimers()
        syncSubscription("on_resume")
        // The start fetches its own config while the splash shows; coming back later refreshes it.
        if (splashDismissed) {
            scope.launch { refreshBootstrap(this@MainActivity, true) }
        }
        // Migration cleanup. The first resume that finds the old package gone records that in
        // preferences, drops the stored migration URL and shows one toast. After that the check is
        // skipped.
        if (!getPrefs().getBoolean("old_app_migration_done", false) && !isOldAppInstalled()) {
            getPrefs().edit().putBoolean("old_app_migration_done", true).apply()
            oldAppMigrationUrl = null
            Toast.makeText(this, getString(R.string.old_app_removed), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Saves the WebView's back-forward history, so that after recreation onCreate can restore it
     * instead of loading the home page again.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView.saveState(outState)
    }

    /**
     * Teardown order: network callback, coroutines, queued callbacks, push listeners, every
     * animator, the pending file request (answered with null), and the WebView last, once nothing
     * can post more work to it.
     */
    override fun onDestroy() {
        if (networkCallbackRegistered) {
            // unregisterNetworkCallback throws for a callback that is not registered, hence the
            // flag check and the catch.
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback)
            } catch (_: Throwable) {
            }
            networkCallbackRegistered = false
        }
        scope.cancel()
        cancelPendingCallbacks()
        handler.removeCallbacks(bannerHideRunnable)
        OneSignal.Notifications.removeForegroundLifecycleListener(foregroundListener)
        OneSignal.Notifications.removeClickListener(notificationClickListener)
        splashBadgeSpinAnimator?.cancel()
        splashBadgePulseAnimator?.cancel()
        splashGlowPulseAnimator?.cancel()
        splashSunPulseAnimator?.cancel()
        splashMoonDriftAnimator?.cancel()
        splashFogDriftAnimator?.cancel()
        splashGlassDriftAnimator?.cancel()
        splashStarBobAnimator?.cancel()
        splashCrownBobAnimator?.cancel()
        splashDiceSpinAnimator?.cancel()
        splashCrownBadgePulseAnimator?.cancel()
        splashTokenOrbitSpinAnimator?.cancel()
        splashOrbitRingSpinAnimator?.cancel()
        splashTitleBobAnimator?.cancel()
        splashSubtitlePulseAnimator?.cancel()
        splashTokenAnimators.forEach { it.cancel() }
        splashTokenAnimators.clear()
        planetAnimators.forEach { it.cancel() }
        planetAnimators.clear()
        particleAnimators.forEach { it.cancel() }
        particleAnimators.clear()
        handler.removeCallbacks(splashHideRunnable)
        cancelLoadingAnimators()
        filePathCallback?.onReceiveValue(null)
        filePathCallback = null
        webView.destroy()
        super.onDestroy()
    }

    /**
     * Registers for default-network changes while the activity is visible. If registration throws,
     * the flag stays false and the next onStart tries again. With no connection at start, the
     * offline overlay appears at once.
     */
    override fun onStart() {
        super.onStart()
        if (!networkCallbackRegistered) {
            try {
                connectivityManager.registerDefaultNetworkCallback(networkCallback)
                networkCallbackRegistered = true
            } catch (_: Throwable) {
            }
        }
        if (!hasNetworkConnection()) {
            offlineOnStart = true
            showOfflineOverlay(webView.url)
        }
    }

    /**
     * Unregisters before super.onStop so network callbacks stop while the activity is in the
     * background; onStart registers again.
     */
    override fun onStop() {
        if (networkCallbackRegistered) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback)
            } catch (_: Throwable) {
            }
            networkCallbackRegistered = false
        }
        super.onStop()
    }

    /**
     * Builds a config from the stored home URL only when the trimmed value is http(s). null tells
     * onCreate to keep the default it already has.
     */
    fun loadCachedHomeConfig(): BootstrapConfig? {
        val cachedUrl = getPrefs()
            .getString("cached_home_url", null)
            ?.trim()
            .orEmpty()
        if (!isHttpUrl(cachedUrl)) return null
        return BootstrapConfig.fromHomeUrl(cachedUrl)
    }

    /**
     * Fetches the bootstrap document (/bootstrap.json on the current home's origin) and reads it into a
     * config; on any failure the config has a blank home URL, which keeps the cached or current one.
     */
    fun loadConfig(): BootstrapConfig {
        val result = runCatching {
            val home = Uri.parse(config.homeUrl)
            // Only the scheme and authority of the home URL are kept, so the document always comes
            // from the origin root. encodedAuthority keeps any port and user info, while the home
            // URL's path and query are dropped.
            val connection = URL(home.scheme + "://" + home.encodedAuthority + "/bootstrap.json").openConnection() as HttpURLConnection
            // Seven-second connect and read timeouts, so a slow server ends in the blank-home
            // result rather than hanging.
            connection.connectTimeout = 7000
            connection.readTimeout = 7000
            // disconnect runs in finally even when reading throws. An error status of 400 or above
            // makes inputStream throw, which leads to the failure result.
            val raw = try {
                connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader -> reader.readText() }
            } finally {
                connection.disconnect()
            }
            val json = JSONObject(raw)
            // A missing array gives an empty list, and each entry is trimmed. patterns compiles
            // every entry as a Regex, so one invalid pattern throws and turns the whole fetch into
            // the failure result.
            fun strings(array: JSONArray?) = (0 until (array?.length() ?: 0)).map { array!!.getString(it).trim() }
            fun patterns(array: JSONArray?) = strings(array).map { Regex(it) }
            val actions = json.optJSONArray("quick_actions")
            // Each entry becomes a QuickAction. Missing strings become "", a missing order becomes
            // 0, and only open_mode "external", in any case, opens outside the app.
            val quickActions = (0 until (actions?.length() ?: 0)).map { index ->
                val action = actions!!.getJSONObject(index)
                QuickAction(
                    action.optString("id"),
                    action.optString("label"),
                    action.optString("url"),
                    if (action.optString("open_mode").equals("external", true)) OpenMode.EXTERNAL else OpenMode.INTERNAL,
                    action.optString("emoji"),
                    action.optInt("order"),
                    patterns(action.optJSONArray("visible_on"))
                )
            }
            // Positions this document does not fill receive blank strings, empty collections,
            // disabled bridge features and null. allowed_hosts is lowercased and deduplicated by
            // toSet, pull_to_refresh defaults to true, and the raw JSON text is kept on the
            // result.
            BootstrapConfig(
                json.optString("home_url").trim(),
                "",
                json.optString("push_bind_url").trim(),
                strings(json.optJSONArray("allowed_hosts")).map { it.lowercase(Locale.US) }.toSet(),
                patterns(json.optJSONArray("force_external_patterns")),
                patterns(json.optJSONArray("force_inside_patterns")),
                emptyList(), emptyList(), emptyList<BackRedirectRule>(), emptySet(), emptySet(), emptyMap(),
                quickActions,
                json.optBoolean("pull_to_refresh", true),
                BridgeFeatures(false, false, false, false),
                null
            ).also { it.raw = raw }
        }
        result.exceptionOrNull()?.let { error ->
            Log.w(TAG, "bootstrap fetch failed home=" + config.homeUrl + " error=" + error.message)
        }
        return result.getOrElse { BootstrapConfig.fromHomeUrl("") }
    }

    /**
     * Stores the home URL only when it is http(s), so a failed fetch's blank URL never overwrites
     * a good cached one. apply writes asynchronously.
     */
    fun cacheHomeUrl(newConfig: BootstrapConfig) {
        val url = newConfig.homeUrl.trim()
        if (!isHttpUrl(url)) return
        getPrefs().edit().putString("cached_home_url", url).apply()
    }

    /**
     * Disabling also stops a refresh spinner that is already running. Enabling leaves the spinner
     * as it is.
     */
    fun updateSwipeEnabled() {
        if (!config.pullToRefreshEnabled) {
            swipeRefresh.isEnabled = false
            swipeRefresh.isRefreshing = false
            return
        }
        swipeRefresh.isEnabled = true
    }

    fun setupWebView() {
        // Cookies, third-party ones included, are accepted and kept by CookieManager. sendPushBind
        // later reads them from there for the native bind request.
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        val settings = webView.settings
        // JavaScript and DOM storage must stay on, because the probe script reads localStorage and
        // sessionStorage and bindPushInWebView runs a fetch inside the page. File and content
        // access let pages load file: and content: URLs. The mixed-content mode lets an https page
        // load some http subresources.
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.allowFileAccess = true
        settings.allowContentAccess = true
        settings.mediaPlaybackRequiresUserGesture = false
        settings.javaScriptCanOpenWindowsAutomatically = true
        // With multiple windows off, window.open and links aimed at a new window navigate this
        // same WebView.
        settings.setSupportMultipleWindows(false)
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        settings.offscreenPreRaster = true

        // Appends the app suffix to the current agent, so calling setupWebView a second time would
        // append it again. userAgent keeps the combined string.
        settings.userAgentString = settings.userAgentString + " " + getString(R.string.webview_ua_suffix)
        userAgent = settings.userAgentString
        // Exposes the bridge object to every page and frame loaded, under the name shown. The
        // first lambda hands it the current playerId, and the second sends ids it reports into
        // onPlayerIdCaptured with the source "js_bridge". bindPushInWebView calls
        // reportPushBindResult on this same object.
        webView.addJavascriptInterface(
            JsBridge(
                applicationContext,
                { playerId },
                { id: String -> onPlayerIdCaptured(id, "js_bridge") }
            ),
            "GameZoonNative"
        )

        webView.webChromeClient = MainWebChromeClient(this)

        webView.webViewClient = MainWebViewClient(this)
    }

    fun cancelPendingCallbacks() {
        pendingCallbacks.forEach { handler.removeCallbacks(it) }
        pendingCallbacks.clear()
    }

    fun getPrefs(): SharedPreferences = appPrefs

    /**
     * Applies one layer type to the splash container and its animated children. true uses hardware
     * layers; false removes them and releases their memory.
     */
    fun setSplashLayerType(hardware: Boolean) {
        val layerType = if (hardware) View.LAYER_TYPE_HARDWARE else View.LAYER_TYPE_NONE
        listOf(
            splashContainer,
            splashStarLayer,
            splashFogLayer,
            splashGlassLayer,
            splashSun,
            splashMoon,
            splashCoreScene,
            splashLudoCrownBadge,
            splashEarth,
            splashBadge,
            splashGlow,
            splashOrbitRing,
            splashTokenOrbit,
            splashTokenCrown,
            splashTokenDice3d,
            splashGamePlanetLudo,
            splashGamePlanetCarrom,
            splashGamePlanetDice,
            splashGamePlanetFruit
        ).forEach { it.setLayerType(layerType, null) }
    }

    /**
     * Each planet gets two loops: an orbit that drifts out, back, then 72% of the way to the other
     * side while swelling to 1.12, and a constant spin. For index 1 (Carrom): dx is -32, dy is
     * -18, the orbit takes 6800 + 850 = 7650 ms, and the spin goes to -360 over 9800 + 1200 =
     * 11000 ms.
     */
    fun startPlanetAnimations() {
        planetAnimators.forEach { it.cancel() }
        planetAnimators.clear()
        listOf(splashGamePlanetLudo, splashGamePlanetCarrom, splashGamePlanetDice, splashGamePlanetFruit).forEachIndexed { index, planet ->
            val dx = if (index % 2 == 0) 32f else -32f
            val dy = if (index < 2) -18f else 18f
            val orbit = ObjectAnimator.ofPropertyValuesHolder(
                planet,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f, dx, 0f, -dx * 0.72f, 0f),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, dy, 0f, -dy * 0.72f, 0f),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.12f, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.12f, 1f)
            ).apply {
                duration = 850L * index + 6800L
                repeatCount = ObjectAnimator.INFINITE
                interpolator = AccelerateDecelerateInterpolator()
                start()
            }
            planetAnimators += orbit
            val spinTarget = if (index % 2 == 0) 360f else -360f
            val spin = ObjectAnimator.ofFloat(planet, View.ROTATION, 0f, spinTarget).apply {
                duration = index * 1200L + 9800L
                repeatCount = ObjectAnimator.INFINITE
                interpolator = LinearInterpolator()
                start()
            }
            planetAnimators += spin
        }
    }

    /**
     * Each particle gets a float loop and a separate alpha loop with different periods. For index
     * 3: drift is -16 and rise is 42, so Y moves 0, -42, 0, -11.76, 0. The float period is 4200 +
     * 1380 = 5580 ms and the alpha period is 2800 + 780 = 3580 ms.
     */
    fun startParticleAnimations() {
        particleAnimators.forEach { it.cancel() }
        particleAnimators.clear()
        goldParticles.forEachIndexed { index, particle ->
            val drift = if (index % 2 == 0) 16f else -16f
            val rise = index * 4f + 30f
            val floatAnimator = ObjectAnimator.ofPropertyValuesHolder(
                particle,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f, drift, -drift * 0.55f, 0f),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, -rise, 0f, 0.28f * -rise, 0f),
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0.85f, 1.18f, 0.85f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.85f, 1.18f, 0.85f)
            ).apply {
                duration = 460L * index + 4200L
                repeatCount = ObjectAnimator.INFINITE
                interpolator = AccelerateDecelerateInterpolator()
                start()
            }
            particleAnimators += floatAnimator
            val alphaAnimator = ObjectAnimator.ofFloat(particle, View.ALPHA, 0.55f, 0.95f, 0.55f).apply {
                duration = index * 260L + 2800L
                repeatCount = ObjectAnimator.INFINITE
                interpolator = AccelerateDecelerateInterpolator()
                start()
            }
            particleAnimators += alphaAnimator
        }
    }

    /**
     * Enforces a 400 ms minimum splash time counted from splashStartTime. At 150 ms elapsed it
     * posts the hide 250 ms later; at 400 ms or more it hides immediately. Any earlier pending
     * hide is removed first so only one stays queued. A splash that is no longer visible is
     * ignored.
     */
    fun scheduleSplashHide() {
        if (splashContainer.visibility != View.VISIBLE) return
        val elapsed = System.currentTimeMillis() - splashStartTime
        val remaining = (400L - elapsed).coerceAtLeast(0L)
        handler.removeCallbacks(splashHideRunnable)
        if (remaining == 0L) {
            hideSplash()
        } else {
            handler.postDelayed(splashHideRunnable, remaining)
        }
    }

    /**
     * Cancels every splash loop before fading, so nothing keeps animating under the fade. The
     * container becomes GONE only when the 260 ms fade ends, so until then the visibility check at
     * the top still passes.
     */
    fun hideSplash() {
        if (splashContainer.visibility != View.VISIBLE) return
        splashDismissed = true
        handler.removeCallbacks(splashHideRunnable)
        splashBadgeSpinAnimator?.cancel()
        splashBadgePulseAnimator?.cancel()
        splashGlowPulseAnimator?.cancel()
        splashSunPulseAnimator?.cancel()
        splashMoonDriftAnimator?.cancel()
        splashFogDriftAnimator?.cancel()
        splashGlassDriftAnimator?.cancel()
        splashStarBobAnimator?.cancel()
        splashCrownBobAnimator?.cancel()
        splashDiceSpinAnimator?.cancel()
        splashCrownBadgePulseAnimator?.cancel()
        splashTokenOrbitSpinAnimator?.cancel()
        splashOrbitRingSpinAnimator?.cancel()
        splashTitleBobAnimator?.cancel()
        splashSubtitlePulseAnimator?.cancel()
        splashTokenAnimators.forEach { it.cancel() }
        splashTokenAnimators.clear()
        planetAnimators.forEach { it.cancel() }
        planetAnimators.clear()
        particleAnimators.forEach { it.cancel() }
        particleAnimators.clear()
        splashContainer.animate()
            .alpha(0f)
            .setDuration(260L)
            .withEndAction { splashContainer.visibility = View.GONE }
            .start()
    }

    /**
     * Returns early when both overlay and card are already visible, so repeated calls do not
     * restart the animation. Otherwise both fade in from 0, the card grows from 0.92, and five
     * fresh loops start after the old ones are cancelled.
     */
    fun showPageLoading() {
        if (pageLoadingOverlay.visibility == View.VISIBLE && pageLoadingCard.visibility == View.VISIBLE) return
        pageLoadingOverlay.alpha = 0f
        pageLoadingOverlay.visibility = View.VISIBLE
        pageLoadingCard.alpha = 0f
        pageLoadingCard.scaleX = 0.92f
        pageLoadingCard.scaleY = 0.92f
        pageLoadingCard.visibility = View.VISIBLE
        pageLoadingOverlay.animate().alpha(1f).setDuration(120L).start()
        pageLoadingCard.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(200L).setInterpolator(DecelerateInterpolator()).start()
        cancelLoadingAnimators()
        pageLoadingSpinAnimator = ObjectAnimator.ofFloat(pageLoadingSpinner, View.ROTATION, 0f, 360f).apply {
            duration = 1400L
            repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
        }
        pageLoadingOrbitAnimator = ObjectAnimator.ofFloat(pageLoadingOrbitContainer, View.ROTATION, 0f, 360f).apply {
            duration = 1800L
            repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
        }
        pageLoadingOrbitCounterSpinAnimator = ObjectAnimator.ofFloat(pageLoadingOrbit, View.ROTATION, 0f, -360f).apply {
            duration = 2500L
            repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator()
            start()
        }
        pageLoadingPulseScaleAnimator = ObjectAnimator.ofPropertyValuesHolder(
            pageLoadingPulse,
            PropertyValuesHolder.ofFloat(View.SCALE_X, 0.88f, 1.06f, 0.88f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.88f, 1.06f, 0.88f)
        ).apply {
            duration = 1200L
            repeatCount = ObjectAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }
        pageLoadingPulseAlphaAnimator = ObjectAnimator.ofFloat(pageLoadingPulse, View.ALPHA, 0.45f, 0.95f, 0.45f).apply {
            duration = 1200L
            repeatCount = ObjectAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            start()
        }
    }

    /**
     * Returns only when neither view is VISIBLE, so a single visible one is enough to run the
     * fade. Each view goes GONE in its own end action, while the loops stop at once rather than
     * after the fade.
     */
    fun hidePageLoading() {
        if (pageLoadingOverlay.visibility != View.VISIBLE && pageLoadingCard.visibility != View.VISIBLE) return
        pageLoadingCard.animate()
            .alpha(0f)
            .scaleX(0.94f)
            .scaleY(0.94f)
            .setDuration(120L)
            .withEndAction { pageLoadingCard.visibility = View.GONE }
            .start()
        pageLoadingOverlay.animate()
            .alpha(0f)
            .setDuration(150L)
            .withEndAction { pageLoadingOverlay.visibility = View.GONE }
            .start()
        cancelLoadingAnimators()
    }

    fun cancelLoadingAnimators() {
        pageLoadingSpinAnimator?.cancel()
        pageLoadingOrbitAnimator?.cancel()
        pageLoadingOrbitCounterSpinAnimator?.cancel()
        pageLoadingPulseScaleAnimator?.cancel()
        pageLoadingPulseAlphaAnimator?.cancel()
    }

    /**
     * Stores the target first, because the banner's click handlers read notificationTarget. The
     * action button shows only when there is both a label and a URL. The banner restarts 56 dp
     * above its place and slides in over 220 ms. The auto-hide is posted again for 6 s, so a new
     * notification extends the display time.
     */
    fun showInAppBanner(notification: INotification, target: NotificationTarget) {
        notificationTarget = target
        inAppNotificationTitle.text = notification.title.orEmpty()
        inAppNotificationBody.text = notification.body.orEmpty()
        val label = target.buttonLabel?.trim().orEmpty()
        if (label.isNotBlank() && !target.url.isNullOrBlank()) {
            inAppNotificationAction.text = label
            inAppNotificationAction.visibility = View.VISIBLE
        } else {
            inAppNotificationAction.visibility = View.GONE
        }
        inAppNotificationBanner.animate().cancel()
        inAppNotificationBanner.translationY = -dpToPx(56).toFloat()
        inAppNotificationBanner.alpha = 0f
        inAppNotificationBanner.visibility = View.VISIBLE
        inAppNotificationBanner.animate().translationY(0f).alpha(1f).setDuration(220L).setInterpolator(DecelerateInterpolator()).start()
        handler.removeCallbacks(bannerHideRunnable)
        handler.postDelayed(bannerHideRunnable, 6000L)
    }

    /**
     * Removes the pending auto-hide even when the banner is already hidden.
     */
    fun hideInAppBanner() {
        handler.removeCallbacks(bannerHideRunnable)
        if (inAppNotificationBanner.visibility != View.VISIBLE) return
        inAppNotificationBanner.animate()
            .translationY(-dpToPx(56).toFloat())
            .alpha(0f)
            .setDuration(180L)
            .withEndAction { inAppNotificationBanner.visibility = View.GONE }
            .start()
    }

    /**
     * Without a connection it stops the spinner the swipe started and shows the offline overlay
     * instead of reloading.
     */
    fun onRefreshRequested() {
        if (!hasNetworkConnection()) {
            swipeRefresh.isRefreshing = false
            showOfflineOverlay(webView.url)
            return
        }
        webView.reload()
    }

    /**
     * Hides the offline overlay first, which makes the WebView visible again. Then it records the
     * host as known before the load begins.
     */
    fun loadPage(url: String) {
        hideOfflineOverlay()

        expectingLoad = true
        recordLoadedHost(url)
        webView.loadUrl(url)
    }

    fun isKnownHost(url: String): Boolean {
        val now = System.currentTimeMillis()
        if (currentHost != null && now > recentHostExpiry) {
            currentHost = null
            recentHostExpiry = 0L
        }
        if (!isHttpUrl(url)) return false
        val host = runCatching { Uri.parse(url).host?.lowercase(Locale.US).orEmpty() }.getOrDefault("")
        if (host.isBlank()) return false
        val known = LinkedHashSet<String>()
        currentHost?.let { known.add(it) }
        known.addAll(knownHosts)
        if (known.isEmpty()) return false
        val normalizedHost = host.removePrefix("www.").removePrefix("m.")
        return known.any { base ->
            val normalizedBase = base.removePrefix("www.").removePrefix("m.")
            normalizedHost == normalizedBase || normalizedHost.endsWith(".$normalizedBase")
        }
    }

    /**
     * A non-http URL, or one without a host, clears the current host instead of recording it.
     * Otherwise the lowercased host becomes current for 86,400,000 ms, which is 24 hours computed
     * in Long, and it stays in knownHosts until openExternal clears the set.
     */
    fun recordLoadedHost(url: String) {
        if (!isHttpUrl(url)) {
            currentHost = null
            recentHostExpiry = 0L
            return
        }
        val host = runCatching { Uri.parse(url).host?.lowercase(Locale.US).orEmpty() }.getOrDefault("")
        if (host.isBlank()) {
            currentHost = null
            recentHostExpiry = 0L
            return
        }
        currentHost = host
        knownHosts.add(host)
        recentHostExpiry = System.currentTimeMillis() + 24 * 60 * 60 * 1000L
    }

    /**
     * Adds src through Uri.Builder, which encodes the value and keeps the existing query, so
     * "?a=1" becomes "?a=1&src=…". A URL that already has src ends up with two src parameters.
     */
    fun appendSourceParam(url: String): String {
        val source = "entolas_online"
        if (source.isBlank()) return url
        return try {
            Uri.parse(url)
                .buildUpon()
                .appendQueryParameter("src", source)
                .build()
                .toString()
        } catch (_: Throwable) {
            url
        }
    }

    /**
     * Targets migrate_login.php at the origin of the configured home URL. When that URL has no
     * scheme or host, it uses the built-in origin instead. The token is percent-encoded into the
     * query.
     */
    fun buildMigrateLoginUrl(token: String): String {
        val configured = runCatching { Uri.parse(config.homeUrl) }.getOrNull()
        val host = configured?.host
        val base = if (configured?.scheme != null && host != null && host.isNotBlank()) {
            configured.scheme + "://" + configured.encodedAuthority
        } else {
            "https://play-portal.example"
        }
        return "$base/migrate_login.php?token=${Uri.encode(token)}"
    }

    /**
     * Leaving the app forgets every recorded host, so isKnownHost returns false for all URLs until
     * something loads again. When no app can handle the link, startActivity throws; the failure is
     * shown as a toast instead of a crash.
     */
    fun openExternal(url: String) {
        currentHost = null
        recentHostExpiry = 0L
        knownHosts.clear()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        val opened = runCatching { startActivity(intent) }
        if (opened.isFailure) {
            Toast.makeText(this, getString(R.string.external_open_failed), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A blank URL does nothing. The URL is first made absolute against the home origin. An
     * INTERNAL target goes to loadPage only when the result is http(s); otherwise it is handed to
     * openExternal like an EXTERNAL one.
     */
    fun openTarget(target: NotificationTarget) {
        val url = target.url?.trim().orEmpty()
        if (url.isBlank()) return
        val resolved = resolveAbsoluteUrl(url)
        when (target.openMode) {
            OpenMode.INTERNAL -> {
                if (isHttpUrl(resolved)) {
                    loadPage(resolved)
                } else {
                    openExternal(resolved)
                }
            }
            OpenMode.EXTERNAL -> openExternal(resolved)
        }
    }

    /**
     * Absolute http(s) URLs pass through trimmed. Everything else is joined to the home URL's
     * scheme and authority, with a slash added when missing, so "/shop?x=1" and "shop?x=1" both
     * become origin + "/shop?x=1". Other schemes are joined the same way, because only the two
     * http prefixes are checked.
     */
    fun resolveAbsoluteUrl(url: String): String {
        val trimmed = url.trim()
        if (trimmed.startsWith("http://", true) ||
            trimmed.startsWith("https://", true)
        ) {
            return trimmed
        }
        val baseUri = Uri.parse(config.homeUrl)
        val authority = baseUri.encodedAuthority ?: baseUri.host ?: ""
        val scheme = baseUri.scheme ?: "https"
        val base = scheme + "://" + authority
        return if (trimmed.startsWith("/")) base + trimmed else "$base/$trimmed"
    }

    /**
     * Takes the config's push-bind URL when it is http(s), then the built-in service URL. Only
     * when neither is http(s) does it derive push_bind.php from the home URL's origin. It returns
     * null when that origin has no authority.
     */
    fun resolvePushBindBaseUrl(): String? {
        val override = config.pushBindUrl?.trim().orEmpty()
        if (isHttpUrl(override)) return override
        val fallback = "https://push-service.example/push_bind.php".trim()
        if (isHttpUrl(fallback)) return fallback
        val homeUrl = config.homeUrl.trim()
        if (!isHttpUrl(homeUrl)) return null
        val uri = runCatching { Uri.parse(homeUrl) }.getOrNull() ?: return null
        val authority = uri.encodedAuthority ?: uri.host ?: ""
        if (authority.isBlank()) return null
        val scheme = uri.scheme ?: "https"
        return "$scheme://$authority/push_bind.php"
    }

    /**
     * Uri.Builder percent-encodes every value. The player id is sent under three names and the
     * subscription id under two, each only when non-blank. Source, package, device model,
     * platform, page URL and a millisecond timestamp are always added, so no two calls build the
     * same URL.
     */
    fun buildPushBindUrl(
        baseUrl: String,
        playerId: String,
        pageUrl: String,
        source: String,
        subscriptionId: String
    ): String {
        val builder = Uri.parse(baseUrl).buildUpon()
        if (playerId.isNotBlank()) {
            builder.appendQueryParameter("player_id", playerId)
                .appendQueryParameter("external_id", playerId)
                .appendQueryParameter("onesignal_external_id", playerId)
        }
        if (subscriptionId.isNotBlank()) {
            builder.appendQueryParameter("subscription_id", subscriptionId)
                .appendQueryParameter("onesignal_subscription_id", subscriptionId)
        }
        return builder.appendQueryParameter("id_source", source)
            .appendQueryParameter("app_package", packageName)
            .appendQueryParameter("device", Build.MODEL ?: "")
            .appendQueryParameter("platform", "android")
            .appendQueryParameter("page_url", pageUrl)
            .appendQueryParameter("ts", System.currentTimeMillis().toString())
            .build()
            .toString()
    }

    /**
     * Picks the first http(s) value among lastGoodUrl, the home URL and the WebView's current URL.
     * With none usable it only hides the overlay and reloads whatever the WebView holds. Offline,
     * the overlay is shown again, with its toast still rate-limited.
     */
    fun onRetryClicked() {
        if (!hasNetworkConnection()) {
            showOfflineOverlay(webView.url)
            return
        }
        val target = lastGoodUrl?.takeIf { isHttpUrl(it) }
            ?: config.homeUrl.takeIf { isHttpUrl(it) }
            ?: webView.url
        val url = target?.trim().orEmpty()
        if (isHttpUrl(url)) {
            loadPage(url)
        } else {
            hideOfflineOverlay()
            webView.reload()
        }
    }

    /**
     * Restores alpha to 1 and makes the WebView visible again, undoing what showOfflineOverlay
     * did. When the overlay is already hidden, nothing changes, including the WebView's
     * visibility.
     */
    fun hideOfflineOverlay() {
        if (offlineOverlay.visibility != View.VISIBLE) return

        offlineOverlay.visibility = View.GONE
        offlineOverlay.alpha = 1f
        webView.visibility = View.VISIBLE
    }

    /**
     * Keeps the URL only if it is http(s). It stops the refresh spinner and the loading card,
     * hides the quick actions and the WebView, and shows the toast at most once per 2.8 s. Before
     * the splash is dismissed, it asks scheduleSplashHide to end the splash. Only the fade-in is
     * skipped when the overlay is already up; every other step repeats on each call.
     */
    fun showOfflineOverlay(url: String?) {
        lastGoodUrl = url?.takeIf { isHttpUrl(it) } ?: lastGoodUrl
        swipeRefresh.isRefreshing = false
        hidePageLoading()
        quickActionsScroll.visibility = View.GONE
        val now = System.currentTimeMillis()
        if (now - lastOfflineToastTime > 2800) {
            lastOfflineToastTime = now
            Toast.makeText(this, getString(R.string.offline_popup_message), Toast.LENGTH_LONG).show()
        }
        if (!splashDismissed) {
            scheduleSplashHide()
        }
        webView.visibility = View.GONE

        if (offlineOverlay.visibility == View.VISIBLE) {
            return
        }

        offlineOverlay.alpha = 0f
        offlineOverlay.visibility = View.VISIBLE
        offlineOverlay.animate().alpha(1f).setDuration(180L).setInterpolator(DecelerateInterpolator()).start()
    }

    /**
     * Checks only that the active network claims the internet capability. It does not require
     * validation, so a network behind a captive portal still counts as connected. No active
     * network, or no capabilities for it, means offline.
     */
    fun hasNetworkConnection(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val active = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(active) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * getPackageInfo throws when the package is not found, which maps to false. On newer Android
     * versions a package this app is not allowed to see also reads as not installed.
     */
    fun isOldAppInstalled(): Boolean {
        return try {
            packageManager.getPackageInfo("com.swiftbit.eliteplaybd3", 0)
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Offers any openable file, narrowed by EXTRA_MIME_TYPES to images, video and audio. A camera
     * capture option is added only when CAMERA is already granted, a camera app resolves and a
     * temporary file can be created under cache/camera. The photo URI's authority must match the
     * app's declared FileProvider, and the intent grants the camera read and write access to it.
     * If the launch throws, the pending WebView callback is answered with null.
     */
    fun launchFileChooser(): Boolean {
        val contentIntent = Intent(Intent.ACTION_GET_CONTENT)
        contentIntent.addCategory(Intent.CATEGORY_OPENABLE)
        contentIntent.type = "*/*"
        contentIntent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*", "audio/*"))
        val extraIntents = ArrayList<Intent>()
        var cameraIntent: Intent? = null
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (captureIntent.resolveActivity(packageManager) != null) {
                val photoFile = runCatching {
                    // The timestamp only makes the file name readable. createTempFile adds its own
                    // unique part, so two photos taken in the same second do not collide.
                    val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
                    val dir = File(cacheDir, "camera")
                    dir.mkdirs()
                    File.createTempFile("IMG_" + stamp + "_", ".jpg", dir)
                }.getOrNull()
                if (photoFile != null) {
                    val photoUri = FileProvider.getUriForFile(this, "com.syvaren.bd.fileprovider", photoFile)
                    cameraImageUri = photoUri
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
                    captureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    cameraIntent = captureIntent
                }
            }
        }
        if (cameraIntent != null) {
            extraIntents.add(cameraIntent)
        }
        val chooser = Intent(Intent.ACTION_CHOOSER)
        chooser.putExtra(Intent.EXTRA_INTENT, contentIntent)
        if (extraIntents.isNotEmpty()) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toTypedArray<Parcelable>())
        }
        return try {
            fileChooserLauncher.launch(chooser)
            true
        } catch (_: Throwable) {
            filePathCallback?.onReceiveValue(null)
            filePathCallback = null
            false
        }
    }

    /**
     * Re-opens the chooser after the permission dialog. launchFileChooser checks CAMERA again
     * itself, so a denial simply leaves out the camera option.
     */
    fun resumeAfterPermissionResult() {
        launchFileChooser()
    }

    /**
     * Maps the page's audio and video capture resources to RECORD_AUDIO and CAMERA and keeps only
     * those not yet granted. When none are missing, every requested resource is granted at once,
     * including ones with no Android mapping. Otherwise the request and both arrays are stored and
     * the runtime dialog opens; permissionLauncher's callback receives the answer.
     */
    fun onPagePermissionRequest(request: PermissionRequest) {
        val missing = request.resources.mapNotNull { resource ->
            when (resource) {
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
                else -> null
            }
        }.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) {
            request.grant(request.resources)
            return
        }
        pendingPermissionRequest = request
        pendingPermissionResources = request.resources
        pendingAndroidPermissions = missing.toTypedArray()
        permissionLauncher.launch(pendingAndroidPermissions)
    }

    /**
     * Scales by the display density and truncates toward zero. At density 2.75, 56 dp is 154 px
     * and 7 dp is 19.25, which becomes 19 px.
     */
    fun dpToPx(dp: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            resources.displayMetrics
        ).toInt()
    }

    /**
     * Uses the given URL, or the WebView's when it is blank. For a root page (empty path or "/")
     * it also tests the same URL with path /index.php and the query kept, so patterns written for
     * the index page match the bare root. Actions without patterns show on every page. An empty
     * result hides the list; otherwise the list slides in only if it was hidden.
     */
    fun renderQuickActions(url: String) {
        val pageUrl = if (url.isBlank()) webView.url ?: "" else url
        val currentConfig = config
        val uri = runCatching { Uri.parse(pageUrl) }.getOrNull()
        val candidates: List<String> = if (uri == null) {
            listOf(pageUrl)
        } else {
            val path = uri.encodedPath ?: ""
            if (path.isNotBlank() && path != "/") {
                listOf(pageUrl)
            } else {
                listOf(pageUrl, uri.buildUpon().path("/index.php").build().toString())
            }
        }
        // sortedBy is stable, so actions with equal order keep their bootstrap order.
        val actions = currentConfig.quickActions
            .filter { action ->
                action.visibleOnPatterns.isEmpty() ||
                    candidates.any { candidate -> BootstrapConfig.matchesPath(action.visibleOnPatterns, candidate) }
            }
            .sortedBy { it.order }
        quickActionsContainer.removeAllViews()
        if (actions.isEmpty()) {
            quickActionsScroll.visibility = View.GONE
            return
        }
        val horizontalPadding = dpToPx(8)
        val verticalPadding = dpToPx(7)
        val chipColors = intArrayOf(
            Color.parseColor("#2A4EFF"),
            Color.parseColor("#1FA66A"),
            Color.parseColor("#A84FFF"),
            Color.parseColor("#E18C0A"),
            Color.parseColor("#D9485A")
        )
        // The emoji, when present, goes before the label, and external actions get an arrow after
        // it. The container is emptied first, so each call rebuilds every chip from scratch.
        actions.forEachIndexed { index, action ->
            val label = buildString {
                if (action.emoji.isNotBlank()) {
                    append(action.emoji)
                    append(' ')
                }
                append(action.label)
                if (action.openMode == OpenMode.EXTERNAL) {
                    append(" \u2197")
                }
            }
            val chip = TextView(this)
            chip.text = label
            chip.textSize = 10f
            chip.gravity = Gravity.CENTER
            chip.maxLines = 2
            chip.ellipsize = TextUtils.TruncateAt.END
            chip.setAllCaps(false)
            chip.setTextColor(ContextCompat.getColor(chip.context, android.R.color.white))
            chip.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
            chip.background = ContextCompat.getDrawable(chip.context, R.drawable.quick_action_chip_bg)
            // Five tints repeat in order, so the sixth chip reuses the first tint.
            chip.backgroundTintList = ColorStateList.valueOf(chipColors[index % 5])
            chip.minWidth = dpToPx(74)
            chip.setOnClickListener(MainActivityDispatcher(this, action))
            val params = LinearLayout.LayoutParams(dpToPx(74), LinearLayout.LayoutParams.WRAP_CONTENT)
            params.bottomMargin = dpToPx(7)
            quickActionsContainer.addView(chip, params)
        }
        if (quickActionsScroll.visibility != View.VISIBLE) {
            quickActionsScroll.alpha = 0f
            quickActionsScroll.translationX = dpToPx(12).toFloat()
            quickActionsScroll.visibility = View.VISIBLE
            quickActionsScroll.animate()
                .alpha(1f)
                .translationX(0f)
                .setDuration(180L)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }
    }

    /**
     * Builds a new cancelable dialog each time back is pressed with no history left. Stay only
     * dismisses it; Quit dismisses it and then finishes the activity.
     */
    fun showExitDialog() {
        val dialog = Dialog(this)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val view = layoutInflater.inflate(R.layout.dialog_exit_premium, null)
        val stayButton = view.findViewById<TextView>(R.id.exitStayButton)
        val quitButton = view.findViewById<TextView>(R.id.exitQuitButton)
        stayButton.setOnClickListener { dialog.dismiss() }
        quitButton.setOnClickListener {
            dialog.dismiss()
            finish()
        }
        dialog.setContentView(view)
        dialog.show()
    }

    /**
     * Builds a bottom sheet entirely in code: a gradient card with rounded top corners, a drag
     * handle, a round icon, title, message, a full-width action button and a dismiss link. The
     * action button dismisses the sheet before running onAction. Nothing happens when the activity
     * is finishing, and any exception while building or showing is swallowed, so a failure simply
     * shows no sheet.
     */
    fun showActionSheet(
        icon: String,
        title: String,
        message: String,
        actionLabel: String,
        onAction: () -> Unit,
        dismissLabel: String
    ) {
        if (isFinishing) return
        try {
            val dp: (Int) -> Int = { value -> dpToPx(value) }
            val sheet = BottomSheetDialog(this)
            sheet.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val layout = LinearLayout(this)
            layout.orientation = LinearLayout.VERTICAL
            layout.gravity = Gravity.CENTER_HORIZONTAL
            layout.setPadding(dp(26), dp(14), dp(26), dp(30))
            val background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(Color.parseColor("#171f3d"), Color.parseColor("#0b1122"))
            )
            // Eight values, two per corner, in the order top-left, top-right, bottom-right,
            // bottom-left, so only the two top corners get the 26 dp radius.
            background.cornerRadii = floatArrayOf(
                dp(26).toFloat(), dp(26).toFloat(), dp(26).toFloat(), dp(26).toFloat(),
                0f, 0f, 0f, 0f
            )
            layout.background = background

            val handle = View(this)
            val handleParams = LinearLayout.LayoutParams(dp(40), dp(4))
            handleParams.gravity = Gravity.CENTER_HORIZONTAL
            handleParams.bottomMargin = dp(20)
            handle.layoutParams = handleParams
            val handleBackground = GradientDrawable()
            handleBackground.setColor(Color.parseColor("#3a4570"))
            handleBackground.cornerRadius = dp(4).toFloat()
            handle.background = handleBackground
            layout.addView(handle)

            val iconView = TextView(this)
            iconView.text = icon
            iconView.textSize = 30f
            iconView.gravity = Gravity.CENTER
            val iconParams = LinearLayout.LayoutParams(dp(72), dp(72))
            iconParams.gravity = Gravity.CENTER_HORIZONTAL
            iconParams.bottomMargin = dp(18)
            iconView.layoutParams = iconParams
            val iconBackground = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(Color.parseColor("#7C5CFF"), Color.parseColor("#4F6BFF"))
            )
            iconBackground.shape = GradientDrawable.OVAL
            iconView.background = iconBackground
            iconView.elevation = dp(6).toFloat()
            layout.addView(iconView)

            val titleView = TextView(this)
            titleView.text = title
            titleView.setTextColor(Color.WHITE)
            titleView.textSize = 19f
            titleView.gravity = Gravity.CENTER
            titleView.typeface = Typeface.create(titleView.typeface, Typeface.BOLD)
            titleView.setPadding(0, 0, 0, dp(10))
            layout.addView(titleView)

            val messageView = TextView(this)
            messageView.text = message
            messageView.setTextColor(Color.parseColor("#c7cff0"))
            messageView.textSize = 14f
            messageView.gravity = Gravity.CENTER
            messageView.setLineSpacing(dp(5).toFloat(), 1f)
            messageView.setPadding(dp(4), 0, dp(4), dp(24))
            layout.addView(messageView)

            val actionView = TextView(this)
            actionView.text = actionLabel
            actionView.setTextColor(Color.WHITE)
            actionView.textSize = 15.5f
            actionView.gravity = Gravity.CENTER
            actionView.typeface = Typeface.create(actionView.typeface, Typeface.BOLD)
            actionView.setPadding(dp(16), dp(15), dp(16), dp(15))
            val actionBackground = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(Color.parseColor("#22c55e"), Color.parseColor("#16a34a"))
            )
            actionBackground.cornerRadius = dp(14).toFloat()
            actionView.background = actionBackground
            actionView.elevation = dp(3).toFloat()
            actionView.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            actionView.setOnClickListener {
                sheet.dismiss()
                onAction()
            }
            layout.addView(actionView)

            val dismissView = TextView(this)
            dismissView.text = dismissLabel
            dismissView.setTextColor(Color.parseColor("#9aa3c7"))
            dismissView.textSize = 13.5f
            dismissView.gravity = Gravity.CENTER
            dismissView.setPadding(dp(10), dp(15), dp(10), dp(4))
            dismissView.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            dismissView.setOnClickListener { sheet.dismiss() }
            layout.addView(dismissView)

            sheet.setContentView(layout)
            sheet.setOnShowListener(BottomSheetShowListener(sheet))
            sheet.show()
        } catch (_: Throwable) {
        }
    }

    /**
     * Only http(s) pages are probed. Other URLs are logged and skipped, so no script runs on them.
     */
    fun probePlayerId(url: String) {
        if (!isHttpUrl(url)) {
            Log.d(TAG, "sync_player_id probe skipped non-http url=" + url)
            return
        }
        // The script checks sources in this order: each key in the URL query, then local and
        // session storage per key, cookies named by a key, a few window globals, a "game id" or
        // "player id" label in the body text, a 24-character hex token on paths containing
        // "profile", data attributes and meta tags, and finally a key-value pair in the raw HTML.
        // It rejects empty values, values over 80 characters and values with whitespace.
        // evaluateJavascript hands ProbeResultCallback the JSON-encoded result.
        webView.evaluateJavascript(PROBE_SCRIPT, ProbeResultCallback(this, url))
    }

    /**
     * Does nothing until the SDK has a subscription id. Every later call requests a bind, using
     * the stored player id or, when there is none, the subscription id itself. sendPushBind's 1200
     * ms dedup absorbs back-to-back calls that build the same key.
     */
    fun syncSubscription(trigger: String) {
        val id = getPushSubscriptionId()
        if (id.isBlank()) {
            Log.d(TAG, "subscription_id empty trigger=" + trigger)
            return
        }
        if (subscriptionId != id) {
            subscriptionId = id
            Log.i(TAG, "subscription_id captured id=" + id + " trigger=" + trigger)
        }
        val currentUrl = webView.url ?: ""
        sendPushBind(playerId ?: id, currentUrl, "onesignal_subscription", false)
    }

    fun isSameEntryPage(url: String): Boolean {
        if (!isHttpUrl(url)) return false
        val inputUri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        val homeUri = runCatching { Uri.parse(config.homeUrl) }.getOrNull() ?: return false
        val inputHost = normalizeHost(inputUri.host)
        val homeHost = normalizeHost(homeUri.host)
        if (inputHost.isBlank() || inputHost != homeHost) return false
        if (normalizePath(inputUri.path) != normalizePath(homeUri.path)) return false
        val homeQuery = homeUri.encodedQuery.orEmpty().trim()
        val inputQuery = inputUri.encodedQuery.orEmpty().trim()
        val queryMatch = if (homeQuery.isBlank()) inputQuery.isBlank() else inputQuery.contains(homeQuery)
        if (!queryMatch) return false
        val homeFragment = homeUri.encodedFragment.orEmpty().trim()
        val inputFragment = inputUri.encodedFragment.orEmpty().trim()
        return if (homeFragment.isBlank()) inputFragment.isBlank() else inputFragment.contains(homeFragment)
    }

    /**
     * Delegates to cacheHomeUrl, which already ignores non-http URLs.
     */
    fun cacheHomeUrlIfValid(newConfig: BootstrapConfig) = cacheHomeUrl(newConfig)

    /**
     * Blank ids are ignored. Every other capture updates the source and saves the id and source
     * for the next launch. A repeat of the current id only sends both binds again. A new id is
     * stored first, then set as the push SDK's external id with a matching tag and alias, with SDK
     * errors swallowed, and then bound.
     */
    fun onPlayerIdCaptured(playerId: String, source: String) {
        val trimmed = playerId.trim()
        if (trimmed.isBlank()) return
        val sourceLabel = source.trim().ifBlank { "unknown" }
        playerIdSource = sourceLabel
        getPrefs().edit()
            .putString("last_player_id", trimmed)
            .putString("last_player_source", sourceLabel)
            .apply()
        Log.i(TAG, "player_id captured id=" + trimmed + " source=" + sourceLabel)
        if (trimmed == this.playerId) {
            sendPushBind(trimmed, webView.url.orEmpty(), sourceLabel, false)
            bindPushInWebView(trimmed, webView.url.orEmpty(), sourceLabel)
            return
        }
        this.playerId = trimmed
        try {
            OneSignal.login(trimmed)
            OneSignal.User.addTag("player_id", trimmed)
            OneSignal.User.addAlias("player_id", trimmed)
        } catch (_: Throwable) {
        }
        sendPushBind(trimmed, webView.url.orEmpty(), sourceLabel, false)
        bindPushInWebView(trimmed, webView.url.orEmpty(), sourceLabel)
    }

    /**
     * When the given id is blank, the subscription id stands in and the source becomes the
     * fallback label. With both blank the method stops unless force is set. A key of base URL, id,
     * page URL and source drops a repeat within 1200 ms of the last send: calls at 0 and 900 ms
     * send once, and a call at 1300 ms sends again. The request runs on the IO dispatcher through
     * pushBindRequest.
     */
    fun sendPushBind(
        expectedPlayerId: String,
        pageUrl: String,
        probeSource: String,
        force: Boolean
    ) {
        val normalizedPlayerId = expectedPlayerId.trim()
        val subscriptionId = getPushSubscriptionId()
        val targetPlayerId = if (normalizedPlayerId.isNotBlank()) normalizedPlayerId else subscriptionId
        if (targetPlayerId.isBlank() && !force) return
        val baseUrl = resolvePushBindBaseUrl()
        if (baseUrl == null || baseUrl.isBlank()) {
            Log.w(TAG, "push_bind skipped: base url missing")
            return
        }
        val resolvedSource = if (normalizedPlayerId.isBlank() && targetPlayerId.isNotBlank() && subscriptionId.isNotBlank()) {
            "onesignal_subscription_fallback"
        } else {
            probeSource.trim().ifBlank { "unknown" }
        }
        // A non-http page URL such as about:blank is sent as an empty page_url and is left out of
        // the cookie lookup.
        val resolvedPageUrl = pageUrl.takeIf { isHttpUrl(it) } ?: ""
        val key = baseUrl + "|" + targetPlayerId + "|" + resolvedPageUrl + "|" + resolvedSource
        val now = System.currentTimeMillis()
        if (key == lastPushKey && now - lastPushTime < 1200L) return
        lastPushKey = key
        lastPushTime = now
        val bindUrl = buildPushBindUrl(baseUrl, targetPlayerId, resolvedPageUrl, resolvedSource, subscriptionId)
        val candidates = buildList {
            if (isHttpUrl(resolvedPageUrl)) add(resolvedPageUrl)
            if (isHttpUrl(baseUrl)) add(baseUrl)
            if (isHttpUrl(config.homeUrl)) add(config.homeUrl)
        }
        // Takes the cookie string of the first candidate that has any: the page URL, then the bind
        // base URL, then the home URL. The strings are not merged.
        val cookieHeader = candidates
            .asSequence()
            .map { target ->
                runCatching { CookieManager.getInstance().getCookie(target) }.getOrNull().orEmpty().trim()
            }
            .firstOrNull { it.isNotBlank() }
            .orEmpty()
        val ua = userAgent.ifBlank { System.getProperty("http.agent") ?: "" }
        scope.launch(Dispatchers.IO) {
            pushBindRequest(
                bindUrl,
                cookieHeader,
                ua,
                targetPlayerId,
                resolvedSource,
                subscriptionId,
                baseUrl,
                normalizedPlayerId,
                this@MainActivity
            )
        }
    }

    fun bindPushInWebView(
        expectedPlayerId: String,
        pageUrl: String,
        probeSource: String
    ) {
        val player = expectedPlayerId.trim()
        if (player.isBlank()) return
        val baseUrl = resolvePushBindBaseUrl()
        if (baseUrl == null || baseUrl.isBlank() || !isHttpUrl(baseUrl)) return
        val targetPageUrl = pageUrl.takeIf { isHttpUrl(it) }
            ?: webView.url?.takeIf { isHttpUrl(it) }
            ?: return
        val pageHost = runCatching { Uri.parse(targetPageUrl).host?.lowercase(Locale.US) }.getOrNull().orEmpty()
        val baseHost = runCatching { Uri.parse(baseUrl).host?.lowercase(Locale.US) }.getOrNull().orEmpty()
        if (pageHost.isBlank() || pageHost != baseHost) return
        val source = probeSource.trim()
        val fetchUrl = buildPushBindUrl(
            baseUrl,
            player,
            targetPageUrl,
            source.ifBlank { "session_fetch" },
            getPushSubscriptionId()
        )
        val script = ("\n            (function(){\n                try {\n                    fetch("
            + JSONObject.quote(fetchUrl)
            + ", { credentials: 'include', cache: 'no-store' })\n                        .then(function(r){ return r.text(); })\n                        .then(function(t){\n                            if (window.GameZoonNative && typeof GameZoonNative.reportPushBindResult === 'function') {\n                                GameZoonNative.reportPushBindResult(t);\n                            }\n                        })\n                        .catch(function(e){});\n                } catch (e) {}\n            })();\n        ").trimIndent()
        webView.evaluateJavascript(script, null)
    }
}
