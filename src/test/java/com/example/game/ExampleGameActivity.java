/*
 * Sets the tracker up in onCreate the way a game does: it calls initTracker with the Activity
 * first, then sets region, partner, app, logging and the listener. Only after that does it send
 * tracking, log in, and send the load, screen, step and custom logs.
 */
package com.example.game;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.zaltatia.tracker.GSNTracker;
import com.zaltatia.tracker.IGSNListener;

/**
 * The example: a game's Activity that calls the SDK as a game does.
 */
public class ExampleGameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GSNTracker.initTracker(this);
        // LOCAL_TEST points the request, debug and direct URLs at the test endpoints and turns
        // test mode on.
        GSNTracker.changeLocalURL(GSNTracker.LOCAL_TEST);
        GSNTracker.setPartnerID("examplepartner");
        GSNTracker.setAppInfo("examplegame", "1.0.0");
        // Until logging is on, the load, screen, step and custom logs below are not sent.
        GSNTracker.setEnableLog(true);
        GSNTracker.setListener(new IGSNListener() {
            @Override
            public void onInstallReferrer(String source) {
                Log.i("ExampleGame", "install referrer heard: " + source);
            }
        });
        // On a fresh device this sends INSTALL, because no first-open flag has been stored yet.
        GSNTracker.sendTracking();

        GSNTracker.login("10001", "zing", "open-10001", "Player One");
        GSNTracker.logLoadStart();
        GSNTracker.logLoadSuccess(false);
        GSNTracker.logScreenView("lobby", "first visit");
        GSNTracker.logGameStep("tutorial", "start", "ok", "0", "1.0.0");
        GSNTracker.logCustom("example_event", "0");
    }
}
