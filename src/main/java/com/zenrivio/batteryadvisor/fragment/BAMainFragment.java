/*
 * Drives the battery main screen by collecting three separate checks before drawing anything:
 * charging state and sensor optimizability from the child BatteryStatusFragment, and the hog-app
 * count from HogAppViewServer. Each callback records its result in flags and posts refresh() to
 * the UI thread. refresh() does nothing until all three checks have reported, then decides whether
 * to show the health tip, the hog-apps panel with its drawer 1, and the extend button. The sensor
 * list for drawer 0 is loaded on a worker handler by InitRunnable and handed to the UI thread,
 * where addSensorsView builds one clickable row per item. Listeners are attached in onViewCreated
 * and onResume and detached in onPause and onDestroy, and sendEventReport sends analytics events
 * for screen and drawer actions.
 */
package com.zenrivio.batteryadvisor.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.batteryadvisor.adapter.BOListAdapter;
import com.zenrivio.batteryadvisor.newdevice.Device;
import com.zenrivio.batteryadvisor.newdevice.DeviceManager;
import com.zenrivio.batteryadvisor.newdevice.DeviceObserver;
import com.zenrivio.batteryadvisor.newmode.Mode;
import com.zenrivio.batteryadvisor.newmode.ModeItem;
import com.zenrivio.batteryadvisor.newmode.ModeManager;
import com.zenrivio.batteryadvisor.newmode.OptimizationManager;
import com.zenrivio.batteryadvisor.rank.HogApplicationImp;
import com.zenrivio.batteryadvisor.utils.TimeFormatter;
import com.zenrivio.batteryadvisor.view.SlideLayout;
import com.zenrivio.batteryoptimizer.observer.HogAppViewServer;
import com.zenrivio.fragment.FragmentEx;
import com.zenrivio.fragment.FragmentExActivity;
import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.fragment.FragmentTransactionEx;
import com.zenrivio.fragment.toolkit.CapabilityInflatable;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.remaintimelib.BatteryRemainTime;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;

import java.util.LinkedList;
import java.util.List;

