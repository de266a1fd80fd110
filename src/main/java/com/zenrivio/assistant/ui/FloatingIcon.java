/*
 * A floating assistant icon that shows a small edge-docked badge and opens a larger popup window
 * when tapped or when a share event fires. onCreate registers it with the StatusManager
 * observable, the "assistant.cfg" preferences, ShareManager, status monitors 1, 4 and 8, and
 * CheckUpManager, and onDestroy undoes each of these registrations. Most of those callbacks only
 * post mStatusUpdater, so refresh runs on the UI-thread handler. refresh sets the background
 * drawable, its level and the scan-progress views, then calls refreshSwitcher to decide whether
 * the switcher cycles and whether it shows memory use or remaining battery time. openBigWindow
 * disables the icon and hides the badge while a popup is open, and the popup's destroy callback
 * restores them.
 */
package com.zenrivio.assistant.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.intel.android.debug.Tracer;
import com.intel.android.concurrent.UiThreadUtils;
import com.zenrivio.assistant.monitor.CheckUpManager;
import com.zenrivio.assistant.monitor.CheckUpManager.CheckUpState;
import com.zenrivio.assistant.utils.ShareSessionUtils;
import com.zenrivio.cleaner.memory.ProcessKiller;
import com.zenrivio.floatingwindow.AssistantPopupWindow;
import com.zenrivio.floatingwindow.BaseFloatingIcon;
import com.zenrivio.floatingwindow.DetailsWindowManager;
import com.zenrivio.floatingwindow.LifecycleListener;
import com.zenrivio.floatingwindow.StatusManager;
import com.zenrivio.floatingwindow.StatusManager.Status;
import com.zenrivio.floatingwindow.StatusMonitor;
import com.zenrivio.floatingwindow.StatusMonitorManager;
import com.zenrivio.floatingwindow.SwitcherRunable;
import com.zenrivio.license.FeaturesUri;
import com.zenrivio.remaintimelib.BatteryRemainTime;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.share.manager.ShareTriggerObserver;

import java.util.Observable;
import java.util.Observer;

/**
 * To support Sort view and big view
 * 
 */
