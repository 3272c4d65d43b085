/*
 * Drives the static GSNTracker through a Robolectric Activity against a local TrackingServer. For
 * each public call it checks which request arrives, at which path, with which parameters and a
 * matching sig, and what the answer leaves in the Activity's preferences. launch() plays a game
 * start, next() consumes server.received in arrival order through the seen counter, and flush()
 * proves that nothing further was sent. Work that completes on the main looper is awaited with
 * waitFor, and private fields are read by reflection through tracker().
 */
package com.zaltatia.tracker;

import static com.zaltatia.tracker.TrackerTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PlayStoreReferrer;
import standin.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class GSNTrackerTest {

    /**
     * Base URL from a system property; URL_TEST must begin with it, so the tracker's test requests
     * reach the server started on that host and port.
     */
    private static final String TEST_URL = System.getProperty("gsn.tracker.test.url");

    private TrackingServer server;
    private Activity activity;
    /**
     * Index in server.received of the next request not yet checked; only next() advances it, and
     * flush() compares it with the list size.
     */
    private int seen;
    /**
     * Every source the listener was told, in order; each launch registers heard::add again on the
     * same list.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new TrackingServer(TEST_URL);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A game's launch: the same Activity class each time, so its preferences carry over. */
    private void launch() {
        // The Activity is built once per test, so later launches rerun initTracker on the same
        // instance instead of making a new one.
        if (activity == null) {
            activity = Robolectric.buildActivity(Activity.class).setup().get();
            Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        }
        GSNTracker.initTracker(activity);
        GSNTracker.changeLocalURL(GSNTracker.LOCAL_TEST);
        GSNTracker.setPartnerID("p1");
        GSNTracker.setAppInfo("game", "1.0");
        GSNTracker.setListener(heard::add);
    }

    private SharedPreferences prefs() {
        // The preferences file belongs to the Activity, and the tests read the tracker's flags and
        // cached sources there.
        return activity.getPreferences(Context.MODE_PRIVATE);
    }

    /** The next request the server received, which must be of this type and correctly signed. */
    private TrackingServer.Request next(String actionType) throws Exception {
        // Waits for one more request than has already been checked, so requests are consumed
        // strictly in the order they arrived.
        waitFor(() -> server.received.size() > seen);
        TrackingServer.Request request = server.received.get(seen++);
        assertEquals(actionType, request.get("actiontype"));
        // sigMatched comes from the server's own MD5 check; on a mismatch the server also answers
        // {"Result":0} unless answerOverride is set.
        assertTrue("sig of " + actionType, request.sigMatched);
        return request;
    }

    /**
     * Sends ACTIVE and waits for it. Requests go out one at a time in order, so every earlier one
     * has then arrived and its answer has been handled; nothing else may have been sent.
     */
    private void flush() throws Exception {
        GSNTracker.activeGame("game", "1.0");
        next("ACTIVE");
        shadowOf(Looper.getMainLooper()).idle();
        // Equality means no request after ACTIVE reached the server; this is how the tests prove
        // that a call sent nothing.
        assertEquals(seen, server.received.size());
    }

    private static GSNTracker tracker() throws Exception {
        // _inst is the private static instance; reading it lets the tests check URLs and the test
        // flag, which have no getters.
        Field inst = GSNTracker.class.getDeclaredField("_inst");
        inst.setAccessible(true);
        return (GSNTracker) inst.get(null);
    }

    @Test
    public void initTrackerReadsTheDeviceAndFindsNoReferrerWithoutPlayStore() throws Exception {
        launch();
        assertSame(activity, GSNTracker.getActivity());
        // No Google Play services: the AAID lookup fails and "" is stored.
        waitFor(() -> prefs().contains(GSNTracker.KEY_SAVE_AAID));
        // The failed lookup is still stored as "", not left out, so contains() marks the moment
        // the lookup finished.
        assertEquals("", prefs().getString(GSNTracker.KEY_SAVE_AAID, null));
        // This test registers no referrer service, so the referrer keeps its initial "" and every
        // parameter lookup gives "".
        assertEquals("", GSNTracker.getReferrer());
        assertEquals("", GSNTracker.getReferrerParam("utm_source"));

        // With no first-open flag stored, sendTracking treats this as a first run and sends
        // INSTALL.
        GSNTracker.sendTracking();
        TrackingServer.Request install = next("INSTALL");
        assertEquals("android-id-1", install.get("uniqueid"));
        JSONObject device = new JSONObject(install.get("deviceinfo"));
        assertEquals("android-id-1", device.getString("DeviceID"));
        // Manufacturer and model are joined with an underscore; for "acme" and "x1" that would be
        // "acme_x1".
        assertEquals(Build.MANUFACTURER + "_" + Build.MODEL, device.getString("DeviceModel"));
        assertEquals(Build.VERSION.RELEASE, device.getString("OSVersion"));
        assertEquals(activity.getPackageName(), install.get("PackageName"));

        // A cached AAID is used at once.
        prefs().edit().putString(GSNTracker.KEY_SAVE_AAID, "aaid-7").commit();
        // After the relaunch, the very first ACTIVE already carries the cached AAID, so
        // initTracker must read it from the preferences without waiting for a new lookup.
        launch();
        GSNTracker.activeGame("game", "1.0");
        assertEquals("aaid-7", next("ACTIVE").get("AAIDorIDFV"));
    }

    @Test
    public void changeLocalUrlPicksEachRegionAndOnlyLocalTestIsTestMode() throws Exception {
        launch();
        Object[][] regions = {
                {GSNTracker.LOCAL_TEST, GSNTracker.URL_TEST, GSNTracker.URL_DEBUG_TEST, GSNTracker.URL_DIRECT_TEST, true},
                {GSNTracker.LOCAL_VIETNAM, GSNTracker.URL_PRODUCT, GSNTracker.URL_DEBUG_PRODUCT, GSNTracker.URL_DIRECT_PRODUCT, false},
                {GSNTracker.LOCAL_SEA, GSNTracker.URL_SEA, GSNTracker.URL_DEBUG_SEA, GSNTracker.URL_DIRECT_SEA, false},
                {GSNTracker.LOCAL_INDIA, GSNTracker.URL_INDIA, GSNTracker.URL_DEBUG_INDIA, GSNTracker.URL_DIRECT_INDIA, false},
                {GSNTracker.LOCAL_BRAZIL, GSNTracker.URL_BRAZIL, GSNTracker.URL_DEBUG_BRAZIL, GSNTracker.URL_DIRECT_BRAZIL, false},
        };
        // Each region code must set all three URLs together, and only LOCAL_TEST may turn _testSDK
        // on.
        for (Object[] region : regions) {
            GSNTracker.changeLocalURL((Integer) region[0]);
            assertEquals(region[1], tracker().urlRequest);
            assertEquals(region[2], tracker().urlLog);
            assertEquals(region[3], tracker().urlDirect);
            assertEquals(region[4], tracker()._testSDK);
        }
        // Pins URL_TEST to the request path the local server serves under TEST_URL.
        assertEquals(TEST_URL + "/TrackClickInstall/log_directclient.php?", GSNTracker.URL_TEST);
        // An unknown code keeps the URLs but leaves test mode.
        GSNTracker.changeLocalURL(GSNTracker.LOCAL_TEST);
        // Because the URLs were just set by LOCAL_TEST, this shows that 99 keeps them rather than
        // falling back to production.
        GSNTracker.changeLocalURL(99);
        assertEquals(GSNTracker.URL_TEST, tracker().urlRequest);
        assertFalse(tracker()._testSDK);
    }

    @Test
    public void sendTrackingSendsInstallUntilAcknowledgedThenActiveAndResendsACachedSource() throws Exception {
        launch();
        GSNTracker.sendTracking();
        assertTrue(next("INSTALL").get("deviceinfo").contains("\"DeviceID\":\"android-id-1\""));
        // Waits until INSTALL's {"Result":1} answer has written KEY_FIRST_OPEN as false; until
        // then, every sendTracking sends INSTALL again.
        waitFor(() -> !prefs().getBoolean(GSNTracker.KEY_FIRST_OPEN, true));

        // A source left from an earlier unacknowledged send, kept percent-encoded; after relaunch,
        // sendTracking must send ACTIVE and then this source, decoded by the server into
        // sourceinfo.
        prefs().edit().putString(GSNTracker.KEY_SOURCE, "%7B%22Source%22%3A%22cached%22%7D").commit();
        launch();
        GSNTracker.sendTracking();
        next("ACTIVE");
        assertEquals("{\"Source\":\"cached\"}", next("SOURCE").get("sourceinfo"));
        // The acknowledged SOURCE sets the flag and removes the cached copy.
        waitFor(() -> prefs().getBoolean(GSNTracker.KEY_SOURCE_LOG, false));
        assertFalse(prefs().contains(GSNTracker.KEY_SOURCE));
    }

    @Test
    public void loginSendsTheAccountAndItsAnswerStartsAlive() throws Exception {
        launch();
        // An alive interval of 5000 ms, so each idleFor(5000) below is exactly one tick.
        GSNTracker.setTimeAliveInterval(5000);
        // '|' and CR LF are removed by filtering: "zing|vip" becomes "zingvip" and "open\r\n1"
        // becomes "open1".
        GSNTracker.login("z1", "zing|vip", "open\r\n1", "Player One");
        JSONObject account = new JSONObject(next("LOGIN").get("accountinfo"));
        assertEquals("z1", account.getString("AccountID"));
        assertEquals("zingvip", account.getString("AccountType"));
        assertEquals("open1", account.getString("OpenAccount"));
        assertEquals("Player One", account.getString("ZingName"));
        // Shows that the LOGIN answer sends nothing by itself; ALIVE only comes once main-looper
        // time moves.
        flush();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        // The ALIVE after one interval carries the name and ID given to login.
        TrackingServer.Request alive = next("ALIVE");
        assertEquals("Player One", alive.get("ZingName"));
        assertEquals("z1", alive.get("ZingID"));

        GSNTracker.setEnableAlive(false);
        // With alive turned off, a further full interval passes and flush shows that no ALIVE went
        // out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        flush();
    }

    @Test
    public void installSourcesTellTheListenerAndSendOneSourceUntilAcknowledged() throws Exception {
        launch();
        // A forced {"Result":0} leaves every SOURCE unacknowledged, so each new source below is
        // sent again.
        server.answerOverride = "{\"Result\":0}";
        // The four-argument form adds ReferrerClick, AppInstall and InstantLaunch after Source, in
        // that order.
        GSNTracker.install("src1", "11", "12", "false");
        assertEquals("{\"Source\":\"src1\",\"ReferrerClick\":\"11\",\"AppInstall\":\"12\",\"InstantLaunch\":\"false\"}",
                next("SOURCE").get("sourceinfo"));
        GSNTracker.install("src2");
        assertEquals("src2", new JSONObject(next("SOURCE").get("sourceinfo")).getString("Source"));
        // Empty and null sources send nothing and never reach the listener, as flush and heard
        // both show.
        GSNTracker.install("");
        GSNTracker.install(null);
        GSNTracker.installSource("");
        flush();
        // Only the latest unacknowledged source is cached, percent-encoded, which is the form a
        // later sendTracking sends again.
        assertEquals("%7B%22Source%22%3A%22src2%22%7D", prefs().getString(GSNTracker.KEY_SOURCE, null));

        server.answerOverride = null;
        GSNTracker.installSource("src3");
        // installSource puts Type "GG" ahead of Source; plain install adds no Type.
        assertEquals("{\"Type\":\"GG\",\"Source\":\"src3\"}", next("SOURCE").get("sourceinfo"));
        waitFor(() -> prefs().getBoolean(GSNTracker.KEY_SOURCE_LOG, false));
        assertFalse(prefs().contains(GSNTracker.KEY_SOURCE));
        // Once the source is acknowledged, install still tells the listener but sends no SOURCE,
        // which flush would catch.
        GSNTracker.install("src4");
        flush();
        assertEquals(List.of("src1", "src2", "src3", "src4"), heard);
    }

    @Test
    public void installSourceFBSendsItsOwnSourceAndLeavesThePlainSourceFree() throws Exception {
        launch();
        GSNTracker.installSourceFB("fb1");
        // installSourceFB puts Type "FB" ahead of Source.
        assertEquals("{\"Type\":\"FB\",\"Source\":\"fb1\"}", next("SOURCE").get("sourceinfo"));
        // FB sources use their own flag and cache keys, so acknowledging one leaves KEY_SOURCE_LOG
        // false.
        waitFor(() -> prefs().getBoolean(GSNTracker.KEY_SOURCE_FB_LOG, false));
        assertFalse(prefs().contains(GSNTracker.KEY_SOURCE_FB));
        assertFalse(prefs().getBoolean(GSNTracker.KEY_SOURCE_LOG, false));

        // A second FB source only reaches the listener; gg1 is still sent because no plain source
        // has been acknowledged.
        GSNTracker.installSourceFB("fb2");
        GSNTracker.install("gg1");
        assertEquals("{\"Source\":\"gg1\"}", next("SOURCE").get("sourceinfo"));
        flush();
        assertEquals(List.of("fb1", "fb2", "gg1"), heard);
    }

    @Test
    public void installReferrerAnswersAndSendsTheReferrerAsSource() throws Exception {
        // Registered before launch so initTracker's referrer connection finds the service; the
        // answer arrives when next() idles the looper.
        PlayStoreReferrer.install(RuntimeEnvironment.getApplication(), "utm_source=google-play&utm_medium=cpc%20ad",
                1700000000L, 1700000060L, true);
        launch();
        JSONObject source = new JSONObject(next("SOURCE").get("sourceinfo"));
        // Source is the whole referrer, still percent-encoded; only getReferrerParam decodes,
        // turning "cpc%20ad" into "cpc ad".
        assertEquals("utm_source=google-play&utm_medium=cpc%20ad", source.getString("Source"));
        assertEquals("1700000000", source.getString("ReferrerClick"));
        assertEquals("1700000060", source.getString("AppInstall"));
        assertEquals("true", source.getString("InstantLaunch"));
        assertEquals(List.of("utm_source=google-play&utm_medium=cpc%20ad"), heard);
        assertEquals("utm_source=google-play&utm_medium=cpc%20ad", GSNTracker.getReferrer());
        assertEquals("google-play", GSNTracker.getReferrerParam("utm_source"));
        assertEquals("cpc ad", GSNTracker.getReferrerParam("utm_medium"));
        // An absent key gives "", not null.
        assertEquals("", GSNTracker.getReferrerParam("utm_term"));
    }

    @Test
    public void activeGameAndInstallGameSendForTheGivenApp() throws Exception {
        launch();
        GSNTracker.activeGame("game2", "2.0");
        TrackingServer.Request active = next("ACTIVE");
        assertEquals("game2", active.get("appname"));
        assertEquals("2.0", active.get("appVersion"));

        // installGame sends INSTALL for the given partner, app and version instead of the ones set
        // at launch, and its answer still clears the first-open flag.
        GSNTracker.installGame("p9", "game9", "9.0");
        TrackingServer.Request install = next("INSTALL");
        assertEquals("p9", install.get("partnerid"));
        assertEquals("game9", install.get("appname"));
        assertEquals("9.0", install.get("appVersion"));
        waitFor(() -> !prefs().getBoolean(GSNTracker.KEY_FIRST_OPEN, true));
    }

    @Test
    public void debugLogsReachTheDebugUrlOnlyAfterSetEnableLog() throws Exception {
        launch();
        // These debug logs come before setEnableLog, so nothing is sent, which flush checks.
        GSNTracker.logLoadStart();
        GSNTracker.logLoginFail("zing", "timeout", "acc", "msg");
        flush();

        GSNTracker.setEnableLog(true);
        GSNTracker.logLoadStart();
        GSNTracker.logLoadSuccess(true);
        GSNTracker.logUpdateError("update failed");
        GSNTracker.logJSError("main.js", "42", "undefined x", "7");
        GSNTracker.logImageLoadFail("http://img/1.png");
        GSNTracker.logLoginFail("zing", "timeout", "acc", "bad password");
        assertEquals(TrackingServer.PATH_DEBUG, next("LOAD_START").path);
        // A true argument to logLoadSuccess gives Message "SKIP_UPDATE".
        assertEquals("SKIP_UPDATE", next("LOAD_SUCCESS").get("Message"));
        assertEquals("update failed", next("UPDATE_ERROR").get("ErrorMessage"));
        TrackingServer.Request js = next("JS_ERROR");
        // The third argument of logJSError goes to ErrorMessage and the fourth to versionCode;
        // joining them checks all four at once.
        assertEquals("main.js|42|7|undefined x",
                js.get("FileName") + "|" + js.get("LineNo") + "|" + js.get("versionCode") + "|" + js.get("ErrorMessage"));
        assertEquals("http://img/1.png", next("IMAGE_LOADFAIL").get("ErrorMessage"));
        TrackingServer.Request loginFail = next("LOGIN_FAIL");
        assertEquals(TrackingServer.PATH_DEBUG, loginFail.path);
        assertEquals("zing|timeout|acc|bad password", loginFail.get("LoginType") + "|" + loginFail.get("ErrorType")
                + "|" + loginFail.get("AccountName") + "|" + loginFail.get("ErrorMessage"));
    }

    @Test
    public void directLogsReachTheDirectUrlWithThePreviousScreen() throws Exception {
        // initTracker without changeLocalURL leaves the production direct URL.
        GSNTracker.initTracker(Robolectric.buildActivity(Activity.class).setup().get());
        assertEquals(GSNTracker.URL_DIRECT_PRODUCT, tracker().urlDirect);

        launch();
        // Dropped because logging is off, and it does not become the last screen, since the later
        // lobby view reports SCREEN_DEFAULT.
        GSNTracker.logScreenView("lobby", "x");
        flush();
        GSNTracker.setEnableLog(true);
        GSNTracker.logGameStep("tutorial", "start", "ok", "3", "v1");
        GSNTracker.logScreenView("lobby", "x");
        GSNTracker.logScreenView("shop", "y");
        GSNTracker.logCustom("crash", "2");
        TrackingServer.Request step = next("GAME_STEP");
        assertEquals(TrackingServer.PATH_DIRECT, step.path);
        assertEquals("tutorial|start|ok|3|v1", step.get("StepName") + "|" + step.get("StartOrEnd") + "|"
                + step.get("StepStatus") + "|" + step.get("Duration") + "|" + step.get("ExtraData"));
        TrackingServer.Request lobby = next("SCREEN_VIEW");
        // The first screen view that is sent reports SCREEN_DEFAULT as its previous screen.
        assertEquals("SCREEN_DEFAULT", lobby.get("LastScreen"));
        TrackingServer.Request shop = next("SCREEN_VIEW");
        assertEquals("shop", shop.get("ScreenName"));
        // Each sent view becomes LastScreen of the next one, with a non-negative TimeLastScreen
        // since it.
        assertEquals("lobby", shop.get("LastScreen"));
        assertTrue(Long.parseLong(shop.get("TimeLastScreen")) >= 0);
        TrackingServer.Request custom = next("CUSTOM_LOG");
        assertEquals(TrackingServer.PATH_DIRECT, custom.path);
        assertEquals("crash|2", custom.get("LogName") + "|" + custom.get("ExtraData"));
    }

    @Test
    public void clearCacheOnlyInTestModeLetsInstallAndSourceGoAgain() throws Exception {
        launch();
        GSNTracker.sendTracking();
        next("INSTALL");
        GSNTracker.install("s1");
        next("SOURCE");
        waitFor(() -> prefs().getBoolean(GSNTracker.KEY_SOURCE_LOG, false)
                && !prefs().getBoolean(GSNTracker.KEY_FIRST_OPEN, true));

        // Outside test mode, clearCache leaves both flags as they were.
        GSNTracker.setTestSDK(false);
        GSNTracker.clearCache();
        assertTrue(prefs().getBoolean(GSNTracker.KEY_SOURCE_LOG, false));
        assertFalse(prefs().getBoolean(GSNTracker.KEY_FIRST_OPEN, true));

        GSNTracker.setTestSDK(true);
        // In test mode clearCache removes both flags, so INSTALL and SOURCE are sent again as on a
        // first run.
        GSNTracker.clearCache();
        GSNTracker.sendTracking();
        next("INSTALL");
        GSNTracker.install("s2");
        next("SOURCE");
    }

    @Test
    public void answersWithoutAUsableResultChangeNothing() throws Exception {
        launch();
        // Unparsable JSON, no Result, an unknown Result and 0 all leave KEY_FIRST_OPEN unwritten,
        // so every sendTracking sends INSTALL again.
        for (String answer : new String[]{"not json", "{\"Other\":1}", "{\"Result\":999}", "{\"Result\":0}"}) {
            server.answerOverride = answer;
            GSNTracker.sendTracking();
            next("INSTALL");
        }
        server.answerOverride = null;
        flush();
        // The acknowledged ACTIVE from flush must not create the first-open key either.
        assertFalse(prefs().contains(GSNTracker.KEY_FIRST_OPEN));
    }

    @Test
    public void stringRulesFollowTheirComments() {
        // Real CR, LF and '|', as well as the percent-encoded texts "%5Cr", "%5Cn" and "%7C", are
        // all removed, leaving "abcd"; null stays null.
        assertEquals("abcd", GSNTracker.filterString("a\r\nb|c%5Cr%5Cn%7Cd"));
        assertNull(GSNTracker.filterString(null));
        // Spaces become '+' and '|' is dropped, so "a b|c" gives "a+bc"; null gives "".
        assertEquals("a+bc", GSNTracker.formatString("a b|c"));
        assertEquals("", GSNTracker.formatString(null));
        GSNTracker tracker = new GSNTracker();
        tracker.actionTime = "9876543210123";
        // Keeps the last six characters, "9876543210123" to "210123", the same part the server
        // signs; shorter strings are kept whole.
        assertEquals("210123", tracker.generateActionTime());
        tracker.actionTime = "123";
        assertEquals("123", tracker.generateActionTime());
    }
}
