/*
 * Feature entry for the whitelist, whose summary text depends on the platform version.
 */
package com.zenrivio.csf.fragments;

import android.content.Context;
import android.os.Build;

import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.resources.R;

/**
 * YesList Feature Fragment from FeatureFragment
 */

public class YesListFeatureFragment extends FeatureFragment {
	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		// From KitKat on, the csf_des_whitelist_with_no_sms string is shown instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			mAttrSummary = context.getString(R.string.csf_des_whitelist);
		} else {
			mAttrSummary = context.getString(R.string.csf_des_whitelist_with_no_sms);
		}
	}
}
