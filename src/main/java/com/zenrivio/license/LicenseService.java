/*
 * Back end that LicenseManagerImpl forwards to: license queries by feature string, plus the
 * initialize, onLowMemory and reset calls the manager passes on.
 */
package com.zenrivio.license;

public interface LicenseService {
    public int getPreviousSubscriptionType();

    public long getSubscriptionExpiryTime();

    public int getSubscriptionType();

    public void initialize();

    public boolean isFeatureEnabled(String uri);

    public boolean isFeaturePremium(String uri);

    public boolean isFeatureVisible(String uri);

    public void onLowMemory();

    public void reset();
}
