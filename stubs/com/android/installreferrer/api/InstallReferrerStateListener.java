// Stand-in for the Play Store install referrer library (a service of the store app, not rebuilt).
package com.android.installreferrer.api;

public interface InstallReferrerStateListener {

    void onInstallReferrerSetupFinished(int responseCode);

    /**
     * Never called by this stub's client.
     */
    void onInstallReferrerServiceDisconnected();
}
