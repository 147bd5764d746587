// Stand-in for androidx.core's PermissionChecker (AAR only). Only the members this project
// calls; it hands on to Context.checkSelfPermission.
package androidx.core.content;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionChecker {

    public static final int PERMISSION_GRANTED = PackageManager.PERMISSION_GRANTED;

    /**
     * Checks the permission only; androidx also checks app ops.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
