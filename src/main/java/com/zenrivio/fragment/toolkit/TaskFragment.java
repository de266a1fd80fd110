/*
 * An invisible fragment that runs its task through execute. When finish is called, it notifies its
 * listener, its step listener and any finished observers. Every notification is posted to the UI
 * thread, and each receives a new FragmentHolder wrapping this fragment. Observers are held only
 * by weak reference, so one that is no longer reachable elsewhere is skipped.
 */
package com.zenrivio.fragment.toolkit;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.intel.android.log.Logger;
import com.intel.android.util.SnapshotList;
import com.intel.android.concurrent.UiThreadUtils;
import com.zenrivio.fragment.FragmentHolder;

import java.lang.ref.WeakReference;
import java.util.Iterator;

public abstract class TaskFragment extends ActionFragment implements CapabilityExecutable {
    private static final String TAG = "TaskFragment";
    /**
     * Weak references keep this list from holding observers alive; cleared references are skipped
     * during notification, not removed.
     */
    private final SnapshotList<WeakReference> mFinishedObserver = new SnapshotList<WeakReference>(1);

    /**
     * Told on the UI thread when the task has finished.
     */
    public interface Listener {
        void onFragmentFinished(FragmentHolder task);
    }

    /**
     * Told on the UI thread when a step of the task (the task itself) has finished.
     */
    public interface OnStepFinishedListener {
        void onStepFinished(FragmentHolder completed);
    }

    /**
     * Only one listener of each kind is kept, and setting a new one replaces the old.
     */
    private Listener mListener = null;
    private OnStepFinishedListener mStepListener = null;

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setOnStepFinishedListener(OnStepFinishedListener listener) {
        mStepListener = listener;
    }

    /**
     * Runs the task; finish() tells the listeners when it is done.
     */
    public void startTask() {
        execute();
    }
    
    @Override
    public void finish() {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "finish(), this = " + this.getClass().getName());
        }
        
        // With no observers or listeners, finish does nothing. Otherwise they are notified after
        // finish has returned, not during it.
        final Listener listener = mListener;
        final OnStepFinishedListener stepListener = mStepListener;
        if (listener != null || stepListener != null) {
            UiThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onFragmentFinished(new FragmentHolder(TaskFragment.this));
                    }
                    if (stepListener != null) {
                        stepListener.onStepFinished(new FragmentHolder(TaskFragment.this));
                    }
                }
            });
        }
        if (mFinishedObserver.size() > 0) {
            UiThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    // The observer list is read when the Runnable runs, not when finish is called.
                    for (Iterator iterator = mFinishedObserver.getObservers().iterator(); iterator.hasNext();) {
                        WeakReference ref = (WeakReference) iterator.next();
                        OnFinishedObserver observer = (OnFinishedObserver) ref.get();
                        if (null != observer) {
                            observer.onFinished(new FragmentHolder(TaskFragment.this));
                        }
                    }
                }
            });
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A plain view built from the application context and set to GONE, so the fragment takes
        // up no space on screen.
        View v = new View(getActivity().getApplicationContext());
        v.setVisibility(View.GONE);
        return v;
    }
    
    @Override
    public void setOnFinishedObserver(OnFinishedObserver observer) {
        // Each call adds another weakly held observer; the caller must keep its own reference or
        // the observer may be dropped before notification.
        mFinishedObserver.add(new WeakReference(observer));
    }
}
