/*
 * Debug logging behind a static on/off flag, on by default; when off, debug returns before any
 * formatting.
 */
package com.garnoro.unity.plugin.base;

import android.util.Log;

public class Logger {

    private static boolean sEnable = true;

    public static void enable(boolean enable) {
        sEnable = enable;
    }

    public static void debug(String format, Object... args) {
        if (!sEnable) {
            return;
        }
        Log.d("[HuskyUnityPlugin]", String.format(format, args));
    }
}
