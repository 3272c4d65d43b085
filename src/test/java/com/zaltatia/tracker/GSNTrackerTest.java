package com.zaltatia.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static com.zaltatia.tracker.TrackerTestSupport.waitFor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GSNTrackerTest {

    private Activity activity;

    private Activity launch() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        GSNTracker.initTracker(activity);
        return activity;
    }

    private SharedPreferences prefs() {
        return activity.getPreferences(Context.MODE_PRIVATE);
    }

    @Test
    public void initTrackerReadsTheDeviceAndFindsNoReferrerWithoutPlayStore() throws Exception {
        launch();
        assertSame(activity, GSNTracker.getActivity());
        // No Google Play services: the AAID lookup fails and "" is stored.
        waitFor(() -> prefs().contains(GSNTracker.KEY_SAVE_AAID));
        assertEquals("", prefs().getString(GSNTracker.KEY_SAVE_AAID, null));
        assertEquals("", GSNTracker.getReferrer());
        assertEquals("", GSNTracker.getReferrerParam("utm_source"));
    }
}
