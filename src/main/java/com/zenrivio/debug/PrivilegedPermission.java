/*
 * Answers, once per process, whether the app declares a permission named after its own package
 * plus a fixed suffix whose protection level includes signature protection. exist computes the
 * answer with double-checked locking and caches it in a volatile field, so later calls skip the
 * package manager.
 */
package com.zenrivio.debug;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

/*package*/ final class PrivilegedPermission {

    private static final String PRIVILEGED_PERMISSION_POSFIX = ".permission.privileged";

    /**
     * Null until the first exist call; after that it holds the cached answer for the rest of the
     * process, a false answer included.
     */
    private static volatile Boolean sExist;

    private static boolean checkPermissionProtectionLevel(Context context, String permissionName,
            int protectionLevel) {
        try {
            final PackageManager pm = context.getPackageManager();
            final PermissionInfo pi = pm.getPermissionInfo(permissionName, 0);
            // Masked test: every requested bit must be set, so a permission carrying extra flags
            // on top of signature still passes.
            return ((pi.protectionLevel & protectionLevel) == protectionLevel);
        } catch (PackageManager.NameNotFoundException e) {
        }

        return false;
    }

    public static boolean exist(Context context) {
        if (sExist == null) {
            synchronized (PrivilegedPermission.class) {
                if (sExist == null) {
                    sExist = checkPermissionProtectionLevel(context,
                            context.getPackageName() + PRIVILEGED_PERMISSION_POSFIX,
                            PermissionInfo.PROTECTION_SIGNATURE);
                }
            }
        }
        return sExist;
    }

}
