/*
 * Collects device and app details once at start-up and reports install, source, login, active,
 * alive and debug events to a tracking server as GET requests with URL-encoded query strings and
 * an MD5 signature. Every public static entry point works on the one instance that initTracker
 * creates, so the setters and log calls must come after it; before that, most of them only log an
 * error and the ones without a try block throw. Each event is built by a generate or sendLog
 * method, which stamps actionTime and actionType into shared fields, signs them and hands the URL
 * to TrackerServices on the main thread. The server's JSON Result comes back through
 * onResponseService, which clears the first-open flag, clears and marks the cached source, or
 * starts the repeating alive log after a login. The first-open flag, the pending source and the
 * advertising ID persist in the activity's private preferences.
 */
package com.zaltatia.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

public class GSNTracker {

    /**
     * Region codes for changeLocalURL, matched by value in its switch. Each code picks a request,
     * debug and direct URL set, and only LOCAL_TEST also turns test mode on.
     */
    public static final int LOCAL_TEST = 0;
    public static final int LOCAL_SEA = 2;
    public static final int LOCAL_INDIA = 3;
    public static final int LOCAL_BRAZIL = 4;
    public static final int LOCAL_VIETNAM = 1;
    /**
     * SDK_VERSION is the Logcat tag for every message. SDK_VERSION_SHORT is what goes out as the
     * SDKVersion query parameter.
     */
    public static final String SDK_VERSION = "GSNTracker 3.8.1";
    public static final String SDK_VERSION_SHORT = "3.8.1";

    /**
     * Written into the "Type" field of the source JSON, by installSource and installSourceFB
     * respectively.
     */
    public static final String SOURCE_FACEBOOK = "FB";
    public static final String SOURCE_GOOGLE = "GG";

    /**
     * actionType values for the debug and direct logs. Each one is sent as actiontype and also
     * mixed into the signature, so renaming one changes every signature for that event.
     */
    public static final String LOG_GAME_STEP = "GAME_STEP";
    public static final String LOG_SCREEN_VIEW = "SCREEN_VIEW";
    public static final String LOG_CUSTOM = "CUSTOM_LOG";

    public static final String LOG_UPDATE_ERROR = "UPDATE_ERROR";
    public static final String LOG_JS_ERROR = "JS_ERROR";
    public static final String LOG_IMAGE_LOADFAIL = "IMAGE_LOADFAIL";

    public static final String LOG_LOGIN_FAIL = "LOGIN_FAIL";
    public static final String LOG_LOAD_START = "LOAD_START";

    public static final String LOG_LOAD_SUCCESS = "LOAD_SUCCESS";

    //URL TEST: the system property gsn.tracker.test.url (scheme://host:port) replaces the test host
    protected static final String URL_TEST_HOST = System.getProperty("gsn.tracker.test.url", "https://203.0.113.10");
    /**
     * Every URL here ends in "?", so the generators append "partnerid=..." directly. Request URLs
     * carry install, source, login, active and alive events, debug URLs carry the load and error
     * logs, and direct URLs carry the game step, screen view and custom logs.
     */
    protected static final String URL_TEST = URL_TEST_HOST + "/TrackClickInstall/log_directclient.php?";
    protected static final String URL_DEBUG_TEST = URL_TEST_HOST + "/TrackClickInstall/log_direct_debug.php?";
    protected static final String URL_DIRECT_TEST = URL_TEST_HOST + "/TrackClickInstall/log_directstep.php?";
    //URL PRODUCT
    protected static final String URL_PRODUCT = "https://tracker-vn.example/TrackClickInstall/log_directclient.php?";
    protected static final String URL_DEBUG_PRODUCT = "https://tracker-vn.example/TrackClickInstall/log_direct_debug.php?";
    protected static final String URL_DIRECT_PRODUCT = "https://tracker-vn.example/TrackClickInstall/log_directstep.php?";
    //URL_INDIA
    protected static final String URL_INDIA = "https://tracker-in.example/TrackClickInstall/log_directclient.php?";
    protected static final String URL_DEBUG_INDIA = "https://tracker-in.example/TrackClickInstall/log_direct_debug.php?";
    protected static final String URL_DIRECT_INDIA = "https://tracker-in.example/TrackClickInstall/log_directstep.php?";
    //URL_BRAZIL
    protected static final String URL_BRAZIL = "https://tracker-br.example/TrackClickInstall/log_directclient.php?";
    protected static final String URL_DEBUG_BRAZIL = "https://tracker-br.example/TrackClickInstall/log_direct_debug.php?";
    protected static final String URL_DIRECT_BRAZIL = "https://tracker-br.example/TrackClickInstall/log_directstep.php?";
    //URL_SEA
    protected static final String URL_SEA = "https://tracker-sea.example/TrackClickInstall/log_directclient.php?";
    protected static final String URL_DEBUG_SEA = "https://tracker-sea.example/TrackClickInstall/log_direct_debug.php?";
    protected static final String URL_DIRECT_SEA = "https://tracker-sea.example/TrackClickInstall/log_directstep.php?";

    /**
     * Sent as partnerid and used as the first part of most signature messages until setPartnerID
     * replaces it.
     */
    protected static final String DEFAULT_PARTNER = "GSN";
    protected static final String APP_OS = "Android";

    /**
     * Removed by filterString: carriage return, newline and pipe, plus the percent-encoded forms
     * of backslash-r, backslash-n and pipe. This keeps both raw and already-encoded line breaks
     * and pipes out of the values.
     */
    protected static final String[] FILTER_STRING = {"\r", "\n", "|", "%5Cr", "%5Cn", "%7C"};
    protected static final String FILTER_REPLACE = "";
    /**
     * Number of trailing actionTime digits that go into a signature message; see
     * generateActionTime.
     */
    protected static final int LENGHT_SIGNATURE_SPLIT = 6;

    /**
     * Keys in the activity's private preferences. Activity.getPreferences names the file after the
     * activity class, so these values are only found again when initTracker gets an activity of
     * the same class.
     */
    protected static final String KEY_SOURCE = "gsn_tracker_source_download";
    protected static final String KEY_FIRST_OPEN = "gsn_tracker_first_time_open";
    protected static final String KEY_SOURCE_LOG = "gsn_tracker_source_send_log";
    protected static final String KEY_SOURCE_FB = "gsn_tracker_source_download_fb";
    protected static final String KEY_SOURCE_FB_LOG = "gsn_tracker_source_fb_send_log";
    protected static final String KEY_SAVE_AAID = "gsn_tracker_key_aaid";

    /**
     * Alive interval in milliseconds. The short value is the default that clear sets;
     * setTimeAliveInterval can replace it.
     */
    private static final int TIME_REPEAT_LOG_ALIVE_SHORT = 30000;
    private static final int TIME_REPEAT_LOG_ALIVE_LONG = 120000;

    /**
     * actionType values for request-URL events. TrackerServices hands them back to
     * onResponseService, which switches on them; the FB source comes back with "FB" appended.
     */
    private static final String ACTION_LOGIN = "LOGIN";
    private static final String ACTION_SOURCE = "SOURCE";
    private static final String ACTION_INSTALL = "INSTALL";
    private static final String ACTION_ACTIVE_APP = "ACTIVE";
    private static final String ACTION_ALIVE = "ALIVE";

    /**
     * The single instance that every public static method uses. It is null until initTracker, and
     * each initTracker call replaces it, which drops any values the setters stored earlier.
     */
    private static GSNTracker _inst;
    /**
     * Receives the raw source string from each install variant before the string is encoded and
     * sent. When it is null, no callback is made.
     */
    private IGSNListener listener;

    protected Context _context;
    protected Activity _activity;

    /**
     * Gates every debug and direct log. It defaults to off, so those logs send nothing until
     * setEnableLog(true) is called.
     */
    protected boolean isEnableLog;
    /**
     * Read only by clearCache.
     */
    protected boolean _testSDK;
    protected boolean _isEnableAliveLog;
    /**
     * True when loadCache found a source from an earlier launch still stored. Only removeSource
     * deletes that key, and only after a Result of 1, so a stored source means it was not
     * acknowledged; sendTracking then sends it again.
     */
    protected boolean _isCacheSource;
    /**
     * Set once the alive loop is scheduled, so later login responses do not start a second loop.
     */
    protected boolean _isStartAliveLog;