public final class BAMainFragment extends SubPaneFragment implements BatteryStatusFragment.BatteryStatusCallback,
        DeviceObserver, ModeManager.OnModeChange, HogAppViewServer.HogAppViewObserver {
    private static final String TAG = "BAMainFragment";
    static final int ANIMATION_TIME = 1200;
    /**
     * Switch timeout passed to toggleDevice when a sensor row is tapped in onListChildClick.
     */
    private static final int TIME_OUT_SWITCH = 2400;

    private View mHealthTipView;
    private View mHogAppsView;
    private View mHogAppTitle;
    private SlideLayout mSLayout;
    private LinearLayout mHListView;
    private Button mBtnViewAllApps;
    private ImageButton mUnfoldHogAppsIcon;
    private TextView mTxvHogAppsExtTimeDesc;
    private BOListAdapter mSensorsAdapter;
    private SlideLayout.OnDrawerOpenListner mDrawerOpenListener;
    private SlideLayout.OnDrawerCloseListner mDrawerCloseListener;
    private BatteryStatusFragment mStatusFragment;

    /**
     * Event kinds that sendEventReport maps to report contents; any other value sends nothing.
     */
    private final int TYPE_MAIN_SCREEN = 1;
    private final int TYPE_SHOW_HOGS = 2;
    private final int TYPE_OPEN_HOGS = 3;
    private final int TYPE_VIEW_ALL = 4;
    private final int TYPE_OPEN_SENSORS = 5;

    /**
     * Set true only when a type-5 mode apply opens a sensor drawer that was closed; cleared the
     * next time drawer 0 reports being opened.
     */
    private boolean mIsExtending = false;
    private boolean mIsCharging = false;
    private boolean mHaveHogApp = false;
    private boolean mIsSensorsOptimizable = false;
    /**
     * Readiness flags for the three checks, which refresh() requires to all be true. Each starts
     * false, is set by the first callback from its source, and is never reset here.
     */
    private boolean mSensorsCheckFinished = false;
    private boolean mHogAppsCheckFinished = false;
    private boolean mChargingCheckFinished = false;

    /**
     * Devices this fragment observes, filled by addDevicesObserver and emptied by
     * removeDevicesObserver so that each device's observer can be removed exactly once per
     * registration.
     */
    private List<Device> mMonitoredDevices = new LinkedList<Device>();
    /**
     * Read and written only inside runnables posted to mWorkerHandler, so init and deInit never
     * race on it.
     */
    private InitRunnable mInitRunnable;
    private Handler mWorkerHandler;

    public BAMainFragment() {
        super();
        // Every post from this fragment goes to this one handler, so the init task queued in
        // createDeviceList runs before the deInit task queued in onDestroy.
        mWorkerHandler = AsyncExecutor.getHandler();
    }

    /**
     * Registers this fragment as observer on each device named in the "manual" mode's config.
     * Names that DeviceManager cannot resolve are skipped. A null mode, a null config or an empty
     * config registers nothing.
     */
    private void addDevicesObserver(Context context) {
        Mode newMode = OptimizationManager.getInstance(context).getAvailables("manual");
        if (newMode != null) {
            if (newMode.getConfig() != null) {
                List<ModeItem> modeitems = newMode.getConfig();
                if (modeitems != null && modeitems.size() > 0) {
                    for (ModeItem item : newMode.getConfig()) {
                        Device newDevice = DeviceManager.getInstance(context).getDevice(item.name);
                        if (newDevice != null) {
                            mMonitoredDevices.add(newDevice);
                            newDevice.addObserver(this);
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the sensor rows from mSensorsAdapter, which must already be set; it is only called
     * from InitRunnable's UI task right after the adapter is assigned.
     */
    private void addSensorsView() {
        int p = 0;
        // Clearing first means a second call replaces the rows instead of appending duplicates.
        mHListView.removeAllViews();
        for (p = 0; p < mSensorsAdapter.getCount(); p++) {
            View localView = mSensorsAdapter.getView(p, null, mHListView);
            mHListView.addView(localView);
            // Copying p into a final local gives each click listener its own row index; p itself
            // keeps changing as the loop runs.
            final int position = p;
            localView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onListChildClick(mHListView, v, position,
                            mSensorsAdapter.getItemId(position));
                }
            });

        }
    }

    /**
     * Index 1 is the hog-apps drawer and any other index means drawer 0, the sensor drawer. The
     * open check keeps a repeated call from restarting the close animation.
     */
    private void closeDrawer(final int index) {
        if (index == 1) {
            if (mSLayout.isDrawerOpen(1)) {
                mSLayout.animationClose(1);
            }
        } else {
            if (mSLayout.isDrawerOpen(0)) {
                mSLayout.animationClose(0);
            }
        }
    }

    /**
     * Queues the adapter load on the worker thread, wires both drawer listeners and registers the
     * mode-start listener. If the fragment is detached it returns before any of this, and no
     * listeners are set.
     */
    private void createDeviceList() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        mWorkerHandler.post(new Runnable() {

            @Override
            public void run() {
                // The null check stops a second InitRunnable from being built while an earlier one
                // has not yet been deinitialised.
                if (mInitRunnable == null) {
                    mInitRunnable = new InitRunnable(activity);
                    mInitRunnable.init();
                }
            }
        });

        mDrawerOpenListener = new SlideLayout.OnDrawerOpenListner() {

            @Override
            public void onDrawerOpen(int index) {

                // Opening drawer 1 always reports TYPE_OPEN_HOGS. When the drawer is enabled,
                // setHogAppsListOpen(true) also restyles the title and reports TYPE_SHOW_HOGS, and
                // its openDrawer(1) call does nothing because the drawer is already open.
                if (index == 1) {
                    if (mSLayout.isDrawerEnable(1)) {
                        setHogAppsListOpen(true);
                    }
                    sendEventReport(TYPE_OPEN_HOGS);
                } else {
                    if (mSLayout.isDrawerEnable(0)) {
                        // The up-handle icon switches between the closed-panel and open-panel
                        // drawables as drawer 0 opens and closes.
                        View handlerView = mSLayout
                                .getUpHandleView();
                        if (handlerView instanceof ImageView) {
                            final ImageView image = (ImageView)handlerView;
                            image.setImageResource(R.drawable.icon_sensorpanel_close);
                        }
                        sendEventReport(TYPE_OPEN_SENSORS);
                    }

                    if (mIsExtending) {
                        mIsExtending = false;
                    }
                }
            }
        };

        mDrawerCloseListener = new SlideLayout.OnDrawerCloseListner() {
            @Override
            public void onDrawerClose(int index) {
                if (index == 1) {
                    if (mSLayout.isDrawerEnable(1)) {
                        setHogAppsListOpen(false);
                    }
                } else {
                    if (mSLayout.isDrawerEnable(0)) {
                        View handlerView = mSLayout
                                .getUpHandleView();
                        if (handlerView instanceof ImageView) {
                            final ImageView image = (ImageView)handlerView;
                            image.setImageResource(R.drawable.icon_sensorpanel);
                        }
                    }
                }
            }
        };

        mSLayout.setOnDrawerOpenListner(mDrawerOpenListener);
        mSLayout.setOnDrawerCloseListner(mDrawerCloseListener);
        // Registered here and unregistered in onDestroy. If createDeviceList returned early, the
        // unregister finds nothing registered.
        OptimizationManager.getInstance(getActivity()).getModemanager()
        .registerChangeStartListener(mModeChangeStartListener);
    }

    /**
     * Handles only modeType 5 and ignores all other types. On the UI thread it opens the sensor
     * drawer, then after 4000 ms either refreshes the screen, when the hog drawer is enabled, or
     * closes the sensor drawer again.
     */
    private ModeManager.OnModeChangeStart mModeChangeStartListener = new ModeManager.OnModeChangeStart() {
        @Override
        public void onModeApplyStart(int modeType) {
            if (modeType == 5) {
                UiThreadUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }
                        if (mSLayout.isDrawerEnable(0)) {
                            if (!mSLayout.isDrawerOpen(0)) {
                                // Marked only when this code is the one opening the drawer, not
                                // when the user already had it open.
                                mIsExtending = true;
                            }
                            openDrawer(0);
                        }

                        UiThreadUtils.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // The fragment may detach during the 4000 ms wait, so the activity
                                // is checked again before the view is touched.
                                if (getActivity() == null) {
                                    return;
                                }
                                if (mSLayout.isDrawerEnable(1)) {
                                    refresh();
                                } else {
                                    closeDrawer(0);
                                }
                            }
                        }, 4000L);
                    }
                });
            }
        }
    };

    private void openDrawer(final int index) {
        if (index == 1) {
            if (!mSLayout.isDrawerOpen(1)) {
                mSLayout.animationOpen(1);
            }
        } else {
            if (!mSLayout.isDrawerOpen(0)) {
                mSLayout.animationOpen(0);
            }
        }
    }

    /**
     * One shared runnable lets every status callback queue refresh() through runOnUiThread.
     */
    private Runnable mRefreshRunable = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    /**
     * Recomputes the screen from the flags. Example: not charging, three hog apps and optimizable
     * sensors give no health tip, a visible hog panel with drawer 1 enabled, the secondary "view
     * all apps" button and a visible extend button. While charging, all of these are hidden and
     * drawer 1 is disabled.
     */
    private void refresh() {
        if (getActivity() == null) {
            return;
        }
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "******refresh() start******\nmHogAppsCheckFinished = "
                    + mHogAppsCheckFinished + " mSensorsCheckFinished = " + mSensorsCheckFinished
                    + " mChargingCheckFinished = " + mChargingCheckFinished);
        }
        // Until charging, hog and sensor checks have all reported, the current views are left as
        // they are.
        if (!mHogAppsCheckFinished || !mSensorsCheckFinished || !mChargingCheckFinished) {
            return;
        }

        // The tip appears only when there is nothing to act on: no hogs, not charging and nothing
        // to optimise.
        boolean showHealthTip = !mHaveHogApp && !mIsCharging && !mIsSensorsOptimizable;
        mHealthTipView.setVisibility(showHealthTip ? View.VISIBLE : View.GONE);

        // showHealthTip is false whenever mHaveHogApp is true, so this works out to "not charging
        // and at least one hog app".
        boolean showHogApps = !mIsCharging && !showHealthTip && mHaveHogApp;

        // Because showHogApps already requires not charging, the hog drawer is enabled exactly
        // when the hog panel is shown.
        boolean enableDowndrawer = !mIsCharging && showHogApps;
        if (enableDowndrawer) {
            mSLayout.enableDrawer(1);
        } else {
            mSLayout.disableDrawer(1);
        }
        // Sensor optimizability decides which button style updateHogAppsView uses. Drawer 1 is
        // enabled before the call, so the auto-open in that method can take effect.
        updateHogAppsView(showHogApps, mIsSensorsOptimizable);

        boolean showExtendBtn = !mIsCharging && mIsSensorsOptimizable;
        // Depends on mStatusFragment having been set by onFragmentInfalted.
        mStatusFragment.showOrHideExtendButton(showExtendBtn);

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "showHealthTip = " + showHealthTip + "\nshowHogApps = " + showHogApps
                    + "\nenableDowndrawer = " + enableDowndrawer + "\nshowExtendBtn = "
                    + showExtendBtn + "\nmIsCharging = " + mIsCharging
                    + "\nmIsSensorsOptimizable = " + mIsSensorsOptimizable + "\nmHaveHogApp = "
                    + mHaveHogApp);
        }
    }

    /**
     * The context argument is not used; the list is cleared so a later addDevicesObserver starts
     * empty.
     */
    private void removeDevicesObserver(Context context) {
        for (Device d : mMonitoredDevices) {
            d.removeObserver(this);
        }
        mMonitoredDevices.clear();
    }

    /**
     * Builds and sends one analytics event for the given TYPE_ value. It returns silently when the
     * fragment is detached or the report manager is unavailable.
     */
    private void sendEventReport(int type) {
        if (getActivity() == null) return;
        Context appContext = getActivity().getApplicationContext();
        ReportManager reportManager = new ReportManagerDelegate(appContext);
        if (!reportManager.isAvailable())
            return;

        Integer numberOfHogApps = 0;
        // Integer division rounds the level down to a multiple of ten; for example, 47 becomes 47
        // / 10 * 10 = 40.
        int batteryPercent = (BatteryRemainTime.getInstance(appContext).getBatteryLevel()) / 10 * 10;
        TimeFormatter timeFormatter = new TimeFormatter(0);
        timeFormatter.setTime(BatteryRemainTime.getInstance(appContext).getBatteryRemainingTime());

        long dayInHours = 24;

        // Whole days are folded into hours and minutes are dropped; for example, 1 day 3 hours
        // gives 1*24 + 3 = 27.
        int remainingTimeInHours = (int) (timeFormatter.getTimeDays() * dayInHours + timeFormatter
                .getTimeHours());
        HogApplicationImp impl = new HogApplicationImp();
        // Counted for every event type, but only the VIEW_ALL and OPEN_HOGS reports include it.
        numberOfHogApps = impl.getHogAppsCount(appContext);

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "remaining percent: " + batteryPercent + ", hours: "
                    + remainingTimeInHours + ", numberOfApps: " + numberOfHogApps);
        }

        // &cd16 carries the rounded battery percent and &cd17 the whole remaining hours, as
        // computed above.
        if (type == TYPE_MAIN_SCREEN) {
            Report report = ReportBuilder.build("event");
            report.putField("event", "peformance_menu_battery");
            report.putField("category", "Performance");
            report.putField("action", "Menu - Battery");
            report.putField("feature", "Performance");
            report.putField("screen", "Performance - Main Screen");
            report.putField("interactive", String.valueOf(true));
            report.putField("userInitiated", String.valueOf(true));
            report.putField("&cd16", String.valueOf(batteryPercent));
            report.putField("&cd17", String.valueOf(remainingTimeInHours));
            reportManager.report(report);
         } else if (type == TYPE_VIEW_ALL) {
            Report report = ReportBuilder.build("event");
            report.putField("event", "performance_battery_hog_view_all");
            report.putField("category", "Battery");
            report.putField("action", "View All Battery Hogs");
            report.putField("value", String.valueOf(numberOfHogApps));
            report.putField("feature", "Performance");
            report.putField("screen", "Performance - Battery - Main Screen");
            report.putField("interactive", String.valueOf(true));
            report.putField("userInitiated", String.valueOf(true));
            report.putField("&cd12",String.valueOf(numberOfHogApps));
            reportManager.report(report);
         } else if (type == TYPE_SHOW_HOGS) {
            Report report = ReportBuilder.build("event");
            report.putField("event", "performance_battery_hog_show");
            report.putField("category", "Battery");
            report.putField("action", "Show Battery Hogs");
            report.putField("feature", "Performance");
            report.putField("screen", "Performance - Battery - Main Screen");
            report.putField("interactive", String.valueOf(false));
            report.putField("userInitiated", String.valueOf(true));
            report.putField("&cd16", String.valueOf(batteryPercent));
            report.putField("&cd17", String.valueOf(remainingTimeInHours)); 
            reportManager.report(report);     
        } else if (type == TYPE_OPEN_HOGS) {
            Report report = ReportBuilder.build("event");
            report.putField("event", "performance_battery_hog_open");
            report.putField("category", "Battery");
            report.putField("action", "Open Battery Hogs");
            report.putField("value", numberOfHogApps.toString());  
            report.putField("feature", "Performance");
            report.putField("screen", "Performance - Battery - Main Screen");
            report.putField("interactive", String.valueOf(true));
            report.putField("userInitiated", String.valueOf(true));
            report.putField("&cd12",String.valueOf(numberOfHogApps));
            report.putField("&cd16",String.valueOf(batteryPercent));
            report.putField("&cd17",String.valueOf(remainingTimeInHours));
            reportManager.report(report);
        } else if (type == TYPE_OPEN_SENSORS) {
            // The sensor-drawer event carries no battery, hog-count or interaction fields.
            Report report = ReportBuilder.build("event");
            report.putField("event","performance_battery_sensor_drawer_open");
            report.putField("category","Battery");
            report.putField("action","Open Sensor Drawer");
            report.putField("feature","Performance");
            report.putField("screen","Performance - Battery - Main Screen");
            reportManager.report(report);
         }
    }

    /**
     * Does nothing unless at least one hog app exists and drawer 1 is enabled. Opening gives the
     * title a dark background with white text and a down icon, animates the drawer open and
     * reports TYPE_SHOW_HOGS. Closing reverses the styling.
     */
    private void setHogAppsListOpen(boolean isOpen) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (!mHaveHogApp || !mSLayout.isDrawerEnable(1)) {
            return;
        }
        if (isOpen) {
            mTxvHogAppsExtTimeDesc.setTextColor(activity.getResources().getColor(R.color.white));
            mUnfoldHogAppsIcon.setBackgroundResource(R.drawable.icon_down);
            mHogAppTitle.setBackgroundColor(activity.getResources().getColor(
                    R.color.dark_status_bar));
            openDrawer(1);
            sendEventReport(TYPE_SHOW_HOGS);
        } else {
            closeDrawer(1);
            mUnfoldHogAppsIcon.setBackgroundResource(R.drawable.icon_up_gray);
            mHogAppTitle.setBackgroundColor(activity.getResources().getColor(R.color.white));
            mTxvHogAppsExtTimeDesc
                    .setTextColor(activity.getResources().getColor(R.color.black_text));
        }
    }

    /**
     * Opens BOHogAppsPage, created by class name, inside the subPane container. Any fragment
     * already there is hidden, and the change goes on the "hogApps" back stack so Back returns to
     * it. Any exception on this path is caught and the method returns.
     */
    private void showHogAppsScreen() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        try {
            String fragment = "com.zenrivio.batteryadvisor.fragment.BOHogAppsPage";
            FragmentEx pane = (FragmentEx)FragmentEx.instantiate(activity, fragment);

            if (pane instanceof CapabilityInflatable) {
                ((CapabilityInflatable)pane).onInflate2(activity, null, null);
            }

            FragmentManagerEx fragmentManager = ((FragmentExActivity)activity)
                    .getFragmentManagerEx();
            FragmentHolder holder = fragmentManager.findFragmentById(R.id.subPane);
            FragmentTransactionEx transaction = fragmentManager.beginTransaction();
            // A null holder means the container is empty, so the new pane is only added.
            if (holder != null) {
                transaction.hide(holder.get());
            }

            transaction.add(R.id.subPane, pane, null);
            transaction.addToBackStack("hogApps");
            transaction.commit();
            // Runs the committed transaction now instead of waiting for it to be scheduled.
            fragmentManager.executePendingTransactions();

        } catch (Exception e) {
        }
    }

    // if show all app, modify the button text_view and icon and background
    private void updateHogAppsView(boolean showHogApps, boolean isExtending) {
        mHogAppsView.setVisibility(showHogApps ? View.VISIBLE : View.GONE);
        mHogAppTitle.setVisibility(showHogApps ? View.VISIBLE : View.GONE);
        if (showHogApps) {
            mHogAppsView.setVisibility(View.VISIBLE);
            mHogAppTitle.setVisibility(View.VISIBLE);
            // Here isExtending receives mIsSensorsOptimizable from refresh(). When it is true the
            // button becomes the secondary "view all apps". When it is false the button becomes
            // the primary "extend more" and the hog drawer opens automatically.
            if (isExtending) {
                mBtnViewAllApps.setText(R.string.view_all_apps);
                mBtnViewAllApps.setBackgroundResource(R.drawable.bg_button_secondary);
            } else {
                mBtnViewAllApps.setText(R.string.battery_extend_more);
                mBtnViewAllApps.setBackgroundResource(R.drawable.bg_button_primary);
                mBtnViewAllApps.setTextColor(Color.WHITE);
                setHogAppsListOpen(true);
            }
        } else {
            mHogAppsView.setVisibility(View.GONE);
            mHogAppTitle.setVisibility(View.GONE);
        }
    }

    /**
     * The first call marks the charging check finished. A refresh is queued only when that flag or
     * mIsCharging actually changes.
     */
    @Override
    public void onCharging(long spentMillis, int consume) {
        boolean updateViews = false;
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "mIsCharging = " + mIsCharging + " new Ischarging = " + true);
        }
        if (!mChargingCheckFinished) {
            mChargingCheckFinished = true;
            updateViews = true;
        }
        mChargingCheckFinished = true;
        if (mIsCharging != true) {
            mIsCharging = true;
            updateViews = true;
        }
        if (updateViews) {
            // Update views.
            activity.runOnUiThread(mRefreshRunable);
        }
    }

    /**
     * Handled exactly like onCharging: a finished charge still counts as charging, so the hog
     * panel, hog drawer and extend button stay hidden.
     */
    @Override
    public void onChargingCompleted() {
        boolean updateViews = false;
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "mIsCharging = " + mIsCharging + " new Ischarging = " + true);
        }
        if (!mChargingCheckFinished) {
            mChargingCheckFinished = true;
            updateViews = true;
        }
        mChargingCheckFinished = true;
        if (mIsCharging != true) {
            mIsCharging = true;
            updateViews = true;
        }
        if (updateViews) {
            // Update views.
            activity.runOnUiThread(mRefreshRunable);
        }
    }

    /**
     * Detaches the drawer, mode-start and device listeners. The adapter's deInit is queued on the
     * worker handler, behind any pending init, so it never runs before that init.
     */
    @Override
    public void onDestroy() {
        mSLayout.setOnDrawerOpenListner(null);
        mSLayout.setOnDrawerCloseListner(null);
        mDrawerOpenListener = null;
        mDrawerCloseListener = null;
        OptimizationManager.getInstance(getActivity()).getModemanager()
                .unregisterChangeStartListener(mModeChangeStartListener);
        removeDevicesObserver(getActivity());
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mInitRunnable != null) {
                    mInitRunnable.deInit();
                    mInitRunnable = null;
                }
            }
        });
        super.onDestroy();
    }

    /**
     * Re-queries optimizability on a background thread. mIsSensorsOptimizable is written on the UI
     * thread, and only a change triggers a refresh.
     */
    @Override
    public void onDeviceStatusChanged(Device newDevice) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final Device device = newDevice;
        AsyncExecutor.execute(new Runnable() {

            @Override
            public void run() {
                // hasOptimizables runs on the AsyncExecutor thread; only the resulting boolean is
                // carried back to the UI thread.
                final boolean optimizable = OptimizationManager.getInstance(activity).hasOptimizables(
                        "manual");
                UiThreadUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mIsSensorsOptimizable != optimizable) {
                            mIsSensorsOptimizable = optimizable;
                            refresh();
                        }
                    }
                });
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG, "device = " + device.getName() + " optimizable = " + optimizable);
                }
            }
        });
    }

    /**
     * Mirror of onCharging with mIsCharging going to false. Leaving the charging state triggers a
     * refresh that can show hogs, the tip or the extend button again.
     */
    @Override
    public void onDischarging(long spentMillis, int consume) {
        boolean updateViews = false;
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "mIsCharging = " + mIsCharging + " new Ischarging = " + false);
        }
        if (!mChargingCheckFinished) {
            mChargingCheckFinished = true;
            updateViews = true;
        }

        if (mIsCharging != false) {
            mIsCharging = false;
            updateViews = true;
        }
        if (updateViews) {
            // Update views.
            activity.runOnUiThread(mRefreshRunable);
        }
    }

    /**
     * Logs the result only; it changes no state and schedules no refresh.
     */
    @Override
    public void onExtendResult(boolean isExtended, boolean isPartialExtend) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "new mExtended = " + isExtended);
            Logger.d(TAG, "partialExtend = " + isPartialExtend);
        }
    }

    /**
     * Captures the child BatteryStatusFragment when it is inflated and registers this fragment as
     * its callback, which is how the charging and sensor callbacks arrive. refresh() needs
     * mStatusFragment set.
     */
    @Override
    protected void onFragmentInfalted(FragmentHolder holder) {
        super.onFragmentInfalted(holder);
        if (holder != null) {
            Object obj = holder.get();
            if (obj instanceof BatteryStatusFragment) {
                mStatusFragment = (BatteryStatusFragment)obj;
                mStatusFragment.setCallBack(this);
            }
        }
    }

    /**
     * Only whether newCount is positive matters, and oldCount is ignored. For example, 0 to 3 sets
     * mHaveHogApp and refreshes, while a later 3 to 2 changes nothing and queues no refresh.
     */
    @Override
    public void onHogAppsChanged(int oldCount, int newCount) {
        boolean updateViews = false;
        boolean hogAppExist = (newCount > 0) ? true : false;
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "mHaveHogApp = " + mHaveHogApp + " new mHaveHogApp = " + newCount);
        }
        if (!mHogAppsCheckFinished) {
            mHogAppsCheckFinished = true;
            updateViews = true;
        }

        if (mHaveHogApp != hogAppExist) {
            mHaveHogApp = hogAppExist;
            updateViews = true;
        }
        if (updateViews) {
            // Update views.
            activity.runOnUiThread(mRefreshRunable);
        }
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        mAttrName = context.getString(R.string.feature_bo);
        mAttrFeature = context.getString(R.string.feature_bo);
        // ba_main is the layout that onViewCreated searches for the panel, drawer and list ids.
        mAttrLayout = R.layout.ba_main;
    }

    /**
     * Toggles the device behind the tapped row with the TIME_OUT_SWITCH timeout. Any exception,
     * including a cast failure when the item is not a DeviceItem, is logged and otherwise ignored.
     */
    public void onListChildClick(LinearLayout par, View v, int position, long id) {
        try {
            BOListAdapter.DeviceItem item = (BOListAdapter.DeviceItem)mSensorsAdapter.getItem(position);
            item.mItem.toggleDevice(TIME_OUT_SWITCH);
        } catch (Exception e) {
            Logger.d(TAG, "exception happened!", e);
        }
    }

    @Override
    public void onModeApply(int modeType, Mode previous, Mode current) {
    }

    /**
     * Hog counts and mode changes are not observed while paused; onResume registers both again.
     */
    @Override
    public void onPause() {
        super.onPause();
        OptimizationManager.getInstance(getActivity()).getModemanager().unregisterListener(this);
        HogAppViewServer.getInstance().deleteObserver(this);
    }

    @Override
    public void onResume() {
        // Listeners are registered before refresh(), which still draws nothing until all three
        // checks have reported.
        OptimizationManager.getInstance(getActivity()).getModemanager().registerListener(this);
        HogAppViewServer.getInstance().attachObserver(this);
        refresh();
        super.onResume();
    }

    /**
     * Same pattern as the charging callbacks. The first result marks sensors checked, and only a
     * flag change queues a refresh.
     */
    @Override
    public void onSensorsCheckFinished(boolean isOptimizable) {
        boolean updateViews = false;
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "mIsSensorsOptimizable = " + mIsSensorsOptimizable
                    + " new mIsSensorsOptimizable = " + isOptimizable);
        }
        if (!mSensorsCheckFinished) {
            mSensorsCheckFinished = true;
            updateViews = true;
        }
        if (mIsSensorsOptimizable != isOptimizable) {
            mIsSensorsOptimizable = isOptimizable;
            updateViews = true;
        }
        if (updateViews) {
            // Update views.
            activity.runOnUiThread(mRefreshRunable);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        mHealthTipView = view.findViewById(R.id.battery_health_tip_container);

        mHogAppsView = view.findViewById(R.id.ll_hog_apps_content);
        mHogAppTitle = view.findViewById(R.id.ll_hog_apps_content_title);
        mBtnViewAllApps = (Button)view.findViewById(R.id.btn_battery_view_all_apps);
        mUnfoldHogAppsIcon = (ImageButton)view.findViewById(R.id.imgv_unfold_hog_apps);
        mTxvHogAppsExtTimeDesc = (TextView)view.findViewById(R.id.txv_hog_app_ext_time_desc);

        mSLayout = (SlideLayout)view.findViewById(R.id.slide_view);
        mHListView = (LinearLayout)view.findViewById(R.id.deviceLisView);

        // The hog drawer starts disabled, and only refresh() enables it once hogs are known to
        // exist and the device is not charging.
        mSLayout.disableDrawer(1);

        // This call must come after mSLayout is found, because it attaches the drawer listeners to
        // it.
        createDeviceList();
        mBtnViewAllApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHogAppsScreen();
                sendEventReport(TYPE_VIEW_ALL);
            }
        });
        // Device observers are added after the view is ready, so onDeviceStatusChanged can safely
        // call refresh() on the found views.
        addDevicesObserver(getActivity());
        if (getActivity() != null) {
            ReportBuilder.reportScreen(getActivity().getApplicationContext(), "Performance - Battery - Main Screen", 
                    "Performance",
                    null, Boolean.TRUE, null);
            sendEventReport(TYPE_MAIN_SCREEN);
        }
    }

    /**
     * Owns the sensor list adapter, which is built on the application context rather than the
     * activity. init() loads it on the calling worker thread and then publishes it to the UI
     * thread, and deInit() releases it.
     */
    private class InitRunnable {
        private BOListAdapter mAdapter;
        private Context mContext;

        public InitRunnable(Context context) {
            mContext = context.getApplicationContext();
            mAdapter = new BOListAdapter(mContext);
        }

        public void deInit() {
            mAdapter.deInit();
        }

        public void init() {
            mAdapter.init();
            // The adapter is loaded off the UI thread, but the field assignment and row building
            // happen on it, so the views are only touched from the UI thread.
            UiThreadUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // UI thread task
                    mSensorsAdapter = mAdapter;
                    // Runs only after mSensorsAdapter has been assigned just above, which
                    // addSensorsView requires.
                    addSensorsView();
                }
            });
        }
    }
}
