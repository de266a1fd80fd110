/*
 * Checks apps against a cloud reputation service in batches. scan queues each AppScanObj by
 * package name and keeps the object in a pending map. flush hands the whole queued list to the
 * CloudScanManager scanner with a fresh listener and starts a new queue. Per-package results
 * arrive on that listener, which takes the pending object, builds an InfectedObj from the
 * reputation and reports to the ScanCB. Each listener's controller stays registered until
 * onFinish, so abort can cancel running batches; if a batch cannot start, every queued object is
 * finished at once with an error and no detection.
 */
package com.zenrivio.dsf.scan.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.attributes.Attributes;
import com.intel.android.attributes.AttributesManager;
import com.intel.android.log.Logger;
import com.zenrivio.cloudscan.mc20.AppReputation;
import com.zenrivio.cloudscan.mc20.CloudScanManager;
import com.zenrivio.cloudscan.mc20.CloudScanner.CloudScanConfig;
import com.zenrivio.cloudscan.mc20.CloudScanner.OnScanProgressObserver;
import com.zenrivio.cloudscan.mc20.CloudScanner.ScanController;
import com.zenrivio.cloudscan.mc20.TrustReputation;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.engine.Infection;
import com.zenrivio.vsm.core.util.ThreatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * CloudAppScanner
 *
 */
public class CloudAppScanner implements ObjectScanner {
    private static final String TAG = "CloudAppScanner";
    
    private static final String ATTRIBUTE_PATH = "com.zenrivio.vsm";
    private static final String ATTRIBUTE_CLOUD_PRIORITY = "cloud_priority";
    private static final String ATTRIBUTE_CLOUD_WEIGHT = "cloud_weight";
    public static final String CLOUD_SCAN_TOKEN_FailType = "CloudAppScanner.FailType";
    public static final String CLOUD_SCAN_TOKEN_FailCode = "CloudAppScanner.FailCode";
    
    private static final String sScannerName = "Moible Cloud App Scanner";
    
    private final int mPriority;
    private final int mWeight;
    private final Context mContext;
    /**
     * Receives the error, report and finished calls for each scanned object. While it is null,
     * outcomes are not passed on anywhere.
     */
    protected ScanCB mScanCB = null;
    /**
     * Copied into each batch's CloudScanConfig at flush time, so a change affects only batches
     * submitted afterwards.
     */
    private boolean mForceUpdateAll = false;
    private int mTimeoutVal = 60;
    
    /**
     * Holds pending objects keyed by package name, from scan until their result arrives or their
     * batch fails to start. It has its own lock because the listener callbacks do not take the
     * scanner's monitor.
     */
    private final Map<String, ScanObj> mScanObjMap = new HashMap<String, ScanObj>();
    /**
     * Maps each running batch's listener to the controller that can cancel it; onFinish removes
     * the entry.
     */
    private final Map<OnScanProgressObserver, ScanController> mScans = new HashMap<OnScanProgressObserver, ScanController>();
    /**
     * Holds package names queued since the last flush. It is replaced by a new list after each
     * submission, so the list handed to the cloud scanner is never added to afterwards.
     */
    private List<String> mAppList = new ArrayList<String>();
   
    /**
     * Weight and priority come from the com.zenrivio.vsm attributes, defaulting to 10 and -10.
     */
    public CloudAppScanner(Context context) {
        AttributesManager prov = new AttributesManager(context);
        final Attributes attrs = prov.getAttributes(ATTRIBUTE_PATH);
        mWeight = attrs.getInt(ATTRIBUTE_CLOUD_WEIGHT, 10);
        mPriority = attrs.getInt(ATTRIBUTE_CLOUD_PRIORITY, -10);
        mContext = context.getApplicationContext();
    }
    
    public CloudAppScanner(Context context, int weight, int priority) {
        mWeight = weight;
        mPriority = priority;
        mContext = context.getApplicationContext();
    }

    private class CloudScanListener implements OnScanProgressObserver {
        @Override
        public void onFinish(int status) {
            synchronized (mScans) {
                // Removing the finished batch keeps abort from cancelling a scan that has already
                // ended.
                mScans.remove(this);
            }
            Logger.i(TAG, "Cloud scan task finished");
        }

