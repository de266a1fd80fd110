/*
 * Shows a floating icon over the home screen and removes it elsewhere, as one process-wide
 * instance driven by home-screen change notifications. start() registers with HomeScreenDecider
 * and posts RefreshTask to the UI thread, and each update() posts that task again; the task
 * compares the home state with mIsVisible to decide whether to show or remove the icon. Showing
 * the icon acquires a sustention lock, creates the icon, drains queued threats on a background
 * thread, and then either opens the share view or reopens a view stored by saveView(). stop()
 * undoes start() and discards any saved view.
 */
package com.zenrivio.assistant.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.assistant.storage.AssistantSettings;
import com.zenrivio.assistant.utils.ShareSessionUtils;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.floatingwindow.BaseFloatingIcon;
import com.zenrivio.floatingwindow.DetailsWindowManager;
import com.zenrivio.floatingwindow.HomeScreenDecider;
import com.zenrivio.sustention.SustentionLock;
import com.zenrivio.sustention.SustentionManagerDelegate;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;

import java.lang.reflect.Field;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;

public class FloatingWindowManager implements Observer {

    private static final String TAG = "FloatingWindowManager";
    private Context mContext;
    private BaseFloatingIcon mFloatingIcon;
    /**
     * Threats queued by addToCheckList() and consumed by checkThreatExist() each time the icon is
     * shown; a concurrent deque because the adding thread and the background drain can differ.
     */
    private ConcurrentLinkedDeque<Threat> mThreats = new ConcurrentLinkedDeque<>();
    /**
     * Status bar height in pixels; 0 means not yet resolved, so getStatusBarHeight() keeps
     * retrying the lookup until it yields a non-zero value.
     */
    private int mStatusBarHeight = 0;
    /**
     * Read and written only under OBJ_SYNC_START, making repeated start() or stop() calls no-ops.
     */
    private Boolean mStarted = false;
    private Object OBJ_SYNC_START = new Object();
    /**
     * True while an icon exists; the getAndSet calls in show and remove make a second show, or a
     * second remove, do nothing.
     */
    private AtomicBoolean mIsVisible = new AtomicBoolean(false);
    /**
     * Acquired when the icon is shown and released when it is removed.
     */
    SustentionLock mSustentionLock = null;
    private RefreshTask mRefreshTask = new RefreshTask();
    /**
     * At most one pending view to reopen when the icon next appears; read and cleared by
     * restoreViewInformation().
     */
    private ViewInformation mSavedViewInformation;

    /**
     * Matches the icon to the screen: on home and hidden shows it, off home and shown removes it,
     * and in the other two cases does nothing. Runs on the UI thread because it creates or
     * destroys views.
     */
    private class RefreshTask implements Runnable {
        @Override
        public void run() {
            boolean isHome = HomeScreenDecider.getInstance(mContext).isHome();
            boolean isShowing = mIsVisible.get();
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "RefreshTask isHome = " + isHome + "isShowing = " + isShowing);
            }

