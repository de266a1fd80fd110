/*
 * Provides a menu item that opens the legal terms web page in a browser. The item is shown only
 * when the license-agreement menu option is enabled in configuration.
 */
package com.zenrivio.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;

import com.intel.android.log.Logger;
import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.wsstorage.ConfigManager;

import java.util.List;

public class LicenseAgreementMenu extends MenuFragment {
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Activity activity = getActivity();
        // A detached fragment has no activity, so the menu is left as is and super is not called.
        if ( null == activity ) {
            return;
        }
        super.onPrepareOptionsMenu(menu);
        MenuItem licenseAgreeMenuItem = menu
                .findItem(mAttrItemId);
        if (null != licenseAgreeMenuItem) {
            boolean enabled = ConfigManager.getInstance(activity.getApplicationContext()).getBooleanConfig(
                    ConfigManager.Configuration.ENABLE_LICENSE_AGREE_MENU_OPTION);
            licenseAgreeMenuItem.setVisible(enabled);
        }
    }


    @Override
    public boolean takeAction() {
        boolean result = false;
        Activity activity = getActivity();
        if ( null == activity ) {
            return false;
        }

        Intent licenseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/consumer/en-us/legal.html"));
        // The intent is started only when some activity resolves it, and ActivityNotFoundException
        // is still caught and logged. True is returned only when startActivity succeeded, so the
        // caller can tell whether the action ran.
        List<ResolveInfo> resolveInfoList = activity.getPackageManager().queryIntentActivities(licenseIntent, 0);

        if(resolveInfoList.size()> 0) {
            try {
                startActivity(licenseIntent);
                result = true;
            } catch (ActivityNotFoundException e) {
                Logger.error("LicenseAgreementMenu", e.toString());
            }
        }
        return result;
    }
}
