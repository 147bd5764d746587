// Stand-in for the Facebook SDK (a sign-in and sharing service, not rebuilt): only the members the
// plug-ins call.
// The login flow is a screen of the Facebook app, started for result with the login request code;
// its result comes back through CallbackManager.onActivityResult: RESULT_OK with the token, user
// id and profile (name, gender, picture URL) as extras becomes the current token and reaches
// onSuccess, an "error" extra reaches onError, anything else onCancel. Audience, login behaviour
// and auth type are kept here.
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.LoginStatusCallback;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {

    public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_EXPIRES_IN = "expires_in";
    public static final String EXTRA_ERROR = "error";
    private static final long DEFAULT_EXPIRES_IN = 60L * 24 * 3600;

    private static final LoginManager instance = new LoginManager();

    private DefaultAudience defaultAudience = DefaultAudience.FRIENDS;
    private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;
    private String authType = "rerequest";

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * A CallbackManager not made by Factory fails the cast with ClassCastException, where the SDK
     * throws FacebookException.
     */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) callbackManager).register(FacebookSdk.LOGIN_REQUEST_CODE, (resultCode, data) -> {
            if (data != null && data.hasExtra(EXTRA_ERROR)) {
                callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
            } else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(EXTRA_TOKEN)) {
                AccessToken token = tokenFrom(data);
                AccessToken.setCurrentAccessToken(token);
                // This LoginResult carries no granted or declined permissions, unlike the SDK's.
                callback.onSuccess(new LoginResult(token));
            } else {
                callback.onCancel();
            }
        });
    }

    private static AccessToken tokenFrom(Intent data) {
        JSONObject profile = new JSONObject();
        try {
            for (String field : new String[]{"name", "gender", "picture"}) {
                profile.putOpt(field, data.getStringExtra(field));
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        long expiresIn = data.getLongExtra(EXTRA_EXPIRES_IN, DEFAULT_EXPIRES_IN);
        return new AccessToken(data.getStringExtra(EXTRA_TOKEN), FacebookSdk.getApplicationId(),
                data.getStringExtra(EXTRA_USER_ID), System.currentTimeMillis() + expiresIn * 1000, profile);
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        ((CallbackManager.Impl) callbackManager).unregister(FacebookSdk.LOGIN_REQUEST_CODE);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN)
                .putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions))
                .putExtra("auth_type", authType)
                .putExtra("login_behavior", loginBehavior.name())
                .putExtra("default_audience", defaultAudience.name());
        // With no screen for the action this throws ActivityNotFoundException, where the SDK falls
        // back to a browser login.
        activity.startActivityForResult(intent, FacebookSdk.LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        // Only clears the current token, where the SDK also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }

    public void retrieveLoginStatus(Context context, final LoginStatusCallback callback) {
        // Only reports the token already current, without asking the Facebook app as the SDK does.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (AccessToken.isCurrentAccessTokenActive()) {
                callback.onCompleted(AccessToken.getCurrentAccessToken());
            } else {
                callback.onFailure();
            }
        });
    }

    public DefaultAudience getDefaultAudience() {
        return defaultAudience;
    }

    public LoginManager setDefaultAudience(DefaultAudience defaultAudience) {
        this.defaultAudience = defaultAudience;
        return this;
    }

    public LoginBehavior getLoginBehavior() {
        return loginBehavior;
    }

    public LoginManager setLoginBehavior(LoginBehavior loginBehavior) {
        this.loginBehavior = loginBehavior;
        return this;
    }

    public String getAuthType() {
        return authType;
    }

    public LoginManager setAuthType(String authType) {
        this.authType = authType;
        return this;
    }
}
