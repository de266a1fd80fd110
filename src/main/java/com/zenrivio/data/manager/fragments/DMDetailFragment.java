/*
 * Shows one app's mobile data usage for a chosen period: total use, the downlink/uplink split and,
 * below API 23, the foreground/background split. The starting AppUsageInfo comes from the fragment
 * arguments and is drawn at once by updateUI. A spinner picks today or the billing period (or
 * month when no data limit is set); getPeriod sets mStartDate and mEndDate, then refreshFragment
 * starts an AsyncRefreshTask that asks MobileDataMgr for that range and redraws. Changes in the
 * "dm.cfg" storage and data usage change callbacks also trigger a refresh; both listeners are
 * registered in onViewCreated and removed in onDestroy.
 */
package com.zenrivio.data.manager.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.intel.android.debug.Tracer;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.zenrivio.data.manager.MobileDataMgr;
import com.zenrivio.data.sdk.AppUsageInfo;
import com.zenrivio.data.sdk.DataUsageChangeListener;
import com.zenrivio.data.sdk.DmUtils;
import com.zenrivio.data.storage.DMConfigSettings;
import com.zenrivio.data.view.RatioBar;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;

public class DMDetailFragment extends SubPaneFragment implements Storage.Listener {

    private static String TAG = "AppDetailFragment";
    private View mView = null;
    private Context mContext = null;

    private AsyncRefreshTask mTask;
    private RatioBar mUpdwBar;
    private RatioBar mBgfgBar;
    private Spinner mSpinner;

    /**
     * Slot 0 is the today label and slot 1 the period label; PlanArrayAdapter keeps this same
     * array, so rewriting slot 1 and calling notifyDataSetChanged relabels the spinner.
     */
    private final String[] mPlans = new String[2];
    private ArrayAdapter<String> mPlanOptionAdapter;

    private TextView mPlanPeriod;
    /**
     * getPeriod compares the old value with the new selection to decide whether a switch report is
     * sent, then overwrites it.
     */
    private int mOption = 0; // 0: today; 1: others
    private Storage mDMStorage;
    private String mStartDate = "";
    private String mEndDate = "";
    /**
     * Day of the month the billing period starts on, read from the "start_day" setting with 1 as
     * the default.
     */
    private int mBillDay = 1;

    /**
     * Replaced on the background thread with whatever getUsageForApp returns, then read by
     * onPostExecute on the UI thread.
     */
    private AppUsageInfo mAppUsageInfo;
    private View mBgfgView;
    private boolean mHasSetDataLimit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass inflates mAttrLayout, set in onInitializeAttributes, so that method must
        // run first; it also sets mContext, which updateUI uses here.
        mView = super.onCreateView(inflater, container, savedInstanceState);

        Bundle bundle = getArguments();
        // Requires arguments holding "period option" and a serializable "app detailed usage";
        // without arguments, getInt is called on null.
        mOption = bundle.getInt("period option");
        mAppUsageInfo = (AppUsageInfo) bundle.getSerializable("app detailed usage");
        updateUI(mView, mAppUsageInfo);

        mPlans[0] = mContext.getResources().getString(R.string.dm_spinner_plan_today);
        mPlans[1] = mContext.getResources().getString(R.string.dm_spinner_plan_other_period);

