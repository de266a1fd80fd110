/*
 * Keeps a registry of threats reported against infected objects, indexed in memory by object URI
 * and mirrored row by row in a ThreatDB, and runs actions against those threats. A reported threat
 * first passes a per-content-type filter, then the current ThreatChangePolicy decides whether it
 * replaces a stored threat, joins the others, or is dropped; threat observers hear of each add,
 * change and removal. Actions come from an injected factory and run either synchronously, trying a
 * factory-supplied list with prerequisites run first, or on one of two single-thread executors
 * that chain prerequisite, dependant and fallback steps. init must run before any method that
 * touches the threat list, because the list and its database are only created there.
 */
package com.zenrivio.dsf.threat;

import android.content.Context;
import android.util.Log;

import com.intel.android.util.SnapshotList;
import com.intel.android.log.Logger;
import com.zenrivio.dsf.common.ActionType;
import com.zenrivio.dsf.scan.core.Threat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide singleton; its public methods lean on mThreatList and mActionFactory, both of which
 * stay null until init is called.
 */
public final class ThreatManager {
    /**
     * Meta key under which reportThreat stores the report time, as a decimal string of
     * milliseconds since the epoch.
     */
    public static final String THREAT_META_RECORDED_TIME = "ThreatMeta.RecordedTime";
    private static final String TAG = "ThreatManager";
    private static ThreatManager sInstance = null;
    /**
     * One worker thread, so queued ActionRunnables run one at a time in submit order, and a
     * chain's next step waits behind anything submitted before it.
     */
    private final ExecutorService mActionExecutor = Executors.newSingleThreadExecutor();
    /**
     * Separate worker used only for AsyncDelete chains, so they never queue behind the other
     * executor's work.
     */
    private final ExecutorService mAsyncActionExecutor = Executors.newSingleThreadExecutor();
    private final SnapshotList<ActionObserver> mActionObservers = new SnapshotList<>();
    private final SnapshotList<ThreatObserver> mThreatObservers = new SnapshotList<>();
    /**
     * At most one filter per content type; adding another for the same type replaces the earlier
     * one.
     */
    private final Map<String, ThreatFilter> mThreatFilters = new ConcurrentHashMap<>();
    private Context mContext = null;
    private ActionFactoryIF mActionFactory = null;
    /**
     * Hop budget for ActionRunnable chains. Each step decrements it before passing it on, and a
     * step that receives a value below zero fails the chain. With 10, steps run at 10 down to 0,
     * so eleven steps execute and the twelfth fails.
     */
    private int mActionTTL = 10;
    /**
     * Makes init a one-time operation; later calls return without touching the factory or the
     * list.
     */
    private AtomicBoolean mInitialized = new AtomicBoolean(false);
    private ThreatList mThreatList = null;
    private ThreatChangePolicy mThreatChangePolicy = ThreatChangePolicy.KeepSingleWeighted;

    private ThreatManager() {
    }

    /**
     * Logs at info level only when enabled; callers pass -1 as the id when the threat was never
     * stored.
     */
    private static void printThreatInfo(long id, Threat threat) {
        if (Logger.isLoggable(TAG, Log.INFO)) {
            Logger.info(TAG, "[" + id + "] " + threat.getInfectedObjUri());
            Logger.info(TAG, "  --> type    =" + threat.getType().getTypeString());
            Logger.info(TAG, "  --> path    =" + threat.getPath());
            Logger.info(TAG, "  --> name    =" + threat.getName());
            Logger.info(TAG, "  --> variant =" + threat.getVariant());
            Logger.info(TAG, "  --> weight  =" + threat.getWeight());
        }
    }

    /**
     * Creates the instance lazily under the class lock; init must still be called before use.
     */
    public static synchronized ThreatManager getInstance() {
        if (null == sInstance) {
            sInstance = new ThreatManager();
        }
        return sInstance;
    }

    /**
     * The content type is derived from the URI because no Threat object exists here. The filter is
     * only informed; what reportClean does afterwards does not depend on it.
     */
    private void applyCleanFilter(final String infectedObjUri,  int weight) {
        final String contentType = Threat.getObjContentType(infectedObjUri);
        ThreatFilter filter = mThreatFilters.get(contentType);
        if (filter != null) {
            filter.reportClean(infectedObjUri, weight);
        }
    }

    /**
     * A filter may return the same threat, a replacement, or null; reportThreat drops the report
     * on null. Without a filter for the type, the threat passes through unchanged.
     */
    private Threat applyThreatFilter(final Threat threat) {
        final String contentType = threat.getInfectedObjType();
        ThreatFilter filter = mThreatFilters.get(contentType);
        return (filter != null) ? filter.reportThreat(threat) : threat;
    }

