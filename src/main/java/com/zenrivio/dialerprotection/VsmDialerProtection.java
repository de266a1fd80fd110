/*
 * Supplies the attributes of the dialer protection feature entry: the feature key, its title, and
 * the icons for the enabled and disabled states, all set after the base class has applied its own.
 */
package com.zenrivio.dialerprotection;

import android.content.Context;

import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.resources.R;

public class VsmDialerProtection extends FeatureFragment {

	@Override
    protected void onInitializeAttributes(final Context context) {
        super.onInitializeAttributes(context);

        // general attributes
        mAttrFeature = context.getString(R.string.feature_dialerprotection);
        mAttrTitle = context.getString(R.string.safe_dial_module_title);

        mAttrIcon = R.drawable.dialerprotected;
        mAttrDisabledIcon = R.drawable.dialerprotected_disabled;
    }
}
