// Stand-in for the Facebook SDK (a sign-in and sharing service, not rebuilt): only the members the
// plug-ins call.
package com.facebook;

public interface LoginStatusCallback {
    void onCompleted(AccessToken accessToken);
    void onFailure();
    void onError(Exception exception);
}
