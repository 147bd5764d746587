/*
 * Holds the fields of a dynamic-link share config. parseJsonCfg fills them from a JSON string and
 * logs both the raw input and any error.
 */
package com.garnoro.unity.plugin.firebase;

import android.util.Log;

import org.json.JSONObject;

// Firebase 动态链接配置
class DynamicLinkConfig {
	/**
	 * Every field starts as an empty string, so a partial parse leaves no nulls for callers to
	 * meet.
	 */
	String uriPrefix = "";
	String deepLink = "";
	String fallbackLink = "";
	String shareTitle = "";
	String socialTitle = "";
	String socialDesc = "";
	String iosBundleID = "";
	String appStoreID = "";

	/**
	 * Parses the share config JSON and never returns null. Every key is required: on a missing key
	 * or parse error, fields read before it keep their values and the rest stay empty strings.
	 */
	public static DynamicLinkConfig parseJsonCfg(String jsonStr) {
		// The whole input is logged, including every link and title in it.
		Log.i("DynamicLinkConfig", "动态连接配置解析 " + jsonStr);
		DynamicLinkConfig cfg = new DynamicLinkConfig();
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			cfg.uriPrefix = jsonObject.getString("uriPrefix");
			cfg.deepLink = jsonObject.getString("deepLink");
			cfg.fallbackLink = jsonObject.getString("fallbackLink");
			cfg.shareTitle = jsonObject.getString("shareTitle");
			cfg.socialTitle = jsonObject.getString("socialTitle");
			cfg.socialDesc = jsonObject.getString("socialDesc");
			cfg.iosBundleID = jsonObject.getString("iosBundleID");
			cfg.appStoreID = jsonObject.getString("appStoreID");
		} catch (Exception e) {
			Log.e("DynamicLinkConfig", "动态连接配置解析出错 " + e);
		}
		return cfg;
	}
}
