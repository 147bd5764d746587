/*
 * Static entry points that route banner ad calls to one `ISBannerHelper` per ad unit id.
 * `getHelper` creates helpers lazily, and they are kept for the life of the process. The listener
 * JSON is stored once for all units and handed to a unit's helper only when that unit loads, so
 * `setAdListener` must come before `load` to take effect. `isCapped` asks `IronSource` directly
 * and creates no helper.
 */
package com.garnoro.unity.plugin;

import android.util.Log;

import com.garnoro.unity.plugin.helper.ISBannerHelper;
import com.garnoro.unity.plugin.utils.MsgTools;
import com.ironsource.mediationsdk.IronSource;

import java.util.HashMap;

public class ISBannerPlugin {

    /**
     * Shared by all ad units and applied at each `load`. It stays null until `setAdListener` is
     * called.
     */
    private static String listenerJson;
    /**
     * Helpers keyed by ad unit id. Entries are only ever added, never removed, even by `remove`.
     */
    private static final HashMap<String, ISBannerHelper> sHelperMap = new HashMap<>();
    private static ISBannerPlugin mInstance = new ISBannerPlugin();

    private ISBannerPlugin() {
    }

    public static ISBannerPlugin getInstance() {
        return mInstance;
    }

    public static void init() {
    }

    /**
     * Only stores the JSON. Helpers that have already loaded keep the listener they were given.
     */
    public static void setAdListener(String data) {
        MsgTools.printMsg("banner setAdListener >>> " + data);
        listenerJson = data;
    }

    /**
     * Passes the current listener JSON to the helper before every load, so a later `setAdListener`
     * applies from the next load on.
     */
    public static void load(String adUnitId, String params) {
        ISBannerHelper helper = getHelper(adUnitId);
        if (helper != null) {
            helper.setAdListener(listenerJson);
            helper.loadBanner(adUnitId, params);
        }
    }

    public static void showWithPosition(String adUnitId, String data) {
        MsgTools.printMsg("banner showWithPosition >>> " + data);
        ISBannerHelper helper = getHelper(adUnitId);
        if (helper != null) {
            helper.showBannerWithPosition(data, "");
        }
    }

    public static void showWithRect(String adUnitId, String data) {
        ISBannerHelper helper = getHelper(adUnitId);
        if (helper != null) {
            helper.showBannerWithRect(data);
        }
    }

    public static void hide(String adUnitId) {
        ISBannerHelper helper = getHelper(adUnitId);
        if (helper != null) {
            helper.hideBanner();
        }
    }

    public static void reshow(String adUnitId) {
        ISBannerHelper helper = getHelper(adUnitId);
        if (helper != null) {
            helper.reshowBanner();
        }
    }

    public static void remove(String adUnitId) {
        ISBannerHelper helper = getHelper(adUnitId);
        if (helper != null) {
            helper.removeBanner();
        }
    }

    /**
     * `isAdReady` is called twice, once for the log line and once for the returned value.
     */
    public static boolean isAdReady(String adUnitId) {
        ISBannerHelper helper = getHelper(adUnitId);
        if (helper != null) {
            Log.e(IronSourcePlugin.TAG, "Banner isAdReady " + helper.isAdReady());
            return helper.isAdReady();
        } else {
            Log.e(IronSourcePlugin.TAG, "Banner isAdReady " + false);
            return false;
        }
    }

    /**
     * Looks up capping by the same id string, used here as a placement name.
     */
    public static boolean isCapped(String adUnitId) {
        return IronSource.isBannerPlacementCapped(adUnitId);
    }

    /**
     * Creates and stores a helper the first time an id is seen, so it never returns null and the
     * null checks in the callers always pass.
     */
    private static ISBannerHelper getHelper(String id) {
        ISBannerHelper helper;
        if (!sHelperMap.containsKey(id)) {
            helper = new ISBannerHelper();
            sHelperMap.put(id, helper);
        } else {
            helper = sHelperMap.get(id);
        }
        return helper;
    }

}
