/*
 * Hooks the application's start into the plugin registry.
 */
package com.unity3d.player;

import android.app.Application;
import android.content.Context;

import com.garnoro.unity.plugin.Plugins;

/**
 * Loads the plugins as soon as the app has a context, then forwards the app lifecycle to them.
 */
public class PlayerApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Loading comes before onAppAttach so the attach reaches every plugin. attachBaseContext
        // runs before onCreate, so all plugins are loaded by the time onAppCreate runs.
        Plugins.get().loadPlugins(base);
        Plugins.get().onAppAttach(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Plugins.get().onAppCreate(this);
    }
}
