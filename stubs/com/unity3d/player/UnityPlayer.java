// Stand-in for Unity's UnityPlayer (the engine is the host and is not rebuilt): the current
// activity, and UnitySendMessage, whose log line is the delivery to the game.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    /**
     * Only logs; Unity calls the named method on the GameObject named target.
     */
    public static void UnitySendMessage(String target, String method, String message) {
        Log.i("Unity", "UnitySendMessage " + target + "." + method + ": " + message);
    }
}
