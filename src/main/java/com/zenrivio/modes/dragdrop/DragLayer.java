package com.zenrivio.modes.dragdrop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * A layout that forwards its touch events to a {@link DragController}
 */
public class DragLayer extends RelativeLayout {
	/** Controller which handles touch events. */
	DragController mDragController;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            The {@link Context}
	 * @param attrs
	 *            The {@link AttributeSet}
	 */
	public DragLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// setDragController must be called before the first touch, because both handlers
		// dereference the controller directly.
		return mDragController.onInterceptTouchEvent(ev);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Touches are consumed here only while the controller reports a drag in progress.
		return mDragController.onTouchEvent(ev);
	}


	/**
	 * Sets a drag controller to this instance
	 * 
	 * @param controller
	 *            The {@link DragController}
	 */
	public void setDragController(DragController controller) {
		mDragController = controller;
	}
}
