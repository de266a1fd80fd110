/*
 * Decides, when the fragment is created and again on each licence change, whether to start the
 * first app privacy scan and the first virus scan. checkInitialScanState is the entry point: when
 * the "vsm" feature is licensed, it either shows the scan-type choice dialog (id 0) or goes
 * straight to launchVsmScan. Paths that skip the scan post notifyInitScanCheckDoneDelayed so
 * VsmInitScan learns the check has finished. launchVsmScan lets one worker at a time run across
 * all instances; that worker either opens the permission guide, whose result comes back in
 * onActivityResult, or calls runInitialVsmScan, which can wait for the first update and then
 * queues the device scan in startVsmScanService. appContext is set in onAttach and
 * checkInitialScanState, and every helper reads it.
 */
package com.quavevex.suite.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.provider.Product;
import com.zenrivio.resources.R;
import com.zenrivio.utils.PermissionUtil;
import com.zenrivio.utils.ScanUtils;
import com.zenrivio.utils.VsmInitScan;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.config.VsmProfileMgr;
import com.zenrivio.vsm.core.scan.VsmScanRequest;
import com.zenrivio.vsm.sdk.DeviceScanMgr;
import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.zenrivio.vsm.storage.VSMConfigSettings;
import com.zenrivio.widget.RadioButton;

import java.util.LinkedList;
import java.util.List;

/**
 * Registered as a licence observer in onAttach and removed in onDetach, so onLicenseChanged can
 * rerun the whole check while the fragment is attached.
 */
public class InitialScanMgrFragment extends BaseFragment implements LicenseObserver{

    private static final String TAG = "InitialScanMgrFragment";
 
    /**
     * Scan type in use: 0 is the quick/performance choice and 1 is the full/security choice. It is
     * set by dialog clicks and read back from VsmProfileMgr, and startVsmScanService maps any
     * other value to manual scan type 2.
     */
    private int initialScanType;

    private Context appContext = null;
    
