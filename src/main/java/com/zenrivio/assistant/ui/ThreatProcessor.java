/*
 * Carries out the removal or trust action on threats that ThreatDetailsWindow hands over in an
 * Intent, and reports delete requests as an analytics event. processThreat stores the context and
 * selection, then submits each threat to the threat manager with its own result listener and adds
 * it to FloatingWindowManager's check list. The processor passes itself to the manager and acts as
 * the launcher for any activity the manager needs, so mContext must be set by processThreat before
 * startActivityForResult runs.
 */
package com.zenrivio.assistant.ui;

import android.content.Context;
import android.content.Intent;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.ActivityResultBroker;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;

import java.util.ArrayList;

public class ThreatProcessor {
    public static final String ACTION_TYPE = "action_type";
    public static final String THREATE_LIST = "threate_list";
    private Context mContext = null;
    private ArrayList<Threat> mSelectedThreatList = new ArrayList();

    /**
     * Reacts only to failures, and never for app threats. A failed delete gives a remove-failed
     * toast, and a failed trust gives keep-failed for PUP or Suspicious threats and keep-invalid
     * for other types. Any other action type shows nothing because the resource id stays 0.
     */
    private class ThreatProcessResultListener implements ThreatMgr.ActionResultListener {
        private Threat mThreat;

        private ThreatProcessResultListener(Threat threat) {
            this.mThreat = threat;
        }

        public void onActionFinished(String actionType, boolean status) {
            int toastTextResId = 0;
            if (!status) {
                if (!ThreatProcessor.this.isApp(this.mThreat)) {
                    if (actionType.equals(ActionType.AsyncDelete.getTypeString())) {
                        toastTextResId = R.string.vsm_str_fail_to_remove_threat;
                    } else if (actionType.equals(ActionType.Trust.getTypeString())) {
                        if (this.mThreat.getType().equals(Threat.Type.Suspicious) || this.mThreat.getType().equals(Threat.Type.PUP)) {
                            toastTextResId = R.string.vsm_str_keep_infected_fail;
                        } else {
                            toastTextResId = R.string.vsm_str_keep_infected_invalid;
                        }
                    }
                }
                if (toastTextResId > 0) {
                    ThreatProcessor.this.showResultToast(ThreatProcessor.this.mContext, this.mThreat, toastTextResId);
                }
            }
        }
    }

    private boolean isApp(Threat threat) {
        return ContentType.APP.getTypeString().equals(threat.getInfectedObjType());
    }

    /**
     * The trigger field carries the number of threats in the request, for example "3" when three
     * threats are deleted together; nothing is sent when reporting is unavailable.
     */
    private void reportEventWidgetRemoveAll(Context context, int count) {
        ReportManager reportManager = new ReportManagerDelegate(context);
        if (reportManager.isAvailable()) {
            Report report = ReportBuilder.build("event");
            report.putField("event", "security_scan_remove_many");
            report.putField("feature", "Security");
            report.putField("trigger", String.valueOf(count));
            report.putField("category", "Security Scan");
            report.putField("action", "Remove Many");
            report.putField("interactive", "true");
            report.putField("userInitiated", "true");
            report.putField("desired", "true");
            reportManager.report(report);
            Logger.debug("REPORT", "reportEventWidgetRemoveAll");
        }
    }

    private void showResultToast(final Context context, final Threat threat, final int msgId) {
        if (msgId != 0) {
            UiThreadUtils.runOnUiThread(new Runnable() {
                public void run() {
                    // The message is formatted with the infected object's name, and duration 0 is
                    // Toast.LENGTH_SHORT.
                    ToastUtils.makeText(context, context.getResources().getString(msgId, new Object[]{threat.getInfectedObjName()}), 0).show();
                }
            });
        }
    }

    void processThreat(Context context, Intent intent) {
        this.mContext = context;
        this.mSelectedThreatList = intent.getParcelableArrayListExtra(THREATE_LIST);
        // The action type must be present, since type.equals throws NullPointerException on null;
        // a missing or empty threat list only skips the work below.
        String type = intent.getStringExtra("action_type");
        if (type.equals(ActionType.AsyncDelete.getTypeString()) && this.mContext != null && this.mSelectedThreatList != null) {
            reportEventWidgetRemoveAll(this.mContext.getApplicationContext(), this.mSelectedThreatList.size());
        }
        if (this.mSelectedThreatList != null && this.mSelectedThreatList.size() > 0) {
            for (Threat threat : this.mSelectedThreatList) {
                // The manager is looked up again for each threat; a null manager skips processing
                // that threat but still adds it to the check list.
                ThreatMgr tmgr = (ThreatMgr) VirusScanMgr.getInstance(context).getVsmMgr("sdk:ThreatMgr");
                if (tmgr != null) {
                    tmgr.processThreat(type, threat, this, new ThreatProcessResultListener(threat));
                }
                if (this.mContext != null) {
                    FloatingWindowManager.getInstance(this.mContext).addToCheckList(threat);
                }
            }
        }
    }

    /**
     * Starts the activity in a new task because mContext need not be an Activity. It then posts
     * result -1 (Activity.RESULT_OK) to the broker at once instead of waiting for the activity's
     * real result.
     */
    public void startActivityForResult(Intent intent, final int requestCode) {
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.mContext.startActivity(intent);
        UiThreadUtils.post(new Runnable() {
            public void run() {
                ActivityResultBroker broker = ActivityResultBroker.getInstance();
                broker.onActivityResult(requestCode, -1, null);
            }
        });
    }
}
