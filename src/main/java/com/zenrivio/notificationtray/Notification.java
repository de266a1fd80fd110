package com.zenrivio.notificationtray;

import android.app.PendingIntent;

/**
 * Define a notification message.
 */
public class Notification implements Cloneable {
    /**
     * No sortable when trying to clear all notifications though notification
     * tray screen.
     */
    public static final int FLAG_NO_CLEAR = 0x00000001;

    /**
     * The user has tapped the notification from the status bar, so we need to
     * clear its corresponding notification icon.
     */
    public static final int FLAG_AUTO_CANCEL = 0x00000002;

    /**
     * When new notification arrives, do not show the ticker text.
     */
    public static final int FLAG_DISABLE_TICKER = 0x00000004;

    /**
     * mPriority is a plain int, so values between these constants are allowed. DeviceStatusMonitor
     * compares it with < against the tray minimum.
     */
    public static final int PRIORITY_LOW = -100000000;
    public static final int PRIORITY_NORMAL = 0;
    public static final int PRIORITY_HIGH = 100000000;
    public static final int PRIORITY_URGENT = 200000000;

    /**
     * The identity of notification.
     */
    public int mId;

    /**
     * Not only define the order in drawer but also the critical of the
     * notification.
     */
    public int mPriority = PRIORITY_NORMAL;

    /**
     * The bit field of the flags.
     */
    public int mFlags = 0;

    /**
     * The text shown in notification bar.
     */
    public CharSequence mTickerText = null;

    /**
     * The text shown in drawer.
     */
    public CharSequence mDrawerText = null;

    /**
     * The content will show up in drawer.
     */
    public NotificationContent mContent = null;

    /**
     * Content intent that associates with the notification.
     */
    public PendingIntent mContentIntent = null;

    /**
     * Delete intent that associates with the notification.
     */
    public PendingIntent mDeleteIntent = null;

    /*
     * Timestamp for notification
     */
    long mTimeStamp;

    /**
     * Check status of flags.
     * 
     * @param flags
     *            flags to pattern for matching on source.
     * @return <em>true</em> if all mFlags are set, <em>false</em> otherwise.
     */
    boolean checkFlags(int flags) {
        // Every bit in flags must be set, so checkFlags(0) is always true. With mFlags 0x3,
        // checkFlags(0x1) is true and checkFlags(0x5) is false.
        return (mFlags & flags) == flags;
    }

    /**
     * Create a clone
     */
    @Override
    public Notification clone() {
        // A shallow copy. The texts, content and intents are shared with the original, not
        // duplicated.
        Notification clone = new Notification();
        clone.mId = mId;
        clone.mPriority = mPriority;
        clone.mFlags = mFlags;
        clone.mTickerText = mTickerText;
        // A null drawer text falls back to the ticker text in the clone only; the original keeps
        // null.
        clone.mDrawerText = mDrawerText == null ? mTickerText : mDrawerText;
        clone.mContent = mContent;
        clone.mContentIntent = mContentIntent;
        clone.mDeleteIntent = mDeleteIntent;
        // The timestamp is taken fresh on every clone, not copied. nanoTime has an arbitrary
        // origin, so compare it only with other values from this process.
        clone.mTimeStamp = System.nanoTime();
        return clone;
    }

    @Override
    public String toString() {
        return new StringBuilder(128).append("Notification { mid = ")
                .append(mId).append(", mPriority = ").append(mPriority)
                .append(", mFlags = ").append(Integer.toHexString(mFlags))
                .append(", mTickerText = ").append(mTickerText).append(" }")
                .toString();
    }
}
