/*
 * Hides the keywords feature entry from API level 19 on; below that, it defers to the base class's
 * visibility rule.
 */
package com.zenrivio.csf.fragments;

import android.os.Build;

import com.zenrivio.fragment.toolkit.FeatureFragment;

public class KeywordsFeatureFragment extends FeatureFragment {

    @Override
    protected boolean isFeatureVisible() {
        if (Build.VERSION.SDK_INT >= 19) {
            return false;
        } else {
            return super.isFeatureVisible();
        }
    }

}
