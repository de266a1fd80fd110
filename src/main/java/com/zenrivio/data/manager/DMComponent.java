package com.zenrivio.data.manager;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.debug.Tracer;
import com.zenrivio.component.Component;
import com.zenrivio.data.storage.DMConfigSettings;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.license.LicenseObserver;

/*
 * Define DM component class
 */
/**
 * The DMComponent.
 * This component enables or disables the mobile data manager according to the license.
 */
public class DMComponent implements Component, LicenseObserver {
    public final static String DM_FEATURE_URI = "dm";
    
    /** The mContext. */
    private Context mContext;
    
    /** The tag. */
    private final String TAG = "DMComponent";
    
    /** Constructor. */
    public DMComponent(Context context, AttributeSet attrs) {
        // Keeps the application context so this long-lived component never holds on to an
        // activity.
        mContext = context.getApplicationContext();
    }
    
    /**
     * This method called by framework when to clear user data. 
     */
    @Override
    public void clearUserData() {
        DMConfigSettings.reset(mContext);
        MobileDataMgr.getInstance(mContext).reset();
    }

    /**
     * This method called by framework when start up.
     */
    @Override
    public void initialize() {
        LicenseManagerDelegate license = new LicenseManagerDelegate(mContext);
        license.registerLicenseObserver(this);
        // Applies the current license state right away instead of waiting for the first change
        // notification.
        onLicenseChanged();
    }

    /**
     * This method called by framework when license changed.
     */
    @Override
    public void onLicenseChanged() {
        LicenseManagerDelegate license = new LicenseManagerDelegate(mContext);
        if (license.isFeatureEnabled(DM_FEATURE_URI)) {
            Tracer.debug(TAG, "onLicenseChanged dm is enable ");
            // init() returns early once initialization is done, so running it on every license
            // change is cheap. enable() does nothing until init() has finished.
            MobileDataMgr.getInstance(mContext).init();
            MobileDataMgr.getInstance(mContext).enable();
        } else {
            Tracer.debug(TAG, "onLicenseChanged dm is disable ");
            // disable() is skipped when the manager was never initialized.
            MobileDataMgr.getInstance(mContext).disable();
        }
    }

}
