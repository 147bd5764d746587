/*
 * Connects Unity calls to the Unicorn customer-service SDK. onAppCreate reads the app key and
 * screen orientation from manifest meta-data and configures the SDK with Glide-based image
 * loaders. onCreate then initializes the SDK and turns notifications on. handle stores each
 * callback under its method name and dispatches on that name, parsing JSON arguments for
 * setUserInfo, setLanguage and open. The unread-count listener pushes counts to whatever callback
 * is stored under "subscribeUnread".
 */
package com.garnoro.unity.plugin.qiyu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.garnoro.unity.plugin.base.PluginBase;
import com.garnoro.unity.plugin.base.UnityCallback;
import com.garnoro.unity.plugin.base.Utils;
import com.qiyukf.nimlib.sdk.StatusBarNotificationConfig;
import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.ImageLoaderListener;
import com.qiyukf.unicorn.api.UICustomization;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.UnicornGifImageLoader;
import com.qiyukf.unicorn.api.UnicornImageLoader;
import com.qiyukf.unicorn.api.UnreadCountChangeListener;
import com.qiyukf.unicorn.api.YSFOptions;
import com.qiyukf.unicorn.api.YSFUserInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 七鱼客服插件
 * 使用时请完成下列步骤
 * 1. 在AndroidManifest.xml中添加下列meta-data,其中的value需要用真实的配置值替换
 * <meta-data android:name="QYS_APPLICATION_ID" android:value="xxx"></meta-data>
 * <meta-data android:name="QYS_ORIENTATION" android:value="xxx"></meta-data>
 * 注意：QYS_APPLICATION_ID 对应七鱼系统的appKey
 *      QYS_ORIENTATION 对应客服界面的屏幕方向
 */

public class QiyuPlugin extends PluginBase {
    /**
     * Meta-data key for the app key passed to Unicorn.config; QYS_ORIENTATION below is read as an
     * int and used as the service screen orientation.
     */
    public static final String QYS_APPLICATION_ID = "QYS_APPLICATION_ID";
    public static final String QYS_ORIENTATION = "QYS_ORIENTATION";

    @Override
    public String pluginName() {
        return QiyuPlugin.class.getSimpleName();
    }

    /**
     * handle stores every incoming callback, null included, so a later call with the same method
     * name replaces the earlier entry; only the "subscribeUnread" entry is read back, by the
     * unread listener.
     */
    private Map<String, UnityCallback> callbacks = new HashMap<>();

    @Override
    public void onAppCreate(Context context) {
        super.onAppCreate(context);
        // Configuration happens at application creation, ahead of the Unicorn.initSdk call made in
        // onCreate.
        String appKey = Utils.getMetaValue(context, QYS_APPLICATION_ID);
        int orientation = Utils.getMetaIntValue(context, QYS_ORIENTATION);
        init(context, appKey, orientation);
    }

