/*
 * Forwards each lifecycle callback, new intent, activity result and permission result of the Unity
 * player activity to the shared object returned by Plugins.get(). Each override calls the
 * superclass first, so the plugin layer sees every event only after the Unity player has handled
 * it.
 */
package com.unity3d.player;

import android.content.Intent;
import android.os.Bundle;

import com.garnoro.unity.plugin.Plugins;

public class PlayerActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The plugin layer receives the activity here before the launching intent is handed to
        // onIntent on the next line.
        Plugins.get().onCreate(this);
        Plugins.get().onIntent(getIntent());
    }

    @Override
    protected void onStart() {
        super.onStart();
        Plugins.get().onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Plugins.get().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Plugins.get().onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Plugins.get().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Plugins.get().onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this new intent instead of the one that
        // first launched the activity.
        setIntent(intent);
        Plugins.get().onIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Plugins.get().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Plugins.get().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
