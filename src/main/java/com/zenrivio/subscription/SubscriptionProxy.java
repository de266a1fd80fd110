package com.zenrivio.subscription;

import android.content.Intent;
import android.os.Parcelable;

/**
 * This interface allows the implementation of the protocol to request the subscription
 * to the distribution server, and to return the subscription in a format known by the framework.
 */
public interface SubscriptionProxy<T extends Parcelable> {

    /**
     * Initialization event for Subscription Proxy
     */
    public void initialize();

    /**
     * Release event for Subscription Proxy
     */
    public void release();

    /**
     * Get the fallback subscription when the connector is bypassed
     * @param discreet truth if fallback is discreet or not.
	 * @return SubscriptionContainer subscription
	 */
	public SubscriptionContainer<T> getFallbackSubscriptionForBypass(boolean discreet);

    /**
     * Retrieves cached subscription
     * @return Subscription container representing cache data
     */
    public SubscriptionContainer<T> retrieveCachedSubscription();

    /**
     * Request the subscription from the distribution servers.
     * @param intent Intent that originated the query request
     * @return Subscription container representing the retrieved subscription.
     */
    public SubscriptionContainer<T> retrieveSubscription(Intent intent);

}
