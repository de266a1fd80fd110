/*
 * Settings entry for call blocking whose title is the module name, using the with_no_sms string
 * from API level 19 on and the plain one below it.
 */
package com.zenrivio.csf.fragments;

import android.content.Context;
import android.os.Build;

import com.zenrivio.fragment.toolkit.MonoFeatureFragment;
import com.zenrivio.resources.R;

public class CSFSettingsEntryFragment extends MonoFeatureFragment {

	@Override
	protected void onInitializeAttributes(Context context) {
		if (Build.VERSION.SDK_INT < 19) {
			mAttrTitle = context.getText(R.string.csf_module_name);
		} else {
			mAttrTitle = context.getText(R.string.csf_module_name_with_no_sms);
		}
	}
}