        @Override
        public void onScanResult(int status, String packageName, AppReputation reputation) {
            ScanObj scanObj = null;
            synchronized (mScanObjMap) {
                scanObj = mScanObjMap.remove(packageName);
            }

            // No pending object means the package was not queued here, or its result was already
            // delivered. Only an error is reported, and finished is not called.
            if (scanObj == null) {
                if (mScanCB != null) {
                    mScanCB.error(CloudAppScanner.this, scanObj,
                            "scanObj is null");
                }
                return;
            }
            
            boolean detected = false;
            if (reputation != null) {
                detected = true;
            }
            
            // a rating of 0 means the app is clean
            if (detected && reputation.trustReputation != null
                    && reputation.trustReputation.rating == 0) {
                detected = false;
            }
            
            InfectedObj inobj = infectedObjFromReputation((AppScanObj) scanObj, reputation);
            
            if (mScanCB != null ) {
            	 // When the low 16 bits of status are 1, 2 or 8, they are attached as the fail
            	 // type. Any nonzero high 16 bits, shifted down, are attached as the fail code, so
            	 // status 0x00030002 gives fail type 2 and fail code 3. A report call then comes
            	 // before the usual finished call.
            	 if ((0x0000FFFF & status) == 2 ||
            			 (0x0000FFFF & status) == 1 ||
            			 (0x0000FFFF & status) == 8) {
                 	scanObj.attachToken(CLOUD_SCAN_TOKEN_FailType, 0x0000FFFF & status);
                 	if ((0xFFFF0000 & status) != 0) {
                 		scanObj.attachToken(CLOUD_SCAN_TOKEN_FailCode, (0xFFFF0000 & status) >> 16);
                     }
                 	
                 	mScanCB.report(CloudAppScanner.this, scanObj);
                 }
                mScanCB.finished(CloudAppScanner.this, scanObj, inobj, detected);
            }
        }
    }
    
    private synchronized void doScan() {
        // An empty queue submits nothing, so a flush with no pending scans does nothing.
        if (mAppList.size() == 0) {
            return;
        }
        
        CloudScanListener listener = new CloudScanListener();
        ScanController controller = null;
        CloudScanConfig config = new CloudScanConfig();
        config.forceUpdateAll = mForceUpdateAll;
        try {
            // Any exception while getting the scanner or starting the scan leaves controller null,
            // and the fallback branch below handles it.
            controller = CloudScanManager.getInstance(mContext)
                    .getScanner()
                    .scan(mAppList, config, listener);
        } catch (Exception e) {
        }
        
        if (controller != null) {
            synchronized (mScans) {
                mScans.put(listener, controller);
            }
        } else {
            for (String packageName : mAppList) {
                final ScanObj scanObj;
                synchronized (mScanObjMap) {
                    scanObj = mScanObjMap.remove(packageName);
                }
                
                if ((scanObj != null) && (mScanCB != null)) {
                    mScanCB.error(this, scanObj, 
                                "CloudScan engine is not available");
                    mScanCB.finished(this, scanObj, null, false);
                }
            }
        }
        
        mAppList = new ArrayList<String>();
    }
    
    /**
     * Reads the same attribute and default as the one-argument constructor, so callers can learn
     * the weight without creating a scanner.
     */
    public static final int getDefaultWeight(Context context) {
        AttributesManager prov = new AttributesManager(context);
        final Attributes attrs = prov.getAttributes(ATTRIBUTE_PATH);
        return attrs.getInt(ATTRIBUTE_CLOUD_WEIGHT, 10);
    }

