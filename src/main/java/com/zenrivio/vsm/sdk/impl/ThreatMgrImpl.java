/*
 * Exposes a process-wide ThreatManager behind the ThreatMgr interface and relays its threat events
 * to registered ThreatMgr observers. Construction initialises the ThreatManager with a
 * SingleInstanceActionFactory, migrates the legacy infection database, and then subscribes this
 * object as a ThreatManager observer. Many query and action methods forward to the ThreatManager,
 * and while the manager is disabled they return false, null or zero, or do nothing. Actions added
 * through addAction are tracked in a list, so each is registered with the factory once and
 * unregistered only if it is present. The reputation helpers classify a TrustReputation by its
 * rating value alone.
 */
package com.zenrivio.vsm.sdk.impl;

import android.content.Context;

import com.intel.android.util.SnapshotList;
import com.intel.android.log.Logger;
import com.zenrivio.cloudscan.mc20.TrustReputation;
import com.zenrivio.dsf.scan.core.InfectedObj;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.SingleInstanceActionFactory;
import com.zenrivio.dsf.threat.ThreatManager;
import com.zenrivio.vsm.core.util.LegacyInfectionDbMigrator;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VsmMgrBase;

import java.util.LinkedList;
import java.util.List;

public class ThreatMgrImpl extends VsmMgrBase implements ThreatManager.ThreatObserver, ThreatMgr {
    
    private static final String TAG = "ThreatMgrImpl";
    
    //========================================================================================
    // SINGLETON
    //----------------------------------------------------------------------------------------
    private static ThreatMgrImpl mInstance = null;
    private static Object SYNC_MGR = new Object();
    
    /**
     * Creates the singleton on the first call, which runs the full initialisation once; returns
     * null only if no instance exists and context is null.
     */
    public static ThreatMgrImpl getInstance(Context context) {
        synchronized (SYNC_MGR) {
            if (mInstance == null) {
                if (context == null) {
                    return null;
                }
                mInstance = new ThreatMgrImpl(context);
            }
            return mInstance;
        }
    }
    //========================================================================================
    

    //========================================================================================
    // DATA MEMBER
    //----------------------------------------------------------------------------------------
    private static ThreatManager mThreatManager = null;
    
    private Context mContext = null;
    /**
     * Passed to the ThreatManager at init; addAction and removeAction register and unregister
     * actions on it.
     */
    private SingleInstanceActionFactory mActionFactory = null;
    /**
     * Actions currently registered with mActionFactory; the list is also the lock that keeps it
     * and the factory in step.
     */
    private List<ActionHolder> mActions = new LinkedList<ActionHolder>();
    /**
     * ThreatMgr observers that receive the ThreatManager's added, changed and removed events.
     */
    private SnapshotList<ThreatMgr.ThreatObserver> mThreatObservers = new SnapshotList<ThreatMgr.ThreatObserver>();
    //========================================================================================
    

    //========================================================================================
    // LIFE CYCLE
    //----------------------------------------------------------------------------------------
    private ThreatMgrImpl(Context context) {
        mContext  = context.getApplicationContext();
        init();
    }
    
    /**
     * Order: the ThreatManager is initialised with the action factory before the legacy database
     * is migrated, and this object subscribes to threat events only after both steps.
     */
    private void init() {        
        mThreatManager = ThreatManager.getInstance();
        mActionFactory = new SingleInstanceActionFactory(mContext);
        mThreatManager.init(mContext, mActionFactory);
        
        // Migrate legacy infection database.
        LegacyInfectionDbMigrator.migrate(mContext);
        
        mThreatManager.addThreatObserver(this);
    }
    //========================================================================================

    
    //========================================================================================
    // INTERFACE - ThreatMgr
    //----------------------------------------------------------------------------------------    
    @Override
    public void addAction(ActionHolder aHolder) {
        synchronized (mActions) {
            // Uses ActionHolder equality, so adding an equal holder twice registers its action
            // with the factory only once, at the holder's priority.
            if (!mActions.contains(aHolder)) {
                mActions.add(aHolder);
                mActionFactory.registerAction(aHolder.action, aHolder.priority);
            }
        }
    }
    
