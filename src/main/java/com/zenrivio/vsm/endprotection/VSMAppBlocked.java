/*
 * Shows the alert screen for an app blocked because the threat store lists it as a threat. startMe
 * records the package and launches the screen in a new task. onCreate registers the screen with
 * the end-protection manager and as a threat observer, and onDestroy undoes both. The screen
 * closes itself when the threat for the blocked package is removed or, on resume, when no threat
 * record exists for it. Removal first sends a usage report, then asks the threat manager to delete
 * the object, and finishes or shows a toast on the UI thread depending on the outcome.
 */
package com.zenrivio.vsm.endprotection;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.intel.android.log.Logger;
import com.zenrivio.actionbar.ActionBarPluginExclusion;
import com.zenrivio.activityplugins.NotificationsMenuPluginExclusion;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.ActivityResultBroker;
import com.zenrivio.endprotection.AbsAppBlocked;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.vsm.core.util.PackageUtils;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.zenrivio.vsmandroid.AlertDetails;

import java.util.List;

public class VSMAppBlocked extends AbsAppBlocked implements 
        View.OnClickListener, ActionBarPluginExclusion, NotificationsMenuPluginExclusion, ThreatMgr.ThreatObserver{
    private static final String TAG = "VSMAppBlocked";
    private static final String START_ACTION = "mcafee.intent.action.vsm.VSMAppBlocked";
    
    /**
     * Static, so it is shared by every instance and holds whichever package the latest startMe
     * call passed; removed() compares against it.
     */
    private static String sBlockingPkg;
    private ThreatMgr mThreatMgr;

    /**
     * Sends nothing unless reporting is available and a threat was found. Only app-type threats
     * add the app name, version, package and label fields; the threat name and type are added for
     * any threat.
     */
    private void reportEventRemoveOne(Context ctx, Threat threat) {
        ReportManager reportManager = new ReportManagerDelegate(ctx);
        if (reportManager.isAvailable() && null != threat) {
            Report performReport = ReportBuilder.build("event");
            performReport.putField("event", "security_scan_remove_one");
            performReport.putField("category", "Security Scan");
            performReport.putField("action", "Remove One");
            performReport.putField("feature", "Security");
            performReport.putField("interactive", "true");
            performReport.putField("userInitiated", "true");
            performReport.putField("desired", "true");
            String tag = null;
            // For a non-app threat the tag stays null, so the report goes out without a label
            // field.
            if(threat.getInfectedObjType().equals(
                    ContentType.APP.getTypeString())){
                tag = "Application";
                final String packageName = threat.getInfectedObjID();
                String name = PackageUtils.getAppName(ctx, packageName);
                String ver = PackageUtils.getAppVerName(ctx, packageName);

                performReport.putField("&cd13", name);
                performReport.putField("&cd14", ver);
                performReport.putField("&cd15", packageName);
            }
            if (tag != null) {
                performReport.putField("label", tag);
            }
            performReport.putField("&cd26", threat.getName());
            performReport.putField("&cd27", threat.getType().toString());
            
            reportManager.report(performReport);
            Logger.debug("REPORT", "VSMAppBlocked reportEventRemoveOne");
        }
    }

    private void reportScreenWhoa(Context ctx) {
        ReportBuilder.reportScreen(ctx, "Security Scan - Whoa", "Security", null, null, null);
        Logger.debug("REPORT", "reportScreenWhoa");
    }
    
    /**
     * The static package is set before the activity starts so removed() can match it as soon as
     * the observer is registered. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as the
     * manager's, start this screen.
     */
    public static void startMe(Context context, String pkg) {
        sBlockingPkg = pkg;
        Intent intent = InternalIntent.get(context, START_ACTION);
        intent.putExtra("com.zenrivio.endprotection.AbsAppBlocked.pkg", pkg);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    
    @Override
    public List<String> getCaredContentTypes() {
        return null;
    }
    
    @Override
    public void added(Threat threat) {
    }
    
    @Override
    public void removed(Threat threat) {
        // Only a removal for the same package closes the screen; removals of other threats are
        // ignored.
        if (threat != null && null != sBlockingPkg 
                && sBlockingPkg.equals(threat.getInfectedObjID())) {
            finish();
        }
    }
    
    @Override
    public void changed(Threat oldThreat, Threat newThreat) {
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the manager finish this screen when the threat is removed; onDestroy clears the
        // reference again.
        VSMEndProtectionMgr.getInstance(VSMAppBlocked.this).saveReference(this);
        
        // If no threat manager is available, no observer is registered and this screen never
        // receives removal callbacks.
        mThreatMgr = (ThreatMgr) VirusScanMgr.getInstance(VSMAppBlocked.this)
                .getVsmMgr("sdk:ThreatMgr");
        if (mThreatMgr != null) {
            mThreatMgr.registerThreatChangeObserver(this);
        }
        
        reportScreenWhoa(getApplicationContext());
    }

    @Override
    protected void onCustomActivityResult(int requestCode, int resultCode, Intent data) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, ".onCustomActivityResult " + requestCode + " " + resultCode);
        }
        
        // Every result is passed to the shared broker without checking the request code.
        ActivityResultBroker.getInstance().onActivityResult(
                requestCode, resultCode, data);
    }
    
    @Override
    public void onDestroy() {
        // The manager's reference is cleared before unregistering, so the manager does not keep a
        // reference to a destroyed activity.
        VSMEndProtectionMgr.getInstance(VSMAppBlocked.this).saveReference(null);
        if (mThreatMgr != null) {
            mThreatMgr.unregisterThreatChangeObserver(this);
        }
        
        super.onDestroy();
    }

    @Override
    protected void onRemoveApp() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers threats removed while the screen was not in the foreground. For example, if the
        // app was deleted elsewhere, getThreat returns null and the screen closes. If the manager
        // is null, the screen stays open.
        ThreatMgr mgr = (ThreatMgr) VirusScanMgr.getInstance(this).getVsmMgr("sdk:ThreatMgr");
        if (mgr != null) {
            final String objUri = 
                Threat.buildObjUri(ContentType.APP.getTypeString(), mBlockedApp);
            Threat th = mgr.getThreat(objUri);
            if (th == null) {
                finish();
            }
        }
    }
    
    @Override
    protected void onShowDetails() {
        // Looks up the threat record for the blocked package from the base class and passes it to
        // the details view.
        ThreatMgr mgr = (ThreatMgr) VirusScanMgr.getInstance(this).getVsmMgr("sdk:ThreatMgr");
        if (mgr != null) {
            final String objUri = 
                Threat.buildObjUri(ContentType.APP.getTypeString(), mBlockedApp);
            Threat th = mgr.getThreat(objUri);
            AlertDetails.show(this, th);
        }
    }

    @Override
    protected void onShowSettings() {
        startActivity(InternalIntent.get(this, "mcafee.intent.action.settings.vsm"));
    }

    @Override
    protected void onSkip() {
        // Tells the manager to exclude this package from blocking.
        VSMEndProtectionMgr.getInstance(VSMAppBlocked.this).skipApp(mBlockedApp);
    }

    @Override
    protected void recheck() {
        // Asks the manager to schedule a new block check.
        VSMEndProtectionMgr.getInstance(VSMAppBlocked.this).scheduleBlockCheck();
    }

    @Override
    protected void removeApp(String pkg) {
        // The URI is built the same way as in onResume, so it finds the record the screen was
        // opened for.
        final String objUri = 
            Threat.buildObjUri(ContentType.APP.getTypeString(), pkg);
        final ThreatMgr mgr = 
            (ThreatMgr) VirusScanMgr.getInstance(this).getVsmMgr("sdk:ThreatMgr");
        if (mgr != null) {
            // The report is sent before the delete is requested, so it is recorded even if removal
            // fails.
            reportEventRemoveOne(getApplicationContext(), mgr.getThreat(objUri));
            mgr.processInfectedObj("delete", objUri, this, 
                    new ThreatMgr.ActionResultListener() {
                        @Override
                        public void onActionFinished(String uri, boolean succeeded) {
                            // runOnUiThread runs the block at once when already on the UI thread
                            // and otherwise posts it, so finish and the toast always run there.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (succeeded) {
                                        finish();
                                    } else {
                                        // The message names the object by looking up its threat
                                        // record again by URI after the failed delete.
                                        ToastUtils.makeText(
                                                VSMAppBlocked.this,
                                                getResources()
                                                        .getString(
                                                                R.string.vsm_str_fail_to_remove_threat,
                                                                mgr.getThreat(objUri)
                                                                        .getInfectedObjName()),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    });
        }
    }
}
