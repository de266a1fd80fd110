/*
 * Entry fragment whose only change from its superclass is the dc_summary layout, set after
 * inherited attribute setup.
 */
package com.zenrivio.devicecontrol.fragments;

import android.content.Context;

import com.zenrivio.fragment.toolkit.EntryFragment;
import com.zenrivio.resources.R;

public class DeviceControlSummary extends EntryFragment {

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		mAttrLayout = R.layout.dc_summary;
	}

}