    @Override
    public boolean addThreat(boolean override, Threat threat) {
        if (!isMgrEnabled()) {
            return false;
        }
        // Returns true whenever the manager is enabled, whatever reportThreat does with the
        // threat.
        mThreatManager.reportThreat(threat, override);
        return true;
    }

    @Override
    public void addThreatFilter(ThreatFilter filter) {
        if (!isMgrEnabled()) {
            return;
        }
        mThreatManager.addThreatFilter(filter);
    }
    
    @Override
    public boolean checkVanished(Threat threat) {
        if (!isMgrEnabled()) {
            return false;
        }
        
        return mThreatManager.checkVanished(threat);
    }
    
    @Override
    public void clearData() {
        if (!isMgrEnabled()) {
            return;
        }
        
        mThreatManager.clearThreatRecords();
    }
    
    @Override
    public List<String> getAllInfectedObjList() {
        if (!isMgrEnabled()) {
            return null;
        }
        
        return mThreatManager.getInfectedObjs();
    }

    @Override
    public List<Threat> getAllThreatList() {
        if (!isMgrEnabled()) {
            return null;
        }
        
        // Returns null when disabled but an empty list when enabled with nothing infected;
        // otherwise concatenates each infected object's threats in the order of the IDs, skipping
        // IDs that have no threat list.
        List<Threat> allThreats = new LinkedList<Threat>();
        List<String> objList = getAllInfectedObjList();
        if (objList == null) {
            return allThreats;
        }
        for (String id : objList) {
            List<Threat> threats = mThreatManager.getThreats(id);
            if (threats != null) {
                for (Threat t : threats) {
                    allThreats.add(t);
                }
            }
        }
        
        return allThreats;
    }
    
    @Override
    public List<String> getCaredContentTypes() {
        // Returns null rather than an empty list.
        return null;
    }

    @Override
    public int getInfectedObjCount() {
        if (!isMgrEnabled()) {
            return 0;
        }
        
        return mThreatManager.getInfectedObjCount();
    }
    
    @Override
    public Threat getThreat(String infectedId) {
        if (!isMgrEnabled()) {
            return null;
        }
        
        return mThreatManager.getThreat(infectedId);
    }
    
    @Override
    public List<Threat> getThreatInObject(String infectedId) {
        if (!isMgrEnabled()) {
            return null;
        }
        
        return mThreatManager.getThreats(infectedId);
    }

    @Override
    public boolean isInfected(String scanObjId) {
        if (!isMgrEnabled()) {
            return false;
        }
        
        return mThreatManager.isInfected(scanObjId);
    }
    
    @Override
    public boolean isReputationClean(TrustReputation reputation) {
        // A null reputation or rating 0 is never clean; only ratings 1 and 2 count as clean.
        if (reputation == null) {
            return false;
        }
        
        if (reputation.rating == 0) {
            return false;
        }
        
        return reputation.rating == 1 || reputation.rating
                == 2;
    }
    
    @Override
    public boolean isReputationInfected(TrustReputation reputation) {
        // Ratings 3 and 4 count as infected, so rating 3 is both infected and suspicious.
        if (reputation == null) {
            return false;
        }
        
        if (reputation.rating == 0) {
            return false;
        }
        
        return reputation.rating == 4 || reputation.rating
                == 3;
    }
    
    @Override
    public boolean isReputationSuspicious(TrustReputation reputation) {
        // Only rating 3 is suspicious; a null reputation is not.
        if (reputation == null) {
            return false;
        }
        
        return reputation.rating == 3;
    }
    
    /**
     * The ThreatManager callbacks at the end of this class relay through these public notifiers,
     * and each one drops the event while the manager is disabled.
     */
    public void notifyObserverThreatAdded(Threat threat) {
        Logger.debug(TAG, "notify threat added.");
        
        if (!isMgrEnabled()) {
            return;
        }        

        for (ThreatMgr.ThreatObserver observer : mThreatObservers.getObservers()) {
            observer.added(threat);
        }        
    }    
    
