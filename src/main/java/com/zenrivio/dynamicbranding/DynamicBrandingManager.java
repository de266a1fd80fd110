/*
 * Branding service interface, looked up under NAME: callers register or unregister observers,
 * start a branding run with an observer, block until it ends, query its state as one of the STATE
 * constants, and read or set the branding id.
 */
package com.zenrivio.dynamicbranding;

public interface DynamicBrandingManager {

    /** Service name */
    public static final String NAME = "mfe.dynamic-branding";

    /** Branding finished and up-to-date. */
    public final static int STATE_UPTODATE = 0;

    /** Branding not started/finished, outdated. */
    public final static int STATE_OUTDATED = -2;

    /** Branding is in progress. */
    public final static int STATE_IN_PROGRESS = -1;

    public void registerDynamicBrandingObserver(DynamicBrandingObserver observer);

    public void unregisterDynamicBrandingObserver(DynamicBrandingObserver observer);

    public void startDynamicBranding(DynamicBrandingObserver observer);

    public void waitForDynamicBranding();

    public int getDynamicBrandingState();

    public String getBrandingId();

    public void setBrandingId(String id);

}
