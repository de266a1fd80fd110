package com.zenrivio.utils;

import com.intel.android.log.Logger;

public class AppVersionNumber
{
    private int major = 0;

    private int minor = 0;

    private int micro = 0;

    /*
     * (non-Javadoc)
     * Inital the version number
     * 
     * @param a version
     */
    public AppVersionNumber(String strVer)
    {
        // Splits on a literal dot; parts not given stay 0, so "2.3" reads as 2.3.0. A non-numeric
        // part stops parsing, and the parts before it keep their values.
        String[] nums = strVer.split("\\.");
        try {

            if (nums.length > 0)
                major = Integer.parseInt(nums[0]);
            if (nums.length > 1)
                minor = Integer.parseInt(nums[1]);
            if (nums.length > 2)
                micro = Integer.parseInt(nums[2]);
        } catch (NumberFormatException e) {
            Logger.error(TAG, "can't parse the app version " + e);
        }
    }

    /*
     * (non-Javadoc)
     * compare to two veresion
     * 
     * @param another version
     * 
     * @return if another version is the latest, return the positive difference
     * of the first differing part; else return -1;
     */
    public int compareTo(AppVersionNumber newVersion)
    {
        // Returns the positive gap at the first differing part when newVersion is newer, else -1.
        // For example, 1.2.3 against 1.4.0 returns 2.
        int a = (newVersion.major - major);
        if (a > 0)
            return a;
        else if (a < 0)
            return -1;
        else {
            a = (newVersion.minor - minor);
            if (a > 0)
                return a;
            else if (a < 0)
                return -1;
            else {
                // Equal versions also return -1, so only a positive result means newer.
                a = (newVersion.micro - micro);
                if (a > 0)
                    return a;
                else
                    return -1;
            }
        }
    }

    /** The tag for logging. */
    private static final String TAG = "AppVersionNumber";
}
