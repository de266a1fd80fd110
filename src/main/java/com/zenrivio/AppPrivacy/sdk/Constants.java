/*
 * Holds the integer codes for the privacy SDK: scan schedule intervals, rating flags, scan-type
 * flags and risk levels. Rating and scan-type values are powers of two, so they combine into bit
 * masks. Interval and risk-level values are plain ordered codes.
 */
package com.zenrivio.AppPrivacy.sdk;

public class Constants {

    // Scheduled privacy scan intervals.
    public static final int PRIVACY_OSS_INTERVAL_NEVER = 0;
    public static final int PRIVACY_OSS_INTERVAL_DAILY = 1;
    public static final int PRIVACY_OSS_INTERVAL_WEEKLY = 2;

    // Privacy rating types.
    public static final int PRIVACY_RATING_HIGH = 1;
    public static final int PRIVACY_RATING_MEDIUM = 2;
    public static final int PRIVACY_RATING_LOW = 4;
    public static final int PRIVACY_RATING_GOOD = 8;
    public static final int PRIVACY_RATING_UNKNOWN = 16;
    /**
     * ANALYZED ORs the four rated flags, 1|2|4|8 = 15. ALL adds UNKNOWN (16) to give 31, so a mask
     * test against ALL matches any rating.
     */
    public static final int PRIVACY_RATING_ANALYZED = PRIVACY_RATING_HIGH | PRIVACY_RATING_MEDIUM | PRIVACY_RATING_LOW | PRIVACY_RATING_GOOD;
    public static final int PRIVACY_RATING_ALL = PRIVACY_RATING_ANALYZED | PRIVACY_RATING_UNKNOWN;

    /**
     * Integer used for creating bit mask for various scan types.
     */

    public static final int PRIVACY_SCAN_TYPE_ODS = 1;
    public static final int PRIVACY_SCAN_TYPE_OSS = 2;
    public static final int PRIVACY_SCAN_TYPE_OAS = 4;
    public static final int PRIVACY_SCAN_TYPE_OIS = 8;

    /**
     * Risk levels run consecutively from 0 to 4 rather than as bit flags, so they cannot be OR-ed
     * together like the rating values.
     */
    public static final int PRIVACY_RISK_LEVEL_UNKNOWN = 0;
    public static final int PRIVACY_RISK_LEVEL_GOOD = 1;
    public static final int PRIVACY_RISK_LEVEL_LOW = 2;
    public static final int PRIVACY_RISK_LEVEL_MEDIUM = 3;
    public static final int PRIVACY_RISK_LEVEL_HIGH = 4;
}
