/*
 * Bridges Google Sign-In and the advertising ID to Unity by method name: handle() stores the
 * caller's UnityCallback under the method name, then dispatches to the matching operation. Sign-in
 * either answers at once from a cached, unexpired account or launches the sign-in activity, whose
 * result returns through onActivityResult and handleSignInResult. The advertising ID is read on a
 * worker thread and posted to a main-looper Handler, which invokes the stored "advertisingId"
 * callback. Each result callback is removed after use, so a new request must supply a new
 * callback. initSDK must run before signIn, which uses the client it builds.
 */
package com.garnoro.unity.plugin.googlesignin;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.garnoro.unity.plugin.base.Logger;
import com.garnoro.unity.plugin.base.PluginBase;
import com.garnoro.unity.plugin.base.UnityCallback;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInPlugin extends PluginBase {

    @Override
    public String pluginName() {
        return GoogleSignInPlugin.class.getSimpleName();
    }

    /**
     * Request code for the sign-in activity, matched in onActivityResult so results for other
     * request codes are ignored here.
     */
    public static final int RC_SIGN_IN = 158952;
    /**
     * Keyed by the Unity method name; a later request for the same method replaces the pending
     * callback.
     */
    private HashMap<String, UnityCallback> callbacks = new HashMap<>();
    private static final int WHAT_GAID = 8627;
    private Handler _handler;

    @Override
    public void onCreate(Activity activity) {
        super.onCreate(activity);
        // Bound to the main looper so the advertising-ID callback runs on the main thread, even
        // though the ID is fetched on a background thread.
        _handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == WHAT_GAID) {
                    Logger.debug("GAID:%s", msg.obj);
                    // The callback is removed only after it is invoked; a message that arrives
                    // with no stored callback is consumed and dropped.
                    UnityCallback callback = callbacks.get("advertisingId");
                    if (callback != null) {
                        callback.invoke((String) msg.obj);
                        callbacks.remove("advertisingId");
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private GoogleSignInClient client;

    /**
     * Builds the client used by signIn and signOut; the ID token is requested for the given web
     * client ID.
     */
    public void initSDK(String webClient) {
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.
                Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(webClient)
                .requestEmail()
                .build();
        client = GoogleSignIn.getClient(getActivity(), gso);
    }

    public String lastAccount() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(getActivity());
        String accountJson = null;
        // An expired cached account counts as absent, so signIn falls through to the interactive
        // flow and Unity's lastAccount gets null.
        if (account != null && !account.isExpired())
            accountJson = accountToJson(account);
        return accountJson;
    }

    /**
     * Android's JSONObject.put drops a key whose value is null, so missing email, token or name
     * simply leave that key out; "photo" is added only when a URL exists, and a JSON failure
     * yields "{}".
     */
    private String accountToJson(GoogleSignInAccount account) {
        JSONObject o = new JSONObject();
        try {
            o.put("email", account.getEmail());
            o.put("id", account.getId());
            o.put("token", account.getIdToken());
            if (account.getPhotoUrl() != null)
                o.put("photo", account.getPhotoUrl().toString());
            o.put("displayName", account.getDisplayName());
        } catch (JSONException e) {
            e.printStackTrace();
            return "{}";
        }
        return o.toString();
    }

    public void signIn() {
        String account = lastAccount();
        if (account == null) {
            // The result arrives asynchronously in onActivityResult, not as a return value here.
            Intent signInIntent = client.getSignInIntent();
            getActivity().startActivityForResult(signInIntent, RC_SIGN_IN);
        } else {
            tryCallbackSignIn(account);
        }
    }

    public void signOut() {
        if (client != null)
            client.signOut();
    }

    public void getAdvertisingID() {
        // A worker thread keeps the blocking ID lookup off the caller's thread; the result always
        // reaches Unity through _handler.
        new Thread(() -> {
            AdvertisingIdClient adClient = new AdvertisingIdClient(getActivity());
            try {
                AdvertisingIdClient.Info adInfo = adClient.getInfo();
                _handler.sendMessage(_handler.obtainMessage(WHAT_GAID, adInfo.getId()));
            } catch (Exception e) {
                e.printStackTrace();
                // On any failure of the first lookup, a second lookup path is tried on the same
                // worker thread.
                _getAdvertiseIdConn();
            }
        }).start();
    }

    private void _getAdvertiseIdConn() {
        try {
            AdvertiseClient.AdInfo adInfo = AdvertiseClient.getAdvertisingIdInfo(getActivity());
            _handler.sendMessage(_handler.obtainMessage(WHAT_GAID, adInfo.getId()));
        } catch (Exception e) {
            e.printStackTrace();
            // When both lookups fail, an empty string is still posted so the pending callback is
            // answered.
            _handler.sendMessage(_handler.obtainMessage(WHAT_GAID, ""));
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> task) {
        try {
            // A failed sign-in throws ApiException, whose status code is forwarded as JSON, e.g.
            // status 12501 becomes {"errCode":12501}.
            GoogleSignInAccount account = task.getResult(ApiException.class);
            tryCallbackSignIn(accountToJson(account));
        } catch (ApiException e) {
            e.printStackTrace();
            tryCallbackSignIn(String.format("{\"errCode\":%d}", e.getStatusCode()));
        }
    }

    private void tryCallbackSignIn(String msg) {
        UnityCallback callback = callbacks.get("signIn");
        if (callback != null) {
            callback.invoke(msg);
        }
        // Removal happens whether or not a callback existed, so each sign-in result is delivered
        // at most once.
        callbacks.remove("signIn");
    }

    @Override
    public String handle(String method, String param, UnityCallback callback) {
        if (null != callback) {
            callbacks.put(method, callback);
        }
        if ("signIn".equals(method)) {
            signIn();
        } else if ("lastAccount".equals(method)) {
            // lastAccount answers synchronously with the JSON or null; the other methods answer
            // through callbacks and return the base class result.
            return lastAccount();
        } else if ("advertisingId".equals(method)) {
            getAdvertisingID();
        } else if ("initSDK".equals(method)) {
            initSDK(param);
        } else if ("signOut".equals(method)) {
            signOut();
        }
        return super.handle(method, param, callback);
    }
}
