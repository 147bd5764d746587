/*
 * Contract for a plugin driven by app and activity lifecycle events, named by pluginName and
 * called through handle with a function name, a string argument and an optional Unity callback.
 */
package com.garnoro.unity.plugin.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface IPlugin {
    void onAppAttach(Context base);
    void onAppCreate(Context context);
    void onCreate(Activity activity);
    void onResume();
    void onPause();
    void onStart();
    void onStop();
    void onIntent(Intent intent);
    void onDestroy();
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    void onActivityResult(int requestCode, int resultCode, Intent data);

    Activity getActivity();

    String pluginName();

    String handle(String funName, String arg, UnityCallback callback);
}
