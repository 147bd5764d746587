// Stand-in for Google Play services (not rebuilt): only the members the plug-ins call.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
