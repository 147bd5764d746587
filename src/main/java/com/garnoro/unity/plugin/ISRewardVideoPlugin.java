/*
 * Bridges rewarded video commands from Unity to the IronSource SDK and sends its rewarded video
 * events back. IronSourcePlugin routes names starting with "video" into handle, which strips the
 * prefix and dispatches to load, listener setup, readiness and capping queries, or show.
 * SetAdListener and Load both call init, which registers a single SDK listener; no explicit SDK
 * load call is made here, so the Loaded and LoadFail messages come from availability changes.
 * Events reach Unity through the callback the parent stored under "videoSetAdListener", and each
 * message carries the placement of the latest show.
 */
package com.garnoro.unity.plugin;

import android.util.Log;

import com.garnoro.unity.plugin.base.UnityCallback;
import com.garnoro.unity.plugin.utils.MsgTools;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.HashMap;

public class ISRewardVideoPlugin extends ADBaseHelper {
    public static String TAG = "ISRewardVideoPlugin";
    private IronSourcePlugin plugin;
    private HashMap<String, UnityCallback> callbacks = new HashMap<>();

    public ISRewardVideoPlugin(IronSourcePlugin plugin) {
        this.plugin = plugin;
    }

    private static String listenerJson;

    /**
     * Set by showVideo, not by load, so events report the placement of the latest show; before any
     * show it is null, and an availability event then arrives as e.g. "OnLoaded:null".
     */
    String mPlacementName;

    /**
     * Guards init so the SDK receives one RewardedVideoListener however often SetAdListener or
     * Load is called.
     */
    boolean isInit = false;

    /**
     * Stores the event-to-function mapping in the base helper before init, so the listener that
     * init registers can find function names from its first event.
     */
    public void setListener(String listenerJson) {

        MsgTools.printMsg("video setListener >>> "+ listenerJson);
        ISRewardVideoPlugin.listenerJson = listenerJson;
        setAdListener(listenerJson);
        init();
    }

    @Override
    public String pluginName() {
        return ISRewardVideoPlugin.class.getSimpleName();
    }

    public String isCapped(String placementName) {
        return IronSource.isRewardedVideoPlacementCapped(placementName)  ? "1" : "0";
    }

    /**
     * placementName is only logged; the call just makes sure the listener is registered.
     */
    public void load(String placementName) {
        MsgTools.printMsg("video load >>> placementName="+ placementName);

        init();
    }

    public void show(String placementName) {
        show(placementName,"");

    }

    /**
     * args is not used; the placement name alone goes to showVideo.
     */
    public void show(String placementName , String args) {
        MsgTools.printMsg("video show >>> placementName="+ placementName);

        showVideo(placementName);
    }

    /**
     * Availability is global to the SDK rather than per placement; the answer is "1" or "0" so it
     * can travel back through handle as a string.
     */
    public String isAdReady() {
        String  isReady  = IronSource.isRewardedVideoAvailable() ? "1" : "0";
        Log.w(TAG,"ISRewardVideoPlugin isAdReady="+ isReady);
        return isReady;
    }

    public String checkAdStatus(String placementName) {
        return "isAdReady:" + IronSource.isRewardedVideoAvailable();
    }

