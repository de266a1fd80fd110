/*
 * Holds a priority-ordered list of rules. When asked to update, it evaluates them on a background
 * thread and executes only the action of the first rule whose condition matches. update() marks an
 * event pending and starts a worker unless one is already running. The worker keeps looping while
 * new events arrive, so bursts of updates collapse into a few passes. The rule list is guarded by
 * its own monitor and copied before evaluation, while mSync guards the two flags that coordinate
 * the worker.
 */
package com.zenrivio.batteryadvisor.newmode;

import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The core of the BA optimization mechanism. It will do:
 * <ul>
 * <li>Get optimization rules</li>
 * <li>Check whether the conditions of those rules are matched
 * <li>Apply the action of the first matched rule
 * </ul>
 */
public class Engine {
    public static final String TAG = "Engine";

    /**
     * Kept sorted by descending priority. Names are unique because insertRule drops any existing
     * rule with the same name.
     */
    private List<Rule> mRules = new LinkedList<Rule>();
    private Object mSync = new Object();
    /**
     * Both flags are read and written only under mSync.
     */
    boolean mHasEventPending = false;
    boolean mIsProcessing = false;
    private Context mContext = null;

    /**
     * The only way to create an instance is to construct with a passed-in
     * context.
     * 
     * @param c
     */
    public Engine(Context c) {
        mContext = c;
    }

    private void checkChange() {
        synchronized (mSync) {
            // A worker is already running. The pending flag set by update makes it run another
            // pass, so no second thread is started.
            if (mIsProcessing) {
                return;
            }
            mIsProcessing = true;
        }

        Runnable checker = new Runnable() {
            @Override
            public void run() {
                for (;;) {
                    synchronized (mSync) {
                        if (!mHasEventPending) {
                            // This is cleared in the same lock as the pending check, so a later
                            // update either finds a worker still looping or starts a new one.
                            mIsProcessing = false;
                            break;
                        }
                        // The flag is cleared before evaluation, so an update arriving mid-pass is
                        // caught by the next loop iteration rather than lost.
                        mHasEventPending = false;
                    }
                    List<Rule> rules = null;
                    synchronized (mRules) {
                        if (!mRules.isEmpty()) {
                            // The snapshot lets conditions and actions run without holding the
                            // lock, and rule changes made during evaluation don't affect this
                            // pass.
                            rules = new LinkedList<Rule>(mRules);
                            if(Logger.isLoggable(TAG, Log.DEBUG)) {
                            	Logger.debug(TAG, "the rules size is "+ rules.size());
                            	Iterator<Rule> iter = rules.iterator();
                            	while(iter.hasNext()) {
                                	Logger.debug(TAG, "rule:"+iter.next().getName());
                            	}
                            }
                        }
                    }
                    if (rules != null && !rules.isEmpty()) {
                        for (Rule r : rules) {
                            // Stops at the first match in list order, so lower-priority rules
                            // never run in a pass where a higher one matched.
                            if (r.getCondition().isMatched(mContext)) {
                                if(Logger.isLoggable(TAG, Log.DEBUG)) {
                                	Logger.debug(TAG, "apply rule of " + r.getName());
                                }
                                r.getAction().execute(mContext);
                                break;
                            }
                        }
                    }
                }
            }
        };
        Thread thread = new Thread(checker);
        thread.start();
    }

    private void insertRule(Rule rule) {
        synchronized (mRules) {
            if (mRules.isEmpty()) {
                mRules.add(rule);
            } else {
                int index = 0;
                Iterator<Rule> iter = mRules.iterator();
                while (iter.hasNext()) {
                    Rule r = iter.next();
                    if (r.getName().equals(rule.getName())) {
                        iter.remove();
                    } else {
                        // index counts the remaining rules whose priority is at least the new one,
                        // so ties go after existing rules. Inserting priority 3 into [5, 3, 1]
                        // gives index 2 and [5, 3, 3(new), 1].
                        index = r.getPriority() < rule.getPriority() ? index
                                : index + 1;
                    }
                }

                mRules.add(index, rule);
            }
        }
    }

    /**
     * The caller must hold the mRules lock. Every entry with the same name is removed, not only
     * the same object.
     */
    private void removeOneRule(Rule rule) {
        if (!mRules.isEmpty()) {
            Iterator<Rule> iter = mRules.iterator();
            while (iter.hasNext()) {
                Rule r = iter.next();
                if (r.getName().equals(rule.getName())) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Add one new rule to rules.
     * 
     * @param r
     *            Rule instance
     */
    public void addRule(Rule r) {
        if (r != null) {
            insertRule(r);
        }
    }

    /**
     * Add rules to rules.
     * 
     * @param rules
     */
    public void addRules(List<Rule> rules) {
        if (rules != null && !rules.isEmpty()) {
            // Holding the lock across the batch keeps the worker from snapshotting a half-added
            // set. insertRule's own lock on the same monitor is reentrant.
            synchronized (mRules) {
                for (Rule r : rules) {
                    insertRule(r);
                }
            }
        }
    }

    public void clearRules() {
        synchronized (mRules) {
            mRules.clear();
        }
    }

    public void removeRule(Rule r) {
        synchronized (mRules) {
            removeOneRule(r);
        }
    }

    public void removeRules(List<Rule> rules) {
        if (rules != null && !rules.isEmpty()) {
            synchronized (mRules) {
                for (Rule r : rules) {
                    removeOneRule(r);
                }
            }
        }
    }

    /**
     * Trigger the engine to work. It will be done in a seperate thread.
     */
    public void update() {
        synchronized (mSync) {
            mHasEventPending = true;
        }
        checkChange();
    }
}
