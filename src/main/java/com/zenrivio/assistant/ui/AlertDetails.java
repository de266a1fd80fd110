/*
 * Shows the details of one detected threat and lets the user remove, disable, quarantine or keep
 * it. The static showThreat looks up the threat's cloud reputation on a worker thread, stores it
 * in the shared static mRep on the UI thread, and then starts the activity with the threat as an
 * intent extra. onCreate reads that extra and fetches the reputation again in the background, then
 * calls updateView, which wires the buttons and fills the title, detection-info and description
 * panes from mAlertedThreat and mRep. While resumed, the activity is registered with the threat
 * manager as an observer. It finishes when the threat is removed, vanishes or is no longer
 * infected, or when a remove, quarantine or trust action succeeds.
 */
package com.zenrivio.assistant.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.cloudscan.mc20.AppReputation;
import com.zenrivio.cloudscan.mc20.CloudScanManager;
import com.zenrivio.cloudscan.mc20.RatingURL;
import com.zenrivio.cloudscan.mc20.ReputationDesc;
import com.zenrivio.cloudscan.mc20.TrustReputation;
import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.utils.LogUtils;
import com.zenrivio.vsm.VSMGlobalObserver;
import com.zenrivio.vsm.common.ThreatParser;
import com.zenrivio.vsm.config.Customization;
import com.zenrivio.vsm.config.VsmGlobal;
import com.zenrivio.vsm.core.util.PackageUtils;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.zenrivio.vsmandroid.InfectedObjActionListener;
import com.zenrivio.vsmandroid.VSMSharePopup;
import com.zenrivio.vsmandroid.sysbase.ActivityEx;

import java.util.List;

/**
 * Registers with the threat manager as a ThreatObserver between onResume and onPause. Of the
 * observer callbacks, only removed() does anything; added and changed are left empty.
 */
public class AlertDetails extends ActivityEx implements ThreatMgr.ThreatObserver {

    private static final String TAG = "AlertDetails";
    /**
     * Intent extra key under which showThreat stores the parcelable threat and from which onCreate
     * reads it back.
     */
    private static final String THREAT = "threat";

    /**
     * Threat being displayed. It is read from the intent in onCreate, can be replaced by
     * loadConfigurationChangegState, and is set to null in onDestroy.
     */
    private Threat mAlertedThreat = null;
    /**
     * Static, so it is shared by every instance and by showThreat. It is written only on the UI
     * thread after a background lookup, and it is null when the threat is not an app or no
     * reputation was found. ExpandUrl, updateAppContent and their helpers read it.
     */
    private static TrustReputation mRep = null;
    /**
     * Whether the risky-URL list is expanded. onExpandIconClick flips it, and showUrls uses it to
     * expand the list again after a refresh.
     */
    private boolean mUrlExpanded = false;
    /**
     * Number of children url_desc_layout had before ExpandUrl added its URL rows.
     * removeExpandedUrls removes rows from this index onward and resets it to 0.
     */
    private int mUrlViewCount = 0;
    /**
     * Application context, set in onCreate. It is used for the managers, the reports and the
     * button actions.
     */
    private Context mContext = null;

    /**
     * Adds one single-line row per risky URL under the header. It makes two passes so that every
     * rating-3 URL (red icon) comes before every rating-2 URL (yellow icon); other ratings get no
     * row. For example, with one existing child and ratings [2,3,3], the baseline is 1 and the
     * rows are added in the order 3, 3, 2, giving four children. Passing false, or having no
     * reputation or URL list, takes the collapse path instead.
     */
    private void ExpandUrl(boolean expand) {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.url_desc_layout);
        TextView expandIcon = (TextView) findViewById(R.id.url_desc);

        if (expand && mRep != null && mRep.riskyURL != null) {

            // Record the baseline before adding rows, so that the collapse path removes only the
            // rows added here.
            mUrlViewCount = linearLayout.getChildCount();

            for (RatingURL url : mRep.riskyURL) {
                if (url.rating == 3) {

                    TextView urlItem = new TextView(this);

                    urlItem.setSingleLine();
                    urlItem.setEllipsize(TextUtils.TruncateAt.END);
                    // Rows reuse the header's text colours so that they match it.
                    urlItem.setTextColor(expandIcon.getTextColors());
                    urlItem.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.vsm_urldetail_red, 0, 0, 0);
                    // The leading spaces put a gap between the left icon and the URL text.
                    urlItem.setText("  " + url.name);

                    linearLayout.addView(urlItem);
                }
            }

