// Stand-in for Firebase (push, analytics, crash, performance and link services, not rebuilt): only
// the members the plug-ins call.
// Logs (tag "FirebasePerformance") start, attributes and stop with the time taken.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Trace {

    public static final String TAG = "FirebasePerformance";

    private final String name;
    private final Map<String, String> attributes = new TreeMap<>();
    private long startedAt = -1;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startedAt = SystemClock.elapsedRealtime();
        Log.i(TAG, "trace " + name + " started");
    }

    public void putAttribute(String attribute, String value) {
        // This takes any number and length of attributes, whereas Firebase caps them at five per
        // trace, with names of at most 40 and values of at most 100 characters.
        attributes.put(attribute, value);
        Log.i(TAG, "trace " + name + " attribute " + attribute + "=" + value);
    }

    public void stop() {
        if (startedAt < 0) {
            return;
        }
        Log.i(TAG, "trace " + name + " stopped after " + (SystemClock.elapsedRealtime() - startedAt)
                + " ms " + attributes);
        startedAt = -1;
    }
}
