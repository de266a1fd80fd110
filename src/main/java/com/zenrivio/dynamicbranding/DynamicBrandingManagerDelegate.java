package com.zenrivio.dynamicbranding;

import android.content.Context;

import com.intel.android.log.Logger;
import com.intel.android.service.ServiceManager;

/**
 * Forwards every call to the service registered under NAME. When none is registered, each method
 * only logs and does nothing else.
 */
public final class DynamicBrandingManagerDelegate implements DynamicBrandingManager {

    private static final String TAG = "DynamicBrandingManagerDelegate";

    private final DynamicBrandingManager mImpl;

    public DynamicBrandingManagerDelegate(Context context) {
        // Looked up once here, so a service registered after construction is not used by this
        // instance.
        mImpl = (DynamicBrandingManager) ServiceManager.getInstance(context).getService(NAME);

        if (mImpl == null) {
            Logger.d(TAG, "Implementation not found.");
        }
    }

    @Override
    public String getBrandingId() {

        // Without an implementation, callers get an empty string rather than null.
        String result = "";

        if (mImpl != null) {
            result = mImpl.getBrandingId();
        } else {
            Logger.d(TAG, "getBrandingId() returing empty string.");
        }

        return result;
    }

    @Override
    public int getDynamicBrandingState() {

        // The fallback 0 equals STATE_UPTODATE, so a missing service reads as up to date.
        int result = 0;

        if (mImpl != null) {
            result = mImpl.getDynamicBrandingState();
        } else {
            Logger.d(TAG, "getDynamicBrandingState() returing 0.");
        }

        return result;
    }

    @Override
    public void registerDynamicBrandingObserver(DynamicBrandingObserver observer) {

        if (mImpl != null) {
            mImpl.registerDynamicBrandingObserver(observer);
        } else {
            Logger.d(TAG, "registerDynamicBrandingObserver() do nothing.");
        }
    }

    @Override
    public void setBrandingId(String id) {

        if (mImpl != null) {
            mImpl.setBrandingId(id);
        } else {
            Logger.d(TAG, "setBrandingId() do nothing.");
        }
    }

    @Override
    public void startDynamicBranding(DynamicBrandingObserver observer) {

        if (mImpl != null) {
            mImpl.startDynamicBranding(observer);
        } else {
            Logger.d(TAG, "startDynamicBranding() do nothing.");
        }
    }

    @Override
    public void unregisterDynamicBrandingObserver(DynamicBrandingObserver observer) {

        if (mImpl != null) {
            mImpl.unregisterDynamicBrandingObserver(observer);
        } else {
            Logger.d(TAG, "unregisterDynamicBrandingObserver() do nothing.");
        }
    }

    @Override
    public void waitForDynamicBranding() {

        if (mImpl != null) {
            // Without an implementation this returns at once instead of waiting.
            mImpl.waitForDynamicBranding();
        } else {
            Logger.d(TAG, "waitForDynamicBranding() do nothing.");
        }
    }

}
