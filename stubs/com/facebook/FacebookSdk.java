// Stand-in for the Facebook SDK (a sign-in and sharing service, not rebuilt): only the members the
// plug-ins call.
// The app id and client token come from the manifest's meta-data.
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class FacebookSdk {

    /** Request codes of the login and share screens. */
    public static final int LOGIN_REQUEST_CODE = 64206;
    public static final int SHARE_REQUEST_CODE = 64207;

    private static String applicationId;
    private static String clientToken;

    /**
     * Reads the manifest only when called, where the SDK also initializes itself at app start.
     */
    public static void sdkInitialize(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData == null ? new Bundle() : info.metaData;
            // A numeric id is stored as a number in the manifest; either form is read as text.
            Object id = meta.get("com.facebook.sdk.ApplicationId");
            Object token = meta.get("com.facebook.sdk.ClientToken");
            applicationId = id == null ? null : String.valueOf(id);
            clientToken = token == null ? null : String.valueOf(token);
        } catch (PackageManager.NameNotFoundException e) {
            throw new FacebookException(e.getMessage());
        }
    }

    /**
     * Gives null before sdkInitialize, where the SDK throws when it is not initialized.
     */
    public static String getApplicationId() {
        return applicationId;
    }

    public static String getClientToken() {
        return clientToken;
    }
}
