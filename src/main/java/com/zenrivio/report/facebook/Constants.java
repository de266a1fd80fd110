/*
 * Holds the storage name, property keys and default values that the Facebook report channel reads
 * and that its storage fills during migration.
 */
package com.zenrivio.report.facebook;

final class Constants {

    public static final String STORAGE_NAME                   = "report.facebook";
    public static final String PROPERTY_ENABLED               = "fb_enabled";
    public static final String PROPERTY_APPLICATION_ID       = "fb_id";

    static boolean DEFAULT_ENABLED                          = true;
    static final String DEFAULT_APPLICATION_ID                = "YOUR_FACEBOOK_APP_ID";

}
