/*
 * Shows a dialog-style activity that guides the user through a threat the scanner could not handle
 * by itself. It is filled from an intent that HandleReadOnlyThreatUtils builds. onCreate reads the
 * content set and a ThreatHolder from the extras and finishes at once if the holder is missing;
 * otherwise setupViews picks app, message or file set-up by the threat's content type, and each
 * set-up chooses texts and button labels from the content set. The OK and cancel listeners then
 * act on the same mThreat and mContentSet (trust, quarantine, restore, remove from the trusted
 * list, or hand over to the messaging app) and finish the activity. Quarantine and trust run
 * asynchronously through ThreatMgr, and their results are handled on the UI thread.
 */
package com.zenrivio.vsmandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivio.actionbar.NoActionBar;
import com.intel.android.log.Logger;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.batteryadvisor.rank.utils.ApplicationManagement;
import com.zenrivio.dsf.threat.quarantine.QuarantineManager;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.utils.QuarantineNotifier;
import com.zenrivio.utils.ScanRequestUtils;
import com.zenrivio.vsm.core.util.PackageUtils;
import com.zenrivio.vsm.core.util.ThreatUtils;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.zenrivio.vsm.sdk.impl.TrustedThreatMgrImpl;
import com.zenrivio.widget.LinearLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Pop up guide dialog for some special threats that cannot handle against by VSM automatically.
 *
 */
public class GuideDialog extends BaseActivity implements NoActionBar
{
    private static final String TAG_READ_ONLY_THREAT = "GuideDialog";

    /**
     * Both are taken from the launch intent in readIntentExtras and are not reassigned afterwards;
     * every set-up method and both click listeners read them.
     */
    private HandleReadOnlyThreatUtils.GuideDialogContentSet mContentSet;
    private Threat mThreat = null;

    private TextView mTitleView;
    private TextView mDescView;
    private TextView mNameView;
    private TextView mRiskView;

