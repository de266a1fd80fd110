/*
 * Runs a one-tap check-up. When the VSM feature is enabled, it starts a manual update if none is
 * running and then a device scan; otherwise, if the aa feature is enabled, it starts an
 * app-privacy scan. Progress is published as a CheckUpState to registered listeners, driven by the
 * update observer, the scan observer and the APScanListener callbacks. A finished or failed state
 * is held for five seconds and then reset to Idle by a delayed runnable, which a new check-up
 * cancels. After a scan, a share task may record last_safe_uri when there are no threats and no
 * risky apps and a counter-based trigger passes.
 */
package com.zenrivio.assistant.monitor;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.ap.managers.AppPrivacyManager;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.assistant.storage.AssistantSettings;
import com.zenrivio.assistant.utils.ShareSessionUtils;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.engine.UpdateProfile;
import com.zenrivio.floatingwindow.StatusManager;
import com.zenrivio.license.FeaturesUri;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.share.manager.ShareUtils;
import com.zenrivio.utils.ScanUtils;
import com.zenrivio.utils.UpdateUtils;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.core.scan.VsmScanRequest;
import com.zenrivio.vsm.sdk.DeviceScanMgr;
import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;

import java.util.ArrayList;
import java.util.List;

public final class CheckUpManager implements AppPrivacyManager.APScanListener {
    private final static String TAG = "CheckUpManager";
    private Context mContext = null;
    /**
     * volatile is required for the double-checked locking in getInstance, so other threads never
     * see a partly constructed instance.
     */
    private static volatile CheckUpManager sInstance = null;
    public static CheckUpManager getInstance(Context context){
        if(null == sInstance){
            synchronized (CheckUpManager.class) {
                if(null == sInstance)
                    sInstance = new CheckUpManager(context);
            }
        }
        return sInstance;
    }
    
    /**
     * Unregisters the privacy-scan listener and drops all state listeners; a later getInstance
     * call builds a new instance.
     */
    public static void free() {
        if (sInstance != null) {
            synchronized (CheckUpManager.class) {
                if (sInstance != null) {
                    AppPrivacyManager.getInstance(sInstance.mContext).unregAPScanListener(sInstance);
                    sInstance.clear();
                    sInstance = null;
                }
            }
        }
    }
    
    private CheckUpManager(Context context){
        mContext = context.getApplicationContext();
    }
    
    /**
     * Returns false when the VSM feature is on but the update manager is unavailable, or when
     * neither feature is enabled; otherwise returns true once a check-up path starts.
     */
    public boolean checkUp(){
        boolean bOK = false;
        FeaturesUri fUri = new FeaturesUri(mContext, mContext.getString(R.string.feature_vsm));
        if (fUri.isEnable()) {
            McsUpdateMgr updMgr  = (McsUpdateMgr) VirusScanMgr.getInstance(mContext).getVsmMgr("sdk:McsUpdateMgr");
            if (null == updMgr)
                return false;
            
            // Cancels the pending reset to Idle so a previous result's timer cannot knock the new
            // run back to Idle.
            if(CheckUpState.ScanFinished == getState() || CheckUpState.ScanFail == getState())
                AsyncExecutor.getHandler().removeCallbacks(mFinishStateHoldRunnable);
            // With no update running, a new one starts and the scan follows in the observer's
            // onFinish. If an update is already running, the scan starts immediately without
            // waiting for it.
            if(null == updMgr.getRunningMcsUpdate()){
                VsmConfig config = VsmConfig.getInstance(mContext);
                updMgr.startMcsUpdate(new UpdateUtils.UpdateRequest("UpdateManual", 2, config.getSDBUpdateURL(), config.getMCSUpdateURL(), null), mUpdateObserver);
                setState(CheckUpState.Updating);
            }
            else{
                scanDevice();
            }
            bOK = true;
        } else {
            fUri = new FeaturesUri(mContext, mContext.getString(R.string.feature_aa));
            if (fUri.isEnable()) {
                // The listener is added after the scan is started, and onScanFinish removes it so
                // the next check-up adds it again.
                AppPrivacyManager.getInstance(mContext).startManualScan();
                AppPrivacyManager.getInstance(mContext).regAPScanListener(this);
                bOK = true;
            }
        }
        return bOK;
    }

