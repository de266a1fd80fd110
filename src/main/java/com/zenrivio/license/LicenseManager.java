package com.zenrivio.license;

/**
 * License queries and change notifications, obtained from ServiceManager under NAME.
 * LicenseManagerImpl returns NAME from getName so it is found under this key.
 */
public interface LicenseManager {
    /**
     * An unique name used to retrieve the interface by {@link com.intel.android.service.ServiceManager
     * ServiceManager}.
     */
    public static final String NAME = "mfe.mls";

    /**
     * Payment type: uninitialized
     */
    public static final int PAYMENT_UNINITILIZED = 0;

    /**
     * Payment type: trial
     */
    public static final int PAYMENT_TRIAL = 1;

    /**
     * Payment type: free
     */
    public static final int PAYMENT_FREE = 2;

    /**
     * Payment type: full, periodic
     */
    public static final int PAYMENT_FULLPERIODIC = 3;

    /**
     * Payment type: full, unlimited
     */
    public static final int PAYMENT_FULLUNLIMITED = 4;

    /**
     * Payment type: unregistered
     */
    public static final int PAYMENT_UNREGISTERED = 5;

    /**
     * Payment type: unregistered after expiration
     */
    public static final int PAYMENT_UNREGISTERED_EXPIRED = 6;

    /**
     * The shown implementations return 0 here and from getSubscriptionType when no backing service
     * exists. 0 equals PAYMENT_UNINITILIZED.
     */
    public int getPreviousSubscriptionType();

    /**
     * Get subscription expiry time.
     *
     * @return Product subscription expiry time in long integer.
     */
    public long getSubscriptionExpiryTime();

    /**
     * Get the subscription type for the Product
     *
     * @return Product subscription type. See PAYMENT_* values. It must be one of the following
     *         values:<br>
     *         <br>
     *         {@link #PAYMENT_FREE} {@link #PAYMENT_TRIAL} {@link #PAYMENT_FULLUNLIMITED}
     *         {@link #PAYMENT_FULLPERIODIC} {@link #PAYMENT_UNREGISTERED}
     *         {@link #PAYMENT_UNREGISTERED_EXPIRED}
     *
     */
    public int getSubscriptionType();

    /**
     * Each query takes a single feature string, as split out of a FeaturesUri.
     */
    public boolean isFeatureEnabled(String feature);

    public boolean isFeaturePremium(String feature);

    public boolean isFeatureVisible(String feature);

    public void notifyLicenseChanged();

    /**
     * The async variant returns without waiting for the observers.
     */
    public void notifyLicenseChangedAsync();

    /**
     * Registered observers receive onLicenseChanged on each notification.
     */
    public void registerLicenseObserver(LicenseObserver observer);

    public void unregisterLicenseObserver(LicenseObserver observer);
}
