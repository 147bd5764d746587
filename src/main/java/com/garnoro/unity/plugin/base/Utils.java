/*
 * Static helpers that turn JSON object strings into a Bundle or a Map, load an app's icon, and
 * read application meta-data from the manifest; each handles a caught exception by printing its
 * stack trace and returning null.
 */
package com.garnoro.unity.plugin.base;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Copies top-level values by runtime type: {"a":1,"b":"x","c":{}} gives int a=1 and string
     * b="x", while nested objects, arrays and JSON null match no branch and are dropped. Null,
     * empty or malformed input returns null.
     */
    public static Bundle jsonToBundle(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                Bundle bundle = new Bundle();
                JSONObject obj = new JSONObject(json);
                for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
                    String key = it.next();
                    Object value = obj.opt(key);

                    if (value instanceof Boolean) {
                        bundle.putBoolean(key, ((Boolean) value).booleanValue());

                    } else if (value instanceof Integer) {
                        // org.json yields Integer for whole numbers that fit in an int and Long
                        // for larger ones such as 10000000000, so each takes its own branch.
                        bundle.putInt(key, ((Integer) value).intValue());

                    } else if (value instanceof Long) {
                        bundle.putLong(key, ((Long) value).longValue());

                    } else if (value instanceof Double) {
                        bundle.putDouble(key, ((Double) value).doubleValue());

                    } else if (value instanceof String) {
                        bundle.putString(key, String.valueOf(value));

                    } else if (value instanceof Boolean[]) {
                        bundle.putBooleanArray(key, (boolean[]) value);

                    } else if (value instanceof Integer[]) {
                        bundle.putIntArray(key, (int[]) value);

                    } else if (value instanceof Long[]) {
                        bundle.putLongArray(key, (long[]) value);

                    } else if (value instanceof Double[]) {
                        bundle.putDoubleArray(key, (double[]) value);

                    } else if (value instanceof String[]) {
                        bundle.putStringArray(key, (String[]) value);
                    }

                }
                return bundle;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The text must start with "{" exactly, so leading whitespace or an array gives null; values
     * are the raw parsed objects, so nested ones stay JSONObject or JSONArray.
     */
    public static Map<String, Object> jsonToMap(String json) {
        Map<String, Object> map = null;
        if (json != null && json.startsWith("{")) {
            try {
                JSONObject object = new JSONObject(json);
                Iterator<String> it = object.keys();
                // Created only after parsing succeeds, so a parse error returns null rather than
                // an empty map.
                map = new HashMap<String, Object>();
                while (it.hasNext()) {
                    String key = it.next();
                    map.put(key, object.opt(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Returns null for a null package name or on any failure, such as a package that is not
     * installed.
     */
    public static Drawable getAppIcon(Context context, String pkgName){
        if (pkgName != null) {
            try {
                PackageManager pm = context.getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(pkgName, 0);
                return ai.loadIcon(pm);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Null when the key is absent, when there is no meta-data, or when the value is not stored as
     * a string, since Bundle.getString returns null on a type mismatch.
     */
    public static String getMetaValue(Context context, String key) {
        String value = null;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            value = ai.metaData == null ? null : ai.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return value;
    }
    /**
     * An absent key or missing meta-data bundle gives 0, while a package lookup failure gives
     * null.
     */
    public static Integer getMetaIntValue(Context context, String key) {
        Integer value = null;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            value = ai.metaData == null ? 0 : ai.metaData.getInt(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return value;
    }
}
