/*
 * Shows the performance status tile and keeps it in step with SOStatusManager. onCreate starts the
 * manager and subscribes as an Observer, and onDestroy stops it and unsubscribes. Each update
 * notification posts mRefresher to the UI thread, where refreshFragment reads the manager's
 * current status into the tile's level and summary. Resume and selection changes refresh the tile
 * too, and a click sends an analytics event tagged with the current risk colour.
 */
package com.zenrivio.so.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.intel.android.concurrent.UiThreadUtils;
import com.zenrivio.fragment.toolkit.StatusFeatureFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.riskrating.RiskLevel;

import java.util.Observable;
import java.util.Observer;

/**
 * Status feature fragment
 */
public class SOMainEntryFragment extends StatusFeatureFragment implements Observer {
    private static final String TAG = "SOMainEntryFragment";

    private SOStatusManager.SOStatus mStatus;
    
    /**
     * Wraps refreshFragment so that update, which may be called off the main thread, can hand the
     * UI work to UiThreadUtils.runOnUiThread.
     */
    private Runnable mRefresher = new Runnable() {
        @Override
        public void run() {
            refreshFragment();
        }
    };
    
    /**
     * Sends the menu event report
     */
    private void eventReport() {
        Context context = null;
        Activity activity = getActivity();

        if (null != activity) {
            context = activity.getApplicationContext();
        }

        // A detached fragment has no activity and sends no report.
        if (null == context) {
            return;
        }

        ReportManager reportMgr = new ReportManagerDelegate(context);
        if(reportMgr.isAvailable()) {

            Report report = ReportBuilder.build("event");
            report.putField("event", "application_menu_performance");
            report.putField("category", "Application");
            report.putField("action", "Menu - Performance");
            report.putField("feature", "General");
            report.putField("screen", "Application - Main Screen");
            report.putField("interactive", "true");
            report.putField("userInitiated", "true");

            // Maps the inherited status to the "&cd11" field: Safe gives Green, Risk gives Red and
            // Reminding gives Orange. Any other level leaves the field out.
            RiskLevel status = getStatus();
            if (status == RiskLevel.Safe) {
                report.putField("&cd11", "Green");
            } else if (status == RiskLevel.Risk) {
                report.putField("&cd11", "Red");
            } else if (status == RiskLevel.Reminding) {
                report.putField("&cd11", "Orange");
            }

            reportMgr.report(report);
        }

    }

    /**
     * Refresh and update fragment based on the "mStatus" object
     */
    private void refreshFragment() {
        // Skips the work while detached or while the feature is disabled, so getInstance never
        // receives a null activity from here.
        if (getActivity() == null || !isFeatureEnable()) {
            return;
        }
        
        // Reads a fresh status from the manager, replacing whatever update stored in mStatus.
        mStatus = SOStatusManager.getInstance(getActivity()).getStatus();
        // With an empty or null summary the level is left as it is and the summary is cleared.
        // Otherwise the level is applied and the summary is parsed as HTML.
        if (!TextUtils.isEmpty(mStatus.summary)) {
            setStatus(mStatus.level);
            setSummary(Html.fromHtml(mStatus.summary));
        } else {
            setSummary(null);
        }
    }
    
    /**
     * Handle the click event
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        eventReport();
    }

    /**
     * Override super class's method, invoked when fragment is created
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // start and addObserver here pair with stop and deleteObserver in onDestroy, and each call
        // goes through getInstance with the current activity.
        SOStatusManager.getInstance(getActivity()).start();
        SOStatusManager.getInstance(getActivity()).addObserver(this);
    }

    /**
     * Override super class's method, invoked when fragment is destroyed
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        SOStatusManager.getInstance(getActivity()).stop();
        SOStatusManager.getInstance(getActivity()).deleteObserver(this);
    }
    
    /**
     * Override super class's method, initializes the attributes to be inherited
     */
    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        
        mAttrIcon = R.drawable.ic_so_watermark;
        mAttrTitle = context.getText(R.string.so_title);
        mAttrSummary = context.getText(R.string.so_main_entry_summary);
        mAttrFeature = context.getString(R.string.feature_so);
        // Names SOMainFragment as this entry's fragment class.
        mAttrFragmentClass = "com.zenrivio.so.fragments.SOMainFragment";
    }
    
    /**
     * Override super class's method, invoked when fragment is resumed
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshFragment();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        refreshFragment();
    }

    /**
     * Override super class's method, invoked when the observable object's notifyObservers method has been called
     */
    @Override
    public void update(Observable o, Object arg) {
        // Arguments of any other type are ignored. A status argument is stored and the refresh is
        // posted to the UI thread.
        if (arg instanceof SOStatusManager.SOStatus) {
            mStatus = (SOStatusManager.SOStatus) arg;
            UiThreadUtils.runOnUiThread(mRefresher);
        }
    }
}