    private View mAlertItemView;
    private View mSplitLine2View;
    private View mSplitLine3View;
    private Button mCancelButton;
    private Button mOkButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Called before super.onCreate and setContentView, because Android rejects window feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alert_readonly);

        // Without a readable threat holder the activity closes before any view is looked up, so
        // the listeners are never attached.
        if (readIntentExtras(getIntent()))
        {
            setupViews();
        }
        else
        {
            finish();
        }
    }

    private boolean readIntentExtras(Intent intent)
    {
        if (intent != null)
        {
            // The content set is read even when the holder turns out to be absent; only the holder
            // decides whether the dialog can be shown.
            mContentSet = HandleReadOnlyThreatUtils.getContentSet(intent);
            ThreatHolder holder = HandleReadOnlyThreatUtils.getThreatHolder(intent);

            if (holder != null)
            {
                mThreat = holder.getThreat();
                return true;
            }
        }

        return false;
    }

    private void setupViews()
    {
        // Returns with no views bound and no listeners attached, so neither button does anything.
        if (mThreat == null)
        {
            Logger.debug(TAG_READ_ONLY_THREAT, "Threat info " + "NULL" + "!!!");
            return;
        }

        mTitleView = (TextView) findViewById(R.id.guide_alert_title);
        mDescView = (TextView) findViewById(R.id.guide_alert_desc);
        mOkButton = (Button) findViewById(R.id.alert_ok_btn);
        mCancelButton = (Button) findViewById(R.id.alert_cancel_btn);
        mNameView = (TextView) findViewById(R.id.name);
        mRiskView = (TextView) findViewById(R.id.threat_risk);

        mAlertItemView = findViewById(R.id.alert_item);
        mSplitLine2View = findViewById(R.id.split_line2);
        mSplitLine3View = findViewById(R.id.split_line3);

        // The comparison is against content-type strings. A threat whose type is not app, SMS, MMS
        // or file gets no set-up, so its buttons have no listeners.
        if (ContentType.APP.getTypeString().equals(mThreat.getContentType()))
        {
            setupAppButtons();
        }
        else if (ContentType.SMS.getTypeString().equals(mThreat.getContentType())
            || ContentType.MMS.getTypeString().equals(mThreat.getContentType()))
        {
            setupMessageButtons();
        }
        else if (ContentType.FILE.getTypeString().equals(mThreat.getContentType()))
        {
            setupFileButtons();
        }
    }

    private void setupAppButtons()
    {
        // The risk level is fetched once. NO_PERMISSION uses it to decide which button means
        // "disable"; the cancel listener repeats the same level-3 test.
        int riskLevel = ThreatUtils.getRiskLevel(mThreat);

        switch (mContentSet)
        {
            case NO_PERMISSION:
            {
                mTitleView.setText(R.string.vsm_str_guide_disable_app_title);
                mDescView.setText(R.string.vsm_str_guide_disable_app_desc);

                String riskText = getRiskRatingText(mThreat);
                mRiskView.setText(riskText);

                // At risk level 3 the roles swap: the cancel button, made visible, carries the
                // disable label and the cancel listener removes the threat, while OK carries the
                // keep label and the action listener trusts the threat.
                if (riskLevel == 3)
                {
                    findViewById(R.id.split_line4);
                    mCancelButton.setText(R.string.vsm_str_button_disable);
                    mOkButton.setText(R.string.vsm_str_btn_keep);
                    mCancelButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    // At any other level only the OK button is relabelled, and the action
                    // listener's NO_PERMISSION branch calls removeThreat for it.
                    mOkButton.setText(R.string.vsm_str_button_disable);
                }

                break;
            }

            case APP_RESTORE_FROM_QUARANTINED_ITEMS:
            {
                mTitleView.setText(R.string.vsm_str_guide_watch_out);

                Resources resources = getResources();
                String name = mThreat.getObjectName();
                String message = resources.getString(R.string.vsm_str_guide_watch_out_desc, name);
                mDescView.setText(message);

                mOkButton.setText(R.string.vsm_str_guide_restore_anyway);
                mAlertItemView.setVisibility(View.GONE);
                mSplitLine2View.setVisibility(View.GONE);

                break;
            }

            default:
            {
                break;
            }
        }

        // This runs for every content set, including the default branch, which keeps the layout's
        // texts.
        updateThreatIcon(mThreat);
        mNameView.setText(mThreat.getObjectName());

        mOkButton.setOnClickListener(mActionClickListener);
        mCancelButton.setOnClickListener(mCancelClickListener);
    }

    private void setupFileButtons()
    {
        switch (mContentSet)
        {
            // Both file cases use the same OK and cancel labels and a side-by-side button layout.
            // What differs is the action: FILE_TRUSTED makes the OK button trust the file, while
            // the restore case deletes it from the trusted list.
            case FILE_TRUSTED:
            {
                mTitleView.setText(R.string.vsm_str_guide_file_ignore_threat);
                mDescView.setText(R.string.vsm_str_guide_file_ignore_threat_desc);

                String riskText = getRiskRatingText(mThreat);
                mRiskView.setText(riskText);

                mOkButton.setText(R.string.vsm_str_guide_file_ignore_threat_ok);
                mCancelButton.setText(R.string.vsm_str_guide_file_ignore_threat_cancel);
                mCancelButton.setVisibility(View.VISIBLE);

                adjustButtonLayout();

                break;
            }
            case FILE_RESTORE_FROM_TRUSTED_ITEMS:
            {
                mTitleView.setText(R.string.vsm_str_guide_restore_trust_item);
                mDescView.setText(R.string.vsm_str_guide_restore_trust_item_desc);

                String riskText = getRiskRatingText(mThreat);
                mRiskView.setText(riskText);

                mOkButton.setText(R.string.vsm_str_guide_file_ignore_threat_ok);
                mCancelButton.setText(R.string.vsm_str_guide_file_ignore_threat_cancel);
                mCancelButton.setVisibility(View.VISIBLE);

                adjustButtonLayout();

                break;
            }

            default:
            {
                break;
            }
        }

        // The threat row is filled only while the alert item is shown; only the app-restore branch
        // hides it, so file dialogs always reach this block.
        if (View.GONE != mAlertItemView.getVisibility())
        {
            updateThreatIcon(mThreat);
            String threatName = mThreat.getObjectName();

            // The path is trimmed to its last segment, for example "/sdcard/Download/a.apk" gives
            // lastIndex 16 and displayName "a.apk". A name without "/" gives -1, so substring(0)
            // keeps the whole name.
            int lastIndex = threatName.lastIndexOf("/");
            String displayName = "";

            try
            {
                displayName = threatName.substring(lastIndex + 1);
            }
            catch (IndexOutOfBoundsException e)
            {
            }

            mNameView.setText(displayName);
        }

        mOkButton.setOnClickListener(mActionClickListener);
        mCancelButton.setOnClickListener(mCancelClickListener);
    }

    /**
     * Turns the button panel horizontal and gives both buttons weight 1 with vertical margins from
     * the vsm_guide_dialog_button_margin dimension. The same LayoutParams object is shared by both
     * buttons.
     */
    private void adjustButtonLayout()
    {
        LinearLayout btns = (LinearLayout) findViewById(R.id.button_panel);
        btns.setOrientation(android.widget.LinearLayout.HORIZONTAL);

        int width = 0;

        // Below Android N the width stays 0, so the weight alone splits the row into equal halves;
        // from N on the width is WRAP_CONTENT, and the weight shares out the space left after each
        // button's own width.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        android.widget.LinearLayout.LayoutParams param = new android.widget.LinearLayout.LayoutParams(
            width,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        int margin = getResources().getDimensionPixelSize(R.dimen.vsm_guide_dialog_button_margin);
        param.setMargins(0, margin, 0, margin);

        if (param != null)
        {
            mCancelButton.setLayoutParams(param);
            mOkButton.setLayoutParams(param);
        }
    }

    private void setupMessageButtons()
    {
        TextView nameTextView = (TextView) findViewById(R.id.name);
        nameTextView.setText(mThreat.getObjectName());
        // This second setText replaces the object name with the display name from ThreatUtils.
        nameTextView.setText(ThreatUtils.getDisplayName(getApplicationContext(), mThreat));
        updateThreatIcon(mThreat);

        // Only the OK button gets a listener in message dialogs. MSG_MANUAL_REMOVE is the content
        // set used when the dialog reopens after the messaging app has been launched.
        if (mContentSet == HandleReadOnlyThreatUtils.GuideDialogContentSet.MSG_MANUAL_REMOVE)
        {
            long ts = ThreatUtils.getDetectionTime(getApplicationContext(), mThreat);

            // A non-positive detection time leaves the risk view's layout text in place.
            // Otherwise, for example, a timestamp renders in the default locale as "5 Mar 2021
            // 14:07:09".
            if (ts > 0)
            {
                Date d = new Date(ts);
                SimpleDateFormat sdf = new SimpleDateFormat(
                    "d MMM yyyy HH:mm:ss", Locale.getDefault());
                mRiskView.setText(sdf.format(d));
            }

            // The threat's object name is shown in the threat_body view, which is made visible
            // only in this branch.
            String threatName = mThreat.getObjectName();
            TextView bodyView = (TextView) findViewById(R.id.threat_body);
            bodyView.setText(threatName);
            bodyView.setVisibility(View.VISIBLE);

            mTitleView.setText(R.string.vsm_str_guide_title_msg);
            mDescView.setText(R.string.vsm_str_guide_desc_msg);
            mOkButton.setText(R.string.vsm_str_guide_got_it);
        }
        else
        {
            // Any content set other than MSG_MANUAL_REMOVE gets the no-permission texts, and its
            // OK button leads to the messaging app through the NO_PERMISSION action.
            String riskText = getRiskRatingText(mThreat);
            mRiskView.setText(riskText);

            mTitleView.setText(R.string.vsm_str_guide_no_permission_title_msg);
            mDescView.setText(R.string.vsm_str_guide_no_permission_desc_msg);
            mOkButton.setText(R.string.vsm_str_guide_open_msg_app);
        }

        mOkButton.setOnClickListener(mActionClickListener);
    }

    private String getRiskRatingText(Threat threat)
    {
        String riskText;
        Resources resources = getResources();

        // Only risk level 4 maps to the app_risk_rating_high string; every other level, including
        // 3, maps to app_risk_rating_medium.
        if (ThreatUtils.getRiskLevel(threat) == 4)
        {
            riskText = resources.getString(R.string.app_risk_rating_high);
        }
        else
        {
            riskText = resources.getString(R.string.app_risk_rating_medium);
        }

        return riskText;
    }

    private void updateThreatIcon(Threat threat)
    {
        ImageView imageView = (ImageView) findViewById(R.id.threat_image_icon);
        ImageView iconFlagView = (ImageView) findViewById(R.id.threat_image_mark);

        Drawable icon = ThreatUtils.getThreatIcon(this, threat);

        // A null icon leaves the layout's default image. The malicious mark is set in every case.
        if (icon != null)
        {
            imageView.setImageDrawable(icon);
        }

        iconFlagView.setImageResource(R.drawable.vsm_malicious_mark);
    }

    private final View.OnClickListener mCancelClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int level = ThreatUtils.getRiskLevel(mThreat);

            // Cancel does something only for an app threat at risk level 3, where setupAppButtons
            // labelled it as the disable button. For every other threat it just closes the dialog.
            if (ContentType.APP.getTypeString().equals(mThreat.getContentType()) && 3 == level)
            {
                removeThreat();
            }

            finish();
        }
    };

    private final View.OnClickListener mActionClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Each branch only starts its action; finish() below runs right away and does not wait
            // for the asynchronous work that performAction or quarantineThreat starts.
            switch (mContentSet)
            {
                case APP_RESTORE_FROM_QUARANTINED_ITEMS:
                {
                    // When quarantine is available, the app is restored by its object id, and that
                    // same id is queued for an on-access rescan as a one-element path list.
                    // Without quarantine, the system's app details screen opens for that id.
                    if (QuarantineManager.getInstance(GuideDialog.this).isAvailable())
                    {
                        QuarantineManager.getInstance(GuideDialog.this).restoreApplication(mThreat.getObjectId());
                        String path = mThreat.getObjectId();

                        // An empty or null object id skips the rescan request, but the restore
                        // call above has already run.
                        if (!TextUtils.isEmpty(path))
                        {
                            ArrayList<String> filePaths = new ArrayList<>(1);
                            filePaths.add(path);
                            ScanRequestUtils.requestScan(
                                GuideDialog.this,
                                filePaths,
                                "OasScanApp");
                        }
                    }
                    else
                    {
                        ApplicationManagement.showInstalledAppDetails(getApplicationContext(), mThreat.getObjectId());
                    }

                    break;
                }

                case FILE_RESTORE_FROM_TRUSTED_ITEMS:
                {
                    // The file is no longer kept: it is reported as a threat again.
                    TrustedThreatMgrImpl.getInstance(GuideDialog.this).delete(mThreat.getObjectId());

                    break;
                }

                case NO_PERMISSION:
                {
                    if (ContentType.APP.getTypeString().equals(mThreat.getContentType()))
                    {
                        if (ThreatUtils.getRiskLevel(mThreat) == 3)
                        {
                            GuideDialog.this.performAction(mThreat, ActionType.Trust.getTypeString(), R.string.vsm_str_keep_infected_fail);
                        }
                        else
                        {
                            removeThreat();
                        }
                    }
                    else
                    {
                        // Message threats without permission open the default messaging app; the
                        // guide then reappears in MSG_MANUAL_REMOVE mode once
                        // HandleReadOnlyThreatUtils' delay has passed.
                        HandleReadOnlyThreatUtils.openSmsAppThenShowGuide(
                            GuideDialog.this,
                            mThreat,
                            HandleReadOnlyThreatUtils.GuideDialogContentSet.MSG_MANUAL_REMOVE);
                    }

                    break;
                }

                case FILE_TRUSTED:
                {
                    // Trusting the file keeps it without flagging it. On failure the
                    // vsm_str_keep_infected_fail toast is formatted with the file name.
                    GuideDialog.this.performAction(mThreat, ActionType.Trust.getTypeString(), R.string.vsm_str_keep_infected_fail);

                    break;
                }

                default:
                {
                    break;
                }
            }

            finish();
        }
    };

    private void removeThreat()
    {
        // The disable event is reported before the removal is tried, so it is sent even when the
        // quarantine later fails.
        reportDisableOne(getApplicationContext(), mThreat);

        // Falls back to the app details screen when the quarantine service is unavailable, so the
        // user can disable the app by hand.
        if (QuarantineManager.getInstance(GuideDialog.this).isAvailable())
        {
            quarantineThreat();
        }
        else
        {
            ApplicationManagement.showInstalledAppDetails(getApplicationContext(), mThreat.getObjectId());
        }
    }

    private void quarantineThreat()
    {
        // The manager is looked up by the "sdk:ThreatMgr" service name and cast; the threat name
        // and activity are captured as finals for use in the callback.
        ThreatMgr tm = (ThreatMgr)
            VirusScanMgr.getInstance(getApplicationContext()).getVsmMgr("sdk:ThreatMgr");
        final String threatName = mThreat.getObjectName();
        final Activity act = GuideDialog.this;

        tm.processThreat(
            ActionType.Quarantine.getTypeString(),
            mThreat,
            GuideDialog.this,
            new ThreatActionListener(
                getApplicationContext(),
                mThreat)
            {
                @Override
                public void onActionDone(String listenerTag, final boolean result)
                {
                    super.onActionDone(listenerTag, result);

                    // The callback result is posted to the UI thread, where the toast and
                    // notifications are raised. Success gives a success notification; failure
                    // gives a vsm_str_quarantine_fail toast formatted with the name, plus a
                    // failure notification.
                    GuideDialog.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (result)
                            {
                                QuarantineNotifier.notifySucceeded(act, threatName);
                            }
                            else
                            {
                                ToastUtils.makeText(
                                    act,
                                    act.getResources().getString(R.string.vsm_str_quarantine_fail, threatName),
                                    Toast.LENGTH_SHORT).show();
                                QuarantineNotifier.notifyFailed(act, threatName);
                            }
                        }
                    });
                }
            });
    }

    /**
     * Sends a "Disable One" analytics event, but only when the report manager is available and the
     * threat is not null.
     */
    private void reportDisableOne(Context context, Threat threat)
    {
        ReportManager reportManager = new ReportManagerDelegate(context);

        if (reportManager.isAvailable() && (threat != null))
        {
            Report report = ReportBuilder.build("event");
            report.putField("event", "secrutiy_scan_disable_one");
            report.putField("category", "Security Scan");
            report.putField("action", "Disable One");
            report.putField("feature", "Security");
            report.putField("interactive", "true");
            report.putField("userInitiated", "true");
            report.putField("desired", "true");

            String detectionLocation = null;

            // App threats add the package's app name, version name and package, and a "System
            // preinstall App" label.
            if (threat.getContentType().equals(ContentType.APP.getTypeString()))
            {
                detectionLocation = "System preinstall App";
                String packageName = threat.getObjectId();
                String appName = PackageUtils.getAppName(context, packageName);
                String appVersion = PackageUtils.getAppVerName(context, packageName);
                report.putField("Product_ThirdPartyApp_AppName", appName);
                report.putField("Product_ThirdPartyApp_AppVersion", appVersion);
                report.putField("Product_ThirdPartyApp_AppPackage", packageName);
            }
            else if (threat.getContentType().equals(ContentType.FILE.getTypeString()))
            {
                // File, SMS and MMS threats return here with no report sent. Any other content
                // type goes on to report only the malware fields, without a label.
                return;
            }
            else if (threat.getContentType().equals(ContentType.SMS.getTypeString()))
            {
                return;
            }
            else if (threat.getContentType().equals(ContentType.MMS.getTypeString()))
            {
                return;
            }

            report.putField("Product_Detection_MalwareName", threat.getMalwareName());
            // getMalwareType() must be non-null here, because toString() is called on it directly.
            report.putField("Product_Detection_MalwareType", threat.getMalwareType().toString());

            if (detectionLocation != null)
            {
                report.putField("label", detectionLocation);
            }

            reportManager.report(report);
            Logger.debug("REPORT", "reportEventDisableOne");
        }
    }

    /**
     * Runs an action string such as Trust on the threat through ThreatMgr. retId is the failure
     * message resource, formatted with the threat's object name; -1 suppresses the toast.
     */
    void performAction(Threat threat, String action, int retId) {

        if(Logger.isLoggable(TAG_READ_ONLY_THREAT, Log.DEBUG))
            Logger.debug(TAG_READ_ONLY_THREAT, "action :" + action);

        ThreatMgr tm = (ThreatMgr)
            VirusScanMgr.getInstance(getApplicationContext()).getVsmMgr("sdk:ThreatMgr");

        // A null threat starts nothing, so no result callback follows.
        if (threat != null) {
            final String fileName = threat.getObjectName();
            final int failMsgId = retId;
            final Activity act = this;
            tm.processThreat(action, threat, this,
                new ThreatActionListener(getApplicationContext(), threat) {
                    @Override
                    public void onActionDone(String tag, final boolean result) {
                        super.onActionDone(tag, result);

                        act.runOnUiThread(
                                new Runnable() {
                                    public void run() {
                                        if(result) {
                                            // On success the activity sets result code 0 and
                                            // finishes. On failure it stays open with only the
                                            // toast.
                                            act.setResult(0);
                                            act.finish();
                                        } else {
                                            if(failMsgId != -1) {
                                                String msg = act.getResources().getString(failMsgId, fileName);
                                                ToastUtils.makeText(act, msg, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                }
                        );
                    }
                });

        }
    }
}
