/*
 * Callback AppLocker uses to lock a foreground app.
 */
package com.zenrivio.applock.core;

import com.zenrivio.monitor.TopAppMonitor;

public interface Locker {
    boolean lock(TopAppMonitor.TopAppInfo appInfo);
}