    /**
     * Tries each action the factory lists for this type, in order, until one succeeds. If an
     * action names a prerequisite type, that type is run first through this same method, and the
     * action is skipped when the prerequisite fails. Returns the last executed result: false for a
     * null or empty list or when every action fails. Example: with actions [A, B], A fails and B
     * succeeds, so the method returns true and stops after B. A successful destructive action also
     * removes the threat record.
     */
    private boolean doSyncActionImpl(final String actionType, final Threat threat, Object host) {
        boolean result = false;
        List<Action> actionList = getActions(actionType, threat.getInfectedObjType());
        if (actionList != null) {
            for (Action action : actionList) {
                String dependedAction = action.getDependedActionType(threat);
                if (dependedAction != null && !doSyncActionImpl(dependedAction, threat, host)) {
                    continue;
                }
                notifyActionStarted(action, threat);
                result = action.execute(threat, host);
                notifyActionFinished(action, threat, result);
                if (!result) {
                    continue;
                }
                if (action.isDestructive()) {
                    removeThreat(threat);
                }
                break;
            }
        }
        return result;
    }

    /**
     * Overload that asks the factory for a fallback to an action that failed; null means there is
     * none.
     */
    private Action getAction(final Action action, final String contentType) {
        return mActionFactory.getAction(action, contentType);
    }

    private Action getAction(final String actionType, final String contentType) {
        return mActionFactory.getAction(actionType, contentType);
    }

    private List<Action> getActions(final String actionType, final String contentType) {
        return mActionFactory.getActions(actionType, contentType);
    }

    private void notifyActionFinished(final Action action, final Threat threat, boolean result) {
        for (ActionObserver observer : mActionObservers.getSnapshot()) {
            // Started and finished events carry the action's description, while failed and
            // succeeded events carry the requested action type string.
            observer.finished(action.getDescription(), threat, result);
        }
    }

    private void notifyActionStarted(final Action action, final Threat threat) {
        for (ActionObserver observer : mActionObservers.getSnapshot()) {
            observer.started(action.getDescription(), threat);
        }
    }

    private void notifyRequestedActionFailed(final String actionType, final Threat threat) {
        for (ActionObserver observer : mActionObservers.getSnapshot()) {
            observer.failed(actionType, threat);
        }
    }

    private void notifyRequestedActionSucceeded(final String actionType, final Threat threat) {
        for (ActionObserver observer : mActionObservers.getSnapshot()) {
            observer.succeeded(actionType, threat);
        }
    }

    private void notifyThreatAdded(final Threat threat) {
        for (ThreatObserver observer : mThreatObservers.getSnapshot()) {
            List<String> types = observer.getCaredContentTypes();
            // An observer that returns null content types receives every event; otherwise it
            // receives only events for threats whose type is in its list.
            if (types == null || types.contains(threat.getInfectedObjType())) {
                observer.added(threat);
            }
        }
    }

    private void notifyThreatChanged(final Threat oldThreat, final Threat newThreat) {
        for (ThreatObserver observer : mThreatObservers.getSnapshot()) {
            List<String> types = observer.getCaredContentTypes();
            // Changes are routed by the new threat's type.
            if (types == null || types.contains(newThreat.getInfectedObjType())) {
                observer.changed(oldThreat, newThreat);
            }
        }
    }

    private void notifyThreatRemoved(final Threat threat) {
        for (ThreatObserver observer : mThreatObservers.getSnapshot()) {
            List<String> types = observer.getCaredContentTypes();
            if (types == null || types.contains(threat.getInfectedObjType())) {
                observer.removed(threat);
            }
        }
    }

    private void removeThreat(final Threat threat) {
        // Observers hear of a removal only when the list really held the threat, so a repeated
        // removal does not notify twice.
        if (mThreatList.remove(threat)) {
            notifyThreatRemoved(threat);
        }
    }

    public void addActionObserver(final ActionObserver observer) {
        mActionObservers.add(observer);
    }

    public ThreatFilter addThreatFilter(final ThreatFilter filter) {
        // Returns the filter previously registered for the same content type, or null.
        return mThreatFilters.put(filter.filteredContentType(), filter);
    }

    public void addThreatObserver(final ThreatObserver observer) {
        mThreatObservers.add(observer);
    }

    /**
     * Runs the CheckVanished action type synchronously with a null host; success means the object
     * is gone. A destructive CheckVanished action also deletes the record, and requested-action
     * succeeded or failed events fire as for any other synchronous action.
     */
    public boolean checkVanished(final Threat threat) {
        return doSyncAction(ActionType.CheckVanished.getTypeString(), threat, null);
    }

    /**
     * Empties both the database and the in-memory index without notifying threat observers.
     */
    public void clearThreatRecords() {
        mThreatList.clear();
    }

    /**
     * Returns immediately and reports the result through the listener. Only the single action the
     * factory returns is queued: AsyncDelete goes to the async executor without a hop budget, and
     * anything else goes to the main executor with the current TTL.
     */
    public void doAction(final String actionType, final Threat threat, Object host, ActionResultListener listener) {
        final Action action = getAction(actionType, threat.getInfectedObjType());

        if (action != null) {
            if (action.getActionType().equals(ActionType.AsyncDelete.getTypeString())) {
                mAsyncActionExecutor.submit(new AsyncActionRunnable(action, threat, host, listener));
            } else {
                mActionExecutor.submit(new ActionRunnable(action, threat, host, listener, mActionTTL));
            }
        } else {
            // With no action available, the listener is called at once on the caller's thread, so
            // it cannot be null on this path.
            listener.onActionFinished(actionType, false);
            notifyRequestedActionFailed(actionType, threat);
        }
    }

