/*
 * Renders a dashboard card for a paired wearable as an HTML summary. refreshFragment rebuilds the
 * whole card from StateManager, ConfigManager, license and user settings, and it runs on each
 * resume and on each of three local broadcasts. The battery broadcast also stores a rounded
 * percentage in mWearBattery, which the next render shows. Receivers are registered in onStart and
 * removed in onStop. onResume also sends a battery request to the watch through WearSyncManager.
 * onCreateView must run first, because refreshFragment writes to mSummaryView.
 */
package com.zenrivio.wear.mmssuite;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.wearable.PutDataMapRequest;
import com.intel.android.log.Logger;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.provider.User;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.StateManager;
import com.lorberia.sync.WearSyncManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class WearDialogEntryFragment extends FeatureFragment {

    private static final String TAG = WearDialogEntryFragment.class.getSimpleName();
    private TextView mSummaryView;
    /**
     * Last battery level as a whole-number string; while empty, the battery line is left out of
     * the summary.
     */
    private String mWearBattery = "";
    public static final String STACKNAME_WEAR_ENTRY = "Wear_entry_iot";

    /**
     * Carries no data: it only re-renders the card, so a newly resolved disconnect address is read
     * from StateManager.
     */
    private final BroadcastReceiver mWearAddressResolved = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "Intent recieved [" + intent.getAction().toString() + "]");
            }
            refreshFragment();
        }
    };
    /**
     * Same as the address receiver: the connection state itself is re-read inside refreshFragment.
     */
    private final BroadcastReceiver mWearConnectivityChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "Intent recieved [" + intent.getAction().toString() + "]");
            }
            refreshFragment();
        }
    };

    private final BroadcastReceiver mWearBatteryStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "Intent recieved [" + intent.getAction().toString() + "]");
            }
            if (intent != null)
            {
                Bundle extras = intent.getExtras();
                if (extras != null)
                {
                    String watchbattery = extras.getString("batteryLife");
                    // Compares the raw extra with the stored rounded text, then rounds to two
                    // decimals and truncates to an int, e.g. "87.456" becomes 87.46, then 87, then
                    // "87".
                    if (!mWearBattery.equalsIgnoreCase(watchbattery))
                    {
                        Double roundedBatteryLife = Double.valueOf(Math.round(Double.valueOf(Double.parseDouble(watchbattery))*100.0)/100.0);
                        int watchbatteryLife = roundedBatteryLife.intValue();
                        watchbattery = ""+watchbatteryLife;
                        mWearBattery = watchbattery;
                        refreshFragment();
                    }
                }
            }
        }
    };

    private String getDisconnectAddress()
    {
        String disconnectLoc = null;
        Activity activity = getActivity();
        if (activity != null) {
            disconnectLoc = StateManager.getInstance(activity).getWearableDisconnectLocation();
            // An empty stored location is turned into null, so no blank location line is added.
            if(disconnectLoc.equals("")) {
                disconnectLoc = null;
            }
        }
        return disconnectLoc;
    }

    /**
     * This method gets called whenever a local broadcast comes indicating that
     * you have to refresh the UI. The locations include onReceive of the BroadcastReceiver
     * and onResume of the fragment.
     * Fetches the appropriate data from StateManager and updates the UI.
     * */
    private void refreshFragment() {
        Activity activity = getActivity();
        // After the fragment is detached, getActivity is null and the refresh is skipped.
        if (activity != null) {
            // The name is re-read on every refresh, so a renamed watch shows at once.
            mAttrTitle = StateManager.getInstance(activity).getWearableName();
            setTitle(mAttrTitle);
            StringBuilder sb = new StringBuilder(100);

            StateManager stateManager = StateManager.getInstance(activity);
            if (stateManager.isWearConnected() == true)
            {
                setIcon(mAttrIcon);
                // Masking drops the alpha byte so %06X prints exactly six hex digits, e.g.
                // 0xFF4CAF50 gives "#4CAF50" for the font tag.
                int colorValue = activity.getResources().getColor(com.zenrivio.resources.R.color.text_safe) & 0xffffff;
                sb.append(String.format(
                        "<font color=\"#%06X\">%s</font>", colorValue,
                        getString(R.string.state_connected)));

                // Everything past the "connected" label (battery, phone and watch settings) is
                // shown only when this configuration flag is on.
                if (ConfigManager.getInstance(activity).
                    getBooleanConfig(ConfigManager.Configuration.WATCH_MANAGER_DISCONNECT) == true) {

                        if (mWearBattery.equals("") == false) {
                        // The doubled percent sign prints a literal one, e.g. "87% " followed by
                        // the battery text.
                        sb.append(String.format("<br/>%s%% %s",
                                mWearBattery, getString(R.string.battery_life_left)));

                    }

                    sb.append(String.format(
                            "<br/><br/><b>%s</b><br/>"
                                    + "%s: <font color=\"#%06X\">%s</font>"
                                    + "<br/>%s: <font color=\"#%06X\">%s</font>",
                            getString(R.string.mobile_setting_header),
                            getString(R.string.notify_setting_item),
                            stateManager.isNotifyDeviceEnabled() ? activity.getResources()
                                  .getColor(com.zenrivio.resources.R.color.text_safe) & 0xffffff
                                  : activity.getResources()
                                            .getColor(com.zenrivio.resources.R.color.text_reminder) & 0xffffff,
                            getString(stateManager.isNotifyDeviceEnabled() ? R.string.state_on : R.string.state_off),
                            getString(R.string.vibrate_setting_item),
                            stateManager.isVibrateDeviceEnabled() ? activity.getResources()
                                    .getColor(com.zenrivio.resources.R.color.text_safe) & 0xffffff
                                    : activity.getResources()
                                    .getColor(com.zenrivio.resources.R.color.text_reminder) & 0xffffff,
                            getString(stateManager.isVibrateDeviceEnabled() ?  R.string.state_on:R.string.state_off)));

                    // The alarm and auto-lock rows appear only for registered users.
                    if(User.getBoolean(activity, "user_registered")){
                       LicenseManagerDelegate licenseManager =new LicenseManagerDelegate(activity);
                       // The alarm row needs both the EWS component enabled and the feature
                       // licensed; auto-lock below needs only its license.
                       if(MSSComponentConfig.EWS.isEnabled(activity) && licenseManager.isFeatureEnabled(activity.getString(R.string.feature_ws)))
                       {
                           sb.append(String.format(
                                   "<br/>%s: <font color=\"#%06X\">%s</font>",
                                   getString(R.string.alarm_setting_item),
                                   stateManager.isAlarmEnabled() ? activity.getResources()
                                           .getColor(com.zenrivio.resources.R.color.text_safe) & 0xffffff
                                           : activity.getResources()
                                           .getColor(com.zenrivio.resources.R.color.text_reminder) & 0xffffff,
                                   getString(stateManager.isAlarmEnabled() ?  R.string.state_on:R.string.state_off)));

                       }

                       if(licenseManager.isFeatureEnabled(activity.getString(R.string.feature_lock))){
                           sb.append(String.format(
                                   "<br/>%s: <font color=\"#%06X\">%s</font>",
                                   getString(R.string.autolock_setting_item),
                                   stateManager.isLockDeviceEnabled() ? activity.getResources()
                                           .getColor(com.zenrivio.resources.R.color.text_safe) & 0xffffff
                                           : activity.getResources()
                                           .getColor(com.zenrivio.resources.R.color.text_reminder) & 0xffffff,
                                   getString(stateManager.isLockDeviceEnabled() ?  R.string.state_on:R.string.state_off)));

                       }

                   }

                    // The watch section uses the same green-for-on, reminder-colour-for-off rule
                    // as the phone section, driven by the watch-side flags.
                    sb.append(String.format(
                                   "<br/><br/><b>%s</b><br/>"
                                    + "%s: <font color=\"#%06X\">%s</font>"
                                    + "<br/>%s: <font color=\"#%06X\">%s</font>",
                            getString(R.string.watch_setting_header),
                            getString(R.string.notify_setting_item),
                            stateManager.isNotifyWatchEnabled() ? activity.getResources()
                                   .getColor(com.zenrivio.resources.R.color.text_safe) & 0xffffff
                                  : activity.getResources()
                                            .getColor(com.zenrivio.resources.R.color.text_reminder) & 0xffffff,
                             getString(stateManager.isNotifyWatchEnabled() ? R.string.state_on : R.string.state_off),
                             getString(R.string.vibrate_setting_item),
                             stateManager.isVibrateWatchEnabled() ? activity.getResources()
                                   .getColor(com.zenrivio.resources.R.color.text_safe) & 0xffffff
                                  : activity.getResources()
                                            .getColor(com.zenrivio.resources.R.color.text_reminder) & 0xffffff,
                              getString(stateManager.isVibrateWatchEnabled() ? R.string.state_on : R.string.state_off)));
                    }
            } else {
                // Disconnected: disabled icon, reminder-coloured label, then last-seen time and
                // place when they are known.
                setIcon(mAttrDisabledIcon);
                int colorValue = activity.getResources().getColor(com.zenrivio.resources.R.color.text_reminder) & 0xffffff;
                sb.append(String.format(
                        "<font color=\"#%06X\">%s</font>", colorValue,
                        getString(R.string.state_disconnected))
                );

                String disconnectedTime = getDisconnectDateTime();
                String disconnectLoc = getDisconnectAddress();
                // Both extras are null when nothing was recorded, so a watch that never
                // disconnected shows only the label.
                if(disconnectedTime != null) {
                    sb.append(String.format("<br/><br/>%s%s</font>",
                            getString(R.string.last_connected), disconnectedTime));
                }
                if(disconnectLoc != null) {
                    sb.append(String.format("<br/>%s", disconnectLoc));
                }
            }
            // Clears any drawables around the summary text before the new HTML is set.
            mSummaryView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            setSummary(Html.fromHtml(sb.toString()));
        }
    }

    private void requestWearBatteryLife(){
        WearSyncManager wearLifeChecker = WearSyncManager.getInstance();
        // Data is sent on the "/notification/" path with action 13; the battery value is only
        // picked up when the battery broadcast arrives.
        PutDataMapRequest nodeMessageInfo = PutDataMapRequest.create("/notification/");
        nodeMessageInfo.getDataMap().putInt("action",13);
        wearLifeChecker.sendDataMap(getActivity(), nodeMessageInfo);
    }
    public String getDisconnectDateTime()
    {
        long mtime= StateManager.getInstance(getActivity()).getWearableDisconnectTime();
        // A stored time of 0 means no disconnect was recorded.
        if (mtime == 0) return null;

        Calendar now = Calendar.getInstance();

        Calendar yesterday = Calendar.getInstance();
        // Yesterday is computed with the calendar, so on 1 January it is 31 December of the
        // previous year, and the year check below still matches.
        yesterday.add(Calendar.DATE, -1);

        Date date = new Date(mtime);
        Calendar dateCal = Calendar.getInstance();
        dateCal.setTime(date);

        // 12-hour clock with an AM/PM marker and root locale, e.g. 14:05:09 formats as
        // "02:05:09PM".
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ssa", Locale.ROOT);

        String lastconnectedTime = null;
        // Same year and day of year means today; older times fall through to a full "MM/dd/yyyy"
        // date.
        if (dateCal.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
            dateCal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR) ) {

            lastconnectedTime = getString(R.string.today_at) + sdf.format(date);
        }
        else if (dateCal.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR) &&
            dateCal.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)) {

            lastconnectedTime = getString(R.string.yesterday_at) + sdf.format(date);
        }
        else {
            SimpleDateFormat simpl = new SimpleDateFormat("MM/dd/yyyy hh:mm:ssa", Locale.ROOT);
            lastconnectedTime = simpl.format(date);
        }
        return lastconnectedTime;
    }


    @Override
    public boolean takeAction() {
        // Returns true and performs nothing else.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Kept for refreshFragment, which runs only later, from onResume or a receiver.
        mSummaryView = (TextView)view.findViewById(R.id.summary);
        hideRightIconForever();
        return view;
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);

        mAttrFeature = context.getString(R.string.feature_wear_mainpage);
        mAttrIcon = R.drawable.ic_wear;
        // Initial title only; refreshFragment replaces it with the current name.
        mAttrTitle = StateManager.getInstance(getActivity()).getWearableName();
        mAttrDisabledIcon = R.drawable.ic_wear_disabled;
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // The request is sent before the refresh, so the refresh shows the last stored battery
        // value, and a reply updates it through mWearBatteryStatus.
        requestWearBatteryLife();
        refreshFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so a broadcast can trigger a refresh only
        // while the fragment is started.
        LocalBroadcastManager.getInstance(getActivity())
            .registerReceiver(mWearConnectivityChanged, new IntentFilter("com.zenrivio.wear.Connectivity_Changed"));
        LocalBroadcastManager.getInstance(getActivity())
            .registerReceiver(mWearBatteryStatus, new IntentFilter("com.zenrivio.wear.Battery.Life"));
        LocalBroadcastManager.getInstance(getActivity())
            .registerReceiver(mWearAddressResolved, new IntentFilter("com.zenrivio.wear.loc.resolved"));
    }

    @Override
    public void onStop() {
        // All three are removed in one try block, so an exception from the first call skips the
        // other two.
        try {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mWearConnectivityChanged);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mWearBatteryStatus);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mWearAddressResolved);
        } catch (IllegalArgumentException e) {
            // Ignore. we have a unregister for each registered broadcast
        }
        super.onStop();
    }

}
