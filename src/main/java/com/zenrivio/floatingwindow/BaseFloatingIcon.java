/*
 * Shows a draggable icon in its own system overlay window and snaps it to the left or right screen
 * edge when a drag ends. The constructor builds the window parameters, create() adds the window
 * and places it, and destroy() takes it down. onTouchEvent drives drag state, registered drop
 * targets and the position. Every move goes through updateViewPosition, which clamps the point to
 * mDisplayRect and posts a coalesced window update. Subclasses supply saved positions and react to
 * taps, docking changes and orientation changes through the protected hooks.
 */
package com.zenrivio.floatingwindow;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.utils.PermissionUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AbsFloatingIcon is a window(system layer) which is used for display the floating item. This item can be dragged by
 * user.</br>
 *
 */

public class BaseFloatingIcon extends LinearLayout implements DropLayerManager {

    private static final String TAG = "AbsFloatingIcon";

    // Height of layout is responding to status bar(Dummy full screen theme.)
    private static boolean mIsDummyFullScreen;
    /**
     * Told when dragging starts or stops; may be null, in which case drag changes are only
     * recorded locally.
     */
    private DragListener mDragListener;

    //add variant for effect editor layer
    private EditLayer mEditLayer;

    /**
     * Static, so the flag is shared by every instance; nothing in this class sets it back to false
     * once onLayout has set it.
     */
    private static boolean isDummyFullScreen() {
        return mIsDummyFullScreen;
    }

    // Set dummy theme in onLayout().
    private static void setDetectDummyFullScreen() {
        mIsDummyFullScreen = true;
    }

    /**
     * A full-screen overlay window for drop content. The instance made in create() only creates
     * and keeps a second EditLayer, which is the one actually added to the window manager.
     */
    private static class EditLayer extends FrameLayout {

        /**
         * Points to the EditLayer that is in the window; for that added instance it points to
         * itself, so its own onTouchEvent can hide it.
         */
        private EditLayer mView = null;

        public EditLayer(Context context) {
            super(context);
        }

        /**
         * Adds the window only once; later calls return the existing view and ignore resId. The
         * window starts at zero size, so it is attached but invisible until showEditLayer grows
         * it.
         */
        public View addEditLayer(Context context, int resId) {
            if (mView == null) {
                if (context == null) {
                    return null;
                }
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
                lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
                lp.height = 0;
                lp.width = 0;
                lp.format = PixelFormat.RGBA_8888;
                // The same overlay type choice as the icon window in the constructor, so both
                // windows sit in the same layer.
                if (PermissionUtil.isMNCAndAbove()) {
                    lp.type = WindowManager.LayoutParams.TYPE_TOAST;
                } else {
                    lp.type = WindowManager.LayoutParams.TYPE_PHONE;
                }
                lp.windowAnimations = 0;
                lp.x = 0;
                lp.y = 0;
                lp.windowAnimations = android.R.style.Animation;
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Setting the new view's mView to itself lets hideEditLayer, called from its own
                // onTouchEvent, find the window to shrink.
                mView = new EditLayer(context);
                mView.mView = mView;
                inflater.inflate(resId, mView);
                mView.setLayoutParams(lp);
                wm.addView(mView, lp);
            }

            return mView;
        }

        /**
         * Grows the existing window to fill the screen; topUnits becomes top padding so the
         * inflated content can start below a status bar. Does nothing and returns null before
         * addEditLayer has run.
         */
        public View showEditLayer(Context context, int topUnits) {
            if (mView != null) {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) mView.getLayoutParams();

                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                mView.setPadding(0, 0 + topUnits, 0, 0);

                // popup the editor.
                wm.updateViewLayout(mView, lp);
            }

            return mView;

        }

        /**
         * Any touch on the open layer collapses it back to zero size.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            hideEditLayer(getContext());
            return super.onTouchEvent(event);
        }

        /**
         * Removes the window and clears mView, so a later addEditLayer inflates a fresh one.
         */
        public void removeEditLayer(Context context) {
            if (mView != null) {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                wm.removeView(mView);
                mView = null;
            }
        }

