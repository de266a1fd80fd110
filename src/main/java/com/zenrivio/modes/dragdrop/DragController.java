package com.zenrivio.modes.dragdrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.intel.android.log.Logger;

import java.util.ArrayList;

/**
 * Handles one drag at a time. A down touch records the start point, startDrag shows a DragView
 * from that point, and an up touch drops onto the topmost registered target under the finger
 * before the view is removed.
 */
public class DragController {
	private static final String TAG = "DragController";

	/**
	 * Vibration length in milliseconds, played once when a drag starts.
	 */
	private static final int VIBRATE_DURATION = 35;

	/** Reused rectangle for hit testing drop targets. */
	private Rect mRectTemp = new Rect();

	/** Temporary int array. */
	private final int[] mCoordinatesTemp = new int[2];

	/** Screen size in pixels. */
	private DisplayMetrics mDisplayMetrics;

	/** X coordinate of the down event. */
	private float mMotionDownX;

	/** Y coordinate of the down event. */
	private float mMotionDownY;

	/** Current drag view. */
	private DragView mDragView;

	/** X offset from the upper-left corner of the cell to where we touched. */
	private float mTouchOffsetX;

	/** Y offset from the upper-left corner of the cell to where we touched. */
	private float mTouchOffsetY;

	/** Context. */
	private Context mContext;

	/** Object that gets sent back to callbacks when the drag is done. */
	private Object mDragInfo;

	/** The window token used as the parent for the {@link DragView}. */
	private IBinder mWindowToken;

	/** Who can receive drop events. */
	private ArrayList<DropTarget> mDropTargets;

	/**
	 * The view that handles unhandled move events.
	 */
	private View mMoveTarget;

	/** Whether or not we're dragging. */
	private boolean mDragging;

	private Vibrator mVibrator;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            The {@link Context}
	 */
	public DragController(Context context) {
		mDragging = false;
		mDisplayMetrics = new DisplayMetrics();
		mDropTargets = new ArrayList<DropTarget>();
		mContext = context;

		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

	}

	/**
	 * Sets the view that should handle move events.
	 * 
	 * @param view
	 *            View that would like to handle move events.
	 */
	void setMoveTarget(View view) {
		mMoveTarget = view;
	}

	/**
	 * Consumes key events while a drag is in progress.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Consumes every key event while dragging and none otherwise.
		return mDragging;
	}

	/**
	 * Stop dragging without dropping.
	 */
	public void cancelDrag() {
		endDrag();
	}

	/**
	 * Does nothing unless a drag is active, so a second call has no effect.
	 */
	private void endDrag() {
		if (mDragging) {
			mDragging = false;

			if (mDragView != null) {
				mDragView.remove();
				mDragView = null;
			}
		}
	}

	/**
	 * Forwards an unhandled move to the move target, if any.
	 */
	public boolean dispatchUnhandledMove(View focused, int direction) {
		return mMoveTarget != null && mMoveTarget.dispatchUnhandledMove(focused, direction);
	}

	/**
	 * Clamp val to be &gt;= min and &lt; max.
	 * 
	 * @param val
	 *            Value to be clamped.
	 * @param min
	 *            Min value for clamping by.
	 * @param max
	 *            Max value for clamping by.
	 * @return The clamped value.
	 */
	private static int clamp(int val, int min, int max) {
		// Max is exclusive. With max 1080, values of 1080 and above become 1079, and negatives
		// become 0.
		if (val < min) {
			val = min;
		} else if (val >= max) {
			val = max - 1;
		}
		return val;
	}