    public void notifyObserverThreatChanged(Threat oldThreat, Threat newThreat) {
        Logger.debug(TAG, "notify threat changed.");
        
        if (!isMgrEnabled()) {
            return;
        }        

        for (ThreatMgr.ThreatObserver observer : mThreatObservers.getObservers()) {
            observer.changed(oldThreat, newThreat);
        }        
    }  
    
    public void notifyObserverThreatRemoved(Threat threat) {
        Logger.debug(TAG, "notify threat removed.");
        
        if (!isMgrEnabled()) {
            return;
        }        

        for (ThreatMgr.ThreatObserver observer : mThreatObservers.getObservers()) {
            observer.removed(threat);
        }        
    }     
    
    @Override
    protected void onMgrDisabled() {
    }
    
    @Override
    public boolean processExternalObj(String action, InfectedObj obj, Object context, boolean notify) {
        // Runs the action through the three-argument overload; only when it returns true and
        // notify is set is each of the object's threats sent to observers as removed. For example,
        // an object with two threats yields two removed events. No enabled check happens here,
        // though the notifier makes its own.
        boolean ret = processExternalObj(action, obj.getScanObj().getScanObjectUri(), context);
        if (ret && notify) {
            Threat[] threats = obj.getThreats();
            // Notify observer that threat has been processed.
            if (threats != null && threats.length > 0) {
                for (Threat t : threats) {
                    notifyObserverThreatRemoved(t);
                }
            }
        }
        return ret;
    }

	@Override
	public boolean processExternalObj(String action, String scanObjId,
			Object context) {
        // Objects that the ThreatManager records as infected get its synchronous action; any other
        // ID is handled as unmanaged, so the action is attempted either way.
        if (mThreatManager.isInfected(scanObjId)) {
            return mThreatManager.doSyncAction(action, scanObjId, context);
        } else {
            return mThreatManager.doUnmanagedAction(action, scanObjId, context);
        }
	}
    
    @Override
    public void processInfectedObj(String action, String scanObjId,
            Object context, ActionResultListener listener) {
        if (!isMgrEnabled()) {
            return;
        }
        
        // Nothing is returned here; any result reaches the caller only through listener.
        mThreatManager.doAction(action, scanObjId, context, listener);
    }

    @Override
    public void processThreat(String action, Threat threat, Object context, ActionResultListener listener) {
        if (!isMgrEnabled()) {
            return;
        }
        
        mThreatManager.doAction(action, threat, context, listener);
    }

    @Override
    public void registerThreatChangeObserver(ThreatMgr.ThreatObserver observer) {
        mThreatObservers.add(observer);
    }

    @Override
    public void removeAction(ActionHolder aHolder) {
        synchronized (mActions) {
            // Unregisters the action from the factory only if the holder was in the list, so
            // removing an unknown holder does nothing.
            if (mActions.remove(aHolder)) {
                mActionFactory.unregisterAction(aHolder.action);
            }
        }
    }
    
    @Override
    public void removeThreatFilter(String filterId) {
        if (!isMgrEnabled()) {
            return;
        }
        mThreatManager.removeThreatFilter(filterId);
    }
    
    @Override
    public void reportClean(String objId, int weight) {
        if (!isMgrEnabled()) {
            return;
        }
        mThreatManager.reportClean(objId, weight);
    }
    
    @Override
    public void unregisterThreatChangeObserver(ThreatMgr.ThreatObserver observer) {
        mThreatObservers.remove(observer);
    }
    //========================================================================================
 
    
    //========================================================================================
    // INTERFACE - ThreatManager.ThreatObserver
    //----------------------------------------------------------------------------------------
    @Override
    public void added(Threat threat) {
        // ThreatManager events are relayed unchanged to ThreatMgr observers, subject to the
        // enabled check in the notifiers.
        notifyObserverThreatAdded(threat);
    }

    @Override
    public void changed(Threat oldThreat, Threat newThreat) {
        notifyObserverThreatChanged(oldThreat, newThreat);
    }
    
    @Override
    public void removed(Threat threat) {
        notifyObserverThreatRemoved(threat);
    }
    //========================================================================================
}
