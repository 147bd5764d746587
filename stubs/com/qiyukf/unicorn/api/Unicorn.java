// Stand-in for the Qiyu customer-service SDK (a chat service, not rebuilt): only the members the
// plug-ins call. config keeps the app key, options and image loader and starts a fresh SDK state;
// initSdk starts it (isInit only after a config with an app key); openServiceActivity starts the
// service screen with the title and consult source in its extras; user info, language and the
// notification switch are kept and logged (tag "Unicorn"). The unread count is the number of
// messages the service side delivered (deliverMessage) since the last logout; each change reaches
// the listeners on the main thread.
package com.qiyukf.unicorn.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Unicorn {

    public static final String TAG = "Unicorn";
    public static final String ACTION_SERVICE = "com.qiyukf.unicorn.SERVICE";

    private static String appKey;
    private static YSFOptions options;
    private static UnicornImageLoader imageLoader;
    private static boolean initialised;
    private static int unreadCount;
    private static final List<UnreadCountChangeListener> listeners = new ArrayList<>();

    public static boolean config(Context context, String key, YSFOptions ysfOptions, UnicornImageLoader loader) {
        appKey = key;
        options = ysfOptions;
        imageLoader = loader;
        initialised = false;
        unreadCount = 0;
        listeners.clear();
        Log.i(TAG, "config appKey=" + key + " orientation="
                + (ysfOptions.uiCustomization == null ? "default" : ysfOptions.uiCustomization.screenOrientation));
        return key != null;
    }

    public static void initSdk() {
        initialised = appKey != null && !appKey.isEmpty();
        Log.i(TAG, "initSdk " + (initialised ? "started" : "no app key"));
    }

    public static boolean isInit() {
        return initialised;
    }

    /**
     * Sends an implicit intent with ACTION_SERVICE, so startActivity throws
     * ActivityNotFoundException unless some activity declares that action; Qiyu opens its own
     * service screen.
     */
    public static void openServiceActivity(Context context, String title, ConsultSource source) {
        Intent intent = new Intent(ACTION_SERVICE)
                .putExtra("title", title)
                .putExtra("sourceUrl", source.uri)
                .putExtra("sourceTitle", source.title)
                .putExtra("extra", source.custom)
                .putExtra("faqGroupId", source.faqGroupId)
                .putExtra("groupTmpId", source.groupTmpId)
                .putExtra("staffId", source.staffId)
                .putExtra("groupId", source.groupId)
                .putExtra("robotId", source.robotId)
                .putExtra("robotFirst", source.robotFirst)
                .putExtra("robotWelcomeMsgId", source.robotWelcomeMsgId)
                .putExtra("vipLevel", source.vipLevel);
        context.startActivity(intent);
    }

    public static void addUnreadCountChangeListener(UnreadCountChangeListener listener, boolean add) {
        if (!add) {
            listeners.remove(listener);
        } else if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static int getUnreadCount() {
        return unreadCount;
    }

    /** The service side: a staff member's message arrives unread. */
    public static void deliverMessage(String text) {
        Log.i(TAG, "message " + text);
        setUnread(unreadCount + 1);
    }

    private static void setUnread(final int count) {
        unreadCount = count;
        for (final UnreadCountChangeListener listener : new ArrayList<>(listeners)) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onUnreadCountChange(count));
        }
    }

    /**
     * Only logs; Qiyu turns its status-bar message notifications on or off.
     */
    public static void toggleNotification(boolean on) {
        Log.i(TAG, "notification " + (on ? "on" : "off"));
    }

    /**
     * Only logs and always returns true, where Qiyu sends the user info to its service.
     */
    public static boolean setUserInfo(YSFUserInfo info) {
        Log.i(TAG, "user " + info.userId + " data=" + info.data);
        return true;
    }

    public static void logout() {
        Log.i(TAG, "logout");
        if (unreadCount != 0) {
            setUnread(0);
        }
    }

    /**
     * Only logs; Qiyu switches its own screens to that language.
     */
    public static void setLocalLanguage(String language, String country) {
        Log.i(TAG, "language " + language + "_" + country);
    }
}
