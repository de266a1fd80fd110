/*
 * Adds a Buy menu item and handles what happens when it is chosen. The item is shown only when the
 * subscription type is not 4, purchase controls are enabled and isMSSBOn is false. takeAction
 * sends unregistered users to phone activation with extras naming the buy-now action. Registered
 * users either open purchase in a browser, go through ODTUtils when ODT is enabled, or see dialog
 * 1. Payment method 0 under ODT shows dialog 2 with the server login URL.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.zenrivio.app.AlertDialog;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.provider.Product;
import com.zenrivio.provider.User;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.report.Report;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.MessageUtils;
import com.ixsarix.utils.ODTUtils;
import com.ixsarix.utils.StringUtils2;
import com.ixsarix.utils.QuaveVexIntents;

public class BuyNowMenuFragment extends MenuFragment {

    @Override
    protected Dialog onCreateDialog(final int id) {
        final Context context = getActivity().getApplicationContext();
        Dialog dialog = null;

        // Id 2 shows the server login URL inserted into the go-to-PC message.
        if (2 == id) {
            String macsUrl = ConfigManager.getInstance(context)
            .getStringConfig(ConfigManager.Configuration.SERVER_LOGIN_URL);
            final String subtitle = StringUtils2.formatPlaceholders(
                    getString(R.string.ws_payment_go_to_pc),
                    new String[] { macsUrl });

            dialog = new AlertDialog.Builder(getActivity())
               .setMessage(subtitle)
               .setTitle(
                    Product.getString(context, "product_name"))
               .setNeutralButton(R.string.ok_string,
                     1,
                     new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(final DialogInterface dialog,
                               final int which) {
                             // Do nothing, just close the dialog
                         }
                     })
               .create();
            dialog.setOnKeyListener(MessageUtils.searchKeyListener);
         }
        else if (1 == id) {
            String title = getString(R.string.ws_payment_buy_now_interim);
            String productName = RegPolicyManager.getInstance(context).getAppName();
            // If getConfig throws UseConfigSpecificMethod, the title keeps its unfilled
            // placeholders.
            try {
                ConfigManager configManager = ConfigManager.getInstance(context);
                String urlName = configManager.getConfig(ConfigManager.Configuration.SERVER_LOGIN_URL)
                        .getValue();
                String[] toReplace = new String[] { productName, urlName };
                title = StringUtils2.formatPlaceholders(title, toReplace);
            } catch (UseConfigSpecificMethod e) {
            }
            dialog = new AlertDialog.Builder(getActivity())
               .setTitle(productName)
               .setMessage(title,true)
              .setPositiveButton(getString(R.string.ok_string),
                     1,
                     new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(final DialogInterface dialog,
                               final int which) {
                             //do nothing
                         }
                     })
              .create();
      }
        else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onInitializeAttributes(final Context context) {
        super.onInitializeAttributes(context);

        mAttrTitle = context.getText(R.string.buy_button);
        mAttrIcon = R.drawable.ws_buy_now;
        // The item id equals the order (the settings menu integer plus 400), so
        // onPrepareOptionsMenu finds the item by that same number.
        mAttrOrder = context.getResources().getInteger(R.integer.menu_settings) + 400;
        mAttrItemId = mAttrOrder;
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        final Activity activity = getActivity();

        if (activity != null) {
            super.onPrepareOptionsMenu(menu);

            final MenuItem buyItem = menu.findItem(mAttrItemId);
            final ConfigManager manager = ConfigManager
                    .getInstance(activity);
            if (buyItem != null) {
                // Show the buy item only if the subscription type is not 4
                // and purchase controls are enabled.
                final boolean isItemShown = 4 != new LicenseManagerDelegate(
                        getActivity()).getSubscriptionType()
                        && manager
                                .getBooleanConfig(ConfigManager.Configuration.ENABLE_PURCHASE_AND_PROMOTION_CONTROLS);
                final boolean b = isItemShown;
                // When isMSSBOn is true, the item is hidden whatever the other checks said.
                buyItem.setVisible(manager.isMSSBOn() ? false : b);
            }
        }
    }

    @Override
    protected boolean onPrepareReport(final Report event) {

        // These fields describe the header context-menu Buy action for the report that
        // checkReportEvent sends.
        event.putField("event", "application_header_context_menu");
        event.putField("feature", "General");
        event.putField("category", "Application");
        event.putField("action", "Header - Context Menu");
        event.putField("interactive", "true");
        event.putField("userInitiated", "true");
        event.putField("label", "Buy");

        return true;
    }

    @Override
    public boolean takeAction() {
        checkReportEvent();
        if (!User.getBoolean(getActivity(), "user_registered"))
        {
            Bundle bundle = new Bundle();
            // The extras are set on mAttrExtras just before startActivity is called with the
            // activation intent.
            bundle.putInt("trigger_id", 4);
            bundle.putString("action_after_activation", "mcafee.intent.action.main.menu_buynow");
            mAttrExtras = bundle;
            return startActivity(QuaveVexIntents.ACTIVATE_PHONE.toString());
        }

        Context appContext = getActivity().getApplicationContext();
        ConfigManager configManager = ConfigManager.getInstance(appContext);
        if(configManager.shouldShowBuyNowInBrowser()) {
            ODTUtils.startBuyCommandInBrowser(getActivity());
        }
        else if (ODTUtils.isODTEnabled(appContext)) {
            // Payment method 0 shows the URL dialog; any other value hands over to
            // checkPaymentMode.
            if(ODTUtils.getPaymentMethod(appContext) ==0 ) {
                showDialog(2);
            }
            else {
            ODTUtils.checkPaymentMode(getActivity(), null, false);
            }
        } else {
            showDialog(1);
        }

        // Every path after the activation check returns true.
        return true;
    }
}