            for (RatingURL url : mRep.riskyURL) {
                if (url.rating == 2) {

                    TextView urlItem = new TextView(this);

                    urlItem.setSingleLine();
                    urlItem.setEllipsize(TextUtils.TruncateAt.END);
                    urlItem.setTextColor(expandIcon.getTextColors());
                    urlItem.setText("  " + url.name);
                    urlItem.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.vsm_urldetail_yellow, 0, 0, 0);
                    linearLayout.addView(urlItem);
                }
            }

        } else {
            // Collapse the list by removing only the rows added above the recorded baseline.
            removeExpandedUrls();
        }
    }

    /**
     * Marks the threat's infected-object URI as being removed in the global observer. The remove
     * click calls this before starting the async delete, and removeRemovingThreats undoes it. It
     * does nothing when there is no threat or no observer instance.
     */
    private void addRemovingThreats() {
        if (mAlertedThreat != null) {
            VSMGlobalObserver Obs = VSMGlobalObserver.getInstance(mContext);
            if (Obs != null) {
                Obs.addRemovingThreat(mAlertedThreat.getInfectedObjUri());
            }
        }
    }

    /**
     * Additions and changes need no reaction here; only removal of the shown threat matters.
     */
    @Override
    public void added(Threat arg0) {
    }

    @Override
    public void changed(Threat arg0, Threat arg1) {
    }

    /**
     * Saves the current threat in a Holder, so that loadConfigurationChangegState can restore it
     * when the base activity returns this saved instance.
     */
    @Override
    protected SavedInstance createSavedInstance() {
        Holder holder = new Holder();
        Logger.debug("AlertDetails", "createSavedInstance ");
        holder.m_objInfo = this.mAlertedThreat;
        return holder;
    }

    /**
     * Maps the threat's own type to a label string resource. Types not listed, and the
     * fall-through default, keep the defaultTypeId the caller passes in; callers in this class
     * pass the suspicious label.
     */
    private int getMalwareTypeId(Threat.Type threatType, int defaultTypeId) {
        int typeId = defaultTypeId;

        switch (threatType) {
        case Malware:
            typeId = R.string.vsm_infection_type_malware;
            break;

        case Trojan:
            typeId = R.string.vsm_infection_type_trojan;
            break;

        case Exploit:
            typeId = R.string.vsm_infection_type_exploit;
            break;

        case Suspicious:
            typeId = R.string.vsm_infection_type_suspicious;
            break;

        case PUP:
            typeId = R.string.vsm_infection_type_pup;
            break;

        case Spam:
            typeId = R.string.vsm_infection_type_spam;
            break;

        case Virus:
            typeId = R.string.vsm_infection_type_virus;
            break;

        case Phishing:
            typeId = R.string.vsm_infection_type_phishing;
            break;

        default:
            break;
        }

        return typeId;
    }

    /**
     * Maps the integer malware type from a reputation to a label string resource. Unlike the enum
     * overload, an unlisted code ignores defaultTypeId and returns the malware label. For example,
     * 6 gives the trojan label and 9 gives the malware label.
     */
    private int getMalwareTypeId(int type, int defaultTypeId) {
        int typeId = defaultTypeId;

        switch (type) {
        case 1:
            typeId = R.string.vsm_infection_type_malware;
            break;

        case 6:
            typeId = R.string.vsm_infection_type_trojan;
            break;

        case 7:
            typeId = R.string.vsm_infection_type_exploit;
            break;

        case 8:
            typeId = R.string.vsm_infection_type_suspicious;
            break;

        case 3:
            typeId = R.string.vsm_infection_type_pup;
            break;

        case 2:
            typeId = R.string.vsm_infection_type_spam;
            break;

        case 5:
            typeId = R.string.vsm_infection_type_virus;
            break;

        case 4:
            typeId = R.string.vsm_infection_type_phishing;
            break;

        default:
            typeId = R.string.vsm_infection_type_malware;
            break;
        }

        return typeId;
    }

    /**
     * Looks up the cloud app reputation, keyed by the infected object ID (the package name), only
     * for app threats. It returns that reputation's trustReputation, or null for non-app threats
     * and when no reputation exists. Callers run it on a worker thread and hand the result to the
     * UI thread. The threat must be non-null, because its type is read straight away.
     */
    private static TrustReputation getThreatReputation(Context context, Threat threat) {
        TrustReputation rep = null;
        if (ContentType.APP.getTypeString().equals(threat.getInfectedObjType())) {
            AppReputation r = CloudScanManager.getInstance(context).getAppReputationMgr()
                    .getReputaion(threat.getInfectedObjID(), 15);
            if (r != null) {
                rep = r.trustReputation;
            }
        }

        return rep;
    }

    @Override
    public List<String> getCaredContentTypes() {
        return null;
    }

    /**
     * Returns true for a null threat, false for any non-app threat, and for an app false only when
     * its enabled setting is neither DEFAULT nor ENABLED (for example, disabled by the user). An
     * empty package name or any PackageManager exception, such as an unknown package, leaves the
     * result true.
     */
    private static boolean isApplicationEnable(Context context, Threat threat) {
        boolean enable = true;

        if (threat != null) {
            if (!ContentType.APP.getTypeString().equals(threat.getInfectedObjType())) {
                enable = false;
            } else {
                String pkgName = threat.getInfectedObjID();
                if (!TextUtils.isEmpty(pkgName)) {
                    try {
                        PackageManager pm = context.getPackageManager();
                        int state = pm.getApplicationEnabledSetting(pkgName);
                        if (state != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                                && PackageManager.COMPONENT_ENABLED_STATE_ENABLED != state) {
                            enable = false;
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        }

        return enable;
    }

    /**
     * Decides whether an app threat is a preinstalled system app that has not been updated. An
     * updated system app counts as a normal app and is offered Remove rather than Disable. Non-app
     * and null threats give false.
     */
    private static boolean isSystemApp(Context context, Threat threat) {
        boolean isSysApp = false;

        if (threat != null) {
            if (ContentType.APP.getTypeString().equals(threat.getInfectedObjType())) {
                String pkgName = threat.getInfectedObjID();
                boolean hasGotFlag = false;
                if (!TextUtils.isEmpty(pkgName)) {
                    try {
                        PackageManager pm = context.getPackageManager();
                        ApplicationInfo appInfo = pm.getApplicationInfo(pkgName, 0);
                        if (appInfo != null) {
                            hasGotFlag = true;
                            boolean isSystem = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                            boolean isUpdated = (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
                            // Example: if the flags have FLAG_SYSTEM set and
                            // FLAG_UPDATED_SYSTEM_APP set, the result is false; if only
                            // FLAG_SYSTEM is set, it is true.
                            isSysApp = isSystem && !isUpdated;
                        }
                    } catch (Exception ex) {
                    }
                }

                // When the package is not installed or has no name, fall back to the file path: a
                // path under the system root directory counts as a system app, and an empty path
                // leaves false.
                if (!hasGotFlag) {
                    String threatPath = threat.getPath();
                    if (!TextUtils.isEmpty(threatPath)) {
                        String rootPath = Environment.getRootDirectory().getAbsolutePath();
                        isSysApp = threatPath.startsWith(rootPath);
                    }
                }
            }
        }
        return isSysApp;
    }

    /**
     * Toggles the URL list, switching the expander's right-hand drawable to match and then
     * expanding or collapsing the rows.
     */
    private void onExpandIconClick() {
        TextView expandIcon = (TextView) findViewById(R.id.url_desc);

        if (mUrlExpanded) {
            mUrlExpanded = false;
            // fill in Icon
            expandIcon.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.expander_ic_minimized, 0);
            ExpandUrl(false);
        } else {
            mUrlExpanded = true;
            expandIcon.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.expander_ic_maximized, 0);
            ExpandUrl(true);
        }
    }

    /**
     * Removes the dynamic URL rows above the baseline and clears the baseline. For example, a
     * baseline of 1 with 4 children removes 3 views starting at index 1. Nothing is removed when
     * the baseline is 0 or the child count does not exceed it.
     */
    private void removeExpandedUrls() {
        LinearLayout dynamicLayout = (LinearLayout) findViewById(R.id.url_desc_layout);
        int count = dynamicLayout.getChildCount();
        if (mUrlViewCount > 0 && count > mUrlViewCount) {
            dynamicLayout.removeViews(mUrlViewCount, count - mUrlViewCount);
            mUrlViewCount = 0;
        }
    }

    /**
     * Counterpart of addRemovingThreats. It is called when the user chooses to keep the threat, so
     * its URI is no longer marked as being removed.
     */
    private void removeRemovingThreats() {
        if (mAlertedThreat != null) {
            VSMGlobalObserver Obs = VSMGlobalObserver.getInstance(mContext);
            if (Obs != null) {
                Obs.removeRemovingThreat(mAlertedThreat.getInfectedObjUri());
            }
        }

    }

    /**
     * Sends a "Keep PUP" analytics event, but only when the report manager is available and a
     * threat is given. The app name, version and package fields are added only for app threats,
     * while the threat name and type are always added.
     */
    private void reportEventKeepPUP(Context context, Threat threat) {
        ReportManager reportMgr = new ReportManagerDelegate(context);
        if (reportMgr.isAvailable() && threat != null) {
            Report rpt = ReportBuilder.build("event");

            rpt.putField("event", "security_scan_keep_pup");

            rpt.putField("category", "Security Scan");
            rpt.putField("action", "Keep PUP");
            rpt.putField("feature", "Security");

            rpt.putField("interactive", "true");
            rpt.putField("userInitiated", "true");

            if (ContentType.APP.getTypeString().equals(threat.getInfectedObjType())) {

                String pkgName = threat.getInfectedObjID();
                String appName = PackageUtils.getAppName(context, pkgName);
                String appVer = PackageUtils.getAppVerName(context, pkgName);

                rpt.putField("&cd13", appName);
                rpt.putField("&cd14", appVer);
                rpt.putField("&cd15", pkgName);
            }

            // getType() is dereferenced here, so the threat must carry a type.
            rpt.putField("&cd26", threat.getName());
            rpt.putField("&cd27", threat.getType().toString());

            reportMgr.report(rpt);

            Logger.debug("REPORT", "reportEventKeepPUP");
        }
    }

    /**
     * Sends a "Remove One" analytics event under the same preconditions as the keep event, adding
     * a "desired" flag and a label picked from the content type. App threats also carry the name,
     * version and package; content types not listed get no label field.
     */
    private void reportEventRemoveOne(Context context, Threat threat) {
        ReportManager reportMgr = new ReportManagerDelegate(context);
        if (reportMgr.isAvailable() && threat != null) {
            Report rpt = ReportBuilder.build("event");

            rpt.putField("event", "security_scan_remove_one");

            rpt.putField("category", "Security Scan");
            rpt.putField("action", "Remove One");
            rpt.putField("feature", "Security");

            rpt.putField("interactive", "true");
            rpt.putField("userInitiated", "true");
            rpt.putField("desired", "true");

            String label = null;
            if (ContentType.APP.getTypeString().equals(threat.getInfectedObjType())) {
                label = "Application";

                String pkgName = threat.getInfectedObjID();
                String appName = PackageUtils.getAppName(context, pkgName);
                String appVer = PackageUtils.getAppVerName(context, pkgName);

                rpt.putField("&cd13", appName);
                rpt.putField("&cd14", appVer);
                rpt.putField("&cd15", pkgName);
            } else if (ContentType.FILE.getTypeString().equals(threat.getInfectedObjType())) {
                label = "File";
            } else if (ContentType.SMS.getTypeString().equals(threat.getInfectedObjType())
                    || ContentType.MMS.getTypeString().equals(threat.getInfectedObjType())) {
                label = "Message";
            }

            if (label != null) {
                rpt.putField("label", label);
            }

            rpt.putField("&cd26", threat.getName());
            rpt.putField("&cd27", threat.getType().toString());

            reportMgr.report(rpt);

            Logger.debug("REPORT", "AlertDetails reportEventRemoveOne");
        }
    }

    /**
     * Records that the threat-details screen was shown. onCreate calls it once for each creation
     * that passes canCreate.
     */
    private void reportScreenThreatDetails(Context context) {

        ReportBuilder.reportScreen(context, "Security Scan - Threat Details", "Security",
                null, Boolean.TRUE, null);

        Logger.debug("REPORT", "Assistant reportScreenThreatDetails");
    }

    /**
     * Turns a rating into a RiskLevel and sets that level's ordinal on the caption and notch
     * background drawables, so that level-based drawables show the matching state. The mapping is
     * 0 to Info, 4 to Risk, 2 or 3 to Reminding, and anything else to the initial level.
     */
    private void setRiskNotch(int rating) {
        RiskLevel level = RiskLevel.Safe;

        switch (rating) {
        case 0:
            level = RiskLevel.Info;
            break;

        case 4:
            level = RiskLevel.Risk;
            break;

        case 3:
        case 2:
            level = RiskLevel.Reminding;
            break;

        default:
            break;
        }

        RelativeLayout radio = (RelativeLayout) findViewById(R.id.app_caption);
        Drawable drawableRadio = radio.getBackground();
        // The background must be a drawable that reacts to setLevel; otherwise the level change
        // has no visible effect.
        drawableRadio.setLevel(level.ordinal());

        View notch = findViewById(R.id.notch);
        Drawable drawableNotch = notch.getBackground();
        drawableNotch.setLevel(level.ordinal());
    }

    /**
     * Uses the same rating-to-level mapping as setRiskNotch, and also picks the label text and
     * colour: 0 is grey "unknown", 4 is red "high", 2 or 3 is orange "medium", and anything else
     * is green. It makes both the icon and the text visible, and the icon's image level is the
     * level's ordinal.
     */
    private void setupRatingDesc(int rating, TextView txtRiskLevelView,
            ImageView imgRiskLevelIconView) {
        int txtColor = getResources().getColor(R.color.text_green);
        RiskLevel level = RiskLevel.Safe;
        String txt = "";

        switch (rating) {
        case 0:
            txtColor = getResources().getColor(R.color.text_grey);
            level = RiskLevel.Info;
            txt = getString(R.string.app_risk_rating_unknown);
            break;

        case 4:
            txtColor = getResources().getColor(R.color.text_red);
            level = RiskLevel.Risk;
            txt = getString(R.string.app_risk_rating_high);
            break;

        case 3:
        case 2:
            txtColor = getResources().getColor(R.color.text_orange);
            level = RiskLevel.Reminding;
            txt = getString(R.string.app_risk_rating_medium);
            break;

        default:
            txtColor = getResources().getColor(R.color.text_green);
            level = RiskLevel.Safe;
            txt = getString(R.string.app_risk_rating_safe);
            break;
        }

        imgRiskLevelIconView.setVisibility(View.VISIBLE);
        txtRiskLevelView.setVisibility(View.VISIBLE);
        imgRiskLevelIconView.setImageLevel(level.ordinal());
        txtRiskLevelView.setText(txt);
        txtRiskLevelView.setTextColor(txtColor);
    }

    /**
     * Shows the generic issues description, used whenever no reputation description lines are
     * available. A missing view is skipped.
     */
    private void showIssuesDesc() {
        TextView txtView = ((TextView) findViewById(R.id.vsm_details_issues));

        if (txtView != null) {
            txtView.setText(getString(R.string.vsm_str_alert_details_issues_desc));
            txtView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Static entry point that opens this screen for a threat. The reputation lookup runs on a new
     * thread, and then, on the UI thread, mRep is set before the activity is launched; onCreate
     * fetches it again anyway. NEW_TASK lets a non-activity context start it, and CLEAR_TOP clears
     * any activities above an existing instance. Launching is skipped when the context or threat
     * is null.
     */
    public static void showThreat(final Context context, final Threat threat, int detectType) {
        final Runnable launcher = new Runnable() {

            @Override
            public void run() {
                if (context != null && threat != null) {
                    Intent intent = InternalIntent.get(context, AlertDetails.class);
                    intent.putExtra(THREAT, threat);

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                    context.startActivity(intent);
                }

            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                final TrustReputation rep = getThreatReputation(context, threat);
                UiThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // mRep is written on the UI thread, the same thread on which the update
                        // methods read it.
                        mRep = rep;
                        launcher.run();
                    }
                });
            }
        }).start();
    }

    /**
     * Refreshes the URL section. Any expanded rows are removed first, so that a repeated call does
     * not duplicate them. When showIt is true, the caller guarantees a non-empty list, and the
     * header text gets the URL count. If the list was expanded before, it is expanded again, so
     * the state survives updateView being called from both onCreate and onResume.
     */
    private void showUrls(List<RatingURL> riskyURL, boolean showIt) {
        LinearLayout urlItem = (LinearLayout) findViewById(R.id.url_layout);

        if (mUrlExpanded) {
            removeExpandedUrls();
        }

        if (showIt) {
            urlItem.setVisibility(View.VISIBLE);

            LinearLayout urlDes = (LinearLayout) findViewById(R.id.url_desc_layout);
            urlDes.setVisibility(View.VISIBLE);

            TextView expandIcon = (TextView) findViewById(R.id.url_desc);
            expandIcon.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.expander_ic_minimized, 0);
            expandIcon.setClickable(true);
            expandIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onExpandIconClick();
                }
            });

            int urlCount = riskyURL.size();
            String text = "";

            // Plural or singular wording: with 3 URLs, the plural string is formatted with 3; with
            // 1 URL, the singular string is used.
            if (urlCount > 1) {
                text = getString(R.string.threat_details_url_desc2);
            } else {
                text = getString(R.string.threat_details_url_desc1);
            }

            expandIcon.setText(String.format(text, urlCount));

            if (mUrlExpanded) {
                ExpandUrl(true);
            }
        } else {
            // Only the description block is hidden; url_layout keeps whatever visibility it had.
            LinearLayout dynamicLayout = (LinearLayout) findViewById(R.id.url_desc_layout);
            dynamicLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the system settings details page for the threat's package. This is how a system app,
     * which cannot be removed from here, is sent to be disabled. If the package name is empty or
     * no activity handles the details action, it falls back to the general application-management
     * list. NEW_TASK is added because callers pass the application context.
     */
    private static void startAppDetailScreen(Context context, Threat threat) {
        if (threat != null) {
            try {
                String pkgName = threat.getInfectedObjID();
                if (!TextUtils.isEmpty(pkgName)) {
                    Intent intent = new Intent(
                            android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Uri uri = Uri.parse("package:" + pkgName);
                    intent.setData(uri);
                    context.startActivity(intent);
                    return;
                }
            } catch (ActivityNotFoundException e) {
                // noop
            }

            Intent fallback = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
            fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(fallback);
        }
    }

    /**
     * Fills the description for an app threat. With a reputation rated 4 or 3, the prefix names
     * the reputation's malware type (defaulting to malware for 4 and suspicious for 3), followed
     * by up to four reputation description bullets and the risky-URL section. Without such a
     * reputation, the prefix uses the threat's own type with a suspicious default, followed by the
     * generic issues text.
     */
    private void updateAppContent() {
        LinearLayout threatDesc = (LinearLayout) findViewById(R.id.threat_desc_layout);

        if (mRep != null && (mRep.rating == 4 || mRep.rating == 3)) {
            int defaultTypeId = R.string.vsm_infection_type_suspicious;

            if (mRep.rating == 4) {
                defaultTypeId = R.string.vsm_infection_type_malware;
            }

            // The reputation's own malware type is mapped through the integer overload of
            // getMalwareTypeId, where any code it does not list shows the malware label.
            int malwareType = (mRep.malware != null) ? mRep.malware.type : defaultTypeId;
            threatDesc.setVisibility(View.VISIBLE);

            TextView txtView = (TextView) findViewById(R.id.vsm_details_issues_prefix);
            txtView.setText(String.format(getString(R.string.threat_details_app_desc),
                    getString((mRep.malware != null) ? getMalwareTypeId(malwareType, defaultTypeId)
                            : defaultTypeId)));
            txtView.setVisibility(View.VISIBLE);

            // An empty or null description list falls back to the generic issues text.
            if (mRep.descList != null && mRep.descList.size() > 0) {
                threatDesc.setVisibility(View.VISIBLE);

                TextView txtDetails = ((TextView) findViewById(R.id.vsm_details_issues));
                String text = new String("");
                int count = 0;
                String point = getString(R.string.threat_details_point);

                // The counter is checked after each line is appended, and count++ >= 3 breaks on
                // the fourth pass (count values 0, 1, 2 continue, 3 breaks), so at most four
                // bullets are shown.
                for (ReputationDesc desc : mRep.descList) {
                    // The lines are joined with <br/> because the text is rendered through
                    // Html.fromHtml.
                    text += point + " " + desc.desc + "<br/>";

                    if (count++ >= 3) {
                        break;
                    }
                }

                txtDetails.setText(Html.fromHtml(text));
                txtDetails.setVisibility(View.VISIBLE);
            } else {
                showIssuesDesc();
            }

            // With an empty or null URL list, showUrls hides the description block instead of
            // reading the list.
            if (mRep.riskyURL != null && mRep.riskyURL.size() > 0) {
                showUrls(mRep.riskyURL, true);

            } else {
                showUrls(mRep.riskyURL, false);
            }

        } else {
            // No usable reputation: the prefix is built from the threat's own type instead.
            threatDesc.setVisibility(View.VISIBLE);

            TextView txtView = (TextView) findViewById(R.id.vsm_details_issues_prefix);
            txtView.setText(String.format(getString(R.string.threat_details_app_desc),
                    getString(getMalwareTypeId(mAlertedThreat.getType(),
                            R.string.vsm_infection_type_suspicious))));
            txtView.setVisibility(View.VISIBLE);

            showIssuesDesc();
        }
    }

    /**
     * Fills the detection-info block for app threats only; for other types the block is hidden.
     * The package-name line and the detection-name line (name.variant when a variant exists, for
     * example "X" plus "a" gives "X.a") are each shown when non-empty. The block is made visible
     * only if at least one of them was filled; otherwise it keeps its layout visibility.
     */
    private void updateDetectionInfo() {
        boolean isDetectionInfoScreenRequired = false;
        View layout = findViewById(R.id.app_info_layout);
        if (layout != null && mAlertedThreat != null) {
            if (!ContentType.APP.getTypeString().equals(mAlertedThreat.getInfectedObjType())) {
                layout.setVisibility(View.GONE);
            } else {
                String strPkgName = mAlertedThreat.getInfectedObjID();
                TextView txtAppName = (TextView) findViewById(R.id.pkg_name);
                if (!TextUtils.isEmpty(strPkgName) && txtAppName != null) {
                    txtAppName.setText(Html.fromHtml(getString(R.string.pkg_name_title, strPkgName)));
                    txtAppName.setVisibility(View.VISIBLE);
                    isDetectionInfoScreenRequired = true;
                } else {
                    txtAppName.setVisibility(View.GONE);
                }

                String strDetectionName = mAlertedThreat.getName();
                if (!TextUtils.isEmpty(mAlertedThreat.getVariant())) {
                    strDetectionName = mAlertedThreat.getName() + "." + mAlertedThreat.getVariant();
                } else {
                    strDetectionName = mAlertedThreat.getName();
                }

                TextView txtDetectionName = (TextView) findViewById(R.id.detection_name);
                if (!TextUtils.isEmpty(strDetectionName) && txtDetectionName != null) {
                    txtDetectionName.setText(Html.fromHtml(getString(R.string.detection_name_title,
                            strDetectionName)));
                    txtDetectionName.setVisibility(View.VISIBLE);
                    isDetectionInfoScreenRequired = true;
                } else {
                    txtDetectionName.setVisibility(View.GONE);
                }
                // Only set VISIBLE here; when neither line was filled, the block's visibility is
                // left as it is.
                if (isDetectionInfoScreenRequired) {
                    layout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * The file description is formatted with three values in order: threat name, type label
     * (suspicious by default) and infected object name. The generic issues text follows.
     */
    private void updateFileContent() {
        LinearLayout threatDesc = (LinearLayout) findViewById(R.id.threat_desc_layout);
        threatDesc.setVisibility(View.VISIBLE);

        TextView txtView = (TextView) findViewById(R.id.vsm_details_issues_prefix);
        txtView.setText(String.format(getString(R.string.threat_details_file_desc),
                mAlertedThreat.getName(), getString(getMalwareTypeId(mAlertedThreat.getType(),
                        R.string.vsm_infection_type_suspicious)), mAlertedThreat.getInfectedObjName()));
        txtView.setVisibility(View.VISIBLE);

        showIssuesDesc();
    }

    /**
     * The message description is formatted with the threat name and its type label (suspicious by
     * default), followed by the generic issues text.
     */
    private void updateMessageContent() {
        LinearLayout threatDesc = (LinearLayout) findViewById(R.id.threat_desc_layout);
        threatDesc.setVisibility(View.VISIBLE);

        TextView txtView = (TextView) findViewById(R.id.vsm_details_issues_prefix);
        txtView.setText(String.format(getString(R.string.threat_details_message_desc),
                mAlertedThreat.getName(), getString(getMalwareTypeId(mAlertedThreat.getType(),
                        R.string.vsm_infection_type_suspicious))));
        txtView.setVisibility(View.VISIBLE);

        showIssuesDesc();
    }

    /**
     * Sets the reminder text and the body for the threat's content type. Nothing changes when the
     * threat manager is unavailable or reports the threat as vanished. Content types other than
     * app, file, SMS and MMS leave both untouched.
     */
    private void updateThreatDetails() {
        ThreatMgr threatMgr = (ThreatMgr) VirusScanMgr.getInstance(this.getApplicationContext())
                .getVsmMgr("sdk:ThreatMgr");
        if (threatMgr != null) {
            if (!threatMgr.checkVanished(mAlertedThreat)) {
                TextView txtReminder = (TextView) findViewById(R.id.remind);

                if (ContentType.APP.getTypeString().equals(mAlertedThreat.getInfectedObjType())) {
                    // System apps get a different reminder, because their button leads to Disable
                    // rather than Remove.
                    if (isSystemApp(mContext, mAlertedThreat)) {
                        txtReminder.setText(R.string.threat_details_reminder_sys_app);
                    } else {
                        txtReminder.setText(R.string.threat_details_reminder_app);
                    }

                    updateAppContent();

                } else if (ContentType.FILE.getTypeString().equals(mAlertedThreat.getInfectedObjType())) {
                    txtReminder.setText(R.string.threat_details_reminder_file);
                    updateFileContent();

                } else if (ContentType.MMS.getTypeString().equals(mAlertedThreat.getInfectedObjType())
                        || ContentType.SMS.getTypeString().equals(mAlertedThreat.getInfectedObjType())) {
                    txtReminder.setText(R.string.threat_details_reminder_message);
                    updateMessageContent();
                }
            }
        }
    }

    /**
     * Fills the title pane: the icon (kept as laid out when none is found), the object name, and a
     * subtitle. For apps, the subtitle is the installed version name, or it is hidden when the
     * package can't be read. For other objects it is the virus name.
     */
    private void updateTitlePane() {
        ImageView iconView = (ImageView) findViewById(R.id.title_icon);
        Drawable icon = ThreatParser.getIcon(getApplicationContext(), mAlertedThreat);
        if (icon != null) {
            iconView.setImageDrawable(icon);
        }

        String appName = mAlertedThreat.getInfectedObjName();
        TextView nameView = (TextView) findViewById(R.id.title_name);
        if (nameView != null) {
            nameView.setText(appName);
        }

        TextView descView = (TextView) findViewById(R.id.title_desc);

        if (ContentType.APP.getTypeString().equals(mAlertedThreat.getInfectedObjType())) {

            if (descView != null) {
                String appVer = null;

                try {
                    PackageInfo pi = getPackageManager().getPackageInfo(
                            mAlertedThreat.getInfectedObjID(), 0);

                    if (pi != null) {
                        appVer = pi.versionName;
                    }
                } catch (Exception e) {

                }

                if (appVer != null) {
                    String about = getString(R.string.config_about) + " ";
                    descView.setText(about + appVer);
                    descView.setVisibility(View.VISIBLE);
                } else {
                    descView.setVisibility(View.GONE);
                }
            }

            // Rating for apps. A metadata value of 3 or 4 is kept, and any other value is reset to
            // 4. When the metadata gave neither value, PUP and Suspicious threats are lowered to
            // 3. For example, "2" with type PUP becomes 4 and then 3, while "4" with type PUP
            // stays 4.
            String ratingS = mAlertedThreat.getMeta("ThreatMeta.McRepRating");
            int rating = 4;
            boolean level = false;
            if (null != ratingS) {
                rating = Integer.parseInt(ratingS);
                if (rating == 4 || rating == 3) {
                    level = true;
                } else {
                    rating = 4;
                }
            }

            if (!level) {
                if (mAlertedThreat.getType() == Threat.Type.PUP
                        || mAlertedThreat.getType() == Threat.Type.Suspicious) {
                    rating = 3;
                }
            }

            setRiskNotch(rating);

            LinearLayout riskneg = ((LinearLayout) findViewById(R.id.risk_level_view));
            // For apps, the risk-level row is shown and filled with setupRatingDesc; for non-apps
            // it is hidden.
            riskneg.setVisibility(View.VISIBLE);

            TextView txtRiskLevelView = (TextView) findViewById(R.id.risk_level_desc);
            ImageView imgRiskLevelIconView = (ImageView) findViewById(R.id.risk_level_image);
            setupRatingDesc(rating, txtRiskLevelView, imgRiskLevelIconView);

        } else {
            if (descView != null) {
                String text = ThreatParser.getVirusName(mAlertedThreat);
                descView.setText(text);
            }
            // Non-app threats skip metadata: Suspicious gets 3, and every other type gets 4.
            int rating = 3;
            if (mAlertedThreat.getType() != Threat.Type.Suspicious) {
                rating = 4;
            }
            setRiskNotch(rating);
            LinearLayout riskneg = ((LinearLayout) findViewById(R.id.risk_level_view));
            riskneg.setVisibility(View.GONE);
        }
    }

    /**
     * Wires the three action buttons and then fills the info panes. It runs after each reputation
     * fetch and on each onResume, so listeners and labels are set again every time. The remove
     * button becomes Disabled (turned off) for a disabled system app, Disable (opening settings)
     * for an enabled system app, and otherwise Remove (async delete). Keep appears only for PUP or
     * Suspicious apps, and Quarantine only for apps while quarantine is on. A hidden button also
     * hides its spacer line.
     */
    private void updateView() {
        boolean display = true;
        // Declared final so that the click listener below can read it.
        final boolean isSysApp = isSystemApp(mContext, mAlertedThreat);
        boolean isDisabled = isSysApp && !isApplicationEnable(mContext, mAlertedThreat);

        Button btnRemove = (Button) findViewById(R.id.btn_remove);
        int strId = R.string.vsm_str_button_remove;

        if (isDisabled) {
            strId = R.string.vsm_str_button_disabled;
        } else {
            if (isSysApp) {
                strId = R.string.vsm_str_button_disable;
            }
        }
        btnRemove.setText(strId);

        if (isDisabled) {
            btnRemove.setEnabled(false);
        } else {
            btnRemove.setEnabled(true);
            btnRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (isSysApp) {
                        startAppDetailScreen(mContext, mAlertedThreat);
                    } else {
                        ThreatMgr threatMgr = (ThreatMgr) VirusScanMgr
                                .getInstance(getApplicationContext()).getVsmMgr(
                                        "sdk:ThreatMgr");

                        if (mAlertedThreat != null) {
                            // The name is captured before the async call, because mAlertedThreat
                            // is set to null in onDestroy and the failure toast still needs it.
                            final String base = mAlertedThreat.getInfectedObjName();

                            final String actionType = ActionType.AsyncDelete.getTypeString();
                            if (mContext != null) {
                                // The removal is reported when the user clicks, before the outcome
                                // is known.
                                reportEventRemoveOne(mContext, mAlertedThreat);
                            }

                            // Marked as being removed before processThreat starts, so the global
                            // observer already knows about the removal while it runs.
                            addRemovingThreats();

                            threatMgr.processThreat(actionType, mAlertedThreat, AlertDetails.this,
                                    new InfectedObjActionListener(getApplicationContext(),
                                            mAlertedThreat) {

                                        @Override
                                        public void onActionFinished(String actionType,
                                                final boolean isSuccess) {
                                            // Let the base listener handle the result first, then
                                            // move to the UI thread before touching the toast or
                                            // finishing.
                                            super.onActionFinished(actionType, isSuccess);

                                            runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    if (isSuccess) {

                                                        // trigger share
                                                        // after last threat
                                                        // is removed
                                                        VirusScanMgr vsmMgr = VirusScanMgr
                                                                .getInstance(getApplicationContext());

                                                        ThreatMgr threatMgr = (ThreatMgr) vsmMgr
                                                                .getVsmMgr("sdk:ThreatMgr");
                                                        if (threatMgr != null) {
                                                            int cnt = threatMgr
                                                                    .getInfectedObjCount();

                                                            // The share popup is offered only when this removal
                                                            // left no infected objects and the share trigger
                                                            // fires.
                                                            if (cnt == 0) {
                                                                ShareManager manager = ShareManager
                                                                        .getInstance(mContext);
                                                                if (manager
                                                                        .isTriggered("vsm_share")) {
                                                                    VSMSharePopup
                                                                            .showPopup(mContext);
                                                                }
                                                            }
                                                        }

                                                        finish();

                                                    } else {

                                                        String message = getResources()
                                                                .getString(
                                                                        R.string.vsm_str_fail_to_remove_threat,
                                                                        base);
                                                        ToastUtils.makeText(AlertDetails.this,
                                                                message, Toast.LENGTH_SHORT)
                                                                .show();
                                                    }
                                                }
                                            });
                                        }

                                    });
                        }
                    }
                }
            });
        }

        // The display flag is reused: it now tracks whether the Keep button is offered.
        display = false;
        Button btnKeep = (Button) findViewById(R.id.btn_keep);
        if (ContentType.APP.getTypeString().equals(mAlertedThreat.getInfectedObjType())) {
            if (mAlertedThreat.getType() == Threat.Type.PUP
                    || mAlertedThreat.getType() == Threat.Type.Suspicious) {
                display = true;
                btnKeep.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Dialog 0 is the trust confirmation built in onCreateDialog. The report
                        // and the unmarking below run straight after showing it, without waiting
                        // for the user's answer.
                        showDialog(0);
                        if (mContext != null) {
                            reportEventKeepPUP(mContext, mAlertedThreat);
                        }

                        removeRemovingThreats();
                    }
                });
            }
        }

        if (!display) {
            btnKeep.setClickable(false);
            btnKeep.setSelected(false);
            btnKeep.setVisibility(View.GONE);
            LinearLayout paddingLine = (LinearLayout) findViewById(R.id.padding12);
            paddingLine.setVisibility(View.GONE);
        }

        // The display flag is reused again, this time for the Quarantine button.
        display = false;
        Button btnQuarantine = (Button) findViewById(R.id.btn_quarantine);
        if (mAlertedThreat != null) {
            if (ContentType.APP.getTypeString().equals(mAlertedThreat.getInfectedObjType())) {
                if (VsmGlobal.isQuarantineOn(mContext)) {
                    display = true;
                    btnQuarantine.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            ThreatMgr threatMgr = (ThreatMgr) VirusScanMgr.getInstance(
                                    getApplicationContext()).getVsmMgr("sdk:ThreatMgr");
                            final String base = mAlertedThreat.getInfectedObjName();
                            threatMgr.processThreat(ActionType.Quarantine.getTypeString(),
                                    mAlertedThreat, AlertDetails.this,
                                    new InfectedObjActionListener(getApplicationContext(),
                                            mAlertedThreat) {
                                        @Override
                                        public void onActionFinished(String actionType,
                                                final boolean isSuccess) {
                                            super.onActionFinished(actionType, isSuccess);
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (isSuccess) {
                                                        // Success and failure are each logged with the
                                                        // captured object name; only failure shows a toast.
                                                        LogUtils.logPackageQuarantineSucc(mContext,
                                                                base);
                                                        finish();
                                                    } else {
                                                        String toastText = getResources()
                                                                .getString(
                                                                        R.string.vsm_str_quarantine_fail,
                                                                        base);
                                                        ToastUtils.makeText(AlertDetails.this,
                                                                toastText, Toast.LENGTH_SHORT)
                                                                .show();
                                                        LogUtils.logPackageQuarantineFail(mContext,
                                                                base);
                                                    }
                                                }
                                            });
                                        }
                                    });
                        }
                    });
                }
            }
        }
        if (!display) {
            btnQuarantine.setClickable(false);
            btnQuarantine.setSelected(false);
            btnQuarantine.setVisibility(View.GONE);
            LinearLayout paddingLine = (LinearLayout) findViewById(R.id.padding23);
            paddingLine.setVisibility(View.GONE);
        }

        // The panes are filled after the buttons are wired. updateThreatDetails comes last and
        // reads the reputation-based content.
        updateDetectionInfo();
        updateTitlePane();
        updateThreatDetails();
    }

    /**
     * When the base class returns saved state, the threat saved by createSavedInstance replaces
     * the one read from the intent.
     */
    @Override
    protected SavedInstance loadConfigurationChangegState() {
        Logger.debug("AlertDetails", "loadConfigurationChangegState ");
        SavedInstance instance = super.loadConfigurationChangegState();
        if (instance != null) {
            mAlertedThreat = ((Holder) instance).m_objInfo;
        }
        return instance;
    }

    /**
     * Reads the threat and the application context before canCreate, so that the lifecycle methods
     * have them even when creation stops early. It then sets the layout, optionally extends the
     * title, and starts the background reputation fetch, which calls updateView on the UI thread.
     * Finally it reports the screen view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Logger.isLoggable("AlertDetails", Log.DEBUG)) {
            Logger.debug("AlertDetails", "CREATE: " + this);
        }
        Bundle b = this.getIntent().getExtras();
        // The intent is expected to carry extras; showThreat always puts the threat under THREAT.
        mAlertedThreat = (Threat) b.getParcelable(THREAT);
        mContext = this.getApplicationContext();

        if (!canCreate(savedInstanceState)) {
            Logger.warn("AlertDetails", "Return from canCreate.");
            return;
        }

        if (mAlertedThreat == null) {
            finish();
        }
        setContentView(R.layout.threat_detatils);

        Customization Cust = Customization.getInstance(mContext);

        if (Cust
                .isFeatureEnabled(Customization.CustomizedFeature.FEATURE_SHOW_SUB_TITLE)) {
            // When the sub-title feature is on, the screen name is appended to the current title
            // after " :: ".
            setTitle(getTitle() + " :: " + (getString(R.string.vsm_str_alert_details)));
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The reputation is fetched again here, so every creation path (not only
                // showThreat) gets fresh data before the view is filled.
                final TrustReputation rep = getThreatReputation(AlertDetails.this, mAlertedThreat);
                UiThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mRep = rep;
                        updateView();
                    }
                });
            }
        }).start();

        if (mContext != null) {
            reportScreenThreatDetails(mContext);
        }
    }

    /**
     * Builds dialog id 0, which asks whether to trust the object. "Yes" runs the Trust action: on
     * success the activity sets result 0 and finishes, and on failure it shows a toast naming the
     * object. "No" only dismisses the dialog. Any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        if (id == 0) {
            com.zenrivio.app.AlertDialog.Builder builder = new com.zenrivio.app.AlertDialog.Builder(
                    this);

            builder.setTitle(R.string.app_name);
            builder.setMessage(getString(R.string.vsm_str_trust_application_warning,
                    mAlertedThreat.getInfectedObjName()));
            builder.setPositiveButton(R.string.vsm_str_yes, 0, new
                    DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ThreatMgr threatMgr = (ThreatMgr) VirusScanMgr.getInstance(
                                    getApplicationContext()).getVsmMgr("sdk:ThreatMgr");
                            if (mAlertedThreat != null) {
                                // The name is captured now for the failure toast, which runs after
                                // the async action.
                                final String base = mAlertedThreat.getInfectedObjName();
                                threatMgr.processThreat(ActionType.Trust.getTypeString(),
                                        mAlertedThreat, AlertDetails.this,
                                        new InfectedObjActionListener(getApplicationContext(),
                                                mAlertedThreat) {
                                            @Override
                                            public void onActionFinished(String actionType,
                                                    final boolean isSuccess) {
                                                super.onActionFinished(actionType, isSuccess);
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (isSuccess) {
                                                            setResult(0);
                                                            finish();
                                                        } else {
                                                            String toastText = getResources()
                                                                    .getString(
                                                                            R.string.vsm_str_keep_infected_fail,
                                                                            base);
                                                            ToastUtils.makeText(AlertDetails.this,
                                                                    toastText, Toast.LENGTH_SHORT)
                                                                    .show();
                                                        }
                                                    }
                                                });
                                            }
                                        });
                            }
                        }
                    });

            builder.setNegativeButton(R.string.vsm_str_no, 1, new
                    DialogInterface
                            .OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            });

            dialog = builder.create();
            dialog.setCancelable(true);
        }

        return dialog;
    }

    /**
     * The threat is set to null before the base teardown, so late callbacks see no threat.
     */
    @Override
    protected void onDestroy() {
        if (Logger.isLoggable("AlertDetails", Log.DEBUG)) {
            Logger.debug("AlertDetails", "DESTROY: " + this);
        }
        mAlertedThreat = null;
        super.onDestroy();
    }

    /**
     * Pairs with the registration in onResume, so removed() is delivered only while the screen is
     * in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        VirusScanMgr vsmMgr = VirusScanMgr.getInstance(mContext);
        ThreatMgr tm = (ThreatMgr) vsmMgr.getVsmMgr("sdk:ThreatMgr");
        tm.unregisterThreatChangeObserver(this);
    }

    /**
     * Registers as an observer and refreshes the view only while the threat is still infected and
     * not vanished; otherwise it finishes, for example when the threat was removed elsewhere while
     * the screen was paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ThreatMgr threatMgr = (ThreatMgr) VirusScanMgr.getInstance(mContext).getVsmMgr(
                "sdk:ThreatMgr");
        threatMgr.registerThreatChangeObserver(this);
        if (mAlertedThreat != null
                && (threatMgr.isInfected(mAlertedThreat.getInfectedObjUri()) && !threatMgr
                        .checkVanished(mAlertedThreat))) {
            updateView();
        } else {
            finish();
        }
    }

    /**
     * Finishes when the removed threat equals the one on screen, with finish run through
     * runOnUiThread. When mAlertedThreat is null, equals gets a null argument and nothing happens.
     */
    @Override
    public void removed(Threat removedThreat) {
        if (removedThreat.equals(mAlertedThreat)) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    finish();
                }

            });
        }
    }

    /**
     * Carries the current threat through the base activity's saved-instance mechanism;
     * createSavedInstance fills it and loadConfigurationChangegState reads it back.
     */
    private class Holder extends SavedInstance {
        public Threat m_objInfo;

        public Holder() {
        }
    }

}
