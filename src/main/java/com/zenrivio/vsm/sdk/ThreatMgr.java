package com.zenrivio.vsm.sdk;

import com.zenrivio.cloudscan.mc20.TrustReputation;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.Action;
import com.zenrivio.dsf.threat.ThreatManager;

import java.util.List;

/**
 * This is the interface to report/process threat objects.
 */
public interface ThreatMgr {
    /**
     * This is a threat filter defined by external caller.
     * @see #addThreatFilter(ThreatFilter)
     * @see #removeThreatFilter(String)
     */
    public interface ThreatFilter extends com.zenrivio.dsf.threat.ThreatFilter {
    };
    
    /**
     * The observer class that goes with ThreatManager, to observe threat change.
     */
    public interface ThreatObserver extends ThreatManager.ThreatObserver {
    };

    /**
     * This class holds all action-related parameters, so external applications may use the
     * threat manager to process the detected threat in their way.
     */
    public static class ActionHolder {
        /**
         * The action to be used when processing threat.
         */
        public final Action action;
        
        /**
         * The priority for the action to be used to process threat.
         */
        public final int priority;
        
        /**
         * Constructs an action-related object.
         * @param action the Action object.
         * @param priority the priority.
         */
        public ActionHolder(Action action, int priority) {
            // Both values are stored as given, with no null check on action.
            this.action = action;
            // ActionHolder does not override equals, so two holders with the same action and
            // priority are still unequal under equals.
            this.priority = priority;
        }
    }
    
    /**
     * The callback to receive result of {@link #processInfectedObj(String, String, Object, ActionResultListener)}
     * and {@link #processThreat(String, Threat, Object, ActionResultListener)}.
     */
    public interface ActionResultListener extends ThreatManager.ActionResultListener {
        
    }
    
    /**
     * Adds an threat handling action to handle threat object.
     * @param holder an instance of ActionHolder. It contains a threat handling action and its priority.
     * @see #removeAction(ActionHolder)
     */
    public void addAction(ActionHolder holder);

    /**
     * Removes a previously added threat handling action.
     * @param holder an instance of ActionHolder. It contains a threat handling action and its priority.
     * @see #addAction(ActionHolder)
     */
    public void removeAction(ActionHolder holder);
    
    /**
     * Returns a threat object of the given object.
     * @param objectId the offending object id
     * @return The threat object
     */
    public Threat getThreat(String objectId);
    
    /**
     * Checks if the object contains any threat
     * @param objectId the offending object id
     * @return true, if it carries threat; false otherwise
     */
    public boolean isInfected(String objectId);

    /**
     * Returns the list of threat in the given object.
     * 
     * @param objectId the offending object id
     * @return The threat list
     */
    public List<Threat> getThreatInObject(String objectId);
    
    /**
     * Returns a list of all known threats.<br/>
     * @return The threat list
     */
    public List<Threat> getAllThreatList();
    
    /**
     * Checks whether the threat has vanished.
     * @param threat the threat be handled
     * @return true if the threat has vanished; false otherwise
     */
    public boolean checkVanished(Threat threat);
    
    /**
     * Gets the infected objCount 
     * 
     * @return objCount in ThreatManager
     */
    public int getInfectedObjCount();

    /**
     * Gets all the infected object id
     * @return list of all infected object id
     */
    public List<String> getAllInfectedObjList();

    /**
     * Reports the given object as clean.
     * @param objId the object id
     * @param how indicates how it was reported clean.
     */
    public void reportClean(String objId, int how);

    /**
     * This function checks the external threat reputation, to see if it is infected.
     * @param trustInfo the reputation to be checked
     * @return true, if it was reported infected; false otherwise.
     * @see #isReputationClean(TrustReputation)
     * @see #isReputationSuspicious(TrustReputation)
     */ 
    public boolean isReputationInfected(TrustReputation trustInfo);
    
    /**
     * This function checks the external threat reputation, to see if it is suspicious.
     * @param trustInfo the trust info to be checked
     * @return true, if it is suspicious; false otherwise.
     */ 
    public boolean isReputationSuspicious(TrustReputation trustInfo);

    /**
     * This function checks the external threat reputation, to see if it is risk free.
     * @param trustInfo the trust info to be checked
     * @return true, if it is risk free; false otherwise.
     */ 
    public boolean isReputationClean(TrustReputation trustInfo);
    
    /**
     * Processes an infected object with the a processInfo and result listener.
     * @param objId the object id
     * @param path the path
     * @param processInfo user specified processing info
     * @param listener the result listener
     */
    public void processInfectedObj(String objId, String path, Object processInfo, ActionResultListener listener);
    
    /**
     * Processes a threat object with the a processInfo and result listener.
     * @param objId the object id
     * @param threat the intended threat object.
     * @param processInfo user specified processing info
     * @param listener the result listener
     */
    public void processThreat(String objId, Threat threat, Object processInfo, ActionResultListener listener);
        
    /**
     * Handles an external object by reporting it.
     * @param objId the object id
     * @param forReport the infected object to report
     * @param processInfo The source who reported the obj
     * @param checkOwnership true if obj must be first acquired before processing
     * @return true if processExternalObj succeeded; otherwise false
     */
    public boolean processExternalObj(String objId, InfectedObj forReport, Object processInfo, boolean checkOwnership);
    
    /**
     * Handles an external object by reporting it.
     * @param objId the object id
     * @param processInfo the processing info
     * @param keepInfected the additional info
     * @return true if processExternalObj succeeded; otherwise false
     */
    public boolean processExternalObj(String objId, String processInfo, Object keepInfected);
    
    /**
     * Register an observer to be notified of change.
     * @param observer the ThreatObserver object
     */
    public void registerThreatChangeObserver(ThreatObserver observer);
    
    /**
     * Unregister an observer to be notified of change.
     * @param observer the ThreatObserver object
     */
    public void unregisterThreatChangeObserver(ThreatObserver observer);

    /**
     * Adds a threat filter.
     * @param objFilter an object filter
     * @see #removeThreatFilter(String)
     */
    public void addThreatFilter(ThreatFilter objFilter);
    
    /**
     * Removes an existing threat filter.
     * @param filterName the object filter name
     * @see #addThreatFilter(ThreatFilter)
     */
    public void removeThreatFilter(String filterName);

    /**
     * clear all threat info memory cache
     */
    public void clearData();

    /**
     * Adds a threat object.
     * @param shouldAlert whether the threat should be alerted
     * @param threat the additional threat object to be reported.
     * @return true if the object is added or updated; false otherwise.
     */
    public boolean addThreat(boolean shouldAlert, Threat threat);
}
