/*
 * Declares the restore feature entry: the permissions it needs, its icons and title, and the
 * fragment it opens.
 */
package com.ixsarix.fragments;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.resources.R;
import com.ixsarix.utils.CommonPhoneUtils;

import java.util.HashSet;
import java.util.Set;

public class RestoreEntryFragment extends FeatureFragment {
    
    @Override
    public String[] getPermissions() {
        // Returns null while detached, since the SMS support check needs an activity.
        if (getActivity() == null) {
            return null;
        }
        Set<String> permissions = new HashSet<String>();
        permissions.add(Manifest.permission.READ_CONTACTS);
        // READ_CONTACTS is always requested, and READ_SMS only below KitKat on devices that
        // support SMS.
        if( CommonPhoneUtils.isSmsSupported(getActivity())
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            permissions.add(Manifest.permission.READ_SMS);
        }
        return permissions.toArray(new String[]{});
    }
    
    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        mAttrFeature = context.getString(R.string.feature_restore);
        mAttrIcon = R.drawable.ws_restore;
        mAttrDisabledIcon =  R.drawable.ws_restore_disabled;
        mAttrTitle = context.getText(R.string.ws_restore_fragment_title);
        // The target fragment is given as a fully qualified class name string rather than a class
        // reference.
        mAttrFragmentClass = "com.ixsarix.fragments.RestoreMenuFragment";
        mConfigFeaturePermission = true;
    }

    @Override
    public String getTrigger() {
        return "Restore";
    }
}
