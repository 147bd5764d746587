/*
 * Exercises FCMPlugin through NativeBridge and calls the messaging service directly. The Firebase
 * calls are read back from what the Firebase classes log under their tags: FirebaseAnalytics,
 * FirebaseCrashlytics and FirebasePerformance. Sharing tests read the chooser the activity
 * started. sharedText checks the chooser's title and returns the send text, which is the share
 * title, a newline, then the link.
 */
package com.garnoro.unity.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.garnoro.unity.plugin.base.IShare;
import com.garnoro.unity.plugin.firebase.FCMMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.PlayerActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FCMPluginTest extends AppTestBase {

    /**
     * A complete share config that holds every key DynamicLinkConfig requires.
     */
    private static final String SHARE_CONFIG = "{\"uriPrefix\":\"https://game.page.link\",\"deepLink\":\"https://game.example/invite?from=7\","
            + "\"fallbackLink\":\"https://game.example/download\",\"shareTitle\":\"Join me\",\"socialTitle\":\"Game\","
            + "\"socialDesc\":\"Play now\",\"iosBundleID\":\"com.example.ios\",\"appStoreID\":\"123\"}";


    private String sharedText() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Join me", chooser.getStringExtra(Intent.EXTRA_TITLE));
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void pushMessageShowsANotificationAndTokensAreKept() {
        String token = call("FCMPlugin", "getFCMToken", null);
        // The token has the registration-token form, with :APA91b inside it.
        assertTrue(token.contains(":APA91b"));

        FCMMessagingService service = Robolectric.buildService(FCMMessagingService.class).create().get();
        Bundle push = new Bundle();
        push.putString("from", "123456");
        // A push without a notification title or body shows no notification.
        service.onMessageReceived(new RemoteMessage(push));
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        push.putString("gcm.notification.title", "Gift");
        push.putString("gcm.notification.body", "Your daily gift is ready");
        // Data keys such as type reach the opening intent as exData, written as the map string
        // {type=1}.
        push.putString("type", "1");
        service.onMessageReceived(new RemoteMessage(push));
        Notification shown = shadowOf(nm).getNotification(0);
        assertEquals("Gift", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your daily gift is ready", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        // Tapping the notification opens PlayerActivity.
        assertEquals(PlayerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("{type=1}", open.getStringExtra("exData"));

        // A new token replaces the one that getFCMToken returns.
        service.onNewToken("fresh-token");
        assertEquals("fresh-token", call("FCMPlugin", "getFCMToken", null));

        // The topic subscription reports success with a toast posted to the main looper, so idle
        // runs it first.
        service.subscribeWeather();
        idle();
        assertEquals("success", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void analyticsAndCrashReportsAreSentWhileEnabled() {
        call("FCMPlugin", "setAnalyticsUserID", "player-1");
        call("FCMPlugin", "addAnalyticsUserValue", "{\"key\":\"vip\",\"value\":\"gold\"}");
        // An empty value changes nothing, so only vip=gold is ever logged.
        call("FCMPlugin", "addAnalyticsUserValue", "{\"key\":\"vip\",\"value\":\"\"}");
        // The event value is a JSON string whose keys become event parameters.
        call("FCMPlugin", "logEvent", "{\"eventName\":\"level_up\",\"value\":\"{\\\"level\\\":5}\"}");
        // An event whose value is bad JSON, or one with no eventName, logs nothing.
        call("FCMPlugin", "logEvent", "{\"eventName\":\"broken\",\"value\":\"{oops\"}");
        call("FCMPlugin", "logEvent", "{\"value\":\"{}\"}");
        // The exception reaches Crashlytics as a Throwable whose message is the exception text;
        // the name Boom does not appear.
        call("FCMPlugin", "reportException", "{\"name\":\"Boom\",\"exception\":\"NullReference at Map\"}");
        // While analytics is disabled events are dropped, and turning it back on does not replay
        // them.
        call("FCMPlugin", "setAnalyticsEnable", "false");
        call("FCMPlugin", "logEvent", "{\"eventName\":\"hidden\",\"value\":\"{}\"}");
        call("FCMPlugin", "setAnalyticsEnable", "true");
        // The user id and user values go to both analytics and crash reporting.
        assertEquals("[user id player-1, user property vip=gold, event level_up {level=5}]", logged("FirebaseAnalytics").toString());
        assertEquals("[user id player-1, custom key vip=gold, exception java.lang.Throwable: NullReference at Map]",
                logged("FirebaseCrashlytics").toString());
    }

    @Test
    public void tracesStartStopAndCloseOnDestroy() {
        call("FCMPlugin", "startTrace", "load");
        // traceAttr on a running trace adds the attribute, and the stop line lists every attribute
        // the trace holds.
        call("FCMPlugin", "traceAttr", "{\"traceName\":\"load\",\"attr\":\"map\",\"value\":\"forest\"}");
        call("FCMPlugin", "stopTrace", "load");
        // On a trace that is not running, traceAttr starts it, sets the attribute and stops it at
        // once, which gives log entries 3 to 5.
        call("FCMPlugin", "traceAttr", "{\"traceName\":\"once\",\"attr\":\"k\",\"value\":\"v\"}");
        call("FCMPlugin", "startTrace", "open");
        // Destroying the activity stops the trace that is still open, and that becomes the last
        // logged line.
        controller.pause().stop().destroy();
        List<String> lines = logged("FirebasePerformance");
        assertEquals("trace load started", lines.get(0));
        assertEquals("trace load attribute map=forest", lines.get(1));
        // Durations vary from run to run, so the stop lines are matched against a pattern.
        assertTrue(lines.get(2).matches("trace load stopped after \\d+ ms \\{map=forest\\}"));
        assertEquals("trace once started", lines.get(3));
        assertTrue(lines.get(5).matches("trace once stopped after \\d+ ms \\{k=v\\}"));
        assertTrue(lines.get(7).startsWith("trace open stopped after"));
    }

    @Test
    public void dynamicLinksShareShortOrLongLinksAndReadTheOpeningLink() {
        call("FCMPlugin", "shareByFirebase", SHARE_CONFIG);
        String shortText = sharedText();
        // A short link is the prefix plus four letters or digits, and a different deep link gives
        // a different short link.
        assertTrue(shortText, shortText.matches("Join me\nhttps://game\\.page\\.link/[0-9a-zA-Z]{4}"));
        call("FCMPlugin", "shareByFirebase", SHARE_CONFIG.replace("from=7", "from=8"));
        assertNotEquals(shortText, sharedText());

        ((IShare) Plugins.get().tryGet("FCMPlugin")).shared(SHARE_CONFIG);
        idle();
        // shared builds the long link directly; the chooser only reaches the activity after idle,
        // and the link's query carries the deep link, the package name and the social description.
        String text = shadowOf(activity).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        Uri longLink = Uri.parse(text.substring("Join me\n".length()));
        assertEquals("game.page.link", longLink.getHost());
        assertEquals("https://game.example/invite?from=7", longLink.getQueryParameter("link"));
        assertEquals(activity.getPackageName(), longLink.getQueryParameter("apn"));
        assertEquals("1.0.1", longLink.getQueryParameter("imv"));
        assertEquals("Play now", longLink.getQueryParameter("sd"));

        // Before any opening link, the invite deep link is an empty string.
        assertEquals("", call("FCMPlugin", "getInviteDeepLink", null));
        // Opening an activity with the long link makes its link parameter the invite deep link.
        Robolectric.buildActivity(PlayerActivity.class, new Intent(Intent.ACTION_VIEW, longLink)).setup();
        idle();
        assertEquals("https://game.example/invite?from=7", call("FCMPlugin", "getInviteDeepLink", null));
    }
}
