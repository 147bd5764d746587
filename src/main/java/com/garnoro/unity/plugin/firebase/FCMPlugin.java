/*
 * Exposes Firebase features to Unity through a PluginBase command handler: token lookup,
 * performance traces, analytics and dynamic-link sharing. onCreate initialises Firebase, checks
 * Google Play services, and creates the analytics and sharing helpers. Only after that does it
 * create the trace map, so every trace command and onDestroy depend on onCreate having run. The
 * IAnalytics and IShare methods forward to FireBaseAnalytics and FireBaseShared. handle matches
 * the command string and calls the matching method; it returns directly only for the two query
 * commands and passes every other command on to PluginBase.handle.
 */
package com.garnoro.unity.plugin.firebase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.garnoro.unity.plugin.base.IAnalytics;
import com.garnoro.unity.plugin.base.IShare;
import com.garnoro.unity.plugin.base.PluginBase;
import com.garnoro.unity.plugin.base.UnityCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

//FCM插件
public class FCMPlugin extends PluginBase implements IAnalytics, IShare {
	private final static String TAG = "[FCMPlugin]";

	private FireBaseAnalytics mAnalytics;
	/**
	 * Holds running traces keyed by name, one Trace per name; an entry lives from startTrace until
	 * stopTrace.
	 */
	private Map<String, Trace> mapTrace;
	private FireBaseShared mFirebaseShared;

	public FCMPlugin() {
	}