    /**
     * Both fields hold URL-encoded source JSON. sourceInfo can also come from the preferences
     * cache in loadCache; sourceInfoFB is only set by installSourceFB.
     */
    protected String sourceInfo;
    protected String sourceInfoFB;
    /**
     * The advertising ID after formatString. It stays empty until getAAID's cached or fetched
     * value arrives, so any request sent before then carries an empty AAIDorIDFV.
     */
    protected String AAIDorIDFV;

    /**
     * deviceInfo is the URL-encoded device JSON that initApp builds. accountInfo is the
     * URL-encoded account JSON that login builds.
     */
    protected String deviceInfo;
    protected String accountInfo;

    /**
     * Milliseconds as a decimal string, and the event name, of the request being built. Each
     * builder overwrites both, and the signature methods read both, so they must be set before
     * signing.
     */
    protected String actionType;
    protected String actionTime;

    /**
     * zName is the URL-encoded name and zId the raw ID from the last login. Only the alive URL
     * sends them.
     */
    protected String zName;
    protected String zId;

    /**
     * Hex MD5 of the last signed request. Each initSignature variant and generateAliveURL
     * overwrite it.
     */
    protected String signature;
    protected String partnerId;

    /**
     * ANDROID_ID after formatString; part of every signature message except the alive one.
     */
    protected String uniqueId;

    /**
     * Device fields set in initApp, each passed through formatString so they can be appended to a
     * query string as they are.
     */
    protected String osVersion;
    protected String deviceModel;
    protected String networkOperator;
    protected String networkName;
    protected String packageName;
    protected String deviceIP;

    /**
     * Milliseconds at initApp, sent unchanged with every request this instance makes.
     */
    protected String sessionStartTime;

    /**
     * Alive interval in milliseconds. The alive runnable reads it on each repost, so a new value
     * takes effect from the next tick.
     */
    protected int _timeAliveInterval;
    /**
     * Base URLs for request, debug and direct logs. They are production URLs until changeLocalURL
     * changes them.
     */
    protected String urlRequest;
    protected String urlLog;
    protected String urlDirect;

    /**
     * appName and appVersion are stored as setAppInfo receives them, without URL encoding. appOS
     * stays empty until setAppInfo sets it to "Android".
     */
    protected String appName;
    protected String appVersion;
    protected String appOS;

    /**
     * The previous screen view's name and time, which feed the LastScreen and TimeLastScreen
     * fields.
     */
    protected String lastScreenView = "";
    protected long lastTimeScreenView = 0;

    /**
     * Created in initInstallReferrer. The referrer getters return "" while it is null or while it
     * reports no success.
     */
    private GSNInstallReferrer _installReferrer;

    /**
     * The repeating alive task and the Handler that reposts it. The first login response creates
     * both on the main thread.
     */
    protected Runnable _runnableAlive;
    protected Handler _handlerAlive;

    /**
     * Only sets defaults. A working tracker also needs initApp, which initTracker runs.
     */
    public GSNTracker() {
        clear();
    }

    public static void initTracker(Activity activity) {
        try {
            Log.i(SDK_VERSION, SDK_VERSION);
            // Order matters here: initApp sets _activity and _context, which initInstallReferrer,
            // loadCache and getAAID read. If any step throws, the catch logs it and the later
            // steps are skipped, leaving the new _inst in place but only partly set up.
            _inst = new GSNTracker();
            _inst.initApp(activity);
            _inst.initInstallReferrer();
            _inst.loadCache();
        } catch (Exception e) {
            Log.i(SDK_VERSION, "initTracker error " + e.getMessage());
        }
    }

