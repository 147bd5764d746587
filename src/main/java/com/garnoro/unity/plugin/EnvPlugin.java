/*
 * Loads a configuration string from the app asset "env" when the activity is created, and returns
 * it to Unity for the getEnv command. The asset's lines are joined with no separators, its first
 * character is dropped, and the rest is Base64-decoded into text.
 */
package com.garnoro.unity.plugin;

import android.app.Activity;
import android.util.Base64;

import com.garnoro.unity.plugin.base.PluginBase;
import com.garnoro.unity.plugin.base.UnityCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class EnvPlugin extends PluginBase {

    /**
     * Name of the asset read by `loadEnv`.
     */
    private static final String FileName = "env";
    private String _envConfig;

    @Override
    public String pluginName() {
        return EnvPlugin.class.getSimpleName();
    }

    /**
     * Loads the config only after `super.onCreate`, since reading assets needs the activity that
     * call stores.
     */
    @Override
    public void onCreate(Activity activity) {
        super.onCreate(activity);
        loadEnv();
    }

    /**
     * On an I/O failure or an empty asset, `_envConfig` stays null, and getEnv returns null.
     */
    private void loadEnv() {
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        try {
            inputStream = getActivity().getAssets().open(FileName);
            inputStreamReader = new InputStreamReader(inputStream);

            reader = new BufferedReader(inputStreamReader);

            StringBuilder builder = new StringBuilder();
            String line;
            // `readLine` strips line breaks, so Base64 text wrapped over several lines is joined
            // into one string before decoding.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            if(builder.length() > 0) {
                // the first character is skipped before decoding
                _envConfig = new String(Base64.decode(builder.substring(1), Base64.DEFAULT));
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the decoded text, or null if loading failed.
     */
    public String getEnv() {
        return _envConfig;
    }

    @Override
    public String handle(String command, String message, UnityCallback callback) {
        if("getEnv".equals(command)) {
            return getEnv();
        }
        return super.handle(command, message, callback);
    }
}
