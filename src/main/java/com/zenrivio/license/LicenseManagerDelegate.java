/*
 * Gives callers a LicenseManager that forwards every call to the implementation registered with
 * ServiceManager under LicenseManager.NAME. The implementation is kept in a static field shared by
 * all delegates, so once it is found, later constructions skip the lookup. When no implementation
 * is found, each query logs an error and returns 0 or false, and each notification or observer
 * call only logs.
 */
package com.zenrivio.license;

import android.content.Context;

import com.intel.android.log.Logger;
import com.intel.android.service.ServiceManager;

public final class LicenseManagerDelegate implements LicenseManager {
    /**
     * The tag for debug
     */
    private static final String TAG = "JunkFilouDelegate";

    /**
     * The cached instance
     */
    private static volatile LicenseManager sCachedInstance = null;

    /**
     * The object of {@link LicenseManager}
     */
    private LicenseManager mImpl = null;

    /**
     * Set instance of {@link LicenseManager}.
     *
     * @param context
     *            the Context
     */
    public LicenseManagerDelegate(Context context) {
        // mImpl is fixed at construction: a delegate made before any implementation is registered
        // stays unbacked, and one made before nullifyInstance keeps its old implementation.
        mImpl = sCachedInstance;
        // Two threads may both miss the cache and look the service up; volatile makes whichever
        // store wins visible to later constructors.
        if (mImpl == null) {
            ServiceManager sm = ServiceManager.getInstance(context);
            mImpl = (LicenseManager) sm.getService(LicenseManager.NAME);
            // Only a found implementation is cached, so after a failed lookup the next constructor
            // tries again.
            if (mImpl != null) {
                sCachedInstance = mImpl;
            } else {
                Logger.error(TAG, "Implementation not found.");
            }
        }
    }

    /**
     * Nullify the instance
     */
    public final static void nullifyInstance() {
        // Clears only the shared cache: existing delegates keep their mImpl, and the next
        // constructor looks the service up again.
        sCachedInstance = null;
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.license.LicenseManager#getPreviousSubscriptionType()
     */
    @Override
    public int getPreviousSubscriptionType() {
        if (mImpl != null) {
            return mImpl.getPreviousSubscriptionType();
        }
        Logger.error(TAG, "getPreviousSubscriptionType() is returing 0.");
        // 0 equals PAYMENT_UNINITILIZED in LicenseManager.
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.license.LicenseManager#getSubscriptionExpiryTime()
     */
    @Override
    public long getSubscriptionExpiryTime() {
        if (mImpl != null) {
            return mImpl.getSubscriptionExpiryTime();
        }
        Logger.error(TAG, "getSubscriptionExpiryTime() is returing 0.");
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.license.LicenseManager#getSubscriptionType()
     */
    @Override
    public int getSubscriptionType() {
        if (mImpl != null) {
            return mImpl.getSubscriptionType();
        }
        Logger.error(TAG, "getSubscriptionType() is returing 0.");
        // The fallback 0 equals PAYMENT_UNINITILIZED.
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.license.LicenseManager#isFeatureEnabled(java.lang.String)
     */
    @Override
    public boolean isFeatureEnabled(String uri) {
        if (mImpl != null) {
            return mImpl.isFeatureEnabled(uri);
        }
        Logger.error(TAG, "isFeatureEnabled() is returing false.");
        // Without an implementation every feature reads as disabled, so FeaturesUri.isEnable
        // returns false unless its feature list is empty.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.license.LicenseManager#isFeaturePremium(java.lang.String)
     */
    @Override
    public boolean isFeaturePremium(String uri) {
        if (mImpl != null) {
            return mImpl.isFeaturePremium(uri);
        }
        Logger.error(TAG, "isFeaturePremium() is returing false.");
        // This false also makes FeaturesUri.isPremium return false for any non-empty feature list.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.license.LicenseManager#isFeatureVisible(java.lang.String)
     */
    @Override
    public boolean isFeatureVisible(String uri) {
        if (mImpl != null) {
            return mImpl.isFeatureVisible(uri);
        }
        Logger.error(TAG, "isFeatureVisible() is returing false.");
        // Without an implementation FeaturesUri.isVisible returns false unless its feature list is
        // empty.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.license.LicenseManager#notifyLicenseChanged()
     */
    @Override
    public void notifyLicenseChanged() {
        if (mImpl != null) {
            mImpl.notifyLicenseChanged();
        } else {
            // The notification is dropped, so no observer is called.
            Logger.error(TAG, "Do nothing.");
        }
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.license.LicenseManager#notifyLicenseChangedAsync()
     */
    @Override
    public void notifyLicenseChangedAsync() {
        if (mImpl != null) {
            mImpl.notifyLicenseChangedAsync();
        } else {
            Logger.error(TAG, "Do nothing.");
        }
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.license.LicenseManager#registerLicenseObserver(com.zenrivio.license.LicenseObserver)
     */
    @Override
    public void registerLicenseObserver(LicenseObserver observer) {
        if (mImpl != null) {
            mImpl.registerLicenseObserver(observer);
        } else {
            // The observer is not stored anywhere, so this call never leads to it being notified.
            Logger.error(TAG, "Do nothing.");
        }
    }


    /*
     * (non-Javadoc)
     * @see com.zenrivio.license.LicenseManager#unregisterLicenseObserver(com.zenrivio.license.LicenseObserver)
     */
    @Override
    public void unregisterLicenseObserver(LicenseObserver observer) {
        if (mImpl != null) {
            mImpl.unregisterLicenseObserver(observer);
        } else {
            Logger.error(TAG, "Do nothing.");
        }
    }
}