    /**
     * Called before initTracker, _inst is null; the NullPointerException is caught and only
     * logged. The same holds for the other setters below.
     */
    public static void changeLocalURL(int local) {
        try {
            // Evaluated before the switch, so an unknown code still clears test mode, while the
            // default branch leaves all three URLs as they were.
            _inst._testSDK = local == LOCAL_TEST;
            switch (local) {
                case LOCAL_TEST: {
                    _inst.urlRequest = URL_TEST;
                    _inst.urlLog = URL_DEBUG_TEST;
                    _inst.urlDirect = URL_DIRECT_TEST;
                    break;
                }
                case LOCAL_VIETNAM: {
                    _inst.urlRequest = URL_PRODUCT;
                    _inst.urlLog = URL_DEBUG_PRODUCT;
                    _inst.urlDirect = URL_DIRECT_PRODUCT;
                    break;
                }
                case LOCAL_INDIA: {
                    _inst.urlRequest = URL_INDIA;
                    _inst.urlLog = URL_DEBUG_INDIA;
                    _inst.urlDirect = URL_DIRECT_INDIA;
                    break;
                }
                case LOCAL_BRAZIL: {
                    _inst.urlRequest = URL_BRAZIL;
                    _inst.urlLog = URL_DEBUG_BRAZIL;
                    _inst.urlDirect = URL_DIRECT_BRAZIL;
                    break;
                }
                case LOCAL_SEA: {
                    _inst.urlRequest = URL_SEA;
                    _inst.urlLog = URL_DEBUG_SEA;
                    _inst.urlDirect = URL_DIRECT_SEA;
                    break;
                }
                default:
                    break;
            }
            Log.i(SDK_VERSION, "changeLocalURL " + local + " : " + _inst.urlRequest);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "changeLocalURL Error");
        }
    }

    /**
     * Turns test mode on or off without touching the URLs, so clearCache can run against whatever
     * URLs are currently set.
     */
    public static void setTestSDK(boolean test) {
        try {
            _inst._testSDK = test;
            Log.i(SDK_VERSION, "setTestSDK " + _inst._testSDK);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setTestSDK Error");
        }
    }

    /**
     * Takes milliseconds, which go straight to Handler.postDelayed. A running alive loop uses the
     * new value from its next repost.
     */
    public static void setTimeAliveInterval(int time) {
        try {
            _inst._timeAliveInterval = time;
            Log.i(SDK_VERSION, "setTimeAliveInterval " + _inst._timeAliveInterval);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setTimeAliveInterval Error");
        }
    }

    public static void setEnableLog(boolean enable) {
        try {
            _inst.isEnableLog = enable;
            Log.i(SDK_VERSION, "setEnableLog " + _inst.isEnableLog);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setEnableLog Error");
        }
    }

    /**
     * Install calls made before this one have already skipped the callback, and a later
     * initTracker drops the listener.
     */
    public static void setListener(IGSNListener listener) {
        try {
            _inst.listener = listener;
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setListener Error");
        }
    }

    public static void setPartnerID(String partnerId) {
        try {
            _inst.partnerId = partnerId;
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setPartnerId Error");
        }
    }

    /**
     * appName is part of every signature message and goes into the URLs without encoding. This
     * call also sets appOS, which is otherwise sent empty.
     */
    public static void setAppInfo(String appName, String appVersion) {
        try {
            _inst.appName = appName;
            _inst.appVersion = appVersion;
            _inst.appOS = APP_OS;
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setAppInfo Error");
        }
    }

    /**
     * sendLogAlive checks this flag on every tick, so turning it off stops the alive requests
     * while the loop keeps rescheduling itself.
     */
    public static void setEnableAlive(boolean enable) {
        try {
            _inst._isEnableAliveLog = enable;
            Log.i(SDK_VERSION, "setEnableAlive " + _inst._isEnableAliveLog);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setEnableAlive Error");
        }
    }

    /**
     * Sends the install event on a first open, and keeps doing so each launch until the server
     * acknowledges it; otherwise sends an active event. If a source from an earlier launch is
     * still cached, it is sent again as well.
     */
    public static void sendTracking() {
        try {
            _inst.sendLogOpenApp();
            if (_inst._isCacheSource) {
                _inst.sendLogSource();
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "SendTracking Error " + e.getMessage());
        }
    }

    public static void logFCM() {
    }

    /**
     * Has no try block, so it throws before initTracker. getReferrer, getReferrerParam, activeGame
     * and installGame behave the same way.
     */
    public static Activity getActivity() {
        return _inst.getCurrentActivity();
    }

    public static void login(String zID, String accoutType, String openAccount, String name) {
        try {
            // Null arguments become empty strings, so the JSON never contains the text null.
            if (zID == null) zID = "";
            if (accoutType == null) accoutType = "";
            if (openAccount == null) openAccount = "";
            if (name == null) name = "";
            // The name is kept URL-encoded for the alive URL, while the ID is kept raw.
            _inst.zName = URLEncoder.encode(name, "utf-8");
            _inst.zId = zID;

            String result = "";
            result += "{";
            // The values go into the JSON as given, and filterString then strips line breaks and
            // pipes from the whole JSON before it is URL-encoded into accountInfo.
            result += "\"AccountID\":\"" + zID + "\",";
            result += "\"AccountType\":\"" + accoutType + "\",";
            result += "\"OpenAccount\":\"" + openAccount + "\",";
            result += "\"ZingName\":\"" + name + "\"";
            result += "}";
            result = filterString(result);

            try {
                _inst.accountInfo = URLEncoder.encode(result, "utf-8");
            } catch (UnsupportedEncodingException e) {
                _inst.accountInfo = "";
            }
            // When this request's response comes back, onResponseService starts the alive loop.
            _inst.sendLogLogin();
        } catch (Exception e) {
            Log.i(SDK_VERSION, "Send Login Error " + e.getMessage());
        }
    }

    public static void install(String source, String referrerClick, String appInstall, String instantLaunch) {
        try {
            // An empty or null source returns before anything else happens, including the listener
            // callback.
            if (source == null || source.equals(""))
                return;
            _inst.callListener(source);

            String result = "";
            result += "{";
            // Backslashes are doubled before quotes are escaped, so the backslash added for a
            // quote is not doubled again. For example, x\y"z becomes x\\y\"z. The other three
            // values go in as given, and a null one becomes the text null.
            result += "\"Source\":\"" + source.replace("\\", "\\\\").replace("\"", "\\\"") + "\",";
            result += "\"ReferrerClick\":\"" + referrerClick + "\",";
            result += "\"AppInstall\":\"" + appInstall + "\",";
            result += "\"InstantLaunch\":\"" + instantLaunch + "\"";
            result += "}";
            result = filterString(result);

            try {
                _inst.sourceInfo = URLEncoder.encode(result, "utf-8");
            } catch (UnsupportedEncodingException e) {
                _inst.sourceInfo = "";
            }
            // Skipped if a source was already acknowledged; otherwise the new JSON replaces the
            // cached one and is sent.
            _inst.sendLogSource();
        } catch (Exception e) {
            Log.i(SDK_VERSION, "Send LogSource Error " + e.getMessage());
        }
    }

    public static void install(String source) {
        try {
            if (source == null || source.equals(""))
                return;
            _inst.callListener(source);

            String result = "";
            result += "{";
            // Same escaping as the four-argument form, but only the Source field is sent.
            result += "\"Source\":\"" + source.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            result += "}";
            result = filterString(result);

            try {
                _inst.sourceInfo = URLEncoder.encode(result, "utf-8");
            } catch (UnsupportedEncodingException e) {
                _inst.sourceInfo = "";
            }
            // Every install variant except the FB one writes the same sourceInfo and cache key.
            // After any of them is acknowledged with a Result of 1, all later calls stop in
            // sendLogSource.
            _inst.sendLogSource();
        } catch (Exception e) {
            Log.i(SDK_VERSION, "Send LogSource Error " + e.getMessage());
        }
    }

    public static void installSource(String source) {
        try {
            if (source == null || source.equals(""))
                return;
            _inst.callListener(source);

            String result = "";
            result += "{";
            // Marks the source with the "GG" type; it still shares sourceInfo, the cache key and
            // the logged flag with the install variants.
            result += "\"Type\":\"" + SOURCE_GOOGLE + "\",";
            result += "\"Source\":\"" + source.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            result += "}";
            result = filterString(result);

            try {
                _inst.sourceInfo = URLEncoder.encode(result, "utf-8");
            } catch (UnsupportedEncodingException e) {
                _inst.sourceInfo = "";
            }
            _inst.sendLogSource();
        } catch (Exception e) {
            Log.i(SDK_VERSION, "Send LogSource Error " + e.getMessage());
        }
    }

    public static void installSourceFB(String source) {
        try {
            if (source == null || source.equals(""))
                return;
            _inst.callListener(source);

            String result = "";
            result += "{";
            result += "\"Type\":\"" + SOURCE_FACEBOOK + "\",";
            result += "\"Source\":\"" + source.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            result += "}";
            result = filterString(result);

            try {
                // Uses its own field, cache key and logged flag, so it can be sent even after the
                // plain source was acknowledged.
                _inst.sourceInfoFB = URLEncoder.encode(result, "utf-8");
            } catch (UnsupportedEncodingException e) {
                _inst.sourceInfoFB = "";
            }
            // loadCache does not read the FB cache key, so sendTracking never resends an
            // unacknowledged FB source.
            _inst.sendLogSourceFB();
        } catch (Exception e) {
            Log.i(SDK_VERSION, "Send LogSource Error " + e.getMessage());
        }
    }

    public static void activeGame(String appName, String appVersion) {
        // Stores the app info, then sends an active event whatever the first-open state is.
        setAppInfo(appName, appVersion);
        _inst.sendLogActiveApp();
    }

    public static void installGame(String partnerId, String appName, String version) {
        // Sends an install event with the partner, name and version the caller gives instead of
        // the stored ones. It ignores the first-open flag, yet a Result of 1 still clears that
        // flag because the action is INSTALL.
        _inst.sendLogInstallGame(partnerId, appName, version);
    }

    public static void logLoadStart() {
        try {
            // This wrapper and the log wrappers below only forward the call; the methods they call
            // return at once unless setEnableLog(true) was called.
            _inst.sendLoadStart();
        } catch (Exception e) {
            Log.i(SDK_VERSION, "logLoadStartError");
        }
    }

    public static void logLoadSuccess(boolean skipUpdate) {
        try {
            _inst.sendLoadSuccess(skipUpdate);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "logLoadSuccessError");
        }
    }

    public static void logUpdateError(String errorMessage) {
        try {
            _inst.sendUpdateError(errorMessage);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "logLoadSuccessError");
        }
    }

    public static void logJSError(String filename, String lineNumber, String errorMessage, String version) {
        try {
            _inst.sendLogJSError(filename, lineNumber, errorMessage, version);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "logLoadSuccessError");
        }
    }

    public static void logImageLoadFail(String url) {
        try {
            _inst.sendLogImageLoadFail(url);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "logLoadSuccessError");
        }
    }

    public static void logLoginFail(String url, String name, String device, String errorMessage) {
        try {
            _inst.sendLogLoginFail(url, name, device, errorMessage);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "logLoadSuccessError");
        }
    }

    public static void logGameStep(String label, String action, String value, String event, String version) {
        try {
            _inst.sendLogGameStep(label, action, value, event, version);
        } catch (Exception e) {
            Log.e(SDK_VERSION, "logGameStep " + e.getMessage());
        }
    }

    public static void logScreenView(String screenView, String label) {
        try {
            _inst.sendLogScreenView(screenView, label);
        } catch (Exception e) {
            Log.e(SDK_VERSION, "logScreenView " + e.getMessage());
        }
    }

    public static void logCustom(String logName, String crashCount) {
        try {
            _inst.sendLogCustom(logName, crashCount);
        } catch (Exception e) {
            Log.e(SDK_VERSION, "logCustom " + e.getMessage());
        }
    }

    public static String getReferrer() {
        // Returns "" until the install referrer object reports success.
        return _inst.getReferrerURL();
    }

    public static String getReferrerParam(String key) {
        return _inst.getReferrerURLParam(key);
    }

    public Activity getCurrentActivity() {
        return _activity;
    }

    /**
     * Defaults until the setters run: production request, debug and direct URLs, partner "GSN",
     * alive logging on at 30 s, debug logging off. lastTimeScreenView starts at construction, so the
     * first screen view reports time since then.
     */
    protected void clear() {
        _activity = null;
        _context = null;
        _testSDK = false;
        isEnableLog = false;
        _isEnableAliveLog = true;
        _isStartAliveLog = false;
        //URL PRODUCT
        urlRequest = URL_PRODUCT;
        urlLog = URL_DEBUG_PRODUCT;
        urlDirect = URL_DIRECT_PRODUCT;
        partnerId = DEFAULT_PARTNER;
        appName = "";
        appOS = "";
        appVersion = "";
        uniqueId = "";
        zName = "";
        zId = "";
        actionTime = "";
        actionType = "";
        deviceInfo = "";
        sourceInfo = "";
        accountInfo = "";
        signature = "";
        _timeAliveInterval = TIME_REPEAT_LOG_ALIVE_SHORT;
        // Sent as LastScreen with the first screen view.
        lastScreenView = "SCREEN_DEFAULT";
        lastTimeScreenView = System.currentTimeMillis();
    }

    //Load Cache
    protected void loadCache() {
        // Reads only the plain source. The FB source stays unread at start-up, and the first-open
        // and logged flags are read when a send needs them.
        SharedPreferences settings = _activity.getPreferences(Context.MODE_PRIVATE);
        _isCacheSource = settings.contains(KEY_SOURCE);
        if (_isCacheSource) {
            sourceInfo = settings.getString(KEY_SOURCE, "");
        }
    }

    //Init
    protected void initApp(Activity activity) {
        _activity = activity;
        _context = activity.getApplicationContext();

        //init networklog & deviceinfo
        sessionStartTime = String.valueOf(System.currentTimeMillis());
        AAIDorIDFV = "";
        // Needs _activity, which is set above, because it reads the activity's preferences. A
        // fetched ID arrives later through setAAID, so AAIDorIDFV starts empty.
        getAAID();
        // These locals shadow the fields of the same name. Each one starts as a fallback text that
        // stays if its lookup throws, and the fields are assigned from them at the end.
        String uniqueId = "uniqueId_error";
        try {
            uniqueId = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
        }
        String deviceModel = "model_error";
        try {
            deviceModel = Build.MANUFACTURER + "_" + Build.MODEL;
        } catch (Exception ex) {
        }
        String result = "{";
        String deviceIP = "ip_error";
        try {
            WifiManager wm = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
            int ip = wm.getConnectionInfo().getIpAddress();
            deviceIP = (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
        } catch (Exception ex) {
            Log.e("GSNTracker", "Network Error " + ex.getMessage());
        }
        String osVersion = Build.VERSION.RELEASE;
        // Unlike the lookups above, these have no try block. An exception here goes up to
        // initTracker, which then skips initInstallReferrer and loadCache.
        TelephonyManager telManager = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
        String netOperator = telManager.getNetworkOperator();
        String netName = telManager.getNetworkOperatorName();
        result += "\"IP\":\"" + deviceIP + "\",";
        result += "\"DeviceModel\":\"" + deviceModel + "\",";
        result += "\"DeviceID\":\"" + uniqueId + "\",";
        // The MAC field is always sent empty.
        result += "\"MAC\":\"\",";
        result += "\"OSVersion\":\"" + osVersion + "\"";
        result += "}";

        this.networkOperator = formatString(netOperator);
        this.networkName = formatString(netName);
        this.osVersion = formatString(osVersion);
        this.deviceModel = formatString(deviceModel);
        this.uniqueId = formatString(uniqueId);
        this.packageName = formatString(_context.getPackageName());
        this.deviceIP = formatString(deviceIP);
        // The whole JSON is URL-encoded once, so the braces and quotes arrive as %7B and %22, and
        // the filter also removes any pipe or line break from the values first.
        deviceInfo = formatString(result);
    }

    protected void initInstallReferrer() {
        _installReferrer = new GSNInstallReferrer(_context);
    }

    protected void initSignature() {
        String actionTimeDigits = generateActionTime();
        // Example: partnerId GSN, appName demo, uniqueId abc, actionTime 9876543210123 and
        // actionType INSTALL give the message GSNdemoabc210123INSTALL. uniqueId here is already
        // URL-encoded.
        String message = partnerId + appName + uniqueId + actionTimeDigits + actionType;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(message.getBytes("utf-8"));
            byte[] digestBytes = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte i : digestBytes) {
                // Masking with 0xFF turns a signed byte into 0 to 255, and the padding keeps two
                // digits per byte. For example, -5 becomes fb and 10 becomes 0a, so the digest is
                // always 32 hex characters.
                String h = Integer.toHexString(0xFF & i);
                while (h.length() < 2)
                    h = "0" + h;
                sb.append(h);
            }
            signature = sb.toString();
        } catch (Exception e) {
            signature = "md5_error_encrypt";
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
        }
    }

    protected void setAAID(String aaid) {
        if (aaid != null) {
            try {
                this.AAIDorIDFV = formatString(aaid);
                SharedPreferences settings = _activity.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString(KEY_SAVE_AAID, aaid);
                editor.commit();
            } catch (Exception e) {
                Log.i(SDK_VERSION, "setAAID Error");
            }
        }
    }

    protected String generateSignature(String partnerId, String appName) {
        String actionTimeDigits = generateActionTime();
        // Reads the actionType field, so the caller must set it first. The result is returned
        // rather than stored, which leaves the signature field untouched.
        String message = partnerId + appName + uniqueId + actionTimeDigits + actionType;
        String result;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(message.getBytes("utf-8"));
            byte[] digestBytes = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte i : digestBytes) {
                String h = Integer.toHexString(0xFF & i);
                while (h.length() < 2)
                    h = "0" + h;
                sb.append(h);
            }
            result = sb.toString();
        } catch (Exception e) {
            result = "md5_error_encrypt";
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
        }
        return result;
    }

    protected void initSignatureLog() {
        String actionTimeDigits = generateActionTime();
        // Same scheme as initSignature, except that partnerId is left out of the message. It signs
        // every log sent to urlLog.
        String message = appName + uniqueId + actionTimeDigits + actionType;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(message.getBytes("utf-8"));
            byte[] digestBytes = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte i : digestBytes) {
                String h = Integer.toHexString(0xFF & i);
                while (h.length() < 2)
                    h = "0" + h;
                sb.append(h);
            }
            signature = sb.toString();
        } catch (Exception e) {
            signature = "md5_error_encrypt";
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
        }
    }

    protected void initSignatureDirect() {
        String actionTimeDigits = generateActionTime();
        // Builds the same message as initSignature. It signs the game step, screen view and custom
        // logs sent to urlDirect.
        String message = partnerId + appName + uniqueId + actionTimeDigits + actionType;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(message.getBytes("utf-8"));
            byte[] digestBytes = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte i : digestBytes) {
                String h = Integer.toHexString(0xFF & i);
                while (h.length() < 2)
                    h = "0" + h;
                sb.append(h);
            }
            signature = sb.toString();
        } catch (Exception e) {
            signature = "md5_error_encrypt";
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
        }
    }

    protected void callListener(String source) {
        if (listener != null) {
            listener.onInstallReferrer(source);
        }
    }

    //Service Log
    protected void sendLogOpenApp() {
        // A missing first-open key counts as a first open, so a new install sends INSTALL and
        // later launches send ACTIVE once the server has answered with a Result of 1.
        if (checkFirstOpenApp()) {
            sendLogInstall();
        } else {
            sendLogActiveApp();
        }
    }

    protected void sendLogInstall() {
        try {
            // Checked again so that a direct call after acknowledgement sends nothing.
            if (!checkFirstOpenApp()) return;
            if (_activity != null) {
                // AsyncTask has to be created and executed on the main thread, so each send goes
                // through runOnUiThread. With no activity, nothing is sent. The URL is built
                // inside run, so actionTime is taken when the main thread gets to it.
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            new TrackerServices().execute(new String[]{generateInstallURL(), ACTION_INSTALL});
                        } catch (Exception e) {
                            Log.i(SDK_VERSION, "SendLogInstall Thread Exception " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "SendLogInstall Exception " + e.getMessage());
        }
    }

    protected void sendLogSource() {
        try {
            // Once the flag is set, no plain source is sent again until clearCache removes it.
            if (checkSoureLogged()) return;
            // The source is cached before it is sent, so a failed or unanswered request is retried
            // on the next launch through loadCache and sendTracking.
            saveSource();
            if (_activity != null) {
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            new TrackerServices().execute(new String[]{generateSourceURL(sourceInfo), ACTION_SOURCE});
                        } catch (Exception e) {
                            Log.i(SDK_VERSION, "SendLogSource Thread Exception " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "SendLogSource Exception " + e.getMessage());
        }
    }

    protected void sendLogSourceFB() {
        try {
            if (checkSoureLoggedFB()) return;
            saveSourceFB();
            if (_activity != null) {
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The third parameter makes onResponseService see the action as
                            // SOURCEFB, which it handles apart from SOURCE.
                            new TrackerServices().execute(new String[]{generateSourceURL(sourceInfoFB), ACTION_SOURCE, "FB"});
                        } catch (Exception e) {
                            Log.i(SDK_VERSION, "SendLogSourceFB Thread Exception " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "SendLogSource Exception " + e.getMessage());
        }
    }

    protected void sendLogLogin() {
        try {
            if (_activity != null) {
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            new TrackerServices().execute(new String[]{generateLoginURL(), ACTION_LOGIN});
                        } catch (Exception e) {
                            Log.i(SDK_VERSION, "SendLogLogin Thread Exception " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "SendLogLogin Exception " + e.getMessage());
        }
    }

    protected void sendLogActiveApp() {
        try {
            if (_activity != null) {
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            new TrackerServices().execute(new String[]{generateActiveAppURL(), ACTION_ACTIVE_APP});
                        } catch (Exception e) {
                            Log.i(SDK_VERSION, "sendLogActiveApp Thread Exception " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendLogActiveApp Exception " + e.getMessage());
        }
    }

    protected void sendLogAlive() {
        // When alive logging is off, the tick returns here without sending, and the repost in the
        // alive runnable still happens.
        if (!_isEnableAliveLog) return;
        try {
            if (_activity != null) {
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            new TrackerServices().execute(new String[]{generateAliveURL(), ACTION_ALIVE});
                        } catch (Exception e) {
                            Log.i(SDK_VERSION, "sendLogAlive Thread Exception " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendLogAlive Exception " + e.getMessage());
        }
    }

    protected void sendLogInstallGame(final String partnerId, final String appName, final String version) {
        try {
            if (_activity != null) {
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            new TrackerServices().execute(new String[]{generateInstallGameURL(partnerId, appName, version), ACTION_INSTALL});
                        } catch (Exception e) {
                            Log.i(SDK_VERSION, "SendLogInstall Thread Exception " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "SendLogInstall Exception " + e.getMessage());
        }
    }

    protected void sendLoadStart() {
        if (!isEnableLog) return;
        try {
            // Each debug log stamps the time and type, signs them, builds the query on the
            // caller's thread and hands it to sendLogDebug. Stored fields are already encoded, so
            // only the free-text arguments go through formatString.
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_LOAD_START;
            initSignatureLog();

            String urlGen = urlLog + "partnerid=" + partnerId;
            urlGen += "&appname=" + appName;
            urlGen += "&appOS=" + appOS;
            urlGen += "&appVersion=" + appVersion;
            urlGen += "&uniqueid=" + uniqueId;
            urlGen += "&actiontype=" + actionType;
            urlGen += "&actiontime=" + actionTime;
            urlGen += "&OSVersion=" + osVersion;
            urlGen += "&DeviceModel=" + deviceModel;
            urlGen += "&NetworkOperator=" + networkOperator;
            urlGen += "&NetworkName=" + networkName;
            urlGen += "&AAIDorIDFV=" + AAIDorIDFV;
            urlGen += "&SDKVersion=" + SDK_VERSION_SHORT;
            urlGen += "&IP=" + deviceIP;
            urlGen += "&PackageName=" + packageName;
            urlGen += "&SessionStartTime=" + sessionStartTime;
            urlGen += "&sig=" + signature;

            sendLogDebug(actionType, urlGen);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendLoadStart Exception " + e.getMessage());
        }
    }

    protected void sendLoadSuccess(boolean skip) {
        if (!isEnableLog) return;
        try {
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_LOAD_SUCCESS;
            initSignatureLog();

            String urlGen = urlLog + "partnerid=" + partnerId;
            urlGen += "&appname=" + appName;
            urlGen += "&appOS=" + appOS;
            urlGen += "&appVersion=" + appVersion;
            urlGen += "&uniqueid=" + uniqueId;
            urlGen += "&actiontype=" + actionType;
            urlGen += "&actiontime=" + actionTime;
            urlGen += "&OSVersion=" + osVersion;
            urlGen += "&DeviceModel=" + deviceModel;
            urlGen += "&NetworkOperator=" + networkOperator;
            urlGen += "&NetworkName=" + networkName;
            urlGen += "&SDKVersion=" + SDK_VERSION_SHORT;
            urlGen += "&IP=" + deviceIP;
            urlGen += "&AAIDorIDFV=" + AAIDorIDFV;
            urlGen += "&PackageName=" + packageName;
            urlGen += "&SessionStartTime=" + sessionStartTime;
            // skip true sends Message=SKIP_UPDATE; false sends an empty Message.
            urlGen += "&Message=" + formatString(skip ? "SKIP_UPDATE" : "");
            urlGen += "&sig=" + signature;

            sendLogDebug(actionType, urlGen);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendLoadSuccess Exception " + e.getMessage());
        }
    }

    protected void sendUpdateError(String errorMessage) {
        if (!isEnableLog) return;
        try {
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_UPDATE_ERROR;
            initSignatureLog();

            String urlGen = urlLog + "partnerid=" + partnerId;
            urlGen += "&appname=" + appName;
            urlGen += "&appOS=" + appOS;
            urlGen += "&appVersion=" + appVersion;
            urlGen += "&uniqueid=" + uniqueId;
            urlGen += "&actiontype=" + actionType;
            urlGen += "&actiontime=" + actionTime;
            urlGen += "&OSVersion=" + osVersion;
            urlGen += "&DeviceModel=" + deviceModel;
            urlGen += "&NetworkOperator=" + networkOperator;
            urlGen += "&NetworkName=" + networkName;
            urlGen += "&SDKVersion=" + SDK_VERSION_SHORT;
            urlGen += "&IP=" + deviceIP;
            urlGen += "&AAIDorIDFV=" + AAIDorIDFV;
            urlGen += "&PackageName=" + packageName;
            urlGen += "&SessionStartTime=" + sessionStartTime;
            // A null message becomes an empty value through formatString rather than the text
            // null.
            urlGen += "&ErrorMessage=" + formatString(errorMessage);
            urlGen += "&sig=" + signature;

            sendLogDebug(actionType, urlGen);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendUpdateError Exception " + e.getMessage());
        }
    }

    protected void sendLogJSError(String filename, String lineNumber, String errorMessage, String version) {
        if (!isEnableLog) return;
        try {
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_JS_ERROR;
            initSignatureLog();

            String urlGen = urlLog + "partnerid=" + partnerId;
            urlGen += "&appname=" + appName;
            urlGen += "&appOS=" + appOS;
            urlGen += "&appVersion=" + appVersion;
            urlGen += "&uniqueid=" + uniqueId;
            urlGen += "&actiontype=" + actionType;
            urlGen += "&actiontime=" + actionTime;
            urlGen += "&OSVersion=" + osVersion;
            urlGen += "&DeviceModel=" + deviceModel;
            urlGen += "&NetworkOperator=" + networkOperator;
            urlGen += "&NetworkName=" + networkName;
            urlGen += "&AAIDorIDFV=" + AAIDorIDFV;
            urlGen += "&SDKVersion=" + SDK_VERSION_SHORT;
            urlGen += "&IP=" + deviceIP;
            urlGen += "&PackageName=" + packageName;
            urlGen += "&SessionStartTime=" + sessionStartTime;
            urlGen += "&FileName=" + formatString(filename);
            urlGen += "&LineNo=" + formatString(lineNumber);
            urlGen += "&versionCode=" + formatString(version);
            urlGen += "&ErrorMessage=" + formatString(errorMessage);
            urlGen += "&sig=" + signature;

            sendLogDebug(actionType, urlGen);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendLogJSError Exception " + e.getMessage());
        }
    }

    protected void sendLogImageLoadFail(String errorMessage) {
        if (!isEnableLog) return;
        try {
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_IMAGE_LOADFAIL;
            initSignatureLog();

            String urlGen = urlLog + "partnerid=" + partnerId;
            urlGen += "&appname=" + appName;
            urlGen += "&appOS=" + appOS;
            urlGen += "&appVersion=" + appVersion;
            urlGen += "&uniqueid=" + uniqueId;
            urlGen += "&actiontype=" + actionType;
            urlGen += "&actiontime=" + actionTime;
            urlGen += "&OSVersion=" + osVersion;
            urlGen += "&DeviceModel=" + deviceModel;
            urlGen += "&NetworkOperator=" + networkOperator;
            urlGen += "&NetworkName=" + networkName;
            urlGen += "&AAIDorIDFV=" + AAIDorIDFV;
            urlGen += "&SDKVersion=" + SDK_VERSION_SHORT;
            urlGen += "&IP=" + deviceIP;
            urlGen += "&PackageName=" + packageName;
            urlGen += "&SessionStartTime=" + sessionStartTime;
            urlGen += "&ErrorMessage=" + formatString(errorMessage);
            urlGen += "&sig=" + signature;

            sendLogDebug(actionType, urlGen);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendLogLoadFail Exception " + e.getMessage());
        }
    }

    /**
     * Each argument is sent under its own name. logLoginFail passes url, name, device and
     * errorMessage in that order.
     */
    protected void sendLogLoginFail(String loginType, String errorType, String accountName, String errorMessage) {
        if (!isEnableLog) return;
        try {
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_LOGIN_FAIL;
            initSignatureLog();

            String urlGen = urlLog + "partnerid=" + partnerId;
            urlGen += "&appname=" + appName;
            urlGen += "&appOS=" + appOS;
            urlGen += "&appVersion=" + appVersion;
            urlGen += "&uniqueid=" + uniqueId;
            urlGen += "&actiontype=" + actionType;
            urlGen += "&actiontime=" + actionTime;
            urlGen += "&OSVersion=" + osVersion;
            urlGen += "&DeviceModel=" + deviceModel;
            urlGen += "&NetworkOperator=" + networkOperator;
            urlGen += "&NetworkName=" + networkName;
            urlGen += "&AAIDorIDFV=" + AAIDorIDFV;
            urlGen += "&SDKVersion=" + SDK_VERSION_SHORT;
            urlGen += "&IP=" + deviceIP;
            urlGen += "&PackageName=" + packageName;
            urlGen += "&SessionStartTime=" + sessionStartTime;
            urlGen += "&LoginType=" + formatString(loginType);
            urlGen += "&ErrorType=" + formatString(errorType);
            urlGen += "&AccountName=" + formatString(accountName);
            urlGen += "&ErrorMessage=" + formatString(errorMessage);
            urlGen += "&sig=" + signature;

            sendLogDebug(actionType, urlGen);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendLogLoginFail Exception " + e.getMessage());
        }
    }

    /**
     * Each argument is sent under its own name. logGameStep passes label, action, value, event and
     * version in that order.
     */
    protected void sendLogGameStep(String stepName, String startOrEnd, String stepStatus, String duration, String extraData) {
        if (!isEnableLog) return;
        try {
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_GAME_STEP;
            initSignatureDirect();

            String urlGen = urlDirect + "partnerid=" + partnerId;
            urlGen += "&appname=" + appName;
            urlGen += "&appOS=" + appOS;
            urlGen += "&appVersion=" + appVersion;
            urlGen += "&uniqueid=" + uniqueId;
            urlGen += "&actiontype=" + actionType;
            urlGen += "&actiontime=" + actionTime;
            urlGen += "&SDKVersion=" + SDK_VERSION_SHORT;
            urlGen += "&IP=" + deviceIP;
            urlGen += "&OSVersion=" + osVersion;
            urlGen += "&DeviceModel=" + deviceModel;
            urlGen += "&NetworkOperator=" + networkOperator;
            urlGen += "&NetworkName=" + networkName;
            urlGen += "&AAIDorIDFV=" + AAIDorIDFV;
            urlGen += "&SessionStartTime=" + sessionStartTime;
            urlGen += "&PackageName=" + packageName;

            // The parameters arrive as logGameStep's label, action, value, event and version, in
            // that order.
            urlGen += "&StepName=" + formatString(stepName);
            urlGen += "&StartOrEnd=" + formatString(startOrEnd);
            urlGen += "&StepStatus=" + formatString(stepStatus);
            urlGen += "&Duration=" + formatString(duration);
            urlGen += "&ExtraData=" + formatString(extraData);
            urlGen += "&sig=" + signature;

            sendLogDebug(actionType, urlGen);
        } catch (Exception e) {
            Log.e(SDK_VERSION, "sendLogStepGame Exception " + e.getMessage());
        }
    }

    protected void sendLogScreenView(String name, String extraData) {
        if (!isEnableLog) return;
        try {
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_SCREEN_VIEW;
            initSignatureDirect();
            // Read separately from actionTime, so the two values can differ by a few milliseconds.
            long currentTime = System.currentTimeMillis();

            String urlGen = urlDirect + "partnerid=" + partnerId;
            urlGen += "&appname=" + appName;
            urlGen += "&appOS=" + appOS;
            urlGen += "&appVersion=" + appVersion;
            urlGen += "&uniqueid=" + uniqueId;
            urlGen += "&actiontype=" + actionType;
            urlGen += "&actiontime=" + actionTime;
            urlGen += "&SDKVersion=" + SDK_VERSION_SHORT;
            urlGen += "&IP=" + deviceIP;
            urlGen += "&OSVersion=" + osVersion;
            urlGen += "&DeviceModel=" + deviceModel;
            urlGen += "&NetworkOperator=" + networkOperator;
            urlGen += "&NetworkName=" + networkName;
            urlGen += "&AAIDorIDFV=" + AAIDorIDFV;
            urlGen += "&PackageName=" + packageName;
            urlGen += "&SessionStartTime=" + sessionStartTime;

            urlGen += "&ScreenName=" + formatString(name);
            urlGen += "&LastScreen=" + formatString(lastScreenView);
            // Milliseconds since the previous screen view. For example, a previous view at 1000
            // and now at 4500 give 3500. The first view measures from construction.
            urlGen += "&TimeLastScreen=" + (currentTime - lastTimeScreenView);
            urlGen += "&ExtraData=" + formatString(extraData);
            urlGen += "&sig=" + signature;
            // Updated only when logging is on. With logging off the method returns first, so the
            // next logged view measures from the last logged one.
            lastScreenView = name;
            lastTimeScreenView = currentTime;

            sendLogDebug(actionType, urlGen);
        } catch (Exception e) {
            Log.e(SDK_VERSION, "sendLogScreenView Exception " + e.getMessage());
        }
    }

    protected void sendLogCustom(String name, String extraData) {
        if (!isEnableLog) return;
        try {
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_CUSTOM;
            initSignatureDirect();

            String urlGen = urlDirect + "partnerid=" + partnerId;
            urlGen += "&appname=" + appName;
            urlGen += "&appOS=" + appOS;
            urlGen += "&appVersion=" + appVersion;
            urlGen += "&uniqueid=" + uniqueId;
            urlGen += "&actiontype=" + actionType;
            urlGen += "&actiontime=" + actionTime;
            urlGen += "&SDKVersion=" + SDK_VERSION_SHORT;
            urlGen += "&IP=" + deviceIP;
            urlGen += "&OSVersion=" + osVersion;
            urlGen += "&DeviceModel=" + deviceModel;
            urlGen += "&NetworkOperator=" + networkOperator;
            urlGen += "&NetworkName=" + networkName;
            urlGen += "&AAIDorIDFV=" + AAIDorIDFV;
            urlGen += "&PackageName=" + packageName;
            urlGen += "&SessionStartTime=" + sessionStartTime;
            urlGen += "&LogName=" + formatString(name);
            urlGen += "&ExtraData=" + formatString(extraData);
            urlGen += "&sig=" + signature;

            sendLogDebug(actionType, urlGen);
        } catch (Exception e) {
            Log.e(SDK_VERSION, "sendLogScreenView Exception " + e.getMessage());
        }
    }

    protected void sendLogDebug(final String actionType, final String url) {
        // Checked again here because sendLogDebug is protected and can be reached without going
        // through the log methods.
        if (!isEnableLog) return;
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                }
            }).start();
            // Responses to the debug and direct logs, and to ACTIVE and ALIVE, match no branch in
            // onResponseService, so they are only written to Logcat.
            if (_activity != null) {
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            new TrackerServices().execute(new String[]{url, actionType});
                        } catch (Exception e) {
                            Log.i(SDK_VERSION, "sendLogDebug Thread Exception " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendLogDebug Exception " + e.getMessage());
        }
    }

    //WS Generate
    protected String generateSourceURL(String sourceInfo) {
        String urlGen = "";
        // The signature reads actionTime and actionType, so both are set before initSignature
        // runs.
        actionTime = String.valueOf(System.currentTimeMillis());
        actionType = ACTION_SOURCE;
        initSignature();
        urlGen += "partnerid=" + partnerId;
        urlGen += "&appname=" + appName;
        urlGen += "&appOS=" + appOS;
        urlGen += "&appVersion=" + appVersion;
        urlGen += "&uniqueid=" + uniqueId;
        urlGen += "&NetworkOperator=" + networkOperator;
        urlGen += "&NetworkName=" + networkName;
        urlGen += "&AAIDorIDFV=" + AAIDorIDFV;
        urlGen += "&PackageName=" + packageName;
        urlGen += "&SDKVersion=" + SDK_VERSION_SHORT;
        urlGen += "&IP=" + deviceIP;
        urlGen += "&SessionStartTime=" + sessionStartTime;
        urlGen += "&actiontype=" + actionType;
        urlGen += "&actiontime=" + actionTime;
        // sourceInfo is the plain or FB source: URL-encoded JSON from an install call or the value
        // an earlier launch cached.
        urlGen += "&sourceinfo=" + sourceInfo;
        urlGen += "&sig=" + signature;
        return urlRequest + urlGen;
    }

    protected String generateInstallURL() {
        String urlGen = "";
        actionTime = String.valueOf(System.currentTimeMillis());
        actionType = ACTION_INSTALL;
        initSignature();
        urlGen += "partnerid=" + partnerId;
        urlGen += "&appname=" + appName;
        urlGen += "&appOS=" + appOS;
        urlGen += "&appVersion=" + appVersion;
        urlGen += "&uniqueid=" + uniqueId;
        urlGen += "&actiontype=" + actionType;
        urlGen += "&actiontime=" + actionTime;
        // deviceInfo is sent only with install, active and login events.
        urlGen += "&deviceinfo=" + deviceInfo;
        urlGen += "&NetworkOperator=" + networkOperator;
        urlGen += "&NetworkName=" + networkName;
        urlGen += "&AAIDorIDFV=" + AAIDorIDFV;
        urlGen += "&PackageName=" + packageName;
        urlGen += "&SDKVersion=" + SDK_VERSION_SHORT;
        urlGen += "&IP=" + deviceIP;
        urlGen += "&SessionStartTime=" + sessionStartTime;
        urlGen += "&sig=" + signature;
        return urlRequest + urlGen;
    }

    protected String generateInstallGameURL(String partnerId, String appName, String version) {
        String urlGen = "";
        actionTime = String.valueOf(System.currentTimeMillis());
        actionType = ACTION_INSTALL;
        urlGen += "partnerid=" + partnerId;
        urlGen += "&appname=" + appName;
        urlGen += "&appOS=" + appOS;
        urlGen += "&appVersion=" + version;
        urlGen += "&uniqueid=" + uniqueId;
        urlGen += "&actiontype=" + actionType;
        urlGen += "&actiontime=" + actionTime;
        urlGen += "&deviceinfo=" + deviceInfo;
        urlGen += "&NetworkOperator=" + networkOperator;
        urlGen += "&NetworkName=" + networkName;
        urlGen += "&AAIDorIDFV=" + AAIDorIDFV;
        urlGen += "&PackageName=" + packageName;
        urlGen += "&SDKVersion=" + SDK_VERSION_SHORT;
        urlGen += "&IP=" + deviceIP;
        urlGen += "&SessionStartTime=" + sessionStartTime;
        // Signed with the partner and app name passed in, not the stored ones. The actionType
        // field was set to INSTALL just above, and the signature field is left unchanged.
        urlGen += "&sig=" + generateSignature(partnerId, appName);
        return urlRequest + urlGen;
    }

    protected String generateActiveAppURL() {
        String urlGen = "";
        actionTime = String.valueOf(System.currentTimeMillis());
        actionType = ACTION_ACTIVE_APP;
        initSignature();
        urlGen += "partnerid=" + partnerId;
        urlGen += "&appname=" + appName;
        urlGen += "&appOS=" + appOS;
        urlGen += "&appVersion=" + appVersion;
        urlGen += "&uniqueid=" + uniqueId;
        urlGen += "&actiontype=" + actionType;
        urlGen += "&actiontime=" + actionTime;
        urlGen += "&deviceinfo=" + deviceInfo;
        urlGen += "&NetworkOperator=" + networkOperator;
        urlGen += "&NetworkName=" + networkName;
        urlGen += "&AAIDorIDFV=" + AAIDorIDFV;
        urlGen += "&PackageName=" + packageName;
        urlGen += "&SDKVersion=" + SDK_VERSION_SHORT;
        urlGen += "&IP=" + deviceIP;
        urlGen += "&SessionStartTime=" + sessionStartTime;
        urlGen += "&sig=" + signature;
        return urlRequest + urlGen;
    }

    protected String generateAliveURL() {
        String urlGen = "";
        actionTime = String.valueOf(System.currentTimeMillis());
        actionType = ACTION_ALIVE;
        String actionTimeDigits = generateActionTime();
        // Unlike the other request events, the alive message leaves out uniqueId: partnerId,
        // appName, the last six time digits and ALIVE.
        String message = partnerId + appName + actionTimeDigits + actionType;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(message.getBytes("utf-8"));
            byte[] digestBytes = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte i : digestBytes) {
                String h = Integer.toHexString(0xFF & i);
                while (h.length() < 2)
                    h = "0" + h;
                sb.append(h);
            }
            signature = sb.toString();
        } catch (Exception e) {
            signature = "md5_error_encrypt";
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
        }
        urlGen += "partnerid=" + partnerId;
        urlGen += "&appname=" + appName;
        urlGen += "&appOS=" + appOS;
        urlGen += "&appVersion=" + appVersion;
        urlGen += "&uniqueid=" + uniqueId;
        urlGen += "&NetworkOperator=" + networkOperator;
        urlGen += "&NetworkName=" + networkName;
        urlGen += "&AAIDorIDFV=" + AAIDorIDFV;
        urlGen += "&PackageName=" + packageName;
        urlGen += "&SDKVersion=" + SDK_VERSION_SHORT;
        urlGen += "&IP=" + deviceIP;
        urlGen += "&SessionStartTime=" + sessionStartTime;
        urlGen += "&actiontype=" + actionType;
        urlGen += "&actiontime=" + actionTime;
        // zName and zId come from the last login; before any login both are empty.
        urlGen += "&ZingName=" + zName;
        urlGen += "&ZingID=" + zId;
        // The fps value is always 60.
        urlGen += "&fps=" + 60;
        urlGen += "&sig=" + signature;
        return urlRequest + urlGen;
    }

    protected String generateLoginURL() {
        String urlGen = "";
        actionTime = String.valueOf(System.currentTimeMillis());
        actionType = ACTION_LOGIN;
        initSignature();
        urlGen += "partnerid=" + partnerId;
        urlGen += "&appname=" + appName;
        urlGen += "&appOS=" + appOS;
        urlGen += "&appVersion=" + appVersion;
        urlGen += "&uniqueid=" + uniqueId;
        urlGen += "&actiontype=" + actionType;
        urlGen += "&actiontime=" + actionTime;
        urlGen += "&deviceinfo=" + deviceInfo;
        // accountInfo is set by login just before this URL is built.
        urlGen += "&accountinfo=" + accountInfo;
        urlGen += "&NetworkOperator=" + networkOperator;
        urlGen += "&NetworkName=" + networkName;
        urlGen += "&AAIDorIDFV=" + AAIDorIDFV;
        urlGen += "&PackageName=" + packageName;
        urlGen += "&SDKVersion=" + SDK_VERSION_SHORT;
        urlGen += "&IP=" + deviceIP;
        urlGen += "&SessionStartTime=" + sessionStartTime;
        urlGen += "&sig=" + signature;
        return urlRequest + urlGen;
    }

    protected String generateActionTime() {
        String result = "";
        // Example: 9876543210123 has more than six characters, so the last six, 210123, are kept.
        // A value of six characters or fewer, including the empty default, is returned as it is.
        if (actionTime.length() > LENGHT_SIGNATURE_SPLIT) {
            result = actionTime.substring(actionTime.length() - LENGHT_SIGNATURE_SPLIT, actionTime.length());
        } else result = actionTime;
        return result;
    }

    protected static String filterString(String ref) {
        // Null comes back as null; formatString turns null into "" before calling this method.
        if (ref == null) return ref;
        try {
            String str = ref;
            for (int i = 0; i < FILTER_STRING.length; i++) {
                // The loop repeats because removing a match can join the surrounding text into a
                // new one. For example, %5C%5Crr becomes %5Cr and then "".
                while (str.indexOf(FILTER_STRING[i]) > -1) {
                    str = str.replace(FILTER_STRING[i], FILTER_REPLACE);
                }
            }
            ref = str;
        } catch (Exception e) {
            Log.i(SDK_VERSION, "FilterString error !");
        }
        return ref;
    }

    protected static String formatString(String ref) {
        // Example: null becomes "". Galaxy S9|2 loses the pipe and then encodes to Galaxy+S92,
        // because URLEncoder writes spaces as +.
        if (ref == null) ref = "";
        try {
            ref = filterString(ref);
        } catch (Exception e) {
            ref = "filter_" + ref;
        }
        try {
            // The encoding is always UTF-8, so the exception fallback is only a guard.
            ref = URLEncoder.encode(ref, "utf-8");
        } catch (Exception e) {
            ref = "exception_" + ref;
        }
        return ref;
    }

    //Source cache
    protected void saveSource() {
        SharedPreferences settings = _activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // commit writes synchronously on the calling thread; the save completes before the request
        // is queued.
        editor.putString(KEY_SOURCE, sourceInfo);
        editor.commit();
    }

    protected void removeSource() {
        SharedPreferences settings = _activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Removing the cache and setting the logged flag in one commit keeps the two consistent: a
        // stored source always means an unacknowledged one.
        editor.remove(KEY_SOURCE);
        editor.putBoolean(KEY_SOURCE_LOG, true);
        editor.commit();
    }

    protected boolean checkSoureLogged() {
        SharedPreferences settings = _activity.getPreferences(Context.MODE_PRIVATE);
        // A missing key reads as false, so a fresh install sends its first source.
        return settings.getBoolean(KEY_SOURCE_LOG, false);
    }

    protected void saveSourceFB() {
        SharedPreferences settings = _activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_SOURCE_FB, sourceInfoFB);
        editor.commit();
    }

    protected void removeSourceFB() {
        SharedPreferences settings = _activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(KEY_SOURCE_FB);
        editor.putBoolean(KEY_SOURCE_FB_LOG, true);
        editor.commit();
    }

    protected boolean checkSoureLoggedFB() {
        SharedPreferences settings = _activity.getPreferences(Context.MODE_PRIVATE);
        return settings.getBoolean(KEY_SOURCE_FB_LOG, false);
    }

    //Check First Open App
    protected boolean checkFirstOpenApp() {
        SharedPreferences settings = _activity.getPreferences(Context.MODE_PRIVATE);
        // A missing key reads as true, which counts as a first open; only firstOpenSuccess or
        // clearCache change it.
        return settings.getBoolean(KEY_FIRST_OPEN, true);
    }

    protected void firstOpenSuccess() {
        SharedPreferences settings = _activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Called only after a Result of 1 for an INSTALL action, so every launch resends the
        // install event until the server acknowledges it.
        editor.putBoolean(KEY_FIRST_OPEN, false);
        editor.commit();
    }

    protected String getReferrerURL() {
        // Both referrer getters return "" until the referrer object exists and reports success.
        if (_installReferrer != null && _installReferrer.isGetReffererSuccess()) {
            return _installReferrer.getReferrer();
        }
        return "";
    }

    protected String getReferrerURLParam(String key) {
        if (_installReferrer != null && _installReferrer.isGetReffererSuccess()) {
            return _installReferrer.getKeyReferrerParam(key);
        }
        return "";
    }

    protected void onResponseService(String action, String response) {
        Log.i(SDK_VERSION, "onResponseService with action " + action + " : " + response);
        JSONObject json = null;
        // 999 is the value meaning no usable result. A failed request returns "", which throws
        // JSONException and leaves json null, so the method returns after logging.
        int result = 999;

        try {
            json = new JSONObject(response);
            // Example: {"Result":"1"} gives 1, and a missing Result key throws JSONException and
            // keeps 999.
            result = Integer.valueOf(json.getString("Result"));
        } catch (JSONException e) {
        }
        if (json == null || result == 999) return;

        // equalsIgnoreCase compares whole strings, so SOURCEFB never matches the SOURCE branch
        // whatever the order of the checks.
        if (action.equalsIgnoreCase(ACTION_INSTALL)) {
            if (result == 1) {
                firstOpenSuccess();
            }
        } else if (action.equalsIgnoreCase(ACTION_LOGIN)) {
            // Any parsed Result starts the loop here, not only 1. The Handler is created inside
            // runOnUiThread, so it binds to the main thread's looper.
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Guards against a second loop when the player logs in again.
                    if (!_isStartAliveLog) {
                        Log.i(SDK_VERSION, "START ALIVE LOG");
                        _runnableAlive = new Runnable() {
                            @Override
                            public void run() {
                                sendLogAlive();
                                // The runnable reposts itself after each tick, so the loop runs
                                // for as long as the Handler does; no method of this class removes
                                // the callback.
                                _handlerAlive.postDelayed(_runnableAlive, _timeAliveInterval);
                            }
                        };
                        // The first tick comes one interval after the login response, not
                        // immediately.
                        _handlerAlive = new Handler();
                        _isStartAliveLog = true;
                        _handlerAlive.postDelayed(_runnableAlive, _timeAliveInterval);
                    }
                }
            });
        } else if (action.equalsIgnoreCase(ACTION_SOURCE + "FB")) {
            // A Result other than 1 leaves the FB source cached and unmarked, so the next
            // installSourceFB call sends it again.
            if (result == 1)
                removeSourceFB();
        } else if (action.equalsIgnoreCase(ACTION_SOURCE)) {
            if (result == 1) {
                removeSource();
            }
        }
    }

    protected int resultCodeResponse(String response) {
        // Returns 0 when the response is not JSON or has no Result key, unlike the 999 sentinel in
        // onResponseService.
        int result = 0;
        try {
            JSONObject json = new JSONObject(response);
            if (json.has("Result")) {
                result = Integer.valueOf(json.getString("Result"));
            }
        } catch (JSONException e) {
        }
        return result;
    }

    //WS
    private class TrackerServices extends AsyncTask<String, Void, String> {

        /**
         * Filled from the execute parameters and joined in onPostExecute to form the action that
         * onResponseService sees.
         */
        private String actionType = "";
        private String uniqueAction = "";

        @Override
        protected String doInBackground(String... params) {
            String response = "";
            String urlString = "";
            try {
                // A missing element throws ArrayIndexOutOfBoundsException, which is caught, so a
                // two-element array gives uniqueAction "".
                urlString = params[0];
            } catch (Exception ex) {
            }
            try {
                actionType = params[1];
            } catch (Exception ex) {
                actionType = "";
            }
            try {
                uniqueAction = params[2];
            } catch (Exception ex) {
                uniqueAction = "";
            }
            Log.i(SDK_VERSION, "TrackerService URL : " + urlString);
            try {
                // Any failure, including an error status that makes getInputStream throw, ends
                // with "" being returned, and onResponseService ignores "".
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                InputStream is = urlConnection.getInputStream();
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String data = "";
                StringBuilder responseString = new StringBuilder();
                // Lines are joined without separators, which is enough for a one-object JSON
                // reply.
                while ((data = br.readLine()) != null) {
                    responseString.append(data);
                }
                br.close();
                isr.close();
                return responseString.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the main thread. For example, a SOURCE action with suffix FB arrives as
            // SOURCEFB.
            _inst.onResponseService(actionType + uniqueAction, result);
        }
    }

    private void getAAID() {
        SharedPreferences prefs = _activity.getPreferences(Context.MODE_PRIVATE);
        // A stored ID is used as it is. A missing or empty one triggers a fresh fetch.
        String cacheID = prefs.getString(KEY_SAVE_AAID, "");
        if (cacheID == null || cacheID.equals("")) {
            // Fetch the advertising id off the main thread
            new AsyncTask<String, Void, String>() {
                @Override
                protected String doInBackground(String... params) {
                    String AdID = "";
                    try {
                        AdvertisingIdClient.Info adInfo = null;
                        try {
                            // If the lookup throws, adInfo stays null and the getId call below
                            // throws a NullPointerException, which is caught, leaving the ID "".
                            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(_context);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            AdID = adInfo.getId();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                    }
                    return AdID;
                }

                @Override
                protected void onPostExecute(String adid) {
                    Log.i(SDK_VERSION, "AAID : " + adid);
                    // An empty result is also stored, and since the cache check treats "" as
                    // missing, the next launch fetches again.
                    _inst.setAAID(adid);
                }
            }.execute();
        } else {
            // A cached ID is applied at once, so requests from this launch carry it from the
            // start.
            _inst.setAAID(cacheID);
        }
    }

    /**
     * Works only in test mode: after changeLocalURL(LOCAL_TEST) or setTestSDK(true). It resets the
     * first-open and source state so the install and source logs can be sent again. The FB source
     * keys and KEY_SAVE_AAID are kept. There is no try block, so this throws if called before
     * initTracker.
     */
    public static void clearCache(){
        if(!_inst._testSDK) return;
        SharedPreferences settings = _inst._activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(KEY_SOURCE);
        editor.remove(KEY_FIRST_OPEN);
        editor.remove(KEY_SOURCE_LOG);
        editor.commit();
    }
}
