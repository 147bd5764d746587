// Stand-in for Firebase (push, analytics, crash, performance and link services, not rebuilt): only
// the members the plug-ins call.
// Logs (tag "FirebaseAnalytics") what it would send; sends nothing while collection is disabled.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeMap;

public class FirebaseAnalytics {

    public static final String TAG = "FirebaseAnalytics";
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();
    private boolean enabled = true;

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    private void send(String what) {
        if (enabled) {
            Log.i(TAG, what);
        }
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        // This flag is held in memory only, whereas Firebase keeps this setting across app
        // launches.
        this.enabled = enabled;
    }

    public void setUserId(String id) {
        send("user id " + id);
    }

    public void setUserProperty(String name, String value) {
        send("user property " + name + "=" + value);
    }

    public void logEvent(String name, Bundle params) {
        TreeMap<String, Object> sorted = new TreeMap<>();
        // A null Bundle throws here, whereas Firebase accepts null parameters.
        for (String key : params.keySet()) {
            sorted.put(key, params.get(key));
        }
        send("event " + name + " " + sorted);
    }
}
