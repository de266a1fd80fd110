/*
 * Decides whether the MLS quick tour should run and launches it, with its started and completed
 * flags kept in StateManager. startMlsQuickTour sets the started flag before launching, so later
 * shouldShowMlsTour checks return false unless config forces the tour.
 */
package com.ixsarix.utils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;

public class MlsTourHelper {

    /**
     * Returns true only if the tour is enabled, not completed and the device is supported, and it
     * has either not started or is forced; a started but unfinished tour therefore returns false
     * unless forced.
     */
    public static boolean shouldShowMlsTour(Activity activity) {
        ConfigManager configManager = ConfigManager.getInstance(activity);

        // first check if the MLS quick tour is enabled
        boolean shouldShowMLSTour = configManager.shouldShowMLSQuickTour();

        if (Logger.isLoggable("MLSTourHelper", Log.DEBUG)) {
            Logger.debug("MLSTourHelper", "MLS, shouldShowMLSTour = " + shouldShowMLSTour);
        }

        if (!shouldShowMLSTour)
            return false;

        // check if the tour was completed before
        boolean tourCompleted = StateManager.getInstance(activity).isMLSQuickTourCompleted();

        if (Logger.isLoggable("MLSTourHelper", Log.DEBUG)) {
            Logger.debug("MLSTourHelper", "MLS, tourCompleted = " + tourCompleted);
        }

        if (tourCompleted)
            return false;

        if (CommonPhoneUtils.isSupportedDevice(activity)) {
            boolean shouldForceTour = configManager.shouldForceMLSQuickTour();
            boolean tourStarted = StateManager.getInstance(activity).isMLSQuickTourStarted();
            if (Logger.isLoggable("MLSTourHelper", Log.DEBUG)) {
                Logger.debug("MLSTourHelper", "MLS, tourStarted = " + tourStarted + ", shouldForceTour = " + shouldForceTour);
            }
            if (!tourStarted || shouldForceTour)
                return true;
        }

        return false;
    }

    public static void startMlsQuickTour(Activity activity) {
        StateManager.getInstance(activity).setMLSQuickTourStarted(true);
        Intent intent = QuaveVexIntents.SHOW_MLS_QUICKTOUR.getIntent(activity);
        intent.putExtra("INTENT_EXTRA_MLS_TOUR", 1);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The calling activity receives the tour's result in onActivityResult under request code
        // 5051.
        activity.startActivityForResult(intent, 5051);
    }
}
