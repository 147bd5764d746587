/*
 * Fetches Play Store install-referrer details and returns them to Unity as JSON through a callback
 * stored under the method name. The first getReferrer request connects on a single-thread
 * executor; the connection listener caches the details, or builds an error code, and posts the
 * JSON to a main-looper Handler that invokes the stored callback once. Later requests are answered
 * straight from the cached details without reconnecting. Result JSON always carries "code": 0 with
 * the details on success, 1 when the service is unavailable, 2 when the feature is not supported,
 * and 3 after a disconnect or failed read.
 */
package com.garnoro.unity.plugin.install_referrer;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.garnoro.unity.plugin.base.Logger;
import com.garnoro.unity.plugin.base.PluginBase;
import com.garnoro.unity.plugin.base.UnityCallback;

import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class InstallReferrerPlugin extends PluginBase {

    /**
     * Keyed by Unity method name; notifyReferrer removes the "getReferrer" entry after invoking
     * it.
     */
    private HashMap<String, UnityCallback> callbacks = new HashMap<>();
    /**
     * A single thread keeps connection attempts sequential and off the caller's thread.
     */
    private final Executor backgroundExecutor = Executors.newSingleThreadExecutor();
    private final int WHAT_REFERRER = 98123;
    private ReferrerDetails _referrerDetails;

    public InstallReferrerPlugin() {
        // Routes referrer messages to notifyReferrer on the main thread; any other message is left
        // unhandled by returning false.
        handler = new Handler(Looper.getMainLooper(), msg -> {
            if (WHAT_REFERRER == msg.what) {
                notifyReferrer((String) msg.obj);
                return true;
            }
            return false;
        });
    }

    @Override
    public String pluginName() {
        return InstallReferrerPlugin.class.getSimpleName();
    }

    private final Handler handler;

    private void _getReferrer() {
        InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(getActivity()).build();
        // A new client is built per attempt, so each uncached request opens its own connection.
        backgroundExecutor.execute(() -> _referrerTask(referrerClient, handler));
    }

    private void _referrerTask(InstallReferrerClient referrerClient, Handler handler) {
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Only these three response codes post a message; any other code posts nothing and
                // the callback stays pending.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        // Connection established.
                        try {
                            _referrerDetails = referrerClient.getInstallReferrer();
                            referrerClient.endConnection();
                            // The details are cached before the connection is closed, so
                            // referrerToJson reads them and later calls skip reconnecting.
                            handler.sendMessage(handler.obtainMessage(WHAT_REFERRER, referrerToJson()));
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            // The connection broke: ended, and answered as a disconnect.
                            referrerClient.endConnection();
                            // Returning here skips the break, which is harmless since no code
                            // follows the switch.
                            handler.sendMessage(handler.obtainMessage(WHAT_REFERRER, "{\"code\": 3}"));
                            return;
                        }
                        // Referrer is ready for consumption.
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        // API not available on the current Play Store app.
                        handler.sendMessage(handler.obtainMessage(WHAT_REFERRER, "{\"code\": 2}"));
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        // Connection couldn't be established.
                        handler.sendMessage(handler.obtainMessage(WHAT_REFERRER, "{\"code\": 1}"));
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                // The Play Store service was disconnected.
                handler.sendMessage(handler.obtainMessage(WHAT_REFERRER, "{\"code\": 3}"));
            }
        });
    }

    public void getReferrer() {
        // With no cached details a connection is started; otherwise the cached JSON is sent on the
        // calling thread, not through the handler.
        if (_referrerDetails == null)
            _getReferrer();
        else
            notifyReferrer(referrerToJson());
    }

    private void notifyReferrer(String msg) {
        Logger.debug("Referrer:%s", msg);
        UnityCallback callback = callbacks.get("getReferrer");
        if (callback != null) {
            // Removed only when present, so a result with no waiting callback is logged and
            // dropped.
            callback.invoke(msg);
            callbacks.remove("getReferrer");
        }
    }

    /**
     * Without cached details this answers code 3, the same as a disconnect.
     */
    private String referrerToJson() {
        if (_referrerDetails != null) {
            JSONObject o = new JSONObject();
            try {
                o.put("code", 0);
                o.put("referrer", _referrerDetails.getInstallReferrer());
                o.put("install_time", _referrerDetails.getInstallBeginTimestampSeconds());
                o.put("install_server_time", _referrerDetails.getInstallBeginTimestampServerSeconds());
                o.put("click_time", _referrerDetails.getReferrerClickTimestampSeconds());
                o.put("click_server_time", _referrerDetails.getReferrerClickTimestampServerSeconds());
                o.put("play_instant", _referrerDetails.getGooglePlayInstantParam());
                o.put("install_version", _referrerDetails.getInstallVersion());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return o.toString();
        } else {
            return "{\"code\": 3}";
        }
    }

    @Override
    public String handle(String method, String param, UnityCallback callback) {
        if (null != callback) {
            // Stored before dispatch so the asynchronous result can find it; the result is
            // returned by the callback, not by this method.
            callbacks.put(method, callback);
        }
        if ("getReferrer".equals(method)) {
            getReferrer();
        }
        return super.handle(method, param, callback);
    }
}
