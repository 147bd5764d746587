/*
 * IPlugin base whose lifecycle hooks do nothing, so subclasses override only what they need;
 * onCreate stores the activity that getActivity returns, which is null until then.
 */
package com.garnoro.unity.plugin.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public abstract class PluginBase implements IPlugin {

    /**
     * Set only by onCreate; a subclass overriding onCreate must call super to keep it.
     */
    private Activity activity;

    @Override
    public void onAppAttach(Context base) {
    }

    @Override
    public void onAppCreate(Context context) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onCreate(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onIntent(Intent intent) {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    /**
     * Default for unhandled names, and the return value of subclass branches that fall through
     * here.
     */
    @Override
    public String handle(String funName, String arg, UnityCallback callback) {
        return null;
    }

}
