/*
 * Badge provider for the HTC launcher: it sets the count by sending a broadcast that names this
 * app's component. Support is fixed at construction by whether this app holds the launcher's
 * update-shortcut permission. setBadge does nothing when that check failed, and it logs and
 * swallows any error while sending.
 */
package com.zenrivio.capability.badge.provider;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.AttributeSet;

import com.intel.android.log.Logger;
import com.zenrivio.capability.badge.BadgeCapability;

public class HtcBadgeCapability implements BadgeCapability
{
    private static final String TAG = "HtcBadgeCapability";
    
    private final boolean mIsSupported;
    private final Context mContext;
    
    public HtcBadgeCapability(Context context, AttributeSet attrs) 
    {
        mContext = context.getApplicationContext();
        
        final String permission = "com.htc.launcher.permission.UPDATE_SHORTCUT";
        // Checked only once. A permission granted or revoked later does not change the result.
        mIsSupported = (mContext.getPackageManager().checkPermission(permission, mContext.getPackageName()) == PackageManager.PERMISSION_GRANTED);
    }
    
    @Override
    public void setBadge(String className, int count)  
    {
        if (isSupported())
        {
            try
            {
                final Intent intent = new Intent("com.htc.launcher.action.SET_NOTIFICATION");
                // The class name is resolved against this app's package. For example, class
                // "pkg.Main" in package "pkg" flattens to the short form "pkg/.Main".
                final ComponentName componentName = new ComponentName(mContext, className);
                intent.putExtra("com.htc.launcher.extra.COMPONENT", componentName.flattenToShortString());
                intent.putExtra("com.htc.launcher.extra.COUNT", count);
                mContext.sendBroadcast(intent);
            }
            catch (Exception ex)
            {
                // Any error while building or sending the broadcast is logged at warn level and
                // not passed on, so setBadge never throws.
                Logger.warn(TAG, "setBadge()", ex);
            }
        }
    }

    @Override
    public String getName() 
    {
        return "mfe:badge";
    }

    @Override
    public boolean isSupported() 
    {
        return mIsSupported;
    }
}
