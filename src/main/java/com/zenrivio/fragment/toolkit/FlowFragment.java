/*
 * Runs the executable children of a group one after another as a sequential flow. After inflation
 * it registers itself as the finished observer of every child that implements
 * CapabilityExecutable. execute() starts the child at the current index and skips children that
 * cannot execute; that child's finish reaches onFinished, which moves the index on and calls
 * execute() again. When no executable child is left, finish() notifies this flow's own observers
 * on the UI thread. The index is saved with the instance state and restored on recreation, so a
 * rebuilt flow resumes at the same step rather than starting over.
 */
package com.zenrivio.fragment.toolkit;

import android.os.Bundle;
import android.util.Log;

import com.intel.android.util.SnapshotList;
import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.fragment.FragmentHolder;

import java.lang.ref.WeakReference;
import java.util.Iterator;

public class FlowFragment extends GroupFragment
        implements CapabilityExecutable, CapabilityExecutable.OnFinishedObserver {

    private final static String TAG = "FlowFragment";

    private final static String SAVED_TASK_INDEX = "mfe:flow:savedStepIndex";
    /**
     * Observers are held through weak references, so registering does not keep them alive;
     * references that have been cleared are skipped when notifying.
     */
    private final SnapshotList<WeakReference<OnFinishedObserver>> mFinishedObserver;
    /**
     * Position of the child being run. It only grows, and it equals the child count once the flow
     * is done.
     */
    private int mCurrentTaskIndex;

    /**
     * Constructor
     */
    public FlowFragment() {
        mFinishedObserver = new SnapshotList<WeakReference<OnFinishedObserver>>(1);
        mCurrentTaskIndex = 0;
    }

    /**
     * @see com.zenrivio.fragment.toolkit.CapabilityExecutable#execute()
     */
    @Override
    public void execute() {
        // Scans forward from the current index to the first executable child. Example: children
        // [A, B], where only B is executable, and the index is 0; A is skipped, the index becomes
        // 1 and B runs. If the index is already at or past the child count, the loop never runs,
        // task stays null and the flow finishes.
        CapabilityExecutable task = null;
        int totalTasks = getChildCount();
        while (mCurrentTaskIndex < totalTasks) {
            Object tObj = getChildAt(mCurrentTaskIndex).get();
            if (tObj instanceof CapabilityExecutable) {
                task = (CapabilityExecutable) tObj;
                break;
            }
            // The skip is kept in the field, so onFinished later compares against the executable
            // child that actually ran.
            mCurrentTaskIndex++;
        }
        if (task != null) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.log(TAG, "Execute task(" + String.valueOf(mCurrentTaskIndex) + "): " + task.toString());
            }
            task.execute();
        } else {
            Logger.log(TAG, "Flow is finished.");
            finish();
        }
    }

    /**
     * @see com.zenrivio.fragment.toolkit.CapabilityExecutable#finish()
     */
    @Override
    public void finish() {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.log(TAG, "finish(), this = " + getClass().getName());
        }
        // With no observers registered, nothing is posted.
        if (mFinishedObserver.size() > 0) {
            // Posted to the UI thread, so observers are called after finish() returns rather than
            // from inside it.
            UiThreadUtils.post(new Runnable() {
                public void run() {
                    Iterator<WeakReference<OnFinishedObserver>> it = mFinishedObserver.getAll().iterator();
                    while (it.hasNext()) {
                        WeakReference<OnFinishedObserver> wr = it.next();
                        OnFinishedObserver observer = wr.get();
                        if (observer != null) {
                            // Each observer gets a new holder wrapping this flow.
                            observer.onFinished(new FragmentHolder(FlowFragment.this));
                        }
                    }
                }

            });
        }
    }

    /**
     * @see com.zenrivio.fragment.toolkit.GroupFragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The restored index is set before the superclass call. Bundle.getInt yields 0 when the
        // key is absent.
        if (savedInstanceState != null) {
            mCurrentTaskIndex = savedInstanceState.getInt(SAVED_TASK_INDEX);
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.log(TAG, "Restored: currentIndex = " + String.valueOf(mCurrentTaskIndex));
            }
        }
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * @see com.zenrivio.fragment.toolkit.CapabilityExecutable.OnFinishedObserver#onFinished(com.zenrivio.fragment.FragmentHolder)
     */
    @Override
    public void onFinished(FragmentHolder fobj) {
        // Only the child at the current index can advance the flow, and the match is by object
        // identity. Example: the index is 1 and B is at 1; when B finishes, the index becomes 2
        // and execute() scans on from 2. A finish from any other child is logged and ignored.
        Object fObj = fobj.get();
        FragmentHolder cutask = getChildAt(mCurrentTaskIndex);
        // When the index is past the end, because the flow has already finished, getChildAt
        // returns null and the call is dropped.
        if (cutask == null) {
            Logger.error(TAG, "onFinished: current task is null, returning");
            return;
        }
        Object tObj = cutask.get();
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.log(TAG, "onFinished(" + fObj.toString() + "), currentIndex = "
                    + String.valueOf(mCurrentTaskIndex)
                    + ", task = " + ((tObj != null) ? tObj.toString() : "null"));
        }
        if (tObj == fObj) {
            mCurrentTaskIndex++;
            execute();
        }
    }

    /**
     * @see com.zenrivio.fragment.toolkit.GroupFragment#onPostInflation(boolean)
     */
    @Override
    protected void onPostInflation(boolean succeeded) {
        // The superclass runs first; on a failed inflation it empties the child list, so the loop
        // below then sees no children.
        super.onPostInflation(succeeded);
        Logger.log(TAG, "onPostInflation()");
        int childrenCount = getChildCount();
        for (int i = 0; i < childrenCount; i++) {
            FragmentHolder holder = getChildAt(i);
            Object child = holder.get();
            // A child must report through this observer, or the flow never advances past it.
            if (child instanceof CapabilityExecutable) {
                ((CapabilityExecutable) child).setOnFinishedObserver(this);
            }
        }
    }

    /**
     * @see com.zenrivio.fragment.toolkit.GroupFragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onActivityCreated.
        outState.putInt(SAVED_TASK_INDEX, mCurrentTaskIndex);
    }

    /**
     * @see com.zenrivio.fragment.toolkit.CapabilityExecutable#setOnFinishedObserver(com.zenrivio.fragment.toolkit.CapabilityExecutable.OnFinishedObserver)
     */
    @Override
    public void setOnFinishedObserver(OnFinishedObserver observer) {
        // Adds to the existing observers rather than replacing them.
        mFinishedObserver.add(new WeakReference<OnFinishedObserver>(observer));
    }
}
