/*
 * Checks the Adjust plugin end to end through NativeBridge by reading what the Adjust SDK logs
 * under its tag. Each package the SDK sends is logged as "send " followed by JSON, and sent()
 * parses the newest one. Every test starts from the activity that AppTestBase launched, so the
 * session has already started and resumed.
 */
package com.garnoro.unity.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.unity3d.player.PlayerActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AdjustPluginTest extends AppTestBase {


    /** The last package the SDK sent. */
    private static JSONObject sent() throws Exception {
        // Assumes at least one line was logged; with an empty list, get throws
        // IndexOutOfBoundsException.
        List<String> lines = logged(Adjust.TAG);
        String last = lines.get(lines.size() - 1);
        // The line itself is the failure message, so a wrong last line shows what was actually
        // logged.
        assertTrue(last, last.startsWith("send "));
        return new JSONObject(last.substring("send ".length()));
    }

    @Test
    public void startsFromTheManifestAndFollowsTheSession() {
        // The token, environment, log level and coppa flag come from the manifest meta-data that
        // the launch read.
        assertTrue(logged(Adjust.TAG).contains("session started: token=adjusttoken1 environment=sandbox logLevel=INFO coppa=true"));
        assertTrue(logged(Adjust.TAG).contains("session resumed"));
        controller.pause();
        assertEquals("session paused", logged(Adjust.TAG).get(logged(Adjust.TAG).size() - 1));
    }

    @Test
    public void unknownLogLevelFallsBackToSupress() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Changes the installed package's meta-data and then reruns only the plugin's onAppCreate,
        // so the new value is read without a relaunch.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(pkg)
                .applicationInfo.metaData.putString("ADJUST_LOG_LEVEL", "debug");
        Plugins.get().tryGet("AdjustPlugin").onAppCreate(RuntimeEnvironment.getApplication());
        // An unrecognised level string such as "debug" ends up as SUPRESS.
        assertTrue(logged(Adjust.TAG).get(logged(Adjust.TAG).size() - 1).contains("logLevel=SUPRESS"));
    }

    @Test
    public void trackEventSendsItsFieldsWithTheSessionParameters() throws Exception {
        call("AdjustPlugin", "trackEvent", "{\"name\":\"abc123\",\"revenue\":1.99,\"currency\":\"EUR\","
                + "\"orderID\":\"o-1\",\"callbackID\":\"c-1\",\"callbackParams\":{\"level\":3,\"vip\":true},"
                + "\"partnerParams\":{\"channel\":\"shop\"}}");
        JSONObject pkg = sent();
        assertEquals("abc123", pkg.getString("event_token"));
        assertEquals(1.99, pkg.getDouble("revenue"), 0);
        assertEquals("EUR", pkg.getString("currency"));
        assertEquals("o-1", pkg.getString("order_id"));
        assertEquals("c-1", pkg.getString("callback_id"));
        // Parameter values arrive as strings: the number 3 becomes "3" and true becomes "true".
        assertEquals("3", pkg.getJSONObject("callback_params").get("level"));
        assertEquals("true", pkg.getJSONObject("callback_params").get("vip"));
        // gps_adid comes from the session callback parameters and stays the literal placeholder
        // {gps_adid}.
        assertEquals("{gps_adid}", pkg.getJSONObject("callback_params").get("gps_adid"));
        assertEquals("shop", pkg.getJSONObject("partner_params").get("channel"));

        // A zero revenue and a missing revenue both send no revenue field.
        call("AdjustPlugin", "trackEvent", "{\"name\":\"free\",\"revenue\":0}");
        assertFalse(sent().has("revenue"));
        call("AdjustPlugin", "trackEvent", "{\"name\":\"nothing\"}");
        assertFalse(sent().has("revenue"));
        // Malformed JSON must log nothing at all, so the line count stays the same.
        int lines = logged(Adjust.TAG).size();
        call("AdjustPlugin", "trackEvent", "{broken");
        assertEquals(lines, logged(Adjust.TAG).size());
    }

    @Test
    public void adRevenueSessionParametersTokenOfflineAndEnable() throws Exception {
        call("AdjustPlugin", "trackAdRevenue", "{\"revenue\":0.02,\"adNetwork\":\"unity\",\"placement\":\"\"}");
        JSONObject pkg = sent();
        // Ad revenue goes out with source ironsource_sdk and currency USD even though the call
        // passes neither.
        assertEquals("ironsource_sdk", pkg.getString("source"));
        assertEquals("USD", pkg.getString("currency"));
        assertEquals("unity", pkg.getString("ad_revenue_network"));
        // An empty placement is left out of the package.
        assertFalse(pkg.has("ad_revenue_placement"));

        call("AdjustPlugin", "addSessionParam", "{\"uid\":42}");
        call("AdjustPlugin", "trackAdRevenue", "{\"revenue\":0.01}");
        assertEquals("42", sent().getJSONObject("callback_params").get("uid"));
        // resetSessionParam removes the added uid but keeps the built-in campaign placeholder.
        call("AdjustPlugin", "resetSessionParam", null);
        call("AdjustPlugin", "trackAdRevenue", "{\"revenue\":0.01}");
        assertFalse(sent().getJSONObject("callback_params").has("uid"));
        // sent() is read again here and still returns that same last package.
        assertEquals("{campaign_name}", sent().getJSONObject("callback_params").get("campaign"));

        call("AdjustPlugin", "setPushToken", "push-1");
        assertTrue(logged(Adjust.TAG).contains("push token push-1"));

        // While offline the event is logged as held, and switching back online sends it.
        call("AdjustPlugin", "setOfflineMode", "true");
        call("AdjustPlugin", "trackEvent", "{\"name\":\"held\"}");
        assertTrue(logged(Adjust.TAG).get(logged(Adjust.TAG).size() - 1).startsWith("offline, held"));
        call("AdjustPlugin", "setOfflineMode", "false");
        assertEquals("held", sent().getString("event_token"));

        call("AdjustPlugin", "setEnable", "false");
        call("AdjustPlugin", "trackEvent", "{\"name\":\"dropped\"}");
        assertTrue(logged(Adjust.TAG).get(logged(Adjust.TAG).size() - 1).startsWith("disabled, dropped"));

        // The id is non-null and the same on every call.
        String adid = call("AdjustPlugin", "getAdjustID", null);
        assertNotNull(adid);
        assertEquals(adid, call("AdjustPlugin", "getAdjustID", null));
    }

    @Test
    public void deepLinkAnswersTheQueryOfTheOpeningLink() throws Exception {
        // Before any link has opened, the data is an empty JSON object.
        assertEquals("{}", call("AdjustPlugin", "getDeepLinkData", null));
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?room=5&ref=ad"));
        // A second activity built with a VIEW intent delivers the link, and its query parameters
        // become the data.
        Robolectric.buildActivity(PlayerActivity.class, link).setup();
        JSONObject data = new JSONObject(call("AdjustPlugin", "getDeepLinkData", null));
        assertEquals("5", data.getString("room"));
        assertEquals("ad", data.getString("ref"));

        // A new intent replaces the data as a whole, so ref from the earlier link is gone.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?room=7")));
        assertEquals("{\"room\":\"7\"}", call("AdjustPlugin", "getDeepLinkData", null));
    }
}
