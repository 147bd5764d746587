/*
 * Checks the ironSource plugin by calling its methods and comparing the SDK log lines and the
 * messages sent back. Ad listeners take a JSON map from event names to callback strings. Each
 * event is sent as "<callback>:<placement>" under the listener's callback name, and events missing
 * from the map are not sent. Video and interstitial loads succeed only after initSDK. beforeLaunch
 * resets the SDK, so the app key, caps and ready ads do not carry over between tests.
 */
package com.garnoro.unity.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class IronSourcePluginTest extends AppTestBase {

    @Override
    protected void beforeLaunch() {
        IronSource.reset();
    }

    private static String is(String method, Object args) {
        return call("IronSourcePlugin", method, args);
    }

    /**
     * Searches the whole joined SDK log, so a match anywhere in any line counts.
     */
    private static boolean sdkLogged(String text) {
        return logged(IronSource.TAG).toString().contains(text);
    }

    @Test
    public void setupHandsEachSettingToTheSdk() throws Exception {
        is("initSDK", "{\"appKey\":\"app-1\"}");
        is("setUserID", "player-9");
        is("setGDPR", "true");
        is("setTrackNetworkState", "true");
        is("setLogDebug", "true");
        is("printLog", "hello");
        assertEquals("app-1", IronSource.appKey());
        IronSourcePlugin plugin = (IronSourcePlugin) Plugins.get().tryGet("IronSourcePlugin");
        // age and gender pass through as given, and other keys get a custom_ prefix, so vip
        // becomes custom_vip.
        plugin.setSegment("{\"age\":20,\"gender\":\"female\",\"vip\":3}");
        // An age that is not a number drops the whole segment, so nothing containing "old" is ever
        // logged.
        plugin.setSegment("{\"age\":\"old\"}");
        plugin.setNotSellInfo(true);
        plugin.setIsChildDirected(false);
        assertTrue(sdkLogged("userId = player-9"));
        assertTrue(sdkLogged("consent = true"));
        assertTrue(sdkLogged("trackNetworkState = true"));
        assertTrue(sdkLogged("adaptersDebug = true"));
        assertTrue(sdkLogged("segment = {age=20, gender=female, custom_vip=3}"));
        assertFalse(sdkLogged("old"));
        assertTrue(sdkLogged("meta.do_not_sell = true"));
        assertTrue(sdkLogged("meta.is_child_directed = false"));
        // The integration check logs the activity's class name and whether an app key was set.
        is("validateIntegration", null);
        assertTrue(sdkLogged("validateIntegration: activity PlayerActivity, app key set"));
    }

    @Test
    public void rewardedVideoLoadsShowsAndReportsEachEvent() {
        call("IronSourcePlugin", "videoSetAdListener", "{\"RewardedVideoLoaded\":\"onLoaded\","
                + "\"RewardedVideoPlayStart\":\"onStart\",\"RewardedVideoReward\":\"onReward\","
                + "\"RewardedVideoClose\":\"onClose\",\"RewardedVideoPlayFail\":\"onFail\"}", "video");
        // Before initSDK no video is ready, so the answer is "0".
        assertEquals("0", is("videoHasAdReady", null));
        is("initSDK", "{\"appKey\":\"app-1\"}");
        // Initialisation loads a video at once and reports onLoaded with a null placement.
        assertEquals("[Game.OnNative: video._.onLoaded:null]", unityMessages().toString());
        assertEquals("1", is("videoHasAdReady", null));
        assertEquals("isAdReady:true", is("videoCheckAdStatus", "Main"));

        // Clearing the log empties unityMessages, so the next list holds only this show's events.
        ShadowLog.clear();
        // A show sends start, reward and close, and the reload that follows reports onLoaded with
        // the placement.
        is("videoShowAd", "Main");
        // Events with no callback name configured (opened, ended, availability lost) are not forwarded.
        assertEquals("[Game.OnNative: video._.onStart:Main, Game.OnNative: video._.onReward:Main, "
                + "Game.OnNative: video._.onClose:Main, Game.OnNative: video._.onLoaded:Main]", unityMessages().toString());

        assertEquals("0", is("videoIsCapped", "Main"));
        // Capping the placement makes videoIsCapped answer "1" and the next show fail with onFail.
        IronSource.capPlacement("Main");
        assertEquals("1", is("videoIsCapped", "Main"));
        ShadowLog.clear();
        is("videoShowAd", "Main");
        assertEquals("[Game.OnNative: video._.onFail:Main]", unityMessages().toString());
    }

    @Test
    public void interstitialLoadsShowsAndReportsEachEvent() {
        call("IronSourcePlugin", "interstitialSetAdListener", "{\"InterstitialLoaded\":\"onLoaded\","
                + "\"InterstitialLoadFail\":\"onLoadFail\",\"InterstitialAdShow\":\"onShow\","
                + "\"InterstitialClose\":\"onClose\",\"InterstitialAdShowFail\":\"onShowFail\"}", "inter");
        // A load before initSDK fails at once with onLoadFail, and a show then sends nothing.
        is("interstitialLoad", "Lobby");
        assertEquals("[Game.OnNative: inter._.onLoadFail:Lobby]", unityMessages().toString());
        is("interstitialShowAd", "Lobby");
        assertEquals(1, unityMessages().size());

        is("initSDK", "{\"appKey\":\"app-1\"}");
        ShadowLog.clear();
        is("interstitialLoad", "Lobby");
        assertEquals("[Game.OnNative: inter._.onLoaded:Lobby]", unityMessages().toString());
        // Readiness and status checks take no placement.
        assertEquals("1", is("interstitialHasAdReady", null));
        assertEquals("isAdReady:true", is("interstitialCheckAdStatus", null));
        // A load with an ad ready loads again and shows nothing.
        is("interstitialLoad", "Lobby");
        assertEquals("1", is("interstitialHasAdReady", null));
        // Showing uses up the ready ad: onShow and onClose are sent and interstitialHasAdReady
        // drops to "0".
        is("interstitialShowAd", "Lobby");
        assertEquals("0", is("interstitialHasAdReady", null));
        assertEquals("[Game.OnNative: inter._.onLoaded:Lobby, Game.OnNative: inter._.onLoaded:Lobby, "
                + "Game.OnNative: inter._.onShow:Lobby, Game.OnNative: inter._.onClose:Lobby]", unityMessages().toString());
        assertEquals("0", is("interstitialIsCapped", "Lobby"));
    }

    @Test
    public void impressionsReachUnityOnlyAfterListenImpressionData() throws Exception {
        // The empty listener map forwards no interstitial events, so any later message can only be
        // impression data.
        call("IronSourcePlugin", "interstitialSetAdListener", "{}", "inter");
        is("initSDK", "{\"appKey\":\"app-1\"}");
        is("interstitialLoad", "Lobby");
        is("interstitialShowAd", "Lobby");
        assertTrue(unityMessages().isEmpty());

        // From here each shown ad also sends one impression JSON naming its ad unit and placement.
        call("IronSourcePlugin", "listenImpressionData", null, "imp");
        is("interstitialLoad", "Lobby");
        is("interstitialShowAd", "Lobby");
        List<String> messages = unityMessages();
        assertEquals(1, messages.size());
        JSONObject data = new JSONObject(messages.get(0).substring(messages.get(0).indexOf("._.") + 3));
        assertEquals("interstitial", data.getString("adUnit"));
        assertEquals("Lobby", data.getString("placement"));
    }

    @Test
    public void bannerLoadsShowsHidesAndRemoves() {
        // nanoTime gives a fresh unit name, so isAdReady starts out false for it.
        String unit = "banner-" + System.nanoTime();
        is("initSDK", "{\"appKey\":\"app-1\"}");
        ISBannerPlugin.setAdListener("{}");
        assertFalse(ISBannerPlugin.isAdReady(unit));
        // Width 1 maps to the LARGE banner size, and the load is posted, so idle runs it before
        // the checks.
        ISBannerPlugin.load(unit, "{\"width\":1}");
        idle();
        assertTrue(ISBannerPlugin.isAdReady(unit));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The banner is the last child added to the content view.
        IronSourceBannerLayout banner = (IronSourceBannerLayout) content.getChildAt(content.getChildCount() - 1);
        assertEquals(unit, banner.getPlacementName());
        assertEquals("LARGE", banner.getSize().getDescription());

        ISBannerPlugin.showWithPosition(unit, "top");
        // Only the vertical bits of the gravity are compared.
        assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity & Gravity.VERTICAL_GRAVITY_MASK);
        // showWithRect places the banner with x and y as left and top margins and sets its width.
        ISBannerPlugin.showWithRect(unit, "{\"x\":10,\"y\":20,\"width\":300,\"height\":50}");
        FrameLayout.LayoutParams rect = (FrameLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(10, rect.leftMargin);
        assertEquals(20, rect.topMargin);
        assertEquals(300, rect.width);

        // hide and reshow only toggle visibility between GONE and VISIBLE; the view stays
        // attached.
        ISBannerPlugin.hide(unit);
        assertEquals(View.GONE, banner.getVisibility());
        ISBannerPlugin.reshow(unit);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // remove detaches the view and forgets the unit, so readiness and cap queries then answer
        // false.
        ISBannerPlugin.remove(unit);
        assertNull(banner.getParent());
        assertFalse(ISBannerPlugin.isAdReady(unit));
        assertFalse(ISBannerPlugin.isCapped(unit));
    }
}
