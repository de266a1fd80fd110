/*
 * Turns raw orientation-sensor callbacks into notices about the configuration's screen
 * orientation. Each callback ignores its angle and posts a check to the handler from
 * UiThreadUtils. The check reads the configuration orientation and, only when it differs from the
 * stored value, updates that value and notifies every observer. Callbacks start only after
 * enable(), inherited from OrientationEventListener, is called.
 */
package com.zenrivio.floatingwindow;

import android.content.Context;
import android.util.Log;
import android.view.OrientationEventListener;

import com.intel.android.util.SnapshotList;
import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;

/**
 * Monitor screen orientation
 *
 */
public class ScreenOrientationMonitor extends OrientationEventListener {

	private static final String TAG = "ScreenOrientationMonitor";

	private Context mContext;

	private int mScreenOrientation;

	private final SnapshotList<ScreenOrientationObserver> mObservers = new SnapshotList<ScreenOrientationObserver>();

	/**
	 * Create <code>ScreenOrientationMonitor</code>
	 * 
	 * @param context
	 *            the context
	 */
	public ScreenOrientationMonitor(Context context) {

		super(context);
		// The application context is kept so no activity is held. Reading the starting orientation
		// here means the first sensor callback notifies only on a real change.
		mContext = context.getApplicationContext();
		mScreenOrientation = mContext.getResources().getConfiguration().orientation;

	}

	/**
	 * Add an observer
	 * 
	 * @param observer
	 *            the observer
	 */
	public void addObserver(ScreenOrientationObserver observer) {

		mObservers.add(observer);

	}

	/**
	 * Get the screen orientation
	 * 
	 * @return the screen orientation
	 */
	public int getScreenOrientation() {

		return mScreenOrientation;

	}

	/**
	 * Remove the observer
	 * 
	 * @param observer
	 *            the observer
	 */
	public void removeObserver(ScreenOrientationObserver observer) {

		mObservers.remove(observer);

	}

	@Override
	public void onOrientationChanged(int orientation) {

		checkScreenOrientation();

	}

	private void checkScreenOrientation() {

		// Sensor callbacks arrive often and each posts a check, but observers hear only of actual
		// changes.
		UiThreadUtils.getHandler().post(new Runnable() {

			@Override
			public void run() {

				doCheckScreenOrientation();

			}

		});

	}

	private void doCheckScreenOrientation() {

		Context mmContext = mContext;
		if (null != mmContext) {
			int luScreenOrientation = mmContext.getResources().getConfiguration().orientation;
			if (mScreenOrientation != luScreenOrientation) {
				mScreenOrientation = luScreenOrientation;
				onScreenOrientationChanged();
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.d(TAG, "detect orientation changed... mScreenOrientation = " + mScreenOrientation);
				}
			}
		}

	}

	private void onScreenOrientationChanged() {

		// Observers are called on the handler's thread with a configuration value such as
		// Configuration.ORIENTATION_LANDSCAPE, not the sensor angle.
		for (ScreenOrientationObserver observer : mObservers.getSnapshot()) {
			observer.onOrientationChanged(mScreenOrientation);
		}

	}

	/**
	 * Observer of screen orientation changes
	 */
	public interface ScreenOrientationObserver {

		/**
		 * Callback when screen orientation is changed
		 * 
		 * @param orientation
		 *            the new orientation
		 */
		public void onOrientationChanged(int orientation);

	}

}
