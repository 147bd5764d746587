// Stand-in for the Play Store install referrer library (a service of the store app, not rebuilt):
// the details the store holds for this install.
package com.android.installreferrer.api;

public class ReferrerDetails {

    private final String installReferrer;
    private final long clickSeconds;
    private final long installBeginSeconds;
    private final String installVersion;

    ReferrerDetails(String installReferrer, long clickSeconds, long installBeginSeconds, String installVersion) {
        this.installReferrer = installReferrer;
        this.clickSeconds = clickSeconds;
        this.installBeginSeconds = installBeginSeconds;
        this.installVersion = installVersion;
    }

    public String getInstallReferrer() {
        return installReferrer;
    }

    public long getReferrerClickTimestampSeconds() {
        return clickSeconds;
    }

    /**
     * Repeats the client time; the real library gets this value from the server.
     */
    public long getReferrerClickTimestampServerSeconds() {
        return clickSeconds;
    }

    public long getInstallBeginTimestampSeconds() {
        return installBeginSeconds;
    }

    public long getInstallBeginTimestampServerSeconds() {
        return installBeginSeconds;
    }

    /**
     * Fixed false; the real library asks the store.
     */
    public boolean getGooglePlayInstantParam() {
        return false;
    }

    public String getInstallVersion() {
        return installVersion;
    }
}
