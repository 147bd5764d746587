// Stand-in for Google Play services (not rebuilt): only the members the plug-ins call.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
