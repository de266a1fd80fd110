/*
 * Component that watches license changes and starts the system broadcast listener service.
 * initialize registers it with the LicenseRegistrar and then calls onLicenseChanged once, so the
 * current license is handled at startup and later changes come through the callback. The service
 * is started only when the license type is 4.
 */
package com.zenrivio.broadcast;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;

import com.intel.android.log.Logger;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.component.Component;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseRegistrar;
import com.zenrivio.notificationtray.NotificationTraySettings;
import com.zenrivio.wsstorage.ConfigManager;

public class BroadcastListenerComponent implements Component, LicenseListener {

    private final Context appContext;

    public BroadcastListenerComponent(Context context, AttributeSet attrs) {
        appContext = context.getApplicationContext();
    }


    public String getName() {
        return "braodcastListener";
    }

    @Override
    public void initialize() {
        new LicenseRegistrar(appContext).register(this);
        onLicenseChanged();
    }

    @Override
    public void clearUserData() {

    }


    @Override
    public void onLicenseChanged() {
        int licenseType = ConfigManager.getInstance(appContext).getIntegerConfig
                (ConfigManager.Configuration.LICENSE_TYPE);
        Logger.debug("BroadcastListenerComponent", "onLicenseChanged - LICENSE_TYPE: " + Integer
                .toString(licenseType));
        if (licenseType == 4) {
            startStickyService();
        }
    }


    /**
     * Does nothing below Android O, where startForegroundService does not exist, or when the
     * "sticky" tray setting is off. The started service must post its foreground notification
     * promptly, which it does in onCreate and onStartCommand.
     */
    private void startStickyService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        if (NotificationTraySettings.isEnabled(appContext, "sticky")) {
            Intent serviceIntent = InternalIntent.get(appContext,
                    "com.zenrivio.system.broadcast.listener");
            appContext.startForegroundService(serviceIntent);
        }
    }
    }

}
