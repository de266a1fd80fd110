/*
 * Base for monitors that may show only to a registered user: it requires the user_registered flag
 * from User in addition to the checks of FeatureNotificationMonitor.
 */
package com.ixsarix.notification;

import android.content.Context;

import com.zenrivio.notificationtray.toolkit.FeatureNotificationMonitor;
import com.zenrivio.provider.User;

public abstract class UserRegisteredNotificationMonitor extends
        FeatureNotificationMonitor {

    public UserRegisteredNotificationMonitor(Context context, int notificationId) {
        super(context, notificationId);
    }

    @Override
    protected boolean updateVisibility() {
        return super.updateVisibility()
                && User.getBoolean(mContext, "user_registered");
    }
}
