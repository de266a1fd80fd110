package com.zenrivio.vsm.sdk;

import android.text.TextUtils;

import com.zenrivio.engine.UpdateProfile;

/**
 * This is the interface to update MCS signature engine.<br/>
 * Application may use one of the following two modes to update MCS:<br/>
 * 1. from file - it is to update MCS from a file (on local storage);<br/>
 * 2. from server - the signature database is downloaded from a server;<br/>
 */
public interface McsUpdateMgr {
    /**
     * This enumeration contains MCS update status.
     */
    public enum Status {
        /**
         * The value indicates updating MCS is ready (not started yet)
         */
        Ready,
        /**
         * The value indicates updater is connecting to server
         */
        Connecting,
        /**
         * The value indicates updater is downloading binary
         */
        Downloading,
        /**
         * The value indicates updater is trying to install the update
         */
        Installing,
        /**
         * The value indicates updater is being cancelled
         */
        Canceling,
        /**
         * The value indicates updater is canceled
         */
        Canceled,
        /**
         * The value indicates the update failed
         */
        Failed,
        /**
         * The value indicates the update has been applied successfully
         */
        Succeeded,
    };
    
    /**
     * This class is used to notify the status and update progress of updating MCS database.
     */
    public interface McsUpdateTask {
        /**
         * This function returns the status of updating MCS database.
         * @return the status of update
         */
        public Status getUpdateStatus();
        
        /**
         * This function returns current update request.
         * @return the update request object
         */
        public McsUpdateRequest getUpdateRequest();
        
        /**
         * This function cancels the update if it is still in progress.
         * @see McsUpdateObserver#onFinish(McsUpdateTask)
         * @see McsUpdateObserver#onProgress(McsUpdateTask)
         */
        public void cancel();
        
        /**
         * This function returns the progress of the update.
         * @return the progress of update
         */
        public float getUpdateProgress();
        
        /**
         * This function returns if MCS signature is updated.
         * @return true, updated; false, not updated
         */
        public boolean isUpdated();
    }
    
    /**
     * A update request.
     */
    public static class McsUpdateRequest {        
        /**
         * The update types
         */
        public final int updateType;
        
        /**
         * SDB file path
         */
        public final String filePath;

        /**
         * SDB server URL
         */
        public final String sdbUrl;
        
        /**
         * Server URL that tracks the success and failure rate of updates.
         */
        public final String mcsUrl;
        
        /**
         * Constructs a McsUpdateRequest object.
         * @param updateType the update type
         * @param sdbUrl URL for downloading SDB from server
         * @param mcsUrl URL for tracking
         * @param filePath the file path of the update file
         */
        public McsUpdateRequest(int updateType, String sdbUrl, String mcsUrl, String filePath) {
            // && binds tighter than ||, so this reads (file and null path) or (server and
            // null/empty sdbUrl). For a file update an empty path still passes. mcsUrl is never
            // checked, and other update types are not validated at all. For example,
            // (UPDATE_FROM_SERVER, "", null, "/x") throws.
            if ((updateType == SdkConstants.UPDATE_FROM_FILE) && (filePath == null)
                    || (updateType == SdkConstants.UPDATE_FROM_SERVER) && TextUtils.isEmpty(sdbUrl)) {
                throw new IllegalArgumentException("Please make sure you have passed valid update request.");
            }
            // All four values are stored as given, including those the chosen type never uses.
            this.updateType = updateType;
            this.sdbUrl = sdbUrl;
            this.mcsUrl = mcsUrl;
            this.filePath = filePath;
        }
        
        /**
         * @return the requests are equal if they have the same type and the fields used by
         *  that type are equal.
         */
        @Override
        public boolean equals(Object o) {
            // Two requests are equal only when their types match and the fields that type uses
            // match. Fields the type does not use are ignored.
            boolean result = false;
            // instanceof is false for null, so equals(null) returns false. Subclass instances can
            // compare equal to a base instance.
            if (!(o instanceof McsUpdateRequest)) {
                result = false;
            } else {
                // The type is compared first; a different type ends the comparison as unequal.
                result = (updateType == ((McsUpdateRequest) o).updateType);
                if (result) {
                    // A type with no case here leaves result true, so for such types an equal type
                    // alone makes two requests equal.
                    switch (updateType) {
                        case SdkConstants.UPDATE_FROM_FILE:
                            // TextUtils.equals treats two nulls as equal, so two file requests
                            // with null paths compare equal.
                            result = TextUtils.equals(filePath, ((McsUpdateRequest) o).filePath);
                            break;
                        case SdkConstants.UPDATE_FROM_SERVER:
                            // A server request compares both URLs; filePath plays no part for this
                            // type.
                            result = (TextUtils.equals(sdbUrl, ((McsUpdateRequest) o).sdbUrl)) &&
                                     (TextUtils.equals(mcsUrl, ((McsUpdateRequest) o).mcsUrl));
                            break;
                    }
                }
            }
            return result;
        }
        
