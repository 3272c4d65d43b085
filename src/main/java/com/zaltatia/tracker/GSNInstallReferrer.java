/*
 * Starts the install-referrer connection as soon as an instance is built, but the answer comes
 * later on a callback. Until that callback succeeds, isGetReffererSuccess gives false and
 * getReferrer gives "". After an OK answer, the referrer string is kept for getKeyReferrerParam
 * and passed to GSNTracker.install with the click time, install-begin time and instant flag as
 * strings.
 */
package com.zaltatia.tracker;

import android.content.Context;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.net.URLDecoder;

/**
 * Asks the Play Store for the install referrer once. On success the referrer is kept and its
 * details go to GSNTracker.install, which tells the listener and sends the source log.
 */
public class GSNInstallReferrer {

    private InstallReferrerClient referrerClient;
    private boolean isSuccess = false;
    /**
     * Starts as "", so getReferrer and getKeyReferrerParam have a string to work on before a
     * successful answer and after a failed one.
     */
    private String referrer = "";

    public GSNInstallReferrer(Context context) {
        try {
            referrerClient = InstallReferrerClient.newBuilder(context).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    Log.i(GSNTracker.SDK_VERSION, "InstallReferrer response " + responseCode);
                    // Any code other than OK stops here, so isSuccess stays false and
                    // GSNTracker.install is never called.
                    if (responseCode != InstallReferrerClient.InstallReferrerResponse.OK) return;
                    try {
                        ReferrerDetails details = referrerClient.getInstallReferrer();
                        referrer = details.getInstallReferrer();
                        // Set before GSNTracker.install runs, so code reached from install already
                        // sees the fetch as successful.
                        isSuccess = true;
                        // The timestamps and the instant flag go as strings, for example
                        // 1700000000 becomes "1700000000" and true becomes "true".
                        GSNTracker.install(referrer, String.valueOf(details.getReferrerClickTimestampSeconds()),
                                String.valueOf(details.getInstallBeginTimestampSeconds()),
                                String.valueOf(details.getGooglePlayInstantParam()));
                        // Reached only when both the lookup and install return normally; an
                        // exception from either jumps to the catch and is only logged.
                        referrerClient.endConnection();
                    } catch (Exception e) {
                        Log.i(GSNTracker.SDK_VERSION, "InstallReferrer Error " + e.getMessage());
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });
        } catch (Exception e) {
            // A failure to build or start the client is only logged, and the instance keeps its
            // defaults.
            Log.i(GSNTracker.SDK_VERSION, "InstallReferrer startConnection Error " + e.getMessage());
        }
    }

    public boolean isGetReffererSuccess() {
        return isSuccess;
    }

    public String getReferrer() {
        return referrer;
    }

    /**
     * The decoded value of key in the referrer's query string, such as "google-play" for
     * utm_source in "utm_source=google-play&utm_medium=cpc"; "" when the key is absent.
     */
    public String getKeyReferrerParam(String key) {
        try {
            for (String pair : referrer.split("&")) {
                int split = pair.indexOf('=');
                // split > 0 skips pairs with no '=' or an empty name; the first pair whose name
                // matches wins, so "utm_medium=cpc%20ad" gives "cpc ad".
                if (split > 0 && pair.substring(0, split).equals(key)) {
                    return URLDecoder.decode(pair.substring(split + 1), "utf-8");
                }
            }
        } catch (Exception e) {
            // A malformed escape such as "%zz" makes URLDecoder throw, so the result is "", the
            // same as for an absent key.
            Log.i(GSNTracker.SDK_VERSION, "getKeyReferrerParam Error " + e.getMessage());
        }
        return "";
    }
}
