/*
 * Assistant icon that shows the number of pending in-app notifications and opens the notifications
 * screen when tapped. It observes NotificationTray from onCreate() until onDestroy(), and each
 * change posts refreshStatus() to the UI thread. That refresh shows the view and its badge for a
 * positive count and hides the view for zero.
 */
package com.zenrivio.assistant.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.floatingwindow.AssistantIconView;
import com.zenrivio.floatingwindow.IBaseAssistantView;
import com.zenrivio.floatingwindow.IOverlappedView;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.resources.R;

import java.util.Observable;
import java.util.Observer;

public class InAppNotificationView extends AssistantIconView implements IOverlappedView, Observer {

    private static final String TAG = "InAppNotificationView";
    private static final String NOTIFICATION_ACTION = "mcafee.intent.action.notifications";

    private Context mContext = null;


    /**
     * The last count read from NotificationTray, refreshed on every tray change.
     */
    private int mCount = 0;
    /**
     * The same runnable is posted for every tray update.
     */
    Runnable mStatusUpdater = new Runnable() {
        @Override
        public void run() {
            refreshStatus();
        }
    };

    public InAppNotificationView(Context context) {
        this(context, null);
    }

    public InAppNotificationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InAppNotificationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * With a positive count the badge drawable's level is set to the count, so 3 notifications
     * call setLevel(3); at zero the view is hidden. The divider and layout are refreshed in both
     * cases.
     */
    private void refreshStatus() {
        mCount = NotificationTray.getInstance(mContext).getNotificationCount();

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "count=" + mCount);
        }

        View icon = findViewById(R.id.icon);
        ImageView notifycount = (ImageView) findViewById(R.id.notifycount);

        if (mCount > 0) {
            setVisibility(View.VISIBLE);
            setEnabled(true);
            setClickable(true);
            icon.setEnabled(true);
            notifycount.setVisibility(View.VISIBLE);
            Drawable drawable = notifycount.getDrawable();
            drawable.setLevel(mCount);
        } else {
            setVisibility(View.GONE);
        }
        refreshTableRowDivider();
        updateViewLayout();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registers before the first refresh, so a change right after the initial read still
        // triggers another refresh.
        NotificationTray.getInstance(mContext).addObserver(this);

        refreshStatus();

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // mContext comes from the constructor.
                if (null != mContext) {
                    Intent intent = InternalIntent.get(mContext, NOTIFICATION_ACTION);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                    if (mRelayoutHandler != null) {
                        mRelayoutHandler.setActionState(IBaseAssistantView.ActionState.ACTION_DONE);
                    }
                    startActivityAndFinish(mContext, intent);

                    reportEventWidgetAction("Notifications");
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Matches the registration in onCreate(), so tray changes stop posting refreshes to a
        // destroyed view.
        NotificationTray.getInstance(mContext).deleteObserver(this);
    }

    @Override
    public void onLicenseChanged() {
    }

    @Override
    public void update(Observable observable, Object data) {
        // Observer callbacks may arrive off the UI thread, so the refresh is posted there.
        UiThreadUtils.postOnUiThread(mStatusUpdater);
    }
}
