// Stand-in for the IronSource mediation SDK (an ad network, not rebuilt): only the members the
// plug-ins call. It plays a live network: init records the app key and ad units; a rewarded video
// is available once the SDK is initialised and its listener set, and again after each show; an
// interstitial is ready after loadInterstitial (a load failure before init); a show fires the
// SDK's events in order and one impression, or show-failed with nothing ready; placements are
// capped only where capPlacement says so. Every listener event is delivered on the main thread.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class IronSource {

    public static final String TAG = "IronSourceSDK";
    private static final String DEFAULT_PLACEMENT = "DefaultPlacement";

    public enum AD_UNIT { OFFERWALL, INTERSTITIAL, REWARDED_VIDEO, BANNER }

    private static String appKey;
    private static final Set<AD_UNIT> adUnits = new HashSet<>();
    private static final List<ImpressionDataListener> impressionListeners = new ArrayList<>();
    private static final Set<String> cappedPlacements = new HashSet<>();
    private static RewardedVideoListener rewardedVideoListener;
    private static InterstitialListener interstitialListener;
    private static boolean rewardedVideoAvailable;
    private static boolean interstitialReady;

    /** The network's side: the placement reaches its cap for this user. */
    public static void capPlacement(String placementName) {
        cappedPlacements.add(placementName);
    }

    /** Forgets all state and listeners, as a new app process starts without them. */
    public static void reset() {
        appKey = null;
        adUnits.clear();
        impressionListeners.clear();
        cappedPlacements.clear();
        rewardedVideoListener = null;
        interstitialListener = null;
        rewardedVideoAvailable = false;
        interstitialReady = false;
    }

    public static String appKey() {
        return appKey;
    }

    private static void post(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }

    private static void keep(String key, Object value) {
        // The value is only logged; nothing is stored or applied to later ads, whereas the SDK
        // keeps these settings.
        Log.i(TAG, key + " = " + value);
    }

    public static void init(Activity activity, String key, AD_UNIT... units) {
        appKey = key;
        // Calling without units initialises none here, so every ad then fails to load or stays
        // unavailable, whereas the SDK takes no units to mean all of them.
        adUnits.addAll(Arrays.asList(units));
        Log.i(TAG, "init appKey=" + key + " adUnits=" + adUnits);
        offerRewardedVideo();
    }

    public static void onResume(Activity activity) {
        // This only logs, whereas the SDK relies on onResume and onPause to track the current
        // activity.
        Log.i(TAG, "onResume");
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "onPause");
    }

    public static void setUserId(String userId) {
        keep("userId", userId);
    }

    public static void setConsent(boolean consent) {
        keep("consent", consent);
    }

    public static void setMetaData(String key, String value) {
        keep("meta." + key, value);
    }

    public static void setSegment(IronSourceSegment segment) {
        keep("segment", segment);
    }

    public static void shouldTrackNetworkState(Context context, boolean track) {
        keep("trackNetworkState", track);
    }

    public static void setAdaptersDebug(boolean debug) {
        keep("adaptersDebug", debug);
    }

    public static void addImpressionDataListener(ImpressionDataListener listener) {
        impressionListeners.add(listener);
    }

    private static boolean initialised(AD_UNIT unit) {
        return appKey != null && adUnits.contains(unit);
    }

    private static void impression(final String adUnit, final String placementName) {
        final JSONObject data = new JSONObject();
        try {
            // These values are fixed on every call, whereas the SDK reports the actual network,
            // country and revenue of each impression.
            data.put("adUnit", adUnit).put("placement", placementName).put("adNetwork", "ironsource")
                    .put("instanceName", "Bidding").put("country", "US").put("revenue", 0.01);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        for (final ImpressionDataListener listener : new ArrayList<>(impressionListeners)) {
            post(() -> listener.onImpressionSuccess(new ImpressionData(data)));
        }
    }

    // Rewarded video

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
        offerRewardedVideo();
    }

    private static void offerRewardedVideo() {
        final RewardedVideoListener listener = rewardedVideoListener;
        if (listener != null && initialised(AD_UNIT.REWARDED_VIDEO) && !rewardedVideoAvailable) {
            rewardedVideoAvailable = true;
            post(() -> listener.onRewardedVideoAvailabilityChanged(true));
        }
    }

    public static boolean isRewardedVideoAvailable() {
        return rewardedVideoAvailable;
    }

    public static boolean isRewardedVideoPlacementCapped(String placementName) {
        return cappedPlacements.contains(placementName);
    }

    public static void showRewardedVideo() {
        showRewardedVideo(DEFAULT_PLACEMENT);
    }

    public static void showRewardedVideo(String placementName) {
        final RewardedVideoListener listener = rewardedVideoListener;
        if (listener == null) {
            return;
        }
        // A capped placement fails with the same 509 "No ads to show" error as an empty one,
        // whereas the SDK reports capping with its own error.
        if (!rewardedVideoAvailable || cappedPlacements.contains(placementName)) {
            post(() -> listener.onRewardedVideoAdShowFailed(new IronSourceError(509, "No ads to show")));
            return;
        }
        rewardedVideoAvailable = false;
        final Placement placement = new Placement();
        post(() -> listener.onRewardedVideoAvailabilityChanged(false));
        post(listener::onRewardedVideoAdOpened);
        post(listener::onRewardedVideoAdStarted);
        impression("rewarded_video", placementName);
        post(listener::onRewardedVideoAdEnded);
        // The reward always arrives before onRewardedVideoAdClosed here, whereas the SDK may
        // deliver it either before or after the close.
        post(() -> listener.onRewardedVideoAdRewarded(placement));
        post(listener::onRewardedVideoAdClosed);
        offerRewardedVideo();
    }

    // Interstitial

    public static void setInterstitialListener(InterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void loadInterstitial() {
        final InterstitialListener listener = interstitialListener;
        if (!initialised(AD_UNIT.INTERSTITIAL)) {
            if (listener != null) {
                post(() -> listener.onInterstitialAdLoadFailed(new IronSourceError(508, "Init not called")));
            }
            return;
        }
        interstitialReady = true;
        if (listener != null) {
            post(listener::onInterstitialAdReady);
        }
    }

    public static boolean isInterstitialReady() {
        return interstitialReady;
    }

    public static boolean isInterstitialPlacementCapped(String placementName) {
        return cappedPlacements.contains(placementName);
    }

    public static void showInterstitial() {
        showInterstitial(DEFAULT_PLACEMENT);
    }

    public static void showInterstitial(String placementName) {
        final InterstitialListener listener = interstitialListener;
        if (listener == null) {
            return;
        }
        if (!interstitialReady || cappedPlacements.contains(placementName)) {
            post(() -> listener.onInterstitialAdShowFailed(new IronSourceError(509, "No ads to show")));
            return;
        }
        interstitialReady = false;
        post(listener::onInterstitialAdOpened);
        post(listener::onInterstitialAdShowSucceeded);
        impression("interstitial", placementName);
        post(listener::onInterstitialAdClosed);
    }

    // Banner

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity, size);
    }

    public static void loadBanner(final IronSourceBannerLayout banner) {
        final boolean loaded = initialised(AD_UNIT.BANNER);
        post(() -> {
            if (banner.getBannerListener() == null) {
                return;
            }
            if (loaded) {
                banner.getBannerListener().onBannerAdLoaded();
            } else {
                banner.getBannerListener().onBannerAdLoadFailed(new IronSourceError(508, "Init not called"));
            }
        });
    }

    public static boolean isBannerPlacementCapped(String placementName) {
        return cappedPlacements.contains(placementName);
    }
}
