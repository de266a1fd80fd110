/*
 * Block-list feature entry that keeps the base attributes and then sets the summary. It uses the
 * with_no_sms blacklist description from API level 19 on and the plain one before that.
 */
package com.zenrivio.csf.fragments;

import android.content.Context;
import android.os.Build;

import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.resources.R;

public class NoListFeatureFragment extends FeatureFragment {

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);

        if (Build.VERSION.SDK_INT < 19) {
            mAttrSummary = context.getString(R.string.csf_des_blacklist);
        } else {
            mAttrSummary = context
                    .getString(R.string.csf_des_blacklist_with_no_sms);
        }
    }

}
