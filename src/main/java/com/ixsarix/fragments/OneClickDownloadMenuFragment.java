/*
 * An options-menu entry for one-click download or an uptrade. It is visible only to registered
 * users who also meet one of three config or subscription conditions. Visibility is re-evaluated
 * on the UI thread each time the menu is prepared. `takeAction` checks the same two uptrade
 * conditions to decide between opening the uptrade URL and the base menu action.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.intel.android.log.Logger;
import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.provider.User;
import com.zenrivio.report.Report;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.PhoneUtils;

public class OneClickDownloadMenuFragment extends MenuFragment {
    private MenuItem oneClickMenuItem = null;

    private void updateMenuVisibility() {
        if (oneClickMenuItem != null) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        LicenseManagerDelegate manager = new LicenseManagerDelegate(getActivity());
                        // A negative value means the subscription has already expired. For
                        // example, an expiry time one day before now gives about -86400000 ms,
                        // which fails the one-click condition.
                        final long expiryTimeFromToday = manager.getSubscriptionExpiryTime() - System.currentTimeMillis();
                        final boolean UC = User.getBoolean(activity, "user_registered");
                        final boolean isOneClickEnabled = ConfigManager.getInstance(activity).getBooleanConfig(ConfigManager.Configuration.ONECLICK_DOWNLOAD_ENABLED);
                        final boolean isUpTradeSupported = ConfigManager.getInstance(activity).getBooleanConfig(ConfigManager.Configuration.UPTRADE_SUPPORTED);
                        final boolean isUpTradeForActiveSubcriptionSupported = ConfigManager.getInstance(activity).getBooleanConfig(ConfigManager.Configuration.ENABLE_UPTRADE_IN_ACTIVE_SUBSCRIPTION);
                        if (Logger.isLoggable("OneClickDownloadMenuFragment", Log.DEBUG)) {
                            Logger.debug("OneClickDownloadMenuFragment", "the config is + " + isOneClickEnabled);
                            Logger.debug("OneClickDownloadMenuFragment", "the expired time from now is + " + expiryTimeFromToday);
                        }
                        // Visible only for a registered user, and then when at least one of these
                        // holds: one-click is enabled with an unexpired subscription, uptrade is
                        // supported with subscription type 2, or uptrade in an active subscription
                        // is enabled.
                        oneClickMenuItem.setVisible(UC &&
                                                    ((isOneClickEnabled && expiryTimeFromToday > 0) || (isUpTradeSupported && manager.getSubscriptionType() == 2) || isUpTradeForActiveSubcriptionSupported));
                    }
                });
            }
        }
    }
    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        mAttrTitle = context.getText(R.string.one_click_menu_text);
        // The item id is set equal to the order, 300 past the settings entry. That lets
        // `onPrepareOptionsMenu` find this item by `mAttrItemId`.
        mAttrOrder = context.getResources().getInteger(R.integer.menu_settings) + 300;
        mAttrItemId = mAttrOrder;
        mAttrIcon = R.drawable.ws_one_click;

        Bundle extras = new Bundle();
        extras.putInt("mcafee.intent.action.ixsarix.oneclickdownload_extra_trigger", 2);
        mAttrExtras = extras;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // `findItem` returns null when the item is absent, and `updateMenuVisibility` then does
        // nothing.
        oneClickMenuItem = menu.findItem(mAttrItemId);
        updateMenuVisibility();
    }

    @Override
    protected boolean onPrepareReport(Report report) {
        report.putField("event", "application_header_context_menu");
        report.putField("feature", "General");
        report.putField("category", "Application");
        report.putField("action", "Header - Context Menu");
        report.putField("interactive", "true");
        report.putField("userInitiated", "true");
        report.putField("label", "One click download");
        return true;
    }

    @Override
    public boolean takeAction() {
        boolean done = false;
        final LicenseManagerDelegate manager = new LicenseManagerDelegate(getActivity());
        // These are the same uptrade conditions used for visibility, without the registration and
        // one-click checks. When they match, the uptrade URL is opened and the report event
        // checked instead of the base action.
        if ((ConfigManager.getInstance(getActivity()).getBooleanConfig(ConfigManager.Configuration.UPTRADE_SUPPORTED) &&
                manager.getSubscriptionType() == 2) ||
                ConfigManager.getInstance(getActivity()).getBooleanConfig(ConfigManager.Configuration.ENABLE_UPTRADE_IN_ACTIVE_SUBSCRIPTION)) {
            PhoneUtils.launchUptradeUrlDefault(getActivity());
            checkReportEvent();
            done = true;
        }
        else {
            done = super.takeAction();
        }
        return done;
    }
}