    /**
     * appKey is the QYS_APPLICATION_ID value. orientation is handed unchanged to
     * UICustomization.screenOrientation.
     */
    private void init(Context context, String appKey, int orientation) {
        YSFOptions options = new YSFOptions();
        options.statusBarNotificationConfig = new StatusBarNotificationConfig();

        UICustomization customization = new UICustomization();
        customization.screenOrientation = orientation;
        options.uiCustomization = customization;

        // Loads a GIF only when both path and mimeType are non-null; otherwise the ImageView is
        // left as it was.
        options.gifImageLoader = new UnicornGifImageLoader() {
            @Override
            public void loadGifImage(String path, ImageView imageView, String mimeType) {
                if (path != null && mimeType != null) {
                    Glide.with(context).load(path).into(imageView);
                }

            }
        };

        Unicorn.config(context, appKey, options, new UnicornImageLoader() {
            @Override
            public Bitmap loadImageSync(String uri, int width, int height) {
                // The synchronous path yields no bitmap, so images reach the SDK only through
                // loadImage.
                return null;
            }

            @Override
            public void loadImage(String uri, int width, int height, ImageLoaderListener listener) {
                // One non-positive side resets both sides. For example, width 0 and height 200
                // both become SIZE_ORIGINAL, so the image loads at full size instead of being
                // forced to 200 high.
                if (width <= 0 || height <= 0) {
                    width = Target.SIZE_ORIGINAL;
                    height = Target.SIZE_ORIGINAL;
                }
                // The target keeps no reference to the bitmap, which is why onLoadCleared has
                // nothing to release.
                Glide.with(context).asBitmap().load(uri).override(width, height).into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        if (listener != null) {
                            listener.onLoadComplete(resource);
                        }
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        // The SDK listener gets a generic exception; the error drawable is not
                        // passed on.
                        super.onLoadFailed(errorDrawable);
                        if (listener != null) {
                            listener.onLoadFailed(new Exception("Load Failed"));
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onCreate(Activity activity) {
        super.onCreate(activity);
        Unicorn.initSdk();

        // Notifications are switched on again each time an activity is created.
        toggleNotification(true);
    }


    /**
     * Returns without action if the SDK is not initialized. Missing string keys become empty
     * strings via optString. Each optional field is assigned only when its key exists, so
     * ConsultSource keeps its own default otherwise; a present but non-numeric id becomes 0
     * through optLong.
     */
    private void open(JSONObject data) {
        if (!Unicorn.isInit()) {
            return;
        }
        String title = data.optString("title");
        String sourceUrl = data.optString("sourceUrl");
        String sourceTitle = data.optString("sourceTitle");
        String extra = data.optString("extra");

        ConsultSource source = new ConsultSource(sourceUrl, sourceTitle, extra);
        if (data.has("faqGroupId")) {
            source.faqGroupId = data.optLong("faqGroupId");
        }
        if (data.has("groupTmpId")) {
            source.groupTmpId = data.optLong("groupTmpId");
        }
        if (data.has("staffId")) {
            source.staffId = data.optLong("staffId");
        }
        if (data.has("groupId")) {
            source.groupId = data.optLong("groupId");
        }
        if (data.has("robotId")) {
            source.robotId = data.optLong("robotId");
        }
        if (data.has("robotFirst")) {
            source.robotFirst = data.optBoolean("robotFirst");
        }
        if (data.has("robotWelcomeMsgId")) {
            source.robotWelcomeMsgId = data.optString("robotWelcomeMsgId");
        }
        if (data.has("vipLevel")) {
            source.vipLevel = data.optInt("vipLevel");
        }
        // Opens the service screen from the plugin's current activity.
        Unicorn.openServiceActivity(getActivity(), title, source);
    }

    private void subscribeUnread() {
        // Registers the same listener instance each time "subscribeUnread" is handled.
        Unicorn.addUnreadCountChangeListener(unreadCountChangeListener, true);
    }

    /**
     * Forwards the new count as a decimal string, for example 3 becomes "3". Nothing is sent if no
     * callback is stored under "subscribeUnread".
     */
    private final UnreadCountChangeListener unreadCountChangeListener = new UnreadCountChangeListener() {
        @Override
        public void onUnreadCountChange(int i) {
            if (callbacks == null) {
                return;
            }
            if (callbacks.isEmpty()) {
                return;
            }
            UnityCallback callback = callbacks.get("subscribeUnread");
            if (callback != null) {
                callback.invoke(String.valueOf(i));
            }
        }
    };

    /**
     * 获取未读数
     */
    public String getUnreadCount() {
        return String.valueOf(Unicorn.getUnreadCount());
    }

    public void toggleNotification(boolean toggle) {
        Unicorn.toggleNotification(toggle);
    }

    public void setUserInfo(String userID, String userExtra) {
        YSFUserInfo info = new YSFUserInfo();
        info.userId = userID;
        info.data = userExtra;
        Unicorn.setUserInfo(info);
    }

    public void logout() {
        Unicorn.logout();
    }

    public void setLanguage(String language, String country) {
        Unicorn.setLocalLanguage(language, country);
    }



    @Override
    public String handle(String method, String arg, UnityCallback callback) {
        // The callback is stored before dispatch, so it is recorded even for method names not
        // handled below.
        callbacks.put(method, callback);
        if (method.equals("logout")) {
            logout();
        } else if (method.equals("setUserInfo")) {
            try {
                JSONObject obj = new JSONObject(arg);
                // Missing keys become empty strings. Malformed JSON only prints the stack trace,
                // skips setUserInfo and still reaches super.handle.
                setUserInfo(obj.optString("userID"), obj.optString("extra"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (method.equals("getUnreadCount")) {
            // This is the only branch that returns its own result; every other path returns
            // super.handle.
            return getUnreadCount();
        } else if (method.equals("subscribeUnread")) {
            subscribeUnread();
        } else if (method.equals("toggleNotification")) {
            // Boolean.parseBoolean gives true only for "true" in any case; null, "1" or "yes" turn
            // notifications off.
            toggleNotification(Boolean.parseBoolean(arg));
        } else if (method.equals("setLanguage")) {
            try {
                JSONObject obj = new JSONObject(arg);
                // The JSON key "area" supplies the country argument.
                setLanguage(obj.optString("language"), obj.optString("area"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (method.equals("open")) {
            try {
                JSONObject data = new JSONObject(arg);
                open(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return super.handle(method, arg, callback);
    }
}
