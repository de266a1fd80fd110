/*
 * Singleton repeat timer that flips a shared hidden flag between a 5-second showing phase and a
 * 10-second hidden phase, and publishes each change to java.util.Observers. Starting forces the
 * showing phase, stopping forces hidden, and each task run inverts the flag. When the flag
 * actually changes, the task interval is set to the new phase's length. Observers are then
 * notified through a callback posted to the inherited handler, with the new hidden value as data.
 */
package com.zenrivio.activation.fragments;

import com.zenrivio.utils.AdjustableRepeatTimer;

import java.util.Observable;
import java.util.Observer;

public class QuickTourBannerTimer extends AdjustableRepeatTimer {

    public final static String TAG = "FootBarTimer";

    /**
     * Phase lengths in milliseconds, passed to task.setInterval: SHOW_TIME while visible,
     * HIDE_TIME while hidden.
     */
    private final static int SHOW_TIME = 5000;
    private final static int HIDE_TIME = 10000;

    /**
     * Observable.setChanged is protected; this subclass makes it public so the timer can mark a
     * change, without which notifyObservers does nothing.
     */
    public class ObservableImpl extends Observable {

        @Override
        public void setChanged() {
            super.setChanged();
        }

    }

    private volatile boolean mIsHidden = false;
    private static QuickTourBannerTimer m_sInstance = new QuickTourBannerTimer();
    public ObservableImpl mObservableImpl = new ObservableImpl();

    private QuickTourBannerTimer() {
    }

    public static QuickTourBannerTimer getInstance() {
        return m_sInstance;
    }

    /**
     * Returns true only when the flag changed. setChanged is called under the lock, but
     * notifyObservers runs later from the posted runnable, so observers are not called while the
     * lock is held.
     */
    private boolean setHidden(final boolean hidden) {
        synchronized (this) {
            boolean ret = false;
            if (mIsHidden != hidden) {
                mIsHidden = hidden;
                mObservableImpl.setChanged();
                mHandler.post(new Runnable() {
                    public void run() {
                        mObservableImpl.notifyObservers(hidden);
                    }
                });
                ret = true;
            }
            return ret;
        }
    }

    /**
     * Example: while showing, onTaskRun calls update(task, true), so the flag becomes hidden and
     * the interval becomes 10000. The next run flips it back to 5000. If the flag is already at
     * the requested value, for example start while showing, the interval is left unchanged.
     */
    private void update(RunnableTask task, boolean hidden) {
        if (setHidden(hidden)) {
            if (isHidden()) {
                task.setInterval(HIDE_TIME);
            } else {
                task.setInterval(SHOW_TIME);
            }
        }
    }

    public void addObserver(Observer observer) {
        mObservableImpl.addObserver(observer);
    }

    public void deleteObserver(Observer observer) {
        mObservableImpl.deleteObserver(observer);
    }

    public synchronized boolean isHidden() {
        return mIsHidden;
    }

    @Override
    protected void onTaskRun(RunnableTask task) {
        update(task, !isHidden());
    }

    @Override
    protected void onTaskStart(RunnableTask task) {
        update(task, false);
    }

    @Override
    protected void onTaskStop(RunnableTask task) {
        update(task, true);
    }

}
