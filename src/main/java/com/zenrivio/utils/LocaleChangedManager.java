/*
 * Keeps a process-wide list of LocaleChangedObserver callbacks and, when onLocaleChanged is
 * called, notifies them on a task handed to AsyncExecutor rather than on the caller's thread.
 * Observers join and leave through addObserver and removeObserver, and an exception thrown by one
 * observer is logged so the remaining observers are still called.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.content.Intent;

import com.intel.android.log.Logger;
import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.util.SnapshotList;

import java.util.Iterator;

public final class LocaleChangedManager {
    private static final String TAG = "LocaleChangedManager";
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance; the context passed in is not stored.
     */
    private static volatile LocaleChangedManager sInstance = null;
    private final SnapshotList<LocaleChangedObserver> mObservers;

    private LocaleChangedManager(Context context) {
        this.mObservers = new SnapshotList<>();
    }

    public static LocaleChangedManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (LocaleChangedManager.class) {
                if (sInstance == null) {
                    sInstance = new LocaleChangedManager(context);
                }
            }
        }

        return sInstance;
    }

    private final void notifyObservers() {
        Iterator iterator = this.mObservers.getObservers().iterator();

        while (iterator.hasNext()) {
            LocaleChangedObserver observer = (LocaleChangedObserver) iterator.next();

            try {
                observer.onLocaleChanged();
            } catch (Exception e) {
                Logger.error("LocaleChangedManager", "notifyObservers()", e);
            }
        }

    }

    public void addObserver(LocaleChangedObserver observer) {
        this.mObservers.add(observer);
    }

    final void onLocaleChanged(Intent intent) {
        // With no observers registered, no task is queued at all; the intent itself is never read.
        if (this.mObservers.size() > 0) {
            AsyncExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    LocaleChangedManager.this.notifyObservers();
                }
            });
        }

    }

    public void removeObserver(LocaleChangedObserver observer) {
        this.mObservers.remove(observer);
    }
}
