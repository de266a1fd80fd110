/*
 * Shows, updates and cancels a single subscription-query notification through NotificationTray.
 * The notification is identified by an id taken from resources, so hideNotification cancels what
 * showNotification posted. showTicker posts a bare ticker under an id the caller chooses.
 */
package com.zenrivio.subscription;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.notificationtray.Notification;
import com.zenrivio.notificationtray.NotificationDefaultContent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.resources.R;

public class NotificationUtility {
    public static void hideNotification(Context context) {

        // A null context or a missing tray makes this a no-op.
        if (context != null) {
            final NotificationTray tray = NotificationTray.getInstance(context);
            if (tray != null) {
                tray.cancel(context
                        .getResources()
                        .getInteger(
                                R.integer.sub_query_result_status_handler_notification_id));
            }
        }
    }

    public static void showNotification(Context context, CharSequence title, CharSequence ticker,
            CharSequence content, Intent intent, boolean showPermanent) {
        Notification notification = new Notification();
        notification.mId = context
                        .getResources()
                        .getInteger(
                                R.integer.sub_query_result_status_handler_notification_id);

        notification.mPriority = context
                .getResources()
                .getInteger(R.integer.sub_query_notification_priority);

        notification.mTickerText = ticker;
        // flags starts at 1 and gains the bit value 4 when showPermanent is set, giving 5;
        // NotificationTray decides what the bits mean.
        int flags = 1;
        if (showPermanent) {
            flags |= 4;
        }
        notification.mFlags = flags;

        notification.mContent = new NotificationDefaultContent(R.drawable.ic_risk_mark, title,
                content);

        // Request code 0 with FLAG_UPDATE_CURRENT means a later call with a matching intent
        // updates the extras of the existing PendingIntent rather than creating another one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notification.mContentIntent = contentIntent;

        // The context must not be null here, because it is dereferenced for resources before the
        // tray is fetched.
        NotificationTray.getInstance(context).notify(notification);

    }

    public static void showTicker(Context context, int id, String ticker) {
        NotificationTray.getInstance(context).notify(id, ticker);
    }

}
