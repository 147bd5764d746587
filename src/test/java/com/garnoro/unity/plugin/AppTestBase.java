/*
 * Gives each test a launched app and helpers to drive it. launch builds PlayerActivity from the
 * package's launch intent. call sends a JSON request through NativeBridge and then runs the main
 * looper. logged and unityMessages read what ShadowLog captured. Subclasses override beforeLaunch
 * and launchIntent to prepare state or to open the activity differently.
 */
package com.garnoro.unity.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.PlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android does (PlayerApplication from the manifest, then the launcher
 * PlayerActivity) and talks to it as Unity does, through NativeBridge.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected ActivityController<PlayerActivity> controller;
    protected PlayerActivity activity;

    @Before
    public void launch() {
        // Robolectric keeps this across tests: every test starts without the install permission.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        // Runs before the activity is built, so the activity starts up seeing the prepared state.
        beforeLaunch();
        // setup runs create, start, postCreate, resume and visible, so the activity is resumed
        // when the test body begins.
        controller = Robolectric.buildActivity(PlayerActivity.class, launchIntent()).setup();
        activity = controller.get();
    }

    /** Puts process-wide state of an outside service back as a new app process finds it. */
    protected void beforeLaunch() {
    }

    protected Intent launchIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** Calls NativeBridge as Unity does; a non-null eventName asks for a callback. */
    protected static String call(String className, String method, Object args, String eventName) {
        try {
            JSONObject json = new JSONObject().put("className", className).put("methodName", method);
            if (args != null) {
                // args is always sent as text; a JSONObject passed here is embedded as its JSON
                // string.
                json.put("args", args.toString());
            }
            if (eventName != null) {
                // Callbacks always target Game with method OnNative, so replies show up in
                // unityMessages as "Game.OnNative: ...".
                json.put("eventName", eventName).put("callbackTarget", "Game").put("callbackName", "OnNative");
            }
            String answer = NativeBridge.CallNativeFunc(json.toString());
            // Idling runs whatever the call posted to the main looper before the answer is
            // returned.
            idle();
            return answer;
        } catch (JSONException e) {
            // A JSONException while building the request fails the test as an AssertionError.
            throw new AssertionError(e);
        }
    }

    protected static String call(String className, String method, Object args) {
        return call(className, method, args, null);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The lines logged under a tag, in order. */
    protected static List<String> logged(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** The messages UnitySendMessage delivered to the game, as "target.method: message". */
    protected static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (String line : logged("Unity")) {
            // Assumes every line under the Unity tag starts with "UnitySendMessage "; a shorter
            // line makes substring throw.
            messages.add(line.substring("UnitySendMessage ".length()));
        }
        return messages;
    }

    /** Runs the main looper until a Unity message contains the text, or fails after a few seconds. */
    protected static String awaitMessage(String text) throws InterruptedException {
        // 500 rounds of idling plus a 10 ms sleep give worker threads about five seconds to post
        // their messages.
        for (int i = 0; i < 500; i++) {
            idle();
            for (String message : unityMessages()) {
                if (message.contains(text)) {
                    return message;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no Unity message with " + text + " in " + unityMessages());
    }
}
