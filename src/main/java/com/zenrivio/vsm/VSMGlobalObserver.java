/*
 * Bridges the virus-scan SDK managers to the app's logging, notifications, stored scan and update
 * state, and analytics. A lazily created singleton builds four observers in init(): threat-list
 * changes, signature updates, on-demand device scans and real-time scans. start() registers them,
 * together with itself as a config observer, and stop() removes them. The callbacks funnel into
 * process* methods, which write LogUtils records, tickers and VsmConfig values, and into report*
 * methods, which send events through ReportManagerDelegate. Callbacks share several pieces of
 * state: the cached downloaded-app list and its size bucket, the ScanAction and PupScan settings
 * used by preProcess, a locked deleted-object counter, and a locked set of threat URIs awaiting
 * removal.
 */
package com.zenrivio.vsm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ProgressReport;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.scan.impl.AppScanObj;
import com.zenrivio.dsf.scan.impl.FileEnumerator;
import com.zenrivio.dsf.scan.impl.FileScanObj;
import com.zenrivio.dsf.scan.impl.MessageBaseScanObj;
import com.zenrivio.engine.UpdateProfile;
import com.zenrivio.mcs.engine.McsScanEngine;
import com.zenrivio.network.NetworkManagerDelegate;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.utils.LogUtils;
import com.zenrivio.utils.NotifyUtils;
import com.zenrivio.utils.ScanUtils;
import com.zenrivio.utils.UpdateUtils.UpdateRequest;
import com.zenrivio.utils.VsmInitScan;
import com.zenrivio.vsm.common.MessageThreatUtils;
import com.zenrivio.vsm.common.ThreatParser;
import com.zenrivio.vsm.config.Customization;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.config.VsmGlobal;
import com.zenrivio.vsm.core.scan.VsmScanRequest;
import com.zenrivio.vsm.core.util.PackageUtils;
import com.zenrivio.vsm.sdk.DeviceScanMgr;
import com.zenrivio.vsm.sdk.DeviceScanMgr.DeviceScanRequest;
import com.zenrivio.vsm.sdk.DeviceScanMgr.DeviceScanTask;
import com.zenrivio.vsm.sdk.McsUpdateMgr;
import com.zenrivio.vsm.sdk.McsUpdateMgr.McsUpdateTask;
import com.zenrivio.vsm.sdk.RealtimeScanMgr;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.zenrivio.vsm.storage.VSMConfigSettings;
import com.zenrivio.vsmandroid.AlertDetails;
import com.zenrivio.vsmandroid.OdsSummary;
import com.zenrivio.vsmandroid.sysbase.PowerManagerEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class VSMGlobalObserver
    implements VsmConfig.ConfigChangeObserver
{
    public final static String TAG = "VSMGlobalObserver";

    /**
     * Lock for the lazy creation in getInstance; mInstance is only read or written while holding
     * it.
     */
    private static Object SYNC_INSTANCE = new Object();
    private static VSMGlobalObserver mInstance = null;
    /**
     * Lock guarding every read, reset and increment of mOdsDeletedCount, because the counter is
     * touched from scan callbacks and read through getOdsDeletedCount.
     */
    private static Object SYNC_DELETED_COUNT = new Object();
    /**
     * Count of downloaded apps. It is filled by init() and by the device-scan onStart when the
     * list has been cleared, and reset to 0 in the device-scan onFinish.
     */
    private int mTotal;

    private Context      mContext = null;
    private boolean      mStarted = false;
    /**
     * Cached SETTINGS/ScanAction, refreshed in start() and onConfigChanged. A value of 1 makes
     * preProcess delete detected objects. A value of 0 makes processRealtimeScanFinish open
     * AlertDetails for kept detections.
     */
    private int          mScanAction = 0;
    /**
     * Cached SETTINGS/PupScan. When false, preProcess drops PUP and Suspicious detections from
     * every scan that is not scheduled, and onConfigChanged adds the PUP threat filter.
     */
    private boolean      mIsPupChecked = true;
    /**
     * ThreatMgr fetched once in init(). onClean and the real-time onScanClean skip their work when
     * it is null, and preProcess calls it for deletions.
     */
    private ThreatMgr    mSdkThreatMgr = null;

    private ThreatMgr.ThreatObserver mThreatObserver = null;
    private McsUpdateMgr.McsUpdateObserver mUpdateObserver = null;
    private DeviceScanMgr.DeviceScanMgrObserver mOdsObserver = null;
    private RealtimeScanMgr.RealtimeScanObserver mOasObserver = null;
    /**
     * Objects auto-deleted by preProcess during on-demand scans. It is reset at each device scan
     * start, and real-time deletions never increment it.
     */
    private int mOdsDeletedCount = 0;
    /**
     * Created at each device scan start and unregistered at finish. Its mIsExStop flag tells
     * processDeviceScanFinish that the scan was stopped from outside the app.
     */
    private ExStopScanReceiver mExStopReceiver = null;

    /**
     * Read only once, in the constructor. When false, every completed VsmScanRequest writes
     * LastScanDate, even a partial first scan.
     */
    private boolean mIsVsmProfileEnabled = false;

    /**
     * Downloaded-app list and its size bucket. The list is set to null after each device scan so
     * that the next scan's onStart rebuilds both from the current installed set.
     */
    private List<String> mApps = null;
    private String scannedAppBucket = null;
    /**
     * URIs registered through addRemovingThreat. When ThreatMgr later reports one of these threats
     * removed, the URI is dropped and the share trigger count grows by one.
     */
    private Set<String> mRemovingThreats = new HashSet<String>();
    /**
     * Per-instance lock for mRemovingThreats. The helper methods take it again while
     * handleRemovingThreat already holds it, which works because Java monitors are reentrant.
     */
    private Object SYNC_REMOVING_THREATS = new Object();

    /**
     * Receiver registered for the duration of one device scan. When it gets the customizable
     * stop-scan action, it cancels the running scan task through ScanUtils and records that the
     * stop came from outside.
     */
    private class ExStopScanReceiver extends BroadcastReceiver 
    {
        public boolean mIsExStop = false;
       @Override
       public void onReceive(Context context, Intent intent) {

           try
           {
               // The action string is looked up again on each receipt and compared with the
               // intent. An intent without an action throws inside the try, and the exception is
               // only logged.
               String exStopAction = Customization.getInstance(mContext).
                       getCustomizedString(Customization.CustomizedString.ACTION_STOP_SCAN);
               if (intent.getAction().equals(exStopAction))
               {
                   ScanUtils.cancelRunningScanTask(mContext);
                   // Set only after the cancel call has returned, so an exception from
                   // cancelRunningScanTask leaves the flag false and the manual-scan summary can
                   // still launch.
                   mIsExStop = true;
               }
           }
           catch (Exception ex)
           {
               Logger.d(TAG, "ExStopScanReceiver", ex);
           }
       }
    }


    /**
     * Only getInstance calls this. Keeping the application context means the long-lived singleton
     * does not hold on to an Activity or Service context.
     */
    private VSMGlobalObserver(Context context) {
        mContext = context.getApplicationContext();
        // The profile flag comes from VSMConfigSettings with a default of false. Later changes to
        // the setting are not seen by this instance.
        mIsVsmProfileEnabled = VSMConfigSettings.getBoolean(mContext, "enable_vsm_profile", false);
    }

    /**
     * This method returns all installed non-system Apps that are not white-listed
     * @return List of App package names
     */
    private List<String> getDownloadedApps(){
       // Builds the list of installed package names that are neither system apps nor whitelisted,
       // querying PackageManager with flags 0. If the whole query throws, or the manager is null,
       // the result is an empty list. If checking a single entry throws, only that entry is
       // skipped. For example, 120 installed apps of which 90 are system apps and 3 match a
       // whitelisted prefix give a list of 27.
       List<String> apps = new ArrayList<String>();
       PackageManager pm = mContext.getPackageManager();
       if (pm == null) {
           if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.d(TAG, "package manager is null");
           apps = new ArrayList<String>();
       } else {
          apps = new ArrayList<String>();

          try {
             List<ApplicationInfo> applist = pm.getInstalledApplications(0);
             if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.d(TAG, "the installed package size is !" + applist.size());
             int count = applist.size();
             for (int i = 0; i < count; i++) {
                ApplicationInfo pinfo = applist.get(i);
                if (pinfo != null) {
                  try
                  {
                     // The whitelist test runs before the system-flag test. Either match excludes
                     // the package, and null ApplicationInfo entries never reach this point.
                     if (!isWhiteList(pinfo.packageName) && !isSystemApp(pinfo))
                        apps.add(pinfo.packageName);
                  }
                  catch(Exception ee){
                     if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.d(TAG, "exception happened!", ee);
                  }
                }
             }
          } catch (Exception e) {
             if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.d(TAG, "exception happened!", e);
             apps = new ArrayList<String>();
          }
       }
       return apps;
    }

    /**
     * A package counts as a system app when the FLAG_SYSTEM bit is set in its ApplicationInfo
     * flags. No other flag is consulted.
     */
    boolean isSystemApp(ApplicationInfo pi)
    {
       return ((pi.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    /**
     * Returns true only for a non-empty name that starts with one of three fixed package prefixes.
     * A null or empty name returns false, so on its own it is never whitelisted.
     */
    boolean isWhiteList(String packageName)
    {
        return !TextUtils.isEmpty(packageName) &&
                (packageName.startsWith("com.zenrivio") ||
                        packageName.startsWith("com.quavevex") ||
                        packageName.startsWith("com.intel"));
    }

    /**
     * Creates the singleton on first call and runs init() under the lock before any caller can see
     * the instance. A null context returns null only while no instance exists; after that, the
     * context argument is ignored.
     */
    public static VSMGlobalObserver getInstance(Context context) {
        synchronized (SYNC_INSTANCE) {
            if (mInstance == null) {
                if (context == null)
                    return null;

                Logger.w(TAG, "New VSMGlobalObserver instance");

                mInstance = new VSMGlobalObserver(context);
                mInstance.init();
            }

            return mInstance;
        }
    }
    
    /**
     * Classifies the active connection for analytics. It returns "No Network" when nothing is
     * connected, "WiFi" for Wi-Fi, a subtype name for the listed mobile subtypes, and null for
     * other connection types or unlisted mobile subtypes. Callers pass the result straight into
     * report fields.
     */
    private String getNetWorkType(Context context) {
        String res = null;
        NetworkManagerDelegate netMgr = new NetworkManagerDelegate(context);
        NetworkInfo info = netMgr.getActiveNetworkInfo();
        
        boolean isNetworkAlable = (info != null) && info.isConnected();
        
        if (!isNetworkAlable) {
            res = "No Network";
        } else {
            int type = info.getType();
            int subType = info.getSubtype();

            if (type == ConnectivityManager.TYPE_WIFI) {
                res = "WiFi";
            } else if (type == ConnectivityManager.TYPE_MOBILE) {
                switch (subType) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        res = "GPRS";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        res = "EDGE";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        res = "UMTS";
                        break;
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        res = "CDMA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        res = "EVDO_0";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        res = "EVDO_A";
                        break;
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        res = "1xRTT";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        res = "HSDPA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        res = "HSUPA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        res = "HSPA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        res = "IDEN";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        res = "EVDO_B";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        res = "LTE";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        res = "EHRPD";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        res = "HSPAP";
                        break;
                }
            }
        }
        return res;
    }
    
    /**
     * Rounds a scan duration in seconds up to the next bucket bound. For example, 45 gives "60",
     * 300 gives "300", 301 gives "900" and 2000 gives "More than 1800". Zero or negative input
     * gives an empty string.
     */
    private String getScanTimeBucket(int time) {
        String res = "";
        if (time <= 0) {
            res = res;
        } else if (time > 0 && time <= 5) {
            res = String.valueOf(5);
        } else if (time > 5 && time <= 10) {
            res = String.valueOf(10);
        } else if (time > 10 && time <= 30) {
            res = String.valueOf(30);
        } else if (time > 30 && time <= 60) {
            res = String.valueOf(60);
        } else if (time > 60 && time <= 120) {
            res = String.valueOf(120);
        } else if (time > 120 && time <= 300) {
            res = String.valueOf(300);
        } else if (time > 300 && time <= 900) {
            res = String.valueOf(900);
        } else if (time > 900 && time <= 1800) {
            res = String.valueOf(1800);
        } else {
            res = "More than 1800";
        }
        return res;
    }

    /**
     * Maps the four known VsmScanRequest scan types to report labels. Other request classes, empty
     * types and unlisted types such as DeviceScanRemote give null.
     */
    private String getScanTrigger(DeviceScanRequest request) {
        String res = null;
        if(request instanceof VsmScanRequest) {
            String type = ((VsmScanRequest) request).scanType;
            if(!TextUtils.isEmpty(type)) {
                
                if(type.equals("DeviceScanInitial")) {
                    res = "Initial Scan";
                } else if(type.equals("DeviceScanManual")) {
                    res = "In-App Manual Scan";
                } else if(type.equals("DeviceScanSchedule")) {
                    res = "Scheduled Scan";
                } else if(type.equals("DeviceScanWidget")) {
                    res = "Widget Manual Scan";
                }
            }
        }
        return res;
    }

    /**
     * Rounds an app count up to a bucket bound. For example, 0 or 1 give "1", 20 gives "20", 35
     * gives "50", 150 gives "200" and 250 gives "More than 200". Negative counts fall into "1".
     */
    private String getScannedAppsBucket(int count) {
        String res = null;

        if (count <= 1) {
            res = "1";
        } else if (count > 1 && count <= 20) {
            res = "20";
        } else if (count > 1 && count <= 50) {
            res = "50";
        } else if (count > 50 && count <= 100) {
            res = "100";
        } else if (count > 100 && count <= 200) {
            res = "200";
        } else if (count > 200) {
            res = "More than 200";
        }

        return res;
    }

    /**
     * Runs once, from getInstance. It fills the app cache and bucket, fetches ThreatMgr, and
     * builds the four observers without registering them; start() does the registration.
     */
    private void init() {
        if (mApps == null) {
            mApps = getDownloadedApps();
        }
        mTotal = mApps.size();
        scannedAppBucket = getScannedAppsBucket(mTotal);

        mSdkThreatMgr = (ThreatMgr)(VirusScanMgr.getInstance(mContext).getVsmMgr(
                "sdk:ThreatMgr"));

        // Only added and removed events do work. Added events go to processThreatAdded for logging
        // and notification. Removed events go to processThreatRemoved for reporting, the share
        // trigger and notification updates.
        mThreatObserver = new ThreatMgr.ThreatObserver() {
            @Override
            public void added(Threat threat) {
                processThreatAdded(threat);
            }

            @Override
            public void changed(Threat oldThreat, Threat newThreat) {
                // Nothing to do here for changed event
            }

            @Override
            public void removed(Threat threat) {
                processThreatRemoved(threat);
            }

            @Override
            public List<String> getCaredContentTypes() {
                return null;
            }
        };

        // Carries state between an update's callbacks. onStart records the network type and the
        // current signature version, then acquires a power lock. onFinish reads the new version,
        // releases the lock and hands both versions to processUpdateFinish. The same fields are
        // reused for every update.
        mUpdateObserver = new McsUpdateMgr.McsUpdateObserver()
        {
            private String oldMcsVer = null;
            private String newMcsVer = null;
            private String netWorkType = null;
            private String mcsEngineVersion = null;
            private PowerManagerEx mPowerMgr = new PowerManagerEx();
            // Looked up once, when init() builds this observer. If it is null, neither version is
            // ever captured and both stay null.
            McsUpdateMgr mcsUpdateMgr = (McsUpdateMgr)(VirusScanMgr.getInstance(mContext).getVsmMgr("sdk:McsUpdateMgr"));

            @Override
            public void onFinish(McsUpdateTask task) {
                Logger.d(TAG, "Update finished.");

                // Clears the type captured at onStart, so a reportUpdateProfile that arrives after
                // onFinish reports a null network type.
                netWorkType = null;

                if (mcsUpdateMgr != null) {
                    newMcsVer = mcsUpdateMgr.getMcsVersion();
                }


                Logger.d(TAG, "mPowerMgr.release().");
                // Released before processUpdateFinish, so the lock taken in onStart is given back
                // even if the logging that follows throws.
                mPowerMgr.release();

                processUpdateFinish(task, newMcsVer, oldMcsVer);
            }

            @Override
            public void onProgress(McsUpdateTask task) {

            }

            @Override
            public void onStart(McsUpdateTask task) {
                Logger.d(TAG, "Update started.");
                netWorkType = getNetWorkType(mContext);

                if (mcsUpdateMgr != null) {
                    oldMcsVer = mcsUpdateMgr.getMcsVersion();

                    if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.d(TAG, "oldMcsVer: " + oldMcsVer);
                }


                // 5 * 60 * 1000 = 300000 milliseconds, the time limit passed to acquire for this
                // update.
                long soTime = 5 * 60 * 1000L;
                Logger.d(TAG,"mPowerMgr.acquire().");
                mPowerMgr.acquire(mContext, soTime);

                processUpdateStart(task);
            }
            
            @Override
            public void reportUpdateProfile(UpdateProfile profile) {
                // Profiles with entity type 2 only store their old version, which becomes the
                // engine-version field of a later failure event. An entity-type-1 profile with a
                // nonzero update status sends the failure event. The engine version is therefore
                // only current if the type-2 profile arrives first; otherwise the value left by an
                // earlier update, or null, is sent.
                if (profile != null) {
                    Logger.d("REPORT", "reportUpdateProfile profile.getEntityType() : "
                            + profile.getEntityType());
                    if (profile.getEntityType() == 2) {
                        mcsEngineVersion = profile.getOldVer();
                    }
                    if (profile.getEntityType() == 1
                            && profile.getUpdateStatus() != 0) {
                        reportEventUpdateFailed(profile, mcsEngineVersion, netWorkType);
                    }
                }
            }
        };

        // Per-scan state for device scans. The start and finish times give the duration;
        // netWorkType and isDeltaScan feed the summary. taskMap records per task whether a
        // cloud-lookup failure was already reported. The two prevention flags are read at onStart.
        mOdsObserver = new DeviceScanMgr.DeviceScanMgrObserver() {

            long startTime = 0;
            long finishTime = 0;
            private String netWorkType = null;
            private boolean isDeltaScan = false;
            private Map<DeviceScanTask, Boolean> taskMap = new HashMap<DeviceScanTask, Boolean>();
            private boolean prevScheMcs;
            private boolean prevDevMcs;

            // Calls expire() on the scan object when the cloud-prevention setting covers the
            // task's type. The schedule flag applies to DeviceScanSchedule and the manual flag to
            // DeviceScanManual. Other scan types, and requests that are not VsmScanRequest, are
            // never expired.
            private void expireToSkipScan(DeviceScanTask task, ScanObj scanObj) {

                if (task.getRequest() instanceof VsmScanRequest)
                {
                    String scanType = ((VsmScanRequest)task.getRequest()).scanType;

                    // PREVENT SCHEDULE MCS BY CLOUD
                    boolean preventScheMcs = prevScheMcs && "DeviceScanSchedule".equals(scanType);

                    // PREVENT MANUAL MCS BY CLOUD
                    boolean preventDevMcs = prevDevMcs && "DeviceScanManual".equals(scanType);

                    if (preventScheMcs) {
                        scanObj.expire();
                    }

                    if (preventDevMcs) {
                        scanObj.expire();
                    }
                }
            }

            @Override
            public void onClean(DeviceScanTask task, ScanObj scanObj, int detectType) {
                if(mSdkThreatMgr != null) {
                    expireToSkipScan(task, scanObj);
                    mSdkThreatMgr.reportClean(scanObj.getScanObjectUri(), detectType);
                }
            }

            @Override
            public void onFail(DeviceScanTask task) {
                processDeviceScanFail(task);
            }

            @Override
            public void onFinish(DeviceScanTask task, int result, List<InfectedObj> detectedList) {
                taskMap.remove(task);
                finishTime = System.currentTimeMillis();
                reportEventOdsScanComplete(task.getRequest(), detectedList);
                reportOdsScan(task.getRequest(), (finishTime - startTime));

                processDeviceScanFinish(task, result, detectedList);
                reportScanSummary(task.getRequest(), (finishTime - startTime),
                        result, isDeltaScan, netWorkType);

                // Clearing the list forces the next onStart to rebuild it, so the summary bucket
                // reflects the apps installed when that scan begins.
                mApps = null;
                mTotal = 0;
                scannedAppBucket = null;
                netWorkType = null;
                isDeltaScan = false;
            }

            @Override
            public void onReport(DeviceScanTask task, ScanObj scanObj) {
                if (scanObj != null) {
                    Integer FailType = (Integer)scanObj.getToken("CloudAppScanner.FailType");
                    Integer FailCode = (Integer)scanObj.getToken("CloudAppScanner.FailCode");

                    if (null != FailType) {
                        if(Logger.isLoggable(TAG, Log.DEBUG)) Logger.d(TAG, "cloud scan failed type is " + FailType.intValue());
                    }

                    if (null != FailCode) {
                        if(Logger.isLoggable(TAG, Log.DEBUG)) Logger.d(TAG, "cloud scan failed  code is " + FailCode.intValue());
                    }

                    if (!isDeltaScan) {
                        Boolean isDelta = (Boolean)scanObj.getToken("DeltaAppScan.IsDeltaScan");
                        if (isDelta != null && isDelta) {
                            isDeltaScan = true;
                            scanObj.detachToken("DeltaAppScan.IsDeltaScan");
                        }
                    }

                    if (FailType != null && FailType.intValue() == 2
                            || FailType != null && FailType.intValue() == 1) {
                        if (FailCode != null) {
                            int httpErrCode = FailCode.intValue();
                            String errstr = "<HTTP Error + " + httpErrCode + ">";
                            // taskMap keeps at most one cloud-lookup failure event per task. The
                            // unboxing here needs onStart to have stored false for this task
                            // before any onReport call.
                            if (!taskMap.get(task)) {
                                reportEventCloudLookUpFailed(errstr, netWorkType);
                                taskMap.put(task, true);
                            }
                        } else {
                            if (!taskMap.get(task)) {
                                reportEventCloudLookUpFailed("No Network", netWorkType);
                                taskMap.put(task, true);
                            } 
                        }
                    } else if (FailType != null && FailType.intValue() == 8) {
                        if (FailCode != null) {
                            int VsmSdkInternalErr = FailCode.intValue();
                            String errstr = "<Application Error + " + VsmSdkInternalErr + ">";
                            if (!taskMap.get(task)) {
                                reportEventCloudLookUpFailed(errstr, netWorkType);
                                taskMap.put(task, true);
                            }
                        }
                    }
                }
            }

            @Override
            public void onStart(DeviceScanTask task) {
                taskMap.put(task, false);
                if (mApps == null) {
                    mApps = getDownloadedApps();
                    mTotal = mApps.size();
                    scannedAppBucket = getScannedAppsBucket(mTotal);
                }
                netWorkType = getNetWorkType(mContext);
                startTime = System.currentTimeMillis();

                prevScheMcs = VSMConfigSettings.getBoolean(mContext,
                        "enable_prevent_schedule_mcs_scan_by_cloud", true);
                prevDevMcs = VSMConfigSettings.getBoolean(mContext,
                        "enable_prevent_mcs_scan_by_cloud", true);

                if(Logger.isLoggable(TAG, Log.DEBUG))
                {
                    Logger.d(TAG, "enable_prevent_schedule_mcs_scan_by_cloud : " +
                            prevScheMcs);
                    Logger.d(TAG, "enable_prevent_mcs_scan_by_cloud : " +
                            prevDevMcs);
                }

                processDeviceScanStart(task);
                reportEventOdsScanStart(task.getRequest());
            }

            @Override
            public void onThreatDetected(DeviceScanTask task,
                    InfectedObj detectedSource) {
                expireToSkipScan(task, detectedSource.getScanObj());
                processDeviceScanThreatDetected(task, detectedSource);
            }

        };

        // Real-time scans keep a single start time and network type, overwritten at every
        // onScanStart. Detections are handled in bulk at onScanFinish rather than per object in
        // onScanDetect.
        mOasObserver = new RealtimeScanMgr.RealtimeScanObserver() {

            long startTime = 0;
            long finishTime = 0;
            private String netWorkType = null;
            @Override
            public void onScanClean(ScanObj scanObj, int detectType) {
                if(mSdkThreatMgr != null) {
                    mSdkThreatMgr.reportClean(scanObj.getScanObjectUri(), detectType);
                }
            }

            @Override
            public void onScanDetect(InfectedObj detected) {
            }

            @Override
            public void onScanFinish(String scanType,
                    String contentUri, List<InfectedObj> results) {
                finishTime = System.currentTimeMillis();
                // Message scans (OasScanMsg) send no timing, summary or malware-detected events,
                // matching onScanStart, which sends no start event for them.
                // processRealtimeScanFinish still runs for every scan type.
                if (!scanType.equals("OasScanMsg")) {
                    reportTimingOasScan(finishTime - startTime, netWorkType);
                    reportEventOasScanComplete(results);
                }

                Logger.d(TAG, "Real-time scan finished.");

                processRealtimeScanFinish(scanType, contentUri, results);
            }

            @Override
            public void onScanStart(String scanType, String contentUri) {
                Logger.d(TAG, "Real-time scan started.");

                netWorkType = getNetWorkType(mContext);
                startTime = System.currentTimeMillis();

                if (mContext != null) {
                    if (!scanType.equals("OasScanMsg")) {
                        reportEventRealTimeScan(mContext, scanType);
                    }
                }
            }
        };
    }
    
    /**
     * Sends one malware-detected event per InfectedObj, so an empty list sends nothing. The label
     * comes from the scan object's class. App objects also carry the app name, version name and
     * package name, resolved through PackageUtils. Only the first threat of each object fills the
     * name and type fields, so each object needs at least one threat.
     */
    private void reportEventMalwareDetected(Context context, String trigger, List<InfectedObj> results) {
        ReportManager reportManager = new ReportManagerDelegate(context);
        if (reportManager != null && reportManager.isAvailable()) {
            for (InfectedObj scanResult : results) {
                Report event = ReportBuilder.build("event");
                event.putField("event", "security_scan_malware_detected");
                event.putField("category", "Security Scan");
                event.putField("action", "Malware Detected");
                event.putField("feature", "Security");

                if (!TextUtils.isEmpty(trigger)) {
                    event.putField("trigger", trigger);
                }

                event.putField("interactive", "false");

                String label = null;
                if (scanResult != null && scanResult.getScanObj() != null) {
                    if (scanResult.getScanObj() instanceof AppScanObj) {
                        label = "Application";

                        String pkgName = scanResult.getScanObj().getID();
                        String name = PackageUtils.getAppName(context, pkgName);
                        String ver = PackageUtils.getAppVerName(context, pkgName);

                        event.putField("&cd13", name);
                        event.putField("&cd14", ver);
                        event.putField("&cd15", pkgName);
                        
                    } else if (scanResult.getScanObj() instanceof FileScanObj) {
                        label = "File";
                    } else if (scanResult.getScanObj() instanceof MessageBaseScanObj) {
                        label = "Message";
                    }
                }

                event.putField("&cd26", scanResult.getThreats()[0].getName());
                event.putField("&cd27", scanResult.getThreats()[0].getType().toString());

                if (label != null) {
                    event.putField("label", label);
                }

                reportManager.report(event);
                Logger.d("REPORT", "reportEventMalwareDetected.");
            }
        }
    }

    /**
     * Builds the report manager from mContext but resolves app details with the context argument.
     * The label comes from the threat's content-type string, and SMS and MMS both map to
     * "Message". A null threat sends nothing.
     */
    private void reportEventMalwareRemoved(Context context, Threat threat) {
        String label = null;
        Report event = null;

        ReportManager reportManager = new ReportManagerDelegate(mContext);
        if (reportManager != null && reportManager.isAvailable()) {
            if(threat != null) {
                event = ReportBuilder.build("event");
                event.putField("event", "security_scan_malware_removed");
                event.putField("category", "Security Scan");
                event.putField("action", "Malware Removed");
                event.putField("feature", "Security");
                event.putField("interactive", "true");
                event.putField("desired", "true");

                if (threat.getInfectedObjType().equals(ContentType.APP.getTypeString())) {
                    label = "Application";

                    String pkgName = threat.getInfectedObjID();
                    String name = PackageUtils.getAppName(context, pkgName);
                    String ver = PackageUtils.getAppVerName(context, pkgName);

                    event.putField("&cd13", name);
                    event.putField("&cd14", ver);
                    event.putField("&cd15", pkgName);
                } else if (threat.getInfectedObjType().equals(ContentType.FILE.getTypeString())) {
                    label = "File";
                } else if (threat.getInfectedObjType().equals(ContentType.SMS.getTypeString())
                        || threat.getInfectedObjType().equals(ContentType.MMS.getTypeString())) {
                    label = "Message";
                }

                event.putField("&cd26", threat.getName());
                event.putField("&cd27", threat.getType().toString());

                if (label != null) {
                    event.putField("label", label);
                }
                reportManager.report(event);
                Logger.d("REPORT", "reportEventMalwareRemoved");
            }
        }
    }

    /**
     * The label and the network-type field are added only when they are non-null. The interactive,
     * userInitiated and desired fields are fixed strings for this event.
     */
    private void reportEventCloudLookUpFailed(String label, String netWorkType) {
        Logger.d("REPORT", "into reportEventCloudLookUpFailed");
        ReportManager reportMgr = new ReportManagerDelegate(mContext);
        if (reportMgr.isAvailable()) {
            Report event = ReportBuilder.build("event");
            event.putField("event", "ops_mc_lookup_failed");
            event.putField("feature", "Operations");
            event.putField("category", "Operations");
            event.putField("action", "MC Lookup Failed");
            event.putField("interactive", String.valueOf(false));
            event.putField("userInitiated", String.valueOf(true));
            event.putField("desired", String.valueOf(false));
            if (label != null) {
                event.putField("label", label);
            }
            if (netWorkType != null) {
                event.putField("&cd36", netWorkType);
            }
            reportMgr.report(event);
        }
    }

    /**
     * Only the initial, scheduled and widget scan types build an event; manual scans and any other
     * type send nothing. For scheduled scans, OssType 1 gives trigger "Delayed" and any other
     * value, including the default 2, gives "Immediate". The shared category, action and feature
     * fields, plus any non-null per-type fields, are added after the type branch.
     */
    private void reportEventOdsScanStart(DeviceScanRequest request) {
        ReportManager reportManager = new ReportManagerDelegate(mContext);

        if (reportManager != null && reportManager.isAvailable() && mContext != null) {
            Report event = null;
            boolean flag1 = VsmConfig.getInstance(mContext).getBoolValue("SETTINGS", "OasSwitch", false);
            boolean flag2 = VsmConfig.getInstance(mContext).getBoolValue("SETTINGS", "OssSwitch", false);
            boolean flag3 = VsmConfig.getInstance(mContext).getBoolValue("SETTINGS", "FilesScan", false);

            String scanType = "";
            String screen = null;
            String trigger = null;
            String label = null;
            String interactive = null;
            String userInitiated = null;
            String desired = null;
            if(request instanceof VsmScanRequest) {
                scanType = ((VsmScanRequest) request).scanType;
                if(TextUtils.isEmpty(scanType)) {
                    screen = null;
                } else if(scanType.equals("DeviceScanInitial")) {
                    event = ReportBuilder.build("event");
                    event.putField("event", "security_scan_initial");

                    event.putField("&cd21", flag1 ? "Enabled":"Disabled");
                    event.putField("&cd22", flag2 ? "Enabled":"Disabled");
                    event.putField("&cd23", flag3 ? "Enabled":"Disabled");
                    
                    screen = "Application - Main Screen";
                    trigger = null;
                    label = "Initial Scan";
                    interactive = "true";
                    userInitiated = null;
                    desired = null;
                } else if(scanType.equals("DeviceScanSchedule")) {
                    int scanScheduledType = VsmConfig.getInstance(mContext).getIntValue(
                            "SETTINGS", "OssType", 2);

                    trigger = "Immediate";
                    if (scanScheduledType == 1) {
                        trigger = "Delayed";
                    }

                    event = ReportBuilder.build("event");
                    event.putField("event", "security_scan_scheduled");
                    event.putField("&cd21", flag1 ? "Enabled":"Disabled");
                    event.putField("&cd23", flag3 ? "Enabled":"Disabled");
                    event.putField("&cd22", flag2 ? "Enabled":"Disabled");
                    
                    screen = null;
                    label = "Scheduled Scan";
                    interactive = null;
                    userInitiated = null;
                    desired = null;
                } else if(scanType.equals("DeviceScanWidget")) {
                    event = ReportBuilder.build("event");
                    event.putField("event", "security_scan_widget");
                    event.putField("&cd21", flag1 ? "Enabled":"Disabled");
                    event.putField("&cd22", flag2 ? "Enabled":"Disabled");
                    event.putField("&cd23", flag3 ? "Enabled":"Disabled");
                    
                    screen = "Widget - Green State";
                    trigger = null;
                    label = "Widget - Scan Now";
                    interactive = "true";
                    userInitiated = "true";
                    desired = "true";
                }
            }

            if(event != null) {
                event.putField("category", "Security Scan");
                event.putField("action", "Scan Initiated");
                event.putField("feature", "Security");
                if(screen != null) {
                    event.putField("screen", screen);
                }
                if(trigger != null) {
                    event.putField("trigger", trigger);
                }
                if(label != null) {
                    event.putField("label", label);
                }

                if (interactive != null) {
                    event.putField("interactive", interactive);
                }

                if (userInitiated != null) {
                    event.putField("userInitiated", userInitiated);
                }

                if (desired != null) {
                    event.putField("desired", desired);
                }

                reportManager.report(event);
                Logger.d("REPORT", "reportEventOdsScanStart for " + scanType);
            }
        }
    }

    /**
     * The label from getScanTrigger is null for unmapped scan types and is passed through
     * unchanged.
     */
    private void reportOdsScan(DeviceScanRequest request, long scanTime) {
        reportTimingScanComplete(getScanTrigger(request), scanTime);
    }

    /**
     * Sends two reports with the same label and settings fields: a timing report with the duration
     * in milliseconds under "time", and an event with the same number under "value". All three
     * settings default to false here.
     */
    private void reportTimingScanComplete(String label, long scanTime) {
        ReportManager reportManager = new ReportManagerDelegate(mContext);
        if (reportManager != null && reportManager.isAvailable()) {
            Report event = ReportBuilder.build("timing");
            event.putField("event", "security_scan_complete");
            event.putField("feature", "Security");
            event.putField("category", "Security Scan");
            event.putField("action", "Scan Complete");
            event.putField("label", label);
            event.putField("time", String.valueOf(scanTime));

            boolean flag1 = VsmConfig.getInstance(mContext).getBoolValue("SETTINGS", "OasSwitch", false);
            boolean flag2 = VsmConfig.getInstance(mContext).getBoolValue("SETTINGS", "OssSwitch", false);
            boolean flag3 = VsmConfig.getInstance(mContext).getBoolValue("SETTINGS", "FilesScan", false);

            event.putField("&cd21", flag1 ? "Enabled":"Disabled");
            event.putField("&cd22", flag2 ? "Enabled":"Disabled");
            event.putField("&cd23", flag3 ? "Enabled":"Disabled");
            reportManager.report(event);
            Logger.d("REPORT", "reportTimingScanComplete: " + scanTime);

            Report event1 = ReportBuilder.build("event");
            event1.putField("event", "security_scan_complete");
            event1.putField("feature", "Security");
            event1.putField("category", "Security Scan");
            event1.putField("action", "Scan Complete");
            event1.putField("label", label);
            event1.putField("value", String.valueOf(scanTime));

            event1.putField("&cd21", flag1 ? "Enabled":"Disabled");
            event1.putField("&cd22", flag2 ? "Enabled":"Disabled");
            event1.putField("&cd23", flag3 ? "Enabled":"Disabled");
            reportManager.report(event1);
        }
    }

    /**
     * Converts the duration to whole seconds for both the value and the time bucket. For example,
     * 95000 ms gives value 95 and bucket "120". FilesScan defaults to true in this event.
     * Real-time summaries always report "1" for the scanned-app field; device scans report the
     * cached scannedAppBucket.
     */
    private void reportEventScanSummary(String label, long scanTime, boolean isDeltaScan, String netWorkType) {
        ReportManager reportManager = new ReportManagerDelegate(mContext);
        if (reportManager != null && reportManager.isAvailable()) {
            Report event = ReportBuilder.build("event");
            event.putField("event", "security_scan_summary");
            event.putField("feature", "Security");
            event.putField("category", "Security Scan");
            event.putField("action", "Scan summary");
            event.putField("label", label);
            event.putField("value", String.valueOf((int)scanTime / 1000));

            boolean flag1 = VsmConfig.getInstance(mContext).getBoolValue("SETTINGS", "OasSwitch", false);
            boolean flag2 = VsmConfig.getInstance(mContext).getBoolValue("SETTINGS", "OssSwitch", false);
            boolean flag3 = VsmConfig.getInstance(mContext).getBoolValue("SETTINGS", "FilesScan", true);

            event.putField("&cd21", flag1 ? "Enabled":"Disabled");
            event.putField("&cd22", flag2 ? "Enabled":"Disabled");
            event.putField("&cd23", flag3 ? "Enabled":"Disabled");
            event.putField("&cd30", isDeltaScan ? "Delta" : "Not Delta");

            if ("Real-Time Scan".equals(label)) {
                event.putField("&cd31", "1");
            } else {
                event.putField("&cd31", scannedAppBucket);
            }

            event.putField("&cd32", getScanTimeBucket(((int)scanTime) / 1000));

            // The database and engine versions are added only when McsScanEngine.getInstance
            // returns an engine.
            McsScanEngine engine = McsScanEngine.getInstance();
            if (engine != null) {
                String dbVersion = engine.getDatabaseVersion();
                String engineVersion = engine.getEngineVersion();

                event.putField("&cd33", dbVersion);
                event.putField("&cd34", engineVersion);
            }

            if (!TextUtils.isEmpty(netWorkType)) {
                event.putField("&cd36", netWorkType);
            }

            reportManager.report(event);
        }
    }

    /**
     * Canceled scans, result 4, send no summary; any other result does.
     */
    private void reportScanSummary(DeviceScanRequest request, long scanTime, int result,
            boolean isDeltaScan, String netWorkType) {
        String label = getScanTrigger(request);

        // result 4: the scan was canceled
        if (result != 4) {
            reportEventScanSummary(label, scanTime, isDeltaScan, netWorkType);
        }
    }
    
    /**
     * When the update started with no network, the label is "No NetWork". Otherwise the update
     * status is mapped: -4 to -1, 1 and 2 give "<MCS Error + n>", and any other status gives an
     * empty label. For example, status -3 on WiFi gives "<MCS Error + -3>". The old version,
     * engine version, new version and network type are always put, even when null.
     */
    private void reportEventUpdateFailed(UpdateProfile profile, String mcsEngineVersion, String netWorkType) {
        Logger.d("REPORT", "reportEventUpdateFailed");
        ReportManager reportManager = new ReportManagerDelegate(mContext);
        if (reportManager.isAvailable()) {
            Report event = ReportBuilder.build("event");
            String label = "";
            event.putField("event", "ops_dat_update_failed");
            event.putField("feature", "Operations");
            event.putField("category", "Operations");
            event.putField("action", "DAT Update Failed");
            if ("No Network".equals(netWorkType)) {
                label = "No NetWork";
            } else {
                switch (profile.getUpdateStatus()) {
                case -2:
                    label = "<MCS Error + -2>";
                    break;
                case -3:
                    label = "<MCS Error + -3>";
                    break;
                case -4:
                    label = "<MCS Error + -4>";
                    break;
                case -1:
                    label = "<MCS Error + -1>";
                    break;
                case 1:
                    label = "<MCS Error + 1>";
                    break;
                case 2:
                    label = "<MCS Error + 2>";
                    break;
                default:
                    label = "";
                    break;
                }
            }
            event.putField("label", label);
            event.putField("&cd33", profile.getOldVer());
            event.putField("&cd34", mcsEngineVersion);
            event.putField("&cd35", profile.getNewVer());
            event.putField("&cd36", netWorkType);
            event.putField("interactive", String.valueOf(false));
            event.putField("userInitiated", String.valueOf(true));
            event.putField("desired", String.valueOf(false));
            reportManager.report(event);
        }
    }

    /**
     * Maps the scan type to the same labels as getScanTrigger, then sends one malware-detected
     * event per detected object. The manager's availability is checked here and again inside
     * reportEventMalwareDetected.
     */
    private void reportEventOdsScanComplete(DeviceScanRequest request, List<InfectedObj> detected) {
        String label = null;

        ReportManager reportManager = new ReportManagerDelegate(mContext);
        if (reportManager != null && reportManager.isAvailable()) {
            if (request instanceof VsmScanRequest) {
                String scanType = ((VsmScanRequest) request).scanType;
                if (!TextUtils.isEmpty(scanType)) {
                    if (scanType.equals("DeviceScanInitial")) {
                        label = "Initial Scan";
                    } else if (scanType.equals("DeviceScanManual")) {
                        label = "In-App Manual Scan";
                    } else if (scanType.equals("DeviceScanSchedule")) {
                        label = "Scheduled Scan";
                    } else if (scanType.equals("DeviceScanWidget")) {
                        label = "Widget Manual Scan";
                    }
                }
            }

            if (mContext != null) {
                reportEventMalwareDetected(mContext, label, detected);
            }
        }
    }
    
    /**
     * Real-time detections use the fixed trigger "Real-Time Scan" instead of a scan-type mapping.
     */
    private void reportEventOasScanComplete(List<InfectedObj> detected) {
        if (mContext != null) {
            reportEventMalwareDetected(mContext, "Real-Time Scan", detected);
        }
    }

    /**
     * The trigger is "Application", "File" or "Message" for the three OAS scan types, and is
     * omitted for any other type. The local names are swapped, but as in the other events &cd21
     * carries OasSwitch and &cd22 carries OssSwitch.
     */
    private void reportEventRealTimeScan(Context context, String scanType) {
        String label = null;
        ReportManager reportManager = new ReportManagerDelegate(context);
        if (reportManager != null && reportManager.isAvailable()) {
            Report event = ReportBuilder.build("event");
            event.putField("event", "security_scan_real_time");
            event.putField("category", "Security Scan");
            event.putField("feature", "Security");
            event.putField("action", "Scan Initiated");
            event.putField("label", "Real Time Scan");


            if (scanType.equals("OasScanApp")) {
                label = "Application";
            } else if (scanType.equals("OasScanFile")) {
                label = "File";
            } else if (scanType.equals("OasScanMsg")) {
                label = "Message";
            }
            if (label != null) {
                event.putField("trigger", label);
            }

            boolean flag1 = VsmConfig.getInstance(mContext).getBoolValue("SETTINGS", "OssSwitch", false);
            boolean flag2 = VsmConfig.getInstance(mContext).getBoolValue("SETTINGS", "OasSwitch", false);
            boolean flag3 = VsmConfig.getInstance(mContext).getBoolValue("SETTINGS", "FilesScan", false);

            event.putField("&cd21", flag2 ? "Enabled":"Disabled");
            event.putField("&cd23", flag3 ? "Enabled":"Disabled");
            event.putField("&cd22", flag1 ? "Enabled":"Disabled");
            reportManager.report(event);
            Logger.d("REPORT", "reportEventRealTimeScan:" + label);
        }
    }

    /**
     * A real-time scan sends the same completion pair as a device scan, plus a summary that is
     * never marked as a delta scan.
     */
    private void reportTimingOasScan(long scanTime, String netWorkType) {
        reportTimingScanComplete("Real-Time Scan", scanTime);
        reportEventScanSummary("Real-Time Scan", scanTime, false, netWorkType);
    }

    /**
     * mStarted makes repeated calls harmless. Each SDK manager is registered only if it exists.
     * ScanAction and PupScan are cached before the config observer is registered. The PUP threat
     * filter itself is only changed later, by onConfigChanged.
     */
    public void start() {
        if(mStarted == false) {

            ThreatMgr mgrImpl = (ThreatMgr)(VirusScanMgr.getInstance(mContext).
                    getVsmMgr("sdk:ThreatMgr"));

            if(mgrImpl != null) {
                mgrImpl.registerThreatChangeObserver(mThreatObserver);
            }
                
            McsUpdateMgr update = (McsUpdateMgr)VirusScanMgr.
                    getInstance(mContext).getVsmMgr("sdk:McsUpdateMgr");
            if(update != null) {
                update.registerUpdateObserver(mUpdateObserver);
            }

            DeviceScanMgr scan = (DeviceScanMgr)VirusScanMgr.
                    getInstance(mContext).getVsmMgr("sdk:DeviceScanMgr");
            if(scan != null) {
                scan.registerDeviceScanMgrObserver(mOdsObserver);
            }

            RealtimeScanMgr rts = (RealtimeScanMgr)VirusScanMgr.
                        getInstance(mContext).getVsmMgr("sdk:RealtimeScanMgr");
            if(rts != null) {
                rts.registerRealtimeScanObserver(mOasObserver);
            }

            mScanAction= VsmConfig.getInstance(mContext).getIntValue(
                    "SETTINGS", "ScanAction", 0);
            mIsPupChecked = VsmConfig.getInstance(mContext).getBoolValue("SETTINGS", "PupScan", true);
            VsmConfig.getInstance(mContext).registerConfigChangeObserver(this);

            mStarted = true;
        }
    }

    /**
     * Reverses start(): it unregisters each observer from whichever managers exist and drops the
     * config observer. Cached settings and the singleton stay in place.
     */
    public void stop() {
        if(mStarted == true) {

            ThreatMgr mgrImpl = (ThreatMgr)(VirusScanMgr.getInstance(mContext).
                    getVsmMgr("sdk:ThreatMgr"));

            if(mgrImpl != null) {
                mgrImpl.unregisterThreatChangeObserver(mThreatObserver);
            }

            McsUpdateMgr update = (McsUpdateMgr)VirusScanMgr.
                    getInstance(mContext).getVsmMgr("sdk:McsUpdateMgr");
            if(update != null) {
                update.unregisterUpdateObserver(mUpdateObserver);
            }

            DeviceScanMgr scan = (DeviceScanMgr)VirusScanMgr.
                    getInstance(mContext).getVsmMgr("sdk:DeviceScanMgr");
            if(scan != null) {
                scan.unregisterDeviceScanMgrObserver(mOdsObserver);
            }

            RealtimeScanMgr rts = (RealtimeScanMgr)VirusScanMgr.
                    getInstance(mContext).getVsmMgr("sdk:RealtimeScanMgr");
            if(rts != null) {
                rts.unregisterRealtimeScanObserver(mOasObserver);
            }

            VsmConfig.getInstance(mContext).unregisterConfigChangeObserver(this);

            mStarted = false;
        }
    }
   /**
    * Scheduled scans are flagged so that preProcess keeps PUPs for them and addThreat receives the
    * schedule context. When preProcess reports that the object was dropped or deleted, none of its
    * threats is added.
    */
   private void processDeviceScanThreatDetected(DeviceScanTask task, InfectedObj result) {
       boolean isScheduleScan = false;
       if(task.getRequest() instanceof VsmScanRequest) {
           String scanType = ((VsmScanRequest) task.getRequest()).scanType;
           isScheduleScan = "DeviceScanSchedule".equals(scanType);
       }
       
       if(!preProcess(result, isScheduleScan, false)){
           for (int i = 0; i < result.getThreats().length; i++) {
               Threat threat = result.getThreats()[i];
               ThreatMgr sdkThreatMgr = (ThreatMgr)(VirusScanMgr.getInstance(mContext).
                     getVsmMgr("sdk:ThreatMgr"));
              if(sdkThreatMgr != null) {
                 sdkThreatMgr.addThreat(isScheduleScan, threat);
              }
           }
       }
   }

   /**
    * Registers a fresh stop-scan receiver and resets the deleted count before anything is logged.
    * Manual and remote scans only write a log record. Scheduled, initial, boot and insertion scans
    * also show a ticker. The initial scan sets the init-scan status to 1; processDeviceScanFinish
    * later sets it to 3 or 2.
    */
   private void processDeviceScanStart(DeviceScanTask task) {
       String message = null;
       String triggerName = "unknown";
       
       if (task.getRequest() instanceof VsmScanRequest) {
           triggerName = ((VsmScanRequest) task.getRequest()).scanType;
       }
       
       mExStopReceiver = new ExStopScanReceiver();
       IntentFilter filter = new IntentFilter();
       filter.addAction(Customization.getInstance(mContext).
          getCustomizedString(Customization.CustomizedString.ACTION_STOP_SCAN));
       mContext.registerReceiver(mExStopReceiver, filter);
       
       synchronized (SYNC_DELETED_COUNT) {
           mOdsDeletedCount = 0;
       }

       if(Logger.isLoggable(TAG, Log.DEBUG))
           Logger.d(TAG, "Device scan started: " + triggerName);

       int priority = mContext.getResources().getInteger(R.integer.vsm_ntf_priority_scan_started);

       if (triggerName.equals("DeviceScanManual") ||
           triggerName.equals("DeviceScanRemote")) {
           LogUtils.write(mContext, R.string.vsm_str_log_record_manual_scan_started);
       } else if (triggerName.equals("DeviceScanSchedule")) {
           LogUtils.write(mContext, R.string.vsm_str_log_record_schedule_scan_started);
           message = mContext.getString(R.string.vsm_str_log_record_schedule_scan_started);
       } else if (triggerName.equals("DeviceScanInitial")) {
           LogUtils.write(mContext, R.string.vsm_str_log_record_initial_scan_started);
           message = mContext.getString(R.string.vsm_str_log_record_initial_scan_started);
           VsmInitScan.getInstance(mContext).setVsmInitScanStatus(1);
       } else if (triggerName.equals("OasScanBoot")) {
           try {
               // Boot and insertion scans take the first query directory of the first content
               // item, which must be a FileEnumerator. A wrong cast, an empty list or a missing
               // directory is caught, so no log record or ticker is written for that scan.
               List<String> taskInfos = ((FileEnumerator) task.getRequest().contentList.get(0)).getQueryDirectories();
               if (taskInfos != null && taskInfos.size() > 0) {
                   String taskMsg = taskInfos.get(0);
                   if (taskMsg != null) {
                       LogUtils.write(mContext, R.string.vsm_str_log_record_on_boot_scan_started, taskMsg);
                       message = mContext.getString(R.string.vsm_str_log_record_on_boot_scan_started, taskMsg);
                   }
               }
           } catch (Exception exc) {
               Logger.d(TAG, "mOdsObserver OAS_SCAN_BOOT exception: ", exc);
           }
       } else if (triggerName.equals("OasScanInsertion")) {
           try {
               List<String> taskInfos = ((FileEnumerator) task.getRequest().contentList.get(0)).getQueryDirectories();
               if (taskInfos != null && taskInfos.size() > 0) {
                   String taskMsg = taskInfos.get(0);
                   if (taskMsg != null) {
                       LogUtils.write(mContext, R.string.vsm_str_log_record_on_insertion_scan_started, taskMsg);
                       message = mContext.getString(R.string.vsm_str_log_record_on_insertion_scan_started, taskMsg);
                   }
               }
           } catch (Exception exc) {
               Logger.d(TAG, "mOdsObserver OAS_SCAN_INSERTION exception: ", exc);
           }
       }

       if (message != null) {
           NotifyUtils.showTicker(mContext, priority, message);
       }
   }

   /**
    * Returns true only when the URI was newly added to the set. An empty URI, or one already
    * present, returns false. The set is recreated if it has been nulled.
    */
   public boolean addRemovingThreat(String threatUri) {
       boolean isFailed = false;
       if (!TextUtils.isEmpty(threatUri)) {
           synchronized (SYNC_REMOVING_THREATS) {
               if (mRemovingThreats == null) {
                   mRemovingThreats = new HashSet<String>();
               }
               if (Logger.isLoggable("Share_Trigger", Log.DEBUG)) {
                   Logger.d("Share_Trigger", "add waiting threat: " + threatUri);
               }
               isFailed = mRemovingThreats.add(threatUri);
           }
       }
       return isFailed;
   }

   /**
    * Read under the same lock used for the increments in preProcess, so callers see a consistent
    * count.
    */
   public int getOdsDeletedCount() {
       synchronized (SYNC_DELETED_COUNT) {
           return mOdsDeletedCount;
       }
   }

   /**
    * The check and the removal run under one lock, so each registered URI raises the share trigger
    * count at most once, even when several removal events arrive for it. Removals for URIs that
    * were never registered are only logged.
    */
   public void handleRemovingThreat(Threat threat) {
       if (threat != null) {
           String threatUri = threat.getInfectedObjUri();
           Logger.d("Share_Trigger", "handleRemovingThreat, threat uri is: " + threatUri);
           synchronized (SYNC_REMOVING_THREATS) {
               if (this.isThreatWaitingRemove(threatUri)) {
                   Logger.d("Share_Trigger", "handleRemovingThreat, increase trigger count for "
                           + threatUri);
                   this.removeRemovingThreat(threatUri);
                   ShareManager.getInstance(mContext).increaseTriggerCount("vsm_share", 1L);
               } else {
                   Logger.d("Share_Trigger", "handleRemovingThreat, " + threatUri
                           + " is not waiting to remove");
               }
           }
       }
   }

   /**
    * Empty URIs return false without taking the lock.
    */
   private boolean isThreatWaitingRemove(String threatUri) {
       boolean ret = false;
       if (!TextUtils.isEmpty(threatUri)) {
           synchronized (SYNC_REMOVING_THREATS) {
               if (mRemovingThreats != null) {
                   ret = mRemovingThreats.contains(threatUri);
               }
           }
       }
       return ret;
   }

   /**
    * Returns whether the URI was present. A null set returns false.
    */
   public boolean removeRemovingThreat(String threatUri) {
       boolean removed = false;
       synchronized (SYNC_REMOVING_THREATS) {
           if (mRemovingThreats != null) {
               if (Logger.isLoggable("Share_Trigger", Log.DEBUG)) {
                   Logger.d("Share_Trigger", "remove waiting threat: " + threatUri);
               }
               removed = mRemovingThreats.remove(threatUri);
           }
       }
       return removed;
   }
   
   /**
    * Returns true when the caller must not add the object's threats, in two cases. First, a
    * non-scheduled scan with PupScan off meets a PUP or Suspicious threat. Second, ScanAction is 1
    * and the SMS, MMS, file or app object is deleted successfully. When deletion fails, or the
    * content type is none of these, it returns false and the threats are added as usual.
    */
   private boolean preProcess(InfectedObj result, boolean isSchedule, boolean isRealtime) {
       boolean remove = false;
       // Scheduled scans skip this check, so they keep PUP and Suspicious detections even with
       // PupScan off.
       if(!mIsPupChecked && !isSchedule){
           for(int index=0; index<result.getThreats().length; index++) {
               Threat threat = result.getThreats()[index];
               if (threat.getType().equals(Threat.Type.PUP) || threat.getType().equals(Threat.Type.Suspicious)) return true;
           }
       }

       // scan action 1: delete detected objects automatically
       if (mScanAction == 1) {
           // Only the first threat drives the detection and deletion log records, even when the
           // object carries several.
           Threat threat = result.getThreats()[0];
           String name = threat.getName();

           if (TextUtils.isEmpty(name)) {
               name = mContext.getString(R.string.vsm_str_empty_value);
           }

           if (ContentType.SMS.getTypeString().equals(result.getContentType()) ||
                   ContentType.MMS.getTypeString().equals(result.getContentType())) {
               String subject = MessageThreatUtils.getSubject(mContext, threat);
               String address = MessageThreatUtils.getAddress(mContext, threat);
               final String attachment = MessageThreatUtils.getAttachmentName(mContext, threat);

               if (mSdkThreatMgr.processExternalObj(ActionType.Delete.getTypeString(), result, null, true)) {

                  if (MessageThreatUtils.isThreatInAttach(mContext, threat)) {
                     LogUtils.logAttachDetected(mContext, attachment, subject, address, ThreatParser.getVirusName(threat));
                  } else {
                     LogUtils.logMsgDetected(mContext, subject, address, threat.getName());
                  }

                  LogUtils.logMsgDeleteSucc(mContext, subject, address);
                  // Real-time deletions are logged but never counted, so the count covers
                  // on-demand scans only.
                  if (!isRealtime) {
                      synchronized (SYNC_DELETED_COUNT) {
                          mOdsDeletedCount++;
                      }
                  }

                  remove = true;
               }
           } else if (ContentType.FILE.getTypeString().equals(result.getContentType())) {
              if (mSdkThreatMgr.processExternalObj(ActionType.Delete.getTypeString(), result, null, true)) {
                 LogUtils.logFileDetected(mContext, threat.getInfectedObjName(), threat.getName());
                 if (!isRealtime) {
                     synchronized (SYNC_DELETED_COUNT) {
                         mOdsDeletedCount++;
                     }
                 }
                 LogUtils.logFileDeleteSucc(mContext, threat.getInfectedObjName());

                 remove = true;
              }
           } else if (ContentType.APP.getTypeString().equals(result.getContentType())) {
              if (mSdkThreatMgr.processExternalObj(ActionType.Delete.getTypeString(), result, null, true)) {
                  LogUtils.logPackageDetected(mContext, threat.getInfectedObjName(), threat.getName());

                  if (!isRealtime) {
                      synchronized (SYNC_DELETED_COUNT) {
                          mOdsDeletedCount++;
                      }
                  }
                  LogUtils.logPackageDeleteSucc(mContext, threat.getInfectedObjName());
                  remove = true;
          }
           }
       }
       return remove;
   }
   
   /**
    * Print the device scan report.
    */
   public static void printScanReport(ProgressReport report) {
      Logger.d(TAG, "Device scan finished");

      if (Logger.isLoggable(TAG, Log.DEBUG)) {
         Logger.d(TAG, "      elapsedTime --> " + report.elapsedTime);
         Logger.d(TAG, "     itemsScanned --> " + report.itemsScanned);
         Logger.d(TAG, "  subItemsScanned --> " + report.subItemsScanned);
         Logger.d(TAG, "    itemsInfected --> " + report.itemsInfected);
         Logger.d(TAG, "     threatsFound --> " + report.threatsFound);

         Set<String> contentType = report.perTypeItemsScanned.keySet();
         for (String type : contentType) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
               Logger.d(TAG, "  [" + type + "]");
            }

            AtomicLong scanned = report.perTypeItemsScanned.get(type);
            if (scanned != null) {
               Logger.d(TAG, "       scanned --> " + scanned);
            }

            AtomicLong subScanned = report.perTypeSubItemsScanned.get(type);
            if (subScanned != null) {
               Logger.d(TAG, "    subScanned --> " + subScanned);
            }

            AtomicLong infected = report.perTypeItemsInfected.get(type);
            if (infected != null) {
               Logger.d(TAG, "      infected --> " + infected);
            }

            AtomicLong threats = report.perTypeThreatsFound.get(type);
            if (threats != null) {
               Logger.d(TAG, "       threats --> " + threats);
            }
         }
      }
   }

   /**
    * Only manual, remote and scheduled scans write a failure record. Other types, and requests
    * that are not VsmScanRequest, are only logged to the debug log.
    */
   private void processDeviceScanFail(DeviceScanTask task) {
      String triggerName = "unknown";

      Logger.d(TAG, "Device scan failed.");

      if (task.getRequest() instanceof VsmScanRequest) {
         triggerName = ((VsmScanRequest) task.getRequest()).scanType;
      }

      if (triggerName.equals("DeviceScanManual") ||
          triggerName.equals("DeviceScanRemote")) {
         LogUtils.write(mContext, R.string.vsm_str_scan_result_failed);
      } else if (triggerName.equals("DeviceScanSchedule")) {
         LogUtils.write(mContext, R.string.vsm_str_log_record_schedule_scan_failed);
      }
   }

   // result 6: the scan completed, result 4: the scan was canceled
   private void processDeviceScanFinish(DeviceScanTask task, int result, List<InfectedObj> detected) {
       String triggerName = "unknown";
       String message = null;

       if (task.getRequest() instanceof VsmScanRequest) {
           triggerName = ((VsmScanRequest) task.getRequest()).scanType;
       }

       if (Logger.isLoggable(TAG, Log.DEBUG))
           Logger.d(TAG, "Device scan finished: " + triggerName);

       // The manual scan type read here is stored as LastScanType when a VsmScanRequest completes.
       int notifyConfig = VsmConfig.getInstance(mContext).getManualScanType();
       VsmConfig.ScanConfig brain = VsmConfig.getInstance(mContext).getManualScanConfig();
       boolean discardSSCache = ScanUtils.isFullScan(mContext, brain);

       int priority = mContext.getResources().getInteger(R.integer.vsm_ntf_priority_scan_finished);

       if (triggerName.equals("DeviceScanManual") ||
           triggerName.equals("DeviceScanRemote")) {
           if (result == 6) {
               LogUtils.write(mContext, R.string.vsm_str_scan_result_completed);
           } else if (result == 4) {
               LogUtils.write(mContext, R.string.vsm_str_scan_result_canceled);
           }
       } else if (triggerName.equals("DeviceScanSchedule")) {
           if (result == 6) {
               LogUtils.write(mContext, R.string.vsm_str_log_record_schedule_scan_completed);
               message = mContext.getString(R.string.vsm_str_log_record_schedule_scan_completed);
           } else if (result == 4) {
               LogUtils.write(mContext, R.string.vsm_str_log_record_schedule_scan_canceled);
               message = mContext.getString(R.string.vsm_str_log_record_schedule_scan_canceled);
           }
       } else if (triggerName.equals("DeviceScanInitial")) {
           if (result == 6) {
               LogUtils.write(mContext, R.string.vsm_str_log_record_initial_scan_completed);
               message = mContext.getString(R.string.vsm_str_log_record_initial_scan_completed);
               VsmInitScan.getInstance(mContext).setVsmInitScanStatus(3);
           } else if (result == 4) {
               LogUtils.write(mContext, R.string.vsm_str_log_record_initial_scan_canceled);
               message = mContext.getString(R.string.vsm_str_log_record_initial_scan_canceled);
               VsmInitScan.getInstance(mContext).setVsmInitScanStatus(2);
           }
       } else if (triggerName.equals("OasScanBoot")) {
           try {
               List<String> taskInfos = ((FileEnumerator) task.getRequest().contentList.get(0)).getQueryDirectories();
               if (taskInfos != null && taskInfos.size() > 0) {
                   String taskMsg = taskInfos.get(0);
                   if (taskMsg != null) {
                       if (result == 6) {
                           LogUtils.write(mContext, R.string.vsm_str_log_record_on_boot_scan_completed, taskMsg);
                           message = mContext.getString(R.string.vsm_str_log_record_on_boot_scan_completed, taskMsg);
                       } else if (result == 4) {
                           LogUtils.write(mContext, R.string.vsm_str_log_record_on_boot_scan_canceled, taskMsg);
                           message = mContext.getString(R.string.vsm_str_log_record_on_boot_scan_canceled, taskMsg);
                       }
                   }
               }
           } catch (Exception exc) {
           }
       } else if (triggerName.equals("OasScanInsertion")) {
           try {
               List<String> taskInfos = ((FileEnumerator) task.getRequest().contentList.get(0)).getQueryDirectories();
               if (taskInfos != null && taskInfos.size() > 0) {
                   String taskMsg = taskInfos.get(0);
                   if (taskMsg != null) {
                       if (result == 6) {
                           LogUtils.write(mContext, R.string.vsm_str_log_record_on_insertion_scan_completed, taskMsg);
                           message = mContext.getString(R.string.vsm_str_log_record_on_insertion_scan_completed, taskMsg);
                       } else if (result == 4) {
                           LogUtils.write(mContext, R.string.vsm_str_log_record_on_insertion_scan_canceled, taskMsg);
                           message = mContext.getString(R.string.vsm_str_log_record_on_insertion_scan_canceled, taskMsg);
                       }
                   }
               }
           } catch (Exception exc) {
           }
       }

       if (message != null) {
           NotifyUtils.showTicker(mContext, priority, message);
       }

       // LastScanDate is written when the scan was a full scan, when a date already exists, or
       // when the profile is disabled. For example, with the profile enabled, no stored date and a
       // partial scan, only LastScanType and LatestScanDate change. A full scan also sets the
       // init-scan status to 3.
       if (task.getRequest() instanceof VsmScanRequest) {
           if (result == 6) {
                String lastScan = VsmConfig.getInstance(mContext).getValue("SCAN", "LastScanDate");
                if (((VsmScanRequest) task.getRequest()).fullScan || (lastScan != null && lastScan.length() > 0) ||
                    !mIsVsmProfileEnabled) {
                    VsmConfig.getInstance(mContext).setValue("SCAN", "LastScanDate", String.valueOf(System.currentTimeMillis()));
                    VsmGlobal.notifyVsmScanStatusChange(mContext);
                    if (((VsmScanRequest) task.getRequest()).fullScan) {
                        VsmInitScan.getInstance(mContext).setVsmInitScanStatus(3);
                   }
                }
                VsmConfig.getInstance(mContext).setValue("SCAN", "LastScanType", String.valueOf(notifyConfig));
                VsmConfig.getInstance(mContext).setValue("SCAN", "LatestScanDate", String.valueOf(System.currentTimeMillis()));
           }
       }

       ProgressReport progress = task.getProgressReport();

       // The summary screen opens only for manual scans that were not stopped by the external stop
       // broadcast and that have a progress report.
       if ((mExStopReceiver == null || mExStopReceiver.mIsExStop == false))
       {

           if(task.getRequest() instanceof VsmScanRequest) {
               if(((VsmScanRequest) task.getRequest()).scanType.equals("DeviceScanManual")) {
                   if(progress != null) {
                       OdsSummary.tryLaunch(mContext, detected, progress, result);
                   }
               }
           }
       }

       // The receiver is unregistered and cleared last, after its flag has been read above.
       if (mExStopReceiver != null) {
           mContext.unregisterReceiver(mExStopReceiver);
           mExStopReceiver = null;
       }
   }

   /**
    * Each detection goes through preProcess as real-time. Kept detections are added to ThreatMgr
    * and, when ScanAction is 0, AlertDetails opens with the object's first threat for app, SMS,
    * MMS and file content. When an app scan finds nothing, the URI is used as a package name for
    * the clean ticker and log record. Any other empty result does nothing.
    */
   private void processRealtimeScanFinish(String type, String uri, List<InfectedObj> results) {
      if (results != null && results.size() > 0) {
          for (InfectedObj result : results) {
             Threat threat = result.getThreats()[0];

             if(!preProcess(result, false, true))
             {
                for (int i = 0; i < result.getThreats().length; i++) {
                   Threat detected = result.getThreats()[i];

                     ThreatMgr sdkThreatMgr = (ThreatMgr)(VirusScanMgr.getInstance(mContext).
                             getVsmMgr("sdk:ThreatMgr"));

                     if(sdkThreatMgr != null) {
                        sdkThreatMgr.addThreat(false, detected);
                     }
                }

                // scan action 0: notify the user
                if(mScanAction == 0){
                    String filter = result.getContentType();
                    if(filter != null){
                        if (filter.equals(ContentType.APP.getTypeString()) || filter.equals(ContentType.SMS.getTypeString())
                              || filter.equals(ContentType.MMS.getTypeString()) || filter.equals(ContentType.FILE.getTypeString())) {
                           Logger.d(TAG, "onScanDetect launch alert details.");
                           AlertDetails.show(mContext, threat);
                       }
                    }
                 }
             }
          }
      } else if ((type != null) && (type.equals("OasScanApp")) && (uri != null)) {
         String appPkg = PackageUtils.getAppName(mContext, uri);
         int priority = mContext.getResources().getInteger(R.integer.vsm_ntf_priority_package_clean);
         String message = mContext.getString(R.string.vsm_str_statusbar_notify_package_is_clean, appPkg);
         LogUtils.write(mContext, R.string.vsm_str_log_record_scanned_pkg, appPkg);
         NotifyUtils.showTicker(mContext, priority, message);
      }
   }

   /**
    * An empty threat name is replaced by a placeholder string, except for attachment records,
    * which use ThreatParser's name. Unknown object types get no log record. The notification is
    * always refreshed with false.
    */
   private void processThreatAdded(Threat threat) {
      String objectType = threat.getInfectedObjType();
      String virusName = threat.getName();

      if (TextUtils.isEmpty(virusName))
      {
         virusName = mContext.getString(R.string.vsm_str_empty_value);
      }

      if (Logger.isLoggable(TAG, Log.DEBUG))
         Logger.d(TAG, objectType + " threat added.");

      if (objectType.equals(ContentType.APP.getTypeString())) {
         LogUtils.logPackageDetected(mContext, threat.getInfectedObjName(), virusName);
      } else if (objectType.equals(ContentType.SMS.getTypeString())
            || objectType.equals(ContentType.MMS.getTypeString())) {
         if (MessageThreatUtils.isThreatInAttach(mContext, threat)) {
            LogUtils.logAttachDetected(mContext,
                  MessageThreatUtils.getAttachmentName(mContext, threat),
                  MessageThreatUtils.getSubject(mContext, threat),
                  MessageThreatUtils.getAddress(mContext, threat),
                  ThreatParser.getVirusName(threat));
         } else {
            LogUtils.logMsgDetected(mContext, MessageThreatUtils.getSubject(mContext, threat),
                  MessageThreatUtils.getAddress(mContext, threat), virusName);
         }
      } else if (objectType.equals(ContentType.FILE.getTypeString())) {
         LogUtils.logFileDetected(mContext, threat.getInfectedObjName(), virusName);
      }

      NotifyUtils.showNotify(mContext, false);
   }

   /**
    * mContext is set in the constructor, so the removal report and share-trigger check normally
    * run. The status notification is hidden once ThreatMgr reports no infected objects left, and
    * refreshed otherwise.
    */
   private void processThreatRemoved(Threat threat) {
      Logger.d(TAG, "A threat removed.");
      

      if (mContext != null) {
          reportEventMalwareRemoved(mContext, threat);
          handleRemovingThreat(threat);
      }

      ThreatMgr sdkThreatMgr = (ThreatMgr)(VirusScanMgr.getInstance(mContext).
            getVsmMgr("sdk:ThreatMgr"));

      if (sdkThreatMgr != null)
      {
         int count = sdkThreatMgr.getInfectedObjCount();

         if (count <= 0)
         {
            NotifyUtils.hideNotify(mContext);
         }
         else
         {
            NotifyUtils.showNotify(mContext, true);
         }
      }

   }

   /**
    * An initial update marks FirstUpdateComplete whatever its outcome. Only a success updates
    * LastCheckDate. LastUpdateDate changes when the two versions differ, under any status. After a
    * success with unchanged versions, it changes only when the stored value is null, "0" or one
    * fixed literal. The success branches call equals on oldMcsVer, so an onStart that captured a
    * version is required before them.
    */
   private void processUpdateFinish(McsUpdateTask task, String newMcsVer, String oldMcsVer) {
       String triggerName = "unknown";

       VsmConfig config = VsmConfig.getInstance(mContext);
       
       if (task.getUpdateRequest() instanceof UpdateRequest) {
           triggerName = ((UpdateRequest) task.getUpdateRequest()).updateTrigger;
       }

       McsUpdateMgr.Status status = task.getUpdateStatus();
       if(triggerName.equals("UpdateInitial"))
       {
           config.setValue("APP", "FirstUpdateComplete", Boolean.toString(true));
       }

       String message = null;

       if (McsUpdateMgr.Status.Succeeded == status) {
           config.setValue("UPDATE", "LastCheckDate", String.valueOf(System.currentTimeMillis()));
       }

       if (newMcsVer != null && oldMcsVer != null) {
           if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.d(TAG, "trigger: " + triggerName
                   + ". oldVer: " + oldMcsVer
                   + ", newVer: " + newMcsVer);
           if (!newMcsVer.equals(oldMcsVer)) {
               config.setValue("UPDATE", "LastUpdateDate", String.valueOf(System.currentTimeMillis()));

               VsmGlobal.notifyVsmUpdateStatusChange(mContext);
           } else if (McsUpdateMgr.Status.Succeeded == status) {
               String LastUpdate = VsmConfig.getInstance(mContext).getValue("UPDATE", "LastUpdateDate");
               // A stored value matching "0" or this literal is treated like no recorded date, so
               // a successful check sets the current time.
               if (LastUpdate == null || LastUpdate.equals("1318818380000") || LastUpdate.equals("0")) {
                   config.setValue("UPDATE", "LastUpdateDate", String.valueOf(System.currentTimeMillis()));
                   VsmGlobal.notifyVsmUpdateStatusChange(mContext);
               }
           }
       }

       int priority = mContext.getResources().getInteger(R.integer.vsm_ntf_priority_update_finished);

       // Scheduled and initial updates show a ticker as well as a log record; manual and remote
       // updates only log. In the canceled and failed branches, task.isUpdated chooses the wording
       // that names the new version.
       if (McsUpdateMgr.Status.Succeeded == status) {
           if ("UpdateSchedule".equals(triggerName)) {
               if(oldMcsVer.equals(newMcsVer)){
                   LogUtils.write(mContext, R.string.vsm_str_log_record_schedule_update_completed_no_new_pacakge);
                   message = mContext.getString(R.string.vsm_str_log_record_schedule_update_completed_no_new_pacakge);
               }
               else {
                   LogUtils.write(mContext, R.string.vsm_str_log_record_schedule_update_completed_new_pacakge, newMcsVer);
                   message = mContext.getString(R.string.vsm_str_log_record_schedule_update_completed_new_pacakge, newMcsVer);
               }
           } else if ("UpdateManual".equals(triggerName)
                   || "UpdateRemote".equals(triggerName)) {
               if(oldMcsVer.equals(newMcsVer)){
                   LogUtils.write(mContext, R.string.vsm_str_log_record_manual_update_completed_no_new_pacakge);
               }
               else {
                   LogUtils.write(mContext, R.string.vsm_str_log_record_manual_update_completed_new_pacakge, newMcsVer);
               }
           } else if ("UpdateInitial".equals(triggerName)) {
               if(oldMcsVer.equals(newMcsVer)){
                   LogUtils.write(mContext, R.string.vsm_str_log_record_initial_update_completed_no_new_pacakge);
                   message = mContext.getString(R.string.vsm_str_log_record_initial_update_completed_no_new_pacakge);
               }
               else {
                   LogUtils.write(mContext, R.string.vsm_str_log_record_initial_update_completed_new_pacakge, newMcsVer);
                   message = mContext.getString(R.string.vsm_str_log_record_initial_update_completed_new_pacakge, newMcsVer);
               }
           }
       }else if (McsUpdateMgr.Status.Canceled == status) {
           if (task.isUpdated()) {
               if ("UpdateSchedule".equals(triggerName)) {
                   LogUtils.write(mContext, R.string.vsm_str_log_record_schedule_update_canceled_new, newMcsVer);
                   message = mContext.getString(R.string.vsm_str_log_record_schedule_update_canceled_new, newMcsVer);
               } else if ("UpdateManual".equals(triggerName)
                       || "UpdateRemote".equals(triggerName)) {
                   LogUtils.write(mContext, R.string.vsm_str_update_result_canceled_new, newMcsVer);
               } else if ("UpdateInitial".equals(triggerName)) {
                   LogUtils.write(mContext, R.string.vsm_str_log_record_initial_update_canceled_new, newMcsVer);
                   message = mContext.getString(R.string.vsm_str_log_record_initial_update_canceled_new, newMcsVer);
               }
           } else {
               if ("UpdateSchedule".equals(triggerName)) {
                   LogUtils.write(mContext, R.string.vsm_str_log_record_schedule_update_canceled);
                   message = mContext.getString(R.string.vsm_str_log_record_schedule_update_canceled);
               } else if ("UpdateManual".equals(triggerName)
                       || "UpdateRemote".equals(triggerName)) {
                   LogUtils.write(mContext, R.string.vsm_str_update_result_canceled);
               } else if ("UpdateInitial".equals(triggerName)) {
                   LogUtils.write(mContext, R.string.vsm_str_log_record_initial_update_canceled);
                   message = mContext.getString(R.string.vsm_str_log_record_initial_update_canceled);
               }
           }
       } else {
           if (task.isUpdated()) {
               if ("UpdateSchedule".equals(triggerName)) {
                   LogUtils.write(mContext, R.string.vsm_str_log_record_schedule_update_failed_new, newMcsVer);
                   message = mContext.getString(R.string.vsm_str_log_record_schedule_update_failed_new, newMcsVer);
               } else if ("UpdateManual".equals(triggerName)
                       || "UpdateRemote".equals(triggerName)) {
                   LogUtils.write(mContext, R.string.vsm_str_update_result_failed_new, newMcsVer);
               } else if ("UpdateInitial".equals(triggerName)) {
                   LogUtils.write(mContext, R.string.vsm_str_log_record_initial_update_failed_new, newMcsVer);
                   message = mContext.getString(R.string.vsm_str_log_record_initial_update_failed_new, newMcsVer);
               }
           } else {
               if ("UpdateSchedule".equals(triggerName)) {
                   LogUtils.write(mContext, R.string.vsm_str_log_record_schedule_update_failed);
                   message = mContext.getString(R.string.vsm_str_log_record_schedule_update_failed);
               } else if ("UpdateManual".equals(triggerName)
                       || "UpdateRemote".equals(triggerName)) {
                   LogUtils.write(mContext, R.string.vsm_str_update_result_failed);
               } else if ("UpdateInitial".equals(triggerName)) {
                   LogUtils.write(mContext, R.string.vsm_str_log_record_initial_update_failed);
                   message = mContext.getString(R.string.vsm_str_log_record_initial_update_failed);
               }
           }
       }

       if (message != null) {
           NotifyUtils.showTicker(mContext, priority, message);
       }
   }

   /**
    * Scheduled and initial updates log and show a ticker; manual and remote updates only log;
    * unknown triggers do nothing.
    */
   private void processUpdateStart(McsUpdateTask task) {
       String message = null;
       int priority = mContext.getResources().getInteger(R.integer.vsm_ntf_priority_update_started);
       String triggerName = "unknown";

       if (task.getUpdateRequest() instanceof UpdateRequest) {
           triggerName = ((UpdateRequest)task.getUpdateRequest()).updateTrigger;
       }

       if (triggerName.equals("UpdateSchedule")) {
           LogUtils.write(mContext, R.string.vsm_str_log_record_schedule_update_started);
           message = mContext.getString(R.string.vsm_str_log_record_schedule_update_started);
       } else if (triggerName.equals("UpdateManual") ||
               triggerName.equals("UpdateRemote")) {
           LogUtils.write(mContext, R.string.vsm_str_log_record_manual_update_started);
       } else if (triggerName.equals("UpdateInitial")) {
           LogUtils.write(mContext, R.string.vsm_str_log_record_initial_update_started);
           message = mContext.getString(R.string.vsm_str_log_record_initial_update_started);
       }
       if (message != null) {
           NotifyUtils.showTicker(mContext, priority, message);
       }
   }

   /**
    * A change to either ScanAction or PupScan re-reads both settings. With PupScan on, the PUP
    * filter is removed by its content-type string; with it off, a new VSMPUPFilter is added. Other
    * config ids are ignored.
    */
   @Override
   public void onConfigChanged(String id, String value) {

      if(id.equals("ScanAction") || id.equals("PupScan")) {
         mScanAction = VsmConfig.getInstance(mContext).getIntValue(
                 "SETTINGS", "ScanAction", 0);
         mIsPupChecked = VsmConfig.getInstance(mContext).getBoolValue("SETTINGS", "PupScan", true);
         ThreatMgr sdk = (ThreatMgr)(VirusScanMgr.getInstance(mContext).
                 getVsmMgr("sdk:ThreatMgr"));

         if(sdk != null) {
            if(mIsPupChecked)
            {
               sdk.removeThreatFilter(VSMPUPFilter.getContentTypeString());
            }
            else
            {
               sdk.addThreatFilter(new VSMPUPFilter());
            }
         }
      }
   }

}
