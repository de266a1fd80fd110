package com.zenrivio.report.analytics;

/**
 * Analytics constants.
 */
final class Constants {
    /**
     * Analytics storage name.
     */
    public static final String STORAGE_NAME = "report.analytics";

    /**
     * Analytics enabled property.
     */
    public static final String PROPERTY_ENABLED = "analytics_enabled";

    /**
     * Google Analytics account ID property.
     */
    public static final String PROPERTY_GA_ACCOUNT = "ga_account";

    /**
     * Google Analytics dispatch period property.
     */
    public static final String PROPERTY_GA_DISPATCH_PERIOD = "ga_dispatch_period";

    /**
     * Default Google Analytics account.
     */
    static final String DEFAULT_GA_ACCOUNT = "UA-00000000-0";

    /**
     * Default dispatch interval in seconds.
     */
    static final int DEFAULT_GA_DISPATCH_PERIOD = 60 * 60 * 24;

    /**
     * Default Analytics enabled setting.
     */
    static boolean DEFAULT_ENABLED = true;
}
