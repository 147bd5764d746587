/*
 * Checks the plugin registry, the activity's forwarding of lifecycle callbacks and NativeBridge's
 * JSON routing. RecordingPlugin is put into the Plugins singleton by reflection and logs every
 * callback, so one test can check the full order across an activity restart. A bridge request
 * names a class, a method, an argument and, optionally, an event name. A registered plugin handles
 * it by name; otherwise a public static method on the named class is tried, and an unknown target
 * answers null.
 */
package com.garnoro.unity.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;

import com.garnoro.unity.plugin.base.IPlugin;
import com.garnoro.unity.plugin.base.PluginBase;
import com.garnoro.unity.plugin.base.UnityCallback;
import com.unity3d.player.PlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartAndBridgeTest extends AppTestBase {

    /** Records each lifecycle call it is handed, to see what Plugins forwards. */
    public static class RecordingPlugin extends PluginBase {
        /**
         * Kept in call order, so the assertion compares the exact sequence.
         */
        final List<String> events = new ArrayList<>();

        @Override public String pluginName() { return "Recording"; }
        @Override public void onCreate(Activity activity) { super.onCreate(activity); events.add("create"); }
        @Override public void onIntent(Intent intent) { events.add("intent:" + intent.getAction()); }
        @Override public void onStart() { events.add("start"); }
        @Override public void onResume() { events.add("resume"); }
        @Override public void onPause() { events.add("pause"); }
        @Override public void onStop() { events.add("stop"); }
        @Override public void onDestroy() { events.add("destroy"); }
        @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { events.add("result:" + requestCode); }
        @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { events.add("permissions:" + requestCode); }
        /**
         * Calls the callback with the argument itself, which is why the bridge test sees ev._.x,
         * and answers funName:arg.
         */
        @Override public String handle(String funName, String arg, UnityCallback callback) {
            if (callback != null) callback.invoke(arg);
            return funName + ":" + arg;
        }

        public static String echo(String arg) { return "static:" + arg; }
    }

    /** A plugin that implements IPlugin without extending PluginBase. */
    public static class BarePlugin implements IPlugin {
        @Override public void onAppAttach(Context base) { }
        @Override public void onAppCreate(Context context) { }
        @Override public void onCreate(Activity activity) { }
        @Override public void onResume() { }
        @Override public void onPause() { }
        @Override public void onStart() { }
        @Override public void onStop() { }
        @Override public void onIntent(Intent intent) { }
        @Override public void onDestroy() { }
        @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { }
        @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { }
        @Override public Activity getActivity() { return null; }
        @Override public String pluginName() { return "Bare"; }
        @Override public String handle(String funName, String arg, UnityCallback callback) { return "bare:" + arg; }
    }

    /**
     * Puts a RecordingPlugin straight into the private plugins map of Plugins.get(), keyed by its
     * name. The cast assumes a HashMap, and renaming the field makes getDeclaredField throw
     * NoSuchFieldException.
     */
    @SuppressWarnings("unchecked")
    private RecordingPlugin register() throws Exception {
        Field field = Plugins.class.getDeclaredField("plugins");
        field.setAccessible(true);
        RecordingPlugin plugin = new RecordingPlugin();
        ((HashMap<String, Object>) field.get(Plugins.get())).put(plugin.pluginName(), plugin);
        return plugin;
    }

    @Test
    public void appStartLoadsBuiltInsAndActivityForwardsEveryCallback() throws Exception {
        for (String name : new String[]{"BasicPlugin", "DownloadPlugin", "EnvPlugin"}) {
            assertSame(activity, Plugins.get().tryGet(name).getActivity());
        }
        RecordingPlugin plugin = register();
        // The plugin was registered after the first activity came up, so its first events are that
        // activity's pause, stop and destroy. The second activity then adds create, the MAIN
        // launch intent, start and resume.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(PlayerActivity.class, launchIntent()).setup();
        controller.newIntent(new Intent("again"));
        // Request codes 5 and 7 come back in the recorded result and permissions entries.
        controller.get().startActivityForResult(new Intent("pick"), 5);
        shadowOf(controller.get()).receiveResult(new Intent("pick"), Activity.RESULT_OK, new Intent());
        controller.get().onRequestPermissionsResult(7, new String[0], new int[0]);
        assertEquals("[pause, stop, destroy, create, intent:android.intent.action.MAIN, start, resume, "
                + "intent:again, result:5, permissions:7]", plugin.events.toString());
    }

    @Test
    public void assetListsAnyIPlugin() throws Exception {
        File apk = new File(activity.getCacheDir(), "plugins.zip");
        // Writes a zip whose assets/plugins entry is a JSON array naming BarePlugin, enough for
        // AssetManager to serve it as the asset plugins.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/plugins"));
            zip.write(("[\"" + BarePlugin.class.getName() + "\"]").getBytes(StandardCharsets.UTF_8));
        }
        // The no-argument constructor and addAssetPath are reached by reflection because they are
        // hidden from the SDK.
        AssetManager assets = AssetManager.class.getConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        // Only getAssets is replaced, so loadPlugins reads the zip while every other call goes to
        // the activity.
        Plugins.get().loadPlugins(new ContextWrapper(activity) {
            @Override public AssetManager getAssets() { return assets; }
        });
        assertEquals("bare:x", call("Bare", "hello", "x"));
    }

    @Test
    public void bridgeRoutesAnswersAndCallsBack() throws Exception {
        register();
        // An empty request answers an empty string, and text that is not JSON answers null.
        assertEquals("", NativeBridge.CallNativeFunc(""));
        assertNull(NativeBridge.CallNativeFunc("{not json"));
        assertNull(call("BasicPlugin", "noSuchMethod", "x"));
        assertEquals("hello:x", call("Recording", "hello", "x", "ev"));
        assertEquals("[Game.OnNative: ev._.x]", unityMessages().toString());

        // A raw request with eventName gets its callback under NativeCallbackReceiver.onCallback,
        // not under Game.OnNative as with the call helper above. The check waits until the main
        // looper has gone idle.
        NativeBridge.CallNativeFunc("{\"className\":\"Recording\",\"methodName\":\"m\",\"args\":\"y\",\"eventName\":\"e2\"}");
        idle();
        assertEquals("NativeCallbackReceiver.onCallback: e2._.y", unityMessages().get(1));
    }

    @Test
    public void unknownClassFallsBackToStaticMethod() {
        // No plugin is registered under the full class name, so echo is found as a static method;
        // the callback carries an empty payload, as ev._.
        String cls = RecordingPlugin.class.getName();
        assertEquals("static:z", call(cls, "echo", "z", "ev"));
        assertEquals("[Game.OnNative: ev._.]", unityMessages().toString());
        assertNull(call(cls, "missing", "z"));

        String fb = "com.garnoro.unity.plugin.fb.FaceBookPlugin";
        // setAuthType followed by getAuthType gives the value back, yet getAuthType with an
        // argument answers null.
        call(fb, "setAuthType", "reauthorize");
        assertEquals("reauthorize", call(fb, "getAuthType", null));
        assertNull(call(fb, "getAuthType", "x"));
        assertNull(call("com.garnoro.unity.plugin.ISBannerPlugin", "init", null));
    }

    @Test
    public void envPluginAnswersTheShippedConfig() {
        assertEquals("{\"env\":\"release\",\"log\":false}", call("EnvPlugin", "getEnv", null));
    }
}
