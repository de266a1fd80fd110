/*
 * Base assistant view that passes window-level actions (finish, close, relayout, action state) to
 * the relayout handler set by the hosting window. It ties its own lifetime to license updates:
 * onCreate registers it as a license observer and onDestroy unregisters it.
 */
package com.zenrivio.floatingwindow;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.intel.android.log.Logger;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.license.LicenseObserver;

public abstract class AbstractBaseAssistantView extends FrameLayout implements IBaseAssistantView, LicenseObserver {
	
	private static final String TAG = "AbstractBaseAssistantView";
	
	protected boolean mIsAssistantEnabled;
	protected boolean mIsHidden;
	/**
	 * Set by the popup window to 1 when docked on the right edge and 0 on the left; starts at 1.
	 */
	protected int mDirection = 1;
	/**
	 * Null until the host window calls setUpdateViewRelayoutCallback and null again after
	 * teardown, so each forwarding method below checks it and otherwise does nothing.
	 */
	protected IBaseAssistantView.IRelayoutHandler mRelayoutHandler;



	public AbstractBaseAssistantView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.d(TAG, "the thread id is " + Thread.currentThread().getName());
		}
	}

	public AbstractBaseAssistantView(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.d(TAG, "the thread id is " + Thread.currentThread().getName());
		}
	}

	public AbstractBaseAssistantView(Context context) {
		super(context);

		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.d(TAG, "the thread id is " + Thread.currentThread().getName());
		}
	}
	
	protected void setActionDone() {
		if (mRelayoutHandler != null) {
			mRelayoutHandler.setActionState(ActionState.ACTION_DONE);
		}
	}
	
	public void finish() {
		if (mRelayoutHandler != null) {
			mRelayoutHandler.finish();
		}
	}
	
	public void close() {
		if (mRelayoutHandler != null) {
			mRelayoutHandler.close();
		}
	}
	
	/**
	 * Starts the activity first, then asks the host window to dismiss itself; with no handler the
	 * activity still starts but the window stays open.
	 */
	public void startActivityAndFinish(Context context, Intent intent) {
		context.startActivity(intent);
		finish();
	}
	
	public void setAssistantEnabled(boolean enabled) {
		mIsAssistantEnabled = enabled;
		requestLayout();
	}
	
	@Override
	public boolean isAssistantEnabled() {
		return mIsAssistantEnabled;
	}

	@Override
	public void setUpdateViewRelayoutCallback(IBaseAssistantView.IRelayoutHandler handler) {
		mRelayoutHandler = handler;
	}

	@Override
	public void setViewDirection(int direction) {
		// The hook runs only on an actual change, so passing the current direction, or 1 to a new
		// view, calls nothing.
		if (direction != mDirection) {
			mDirection = direction;
			onViewDirectionChanged(mDirection);
		}
	}
	
	protected void onViewDirectionChanged(int direction) {
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.d(TAG, "the direction is " + direction);
		}
	}

	@Override
	public void updateViewLayout() {
		if (mRelayoutHandler != null) {
			mRelayoutHandler.updateViewLayout();
		}
	}

	@Override
	public void onCreate() {
		new LicenseManagerDelegate(getContext()).registerLicenseObserver(this);
		// Called right after registering so the view reflects the current license without waiting
		// for the first change.
		onLicenseChanged();
	}

	@Override
	public void onDestroy() {
		new LicenseManagerDelegate(getContext()).unregisterLicenseObserver(this);
	}

}