    public void showVideo(final String placementName){
        MsgTools.printMsg("showVideo: " + mPlacementName);
        // Assigned before posting the show, so every event raised by this show reports its
        // placement.
        mPlacementName = placementName;
        // Activity.runOnUiThread runs the show at once when already on the UI thread and posts it
        // otherwise.
        plugin.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With no video available the SDK answers show-failed, which reaches Unity as
                // RewardedVideoPlayFail.
                IronSource.showRewardedVideo(placementName);
            }
        });
    }


    public void init(){
        if (isInit){
            return;
        }
        isInit = true;

        // Forwarding events below build "functionName:placement" only when the base helper has a
        // function name for the event key, and send it with remove false; events without a name
        // are dropped.
        IronSource.setRewardedVideoListener(new RewardedVideoListener() {
            @Override
            public void onRewardedVideoAdOpened() {
                MsgTools.printMsg("onRewardedVideoAdOpened: " + mPlacementName);
                Log.w(TAG,"ISRewardVideoPlugin onRewardedVideoAdOpened mPlacementName="+mPlacementName);

            }

            @Override
            public void onRewardedVideoAdClosed() {
                MsgTools.printMsg("onRewardedVideoAdClosed: " + mPlacementName);
                Log.w(TAG,"ISRewardVideoPlugin onRewardedVideoAdClosed mPlacementName="+mPlacementName);

                if (hasCallbackName("RewardedVideoClose")){
                    String functionName = getCallbackName("RewardedVideoClose");
                    tryRewardVideoCallback(functionName + ":" + mPlacementName , false);
                }
            }

            @Override
            public void onRewardedVideoAvailabilityChanged(boolean available) {
                MsgTools.printMsg("onRewardedVideoAvailabilityChanged: Availability="+available);
                Log.w(TAG,"ISRewardVideoPlugin onRewardedVideoAvailabilityChanged mPlacementName="+mPlacementName);
                // true maps to the Loaded key and false to LoadFail, and each reported change is
                // forwarded as its own message.
                if (available) {
                    if (hasCallbackName("RewardedVideoLoaded")){
                        String functionName = getCallbackName("RewardedVideoLoaded");
                        tryRewardVideoCallback(functionName + ":" + mPlacementName , false);
                    }
                } else {
                    if (hasCallbackName("RewardedVideoLoadFail")){
                        String functionName = getCallbackName("RewardedVideoLoadFail");
                        tryRewardVideoCallback(functionName + ":" + mPlacementName , false);
                    }
                }
            }

            @Override
            public void onRewardedVideoAdStarted() {
                MsgTools.printMsg("onRewardedVideoAdPlayStart: "+mPlacementName);
                Log.w(TAG,"ISRewardVideoPlugin onRewardedVideoAdStarted mPlacementName="+mPlacementName);
                if (hasCallbackName("RewardedVideoPlayStart")){
                    String functionName = getCallbackName("RewardedVideoPlayStart");
                    tryRewardVideoCallback(functionName + ":" + mPlacementName , false);
                }
            }

            @Override
            public void onRewardedVideoAdEnded() {
                MsgTools.printMsg("onRewardedVideoAdEnded: " + mPlacementName);
                Log.w(TAG,"ISRewardVideoPlugin onRewardedVideoAdEnded mPlacementName="+mPlacementName);

                if (hasCallbackName("RewardedVideoPlayEnd")){
                    String functionName = getCallbackName("RewardedVideoPlayEnd");
                    tryRewardVideoCallback(functionName + ":" + mPlacementName , false);
                }
            }

            @Override
            public void onRewardedVideoAdRewarded(Placement placement) {
                MsgTools.printMsg("onReward: " + mPlacementName);
                Log.w(TAG,"ISRewardVideoPlugin onRewardedVideoAdRewarded mPlacementName="+mPlacementName);
                if (hasCallbackName("RewardedVideoReward")){
                    String functionName = getCallbackName("RewardedVideoReward");
                    tryRewardVideoCallback(functionName + ":" + mPlacementName , false);
                }
            }

            @Override
            public void onRewardedVideoAdShowFailed(IronSourceError error) {
                // The error text goes only to the log; Unity receives the function name and
                // placement.
                String errorInfo = error.toString();
                MsgTools.printMsg("onRewardedVideoAdShowFailed: " + mPlacementName + ", " + errorInfo);
                Log.w(TAG,"ISRewardVideoPlugin onRewardedVideoAdShowFailed mPlacementName="+mPlacementName);

                if (hasCallbackName("RewardedVideoPlayFail")){
                    String functionName = getCallbackName("RewardedVideoPlayFail");
                    tryRewardVideoCallback(functionName + ":" + mPlacementName , false);
                }
            }

            @Override
            public void onRewardedVideoAdClicked(Placement placement) {
                MsgTools.printMsg("onRewardedVideoAdClicked: " + mPlacementName);
                Log.w(TAG,"ISRewardVideoPlugin onRewardedVideoAdClicked mPlacementName="+mPlacementName);

                if (hasCallbackName("RewardedVideoClick")){
                    String functionName = getCallbackName("RewardedVideoClick");
                    tryRewardVideoCallback(functionName + ":" + mPlacementName , false);
                }

            }


        });
    }

    /**
     * remove is false everywhere, so the listener callback stays in the parent's map for all later
     * events.
     */
    private boolean tryRewardVideoCallback(String param,boolean remove){
        return plugin.tryCallback("videoSetAdListener", param, remove);
    }

    @Override
    public String handle(String methodName, String args, UnityCallback callback) {
        // Precondition: methodName contains "video", guaranteed by the parent's prefix routing;
        // "videoHasAdReady" splits into ["", "HasAdReady"] and index 1 is the command.
        String[] splitStr = methodName.split("video");
        methodName = splitStr[1];
        Log.w(TAG, "ISRewardVideoPlugin handle splitStr methodName=" + methodName);

        if ("Load".equals(methodName)) {
            // args is the placement name, which load only logs.
            load(args);
        } else if ("SetAdListener".equals(methodName)) {
            setListener(args);
        } else if ("HasAdReady".equals(methodName)) {
            return isAdReady();
        } else if ("CheckAdStatus".equals(methodName)) {
            return checkAdStatus(args);
        } else if ("ShowAd".equals(methodName)) {
            show(args);
        } else if ("IsCapped".equals(methodName)) {
            return isCapped(args);
        }

        // Void and unknown commands continue to the base handler with the stripped name, and its
        // result is returned.
        return super.handle(methodName, args, callback);
    }

}
