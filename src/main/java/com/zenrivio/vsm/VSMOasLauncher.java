/*
 * Owns the on-access scanners and turns each on or off from settings, as a single instance per
 * process. start builds the scanner lists, applies the settings, reads the scan action, and
 * registers for config and permission notifications; stop reverses this. Later config changes to
 * the master switch or a per-type switch re-run enablement. Permission notifications restart the
 * message scanner. A scanner type is enabled only when the master OasSwitch (default on) and its
 * own setting both allow it.
 */
package com.zenrivio.vsm;

import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.dsf.scan.impl.CloudAppScanner;
import com.zenrivio.utils.PermissionUtil;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.core.scan.AssistOasPackageScan;
import com.zenrivio.vsm.core.scan.AssistOasScanBase;
import com.zenrivio.vsm.core.scan.McsScanOption;
import com.zenrivio.vsm.core.scan.OasAppPreInstallScan;
import com.zenrivio.vsm.core.scan.OasFileScan;
import com.zenrivio.vsm.core.scan.OasMessageScan;
import com.zenrivio.vsm.core.scan.OasOnBootScan;
import com.zenrivio.vsm.core.scan.OasOnInsertScan;
import com.zenrivio.vsm.core.scan.OasPackageScan;
import com.zenrivio.vsm.core.scan.OasScanBase;
import com.zenrivio.vsm.core.util.FileMonitorUtils;
import com.zenrivio.vsm.sdk.RealtimeScanMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.zenrivio.vsm.storage.VSMConfigSettings;
import com.zenrivio.vsmandroid.AppPreInstallAlert;

import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * On-Access scan launcher
 */
public class VSMOasLauncher implements VsmConfig.ConfigChangeObserver
{
    private static final String TAG = "VSMOasLauncher";
    /**
     * Guards only the creation of the single instance in getInstance.
     */
    private static Object SYNC_MGR = new Object();
    private static VSMOasLauncher mInstance = null;
    
    /**
     * Kept as the application context so the single instance does not hold an activity.
     */
    private Context mContext = null;
    //
    // On-access scanners managed by this launcher; each is enabled or
    // disabled according to the current settings.
    //
    private List<OasScanBase> mOasScans = new LinkedList<OasScanBase>();
    
    /**
     * Assist scanners follow the same per-type rules in checkAndEnable and disableAllOasScan, but
     * restart does not reach them.
     */
    private List<AssistOasScanBase> mAssistOasScans = new LinkedList<AssistOasScanBase>();
    
    /**
     * Fetched once in the constructor and passed to every scanner built in loadOasScan.
     */
    private RealtimeScanMgr mSdkOasMgr = null;
    private VsmConfig mConfig = null;
    /**
     * Makes repeated start or stop calls no-ops until the opposite call runs.
     */
    private boolean mStarted = false;
    private int mScanAction = 0;
    
    private PermissionOberver mPermissionTriggerObserver = null;
    
    /**
     * Any permission notification restarts the message scanner without force, so it is enabled
     * only if it is off and its settings allow it.
     */
    private class PermissionOberver implements Observer
    {

        @Override
        public void update(Observable observable, Object arg) {
            restart("OasScanMsg", false);
        }
    }
    
    private VSMOasLauncher(Context context) 
    {
        mPermissionTriggerObserver = new PermissionOberver();
        //
        // Use application level context since this instance is a
        // process-wide singleton.
        //
        mContext = context.getApplicationContext();
        mConfig = VsmConfig.getInstance(mContext);
        
        //
        // Get utility from SDK
        //
        VirusScanMgr vscanMgr = VirusScanMgr.getInstance(mContext);
        mSdkOasMgr = (RealtimeScanMgr) vscanMgr.getVsmMgr("sdk:RealtimeScanMgr");
    }
    
    /**
     * Calls enable or disable on every scanner in both lists on each pass, whether or not its
     * state actually changes.
     */
    private void checkAndEnable()
    {
        Logger.debug(TAG, "checkAndEnable.");
        
        for(OasScanBase scan : mOasScans){
            if(isOasEnable(scan.getType())){
                scan.enable();
            }
            else{
                scan.disable();
            }
        }
        
        for(AssistOasScanBase scan:mAssistOasScans){
            if(isOasEnable(scan.getType())){
                scan.enable();
            }
            else{
                scan.disable();
            }
        }
    }
    
