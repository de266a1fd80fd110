/*
 * Registered service that tracks each outstanding sustention lock in a private RuntimeRepository,
 * each entry optionally holding a PowerManager wake lock. Acquiring adds an entry and starts
 * SustentionService. Releasing removes the entry by the lock's stub, stops the service once no
 * entries remain and releases the wake lock. The repository size decides whether locks are held,
 * while the counter and timestamp only feed debug logs of wake-lock hold time.
 */
package com.zenrivio.sustention;

import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.inflater.Inflater;
import com.intel.android.service.GenericDelegable;
import com.zenrivio.utils.RuntimeRepository;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The implementation of the shared service for sustention. <br/>
 */
public class SustentionManagerImpl extends GenericDelegable implements Inflater.ItemContainer<Object>, SustentionManager {
    private static final String TAG = "SustentionManagerImpl";

    private final RuntimeRepository mLocks;
    /**
     * Number of non-null wake locks currently stored. Used to spot the first acquire and the last
     * release.
     */
    private final AtomicInteger mWakeLockCount = new AtomicInteger();
    /**
     * elapsedRealtime at the moment the count last rose from 0 to 1.
     */
    private final AtomicLong mWakeLockAcquiredTiming = new AtomicLong();

    public SustentionManagerImpl(Context context) {
        this(context, null);
    }

    public SustentionManagerImpl(Context context, AttributeSet attrs) {
        super(context);
        mLocks = RuntimeRepository.newPrivateRepository(TAG);
    }

    private SustentionLock acquireSustentionWakeLock(WakeLock wakeLock) {
        // A null wake lock is still added, so a plain sustention lock counts as held just like a
        // wake lock.
        RuntimeRepository.Stub stub = mLocks.add(wakeLock);
        if (wakeLock != null) {
            int count = mWakeLockCount.incrementAndGet();
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "Acquired WakeLock, count = " + mWakeLockCount);
            }
            // Only the 0 to 1 step stamps the time. For example, acquire A gives count 1 and
            // stamps; acquire B gives count 2 and does not stamp. After both are released, the
            // logged duration runs from A's acquire to the last release.
            if (1 == count) {
                mWakeLockAcquiredTiming.set(SystemClock.elapsedRealtime());
            }
        }
        // Called on every acquire. When the service is already running, this just delivers another
        // onStartCommand.
        SustentionService.start(getContext());
        SustentionLockImpl lock = new SustentionLockImpl(stub);
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "Acquired sutstention lock: " + lock);
        }
        return lock;
    }

    @Override
    public SustentionLock acquireSustentionLock() {
        return acquireSustentionWakeLock((WakeLock) null);
    }

    @Override
    public SustentionLock acquireSustentionWakeLock(int flags, long timeout, String tag) {
        WakeLock wakeLock = null;
        try {
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(flags, tag);
            // Not reference counted, so one release frees it however many times it was acquired.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(timeout);
        } catch (Exception x) {
            Logger.warn(TAG, "Aquiring WakeLock...");
        }
        return acquireSustentionWakeLock(wakeLock);
    }

    @Override
    public SustentionLock acquireSustentionWakeLock(int flags, String tag) {
        WakeLock wakeLock = null;
        try {
            PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(flags, tag);
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
        } catch (Exception x) {
            Logger.warn(TAG, "Aquiring WakeLock...");
        }
        return acquireSustentionWakeLock(wakeLock);
    }

    @Override
    public void addItem(Object object) {
        Logger.warn(TAG, "no supported.");
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public boolean isSustentionLockHeld() {
        return mLocks.size() > 0;
    }

    @Override
    public void onFinishInflate() {
    }

    @Override
    public void releaseSustentionLock(SustentionLock lock) {
        if (!(lock instanceof SustentionLockImpl)) {
            Logger.debug(TAG, "Unsupported type.");
        } else {
            WakeLock wakeLock = mLocks.remove(((SustentionLockImpl) lock).stub, WakeLock.class);
            // Checked after the removal, so the service stops only when this was the last lock.
            if (!isSustentionLockHeld()) {
                SustentionService.stop(getContext());
            }
            if (wakeLock != null) {
                wakeLock.release();
                int count = mWakeLockCount.decrementAndGet();
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "Released WakeLock, count = " + mWakeLockCount);
                }
                // A count of 0 means the last wake lock is gone, so the hold time is measured from
                // the first acquire's stamp.
                if (0 == count && Logger.isLoggable(TAG, Log.DEBUG)) {
                    long timing = SystemClock.elapsedRealtime() - mWakeLockAcquiredTiming.get();
                    Logger.debug(TAG, "WakeLock was held: " + timing);
                }
            }
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "Release sutstention lock: " + lock);
            }
        }
    }
}
