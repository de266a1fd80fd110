/*
 * Shows a reminder that suggests third-party apps that are not yet installed, using a JSON list
 * held by ConfigManager. startReminder calls refreshAppList, which parses the list into the static
 * appList. It then drops packages already on the device and leaves the count of the rest in
 * featuredAppCount, before the monitor starts. updateVisibility shows the reminder only when that
 * count is non-zero and the Play Store package is installed. showNotification links either to one
 * app's store page or to a list screen holding the whole pruned list. lastFeaturedCount holds the
 * count seen at the last visibility check, so onLicenseChanged reshows only when the count has
 * moved.
 */
package com.ixsarix.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.intel.android.log.Logger;
import com.zenrivio.notificationtray.Notification;
import com.zenrivio.notificationtray.NotificationDefaultContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.notificationtray.toolkit.FeatureNotificationMonitor;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.appReminder.InstallReminderAppList;
import com.ixsarix.appReminder.ThirdPartyApp;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.StringUtils2;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.List;

public class AppInstallReminderNotification extends FeatureNotificationMonitor {

    private final static String TAG = "AppInstallReminder";
    /**
     * Shared by all instances and changed in place by refreshAppList. It stays null until a parse
     * succeeds, and a failed or skipped parse leaves the previous list in place.
     */
    private static InstallReminderAppList appList;
    /**
     * Starts at -1, which no count can equal, so the first onLicenseChanged always calls
     * onChanged.
     */
    private int lastFeaturedCount = -1;

    private static int featuredAppCount = 0;

    private AppInstallReminderNotification(final Context context) {
        super(context, R.integer.ws_ntf_3rd_apps_id);
    }

    public static void startReminder(final Context context) {

        // The list is refreshed before start() so the count is ready for the first visibility
        // check.
        if (!CommonPhoneUtils.isAppReminderDisabled(context)) {
            refreshAppList(context, true);
            new AppInstallReminderNotification(context).start();
        }
    }

    /**
     * With reload false, no JSON is read: the list already held is pruned and recounted again. If
     * appList is still null, featuredAppCount is left unchanged.
     */
    public static void refreshAppList(final Context context, final boolean reload) {
        int appCount = 0;
        if (reload) {
            final String json = ConfigManager.getInstance(context).getAppReminderJSON();
            if (!TextUtils.isEmpty(json)) {
                final Gson gson = new Gson();
                try {
                    appList = gson.fromJson(json, InstallReminderAppList.class);
                } catch (Exception exception) {
                    Logger.error(TAG, "Cant parse the json for third party apps");
                }
            } else {
                Logger.debug(TAG, "not a valid json for third party apps");
            }
        }
        if (appList != null) {
            appCount = appList.getCount();
            // featuredAppCount is both the result and the read index for the loop below.
            featuredAppCount = 0;

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "Featured apps count: " + appCount);
            }

            final List<ThirdPartyApp> la = appList.getThirdPartyAppList();

            // The loop runs appCount times and either removes the element at the index or advances
            // past it. For [A,B,C] with B installed: A is kept (index 1), B at index 1 is removed
            // giving [A,C], then C at index 1 is kept (index 2). The loop expects getCount() to be
            // no larger than the list size.
            for (int i = 0; i < appCount; i++) {
                final ThirdPartyApp app = la.get(featuredAppCount); // Intentionally doing this because if app is already installed we remove it hence index in which app is present changes
                if (CommonPhoneUtils.isPackageInstalled(context, app.getPackageName())) {
                    la.remove(featuredAppCount);
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.debug(TAG, "package: " + app.getPackageName() + " already installed, so removed from index: " + featuredAppCount);
                    }
                } else {
                    featuredAppCount++;
                }
            }

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "no of featured apps to display on notification: " + featuredAppCount);
            }
        }
    }

    @Override
    protected boolean cancelNotification() {
        NotificationTray.getInstance(mContext).cancel(mContext.getResources().getInteger(R.integer.ws_ntf_3rd_apps_id));
        return true;
    }

    @Override
    protected String getFeatureUri() {
        return "ws";
    }

    @Override
    public void onLicenseChanged() {
        // Reshows only when the count differs from the one recorded at the last visibility check.
        if (lastFeaturedCount != featuredAppCount) {
            onChanged(true, false);
        }
    }

    @Override
    protected boolean showNotification(final boolean force) {
        final Notification n = new Notification();
        n.mId = mContext.getResources().getInteger(R.integer.ws_ntf_3rd_apps_id);
        n.mPriority = mContext.getResources().getInteger(R.integer.ws_ntf_3rd_apps_prior);
        // Bit 1 is always set, and 4 is added only when the caller forces the notification.
        n.mFlags = 1 | (force ? 4 : 0);

        n.mTickerText = mContext.getText(R.string.ws_acenter_warning_app_install_main);

        // With exactly one app left after pruning, it is the first element, so the reminder names
        // that app. The name uses the "en" entry and the icon is read from the branding folder
        // under the app's files directory.
        if (featuredAppCount == 1) {
            final ThirdPartyApp app = appList.getThirdPartyAppList().get(0);
            final String iconFileName = app.getFileIcon();
            final String appName = app.getAppName().get("en");
            final String shortMessage = StringUtils2.formatPlaceholders(mContext.getString(R.string.ws_acenter_warning_app_install_description), new String[]{appName});
            final Drawable icon = Drawable.createFromPath(mContext.getFilesDir().getAbsolutePath() + "/branding/" + iconFileName);


            final Intent i = new Intent(Intent.ACTION_VIEW);
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "opening playstore for: " + app.getPackageName());
            }
            // Opens the market URL prefix followed by the package name with ACTION_VIEW.
            i.setData(Uri.parse(CommonPhoneUtils.getMarketUrlPrefix() + app.getPackageName()));
            n.mContentIntent = PendingIntent.getActivity(mContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);


            n.mContent = new NotificationDefaultContent(icon, appName, shortMessage);

        } else {

            // Any count other than one gets generic content instead of naming a single app.
            n.mContent = new NotificationDefaultContent(
                    R.drawable.ic_apps,
                    mContext.getText(R.string.ws_acenter_warning_app_install_main),
                    mContext.getText(R.string.ws_acenter_warning_app_install_sub)
            );

            // The pruned appList travels as an extra, so the list screen shows only apps not yet
            // installed.
            n.mContentIntent = PendingIntent.getActivity(mContext, 0, QuaveVexIntents.APP_REMINDER_LIST.getIntent(mContext).putExtra("com.ixsarix.apps_list", appList), PendingIntent.FLAG_UPDATE_CURRENT);

        }

        NotificationTray.getInstance(mContext).notify(n, mUpdateListener);


        return true;
    }

    @Override
    protected boolean updateVisibility() {
        // Recorded before any checks, so onLicenseChanged compares against the count from this
        // check even when the reminder stays hidden.
        lastFeaturedCount = featuredAppCount;
        return super.updateVisibility() && CommonPhoneUtils.isPackageInstalled(mContext, "com.android.vending") && featuredAppCount != 0;
    }
}
