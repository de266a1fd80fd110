/*
 * Implements a vertical two-drawer container: a main view can be pushed down to reveal a top panel
 * or pushed up to reveal a bottom panel, by dragging the main view, by clicking handle views, or
 * through the public open and close calls. One signed offset, mYOffset, drives everything: doMove
 * and the animation steps change it, onMeasure and onLayout size and place the children from it,
 * and open() and close() commit the end states and notify listeners. An animated open or close
 * runs as a chain of handler messages, each calling doAnimation, which advances a step-indexed
 * ease-out curve and queues the next message until the offset leaves the drawer's range. Child
 * views are found in onFinishInflate by resource ids read from XML attributes, and the main view
 * must be a LinearLayout.
 */
package com.zenrivio.batteryadvisor.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;

import com.zenrivio.resources.R;

import java.lang.ref.WeakReference;

/**
 * onMeasure and onLayout handle only the views named by the subviewup, subviewdown and mainview
 * attributes; any other child is neither measured nor placed.
 */
public class SlideLayout extends ViewGroup
{
    /**
     * Receives the drawer type, 0 for up and 1 for down. onScrollStart comes on the first drag
     * step that leaves the offset nonzero, and at the start of animationOpen and animationClose.
     * onScrollStop comes when a release settles a dragged drawer, and right after an animation
     * queues its first message, before any of its steps run.
     */
    public interface OnScrollListener
    {
        public void onScrollStart(int nType);

        public void onScrollStop(int nType);
    }

    /**
     * Every change to the open state goes through open(), which calls this after requesting the
     * relayout, whether the opening comes from a drag, a handle click or the end of an animation.
     */
    public interface OnDrawerOpenListner
    {
        public void onDrawerOpen(int nType);
    }

    /**
     * Called by close(), and also by doMove when a drag step carries the offset from one side of
     * zero onto or past it; the doMove call leaves mShowUp and mShowDown unchanged.
     */
    public interface OnDrawerCloseListner
    {
        public void onDrawerClose(int nType);
    }

    /**
     * Brackets animated moves: start comes from prepareAnimation when an animation actually
     * begins, and stop comes from cleanAnimation when the step chain ends, before open() or
     * close() commits the final state.
     */
    public interface OnAnimationListener
    {
        public void onAnimationStart(int nType);

        public void onAnimationStop(int nType);
    }

    /**
     * Most methods test only nType == UP_DRAWER, so any other value takes the down-drawer path;
     * handle clicks and internal calls pass the literals 0 and 1.
     */
    public static final int DOWN_DRAWER = 1;
    public static final int UP_DRAWER = 0;

    /**
     * Bundle key for the drawer type carried by each animation-step message.
     */
    private static final String ANIMATION_TYPE = "animation_type"; // int

    /**
     * Bundle key for doAnimation's bAnimation flag: true while opening, false while closing.
     */
    private static final String ANIMATION_DIRECTION = "animation_direction"; // boolean
    
    /**
     * Direction of the last drag step: DOWN for a positive step, which grows the offset, and UP
     * for a zero or negative step. open() and close() reset it to UNKNOWN, and the release handler
     * settles a drag only on DOWN or UP.
     */
    private enum Orientation
    {
        DOWN, UP, UNKNOWN
    }

    /**
     * The what code of every animation-step message; AnimationHandler ignores any other code.
     */
    private static final int MSG_ANIMATION = 1000;

    /**
     * Number of steps in one animated open or close. The step index runs from 0 to this value, and
     * the curve set up in prepareAnimation lands exactly on its end at this index. Steps are not
     * timed; each one runs when the handler reaches the next queued message.
     */
    private static final int ANIMATION_TIME = 10;

    /**
     * Positive values are how many pixels of the up drawer show above the main view, negative
     * values how many pixels of the down drawer show below it. doMove clamps it to
     * [-mSubViewDownHeight, mSubViewUpHeight].
     */
    private int mYOffset = 0;

    private View mSubViewUp;

    private int mSubViewUpId;

    private View mSubViewDown;

    private int mSubViewDownId;

    /**
     * Full extents of the drawers, refreshed from their natural measured height in each onMeasure.
     * A height of 0, as after disableDrawer, stops drags in that direction at 0.
     */
    private int mSubViewUpHeight;

    private int mSubViewDownHeight;

    private View mMainView;

    private int mMainViewId;

    /**
     * Open flags. openDrawer sets one and clears the other, while closeDrawer clears only its own
     * side.
     */
    private volatile boolean mShowUp = false;

    private volatile boolean mShowDown = false;

    private GestureDetectorCompat mGestureDetector;

    private OnScrollListener mScrollListener;

    private OnDrawerOpenListner mDrawerOpenListener;

    private OnDrawerCloseListner mDrawerCloseListener;

    /**
     * True from the first drag step of a gesture until the release handler consumes it. isMoving
     * reports it, and its state decides which release rule applies.
     */
    private boolean mDrawingStart = false;

    private Orientation direction = Orientation.UNKNOWN;;

    private View mHandleUp;

    private int mHandleUpId;

    private View mHandleDown;

    private int mHandleDownId;

    private boolean mWithAnimation = false;

    private Handler mAHandler;

    /**
     * Used only below API level 11, where the touch listener tracks drags itself: whether a down
     * was seen, and the pointer y of the last applied step.
     */
    private boolean mTouchDown;

    private float mScrollY;

    private int mScrollSpeed;

    /**
     * Shared by both drawers, so only one animation runs at a time. It is set in prepareAnimation
     * and cleared only in cleanAnimation.
     */
    private volatile boolean mAnimating = false;

