// Stand-in for Firebase (push, analytics, crash, performance and link services, not rebuilt): only
// the members the plug-ins call.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public class ShortDynamicLink {

    public static final class Suffix {
        public static final int SHORT = 2;
    }

    private final Uri shortLink;

    ShortDynamicLink(Uri shortLink) {
        this.shortLink = shortLink;
    }

    public Uri getShortLink() {
        return shortLink;
    }

    public Uri getPreviewLink() {
        // This appends d=1, whereas Firebase's server supplies the preview link.
        return shortLink.buildUpon().appendQueryParameter("d", "1").build();
    }
}
