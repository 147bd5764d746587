// Stand-in for Firebase (push, analytics, crash, performance and link services, not rebuilt): only
// the members the plug-ins call.
// Logs (tag "FirebaseCrashlytics") what it would send; sends nothing while collection is disabled.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {

    public static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();
    private boolean enabled = true;

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    private void send(String what) {
        if (enabled) {
            Log.i(TAG, what);
        }
    }

    public void setCrashlyticsCollectionEnabled(Boolean enabled) {
        // Null turns collection on here, whereas Crashlytics drops the override and uses the
        // manifest setting; the flag is also not kept across launches, as Crashlytics keeps it.
        this.enabled = enabled == null || enabled;
    }

    public void setUserId(String id) {
        send("user id " + id);
    }

    public void setCustomKey(String key, String value) {
        send("custom key " + key + "=" + value);
    }

    public void recordException(Throwable throwable) {
        send("exception " + throwable);
    }
}