    /**
     * Step index t of the running animation, from 0 to ANIMATION_TIME; cleanAnimation resets it to
     * 0.
     */
    private int animation_time_counter = 0;

    /**
     * Per-drawer acceleration and initial velocity of the step curve, in pixels per step;
     * prepareAnimation sets them and cleanAnimation zeroes them.
     */
    private float mAnimationUpAcceleration;

    private float mAnimationUpVelocity;

    private float mAnimationDownAcceleration;

    private float mAnimationDownVelocity;

    /**
     * Start position of the running animation, shared by both drawers.
     */
    private int mAnimationOffest = 0;
    
    /**
     * Offset computed by the last incrementAnimation call, or the end value written by
     * cleanAnimation.
     */
    private int mAnimationPosition = 0;

    /**
     * Last specs passed to onMeasure, reused by enableDrawer to measure a restored drawer; both
     * stay 0 until the first measure pass.
     */
    private int mHeightMeasureSpec;

    private int mWidthMeasureSpec;

    /**
     * Drawer views and heights stashed by disableDrawer and handed back by enableDrawer.
     */
    private int mSaveSubViewUpHeight;

    private int mSaveSubViewDownHeight;

    private View mSavedSubViewUp;

    private View mSavedSubViewDown;

    private OnAnimationListener mAnimListener;
    
    /**
     * Main view's measured height from the last measure pass with the offset at 0; onLayout
     * anchors the down-drawer layout to it.
     */
    private int mHeight;

    public SlideLayout(Context context)
    {
        this(context, null);
    }

    public SlideLayout(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Reads the child and handle ids, where 0 means the attribute is absent and leaves that part
     * unset, and reads the withanimation flag. The handler is created here, so animation steps run
     * on the looper of the thread that builds the view.
     */
    public SlideLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        TypedArray attr = context.obtainStyledAttributes(attrs,
                R.styleable.SlideLayout, defStyle, 0);
        mSubViewUpId = attr.getResourceId(R.styleable.SlideLayout_subviewup, 0);
        mSubViewDownId = attr.getResourceId(R.styleable.SlideLayout_subviewdown, 0);
        mMainViewId = attr.getResourceId(R.styleable.SlideLayout_mainview, 0);
        mHandleUpId = attr.getResourceId(R.styleable.SlideLayout_handleup, 0);
        mHandleDownId = attr.getResourceId(R.styleable.SlideLayout_handledown, 0);
        mWithAnimation = attr.getBoolean(R.styleable.SlideLayout_withanimation, false);

        // The TypedArray is recycled only after every value has been copied out, and it must not
        // be read afterwards.
        attr.recycle();
        mGestureDetector = new GestureDetectorCompat(context, mGestureListener);
        mAHandler = new AnimationHandler(this);

        // divisor applied to drag distances, scaled by screen density
        mScrollSpeed = (int) (getResources().getDisplayMetrics().density * 2.0 / 1.5);
    }

    // here don't server for onclose or onopen listeners
    private void cleanAnimation(int nType, boolean bAnimation)
    {
        // Ends the step chain. It zeroes the drawer's curve coefficients and stores the end
        // position: mSubViewUpHeight or -mSubViewDownHeight when opening, 0 when closing. Then it
        // clears mAnimating and the step index and reports onAnimationStop; doAnimation commits
        // the drawer state after this returns.
        if (nType == UP_DRAWER)
        {
            mAnimationUpVelocity = 0.0f;
            mAnimationUpAcceleration = 0.0f;

            if (bAnimation)
            {
                mAnimationPosition = mSubViewUpHeight;
            }
            else
            {
                mAnimationPosition = 0;
            }
        }
        else
        {
            mAnimationDownVelocity = 0.0f;
            mAnimationDownAcceleration = 0.0f;

            if (bAnimation)
            {
                mAnimationPosition = -mSubViewDownHeight;
            }
            else
            {
                mAnimationPosition = 0;
            }
        }

        // Clearing the flag here is what lets animationOpen and animationClose start a new
        // animation.
        mAnimating = false;
        animation_time_counter = 0;

        if (mAnimListener != null)
        {
            mAnimListener.onAnimationStop(nType);
        }
    }

    /**
     * Puts the main view back at offset 0 whichever side it was on, clears only the named side's
     * open flag and forgets the drag direction; close() adds the relayout and the listener call.
     */
    private void closeDrawer(int nType)
    {
        if (nType == UP_DRAWER)
        {
            mYOffset = 0;
            mShowUp = false;
            direction = Orientation.UNKNOWN;
        }
        else
        {
            mYOffset = 0;
            mShowDown = false;
            direction = Orientation.UNKNOWN;
        }
    }

