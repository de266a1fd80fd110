/*
 * Limits failed PIN-protected commands. Failures are counted in persistent storage, and when the
 * count reaches the maximum a disable timestamp is saved. isBlocked then rejects senders not on
 * the buddy list until the interval has passed. There is one shared instance per process.
 * isBlocked sets fromBuddy, which recordFailedAttempt and resetFailedAttempts read, so it has to
 * be called first for each sender.
 */
package com.ixsarix.commands;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.NameValues;
import com.ixsarix.dataStorage.PolicyManager;

import java.util.Vector;
import java.util.concurrent.TimeUnit;

public final class PinAttemptLimiter {

    private int maxAttempts;
    private int disableInterval;
    /**
     * Set only by isBlocked, and it reflects the last sender checked. Buddy senders are neither
     * counted nor reset.
     */
    private boolean fromBuddy = false;

    /**
     * The counter is static and reloaded from storage in the constructor, so it matches the
     * persisted value when the singleton is built.
     */
    private static int failedAttempts = 0;
    private static PolicyManager storage;
    private static PinAttemptLimiter instance;

    private PinAttemptLimiter(Context context) {
        ConfigManager configs = ConfigManager.getInstance(context);

        maxAttempts = configs.getMaxFailedPINAttempt();
        disableInterval = configs.getPINDisableInterval();

        // An interval of 120000 ms or less turns the limiter off (maxAttempts 0) and sets the
        // interval to 360000 ms. For example, a configured 60000 gives isLimitEnabled false and
        // getDisableIntervalMinutes 6.
        if (disableInterval <= 120000) {
            maxAttempts = 0;
            disableInterval = 360000;
        }

        // A negative maximum is treated like zero, which also means the limiter is off.
        if (maxAttempts < 0) {
            maxAttempts = 0;
        }

        storage = PolicyManager.sharedInstance(context);
        // Restoring the saved count keeps failures from before a process restart counted toward
        // the limit.
        failedAttempts = storage.getPtcmdWrongAttempt();
    }

    /**
     * Synchronized so that only one instance is built. The context passed on later calls is
     * ignored.
     */
    public synchronized static PinAttemptLimiter getInstance(Context context) {
        if (null == instance) {
            instance = new PinAttemptLimiter(context);
        }
        return instance;
    }

    private boolean isBuddyNumber(String number, Context context) {
        boolean result = false;

        // A null or empty sender is never treated as a buddy.
        if (!TextUtils.isEmpty(number)) {
            NameValues nv;
            Vector<NameValues> buddynumbers = storage.getBuddyNumbers();
            int size = buddynumbers.size();

            for (int i = 0; i < size; ++i) {
                nv = buddynumbers.get(i);

                // The sender must match the second value of a buddy entry character for character;
                // no normalisation is done, so numbers written differently do not match.
                if (0 == number.compareTo(nv.getValue(1))) {
                    if (Logger.isLoggable("LimitWSCommand", Log.DEBUG)) {

                        Logger.debug("LimitWSCommand", "Rcvd Msg 4m buddy [" + nv.getValue(1) + "]");
                    }
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public boolean isLimitEnabled() {
        return 0 != maxAttempts;
    }

    public boolean isBlocked(String sourceAddr, Context context) {
        boolean result = false;

        if (0 != maxAttempts) {
            fromBuddy = isBuddyNumber(sourceAddr, context);

            // The sender is blocked only if a non-zero disable timestamp exists and less than
            // disableInterval ms have passed since it. With 360000, a block from 100000 ms ago
            // still holds, while one from 400000 ms ago has expired. Buddies are never blocked.
            if (!fromBuddy && (0 != storage.getPtCmdLastTimeDisable())) {
                if ((System.currentTimeMillis() - storage.getPtCmdLastTimeDisable()) < disableInterval) {
                    result = true;
                }
            }
        }
        return result;
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }

    public int getDisableIntervalMinutes() {
        // The conversion truncates, so 360000 ms gives 6 and 150000 ms gives 2.
        return (int) (TimeUnit.MILLISECONDS.toMinutes(disableInterval));
    }

    public void resetFailedAttempts() {
        // Clearing both the count and the timestamp lifts any block that is in force.
        if ((0 != maxAttempts) && !fromBuddy) {
            failedAttempts = 0;
            storage.setPtcmdWrongAttempt(failedAttempts);
            storage.setPtCmdLastTimeDisable(0);
        }
    }

    public void recordFailedAttempt() {
        if ((0 != maxAttempts) && !fromBuddy) {
            ++failedAttempts;
            storage.setPtcmdWrongAttempt(failedAttempts);
            // Every failure at or above the maximum writes a new timestamp. With a maximum of 3,
            // the third failure starts the block and a fourth restarts it from that moment.
            if (failedAttempts >= maxAttempts) {
                storage.setPtCmdLastTimeDisable(System.currentTimeMillis());
            }

            if (Logger.isLoggable("LimitWSCommand", Log.ERROR)) {
                Logger.error("LimitWSCommand", "Wrong PT cmd count [" + failedAttempts + "]");
            }
        }
    }
}
