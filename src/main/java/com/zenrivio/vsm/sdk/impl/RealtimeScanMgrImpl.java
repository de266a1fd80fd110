/*
 * Runs on-access scans requested by a trigger name and a content enumerator, with at most three
 * DeviceScan tasks at once. A request either starts a DeviceScan built from the scan strategy's
 * scanners and policies for that trigger, or waits in a first-in, first-out queue. Each running
 * task is recorded in mScanTaskMap under its own OasScanObserver. When a task finishes, its
 * observer hands control back through AsyncExecutor, and the manager drops trusted apps from the
 * results, tells registered observers, and starts the next queued request if a slot is free. IDs
 * the cloud scanner left unresolved are kept so that later clean or detection reports still reach
 * observers.
 */
package com.zenrivio.vsm.sdk.impl;

import android.content.Context;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.util.SnapshotList;
import com.intel.android.log.Logger;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.DeviceScan;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanPolicy;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.scan.impl.AppScanObj;
import com.zenrivio.dsf.scan.impl.CloudAppScanner;
import com.zenrivio.dsf.scan.impl.DetectedObj;
import com.zenrivio.dsf.threat.ThreatManager;
import com.zenrivio.vsm.core.util.ReportUtils;
import com.zenrivio.vsm.sdk.RealtimeScanMgr;
import com.zenrivio.vsm.sdk.TrustedThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.zenrivio.vsm.sdk.VsmMgrBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RealtimeScanMgrImpl extends VsmMgrBase implements RealtimeScanMgr {
    public static final String TAG = "RealtimeScanMgrImpl";
    
    /**
     * Maximum number of DeviceScan tasks recorded in mScanTaskMap at once; with three running, a
     * fourth request is queued until one of them finishes.
     */
    private static int OAS_CONCURRENT_LIMIT = 3;
    /**
     * Lock guarding creation of the singleton.
     */
    private static Object SYNC_MGR = new Object();
    private static RealtimeScanMgrImpl mInstance = null;
    private Context mContext = null;
    /**
     * IDs of objects the cloud scanner had not resolved when its scan finished; reportClean and
     * reportDetection notify observers only for IDs found here, and they remove each ID so a saved
     * ID is reported once.
     */
    private HashSet<String> mPendingObjects = new HashSet<String>();
    /**
     * Running scans keyed by their observer; the size of this map is the count checked against
     * OAS_CONCURRENT_LIMIT, and the map is also the lock that makes the quota check and the insert
     * one step.
     */
    private Map<DeviceScan.ScanObserver, OasScanTaskHolder> mScanTaskMap = new HashMap<DeviceScan.ScanObserver, RealtimeScanMgrImpl.OasScanTaskHolder>();
    /**
     * Requests waiting for a free slot, served oldest first; holders here carry no scanner list
     * and no DeviceScan.
     */
    private List<OasScanTaskHolder> mQueuedRequests = new LinkedList<RealtimeScanMgrImpl.OasScanTaskHolder>();
    private SnapshotList<RealtimeScanObserver> mOasObservers = new SnapshotList<RealtimeScanMgr.RealtimeScanObserver>();
    /**
     * Supplies policies and scanners per trigger; it must be set through setScanStrategy before
     * any request is served, because serveOasRequest calls it directly.
     */
    private ScanStrategy mScanStrategy = null;
    
    private RealtimeScanMgrImpl(Context context) {
        // Holds the application context rather than the caller's, since this static instance lives
        // as long as the process.
        mContext = context.getApplicationContext();
    }

    /**
     * Creates the singleton on the first call; returns null only when none exists yet and context
     * is null, and ignores context once the instance exists.
     */
    public static RealtimeScanMgrImpl getInstance(Context context) {
        synchronized (SYNC_MGR) {
            if (mInstance == null) { 
                if (context == null) { 
                    return null;
                }
                mInstance = new RealtimeScanMgrImpl(context);
                mInstance.init();
            }
            return mInstance;
        }
    }
    
    /**
     * Copies the running holders under the map lock, then searches the copy without the lock,
     * returning the first holder whose trigger and enumerator equal the given ones, or null.
     */
    private OasScanTaskHolder getRunningOas(String trigger, Object item) {
        ArrayList<OasScanTaskHolder> scanTaskList;
        synchronized (mScanTaskMap) {
            scanTaskList = new ArrayList<OasScanTaskHolder>(mScanTaskMap.values());
        }
        if (scanTaskList.size() > 0) {
            for (OasScanTaskHolder task : scanTaskList) {
                if (task.mTrigger.equals(trigger) && task.mScanItem.equals(item)) {
                    return task;
                }
            }            
        }
        
        return null;        
    }    
    
    /**
     * A request may be queued or running, so both places are checked; only the first match in the
     * queue is removed, and only the first running match is aborted.
     */
    private void handleOasCancelRequest(String trigger, ContentEnumerator item) {
        Logger.debug(TAG, "handleOasCancelRequest.");
        // clean the pending queue 
        synchronized(mQueuedRequests) {
            Iterator<OasScanTaskHolder> it = mQueuedRequests.iterator();
            while (it.hasNext()) {
                OasScanTaskHolder holder = it.next();
                if (holder.mTrigger.equals(trigger) && holder.mScanItem.equals(item)) {
                    it.remove();
                    break;
                }
            }         
        }
        
        // get the running scan task, if exists, abort it
        OasScanTaskHolder holder = getRunningOas(trigger, item);
        if (holder != null) {
            holder.mScanTask.abortScan();
        }
    }
    
    /**
     * Holding the map lock across the quota check and serveOasRequest's insert keeps two
     * concurrent requests from both taking the last free slot.
     */
    private void handleOasRequest(String trigger, ContentEnumerator item) {
        Logger.debug(TAG, "handleOasRequest.");
        synchronized (mScanTaskMap) {
            if (isOasQuotaAvailable()) {
                // serve request.
                serveOasRequest(trigger, item);
            } else {
                queueOasRequest(trigger, item);
            }
        }
    }
 
    /**
     * Runs on an AsyncExecutor thread after a scan ends. It removes the task record, which frees
     * its slot, saves the cloud scanner's unresolved IDs, filters trusted apps out of the results,
     * notifies observers, and then starts a queued request if a slot is free. A null holder means
     * no record was found for this observer, and then nothing is done.
     */
    private void handleScanTaskFinish(DeviceScan.ScanObserver observer, List<InfectedObj> listInfected) {
        OasScanTaskHolder holder = null;
        synchronized (mScanTaskMap) {
            Logger.debug(TAG, "handleScanTaskFinish.");            
            holder = mScanTaskMap.remove(observer);
        }
        
        if (holder != null) {
            saveTimeoutObjects(holder.mScannerList);
            
            TrustedThreatMgr trustMgr = (TrustedThreatMgr)VirusScanMgr.getInstance(mContext).getVsmMgr("sdk:TrustedThreatMgr");
            // Copies the results so that removing trusted entries leaves the list passed in by
            // DeviceScan unchanged.
            List<InfectedObj> listRemaining = new LinkedList<InfectedObj>(listInfected);
            if (trustMgr != null) {            
                if (listRemaining != null || listRemaining.size() > 0) {
                    Iterator<InfectedObj> it = listRemaining.iterator();
                    while (it.hasNext()) {
                        InfectedObj iObj = it.next();
                        // Only APP-type results are checked against the trust list; for example,
                        // results for one trusted and one untrusted app leave just the untrusted
                        // one for observers.
                        if (iObj.getContentType().equals(ContentType.APP.getTypeString())) {
                            if (trustMgr.isTrusted(iObj.getScanObj().getID())) {
                                it.remove();
                            }
                        }
                    }
                }
            }
            
            notifyObserverScanFinish(holder.mTrigger, holder.mScanItem.getEnumeratorName(), listRemaining);
            // One finished scan frees one slot, so at most one queued request is started, and only
            // while a new request has not taken that slot.
            synchronized (mScanTaskMap) {
                if (isOasQuotaAvailable()) {
                    serveQueuedRequests();
                }
            }
        }
    }      

	private void init() {
        Logger.debug(TAG, "init.");
    }
    
    /**
     * True while fewer than OAS_CONCURRENT_LIMIT scans are recorded; the lock is reentrant, so
     * callers already holding the map lock can call this.
     */
    private boolean isOasQuotaAvailable() {
        synchronized (mScanTaskMap) {
            int count = mScanTaskMap.size();
            if(Logger.isLoggable(TAG, Log.DEBUG)) {
            	Logger.debug(TAG, "mScanTaskMap size is: " + count);
            }
            return count < OAS_CONCURRENT_LIMIT;
        }
    }    
    
    private void notifyObserverScanClean(ScanObj obj, int scannerWeight) {
        Logger.debug(TAG, "notifyObserverScanClean.");
        
        // Every notifier in this class drops the event while the manager is disabled.
        if (!isMgrEnabled()) {
            return;
        }

        for (RealtimeScanObserver observer : mOasObservers.getObservers()) {
            observer.onScanClean(obj, scannerWeight);
        }
    }

    private void notifyObserverScanDetect(InfectedObj obj) {
        Logger.debug(TAG, "notifyObserverScanDetect.");
        
        if (!isMgrEnabled()) {
            return;
        }

        for (RealtimeScanObserver observer : mOasObservers.getObservers()) {
            observer.onScanDetect(obj);
        }        
    }
    
    private void notifyObserverScanFinish(final String oasScannerType, String enumeratorName, final List<InfectedObj> listInfected) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "notifyObserverScanFinish for oasScannerType: " + oasScannerType);
        }
        if (!isMgrEnabled()) {
            return;
        }

        for (RealtimeScanObserver observer : mOasObservers.getObservers()) {
            observer.onScanFinish(oasScannerType, enumeratorName, listInfected);
        }
    }
    
    private void notifyObserverScanStart(final String oasScannerType, String enumeratorName) {
        Logger.debug(TAG, "notifyObserverScanStart.");
        
        if (!isMgrEnabled()) {
            return;
        }

        for (RealtimeScanObserver observer : mOasObservers.getObservers()) {
            observer.onScanStart(oasScannerType, enumeratorName);
        }
    }    
    
    private void queueOasRequest(String trigger, ContentEnumerator item) {
        Logger.debug(TAG, "queueOasRequest.");
        synchronized(mQueuedRequests) {
            // Appends the request at the tail so queued requests are served in arrival order.
            mQueuedRequests.add(new OasScanTaskHolder(trigger, item, null, null));
        }
        
        if (isOasQuotaAvailable()) {
            serveQueuedRequests();
        }
    }
    
    /** Keeps the objects the cloud scanner still had pending when the scan finished. */
    private void saveTimeoutObjects(List<ObjectScanner> listScanner) {
        CloudAppScanner cScanner = null;
        // Only the first CloudAppScanner in the task's scanner list is consulted.
        for (ObjectScanner scanner : listScanner) {
            if (scanner instanceof CloudAppScanner) {
                cScanner = (CloudAppScanner)scanner;
                break;
            }
        }
        if (cScanner != null) {
            Set<String> cObjects = cScanner.getScanObjects();
            if (cObjects != null && cObjects.size() > 0) {
                // Adds to the shared pending set; an ID that is already present stays a single
                // entry.
                mPendingObjects.addAll(cObjects);
            }
        }
        
    }
    
    /**
     * Builds and starts one DeviceScan for the request; a null policy or scanner list from the
     * strategy becomes an empty list, so the task then runs with none of that kind.
     */
    private void serveOasRequest(String trigger, ContentEnumerator item) {
        LinkedList<String> supportedContentTypes = new LinkedList<String>();
        
        // Find out the scan policy.
        List<ScanPolicy> policies = mScanStrategy.getScanPolicy(trigger);
        if (policies == null) {
            policies = new LinkedList<ScanPolicy>();
        }
        
        // Find out scanners.
        List<ObjectScanner> scanners = mScanStrategy.getScanners(trigger);
        if (scanners == null) {
            scanners = new LinkedList<ObjectScanner>();
        }
        
        final DeviceScan scanTask = new DeviceScan(mContext);
        // Clears whatever components the new DeviceScan holds so that only the enumerator,
        // scanners and policies registered below take part.
        scanTask.removeAllComponents();
        
        // Register enumerator.
        scanTask.registerContentEnumerator(item);
        // The scan is limited to the single content type this enumerator supplies.
        supportedContentTypes.add(item.getSupportedContentType());
        
        // Register scanners.
        for (ObjectScanner scanner : scanners) {
            scanTask.registerScanner(scanner);
        }
        
        // Register scan policy.
        for (ScanPolicy policy : policies) {
            scanTask.registerScanPolicy(policy);
        }
        
        // Register observer.
        OasScanObserver observer = new OasScanObserver(mContext, this);
        scanTask.addObserver(observer);
        
        // keep a record of the OAS request
        synchronized (mScanTaskMap) {
            // Recorded before scan() starts, so the slot is already counted and the scanner list
            // is there for saveTimeoutObjects when the task finishes.
            mScanTaskMap.put(observer, new OasScanTaskHolder(trigger, item, scanners, scanTask));
        }
        
        scanTask.scan(supportedContentTypes);
                
        // Observers hear of the start only after scan() has been called.
        notifyObserverScanStart(trigger, item.getEnumeratorName());
    }
    
    /**
     * Removes the oldest queued request under the queue lock and serves it outside that lock; does
     * nothing when the queue is empty. Callers check the quota first.
     */
    private void serveQueuedRequests() {
        Logger.debug(TAG, "serveQueuedRequests.");
        OasScanTaskHolder holder = null;
        synchronized(mQueuedRequests) {
            if (!mQueuedRequests.isEmpty()) {
                holder = mQueuedRequests.remove(0);
            }
        }
        
        if (holder != null) {
            serveOasRequest(holder.mTrigger, holder.mScanItem);
        }
    }
    
    @Override
    public void cancelScan(String trigger, ContentEnumerator item) {
        if (!isMgrEnabled()) {
            return;
        }
    
        handleOasCancelRequest(trigger, item);
    }
    
    @Override
    public ScanStrategy getScanStrategy() {
        return mScanStrategy;
    }
    
    @Override
    protected void onMgrDisabled() {
    }
    
    @Override
    public void registerRealtimeScanObserver(RealtimeScanObserver observer) {
        if (observer == null) {
            return;
        }
        
        mOasObservers.add(observer);
    }
    
    @Override
    public void reportClean(ScanObj scanObj, int scannerWeight) {
        Logger.debug(TAG, "reportClean: report to threat manager.");
        // report to threat manager first.
        ThreatManager.getInstance().reportClean(scanObj.getScanObjectUri(), scannerWeight);
        
        if (mPendingObjects.remove(scanObj.getID())) {
            Logger.debug(TAG, "reportClean: notify observer.");
            notifyObserverScanClean(scanObj, scannerWeight);
        }
    }

    @Override
    public void reportDetection(Threat threat) {
        // A threat that the ThreatManager reports as vanished is neither recorded nor passed to
        // observers.
        if (ThreatManager.getInstance().checkVanished(threat)) {
            return;
        }
        
        Logger.debug(TAG, "reportDetection: report to threat manager.");
        ThreatManager.getInstance().reportThreat(threat);
        
        String objId = threat.getInfectedObjID();
        if (mPendingObjects.remove(objId)) {
            Logger.debug(TAG, "reportDetection: notify observer.");
            
            // Wraps the single threat in an InfectedObj for the app with this ID, weighted with
            // the cloud scanner's default weight, so observers receive the same type they get from
            // a live scan.
            Threat[] listThreats = new Threat[1];
            listThreats[0] = threat;
            InfectedObj infObj = InfectedObj.create(new AppScanObj(mContext, objId), listThreats, CloudAppScanner.getDefaultWeight(mContext));
            notifyObserverScanDetect(infObj);
        }
    }
    
    @Override
    public void scan(String trigger, ContentEnumerator query) {
        if(Logger.isLoggable(TAG, Log.DEBUG)) {
        	Logger.debug(TAG, "scan"+trigger);
        }
        if (!isMgrEnabled()) {
            return;
        }
        
        handleOasRequest(trigger, query);
    }
    
    @Override
    public void setScanStrategy(ScanStrategy strategy) {
        mScanStrategy = strategy;
    }
    
    @Override
    public void unregisterRealtimeScanObserver(RealtimeScanObserver observer) {
        mOasObservers.remove(observer);
    }
    
    /**
     * Record of one request; queued holders have a null scanner list and task, while those in
     * mScanTaskMap have both, though the list may be empty.
     */
    private static class OasScanTaskHolder {
        public final String mTrigger;
        public final ContentEnumerator mScanItem;
        public final DeviceScan mScanTask;
        public final List<ObjectScanner> mScannerList;
        
        public OasScanTaskHolder(String trigger, ContentEnumerator item, List<ObjectScanner> scannerList, DeviceScan task) {
            mTrigger = trigger;
            mScanItem = item;
            mScannerList = scannerList;
            mScanTask = task;
        }
    }
    
    /**
     * Per-task callback from DeviceScan that forwards clean and detect results to the manager's
     * observers and routes the finish back to the manager.
     */
    private static class OasScanObserver implements DeviceScan.ScanObserver {
        private RealtimeScanMgrImpl oasScanMgr = null;
        private Context mContext = null;
        
        public OasScanObserver(Context context, RealtimeScanMgrImpl mgr) {
            oasScanMgr = mgr;
            mContext = context.getApplicationContext();
        }
        
        @Override
        public void clean(ScanObj scanObj, int scannerWeight) {
            oasScanMgr.notifyObserverScanClean(scanObj, scannerWeight);
        }

        @Override
        public void detected(final InfectedObj infectedObj) {
            oasScanMgr.notifyObserverScanDetect(infectedObj);
        }

        @Override
        public void finished(DeviceScan.DoneState State, final List<InfectedObj> listInfected) {
            // handleScanTaskFinish is handed to AsyncExecutor rather than run inside this
            // callback, and this observer is passed as the key of its task record.
            AsyncExecutor.execute(new Runnable() {
                
                @Override
                public void run() {
                    oasScanMgr.handleScanTaskFinish(OasScanObserver.this, listInfected);
                }
            });
        }

        @Override
        public void report(ObjectScanner scanner, ScanObj scanObj) {
        	/** Report detections before they are resolved. */
            DetectedObj detectObj = (DetectedObj) scanObj.getToken("McsObjectScanner.Detected.Obj");
            if (detectObj != null) {
            	ReportUtils.reportDetectionBeforeResolve(mContext,scanner, detectObj, 2);
            }     
        }

        @Override
        public void started() {
        }
    }

}
