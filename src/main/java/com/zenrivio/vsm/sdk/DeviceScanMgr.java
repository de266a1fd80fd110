package com.zenrivio.vsm.sdk;

import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ProgressReport;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanPolicy;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * This is a manager that manages device scan which is performed asynchronously.<br/>
 * Device scan is also known as batch scan - it is to scan target in batch model. For
 * example, if an app would like to scan all installed packages, it can use device scan
 * so it does not need to manage the multithreading scan.<br/>
 */
public interface DeviceScanMgr {
    /**
     * The observer that observes device scan status.
     */
    public interface DeviceScanMgrObserver {
        /**
         * This callback is invoked when device scan starts.
         * @param task the started task.
         */
        public void onStart(DeviceScanTask task);
        /**
         * This callback is invoked when device finds a report.
         * @param task the task.
         * @param scanObj the report
         */
        public void onReport(DeviceScanTask task, ScanObj scanObj);
        /**
         * This callback is invoked when threat is detected in the given object.
         * @param task the task.
         * @param infectedObj the object containing threat
         * @see #onClean(DeviceScanTask, ScanObj, int)
         */
        public void onThreatDetected(DeviceScanTask task, InfectedObj infectedObj);
        /**
         * This callback is invoked when the detected target is cleaned.
         * @param task the task.
         * @param infectedObj the object containing threat
         * @param cleaned the result after cleaning
         * @see #onThreatDetected(DeviceScanTask, InfectedObj)
         */
        public void onClean(DeviceScanTask task, ScanObj infectedObj, int cleaned);
        /**
         * This callback is invoked when device scan finishes.
         * @param task the task.
         * @param infectedCount the number of infected object 
         * @param infectedList list of infected objects
         */
        public void onFinish(DeviceScanTask task, int infectedCount, List<InfectedObj> infectedList);
        /**
         * This callback is invoked when device fails for some reason.
         * @param task the task.
         */
        public void onFail(DeviceScanTask task);
    }
    
    /**
     * This class remembers all device scan type and parameters.
     */
    public static class DeviceScanRequest {
        /**
         * The list of {@link ScanPolicy}.
         */
        public final List<ScanPolicy> policyList;

        /**
         * The list of {@link ObjectScanner}.
         */
        public final List<ObjectScanner> scannerList;
        
        /**
         * Content to be enumerated and scanned.
         */
        public final List<ContentEnumerator> contentList;
        
        /**
         * Constructs a device scan request.<br/>
         * For each type of content, application may implement an object called {@link ContentEnumerator};
         * the object provides the enumeration room for content of it type, and one or more objects 
         * called {@link ObjectScanner} are provided to scan the the input object.
         * @param policyList list of policies; null indicates no policy;
         * @param scannerList list of object scanners
         * @param contentList the list of content to be scanned.
         */
        public DeviceScanRequest(List<ScanPolicy> policyList, List<ObjectScanner> scannerList,
                List<ContentEnumerator> contentList) {
            // Scanners and contents are required, but policies may be null; empty lists are
            // accepted here without complaint.
            if (scannerList == null || contentList == null) {
                throw new IllegalArgumentException("type, scanners and contents can not be null.");
            }
            // A null policy list becomes an empty immutable list, so readers never have to check
            // for null. Adding to it throws UnsupportedOperationException, while a non-null input
            // gets a mutable copy.
            if (policyList != null) {
                // The copy is shallow. Later changes to the caller's list do not reach the
                // request, but the ScanPolicy objects themselves are shared, and the final field
                // still points to a mutable list.
                this.policyList = new LinkedList<ScanPolicy>(policyList);
            } else {
                this.policyList = Collections.<ScanPolicy>emptyList();
            }
            // Same shallow copy as for policies. Null elements are kept as they are, since
            // LinkedList accepts nulls.
            this.scannerList = new LinkedList<ObjectScanner>(scannerList);
            // Content enumerators are copied the same way, so the request keeps the order the
            // caller gave.
            this.contentList = new LinkedList<ContentEnumerator>(contentList);
        }
    }
        
    /**
     * This class represents a scan task.
     */
    public interface DeviceScanTask {
        
        /**
         * Gets the progress report of the scan task.
         * @return the progress report
         */
        public ProgressReport getProgressReport();
        
        /**
         * Cancels the current running task.
         * @see DeviceScanMgrObserver#onFail(DeviceScanTask)
         * @see DeviceScanMgrObserver#onFinish(DeviceScanTask, int, List)
         */
        public void cancel();
        
        /**
         * Gets the device scan request
         * @return the device scan request
         */
        public DeviceScanRequest getRequest();
    }
    
    /**
     * This class is used to select tasks by their request.
     */
    public interface DeviceScanTaskFilter {
        /**
         * This function checks if the given task matches the filter.
         * @param task the task to be checked
         * @param isRunning <b>true</b> if the task is being scanned currently; <b>false</b> if 
         *      the task is queued in pool;
         * @return <b>true</b> if it matches; <b>false</b> otherwise.
         */
        public boolean matches(DeviceScanTask task, boolean isRunning);
    }
    
    /**
     * Starts device scan.
     * @param request the scan task request
     * @param observer the observer to observe the scan task
     * @return the scan task
     * @see #cancelDeviceScan(DeviceScanTaskFilter, boolean)
     * @see #setConcurrentLimit(int)
     */
    public DeviceScanTask startDeviceScan(DeviceScanRequest request, DeviceScanMgrObserver observer);
    
    /**
     * Queues a device scan.
     * @param request the scan task request
     * @param observer the observer
     * @return the scan task
     * @see #cancelDeviceScan(DeviceScanTaskFilter, boolean)
     * @see #setConcurrentLimit(int)
     */
    public DeviceScanTask queueDeviceScan(DeviceScanRequest request, DeviceScanMgrObserver observer);
    
    /**
     * Cancels one or more scan tasks with the given filter.
     * @param filter filter to select which request(s) to cancel
     * @param cancelRunning if true, it will cancel the running tasks; otherwise it will just cancel
     *      previous queued tasks
     */
    public void cancelDeviceScan(DeviceScanTaskFilter filter, boolean cancelRunning);
    
    /**
     * Returns a list of running scan tasks.
     * @param filter the filter to filter the tasks
     * @return the collection of running tasks
     */
    public Collection<DeviceScanTask> getRunningScan(DeviceScanTaskFilter filter);
    
    /**
     * Registers an observer.
     * @param observer the observer object
     */
    public void registerDeviceScanMgrObserver(DeviceScanMgrObserver observer);
    
    /**
     * Unregisters an observer.
     * @param observer the observer object
     */
    public void unregisterDeviceScanMgrObserver(DeviceScanMgrObserver observer);
    
    /**
     * Sets the limit of concurrent scan tasks.
     * @param concurrentLimit the limit
     */
    public void setConcurrentLimit(int concurrentLimit);
    
    /**
     * This function checks if DeviceScanMgr is in idle state.
     * @return true if it is in idle state; false otherwise.
     */
    public boolean isIdle();
}
