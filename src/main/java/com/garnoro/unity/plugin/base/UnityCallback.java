/*
 * Sends a result to a Unity object with UnitySendMessage on the UI thread, prefixed by the event
 * name: event "login" and result "ok" send "login._.ok", and a null event name sends "._.ok".
 */
package com.garnoro.unity.plugin.base;

import com.unity3d.player.UnityPlayer;

public class UnityCallback implements ICallback {

    private String target;
    private String funName;
    private String eventName;

    public UnityCallback(String target, String funName, String eventName) {
        this.target = target;
        this.funName = funName;
        this.eventName = eventName == null ? "" : eventName;
    }

    @Override
    public void invoke(final String result) {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String _result = eventName + "._." + result;
                UnityPlayer.UnitySendMessage(target, funName, _result);
            }
        });
    }
}
