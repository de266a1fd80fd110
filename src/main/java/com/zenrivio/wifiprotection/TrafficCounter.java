/*
 * Process-wide singleton that measures how many WiFi bytes were transferred while protection was
 * on, summed across sessions. WiFi bytes are the device totals minus the mobile totals from
 * TrafficStats. protectionStarts records a baseline so that the live total minus the baseline
 * equals the protected bytes so far, and protectionStops freezes that value until the next start.
 */
package com.zenrivio.wifiprotection;

import android.net.TrafficStats;
import android.util.Log;

import com.intel.android.log.Logger;

import java.text.DecimalFormat;

public class TrafficCounter {

    private static TrafficCounter mInstance = null;

    /**
     * True between protectionStarts and protectionStops; while false, the getters return the
     * frozen value.
     */
    private boolean mEnable = false;
    private long mCurrentSessionProtectedTraffic = 0;
    private long mCurrentSessionNonProtectedTraffic = 0;
    private static final String TAG = TrafficCounter.class.getSimpleName();

    public static synchronized TrafficCounter getInstance() {
        if (mInstance == null) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, " mInstance is null");
            }
            mInstance = new TrafficCounter();
        }
        return mInstance;
    }

    private TrafficCounter() {

    }

    /**
     * Formats a byte count with at most one decimal, dividing by 1024 each time the value exceeds
     * 1024. For example, 1536 gives 1.5 KB, while 1024 stays 1024 Bytes; zero or a negative count
     * gives 0 Byte.
     */
    private String getReadableFileSize(long size) {
        if (size <= 0)
            return "0 Byte";
        else if (size == 1)
            return "1 Byte";

        final float kb = 1024;

        DecimalFormat dec = new DecimalFormat("###.#");
        String metric = " Bytes";

        float value = size;

        if (size > 1024L) {
            value = size / kb;
            metric = " KB";
        }

        if (value > kb) {
            value = value / kb;
            metric = " MB";
        }

        if (value > kb) {
            value = value / kb;
            metric = " GB";
        }

        if (value > kb) {
            value = value / kb;
            metric = " TB";
        }

        return String.valueOf(dec.format(value) + metric);
    }

    private long getTotalWiFiUsesBytes() {
        long txWiFi = 0L;
        long rxWiFi = 0L;

		/*
         * Total Rx Bytes = Total WiFi Rx + Total Mobile Rx => Total WiFi Rx = Total
		 * Rx - Total Mobile Rx For Tx Bytes we have to do the same thing !!
		 */

        rxWiFi += TrafficStats.getTotalRxBytes()
                - TrafficStats.getMobileRxBytes();
        txWiFi += TrafficStats.getTotalTxBytes()
                - TrafficStats.getMobileTxBytes();

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            long total = rxWiFi + txWiFi;
            Logger.d(TAG,
                    "total = " + total + "ReadableSize = " + getReadableFileSize(total));
        }

        return (rxWiFi + txWiFi);
    }

    /**
     * While enabled, this recomputes protected bytes from the live totals; otherwise it returns
     * the value frozen at the last stop.
     */
    public long ProtectedTraffic() {
        if (mEnable)
            mCurrentSessionProtectedTraffic = getTotalWiFiUsesBytes()
                    - mCurrentSessionNonProtectedTraffic;
        return mCurrentSessionProtectedTraffic;
    }

    public String getProtectedTraffic() {
        if (mEnable)
            mCurrentSessionProtectedTraffic = getTotalWiFiUsesBytes()
                    - mCurrentSessionNonProtectedTraffic;
        return getReadableFileSize(mCurrentSessionProtectedTraffic);
    }

    public void protectionStarts() {
        mEnable = true;
        if (Logger.isLoggable(TAG, Log.INFO))
            Logger.i(
                    TAG,
                    "protectionStarts mCurrentSessionProtectedTraffic= "
                            + mCurrentSessionProtectedTraffic
            );

        // The baseline is everything not counted as protected. For example, with 100 bytes
        // protected earlier and a current total of 1000, the baseline is 900, so a later total of
        // 1500 yields 600 protected: the old 100 plus the new 500.
        mCurrentSessionNonProtectedTraffic = getTotalWiFiUsesBytes()
                - mCurrentSessionProtectedTraffic;

        if (Logger.isLoggable(TAG, Log.INFO))
            Logger.i(
                    TAG,
                    "protectionStarts mCurrentSessionNonProtectedTraffic= "
                            + mCurrentSessionNonProtectedTraffic
            );
    }

    public void protectionStops() {
        mEnable = false;

        if (Logger.isLoggable(TAG, Log.INFO))
            Logger.i(
                    TAG,
                    "protectionStops mCurrentSessionNonProtectedTraffic= "
                            + mCurrentSessionNonProtectedTraffic
            );

        // Freezes the protected bytes at stop. Traffic after this point is not counted, because
        // the next start moves the baseline past it.
        mCurrentSessionProtectedTraffic = getTotalWiFiUsesBytes()
                - mCurrentSessionNonProtectedTraffic;

        if (Logger.isLoggable(TAG, Log.INFO))
            Logger.i(
                    TAG,
                    "protectionStops mCurrentSessionProtectedTraffic= "
                            + mCurrentSessionProtectedTraffic
            );
    }
}
