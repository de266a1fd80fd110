/*
 * Locked-app record that adds the database rowid, which is -1 until stored, and a flag telling
 * whether the package is currently installed.
 */
package com.zenrivio.applock;

import com.zenrivio.applock.core.LockedApp;

final class AppLockData extends LockedApp {

    long id;
    boolean installed;

    AppLockData(String packageName) {
        this.packageName = packageName;
        this.id = -1L;
    }

    AppLockData(String packageName, long id) {
        this.packageName = packageName;
        this.id = id;
    }

}
