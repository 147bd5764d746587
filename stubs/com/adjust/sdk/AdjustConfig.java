// Stand-in for the Adjust SDK (an attribution service, not rebuilt): only the members the
// plug-ins call.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {

    final Context context;
    final String appToken;
    final String environment;
    LogLevel logLevel = LogLevel.INFO;
    boolean coppaCompliant;
    OnDeeplinkResponseListener deeplinkListener;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.context = context;
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public void setCoppaCompliantEnabled(boolean coppaCompliant) {
        this.coppaCompliant = coppaCompliant;
    }

    /**
     * Only stored, and this stub never calls it; the real SDK calls it when a deferred deep link
     * arrives.
     */
    public void setOnDeeplinkResponseListener(OnDeeplinkResponseListener listener) {
        this.deeplinkListener = listener;
    }
}
