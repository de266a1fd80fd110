/*
 * Ties the app-lock feature to licensing. When the component is initialized it registers itself as
 * a license observer and evaluates the current license straight away. Every later license change
 * starts or stops the shared AppLockFacade, depending on whether the app-lock feature URI is
 * enabled. Clearing user data goes to the same facade singleton, so all entry points act on one
 * lock manager and one locked-app set.
 */
package com.zenrivio.applock;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.log.Logger;
import com.zenrivio.component.Component;
import com.zenrivio.license.FeaturesUri;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.resources.R;

public class AppLockComponent implements Component, LicenseObserver {

    private static final String TAG = "AppLockComponent";

    private final Context mContext;
    private final FeaturesUri mUri;

    public AppLockComponent(Context context, AttributeSet attrs) {
        mContext = context.getApplicationContext();
        mUri = new FeaturesUri(mContext, mContext.getString(R.string.feature_applock));
    }

    @Override
    public void clearUserData() {
       AppLockFacade facade = AppLockFacade.getInstance(mContext);
       facade.clearUserData();
    }

    @Override
    public void initialize() {
        LicenseManagerDelegate licenseManager = new LicenseManagerDelegate(mContext);
        licenseManager.registerLicenseObserver(this);
        // Applies the current license state now rather than waiting for the first observer
        // callback.
        onLicenseChanged();
        Logger.log(TAG, "AppLock initialized");
    }

    @Override
    public void onLicenseChanged() {
        if (mUri.isEnable()) {
            startAppLock();
        } else {
            stopAppLock();
        }
    }

    void startAppLock() {
        AppLockFacade facade = AppLockFacade.getInstance(mContext);
        facade.start();
    }

    void stopAppLock() {
        AppLockFacade facade = AppLockFacade.getInstance(mContext);
        facade.stop();
    }

}
