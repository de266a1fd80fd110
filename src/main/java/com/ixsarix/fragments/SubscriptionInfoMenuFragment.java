/*
 * Adds a subscription-info option menu item that opens the payment screen and reports its use.
 * onInitializeAttributes fills the base MenuFragment's attributes, onPrepareOptionsMenu hides the
 * item unless the user is registered and isMSSBOn is false, and onPrepareReport fills the
 * analytics fields.
 */
package com.ixsarix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.provider.User;
import com.zenrivio.report.Report;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.QuaveVexIntents;

public class SubscriptionInfoMenuFragment extends MenuFragment {


    @Override
    protected void onInitializeAttributes(Context cntxt) {
        super.onInitializeAttributes(cntxt);

        // default settings based on MenuFragment functionality
        mAttrTitle = cntxt.getText(R.string.ws_payment_sub_info);
        mAttrIcon = R.drawable.ws_menu_info_details;
        // Placed 100 after the settings entry's order. The same value doubles as the item id, so
        // onPrepareOptionsMenu can find the item.
        mAttrOrder = cntxt.getResources().getInteger(R.integer.menu_settings) + 100;
        mAttrItemId = mAttrOrder;
        mAttrIntent = QuaveVexIntents.SHOW_PAYMENT_ACTIVITY.toString();
        Bundle extras = new Bundle();
        extras.putString("ga_data_trail", "SubscriptionInfoMenuFragment");
        mAttrExtras = extras;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Hide the item if appropriate

        MenuItem item = menu.findItem(mAttrItemId);
        if (item != null) {
            Context activity = getActivity();
            
            boolean userReg = User.getBoolean(activity, "user_registered");
            ConfigManager configManager = ConfigManager.getInstance(activity);

            boolean mssbon = configManager.isMSSBOn();

            // Visible only for a registered user while isMSSBOn is false.
            item.setVisible(!mssbon && userReg);
        }
    }

    @Override
    protected boolean onPrepareReport(Report report) {
        // Every field is a fixed string, so each use of the item yields the same report, labelled
        // Subscription.
        report.putField("event", "application_header_context_menu");
        report.putField("feature", "General");
        report.putField("category", "Application");
        report.putField("action", "Header - Context Menu");
        report.putField("interactive", "true");
        report.putField("userInitiated", "true");
        report.putField("label", "Subscription");

        return true;
    }
    
}
