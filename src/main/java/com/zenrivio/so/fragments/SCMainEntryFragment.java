/*
 * Shows a storage entry whose summary gives the internal storage usage percent, recomputed on each
 * resume while the feature is enabled. The entry declares external storage write permission and
 * names "Storage Cleanup" as its trigger. A tap first sends an analytics event with the current
 * percent. It then runs the parent action only if no batch optimization is in progress.
 */
package com.zenrivio.so.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.intel.android.log.Logger;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.sc.utils.InternalStorageUsage;
import com.zenrivio.so.main.BatchOptimizeMgr;

public class SCMainEntryFragment extends FeatureFragment {
    private static final String TAG = "SCMainEntryFragment";
    /**
     * Set in onCreateView and read in onResume.
     */
    TextView mSummary;

    private void sendEventReport() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        Context appContext = activity.getApplicationContext();

        ReportManager reportManager = new ReportManagerDelegate(appContext);
        if (!reportManager.isAvailable()) {
            return;
        }

        // The percent is reported as it is, not rounded down to tens.
        int percent = InternalStorageUsage.getUsagePercentage(appContext);
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "storage percent: " + percent);
        }

        Report event = ReportBuilder.build("event");
        event.putField("event", "peformance_menu_storage");
        event.putField("category", "Performance");
        event.putField("action", "Menu - Storage");
        event.putField("feature", "Performance");
        event.putField("screen", "Performance - Main Screen");
        event.putField("interactive", String.valueOf(true));
        // This event also carries a userInitiated flag.
        event.putField("userInitiated", String.valueOf(true));
        event.putField("&cd19",
                String.valueOf(percent));

        reportManager.report(event);
    }

    @Override
    public String[] getPermissions() {
        return new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    @Override
    public String getTrigger() {
        return "Storage Cleanup";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Logger.d(TAG, "onCreateView");
        mSummary = (TextView) view.findViewById(R.id.summary);
        return view;
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);

        // Only the parent's feature-permission flag is set here; no layout, title or icon is
        // assigned.
        mConfigFeaturePermission = true;
    }

    @Override
    public void onResume() {
        super.onResume();

        Logger.d(TAG, "onResume");
        if (isFeatureEnable()) {
            Context context = getActivity();
            // If the fragment is detached, the summary is left unchanged.
            if (context == null) return;
            mSummary.setText(context.getString(R.string.so_sc_entry_summary,
                    InternalStorageUsage.getUsagePercentage(context)));
        }
    }

    @Override
    public boolean takeAction() {
        // The report goes out before the optimization check, so refused taps are reported too.
        sendEventReport();
        return !BatchOptimizeMgr.getInstance(getActivity()).isOptimizeInProgress()
                ? super.takeAction()
                : false;
    }
}