    /**
     * Runs one animation step per handler message. Stepping continues while the offset is still in
     * range for the move: opening up from [0, H) or from a fully open down drawer, opening down
     * from (-D, 0] or from a fully open up drawer, closing up over (0, H], closing down over [-D,
     * 0). Once outside that range, it ends the animation and commits open or close. Example: with
     * the down drawer dragged to -50, an up-handle click fails the opening-up test, so the first
     * step jumps straight to open(0).
     */
    private synchronized void doAnimation(int nType, boolean bAnimation) // bAnimation指示open或close true--open
    {
        if (((((nType == UP_DRAWER) && (mYOffset < mSubViewUpHeight)) && ((mYOffset >= 0) || (mYOffset == -mSubViewDownHeight))) && bAnimation)
                || (((nType == DOWN_DRAWER) && (mYOffset > -mSubViewDownHeight)) && ((mYOffset <= 0) || (mYOffset == mSubViewUpHeight)) && bAnimation)
                || (((nType == UP_DRAWER) && (mYOffset <= mSubViewUpHeight)) && (mYOffset > 0) && (!bAnimation))
                || (((nType == DOWN_DRAWER) && (mYOffset >= -mSubViewDownHeight)) && (mYOffset < 0) && (!bAnimation)))
        {
            // An in-range step with no animation running posts nothing, which stops the chain.
            if (mAnimating)
            {
                incrementAnimation(nType);
                // With H = 200 opening up, the steps give 0, 38, 72, 102, 128, 150, 168, 182, 192,
                // 198, 200; the message after 200 fails the range test and finishes the animation.
                mYOffset = mAnimationPosition;

                // While opening, reaching 0 commits the closed state at once. Opening up while the down drawer is
                // fully open also lands here on the first frame, because the curve starts from 0,
                // so the down drawer is closed before the up one slides in.
                if ((mYOffset == 0) && bAnimation)
                {
                    if (mShowUp) // 已经展开上面，收起
                    {
                        close(0);
                    }
                    else if (mShowDown)
                    {
                        close(1);
                    }
                }
                else
                {
                    invalidate();
                    requestLayout();
                }
                // Queues the next step with the same type and direction, so the handler calls back
                // into doAnimation until the range test fails.
                if (mAHandler != null)
                {
                    Message message = mAHandler.obtainMessage(MSG_ANIMATION);
                    Bundle bundle = new Bundle();
                    bundle.putInt(ANIMATION_TYPE, nType);
                    bundle.putBoolean(ANIMATION_DIRECTION, bAnimation);
                    message.setData(bundle);
                    message.sendToTarget();
                }
            }
        }
        else
        {
            // Out of range: either the target was reached or the starting offset did not allow
            // this move.
            cleanAnimation(nType, bAnimation);

            if (nType == UP_DRAWER)
            {
                if ((mYOffset >= mSubViewUpHeight) || (mYOffset <= 0)) // onclose==false,onopen==true
                {
                    if (bAnimation)
                    {
                        open(0);
                    }
                    else
                    {
                        close(0);
                    }
                }
            }
            else
            {
                if ((mYOffset <= -mSubViewDownHeight) || (mYOffset >= 0))
                {
                    if (bAnimation)
                    {
                        open(1);
                    }
                    else
                    {
                        close(1);
                    }
                }
            }
        }
    }

    /**
     * Forwards scroll, fling and single tap to the layout's own methods. onDown returns true so
     * that the touch listener, which returns the detector's result, claims ACTION_DOWN and keeps
     * receiving the gesture's move events.
     */
    private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener()
    {

        @Override
        public boolean onDown(MotionEvent e)
        {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e)
        {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            return SlideLayout.this.onSingleTapUp(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY)
        {
            return SlideLayout.this.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public void onLongPress(MotionEvent e)
        {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2,
                float velocityX, float velocityY)
        {
            return SlideLayout.this.onFling(e1, e2, velocityX, velocityY);
        }
    };

    /**
     * Applies one drag step disY, where positive moves the main view down. If the offset already
     * sits at or beyond a drawer's full extent while that drawer is not marked open, the step is
     * ignored and the drawer is opened if not already marked open. Otherwise the new offset is
     * clamped to [-D, H], the close listener fires on crossing zero, and the direction and layout
     * are updated.
     */
    private synchronized void doMove(int disY)
    {
        if ((mYOffset != 0) && (((mYOffset >= mSubViewUpHeight) && !((mYOffset == mSubViewUpHeight) && (mShowUp)))
                || ((mYOffset <= -mSubViewDownHeight) && !((mYOffset == -mSubViewDownHeight) && (mShowDown))))) // 锁住，不允许拖动
        {
            // The up-side test fails when the offset is past H, or at H with mShowUp false, and
            // that case falls to open(0). Example with H = 200: one step clamps the offset to 200,
            // and the next step finds 200 with mShowUp false and opens the up drawer.
            if ((mYOffset <= mSubViewUpHeight) && ((mYOffset != mSubViewUpHeight) || mShowUp))
            {
                if (((mYOffset < -mSubViewDownHeight)
                        || ((mYOffset == -mSubViewDownHeight) && (!(mShowDown)))) && !mShowDown)
                {
                    open(1);
                }
            }
            else if (!mShowUp)
            {
                open(0);
            }
        }
        else // 可以拖动
        {
            // Worked examples with H = 200 and D = 150. Offset 10 with step -50 gives -40, which
            // fires onDrawerClose(UP_DRAWER) and moves straight into the down drawer. Offset 120
            // with step 100 gives 220, which is clamped to 200.
            int disYY = mYOffset + disY;
            if (mDrawerCloseListener != null)
            {
                if ((mYOffset > 0) && (disYY <= 0))
                {
                    mDrawerCloseListener.onDrawerClose(UP_DRAWER);
                }
                else if ((mYOffset < 0) && (disYY >= 0))
                {
                    mDrawerCloseListener.onDrawerClose(DOWN_DRAWER);
                }
            }

            if (disYY > mSubViewUpHeight)
            {
                mYOffset = mSubViewUpHeight;
            }
            else if (disYY < -mSubViewDownHeight)
            {
                mYOffset = -mSubViewDownHeight;
            }
            else
            {
                mYOffset = disYY;
            }
            // A zero step counts as UP.
            if (disY > 0)
            {
                direction = Orientation.DOWN;
            }
            else
            {
                direction = Orientation.UP;
            }
            invalidate();
            requestLayout();
        }
    }

    /**
     * Gesture-detector path for drags. distanceY is the last y minus the current y, so it is
     * negated to make a downward finger move positive. It is then divided by mScrollSpeed with
     * truncation: at speed 2 a 3-pixel step moves 1 pixel, and a 1-pixel step moves 0, which
     * doMove still records as an UP step. Always returns false.
     */
    private boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY)
    {
        int deltaY = (int) (-distanceY);
        // mScrollSpeed works out to 1 at density 1.0, 2 at 2.0 and 4 at 3.0. It must stay at least
        // 1 because it divides the drag. deltaY is the step since the previous scroll event.
        doMove(deltaY / mScrollSpeed);

        // On the first step of a gesture, reports onScrollStart for the side the offset is now on.
        // An offset of 0 reports nothing but still marks the drag as started.
        if (!(mDrawingStart))
        {
            mDrawingStart = true;
            if (mScrollListener != null)
            {
                if ((mYOffset > 0) && (mYOffset <= mSubViewUpHeight))
                {
                    mScrollListener.onScrollStart(0);
                }
                else if ((mYOffset < 0)
                        && (mYOffset >= -mSubViewDownHeight))
                {
                    mScrollListener.onScrollStart(1);
                }
            }
        }
        return false;
    }

    /**
     * Taps are not handled here; the release handler in the touch listener settles the drawers and
     * calls performClick.
     */
    private boolean onSingleTapUp(MotionEvent e)
    {
        return false;
    }

    /**
     * Flings have no effect; after a drag, the release handler picks the end state from the last
     * step's direction.
     */
    private boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY)
    {
        return false;
    }