    /**
     * Static, so it is shared by every instance. launchVsmScan sets it under the class lock and
     * its worker clears it when done; the static synchronized accessors lock the same class
     * monitor.
     */
    private static boolean vsmScanThreadLaunched = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach has already run, so getActivity() is normally non-null here and the check can
        // start at once.
        checkInitialScanState();
    }

    /**
     * Run on a plain thread started by the dialog's submit button. It saves the chosen type off
     * the main thread, then closes progress dialog 1 on the UI thread. It does nothing when the
     * fragment has lost its activity.
     */
    private Runnable scanRunnable = new Runnable() {
        @Override
        public void run() {
            final Activity activity = getActivity();
            if(activity != null){
                saveInitialScanType(initialScanType);
                activity.runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        dismissDialog(1);
                      }
                });
            }
        }
    };
    
    private Dialog createProgressDialog() {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getActivity().getString(R.string.vsm_scan_profile_applying));
        return progressDialog;
    }
    
    private void saveInitialScanType(int initialScanType) {
        VsmConfig vsmConfig = VsmConfig.getInstance(appContext);
        // Stored as a decimal string, e.g. type 1 is written as "1" under SETTINGS/OdsType.
        vsmConfig.setValue("SETTINGS", "OdsType",
                Integer.toString(initialScanType));
    }

    /**
     * Must run off the main thread, because it can sleep in 3-second steps. Callers are the
     * launchVsmScan worker and the AsyncExecutor.run blocks in onActivityResult. It first resets
     * the init scan status to 0, which shouldLaunchVsmInitialScan later treats as launchable.
     */
    private void runInitialVsmScan(Context context) {
        Logger.debug(TAG, "doVSMInitialScan.");
        VsmInitScan.getInstance(appContext).setVsmInitScanStatus(0);
        VirusScanMgr vsm = VirusScanMgr.getInstance(appContext);
        McsUpdateMgr updateMgr = (McsUpdateMgr) vsm
                .getVsmMgr("sdk:McsUpdateMgr");
        // When the config flag is on, the loop polls until the first update is recorded as
        // complete or no MCS update is running. Even with no update running it sleeps one full
        // 3-second step before the running check breaks out.
        if (VSMConfigSettings.getBoolean(context, "enable_mcs_for_initial_scan", false)) {
            while (!isFirstUpdateComplete()) {
                    Logger.debug(TAG, "Initial update is ongoing...");
                    try {
                        Thread.sleep(3 * 1000);
                    } catch (Exception e) {
                        Logger.warn(TAG, "sleep exception", e);
                    }

                    if (null == updateMgr.getRunningMcsUpdate()) {
                        break;
                    }
            }
            Logger.debug(TAG, "doVSMInitialScan initial update completed.");
        }
        startVsmScanService(appContext);
    }
    
    private static synchronized void setVsmScanThreadLaunched(boolean launched){
        vsmScanThreadLaunched = launched;
    }
    
    /**
     * Returns without opening anything when every permission is already granted. The texts differ
     * for more than one missing permission versus exactly one; with getRequiredPermissions, which
     * holds at most one entry, the single-permission texts are used.
     */
    private void requestUngrantedPermissions(String[] permissions) {
        String[] permissionsNotGranted = PermissionUtil.getUngrantedPermissions(appContext,
                permissions);
        if (permissionsNotGranted == null || permissionsNotGranted.length == 0)
            return;
        Bundle bundle = new Bundle();
        if (permissionsNotGranted.length > 1) {
            bundle.putString("title",
                    getString(R.string.permission_tutorial_title_initial_scan_sms_file));
            bundle.putString("description",
                    getString(R.string.permission_tutorial_description_initial_scan_sms_file));
        } else {
            bundle.putString("title",
                    getString(R.string.permission_tutorial_title_initial_scan_sms));
            bundle.putString("description",
                    getString(R.string.permission_tutorial_description_initial_scan_sms));
        }
        bundle.putStringArray("permissions",
                permissionsNotGranted);
        bundle.putString(
                "Trigger",
                "Security Scan");
        // Request code 10001 is the only one onActivityResult acts on. startActivityForResult
        // throws IllegalStateException when the fragment is detached, and launchVsmScan catches
        // that.
        Intent permIntent = new Intent("mcafee.intent.action.permission_guide");
        permIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        permIntent.putExtras(bundle);
        startActivityForResult(permIntent, 10001);
    }
    
    /**
     * Dialog id 0 is the scan-type choice and id 1 is the progress dialog shown while the choice
     * is saved. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int which) {
        Dialog dialog = null;
        switch (which) {
            case 0: {
                dialog = createInitialScanDialog();
                break;
            }
            case 1: {
                dialog = createProgressDialog();
                break;
            }
            default: {
                dialog = super.onCreateDialog(which);
                break;
            }
        }
        return dialog;
    }
    
    /**
     * Set once the user submits the choice, so later runs of checkInitialScanState in this
     * instance (e.g. after a licence change) skip dialog 0.
     */
    private boolean dialogSubmitted = false;
    /**
     * Both rows reuse the same child ids (radioBtn, title, summary), so each row's views are
     * looked up inside its own RelativeLayout. The dialog cannot be cancelled, so submit is the
     * only way to close it.
     */
    private Dialog createInitialScanDialog() {
        final Dialog dialog = null;
        final Activity activity = getActivity();
        if(activity != null){
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            View view = LayoutInflater.from(activity).inflate( R.layout.vsm_initialscan_setting,
                            null);
            TextView text = (TextView) view.findViewById(R.id.title);
            if (text != null) {
                text.setText(getResources().getString(R.string.vsm_initialscan_type_selection_content,
                        Product.getString(activity, "product_name")));
            }
            builder.setView(view);
            builder.setBtnPaneOrientation(LinearLayout.HORIZONTAL);
            builder.setCancelable(false);
            final RelativeLayout quickLayout = (RelativeLayout) view.findViewById(R.id.vsm_initialscan_quick);
            final RadioButton quickRadio = (RadioButton) quickLayout.findViewById(R.id.radioBtn);
            TextView quickText = (TextView) quickLayout.findViewById(R.id.title);
            quickText.setText(R.string.vsm_initialscan_type_performance);
            TextView quickSummary = (TextView) quickLayout.findViewById(R.id.summary);
            quickSummary.setText(R.string.vsm_initialscan_type_performance_tip);
            
            final RelativeLayout fullLayout = (RelativeLayout) view.findViewById(R.id.vsm_initialscan_full);
            final RadioButton fullRadio = (RadioButton) fullLayout.findViewById(R.id.radioBtn);
            TextView fullText = (TextView) fullLayout.findViewById(R.id.title);
            fullText.setText(R.string.vsm_initialscan_type_security);
            TextView fullSummary = (TextView) fullLayout.findViewById(R.id.summary);
            fullSummary.setText(R.string.vsm_initialscan_type_security_tip);
            
            // One listener serves both rows: a click on the quick row selects type 0, and a click
            // on any other view selects type 1.
            View.OnClickListener onclickedListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v == quickLayout) {
                        quickRadio.setChecked(true);
                        fullRadio.setChecked(false);
                        initialScanType = 0;
                    } else {
                        quickRadio.setChecked(false);
                        fullRadio.setChecked(true);
                        initialScanType = 1;
                    }
                }
            };
            
            // The stored type picks the starting radio: 0 checks quick and any other value checks
            // full. initialScanType keeps the stored value until the user clicks a row.
            initialScanType = VsmProfileMgr.getVSMInitScanType(activity);
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "mVSMInitialScanType: " + initialScanType);
            }
            boolean quick = (initialScanType == 0) ? true : false;
            quickRadio.setChecked(quick);
            fullRadio.setChecked(!quick);
            quickLayout.setOnClickListener(onclickedListener);
            fullLayout.setOnClickListener(onclickedListener);
            builder.setTitle(getResources().getString(R.string.vsm_initialscan_type_selection_title,
                            Product.getString(activity, "product_name")));
            // The submit action uses the negative button slot. It records that the dialog was
            // shown, stores the profile, shows progress dialog 1, saves the type on a background
            // thread, then makes the same launch-or-notify choice as checkInitialScanState.
            builder.setNegativeButton(R.string.btn_submit, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialogSubmitted = true;
                    VsmProfileMgr.setInitDialogNeverShown(activity, false);
                    if (Logger.isLoggable(TAG, Log.VERBOSE)) {
                        Logger.verbose(TAG, "ShowDialog(), setVsmInitScanType = " + initialScanType);
                    }
                    VsmProfileMgr.setInitVsmProfile(activity, initialScanType);
                    showDialog(1);
                    new Thread(scanRunnable).start();
                    
                    // Skips the launch when no initial scan is due or a launch worker is already
                    // running; launchVsmScan also re-checks the flag under the lock.
                    if (!shouldLaunchVsmInitialScan() || isVsmScanThreadLaunched()) {
                        notifyInitScanCheckDoneDelayed();
                    } else {
                        launchVsmScan();
                    }
                    
                    dialog.dismiss();
                }
            });
            return builder.create();
        }
        return dialog;
    }
    
    /**
     * Re-reads the stored type and overwrites the field before use. Types 1 and 0 map to the same
     * manual scan type and anything else maps to 2. The request is named "DeviceScanInitial", the
     * name shouldLaunchVsmInitialScan looks for in a running scan.
     */
    private void startVsmScanService(Context context) {
        Logger.debug(TAG, "startVSMScanService.");
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "Get mVSMInitialScanType: " +initialScanType);
        }

        initialScanType = VsmProfileMgr.getVSMInitScanType(context);
        if (initialScanType == 1) {
            VsmConfig.getInstance(appContext).setManualScanType(1, null);
        } else if (initialScanType == 0) {
            VsmConfig.getInstance(appContext).setManualScanType(0, null);
        } else {
            VsmConfig.getInstance(appContext).setManualScanType(2, null);
        }

        Logger.debug(TAG, "Generate scan request.");
        DeviceScanMgr.DeviceScanRequest request = ScanUtils.genScanRequest(appContext,
                "DeviceScanInitial",
                VsmConfig.getInstance(appContext).getManualScanConfig());
        Logger.debug(TAG, "Get deviceScanMgr.");
        VirusScanMgr vsm = VirusScanMgr.getInstance(context);
        DeviceScanMgr deviceScanMgr = (DeviceScanMgr) vsm
                .getVsmMgr("sdk:DeviceScanMgr");
        if (null != deviceScanMgr) {
            // To ensure that only one device scan runs at any one time.
            Logger.debug(TAG, "Cancel all device scan first.");
            // Cancelling before queueing keeps this scan from running alongside an earlier device
            // scan.
            deviceScanMgr.cancelDeviceScan(null, true);

            deviceScanMgr.queueDeviceScan(request, null);
        } else {
            Logger.debug(TAG, "Get null deviceScanMgr.");
        }
    }
    
    /**
     * Returns when detached, before appContext is set. The app privacy scan is scheduled
     * independently of the VSM licence, so it can start even when the VSM branch below only
     * notifies.
     */
    private void checkInitialScanState() {
        Activity activity = getActivity();
        if (activity == null)
            return;
        appContext = activity.getApplicationContext();
        if (isAaFeatureEnabled()) {
            if (isAppPrivacyScanNeeded()) {
                Logger.verbose(TAG, "startInitialScan--AAInitialScan");
                startAaInitialScanDelayed();
            }
        }
        
        if (!isVsmLicensed()) {
            notifyInitScanCheckDoneDelayed();
            return;
        }
        
        if (VsmProfileMgr.isInitVsmProfileDialogEnabled(activity)) {
            // The dialog appears when it was never shown or the init scan status is still -1,
            // unless it was already submitted in this instance; otherwise the decision goes
            // straight to launching or notifying.
            if ((VsmProfileMgr.isInitDialogNeverShown(activity) || isInitScanStatusUnset()) && !dialogSubmitted){
                showDialog(0);
            }else {
                if (!shouldLaunchVsmInitialScan() || isVsmScanThreadLaunched()) {
                    notifyInitScanCheckDoneDelayed();
                } else {
                    launchVsmScan();
                }
            }
        } else {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "mVsmScanThreadLaunched: " + isVsmScanThreadLaunched());
            }
            if (!shouldLaunchVsmInitialScan() || isVsmScanThreadLaunched()) {
                notifyInitScanCheckDoneDelayed();
            } else {
                // The stored default type is used only when the choice dialog is disabled.
                initialScanType = VsmProfileMgr.getDefaultVsmScanType(activity);
                launchVsmScan();
            }
        }
    }
    
    private void startAppPrivacyInitialScan(Context context) {
        AppPrivacyManager manager = AppPrivacyManager.getInstance(appContext);
        manager.startInitialScan();
    }
    
    /**
     * Runs on AsyncExecutor and sleeps one more second inside the task before starting the app
     * privacy scan; an interrupted sleep is logged and the scan still starts.
     */
    private void startAaInitialScanDelayed() {
        AsyncExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    Logger.error(TAG, "delay to start exception!");
                }
                
                startAppPrivacyInitialScan(appContext);
            }
        }, 1);
    }
    
    /**
     * The check-and-set of vsmScanThreadLaunched happens under the class lock, so two instances
     * cannot both start a worker; a second caller only posts the check-done notice. The flag stays
     * true until the worker finishes, including the whole synchronous runInitialVsmScan wait.
     */
    private synchronized void launchVsmScan(){
        synchronized (InitialScanMgrFragment.class) {
            if (vsmScanThreadLaunched) {
                notifyInitScanCheckDoneDelayed();
                return;
            }
            vsmScanThreadLaunched = true;
        }
        AsyncExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    Logger.error(TAG, "delay to start exception!");
                }
                // When a required permission is missing, control passes to the permission guide
                // and the scan resumes in onActivityResult. Otherwise the check-done notice is
                // sent right away, not delayed, before the scan is run.
                if(!PermissionUtil.hasSelfPermission(appContext, getRequiredPermissions())){
                    try {
                        requestUngrantedPermissions(getRequiredPermissions());
                    } catch (IllegalStateException e) {
                        Logger.warn(TAG, "not attached", e);
                        notifyInitScanCheckDoneDelayed();
                    }
                }else{
                    VsmInitScan.getInstance(appContext).notifyInitScanCheckDone();
                    runInitialVsmScan(appContext);
                }
                // Cleared on both paths, so a later check can launch again; on the permission path
                // this happens before the guide returns its result.
                setVsmScanThreadLaunched(false);
            }
        } , 1);
    }
    
    /**
     * Initial scan states 2 and 3, or a running manual scan, mean no scan is needed. Otherwise the
     * scan is needed only if the manager's initial scan is enabled.
     */
    private boolean isAppPrivacyScanNeeded() {
        AppPrivacyManager manager = AppPrivacyManager.getInstance(appContext);
        int scanState = manager.getInitScanState();
        boolean manualScan = manager.isManualScanRunning();
        if (scanState == 2)
            return false;
        if (scanState == 3)
            return false;
        if (manualScan)
            return false;
        if (manager.isInitialScanEnable())
            return true;
        return false;
    }
    
    private boolean isVsmLicensed() {
        LicenseManagerDelegate licenseManager = new LicenseManagerDelegate(appContext);
        return licenseManager.isFeatureEnabled("vsm");
    }
    
    /**
     * Returns false when the initial scan is disabled, or when the running device scan is a
     * VsmScanRequest that is either the "DeviceScanInitial" type or a full scan. Otherwise status
     * 2 or 3 gives false and any other value gives true; e.g. status 0 set by runInitialVsmScan
     * with no scan running gives true.
     */
    private boolean shouldLaunchVsmInitialScan() {
        boolean shouldLaunch = false;
        if (!VsmInitScan.getInstance(appContext).isEnable()) {
            return shouldLaunch;
        }

        int status = VsmInitScan.getInstance(appContext).getVsmInitScanStatus();
        VirusScanMgr vsm = VirusScanMgr.getInstance(appContext);
        DeviceScanMgr deviceScanMgr = (DeviceScanMgr) vsm
                .getVsmMgr("sdk:DeviceScanMgr");
        if (null != deviceScanMgr) {
            DeviceScanMgr.DeviceScanTask scanTask = ScanUtils.genRunningScanTask(appContext);

            if (null != scanTask && scanTask.getRequest() instanceof VsmScanRequest) {
                if (((VsmScanRequest) scanTask.getRequest()).scanType
                        .equals("DeviceScanInitial")
                        || ((VsmScanRequest) scanTask.getRequest()).fullScan == true) {
                    shouldLaunch = false;
                    Logger.debug(TAG,
                            "It's running...shouldLaunchVSMInitialScan return: " + shouldLaunch);
                    return shouldLaunch;
                }
            }
            Logger.debug(TAG, "No running device scan.");
        }

        if (status == 3 || status == 2) {
            shouldLaunch = false;
        } else {
            shouldLaunch = true;
        }

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "Status: " + status + ". shouldLaunchVSMInitialScan return: "
                    + shouldLaunch);
        }
        return shouldLaunch;
    }

    private boolean isInitScanStatusUnset() {
        return VsmInitScan.getInstance(appContext).getVsmInitScanStatus() == -1;
    }
    
    /**
     * Returns false while the APP/FirstUpdateComplete value is absent, so a fresh install keeps
     * the polling loop in runInitialVsmScan going.
     */
    private boolean isFirstUpdateComplete() {
        VsmConfig vsmConfig = VsmConfig.getInstance(appContext);
        return vsmConfig
                .getBoolValue(
                        "APP",
                        "FirstUpdateComplete",
                        false);

    }
    
    private boolean isAaFeatureEnabled() {
        final String AA_FATURE = appContext.getResources().getString(R.string.feature_aa);
        LicenseManagerDelegate delegate = new LicenseManagerDelegate(appContext);
        return delegate.isFeatureEnabled(AA_FATURE);
    }
    
    private static synchronized boolean isVsmScanThreadLaunched(){
        return vsmScanThreadLaunched;
    }
    
    /**
     * External storage read permission is required only when the manual scan config's file index
     * is 1 or 3. Any other index, e.g. 2, yields an empty array.
     */
    private String[] getRequiredPermissions() {
        List<String> requiredPerms = new LinkedList<String>();
        VsmConfig.ScanConfig scanConfig = VsmConfig.getInstance(appContext).getManualScanConfig();
        if (scanConfig.mScanFileIndex == 1
                || scanConfig.mScanFileIndex == 3) {
            requiredPerms.add("android.permission.READ_EXTERNAL_STORAGE");
        }
       
        String[] perms = new String[] {};
        perms = requiredPerms.toArray(perms);
        return perms;
    }
    
    /**
     * Runs on the main thread, whichever thread calls it (a licence change arrives on a worker).
     * Errors from the notification are logged, not thrown.
     */
    private void notifyInitScanCheckDoneDelayed(){
        // The 500 ms delay is on the main looper.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){

            @Override
            public void run() {
                try{
                    VsmInitScan.getInstance(appContext).notifyInitScanCheckDone();
                }catch(Exception e){
                    Logger.warn(TAG, "error", e);
                }
            }}, 500);
    }

    /**
     * Sets appContext before onCreate runs checkInitialScanState and registers for licence
     * changes.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        appContext = context.getApplicationContext();
        LicenseManagerDelegate licenseMgr = new LicenseManagerDelegate(appContext);
        licenseMgr.registerLicenseObserver(this);
    }
    
    /**
     * Unregisters through a new delegate built on the same application context, ending
     * onLicenseChanged callbacks.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        LicenseManagerDelegate licenseMgr = new LicenseManagerDelegate(appContext);
        licenseMgr.unregisterLicenseObserver(this);
    }
    
    /**
     * Only the permission guide's request code 10001 is handled. On RESULT_OK it reports the
     * still-missing permissions and asks for them through the host BaseActivity, whose callback
     * reports excluded and rejected ones. With any other result the scan starts straight away.
     * Either way the scan runs on AsyncExecutor whatever was granted, and the check-done notice
     * follows.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
        if (requestCode != 10001)
            return;
        final Activity activity = getActivity();
        if (resultCode == Activity.RESULT_OK) {
            String[] permissionsNotGranted = PermissionUtil.getUngrantedPermissions(appContext,
                    getRequiredPermissions());
            PermissionUtil.sendEventReport(
                    appContext, "Security Scan",
                    permissionsNotGranted, null);

            ((BaseActivity) activity).requestPermissions(getRequiredPermissions(),
                    new BaseActivity.PermissionResult() {
                        @Override
                        public void onRequestPermissionsResult(String[] permissions,
                                boolean[] grantResults, String[] excludedPermissions,
                                boolean[] userRejected) {
                            PermissionUtil.sendEventReport(appContext,
                                    "Security Scan",
                                    excludedPermissions, userRejected);
                            AsyncExecutor.run(new Runnable(){
                                @Override
                                public void run() {
                                    runInitialVsmScan(activity.getApplicationContext());
                                    
                                }});
                            notifyInitScanCheckDoneDelayed();
                           
                        }
                    });
        } else {
            AsyncExecutor.run(new Runnable(){
                @Override
                public void run() {
                    runInitialVsmScan(activity.getApplicationContext());
                    
                }});
            notifyInitScanCheckDoneDelayed();
        }
    }

    /**
     * Reruns the whole check, so a newly licensed VSM feature can show the dialog or launch the
     * scan without restarting the fragment.
     */
    @Override
    public void onLicenseChanged() {
        checkInitialScanState();
    }
}
