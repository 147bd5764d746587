/*
 * Checks the install-referrer plugin against whether the store package is installed. installStore
 * adds or removes that package. getReferrer answers with code 0 and the referrer details when
 * connected, and with code 1 once when the store is missing. A successful answer is cached and
 * replayed to later calls.
 */
package com.garnoro.unity.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.android.installreferrer.api.InstallReferrerClient;

import org.json.JSONObject;
import org.junit.Test;

public class InstallReferrerPluginTest extends AppTestBase {

    private void installStore(boolean installed) {
        if (installed) {
            PackageInfo store = new PackageInfo();
            store.packageName = InstallReferrerClient.STORE_PACKAGE;
            shadowOf(activity.getPackageManager()).installPackage(store);
        } else {
            shadowOf(activity.getPackageManager()).removePackage(InstallReferrerClient.STORE_PACKAGE);
        }
    }

    @Test
    public void referrerAnswersTheStoreDetailsThenFromCache() throws Exception {
        installStore(true);
        // The referrer is recorded before getReferrer, so the connection can read it.
        InstallReferrerClient.recordInstallReferrer("utm_source=friend&utm_campaign=invite");
        call("InstallReferrerPlugin", "getReferrer", null, "ref");
        String message = awaitMessage("ref._.");
        JSONObject details = new JSONObject(message.substring(message.indexOf("._.") + 3));
        assertEquals(0, details.getInt("code"));
        assertEquals("utm_source=friend&utm_campaign=invite", details.getString("referrer"));
        PackageInfo self = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        // install_time is whole seconds: firstInstallTime in milliseconds divided by 1000, so 5123
        // ms gives 5.
        assertEquals(self.firstInstallTime / 1000, details.getLong("install_time"));
        assertEquals("1.0", details.getString("install_version"));
        assertEquals(false, details.getBoolean("play_instant"));

        // Cached: no reconnection is needed, even with the store gone.
        installStore(false);
        // Clearing the log also empties unityMessages, so only the second answer is counted.
        org.robolectric.shadows.ShadowLog.clear();
        call("InstallReferrerPlugin", "getReferrer", null, "again");
        assertEquals(1, unityMessages().size());
        // Only the part from the separator on is compared, since the callback name differs.
        assertEquals(message.substring(message.indexOf("._.")), unityMessages().get(0).substring(unityMessages().get(0).indexOf("._.")));
    }

    @Test
    public void noStoreAnswersCodeOneOnceOnly() throws Exception {
        installStore(false);
        call("InstallReferrerPlugin", "getReferrer", null, "ref");
        assertEquals("Game.OnNative: ref._.{\"code\": 1}", awaitMessage("ref"));
        // A second call with no callback, given time to run, adds no message.
        call("InstallReferrerPlugin", "getReferrer", null);
        Thread.sleep(100);
        idle();
        assertEquals(1, unityMessages().size());
    }
}