    public void doAction(final String actionType, final String infectedObjUri, Object host, ActionResultListener listener) {
        // Processes every threat recorded for the URI one after another on the executors; the
        // listener receives a single overall result.
        new BatchActionRunner(actionType, infectedObjUri, host, listener).run();
    }

    /**
     * Wraps the action attempts with one succeeded or failed event, reported under the requested
     * type.
     */
    public boolean doSyncAction(final String actionType, final Threat threat, Object host) {
        if (doSyncActionImpl(actionType, threat, host)) {
            notifyRequestedActionSucceeded(actionType, threat);
            return true;
        } else {
            notifyRequestedActionFailed(actionType, threat);
            return false;
        }
    }

    public boolean doSyncAction(final String actionType, final String infectedObjUri, Object host) {
        // A null list means the URI has no records, which counts as failure. The list is a copy,
        // so it can be shortened here.
        final List<Threat> threatList = getThreats(infectedObjUri);
        if (threatList == null) {
            return false;
        }

        // Take threats from the head so vanished ones can be dropped while looping
        while (!threatList.isEmpty()) {
            Threat threat = threatList.remove(0);
            // Stops at the first failure and leaves later threats untried.
            if (!doSyncAction(actionType, threat, host)) {
                return false;
            }

            // After each success, the remaining threats are rechecked and dropped if they
            // vanished. Example: for [T1, T2, T3], T1 succeeds and T2 reports vanished, so only T3
            // is processed next.
            Iterator<Threat> iterator = threatList.iterator();
            while (iterator.hasNext()) {
                Threat tempThreat = iterator.next();
                if (checkVanished(tempThreat)) {
                    iterator.remove();
                }
            }
        }
        return true;
    }

    /**
     * Uses the same selection rules as doSyncActionImpl, but fires no observer events and removes
     * no record, even when a destructive action succeeds.
     */
    public boolean doUnmanagedAction(final String actionType, final Threat threat, Object host) {
        boolean result = false;
        List<Action> actionList = getActions(actionType, threat.getInfectedObjType());
        if (actionList != null) {
            for (Action action : actionList) {
                String dependedAction = action.getDependedActionType(threat);
                if (dependedAction != null && !doUnmanagedAction(dependedAction, threat, host)) {
                    continue;
                }
                result = action.execute(threat, host);
                if (!result) {
                    continue;
                }
                break;
            }
        }
        return result;
    }

    public boolean doUnmanagedAction(final String actionType, final String infectedObjUri, Object host) {
        // Builds a placeholder threat of type Other with weight 0 from the URI's content type and
        // id, so actions can run on objects with no record. The placeholder is never stored.
        return doUnmanagedAction(actionType, Threat.create(Threat.getObjContentType(infectedObjUri), Threat.getObjID(infectedObjUri), Threat.Type.Other, "dummy", "dummy", "dummy", 0, "dummy"), host);
    }

    public int getInfectedObjCount() {
        // Counts URIs, not threats.
        return mThreatList.getInfectedObjCount();
    }

    public List<String> getInfectedObjs() {
        // Runs the vanish check first, so records whose objects are gone may be removed before the
        // URI list is copied.
        mThreatList.realityCheck();
        return mThreatList.getInfectedObjs();
    }

    public Threat getThreat(String infectedObjUri) {
        // Returns the highest-weight threat for the URI, or null.
        return mThreatList.getThreat(infectedObjUri);
    }

    public ThreatChangePolicy getThreatChangePolicy() {
        return mThreatChangePolicy;
    }

    public int getThreatCount(String infectedObjUri) {
        return mThreatList.getThreatCount(infectedObjUri);
    }

    public List<Threat> getThreats(String infectedObjUri) {
        return mThreatList.getThreats(infectedObjUri);
    }

    public boolean hasRecord(final Threat threat) {
        // Membership is decided by Threat.equals against the records stored for the same URI.
        final List<Threat> threatList = getThreats(threat.getInfectedObjUri());
        if (threatList == null) {
            return false;
        }
        return threatList.contains(threat);
    }

    public synchronized void init(final Context context, ActionFactoryIF actionFactory) {
        if (mInitialized.get()) {
            return;
        }

        mInitialized.set(true);
        // Must be set before the ThreatList is constructed, because the ThreatList field
        // initializer builds its ThreatDB from mContext.
        mContext = context.getApplicationContext();
        // Must be set before mThreatList.init, which calls checkVanished on each loaded record and
        // therefore needs the factory.
        mActionFactory = actionFactory;
        mThreatList = new ThreatList();
        // mThreatList is assigned before loading starts, so removals triggered by checkVanished
        // during loading reach this list.
        mThreatList.init();
    }

    public boolean isInfected(String infectedObjUri) {
        // True when the URI has at least one record, since ThreatList removes a URI's entry once
        // its last threat is removed.
        return mThreatList.containsThreat(infectedObjUri);
    }

    public void removeActionObserver(final ActionObserver observer) {
        mActionObservers.remove(observer);
    }

    public ThreatFilter removeThreatFilter(final String contentType) {
        return mThreatFilters.remove(contentType);
    }

