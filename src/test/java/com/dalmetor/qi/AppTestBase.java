/*
 * Base for the app's Robolectric tests. It starts one StatsServer per JVM, routes the app's HTTP
 * through it with the standard proxy properties, fixes the eCPM that the ad SDK reports and clears
 * the shared interstitial manager before each test. Helpers make user names, log in, read the
 * backend's daily count and drive the paused main looper.
 */
package com.dalmetor.qi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.TTAdSdk;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import ads.InterstitialAdManager;
import ads.LoginSession;
import stats.StatsServer;

/** Runs the app under Robolectric against the backend replacement in stubs/, reached as a proxy. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    private static StatsServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // The server is static and created only once, so every test class in the run talks to the
        // same server and its records persist. That is why tests log in with newUser.
        if (backend == null) {
            backend = new StatsServer(0);
        }
        System.setProperty("http.proxyHost", backend.getHost());
        System.setProperty("http.proxyPort", String.valueOf(backend.getPort()));
        // The tests expect this value back as the shown ad's eCPM, e.g. last_ecpm 150000 and a
        // revenue text of 1.50.
        System.setProperty(TTAdSdk.ECPM_PROPERTY, "150000");
    }

    @Before
    public void releaseInterstitial() {
        // The manager is a singleton, so without this an ad loaded in one test could be shown in
        // the next.
        InterstitialAdManager.getInstance().release(null);
    }

    protected static String newUser() {
        return "user" + System.nanoTime();
    }

    protected static void login(String username) {
        LoginSession.saveUsername(RuntimeEnvironment.getApplication(), username);
    }

    protected static int backendTodayCount(String username) throws Exception {
        URL url = new URL("http://stats.example/api/ADRevenueData/getADRevenueData?username=" + username);
        try (InputStream in = url.openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getInt("data");
        }
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static long logCount(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.contains(message)).count();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main thread's tasks until the condition holds, for up to ten seconds. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        // Sleeping gives background executors real time to progress, and idle then runs what they
        // posted to the main thread. The limit is 500 rounds of 20 ms each.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(condition.call());
    }
}
