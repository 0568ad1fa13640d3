package com.syvaren.bd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import portal.PortalStub;

/**
 * Not a test (its name matches no surefire pattern): "starts" the app under Robolectric against the stand-in
 * portal. It starts stubs/portal/PortalStub on a loopback port, points the app at it through the cached home
 * URL preference on a device that is online, launches the manifest's launcher activity (Robolectric has created MainApplication first),
 * runs the main looper for -Dstart.seconds (5), prints the app's log lines and view tree, draws the window
 * into -Dstart.screenshot (a PNG, if given) and stops the stand-in.
 * Run: mvn -q test -Dtest=StartApp -Dstart.screenshot=/tmp/app.png
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        PortalStub portal = PortalStub.start(0);
        try {
            Context app = RuntimeEnvironment.getApplication();
            System.out.println("application " + app.getClass().getName() + ", portal stand-in at " + portal.baseUrl());
            TestApp.setOnline(true);
            TestApp.cacheHome(portal.baseUrl() + "/index.php");
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
            Activity activity = controller.get();
            long end = System.nanoTime() + Duration.ofSeconds(Long.getLong("start.seconds", 5)).toNanos();
            while (System.nanoTime() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (item.tag.equals(MainActivity.TAG) || item.tag.equals("ArcadeHubLog") || item.tag.equals("AppShell")) {
                    System.out.println("log " + item.tag + ": " + item.msg);
                }
            }
            System.out.println("WebView url: " + ((MainActivity) activity).webView.getUrl());
            System.out.println("push_bind calls at the stand-in: " + portal.binds);
            View root = activity.getWindow().getDecorView();
            System.out.println("started " + launcher.getName() + ", window " + root.getWidth() + "x" + root.getHeight());
            print(root, "  ");
            String shot = System.getProperty("start.screenshot", "");
            if (!shot.isEmpty()) {
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (OutputStream out = new FileOutputStream(shot)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("screenshot: " + shot);
            }
            controller.pause().stop().destroy();
        } finally {
            portal.stop();
        }
    }

    private static void print(View v, String indent) {
        if (v.getVisibility() == View.GONE) {
            return;
        }
        String id = v.getId() == View.NO_ID ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text
                + " [" + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight() + "]");
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i), indent + "  ");
            }
        }
    }
}
