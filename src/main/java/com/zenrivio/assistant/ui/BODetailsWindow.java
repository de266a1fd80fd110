/*
 * Drives the expanded battery-optimization details window: a list of device sensors, one optimize
 * button and a sensors panel, all redrawn as charging, optimization and sensor-change events
 * arrive. onCreate registers this window as a remaining-time listener and a sensor observer,
 * initializes the sensor manager and queries the optimizable items on a worker handler, and
 * onDestroy removes those registrations. Every callback sets shared flags (charging status,
 * optimizing, load finished, update requested) and then calls refreshUI, which re-derives the
 * button and panel visibility from those flags. Pressing the button starts a batch optimization
 * whose start and end callbacks snapshot the battery_optimize status and may afterwards store a
 * share URI, while button presses and list toggles also send analytics events.
 */
package com.zenrivio.assistant.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.debug.Tracer;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.assistant.storage.AssistantSettings;
import com.zenrivio.assistant.utils.ShareSessionUtils;
import com.zenrivio.batteryadvisor.newmode.Mode;
import com.zenrivio.batteryadvisor.newmode.ModeItem;
import com.zenrivio.batteryadvisor.newmode.OptimizationManager;
import com.zenrivio.batteryadvisor.utils.TimeFormatter;
import com.zenrivio.floatingwindow.IBaseAssistantView;
import com.zenrivio.floatingwindow.StatusManager;
import com.zenrivio.remaintimelib.BatteryRemainTime;
import com.zenrivio.remaintimelib.listener.RemainingTimeListener;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.share.manager.ShareUtils;
import com.zenrivio.so.main.BatchOptimizeMgr;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * Definition of BO expanded details windows UI behavior<br>
 */
