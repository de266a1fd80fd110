/*
 * Drives a "Notifications" options-menu item from the NotificationTray count. Between onStart and
 * onStop the plugin observes the tray. Each change records the new count and whether it grew, then
 * posts a single invalidate message to the main thread. The handler refreshes the menu and, when
 * the count grew and the item was visible, shows a ToolTipText balloon anchored on the item.
 * onPrepareOptionsMenu sets the item's level icon from the count and shows the item only for a
 * nonzero count. Shared counters are guarded by the plugin's own monitor.
 */
package com.zenrivio.activityplugins;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.intel.android.log.Logger;
import com.zenrivio.app.BaseActivityPlugin;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.resources.R;
import com.zenrivio.utils.CompatibilityUtils;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

/**
 * This activity plugin is for use of "Notifications" menu item.
 */
public class NotificationsMenuPlugin extends BaseActivityPlugin implements Observer{
    private static final String TAG = "NotificationsMenuPlugin";

    private WeakReference <Activity> mActivity = null;
    /**
     * The last count seen from the tray; written by update and onCreate, and read when preparing
     * the menu.
     */
    private int mNumberOfNotifications = 0;
    /**
     * Set only when the count increased, and cleared after each handled invalidate message.
     */
    private boolean showBalloonNotification = false;
    private LevelListDrawable mLevelIcon;
    /**
     * Written by onPrepareOptionsMenu, so it reflects the most recent menu preparation.
     */
    private boolean mIsMenuVisible = false;

    private static final int MSG_INVALIDATE_OPTIONS_MENU = 1;

    /**
     * Bound to the main looper so that update, which may be called from any thread, gets its menu
     * work done on the UI thread.
     */
    private final Handler mHandler = new Handler (Looper.getMainLooper()) {
        @Override
        public void handleMessage (Message msg) {
            switch (msg.what) {
            case MSG_INVALIDATE_OPTIONS_MENU:
                final Activity activity = mActivity.get();
                if (null != activity) {
                    // The visibility is read before invalidating, so the balloon decision uses the
                    // state from the previous menu preparation.
                    final boolean isMenuVisible = mIsMenuVisible;
                    CompatibilityUtils.invalidateOptionsMenu(activity);

                    if (showBalloonNotification && isMenuVisible 
                            && mNumberOfNotifications > 0){
                        final View notifitationMenuItem =
                            activity.getWindow()
                                .findViewById(R.id.menu_notifications);

                        // mToolTip is nulled in onDestroy, so it is rebuilt here when needed.
                        if (null == mToolTip) {
                            mToolTip = new ToolTipText(activity,
                                    activity.getString(R.string.balloon_notification_text));
                        }

                        if (null != notifitationMenuItem  && 
                                notifitationMenuItem.getVisibility() == View.VISIBLE) {
                            try {
                                mToolTip.show(notifitationMenuItem);
                            } catch (Exception e){
                            }
                        }
                    }

                    // The flag is cleared whether or not the balloon was shown, so a later change
                    // that does not raise the count will not show it.
                    showBalloonNotification = false;
                }
                break;
            }
        }
    };
    private ToolTipText mToolTip;

    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        mToolTip.dismissBalloonNotification();
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        mActivity = new WeakReference<Activity> (activity);
        mNumberOfNotifications =
                NotificationTray
                    .getInstance(activity)
                        .getNotificationCount();

        mToolTip = new ToolTipText(activity,
                activity.getString(R.string.balloon_notification_text));
    }

    @Override
    public boolean onCreateOptionsMenu(Activity activity, Menu menu) {
        activity.getMenuInflater().inflate(R.menu.notifications, menu);

        MenuItem notificationsItem = menu.findItem(R.id.menu_notifications);
        if (null != notificationsItem) {
            Drawable icon;
            // Only a LevelListDrawable icon is kept; with any other icon the count-based level is
            // never applied.
            if ((icon = notificationsItem.getIcon()) instanceof LevelListDrawable) {
                mLevelIcon = (LevelListDrawable) icon;
            }
        }

        return true;
    }

    @Override
    public void onDestroy(Activity activity) {
        mToolTip = null;
        
    }

    @Override
    public boolean onMenuItemSelected(Activity activity, int featureId, MenuItem item) {
        // Selecting the item opens the notifications screen and consumes the event; if starting
        // the activity fails, the failure is logged at debug level and false is returned.
        if (R.id.menu_notifications == item.getItemId()) {
            try {
                activity
                    .startActivity(InternalIntent
                            .get (activity, "mcafee.intent.action.notifications"));

                return true;
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "onMenuItemSelected", e);
                }
            }
        }
        return false;
    }

    @Override
    public void onPause(Activity activity) {
        mToolTip.dismissBalloonNotification();
    }

    @Override
    public boolean onPrepareOptionsMenu(Activity activity, Menu menu) {
        MenuItem notificationsItem = menu.findItem(R.id.menu_notifications);
        if (null != notificationsItem) {
            // Shares a lock with update, which changes the count.
            synchronized (this) {
                if (null != mLevelIcon) {
                    // The level equals the count, so 3 notifications select the drawable whose
                    // level range contains 3.
                    mLevelIcon
                        .setLevel(mNumberOfNotifications);

                    notificationsItem
                        .setIcon(mLevelIcon.getCurrent());
                }

                // With 0 notifications the item is both hidden and disabled.
                notificationsItem.setVisible((0 == mNumberOfNotifications) ? false : true);
                notificationsItem.setEnabled((0 == mNumberOfNotifications) ? false : true);
                
                mIsMenuVisible = (0 == mNumberOfNotifications) ? false : true;
            }
        }

        return true;
    }

    @Override
    public void onResume(Activity activity) {
        // Called with null arguments so the count is re-read after a period in which the observer
        // was removed.
        update(null, null);
    }

    @Override
    public void onStart(Activity activity) {
        NotificationTray
            .getInstance(activity)
                .addObserver(this);
    }

    @Override
    public void onStop(Activity activity) {
        NotificationTray
            .getInstance(activity)
                .deleteObserver(this);

        // Pending invalidations are dropped once the activity is no longer visible.
        mHandler.removeMessages(MSG_INVALIDATE_OPTIONS_MENU);
    }

    @Override
    public void update (Observable observable, Object data) {
        final Activity activity = mActivity.get();
        if (null == activity) {
            return;
        }

        synchronized (this) {
            final int notificationCount =
                    NotificationTray
                        .getInstance(activity)
                            .getNotificationCount();

            if (notificationCount != mNumberOfNotifications) {
                 // True only when the count rose: 2 to 3 gives true, and 3 to 1 gives false.
                 this.showBalloonNotification =
                         (mNumberOfNotifications < notificationCount) ? true : false;
                mNumberOfNotifications = notificationCount;

                // post invalidating options menu again and again will only cause one times invalidating that
                if (! mHandler.hasMessages(MSG_INVALIDATE_OPTIONS_MENU)) {
                    mHandler.sendEmptyMessage(MSG_INVALIDATE_OPTIONS_MENU);
                }
            }
        }
    }
}
