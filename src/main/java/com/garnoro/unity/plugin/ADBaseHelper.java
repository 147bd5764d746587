/*
 * Keeps the listener JSON that Unity sends for an ad unit and answers callback-name lookups by
 * event key. setAdListener replaces the whole map, and every lookup reads the map set last, so a
 * failed or empty set makes every lookup report no callback.
 */
package com.garnoro.unity.plugin;

import com.garnoro.unity.plugin.base.PluginBase;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the ad-unit helpers. Holds the listener JSON that Unity passes with *SetAdListener: an
 * object from an event key such as "RewardedVideoLoaded" to the Unity callback name.
 */
public abstract class ADBaseHelper extends PluginBase {

    private JSONObject listener = new JSONObject();

    @Override
    public String pluginName() {
        // The name comes from the runtime class, so each subclass reports its own simple class
        // name.
        return getClass().getSimpleName();
    }

    /**
     * Malformed or empty JSON leaves no callback names.
     */
    public void setAdListener(String listenerJson) {
        try {
            listener = new JSONObject(listenerJson);
        } catch (JSONException | NullPointerException e) {
            listener = new JSONObject();
        }
    }

    public boolean hasCallbackName(String eventKey) {
        // optString gives an empty string for a missing key, so a key mapped to an empty name also
        // counts as absent.
        return !listener.optString(eventKey).isEmpty();
    }

    public String getCallbackName(String eventKey) {
        return listener.optString(eventKey);
    }

    public void fillMapFromJsonObject(Map<String, Object> map, JSONObject jsonObject) {
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Values go in as JSONObject holds them, so nested objects stay JSONObject and keys
            // already in the map are overwritten.
            map.put(key, jsonObject.opt(key));
        }
    }
}
