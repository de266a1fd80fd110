/*
 * Controls one menu item that offers login before registration and subscription info after it.
 * onPrepareOptionsMenu caches the item and refreshes its title and visibility. takeAction opens
 * the payment or phone-activation screen and sets actionPending, so repeated taps do nothing until
 * onResume or the next menu preparation clears the flag.
 */
package com.ixsarix.fragments;

import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.provider.User;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.QuaveVexIntents;

public class LogInActionBarFragment extends MenuFragment {

	private MenuItem loginMenuItem = null;
	private boolean actionPending = false;

	private void updateLoginItem() {
	     FragmentActivity activity = getActivity();
	     if (activity != null && loginMenuItem != null ) {
    	     boolean disableRegistration = ConfigManager.getInstance(activity).getBooleanConfig(ConfigManager.Configuration.FORCE_REGISTRATION);
    	     // Visibility first follows FORCE_REGISTRATION; for a registered user below SDK 13 it
    	     // is then forced off whatever that config says.
    	     loginMenuItem.setVisible(!disableRegistration);
	         if (User.getBoolean(activity, "user_registered")){
	             if (Build.VERSION.SDK_INT < 13) {
	                 loginMenuItem.setVisible(false);
	             } else {
	                 loginMenuItem.setTitle(R.string.ws_payment_sub_info);
	             }
	         } else {
	             loginMenuItem.setTitle(R.string.main_menu_login);
	         }
	     }
	}
	
	@Override
    public void onPrepareOptionsMenu(Menu menu) {
	    super.onPrepareOptionsMenu(menu);
        loginMenuItem = menu.findItem(this.mAttrItemId);
        actionPending = false;
	    updateLoginItem();
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    actionPending = false;
	}
	
    @Override
    public boolean takeAction() {
        checkReportEvent();
        // Returns false while an action is pending or when no activity is attached;
        // checkReportEvent still runs before this check.
        if (!actionPending) {
            actionPending = true;
            FragmentActivity activity = getActivity();
            if (activity != null) {
                return startActivity(User.getBoolean(activity, "user_registered") 
                    ? QuaveVexIntents.SHOW_PAYMENT_ACTIVITY.toString() 
                        :   QuaveVexIntents.ACTIVATE_PHONE.toString());
            }
        }
        return false;
    }

}
