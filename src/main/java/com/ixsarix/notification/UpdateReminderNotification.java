/*
 * Reminds a registered user to update the app, and a tap opens the update URL held by
 * PolicyManager. launchIfEnabled starts a monitor only when the CLU_ENABLED config is on. The
 * monitor listens for license changes and for the CLUUpdatedFlag key in QuaveVexAppConfig, and
 * each event calls onChanged so visibility is checked again. The notification is visible while the
 * user is registered and the app is not marked updated.
 */
package com.ixsarix.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.notificationtray.Notification;
import com.zenrivio.notificationtray.NotificationDefaultContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.notificationtray.toolkit.NotificationMonitor;
import com.zenrivio.provider.User;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.PolicyManager;

public class UpdateReminderNotification extends NotificationMonitor implements
        SharedPreferences.OnSharedPreferenceChangeListener, LicenseObserver {

    private UpdateReminderNotification(Context context) {
        super(context, R.integer.ws_ntf_update_id);
    }

    /**
     * CLU_ENABLED is read only here; updateVisibility does not check it again, so a started
     * monitor keeps running if the config later changes.
     */
    public static void launchIfEnabled(Context context) {
        if (ConfigManager.getInstance(context).getBooleanConfig(
                ConfigManager.Configuration.CLU_ENABLED)) {
            new UpdateReminderNotification(context).start();
        }
    }

    @Override
    protected boolean cancelNotification() {
        NotificationTray.getInstance(mContext).cancel(
                mContext.getResources().getInteger(R.integer.ws_ntf_update_id));
        return true;
    }

    /**
     * Any license change triggers a fresh visibility check; the license state itself is not read
     * here.
     */
    @Override
    public void onLicenseChanged() {
        onChanged(false, false);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        // Only the CLUUpdatedFlag key in QuaveVexAppConfig triggers a visibility check.
        if ("CLUUpdatedFlag".equals(key)) {
            onChanged(false, false);
        }
    }

    /**
     * Registers with a new LicenseManagerDelegate, and unregisterObserver builds another one, so
     * removal goes through a different delegate instance than registration.
     */
    @Override
    protected void registerObserver() {
        super.registerObserver();
        LicenseManagerDelegate licenseManager = new LicenseManagerDelegate(
                mContext);
        licenseManager.registerLicenseObserver(this);

        SharedPreferences preferences = mContext.getSharedPreferences(
                "QuaveVexAppConfig", Context.MODE_PRIVATE);
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected boolean showNotification(boolean alert) {
        Notification n = new Notification();
        n.mId = mContext.getResources().getInteger(R.integer.ws_ntf_update_id);
        n.mPriority = mContext.getResources().getInteger(
                R.integer.ws_ntf_update_prior);
        // Bit 1 is always set, and bit 4 is added only when alert is true.
        n.mFlags = (alert ? 4 : 0) | 1;
        n.mTickerText = mContext
                .getText(R.string.ws_acenter_warning_update_app_main);
        n.mContent = new NotificationDefaultContent(
                R.drawable.ws_install_upa,
                mContext.getText(R.string.ws_acenter_warning_update_app_main),
                mContext.getText(R.string.ws_acenter_warning_update_app_sub));

        // The URL is read when the notification is built, so a changed URL takes effect only after
        // the notification is posted again.
        n.mContentIntent = PendingIntent.getActivity(
                mContext,
                0,
                new Intent(Intent.ACTION_VIEW).setData(Uri
                        .parse(PolicyManager.sharedInstance(mContext)
                                .getCLU_Url())),
                PendingIntent.FLAG_UPDATE_CURRENT);
        // The URL is logged only when debug logging is enabled for the UpdateReminder tag.
        if (Logger.isLoggable("UpdateReminder", Log.DEBUG)) {
            Logger.d("UpdateReminder",
                    PolicyManager.sharedInstance(mContext).getCLU_Url());
        }
        NotificationTray.getInstance(mContext).notify(n, mUpdateListener);
        return true;
    }

    @Override
    protected void unregisterObserver() {
        super.unregisterObserver();
        LicenseManagerDelegate licenseManager = new LicenseManagerDelegate(
                mContext);
        licenseManager.unregisterLicenseObserver(this);

        SharedPreferences preferences = mContext.getSharedPreferences(
                "QuaveVexAppConfig", Context.MODE_PRIVATE);
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * The notification is also hidden once PolicyManager reports the app as updated.
     */
    @Override
    protected boolean updateVisibility() {
        // Update reminder is shown only when the user is registered
        return ((User.getBoolean(mContext, "user_registered") && !PolicyManager
                .sharedInstance(mContext).isAppUpdated()));
    }
}
