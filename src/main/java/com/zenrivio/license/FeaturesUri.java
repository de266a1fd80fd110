/*
 * Holds a list of feature names and answers whether that list is enabled, visible or premium by
 * asking LicenseManagerDelegate about each name. The list comes from a string split on '|'
 * characters, or from FeatureDefaults.features when the string is null or empty. The shared
 * Default instance uses the defaults and has no context. Enabled and visible need any one feature
 * to pass, while premium needs all of them.
 */
package com.zenrivio.license;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.config.FeatureDefaults;

import java.util.regex.Pattern;

public final class FeaturesUri {
    private static final Pattern URI_PATTERN = Pattern.compile("\\|");
    private static final String[] DEFAULT_FEATURES = FeatureDefaults.features;
    public static final FeaturesUri Default = new FeaturesUri();
    private final Context mContext;
    private final String[] mFeatures;

    private FeaturesUri() {
        mContext = null;
        mFeatures = DEFAULT_FEATURES;
    }

    public FeaturesUri(Context context, String uri) {
        mContext = context.getApplicationContext();
        if (!TextUtils.isEmpty(uri)) {
            // Pattern.split drops trailing empty strings: "a|b|" gives {"a", "b"}, "|a" gives {"",
            // "a"}, and "|" gives an empty array, which the checks below treat as no feature set.
            mFeatures = URI_PATTERN.split(uri);
        } else {
            mFeatures = DEFAULT_FEATURES;
        }
    }

    public String[] getFeatures() {
        return mFeatures;
    }

    public boolean isEnable() {
        String[] uris = getFeatures();

        if ((uris == null) || (uris.length <= 0)) {
            return true; // NO feature set, always enabled
        }
        // A new delegate is made on each call; it reuses the cached service once one has been
        // found.
        LicenseManager mLmgr = new LicenseManagerDelegate(mContext);
        for (String uri : getFeatures()) {
            if (mLmgr.isFeatureEnabled(uri)) {
                return true;
            }
        }
        return false;
    }

    public boolean isPremium() {
        String[] uris = getFeatures();

        // An empty list gives false here, while isEnable and isVisible give true for it.
        if ((uris == null) || (uris.length <= 0)) {
            return false; // NO feature set, can NOT be premium
        }

        LicenseManager mLmgr = new LicenseManagerDelegate(mContext);
        for (String uri : getFeatures()) {
            if (!mLmgr.isFeaturePremium(uri)) {
                return false;
            }
        }
        return true;
    }

    public boolean isVisible() {
        String[] uris = getFeatures();

        if ((uris == null) || (uris.length <= 0)) {
            return true; // NO feature set, always visible
        }

        LicenseManager mLmgr = new LicenseManagerDelegate(mContext);
        for (String uri : uris) {
            if (mLmgr.isFeatureVisible(uri)) {
                return true;
            }
        }
        return false;
    }
}
