/*
 * Fronts the registered sustention service. The constructor looks the service up by NAME and
 * caches it in a static field that every delegate shares, and each call forwards to it. When no
 * service is found, the acquire calls hand back a DummySustentionLock, isSustentionLockHeld
 * reports false and release only logs, so callers need no null checks.
 */
package com.zenrivio.sustention;

import android.content.Context;

import com.intel.android.log.Logger;
import com.intel.android.service.ServiceManager;

/**
 * The delegate of the shared service for sustention. <br/>
 */
public final class SustentionManagerDelegate implements SustentionManager {

    private static final String TAG = "SustentionManagerDelegate";

    /**
     * Shared by all delegates and volatile, so a lookup done on one thread is seen by the others.
     * Only nullifyInstance clears it.
     */
    private static volatile SustentionManager sCachedInstance = null;
    
    private SustentionManager mImpl;

    /**
     * Nullify the cached instance of the implementation.
     */
    public static final void nullifyInstance() {
        // The next delegate constructed will query the ServiceManager again.
        sCachedInstance = null;
    }

    public SustentionManagerDelegate(Context context) {
        mImpl = sCachedInstance;
        // A failed lookup is not cached, so later delegates retry it.
        if (mImpl == null) {
            mImpl = (SustentionManager) ServiceManager.getInstance(context)
              .getService(NAME);
            if (mImpl != null) {
                sCachedInstance = mImpl;
            } else {
                Logger.warn(TAG, "Implementation not found.");
            }
        }
    }

    @Override
    public SustentionLock acquireSustentionLock() {
        SustentionLock lock = null;
        if (mImpl != null) {
            lock = mImpl.acquireSustentionLock();
        } else {
            Logger.warn(TAG, "acquireSustentionLock() returing dummy lock.");
            // The dummy lock's release does nothing, so callers can release it the usual way.
            lock = new DummySustentionLock();
        }
        return lock;
    }

    @Override
    public SustentionLock acquireSustentionWakeLock(int flags, long timeout, String tag) {
        SustentionLock lock = null;
        if (mImpl != null) {
            lock = mImpl.acquireSustentionWakeLock(flags, timeout, tag);
        } else {
            Logger.warn(TAG, "acquireSustentionWakeLock() returing dummy lock.");
            lock = new DummySustentionLock();
        }
        return lock;
    }

    @Override
    public SustentionLock acquireSustentionWakeLock(int flags, String tag) {
        SustentionLock lock = null;
        if (mImpl != null) {
            lock = mImpl.acquireSustentionWakeLock(flags, tag);
        } else {
            Logger.warn(TAG, "acquireSustentionWakeLock() returing dummy lock.");
            lock = new DummySustentionLock();
        }
        return lock;
    }

    @Override
    public boolean isSustentionLockHeld() {
        boolean held = false;
        if (mImpl != null) {
            held = mImpl.isSustentionLockHeld();
        } else {
            Logger.warn(TAG, "isSustentionLockHeld() returing false.");
        }
        return held;
    }

    @Override
    public void releaseSustentionLock(SustentionLock lock) {
        if (mImpl != null) {
            mImpl.releaseSustentionLock(lock);
        } else {
            Logger.warn(TAG, "releaseSustentionLock() do nothing.");
        }
    }
}
