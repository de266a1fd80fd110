package com.zenrivio.vsm.sdk;

import com.zenrivio.dsf.threat.quarantine.QuarantinedApplication;
import com.zenrivio.utils.ChangeObserver;

import java.util.List;

/**
 *  QuarantineMgr is to manage quarantined applications. 
 */
public interface QuarantineMgr {

    /**
     * Clear the contents of the quarantine manager to clean caches.
     */
    public void clearData();

    /**
     * Register observer to manager to monitor the changes of quarantined app list.
     * @param observer which will be interested in the changes of quarantined app list.
     * @see {@link #unregisterObserver(ChangeObserver)}.
     */
    public void registerObserver(ChangeObserver observer);
    
    /**
     * Unregister the observer from the manager.
     * @param observer a specific observer to unregister from {@link QuarantineMgr}.
     * @see {@link #registerObserver(ChangeObserver)}.
     */
    public void unregisterObserver(ChangeObserver observer);

    /**
     * the number of quarantined apps
     * @return quarantined app number in phone
     */
    public int getQuarantinedCount();

    /**
     * get all quarantined applications
     * @return list of quarantined app in phone
     */
    public List<QuarantinedApplication> getQuarantinedList();
    
    /**
     * Quarantines an application_id. 
     * @param id application_id as an application identifier
     * @return <b>true</b>, if successful; otherwise, <b>false</b>.
     */
    public boolean quarantineApplication(String id);
    
    /**
     * Restores an application.
     * @param id application_id as an application identifier
     * @return <b>true</b>, if successful; otherwise, <b>false</b>.
     */
    public boolean restoreApplication(String id);

    /**
     * Checks whether this application_id is in quarantine.
     * @param id application_id as an application identifier
     * @return <b>true</b>, if it is quarantined; otherwise, <b>false</b>.
     */
    public boolean isQuarantined(String id);

    /**
     * Checks whether quarantine is available.
     * @return <b>true</b> if available; otherwise, <b>false</b>.
     */
    boolean isAvailable();
}
