/*
 * Caches one Restriction per manufacturer name and inversion flag, and reports whether the device
 * maker matches that name. get keeps two lazily created maps, one for normal and one for inverse
 * lookups, so repeated calls with the same arguments return the same instance; supports compares
 * Build.MANUFACTURER once and keeps the answer for every later call.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;

public class ManufacturerRestriction implements Restriction {
    private static HashMap<String, Restriction> NORMAL_RESTRICTIONS;
    private static HashMap<String, Restriction> INVERSE_RESTRICTIONS;

    private final String mManufacturer;
    private final boolean mInverse;
    private Boolean mResult;

    protected ManufacturerRestriction(String manufacturer, boolean inverse) {
        mResult = null;
        mManufacturer = manufacturer;
        mInverse = inverse;
    }

    public static synchronized Restriction get(String manufacturer, boolean inverse) {
        HashMap<String, Restriction> map;

        if (!inverse) {
            if (NORMAL_RESTRICTIONS == null) {
                NORMAL_RESTRICTIONS = new HashMap<String, Restriction>();
            }

            map = NORMAL_RESTRICTIONS;
        } else {
            if (INVERSE_RESTRICTIONS == null) {
                INVERSE_RESTRICTIONS = new HashMap<String, Restriction>();
            }

            map = INVERSE_RESTRICTIONS;
        }

        Restriction restriction = map.get(manufacturer);

        if (restriction == null) {
            restriction = new ManufacturerRestriction(manufacturer, inverse);
            map.put(manufacturer, restriction);
        }

        return restriction;
    }

    @Override
    public synchronized boolean supports(Context context) {
        if (mResult == null) {
            // The normal form is true only when the maker equals mManufacturer exactly and
            // case-sensitively, and the inverse form only when it differs; example: equal maker
            // with inverse false gives true == false, which is false, so the result is true.
            mResult = Build.MANUFACTURER.equals(mManufacturer) == mInverse ? false : true;
        }

        return mResult;
    }
}
