// Stand-in for the Adjust SDK (an attribution service, not rebuilt): only the members the
// plug-ins call. onCreate starts a session with the config; each tracked event or ad revenue is
// logged (tag "Adjust") as the package it would send, with the session callback parameters;
// nothing is sent while disabled, and packages are held while offline and sent when back online.
// The adid is the id the service gave this install at its first session, kept in the app's
// preferences; null before.
package com.adjust.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Adjust {

    public static final String TAG = "Adjust";

    private static AdjustConfig config;
    private static final Map<String, String> sessionCallbackParameters = new LinkedHashMap<>();
    private static final List<JSONObject> heldPackages = new ArrayList<>();
    private static boolean enabled = true;
    private static boolean offline;

    public static void onCreate(AdjustConfig adjustConfig) {
        // Every call resets the config, the enabled and offline flags and the held packages; the
        // real SDK ignores a second onCreate.
        config = adjustConfig;
        enabled = true;
        offline = false;
        heldPackages.clear();
        SharedPreferences prefs = preferences();
        if (prefs.getString("adid", null) == null) {
            // The adid is made on the device at the first onCreate; the real SDK gets it from its
            // server, so getAdid stays null until then.
            prefs.edit().putString("adid", UUID.randomUUID().toString().replace("-", "")).apply();
        }
        Log.i(TAG, "session started: token=" + config.appToken + " environment=" + config.environment
                + " logLevel=" + config.logLevel + " coppa=" + config.coppaCompliant);
    }

    private static SharedPreferences preferences() {
        return config.context.getSharedPreferences("adjust_standin", Context.MODE_PRIVATE);
    }

    public static String getAdid() {
        return config == null ? null : preferences().getString("adid", null);
    }

    public static void addSessionCallbackParameter(String key, String value) {
        sessionCallbackParameters.put(key, value);
    }

    public static void resetSessionCallbackParameters() {
        sessionCallbackParameters.clear();
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
        Log.i(TAG, "enabled=" + enable);
    }

    public static void setOfflineMode(boolean offlineMode) {
        offline = offlineMode;
        Log.i(TAG, "offline=" + offlineMode);
        if (!offline) {
            for (JSONObject held : heldPackages) {
                Log.i(TAG, "send " + held);
            }
            heldPackages.clear();
        }
    }

    public static void trackEvent(AdjustEvent event) {
        JSONObject pkg = new JSONObject();
        put(pkg, "kind", "event");
        put(pkg, "event_token", event.eventToken);
        put(pkg, "revenue", event.revenue);
        put(pkg, "currency", event.revenue == null ? null : event.currency);
        put(pkg, "order_id", event.orderId);
        put(pkg, "callback_id", event.callbackId);
        put(pkg, "callback_params", merged(event.callbackParameters));
        put(pkg, "partner_params", event.partnerParameters.isEmpty() ? null : new JSONObject(event.partnerParameters));
        send(pkg);
    }

    public static void trackAdRevenue(AdjustAdRevenue adRevenue) {
        JSONObject pkg = new JSONObject();
        put(pkg, "kind", "ad_revenue");
        put(pkg, "source", adRevenue.source);
        put(pkg, "revenue", adRevenue.revenue);
        put(pkg, "currency", adRevenue.currency);
        put(pkg, "ad_revenue_network", adRevenue.network);
        put(pkg, "ad_revenue_unit", adRevenue.unit);
        put(pkg, "ad_revenue_placement", adRevenue.placement);
        put(pkg, "callback_params", merged(new LinkedHashMap<String, String>()));
        send(pkg);
    }

    private static JSONObject merged(Map<String, String> own) {
        Map<String, String> all = new LinkedHashMap<>(sessionCallbackParameters);
        all.putAll(own);
        return new JSONObject(all);
    }

    private static void put(JSONObject pkg, String key, Object value) {
        try {
            // A NaN revenue cannot be sent; it is left out like any missing value.
            if (value instanceof Double && ((Double) value).isNaN()) {
                return;
            }
            pkg.putOpt(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(JSONObject pkg) {
        if (!enabled) {
            Log.i(TAG, "disabled, dropped " + pkg);
        } else if (offline) {
            heldPackages.add(pkg);
            Log.i(TAG, "offline, held " + pkg);
        } else {
            Log.i(TAG, "send " + pkg);
        }
    }

    /**
     * Only logs; the real SDK sends the token to its server.
     */
    public static void setPushToken(String token, Context context) {
        Log.i(TAG, "push token " + token);
    }

    /**
     * Only logs; the real SDK sends a click package for the URL.
     */
    public static void appWillOpenUrl(Uri url, Context context) {
        Log.i(TAG, "app opened with " + url);
    }

    public static void onResume() {
        Log.i(TAG, "session resumed");
    }

    public static void onPause() {
        Log.i(TAG, "session paused");
    }
}