            if (isHome && !isShowing) {
                showFloatingIconWindow();
            } else if (!isHome && isShowing) {
                removeFloatingIconWindow();
            }
        }
    }

    /**
     * Polls mThreats on a background thread until it is empty and asks ThreatMgr to check whether
     * each threat has vanished. An exception ends the drain silently, leaving the rest queued for
     * the next time the icon is shown.
     */
    private void checkThreatExist() {
        AsyncExecutor.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Threat threat = mThreats.poll();
                        if (threat == null)
                            return;
                        ThreatMgr mgr = (ThreatMgr) VirusScanMgr.getInstance(mContext).getVsmMgr("sdk:ThreatMgr");
                        mgr.checkVanished(threat);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Persists the "float_window_removed" flag off the calling thread; this class never reads it
     * back.
     */
    public void setRemoved() {
        AsyncExecutor.runInBackground(new Runnable() {
            @Override
            public void run() {
                AssistantSettings.setBoolean(mContext, "float_window_removed", true);
            }
        });
    }

    /**
     * volatile so the double-checked locking in getInstance() never hands another thread a partly
     * built instance.
     */
    private static volatile FloatingWindowManager sInstance = null;

    /**
     * Get the instance
     *
     * @param context
     * @return FloatingWindowManager, the instance
     */
    public static FloatingWindowManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (FloatingWindowManager.class) {
                if (sInstance == null) {
                    // Only the first caller's context is used; contexts passed on later calls are
                    // ignored.
                    sInstance = new FloatingWindowManager(context);
                }
            }
        }
        return sInstance;
    }

    private FloatingWindowManager(Context context) {
        // Keeps the application context, so the long-lived singleton holds no activity.
        mContext = context.getApplicationContext();
    }

    /**
     * Threats added here are checked the next time the icon is shown, not while it is already
     * visible.
     */
    public void addToCheckList(Threat threat) {
        mThreats.offer(threat);
    }

    /**
     * Looks up the framework's internal status_bar_height dimension id by reflection and converts
     * it to pixels. Any failure is swallowed and leaves 0, so the lookup runs again on the next
     * call; a non-zero value from setStatusBarHeight() skips it.
     */
    public int getStatusBarHeight() {
        if (mStatusBarHeight == 0) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object obj = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = (Integer) field.get(obj);
                mStatusBarHeight = mContext.getResources().getDimensionPixelSize(x);
            } catch (Exception e1) {
            }
        }
        return mStatusBarHeight;
    }

    public boolean isVisible() {
        return mIsVisible.get();
    }

    /**
     * Acts only if the icon was visible: it releases the sustention lock, passes the current
     * height to the icon before destroying it, then drops the reference.
     */
    public void removeFloatingIconWindow() {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "removeFloatingIconWindow() mIsVisible = " + mIsVisible);
        }
        if (mIsVisible.getAndSet(false)) {
            SustentionManagerDelegate mgr = new SustentionManagerDelegate(mContext);
            mgr.releaseSustentionLock(mSustentionLock);
            mFloatingIcon.setStatusBarHeight(mStatusBarHeight);
            mFloatingIcon.destroy();
            mFloatingIcon = null;
        }
    }

    /**
     * Opens the saved view in the big window only when one exists with a non-empty name and a
     * condition that currently matches. The saved view is consumed either way, so a failed
     * condition is not retried. It casts mFloatingIcon to FloatingIcon, so the icon must be
     * showing.
     */
    public boolean restoreView() {
        boolean result = false;
        ViewInformation info = restoreViewInformation();
        if (info != null && info.isCondicationMatched()) {
            DetailsWindowManager manager = DetailsWindowManager.getInstance(mContext);
            manager.updateViewName(info.viewName);
            FloatingIcon icon = (FloatingIcon) mFloatingIcon;
            icon.openBigWindow();
            result = true;
        }
        return result;
    }

    /**
     * Returns the saved view and clears it; start() and stop() call it only to discard a stale
     * entry.
     */
    public ViewInformation restoreViewInformation() {
        ViewInformation result = mSavedViewInformation;
        mSavedViewInformation = null;
        return result;
    }

    /**
     * Replaces any earlier saved view, because only one is kept.
     */
    public void saveView(String viewName, Condication condication) {
        mSavedViewInformation = new ViewInformation();
        mSavedViewInformation.condition = condication;
        mSavedViewInformation.viewName = viewName;
    }

    public void setStatusBarHeight(int statusBarHeight) {
        mStatusBarHeight = statusBarHeight;
    }

    /**
     * Only the first call after a removal builds the icon, through getAndSet(true). After creating
     * it, the method drains the threat queue and then gives the last shared URI priority over the
     * saved view.
     */
    public void showFloatingIconWindow() {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "showFloatingIconWindow() mIsVisible = " + mIsVisible);
        }
        if (!mIsVisible.getAndSet(true)) {
            SustentionManagerDelegate mgr = new SustentionManagerDelegate(mContext);
            mSustentionLock = mgr.acquireSustentionLock();
            mFloatingIcon = new FloatingIcon(mContext);
            mFloatingIcon.create();
            checkThreatExist();
            if (mFloatingIcon instanceof FloatingIcon) {
                Logger.debug("Share_Trigger", "showFloatingIconWindow()");
                // Set by the share callback and read right after handleLastShareUri() returns, so
                // only a callback run before that return suppresses restoreView().
                final AtomicBoolean shared=new AtomicBoolean(false);
                ShareSessionUtils.handleLastShareUri(mContext, new Runnable() {
                    @Override
                    public void run() {
                        shared.set(true);
                        Logger.debug("Share_Trigger", "call openBigWindow() from showFloatingIconWindow()");
                        DetailsWindowManager.getInstance(mContext).updateViewName(DetailsWindowManagerImpl.VIEW_NAME_SHARE);
                        ((FloatingIcon) mFloatingIcon).openBigWindow();
                    }
                });
                if (!shared.get()) {
                    UiThreadUtils.postOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            restoreView();
                        }
                    });
                }
            }
        }
    }

    /**
     * Under OBJ_SYNC_START, a first call discards any stale saved view, starts the decider and
     * registers this observer. It then posts one refresh, so the icon matches the current screen
     * without waiting for the first change.
     */
    public void start() {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "start() mStarted = " + mStarted);
        }
        synchronized (OBJ_SYNC_START) {
            if (!mStarted) {
                restoreViewInformation();
                HomeScreenDecider.getInstance(mContext).start();
                HomeScreenDecider.getInstance(mContext).addObserver(this);
                UiThreadUtils.runOnUiThread(mRefreshTask);
                mStarted = true;
            }
        }
    }

    /**
     * Removal is posted to the UI thread, while unregistering happens at once, so no further
     * refreshes are queued after this call; any saved view is discarded.
     */
    public void stop() {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "stop() mStarted = " + mStarted);
        }
        synchronized (OBJ_SYNC_START) {
            if (mStarted) {
                UiThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        removeFloatingIconWindow();
                    }
                });
                HomeScreenDecider.getInstance(mContext).deleteObserver(this);
                HomeScreenDecider.getInstance(mContext).stop();
                mStarted = false;
                restoreViewInformation();
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // HomeScreenDecider may notify on any thread, so the refresh is moved to the UI thread.
        UiThreadUtils.runOnUiThread(mRefreshTask);
    }

    /**
     * Checked by restoreView(); a false result drops the saved view without opening it.
     */
    public static interface Condication {
        boolean isMatched();
    }

    private static class ViewInformation {
        String viewName;
        Condication condition;

        /**
         * All three must hold: a non-empty name, a non-null condition, and the condition returning
         * true.
         */
        private boolean isCondicationMatched() {
            return !TextUtils.isEmpty(viewName) && condition != null && condition.isMatched();
        }
    }
}
