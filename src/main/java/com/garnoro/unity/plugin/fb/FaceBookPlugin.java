/*
 * Bridges calls from Unity to the Facebook Android SDK for login and logout, token reporting, a
 * user-info graph request, link and photo sharing, opening a Facebook page, and app event logging.
 * handle() stores each UnityCallback under its method name and then dispatches. Results come back
 * later through tryCallback or notifyShareEvent, which look up that stored callback by name and
 * pass it a JSON string. onCreate must run first: it initializes the SDK, creates the
 * CallbackManager that login and share callbacks register on and that onActivityResult feeds, and
 * creates the static event logger.
 */
package com.garnoro.unity.plugin.fb;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.LoginStatusCallback;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.garnoro.unity.plugin.base.Logger;
import com.garnoro.unity.plugin.base.PluginBase;
import com.garnoro.unity.plugin.base.UnityCallback;
import com.garnoro.unity.plugin.base.Utils;

import java.io.File;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaceBookPlugin extends PluginBase {
    /**
     * Keyed by the Unity method name that registered the callback, so a new registration under the
     * same name replaces the old one. Only the "share" entry is removed after it fires, and the
     * "openFBUrl" entry when its data cannot be parsed. Other entries, "login" among them, stay
     * registered and fire again on later events.
     */
    private HashMap<String, UnityCallback> callbacks = new HashMap<String, UnityCallback>();

    private static final String TAG = "[FaceBookPlugin]";
    /**
     * Created in initLogin during onCreate. It must exist before onActivityResult or
     * getShareDialog run, because both use it without a null check.
     */
    private CallbackManager mCallbackManager;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes activity results to the SDK so it can finish login and share flows and fire the
        // callbacks registered on this manager.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String pluginName() {
        return FaceBookPlugin.class.getSimpleName();
    }

    @Override
    public void onCreate(Activity activity) {
        super.onCreate(activity);
        Logger.debug(TAG + "onCreate()");
        // The SDK is initialized before initLogin and initLogger, because both of them use SDK
        // objects.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        initLogin();
        initLogger();
    }

    // fb 登录回调
    public void initLogin() {
        Logger.debug(TAG + "initLogin()");
        mCallbackManager = CallbackManager.Factory.create();

        // Login outcomes arrive here after onActivityResult forwards the login activity's result.
        // Cancel and error are reported as code 1 JSON, and success goes through
        // loginCallbackWithToken.
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onCancel() {
                        Logger.debug("facebook login cancel");
                        loginCallbackWithErr("Login-Cancelled");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        Logger.debug("facebook login exception " + exception.toString());
                        loginCallbackWithErr("Login-error");
                    }

                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Logger.debug("facebook login in");
                        loginCallbackWithToken(loginResult.getAccessToken());
                    }
                });
    }

    /**
     * Does nothing if initLogin never created the manager.
     */
    public void unregisterCallback() {
        if (mCallbackManager != null) {
            LoginManager.getInstance().unregisterCallback(mCallbackManager);
        }
    }

    /**
     * The type argument is only logged. An active cached token skips the login UI and is reported
     * at once. Otherwise the SDK login flow opens with the public_profile permission, and its
     * result comes back later through the callback set up in initLogin.
     */
    public void login(String type) {
        Logger.debug(TAG + "login() type = " + type);
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();

        boolean isLoggedIn = accessToken != null && AccessToken.isCurrentAccessTokenActive();
        if (isLoggedIn) {
            // The cached-token result is delivered on the UI thread, not on the caller's thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loginCallbackWithToken(accessToken);
                }
            });
        } else {
            LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("public_profile"));
        }
    }

    public void logout() {
        Log.i(TAG, "logout ");
        LoginManager.getInstance().logOut();
        // The "logout" callback fires right away with null data, in the same call as the SDK
        // logout.
        tryCallback("logout", null);
    }

    private boolean tryCallback(String name, String data) {
        return tryCallback(name, data, false);
    }

    /**
     * Returns whether a callback was registered under the name, and callers use this to choose a
     * fallback. For example, tryCallback("login", token) returns false when no login callback
     * exists. With clear set to true, the entry is removed after one call so it fires at most
     * once.
     */
    private boolean tryCallback(String name, String data, boolean clear) {
        UnityCallback callback = callbacks.get(name);

        if (callback != null) {
            callback.invoke(data);
            if (clear)
                callbacks.remove(name);
            return true;
        }
        return false;
    }

    private void loginCallbackWithToken(AccessToken accessToken) {
        // A null token, or one whose JSON comes out empty, reports nothing at all, so Unity gets
        // no success and no error.
        if (accessToken != null) {

            String token = getAccessTokenInfo(accessToken);
            if (!TextUtils.isEmpty(token)) {
                // falls back to the retrieveLoginStatus callback when no login callback is registered
                if (!tryCallback("login", token)) {
                    tryCallback("retrieveLoginStatus", token);
                }
            }
        }
    }

    /**
     * Reports {"code":1,"message":error} to "login" only, with no fallback to
     * "retrieveLoginStatus" as the success path has. If building the JSON fails, a hand-formatted
     * string carrying the exception's message is sent instead.
     */
    private void loginCallbackWithErr(String error) {
        try {
            JSONObject json = new JSONObject();
            json.put("code", 1);
            json.put("message", error);
            tryCallback("login", json.toString());
        } catch (JSONException e) {
            tryCallback("login", String.format("{\"code\": 1, \"message\": \"%s\"}", e.getMessage()));
        }
    }

    public String getCurrentAccessTokenInfo() {
        return getAccessTokenInfo(AccessToken.getCurrentAccessToken());
    }

    /**
     * Returns null for a null token or when a field cannot be added. isExpired is worked out at
     * the time of the call, so the same token can serialize differently later.
     */
    public JSONObject getAccessTokenObject(AccessToken token) {
        try {
            if (token != null) {
                JSONObject json = new JSONObject();
                json.put("code", 0);
                json.put("token", token.getToken());
                json.put("userId", token.getUserId());
                json.put("source", token.getSource());
                json.put("applicationId", token.getApplicationId());
                json.put("isExpired", token.isExpired());
                return json;
            }
        } catch (JSONException e) {

        }
        return null;
    }

    /**
     * Returns an empty string rather than null when there is no token, which is what
     * loginCallbackWithToken tests for with TextUtils.isEmpty.
     */
    public String getAccessTokenInfo(AccessToken token) {
        if (token != null) {
            JSONObject object = getAccessTokenObject(token);
            if (object != null)
                return object.toString();
        }
        return "";
    }

    /**
     * Checks for an existing login without showing the login dialog. A retrieved token goes to
     * "login" if that callback is registered, otherwise to "retrieveLoginStatus". Failure and
     * error are only logged, so Unity receives no callback for them.
     */
    public void retrieveLoginStatus() {
        LoginManager.getInstance().retrieveLoginStatus(getActivity(), new LoginStatusCallback() {

            /**
             * Called when the callback is successfully complete (login status has been retrieved).
             * @param accessToken The current access token, if available.
             */
            @Override
            public void onCompleted(AccessToken accessToken) {
                loginCallbackWithToken(accessToken);
            }

            /**
             * Called when the completed the login attempt and the user is not logged in to Facebook.
             */
            @Override
            public void onFailure() {
                Logger.debug("facebook login onFailure");
            }

            /**
             * Called when an error occurs attempting to get the status of the user.
             * @param exception The error exception.
             */
            @Override
            public void onError(Exception exception) {
                Logger.debug("facebook login exception " + exception.toString());
            }
        });
    }

    /**
     * The match is case-sensitive: "friends" selects FRIENDS, but "Friends", null or any unknown
     * string keeps NONE. NONE serves as a "no match" marker, so the audience already set stays
     * unchanged.
     */
    public void setDefaultAudience(String audienceStr) {
        DefaultAudience audience = DefaultAudience.NONE;
        if ("only_me".equals(audienceStr)) {
            audience = DefaultAudience.ONLY_ME;
        } else if ("friends".equals(audienceStr)) {
            audience = DefaultAudience.FRIENDS;
        } else if ("everyone".equals(audienceStr)) {
            audience = DefaultAudience.EVERYONE;
        }
        if (audience != DefaultAudience.NONE) {
            LoginManager.getInstance().setDefaultAudience(audience);
        }
    }

    /**
     * NONE or any other unmapped value is returned as an empty string, not null.
     */
    public String getDefaultAudience() {
        DefaultAudience audience;
        audience = LoginManager.getInstance().getDefaultAudience();
        String status = "";
        if (audience == DefaultAudience.ONLY_ME) {
            status = "only_me";
        } else if (audience == DefaultAudience.FRIENDS) {
            status = "friends";
        } else if (audience == DefaultAudience.EVERYONE) {
            status = "everyone";
        } else {
            status = "";
        }
        return status;
    }

    /**
     * The input must equal an enum constant's name exactly. Anything else leaves loginBehavior
     * null, and the current behavior stays unchanged.
     */
    public void setLoginBehavior(String loginBehaviorStr) {

        LoginBehavior loginBehavior = null;
        if ("NATIVE_ONLY".equals(loginBehaviorStr)) {
            loginBehavior = LoginBehavior.NATIVE_ONLY;
        } else if ("NATIVE_WITH_FALLBACK".equals(loginBehaviorStr)) {
            loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;
        } else if ("KATANA_ONLY".equals(loginBehaviorStr)) {
            loginBehavior = LoginBehavior.KATANA_ONLY;
        } else if ("WEB_ONLY".equals(loginBehaviorStr)) {
            loginBehavior = LoginBehavior.WEB_ONLY;
        } else if ("WEB_VIEW_ONLY".equals(loginBehaviorStr)) {
            loginBehavior = LoginBehavior.WEB_VIEW_ONLY;
        } else if ("DIALOG_ONLY".equals(loginBehaviorStr)) {
            loginBehavior = LoginBehavior.DIALOG_ONLY;
        } else if ("DEVICE_AUTH".equals(loginBehaviorStr)) {
            loginBehavior = LoginBehavior.DEVICE_AUTH;
        }

        if (loginBehavior != null) {
            LoginManager.getInstance().setLoginBehavior(loginBehavior);
        }
    }

    /**
     * An unmapped behavior is returned as an empty string.
     */
    public String getLoginBehavior() {
        LoginBehavior loginBehavior;

        loginBehavior = LoginManager.getInstance().getLoginBehavior();

        String status = "";
        if (loginBehavior == LoginBehavior.NATIVE_ONLY) {
            status = "NATIVE_ONLY";
        } else if (loginBehavior == LoginBehavior.NATIVE_WITH_FALLBACK) {
            status = "NATIVE_WITH_FALLBACK";
        } else if (loginBehavior == LoginBehavior.KATANA_ONLY) {
            status = "KATANA_ONLY";
        } else if (loginBehavior == LoginBehavior.WEB_ONLY) {
            status = "WEB_ONLY";
        } else if (loginBehavior == LoginBehavior.WEB_VIEW_ONLY) {
            status = "WEB_VIEW_ONLY";
        } else if (loginBehavior == LoginBehavior.DIALOG_ONLY) {
            status = "DIALOG_ONLY";
        } else if (loginBehavior == LoginBehavior.DEVICE_AUTH) {
            status = "DEVICE_AUTH";
        } else {
            status = "";
        }
        return status;
    }

    /**
     * 1. null 正常登录流程，需要重新获取权限
     * 2. “rerequest 是 重新请求权限”
     * reauthorize 是“请求额外的权限”
     */
    public static void setAuthType(String authType) {
        // This is static because it only touches the LoginManager singleton, so it needs no plugin
        // instance. The value is passed to the SDK unchanged.
        LoginManager.getInstance().setAuthType(authType);
    }

    public static String getAuthType() {
        return LoginManager.getInstance().getAuthType();
    }

    /**
     * Asks for id, name, gender and picture for the current token, and reports {id, name, gender,
     * url} to "requestUserInfo". That callback stays registered, so each later request fires it
     * again.
     */
    public void requestUserInfo() {
        Bundle params = new Bundle();
        params.putString("fields", "id,name,gender,picture");
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject jsonObject, GraphResponse response) {

                        // A null object means the request produced no data, and then no callback
                        // fires. id and name must be present; gender is empty when the user did not
                        // share it; url is added only when picture.data exists.
                        if (jsonObject != null) {
                            try {
                                JSONObject json = new JSONObject();
                                json.put("id", jsonObject.getString("id"));
                                json.put("name", jsonObject.getString("name"));
                                json.put("gender", jsonObject.optString("gender"));
                                JSONObject jsonPic = jsonObject.optJSONObject("picture");
                                if (jsonPic != null) {
                                    JSONObject jsonPicdata = jsonPic.optJSONObject("data");
                                    if (jsonPicdata != null) {
                                        json.put("url", jsonPicdata.getString("url"));
                                    }
                                }

                                tryCallback("requestUserInfo", json.toString());
                            } catch (JSONException e) {
                                // A missing id, name or picture url makes getString throw. The
                                // error is rethrown unchecked inside the SDK callback, and no
                                // Unity callback fires.
                                throw new RuntimeException(e);
                            }
                        }
                    }
                }
        );
        request.setParameters(params);
        // executeAsync returns at once; the result arrives later in onCompleted above.
        request.executeAsync(); //别调用get()
    }

    //将结果回调给unity
    private void notifyShareEvent(String result) {
        if (callbacks.containsKey("share")) {
            UnityCallback callback = callbacks.get("share");

            if (callback != null)
                callback.invoke(result);

            callbacks.remove("share");
        }
    }

    /**
     * Maps the share outcome to {"result": 1} for success, 2 for cancel and 3 for error. The
     * callback is registered on mCallbackManager so that results forwarded by onActivityResult can
     * reach it.
     */
    private ShareDialog getShareDialog() {
        final ShareDialog shareDialog = new ShareDialog(getActivity());
        shareDialog.registerCallback(mCallbackManager,
                new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        Logger.debug("分享成功");
                            notifyShareEvent("{\"result\": 1}");
                    }

                    @Override
                    public void onCancel() {
                        Logger.debug("分享取消");
                            notifyShareEvent("{\"result\": 2}");
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Logger.debug("分享失败:" + error);
                            notifyShareEvent("{\"result\": 3}");
                    }
                });
        return shareDialog;
    }

    // 分享
    public void share(String message) {
        // Expects JSON such as {"shareType":0,"shareUrl":"...","quote":"...","tags":"..."} or
        // {"shareType":2,"images":[...]}. Any other shareType, bad JSON, or a missing url or
        // images list returns quietly. No share callback fires then, so the registered one waits
        // for a later share result.
        try {
            JSONObject jsonObject = new JSONObject(message);
            int shareType = jsonObject.optInt("shareType", 0);
            // 0:分享link过来的url
            String shareUrl = jsonObject.optString("shareUrl");
            JSONArray array = jsonObject.optJSONArray("images");
            String quote = jsonObject.optString("quote", "");
            getShareDialog();
            if (shareType == 0) {
                if (TextUtils.isEmpty(shareUrl)) {
                    return;
                }
                // When the dialog cannot show this content type, nothing is shown and no callback
                // fires.
                if (ShareDialog.canShow(ShareLinkContent.class)) {
                    ShareLinkContent.Builder builder = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse(shareUrl))
                            .setQuote(quote);
                    // The whole tags string is used as one hashtag, not split into several.
                    String tags = jsonObject.optString("tags");
                    if (!TextUtils.isEmpty(tags)) {
                        ShareHashtag.Builder hashtagBuilder = new ShareHashtag.Builder();
                        hashtagBuilder.setHashtag(tags);
                        builder.setShareHashtag(hashtagBuilder.build());
                    }
                    ShareLinkContent linkContent = builder.build();
                    ShareDialog.show(getActivity(), linkContent);
                }
            } else if (shareType == 2) {
                if (ShareDialog.canShow(SharePhotoContent.class)) {
                    if (array == null || array.length() == 0) {
                        return;

                    }
                    SharePhotoContent.Builder builder = new SharePhotoContent.Builder();
                    for (int i = 0; i < array.length(); i++) {
                        // Each element is cast to String. A non-string element throws
                        // ClassCastException, which the JSONException handler below does not
                        // catch.
                        String image = (String) array.get(i);
                        // 以http开头的，使用imageUrl加载图片
                        if (image.startsWith("http")) {
                            SharePhoto photo = new SharePhoto.Builder()
                                    .setImageUrl(Uri.parse(image))
                                    .build();
                            builder.addPhoto(photo);
                        }
                        // 本地sd卡存在的图片，使用bitmap加再图片
                        else if (new File(image).exists()) {
                            Bitmap bitmap = BitmapFactory.decodeFile(image);
                            SharePhoto photo = new SharePhoto.Builder()
                                    .setBitmap(bitmap)
                                    .build();
                            builder.addPhoto(photo);
                        }
                    }
                    SharePhotoContent photoContent = builder.build();
                    ShareDialog.show(getActivity(), photoContent);
                }
            }
        } catch (JSONException e) {
        }
    }

    public void test() {
        Logger.debug("FaceBook: test()");
    }

    public void openFBUrl(final String url, final String fansId) {
        Logger.debug("openFBUrl: url=" + url);
        Logger.debug("openFBUrl: fansId=" + fansId);

        final Uri uri = Uri.parse(url);
        if (url.contains("facebook")) {
            try {
                // getApplicationInfo throws NameNotFoundException when the package is absent, and
                // that exception is what selects the plain-URL branch below.
                ApplicationInfo info = getActivity().getPackageManager().getApplicationInfo("com.facebook.katana", 0);
                if (info.enabled) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Uri facebookUri = Uri.parse("fb://page/" + fansId);
                            Logger.debug("openFBUrl: fb uri=" + uri);
                            Intent intent = new Intent(Intent.ACTION_VIEW, facebookUri);
                            getActivity().startActivity(intent);
                        }
                    });
                }

            } catch (PackageManager.NameNotFoundException e) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug("openFBUrl: browse uri=" + uri);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        getActivity().startActivity(intent);
                    }
                });
            }
        }
    }

    //提交到fb后台用的
    private static AppEventsLogger eventsLogger;

    public void initLogger() {
        eventsLogger = AppEventsLogger.newLogger(getActivity());
    }

    //通用学习成功
    public void logCompleteTutorialEvent(boolean success) {
        Bundle params = new Bundle();
        // The boolean is sent as the integer 1 or 0 under fb_success.
        params.putInt("fb_success", success ? 1 : 0);
        Logger.debug("facebook logCompleteTutorialEvent " + success);
        eventsLogger.logEvent("fb_mobile_tutorial_completion", params);
    }

    //注册成功
    public void logCompleteRegistrationEvent(String regType) {
        Bundle params = new Bundle();
        params.putString("fb_registration_method", regType);
        Logger.debug("facebook logCompleteRegistrationEvent " + regType);
        eventsLogger.logEvent("fb_mobile_complete_registration", params);
    }

    //购买成功
    public void logCompletePurchaseEvent(String jsonstr) {
        try {
            Logger.debug("facebook logCompletePurchaseEvent " + jsonstr);
            JSONObject json = new JSONObject(jsonstr);
            int price = json.getInt("price");
            String currency = json.getString("currency");
            Bundle params = new Bundle();
            params.putInt("fb_content_id", json.getInt("contentId"));
            params.putString("fb_content_type", "product");
            if (json.getString("content") != null) {
                params.putString("fb_content", json.getString("content"));
            }
            params.putString("fb_currency", currency);
            params.putInt("ValueToSum", json.getInt("sum"));
            eventsLogger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance(currency), params);
        } catch (JSONException e) {

        }
    }

    //其他自定义事件
    public void logCompleteCustomizeEvent(String event, String jsonstr) {
        Logger.debug("facebook logCompleteCustomizeEvent " + event + " " + jsonstr);
        // The event name and the converted parameters are passed to the logger without any checks.
        eventsLogger.logEvent(event, Utils.jsonToBundle(jsonstr));
    }

    @Override
    public String handle(String method, String data, UnityCallback callback) {
        // The callback is stored before dispatch so that synchronous results, such as logout's,
        // can find it. A null callback keeps any earlier one registered under the same method
        // name.
        if (callback != null) {
            callbacks.put(method, callback);
        }

        // Unrecognized method names are not handled here and only reach super.handle. The returned
        // string always comes from super.handle.
        if (method.equals("login")) {
            login(data);
        } else if (method.equals("logout")) {
            logout();
        } else if (method.equals("requestUserInfo")) {
            requestUserInfo();
        } else if (method.equals("openFBUrl")) {
            try {
                JSONObject json = new JSONObject(data);
                // A missing url or fansId throws, and the callback just registered is then
                // dropped, so Unity hears nothing back.
                openFBUrl(json.getString("url"), json.getString("fansId"));
            } catch (JSONException e) {
                e.printStackTrace();
                callbacks.remove(method);
            }
        } else if (method.equals("share")) {
            share(data);
        }
        return super.handle(method, data, callback);
    }

    /**
     * Returns the application id and client token from the SDK's configuration.
     */
    public String getClientId() {
        return FacebookSdk.getApplicationId();
    }

    public String getClientInfo() {
        return FacebookSdk.getClientToken();
    }
}