    public void removeThreatObserver(final ThreatObserver observer) {
        mThreatObservers.remove(observer);
    }

    public void reportClean(final String infectedObjUri, int weight) {
        // The filter is told about the clean result whatever the policy is.
        applyCleanFilter(infectedObjUri, weight);
        switch (mThreatChangePolicy) {

        case KeepWeighted:
        case KeepSingleWeighted:
            // An unknown URI yields Integer.MIN_VALUE, so the test passes but getThreats returns
            // null and nothing happens. Example: with stored weights 3 and 5, a clean result at
            // weight 5 removes both records, while weight 4 removes neither.
            if (weight >= mThreatList.getHighestWeight(infectedObjUri)) {
                List<Threat> threatList = getThreats(infectedObjUri);
                if (threatList != null) {
                    for (Threat threat : threatList) {
                        // Each removal goes through removeThreat, so observers receive one removed
                        // event per threat.
                        removeThreat(threat);
                    }
                }
            }
            break;
        case Ignore:
        case KeepAll:
        default:
            break;
        }
    }

    public void reportThreat(final Threat threat) {
        // Applies the content-type filter.
        reportThreat(threat, false);
    }

    /**
     *
     * @param threat
     * @param filterSkip
     *      If true, the threat filter of the content type is not applied
     */
    public void reportThreat(final Threat threat, boolean filterSkip) {
        if (threat == null) {
            return;
        }

        Threat nt;
        if (filterSkip) {
            nt = threat;
        }
        else {
            // The timestamp below is stamped on the filter's result, which may be a different
            // object from the one passed in.
            nt = applyThreatFilter(threat);
            if (nt == null) {
                return;
            }
        }

        // Records when the threat was reported
        nt.putMeta(THREAT_META_RECORDED_TIME, Long.toString(System.currentTimeMillis()));

        // Replacement under the change policy is tried first. Only when nothing was replaced is an
        // add attempted, and the add may still be rejected as a duplicate or by policy. Observers
        // hear changed or added only when something was stored.
        Threat oldThreat = mThreatList.update(nt);
        if (oldThreat != null) {
            notifyThreatChanged(oldThreat, nt);
        }
        else {
            if (mThreatList.add(nt)) {
                notifyThreatAdded(nt);
            }
        }
    }

    public void setActionFactory(ActionFactoryIF actionFactory) {
        // A null factory is ignored, so the current factory stays in place.
        if (actionFactory != null) {
            this.mActionFactory = actionFactory;
        }
    }

    public void setActionTTL(int ttl) {
        // Values of 1 or less are ignored. Example: a TTL of 2 lets three chain steps run.
        if (ttl > 1) {
            this.mActionTTL = ttl;
        }
    }

    public void setThreatChangePolicy(ThreatChangePolicy policy) {
        // The policy is read whenever a threat is reported, cleaned, added or trimmed; changing it
        // does not revisit existing records.
        mThreatChangePolicy = policy;
    }

    public boolean updateThreat(final Threat oldThreat, final Threat newThreat) {
        boolean result = false;
        // Succeeds only when oldThreat is stored and the database row is rewritten; the new threat
        // keeps the old row id.
        if (mThreatList.update(oldThreat, newThreat)) {
            notifyThreatChanged(oldThreat, newThreat);
            result = true;
        }
        return result;
    }

    /**
     * Listener for the completion of string of actions
     */
    public interface ActionResultListener {
        void onActionFinished(String actionType, boolean success);
    }

    /**
     * Threat Change policy illustrate what will happen when same object is reported
     * as infected again.
     * To be more precise:
     *
     * #1. When the same object is reported to be infected again
     *
     * <ul>
     * <li>Ignore:              The new one is simply ignored</li>
     * <li>KeepWeighted:        If the new one is with higher or equal weight, it is recorded and
     *                             lighter records are removed</li>
     * <li>KeepSingleWeighted:  If the new one is with higher or equal weight, it replaces the old one</li>
     * <li>KeepAll:             The new one is simply recorded</li>
     * </ul>
     *
     * #2. When the same object is reported to be clean, following actions are taken;
     *
     * <ul>
     * <li>Ignore:              Nothing is done</li>
     * <li>KeepWeighted:        If the 'clean' is reported with higher or equal weight as former best
     *                             result,  all the threats are removed</li>
     * <li>KeepSingleWeighted:  Threats are removed in same rules as KeepWeighted policy</li>
     * <li>KeepAll:             Nothing is done</li>
     * </ul>
     */
    public enum ThreatChangePolicy {
        Ignore,
        KeepWeighted,
        KeepSingleWeighted,
        KeepAll
    }

    /**
     * Observer interface for the starting and finishing of an action
     */
    public interface ActionObserver {
        void failed(String actionType, Threat threat);
        /**
         * finished and started receive the action's description; failed and succeeded receive the
         * requested action type.
         */
        void finished(String actionType, Threat threat, boolean result);
        void started(String actionType, Threat threat);
        void succeeded(String actionType, Threat threat);
    }

    public interface ThreatObserver {
        void added(Threat newThreat);
        void changed(Threat oldThreat, Threat newThreat);
        /**
         * Returning null subscribes to every content type; a list limits events to threats of
         * those types.
         */
        List<String> getCaredContentTypes();
        void removed(Threat removedThreat);
    }

