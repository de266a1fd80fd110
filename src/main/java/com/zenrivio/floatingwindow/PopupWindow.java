/*
 * Shows a content view as a separate sub-panel window through WindowManager, placed at given
 * coordinates over the window that owns a parent view's token. The setters only store values.
 * showAtLocation turns them into LayoutParams, with flags from computeFlags. When a background is
 * set, it wraps the content in a PopupViewContainer, then adds the resulting root view. update
 * later patches the live params of the shown window and pushes them only when something differs.
 * dismiss removes the window and unwraps the content so it can be shown again.
 */
package com.zenrivio.floatingwindow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class PopupWindow {

    private static final String TAG = "PopupWindow";

    /**
     * When non-null, the content is wrapped in a PopupViewContainer that draws this background;
     * when null, the content view is added directly and gets none of the container's back-key or
     * outside-touch dismissal.
     */
    private Drawable mBackground;
    private boolean mFocusable;
    private boolean mTouchable = true;
    private boolean mOutsideTouchable = false;
    /**
     * Read only by update, where a negative value replaces the requested width in the live params;
     * any other value leaves mLastWidth in charge.
     */
    private int mWidthMode;
    private int mHeightMode;
    private int mLastWidth;
    private int mLastHeight;
    /**
     * True from showAtLocation until dismiss; it keeps the window from being added twice or
     * removed twice.
     */
    private boolean mIsShowing;
    private boolean mClippingEnabled = true;
    /**
     * The view actually added to WindowManager, either mContentView itself or the container
     * wrapping it; set to null on dismiss.
     */
    private View mRootView;
    private View mContentView;
    private WindowManager mWindowManager;

    private boolean mNotTouchModal;
    private Context mContext;
    private int mWidth;
    private int mHeight;
    private int mAnimationStyle;


    private OnDismissListener mOnDismissListener;

    /**
     * Context and WindowManager are both taken from the content view; with a null view both stay
     * null, and showAtLocation then does nothing because it requires mContentView.
     */
    public PopupWindow(View contentView) {
        mContentView = contentView;
        if (mContext == null && mContentView != null) {
            mContext = mContentView.getContext();
        }

        if (mWindowManager == null && mContext != null) {
            mWindowManager = (WindowManager) mContext.getSystemService(
                    Context.WINDOW_SERVICE);
        }
    }

    /**
     * These five bits of curFlags are cleared, and every other bit carries over. Each field
     * below can then add its bit, so update() recomputes from the live params to apply setter
     * changes.
     */
    private int computeFlags(int curFlags) {
        curFlags &= ~(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        if (!mFocusable) {
            curFlags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        if (!mTouchable) {
            curFlags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
        if (mOutsideTouchable) {
            curFlags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        }
        if (!mClippingEnabled) {
            curFlags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        }

        if (mNotTouchModal) {
            curFlags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        }
        return curFlags;
    }

    private WindowManager.LayoutParams createPopupLayout(IBinder token) {
        WindowManager.LayoutParams p = new WindowManager.LayoutParams();
        p.gravity = Gravity.LEFT | Gravity.TOP;
        p.format = PixelFormat.TRANSLUCENT;
        p.flags = computeFlags(p.flags);
        // A sub-panel window is attached to the window identified by token, so the token must come
        // from a view that is already attached.
        p.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL;
        p.token = token;
        // The animation style is read once here; later setAnimationStyle calls reach a shown
        // window only through update.
        p.windowAnimations = mAnimationStyle;
        p.setTitle("PopupWindow:" + Integer.toHexString(hashCode()));
        return p;
    }

    private void preparePopup(WindowManager.LayoutParams p) {

        // If any of these is missing this only logs, and mRootView keeps whatever value it had.
        if (mContentView == null || mContext == null || mWindowManager == null) {
            Log.d(TAG, "You must specify a valid content view by calling "
                    + "setContentView() before attempting to show the popup.");
        } else {
            if (mBackground != null) {
                // A new container is built on each show; dismiss detaches the content from it
                // again so the content can take a new parent next time.
                final PopupViewContainer popupViewContainer = new PopupViewContainer(mContext);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                popupViewContainer.setBackgroundDrawable(mBackground);
                popupViewContainer.addView(mContentView, params);
                mRootView = popupViewContainer;
            } else {
                mRootView = mContentView;
            }
        }


    }

    public void dismiss() {
        // mIsShowing is cleared before removal, so a dismiss triggered again from inside (for
        // example from the listener) returns at once.
        if (mIsShowing && mRootView != null) {
            mIsShowing = false;
            try {
                mWindowManager.removeViewImmediate(mRootView);
            } finally {
                // A view can have only one parent, so leaving the content inside the old container
                // would make the next show's addView fail.
                if (mRootView != mContentView && mRootView instanceof ViewGroup) {
                    ((ViewGroup) mRootView).removeView(mContentView);
                }
                mRootView = null;
                if (mOnDismissListener != null) {
                    mOnDismissListener.onDismiss();
                }
            }
        }
    }

    public void setAnimationStyle(int animationStyle) {
        mAnimationStyle = animationStyle;
    }

    public void setBackgroundDrawable(Drawable background) {
        mBackground = background;
    }

    public void setFocusable(boolean focusable) {
        mFocusable = focusable;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }

    public void setOutsideTouchable(boolean b) {
        mOutsideTouchable = b;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    /**
     * Does nothing while already shown. gravity replaces the LEFT|TOP set in createPopupLayout and
     * decides which edges x and y are offsets from; width and height come from setWidth and
     * setHeight and are 0 if never set.
     */
    public void showAtLocation(View parent, int gravity, int x, int y) {
        if (!mIsShowing && mContentView != null) {
            mIsShowing = true;
            // getWindowToken returns the token of the window parent is attached to, and null if
            // parent is not attached yet.
            final WindowManager.LayoutParams p = createPopupLayout(parent.getWindowToken());
            // Must run before addView because it decides which view becomes mRootView.
            preparePopup(p);
            p.x = x;
            p.y = y;
            p.gravity = gravity;
            p.width = mWidth;
            p.height = mHeight;
            if (mContext != null) {
                p.packageName = mContext.getPackageName();
            }
            mWindowManager.addView(mRootView, p);
        }
    }

    /**
     * A width or height of -1 keeps the current value; other values are stored even when not
     * shown, so the next showAtLocation uses them. Position, animation style and flags are
     * compared with the live params, and updateViewLayout runs only if one differs or force is
     * true.
     */
    public void update(int x, int y, int width, int height, boolean force) {
        boolean needUpdate = force;
        if (width != -1) {
            mLastWidth = width;
            setWidth(mLastWidth);
        }

        if (height != -1) {
            mLastHeight = height;
            setHeight(mLastHeight);
        }

        if (!mIsShowing || mContentView == null) {
            return;
        }

        // These are the params passed to addView, which WindowManager sets on the root view, so
        // editing them edits the live window's layout.
        final WindowManager.LayoutParams p =
                (WindowManager.LayoutParams) mRootView.getLayoutParams();


        // Example: while showing with p.width 200, update(10, 20, 300, -1, false) stores 300 in
        // mLastWidth; newWidth is 300 unless mWidthMode is negative, so p.width becomes 300 and
        // needUpdate is set, while the height block is skipped.
        int newWidth = mWidthMode < 0 ? mWidthMode : mLastWidth;

        if (width != -1 && p.width != newWidth) {
            mLastWidth = newWidth;
            p.width = newWidth;
            needUpdate = true;
        }

        int newHeight = mHeightMode < 0 ? mHeightMode : mLastHeight;
        if (height != -1 && p.height != newHeight) {
            mLastHeight = newHeight;
            p.height = mLastHeight;
            needUpdate = true;
        }

        if (p.x != x) {
            p.x = x;
            needUpdate = true;
        }
        if (p.y != y) {
            p.y = y;
            needUpdate = true;
        }

        int newAnim = mAnimationStyle;
        if (newAnim != p.windowAnimations) {
            p.windowAnimations = newAnim;
            needUpdate = true;
        }

        // computeFlags keeps unrelated bits of the live flags, so for example setFocusable(true)
        // after showing clears FLAG_NOT_FOCUSABLE here and triggers an update.
        final int newFlags = computeFlags(p.flags);
        if (newFlags != p.flags) {
            p.flags = newFlags;
            needUpdate = true;
        }

        if (needUpdate) {
            mWindowManager.updateViewLayout(mRootView, p);
        }
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    /**
     * Wraps the content when a background is set and adds dismissal on Back and on touches outside
     * the content.
     */
    private class PopupViewContainer extends FrameLayout {

        public PopupViewContainer(Context context) {
            super(context);
        }


        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Back is tracked from its first DOWN and dismisses only on the matching, non-canceled
            // UP; repeated DOWNs and untracked UPs fall through to normal dispatch.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                KeyEvent.DispatcherState keyDispatcherState = getKeyDispatcherState();
                // Without a dispatcher state, as when the view is not attached, Back is not
                // tracked at all.
                if (keyDispatcherState == null) {
                    return super.dispatchKeyEvent(event);
                }
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getRepeatCount() == 0) {
                    KeyEvent.DispatcherState state = getKeyDispatcherState();
                    if (state != null) {
                        state.startTracking(event, this);
                    }
                    return true;
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    KeyEvent.DispatcherState state = getKeyDispatcherState();
                    if (state != null && state.isTracking(event) && !event.isCanceled()) {
                        dismiss();
                        return true;
                    }
                }
                return super.dispatchKeyEvent(event);
            } else {
                return super.dispatchKeyEvent(event);
            }

        }


        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            final int x = (int) event.getX();
            final int y = (int) event.getY();

            // Coordinates are relative to this container, so a DOWN with negative or out-of-size
            // coordinates landed outside the popup's content.
            if ((event.getAction() == MotionEvent.ACTION_DOWN)
                    && ((x < 0) || (x >= getWidth()) || (y < 0) || (y >= getHeight()))) {
                dismiss();
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                dismiss();
                return true;
            } else {
                return super.onTouchEvent(event);
            }

        }

        @Override
        public void sendAccessibilityEvent(int eventType) {
            // Forwards accessibility events to the content view so it, rather than the wrapper, is
            // reported as their source.
            if (mContentView != null) {
                mContentView.sendAccessibilityEvent(eventType);
            } else {
                super.sendAccessibilityEvent(eventType);
            }
        }
    }
}