    /**
     * The VSM path moves Idle → Updating → UpdateFinished → Scannning → ScanFinished or ScanFail →
     * Idle after five seconds; the privacy path skips the update states.
     */
    public enum CheckUpState{
        Idle,
        Updating,
        UpdateFinished,
        Scannning,
        ScanFail,
        ScanFinished
    }
    
    public interface CheckUpStateListener{
        void onStateChange(CheckUpState state);
    }
    
    /**
     * Read and written under OBJ_STATE_SYN, while the listener list has its own lock on
     * mListeners.
     */
    private CheckUpState mState = CheckUpState.Idle;
    public CheckUpState getState() {
        synchronized (OBJ_STATE_SYN) {
            return mState;
        }
    }
    public void regStateListener(CheckUpStateListener listener){
        // Null listeners are ignored, and a listener already in the list is not added twice.
        if(null == listener)
            return;
        
        synchronized (mListeners) {
            if(!mListeners.contains(listener))
                mListeners.add(listener);
        }
        if(Logger.isLoggable(TAG, Log.DEBUG)){
            Logger.debug(TAG, "regStateListener size:"+mListeners.size());
        }
    }
    
    public void unregStateListener(CheckUpStateListener listener){
        if(null == listener)
            return;
        
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
        if(Logger.isLoggable(TAG, Log.DEBUG)){
            Logger.debug(TAG, "unregStateListener size:"+mListeners.size());
        }
    }
    
    public void clear(){
        synchronized (mListeners) {
            mListeners.clear();
        }
    }
    // private member begin ============================================================================
    private final int CHECKUP_FINISH_HOLD_DURATION = 5*1000;
    private ArrayList<CheckUpStateListener> mListeners = new ArrayList<CheckUpStateListener>();
    private Object OBJ_STATE_SYN = new Object();
    private void setState(CheckUpState state){
        synchronized (OBJ_STATE_SYN) {
            // notifyStateChange runs even when the state is unchanged, so every progress callback
            // re-notifies listeners with Updating or Scannning.
            if(state != mState)
                mState = state;    
        }
        // Listeners are called outside both locks, on whichever thread called setState.
        notifyStateChange();
    }
    
