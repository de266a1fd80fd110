/*
 * Reminds a registered user to turn on automatic backup until PolicyManager reports that it is
 * enabled. While observing, the object also listens to the default shared preferences, and a
 * change to the auto-backup key makes the monitor evaluate again through onChanged. Visibility
 * also requires that the product is not configured as free unlimited. A tap goes through
 * NotificationHelperService, which shows a toast naming the auto-backup setting and then opens the
 * auto-backup preference screen.
 */
package com.ixsarix.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenrivio.activitystack.ActivityLauncherService;
import com.zenrivio.notificationtray.Notification;
import com.zenrivio.notificationtray.NotificationDefaultContent;
import com.zenrivio.notificationtray.NotificationHelperService;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.utils.QuaveVexIntents;

public class AutoBackupNotification extends UserRegisteredNotificationMonitor implements SharedPreferences.OnSharedPreferenceChangeListener {

    private AutoBackupNotification(final Context context) {
        super(context, R.integer.ws_ntf_backup_id);
    }

    public static void startReminder(final Context context) {
        new AutoBackupNotification(context).start();
    }

    @Override
    protected boolean cancelNotification() {
        NotificationTray.getInstance(mContext).cancel(mContext.getResources().getInteger(R.integer.ws_ntf_backup_id));
        return true;
    }

    @Override
    protected String getFeatureUri() {
        return "ws.view.backup";
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {

        // Only the auto-backup key triggers an evaluation, and all other preference edits are
        // ignored.
        if ("pref_auto_backup_enabled_key".equals(key)) {
            onChanged(false, false);
        }

    }

    @Override
    protected void registerObserver() {
        super.registerObserver();
        // Paired with the removal in unregisterObserver, so the listener is attached only while
        // the monitor is observing.
        PreferenceManager.getDefaultSharedPreferences(mContext).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected boolean showNotification(final boolean force) {

        final Notification n = new Notification();

        n.mId = mContext.getResources().getInteger(R.integer.ws_ntf_backup_id);
        n.mPriority = mContext.getResources().getInteger(R.integer.ws_ntf_backup_prior);
        n.mFlags = 1 | (force ? 4 : 0);
        n.mTickerText = mContext.getText(R.string.ws_acenter_warning_autobackup_main);

        n.mContent = new NotificationDefaultContent(
                R.drawable.ws_backup,
                mContext.getText(R.string.ws_acenter_warning_autobackup_main),
                mContext.getText(R.string.ws_acenter_warning_autobackup_sub)
                );

        // REORDER_TO_FRONT brings an existing preference activity forward instead of stacking a
        // new one.
        final Intent backupIntent = QuaveVexIntents.EDIT_PREF_AUTOBACKUP.getIntent(mContext);
        // bring an existing instance of the activity to the front
        backupIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        // This launcher intent is built first because the wrapper below reads n.mContentIntent as
        // its redirect target before replacing it.
        n.mContentIntent = ActivityLauncherService.getPendingActivityIntent(mContext,
                        backupIntent, true, PendingIntent.FLAG_UPDATE_CURRENT);

        n.mContentIntent = new NotificationHelperService.PendingIntentBuilder(
                mContext, 3, n.mId)
                        .setToast(mContext.getString(R.string.ws_acenter_toast_auto_backup,
                                mContext.getString(R.string.ws_pref_auto_backup_enabled_title)))
                        .setRedirectIntent(n.mContentIntent)
                        .getPendingIntent();

        NotificationTray.getInstance(mContext).notify(n, mUpdateListener);

        return true;
    }

    @Override
    protected void unregisterObserver() {
        super.unregisterObserver();
        PreferenceManager.getDefaultSharedPreferences(mContext).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected boolean updateVisibility() {
        ConfigManager cm = ConfigManager.getInstance(mContext);
        // The free-unlimited check comes first, and the && chain stops at the first false.
        return !cm.getBooleanConfig(ConfigManager.Configuration.IS_FREE_UNLIMITED_PRODUCT)
                && super.updateVisibility() && !PolicyManager.sharedInstance(mContext).isAutoBackupEnabled();
    }
}
