/*
 * Bridges interstitial ad commands from Unity to the IronSource SDK and sends the SDK's
 * interstitial events back. IronSourcePlugin routes any method name starting with "interstitial"
 * into handle, which strips that prefix and dispatches Load, SetAdListener, HasAdReady,
 * CheckAdStatus, ShowAd or IsCapped. The first load registers one SDK listener, and every load
 * records the placement name that later shows and event messages use. Events go out through the
 * Unity callback the parent stored for "interstitialSetAdListener", so that call must carry a
 * callback and arrive before any event can be delivered.
 */
package com.garnoro.unity.plugin;

import android.text.TextUtils;

import com.garnoro.unity.plugin.base.UnityCallback;
import com.garnoro.unity.plugin.utils.JSPluginUtil;
import com.garnoro.unity.plugin.utils.MsgTools;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ISInterstitialPlugin extends ADBaseHelper {

    private static String listenerJson;
    /**
     * Placement from the most recent load; show uses it and every event message appends it, so it
     * stays null until the first load's runnable has run.
     */
    private String mPlacementName;
    /**
     * Guards listener registration so the SDK gets one InterstitialListener for the life of this
     * object, however many loads are made.
     */
    private boolean isInit = false;
    private IronSourcePlugin plugin;

    public ISInterstitialPlugin(IronSourcePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Hands the JSON to the base helper, whose hasCallbackName and getCallbackName lookups decide
     * which events the listener forwards and under what function name. Unlike the rewarded video
     * helper, this does not register the SDK listener; that happens on the first load.
     */
    public void setListener(String listenerJson) {
        MsgTools.printMsg("interstitial setAdListener >>> "+ listenerJson);
        ISInterstitialPlugin.listenerJson = listenerJson;
        setAdListener(listenerJson);
    }

    @Override
    public String pluginName() {
        return ISInterstitialPlugin.class.getSimpleName();
    }


    /**
     * settings is read only when non-empty; handle always passes an empty string, so the JSON
     * branch in loadInterstitial runs only for direct Java callers.
     */
    public void load(String placementName , String settings) {
        loadInterstitial(placementName,settings);
    }

    public void show(String placementName) {
        show(placementName,"");
    }

    /**
     * placementName is not used. The ad shown is for the placement given to the most recent load,
     * and sceneId is only logged.
     */
    public void show(String placementName ,String sceneId) {
        showInterstitial(sceneId);
    }

    /**
     * Returns "1" or "0" rather than a boolean because the value goes back to Unity as a string
     * through handle.
     */
    public String isAdReady() {
        return IronSource.isInterstitialReady() ? "1" : "0";
    }

    /**
     * The placement argument is not consulted; readiness comes from the SDK's single interstitial
     * state, giving for example "isAdReady:true".
     */
    public String checkAdStatus(String placementName) {
        return "isAdReady:" + IronSource.isInterstitialReady();
    }

    /**
     * Unlike readiness, capping is checked per placement name.
     */
    public String isCapped(String placementName) {
       return IronSource.isInterstitialPlacementCapped(placementName)  ? "1" : "0";
    }

    /**
     * mPlacementName is updated on every call, before the isInit early return, so a load for a new
     * placement changes what later shows and events report even though the listener is already
     * set.
     */
    private void initInterstitial(String placementName) {
        mPlacementName = placementName;
        if (isInit){
            return;
        }
        isInit = true;

        IronSource.setInterstitialListener(new InterstitialListener() {
            // Every event below follows one pattern: if the base helper has a function name for
            // the event key, the message "functionName:placement" is sent, e.g. "OnLoaded:main"
            // for function OnLoaded and placement main; keys with no function name are dropped
            // silently.
            @Override
            public void onInterstitialAdReady() {
                MsgTools.printMsg("onInterstitialAdLoaded: "+mPlacementName);
                if (hasCallbackName("InterstitialLoaded")){
                    String functionName = getCallbackName("InterstitialLoaded");
                    tryInterstitialCallback(functionName + ":" + mPlacementName,false);
                }
            }

            @Override
            public void onInterstitialAdLoadFailed(IronSourceError error) {
                // The error text is only logged; the Unity message carries just the function and
                // placement, so Unity cannot tell failure reasons apart.
                String errorInfo = error.toString();
                MsgTools.printMsg("onInterstitialAdLoadFailed: "+mPlacementName+" errorInfo:" + errorInfo);
                if (hasCallbackName("InterstitialLoadFail")){
                    String functionName = getCallbackName("InterstitialLoadFail");
                    tryInterstitialCallback(functionName + ":" + mPlacementName,false);

                }
            }

            @Override
            public void onInterstitialAdOpened() {
                MsgTools.printMsg("onInterstitialAdOpened: "+mPlacementName);

                if (hasCallbackName("InterstitialAdShow")){
                    String functionName = getCallbackName("InterstitialAdShow");
                    tryInterstitialCallback(functionName + ":" + mPlacementName,false);
                }

            }

            @Override
            public void onInterstitialAdClosed() {
                MsgTools.printMsg("onInterstitialAdClosed: "+mPlacementName);

                if (hasCallbackName("InterstitialClose")){
                    String functionName = getCallbackName("InterstitialClose");
                    tryInterstitialCallback(functionName + ":" + mPlacementName,false);
                }

            }

            @Override
            public void onInterstitialAdShowSucceeded() {
                MsgTools.printMsg("onInterstitialAdShowSucceeded: "+mPlacementName);

                if (hasCallbackName("InterstitialPlayEnd")){
                    String functionName = getCallbackName("InterstitialPlayEnd");
                    tryInterstitialCallback(functionName + ":" + mPlacementName,false);
                }
            }

            @Override
            public void onInterstitialAdShowFailed(IronSourceError error) {
                String errorInfo = error.toString();
                if (hasCallbackName("InterstitialAdShowFail")){
                    String functionName = getCallbackName("InterstitialAdShowFail");
                     tryInterstitialCallback(functionName + ":" + mPlacementName , false);
                }

            }

            @Override
            public void onInterstitialAdClicked() {
                MsgTools.printMsg("onInterstitialAdShowFailed: " + mPlacementName);
                if (hasCallbackName("InterstitialClick")){
                    String functionName = getCallbackName("InterstitialClick");
                    tryInterstitialCallback(functionName + ":" + mPlacementName,false);
                }

            }
        });
    }

    /**
     * The work runs inside the runnable handed to JSPluginUtil.runOnUiThread, so listener setup,
     * settings parsing and the SDK load happen there in that order.
     */
    public void loadInterstitial(final String placementName , final String settings) {
        MsgTools.printMsg("loadInterstitial: " + placementName+", settings: "+settings);

        JSPluginUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initInterstitial(placementName);
                if (!TextUtils.isEmpty(settings)){
                    try {
                        JSONObject jsonObject = new JSONObject(settings);
                        Map<String,Object> map = new HashMap<>();

                        if (jsonObject.has("UseRewardedVideoAsInterstitial")){
                            // The cast throws if the value is not a JSON boolean, e.g. the string
                            // "true"; the catch below absorbs that and the load still proceeds.
                            boolean useRewardedVideoAsInterstitial = (Boolean) jsonObject.get("UseRewardedVideoAsInterstitial");
                            if (useRewardedVideoAsInterstitial){
                                map.put("is_use_rewarded_video_as_interstitial",true);
                            }
                        }
                        fillMapFromJsonObject(map, jsonObject);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
                // Reached whether or not the settings parsed.
                IronSource.loadInterstitial();
            }
        });


    }


    /**
     * Shows only when the SDK already reports ready; otherwise nothing happens and no event
     * reaches Unity, so callers should check HasAdReady or wait for the loaded event first.
     */
    public void showInterstitial(final String sceneId) {
        MsgTools.printMsg("showInterstitial: " + mPlacementName+", scenario: "+sceneId);
        plugin.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ("1".equals(isAdReady())){
                    IronSource.showInterstitial(mPlacementName);
                }

            }
        });

    }

    /**
     * remove is false at every call site, so the stored callback stays registered and serves every
     * later event.
     */
    private boolean tryInterstitialCallback(String param,boolean remove){
        return plugin.tryCallback("interstitialSetAdListener", param, remove);
    }

    @Override
    public String handle(String methodName, String args, UnityCallback callback) {
        // Precondition: methodName contains "interstitial", which the parent's prefix routing
        // guarantees; "interstitialShowAd" splits into ["", "ShowAd"] and index 1 is the command,
        // while a name without the substring would throw ArrayIndexOutOfBoundsException.
        String[] splitStr = methodName.split("interstitial");
        methodName = splitStr[1];
        if("Load".equals(methodName)){
            // args is taken as the placement name, with empty settings.
            load(args,"");
        }else if("SetAdListener".equals(methodName)){
            setListener(args);
        }else if("HasAdReady".equals(methodName)){
            return isAdReady();
        }else if("CheckAdStatus".equals(methodName)){
             return  checkAdStatus(args);
        }else if("ShowAd".equals(methodName)){
            show(args);
        }else if("IsCapped".equals(methodName)){
           return  isCapped(args);
        }

        // Commands that return nothing, and unknown ones, fall through to the base handler with
        // the stripped name, and its result is returned.
        return super.handle(methodName, args, callback);
    }

}
