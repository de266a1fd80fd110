/*
 * Mirrors the notification tray's current notifications into two on-screen lists: notifications
 * and lower-priority recommendations. The fragment observes the tray, registering in onStart
 * (which also runs an initial update) and unregistering in onStop. On every change, update()
 * reconciles a map keyed by notification id and a priority-sorted list, stamping each entry with a
 * generation counter. refreshFragment() then runs on the main thread and detaches entries missing
 * from the latest update. It also attaches entries whose notification object changed, and toggles
 * the empty view and summary text. Clicking an entry sends its content intent and may cancel it in
 * the tray; onResume reacts to a click on the battery-optimization reminder.
 */
package com.zenrivio.notificationtray;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.fragment.toolkit.DialogicFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.utils.PermissionUtil;

import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Observable;
import java.util.Observer;

/**
 * This fragment displays all current notifications
 */
public class NotificationsFragment extends DialogicFragment implements ViewGroup.OnHierarchyChangeListener, Observer {
    private static final String TAG = "NotificationsFragment";

    private static final int MSG_REFRESH = 1;

    /**
     * Layout inflated by onCreateView; protected and non-final so a subclass can assign another
     * one.
     */
    protected int mLayout = R.layout.notifications_fragment;

    private View mEmptyView;
    private View mContentView;
    private View mNotificationsContainer;
    private LinearLayout mNotificationsList;
    private View mRecommendationsContainer;
    private LinearLayout mRecommendationsList;
    private TextView mSummaryView;
    private ViewGroup mContainerView;

    private NotificationTray mNotificationTray;
    /**
     * Every bound entry keyed by notification id, used by update() to find an existing entry for
     * an incoming notification.
     */
    private final SparseArray<BoundNotification> mNotificationsMap =
            new SparseArray<BoundNotification>();
    /**
     * The same entries as the map, kept in descending priority order by addToSortedNotifications;
     * refreshFragment walks this list.
     */
    private final ArrayList<BoundNotification> mShowingNotifications =
            new ArrayList<BoundNotification>();
    /**
     * Generation counter bumped on each update(); entries not re-stamped with the current value
     * are removed by refreshFragment.
     */
    private int mModCount = 0;
    private LayoutInflater mInflater;

    /**
     * Static, so the id of the last sent notification is still visible when onResume runs after
     * the launched screen returns; 0 means nothing was clicked.
     */
    private static int mClickedNtfId = 0;
    /**
     * Read from resources in onCreateView; onResume compares it with mClickedNtfId.
     */
    private int mIgnoreBatteryNtfId = 0;

    /**
     * Application context set in onCreateView; static because the static
     * reportEventNotificationSelected needs it.
     */
    private static Context mContext;

    /**
     * Pairs the latest Notification from the tray with its view holder; mNotification can differ
     * from mEntry.mNotification until refreshFragment re-attaches it.
     */
    private static class BoundNotification {
        Notification mNotification;
        int mExpectedModCount;
        NotificationEntry mEntry;

        BoundNotification(NotificationTray tray, Notification notification, int modCount) {
            mNotification = notification;
            mExpectedModCount = modCount;
            mEntry = new NotificationEntry(tray);
        }
    }

    /**
     * Owns one inflated row and handles its clicks; the row view is inflated once and reused
     * across detach/attach cycles.
     */
    private static class NotificationEntry implements View.OnClickListener {
        Notification mNotification;
        NotificationTray mTray;
        View mEntryView;
        ViewGroup mContainerView;
        View mContentView;
        View mClearView;

        private boolean isActionInProgress = false;

        NotificationEntry(NotificationTray tray) {
            mTray = tray;
        }

        /**
         * Inflates the row only on first use, wiring the row, clear button and content container
         * as click targets. On later calls only the next view is looked up again. The
         * notification's content supplies a fresh child view each time. When checkFlags(1) holds,
         * the clear button is hidden and the next arrow shown; otherwise the reverse.
         */
        public void attach(Notification notification, LayoutInflater inflater,
                ViewGroup container, int position) {
            mNotification = notification;
            View nextView = null;

            if (mEntryView == null) {
                mEntryView = inflater.inflate(R.layout.notification_item, container, false);
                mEntryView.setOnClickListener(this);

                mClearView = mEntryView.findViewById(R.id.suspend);
                mClearView.setOnClickListener(this);

                nextView = mEntryView.findViewById(R.id.next);

                mContainerView = (ViewGroup)mEntryView.findViewById(R.id.contentContainer);
                mContainerView.setOnClickListener(this);
            } else {
                nextView = mEntryView.findViewById(R.id.next);
            }

            mContentView = mNotification.mContent.onCreateView(inflater);
            if (mContentView != null) {
                mContainerView.addView(mContentView);
            }

            if (mNotification.checkFlags(1)) {
                mClearView.setVisibility(View.GONE);
                if (nextView != null) {
                    nextView.setVisibility(View.VISIBLE);
                    nextView.setOnClickListener(this);
                }
            } else {
                mClearView.setVisibility(View.VISIBLE);
                if (nextView != null) {
                    nextView.setVisibility(View.GONE);
                }
            }

            container.addView(mEntryView);
        }

