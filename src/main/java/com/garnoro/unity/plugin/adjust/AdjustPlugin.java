/*
 * Bridges Unity calls to the Adjust SDK. onAppCreate reads the app token, environment, log level
 * and COPPA flag from manifest meta-data, registers a fixed set of session callback parameters,
 * starts the SDK and hooks activity pause and resume into it. Incoming intents and deferred
 * deeplinks both overwrite one stored URI, which getDeepLinkData returns as JSON of its query
 * parameters. handle picks an action by function name: events, ad revenue, session parameters and
 * SDK switches.
 */
package com.garnoro.unity.plugin.adjust;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnDeeplinkResponseListener;
import com.garnoro.unity.plugin.base.PluginBase;
import com.garnoro.unity.plugin.base.UnityCallback;
import com.garnoro.unity.plugin.base.Utils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AdjustPlugin extends PluginBase {

    public static final String ADJUST_TOKEN         = "ADJUST_TOKEN";
    public static final String ADJUST_ENV           = "ADJUST_ENV";
    public static final String ADJUST_LOG_LEVEL     = "ADJUST_LOG_LEVEL";
    public static final String ADJUST_COPPA_COMPLIANT     = "ADJUST_COPPA_COMPLIANT";

    /**
     * Latest callback passed to handle for each function name; a later call with the same name and
     * a non-null callback replaces the earlier one.
     */
    private HashMap<String, UnityCallback> callbacks = new HashMap<String, UnityCallback>();
    /**
     * Last deeplink seen, written by the deferred-deeplink listener and by onIntent; null until
     * either runs.
     */
    private Uri _deeplinkUri = null;

    @Override
    public String pluginName() {
        return AdjustPlugin.class.getSimpleName();
    }

    @Override
    public void onAppCreate(Context context) {
        super.onAppCreate(context);
        String appToken = Utils.getMetaValue(context, ADJUST_TOKEN);
        String appEnv   = Utils.getMetaValue(context, ADJUST_ENV);
        AdjustConfig config = new AdjustConfig(context, appToken, appEnv);
        config.setLogLevel(getLogLevel(context));
        // Only a meta-data int equal to 1 enables COPPA mode; any other number, or an absent key
        // (read as 0), leaves it off.
        config.setCoppaCompliantEnabled(Utils.getMetaIntValue(context, ADJUST_COPPA_COMPLIANT) == 1);
        config.setOnDeeplinkResponseListener(new OnDeeplinkResponseListener() {
            @Override
            public boolean launchReceivedDeeplink(Uri deeplink) {
                _deeplinkUri = deeplink;
                // Returning false tells the SDK not to open the link itself; the URI is only kept
                // for getDeepLinkData.
                return false;
            }
        });
        addGlobalSessionParams();

        // Starts the SDK, then registers the lifecycle callbacks; that step casts the Context, so
        // it must be the Application object.
        Adjust.onCreate(config);
        ((Application) context).registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
    }

    /**
     * Each value is the brace-wrapped placeholder string as written. resetSessionParam runs this
     * again, so this set survives a reset.
     */
    private void addGlobalSessionParams() {
        Adjust.addSessionCallbackParameter("gps_adid", "{gps_adid}");
        Adjust.addSessionCallbackParameter("activity_kind", "{activity_kind}");
        Adjust.addSessionCallbackParameter("app_name", "{app_name}");
        Adjust.addSessionCallbackParameter("adid", "{adid}");
        Adjust.addSessionCallbackParameter("language", "{language}");
        Adjust.addSessionCallbackParameter("country_code", "{country}");
        Adjust.addSessionCallbackParameter("city", "{city}");
        Adjust.addSessionCallbackParameter("app_version", "{app_version_short}");
        Adjust.addSessionCallbackParameter("campaign", "{campaign_name}");
        Adjust.addSessionCallbackParameter("is_organic", "{is_organic}");
        Adjust.addSessionCallbackParameter("media_source", "{network_name}");
    }

    /**
     * Exact, case-sensitive match on the meta-data string; an absent value or anything else, such
     * as "debug" in lower case, gives SUPRESS.
     */
    private LogLevel getLogLevel(Context context) {
        String levelStr = Utils.getMetaValue(context, ADJUST_LOG_LEVEL);
        if (levelStr == null) {
            return LogLevel.SUPRESS;
        }
        switch (levelStr) {
            case "VERBOSE":
                return LogLevel.VERBOSE;

            case "DEBUG":
                return LogLevel.DEBUG;

            case "INFO":
                return LogLevel.INFO;

            case "WARN":
                return LogLevel.WARN;

            case "ERROR":
                return LogLevel.ERROR;

            case "ASSERT":
                return LogLevel.ASSERT;
        }
        return LogLevel.SUPRESS;
    }

    @Override
    public void onIntent(Intent intent) {
        super.onIntent(intent);
        if (intent != null) {
            // Every intent replaces the stored URI, so one without data clears an earlier
            // deeplink; getActivity is set in onCreate, which must have run first.
            _deeplinkUri = intent.getData();
            Adjust.appWillOpenUrl(_deeplinkUri, getActivity().getApplicationContext());
        }
    }

    /**
     * Source falls back to a fixed default name and currency to USD; network, unit and placement
     * are set only when non-empty, e.g. {"revenue":0.02,"adUnit":"banner"} gives 0.02 USD with
     * unit banner.
     */
    private void trackAdRevenue(JSONObject e) {
        String source = e.optString("source", "ironsource_sdk");
        AdjustAdRevenue adRevenue = new AdjustAdRevenue(source);

        double revenue = e.optDouble("revenue");
        String currency = e.optString("currency", "USD");
        adRevenue.setRevenue(revenue, currency);

        String adNetwork = e.optString("adNetwork");
        if (!TextUtils.isEmpty(adNetwork)) {
            adRevenue.setAdRevenueNetwork(adNetwork);
        }

        String adUnit = e.optString("adUnit");
        if (!TextUtils.isEmpty(adUnit)) {
            adRevenue.setAdRevenueUnit(adUnit);
        }

        String placement = e.optString("placement");
        if (!TextUtils.isEmpty(placement)) {
            adRevenue.setAdRevenuePlacement(placement);
        }

        Adjust.trackAdRevenue(adRevenue);
    }

    /**
     * Each callbackParams and partnerParams value is sent as its toString, so {"lvl":3} becomes
     * lvl="3" and a JSON null becomes "null".
     */
    private void trackEvent(JSONObject e) {
        AdjustEvent event = new AdjustEvent(e.optString("name"));
        double revenue = e.optDouble("revenue");
        String currency = e.optString("currency", "USD");
        // optDouble gives NaN when "revenue" is absent, and NaN > 0 is false, so missing, zero or
        // negative revenue leaves the event without revenue.
        if (revenue > 0) {
            event.setRevenue(revenue, currency);
        }

        String orderId = e.optString("orderID");
        if (!TextUtils.isEmpty(orderId)) {
            event.setOrderId(orderId);
        }

        String callbackId = e.optString("callbackID");
        if (!TextUtils.isEmpty(callbackId)) {
            event.setCallbackId(callbackId);
        }

        JSONObject callbackParams = e.optJSONObject("callbackParams");
        if (callbackParams != null) {
            for (Iterator<String> it = callbackParams.keys(); it.hasNext(); ) {
                String key = it.next();
                String value = callbackParams.opt(key).toString();
                event.addCallbackParameter(key, value);
            }
        }

        JSONObject partnerParams = e.optJSONObject("partnerParams");
        if (partnerParams != null) {
            for (Iterator<String> it = partnerParams.keys(); it.hasNext(); ) {
                String key = it.next();
                String value = partnerParams.opt(key).toString();
                event.addPartnerParameter(key, value);
            }
        }

        Adjust.trackEvent(event);
    }

    /**
     * Only getDeepLinkData and getAdjustID return here; the other branches and unknown names fall
     * through to the base handle, which returns null.
     */
    @Override
    public String handle(String funName, String arg, UnityCallback callback) {
        if (callback != null) {
            callbacks.put(funName, callback);
        }

        if ("trackEvent".equals(funName)) {
            // Malformed JSON makes toJsonObj return null, so the call is skipped.
            JSONObject e = toJsonObj(arg);
            if (e != null) {
                trackEvent(e);
            }

        } else if ("trackAdRevenue".equals(funName)) {
            JSONObject e = toJsonObj(arg);
            if (e != null) {
                trackAdRevenue(e);
            }
        } else if("addSessionParam".equals(funName)) {
            JSONObject p = toJsonObj(arg);
            if (p != null) {
                for (Iterator<String> it = p.keys(); it.hasNext(); ) {
                    String key = it.next();
                    String value = p.opt(key).toString();
                    Adjust.addSessionCallbackParameter(key, value);
                }
            }
        } else if("resetSessionParam".equals(funName)) {
            // Drops every session parameter, including those from addSessionParam, then restores
            // the fixed set.
            Adjust.resetSessionCallbackParameters();
            addGlobalSessionParams();
        }else if ("setPushToken".equals(funName)) {
            Adjust.setPushToken(arg, getActivity());
        } else if("setOfflineMode".equals(funName)) {
            // parseBoolean yields true only for "true" in any letter case; other text or null
            // means false.
            Adjust.setOfflineMode(Boolean.parseBoolean(arg));
        } else if("setEnable".equals(funName)) {
            Adjust.setEnabled(Boolean.parseBoolean(arg));
        }
        //get
        else if("getDeepLinkData".equals(funName)) {
            // Gives "{}" when no deeplink is stored.
            return deepLinkToJson(_deeplinkUri).toString();
        } else if("getAdjustID".equals(funName)) {
            return Adjust.getAdid();
        }
        return super.handle(funName, arg, callback);
    }

    private static JSONObject toJsonObj(String str) {
        try {
            return new JSONObject(str);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps each query parameter name to its first value, so ?a=1&a=2&b=x gives {"a":"1","b":"x"};
     * path and fragment are dropped.
     */
    private static JSONObject deepLinkToJson(Uri uri) {
        JSONObject json = new JSONObject();
        if (uri == null) {
            return json;
        }
        for (String k : uri.getQueryParameterNames()) {
            String v = uri.getQueryParameter(k);
            try {
                json.put(k, v);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Forwards pause and resume of any activity in the app to Adjust; the other callbacks do
     * nothing.
     */
    private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity a, Bundle b) {}

        @Override
        public void onActivityDestroyed(Activity a) {}

        @Override
        public void onActivityPaused(Activity a) {
            Adjust.onPause();
        }

        @Override
        public void onActivityResumed(Activity a) {
            Adjust.onResume();
        }

        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle b) {}

        @Override
        public void onActivityStarted(Activity a) {}

        @Override
        public void onActivityStopped(Activity a) {}
    }
}
