// Stand-in for the Play Store install referrer library (a service of the store app, not rebuilt).
// It connects only when the store app is installed, and answers the referrer the store side
// recorded for this install (organic when none was), the install time from the package's first
// install time, and the app's version name.
package com.android.installreferrer.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;

public class InstallReferrerClient {

    public static final String STORE_PACKAGE = "com.android.vending";
    private static final String ORGANIC = "utm_source=google-play&utm_medium=organic";

    private static String recordedReferrer;
    private static long recordedClickSeconds;

    public static final class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;
    }

    /** The store side: records the referrer of the link the user clicked before installing. */
    public static void recordInstallReferrer(String referrer) {
        recordedReferrer = referrer;
        recordedClickSeconds = System.currentTimeMillis() / 1000;
    }

    private final Context context;
    private boolean connected;

    private InstallReferrerClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;

        Builder(Context context) {
            this.context = context;
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClient(context);
        }
    }

    /**
     * Answers the listener at once, inside this call; the real client binds to the store's service
     * and answers later.
     */
    public void startConnection(InstallReferrerStateListener listener) {
        try {
            context.getPackageManager().getPackageInfo(STORE_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            listener.onInstallReferrerSetupFinished(InstallReferrerResponse.SERVICE_UNAVAILABLE);
            return;
        }
        connected = true;
        listener.onInstallReferrerSetupFinished(InstallReferrerResponse.OK);
    }

    /**
     * Throws RemoteException when not connected; the real client throws IllegalStateException.
     */
    public ReferrerDetails getInstallReferrer() throws RemoteException {
        if (!connected) {
            throw new RemoteException("not connected to the store");
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return new ReferrerDetails(recordedReferrer == null ? ORGANIC : recordedReferrer,
                    recordedReferrer == null ? 0 : recordedClickSeconds,
                    info.firstInstallTime / 1000, info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RemoteException(e.getMessage());
        }
    }

    public void endConnection() {
        connected = false;
    }
}