        // With no data limit set, slot 1 reads as this month instead of the other-period label.
        mHasSetDataLimit = DMConfigSettings.isDataLimitSet(mContext);
        if (!mHasSetDataLimit) mPlans[1] = mContext.getResources().getString(R.string.dm_spinner_plan_this_month);
        return mView;
    }

    // When the fragment is destroyed, need to destroy these listeners
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration at the end of onViewCreated, so the manager no longer calls
        // into a destroyed fragment.
        MobileDataMgr.getInstance(mContext).unregisterDataUsageChangeListener(mDatasetObserver);
        if (mDMStorage != null) mDMStorage.unregisterOnStorageChangeListener(this);
    }

    /**
     * Save the initialization parameters
     * 
     * @param context
     */
    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        mAttrLayout = R.layout.dm_app_detail;
        mContext = context.getApplicationContext();
    }

    /**
     * When the fragment starts, reload the usage data.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Each start reloads usage for whatever range the dates hold at that moment, so returning
        // to the screen shows fresh figures.
        mTask = new AsyncRefreshTask();
        mTask.execute(null, null, null);
    }

    /**
     * When the fragment stops, cancel a running refresh.
     */
    @Override
    public void onStop() {
        // After cancel(true), AsyncTask does not call onPostExecute, so a stopped fragment gets no
        // late redraw.
        if (mTask != null && !mTask.isCancelled()) {
            mTask.cancel(true);
            mTask = null;
        }
        super.onStop();
    }

    @Override
    public void onStorageChanged(Storage storage, String key) {
        // Any non-empty key counts as a change. The data limit flag is read again and slot 1 is
        // reset to the other-period label before the month label may replace it.
        if (storage != null && !TextUtils.isEmpty(key)) {
            mHasSetDataLimit = DMConfigSettings.isDataLimitSet(mContext);
            mPlans[1] = mContext.getResources().getString(R.string.dm_spinner_plan_other_period);
            if (!mHasSetDataLimit) mPlans[1] = mContext.getResources().getString(R.string.dm_spinner_plan_this_month);
            if (mPlanOptionAdapter != null) mPlanOptionAdapter.notifyDataSetChanged();
            refreshFragment();
        }
    }

    /**
     * onViewCreated() is called after onCreateView()
     * 
     * @param view
     * @param savedInstanceState
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        StorageManager dmStoreFactory = new StorageManager(mContext);
        // The same "dm.cfg" storage that holds start_day; this fragment listens to it so a changed
        // data limit or bill day refreshes the screen.
        mDMStorage = dmStoreFactory.getStorage("dm.cfg");
        mDMStorage.registerOnStorageChangeListener(this);

        mBillDay = DMConfigSettings.getInt(mContext, "start_day", 1);
        // Starting from bill date to today matches slot 1; the spinner selection below may narrow
        // it to today.
        mStartDate = DmUtils.getBillDate(mBillDay);
        mEndDate = DmUtils.getCurrentDay();

        // find the ID and assign value
        mPlanPeriod = (TextView) view.findViewById(R.id.plan_period);
        mSpinner = (Spinner) view.findViewById(R.id.plan_spinner);

        mPlanOptionAdapter = new PlanArrayAdapter<String>(mContext, mPlans);
        mPlanOptionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // The adapter shows mPlans directly, so labels set in onCreateView appear here.
        mSpinner.setAdapter(mPlanOptionAdapter);
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                // getPeriod must update mStartDate and mEndDate before refreshFragment, because
                // the new task reads those fields when it runs.
                mPlanPeriod.setText(getPeriod(position));
                refreshFragment();
                Tracer.debug(TAG, "onItemSelected");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Any mOption other than 0 selects slot 1; the spinner's item selected callback then runs
        // getPeriod to set the matching dates.
        int selection = (mOption == 0) ? 0 : 1;
        mSpinner.setSelection(selection);
        sendReportScreenAppDetails();
        MobileDataMgr.getInstance(mContext).registerDataUsageChangeListener(mDatasetObserver);
    }

    /**
     * Percent fields are fractions of 1. Uplink truncates: upLinkPercent 0.256 gives up 25 and
     * down 75. Background rounds with +0.5: bgPercent 0.456 gives 46 and foreground 54.
     */
    private void updateUI(View v, AppUsageInfo info) {
        TextView name = (TextView) v.findViewById(R.id.name);
        String pkg = info.pkgName;
        name.setText(PackageInformation.getAppLabelName(mContext, pkg));

        ImageView icon = (ImageView) v.findViewById(R.id.icon);
        icon.setImageDrawable(PackageInformation.getAppIcon(mContext, pkg));

        TextView tv = (TextView) v.findViewById(R.id.used_content);
        String totalUsage = DmUtils.formatData(mContext, info.totalUsage, info.totalPercent);
        tv.setText(getResources().getString(R.string.dm_detail_used_content, totalUsage));
        tv.setTextSize(24);

        mUpdwBar = (RatioBar) v.findViewById(R.id.dwup_bar);
        int upPercent = (int) (100 * info.upLinkPercent);
        int downPercent = 100 - upPercent;
        mUpdwBar.setRatio(downPercent, upPercent);

        TextView tx = (TextView) v.findViewById(R.id.id_uplink_used_data);
        tx.setText(DmUtils.formatData(mContext, info.upLinkUsage, info.upLinkPercent));

        tx = (TextView) v.findViewById(R.id.id_downlink_used_data);
        tx.setText(DmUtils.formatData(mContext, info.downLinkUsage, info.downLinkPercent));

        mBgfgView = v.findViewById(R.id.fgbg_view);
        // The foreground/background row is shown only below API 23; from 23 on it is hidden and
        // its bar and texts are left as they are.
        if (Build.VERSION.SDK_INT < 23) {
            mBgfgView.setVisibility(View.VISIBLE);
            mBgfgBar = (RatioBar) v.findViewById(R.id.fgbg_bar);
            int bgandfg = (int) (100 * info.bgPercent + 0.5);
            int fandbg = 100 - bgandfg;
            mBgfgBar.setRatio(fandbg, bgandfg);

            tx = (TextView) v.findViewById(R.id.id_background_used_data);
            tx.setText(DmUtils.formatData(mContext, info.bgUsage, info.bgPercent));

            tx = (TextView) v.findViewById(R.id.id_foreground_used_data);
            tx.setText(DmUtils.formatData(mContext, info.fgUsage, info.fgPercent));
        } else {
            mBgfgView.setVisibility(View.GONE);
        }
    }

    /*
     * when refresh the appdetail fragment, use this method to get string
     * info which are displayed on above area.
     */
    private String getPeriod(int id) {
        // Negative ids return an empty string; any nonzero id that passes this check is handled as
        // the period option.
        if (id > mPlans.length || id < 0) return "";
        StringBuilder sb = new StringBuilder();
        if (id == 0) {
            // A report goes out only on a real switch from the period view to today, labelled by
            // whether a data limit is set.
            if (mOption == 1) sendReportSwitchDate(1, mHasSetDataLimit ? "Billing Period to Today" : "Month to Today");
            mOption = 0;
            // Today view: start and end are both the current day, so the header shows a single
            // date.
            mStartDate = DmUtils.getCurrentDay();
            mEndDate = DmUtils.getCurrentDay();
            sb.append(mEndDate);

        } else {

            if (mOption == 0) sendReportSwitchDate(1, mHasSetDataLimit ? "Today to Billing Period" : "Today to Month");
            mOption = 1;
            // Period view runs from the latest billing start date to today, shown as "start -
            // end".
            mStartDate = DmUtils.getBillDate(mBillDay);
            mEndDate = DmUtils.getCurrentDay();

            sb.append(mStartDate).append(" - ").append(mEndDate);
        }
        return sb.toString();
    }

    /*
     * refresh app detail fragment's details
     */
    private void refreshFragment() {
        // Cancels the previous load so its onPostExecute cannot draw an older range over the newer
        // one.
        if (mTask != null && !mTask.isCancelled()) mTask.cancel(true);
        mTask = new AsyncRefreshTask();
        mTask.execute(null, null, null);
    }

    /*
     * send report when app details is entered
     */
    private void sendReportScreenAppDetails() {
        // Needs an attached activity for its application context; when detached, nothing is
        // reported.
        if (getActivity() == null) return;// fast return
        Context appContext = getActivity().getApplicationContext();
        ReportManager reportMgr = new ReportManagerDelegate(appContext);

        if (reportMgr.isAvailable()) {
            Report report = ReportBuilder.build("screen");
            report.putField("screen", "Performance - Data - App Details");
            report.putField("feature", "Performance");
            report.putField("userInitiated", "true");

            reportMgr.report(report);
            Tracer.debug(TAG, "reportScreenAppDetails");

        }
    }

    /**
     * Send switch date report
     * 
     * @param type
     */
    private void sendReportSwitchDate(int type, Object... args) {
        // Only type 1 is handled; it expects args[0] to be the String label of the window change.
        if (getActivity() == null) return;

        Context appContext = getActivity().getApplicationContext();
        ReportManager reportMgr = new ReportManagerDelegate(appContext);
        if (reportMgr.isAvailable()) {
            if (type == 1) {
                String event = (String) args[0];
                Report report = ReportBuilder.build("event");

                report.putField("event", "performance_data_view_window_changed");
                report.putField("category", "Data");
                report.putField("action", "View Window Changed");
                report.putField("feature", "Performance");
                report.putField("screen", "Performance - Data - App Details");
                report.putField("interactive", String.valueOf(true));
                report.putField("userInitiated", String.valueOf(true));
                report.putField("label", event);
                reportMgr.report(report);
                if (Tracer.isLoggable(TAG, Log.DEBUG)) Tracer.debug(TAG, "event: " + event);
            }
        }
    }

    // Reloads the app's usage for the selected period in the background
    private class AsyncRefreshTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Loads nothing without a package name; the stored dates go through dateFormatChange
            // before they are passed to the manager query.
            if (mAppUsageInfo != null && mAppUsageInfo.pkgName != null) {
                String startTime = DmUtils.dateFormatChange(mStartDate);
                String endTime = DmUtils.dateFormatChange(mEndDate);
                mAppUsageInfo = MobileDataMgr.getInstance(mContext).getUsageForApp(mAppUsageInfo.pkgName,
                        startTime, endTime);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips the redraw if the fragment has been detached while the load ran.
            if (getActivity() != null) updateUI(mView, mAppUsageInfo);
        }
    }

    /*
     * Spinner adapter that shows the plan items in text size 13 with the dm_color_text_grey color
     */
    public class PlanArrayAdapter<T> extends ArrayAdapter<String> {
        /**
         * Same array instance as mPlans, so label changes appear once the adapter is notified.
         */
        private String[] mPlanArray;
        private Context mContext;

        public PlanArrayAdapter(Context context, String[] objects) {
            super(context, android.R.layout.simple_spinner_item, objects);
            mContext = context;
            mPlanArray = objects;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when given and inflates the platform dropdown row only when
            // needed; the text is then restyled with size 13 and the grey colour.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            }
            TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setText(mPlanArray[position]);
            textView.setTextSize(13);
            textView.setTextColor(getResources().getColor(R.color.dm_color_text_grey));
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            }
            TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            textView.setText(mPlanArray[position]);
            textView.setTextSize(13);
            textView.setTextColor(getResources().getColor(R.color.dm_color_text_grey));
            return convertView;
        }
    }

    /**
     * A usage change for any package reloads this app's figures; the callback ignores pkgName and
     * the new value.
     */
    private DataUsageChangeListener mDatasetObserver = new DataUsageChangeListener() {
        @Override
        public void onDataUsageChanged(String pkgName, long newDataUsage) {
            refreshFragment();
        }
    };
}
