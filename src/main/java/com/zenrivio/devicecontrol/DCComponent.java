/*
 * Ties the device-control feature to licensing. initialize registers for license changes and
 * evaluates the license at once, and each change compares the feature state with the last seen
 * value so setup and teardown run only on transitions.
 */
package com.zenrivio.devicecontrol;

import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.component.Component;
import com.zenrivio.devicecontrol.sdk.DeviceControlMgr;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.resources.R;

public class DCComponent implements Component, LicenseObserver{

    private final Context mContext;
    /**
     * Starts false, so a first evaluation with the feature licensed triggers setup, while an
     * unlicensed start does nothing.
     */
    private boolean mEnabled = false;

	public DCComponent(Context context, AttributeSet attrs) {
		mContext = context.getApplicationContext();
	}

	private void initDcSDK() {
	    DeviceControlMgr.getInstance(mContext).init();
	    DcToastShower.getInstance(mContext).init();
	}
	
	private void uninitDcSDK() {
	    DcToastShower.getInstance(mContext).uninit();
	}
	
	@Override
	public void clearUserData() {
	    // Clears both the SDK data and this module's preferences, whatever the license state.
	    DeviceControlMgr.getInstance(mContext).clearData();
	    DeviceControlUtils.getInstance(mContext).clearPreference();

	}

	@Override
	public void initialize() {
	    new LicenseManagerDelegate(mContext).registerLicenseObserver(this);
	    onLicenseChanged();
	}

    @Override
    public void onLicenseChanged() {
        boolean aaEnable = new LicenseManagerDelegate(mContext).isFeatureEnabled(
                mContext.getString(R.string.feature_aa));
        if (aaEnable != mEnabled) {
            mEnabled = aaEnable;
            if (aaEnable) {
                initDcSDK();
            } else {
                uninitDcSDK();
            }
        }
    }
}
