/*
 * A WipeCommand in light mode that picks the parts to wipe from the f field. The field is parsed
 * into a mask, and each of bits 0 and 2 to 8 sets one featureBit flag. The inherited wipe then
 * runs while a partial wake lock keeps the CPU awake. Runs are serialized by synchronizing on
 * BackupCommand.creator.
 */
package com.ixsarix.commands;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandCreator;
import com.zenrivio.utils.NumberUtils;
import com.ixsarix.exceptions.OverflowException;

public class LightWipeCommand extends WipeCommand {

    public enum Keys {
        f
    }

    protected LightWipeCommand(String cmdStr, Context ctx) {
        super(cmdStr, ctx);
        setLightWipe(true);
    }

    public static final CommandCreator creator = new CommandCreator() {
        @Override
        public Command newInstance(Context ctx, String tokens) {
            return new LightWipeCommand(tokens, ctx);
        }
    };

    public long getFeatureMask(String key) {
        // All 64 bits set, which is -1L. It is returned when f is absent or overflows, and
        // processResponse treats -1 as "do not wipe".
        long mask = 0xFFFFFFFFFFFFFFFFL;
        String f_set = super.getTrimmedField(key);
        if (Logger.isLoggable("LightWipeCommand", Log.DEBUG)) {
            Logger.debug("LightWipeCommand", "getWipeFeatureList : Feature set :" + f_set);
        }
        if (f_set != null) {
            try {
                // On OverflowException the mask stays at -1, so no wipe happens.
                mask = NumberUtils.GetIntFromBaseNumberString(f_set);
            } catch (OverflowException e) {
                Logger.debug("LightWipeCommand", "getWipeFeatureList()", e);

            }
        }
        return mask;
    }

    @Override
    public void processResponse() {
        // Set before the lock is taken and cleared in the finally block, even if wipe() throws.
        isWiping = true;
        synchronized (BackupCommand.creator) {
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BaseService");
            wl.acquire();
            try {
                // Each bit of the feature mask selects a part of the wipe
                long feature_mask = getFeatureMask(Keys.f.toString());
                // For example, an f parsing to 0x81 sets featureBit0 and featureBit7 and leaves
                // the others false.
                if (-1L != feature_mask) {
                    featureBit0 = (0x1L & feature_mask) != 0;
                    featureBit7 = (0x80L & feature_mask) != 0;
                    featureBit6 = (0x40L & feature_mask) != 0;
                    featureBit5 = (0x20L & feature_mask) != 0;
                    featureBit4 = (0x10L & feature_mask) != 0;
                    featureBit3 = (0x8L & feature_mask) != 0;
                    featureBit2 = (0x4L & feature_mask) != 0;
                    featureBit8 = (0x100L & feature_mask) != 0;

                    // After populating the values, run the wipe.
                    wipe();
                }
            } finally {
                // These lines run whether or not wipe() returns normally.
                isWiping = false;
                if (wl != null && wl.isHeld()) {
                    wl.release();
                }
            }
        }
    }
}