    /**
     * Moves the main view to a drawer's full extent and makes that drawer the only one marked
     * open. The extents come from the last onMeasure, so a height of 0 leaves the offset at 0
     * while still setting the flag.
     */
    private void openDrawer(int nType)
    {
        if (nType == UP_DRAWER)
        {
            mYOffset = mSubViewUpHeight;
            mShowUp = true;
            mShowDown = false;
            direction = Orientation.UNKNOWN;
        }
        else
        {
            mYOffset = -mSubViewDownHeight;
            mShowDown = true;
            mShowUp = false;
            direction = Orientation.UNKNOWN;
        }
    }

    /**
     * Sets up the curve position(t) = offset + v*t + a*t*t/2 with v = -a*T, where T is
     * ANIMATION_TIME. Then position(T) = offset - a*T*T/2, which equals offset plus or minus the
     * drawer height, and the speed a*(t - T) falls to zero at T, giving an ease-out. Nothing is
     * changed if an animation is already running.
     */
    private synchronized void prepareAnimation(int nType, boolean isopen)
    {
        if (!mAnimating)
        {
            mAnimating = true;
            if (mAnimListener != null)
            {
                mAnimListener.onAnimationStart(nType);
            }

            if (nType == UP_DRAWER)
            {
                if (isopen)
                {
                    mAnimationOffest = 0;
                    // With H = 200: a = -4 and v = 40, so the curve runs from 0 to 200. The
                    // integer product 100 divides a double, so nothing is truncated.
                    mAnimationUpAcceleration = (float) (-2.0 * mSubViewUpHeight / (ANIMATION_TIME * ANIMATION_TIME));
                    mAnimationUpVelocity = -mAnimationUpAcceleration * ANIMATION_TIME;
                }
                else
                {
                    // Closing starts at the full extent and mirrors the signs; with H = 200 the
                    // curve runs 200, 162, 128 and so on down to 0.
                    mAnimationOffest = mSubViewUpHeight;
                    mAnimationUpAcceleration = (float) (2.0 * mSubViewUpHeight / (ANIMATION_TIME * ANIMATION_TIME));
                    mAnimationUpVelocity = -mAnimationUpAcceleration * ANIMATION_TIME;

                }
            }
            else
            {
                if (isopen)
                {
                    mAnimationOffest = 0;
                    mAnimationDownAcceleration = (float) (2.0 * mSubViewDownHeight / (ANIMATION_TIME * ANIMATION_TIME));
                    mAnimationDownVelocity = -mAnimationDownAcceleration * ANIMATION_TIME;

                }
                else
                {
                    // Closing the down drawer runs from -D back to 0, and the opening branch above
                    // runs from 0 to -D.
                    mAnimationOffest = -mSubViewDownHeight;
                    mAnimationDownAcceleration = (float) (-2.0 * mSubViewDownHeight / (ANIMATION_TIME * ANIMATION_TIME));
                    mAnimationDownVelocity = -mAnimationDownAcceleration * ANIMATION_TIME;

                }
            }
        }
    }

    /**
     * Instant switch used by handle clicks when withanimation is false; the decision reads only
     * the open flag, not the offset.
     */
    private void toggle(int nType)
    {
        if (isDrawerOpen(nType))
        {
            close(nType);
        }
        else
        {
            open(nType);
        }
    }

    /**
     * Animated counterpart of toggle, used by handle clicks when withanimation is true.
     */
    private void toggleAnimation(int nType)
    {
        if (isDrawerOpen(nType))
        {
            animationClose(nType);
        }
        else
        {
            animationOpen(nType);
        }
    }

    /**
     * Starts an animated close of one drawer. It returns at once if any animation is running;
     * otherwise it prepares the curve and queues the first step message. Both onScrollStart and
     * onScrollStop fire inside this call, while the steps run later from the handler and their end
     * is reported through onAnimationStop.
     */
    public void animationClose(int nType)
    {
        if (mAnimating)
        {
            return;
        }
        if (mScrollListener != null)
        {
            mScrollListener.onScrollStart(nType);
        }

        prepareAnimation(nType, false);

        // send the first msg
        if (mAHandler != null)
        {
            Message message = mAHandler.obtainMessage(MSG_ANIMATION);
            Bundle bundle = new Bundle();
            bundle.putInt(ANIMATION_TYPE, nType);
            bundle.putBoolean(ANIMATION_DIRECTION, false);
            message.setData(bundle);
            message.sendToTarget();
        }

        if (mScrollListener != null)
        {
            mScrollListener.onScrollStop(nType);
        }
    }

