/*
 * Shows the base menu item only where the device reports a security report as available; when not
 * attached to an activity, the base preparation is skipped too.
 */
package com.ixsarix.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.zenrivio.fragment.toolkit.MenuFragment;
import com.ixsarix.utils.CommonPhoneUtils;

public class SecurityReportMenuFragment extends MenuFragment {

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            super.onPrepareOptionsMenu(menu);

            MenuItem item = menu.findItem(mAttrItemId);
            if (item != null) {

                item.setVisible(CommonPhoneUtils.isSecurityReportAvailable(activity));

            }
        }
    }
}