    /**
     * One step of an action chain on the main executor. The dependant link names the step to run
     * after this one succeeds, and a step whose prerequisite type is set is queued again behind
     * that prerequisite.
     */
    private class ActionRunnable implements Runnable {
        private final Action mAction;
        private final Object mHost;
        private final ActionResultListener mListener;
        private final Threat mThreat;
        /**
         * Remaining hop budget; it is decremented on each run and handed to the next step.
         */
        private int mTTL;

        public ActionRunnable(Action action, Threat threat, Object host, ActionResultListener listener, int ttl) {
            mAction = action;
            mThreat = threat;
            mHost = host;
            mListener = listener;
            mTTL = ttl;
        }

        /**
         * Walks to the last action in the dependant chain, unlinking each step, and reports
         * failure under that final type, which is the one originally requested. Example: a Delete
         * that depends on Stop builds the chain Stop→Delete, so a failed Stop is reported as
         * Delete failing.
         */
        private void notifyFailed() {
            Action action = mAction;
            while (action.getDependant() != null) {
                Action next = action.getDependant();
                action.setDependant(null);
                action = next;
            }

            if (mListener != null) {
                mListener.onActionFinished(action.getActionType(), false);
            }

            notifyRequestedActionFailed(action.getActionType(), mThreat);
        }

        private void notifySucceeded() {
            // On success there is no dependant left, so mAction is the last step and its type is
            // the requested one.
            if (mListener != null) {
                mListener.onActionFinished(mAction.getActionType(), true);
            }

            notifyRequestedActionSucceeded(mAction.getActionType(), mThreat);
        }

        @Override
        public void run() {
            // Logs the chain's final action type, then fails the whole chain.
            if (mTTL < 0) {
                Action action  = mAction;
                while (action.getDependant() != null) {
                    action = action.getDependant();
                }

                if (Logger.isLoggable(TAG, Log.ERROR)) {
                    Logger.error(TAG, "Action TTL expired : " + action.getActionType() + " upon " + mThreat.getInfectedObjType() + "://" + mThreat.getInfectedObjID());
                }

                notifyFailed();
                return;
            }

            mTTL--;
            // Asked again on every run. After a prerequisite succeeds, this action runs again as
            // its dependant; if it still names a prerequisite, the cycle repeats until the TTL
            // runs out.
            String dependedAction = mAction.getDependedActionType(mThreat);
            if (dependedAction == null) {
                boolean result;
                // Read before execute, because the link is cleared below once the next step has
                // been queued.
                Action dependant = mAction.getDependant();

                // Notify action beginning
                notifyActionStarted(mAction, mThreat);

                // Do the action
                result = mAction.execute(mThreat, mHost);

                if (result) {
                    if (mAction.isDestructive()) {
                        removeThreat(mThreat);
                    }

                    if (dependant == null) {
                        // notify success
                        notifySucceeded();
                    } else {
                        mActionExecutor.submit(new ActionRunnable(dependant, mThreat, mHost, mListener, mTTL));
                    }
                } else {
                    // Asks the factory for an alternative to the failed action. The fallback
                    // inherits the dependant, so the rest of the chain still runs after it.
                    Action fallbackAction = getAction(mAction, mThreat.getInfectedObjType());
                    if (fallbackAction != null) {
                        // Run the fall back action if any
                        fallbackAction.setDependant(dependant);
                        mActionExecutor.submit(new ActionRunnable(fallbackAction, mThreat, mHost, mListener, mTTL));
                    } else {
                        // Notify action failure
                        notifyFailed();
                    }
                }

                // Unlinks this step so the Action no longer points at the next one.
                mAction.setDependant(null);
                // Sent before any queued next step can start, because the single worker thread is
                // still running this step.
                notifyActionFinished(mAction, mThreat, result);
            } else {
                Action oriAction = getAction(dependedAction, mThreat.getInfectedObjType());
                // Run the depended action first
                if (oriAction != null) {
                    // Puts the prerequisite in front: prerequisite→this action, queued with the
                    // already-decremented TTL.
                    oriAction.setDependant(mAction);
                    mActionExecutor.submit(new ActionRunnable(oriAction, mThreat, mHost, mListener, mTTL));
                } else {
                    // Notify action failure
                    notifyFailed();
                }
            }
        }
    }

    /**
     * Same chaining, fallback and failure reporting as ActionRunnable, but on the async executor
     * and without a hop count.
     */
    private class AsyncActionRunnable implements Runnable {
        private final Action mAction;
        private final Object mHost;
        private final ActionResultListener mListener;
        private final Threat mThreat;

        public AsyncActionRunnable(Action action, Threat threat, Object host, ActionResultListener listener) {
            mAction = action;
            mThreat = threat;
            mHost = host;
            mListener = listener;
        }

        /**
         * Reports failure under the type of the last action in the chain, unlinking each step
         * along the way.
         */
        private void notifyFailed() {
            Action action = mAction;
            while (action.getDependant() != null) {
                Action next = action.getDependant();
                action.setDependant(null);
                action = next;
            }

            if (mListener != null) {
                mListener.onActionFinished(action.getActionType(), false);
            }

            notifyRequestedActionFailed(action.getActionType(), mThreat);
        }

