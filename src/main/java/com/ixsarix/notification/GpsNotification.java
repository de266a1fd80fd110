/*
 * Reminds a registered user to enable GPS location, and a tap leads to location settings after an
 * HTML-formatted toast. startReminder starts the monitor only when the app lacks
 * WRITE_SECURE_SETTINGS and the device supports GPS. While observing, changes to the allowed
 * location providers setting call onChanged. updateVisibility checks the user, a tablet
 * location-sharing restriction, and whether the provider list names GPS.
 */
package com.ixsarix.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.provider.Settings;
import android.text.Html;

import com.intel.android.concurrent.AsyncExecutor;
import com.zenrivio.notificationtray.Notification;
import com.zenrivio.notificationtray.NotificationDefaultContent;
import com.zenrivio.notificationtray.NotificationHelperService;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.provider.User;
import com.zenrivio.resources.R;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.utils.CommonPhoneUtils;

public class GpsNotification extends UserRegisteredNotificationMonitor {

    /**
     * Resolved once when the class loads and shared by registerObserver and unregisterObserver.
     */
    private static final Uri locationProvidersUri = Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

    private GpsNotification(final Context context) {
        super(context, R.integer.ws_ntf_gps_id);
    }

    public static void startReminder(final Context context) {

        if (context.checkPermission("android.permission.WRITE_SECURE_SETTINGS", android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            if (CommonPhoneUtils.isGpsSupported(context)) {
                new GpsNotification(context).start();
            }
        }
    }

    @Override
    protected boolean cancelNotification() {
        NotificationTray.getInstance(mContext).cancel(mContext.getResources().getInteger(R.integer.ws_ntf_gps_id));
        return true;
    }

    @Override
    protected String getFeatureUri() {
        return "ws.track.location";
    }

    @Override
    protected void registerObserver() {
        super.registerObserver();
        mContext.getContentResolver().registerContentObserver(locationProvidersUri, true, locationObserver);
    }

    @Override
    protected boolean showNotification(final boolean force) {

        final Notification n = new Notification();

        n.mId = mContext.getResources().getInteger(R.integer.ws_ntf_gps_id);
        n.mPriority = mContext.getResources().getInteger(
                R.integer.ws_ntf_gps_prior);
        n.mFlags = 1
                | (force ? 4 : 0);
        n.mTickerText = mContext.getText(R.string.ws_acenter_warning_gps_main);

        // Html.fromHtml turns markup in the string resource into styled text for the body.
        final CharSequence longText = Html.fromHtml(mContext.getString(R.string.ws_acenter_warning_gps_sub));

        n.mContent = new NotificationDefaultContent(
                R.drawable.ws_gps,
                mContext.getText(R.string.ws_acenter_warning_gps_main),
                longText
                );

        // This location-settings intent becomes the redirect of the toast wrapper that replaces it
        // below.
        n.mContentIntent = PendingIntent.getActivity(mContext, 0, new Intent(
                "android.settings.LOCATION_SOURCE_SETTINGS"),
                PendingIntent.FLAG_UPDATE_CURRENT);

        final CharSequence toastText =
                Html.fromHtml(mContext.getString(R.string.ws_dp_warn_summary_turn_on_gps));

        n.mContentIntent = new NotificationHelperService.PendingIntentBuilder(
                mContext, 3, n.mId)
                        .setToast(toastText)
                        .setRedirectIntent(n.mContentIntent)
                        .getPendingIntent();

        NotificationTray.getInstance(mContext).notify(n, mUpdateListener);

        return true;
    }

    @Override
    protected void unregisterObserver() {
        super.unregisterObserver();
        mContext.getContentResolver().unregisterContentObserver(locationObserver);
    }

    @Override
    protected boolean updateVisibility() {
        boolean result = false;
        if (super.updateVisibility() && User.getBoolean(mContext, "user_registered")) {

            // getUserRestrictions and DISALLOW_SHARE_LOCATION need API 18, so only tablets on 18
            // or later are checked here.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                final PolicyManager pm = PolicyManager.sharedInstance(mContext);
                if(pm.isTablet()) {
                    UserManager um = (UserManager)mContext.getSystemService(Context.USER_SERVICE);
                    final Bundle restrictions = um.getUserRestrictions();
                    if (restrictions.getBoolean(
                            UserManager.DISALLOW_SHARE_LOCATION, false)) {
                        // When location sharing is restricted for this user, the reminder is
                        // hidden, since the user could not act on it.
                        return false;
                    }

                }
            }
            
            final String allowedProviders = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // Substring match on the comma-separated provider list, also accepting "GPS" and
            // "Gps". For example, "network,gps" hides the reminder, while "network", an empty
            // string or null shows it.
            result = (allowedProviders == null || !(allowedProviders.contains(LocationManager.GPS_PROVIDER) || allowedProviders.contains("GPS") || allowedProviders.contains("Gps")));
        }
        return result;
    }

    /**
     * Runs on the AsyncExecutor handler and only asks for an evaluation, leaving the decision to
     * updateVisibility.
     */
    private final ContentObserver locationObserver = new ContentObserver(AsyncExecutor.getHandler()) {
        @Override
        public void onChange(final boolean selfChange) {
            onChanged(false, false);
        }
    };
}