	@Override
	public void onDestroy() {
		// Stops every trace still running so none is left open when the plugin goes away, then
		// empties the map.
		for (String key : mapTrace.keySet()) {
			Trace trace = mapTrace.get(key);
			if (trace != null) {
				trace.stop();
			}
		}
		mapTrace.clear();
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public String pluginName() {
		return FCMPlugin.class.getSimpleName();
	}

	@Override
	public void onCreate(Activity activity) {
		super.onCreate(activity);
		Log.i(TAG, "FCMSdk: onCreate()");
		initSDK();
		// Created after initSDK; the trace methods and onDestroy need this map to exist.
		mapTrace = new HashMap<String, Trace>();

	}

	@Override
	public void onResume() {
		Log.i(TAG, "FCMSdk: onResume()");
		// Checks the activity's current intent for a dynamic link on each resume; the result still
		// arrives asynchronously.
		if (mFirebaseShared != null) {
			mFirebaseShared.onFirebaseDynamicLinkResult(getActivity());
		}
		// If Play services are missing or out of date, asks the system to resolve that instead of
		// fetching a token; a later resume fetches the token once they report SUCCESS.
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity())
				!= ConnectionResult.SUCCESS) {
			GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(getActivity());
		} else {
			FCMMessagingService.getToken();
		}
	}

	public void initSDK() {
		// Firebase is initialised first, because the token fetch and the helpers created below all
		// go through Firebase getInstance calls.
		FirebaseApp.initializeApp(getActivity());
		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity())
				!= ConnectionResult.SUCCESS) {
			GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this.getActivity());
		} else {
			FCMMessagingService.getToken();
		}
		mAnalytics = new FireBaseAnalytics();
		mAnalytics.init(this.getActivity());

		mFirebaseShared = new FireBaseShared();
		mFirebaseShared.init(this.getActivity());
		// Checks the launch intent right away, so a link that opened the app can be stored before
		// Unity asks for it.
		mFirebaseShared.onFirebaseDynamicLinkResult(this.getActivity());
	}


	//性能检测方法
	public void startTrace(String traceName) {
		// Reuses the Trace already held under this name instead of creating a second one; a name
		// not in the map gets a new trace from Firebase Performance.
		Trace myTrace = mapTrace.get(traceName);
		if (myTrace == null) {
			myTrace = FirebasePerformance.getInstance().newTrace(traceName);
		}
		myTrace.start();
		mapTrace.put(traceName, myTrace);
	}

	/**
	 * Puts the attribute on a running trace. If none is running, it starts a temporary trace and
	 * stops it right after. Example: traceAttr for "load" with no running "load" trace starts
	 * "load", sets the attribute, stops it, and leaves no "load" entry in the map.
	 */
	public void traceAttribute(String traceName, String attr, String value) {
		Trace myTrace = mapTrace.get(traceName);
		boolean temp = false;
		if (myTrace == null) {
			startTrace(traceName);
			myTrace = mapTrace.get(traceName);
			temp = true;
		}

		if (myTrace != null) {
			myTrace.putAttribute(attr, value);
		}

		if (temp) {
			stopTrace(traceName);
		}
	}

	/**
	 * An unknown name does nothing; a stopped trace leaves the map, so starting the same name
	 * later creates a fresh Trace.
	 */
	public void stopTrace(String traceName) {
		Trace myTrace = mapTrace.get(traceName);
		if (myTrace != null) {
			myTrace.stop();
			mapTrace.remove(traceName);
		}
	}

	@Override
	public void init(Context context) {
		// Fetches both Firebase instances again for the given context.
		mAnalytics.init(context);
	}

	@Override
	public void setEnable(Boolean enabled) {
		mAnalytics.setEnable(enabled);
	}

	@Override
	public void setUserID(String userId) {
		mAnalytics.setUserID(userId);
	}

	@Override
	public void addUserValue(String key, String value) {
		mAnalytics.addUserValue(key, value);
	}

	@Override
	public void logEvent(String eventName, String value) {
		mAnalytics.logEvent(eventName, value);
	}

	@Override
	public void reportException(String exceptionName, String exceptionMsg) {
		mAnalytics.reportException(exceptionName, exceptionMsg);
	}

	@Override
	public void shared(String sharedCfg) {
		mFirebaseShared.shared(sharedCfg);
	}


	@Override
	public void sharedByFirebase(String sharedCfg) {
		mFirebaseShared.sharedByFirebase(sharedCfg);
	}

	@Override
	public void onFirebaseDynamicLinkResult(Activity activity) {
		mFirebaseShared.onFirebaseDynamicLinkResult(activity);
	}

	@Override
	public String getInviteDeepLink() {
		return mFirebaseShared.getInviteDeepLink();
	}


	@Override
	public String handle(String command, String jsonParam, UnityCallback cb) {
		// Returns whatever token is cached right now, which may be empty while getToken is still
		// pending.
		if ("getFCMToken".equals(command)) {
			return FCMMessagingService.mToken;
		} else if ("startTrace".equals(command)) {
			startTrace(jsonParam);
		} else if ("stopTrace".equals(command)) {
			stopTrace(jsonParam);
		} else if ("traceAttr".equals(command)) {
			try {
				JSONObject jsonObject = new JSONObject(jsonParam);
				// With a null default, a missing traceName becomes null, and isEmpty rejects both
				// null and empty, so the command is skipped; attr and value default to empty
				// strings.
				String traceName = jsonObject.optString("traceName", null);
				String attr = jsonObject.optString("attr");
				String value = jsonObject.optString("value");
				if (!TextUtils.isEmpty(traceName)) traceAttribute(traceName, attr, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if ("setAnalyticsEnable".equals(command)) {
			// Boolean.valueOf gives true only for "true" in any letter case; anything else,
			// including null, turns collection off.
			setEnable(Boolean.valueOf(jsonParam));
		} else if ("setAnalyticsUserID".equals(command)) {
			setUserID(jsonParam);
		} else if ("addAnalyticsUserValue".equals(command)) {
			try {
				JSONObject jsonObject = new JSONObject(jsonParam);
				String key = jsonObject.optString("key", null);
				String value = jsonObject.optString("value", null);
				// Both key and value must be present and non-empty, otherwise nothing is sent.
				if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) addUserValue(key, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if ("logEvent".equals(command)) {
			try {
				JSONObject jsonObject = new JSONObject(jsonParam);
				String eventName = jsonObject.optString("eventName", null);
				// value is passed on as JSON text for the event parameters, or as an empty string
				// when it is absent.
				String value = jsonObject.optString("value", "");
				if (!TextUtils.isEmpty(eventName)) logEvent(eventName, value);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if ("reportException".equals(command)) {

			try {
				JSONObject jsonObject = new JSONObject(jsonParam);
				String exceptionName = jsonObject.optString("name", null);
				String exceptionMsg = jsonObject.optString("exception", "");
				// Both the name and the exception text must be non-empty before anything is
				// reported.
				if (!TextUtils.isEmpty(exceptionName) && !TextUtils.isEmpty(exceptionMsg))
					reportException(exceptionName, exceptionMsg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if ("shareByFirebase".equals(command)) {
			sharedByFirebase(jsonParam);
		} else if ("getInviteDeepLink".equals(command)) {
			return getInviteDeepLink();
		}
		// Reached by every command except the two that return above, including those already
		// handled here, so the base class also sees them.
		return super.handle(command, jsonParam, cb);
	}
}
