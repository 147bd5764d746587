// Stand-in for the IronSource mediation SDK (an ad network, not rebuilt): only the members the
// plug-ins call.
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

import com.ironsource.mediationsdk.IronSource;

public class IntegrationHelper {

    /**
     * Logs these three facts only; IronSource's helper checks each mediation adapter's
     * integration.
     */
    public static void validateIntegration(Activity activity) {
        Log.i(IronSource.TAG, "validateIntegration: activity " + activity.getClass().getSimpleName()
                + ", app key " + (IronSource.appKey() == null ? "missing" : "set")
                + ", internet permission " + (activity.checkSelfPermission(android.Manifest.permission.INTERNET) == 0));
    }
}
