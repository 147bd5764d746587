/*
 * Manages a single IronSource banner view for a placement and exposes load, position, show, hide
 * and remove operations. loadBanner captures the current activity and, on the UI thread, creates
 * the banner on first use, adds it to the activity's content view and starts loading. The show
 * methods only change layout parameters and visibility of that existing view, so they need
 * loadBanner first and log an error otherwise. isReady is set by the banner listener on load
 * success or failure and read by isAdReady; removeBanner clears it and discards the view so the
 * next load builds a new one.
 */
package com.garnoro.unity.plugin.helper;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garnoro.unity.plugin.ADBaseHelper;
import com.garnoro.unity.plugin.Plugins;
import com.garnoro.unity.plugin.utils.JSPluginUtil;
import com.garnoro.unity.plugin.utils.MsgTools;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ISBannerHelper extends ADBaseHelper {
    private final String TAG = getClass().getSimpleName();
    Activity mActivity;
    IronSourceBannerLayout mBannerView;
    /**
     * Set only by the listener callbacks and cleared by removeBanner; false until the first
     * successful load.
     */
    boolean isReady;
    boolean isInit = false;
    String mPlacementName ="";
    public void setAdListener(String listenerJson){
        super.setAdListener(listenerJson);
    }
    /**
     * The width argument is a size code, not pixels: 0 gives BANNER, 1 LARGE, 2 RECTANGLE, and any
     * other value keeps the BANNER default.
     */
    public void initBanner(String placementName,int width){
        MsgTools.printMsg( " initBanner: "+placementName );
        mPlacementName = placementName;
        isInit = true;
        ISBannerSize size = ISBannerSize.BANNER;
        if( width == 0 ){
            size = ISBannerSize.BANNER;
        }else if( width == 1 ){
            size = ISBannerSize.LARGE;
        }else if( width == 2 ){
            size = ISBannerSize.RECTANGLE;
        }else if( width == 2 ){
            size = ISBannerSize.SMART;
        }

        // Relies on mActivity, which loadBanner assigns before scheduling this call.
        mBannerView = IronSource.createBanner(mActivity,size);
        mBannerView.setPlacementName( placementName );
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
        // Added full-screen with bottom-center gravity; the show methods later replace these
        // layout parameters to place it.
        mActivity.addContentView(mBannerView, layoutParams);

        if (mBannerView != null) {
            // The listener only records readiness and logs; no event is forwarded to the Unity
            // side here.
            mBannerView.setBannerListener(new BannerListener() {
                @Override
                public void onBannerAdLoaded () {
                    isReady = true;
                    MsgTools.printMsg("onBannerAdLoaded:" );
                }
                @Override
                public void onBannerAdLoadFailed (IronSourceError error){
                    MsgTools.printMsg("onBannerAdLoadFailed: "+error.toString() );
                    isReady = false;
                }
                @Override
                public void onBannerAdClicked () {
                    MsgTools.printMsg("onBannerAdClicked:" );
                }
                @Override
                public void onBannerAdScreenPresented () {
                    MsgTools.printMsg("onBannerAdScreenPresented" );
                }
                @Override
                public void onBannerAdScreenDismissed () {
                    MsgTools.printMsg("onBannerAdScreenDismissed" );
                }
                @Override
                public void onBannerAdLeftApplication () {
                    MsgTools.printMsg("onBannerAdLeftApplication" );
                }
            });
        }
    }
    public void loadBanner(final String placementName, final String settings) {
        MsgTools.printMsg("loadBanner: "+placementName+", settings - "+settings);
        // Refreshed on every load so a new banner attaches to the current activity.
        mActivity = Plugins.get().getActivity();
        JSPluginUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mBannerView == null) {
                    int width = 0;
                    try {
                        // Settings such as {"width":1} select LARGE; null or malformed settings
                        // are caught and fall back to code 0.
                        width = new JSONObject(settings).optInt("width", 0);
                    } catch (JSONException | NullPointerException e) {
                        MsgTools.printMsg("loadBanner settings without width: " + settings);
                    }
                    initBanner(placementName, width);
                }
                // Runs on each call, so calling loadBanner again reloads the existing view instead
                // of creating another.
                IronSource.loadBanner(mBannerView);
            }
        });
    }

    /**
     * Expects pixel values measured from the top-left, e.g.
     * {"x":10,"y":20,"width":320,"height":50} gives a 320x50 view 10 px from the left and 20 px
     * from the top; a missing key throws JSONException and the banner keeps its old placement.
     */
    public void showBannerWithRect(final String rect) {
        MsgTools.printMsg( " showBannerWithRect: "+mPlacementName+", rect >>>" +rect);
        JSPluginUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(rect);
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(json.getInt("width"), json.getInt("height"));
                    layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                    layoutParams.leftMargin = json.getInt("x");
                    layoutParams.topMargin = json.getInt("y");
                    showBanner(layoutParams);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void showBannerWithPosition(String position, String scenario) {
        MsgTools.printMsg( " showBannerWithPostion: "+mPlacementName+", position: "+position+", scenario: "+scenario);
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Only the exact string "top" selects the top edge; null or anything else places the
        // full-width banner at the bottom, centered horizontally.
        layoutParams.gravity = ("top".equals(position) ? Gravity.TOP : Gravity.BOTTOM) | Gravity.CENTER_HORIZONTAL;
        JSPluginUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showBanner(layoutParams);
            }
        });
    }

    /**
     * Must run on the UI thread, which every caller ensures through runOnUiThread.
     */
    private void showBanner(FrameLayout.LayoutParams layoutParams) {
        if (mBannerView != null) {
            mBannerView.setLayoutParams(layoutParams);
            mBannerView.setVisibility(View.VISIBLE);
        } else {
            MsgTools.printMsg("showBanner error  ..you must call loadBanner first, placementName: " + mPlacementName );
        }
    }

    public void reshowBanner() {
        MsgTools.printMsg("reshowBanner: "+mPlacementName);
        JSPluginUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mBannerView != null) {
                    mBannerView.setVisibility(View.VISIBLE);
                } else {
                    MsgTools.printMsg("reshowBanner error  ..you must call loadBanner first, placementName: " + mPlacementName );
                }
            }
        });
    }

    public void hideBanner() {
        MsgTools.printMsg("hideBanner: "+mPlacementName);
        JSPluginUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mBannerView != null) {
                    // GONE, unlike INVISIBLE, also frees the layout space; reshowBanner reverses
                    // it without reloading.
                    mBannerView.setVisibility(View.GONE);
                } else {
                    MsgTools.printMsg("hideBanner error  ..you must call loadBanner first, placementName: " + mPlacementName );
                }
            }
        });
    }

    public void removeBanner() {
        // Cleared at once on the caller's thread, before the view is actually removed on the UI
        // thread.
        isReady = false;
        MsgTools.printMsg("removeBanner: "+mPlacementName);
        JSPluginUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A banner without a parent is left in place and mBannerView stays set, so nothing
                // is rebuilt on the next load.
                if ((mBannerView != null) && (mBannerView.getParent() != null)) {
                    MsgTools.printMsg( "removeBanner2 placementName: "+mPlacementName);
                    mBannerView.removeBannerListener();
                    ((ViewGroup) mBannerView.getParent()).removeView(mBannerView);
                    // Nulling the view makes the next loadBanner call initBanner and add a fresh
                    // banner.
                    mBannerView = null;
                } else {
                    MsgTools.printMsg( "removeBanner3 >>> no banner need to be removed, placementName: "+mPlacementName );
                }
            }
        });
    }

    /**
     * Reflects the last listener result, not whether the banner is currently visible.
     */
    public boolean isAdReady(){
        return isReady;
    }
}