        /**
         * Shrinks to zero size instead of removing, so the window stays attached and can be shown
         * again without inflating.
         */
        public void hideEditLayer(Context context) {
            if (mView != null) {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) mView.getLayoutParams();

                lp.height = 0;
                lp.width = 0;

                wm.updateViewLayout(mView, lp);
            }
        }
    }

    /**
     * Window parameters that also record the orientation value the current position belongs to, so
     * saved and restored positions are keyed per orientation.
     */
    private static class WindowLayoutParams extends WindowManager.LayoutParams {
        int configOrientation;
    }

    private class ScreenOrientationObserverImpl implements ScreenOrientationMonitor.ScreenOrientationObserver {
        @Override
        public void onOrientationChanged(int configOrientation) {
            // Cached screen sizes are cleared before the default position is recomputed, so the
            // new width and height are read for the rotated display. resetState then asks the
            // subclass for the position saved for the new orientation.
            mParams.configOrientation = configOrientation;
            initScreenParameters();
            initDefaultParams();
            resetState();
            BaseFloatingIcon.this.onOrientationChanged(configOrientation);
        }

    }

    /**
     * Coalesces posts to a Handler: while one run is pending, further post() calls are dropped.
     * The flag is cleared just before the wrapped Runnable runs, so a post made during or after
     * the run queues a fresh one.
     */
    public static class SingleQueuedPoster implements Runnable {
        private AtomicBoolean mIsPosted = new AtomicBoolean(false);
        private Runnable mRunnable = null;
        private Handler mHandler;

        public SingleQueuedPoster(Handler handler, Runnable runnable) {
            mHandler = handler;
            mRunnable = runnable;
        }

        public void post() {
            if (mIsPosted.compareAndSet(false, true)) {
                mHandler.post(this);
            } else {
                Logger.d(TAG, "posted alreally!");
            }
        }

        @Override
        public void run() {
            if (mIsPosted.compareAndSet(true, false)) {
                mRunnable.run();
            }
        }
    }

    public interface DragListener {
        void onStartDragging();

        void onStopDraging();
    }

    public interface DropTarget {

        boolean contains(int x, int y);

        boolean onDrop();

        void onEnter();

        void onLeave();

        void onOver();
    }

    /**
     * Position is stored with LEFT|BOTTOM gravity, so y counts up from the bottom of the screen.
     */
    private WindowLayoutParams mParams;

    /**
     * Raw screen coordinates of the latest move or up event.
     */
    private float mXInScreen;

    private float mYInScreen;

    /**
     * Raw screen coordinates of the down event, used to measure distance against the touch slop.
     */
    private float mXDownInScreen;

    private float mYDownInScreen;

    /**
     * Offset of the finger inside the icon at the down event, subtracted so the icon does not jump
     * under the finger.
     */
    private float mXInView;

    private float mYInView;

    private WindowManager mWindowManager;

    // statusbar height
    private int mStatusBarHeight = 0;

    // window display rect
    private Rect mDisplayRect = new Rect();

    private Handler mHandler;

    private boolean mIsDragging = false;

    private boolean mIsFocused = false;

    /**
     * Checked in insertion order; the first target whose contains() matches wins.
     */
    private ArrayList<DropTarget> mDropTargets = new ArrayList<DropTarget>();

    /**
     * The target the finger is currently inside during a drag; it gets onEnter once, onOver per
     * move and onLeave when the drag leaves or ends.
     */
    private DropTarget mCurrentDropTarget = null;

    /**
     * Posted on each down event; if the finger is still down and no drag has started when the
     * long-press timeout runs out, dragging starts without any movement.
     */
    private Runnable mLongPress = new Runnable() {

        @Override
        public void run() {
            if (mIsFocused && !mIsDragging) {
                Logger.d(TAG, "startDragging from long press");
                startDragging();
            }
        }
    };

    /**
     * True when the icon sits in the right half of the screen; updated by updateViewPosition.
     */
    private boolean mIsRTL = true;

    /**
     * True when the icon touches the left or right edge of mDisplayRect.
     */
    private boolean mIsOnEdge = true;

    /**
     * Zero means not yet read; getScreenWdith and getScreenHeight fill these lazily and
     * initScreenParameters clears them.
     */
    private int mSceenWidth = 0;

    private int mScreenHeight = 0;

    private ScreenOrientationMonitor mScreenOrientationMonitor;

    private ScreenOrientationMonitor.ScreenOrientationObserver mScreenOrientationObserver;

    /**
     * All window updates go through this poster, so several position changes before the next
     * UI-thread pass produce one updateViewLayout. The parent check skips the update when the view
     * is not attached, for example before show() or after destroy().
     */
    private SingleQueuedPoster mLayoutUpdater = new SingleQueuedPoster(UiThreadUtils.getHandler(), new Runnable() {
        @Override
        public void run() {
            if (getParent() != null) {
                mWindowManager.updateViewLayout(BaseFloatingIcon.this, mParams);
            }
        }
    });

    /**
     * Reused for visible-frame queries; after initWindowRect copies the reference, mDisplayRect
     * and this field are the same object.
     */
    private Rect mTempRect = new Rect();

    /**
     * Once set by destroy(), onTouchEvent stops handling gestures.
     */
    private boolean mIsDestroyed = false;

    /**
     * Only prepares state and window parameters; nothing is shown until create() is called.
     */
    public BaseFloatingIcon(Context context) {
        super(context);

        setHapticFeedbackEnabled(true);
        mHandler = new Handler();
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mScreenOrientationMonitor = new ScreenOrientationMonitor(getContext());
        mScreenOrientationObserver = new ScreenOrientationObserverImpl();

        // Default position is the right edge at half the screen height measured from the bottom,
        // e.g. a 1080x1920 display gives x=1080, y=960; updateViewPosition later pulls x back
        // inside the display.
        int width = mWindowManager.getDefaultDisplay().getWidth();
        int height = mWindowManager.getDefaultDisplay().getHeight();
        int configOrientation = mScreenOrientationMonitor.getScreenOrientation();

        // window layout params
        mParams = new WindowLayoutParams();
        if (PermissionUtil.isMNCAndAbove()) {
            mParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            mParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        mParams.format = PixelFormat.RGBA_8888;
        // Not focusable and not touch-modal, so key input stays with other windows and touches
        // outside the icon pass to the windows behind it.
        mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
        mParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
        mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mParams.x = width;
        mParams.y = height / 2;

        mParams.windowAnimations = android.R.style.Animation;

        mParams.configOrientation = configOrientation;
    }

    @Override
    public void addDropTarget(DropTarget target) {
        mDropTargets.add(target);
    }

    // can override this
    public void create() {
        // Must run before setDropLayer or showDropLayer, which do nothing while mEditLayer is
        // null.
        mEditLayer = new EditLayer(getContext());

        mScreenOrientationMonitor.enable();
        mScreenOrientationMonitor.addObserver(mScreenOrientationObserver);

        // Display bounds and defaults are set before onCreate, so a subclass can read or change
        // them there. A restored position then overrides the default.
        initWindowRect();
        initDefaultParams();
        onCreate();
        int x = mParams.x;
        int y = mParams.y;
        Point p = onResorePostion(mParams.configOrientation, x, y);
        if (null != p) {
            x = p.x;
            y = p.y;
        }
        // The window is added before positioning, so the update posted by updateViewPosition finds
        // an attached view.
        show();
        updateViewPosition(x, y);
    }

    // can override this
    public void destroy() {
        // Detaches the window first, then ends any drag so listeners and targets get their stop
        // and leave calls, then stops orientation updates.
        setVisibility(View.INVISIBLE);
        if (getParent() != null) {
            mWindowManager.removeView(this);
        }
        resetDragging();
        mScreenOrientationMonitor.removeObserver(mScreenOrientationObserver);
        mScreenOrientationMonitor.disable();
        // Set before the subclass hook so touch events arriving afterwards are ignored.
        mIsDestroyed = true;
        removeDropLayer();
        onDestroy();
    }

    @Override
    public void hideDropLayer() {
        if (mEditLayer != null) {
            mEditLayer.hideEditLayer(getContext());
        }
    }

    // docker is left or right
    public boolean isOnEdge() {
        return mIsOnEdge;
    }

    // dock direction of docker.
    public boolean isRTL() {
        return mIsRTL;
    }

    // can override for initialize
    protected void onCreate() {
    }

    // can override for release resource
    protected void onDestroy() {
    }

    /**
     * Primary is called when the direction of docking point is changed.
     * 
     * @param isRTL
     *            if direction of docker is right, the param of isRTL is true, otherwise is left, the param is false. </br>
     *            </br>
     *            Can override this if necessary.
     */
    protected void onDirectionChange(boolean isRTL) {
    }

    /**
     * Primary is called when the docking point is left or right.
     * 
     * @param isOnEdge
     *            the docking point is on left or right,the param is true. If it's middle, the param is false.
     */
    protected void onDockerChange(boolean isOnEdge) {
    }

    // can override
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // A visible frame with top at 0 or above is taken to mean the layout runs behind the
        // status bar; the flag makes later display rects and the drop layer reserve status bar
        // height.
        Rect windowRect = mTempRect;
        getWindowVisibleDisplayFrame(windowRect);
        Logger.d(TAG, "the rect is " + windowRect.toShortString());
        if (windowRect.top <= 0) {
            setDetectDummyFullScreen();
        }

        initWindowRect();
    }

    // can override
    protected void onOrientationChanged(int orientation) {
    }

    /**
     * This method is used to restore window location.
     * 
     * @return <b>null</b> Do nothing and continue.</br>
     *         Otherwise, windows location [x, y] was returned.
     */
    protected Point onResorePostion(int configOrientation, int x, int y) {
        return null;
    }

    // can override
    protected void onSavePosition(int configOrientation, int x, int y) {
    }

    // can override
    protected void onShow() {
    }

    // can override
    protected void onTap() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // While disabled or destroyed, any gesture in progress is cancelled and the event is still
        // consumed.
        if (this.isEnabled() && !mIsDestroyed) {

            // Raw coordinates are used because the window itself moves during the drag, so
            // view-relative values would shift under the finger.
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    Logger.d(TAG, "receive down");
                    // Clears any earlier gesture that ended without an up or cancel before
                    // starting a new one.
                    resetDragging();
                    mXDownInScreen = x;
                    mYDownInScreen = y;
                    mXInView = event.getX();
                    mYInView = event.getY();
                    mHandler.postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
                    mIsFocused = true;
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    // Moves are ignored unless a down was received and not yet reset.
                    if (mIsFocused) {
                        int deltaX = (int) (x - mXDownInScreen);
                        int deltaY = (int) (y - mYDownInScreen);

                        // Dragging starts once either axis moves past the touch slop, or earlier
                        // through the long-press runnable.
                        if (!mIsDragging && isDraging(deltaX, deltaY)) {
                            Logger.d(TAG, "receive move start dragging");
                            startDragging();
                        }

                        if (mIsDragging) {
                            mXInScreen = x;
                            mYInScreen = y;

                            // The finger point minus the inside offset is the icon's top-left
                            // corner; fromTopToBottom turns its top-based y into the bottom-based
                            // y that updateViewPosition expects. E.g. raw y 500, offset 20, screen
                            // 1920, icon 100: 1920 - 100 - 480 = 1340.
                            updateViewPosition((int) (mXInScreen - mXInView), fromTopToBottom((int) (mYInScreen - mYInView)));

                            // Only one target is tracked at a time; after leaving one, the next
                            // move searches all targets again.
                            if (mCurrentDropTarget == null) {
                                mCurrentDropTarget = findDropTarget(x, y);
                                if (mCurrentDropTarget != null) {
                                    mCurrentDropTarget.onEnter();
                                    mCurrentDropTarget.onOver();
                                }
                            } else if (mCurrentDropTarget.contains(x, y)) {
                                mCurrentDropTarget.onOver();
                            } else {
                                mCurrentDropTarget.onLeave();
                                mCurrentDropTarget = null;
                            }

                            // A drag is already running, so the pending long press is cancelled.
                            mHandler.removeCallbacks(mLongPress);
                        }
                    }
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    Logger.d(TAG, "receive up");
                    if (mIsFocused) {
                        mHandler.removeCallbacks(mLongPress);
                        if (mIsDragging) {
                            mXInScreen = x;
                            mYInScreen = y;

                            // A target that returns true from onDrop has consumed the icon, so the
                            // snap and save are skipped; otherwise the icon snaps to the nearer
                            // edge.
                            boolean needDisseminate = true;
                            if (mCurrentDropTarget != null && mCurrentDropTarget.contains(x, y)) {
                                needDisseminate = !mCurrentDropTarget.onDrop();
                            }

                            if (mCurrentDropTarget != null) {
                                mCurrentDropTarget.onLeave();
                                mCurrentDropTarget = null;
                            }

                            if (needDisseminate) {
                                resetPositionToMiddleEdge(fromTopToBottom((int) (mYInScreen - mYInView)));
                                savePosition();
                            }

                            endDragging();

                        } else if (getParent() != null) {
                            onTap();
                        }

                        mIsFocused = false;
                    }
                    break;
                }

                case MotionEvent.ACTION_CANCEL: {
                    Logger.d(TAG, "receive cancel");
                    resetDragging();
                    break;
                }

            }

            // Once the gesture ends mIsFocused is false, so the up event itself returns false.
            return mIsFocused;

        } else {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "small window is not visibile! mIsDestroyed = " + mIsDestroyed);
            }

            resetDragging();
        }
        return true;
    }

    @Override
    public void removeDropLayer() {
        if (mEditLayer != null) {
            mEditLayer.removeEditLayer(getContext());
        }
    }

    @Override
    public void removeDropTarget(DropTarget target) {
        mDropTargets.remove(target);
    }

    public void setDragListener(DragListener listener) {
        mDragListener = listener;
    }

    @Override
    public void setDropLayer(int resId) {
        if (mEditLayer != null) {
            mEditLayer.addEditLayer(getContext(), resId);
        }
    }

    public void setStatusBarHeight(int height) {
        mStatusBarHeight = height;
    }

    @Override
    public View showDropLayer() {
        if (mEditLayer != null) {
            // In the dummy full-screen case the layer content is padded by the status bar height
            // so it is not drawn under it.
            return isDummyFullScreen() ? mEditLayer.showEditLayer(getContext(), getStatusBarHeight()) : mEditLayer
                    .showEditLayer(getContext(), 0);
        }

        return null;
    }

    public void updateLayout() {
        // Safe to call repeatedly; SingleQueuedPoster drops calls while an update is already
        // pending.
        mLayoutUpdater.post();
    }

    private void endDragging() {
        Logger.d(TAG, "endDragging..");
        setIsDragging(false);
    }

    private DropTarget findDropTarget(int x, int y) {
        for (DropTarget target : mDropTargets) {
            if (target.contains(x, y)) {
                return target;
            }
        }
        return null;
    }

    /**
     * Both conversions use the same mirror formula, screen height minus icon height minus y, so
     * applying it twice gives back the original y.
     */
    private int fromBottomToTop(int y) {
        return getScreenHeight() - getHeight() - y;
    }

    private int fromTopToBottom(int y) {
        return getScreenHeight() - getHeight() - y;
    }

    /**
     * Cached after the first read; a result of 0 is not kept, so the display is queried again next
     * time.
     */
    private int getScreenHeight() {
        if (mScreenHeight == 0) {
            DisplayMetrics dm = new DisplayMetrics();
            mWindowManager.getDefaultDisplay().getMetrics(dm);
            mScreenHeight = dm.heightPixels;
        }
        return mScreenHeight;
    }

    private int getScreenWdith() {
        if (mSceenWidth == 0) {
            DisplayMetrics dm = new DisplayMetrics();
            mWindowManager.getDefaultDisplay().getMetrics(dm);
            mSceenWidth = dm.widthPixels;
        }
        return mSceenWidth;
    }

    /**
     * Reads the status bar height resource through reflection when no height was set. Any failure
     * is swallowed and 0 is returned, so the lookup is retried on the next call.
     */
    private int getStatusBarHeight() {
        if (mStatusBarHeight == 0) {
            try {
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object o = c.newInstance();
                Field field = c.getField("status_bar_height");
                int x = (Integer) field.get(o);
                mStatusBarHeight = getContext().getResources().getDimensionPixelSize(x);
            } catch (Exception e) {
            }

        }
        return mStatusBarHeight;
    }

    /**
     * Same default as the constructor: right edge, half height from the bottom, using the current
     * cached screen size.
     */
    private void initDefaultParams() {
        int width = getScreenWdith();
        int height = getScreenHeight();

        int defaultX = width;
        int defaultY = height / 2;

        mParams.x = defaultX;
        mParams.y = defaultY;
    }

    private void initScreenParameters() {
        mSceenWidth = 0;
        mScreenHeight = 0;
        initWindowRect();
    }

    /**
     * Starts from the full screen size, then uses the window's visible frame when it has a
     * non-empty area. In the dummy full-screen case the top is pushed below the status bar.
     */
    private void initWindowRect() {
        mDisplayRect.left = 0;
        mDisplayRect.top = 0;
        mDisplayRect.right = getScreenWdith();
        mDisplayRect.bottom = getScreenHeight();

        Rect windowRect = mTempRect;
        getWindowVisibleDisplayFrame(windowRect);

        if (windowRect.width() > 0 && windowRect.height() > 0) {
            // Copies the reference, not the values, so later fills of mTempRect also change
            // mDisplayRect.
            mDisplayRect = windowRect;

            if (isDummyFullScreen()) {
                mDisplayRect.top = getStatusBarHeight();
            }
        }
    }

    /**
     * Compares both axes against the platform touch slop; with a slop of 16 px, a delta of (10,
     * 20) counts as dragging because of y. Without a context it never reports dragging.
     */
    private boolean isDraging(int deltaX, int deltaY) {
        Context context = getContext();
        if (context != null) {
            final float threshold = ViewConfiguration.get(context).getScaledTouchSlop();

            return Math.abs(deltaX) > threshold || Math.abs(deltaY) > threshold;
        }

        return false;
    }

    /**
     * Does nothing unless a gesture is active; otherwise it cancels the long press and, during a
     * drag, sends onLeave to the current target and ends the drag.
     */
    private void resetDragging() {
        Logger.d(TAG, "resetDragging...");
        if (mIsFocused) {
            mIsFocused = false;

            mHandler.removeCallbacks(mLongPress);

            if (mIsDragging) {
                if (mCurrentDropTarget != null) {
                    mCurrentDropTarget.onLeave();
                    mCurrentDropTarget = null;
                }

                endDragging();
            }
        }
    }

    /**
     * Moves the icon to x=0 when it is at or left of half the screen, otherwise to the full width,
     * which updateViewPosition clamps to the right edge. E.g. width 1080, x 600: 600 > 540, so x
     * becomes 1080, then 1080 minus the icon width.
     */
    private void resetPositionToMiddleEdge(int y) {
        Logger.d(TAG, "resetPositionToMiddleEdge...");
        int width = getScreenWdith();
        int x = 0;

        if (!(mParams.x <= width / 2)) {
            x = width;
        }

        updateViewPosition(x, y);
    }

    /**
     * Ends any drag and places the icon at the subclass's restored position for the current
     * orientation, falling back to the current parameters.
     */
    private void resetState() {
        Logger.d(TAG, "resetState...");

        resetDragging();

        int x = mParams.x;
        int y = mParams.y;

        Point p = onResorePostion(mParams.configOrientation, x, y);
        if (null != p) {
            x = p.x;
            y = p.y;
        }

        updateViewPosition(x, y);
    }

    /**
     * x is saved only as 0 or the screen width, so a restored position always lands on an edge; y
     * is saved bottom-based as stored.
     */
    private void savePosition() {
        int x = 0;
        if (mParams.x > 0) {
            x = getScreenWdith();
        }
        int y = mParams.y;
        onSavePosition(mParams.configOrientation, x, y);
    }

    /**
     * Listener calls and haptic feedback fire only on a real change, so repeated starts or stops
     * are not reported twice. The feedback ignores the global setting and is only given when a
     * listener is set.
     */
    private void setIsDragging(boolean isDraging) {
        if (mIsDragging != isDraging) {
            mIsDragging = isDraging;

            if (this.mIsDragging) {
                if (null != mDragListener) {
                    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                    mDragListener.onStartDragging();
                }
            } else {
                if (null != mDragListener) {
                    mDragListener.onStopDraging();
                }
            }
        }
    }

    /**
     * Subclass hooks in setOnEdge and setRTL run only when the value actually changes.
     */
    private void setOnEdge(boolean isOnEdge) {
        if (mIsOnEdge != isOnEdge) {
            mIsOnEdge = isOnEdge;

            onDockerChange(mIsOnEdge);
        }
    }

    private void setRTL(boolean isRTL) {
        if (mIsRTL != isRTL) {
            mIsRTL = isRTL;

            onDirectionChange(mIsRTL);
        }
    }

    /**
     * Adds the window with the current parameters; calling it again while attached would add the
     * same view twice.
     */
    private void show() {
        mWindowManager.addView(this, mParams);
        onShow();
    }

    private void startDragging() {
        Logger.d(TAG, "startDragging..");

        setIsDragging(true);
    }

    /**
     * Takes x from the left and y from the bottom, clamps the icon's box into mDisplayRect,
     * records side and edge state, and schedules the window update.
     */
    private void updateViewPosition(int x, int y) {

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "update view postion to" + x + ", " + y);
        }

        // Clamping is done in top-based coordinates, then converted back below.
        y = fromBottomToTop(y);
        // Before the first layout getWidth() is 0, so the right-edge clamp then ignores the icon's
        // size.
        if (x <= mDisplayRect.left) {
            x = mDisplayRect.left;
        } else if (x + getWidth() > mDisplayRect.right) {
            x = mDisplayRect.right - getWidth();

            if (x < 0) {
                x = 0;
            }
        }

        // A display top of 0 or less is replaced by the status bar height, so the icon never rests
        // under the status bar.
        int top = mDisplayRect.top;
        if (top <= 0) {
            top = getStatusBarHeight();
        }

        // A y at or above the top limit is set to the limit; one that runs past the bottom is
        // pulled up, but never below 0.
        if (y > top) {
            if (y + getHeight() > mDisplayRect.bottom) {
                y = mDisplayRect.bottom - getHeight();

                if (y < 0) {
                    y = 0;
                }
            } else {
                // do nothing, because y is good enough for display.
            }

        } else {
            y = top;
        }

        y = fromTopToBottom(y);
        // Side is chosen by the clamped left x against half the screen width, not by the icon's
        // centre.
        if (x > getScreenWdith() / 2) { // right
            setRTL(true);
        } else { // left
            setRTL(false);
        }
        // On edge only when the icon exactly touches x=0 or the right edge of the display rect, as
        // after a snap.
        setOnEdge(x == 0 || x + getWidth() == mDisplayRect.right);

        mParams.x = x;
        mParams.y = y;

        // Posts the window update; the new x and y take effect on the next UI-thread pass.
        updateLayout();
    }
}