        /**
         * The hash is built from the type plus the non-null fields used by that type.
         */
        @Override
        public int hashCode() {
            // For example, a file request with filePath "/a" hashes as its type followed by "/a".
            // Null fields add nothing to the string.
            String hashCodeStr = Integer.toString(updateType);
            if (updateType == SdkConstants.UPDATE_FROM_FILE && filePath != null) {
                hashCodeStr = hashCodeStr + filePath;
            }
            if (updateType == SdkConstants.UPDATE_FROM_SERVER && sdbUrl != null) {
                hashCodeStr = hashCodeStr + sdbUrl;
            }
            if (updateType == SdkConstants.UPDATE_FROM_SERVER && mcsUrl != null) {
                hashCodeStr = hashCodeStr + mcsUrl;
            }
            return hashCodeStr.hashCode();
        }
    }
    
    /**
     * The observer that observes MCS updating process.
     */
    public interface McsUpdateObserver {
        /**
         * This function is invoked when update is started.
         * @param task the MCS update task object
         */
        public void onStart(McsUpdateTask task);
        /**
         * This function is invoked when update is progressing.
         * @param task the MCS update task object
         */
        public void onProgress(McsUpdateTask task);
        /**
         * This function is invoked when update finishes.
         * @param task the MCS update task object
         */
        public void onFinish(McsUpdateTask task);

        /**
         * Invoked with the update profile being reported.
         * @param updateProfile the details of MCS update Profile
         */
        public void reportUpdateProfile(UpdateProfile updateProfile);
    }
    
    /**
     * This class is used to select tasks by their request.
     */
    public interface McsUpdateTaskFilter {
        /**
         * This function checks if the given task matches the filter.
         * @param task the task to be checked
         * @param isRunning <b>true</b> if the task is running currently; <b>false</b> if 
         *      the task is queued in pool;
         * @return <b>true</b> if it matches; <b>false</b> otherwise.
         */
        public boolean matches(McsUpdateTask task, boolean isRunning);
    }
    
    /**
     * This function returns running MCS update task.
     * @return the MCS update task
     * @see #queueMcsUpdate(McsUpdateRequest, McsUpdateObserver)
     * @see #startMcsUpdate(McsUpdateRequest, McsUpdateObserver)
     */
    public McsUpdateTask getRunningMcsUpdate();
    
    /**
     * Queues an update task in pool.
     * @param request the update request
     * @param observer the observer to observe the update process
     * @return the MCS update task object
     * @see #cancelMcsUpdate(McsUpdateTaskFilter, boolean)
     */
    public McsUpdateTask queueMcsUpdate(McsUpdateRequest request, McsUpdateObserver observer);
    
    /**
     * Starts update task.
     * @param request the update request
     * @param observer the observer to observe update process.
     * @return the MCS update task object
     * @see McsUpdateMgr#cancelMcsUpdate(McsUpdateTaskFilter, boolean)
     */
    public McsUpdateTask startMcsUpdate(McsUpdateRequest request, McsUpdateObserver observer);
    
    /**
     * Cancels one or more update tasks by using given filter.
     * 
     * @param filter the filter to select the tasks to be canceled
     * @param cancelRunning whether to cancel running tasks
     * @see #queueMcsUpdate(McsUpdateRequest, McsUpdateObserver)
     * @see #startMcsUpdate(McsUpdateRequest, McsUpdateObserver)
     * @see McsUpdateTaskFilter#matches(McsUpdateTask, boolean)
     */
    public void cancelMcsUpdate(McsUpdateTaskFilter filter, boolean cancelRunning);
    
    /**
     * Registers an observer to receive the update result report.
     * @param observer the observer object
     */
    public void registerUpdateObserver(McsUpdateObserver observer);
    
    /**
     * Removes previous registered observer.<br/>
     * @param observer the observer object
     */
    public void unregisterUpdateObserver(McsUpdateObserver observer);
    
    /**
     * Returns the engine version of SDB.
     * @return the engine version
     */
    public String getMcsVersion();
}
