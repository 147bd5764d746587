/*
 * Mirrors analytics settings into both Firebase Analytics and Crashlytics, so that the enabled
 * state, user ID and user values stay in step across the two. init must run before any other
 * method, because until then both fields are null.
 */
package com.garnoro.unity.plugin.firebase;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garnoro.unity.plugin.base.IAnalytics;
import com.garnoro.unity.plugin.base.Logger;
import com.garnoro.unity.plugin.base.Utils;

public class FireBaseAnalytics implements IAnalytics {
	private final static String FIREBASE_EXCEPTION_NAME = "FirebaseException";
	private FirebaseAnalytics mFirebaseAnalytics;
	private FirebaseCrashlytics mCrashlytics;
	public FireBaseAnalytics() {
	}

	@Override
	public void init(Context context) {
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
		mCrashlytics = FirebaseCrashlytics.getInstance();
	}

	@Override
	public void setEnable(Boolean enable) {
		mFirebaseAnalytics.setAnalyticsCollectionEnabled(enable);
		mCrashlytics.setCrashlyticsCollectionEnabled(enable);
	}

	@Override
	public void setUserID(String userID) {
		mFirebaseAnalytics.setUserId(userID);
		mCrashlytics.setUserId(userID);
	}

	@Override
	public void addUserValue(String key, String value) {
		mFirebaseAnalytics.setUserProperty(key, value);
		mCrashlytics.setCustomKey(key, value);
	}

	@Override
	public void logEvent(String eventName, String value) {
		Logger.debug(eventName + " " + value);
		// The event is logged only when the JSON value converts to a Bundle; otherwise it is
		// dropped without notice.
		Bundle bundle = Utils.jsonToBundle(value);
		if(bundle!=null) {
			mFirebaseAnalytics.logEvent(eventName, bundle);
		}
	}

	@Override
	public void reportException(String eventName, String exception) {
		// Only the message text is kept; Crashlytics records the Throwable as a non-fatal
		// exception whose stack is this call site.
		Throwable throwable = new Throwable(exception);
		mCrashlytics.recordException(throwable);
	}
}
