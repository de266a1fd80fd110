/*
 * Forwards every DynamicBrandingManager call to the service registered under NAME, found once in
 * the constructor. When no service exists, each call logs and returns an empty id, state 0 (the
 * value of STATE_UPTODATE) or does nothing. requestBranding wraps a listener in an observer kept
 * in a static map, so removeListener can later find and unregister that observer. The license key
 * is read from and written to the referrer settings.
 */
package com.zenrivio.dynamicbranding;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import com.intel.android.log.Logger;
import com.intel.android.service.ServiceManager;

public final class DynamicBrandingManagerDelegate implements DynamicBrandingManager {

    private static final String TAG = "DynamicBrandingManagerDelegate";

    private final DynamicBrandingManager mImpl;

    private final Context mContext;

    /** The observer each listener of requestBranding hears the branding through. */
    private static final Map<DynamicBrandingListener, DynamicBrandingObserver> sListeners =
            new HashMap<DynamicBrandingListener, DynamicBrandingObserver>();

    public DynamicBrandingManagerDelegate(Context context) {
        // Only the application context is kept, so the delegate does not retain the context it was
        // given.
        mContext = context.getApplicationContext();
        mImpl = (DynamicBrandingManager) ServiceManager.getInstance(context).getService(NAME);

        if (mImpl == null) {
            Logger.d(TAG, "Implementation not found.");
        }
    }

    @Override
    public String getBrandingId() {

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
            mImpl.waitForDynamicBranding();
        } else {
            Logger.d(TAG, "waitForDynamicBranding() do nothing.");
        }
    }

    /**
     * Starts the branding (or joins the run under way) as startDynamicBranding does; the listener
     * is told its start, each of its two steps and its end.
     */
    public void requestBranding(final DynamicBrandingListener listener) {
        // Primary and secondary finishes both map to onStepFinished, so the listener gets one step
        // call per step without being told which step it was.
        final DynamicBrandingObserver observer = new DynamicBrandingObserver() {
            @Override
            public void onDynamicBrandingStart() {
                listener.onStarted();
            }

            @Override
            public void onPrimaryDynamicBrandingFinish(int result) {
                listener.onStepFinished(result);
            }

            @Override
            public void onSecondaryDynamicBrandingFinish(int result) {
                listener.onStepFinished(result);
            }

            @Override
            public void onDynamicBrandingFinish(int result) {
                listener.onFinished(result);
            }
        };
        // The map is static and shared by all delegates, so access is locked on it; a listener
        // requested twice maps only to its latest observer.
        synchronized (sListeners) {
            sListeners.put(listener, observer);
        }
        startDynamicBranding(observer);
    }

    public void removeListener(DynamicBrandingListener listener) {
        final DynamicBrandingObserver observer;
        synchronized (sListeners) {
            // The entry is removed under the lock but unregistered after it; a listener never
            // requested gives null and nothing is unregistered.
            observer = sListeners.remove(listener);
        }
        if (observer != null) {
            unregisterDynamicBrandingObserver(observer);
        }
    }

    /**
     * The product key the branding request carries (the referrer setting "pk").
     */
    public String getLicenseKey() {
        // Returns an empty string when no product key has been stored.
        return DynamicBrandingReferrerSettings.getString(mContext, DynamicBrandingConstants.Referrer.PROPERTY_PRODUCT_KEY, "");
    }

    public void setLicenseKey(String key) {
        DynamicBrandingReferrerSettings.setString(mContext, DynamicBrandingConstants.Referrer.PROPERTY_PRODUCT_KEY, key);
    }

}
