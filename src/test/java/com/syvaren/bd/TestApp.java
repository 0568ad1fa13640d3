package com.syvaren.bd;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import app.bootstrap.BootstrapConfig;
import app.bootstrap.BridgeFeatures;
import app.bootstrap.QuickAction;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Steps the app's tests share: the device's network, the app's preferences, a launch, the main looper. */
final class TestApp {
    private TestApp() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Robolectric's default network has no internet capability: set it, or take it away. */
    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    static void cacheHome(String url) {
        app().getSharedPreferences("main_prefs", Context.MODE_PRIVATE).edit().putString("cached_home_url", url).commit();
    }

    /** Online, the home cached and MainActivity launched (setup); the tests wait for the app's network work themselves. */
    static ActivityController<MainActivity> launchAt(String home) {
        setOnline(true);
        cacheHome(home);
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds (the app's network work runs on other threads). */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting on the app");
            }
            idle(20);
            Thread.sleep(20);
        }
    }

    static BootstrapConfig configWith(String home, List<QuickAction> actions, boolean pullToRefresh) {
        return new BootstrapConfig(home, "", null, Collections.emptySet(), Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), Collections.emptySet(),
                Collections.emptySet(), Collections.emptyMap(), actions, pullToRefresh, new BridgeFeatures(false, false, false, false), null);
    }
}