public class FloatingIcon extends BaseFloatingIcon implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        CheckUpManager.CheckUpStateListener, RemoveDropTarget.DropListener,
        StatusMonitor.StatusObserver, ShareTriggerObserver, Observer {

    public static final String TAG = "FloatingIcon2";
    /**
     * HOUR and MINUITE split remainTime into whole hours and leftover minutes, so remainTime is
     * treated as milliseconds.
     */
    private static final long HOUR = 60 * 60 * 1000;
    private static final long MINUITE = 60 * 1000;
    /**
     * Exclusive bound on hours: a remaining time of 9:59 can be shown, but 10:00 cannot, because
     * the checks require hour < 10.
     */
    private static final long MAX_REMAIN_TIME_SHOULD_SHOW = 10;
    /**
     * True while a check-up is running. refresh sets it before calling refreshSwitcher, which
     * reads it to keep the switcher stopped during a scan.
     */
    private boolean mShowProgress = false;
    /**
     * Created lazily on the first refreshSwitcher call, from the view with id switcher.
     */
    protected SwitcherRunable mSwitcherRunnable = null;
    /**
     * The popup that is open now, or null. openBigWindow sets it, and only the destroy listener of
     * that same popup clears it.
     */
    protected AssistantPopupWindow mPopUpWindow = null;
    private PositionWriter mPostionWriter = null;
    private Context mContext = null;

    /**
     * Every status-change callback funnels into this runnable, so all UI updates go through
     * refresh.
     */
    protected Runnable mStatusUpdater = new Runnable() {

        @Override
        public void run() {
            refresh();
        }
    };

    /**
     * Posts mStatusUpdater to the handler from UiThreadUtils, so callbacks from any thread end up
     * refreshing on that handler.
     */
    private BaseFloatingIcon.SingleQueuedPoster mStatusUpdateWraper = new BaseFloatingIcon.SingleQueuedPoster(
            UiThreadUtils.getHandler(), mStatusUpdater);

    /**
     * The inflated layout must contain every id this class looks up later (switcher, content,
     * small_window_layout, scan_progress, left_scan_progress, right_scan_progress, left and
     * right).
     */
    public FloatingIcon(Context context) {
        super(context);
        mContext = context;
        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        layoutInflater.inflate(R.layout.assistant_floating_icon, this);
        mPostionWriter = new PositionWriter(getContext());

    }

    /**
     * Maps the current details view name to the report's trigger label. TextUtils.equals tolerates
     * null, so a null or unknown view name yields "Green".
     */
    private String getTriggerEvent() {
        String viewName = DetailsWindowManager.getInstance(mContext)
                .getViewName();

        String trigger;
        if (TextUtils.equals(viewName, DetailsWindowManagerImpl.VIEW_NAME_VSM)) {
            trigger = "Threat";
        } else if (TextUtils.equals(viewName,
                DetailsWindowManagerImpl.VIEW_NAME_AP)) {
            trigger = "Notable";
        } else if (TextUtils.equals(viewName,
                DetailsWindowManagerImpl.VIEW_NAME_MEM)) {
            trigger = "Low Memory";
        } else if (TextUtils.equals(viewName,
                DetailsWindowManagerImpl.VIEW_NAME_BO)) {
            trigger = "Low Battery";
        } else {
            trigger = "Green";
        }
        return trigger;
    }

    /**
     * Reached only from setEnabled when the value actually changes. Enabled state is part of the
     * switcher condition, so a refresh is needed.
     */
    private void onEnableChanged() {
        mStatusUpdateWraper.post();
    }

    /**
     * Starts the switcher only when one of three status cases holds and the icon is on an edge,
     * enabled and not showing scan progress. In every other case it stops the switcher.
     */
    private void refreshSwitcher() {
        if (mSwitcherRunnable == null) {
            ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.switcher);
            mSwitcherRunnable = new SwitcherRunable(switcher);
        }
        TextView tv = (TextView) findViewById(R.id.content);

        Status sStatus = StatusManager.getInstance(getContext()).getStatus();
        Status sStatusAp = StatusManager.getInstance(getContext()).getStatus(
                "notable_app");
        Status sStatusBo = StatusManager.getInstance(getContext()).getStatus(
                "battery_optimize");

        // Defaults used if getContext() is null: battery optimisation counts as off and the "mc"
        // feature counts as on.
        boolean isBoOpen = false;
        boolean isVsmOpen = true;

        if (getContext() != null) {
            FeaturesUri uri = new FeaturesUri(getContext(), getContext()
                    .getString(R.string.feature_bo));
            isBoOpen = uri.isEnable();
            uri = new FeaturesUri(getContext(), getContext().getString(
                    R.string.feature_mc));
            isVsmOpen = uri.isEnable();
        }

        BatteryRemainTime batteryRemain = BatteryRemainTime
                .getInstance(getContext());
        long remainTime = batteryRemain.getBatteryRemainingTime();

        // Example: remainTime 5,400,000 gives hour 1 and minuite (5,400,000 % 3,600,000) / 60,000
        // = 30, which is later shown as "1:30".
        long hour = remainTime / HOUR;
        long minuite = (remainTime % HOUR) / MINUITE;
        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "the battery status is " + sStatusBo);
            Tracer.d(TAG, "the notable status is " + sStatusAp);
            Tracer.d(TAG, "the status is " + sStatus);
            Tracer.d(TAG, "the remain time is " + remainTime);
        }
        // Case one: overall Safe with the mc feature on. Case two: overall Reminding with neither
        // the notable-app nor the battery status reminding, mc on. Case three: overall and battery
        // both Reminding, positive time under 10 hours but not 0:00, battery feature on.
        if (((sStatus == Status.Safe && isVsmOpen)
                || (sStatus == Status.Reminding
                    && sStatusAp != Status.Reminding
                    && sStatusBo != Status.Reminding && isVsmOpen)
                || (sStatus == Status.Reminding
                        && sStatusBo == Status.Reminding && remainTime > 0
                        && hour < MAX_REMAIN_TIME_SHOULD_SHOW
                        && (hour > 0 || minuite > 0) && isBoOpen))
                && isOnEdge() && isEnabled() && !mShowProgress) {
            if (mSwitcherRunnable != null) {
                mSwitcherRunnable.start();
            }

            // Same test as case three, minus remainTime > 0. Battery time wins only in that case;
            // cases one and two show the memory percentage.
            if ((sStatus == Status.Reminding) && (sStatusBo == Status.Reminding)
                    && hour < MAX_REMAIN_TIME_SHOULD_SHOW
                    && (hour > 0 || minuite > 0) && isBoOpen) {
                showRemainTime(tv, hour, minuite);
            } else {
                showMemoryPercentage(tv);
            }
        } else {
            // Also reached while a scan runs or the popup is open, because scanning and
            // setEnabled(false) both make the condition above false.
            if (mSwitcherRunnable != null) {
                mSwitcherRunnable.stop();
            }
        }
    }

    /**
     * Sends a report only if the report manager is available. widget_open adds the trigger from
     * the current view, widget_closed adds an empty trigger, and widget_removed adds
     * desired=false. The &cd11 field records the overall status colour and is left out for any
     * status other than Safe, Risk or Reminding.
     */
    private void reportEventWidget(String event, String action) {
        ReportManager reportManager = new ReportManagerDelegate(
                mContext);
        if (reportManager.isAvailable()) {
            Report report = ReportBuilder.build("event");
            report.putField("event", event);
            report.putField("category", "Widget");
            report.putField("action", action);
            report.putField("feature", "Convenience");
            if ("widget_open".equals(event)) {
                report.putField("trigger", this.getTriggerEvent());
            } else if ("widget_closed".equals(event)) {
                report.putField("trigger", "");
            } else if ("widget_removed".equals(event)) {
                report.putField("desired", "false");
            }
            report.putField("interactive", "true");
            report.putField("userInitiated", "true");

            Status status = StatusManager.getInstance(mContext).getStatus();

            if (status == Status.Safe) {
                report.putField("&cd11", "Green");
            } else if (status == Status.Risk) {
                report.putField("&cd11", "Red");
            } else if (status == Status.Reminding) {
                report.putField("&cd11", "Orange");
            }

            reportManager.report(report);
        }
    }

    /**
     * Opens the popup on the share view. If the share view is already showing, it does nothing;
     * otherwise it closes any current popup first. The identity check in openBigWindow's destroy
     * listener stops the old popup's later destroy from resetting the new one.
     */
    private void showBigWindowForShare() {
        if (mPopUpWindow != null) {
            Tracer.d("Share_Trigger", "openBigWindow 2");

            String displayingView = DetailsWindowManagerImpl.getInstance(
                    mContext).getViewName();
            if (DetailsWindowManagerImpl.VIEW_NAME_SHARE
                    .equals(displayingView)) {
                Tracer.d("Share_Trigger", "openBigWindow 3");
                // the share window should be displayed
                return;
            } else {
                Tracer.d("Share_Trigger", "openBigWindow 4");
                mPopUpWindow.finish();
                Tracer.d("Share_Trigger", "openBigWindow 6");
                DetailsWindowManager.getInstance(mContext).updateViewName(
                        DetailsWindowManagerImpl.VIEW_NAME_SHARE);

                openBigWindow();
            }
        } else {
            Tracer.d("Share_Trigger", "openBigWindow 5");
            DetailsWindowManager.getInstance(mContext).updateViewName(
                    DetailsWindowManagerImpl.VIEW_NAME_SHARE);
            openBigWindow();
        }
    }

    /**
     * Example: a used-memory value of 42 is shown as "42%".
     */
    private void showMemoryPercentage(TextView tv) {
        ProcessKiller pKiller = ProcessKiller.getInstance(getContext());
        tv.setText(pKiller.getUsedMemPercent() + "%");
    }

    /**
     * Pads minutes to two digits but not hours: hour 2 and minuite 5 give "2:05", and 12 and 30
     * would give "12:30".
     */
    private void showRemainTime(TextView tv, long hour, long minuite) {
        StringBuilder builder = new StringBuilder();
        String timeMin = String.valueOf(minuite);
        if (minuite < 10) {
            timeMin = "0" + timeMin;
        }
        builder.append(hour).append(":").append(timeMin);
        tv.setText(builder.toString());
    }

    private void showSmallWindow() {
        findViewById(R.id.small_window_layout).setVisibility(View.VISIBLE);
    }

    /**
     * Each registration here has a matching removal in onDestroy, and any new listener must be
     * added to both. The final refresh draws the starting state before any callback arrives.
     */
    @Override
    protected void onCreate() {
        super.onCreate();
        Tracer.d(TAG, "onCreate...");
        StatusManager.getInstance(getContext()).addObserver(this);
        getContext().getSharedPreferences("assistant.cfg",
                Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(
                this);
        ShareManager.getInstance(getContext()).registerObserver(this);
        StatusMonitorManager.getInstance(getContext()).registerStatusObserver(
                1, this);
        StatusMonitorManager.getInstance(getContext()).registerStatusObserver(
                4, this);
        StatusMonitorManager.getInstance(getContext()).registerStatusObserver(
                8, this);

        // The drop target receives this view as its DropListener, so dropping the icon on it calls
        // onDrop below.
        setDragListener(new RemoveDropTarget(getContext(), this, this));
        CheckUpManager.getInstance(getContext()).regStateListener(this);
        refresh();
    }

    /**
     * Besides unregistering, it stops the switcher and closes any open popup so neither outlives
     * the icon.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Tracer.d(TAG, "onDestroy...");
        StatusMonitorManager.getInstance(getContext())
                .unRegisterStatusObserver(1, this);
        StatusMonitorManager.getInstance(getContext())
                .unRegisterStatusObserver(4, this);
        StatusMonitorManager.getInstance(getContext())
                .unRegisterStatusObserver(8, this);
        StatusManager.getInstance(getContext()).deleteObserver(this);
        getContext().getSharedPreferences("assistant.cfg",
                Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(this);

        ShareManager.getInstance(getContext()).unregisterObserver(this);
        CheckUpManager.getInstance(getContext()).unregStateListener(this);
        if (mSwitcherRunnable != null) {
            mSwitcherRunnable.stop();
        }
        if (mPopUpWindow != null) {
            mPopUpWindow.finish();
        }

    }

    @Override
    protected void onDirectionChange(boolean isLeft) {
        mStatusUpdateWraper.post();
    }

    @Override
    protected void onDockerChange(boolean isDock) {
        mStatusUpdateWraper.post();
    }

    /**
     * Hides the icon at once, but the floating window manager is only told of the removal after
     * the given timeout. Returning true signals that the drop was handled.
     */
    @Override
    public boolean onDrop(final BaseFloatingIcon.DropTarget target, long timeout) {
        setVisibility(View.INVISIBLE);

        UiThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                FloatingWindowManager floatingWindowManager = FloatingWindowManager
                        .getInstance(getContext());
                floatingWindowManager.setRemoved();
            }
        }, timeout);

        /**
         * Report for removing floating window.
         */
        this.reportEventWidget("widget_removed", "Widget Removed");

        return true;
    }

    /**
     * A rotation closes any open popup instead of trying to reposition it.
     */
    @Override
    public void onOrientationChanged(int orientation) {
        super.onOrientationChanged(orientation);
        if (mPopUpWindow != null) {
            mPopUpWindow.finish();
        }
    }

    /**
     * Reads the saved left and bottom from the PositionWriter. mPostionWriter is set in the
     * constructor, so null is returned only if it is somehow unset.
     */
    @Override
    protected Point onResorePostion(int width, int height, int canvasWidth) {
        if (mPostionWriter != null) {
            int left = this.mPostionWriter
                    .getPositionLeft(width, height);
            int bottom = this.mPostionWriter.getPositionBottom(
                    width, canvasWidth);
            return new Point(left, bottom);
        }
        return null;
    }

    /**
     * Persists the position through the same PositionWriter that onResorePostion reads.
     */
    @Override
    protected void onSavePosition(int canvasLeft, int canvasBottom,
            int canvasWidth) {
        if (mPostionWriter != null) {
            mPostionWriter.write(canvasLeft, canvasBottom, canvasWidth);
        }
    }

    /**
     * Only the "last_safe_uri" key matters. ShareSessionUtils decides whether the share window
     * callback actually runs.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        if ("last_safe_uri".equals(key)) {

            Tracer.d("Share_Trigger", "onSharedPreferenceChanged: "
                    + key);

            ShareSessionUtils.handleLastShareUri(getContext(), new Runnable() {
                @Override
                public void run() {
                    showBigWindowForShare();
                }
            });

        }

    }

    @Override
    public void onStateChange(CheckUpManager.CheckUpState state) {
        mStatusUpdateWraper.post();
    }

    @Override
    public void onStatusChange(int oldStatus) {
        mStatusUpdateWraper.post();
    }

    /**
     * The view name is updated before opening, so the widget_open report and the popup both see
     * the view about to be shown.
     */
    @Override
    protected void onTap() {
        DetailsWindowManager.getInstance(mContext).updateViewName();
        openBigWindow();
    }

    /**
     * Share triggers take the same path as the "last_safe_uri" preference change.
     */
    @Override
    public void onTrigger(String desc) {

        Tracer.d("Share_Trigger", "onTrigger in FloatingIcon: "
                + desc);

        ShareSessionUtils.handleLastShareUri(getContext(), new Runnable() {
            @Override
            public void run() {
                showBigWindowForShare();
            }
        });

    }

    /**
     * setEnabled(false) queues a refresh that stops the switcher. The screen location is read only
     * for debug logging. The intent passes isRTL() as IS_ON_RIGHT_EDGE, and the same flag picks
     * which side the popup animates from.
     */
    public void openBigWindow() {
        setEnabled(false);
        findViewById(R.id.small_window_layout).setVisibility(View.GONE);
        int[] location = new int[2];
        getLocationOnScreen(location);
        Intent intent = new Intent();
        this.reportEventWidget("widget_open", "Widget Opened");
        intent.putExtra("IS_ON_RIGHT_EDGE", isRTL());
        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "the location x is " + location[0]);
            Tracer.d(TAG, "the location y is " + location[1]);
        }
        if (isRTL()) {
            mPopUpWindow = new AssistantPopupWindow(getContext(), this,
                    R.style.AssistantAnimationPopFromEnd);
        } else {
            mPopUpWindow = new AssistantPopupWindow(getContext(), this,
                    R.style.AssistantAnimationPopFromStart);
        }
        // Captured so the listener can tell whether it belongs to the popup that is current now or
        // to one that has since been replaced.
        final AssistantPopupWindow popupWindow = mPopUpWindow;
        mPopUpWindow.setLifecycleListener(new LifecycleListener() {
            @Override
            public void onCreate() {
            }

            @Override
            public void onDestroy() {
                // Only react to the popup window that is still the current one
                if (FloatingIcon.this.mPopUpWindow != null
                        && FloatingIcon.this.mPopUpWindow == popupWindow) {
                    FloatingIcon.this
                            .reportEventWidget("widget_closed", "Widget Closed");
                    // A popup that asked to close removes the whole floating icon window, not just
                    // itself.
                    if (FloatingIcon.this.mPopUpWindow.isCloseRequested()) {
                        FloatingWindowManager floatingWindowManager = FloatingWindowManager
                                .getInstance(getContext());
                        floatingWindowManager.removeFloatingIconWindow();
                    }

                    // Re-enabling queues a refresh and showSmallWindow restores the badge.
                    // mPopUpWindow is cleared last because the checks above still read it.
                    FloatingIcon.this.setEnabled(true);
                    showSmallWindow();
                    mPopUpWindow = null;
                }
            }
        });
        // The popup is started only after its lifecycle listener is attached.
        mPopUpWindow.perfomOnCreate(intent);
    }

    /**
     * Runs on the UI-thread handler when posted through mStatusUpdateWraper, and directly from
     * onCreate.
     */
    protected void refresh() {
        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "the direction is " + isRTL());
            Tracer.d(TAG, "the on edge is " + isOnEdge());
        }

        View smallWin = findViewById(R.id.small_window_layout);

        // Edge-docked icons use a left or right background by side; a free-floating icon uses the
        // drag background.
        smallWin.setBackgroundResource((isOnEdge() ? (isRTL() ? R.drawable.assistant_bg_floating_icon_right
                : R.drawable.assistant_bg_floating_icon_left)
                : R.drawable.assistant_bg_floating_icon_drag));
        smallWin.setPadding(0, 0, 0, 0);

        CheckUpState sState = CheckUpManager.getInstance(getContext())
                .getState();
        // Any check-up state other than Idle, ScanFail or ScanFinished counts as a running scan.
        if (CheckUpState.Idle == sState || CheckUpState.ScanFail == sState
                || CheckUpState.ScanFinished == sState) {
            mShowProgress = false;
        } else {
            mShowProgress = true;
        }

        // Must come after mShowProgress is set, because refreshSwitcher reads it.
        refreshSwitcher();

        // Update status
        Status newStatus = StatusManager.getInstance(getContext()).getStatus();
        // The drawable level is the status ordinal while the switcher runs or a scan shows.
        // Otherwise it is the ordinal plus the number of Status values, a second range of levels
        // just past the first.
        if (null != smallWin && null != smallWin.getBackground()
                && null != newStatus) {
            if (mSwitcherRunnable != null && mSwitcherRunnable.isStarted()) {
                smallWin.getBackground().setLevel(newStatus.ordinal());
                smallWin.findViewById(R.id.scan_progress).setVisibility(
                        View.GONE);
            } else if (mShowProgress && isOnEdge() && isEnabled()) {
                smallWin.getBackground().setLevel(newStatus.ordinal());
                if (isRTL()) {
                    smallWin.findViewById(R.id.left_scan_progress).setVisibility(
                            View.GONE);
                    smallWin.findViewById(R.id.right_scan_progress)
                            .setVisibility(View.VISIBLE);
                } else {
                    smallWin.findViewById(R.id.left_scan_progress).setVisibility(
                            View.VISIBLE);
                    smallWin.findViewById(R.id.right_scan_progress)
                            .setVisibility(View.GONE);
                }
                smallWin.findViewById(R.id.scan_progress).setVisibility(
                        View.VISIBLE);

            } else {
                smallWin.getBackground().setLevel(
                        newStatus.ordinal() + Status.values().length);
                smallWin.findViewById(R.id.scan_progress).setVisibility(
                        View.GONE);
            }
        }

        // The left and right child views are toggled by side, independently of the background
        // chosen above.
        if (isRTL()) {
            findViewById(R.id.left).setVisibility(View.VISIBLE);
            findViewById(R.id.right).setVisibility(View.GONE);
        } else {
            findViewById(R.id.right).setVisibility(View.VISIBLE);
            findViewById(R.id.left).setVisibility(View.GONE);
        }

        if (Tracer.isLoggable(TAG, Log.DEBUG)) {
            Tracer.d(TAG, "New status = " + newStatus);
        }

        // Applies the visibility and background changes above to the window layout.
        updateLayout();
    }

    /**
     * Only a real change calls super and queues a refresh, so repeated calls with the same value
     * do nothing.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (enabled != isEnabled()) {
            super.setEnabled(enabled);
            onEnableChanged();
        }
    }

    /**
     * Called by StatusManager, which this view joins with addObserver in onCreate; it only queues
     * a refresh.
     */
    @Override
    public void update(Observable observable, Object data) {
        mStatusUpdateWraper.post();
    }
}