    /**
     * Leaves both lists intact, so a later checkAndEnable can turn the same scanners back on.
     */
    private void disableAllOasScan()
    {
        Logger.debug(TAG, "disableAllOasScan.");
        
        for(OasScanBase scan : mOasScans){
            scan.disable();
        }
        
        for(AssistOasScanBase scan:mAssistOasScans){
            scan.disable();
        }
    }
    
    /**
     * @return the shared launcher, or null if it does not exist yet and context is null
     */
    public static VSMOasLauncher getInstance(Context context)
    {
        // The context matters only on the first call that creates the instance; later calls ignore
        // it, and a null context still returns the existing instance.
        synchronized (SYNC_MGR){
            if(mInstance == null){
                if(context == null){
                    return null;
                }
                
                mInstance = new VSMOasLauncher(context);
            }
            return mInstance;
        }
    }
    
    /**
     * Unknown types and a master switch that is off both give false. Package and message scans
     * default on. Boot and insertion scans both read the same removable-device profile flag, which
     * defaults off. File scan needs both the config capability and FilesScan (default off).
     * Example: with OasSwitch and PackageScan unset, "OasScanApp" is enabled.
     */
    private boolean isOasEnable(String type)
    {
    	boolean enabled = false;
    	if(VsmConfig.getInstance(mContext).getBoolValue("SETTINGS", "OasSwitch", true)) {
    		if(type.equals("OasScanApp")||type.equals("OasScanAppPreInstall")) {
    			enabled = mConfig.getBoolValue("SETTINGS", "PackageScan", true);
    		} else if(type.equals("OasScanMsg")) {
    			enabled = mConfig.getBoolValue("SETTINGS", "MessageScan", true);
    		} else if (type.equals("OasScanBoot")) {
    			enabled = VSMConfigSettings.getBoolean(mContext, "enable_removeable_devices_on_mount_profile", false);
    		} else if(type.equals("OasScanInsertion")) {
    			enabled = VSMConfigSettings.getBoolean(mContext, "enable_removeable_devices_on_mount_profile", false);
    		} else if (type.equals("OasScanFile")) {
    			enabled = mConfig.isOasFileScanEnabled() && mConfig.getBoolValue("SETTINGS", "FilesScan", false);
    		}
    	}
    	
        return enabled;
    }
    
    /**
     * Clears and rebuilds both lists from scratch, so calling it twice never duplicates scanners.
     */
    private void loadOasScan()
    {
        Logger.debug(TAG, "loadOasScan.");
        
        mOasScans.clear();
        mAssistOasScans.clear();
        boolean isCleanDetectionEnabled = VSMConfigSettings.getBoolean(mContext,
                "enable_mcs_clean_detection", false);
        boolean isSilenctDetectionEnabled = VSMConfigSettings.getBoolean(mContext,
                "enable_mcs_silent_detection", true);
        // One option object is shared by the boot, insertion and pre-install scanners. Clean
        // detection defaults off and silent detection defaults on.
        McsScanOption option = new McsScanOption();
        option.detectClean = isCleanDetectionEnabled;
        option.detectSilent = isSilenctDetectionEnabled;
        
        mOasScans.add(new OasPackageScan(mContext, mSdkOasMgr));
        mOasScans.add(new OasMessageScan(mContext, mSdkOasMgr));
        mOasScans.add(new OasOnBootScan(mContext, mSdkOasMgr, option));
        mOasScans.add(new OasOnInsertScan(mContext, mSdkOasMgr, option));

        /* File scan settings come from the profile configuration */
        String watchedPaths = VSMConfigSettings.getString(mContext,
                "oas_file_scan_watch_path",
                "{\"values\":[{\"path\":\"/sdcard\",\"isWatched\":true}]}"
                );
        // The interval and threshold defaults are passed unchanged to OasFileScan.
        int scanInterval = VSMConfigSettings.getInt(mContext,
                "oas_file_scan_ss_interval", 3000);
        int scanThreshold = VSMConfigSettings.getInt(mContext,
                "oas_file_scan_ss_threshold", 300);
        // Watched paths come from a JSON profile value; by default only /sdcard is watched.
        mOasScans.add(new OasFileScan(mContext, mSdkOasMgr,
                FileMonitorUtils.parseConfig(watchedPaths),
                scanInterval, scanThreshold));
        
        mOasScans.add(new OasAppPreInstallScan(mContext, mSdkOasMgr, new AppPreInstallAlert.ScanObserver(mContext), option));
        // The assist package scanner's concurrency comes from the cloud scanner's default weight.
        int maxConcurentApp = CloudAppScanner.getDefaultWeight(mContext);
        mAssistOasScans.add(new AssistOasPackageScan(mContext, maxConcurentApp, mSdkOasMgr));
    }

