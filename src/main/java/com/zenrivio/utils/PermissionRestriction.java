/*
 * Answers whether the app holds a given permission as a Restriction, or, when inverse is set,
 * whether it lacks it. get hands out one shared instance per permission and inverse flag from two
 * lazily created maps, guarded by the class lock. supports asks the PackageManager once and keeps
 * that answer for the rest of the instance's life.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashMap;

public class PermissionRestriction implements Restriction {

    private static HashMap<String,Restriction> NORMAL_RESTRICTIONS ;
    private static HashMap<String,Restriction> INVERSE_RESTRICTIONS ;

    private final boolean mInverse;
    private final String mPermission;
    /**
     * Null until the first supports call. The grant is never checked again, so a later grant or
     * revoke is not seen by this instance.
     */
    private Boolean mResult = null;

    protected PermissionRestriction( String permission,boolean inverse) {
        mPermission=permission;
        mInverse =inverse;
    }

    public static synchronized Restriction get(String permission,boolean inverse) {
        Restriction result = null;
        HashMap<String,Restriction> RESTRICTIONS = null;
        if(!inverse) {
            if (NORMAL_RESTRICTIONS == null) {
                NORMAL_RESTRICTIONS = new HashMap<String, Restriction>();
            }
            RESTRICTIONS = NORMAL_RESTRICTIONS;
        } else {
            if(INVERSE_RESTRICTIONS==null) {
                INVERSE_RESTRICTIONS = new HashMap<String, Restriction>();
            }
            RESTRICTIONS = INVERSE_RESTRICTIONS;
        }

        result = RESTRICTIONS.get(permission);
        if (result == null) {
            result = new PermissionRestriction(permission,inverse);
            RESTRICTIONS.put(permission, result);
        }
        return result;
    }

    @Override
    public synchronized boolean supports(Context context) {
        if(mResult==null) {
            boolean hasPermission = (PackageManager.PERMISSION_GRANTED == context.getPackageManager().checkPermission(mPermission, context.getPackageName()));
            // Compares with mInverse as an XOR. Granted and not inverse gives true, denied and
            // inverse gives true, and the two mixed cases give false.
            mResult = hasPermission != mInverse;
        }
        return mResult;
    }
}
