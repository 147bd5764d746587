/*
 * Unity-facing entry point for the IronSource SDK: handle receives a method name, a string
 * argument and an optional callback, applies SDK-wide settings itself and passes any name starting
 * with "video" or "interstitial" to the rewarded video or interstitial helper. Every non-null
 * callback is stored by method name before dispatch, and tryCallback later looks it up by that
 * name to deliver results on the UI thread, which is how both helpers reach Unity. It also
 * forwards activity resume and pause to the SDK and relays impression data once Unity asks for it.
 */
package com.garnoro.unity.plugin;

import android.app.Activity;
import android.util.Log;

import com.garnoro.unity.plugin.base.PluginBase;
import com.garnoro.unity.plugin.base.UnityCallback;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceSegment;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.integration.IntegrationHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IronSourcePlugin extends PluginBase {
    public static String TAG = "IronSourcePlugin";

    /**
     * Maps method name to the last callback sent with it; a later call with the same name replaces
     * the earlier callback.
     */
    private HashMap<String, UnityCallback> callbacks = new HashMap<>();

    /**
     * Both helpers receive this instance so they can use tryCallback and getActivity.
     */
    private ISRewardVideoPlugin rewardVideoInstance = new ISRewardVideoPlugin(this);
    private ISInterstitialPlugin interstitialInstance = new ISInterstitialPlugin(this);

    /**
     * Set by the listenImpressionData command and never cleared in this class.
     */
    private boolean isListeningImpression = false;

    @Override
    public String pluginName() {
        return IronSourcePlugin.class.getSimpleName();
    }

    @Override
    public void onCreate(Activity activity) {
        super.onCreate(activity);
        // Registered in onCreate regardless of Unity's interest; impressions arriving before
        // listenImpressionData are dropped, not queued, and each is sent as the string form of
        // getAllData().
        IronSource.addImpressionDataListener(new ImpressionDataListener() {
            @Override
            public void onImpressionSuccess(ImpressionData impressionData) {
                String result = impressionData.getAllData().toString();
                if (isListeningImpression) {
                    tryCallback("listenImpressionData", result,false);
                }
            }
        });
    }
    @Override
    public void onResume() {
        super.onResume();
        // The SDK is told of activity resume and pause after the base class has handled them.
        IronSource.onResume(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        IronSource.onPause(getActivity());
    }

    public void setUserID(String userId) {
        IronSource.setUserId(userId);
    }

    public void setLogDebug(boolean logDebug) {
        IronSource.setAdaptersDebug(logDebug);
    }

    public void setGDPR(boolean gdpr) {
        IronSource.setConsent(gdpr);
    }

    public void setNotSellInfo(boolean notSellInfo) {
        // Concatenation turns the flag into the metadata value "true" or "false".
        IronSource.setMetaData("do_not_sell", "" + notSellInfo);
    }

    public void setIsChildDirected(boolean isChild) {
        IronSource.setMetaData("is_child_directed", "" + isChild);
    }

    /**
     * Example: {"age":25,"tier":"gold"} sets age 25 through the typed setter and "tier" as a
     * custom parameter with value "gold".
     */
    public void setSegment(String args) {
        try {
            JSONObject json = new JSONObject(args);
            IronSourceSegment segment = new IronSourceSegment();
            if (json.has("age")) {
                segment.setAge(json.getInt("age"));
            }
            if (json.has("gender")) {
                segment.setGender(json.getString("gender"));
            }
            if (json.has("level")) {
                segment.setLevel(json.getInt("level"));
            }
            if (json.has("date")) {
                segment.setUserCreationDate(json.getLong("date"));
            }
            if (json.has("iapt")) {
                segment.setIAPTotal(json.getInt("iapt"));
            }
            if (json.has("setIsPaying")) {
                segment.setIsPaying(json.getBoolean("setIsPaying"));
            }
            // Every key not handled above becomes a custom segment parameter
            List<String> skipKeys = Arrays.asList("age", "gender", "level", "date", "iapt", "setIsPaying");
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (skipKeys.contains(key)) continue;
                segment.setCustom(key, json.optString(key));
            }
            IronSource.setSegment(segment);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void setTrackNetworkState(boolean state) {
        IronSource.shouldTrackNetworkState(getActivity(), state);
    }

    public void initSDK(String appKey) {
        // Initializes all four ad units under one app key.
        IronSource.init(getActivity(), appKey, IronSource.AD_UNIT.OFFERWALL, IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.REWARDED_VIDEO, IronSource.AD_UNIT.BANNER);
        Log.w(TAG, "initSDK appKey=" + appKey);
    }

    public String validateIntegration(){
        IntegrationHelper.validateIntegration(getActivity());
        // Returns "1" whatever the validation finds; the result does not reflect the outcome.
        return "1";
    }

    @Override
    public String handle(String methodName, String args, UnityCallback callback) {
        Log.w(TAG, "IronSourcePlugin handle methodName=" + methodName);
        // Stored before dispatch so handlers and helpers that run during this call can already
        // reach the callback through tryCallback.
        if (callback != null){
            callbacks.put(methodName, callback);
        }

        if ("initSDK".equals(methodName)) {
            try {
                JSONObject jsonObject = new JSONObject(args);
                // Expects JSON such as {"appKey":"..."}; a missing key passes an empty string,
                // while malformed JSON is logged and init is skipped.
                initSDK(jsonObject.optString("appKey", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("setUserID".equals(methodName)) {
            setUserID(args);
        } else if ("setGDPR".equals(methodName)) {
            // Boolean.parseBoolean gives true only for "true" in any letter case; any other text,
            // and null, gives false.
            setGDPR(Boolean.parseBoolean(args));
        } else if ("setTrackNetworkState".equals(methodName)) {
            setTrackNetworkState(Boolean.parseBoolean(args));
        }else if ("setLogDebug".equals(methodName)) {
            setLogDebug(Boolean.parseBoolean(args));
        }  else if ("printLog".equals(methodName)) {
            // accepted, nothing to do
        } else if ("validateIntegration".equals(methodName)) {
           validateIntegration();
        }else if ("listenImpressionData".equals(methodName)){
            isListeningImpression = true;
        }

        // Checked after the chain above, so settings commands such as initSDK also continue to the
        // base handler at the end.
        if (methodName.startsWith("video")){
            return rewardVideoInstance.handle(methodName, args, callback);
        }else if (methodName.startsWith("interstitial")){
            return interstitialInstance.handle(methodName, args, callback);
        }

        return super.handle(methodName, args, callback);
    }

    /**
     * Looks up the callback stored under name by handle; returns true when one was found and its
     * invoke posted to the UI thread, and false when no callback was ever registered under that
     * name.
     */
    public boolean tryCallback(String name , final String args , boolean remove){
        Log.w(TAG, "IronSourcePlugin tryCallback name=" + name + " args=" + args + " remove=" + remove);

        final UnityCallback callback = callbacks.get(name);
        if (callback  != null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.invoke(args);
                }
            });
            // The runnable already holds the callback, so removing it from the map does not cancel
            // the pending invoke.
            if (remove){
                callbacks.remove(name);
            }
            // true only means the invoke was posted, not that Unity has handled it yet.
            return true;
        }
        return false;
    }

}