    /**
     * Reads the master switch fresh on each call.
     */
    @Override
    public void onConfigChanged(String sName, String sValue)
    {
        // A missing master switch counts as on here, as in isOasEnable.
        boolean oasEnabled = VsmConfig.getInstance(mContext).getBoolValue("SETTINGS", "OasSwitch", true);
        
        // Turning the master switch off disables every scanner; turning it on re-applies the
        // per-type settings.
        if (sName.equals("OasSwitch")) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, sName + " config changed to: " + sValue);
            }

            if(oasEnabled){
                //
                // Force check and enabled all enabled-able OAS scans
                //
                checkAndEnable();
            }
            else{
                //
                // OAS is globally disable, thus disable all scans
                //
                disableAllOasScan();
            }
        }
        else if(sName.equals("PackageScan") 
                || sName.equals("MessageScan") 
                || sName.equals("FilesScan")
                ){
            // While the master switch is off the scanners are already disabled, so per-type
            // changes are ignored until it turns back on.
            if(oasEnabled){
                //
                // Force check and enable all enabled-able OAS scans
                //
                checkAndEnable();
            } 
        } else if (sName.equals("ScanAction")) {
            if (sValue != null) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, sName + " config changed to: " + sValue);
                }
                try {
                    // A non-numeric value is logged and the previous scan action is kept.
                    mScanAction = Integer.parseInt(sValue);
                } catch (Exception e) {
                    Logger.debug(TAG, "Parse scan action exception. ", e);
                }
            }
        }
    }

    /**
     * Restart a certain OAS scan by its type
     * 
     * @param type - the scan type
     * @param force - if TRUE, disable it and enable it again. Otherwise, start it
     *         if it is disabled.
     */
    public void restart(String type, boolean force) 
    {
        // Locks on this, the same monitor used by the synchronized start and stop, so a restart
        // cannot run while the lists are being rebuilt.
        synchronized (this) {
            // Every scanner whose type matches is handled, not just the first one.
            for (OasScanBase oasScan : mOasScans) {
                if (type.equals(oasScan.getType())) {
                    if (force) {
                        oasScan.disable();
                    }
                    // Enables the scan only if isOasEnable allows it, so it stays off if its
                    // setting is off.
                    if (!oasScan.isEnabled() && isOasEnable(type)) {
                        // When force is set, the disable above is followed by this enable, so a
                        // permitted scanner is cycled off and on.
                        oasScan.enable();
                    }
                }
            }
        }
    }
    
    /**
     * On its first call, start builds the lists, enables scanners, reads the scan action and
     * registers observers; later calls do nothing until stop runs.
     */
    public synchronized void start()
    {
        if(mStarted == false){
            Logger.debug(TAG, "start.");
                        
            // The lists must be filled before checkAndEnable, which only walks existing entries.
            loadOasScan();
            checkAndEnable();
            
            mScanAction = VsmConfig.getInstance(mContext).getIntValue("SETTINGS", "ScanAction", 0);
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "start oas launcher, mScanAction: " + mScanAction);
            }
            
            VsmConfig.getInstance(mContext).registerConfigChangeObserver(this);
                        
            mStarted = true;
            PermissionUtil.addObserver(mPermissionTriggerObserver);
        }
    }
    
    /**
     * Clearing mStarted lets a later start rebuild the scanners through loadOasScan.
     */
    public synchronized void stop()
    {        
        // Unregisters config changes before disabling the scanners, so a config callback arriving
        // later cannot re-enable them.
        if(mStarted){
            Logger.debug(TAG, "stop.");
            
            VsmConfig.getInstance(mContext).unregisterConfigChangeObserver(this);
            disableAllOasScan();
                        
            mOasScans.clear();
            
            mStarted = false;
            PermissionUtil.deleteObserver(mPermissionTriggerObserver);
        }
    }
}
