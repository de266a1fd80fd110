/*
 * Runs the battery optimization entry card. It shows the battery level, a charging or
 * remaining-time line, a row of tappable device toggles, a short-lived optimization result and a
 * missing-permission notice. onResume registers the BatchOptimizeMgr and BatteryRemainTime
 * listeners only while the feature is enabled, and onPause removes them. Battery callbacks store
 * their values and post runnables to mHandler, all of which end in updateStatus. updateStatus
 * rebuilds the toggle row from mRestoreMode and attaches one DeviceObserverImpl per device.
 * onOptimizeEnd merges the previous mode into mRestoreMode, so tapping a device can restore its
 * earlier state.
 */
package com.zenrivio.so.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.activitystack.ActivityStackDelegate;
import com.zenrivio.batteryadvisor.newdevice.Device;
import com.zenrivio.batteryadvisor.newdevice.DeviceManager;
import com.zenrivio.batteryadvisor.newdevice.DeviceObserver;
import com.zenrivio.batteryadvisor.newmode.Mode;
import com.zenrivio.batteryadvisor.newmode.ModeItem;
import com.zenrivio.batteryadvisor.newmode.OptimizationManager;
import com.zenrivio.batteryadvisor.time.TimeCalculator;
import com.zenrivio.batteryadvisor.utils.TimeFormatter;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.remaintimelib.BatteryRemainTime;
import com.zenrivio.remaintimelib.listener.RemainingTimeListener;
import com.zenrivio.resources.R;
import com.zenrivio.so.main.BatchOptimizeMgr;
import com.zenrivio.utils.BatteryManager;
import com.zenrivio.utils.PermissionUtil;
import com.zenrivio.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class BAMainEntryFragment extends FeatureFragment implements TimeCalculator.TimeCalculationListener,
        RemainingTimeListener, BatchOptimizeMgr.BatchOptimizeListener {
    private static final String TAG = "BAMainEntryFragment";

    /**
     * Created in onViewCreated. Every callback posts through it, so onViewCreated must run before
     * any listener fires.
     */
    private Handler mHandler = null;
    /**
     * Set only when onResume actually registered the listeners, so onPause unregisters exactly
     * what was registered.
     */
    private boolean mListenersRegistered = false;
    /**
     * Set by the charging callbacks, and 0 after charging completes. getRemainingTime reads it
     * only while charging.
     */
    private long mRemaingChargingTime;
    private int mBatteryLevel;
    /**
     * Battery extension from the last batch optimization. mUpdateResultRunnable displays it, and a
     * value of 0 shows nothing.
     */
    private int mExtendBatteryTime = 0;

    private TextView mSummary = null;
    private TextView mDescription = null;
    private TextView mOptimizeResult = null;
    private TextView mPermissionView;
    private ViewGroup mOptimizables;
    private View mDivider;

    /**
     * Chooses between the stored charge time and the live discharge estimate, and picks the
     * description wording in updateStatus.
     */
    private int mChargingStatus = STATUS_DISCHARGING;
    /**
     * Lists the devices updateStatus shows and the states a tap restores to. It is replaced by a
     * fresh "_manualmode" mode after a successful takeAction and whenever the main task holds more
     * than one activity. onOptimizeEnd adds the previous mode's items to it.
     */
    private Mode mRestoreMode = new Mode("_manualmode");

    private static final int STATUS_CHARGING = 1;
    private static final int STATUS_DISCHARGING = 2;

    /**
     * Device name to icon drawable. A device whose name is missing here is dropped from the toggle
     * row, because the lookup throws.
     */
    private static final HashMap<String, Integer> OPTIMIZABLES = new HashMap<String, Integer>();
    /**
     * Device name to label string. Its lookup runs only after the item has been added to the row.
     */
    private static final HashMap<String, Integer> OPTIMIZABLES_LABEL = new HashMap<String, Integer>();

    static {
        OPTIMIZABLES.put("vibrate", R.drawable.so_vibrate);
        OPTIMIZABLES.put("timeout", R.drawable.so_timeout);
        OPTIMIZABLES.put("brightness", R.drawable.so_brightness);
    }

    static {
        OPTIMIZABLES_LABEL.put("vibrate", R.string.device_control_vibrate);
        OPTIMIZABLES_LABEL.put("timeout", R.string.device_control_timeout);
        OPTIMIZABLES_LABEL.put("brightness", R.string.device_control_brightness);
    }

    /**
     * Throws IOException for an unknown key instead of returning a sentinel. updateStatus catches
     * the exception for each item.
     */
    private int getDrawableResourceForDevice(String key) throws IOException {
        Integer resource = OPTIMIZABLES.get(key);

        if (resource == null) {
            throw new IOException("no resource found!");
        }

        return resource.intValue();
    }

    private int getLabelResourceForDevice(String key) throws IOException {
        Integer resource = OPTIMIZABLES_LABEL.get(key);

        if (resource == null) {
            throw new IOException("no resource found!");
        }

        return resource.intValue();
    }

    /**
     * Refreshes the status, then schedules the result text to hide 2 seconds later.
     */
    private Runnable mUpdateStatusRunnable = new Runnable() {
        @Override
        public void run() {
            updateStatus();
            mHandler.postDelayed(mHideResultRunnable, 2000);
        }

    };

    /**
     * Refreshes the status, shows the extension gained, and hides it after 2000 ms. onOptimizeEnd
     * posts it only when not charging.
     */
    private Runnable mUpdateResultRunnable = new Runnable() {
        @Override
        public void run() {
            updateStatus();
            updateOptimizeResult(mExtendBatteryTime);
            mHandler.postDelayed(mHideResultRunnable, 2000);
        }

    };

    /**
     * Needs mOptimizeResult, which is looked up in onViewCreated.
     */
    private Runnable mHideResultRunnable = new Runnable() {
        @Override
        public void run() {
            mOptimizeResult.setVisibility(View.GONE);
        }

    };

    /**
     * Fills in the base class's attribute fields: feature name, layout, title, disabled icon and
     * the two permission flags.
     */
    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);

        mAttrFeature = context.getString(R.string.feature_bo);
        mAttrLayout = R.layout.so_ba_entry;
        mAttrTitle = context.getString(R.string.bo_page_title);
        mAttrDisabledIcon = R.drawable.ba_entry_icon_disabled;
        mNeedWriteSystemSettings = true;

        // Take care the feature permission
        mConfigFeaturePermission = true;
    }

    /**
     * The description and result views start hidden; updateStatus and updateOptimizeResult reveal
     * them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedState) {
        Logger.debug(TAG, "onViewCreated");
        super.onViewCreated(view, savedState);

        mHandler = new Handler();
        mSummary = (TextView) view.findViewById(R.id.summary);
        mDescription = (TextView) view.findViewById(R.id.description);
        mOptimizeResult = (TextView) view.findViewById(R.id.optimize_result);
        mOptimizables = (ViewGroup) view.findViewById(R.id.optimizables);
        mPermissionView = (TextView) view.findViewById(R.id.permission);

        mDescription.setVisibility(View.GONE);
        mOptimizeResult.setVisibility(View.GONE);
        mDivider = view.findViewById(R.id.divider);
    }

    /**
     * Holds one observer per device in the row. It is emptied and refilled on every updateStatus,
     * and every observer is unregistered in onPause.
     */
    private List<DeviceObserverImpl> mDeviceObservers = new ArrayList<DeviceObserverImpl>();

    /**
     * When the feature is disabled, the toggle row and divider are hidden and no status is drawn.
     * The permission notice is refreshed in both cases.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Registration here depends on isFeatureEnable(); removal in onPause depends on whether it happened.
        if (isFeatureEnable()) {
            mListenersRegistered = true;
            BatchOptimizeMgr.getInstance(getActivity()).registerListener(this);
            BatteryRemainTime.getInstance(getActivity()).addRemainTimeListener(this);
            updateStatus();
        } else {
            if (mOptimizables != null) {
                mOptimizables.setVisibility(View.GONE);
            }

            if (mDivider != null) {
                mDivider.setVisibility(View.GONE);
            }
        }

        displayDescription();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mListenersRegistered) {
            mListenersRegistered = false;
            BatchOptimizeMgr.getInstance(getActivity()).unregisterListener(this);
            // Pending result and hide runnables are dropped so they do not run after the pause.
            mHandler.removeCallbacks(mUpdateResultRunnable);
            mHandler.removeCallbacks(mHideResultRunnable);
            BatteryRemainTime.getInstance(getActivity()).removeRemainTimeListener(this);
        }

        // Runs whether or not listeners were registered. Each observer's own flag makes a repeated
        // removal do nothing.
        removeDeviceObservers();
    }

    /**
     * Only stores the values; the view update happens in a runnable posted to mHandler.
     */
    @Override
    public void onCharging(long timeToCharge, int batteryLevel) {
        mRemaingChargingTime = timeToCharge;
        mBatteryLevel = batteryLevel;

        mChargingStatus = STATUS_CHARGING;
        mHandler.post(mUpdateStatusRunnable);
    }

    /**
     * Completion is treated as charging at level 100, which updateStatus turns into the fully
     * charged text.
     */
    @Override
    public void onChargingCompleted() {
        mRemaingChargingTime = 0;
        mBatteryLevel = 100;

        mChargingStatus = STATUS_CHARGING;
        mHandler.post(mUpdateStatusRunnable);
    }

    /**
     * remainTime is not stored; getRemainingTime fetches the estimate from BatteryRemainTime again
     * while discharging.
     */
    @Override
    public void onDischarging(long remainTime, int level) {
        mBatteryLevel = level;

        mChargingStatus = STATUS_DISCHARGING;
        mHandler.post(mUpdateStatusRunnable);
    }

    private void removeDeviceObservers() {
        if (mDeviceObservers != null) {
            for (DeviceObserverImpl item : mDeviceObservers) {
                if (item != null) {
                    item.removeObserver();
                }
            }
        }
    }

    /**
     * Wraps one Device so its observer registration can be added or removed more than once without
     * effect. Any status change of that device reruns updateStatus on the UI thread, which
     * rebuilds the whole row.
     */
    private class DeviceObserverImpl implements DeviceObserver {
        private Device mDevice;
        private boolean isRegistered;

        private DeviceObserverImpl(Device device) {
            mDevice = device;
        }

        private void addObserver() {
            if (!isRegistered) {
                isRegistered = true;
                mDevice.addObserver(this);

                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "addObserver the device is " + mDevice);
                }
            }
        }

        private void removeObserver() {
            if (isRegistered) {
                isRegistered = false;
                mDevice.removeObserver(this);

                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "removeObserver the device is " + mDevice);
                }
            }
        }

        @Override
        public void onDeviceStatusChanged(Device device) {
            UiThreadUtils.post(new Runnable() {

                @Override
                public void run() {
                    updateStatus();
                }
            });
        }
    }

    /**
     * While charging, returns the value from the last charging callback, for example 0 after
     * onChargingCompleted. Otherwise it returns BatteryRemainTime's current estimate.
     */
    public long getRemainingTime() {
        if (mChargingStatus == STATUS_CHARGING) {
            return mRemaingChargingTime;
        }
        BatteryRemainTime kpiManager = BatteryRemainTime.getInstance(getActivity());
        return kpiManager.getBatteryRemainingTime();
    }

    /**
     * A null or empty description hides the permission view instead of showing blank text.
     */
    private void setDescription(CharSequence description) {
        if (mPermissionView != null) {
            if (description != null && !TextUtils.isEmpty(description)) {
                mPermissionView.setText(description);
                mPermissionView.setVisibility(View.VISIBLE);
            } else {
                mPermissionView.setVisibility(View.GONE);
            }
        }
    }

    private void displayDescription() {
        // The notice appears only when the feature is enabled and the app cannot write system
        // settings. Otherwise the empty description hides the view.
        boolean desVisible = !PermissionUtil.canWriteSystemSettings(getActivity().getApplicationContext())
                && isFeatureEnable();

        String description = "";
        if (desVisible) {
            description = getString(R.string.missing_permission);
        }

        setDescription(description);
    }

    /**
     * Finds the item in the "semi_manual" mode whose name equals the device's name; its state is
     * the target optimized state. If the mode is missing or no name matches, it throws
     * IOException, so it never returns null.
     */
    private ModeItem getOptimizeModeItem(Device device) throws IOException {
        Mode optimizeMode = OptimizationManager.getInstance(getActivity()).getAvailables("semi_manual");

        if (optimizeMode != null) {
            for (ModeItem item : optimizeMode.getConfig()) {
                if (TextUtils.equals(device.getName(), item.name)) {
                    return item;
                }
            }
        }

        throw new IOException("toptimize this device is not supported!");
    }

    /**
     * Same name lookup in the given restore mode, throwing IOException when the mode is null or
     * has no matching item.
     */
    private ModeItem getRestoreModeItem(Mode restoreMode, Device device) throws IOException {
        if (restoreMode != null) {
            for (ModeItem item : restoreMode.getConfig()) {
                if (TextUtils.equals(device.getName(), item.name)) {
                    return item;
                }
            }
        }

        throw new IOException("resotre this device is not supported!");
    }

    /**
     * Both items are resolved on the calling thread, so an unsupported device throws before any
     * work is queued. In the background the device is set to the optimized state if isOptimizable
     * reports true for it, and otherwise to the saved restore state. A second tap on an optimized
     * device therefore restores it. Failures there are only logged.
     */
    private void toogleDevice(final Device device) throws IOException {
        final ModeItem optimizeModeItem = getOptimizeModeItem(device);
        final ModeItem restoreModeItem = getRestoreModeItem(mRestoreMode, device);

        AsyncExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    if (optimizeModeItem != null) {
                        if (device.isOptimizable(optimizeModeItem.state)) {
                            device.setState(optimizeModeItem.state);
                        } else if (restoreModeItem != null) {
                            device.setState(restoreModeItem.state);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "error", e);
                }
            }
        });
    }

    /**
     * Throws IOException, through getOptimizeModeItem, for devices that have no semi_manual item.
     */
    private boolean isDeviceOptimizable(Device device) throws Exception {
        ModeItem optimizeItem = getOptimizeModeItem(device);

        return optimizeItem != null ? device.isOptimizable(optimizeItem.state) : false;
    }

    private boolean isCharging(Context context) {
        // Any nonzero plugged value, meaning any power source is connected, counts as charging.
        return BatteryManager.getInstance(context).getBatteryInfo().plugged != 0;
    }

    /**
     * An extend of 0 shows nothing. An extend of 1 uses the singular string; for example 3 uses
     * so_ba_entry_results with 3. Nothing happens if the fragment is detached.
     */
    private void updateOptimizeResult(int extend) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (extend == 0) {
                return;
            }

            final String result = activity.getString(extend > 1 ? R.string.so_ba_entry_results
                    : R.string.so_ba_entry_result, extend);
            mOptimizeResult.setText(result);
            mOptimizeResult.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing when the fragment is detached or the feature is disabled. Otherwise it redraws
     * the summary and description, then rebuilds the device toggle row from mRestoreMode.
     */
    private void updateStatus() {
        FragmentActivity activity = getActivity();
        if (activity != null && isFeatureEnable()) {
            String timeParts = "";

            long time = getRemainingTime();

            TimeFormatter timeFormatter = new TimeFormatter(0);
            timeFormatter.setTime(time);
            // May be empty, which the charging branch checks before using it.
            timeParts = timeFormatter.getDetailedTimeWithoutZero(activity);

            final String description;

            // While charging: level 100 gives the fully charged text, a non-empty time gives the
            // charge-time text, and anything else gives the estimating text. While discharging,
            // the hours-left text is always used, even when the time is empty.
            if (mChargingStatus == STATUS_CHARGING) {
                if (mBatteryLevel == 100) {
                    description = getString(R.string.battery_fully_charged_desc);
                } else {
                    if (!TextUtils.isEmpty(timeParts)) {
                        description = getString(R.string.battery_charging_time, timeParts);
                    } else {
                        description = getString(R.string.estimating_notification_text);
                    }
                }
            } else {
                description = getString(R.string.so_ba_entry_hours_left, timeParts);
            }

            final String summary = activity.getString(R.string.so_ba_entry_summary, mBatteryLevel);

            mSummary.setText(summary);
            mSummary.setVisibility(View.VISIBLE);
            mDescription.setText(description);
            mDescription.setVisibility(View.VISIBLE);

            Logger.debug(TAG, "summary: " + summary);
            Logger.debug(TAG, "description: " + description);

            // Old observers are unregistered and discarded before the rebuild, so each shown
            // device has exactly one live observer.
            removeDeviceObservers();
            mDeviceObservers.clear();

            ActivityStackDelegate stackDelegate = new ActivityStackDelegate(activity);
            // With more than one activity in the main task, the restore mode is replaced by a
            // fresh one. This discards the items merged in by onOptimizeEnd.
            if (stackDelegate.numberOfActivitiesInMainTask() > 1) {
                mRestoreMode = new Mode("_manualmode");
            }

            DeviceManager deviceManager = DeviceManager.getInstance(activity);
            mOptimizables.removeAllViews();
            mOptimizables.setVisibility(View.VISIBLE);
            if (mRestoreMode != null) {
                List<ModeItem> modeItems = mRestoreMode.getConfig();
                if (modeItems != null) {
                    // Null items and null names sort first, and the rest sort in descending
                    // case-insensitive name order. For example, brightness, timeout, vibrate
                    // becomes vibrate, timeout, brightness.
                    Collections.sort(modeItems, new Comparator<ModeItem>() {
                        @Override
                        public int compare(ModeItem item1, ModeItem item2) {
                            if ((item1 == null || item1.name == null) && (item2 == null || item2.name == null)) {
                                return 0;
                            } else if ((item1 != null && item1.name != null) && (item2 == null || item2.name == null)) {
                                return 1;
                            } else if ((item1 == null || item1.name == null) && (item2 != null && item2.name != null)) {
                                return -1;
                            } else {
                                return item2.name.compareToIgnoreCase(item1.name);
                            }
                        }
                    });

                    for (ModeItem item : modeItems) {
                        try {
                            final Device dv = deviceManager.getDevice(item.name);

                            // Names with no matching device are skipped.
                            if (dv == null) {
                                continue;
                            }

                            // 1 when the device can still be optimized, else 0. It drives both the
                            // icon level and whether the label is enabled.
                            final int optimizableState = isDeviceOptimizable(dv) ? 1 : 0;
                            View view = LayoutInflater.from(activity).inflate(R.layout.so_sensor_item_view, mOptimizables,
                                    false);
                            // A tap toggles the device in the background, and any exception from
                            // toogleDevice is swallowed.
                            view.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View view) {
                                    try {
                                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                            Logger.debug(TAG, "the device name is " + dv.getName());
                                        }

                                        toogleDevice(dv);
                                    } catch (Exception e) {
                                    }
                                }

                            });
                            
                            // The observer is registered before the icon lookup. If that lookup
                            // throws, the observer stays in the list until the next rebuild or
                            // pause, but no view is added.
                            DeviceObserverImpl observer = new DeviceObserverImpl(dv);
                            mDeviceObservers.add(observer);
                            observer.addObserver();

                            ImageView imageView = (ImageView) view.findViewById(R.id.icon);
                            TextView textView = (TextView) view.findViewById(R.id.label);
                            imageView.setImageResource(getDrawableResourceForDevice(item.name));
                            imageView.getDrawable().setLevel(optimizableState);
                            textView.setEnabled(optimizableState > 0);
                            mOptimizables.addView(view);

                            // Runs after addView, so a missing label resource leaves the item in
                            // the row without a label set here.
                            textView.setText(getLabelResourceForDevice(item.name));
                        } catch (Exception e) {
                            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                Logger.debug(TAG, "exception happended when initialize " + item.name, e);
                            }
                        }
                    }
                }
            }

            // The divider and row are shown only when at least one device item was added.
            if (mOptimizables.getChildCount() > 0) {
                if (mDivider != null) {
                    mDivider.setVisibility(View.VISIBLE);
                }

                if (mOptimizables != null) {
                    mOptimizables.setVisibility(View.VISIBLE);
                }
            } else {
                if (mDivider != null) {
                    mDivider.setVisibility(View.GONE);
                }

                if (mOptimizables != null) {
                    mOptimizables.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onOptimizeProgress(BatchOptimizeMgr.BatchOptimizeRequest request, String itemName) {
    }

    @Override
    public void onOptimizeStart(BatchOptimizeMgr.BatchOptimizeRequest request) {
        // Optimization is going to be started
    }

    /**
     * Stores the extension, then posts a runnable that merges the previous mode's non-null items
     * into mRestoreMode and refreshes the view. Those merged items are what getRestoreModeItem
     * later finds when a device is tapped.
     */
    @Override
    public void onOptimizeEnd(BatchOptimizeMgr.BatchOptimizeRequest request,
            final BatchOptimizeMgr.BatchOptimizeResult result) {
        mExtendBatteryTime = result.extendedBattery;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (result != null && result.oldMode != null) {
                    for (ModeItem item : result.oldMode.getConfig()) {
                        if (item != null) {
                            if (mRestoreMode == null) {
                                mRestoreMode = result.oldMode;
                            }

                            mRestoreMode.addConfig(item);
                        }
                    }
                }

                updateStatus();
            }

        });

        // While charging, only the status refresh runs and no extension result is shown.
        if (!isCharging(getActivity())) {
            mHandler.post(mUpdateResultRunnable);
        }
    }

    @Override
    protected void onRequestPermission() {
        String[] permissionList = getPermissions();
        FragmentActivity activity = getActivity();
        // When attached to an activity, this always ends by opening the permission tutorial.
        if (activity != null) {
            PermissionUtil.getUngrantedPermissions(activity, permissionList);
            showTutorial();
        }
    }

    /**
     * Matched in onActivityResult to recognise the tutorial's return.
     */
    private static final int REQUEST_CODE_TUTORIAL = 10009;

    /**
     * Opens the permission guide through an implicit intent action. The extras carry the battery
     * title and description, an empty permission list, and a flag asking for the
     * modify-system-settings permission. CLEAR_TOP closes any activities above an existing guide
     * instance in the task.
     */
    public void showTutorial() {
        Bundle extra = new Bundle();
        extra.putString("title", getString(R.string.permission_tutorial_title_battery));
        extra.putString("description", getString(R.string.permission_tutorial_description_battery_one));
        extra.putStringArray("permissions", new String[0]);
        extra.putBoolean("modify_system_settings", true);
        extra.putString("Trigger", "Optimize");
        Intent intent = new Intent("mcafee.intent.action.permission_guide");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(extra);
        startActivityForResult(intent, REQUEST_CODE_TUTORIAL);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the tutorial counts. The base permission request is repeated only
        // while system settings still cannot be written, and errors are logged.
        if (requestCode == REQUEST_CODE_TUTORIAL && resultCode == android.app.Activity.RESULT_OK) {
            try {
                if (!PermissionUtil.canWriteSystemSettings(getActivity())) {
                    requestPermission();
                }
            } catch (Exception ex) {
                Logger.error(TAG, "error", ex);
            }
        }
    }

    @Override
    public boolean takeAction() {
        // Returns false without acting while a batch optimization is running.
        if (BatchOptimizeMgr.getInstance(getActivity()).isOptimizeInProgress()) {
            return false;
        }

        boolean takeActionSuc = super.takeAction();

        // On success, the restore mode is reset and the row is rebuilt from it.
        if (takeActionSuc) {
            mRestoreMode = new Mode("_manualmode");
            updateStatus();
        }

        return takeActionSuc;
    }

    /**
     * The value is ignored, because the posted runnable recomputes the time through
     * getRemainingTime.
     */
    @Override
    public void onTimeCalculationFinished(long remainingTime) {
        mHandler.post(mUpdateStatusRunnable);
    }

    @Override
    public void onLicenseChanged() {
        super.onLicenseChanged();
        // After the base class handles the license change, the permission notice is re-evaluated
        // on the UI thread.
        UiThreadUtils.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                displayDescription();
            }
            
        });
    }
}
