/*
 * Shows the battery's level and its remaining charge or discharge time, and lets the user start an
 * extend flow. Remaining-time callbacks (onCharging, onDischarging, onChargingCompleted) store the
 * level, time and status in fields, post a delayed view refresh, then pass the same event on to
 * the callback. The listeners are registered in onResume and removed in onPause. onResume also
 * starts a background check for manual optimizables, and that check runs again whenever the user
 * applies a mode. Clicking extend reports a start event that records the current remaining time,
 * and onActivityResult reports an end event using the difference from that time, then forwards the
 * result.
 */
package com.zenrivio.batteryadvisor.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.debug.Tracer;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.batteryadvisor.newmode.Mode;
import com.zenrivio.batteryadvisor.newmode.ModeManager;
import com.zenrivio.batteryadvisor.newmode.OptimizationManager;
import com.zenrivio.batteryadvisor.utils.TimeFormatter;
import com.zenrivio.batteryadvisor.view.BatteryView;
import com.zenrivio.batteryoptimizer.observer.HogAppDataServer;
import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.remaintimelib.BatteryRemainTime;
import com.zenrivio.remaintimelib.listener.RemainingTimeListener;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;

public class BatteryStatusFragment extends BaseFragment implements View.OnClickListener,
        ModeManager.OnModeChange, RemainingTimeListener {

    /**
     * Tag for Tracer; debug messages are built only when Tracer.isLoggable allows DEBUG for it.
     */
    private static final String TAG = "BatteryStatusFragment";

    /**
     * mChargingStatus holds one of these two values, and it is passed on to
     * BatteryView.setBatteryStatus.
     */
    public static final int STATUS_CHARGING = 1;
    public static final int STATUS_DISCHARGING = 2;
    /**
     * Request code matched in onActivityResult to recognise the result of the extend activity.
     */
    public static final int REQUEST_TO_EXTEND = 1000;

    /**
     * Last level received from a remaining-time callback; it stays 0 until the first callback
     * arrives.
     */
    private int mBatteryLevel;

    /**
     * Starts as discharging, so getRemainingTime returns mRemaingDischargingTime before any
     * callback.
     */
    private int mChargingStatus = STATUS_DISCHARGING;
    /**
     * Charging and discharging times are kept apart, and getRemainingTime picks one by status; the
     * end-event calculation treats them as milliseconds.
     */
    private long mRemaingChargingTime;
    private long mRemaingDischargingTime;
    private boolean mDidExtended;

    private TextView mTxvRemaingTime;
    private TextView mTxvRemaingTimeDesc;
    private BatteryView mBatteryView;
    private Button mBtnExtend;
    /**
     * Taken from the activity in onAttach or set through setCallBack, and cleared in onDetach;
     * every forward checks it for null.
     */
    private BatteryStatusCallback mCallBack;

    private TimeFormatter mRemainTimeFormatter;
    private SensorsOptimizationCheckTask mOptimizationCheckTask;

    /**
     * Written on a worker thread by SensorsOptimizationCheckTask and directly by
     * setSensorsOptimizable.
     */
    private boolean mIsSensorsOptimizable;

    private final int TYPE_EXTEND_START = 1;
    private final int TYPE_EXTEND_END = 2;
    /**
     * Remaining time captured when the extend start is reported; the end event subtracts it to get
     * the hours gained.
     */
    private long mStartTime = 0;
    /**
     * Options string from the extend result, sent as the end event's label; it stays "" until a
     * result carries data.
     */
    private String mOptions = "";

    public BatteryStatusFragment() {
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        mAttrLayout = R.layout.battery_status_view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mBatteryView = (BatteryView) view.findViewById(R.id.cv_battery_view);
        mTxvRemaingTime = (TextView) view.findViewById(R.id.txv_battery_time);
        mTxvRemaingTimeDesc = (TextView) view.findViewById(R.id.txv_battery_time_desc);
        mBtnExtend = (Button) view.findViewById(R.id.btn_battery_extend);
        // The fragment itself handles clicks, and onClick filters them by view id.
        mBtnExtend.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A single formatter is reused by every refresh, and it is created before onResume
        // registers the listeners that trigger refreshes.
        mRemainTimeFormatter = new TimeFormatter(0);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops later listener or task results from reaching a detached
        // activity.
        mCallBack = null;
    }

    public void setCallBack(BatteryStatusCallback callBack) {
        mCallBack = callBack;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity that implements the callback is picked up automatically; otherwise
        // setCallBack has to supply one.
        if(activity instanceof BatteryStatusCallback) {
            mCallBack = (BatteryStatusCallback) activity;
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_battery_extend) {
            Activity activity = getActivity();
            if(activity != null) {
                // Reporting first stores mStartTime from the remaining time shown at the moment of
                // the click.
                sendEventReport(TYPE_EXTEND_START);

                Intent i = InternalIntent.get(activity, "com.zenrivio.intent.action.CONTENT_ACTION");
                i.putExtra("no_settings", true);
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult with REQUEST_TO_EXTEND.
                startActivityForResult(i, REQUEST_TO_EXTEND);
            }
        }
    }

    /**
     * Builds a new report manager on every call and sends nothing when the fragment is detached or
     * reporting is unavailable.
     */
    private void sendEventReport(int eventType) {
        if (getActivity() != null) {
            Context appCtx = getActivity().getApplicationContext();
            ReportManager reportMgr = new ReportManagerDelegate(appCtx);
            if (reportMgr.isAvailable()) {
                if (eventType == TYPE_EXTEND_START) {
                    boolean isDebug = Tracer.isLoggable(TAG, Log.DEBUG);

                    // Rounds the level down to a multiple of ten: 57 becomes 50 and 100 stays 100.
                    int cd16 = getBatteryLevel() / 10 * 10;
                    TimeFormatter formatter = new TimeFormatter(0);
                    // mStartTime is updated only here, so when reporting is unavailable it keeps
                    // its previous value.
                    mStartTime = getRemainingTime();
                    formatter.setTime(mStartTime);
                    // Total whole hours, with minutes dropped: 1 day and 3 hours gives 27.
                    int cd17 = (int) (formatter.getTimeDays() * 24L + formatter.getTimeHours());
                    if (isDebug) {
                        Tracer.d(TAG, "Event persent: " + cd16 + ", hours: " + cd17);
                    }

                    Report event = ReportBuilder.build("event");
                    event.putField("event", "performance_battery_extend_start");
                    event.putField("category", "Battery");
                    event.putField("action", "Extend Battery Start");
                    event.putField("feature", "Performance");
                    event.putField("screen",
                            "Performance - Battery - Main Screen");
                    event.putField("interactive", String.valueOf(true));
                    event.putField("userInitiated", String.valueOf(true));
                    event.putField("&cd16", String.valueOf(cd16));
                    event.putField("&cd17", String.valueOf(cd17));
                    reportMgr.report(event);
                } else if (eventType == TYPE_EXTEND_END) {
                    boolean isDebug = Tracer.isLoggable(TAG, Log.DEBUG);

                    // Difference in milliseconds divided by 3,600,000 and truncated: a gain of
                    // 7,200,000 ms gives 2, and a drop in remaining time gives a negative number.
                    int cd17 = (int) ((getRemainingTime() - mStartTime) / (1000 * 60 * 60));
                    if (isDebug) {
                        Tracer.d(TAG, "Event saved hours: " + cd17 + ", options: " + mOptions);
                    }

                    Report event = ReportBuilder.build("event");
                    event.putField("event", "performance_battery_extend");
                    event.putField("category", "Battery");
                    event.putField("action", "Extend Battery");
                    // Null when the result data lacked an "options" extra.
                    event.putField("label", mOptions);
                    event.putField("feature", "Performance");
                    event.putField("screen",
                            "Performance - Battery - Extend Options");
                    event.putField("interactive", String.valueOf(true));
                    event.putField("userInitiated", String.valueOf(true));
                    event.putField("desired", String.valueOf(true));
                    event.putField("&cd17", String.valueOf(cd17));
                    reportMgr.report(event);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration paired with the removal in onPause; its callbacks drive refreshViews.
        BatteryRemainTime.getInstance(getActivity()).addRemainTimeListener(this);
        HogAppDataServer.getInstance().updateExtendTime(getActivity());
        OptimizationManager.getInstance(getActivity()).getModemanager().registerListener(this);
        // Runs again on every resume, cancelling any earlier task that has not finished.
        startOptimizationCheckTask();
    }

    @Override
    public void onPause() {
        super.onPause();
        BatteryRemainTime.getInstance(getActivity()).removeRemainTimeListener(this);
        OptimizationManager.getInstance(getActivity()).getModemanager().unregisterListener(this);
    }

    public int getBatteryLevel() {
        return mBatteryLevel;
    }

    public int getChargingStatus() {
        return mChargingStatus;
    }

    public long getRemainingTime() {
        // A change of status switches which stored time is returned, even before a new value for
        // it arrives.
        return isCharging() ? mRemaingChargingTime : mRemaingDischargingTime;
    }

    public boolean isCharging() {
        return mChargingStatus == STATUS_CHARGING;
    }

    public boolean isFullyCharged() {
        // Counts as full only when the status is charging and the level is exactly 100.
        return isCharging() && (getBatteryLevel() == 100);
    }

    public boolean isSensorsOptimizable() {
        return mIsSensorsOptimizable;
    }

    private void refreshViews() {

        // Posted with a 100 ms delay through UiThreadUtils, and every listener call posts its own
        // runnable; the null-activity check covers a fragment that detached before the runnable
        // ran.
        UiThreadUtils.postDelayed(new Runnable() {

            @Override
            public void run() {
                if(getActivity() == null) {
                    return;
                }
                long remainingTime = getRemainingTime();
                mRemainTimeFormatter.setTime(remainingTime);

                Activity activity = getActivity();

                mTxvRemaingTime.setText(mRemainTimeFormatter.getDetailedTime(activity));
                int textColor = isCharging() ? R.color.charging_color : R.color.black;
                mTxvRemaingTime.setTextColor(getResources().getColor(textColor));

                mBatteryView.setLevel(getBatteryLevel());
                mBatteryView.setBatteryStatus(getChargingStatus());

                if (isCharging()) {
                    // The full-charge branch overwrites the time text set above and forces the
                    // drawn level to 100.
                    if(isFullyCharged()) {
                        mTxvRemaingTime.setText(getString(R.string.battery_fully_charged_desc));
                        mTxvRemaingTimeDesc.setText(getString(R.string.battery_fully_charged_sub_desc));
                        mBatteryView.stopChargingAnimation();
                        mBatteryView.setLevel(100);
                    } else {
                        // A zero charging time means there is no estimate yet, so the estimating
                        // text is shown instead of the charging description.
                        int timeDescId = (mRemaingChargingTime == 0) ?
                        		R.string.estimating_notification_text : R.string.battery_charging_time_desc;
                        mTxvRemaingTimeDesc.setText(getString(timeDescId));
                    }
                } else {
                    mTxvRemaingTimeDesc.setText(R.string.battery_discharging_time_desc);
                }

            }
        }, 100);

    }


    /**
     * Checks for manual optimizables off the UI thread, stores the answer in
     * mIsSensorsOptimizable, and onPostExecute passes it to the callback on the UI thread.
     */
    private class SensorsOptimizationCheckTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            Activity activity = getActivity();
            // When the fragment is detached, the previous value of the field is returned
            // unchanged.
            if (activity != null) {
                mIsSensorsOptimizable = OptimizationManager.getInstance(activity)
                        .hasOptimizables("manual");
            }
            return mIsSensorsOptimizable;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            onSensorsCheckFinished(result);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

    private void onSensorsCheckFinished(boolean hasSensors) {
        if (mCallBack != null) {
            mCallBack.onSensorsCheckFinished(hasSensors);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == REQUEST_TO_EXTEND) {
            // Only RESULT_OK counts as extended; any other result code, including cancel, gives
            // false.
            boolean isExtended = (resultCode == Activity.RESULT_OK);
            mDidExtended = isExtended;
            boolean partialExtend = false;
            // Without data, partialExtend stays false and mOptions keeps its previous value.
            if (data != null) {
                partialExtend = data.getBooleanExtra("partial_extend", false);
                mOptions = data.getStringExtra("options");
            }
            // The end event is reported before the callback is told about the result.
            sendEventReport(TYPE_EXTEND_END);
            if(mCallBack != null) {
                mCallBack.onExtendResult(isExtended, partialExtend);
            }
        }
    }


    @Override
    public void onCharging(long remainingTime, int batteryLevel) {
        mBatteryLevel = batteryLevel;
        // Only the charging time is replaced; the stored discharging time stays for the next
        // status switch.
        mRemaingChargingTime = remainingTime;
        mChargingStatus = STATUS_CHARGING;
        refreshViews();
        if(mCallBack != null) {
            mCallBack.onCharging(remainingTime, batteryLevel);
        }
    }

    @Override
    public void onDischarging(long remainingTime, int batteryLevel) {
        mBatteryLevel = batteryLevel;
        mRemaingDischargingTime = remainingTime;
        mChargingStatus = STATUS_DISCHARGING;
        refreshViews();
        if(mCallBack != null) {
            mCallBack.onDischarging(remainingTime, batteryLevel);
        }
    }

    @Override
    public void onChargingCompleted() {
        // A charging status with level 100 makes isFullyCharged true, so the refresh shows the
        // fully charged texts.
        mRemaingChargingTime = 0;
        mBatteryLevel = 100;
        mChargingStatus = STATUS_CHARGING;
        refreshViews();
        if(mCallBack != null) {
            mCallBack.onChargingCompleted();
        }
    }

    private void startOptimizationCheckTask() {
        // A cancelled AsyncTask skips onPostExecute, so the superseded task never calls back,
        // though its background work may still write the field.
        if(mOptimizationCheckTask != null && !mOptimizationCheckTask.isCancelled()){
            mOptimizationCheckTask.cancel(true);
        }
        mOptimizationCheckTask = new SensorsOptimizationCheckTask();
        mOptimizationCheckTask.execute();
    }


    @Override
    public void onModeApply(int userMode, Mode oldMode, Mode mode) {
        // 1: the mode was applied by the user
        if(userMode == 1){
            startOptimizationCheckTask();
        }
    }

    /**
     * Does nothing before onViewCreated has found the button.
     */
    public synchronized void showOrHideExtendButton(boolean show){
        if(mBtnExtend != null){
            mBtnExtend.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void setSensorsOptimizable(boolean isOptimizalbe){
        mIsSensorsOptimizable = isOptimizalbe;
    }

    public void setDidExtended(boolean isExtended){
        mDidExtended = isExtended;
    }
    /**
     * Implemented by the host; charging events are forwarded after the refresh is posted, and
     * onSensorsCheckFinished arrives on the UI thread.
     */
    public interface BatteryStatusCallback {
        void onExtendResult(boolean isExtended, boolean partialExtend);
        void onSensorsCheckFinished(boolean hasSensors);
        void onCharging(long remainingTime, int batteryLevel);
        void onDischarging(long remainingTime, int batteryLevel);
        void onChargingCompleted();
    }
}
