// Stand-in for the Facebook SDK (a sign-in and sharing service, not rebuilt): only the members the
// plug-ins call.
package com.facebook.share.model;

import android.os.Bundle;

public abstract class ShareContent {

    /** What the share screen is handed. */
    public abstract Bundle toBundle();
}
