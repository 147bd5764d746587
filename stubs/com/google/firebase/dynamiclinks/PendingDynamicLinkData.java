// Stand-in for Firebase (push, analytics, crash, performance and link services, not rebuilt): only
// the members the plug-ins call.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class PendingDynamicLinkData {

    private final Uri link;

    PendingDynamicLinkData(Uri link) {
        this.link = link;
    }

    public Uri getLink() {
        return link;
    }
}