        private void notifySucceeded() {
            if (mListener != null) {
                mListener.onActionFinished(mAction.getActionType(), true);
            }

            notifyRequestedActionSucceeded(mAction.getActionType(), mThreat);
        }

        @Override
        public void run() {
            // Asked again on each run, so an action re-queued after its prerequisite asks once
            // more whether it still needs one.
            String dependedAction = mAction.getDependedActionType(mThreat);
            if (dependedAction == null) {
                boolean result;
                Action dependant = mAction.getDependant();

                // Notify action beginning
                notifyActionStarted(mAction, mThreat);

                // Do the action
                result = mAction.execute(mThreat, mHost);

                if (result) {
                    if (mAction.isDestructive()) {
                        removeThreat(mThreat);
                    }

                    if (dependant == null) {
                        // notify success
                        notifySucceeded();
                    } else {
                        mAsyncActionExecutor.submit(new AsyncActionRunnable(dependant, mThreat, mHost, mListener));
                    }
                } else {
                    // The fallback takes over the dependant so the chain continues after it.
                    Action fallbackAction = getAction(mAction, mThreat.getInfectedObjType());
                    if (fallbackAction != null) {
                        // Run the fall back action if any
                        fallbackAction.setDependant(dependant);
                        mAsyncActionExecutor.submit(new AsyncActionRunnable(fallbackAction, mThreat, mHost,
                                mListener));
                    } else {
                        // Notify action failure
                        notifyFailed();
                    }
                }

                mAction.setDependant(null);
                notifyActionFinished(mAction, mThreat, result);
            } else {
                Action oriAction = getAction(dependedAction, mThreat.getInfectedObjType());
                // Run the depended action first
                if (oriAction != null) {
                    // Queues the prerequisite with this action as the step that follows it.
                    oriAction.setDependant(mAction);
                    mAsyncActionExecutor.submit(new AsyncActionRunnable(oriAction, mThreat, mHost, mListener));
                } else {
                    // Notify action failure
                    notifyFailed();
                }
            }

        }
    }

    /**
     * Acts as the listener for its own per-threat doAction calls, running threats one at a time:
     * each completion prunes vanished threats and starts the next. The outer listener hears true
     * once the list is drained, or false at the first failure.
     */
    private class BatchActionRunner implements ActionResultListener {
        /**
         * Lets run take effect only once per runner.
         */
        private final AtomicBoolean mShot = new AtomicBoolean(false);
        private final String mActionType;
        private final Object mHost;
        private final String mInfectedObjUri;
        private final ActionResultListener mListener;
        private final List<Threat> mThreats;

        public BatchActionRunner(final String actionType, final String infectedObjUri, Object host, final ActionResultListener listener) {
            mActionType = actionType;
            mInfectedObjUri = infectedObjUri;
            // Either a copy of the URI's threats, which this runner consumes, or null when the URI
            // has no records.
            mThreats = getThreats(mInfectedObjUri);
            mHost = host;
            mListener = listener;
        }

        private void slice() {
            if (mThreats.isEmpty()) {
                // Also reached at once if every remaining threat vanished.
                mListener.onActionFinished(mActionType, true);
            } else {
                Threat threat = mThreats.remove(0);
                // Passes this runner as the listener; when the factory has no action,
                // onActionFinished(false) is called synchronously within this call.
                doAction(mActionType, threat, mHost, this);
            }
        }

        @Override
        protected void finalize() {
            // Only logs; it does not affect the outcome.
            if (Logger.isLoggable(TAG, Log.WARN)) {
                Logger.warn(TAG, "BatchAction garbage collected [action = " + mActionType +"] [ uri = " + mInfectedObjUri + "]");
            }
        }

        @Override
        public void onActionFinished(String actionType, boolean result) {
            if (!result) {
                mListener.onActionFinished(mActionType, false);
            } else {
                Iterator<Threat> itr = mThreats.iterator();
                while (itr.hasNext()) {
                    Threat threat = itr.next();
                    if (checkVanished(threat)) {
                        itr.remove();
                    }
                }
                slice();
            }
        }

        public void run() {
            synchronized (mShot) {
                if (mShot.get()) {
                    return;
                }
                mShot.set(true);
            }

            // The URI has no records, so the batch fails without running anything.
            if (mThreats == null) {
                mListener.onActionFinished(mActionType, false);
            } else {
                slice();
            }
        }
    }

    /**
     * In-memory index from URI to each threat's database row id, kept in step with ThreatDB. Most
     * public methods synchronize on this instance; removals and replacements update the memory
     * index and the database row together.
     */
    private class ThreatList {
        private final AtomicBoolean mRealityChecking = new AtomicBoolean(false);
        /**
         * A URI key exists only while it has at least one threat; removeFromList drops the inner
         * map once it empties.
         */
        private final Map<String, Map<Threat, Long>> mThreatList = new HashMap<String, Map<Threat, Long>>();
        /**
         * Built when the ThreatList is constructed, using whatever mContext holds at that moment.
         */
        private final ThreatDB mThreatDB = new ThreatDB(mContext);

