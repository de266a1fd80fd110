/*
 * Implements LicenseManager as a named service, registered under LicenseManager.NAME through
 * getName. It passes license queries and lifecycle calls on to a single LicenseService, which it
 * receives through addItem as an Inflater item container. Each query first calls
 * initializationCheck, then returns the service's answer, or 0 or false when no service was added.
 * Observers are kept in a SnapshotList and called back by notifyLicenseChanged, either directly or
 * through AsyncExecutor.
 */
package com.zenrivio.license;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.util.SnapshotList;
import com.intel.android.log.Logger;
import com.intel.android.inflater.Inflater;
import com.intel.android.service.GenericDelegable;

public class LicenseManagerImpl extends GenericDelegable implements Inflater.ItemContainer<Object>,
        LicenseManager {
    /**
     * The tag for debug
     */
    private static final String TAG = "JunkFilouImpl";

    /**
     * The object of {@link LicenseService}
     */
    private LicenseService mLicenseService = null;

    /**
     * Filled by registerLicenseObserver and emptied by unregisterLicenseObserver;
     * notifyLicenseChanged walks snapshot() of it rather than the list itself.
     */
    private final SnapshotList<LicenseObserver> mObservers = new SnapshotList<LicenseObserver>();

    public LicenseManagerImpl(Context context) {
        this(context, null);
    }

    public LicenseManagerImpl(Context context, AttributeSet attrs) {
        // attrs is not used; both constructors only pass the context to the base class.
        super(context);
    }

    @Override
    public void addItem(Object item) {
        boolean added = false;

        // Only one LicenseService is accepted: a second one throws IllegalStateException instead
        // of replacing the first.
        if (item instanceof LicenseService) {
            if (mLicenseService != null) {
                throw new IllegalStateException("A Service has already been added");
            }
            mLicenseService = (LicenseService) item;
            added = true;
        }
        // Items of any other type are ignored, and an error is logged when the tag is loggable at
        // level 5.
        if (!added) {
            if (Logger.isLoggable(TAG, 5)) {
                Logger.error(TAG, "addItem() doens't support " + item.getClass());
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.intel.android.service.GenericDelegable#getName()
     */
    @Override
    public String getName() {
        return LicenseManager.NAME;
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.license.LicenseManager#getPreviousSubscriptionType()
     */
    @Override
    public int getPreviousSubscriptionType() {
        initializationCheck();
        // The 0 returned when no service was added equals PAYMENT_UNINITILIZED.
        return mLicenseService != null ? mLicenseService.getPreviousSubscriptionType() : 0;
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.license.LicenseManager#getSubscriptionExpiryTime()
     */
    @Override
    public long getSubscriptionExpiryTime() {
        initializationCheck();
        return mLicenseService != null ? mLicenseService.getSubscriptionExpiryTime() : 0;
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.license.LicenseManager#getSubscriptionType()
     */
    @Override
    public int getSubscriptionType() {
        initializationCheck();
        return mLicenseService != null ? mLicenseService.getSubscriptionType() : 0;
    }

    /*
     * (non-Javadoc)
     * @see com.intel.android.service.GenericDelegable#initialize()
     */
    @Override
    public void initialize() {
        // The service is initialized before super.initialize(); with no service, only the base
        // class initializes.
        if (mLicenseService != null) {
            mLicenseService.initialize();
        }
        super.initialize();
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.license.LicenseManager#isFeatureEnabled(java.lang.String)
     */
    @Override
    public boolean isFeatureEnabled(String uri) {
        initializationCheck();
        // initializationCheck runs before every query, even when no service was added.
        return mLicenseService != null ? mLicenseService.isFeatureEnabled(uri) : false;
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.license.LicenseManager#isFeaturePremium(java.lang.String)
     */
    @Override
    public boolean isFeaturePremium(String uri) {
        initializationCheck();
        return mLicenseService != null ? mLicenseService.isFeaturePremium(uri) : false;
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.license.LicenseManager#isFeatureVisible(java.lang.String)
     */
    @Override
    public boolean isFeatureVisible(String uri) {
        initializationCheck();
        return mLicenseService != null ? mLicenseService.isFeatureVisible(uri) : false;
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.license.LicenseManager#notifyLicenseChanged()
     */
    @Override
    public void notifyLicenseChanged() {
        // Observers run on the calling thread in the order snapshot() returns them; an exception
        // thrown by one leaves the loop, so the rest are not called.
        for (LicenseObserver observer : mObservers.snapshot()) {
            observer.onLicenseChanged();
        }
    }

    /*
     * (non-Javadoc)
     * @see com.zenrivio.license.LicenseManager#notifyLicenseChangedAsync()
     */
    @Override
    public void notifyLicenseChangedAsync() {
        // Wraps notifyLicenseChanged in a Runnable handed to AsyncExecutor.execute, so the
        // observers are called wherever that executor runs the task.
        AsyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                notifyLicenseChanged();
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see com.intel.android.inflater.Inflater.ItemContainer#onFinishInflate()
     */
    @Override
    public void onFinishInflate() {
    }

    /*
     * (non-Javadoc)
     * @see com.intel.android.service.GenericDelegable#onLowMemory()
     */
    @Override
    public void onLowMemory() {
        // Forwarded to the service when one was added; otherwise nothing happens.
        if (mLicenseService != null) {
            mLicenseService.onLowMemory();
        }
    }

    @Override
    public void registerLicenseObserver(LicenseObserver observer) {
        mObservers.add(observer);
    }

    /*
     * (non-Javadoc)
     * @see com.intel.android.service.GenericDelegable#reset()
     */
    @Override
    public void reset() {
        // Forwarded to the service when one was added; otherwise nothing happens.
        if (mLicenseService != null) {
            mLicenseService.reset();
        }
    }

    @Override
    public void unregisterLicenseObserver(LicenseObserver observer) {
        mObservers.remove(observer);
    }
}
