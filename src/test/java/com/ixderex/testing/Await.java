package com.ixderex.testing;

import android.os.Looper;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Waits for background jobs: idles the main looper until the condition holds (10 s at most). */
public final class Await {

    private Await() {
    }

    public static void until(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** How many music-service requests (paths under /ContentServiceWS/) the stand-in has seen. */
    public static int requests(SdkTestCase test) {
        int n = 0;
        for (String hit : test.stub.hits()) {
            n += hit.contains("/ContentServiceWS/") ? 1 : 0;
        }
        return n;
    }

    /** Logs the SDK's user out and waits until the stand-in has seen the logout. */
    public static void logout(SdkTestCase test) throws Exception {
        final int before = test.stub.hits().size();
        com.ixderex.music.SDKEngine.getInstance().logoutUser();
        until(() -> test.stub.hits().subList(before, test.stub.hits().size()).toString().contains("/SSO/logout"));
    }
}
