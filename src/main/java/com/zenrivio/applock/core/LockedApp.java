/*
 * Per-package lock timing read and written by AppLocker.
 */
package com.zenrivio.applock.core;

public class LockedApp {
    public String packageName;
    long ttl;
    long expireTime;
}
