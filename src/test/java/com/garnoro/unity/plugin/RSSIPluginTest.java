/*
 * Drives RSSIPlugin through Robolectric shadows. Each test fakes the active network, the Wi-Fi
 * RSSI, the cell signal or the service state, then checks the JSON the plugin answers or pushes to
 * Unity. Answers pair a strength level with a type code: 1 for Wi-Fi, 2 for mobile, and 0 with
 * strength 0 when nothing is active. Tests that read the mobile signal grant READ_PHONE_STATE
 * first, because the phone listener only appears after that grant and a resume.
 */
package com.garnoro.unity.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.CellSignalStrength;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

/**
 * Fixes the device's mobile country and network codes, which mobileCode answers back as 310 and
 * 260.
 */
@Config(qualifiers = "mcc310-mnc260")
public class RSSIPluginTest extends AppTestBase {

    /**
     * A negative type sets the active network to null, meaning no connection. Any other value
     * installs a connected, available NetworkInfo of that ConnectivityManager type, with subtype
     * 0.
     */
    private void activeNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private void grantPhoneState() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The pause and resume cycle lets the plugin register again now that it holds the
        // permission; the lifecycle test shows the phone listener is absent before this and
        // present after.
        controller.pause().resume();
    }

    @Test
    public void rssiAndMobileCodeAnswerForTheActiveNetwork() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(-50);
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        activeNetwork(ConnectivityManager.TYPE_WIFI);
        assertEquals("{\"strength\": 3, \"type\": 1}", call("RSSIPlugin", "rssi", null));

        grantPhoneState();
        CellSignalStrength lte = CellSignalStrengthLteBuilder.newBuilder().setRsrp(-90).build();
        shadowOf(telephony()).setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Collections.singletonList(lte)).build());
        activeNetwork(ConnectivityManager.TYPE_MOBILE);
        // The expected level comes from the framework's own getLevel for RSRP -90, so the test
        // does not hard-code that mapping.
        assertEquals("{\"strength\": " + lte.getLevel() + ", \"type\": 2}", call("RSSIPlugin", "rssi", null));

        // Type -1 clears the active network, so both strength and type fall to 0.
        activeNetwork(-1);
        assertEquals("{\"strength\": 0, \"type\": 0}", call("RSSIPlugin", "rssi", null));
        assertEquals("{\"mcc\":310, \"mnc\":260}", call("RSSIPlugin", "mobileCode", null));
    }

    @Test
    public void listenPushesWifiAndMobileChangesUntilDrop() {
        grantPhoneState();
        activeNetwork(ConnectivityManager.TYPE_WIFI);
        // The fourth argument names the event; pushed messages carry it before the ._. separator,
        // as in rssi._.{...}.
        call("RSSIPlugin", "listen", null, "rssi");
        activity.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -50));
        // idle lets the queued broadcast reach the plugin's receiver before the message list is
        // read.
        idle();
        assertEquals("[Game.OnNative: rssi._.{\"strength\": 3, \"type\": 1}]", unityMessages().toString());

        ServiceState outOfService = new ServiceState();
        outOfService.setState(ServiceState.STATE_OUT_OF_SERVICE);
        // Going out of service pushes a second message with strength 0, while the type stays 1
        // because Wi-Fi is still the active network.
        shadowOf(telephony()).setServiceState(outOfService);
        idle();
        assertEquals("Game.OnNative: rssi._.{\"strength\": 0, \"type\": 1}", unityMessages().get(1));

        // After drop, the same RSSI broadcast must add nothing, so the list keeps its two earlier
        // messages.
        call("RSSIPlugin", "drop", null);
        activity.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -50));
        idle();
        assertEquals(2, unityMessages().size());
    }

    @Test
    public void receiversFollowResumeAndPausePhoneListenerNeedsPermission() {
        assertTrue(hasWifiReceiver());
        assertNull(shadowOf(telephony()).getListener());
        controller.pause();
        assertTrue(!hasWifiReceiver());
        grantPhoneState();
        assertNotNull(shadowOf(telephony()).getListener());
    }

    private boolean hasWifiReceiver() {
        return !shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(WifiManager.RSSI_CHANGED_ACTION)).isEmpty();
    }
}
