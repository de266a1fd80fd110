/*
 * Contract for deciding, for a foreground app, whether to skip locking, which locked-app set
 * applies, whether the lock screen shows, and how to lock it.
 */
package com.zenrivio.applock;

import com.zenrivio.applock.core.LockedAppSet;
import com.zenrivio.monitor.TopAppMonitor;

public interface AppLockHelper {

    boolean bypasses(TopAppMonitor.TopAppInfo target);

    LockedAppSet getLockedAppSet();

    boolean isLocking(TopAppMonitor.TopAppInfo target);

    boolean lock(TopAppMonitor.TopAppInfo target);

}