public class BODetailsWindow extends BODetailsWindowBase implements
        RemainingTimeListener, BatchOptimizeMgr.BatchOptimizeListener {

    /** ToastKey is the KEY to find out which toast will be shown when state toggles */
    private static class ToastKey {
        /**
         * Device name that forms the first half of the toast lookup key.
         */
        private String mName;
        /**
         * Toggle result that forms the second half of the key; null when the toggle did not return
         * an Integer.
         */
        private Object mState;

        private ToastKey(String name, Object state) {
            this.mName = name;
            this.mState = state;
        }

        /**
         * The key is plain string concatenation, so name "bt" with state 0 gives "bt0", and a null
         * state gives "btnull", which matches no entry in the toast table.
         */
        private String toHashString() {
            return mName + mState;
        }
    }

    static final String TAG = "BODetailsWindow";
    private Context mContext = null;
    private boolean mIsOptimizing = false;
    private boolean mHasOneClickOptimzables = false;
    private boolean mUpdateButtonStatus = false;
    private boolean mLoadFinish = false;
    /**
     * Starts at 0, which is none of the three status constants; every check only tests for
     * charging or charging completed, so the initial value is handled like discharging.
     */
    private int mChargingStatus;
    private static final int STATUS_CHARGING = 1;
    private static final int STATUS_DISCHARGING = 2;
    private static final int STATUS_CHARGING_COMPLETED = 3;
    /**
     * Passed to toggleDevice when a list row is clicked.
     */
    private static final int TIME_OUT_SWITCH = 2400;

    /**
     * Volatile so that the null written by onDestroy is visible to any code reading the field on
     * another thread, such as the runnable posted by initListAdapter.
     */
    private volatile BOListAdapter mBOListAdapter;
    /**
     * Worker thread handler that updateButton uses to query optimizable items away from the UI
     * thread.
     */
    private Handler mWorkHandler = AsyncExecutor.getWorkerHandler();

    /**
     * Maps toast keys to message resources; every entry uses state 0, so a toast appears only when
     * a toggle of bt, data, wifi, sync or vibrate returns a value whose low 16 bits are 0.
     */
    private static HashMap<String, Integer> m_sToastMessage = new HashMap<String, Integer>();
    static {
        m_sToastMessage.put((new ToastKey("bt", 0)).toHashString(),
                R.string.assistant_ba_bt_turning_off);
        m_sToastMessage.put((new ToastKey("data", 0)).toHashString(),
                R.string.assistant_ba_data_turning_off);
        m_sToastMessage.put((new ToastKey("wifi", 0)).toHashString(),
                R.string.assistant_ba_wifi_turning_off);
        m_sToastMessage.put((new ToastKey("sync", 0)).toHashString(),
                R.string.assistant_ba_sync_turning_off);
        m_sToastMessage.put((new ToastKey("vibrate", 0)).toHashString(),
                R.string.assistant_ba_vibration_turning_off);
    }

    public BODetailsWindow(Context context) {
        super(context);
        init(context);
    }

    public BODetailsWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BODetailsWindow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        mBOListAdapter = new BOListAdapter(mContext);
    }

    /**
     * Updates the status of buttons in the UI depending on the status of BO
     * feature.<br>
     */
    private void refreshButtons() {
        // Only button 0 is ever used, so buttons 1 and 2 are hidden on every refresh; the three
        // branches below cover loading, idle and optimizing, and each hides button 0 while
        // charging or fully charged.
        setButtonGone(1);
        setButtonGone(2);

        // Until endLoad runs, the button is shown disabled with the optimize text so it cannot
        // start an optimization before the list is ready.
        if (!mLoadFinish) {
            setEnable(0, false);
            if (!(mChargingStatus == STATUS_CHARGING || mChargingStatus == STATUS_CHARGING_COMPLETED)) {
                setButtonVisible(0);
                setButtonText(0, R.string.assistant_bo_optimize);
            } else {
                setButtonGone(0);
            }

        } else if (mIsOptimizing == false) {
            // Idle and loaded: the button is enabled but only shown when the last query found
            // one-click optimizable items.
            setEnable(0, true);
            if (mHasOneClickOptimzables
                    && !(mChargingStatus == STATUS_CHARGING || mChargingStatus == STATUS_CHARGING_COMPLETED)) {
                setButtonVisible(0);
                setButtonText(0, R.string.assistant_bo_optimize);
            } else {
                setButtonGone(0);
            }

        } else {
            // Optimizing: the button shows the optimizing text and stays disabled until
            // onOptimizeEnd clears mIsOptimizing.
            if (!(mChargingStatus == STATUS_CHARGING || mChargingStatus == STATUS_CHARGING_COMPLETED)) {
                setButtonVisible(0);
                setButtonText(0, R.string.assistant_bo_optimizing);
                setEnable(0, false);
            } else {
                setButtonGone(0);
            }
        }
    }

    /**
     * Hides the sensors panel while charging and shows it otherwise.<br>
     */
    private void refreshSensors() {
        // The sensors panel follows the same charging rule as the button: hidden while charging or
        // fully charged, visible otherwise.
        if (mChargingStatus == STATUS_CHARGING
                || mChargingStatus == STATUS_CHARGING_COMPLETED) {
            findViewById(R.id.sensors_pannel).setVisibility(View.GONE);
        } else {
            findViewById(R.id.sensors_pannel).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes buttons, sensors panel and layout on the UI thread.<br>
     */
    private void refreshUI() {
        // All redraw work is posted to the UI thread because callers include observer and listener
        // callbacks.
        UiThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The flag is cleared after one query so the refreshUI call made by
                    // updateButton's own result does not start another query, which would
                    // otherwise loop forever.
                    if (mUpdateButtonStatus == true) {
                        updateButton();
                        mUpdateButtonStatus = false;
                    }

                    refreshButtons();
                    refreshSensors();
                    updateViewLayout();
                } catch (Exception e) {
                    if (Tracer.isLoggable(TAG, Log.DEBUG))
                        Tracer.d(TAG, "exception happen when refresh UI", e);
                }
            }
        });
    }

    /**
     * Reports the widget action on battery sensors.<br>
     */
    private void reportEventBatterySensors() {
        ReportManager helper = new ReportManagerDelegate(getContext());
        // Reporting is skipped entirely when the report manager is unavailable.
        if (!helper.isAvailable())
            return;

        Report report = ReportBuilder.build("event");
        report.putField("event", "widget_acted_upon");
        report.putField("category", "Widget");
        report.putField("action", "Widget Action");
        report.putField("feature", "Convenience");
        report.putField("label", "Battery Sensors");
        report.putField("interactive", "true");
        report.putField("userInitiated", "true");
        report.putField("desired", "true");

        // The widget color is taken from the overall status; any status other than Safe, Risk or
        // Reminding leaves &cd11 unset.
        StatusManager.Status status = StatusManager.getInstance(getContext())
                .getStatus();
        if (status == StatusManager.Status.Safe) {
            report.putField("&cd11", "Green");
        } else if (status == StatusManager.Status.Risk) {
            report.putField("&cd11", "Red");
        } else if (status == StatusManager.Status.Reminding) {
            report.putField("&cd11", "Orange");
        }

        helper.report(report);
    }

    /**
     * Reports different events about battery optimization by user.<br>
     */
    private void sendEventCloseSensors(int counts, String sensorNames) {

        // counts selects the event: 1 reports a sensor enabled, 2 a sensor disabled and 3 a
        // one-click optimization; any other value builds a report but never sends it.
        ReportManager helper = new ReportManagerDelegate(mContext);
        if (!helper.isAvailable())
            return;

        // Defaults to Green, so any status other than Risk or Reminding, including null, is
        // reported as Green, unlike reportEventBatterySensors which omits the field.
        String widgetColor = "Green";
        StatusManager.Status status = StatusManager.getInstance(getContext())
                .getStatus();
        if (status == StatusManager.Status.Risk) {
            widgetColor = "Red";
        } else if (status == StatusManager.Status.Reminding) {
            widgetColor = "Orange";
        }

        int remainPercent = BatteryRemainTime.getInstance(mContext)
                .getBatteryLevel();
        // Rounds the level down to a multiple of ten by integer division, for example 67 becomes
        // 60 and 9 becomes 0.
        remainPercent = (remainPercent / 10) * 10;
        TimeFormatter timeFormatter = new TimeFormatter(0L);
        timeFormatter.setTime(BatteryRemainTime.getInstance(mContext)
                .getBatteryRemainingTime());
        // Whole hours left, with minutes dropped: a remaining time of 1 day 5 hours gives 1 * 24 +
        // 5 = 29.
        int remainHours = (int) (timeFormatter.getTimeDays() * 24L + timeFormatter
                .getTimeHours());
        if (Tracer.isLoggable(TAG, Log.DEBUG))
            Tracer.d("REPORT", "color: " + widgetColor + ", remaining percent: "
                    + remainPercent + ", hours: " + remainHours + ", label: "
                    + sensorNames);

        Report report = ReportBuilder.build("event");

        // The three events share most fields and differ in event name, action and the desired
        // flag, which is false only for enabling a sensor.
        if (counts == 3) {
            report.putField("event", "widget_battery_optimize");
            report.putField("category", "Battery");
            report.putField("action", "Extend Battery");
            report.putField("label", sensorNames);
            report.putField("feature", "Performance");
            report.putField("screen", "Widget - Battery");
            report.putField("trigger", "Widget");
            report.putField("interactive", "true");
            report.putField("userInitiated", "true");
            report.putField("desired", "true");
            report.putField("&cd11", widgetColor);
            report.putField("&cd17", String.valueOf(remainHours));
            report.putField("&cd16", String.valueOf(remainPercent));
            helper.report(report);
        } else if (counts == 1) {
            report.putField("event", "widget_battery_sensor_enabled");
            report.putField("category", "Battery");
            report.putField("action", "Enable Sensor");
            report.putField("label", sensorNames);
            report.putField("feature", "Performance");
            report.putField("screen", "Widget - Battery");
            report.putField("trigger", "Widget");
            report.putField("interactive", "true");
            report.putField("userInitiated", "true");
            report.putField("desired", "false");
            report.putField("&cd11", widgetColor);
            report.putField("&cd17", String.valueOf(remainHours));
            report.putField("&cd16", String.valueOf(remainPercent));
            helper.report(report);
        } else if (counts == 2) {
            report.putField("event", "widget_battery_sensor_disabled");
            report.putField("category", "Battery");
            report.putField("action", "Disable Sensor");
            report.putField("label", sensorNames);
            report.putField("feature", "Performance");
            report.putField("screen", "Widget - Battery");
            report.putField("trigger", "Widget");
            report.putField("interactive", "true");
            report.putField("userInitiated", "true");
            report.putField("desired", "true");
            report.putField("&cd11", widgetColor);
            report.putField("&cd17", String.valueOf(remainHours));
            report.putField("&cd16", String.valueOf(remainPercent));
            helper.report(report);
        }
    }

    private void updateButton() {
        // Queries the semi_manual optimizables on the worker handler, then posts the result to the
        // UI thread, where it updates mHasOneClickOptimzables and redraws.
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                Mode mode = OptimizationManager.getInstance(mContext)
                        .getOptimizables("semi_manual");
                // An empty config means there is nothing to optimize, so the idle branch of
                // refreshButtons hides the button.
                final boolean hasOptimizables = mode.getConfig().size() != 0;
                for (ModeItem it : mode.getConfig()) {
                    if (Tracer.isLoggable(TAG, Log.DEBUG))
                        Tracer.d(TAG, "optimizable sensor: " + it.name);
                }
                if (Tracer.isLoggable(TAG, Log.DEBUG))
                    Tracer.d(TAG, "hasOptimizables is " + hasOptimizables);
                UiThreadUtils.postOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mHasOneClickOptimzables = hasOptimizables;
                        refreshUI();
                    }
                });
            }
        };
        mWorkHandler.post(run);
    }

    @Override
    protected void endLoad() {
        super.endLoad();
        // Marks loading as done so refreshButtons leaves its disabled loading state on the redraw
        // that follows.
        mLoadFinish = true;
        refreshUI();
    }

    @Override
    protected void initListAdapter() {
        // Blocks until the sensor manager is initialized, and only then assigns the adapter to the
        // base class field.
        BOSensorsManager.getInstance(mContext).waitInited();
        mHListAdapter = mBOListAdapter;
        final Runnable run = new Runnable() {
            @Override
            public void run() {
                // onDestroy may null the adapter before this posted runnable runs, so init is
                // skipped in that case.
                if (mBOListAdapter != null) {
                    mBOListAdapter.init();
                }
            }
        };
        UiThreadUtils.postOnUiThread(run);
    }

    @Override
    public void onButtonClick(int id) {
        // Starts an optimization with this window as listener, so onOptimizeStart,
        // onOptimizeProgress and onOptimizeEnd drive the button state that follows.
        BOSensorsManager.getInstance(mContext).resetLastToogleTime();
        BatchOptimizeMgr.getInstance(getContext())
                .startBatchOptimize(true, false, false, this);
        reportEventBatterySensors();
        // The relayout handler may be absent, so the action-done state is only set when one
        // exists.
        if (null != mRelayoutHandler) {
            mRelayoutHandler
                    .setActionState(IBaseAssistantView.ActionState.ACTION_DONE);
        }
    }

    @Override
    public void onCharging(long timeleft, int percent) {
        UiThreadUtils.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                    if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                    Tracer.d(TAG, "onCharging the charing status is"
                            + mChargingStatus);
                    }
                // Requesting an update makes the next refreshUI re-query optimizables, since what
                // can be optimized may change with the charging state.
                mUpdateButtonStatus = true;
                mChargingStatus = STATUS_CHARGING;
                refreshUI();
            }
        });
    }

    @Override
    public void onChargingCompleted() {
        UiThreadUtils.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                    if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                    Tracer.d(TAG, "onChargingCompleted the charing status is"
                            + mChargingStatus);
                    }
                // Same flow as onCharging, but with the completed status, which hides the button
                // and sensors panel in the same way.
                mUpdateButtonStatus = true;
                mChargingStatus = STATUS_CHARGING_COMPLETED;
                refreshUI();
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The listener and observer are registered before the sensor manager's init, so any
        // notification raised during init reaches this window.
        BatteryRemainTime.getInstance(mContext).addRemainTimeListener(this);
        BOSensorsManager.getInstance(mContext).addObserver(mSensorItemObserver);
        BOSensorsManager.getInstance(mContext).init();
        // Queries optimizables at once; the redraw that follows shows the loading state until
        // endLoad runs.
        updateButton();
        refreshUI();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter is released and nulled first, so a pending initListAdapter runnable finds
        // null and skips init.
        mBOListAdapter.deInit();
        mBOListAdapter = null;
        // Releases the sensor manager and then removes the observer registered in onCreate.
        BOSensorsManager.getInstance(mContext).deInit();
        BOSensorsManager.getInstance(mContext).deleteObserver(mSensorItemObserver);
        BatteryRemainTime.getInstance(mContext)
                .removeRemainTimeListener(this);
    }

    @Override
    public void onDischarging(long timeleft, int percent) {
        UiThreadUtils.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                    Tracer.d(TAG, "onDischarging the charing status is"
                            + mChargingStatus);
                }
                mUpdateButtonStatus = true;
                // Back on battery, the button and sensors panel can appear again, subject to
                // loading and optimizable state.
                mChargingStatus = STATUS_DISCHARGING;
                refreshUI();
            }
        });
    }

    @Override
    public void onListChildClick(LinearLayout parent, View v, int position,
            long id) {

        try {
            // The clicked row is looked up by position in the adapter; the cast expects a
            // DeviceItem, and any failure falls to the catch below.
            BOListAdapter.DeviceItem item = (BOListAdapter.DeviceItem) mHListAdapter.getItem(position);
            Object oValue = item.item.toggleDevice(TIME_OUT_SWITCH);
            Integer oSwitchState = null;
            // Only Integer results give a state, masked to the low 16 bits: 0x10000 becomes 0, so
            // toggling "bt" looks up "bt0" and shows the turning-off toast; a result of any other
            // type leaves the state null, so no toast is shown.
            if (oValue instanceof Integer) {
                oSwitchState = (((Integer) oValue).intValue()) & 0xffff;
            }
            if (Tracer.isLoggable(TAG, Log.DEBUG)) {
                Tracer.d(TAG, "the device state is " + oSwitchState);
            }
            Integer oState = m_sToastMessage.get(new ToastKey(item.item
                    .getDeviceName(), oSwitchState).toHashString());

            if (oState != null) {
                ToastUtils.makeText(mContext, oState.intValue(), Toast.LENGTH_SHORT)
                        .show();
            }
            // After the toggle, a device at its maximum state is reported as enabled (code 1),
            // otherwise as disabled (code 2).
            if (item.item.isMaxState()) {
                sendEventCloseSensors(1, item.item.getDeviceName());
            } else {
                sendEventCloseSensors(2, item.item.getDeviceName());
            }
            if (null != mRelayoutHandler) {
                mRelayoutHandler
                        .setActionState(IBaseAssistantView.ActionState.ACTION_DONE);
            }
        } catch (Exception e) {
            // Any exception is logged and the remaining steps are skipped, so neither the report
            // nor the action-done state may be sent for that click.
            Tracer.d(TAG, "exception happened!", e);
        }

    }

    @Override
    public void onOptimizeEnd(BatchOptimizeMgr.BatchOptimizeRequest request,
            BatchOptimizeMgr.BatchOptimizeResult result) {
        Tracer.d(TAG, "onOptimizeEnd...");
        // The button reset is posted to the UI thread, while the share check runs on the executor
        // and reads the status recorded when the optimization started.
        UiThreadUtils.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mIsOptimizing = false;
                mUpdateButtonStatus = true;
                refreshUI();
            }
        });
        AsyncExecutor.execute(mShareTaskOnOptimizeEnd);
        StringBuilder sb = new StringBuilder();
        // Optimized device names are joined with a trailing space each, for example wifi and bt
        // give "wifi bt ", which becomes the report label.
        for (String str : result.optimizedDevices) {
            sb.append(str + " ");
        }
        sendEventCloseSensors(3, sb.toString());

    }

    @Override
    public void onOptimizeProgress(
            BatchOptimizeMgr.BatchOptimizeRequest request, String name) {
        Tracer.d(TAG, "onOptimizeProgress...");
        // Each progress step only requests a re-query and redraw; the button stays in its
        // optimizing state until onOptimizeEnd.
        UiThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mUpdateButtonStatus = true;
                refreshUI();
            }
        });
    }

    @Override
    public void onOptimizeStart(BatchOptimizeMgr.BatchOptimizeRequest request) {
        Tracer.d(TAG, "onOptimizeStart...");
        // Records the battery_optimize status from before the optimization, for use by the end
        // task.
        AsyncExecutor.execute(mShareTaskOnOptimizeStart);
        UiThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Switches refreshButtons to its optimizing branch, which disables the button.
                mIsOptimizing = true;
                mUpdateButtonStatus = true;
                refreshUI();
            }
        });
    }

    private Runnable mShareTaskOnOptimizeStart = new Runnable() {
        public void run() {
            // The lock is shared with the end task because the two runnables run on executor
            // threads and both access mBOStatusBeforeOptimized.
            synchronized (mStatusSyncObject) {
                mBOStatusBeforeOptimized = StatusManager.getInstance(mContext)
                        .getStatus("battery_optimize");
            }
        }
    };

    /**
     * Returns unless battery_optimize is Safe now; otherwise bumps the share trigger count, and
     * stores the widget share URI as last_safe_uri only when the status was also Safe before
     * optimizing, the count should trigger a share and the overall status is Safe.
     */
    private void handleSharePopup(boolean beforeOptimized) {
        StatusManager.Status boStatus = StatusManager.getInstance(mContext)
                .getStatus("battery_optimize");
        if (!isSafeStatus(boStatus)) {
            return;
        }
        long triggerCount = ShareManager.getInstance(getContext())
                .increaseTriggerCount(
                        ShareSessionUtils.SHARE_KEYS_SHOW_IN_WIDGET[3],
                        1L);

        if (beforeOptimized
                && ShareUtils.shouldTriggerShare(triggerCount)
                && isSafeStatus(StatusManager.getInstance(mContext).getStatus())) {
            AssistantSettings.setString(mContext,
                    "last_safe_uri",
                    ShareSessionUtils.SHARE_URI_SHOW_IN_WIDGET[3]);
        }
    }

    private Runnable mShareTaskOnOptimizeEnd = new Runnable() {
        public void run() {
            boolean beforeOptimized;
            synchronized (mStatusSyncObject) {
                // Read and clear under the lock, so a later optimization never reuses this
                // snapshot; if the start task has not stored one, null counts as not Safe.
                beforeOptimized = isSafeStatus(mBOStatusBeforeOptimized);
                mBOStatusBeforeOptimized = null;
            }

            handleSharePopup(beforeOptimized);
        }
    };

    private boolean isSafeStatus(StatusManager.Status status) {
        // A null status counts as not Safe, covering the case where no snapshot was recorded.
        return null != status && StatusManager.Status.Safe == status;
    }

    /**
     * Written by the start task and consumed and cleared by the end task, always under
     * mStatusSyncObject.
     */
    private StatusManager.Status mBOStatusBeforeOptimized = null;

    /**
     * Lock guarding mBOStatusBeforeOptimized between the start and end share tasks.
     */
    private Object mStatusSyncObject = new Object();

    private final int SENSOR_ENABLED = 1;
    private final int SENSOR_DISABLED = 2;
    private final int ONE_CLICK = 3;

    /**
     * Definition of Observer to monitor the status change of sensors by user.
     * <br>
     */
    private Observer mSensorItemObserver = new Observer() {

        @Override
        public void update(Observable observable, Object data) {
            // Every sensor change, whatever its data, is posted to the UI thread as a request to
            // re-query optimizables and redraw, since toggling a sensor can change what one-click
            // optimization would do.
            UiThreadUtils.postOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mUpdateButtonStatus = true;
                    refreshUI();
                }
            });
        }

    };
}
