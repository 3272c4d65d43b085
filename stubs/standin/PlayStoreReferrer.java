/*
 * Stand-in for the Play Store's install-referrer service, which is absent under Robolectric. It
 * installs a Play Store package new enough for the install-referrer client, registers its
 * GetInstallReferrerService and binds that service to a binder that answers the referrer and
 * timestamps its caller gives.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.robolectric.shadows.ShadowPackageManager;

public class PlayStoreReferrer {

    private static final String PLAY_STORE = "com.android.vending";
    private static final String SERVICE = "com.google.android.finsky.externalreferrer.GetInstallReferrerService";
    private static final String ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";

    /** Call before initTracker; the answer reaches the client when the main looper runs. */
    public static void install(Application app, final String referrer, final long clickSeconds,
                               final long installBeginSeconds, final boolean instant) {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo store = new PackageInfo();
        store.packageName = PLAY_STORE;
        store.setLongVersionCode(80837300);
        packages.installPackage(store);

        ComponentName component = new ComponentName(PLAY_STORE, SERVICE);
        ServiceInfo service = new ServiceInfo();
        service.packageName = PLAY_STORE;
        service.name = SERVICE;
        packages.addOrUpdateService(service);
        packages.addIntentFilterForService(component, new IntentFilter(ACTION));

        IGetInstallReferrerService.Stub binder = new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle answer = new Bundle();
                answer.putString("install_referrer", referrer);
                answer.putLong("referrer_click_timestamp_seconds", clickSeconds);
                answer.putLong("install_begin_timestamp_seconds", installBeginSeconds);
                answer.putLong("referrer_click_timestamp_server_seconds", clickSeconds);
                answer.putLong("install_begin_timestamp_server_seconds", installBeginSeconds);
                answer.putString("install_version", "");
                answer.putBoolean("google_play_instant", instant);
                return answer;
            }
        };
        Intent intent = new Intent(ACTION).setComponent(component);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, binder);
    }
}
