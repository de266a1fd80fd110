/*
 * Holds one package's usage data (name, last launch time, PackageInfo and PackageStats) and sums
 * its storage footprint. getTotalSize adds the internal code, data and cache sizes to the external
 * size. getExternalSize chooses which external fields to read based on the platform level. The
 * fields are public and filled in by the caller, so the size methods read whatever PackageStats is
 * set at the time of the call.
 */
package com.zenrivio.cleaner.app;

import android.annotation.TargetApi;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Build;
import android.util.Log;

import com.intel.android.log.Logger;

/**
 * The app usage information including the app size
 */
public class AppUsageInfo {
    private static final String TAG = "AppUsageInfo";

    public String pkg;

    public long lastLaunchTime;

    public PackageInfo pkgInfo;

    public PackageStats pkgStats;

    // Retrieves the size of SD content for the package.
    @TargetApi(14)
    public long getExternalSize() {
        // Below API 11 no external fields are read, and the result stays 0.
        long sdSize = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // From API 14 on, the external code size is included as well.
            sdSize = getExternalSizeICE_CREAM_SANDWICH();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            sdSize = getExternalSizeHONEYCOMB();
        }

        return sdSize;
    }

    // requires API level 11
    @TargetApi(11)
    private long getExternalSizeHONEYCOMB() {
        // Reads pkgStats without a null check; getTotalSize only reaches here once pkgStats is
        // set.
        return pkgStats.externalDataSize + pkgStats.externalCacheSize +
                pkgStats.externalMediaSize + pkgStats.externalObbSize;
    }

    // requires API level 14
    @TargetApi(14)
    private long getExternalSizeICE_CREAM_SANDWICH() {
        return pkgStats.externalCodeSize + pkgStats.externalDataSize +
                pkgStats.externalCacheSize + pkgStats.externalMediaSize +
                pkgStats.externalObbSize;
    }

    /**
     * Retrieves the size of the total package size including external package
     * content.
     * @return total size in bytes
     */
    public long getTotalSize() {
        long totalSize = 0;
        // Without PackageStats the total is 0. Otherwise it is a sum in bytes, e.g. code 10 MB +
        // data 5 MB + cache 2 MB + external 3 MB = 20 MB.
        if (pkgStats != null) {
            totalSize = pkgStats.codeSize + pkgStats.dataSize + pkgStats.cacheSize + getExternalSize();
        }
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "the pkg is " + pkg + ", the size info is " + pkgStats);
        }
        return totalSize;
    }

    @Override
    public String toString() {
        // Prints only the fields that are set (non-null, or a non-zero launch time) after the hex
        // identity hash, so two objects with equal fields still print differently.
        StringBuilder sb = new StringBuilder(128);
        sb.append("PackageStats{");
        sb.append(Integer.toHexString(System.identityHashCode(this)));
        if (pkg !=  null) {
            sb.append(" pkg="); sb.append(pkg);
        }
        if (lastLaunchTime != 0) {
            sb.append(" lastLaunchTime="); sb.append(lastLaunchTime);
        }
        if (pkgInfo != null) {
            sb.append(" pkgInfo="); sb.append(pkgInfo);
        }
        if (pkgStats != null) {
            sb.append(" pkgStats="); sb.append(pkgStats);
        }
        sb.append("}");
        return sb.toString();
    }
}
