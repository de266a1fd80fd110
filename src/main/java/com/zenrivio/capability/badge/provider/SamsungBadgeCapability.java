/*
 * Badge provider for Samsung devices: it sends a badge-count broadcast naming this app's package
 * and the given class. Support is decided once at construction from the device manufacturer.
 * Errors while sending are logged at warn level and not passed on.
 */
package com.zenrivio.capability.badge.provider;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;

import com.intel.android.log.Logger;
import com.zenrivio.capability.badge.BadgeCapability;

public class SamsungBadgeCapability implements BadgeCapability
{
    private static final String TAG = "SamsungBadgeCapability";
    
    private final boolean mIsSupported;
    private final Context mContext;
    
    public SamsungBadgeCapability(Context context, AttributeSet attrs) 
    {
        mContext = context.getApplicationContext();
        
        // The comparison ignores case, so "Samsung" and "SAMSUNG" both count. The value is read
        // once per instance.
        mIsSupported = (Build.MANUFACTURER.equalsIgnoreCase("samsung"));
    }
    
    @Override
    public void setBadge(String className, int count)  
    {
        if (isSupported())
        {
            try
            {
                final Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
                // The package and class together name the icon to badge. The count is passed on as
                // given, with no range check.
                intent.putExtra("badge_count_package_name", mContext.getPackageName());
                intent.putExtra("badge_count_class_name", className);
                intent.putExtra("badge_count", count);
 
                mContext.sendBroadcast(intent);
            }
            catch (Exception ex)
            {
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