    /**
     * Same flow as animationClose but with the opening curve; doAnimation decides which starting
     * offsets animate and which jump straight to open.
     */
    public void animationOpen(int nType)
    {
        if (mAnimating)
        {
            return;
        }
        if (mScrollListener != null)
        {
            mScrollListener.onScrollStart(nType);
        }

        prepareAnimation(nType, true);

        // send the first msg
        if (mAHandler != null)
        {
            Message message = mAHandler.obtainMessage(MSG_ANIMATION);
            Bundle bundle = new Bundle();
            bundle.putInt(ANIMATION_TYPE, nType);
            bundle.putBoolean(ANIMATION_DIRECTION, true);
            message.setData(bundle);
            message.sendToTarget();
        }

        if (mScrollListener != null)
        {
            mScrollListener.onScrollStop(nType);
        }
    }

    /**
     * Commits the closed state for one drawer and requests a redraw and relayout, so onMeasure and
     * onLayout apply offset 0, then notifies the close listener. Called from drag release, from
     * the drag lock, and during and at the end of animations.
     */
    public synchronized void close(int nType) // 1:down，0:up
    {
        closeDrawer(nType);

        invalidate();
        requestLayout();

        if (mDrawerCloseListener != null)
        {
            mDrawerCloseListener.onDrawerClose(nType);
        }
    }

    /**
     * Detaches a drawer so it can no longer be dragged or toggled. If it is open, it is closed and
     * hidden. The view and its height are stashed for enableDrawer, then the view is nulled and
     * the height zeroed, so doMove clamps that side at 0 and onMeasure and onLayout skip it. The
     * handle is hidden and loses its click listener. A second call while disabled does nothing.
     */
    public synchronized void disableDrawer(int nType)
    {
        if (nType == UP_DRAWER) // nType==0
        {
            if (mSubViewUp != null)
            {
                if (isDrawerOpen(0))
                {
                    close(0);
                    mSubViewUp.setVisibility(View.GONE);
                }
                mSavedSubViewUp = mSubViewUp;
                mSaveSubViewUpHeight = mSubViewUpHeight;
                mSubViewUp = null;
                mSubViewUpHeight = 0;
                if (mHandleUp != null)
                {
                    mHandleUp.setVisibility(View.GONE);
                    mHandleUp.setOnClickListener(null);
                }
            }
        }
        else
        {
            if (mSubViewDown != null)
            {
                if (isDrawerOpen(1))
                {
                    close(1);
                    mSubViewDown.setVisibility(View.GONE);
                }
                mSaveSubViewDownHeight = mSubViewDownHeight;
                mSavedSubViewDown = mSubViewDown;
                mSubViewDown = null;
                mSubViewDownHeight = 0;

                if (mHandleDown != null)
                {
                    mHandleDown.setVisibility(View.GONE);
                    mHandleDown.setOnClickListener(null);
                }
            }
        }
    }

    /**
     * Undoes disableDrawer, or attaches the drawer from its XML id if it was never resolved; does
     * nothing while the drawer is enabled. A stashed height of 0 is re-measured with the last
     * onMeasure specs. The handle becomes visible again with a new click listener, and the open
     * flag is left unchanged.
     */
    public synchronized void enableDrawer(int nType) // nType==1?down:up
    {
        if(nType==UP_DRAWER){
            if(mSubViewUp==null){
                if(mSavedSubViewUp!=null){
                    mSubViewUp = mSavedSubViewUp;
                    mSubViewUp.setVisibility(View.VISIBLE);
                    mSavedSubViewUp = null;
                    if (mSaveSubViewUpHeight != 0)
                    {
                        mSubViewUpHeight = mSaveSubViewUpHeight;
                    }
                    else
                    {
                        measureChild(mSubViewUp, mWidthMeasureSpec, mHeightMeasureSpec);
                        mSubViewUpHeight = mSubViewUp.getMeasuredHeight();
                    }
                }else{
                    if(mSubViewUpId!=0){
                        mSubViewUp = findViewById(mSubViewUpId);
                    }
                    if(mSubViewUp!=null){
                        measureChild(mSubViewUp, mWidthMeasureSpec, mHeightMeasureSpec);
                        mSubViewUpHeight = mSubViewUp.getMeasuredHeight();
                    }
                }
                if (mHandleUp != null) {
                    mHandleUp.setVisibility(View.VISIBLE);
                    mHandleUp.setOnClickListener(new onHandleClickListener());
                }
            }
        }else{
            if(mSubViewDown==null){
                if(mSavedSubViewDown!=null){
                    mSubViewDown = mSavedSubViewDown;
                    mSubViewDown.setVisibility(View.VISIBLE);
                    mSavedSubViewDown = null;
                    if(mSaveSubViewDownHeight!=0){
                        mSubViewDownHeight = mSaveSubViewDownHeight;
                    }else{
                        measureChild(mSubViewDown, mWidthMeasureSpec, mHeightMeasureSpec);
                        mSubViewDownHeight = mSubViewDown.getMeasuredHeight();
                    }
                }else{
                    if(mSubViewDownId!=0){
                        mSubViewDown = findViewById(mSubViewDownId);
                    }
                    if(mSubViewDown!=null){
                        measureChild(mSubViewDown, mWidthMeasureSpec, mHeightMeasureSpec);
                        mSubViewDownHeight = mSubViewDown.getMeasuredHeight();
                    }
                }
                if (mHandleDown != null) {
                    mHandleDown.setVisibility(View.VISIBLE);
                    mHandleDown.setOnClickListener(new onHandleClickListener());
                }
            }
        }
    }

