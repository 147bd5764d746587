// Stand-in for Google Play services (not rebuilt): only the members the plug-ins call.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
