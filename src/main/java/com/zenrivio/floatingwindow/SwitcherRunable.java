/*
 * Flips a ViewSwitcher between its children in a timed loop. start shows the switcher and
 * schedules the first flip after 2 seconds, each run shows the next child and reschedules itself
 * every 5 seconds, and stop cancels the pending run and hides the view. The first start or stop
 * call resets the switcher once, so it begins hidden on its first child.
 */
package com.zenrivio.floatingwindow;

import android.view.View;
import android.widget.ViewSwitcher;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;

public class SwitcherRunable implements Runnable {
	private final static String TAG = "SwitcherRunable";

	private static final long ANIMATION_TIME = 1000;
	private static final long INTERVAL_DELAY_START = 2000;
	private static final long INTERVAL_ICON_SWITCH = 5000;

	private boolean isStarted = false;
	private boolean isInit = false;

	private ViewSwitcher mViewSwitcher = null;
	private Flip3dAnimation outAnimation = null;
	private Flip3dAnimation inAnimation = null;

	public SwitcherRunable(ViewSwitcher viewSwitcher) {

		outAnimation = new Flip3dAnimation(0, 180, 0, 0.5f);
		outAnimation.setDuration(ANIMATION_TIME);
		outAnimation.setFillAfter(false);

		inAnimation = new Flip3dAnimation(-180, 0, 0.5f, 1.0f);
		inAnimation.setDuration(ANIMATION_TIME);
		inAnimation.setFillAfter(false);

		mViewSwitcher = viewSwitcher;
		mViewSwitcher.setOutAnimation(outAnimation);
		mViewSwitcher.setInAnimation(inAnimation);

		mViewSwitcher.setAnimateFirstView(false);

	}

	public boolean isStarted() {
		return isStarted;
	}

	/**
	 * Runs doStop only on the first start or stop call, putting the switcher into its hidden,
	 * first-child state.
	 */
	private void checkInitialize() {

		if (!isInit) {
			isInit = true;
			isStarted = false;

			doStop();
		}
	}

	public void start() {

		checkInitialize();

		if (!isStarted) {

			Logger.debug(TAG, "start switcher..");

			isStarted = true;
			mViewSwitcher.setVisibility(View.VISIBLE);
			UiThreadUtils.postDelayed(this, INTERVAL_DELAY_START);

		}
	}

	public void stop() {

		checkInitialize();

		if (isStarted) {

			Logger.debug(TAG, "stop switcher..");
			isStarted = false;
			doStop();
		}
	}

	/**
	 * Expects the switcher to have at least two children, since it clears the animation on child 0
	 * and child 1.
	 */
	private void doStop() {
		inAnimation.cancel();
		outAnimation.cancel();
		inAnimation.reset();
		outAnimation.reset();

		mViewSwitcher.setVisibility(View.INVISIBLE);
		mViewSwitcher.getChildAt(0).setAnimation(null);
		mViewSwitcher.getChildAt(1).setAnimation(null);
		mViewSwitcher.reset();
		mViewSwitcher.setDisplayedChild(0);
		// Removing the pending callback ends the run loop; without it run would keep rescheduling
		// itself.
		UiThreadUtils.removeCallbacks(this);
	}

	@Override
	public void run() {
		mViewSwitcher.showNext();
		// Reposting here keeps the loop going until doStop removes the callback.
		UiThreadUtils.postDelayed(this, INTERVAL_ICON_SWITCH);
	}

}
