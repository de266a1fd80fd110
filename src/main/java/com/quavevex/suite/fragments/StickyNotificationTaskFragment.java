/*
 * On Android O and later, starts the foreground service resolved by InternalIntent only when three
 * things hold: the "sticky" tray setting is enabled, the notification with the stcky_ntf_id
 * resource id is not already active, and the stored LICENSE_TYPE config equals 4. execute() runs
 * this check once and then calls finish(), so the task completes whether or not the service was
 * started.
 */
package com.quavevex.suite.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zenrivio.app.InternalIntent;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.notificationtray.NotificationChannelUtils;
import com.zenrivio.notificationtray.NotificationTraySettings;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;

public class StickyNotificationTaskFragment extends TaskFragment {

    /**
     * Starts the sticky notification service in the foreground on Android O and later.
     */
    private void startStickyNotificationService() {
        Context appCon = getActivity().getApplicationContext();
        // startForegroundService exists only from API 26, so the version test must come before the
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isStickyNotificationShown()) {
            if (!NotificationChannelUtils.isNotificationActive(appCon, getResources().getInteger(R.integer.stcky_ntf_id))) {
                if (ConfigManager.getInstance(appCon).getIntegerConfig(ConfigManager.Configuration.LICENSE_TYPE) == 4) {
                    Intent intent = InternalIntent.get(appCon, "com.zenrivio.system.broadcast.listener");
                    appCon.startForegroundService(intent);
                }
            }
        }
    }

    private boolean isStickyNotificationShown() {
        return NotificationTraySettings.isEnabled(getActivity(), "sticky");
    }

    @Override
    public void execute() {
        startStickyNotificationService();
        finish();
    }

}