    private InfectedObj infectedObjFromReputation(AppScanObj scanObj,
            AppReputation reputation) {
        if (scanObj == null || reputation == null) {
            return null;
        }

        TrustReputation trustReputation = reputation.trustReputation;
        if (trustReputation == null) {
            return null;
        }

        String name = null;
        String variant = null;
        // A known malware type in the reputation takes precedence, with a generated name when the
        // service supplies none. Otherwise only ratings 4 and 3 produce a name, with types 1 and
        // 8. Any other rating leaves the name null, and no InfectedObj is returned.
        int type = 8;
        if (trustReputation.malware != null
                && trustReputation.malware.type != -1) {
            type = trustReputation.malware.type;
            name = !TextUtils.isEmpty(trustReputation.malware.name) ? trustReputation.malware.name
                    : ThreatUtils.generateVirusName(trustReputation.malware.type,
                            trustReputation.pkgName);
            variant = trustReputation.malware.variant;
        } else {
            switch (trustReputation.rating) {
            case 0:
                break;
            case 4:
                type = 1;
                name = ThreatUtils.generateVirusName(1,
                        trustReputation.pkgName);
                break;
            case 3:
                type = 8;
                name = ThreatUtils.generateVirusName(8,
                        trustReputation.pkgName);
                break;
            default:
                break;
            }
        }

        InfectedObj inobj = null;
        if (name != null) {
            Infection infection = new Infection(null, name, variant, 1, type, 0x20);
            Threat obj = infection2Threat(scanObj, infection);
            // The raw rating is kept as a string in the threat metadata, alongside the derived
            // type.
            obj.putMeta("ThreatMeta.McRepRating",
                    Integer.toString(trustReputation.rating));
            inobj = InfectedObj.create(scanObj, new Threat[] { obj }, getWeight());
        }

        return inobj;
    }

    private Threat infection2Threat(ScanObj obj, Infection infect) {
        Threat.Type typeS = ThreatUtils.TypeFromVirusToThreat(infect.getType());
        return Threat.create(obj.getContentType(), obj.getID(),
                typeS, infect.getName(),
                infect.getVariant(), infect.getPath(),
                getWeight(), obj.getDisplayName());
    }

    @Override
    public void abort() {
        synchronized (mScans) {
            // The keys are copied so the loop does not walk the live key set while cancelling. The
            // lock stays held for the whole loop.
            final List<OnScanProgressObserver> observers = new ArrayList<OnScanProgressObserver>(mScans.keySet());
            for (OnScanProgressObserver observer : observers) {
                mScans.get(observer).cancelScan();
            }
        }
    }

    @Override
    public void close() {
    }

    @Override
    public void flush() {
        doScan();
    }

    @Override
    public int getPriority() {
        return mPriority;
    }

    @Override
    public String getScannerName() {
        return sScannerName;
    }

    @Override
    public List<String> getSupportedContentTypes() {
        final List<String> types = new ArrayList<String>();
        types.add(ContentType.APP.getTypeString());
        return types;
    }
    
    public Set<String> getScanObjects() {
        // Returns the live key set of pending packages rather than a copy, or null instead of an
        // empty set when nothing is pending.
        if (mScanObjMap == null || mScanObjMap.size() == 0) {
            return null;
        }
        return mScanObjMap.keySet();
    }

    @Override
    public int getTimeOutVal() {
        return mTimeoutVal;
    }

    @Override
    public int getWeight() {
        return mWeight;
    }

    @Override
    public boolean isBatchMode() {
        return true;
    }

    @Override
    public boolean isCritical() {
        return false;
    }

    @Override
    public void open() {
    }

    @Override
    public synchronized void scan(ScanObj scanObj) {
        // Synchronized with doScan, so a package cannot be queued while a batch is being submitted
        // and its list replaced.
        if (scanObj instanceof AppScanObj) {
            String packageName = ((AppScanObj) scanObj).getPkgName();

            synchronized (mScanObjMap) {
                // A package that is already pending is not queued twice. The second object is
                // finished at once as undetected and never receives the cloud result.
                if (!mScanObjMap.containsKey(packageName)) {
                    mAppList.add(packageName);
                    mScanObjMap.put(packageName, scanObj);
                } else {
                    /*
                     * Success on empty results.
                     */
                    if (mScanCB != null) {
                        if (Logger.isLoggable(TAG, Log.INFO)) {
                            Logger.i(TAG, getScannerName() + " : ignored "
                                    + scanObj.getDisplayName());
                        }
                        mScanCB.finished(this, scanObj, null, false);
                    }
                }
            }
        } else {
            // Objects other than AppScanObj get an error and are then finished, so the callback
            // still sees every submitted object completed.
            if (mScanCB != null) {
                mScanCB.error(this, scanObj,
                        "I do not know how to scan "
                                + scanObj.getDisplayName());
                mScanCB.finished(this, scanObj, null, false);
            }
        }
    }

    public void setForceUpdateAll(boolean update) {
        mForceUpdateAll = update;
    }

    @Override
    public void setScanCB(ScanCB cb) {
        mScanCB = cb;
    }

    public void setTimeoutVal(int val) {
        mTimeoutVal = val;
    }
}