    public View getDownHandleView()
    {
        return mHandleDown;
    }

    public View getUpHandleView()
    {
        return mHandleUp;
    }

    /**
     * True while the drawer view is set; false after disableDrawer or when its id did not resolve.
     */
    public boolean isDrawerEnable(int nType)
    {
        if (nType == UP_DRAWER)
        {
            return mSubViewUp != null;
        }
        else
        {
            return mSubViewDown != null;
        }
    }

    /**
     * Reflects the last open() or close(), not the live offset, so a drawer that was open and is
     * half dragged still reports true.
     */
    public boolean isDrawerOpen(int nType)
    {
        if (nType == UP_DRAWER)
        {
            return mShowUp;
        }
        else
        {
            return mShowDown;
        }
    }

    /**
     * True between the first drag step of a gesture and its release.
     */
    public boolean isMoving()
    {
        return mDrawingStart;
    }

    /**
     * Resolves the XML ids into views once the children exist, attaches the handle click listeners
     * and installs the touch listener on the main view. That listener is the only place drags are
     * detected, so without a main view id nothing can be dragged.
     */
    @Override
    protected void onFinishInflate()
    {
        if (mSubViewUpId != 0)
        {
            mSubViewUp = findViewById(mSubViewUpId);
        }
        if (mSubViewDownId != 0)
        {
            mSubViewDown = findViewById(mSubViewDownId);
        }
        if (mMainViewId != 0)
        {
            mMainView = findViewById(mMainViewId);
        }
        if (mHandleUpId != 0)
        {
            mHandleUp = findViewById(mHandleUpId);
        }
        if (mHandleDownId != 0)
        {
            mHandleDown = findViewById(mHandleDownId);
        }

        if (mHandleUp != null)
        {
            mHandleUp.setOnClickListener(new onHandleClickListener());
        }
        if (mHandleDown != null)
        {
            mHandleDown.setOnClickListener(new onHandleClickListener());
        }

        if (mMainView != null)
        {
            mMainView.setOnTouchListener(new OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    final int action = event.getAction();

                    {
                        // Below API level 11 the listener tracks ACTION_DOWN and ACTION_MOVE
                        // itself, feeding each nonzero pixel step since the last applied step into
                        // doMove. Every event, at any API level, is still passed to the gesture
                        // detector at the end.
                        if (Build.VERSION.SDK_INT < 11)
                        {
                            if (action == MotionEvent.ACTION_DOWN)
                            {
                                mScrollY = event.getY();
                                mTouchDown = true;
                            }
                            else if ((action == MotionEvent.ACTION_MOVE) && mTouchDown)
                            {
                                int disY = (int) (event.getY() - mScrollY);
                                if (disY != 0)
                                {
                                    doMove(disY / mScrollSpeed);

                                    if (!(mDrawingStart))
                                    {
                                        mDrawingStart = true;
                                        if (mScrollListener != null)
                                        {
                                            if (((mYOffset > 0))
                                                    && (mYOffset <= mSubViewUpHeight))
                                            {
                                                mScrollListener.onScrollStart(0);
                                            }
                                            else if (((mYOffset < 0))
                                                    && (mYOffset >= -mSubViewDownHeight))
                                            {
                                                mScrollListener.onScrollStart(1);
                                            }
                                        }
                                    }

                                    // The reference y moves only after a step is applied, so moves
                                    // under one pixel build up until they reach a whole pixel.
                                    mScrollY = event.getY();
                                }
                            }
                        }

                        // On release after a drag, the last step's direction decides the outcome.
                        // A downward step opens the up drawer or closes the down one, and an
                        // upward step closes the up drawer or opens the down one. Example: an up
                        // drawer dragged to 120 of 200 with a last downward step snaps open to
                        // 200.
                        if ((action == MotionEvent.ACTION_UP)
                                || (action == MotionEvent.ACTION_CANCEL))
                        {
                            if (mDrawingStart)
                            {
                                if (direction == Orientation.UP)
                                {
                                    if (mYOffset > 0)
                                    {
                                        close(0);
                                        if (mScrollListener != null)
                                        {
                                            mScrollListener.onScrollStop(0);
                                        }
                                    }
                                    else if (mYOffset < 0)
                                    {
                                        open(1);
                                        if (mScrollListener != null)
                                        {
                                            mScrollListener.onScrollStop(1);
                                        }
                                    }
                                }
                                else if (direction == Orientation.DOWN)
                                {
                                    if (mYOffset > 0)
                                    {
                                        open(0);
                                        if (mScrollListener != null)
                                        {
                                            mScrollListener.onScrollStop(0);
                                        }
                                    }
                                    else if (mYOffset < 0)
                                    {
                                        close(1);
                                        if (mScrollListener != null)
                                        {
                                            mScrollListener.onScrollStop(1);
                                        }
                                    }
                                }
                                // An UNKNOWN direction, left when open() fires during the drag,
                                // settles nothing but still ends the drag.
                                mDrawingStart = false;
                            }
                            else
                            {
                                // Without a drag, half the drawer height decides. With H = 200, an
                                // offset of 100 closes and 101 opens; with D = 150, -75 closes and
                                // -76 opens. A release on a fully open drawer calls open() again
                                // and notifies the open listener once more.
                                if ((mYOffset <= (mSubViewUpHeight / 2)) && (mYOffset > 0))
                                {
                                    close(0);
                                }
                                else if (mYOffset > (mSubViewUpHeight / 2))
                                {
                                    open(0);
                                }
                                else if ((mYOffset < 0)
                                        && (mYOffset >= (-mSubViewDownHeight / 2)))
                                {
                                    close(1);
                                }
                                else if (mYOffset < (-mSubViewDownHeight / 2))
                                {
                                    open(1);
                                }
                            }

                            // Every release or cancel also performs a click on the main view,
                            // whether or not it was dragged.
                            if (mMainView != null)
                            {
                                mMainView.performClick();
                            }

                            if (Build.VERSION.SDK_INT < 11)
                            {
                                mScrollY = 0;
                                mTouchDown = false;
                            }
                        }
                    }

                    // The detector's result becomes the listener's return value; because onDown
                    // returns true, the listener claims the gesture.
                    return mGestureDetector.onTouchEvent(event);
                }
            });
        }
    }

    /**
     * Places the children from the offset. At 0 both drawers are hidden and the main view sits at
     * the top. A positive offset puts the up drawer in [0, offset] with the main view starting
     * below it. A negative offset puts the down drawer in the bottom -offset pixels of mHeight,
     * and the main view ends where the drawer begins. If that side's drawer is null, the main view
     * is not placed again.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        View viewUp = mSubViewUp;
        View viewDown = mSubViewDown;
        View viewMain = mMainView;

        if (mYOffset == 0)
        {
            if ((viewUp) != null)
            {
                viewUp.setVisibility(View.GONE);
            }
            if ((viewDown) != null)
            {
                viewDown.setVisibility(View.GONE);
            }

            viewMain.layout(0, 0, viewMain.getMeasuredWidth(), viewMain.getMeasuredHeight());
        }
        else if (mYOffset > 0)
        {
            if ((viewUp) != null)
            {
                viewUp.setVisibility(View.VISIBLE);
                if ((viewDown) != null)
                {
                    viewDown.setVisibility(View.GONE);
                }

                viewUp.layout(0, 0, (viewUp.getMeasuredWidth()), mYOffset);
                viewMain.layout(0, mYOffset, viewMain.getMeasuredWidth(), mYOffset
                        + viewMain.getMeasuredHeight());
            }
        }
        else if (mYOffset < 0)
        {
            if ((viewDown) != null)
            {
                viewDown.setVisibility(View.VISIBLE);
                if ((viewUp) != null)
                {
                    viewUp.setVisibility(View.GONE);
                }

                // Example: mHeight = 800, offset -200 and main view measured at 600 give the main
                // view 0..600 and the down drawer 600..800. A main view measured taller gets a
                // negative top, so its bottom still meets the drawer.
                viewMain.layout(0, (mHeight - viewMain.getMeasuredHeight() + mYOffset),
                        viewMain.getMeasuredWidth(), mHeight + mYOffset);
                viewDown.layout(0, mHeight + mYOffset,
                        (viewDown.getMeasuredWidth()), mHeight);

            }
        }
    }

    /**
     * Measures each drawer first at its natural size to refresh the full extents, then measures
     * the visible drawer exactly to the offset and the main view to the remaining height. It
     * always reports the spec sizes as its own size. The main view must be a LinearLayout, or the
     * cast throws.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Kept for enableDrawer, which measures restored drawers outside a measure pass.
        mWidthMeasureSpec = widthMeasureSpec;
        mHeightMeasureSpec = heightMeasureSpec;

        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

        View viewUp = mSubViewUp;
        View viewDown = mSubViewDown;
        LinearLayout viewMain = (LinearLayout) mMainView;

        if (viewUp != null)
        {
            measureChild(viewUp, widthMeasureSpec, heightMeasureSpec);
            mSubViewUpHeight = viewUp.getMeasuredHeight();
        }
        if (viewDown != null)
        {
            measureChild(viewDown, widthMeasureSpec, heightMeasureSpec);
            mSubViewDownHeight = viewDown.getMeasuredHeight();
        }

        if (mYOffset == 0)
        { // close==true,open==false
            int widthMeasure = MeasureSpec.makeMeasureSpec(widthSpecSize, widthSpecMode);
            int heightMeasure = MeasureSpec.makeMeasureSpec(heightSpecSize,
                    heightSpecMode);

            viewMain.measure(widthMeasure, heightMeasure);
            // Only the closed pass records mHeight, so negative-offset layouts use the height from
            // the last pass with the offset at 0.
            mHeight = viewMain.getMeasuredHeight();
        }
        else if (mYOffset > 0)
        {

            if ((viewUp) != null)
            {
                int upWidthMeasure = MeasureSpec.makeMeasureSpec(widthSpecSize,
                        MeasureSpec.EXACTLY);
                // The earlier natural measure already set mSubViewUpHeight; this second measure
                // sizes the drawer to exactly its visible part. Example: offset 120 with a
                // 200-pixel drawer gives the drawer 120 and the main view heightSpecSize - 120.
                int upHeightMeasure = MeasureSpec.makeMeasureSpec(mYOffset,
                        MeasureSpec.EXACTLY);
                viewUp.measure(upWidthMeasure, upHeightMeasure);

                int downWidthMeasure = MeasureSpec.makeMeasureSpec(widthSpecSize,
                        widthSpecMode);
                int downHeightMeasure = MeasureSpec.makeMeasureSpec(heightSpecSize
                        - mYOffset, heightSpecMode);
                viewMain.measure(downWidthMeasure, downHeightMeasure);
            }
        }
        else if (mYOffset < 0)
        {
            if ((viewDown) != null)
            {
                int upWidthMeasure = MeasureSpec.makeMeasureSpec(widthSpecSize,
                        MeasureSpec.EXACTLY);
                int upHeightMeasure = MeasureSpec.makeMeasureSpec(-mYOffset,
                        MeasureSpec.EXACTLY);
                viewDown.measure(upWidthMeasure, upHeightMeasure);

                int downWidthMeasure = MeasureSpec.makeMeasureSpec(widthSpecSize,
                        widthSpecMode);
                // UNSPECIFIED lets the main view report a height larger than the space above the
                // drawer, and onLayout then pushes its top above 0.
                int downHeightMeasure = MeasureSpec.makeMeasureSpec(heightSpecSize
                        + mYOffset, MeasureSpec.UNSPECIFIED);
                viewMain.measure(downWidthMeasure, downHeightMeasure);

                // 如果发现这里的子类viewMain在滑动后
                // 它的高度没有变，要强制将他的高度设置给它
                // 设置为它的中间布局一样
                if ((heightSpecSize + mYOffset) > (viewMain.getMeasuredHeight()))
                {
                    downHeightMeasure = MeasureSpec.makeMeasureSpec(heightSpecSize
                            + mYOffset, heightSpecMode);
                    viewMain.measure(downWidthMeasure, downHeightMeasure);
                }
            }
        }

        setMeasuredDimension(widthSpecSize, heightSpecSize); // 必须能够设置一个宽度和高度
    }

    /**
     * Commits the open state for one drawer, requests a relayout, notifies the open listener and
     * sends an accessibility event.
     */
    public synchronized void open(int nType)
    {
        openDrawer(nType);

        invalidate();
        requestLayout();

        if (mDrawerOpenListener != null)
        {
            mDrawerOpenListener.onDrawerOpen(nType);
        }

        // 用于告诉辅助工具
        sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
    }

    /**
     * Null is ignored, so a listener once set cannot be removed through this setter; each listener
     * type holds a single listener.
     */
    public void setOnAnimationListener(OnAnimationListener glistener)
    {
        if (glistener != null)
        {
            mAnimListener = glistener;
        }
    }

    /**
     * Follows the same null rule as setOnAnimationListener.
     */
    public void setOnDrawerCloseListner(OnDrawerCloseListner glistener)
    {
        if (glistener != null)
        {
            mDrawerCloseListener = glistener;
        }
    }

    public void setOnDrawerOpenListner(OnDrawerOpenListner glistener)
    {
        if (glistener != null)
        {
            mDrawerOpenListener = glistener;
        }
    }

    public void setOnScrollListener(OnScrollListener glistener)
    {
        if (glistener != null)
        {
            mScrollListener = glistener;
        }
    }

    /**
     * Replaces only the view reference. Its height as a drag limit is picked up on the next
     * onMeasure, and a stash left by disableDrawer is not touched.
     */
    public void setSubViewDown(View view)
    {
        mSubViewDown = view;
    }

    public void setSubViewUp(View view)
    {
        mSubViewUp = view;
    }

    /**
     * Static, with a weak reference, so queued step messages do not keep the layout reachable;
     * once the layout is collected, pending steps are dropped.
     */
    private static class AnimationHandler extends Handler
    {
        private WeakReference<SlideLayout> mLayout;

        public AnimationHandler(SlideLayout layout)
        {
            mLayout = new WeakReference<SlideLayout>(layout);
        }

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_ANIMATION:
                {
                    Bundle bundle = msg.getData();
                    // Missing keys would read as 0 and false, meaning the up drawer closing; both
                    // send sites always set them.
                    int type = bundle.getInt(ANIMATION_TYPE);
                    boolean direction = bundle.getBoolean(ANIMATION_DIRECTION);

                    if (mLayout != null)
                    {
                        SlideLayout layout = mLayout.get();
                        if (layout != null)
                        {
                            layout.doAnimation(type, direction);
                        }
                    }
                    break;
                }
            }
        }

    }

    /**
     * Matches the clicked view's id against the handle ids from XML, so a handle with another id
     * does nothing. The withanimation attribute picks animated or instant toggling, and if both
     * ids are equal the up drawer wins.
     */
    private class onHandleClickListener implements OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            int id = v.getId();
            if (mWithAnimation)
            {
                if (id == mHandleUpId)
                {
                    toggleAnimation(0);
                }
                else if (id == mHandleDownId)
                {
                    toggleAnimation(1);
                }
            }
            else
            {
                if (id == mHandleUpId)
                {
                    toggle(0);
                }
                else if (id == mHandleDownId)
                {
                    toggle(1);
                }
            }
        }
    }

    /**
     * Evaluates the curve at the current step index, truncating toward zero, then advances the
     * index. The index stops at ANIMATION_TIME, so later calls keep returning the end position
     * until cleanAnimation resets it.
     */
    private void incrementAnimation(int nType)
    {
        float a;
        float v;

        if (nType == UP_DRAWER)
        {
            a = mAnimationUpAcceleration;
            v = mAnimationUpVelocity;
        }
        else
        {
            a = mAnimationDownAcceleration;
            v = mAnimationDownVelocity;
        }
        // Example: closing down with D = 150 gives a = -3, v = 30 and offset -150, so t = 1 gives
        // (int)(-150 + 30 - 1.5) = -121.
        mAnimationPosition = (int) (mAnimationOffest + v
                * animation_time_counter + 0.5f * a * animation_time_counter
                * animation_time_counter);

        if (animation_time_counter < ANIMATION_TIME)
        {
            animation_time_counter++;
        }
    }
}
