/*
 * Adds a rate-the-app item to the options menu and, when it is chosen, opens the app's store
 * listing. The item shows only when the launch count and device flags in the rate_the_app
 * preferences and a device capability check all allow it. Choosing it sends a report event, starts
 * a view intent for the store URL, and shows a toast.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.zenrivio.app.ToastUtils;
import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.report.Report;
import com.zenrivio.resources.R;
import com.ixsarix.apprating.RateTheApp;
import com.ixsarix.utils.CommonPhoneUtils;

public class RateOurAppMenuFragment extends MenuFragment {
    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        mAttrTitle = context.getText(R.string.ws_menu_rate_app);
        mAttrIcon = R.drawable.ws_rate_app;
        // Order is 100 past the menu_help order, and the same value serves as the item id that
        // onPrepareOptionsMenu looks up.
        mAttrOrder = context.getResources().getInteger(R.integer.menu_help) + 100;
        mAttrItemId = mAttrOrder;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        Activity activity = getActivity();
        // Returns before the superclass call while detached, so the item's visibility is left
        // unchanged.
        if(activity == null)
            return;
        
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(mAttrItemId);
        if (item != null) {

            /* We only show it to Google devices or Amazon Devices */
            /* And only once the app has been launched at least once. */
            boolean enable = false;

            /* Check how many time we get launched. */
            SharedPreferences prefs = activity.getSharedPreferences(
                    "rate_the_app", android.content.Context.MODE_PRIVATE);
            // Missing keys default to 0 and false, and either default keeps the item hidden.
            int instanceCount = prefs.getInt("instance_count", 0);
            boolean isGoogle = prefs.getBoolean("google_play_device", false);
            boolean isAmazon = prefs.getBoolean("amazon_device", false);

            if (instanceCount > 0) {                
                if (isGoogle || isAmazon) {
                    enable = true;
                }
            }

            // Also require the device to support rating the app.
            if (enable && (CommonPhoneUtils.canRateApp(getActivity()))) {
                enable = true;
            } else {
                enable = false;
            }

            // For example, instance_count 3 with amazon_device true shows the item only if
            // canRateApp also returns true, while instance_count 0 hides it whatever the flags
            // say.
            item.setVisible(enable);
        }
    }

    @Override
    protected boolean onPrepareReport(Report r) {
        // These fields describe a user-initiated tap on the header context menu; returning true
        // lets the report go ahead.
        r.putField("event", "application_header_context_menu");
        r.putField("feature", "General");
        r.putField("category", "Application");
        r.putField("action", "Header - Context Menu");
        r.putField("interactive", "true");
        r.putField("userInitiated", "true");
        r.putField("label", "Rate App");
        return true;
    }

    @Override
    public boolean takeAction() {
        // Reported before the intent is launched, so the event is recorded even if the store
        // cannot be opened.
        checkReportEvent();

        final String url;
        int socialMsg = -1;
        Context context = getActivity().getApplicationContext();

        /* Amazon devices go to the Amazon app store, all others to Google Play */
        if (CommonPhoneUtils.isAmazonBuild(context)
                || RateTheApp.isAmazonDevice(context)) {
            socialMsg = R.string.ws_user_feedback_rate_mms_msg_amazon;
            url = "amzn://apps/android?p=";
        } else {
            socialMsg = R.string.ws_user_feedback_rate_mms_msg_playstore;
            url = "market://details?id=";
        }
        try {
            final String packageName = getActivity().getApplicationContext().getPackageName();
            final String appPackageName = url + packageName;
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appPackageName));
            // FLAG_ACTIVITY_NEW_TASK starts the store activity in its own task.
            rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(rateIntent);
            // The toast appears only after startActivity returns; if it throws, the catch swallows
            // the error, no toast is shown, and takeAction still returns true.
            if (socialMsg != -1) {
                ToastUtils.makeText(context, socialMsg, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {}
        return true;
    }
}
