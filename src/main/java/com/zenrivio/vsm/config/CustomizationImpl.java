/*
 * Reads feature switches and string overrides from a bundled INI resource and answers lookups from
 * them. Features become one bitmask and strings a map, both rebuilt by loadCutomizations, which
 * the constructor calls. Errors while loading are swallowed, so items the parser can't supply fall
 * back to their defaults.
 */
package com.zenrivio.vsm.config;

import android.content.Context;

import com.zenrivio.resources.R;
import com.zenrivio.utils.INIParser;

import java.util.HashMap;

final class CustomizationImpl extends Customization {
    protected int mFeatureList = 0;
    protected final HashMap<CustomizedString, String> mCustomizedList;
    
    protected CustomizationImpl(Context context) {
        super(context);
        mCustomizedList = new HashMap<Customization.CustomizedString, String>();
        loadCutomizations(context);
    }

    @Override
    public String getCustomizedString(CustomizedString string) {
        String value = mCustomizedList.get(string);
        if (value == null) {
            return string.getDefault();
        }
        return value;
    }

    @Override
    public boolean isFeatureEnabled(CustomizedFeature item) {
        // Tests whether the item's id bits overlap the mask, e.g. id 4 against mask 6 gives true.
        return (0 != ( mFeatureList & item.getId()));
    }

    @Override
    public void loadCutomizations(Context context) {
        INIParser parser = new INIParser();
        try {
            parser.load(context.getResources().openRawResource(R.raw.vsm_customization));
        } catch (Exception e) {
        }

        String value;

        // Reset before reloading so flags from an earlier call don't persist.
        mFeatureList = 0;
        for (CustomizedFeature item : CustomizedFeature.values()) {
            value = parser.getValue("CustomizedFeature", item.toString());
            // An explicit value overrides the default: any text other than case-insensitive "true"
            // disables the feature.
            if ((value != null && Boolean.valueOf(value) == true) || (value == null && item.getDefault() == true)) {
                mFeatureList |= item.getId();
            }
        }

        mCustomizedList.clear();
        for (CustomizedString item : CustomizedString.values()) {
            // String overrides are read from the same section, keyed by item.toString(); items
            // absent there keep their defaults.
            value = parser.getValue("CustomizedFeature", item.toString());
            if (value != null) {
                mCustomizedList.put(item, value);
            }
        }
    }
}
