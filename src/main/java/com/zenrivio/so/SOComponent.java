/*
 * Links this feature's stored settings to the license system. initialize registers the component
 * as a license observer. Each later license change pushes the stored share threshold, or 5 if none
 * is stored, to ShareManager under "so_share". clearUserData wipes the feature's stored
 * preferences.
 */
package com.zenrivio.so;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.component.Component;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.share.manager.ShareManager;

public class SOComponent implements Component, LicenseObserver {
    private Context mContext;

    public SOComponent(Context context, AttributeSet attrs) {
        // Only the application context is kept, so the component does not hold the caller's
        // possibly shorter-lived context.
        mContext = context.getApplicationContext();
    }

    private void updateComponent() {
    }

    @Override
    public void clearUserData() {
        SOStorage.reset(mContext);
    }

    @Override
    public void initialize() {
        (new LicenseManagerDelegate(mContext)).registerLicenseObserver(this);
        updateComponent();
    }

    @Override
    public void onLicenseChanged() {
        updateComponent();

        ShareManager.getInstance(mContext).setThreshold("so_share",
                SOStorage.getInt(mContext, SOStorage.SHARE_THRESHOLD, SOStorage.DEFAULT_SHARE_THRESHOLD));
    }
}
