/*
 * Enumerates four feature categories and maps each to a localized label string from app resources.
 */
package com.zenrivio.fragment.toolkit;

import android.content.Context;

import com.zenrivio.resources.R;

public enum FeatureCategory {
    FEATURE_CATEGORY_SECURITY, FEATURE_CATEGORY_ANTITHEFT, FEATURE_CATEGORY_PRIVACY, FEATURE_CATEGORY_PERFORMANCE;

    /**
     * Label comes from the category argument, not from the constant it is called on; a null
     * category throws NullPointerException at the switch, and the empty default is returned only
     * if no case matches.
     */
    public String getLabel(Context context,FeatureCategory category) {
        String label = "";
        switch (category) {
        case FEATURE_CATEGORY_SECURITY:
            label = context.getString(R.string.feature_category_security);
            break;
        case FEATURE_CATEGORY_ANTITHEFT:
            label = context.getString(R.string.feature_category_antitheft);
            break;
        case FEATURE_CATEGORY_PRIVACY:
            label = context.getString(R.string.feature_category_privacy);
            break;
        case FEATURE_CATEGORY_PERFORMANCE:
            label = context.getString(R.string.feature_category_performance);
            break;
        }
        return label;
    }
}
