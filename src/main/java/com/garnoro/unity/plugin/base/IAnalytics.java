/*
 * Contract for an analytics backend: context-based setup, an on/off switch, event logging, user
 * values, exception reports and a user id.
 */
package com.garnoro.unity.plugin.base;

import android.content.Context;

public interface IAnalytics {

    void init(Context context);

    void setEnable(Boolean enable);

    void logEvent(String name, String params);

    void addUserValue(String key, String value);

    void reportException(String message, String throwable);

    void setUserID(String userId);

}
