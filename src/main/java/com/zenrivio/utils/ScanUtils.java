/*
 * Builds device scan requests from a scan type and a scan configuration, and inspects or cancels
 * the task that the device scan manager is running. genScanRequest picks object scanners (a local
 * engine and a cloud app scanner), content enumerators (apps, files, SMS and MMS) and one app
 * policy, then wraps them in a VsmScanRequest whose full-scan flag comes from isFullScan. Each
 * query helper fetches the manager afresh through VirusScanMgr, takes the first running task and
 * classifies it by the scanType string on its request. All methods are static and the class keeps
 * no state of its own.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.intel.android.debug.Tracer;
import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ProgressReport;
import com.zenrivio.dsf.scan.core.ScanPolicy;
import com.zenrivio.dsf.scan.impl.ApplicationEnumerator;
import com.zenrivio.dsf.scan.impl.CloudAppScanner;
import com.zenrivio.dsf.scan.impl.FileEnumerator;
import com.zenrivio.dsf.scan.impl.McsObjectScanner;
import com.zenrivio.dsf.scan.impl.MediaFileEnumerator;
import com.zenrivio.dsf.scan.impl.MmsMessageEnumerator;
import com.zenrivio.dsf.scan.impl.SmsMessageEnumerator;
import com.zenrivio.network.NetworkManagerDelegate;
import com.zenrivio.resources.R;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.core.scan.VsmScanRequest;
import com.zenrivio.vsm.sdk.DeviceScanMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.zenrivio.vsm.storage.VSMConfigSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

public class ScanUtils
{
    /**
     * Asks the device scan manager to cancel the tasks the filter accepts; the filter ignores the
     * task itself and matches on the running flag alone, so tasks reported as not running are not
     * matched. Nothing happens when the manager is not registered.
     */
    public static void cancelRunningScanTask(Context ctx)
    {
        DeviceScanMgr scanMgr = (DeviceScanMgr) (VirusScanMgr.getInstance(ctx).getVsmMgr("sdk:DeviceScanMgr"));
        if (null != scanMgr)
        {
            scanMgr.cancelDeviceScan(new DeviceScanMgr.DeviceScanTaskFilter() {
                @Override
                public boolean matches(DeviceScanMgr.DeviceScanTask task, boolean isRunning)
                {
                    return isRunning;
                }
            }, true);
        }
    }
    
    /**
     * In profile mode (enable_vsm_profile set) a scan is full only when apps and messages are both
     * on and files cover the whole tree, either through file index 3 or through a directory path
     * of exactly "/". For example, index 4 with path "/" is full, but index 4 with "/sdcard" is
     * not. Outside profile mode the file setting is ignored and apps plus messages suffice. A null
     * config is never full.
     */
    public static boolean isFullScan(Context ctx, VsmConfig.ScanConfig config)
    {
        boolean fullScan = true;
        if (VSMConfigSettings.getBoolean(ctx, "enable_vsm_profile", false))
        {
            if ((config == null) || !config.mScanApp || !config.mScanMsg
                    || (!(config.mScanFileIndex == 3) 
                    && ((config.mScanDirPath == null) || !config.mScanDirPath.equals("/"))))
            {
                fullScan = false;
            }
        }
        else
        {
            if ((config == null) || !config.mScanApp || !config.mScanMsg)
            {
                fullScan = false;
            }
        }
        return fullScan;
    }
    
    /**
     * Returns null when any argument is null or the type is empty. The per-type branches below
     * override the config's own flags, so the config decides the content only for types not named
     * there, such as DeviceScanManual. A schedule scan writes 3 into the caller's
     * config.mScanFileIndex; that change lasts after return and is also what isFullScan sees.
     */
    public static DeviceScanMgr.DeviceScanRequest genScanRequest(Context ctx, String scanType, VsmConfig.ScanConfig config)
    {
        DeviceScanMgr.DeviceScanRequest req = null;
        if ((ctx == null) || (config == null) || (scanType == null) || (scanType.length() == 0))
        {
            return req;
        }
        LinkedList<ScanPolicy> policies = new LinkedList<ScanPolicy>();
        LinkedList<ObjectScanner> objectScanners = new LinkedList<ObjectScanner>();
        
        // The local engine is configured up front even when it ends up unused. Its clean and
        // silent detection switches come from settings, defaulting to off and on respectively.
        McsObjectScanner mcsObjectScanner = new McsObjectScanner(ctx);
        mcsObjectScanner.detectClean(VSMConfigSettings.getBoolean(ctx, "enable_mcs_clean_detection", false));
        mcsObjectScanner.detectSilent(VSMConfigSettings.getBoolean(ctx, "enable_mcs_silent_detection", true));
        
        // Network state is read once here, and only the widget branch uses it, to choose between
        // cloud and local scanning.
        NetworkInfo ni = new NetworkManagerDelegate(ctx).getActiveNetworkInfo();
        boolean isNetworkAvailable = (ni != null && ni.isConnected());
        
        // The local engine is on by default; only the initial and widget branches can switch it
        // off.
        boolean enableMcs = true;
        boolean enableCloudScan = config.mCloudScan;
        boolean enableApp = config.mScanApp;
        // File scanning is on unless the index is -1 or 0, but the switch below still adds nothing
        // for indexes outside 1 to 4.
        boolean enableFile = (config.mScanFileIndex != -1 && config.mScanFileIndex != 0);
        boolean enableMsg = config.mScanMsg;

        if (scanType.equals("DeviceScanSchedule"))
        {
            enableApp = true;
            enableFile = true;
            enableMsg = true;
            enableCloudScan = true;
            /*
             * Set the scan index to all for schedule scan.
             */
            config.mScanFileIndex = 3;
        }
        else if (scanType.equals("DeviceScanInitial"))
        {
            enableApp = true;
            enableFile = false;
            enableMsg = false;
            // An initial scan uses the local engine only if enable_mcs_for_initial_scan is true,
            // and it defaults to false, so by default an initial scan relies on the cloud scanner
            // alone.
            enableMcs = VSMConfigSettings.getBoolean(ctx, "enable_mcs_for_initial_scan", false);
            if (Tracer.isLoggable("genScanRequest", Log.DEBUG))
            {
               Tracer.d("genScanRequest", "enable_mcs_for_initial_scan : " + enableMcs);
            }
            enableCloudScan = true;
        }
        else if (scanType.equals("DeviceScanWidget"))
        {
            // Both widget branches scan apps only; they differ just in the engine, so exactly one
            // of the local and cloud scanners is added.
            if (isNetworkAvailable)
            {
                //no mcs, use cloud only scan for widget scan
                enableApp = true;
                enableFile = false;
                enableMsg = false;
                enableMcs = false;
                enableCloudScan = true;
            }
            else
            {
                //no network, still use mcs as a backup solution.
                enableApp = true;
                enableFile = false;
                enableMsg = false;
                enableMcs = true;
                enableCloudScan = false;
            }
        }
        // Scanners are appended in a fixed order, local engine before cloud.
        if (enableMcs)
        {
            objectScanners.add(mcsObjectScanner);
        }

        if (Tracer.isLoggable("genScanRequest", Log.DEBUG))
        {
            Tracer.d("genScanRequest",
                    "mScanMsg: " + config.mScanMsg);
        }
        if (enableCloudScan)
        {
            CloudAppScanner cloudScanner = new CloudAppScanner(ctx);
            // Only manual scans set force-update-all on the cloud scanner; other types keep its
            // default.
            if (scanType.equals("DeviceScanManual"))
            {
                cloudScanner.setForceUpdateAll(true);
            }
            if (scanType.equals("DeviceScanInitial") 
                    || scanType.equals("DeviceScanWidget"))
            {
                //set cloudscan timeout for initial scan & widget scan
                cloudScanner.setTimeoutVal(120);
            }
            objectScanners.add(cloudScanner);
        }

        LinkedList<ContentEnumerator> contentEnums = new LinkedList<ContentEnumerator>();
        
        if (Tracer.isLoggable("genScanRequest", Log.DEBUG))
        {
            Tracer.d("genScanRequest",
                    "mScanApp: " + config.mScanApp);
        }
        if (enableApp)
        {
            // Exactly one app policy accompanies the app enumerator, and none is added when apps
            // are off.
            contentEnums.add(new ApplicationEnumerator(ctx, false));
            // The whitelist flag, true by default, is handed to whichever policy is chosen below.
            boolean toUpdateWhiteList = VSMConfigSettings.getBoolean(ctx, "enable_whitelist", true);
            boolean enablePreventWSBReadScan = false;
            
            // Schedule scans read their own setting key and every other type reads the general
            // one. Both default to true, so ManualScanPolicy is chosen unless a setting turns it
            // off, in which case TrustAppPolicy is used.
            if (scanType.equals("DeviceScanSchedule"))
            {
                enablePreventWSBReadScan = VSMConfigSettings.getBoolean(ctx, "enable_prevent_schedule_mcs_scan_by_cloud", true);
                if (Tracer.isLoggable("genScanRequest", Log.DEBUG))
                {
                    Tracer.d("genScanRequest", "enable_prevent_schedule_mcs_scan_by_cloud : " 
                            + enablePreventWSBReadScan);
                }
            }
            else
            {
                enablePreventWSBReadScan = VSMConfigSettings.getBoolean(ctx, "enable_prevent_mcs_scan_by_cloud", true);
                if (Tracer.isLoggable("genScanRequest", Log.DEBUG))
                {
                    Tracer.d("genScanRequest", "enable_prevent_mcs_scan_by_cloud : " 
                            + enablePreventWSBReadScan);
                }
            }
            
            if (enablePreventWSBReadScan)
            {
                policies.add(new ManualScanPolicy(ctx, toUpdateWhiteList));
            }
            else
            {
                policies.add(new TrustAppPolicy(ctx, toUpdateWhiteList));
            }
        }
        
        if (Tracer.isLoggable("genScanRequest", Log.DEBUG))
        {
            Tracer.d("genScanRequest",
                    "mScanFileIndex: " + config.mScanFileIndex);
        }
        if (enableFile)
        {
            switch (config.mScanFileIndex)
            {
            case 1:
                // Removable storage roots are deduplicated and all handed to one FileEnumerator.
                // When the helper returns null, no file enumerator is added and the request
                // carries no file content.
                String[] removableStorageArray = VoldHelper.filterOutDuplicatedPath(VoldHelper.getRemovableDevices(ctx));

                if (null != removableStorageArray)
                {
                    ArrayList<String> scanPaths = new ArrayList<String>();
                    for (String sdcardDir : removableStorageArray)
                    {
                        if (Tracer.isLoggable("genScanRequest", Log.DEBUG))
                            Tracer.d("genScanRequest", "Enumerate SDCARD dir: " + sdcardDir);

                        scanPaths.add(sdcardDir);
                    }
                    contentEnums.add(new FileEnumerator(ctx, scanPaths));
                }


                break;
            case 2:
                try
                {
                    // If building the media enumerator throws, the exception is only logged and
                    // the scan goes ahead without file content.
                    contentEnums.add(new MediaFileEnumerator(ctx));
                }
                catch (Exception ex)
                {
                    Tracer.d("genScanRequest", "Get dir for INDEX_MEDIA exception:  ", ex);
                }

                break;
            case 3:
                ArrayList<String> scanPaths = new ArrayList<String>();


                // From Android M on, the external storage root is added as its own path next to
                // "/", giving two paths and the list constructor. On older versions only "/" is
                // present and the single-path constructor is used.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    scanPaths.add(Environment.getExternalStorageDirectory().getPath());
                }
                scanPaths.add("/");

                // "/" is always added, so the list is never empty, and size 1 means a pre-M
                // device.
                if (scanPaths.size() == 1) {
                    contentEnums.add(new FileEnumerator(ctx, "/"));
                } else if (scanPaths.size() > 1) {
                    contentEnums.add(new FileEnumerator(ctx, scanPaths));
                }

                break;
            case 4:
                // Index 4 scans only config.mScanDirPath; a null path adds no enumerator and logs
                // nothing.
                if (config.mScanDirPath != null)
                {
                    contentEnums.add(new FileEnumerator(ctx, config.mScanDirPath));

                    if (Tracer.isLoggable("genScanRequest", Log.DEBUG))
                    {
                        Tracer.d("genScanRequest",
                                "Enumerator BROWSE dir: " + config.mScanDirPath);
                    }
                }
                break;
            default:
                break;
            }
        }
        
        if (Tracer.isLoggable("genScanRequest", Log.DEBUG))
        {
            Tracer.d("genScanRequest",
                    "mScanMsg: " + config.mScanMsg);
        }
        if (enableMsg)
        {
            // Messages are enumerated as two separate sources, SMS first, then MMS.
            contentEnums.add(new SmsMessageEnumerator(ctx));
            contentEnums.add(new MmsMessageEnumerator(ctx));
        }
        
        // The full-scan flag is computed from the config fields, not from the per-type flags
        // above, so those overrides do not count. For example, a schedule scan whose config has
        // mScanMsg false still scans messages but is not flagged full. The index 3 written for
        // schedule scans does count.
        req = new VsmScanRequest(scanType, policies, objectScanners, contentEnums, isFullScan(ctx, config));
        return req;
    }
    
    /**
     * True when the manager exists and reports that it is not idle; false when the manager is not
     * registered.
     */
    public static boolean hasRunningScanTask(Context ctx)
    {
        boolean isRunning = false;
        DeviceScanMgr scanMgr = (DeviceScanMgr) (VirusScanMgr.getInstance(ctx).getVsmMgr("sdk:DeviceScanMgr"));
        if (null != scanMgr)
        {
            isRunning = !scanMgr.isIdle();
        }
        return isRunning;
    }
    
    /**
     * Returns the first task from the manager's running-scan collection, queried with a null
     * filter, or null when no task is running or no manager exists.
     */
    public static DeviceScanMgr.DeviceScanTask genRunningScanTask(Context ctx)
    {
        DeviceScanMgr.DeviceScanTask task = null;
        DeviceScanMgr scanMgr = (DeviceScanMgr) (VirusScanMgr.getInstance(ctx).getVsmMgr("sdk:DeviceScanMgr"));
        if (null != scanMgr)
        {
            Collection<DeviceScanMgr.DeviceScanTask> tasks = scanMgr.getRunningScan(null);
            if (!tasks.isEmpty())
            {
                task = tasks.iterator().next();
            }
        }
        return task;
    }
    
    /**
     * Visible types are manual, initial and widget scans; manual is matched ignoring case, the
     * other two exactly. Any other type, or no running task, gives false.
     */
    public static boolean hasVisibleScanRunning(Context ctx)
    {
        boolean hasVisibleScanRunning = false;
        if (hasRunningScanTask(ctx))
        {
            DeviceScanMgr.DeviceScanTask task = genRunningScanTask(ctx);
            if (task != null)
            {
                VsmScanRequest request = (VsmScanRequest)task.getRequest();
                if (request != null && ("DeviceScanManual".equalsIgnoreCase(request.scanType) 
                        || "DeviceScanInitial".equals(request.scanType)
                        || "DeviceScanWidget".equals(request.scanType)))
                {
                    hasVisibleScanRunning = true;
                }
            }
        }
        return hasVisibleScanRunning;
    }

    /**
     * Background types are schedule, insertion, boot and remote scans, all matched ignoring case;
     * a running visible scan gives false.
     */
    public static boolean hasBackgroundScanRunning(Context ctx)
    {
        boolean hasBackgroundScanRunning = false;
        if (hasRunningScanTask(ctx))
        {
            DeviceScanMgr.DeviceScanTask task = genRunningScanTask(ctx);
            if (task != null)
            {
                VsmScanRequest request = (VsmScanRequest)task.getRequest();
                if (request != null && ("DeviceScanSchedule".equalsIgnoreCase(request.scanType) 
                        || "OasScanInsertion".equalsIgnoreCase(request.scanType)
                        || "OasScanBoot".equalsIgnoreCase(request.scanType)  
                        || "DeviceScanRemote".equalsIgnoreCase(request.scanType)))
                {
                    hasBackgroundScanRunning = true;
                }
            }
        }
        return hasBackgroundScanRunning;
    }
    
    /**
     * Returns null when no task is running. Unlike the other helpers, it skips hasRunningScanTask
     * and relies on the task lookup alone.
     */
    public static ProgressReport getProgressReport(Context ctx)
    {
        ProgressReport report = null;
        DeviceScanMgr.DeviceScanTask task = genRunningScanTask(ctx);
        if (task != null)
        {
            report = task.getProgressReport();
        }
        return report;
    }
    
    /**
     * Fills the "scan in progress" string with the label of one of the four background types. Any
     * other type, including the visible scans, returns null, as does the case with no running
     * task.
     */
    public static String getBackgroundScanDesc(Context ctx)
    {
        String desc = null;
        if (hasRunningScanTask(ctx))
        {
            DeviceScanMgr.DeviceScanTask task = genRunningScanTask(ctx);
            if (task != null)
            {
                VsmScanRequest request = (VsmScanRequest)task.getRequest();
                if (request != null)
                {
                    if ("DeviceScanSchedule".equalsIgnoreCase(request.scanType))
                    {
                        desc = ctx.getString(R.string.vsm_str_scan_in_progress, 
                                ctx.getString(R.string.vsm_str_schedule_scan));
                    }
                    else if ("OasScanInsertion".equalsIgnoreCase(request.scanType))
                    {
                        desc = ctx.getString(R.string.vsm_str_scan_in_progress, 
                                ctx.getString(R.string.vsm_str_on_insert_scan));
                    }
                    else if ("OasScanBoot".equalsIgnoreCase(request.scanType))
                    {
                        desc = ctx.getString(R.string.vsm_str_scan_in_progress, 
                                ctx.getString(R.string.vsm_str_on_boot_scan));
                    }
                    else if ("DeviceScanRemote".equalsIgnoreCase(request.scanType))
                    {
                        desc = ctx.getString(R.string.vsm_str_scan_in_progress, 
                                ctx.getString(R.string.vsm_str_remote_scan));
                    }
                }
            }
        }
        return desc;
    }
}
