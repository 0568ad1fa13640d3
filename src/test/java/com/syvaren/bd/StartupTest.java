package com.syvaren.bd;

import static com.syvaren.bd.TestApp.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import portal.PortalStub;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private final PortalStub portal;

    public StartupTest() throws Exception {
        // JUnit makes one instance per test, so each test gets its own server on a free port.
        portal = PortalStub.start(0);
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    @Test
    public void startLoadsTheCachedHomeWithItsSourceAndHidesTheSplash() throws Exception {
        String home = portal.baseUrl() + "/index.php";
        MainActivity activity = TestApp.launchAt(home).get();

        assertEquals(home + "?src=entolas_online", activity.webView.getUrl());
        idleUntil(() -> activity.splashContainer.getVisibility() == View.GONE);
        assertTrue(activity.splashDismissed);
        assertTrue(activity.getSplashTokenAnimators().isEmpty());
        assertEquals(View.GONE, activity.offlineOverlay.getVisibility());
    }
}
