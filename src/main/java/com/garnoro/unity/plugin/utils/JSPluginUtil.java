/*
 * Gives plugin code a way onto the main thread. A call from a worker thread only posts the task
 * and returns before it runs, while a call on the main thread finishes the task first.
 */
package com.garnoro.unity.plugin.utils;

import android.os.Handler;
import android.os.Looper;

public class JSPluginUtil {

    /**
     * Runs at once when called on the main thread, else posts to it.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
