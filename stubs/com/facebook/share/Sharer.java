// Stand-in for the Facebook SDK (a sign-in and sharing service, not rebuilt): only the members the
// plug-ins call.
package com.facebook.share;

public interface Sharer {

    /**
     * Empty here, where the SDK's result has getPostId.
     */
    class Result {
    }
}
