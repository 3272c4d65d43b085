/*
 * Runs ExampleGameActivity under Robolectric with a fixed ANDROID_ID, a preset Play Store referrer
 * and a local tracking server. It first waits for the launch requests, then moves the main looper
 * 30 seconds ahead to get one ALIVE. Finally it prints each request's action, sig result, answer
 * and path, and the referrer the SDK kept.
 */
package com.example.game;

import static com.zaltatia.tracker.TrackerTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.zaltatia.tracker.GSNTracker;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.PlayStoreReferrer;
import standin.TrackingServer;

/**
 * Runs the example against both stand-ins: mvn -B test -Dtest=ExampleGameRunner
 * (the plain mvn -B test does not pick it up).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGameRunner {

    @Test
    public void run() throws Exception {
        TrackingServer server = new TrackingServer(System.getProperty("gsn.tracker.test.url"));
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Written before the Activity is built, so initTracker reads this ID for uniqueid and
            // DeviceID.
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
            // Must come before buildActivity, because initTracker opens the referrer connection,
            // and that connection only finds the service if it is already registered.
            PlayStoreReferrer.install(app, "utm_source=google-play&utm_medium=cpc", 1700000000L, 1700000060L, false);
            ShadowLog.stream = System.out;

            Robolectric.buildActivity(ExampleGameActivity.class).setup();
            // INSTALL, SOURCE, LOGIN, two debug and three direct logs.
            waitFor(() -> server.received.size() >= 8);
            System.out.println("== one ALIVE tick later");
            // Advances main-looper time so the pending ALIVE timer runs; waitFor then gives its
            // request time to reach the server.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            waitFor(() -> server.received.stream().anyMatch(r -> "ALIVE".equals(r.get("actiontype"))));

            System.out.println("== what the tracking server received and answered");
            for (TrackingServer.Request r : server.received) {
                System.out.println(r.get("actiontype") + " sig " + (r.sigMatched ? "matched" : "MISMATCH")
                        + " answered " + r.answer + " " + r.path);
            }
            System.out.println("getReferrer() = " + GSNTracker.getReferrer());
            System.out.println("getReferrerParam(\"utm_source\") = " + GSNTracker.getReferrerParam("utm_source"));
        } finally {
            // Stops copying Robolectric's log to stdout; the finally block also stops the server
            // when waitFor times out, which frees its port for later runs.
            ShadowLog.stream = null;
            server.stop();
        }
    }
}