        /**
         * Removes the row from its list and destroys only the content view, keeping mEntryView for
         * the next attach. Clearing mNotification makes refreshFragment see a mismatch and
         * re-attach later.
         */
        public void detach() {
            if (mEntryView != null) {
                ViewParent parent = mEntryView.getParent();
                if (parent != null && parent instanceof ViewGroup) {
                    ((ViewGroup)parent).removeView(mEntryView);
                }

                if (mContentView != null) {
                    mContainerView.removeView(mContentView);
                    mNotification.mContent.onDestroyView();
                }

                mNotification = null;
                mContentView = null;
            }
        }

        /**
         * Ignores repeated clicks for one second. The first click sets isActionInProgress and
         * posts a reset 1000 ms later on the current thread's looper; clicks before that return
         * early.
         */
        @Override
        public void onClick(View v) {
            if (isActionInProgress == false) {
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        isActionInProgress = false;
                    }
                }, 1000);
                isActionInProgress = true;
            } else {
                return;
            }

            boolean suspend = false;
            PendingIntent send = null;

            if (mNotification != null) {
                // The row, its content container or the next arrow count as opening the
                // notification; suspend follows checkFlags(2). The clear button only cancels.
                if ((v == mEntryView) || (v == mContainerView) || (v.getId() == R.id.next)) {
                    // Click action
                    send = mNotification.mContentIntent;
                    suspend = mNotification.checkFlags(2);
                } else if (v == mClearView) {
                    // Close action
                    suspend = true;
                }
            }

            if (send != null) {
                // Recorded before sending so onResume can tell whether the battery-optimization
                // reminder was the one opened.
                mClickedNtfId = mNotification.mId;
                Logger.d(TAG, "mClickedNtfId:" + mClickedNtfId);
                try {
                    mNotification.mContentIntent.send();
                    reportEventNotificationSelected(mNotification.mId);
                } catch (Exception e) {
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.d(TAG, "onClick(" + mNotification.toString() +
                                "), send: " + send.toString(), e);
                    }
                }
            }

            // Cancelling in the tray notifies observers, which drives update() and removes this
            // row.
            if (suspend) {
                mTray.cancel(mNotification.mId, true);
            }
        }
    }

    /**
     * Bound to the main looper so refreshFragment always touches views on the UI thread, even when
     * update() is called from another thread.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (MSG_REFRESH == msg.what) {
                refreshFragment();
            }
        }
    };

    /**
     * Inserts before the first entry whose priority is less than or equal to the new one, giving
     * descending order with newer entries first among equals. For example, priorities [5,3,1] plus
     * a new 3 gives [5,3(new),3,1]; an empty list or one with all higher priorities just appends.
     */
    private void addToSortedNotifications(BoundNotification entry) {
        for (int i = 0; i < mShowingNotifications.size(); i++) {
            BoundNotification live = mShowingNotifications.get(i);
            if (live.mNotification.mPriority <= entry.mNotification.mPriority) {
                mShowingNotifications.add(i, entry);
                return;
            }
        }
        mShowingNotifications.add(entry);
    }

    /**
     * Shows a long toast saying whether battery optimization is now ignored for the app.
     */
    private void checkIgnoreBatteryStatus() {
        int rsId = PermissionUtil.isBatteryOptimizaIgnored(mContext) ?
                R.string.ignore_optimization_ntf_toast_ignored :
                R.string.ignore_optimization_ntf_toast_not_ignored;

        ToastUtils.makeText(mContext, mContext.getResources().getString(rsId), Toast.LENGTH_LONG).show();
    }

    /**
     * Sends an event report only for the app-privacy notification id, and only when the report
     * manager says it is available.
     */
    private static void reportEventNotificationSelected(int ntfId) {
        boolean isAppPrivacyNtf = (ntfId == mContext.getResources().getInteger(R.integer.ap_ntf_new_app_id));
        if (isAppPrivacyNtf) {
            // Create the manager
            ReportManager mgr = new ReportManagerDelegate(mContext);
            if (mgr.isAvailable()) {
                Report report = ReportBuilder.build("event");
                report.putField("event", "privacy_notification_data_exposure");
                report.putField("category", "Data Exposure");
                report.putField("action", "Notification Selected");
                report.putField("feature", "Privacy");
                report.putField("screen", "Application - Notification Center");
                report.putField("interactive", "true");
                report.putField("userInitiated", "true");
                mgr.report(report);
                Logger.d("REPORT", "reportEventNotificationSelected");
            }
        }
    }

    /**
     * Hides each section container when its list has no children, and shows it otherwise.
     */
    private void updateVisibility() {
        if (mRecommendationsList.getChildCount() <= 0) {
            mRecommendationsContainer.setVisibility(View.GONE);
        } else {
            mRecommendationsContainer.setVisibility(View.VISIBLE);
        }

        if (mNotificationsList.getChildCount() <= 0) {
            mNotificationsContainer.setVisibility(View.GONE);
        } else {
            mNotificationsContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any row added to either list makes that list's parent container visible, even if
     * updateVisibility hid it earlier.
     */
    @Override
    public void onChildViewAdded(View parent, View child) {
        if (parent != null &&
                (parent.getId() == R.id.notifications || parent.getId() == R.id.recommendations)) {
            if (parent.getParent() != null &&
                    ((ViewGroup)parent.getParent()).getVisibility() != View.VISIBLE) {
                ((ViewGroup)parent.getParent()).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onChildViewRemoved(final View parent, final View child) {
        if (parent != null &&
                (parent.getId() == R.id.notifications || parent.getId() == R.id.recommendations)) {
            // Only when the list is down to its last child or none can its container need hiding,
            // so updateVisibility is queued on the UI thread just for that case.
            if (((ViewGroup)parent).getChildCount() <= 1) {
                UiThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateVisibility();
                    }
                });
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(mLayout, container, false);
        // The application context is kept rather than the activity, since it is stored in a static
        // field.
        mContext = getActivity().getApplicationContext();
        mNotificationTray = NotificationTray.getInstance(getActivity());

        mInflater = inflater;
        mEmptyView = v.findViewById(R.id.empty);
        mContentView = v.findViewById(R.id.noti_content);
        mSummaryView = (TextView) v.findViewById(R.id.summary);
        mContainerView = (ViewGroup) v.findViewById(R.id.container);
        mNotificationsContainer = v.findViewById(R.id.notifications_container);
        mNotificationsList = (LinearLayout) v.findViewById(R.id.notifications);
        // Both lists report child changes here so section containers follow their contents.
        mNotificationsList.setOnHierarchyChangeListener(this);
        mRecommendationsContainer = v.findViewById(R.id.recommendations_container);
        mRecommendationsList = (LinearLayout) v.findViewById(R.id.recommendations);
        mRecommendationsList.setOnHierarchyChangeListener(this);

        mIgnoreBatteryNtfId =
                mContext.getResources().getInteger(R.integer.ws_ntf_ignore_optimization_reminder_id);
        Logger.d(TAG, "mIgnoreBatteryNtfId=" + mIgnoreBatteryNtfId);

        return v;
    }

    @Override
    public void onDestroyView() {
        // Held with the same lock as update() and refreshFragment so no reconciliation runs while
        // views are torn down.
        synchronized (this) {
            for (BoundNotification entry : mShowingNotifications) {
                entry.mEntry.detach();
            }

            // Clearing the map and list makes the next view creation rebuild every entry from
            // scratch. The nulled mContainerView makes update() return immediately until then.
            mNotificationsMap.clear();
            mShowingNotifications.clear();
            mInflater = null;

            mEmptyView = null;
            mContentView = null;
            mContainerView = null;

            mRecommendationsList.setOnHierarchyChangeListener(null);
            mNotificationsList.setOnHierarchyChangeListener(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        Logger.d(TAG, "onResume");
        super.onResume();

        // The non-zero check keeps the case where both ids are still 0 from triggering the toast.
        // The id is reset afterwards so the toast shows once per click.
        if (mClickedNtfId == mIgnoreBatteryNtfId && mClickedNtfId != 0) {
            checkIgnoreBatteryStatus();
        }

        mClickedNtfId = 0;
    }

    @Override
    public void onStart() {
        super.onStart();
        mNotificationTray.addObserver(this);
        // Runs a full reconciliation immediately, since tray changes made while stopped were not
        // observed.
        update(null, null);
    }

    @Override
    public void onStop() {
        super.onStop();
        mNotificationTray.deleteObserver(this);
    }

    protected void refreshFragment() {
        synchronized (this) {
            // Notifications at or above this priority go to the main list; lower ones go to
            // recommendations.
            final int minNotificationPriority = mNotificationTray.getMinNotificationPriority();

            // Update existing notifications and remove obsolete
            final ListIterator<BoundNotification> iter = mShowingNotifications.listIterator();
            while (iter.hasNext()) {
                BoundNotification entry = iter.next();

                // Detect if the content should be updated
                if ((entry.mExpectedModCount != mModCount)
                            || (entry.mNotification != entry.mEntry.mNotification)) {
                    // Detach the current entry first
                    entry.mEntry.detach();

                    if (entry.mExpectedModCount != mModCount) {
                        // Remove the notification from the list
                        mNotificationsMap.remove(entry.mNotification.mId);
                        // Removal goes through the iterator because the list is being walked.
                        iter.remove();
                    } else {
                        // Update with new content
                        LinearLayout parent =
                                (entry.mNotification.mPriority >= minNotificationPriority
                                                ? mNotificationsList : mRecommendationsList);
                        entry.mEntry.attach(
                                entry.mNotification, mInflater, parent, iter.previousIndex());
                    }
                }
            }

            // Update visibility on emptiness
            if (mEmptyView != null) {
                // The empty view and content view are exclusive: empty when no entries remain,
                // content otherwise.
                if (mShowingNotifications.isEmpty()) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    if (mContentView != null) {
                        mContentView.setVisibility(View.GONE);
                    }
                } else {
                    if (mContentView != null) {
                        mContentView.setVisibility(View.VISIBLE);
                    }
                    mEmptyView.setVisibility(View.GONE);
                }
            }

            if (mSummaryView != null) {
                // The singular text is used only for exactly one entry; zero or several use the
                // plural form.
                int res = (1 == mShowingNotifications.size())
                        ? R.string.notification_guideline_one
                        : R.string.notification_guideline_multiple;
                mSummaryView.setText(res);
            }
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        boolean updateUi = false;

        synchronized (this) {
            // Null until onCreateView runs and again after onDestroyView, so updates arriving
            // without views are dropped.
            if (mContainerView == null) {
                return;
            }

            mModCount++;
            Notification[] notifications = mNotificationTray.getNotifications();

            // Detect if the number of notifications has changed
            if (notifications.length != mNotificationsMap.size()) {
                updateUi = true;
            }

            // Iterate through new notifications
            for (Notification notification : notifications) {
                BoundNotification entry = mNotificationsMap.get(notification.mId);
                if (entry == null) {
                    // Add new content
                    entry = new BoundNotification(mNotificationTray, notification, mModCount);
                    mNotificationsMap.put(notification.mId, entry);
                    addToSortedNotifications(entry);
                    updateUi = true;
                } else {
                    // Update modification count
                    entry.mExpectedModCount = mModCount;

                    // Identity comparison: a new object from the tray is treated as changed
                    // content even if equal.
                    if (entry.mNotification != notification) {
                        int oldPriority = entry.mNotification.mPriority;
                        entry.mNotification = notification;
                        updateUi = true;

                        // Only a priority change needs repositioning; the entry is removed and
                        // re-inserted in sorted order.
                        if (oldPriority != notification.mPriority) {
                            // Refresh this in the list
                            mShowingNotifications.remove(entry);
                            addToSortedNotifications(entry);
                        }
                    }
                }
            }

            if (updateUi) {
                // Off the main thread, a single MSG_REFRESH is posted, and duplicates are skipped
                // while one is pending. On the main thread, refreshFragment runs directly after
                // the lock is released.
                if (mUiHandler.getLooper().getThread().getId()
                        != Thread.currentThread().getId()) {
                    if (!mUiHandler.hasMessages(MSG_REFRESH)) {
                        mUiHandler.sendEmptyMessage(MSG_REFRESH);
                    }
                    return;
                }
            } else {
                return;
            }
        }

        refreshFragment();
    }
}
