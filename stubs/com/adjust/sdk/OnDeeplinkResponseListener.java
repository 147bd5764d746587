// Stand-in for the Adjust SDK (an attribution service, not rebuilt): only the members the
// plug-ins call.
package com.adjust.sdk;

import android.net.Uri;

public interface OnDeeplinkResponseListener {
    boolean launchReceivedDeeplink(Uri deeplink);
}