	/**
	 * Intercepts the touch down event.
	 * 
	 * @param ev
	 *            {@link MotionEvent}
	 * @return True if the event was handled.
	 */
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The screen size is refreshed on every down touch, so each gesture is clamped to the
		// current display size. Before the first down the metrics are all zero, and clamp then
		// returns -1.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			recordScreenSize();
		}

		// Find out where the user touched and clamp the location so we don't
		// consider touches off the screen
		final int screenX = clamp((int) ev.getRawX(), 0, mDisplayMetrics.widthPixels);
		final int screenY = clamp((int) ev.getRawY(), 0, mDisplayMetrics.heightPixels);

		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Remember location of down touch
				mMotionDownX = screenX;
				mMotionDownY = screenY;

				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// The drop runs before endDrag, because endDrag clears mDragging and drops the
				// drag view that drop passes to the target.
				if (mDragging) {
					drop(screenX, screenY);
				}
				endDrag();
				break;
		}
		// While dragging, returning true takes the rest of the gesture from child views so it
		// arrives in onTouchEvent.
		return mDragging;
	}

	/**
	 * Handles touch events while a drag is in progress.
	 */
	public boolean onTouchEvent(MotionEvent ev) {
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "ontouchevent " + ev.getAction() + mDragging);
		}

		if (!mDragging) {
			return false;
		}

		// Find out where the user touched and clamp the location so we don't
		// consider touches off the screen
		final int action = ev.getAction();
		final int screenX = clamp((int) ev.getRawX(), 0, mDisplayMetrics.widthPixels);
		final int screenY = clamp((int) ev.getRawY(), 0, mDisplayMetrics.heightPixels);

		switch (action) {
			case MotionEvent.ACTION_CANCEL:
				cancelDrag();
				break;
			case MotionEvent.ACTION_MOVE:
				Logger.debug(TAG, "action move...");
				// The drag view follows the raw position, not the clamped one.
				mDragView.move((int) ev.getRawX(), (int) ev.getRawY());
				break;
			case MotionEvent.ACTION_DOWN:
				// Remember where the motion event started
				mMotionDownX = screenX;
				mMotionDownY = screenY;

				break;
			case MotionEvent.ACTION_UP:
				if (mDragging) {
					drop(screenX, screenY);
				}
				endDrag();
				break;
		}

		return true;
	}

	/**
	 * Finds the drop target beneath the given point
	 * 
	 * @param x
	 *            X coordinate of drop
	 * @param y
	 *            Y coordinate of drop
	 * @param coordinatesOut
	 *            An outgoing int array with location
	 * @return The drop target or null
	 */
	private DropTarget findDropTarget(int x, int y, int[] coordinatesOut) {
		final Rect r = mRectTemp;
		final ArrayList<DropTarget> dropTargets = mDropTargets;
		final int count = dropTargets.size();
		// Check the most recently added targets first
		for (int i = count - 1; i >= 0; i--) {
			final DropTarget target = dropTargets.get(i);

			// Get the hit rect of the target
			target.getHitRect(r);

			// Move the hit rect to the target's position on screen
			target.getLocationOnScreen(coordinatesOut);
			// getHitRect is in parent coordinates. Shifting it by the screen location minus
			// left/top moves it to screen coordinates: left 100 with screen x 140 moves a hit rect
			// starting at 100 to 140.
			r.offset(coordinatesOut[0] - target.getLeft(), coordinatesOut[1] - target.getTop());

			if (r.contains(x, y)) {
				// Convert the coordinates to be relative to the target
				coordinatesOut[0] = x - coordinatesOut[0];
				coordinatesOut[1] = y - coordinatesOut[1];
				return target;
			}
		}
		return null;
	}

	/**
	 * Returns true whenever a target lies under the point, even if it refused the drop. onDrop
	 * runs only when acceptDrop agrees.
	 */
	private boolean drop(float x, float y) {
		// Find the drop target if it's under the drop point
		final DropTarget dropTarget = findDropTarget((int) x, (int) y, mCoordinatesTemp);
		if (dropTarget != null) {
			if (dropTarget.acceptDrop(mCoordinatesTemp[0], mCoordinatesTemp[1], (int) mTouchOffsetX,
					(int) mTouchOffsetY, mDragView, mDragInfo)) {
				dropTarget.onDrop(mCoordinatesTemp[0], mCoordinatesTemp[1], (int) mTouchOffsetX,
						(int) mTouchOffsetY, mDragView, mDragInfo);
			}
			return true;
		}
		return false;
	}

	/**
	 * Gets the bitmap version of the specified view
	 * 
	 * @param v
	 *            The {@link View}
	 * @return The bitmap
	 */
	private Bitmap getViewBitmap(View v) {
		// Clearing focus and pressed state keeps those highlights out of the captured image.
		v.clearFocus();
		v.setPressed(false);

		// Save the view's drawing cache setting
		final boolean willNotCache = v.willNotCacheDrawing();
		v.setWillNotCacheDrawing(false);

		// Reset the drawing cache background color to fully transparent
		// for the duration of this operation
		final int color = v.getDrawingCacheBackgroundColor();
		// With a transparent cache background only the view's own pixels are captured. A cache
		// built with another color is destroyed so it is rebuilt with this one.
		v.setDrawingCacheBackgroundColor(0x00000000);

		if (color != 0) {
			v.destroyDrawingCache();
		}
		v.buildDrawingCache();
		Bitmap cacheBitmap = v.getDrawingCache();
		if (cacheBitmap == null) {
			if (Logger.isLoggable(TAG, Log.ERROR)) {
				Logger.error(TAG, "failed getViewBitmap(" + v + ")", new RuntimeException());
			}
			return null;
		}

		// The copy is needed because destroyDrawingCache below frees the cache bitmap.
		final Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);

		// Restore the view
		v.destroyDrawingCache();
		v.setWillNotCacheDrawing(willNotCache);
		v.setDrawingCacheBackgroundColor(color);

		return bitmap;
	}

	/**
	 * Records the screen size.
	 */
	private void recordScreenSize() {
		((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
				.getMetrics(mDisplayMetrics);
	}

	/**
	 * Starts a drag.
	 * 
	 * @param v
	 *            The view that is being dragged
	 * @param dragInfo
	 *            An object that represents the data being dragged
	 */
	public void startDrag(View v, Object dragInfo) {
		Bitmap b = getViewBitmap(v);

		if (b == null) {
			// No drawing cache available
			return;
		}

		final int[] loc = mCoordinatesTemp;
		v.getLocationOnScreen(loc);
		// The whole bitmap is used as the texture, placed at the view's screen location.
		startDrag(b, loc[0], loc[1], 0, 0, b.getWidth(), b.getHeight(), dragInfo);

		b.recycle();
	}

	/**
	 * Starts a drag.
	 * 
	 * @param b
	 *            The bitmap to display as the drag image.
	 * @param screenX
	 *            The x position on screen where the drag started.
	 * @param screenY
	 *            The y position on screen where the drag started.
	 * @param textureLeft
	 *            The left bound of the sub-texture to draw for the drag image.
	 * @param textureTop
	 *            The top bound of the sub-texture to draw for the drag image.
	 * @param textureWidth
	 *            The width of the sub-texture to draw for the drag image.
	 * @param textureHeight
	 *            The height of the sub-texture to draw for the drag image.
	 * @param dragInfo
	 *            An object that represents the data being dragged
	 */
	public void startDrag(Bitmap b, int screenX, int screenY, int textureLeft, int textureTop,
			int textureWidth, int textureHeight, Object dragInfo) {
		// The registration point is the touch position relative to the drag origin. A down at x
		// 250 on a view at x 200 gives 50, and the same offset is passed to drop targets as the
		// touch offset.
		int registrationX = ((int) mMotionDownX) - screenX;
		int registrationY = ((int) mMotionDownY) - screenY;

		mTouchOffsetX = mMotionDownX - screenX;
		mTouchOffsetY = mMotionDownY - screenY;

		mDragging = true;
		mDragInfo = dragInfo;

		mVibrator.vibrate(VIBRATE_DURATION);

		mDragView = new DragView(mContext, b, registrationX, registrationY, textureLeft, textureTop, textureWidth,
				textureHeight, this);
		// Uses the token from setWindowToken, which is null until that is called.
		mDragView.show(mWindowToken, (int) mMotionDownX, (int) mMotionDownY);
	}

	/**
	 * Add a drop target
	 * 
	 * @param target
	 *            The {@link DropTarget}
	 */
	public void addDropTarget(DropTarget target) {
		mDropTargets.add(target);
	}

	/**
	 * Removes a drop target
	 * 
	 * @param target
	 *            The {@link DropTarget}
	 */
	public void removeDropTarget(DropTarget target) {
		mDropTargets.remove(target);
	}

	/**
	 * Removes all drop targets
	 */
	public void removeAllDropTargets() {
		// Replaces the list rather than clearing it.
		mDropTargets = new ArrayList<DropTarget>();
	}

	/**
	 * Set the window token which can be used as the parent window of the drag
	 * view.
	 * 
	 * @param token
	 *            The {@link IBinder} token
	 */
	public void setWindowToken(IBinder token) {
		mWindowToken = token;
	}
}