    private McsUpdateMgr.McsUpdateObserver mUpdateObserver = new McsUpdateMgr.McsUpdateObserver() {
        @Override
        public void onStart(McsUpdateMgr.McsUpdateTask task) {
            Logger.debug(TAG, "update start");
            setState(CheckUpState.Updating);
        }
        
        @Override
        public void onProgress(McsUpdateMgr.McsUpdateTask task) {
            setState(CheckUpState.Updating);
        }
        
        @Override
        public void onFinish(McsUpdateMgr.McsUpdateTask task) {
            Logger.debug(TAG, "update finish");
            setState(CheckUpState.UpdateFinished);
            // UpdateFinished is published only briefly, because scanDevice immediately moves the
            // state to Scannning.
            scanDevice();
        }

        @Override
        public void reportUpdateProfile(UpdateProfile profile) {
            
        }
    };        
    private DeviceScanMgr.DeviceScanMgrObserver mScanObserver = new DeviceScanMgr.DeviceScanMgrObserver() {
        @Override
        public void onThreatDetected(DeviceScanMgr.DeviceScanTask task, InfectedObj infectedObj) {
        }        
        
        @Override
        public void onStart(DeviceScanMgr.DeviceScanTask task) {
            Logger.debug(TAG, "scan start");
            setState(CheckUpState.Scannning);
        }
        
        @Override
        public void onFail(DeviceScanMgr.DeviceScanTask task) {
            Logger.debug(TAG, "scan fail");
            // A failed scan still goes through the share check, here posted to the UI thread.
            UiThreadUtils.post(mShareEventTask);
            setState(CheckUpState.ScanFail);
            AsyncExecutor.getHandler().postDelayed(mFinishStateHoldRunnable, 5000L);
        }
        
        @Override
        public void onFinish(DeviceScanMgr.DeviceScanTask task, int doneState, List<InfectedObj> threats) {
            
            Logger.debug(TAG, "scan finish");
            // Only a doneState of 6 shows the finished toast; other finish codes still run the
            // share check and move to ScanFinished.
            if(doneState == 6){
                UiThreadUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.makeText(mContext, R.string.assistant_checkup_finished, Toast.LENGTH_LONG).show();
                    }
                    
                });
            }
            // Unlike the failure and privacy paths, the share check here runs on AsyncExecutor
            // rather than the UI thread.
            AsyncExecutor.execute(mShareEventTask);
            setState(CheckUpState.ScanFinished);
            AsyncExecutor.getHandler().postDelayed(mFinishStateHoldRunnable, 5000L);
        }
        
        @Override
        public void onClean(DeviceScanMgr.DeviceScanTask task, ScanObj scanObj, int doneState) {
            
        }
        
        @Override
        public void onReport(DeviceScanMgr.DeviceScanTask task, ScanObj scanObj) {
            
        }
    };
    private Runnable mFinishStateHoldRunnable = new Runnable() {
        @Override
        public void run() {
            // Resets only if the state is still finished or failed, so a check-up started in the
            // meantime keeps its state.
            if(CheckUpState.ScanFinished == getState()||CheckUpState.ScanFail == getState()){
                setState(CheckUpState.Idle);
            }
        }
    };
    
    private Runnable mShareEventTask = new Runnable() {
        // if there are threats, don't execute the next task.
        // if there are risky apps, don't execute
        // if randomly get value is good, execute the show widget share event
        
        @Override
        public void run() {
            handleShareEvent();
        }
    };
    
    private void notifyStateChange() {
        ArrayList<CheckUpStateListener> listeners;
        synchronized (mListeners) {
            // Copies the list under the lock, so listeners can register or unregister during a
            // callback without disturbing the iteration.
            listeners = new ArrayList<CheckUpStateListener>(mListeners);
        }
        for (CheckUpStateListener listener : listeners) {
            listener.onStateChange(mState);
        }
    }
    
    private boolean scanDevice(){
        boolean bScan = false;
        DeviceScanMgr scanMgr = (DeviceScanMgr) VirusScanMgr.getInstance(mContext).getVsmMgr("sdk:DeviceScanMgr");
        if(null == scanMgr)
            return bScan;

        // Cancels any manual device scan matched by its DeviceScanManual type before queuing this
        // one, which is tagged DeviceScanWidget; tasks without a VsmScanRequest never match.
        scanMgr.cancelDeviceScan(new DeviceScanMgr.DeviceScanTaskFilter() {
            @Override
            public boolean matches(DeviceScanMgr.DeviceScanTask task, boolean running) {
                if(null != task && task.getRequest() instanceof VsmScanRequest){
                    if ("DeviceScanManual".equals(((VsmScanRequest) task.getRequest()).scanType))
                        return true;
                }
                return false;
            }
        }, true);
        VsmConfig config = VsmConfig.getInstance(mContext);
        // Starts from the manual scan config and forces apps, messages and cloud scanning on, the
        // summary off, file index 0 and no directory path.
        VsmConfig.ScanConfig scanConfig = config.getManualScanConfig();
        scanConfig.mScanApp         = true;
        scanConfig.mScanMsg         = true;
        scanConfig.mScanFileIndex   = 0;
        scanConfig.mScanDirPath     = null;
        scanConfig.mCloudScan = true;
        scanConfig.mShowSummary = false;
        scanMgr.queueDeviceScan(ScanUtils.genScanRequest(mContext, "DeviceScanWidget", scanConfig), mScanObserver);
        // Scannning is published as soon as the scan is queued, before the observer's onStart
        // fires.
        setState(CheckUpState.Scannning);
        bScan = true;
        // report the event here
        reportEventScan();
        return bScan;
    }
    
    private void handleShareEvent(){
        /// if there are threats, don't execute the next task.
        ThreatMgr vsmMgr = (ThreatMgr) VirusScanMgr.getInstance(mContext).getVsmMgr("sdk:ThreatMgr");
        boolean canTriggerShare = false;
        // A share is allowed only when the threat manager is missing or reports no infected
        // objects, and the privacy manager is missing or reports no risky apps.
        if(null == vsmMgr || vsmMgr.getInfectedObjCount() <= 0){
            
            // if there are risky apps, don't execute
            AppPrivacyManager appPrivacyMgr = AppPrivacyManager.getInstance(mContext);
            if(null == appPrivacyMgr || appPrivacyMgr.getRiskyAppCount() <= 0)
                canTriggerShare = true;
        }
        
        if(canTriggerShare){
             // Increments the counter for index 4 of the widget share keys by one, and
             // shouldTriggerShare decides from the returned value.
             long randomValue = ShareUtils.increaseTriggerCount(mContext, ShareSessionUtils.SHARE_KEYS_SHOW_IN_WIDGET[4], 1L);
             if(ShareUtils.shouldTriggerShare(randomValue)){
                 StatusManager.Status safeStatus = StatusManager.getInstance(mContext).getStatus();
                 // Even when triggered, the share URI is recorded only while the overall device
                 // status is Safe.
                 if(StatusManager.Status.Safe == safeStatus){
                     AssistantSettings.setString(mContext, "last_safe_uri", ShareSessionUtils.SHARE_URI_SHOW_IN_WIDGET[4]);
                 }
             }
        }
    }
    
    private void reportEventScan() {
        
        ReportManager report = new ReportManagerDelegate(mContext);
        if (report.isAvailable()) {
            Report report_event;
            report_event = ReportBuilder.build("event");
            report_event.putField("event", "widget_acted_upon");
            report_event.putField("category", "Widget");
            report_event.putField("action", "Widget Action");
            report_event.putField("feature", "Convenience");
            report_event.putField("label", "Scan");
            report_event.putField("interactive", "true");
            report_event.putField("userInitiated", "true");
            report_event.putField("desired", "true");

            StatusManager.Status deviceStatus = StatusManager.getInstance(mContext).getStatus();
            // Maps Safe to Green, Risk to Red and Reminding to Orange; any other status leaves
            // &cd11 unset.
            if (deviceStatus == StatusManager.Status.Safe) {
                report_event.putField("&cd11", "Green");
            } else if (deviceStatus == StatusManager.Status.Risk) {
                report_event.putField("&cd11", "Red");
            } else if (deviceStatus == StatusManager.Status.Reminding) {
                report_event.putField("&cd11", "Orange");
            }
            
            report.report(report_event);
        }
    }
    
    @Override
    public void onScanStart() {
        Logger.debug(TAG, "AP scanning");
        setState(CheckUpState.Scannning);
    }

    @Override
    public void onScanProgress(int arg0, int arg1, String arg2) {
        Logger.debug(TAG, "AP scanning");
        // The progress arguments are ignored; each tick just re-publishes Scannning.
        setState(CheckUpState.Scannning);
    }

    @Override
    public void onScanFinish() {
        Logger.debug(TAG, "AP scan finish");
        // Removes itself so repeated check-ups do not stack listener registrations.
        AppPrivacyManager.getInstance(mContext).unregAPScanListener(this);
        UiThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                ToastUtils.makeText(mContext, R.string.assistant_checkup_finished, Toast.LENGTH_LONG).show();
            } });
        
        UiThreadUtils.post(mShareEventTask);
        setState(CheckUpState.ScanFinished);
        // Holds ScanFinished for five seconds before mFinishStateHoldRunnable returns the state to
        // Idle.
        AsyncExecutor.getHandler().postDelayed(mFinishStateHoldRunnable, 5000L);
    }
}