        public ThreatList() {
        }

        private void addToList(Threat threat, long id) {
            Map<Threat, Long> objThreats = mThreatList.get(threat.getInfectedObjUri());
            if (objThreats == null) {
                objThreats = new HashMap<Threat, Long>();
                mThreatList.put(threat.getInfectedObjUri(), objThreats);
            }

            // An equal threat already present keeps its key but takes the new id.
            objThreats.put(threat, id);
        }

        private boolean isInList(Threat threat) {
            Map<Threat, Long> objThreats = mThreatList.get(threat.getInfectedObjUri());
            if (objThreats == null) {
                return false;
            }

            // A hash lookup first, then a scan for an entry that is equal and has the same weight.
            if (objThreats.get(threat) != null) {
                return true;
            }

            Iterator<Threat> itr = objThreats.keySet().iterator();
            while (itr.hasNext()) {
                Threat innerThreat = itr.next();
                if (innerThreat.equals(threat) && innerThreat.getWeight() == threat.getWeight()) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Returns the removed threat's row id, or -1 when it was not indexed; the database is left
         * for the caller.
         */
        private long removeFromList(Threat threat) {
            long id;
            Map<Threat, Long> map = mThreatList.get(threat.getInfectedObjUri());
            if (map == null) {
                return -1;
            }

            Long idObj = map.remove(threat);
            if (idObj == null) {
                return -1;
            }

            id = idObj;
            if (map.isEmpty()) {
                mThreatList.remove(threat.getInfectedObjUri());
            }

            return id;
        }

        public synchronized boolean add(Threat threat) {
            long id = -1;
            boolean result = false;

            // Exact duplicates are rejected whatever the policy is.
            if (isInList(threat)) {
                Logger.info(TAG, "Threat ignored, already registered");
                printThreatInfo(id, threat);
                return result;
            }

            switch (mThreatChangePolicy) {
            case Ignore:
                // Ignore keeps only the first threat reported for an object.
                if (containsThreat(threat.getInfectedObjUri())) {
                    Logger.info(TAG, "Threat ignored, already infected");
                    printThreatInfo(id, threat);
                    return result;
                }
                break;
            case KeepWeighted:
            case KeepSingleWeighted:
                int weight = getHighestWeight(threat.getInfectedObjUri());
                // Ties are accepted. Example: with a highest stored weight of 5, a new threat of
                // weight 5 is kept and one of weight 4 is rejected.
                if (weight > threat.getWeight()) {
                    Logger.info(TAG, "Threat ignored, not trusted result");
                    printThreatInfo(id, threat);
                    return result;
                }
                break;
            default:
                break;
            }

            // Indexed in memory only when the database returns a row id other than -1.
            id = mThreatDB.insert(threat);
            if (id != -1) {
                addToList(threat, id);
                Logger.info(TAG, "Threat Added");
                printThreatInfo(id, threat);

                //
                // Sanity checks
                //
                sanityCheck(threat.getInfectedObjUri(), threat);
                result = true;
            }
            return result;
        }

        public synchronized void clear() {
            mThreatDB.clearDB();
            mThreatList.clear();
        }

        public synchronized boolean containsThreat(String infectedObjUri) {
            Map<Threat, Long> threatList = mThreatList.get(infectedObjUri);
            return threatList != null;
        }

        public synchronized int getHighestWeight(String infectedObjUri) {
            // An unknown URI returns Integer.MIN_VALUE, so any weight compares greater or equal.
            int weight = Integer.MIN_VALUE;
            Map<Threat, Long> objThreats = mThreatList.get(infectedObjUri);
            if (objThreats == null) {
                return weight;
            }

            Iterator<Threat> itr = objThreats.keySet().iterator();
            while (itr.hasNext()) {
                Threat threat = itr.next();
                weight = weight > threat.getWeight()? weight : threat.getWeight();
            }

            return weight;
        }

        public int getInfectedObjCount() {
            // Counts URIs, not threats.
            return mThreatList.size();
        }

        public synchronized List<String> getInfectedObjs() {

            // Copied so callers can iterate while records change.
            return new LinkedList<String>(mThreatList.keySet());
        }

        public synchronized Threat getThreat(String infectedObjUri) {
            Threat bestThreat = null;
            Map<Threat, Long> threatList = mThreatList.get(infectedObjUri);
            if (threatList != null) {
                Iterator<Threat> itr = threatList.keySet().iterator();
                while (itr.hasNext()) {
                    Threat threat = itr.next();
                    if (bestThreat == null) {
                        bestThreat = threat;
                    } else {
                        // Keeps the strictly heavier threat, so on a tie the one met first in hash
                        // order stays.
                        bestThreat = threat.getWeight() > bestThreat.getWeight() ? threat : bestThreat;
                    }
                }
            }
            return bestThreat;
        }

        public synchronized int getThreatCount(String infectedObjUri) {
            Map<Threat, Long> obj2threat = mThreatList.get(infectedObjUri);
            return (obj2threat == null) ? 0 : obj2threat.size();
        }

        public synchronized List<Threat> getThreats(String infectedObjUri) {
            Map<Threat, Long> obj2threat = mThreatList.get(infectedObjUri);
            // Copied so callers can remove threats while iterating; null rather than empty for an
            // unknown URI.
            return (obj2threat != null) ? new LinkedList<Threat>(obj2threat.keySet()) : null;
        }

        /**
         * Loads every stored row into memory and runs checkVanished on each one right after it is
         * loaded.
         */
        public void init() {
            ThreatDB.ThreatRecord record;
            mThreatDB.beginIteration();
            while (mThreatDB.hasNext()) {
                record = mThreatDB.next();
                addToList(record.threat, record.id);
                printThreatInfo(record.id, record.threat);
                checkVanished(record.threat);
            }
            if (Logger.isLoggable(TAG, Log.INFO)) {
                Logger.info(TAG, Integer.toString(mThreatList.size()) + " threat(s) initialized from DB");
            }

            mThreatDB.endIteration();
        }

        public synchronized void realityCheck() {
            // Java monitors are reentrant, so the flag is what stops a nested call on the same
            // thread from starting a second pass.
            synchronized (mRealityChecking) {
                if (mRealityChecking.get()) {
                    return;
                }
                mRealityChecking.set(true);
            }

            // Use a collection to loop all the threats. So we don't have
            // concurrent modification exceptions
            List<Threat> threats = new LinkedList<Threat>();
            Iterator<Map<Threat, Long>> iterator = mThreatList.values().iterator();
            while (iterator.hasNext()) {
                Iterator<Threat> itr = iterator.next().keySet().iterator();
                while (itr.hasNext()) {
                    Threat threat = itr.next();
                    threats.add(threat);
                }
            }

            for (Threat threat : threats) {
                checkVanished(threat);
            }

            mRealityChecking.set(false);
        }

        /**
         * The database row is deleted only when the threat was indexed in memory.
         */
        public synchronized boolean remove(Threat threat) {
            boolean result = false;
            long id = removeFromList(threat);
            if (id != -1) {
                mThreatDB.delete(id);
                Logger.info(TAG, "Threat Removed");
                printThreatInfo(id, threat);
                result = true;
            }
            return result;
        }

        public synchronized void sanityCheck(String infectedObjUri, Threat currentThreat) {
            switch (mThreatChangePolicy) {
            // Drops every threat lighter than the heaviest. Example: with weights 3 and 5 stored,
            // the 3 is removed.
            case KeepWeighted:
                List<Threat> threats = getThreats(infectedObjUri);
                if (threats != null) {
                    int highestWeight = getHighestWeight(infectedObjUri);
                    Iterator<Threat> itr = threats.iterator();
                    while (itr.hasNext()) {
                        Threat threat = itr.next();
                        if (threat.getWeight() < highestWeight) {
                            // Goes through the outer removeThreat, so observers hear of each
                            // trimmed threat.
                            removeThreat(threat);
                        }
                    }
                }
                break;
            case KeepSingleWeighted:
                // Keeps only threats equal to the one just added.
                threats = getThreats(infectedObjUri);
                if (threats != null) {
                    Iterator<Threat> itr = threats.iterator();
                    while (itr.hasNext()) {
                        Threat threat = itr.next();
                        if (!threat.equals(currentThreat)) {
                            removeThreat(threat);
                        }
                    }
                }
                break;
            case Ignore:
            case KeepAll:
                break;
            }
        }

        /**
         * Only KeepSingleWeighted replaces in place. It does so for an equal threat with a
         * strictly higher weight, or a different threat with the same weight. Returns the replaced
         * best threat, or null. Example: with best weight 4, an equal threat at 6 or a different
         * one at 4 replaces it; a different one at 6 returns null and is then added, after which
         * sanityCheck removes the rest.
         */
        public synchronized Threat update(Threat threat) {
            boolean result = false;
            Threat bestThreat = getThreat(threat.getInfectedObjUri());
            if (bestThreat != null) {
                switch (mThreatChangePolicy) {
                case Ignore:
                case KeepAll:
                case KeepWeighted:
                    // Nothing is needed for those three
                    break;
                case KeepSingleWeighted:

                    if (threat.getWeight() > bestThreat.getWeight() && threat.equals(bestThreat) ||
                            threat.getWeight() == bestThreat.getWeight() && !threat.equals(bestThreat)) {
                        result = update(bestThreat, threat);
                    }
                    break;
                }
            } else {
                result = false;
            }
            return result ? bestThreat : null;
        }

        public synchronized boolean update(Threat oldThreat, Threat newThreat) {
            boolean result = false;
            // The new threat reuses the old threat's row id.
            long id = removeFromList(oldThreat);
            if (id != -1) {
                if (mThreatDB.update(id, newThreat)) {
                    addToList(newThreat, id);
                    Logger.info(TAG, "Threat Updated [OLD VALUE]");
                    printThreatInfo(id, oldThreat);
                    Logger.info(TAG, "Threat Updated [NEW VALUE]");
                    printThreatInfo(id, newThreat);
                    result = true;
                } else {
                    // If the database rewrite fails, the old threat is put back under its id so
                    // memory still matches the database.
                    addToList(oldThreat, id);
                }
            }
            return result;
        }
    }

}
