/*
 * Menu entry for the wipe feature that leads to the fragment class WipeFragment. It builds its
 * permission list from the WipeFragment.permissionsByKey lookups for the WipeCommand keys, and
 * sets the entry's icon, title and target class.
 */
package com.ixsarix.fragments;

import android.content.Context;
import android.os.Bundle;

import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.resources.R;
import com.ixsarix.commands.WipeCommand;
import com.ixsarix.utils.CommonPhoneUtils;

import java.util.HashSet;
import java.util.Set;

public class WipeEntryFragment extends FeatureFragment {

    @Override
    public String[] getPermissions() {
        String[] perm = null;
        Set<String> set = null;
        // Without an attached activity this returns null, not an empty array.
        if (this.getActivity() == null) {
            perm = null;
        } else {
            // A HashSet keeps only one copy of a permission that two keys map to, and the order of
            // the array is not fixed.
            set = new HashSet<String>();

            set.add(WipeFragment.permissionsByKey.get(WipeCommand.Keys.c));
            set.add(WipeFragment.permissionsByKey.get(WipeCommand.Keys.mc));
            if (CommonPhoneUtils.isPhoneCapable(this.getActivity())) {
                set.add(WipeFragment.permissionsByKey.get(WipeCommand.Keys.cl));
                set.add(WipeFragment.permissionsByKey.get(WipeCommand.Keys.d));
            }
            perm = set.toArray(new String[0]);
        }
        return perm;
    }

    @Override
    public String getTrigger() {
        return "Wipe";
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setBackgroundResource(R.drawable.bg_entry_last);
    }

    @Override
    protected void onInitializeAttributes(final Context context) {
        super.onInitializeAttributes(context);
        mAttrFeature = context.getString(R.string.feature_wipe);
        mAttrIcon = R.drawable.ws_wipe_now;
        mAttrDisabledIcon = R.drawable.ws_wipe_disabled;
        mAttrTitle = context.getText(R.string.ws_wipe_fragment_title);
        // The entry's target is given as a fully qualified class name string.
        mAttrFragmentClass = "com.ixsarix.fragments.WipeFragment";
        mConfigFeaturePermission = true;
    }

}
