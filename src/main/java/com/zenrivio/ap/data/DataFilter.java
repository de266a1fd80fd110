package com.zenrivio.ap.data;

import android.util.Log;
import com.intel.android.log.Logger;
import com.intel.android.debug.Tracer;

import java.util.ArrayList;

/**
 * Runs doFilter on a background thread, one run at a time. A request that arrives during a run is
 * not queued; only a pending flag is set.
 */
public abstract class DataFilter {

	private static final String TAG = "DataFilter";

	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_ERROR = -1;

	/** Filter Supporter interface **/
	public interface filterSupporter {
		/**
		 * Register/Unregister filter result listener
		 */
		public void regFilterListener(FilterTaskListener l);

		public void unregFilterListener(FilterTaskListener l);

		public void filterData(String keyWords);

		public void filterFinish();

		public boolean hasPendingFilterRequest();

	}

	/** Listener definition for Filter running */
	public interface FilterTaskListener {

		/** A new progress is updated */
		public void onProgressUpdate();

		/** When the filter start */
		public void onPreExcecute();

		/** The filter run post execute */
		public void onPostExcecute();
	}

	private volatile boolean mIsFiltering = false;
	private volatile boolean mHasPendingRequest = false;
	private ArrayList<FilterTaskListener> mTaskListeners = new ArrayList<FilterTaskListener>();

	/**
	 * Called on the filter thread, not the UI thread. Listeners must post to the UI themselves.
	 */
	private void notifyPostExcecute() {
		synchronized (mTaskListeners) {
			int size = mTaskListeners.size();
			for (int i = 0; i < size; ++i) {
				mTaskListeners.get(i).onPostExcecute();
			}
		}
	}

	private void notifyPreExcecute() {
		synchronized (mTaskListeners) {
			int size = mTaskListeners.size();
			for (int i = 0; i < size; ++i) {
				mTaskListeners.get(i).onPreExcecute();
			}
		}
	}

	/** Return true in the filter is working, else return false */
	public boolean isFiltering() {
		return mIsFiltering;
	}

	/** Check if there is pending request */
	public boolean hasPendingRequest() {
		return mHasPendingRequest;
	}

	/** Do real filter in the sub-class */
	protected abstract void doFilter(String keyWords);

	/** Load full data. */
	public abstract int loadData();

	/**
	 * Register filter result listener
	 */
	public void regFilterListener(FilterTaskListener l) {
		synchronized (mTaskListeners) {
			// Null and duplicate listeners are ignored, so each listener is called once per event.
			if (l != null && !mTaskListeners.contains(l)) mTaskListeners.add(l);
		}
	}

	/**
	 * Unregister filter result listener
	 */
	public void unregFilterListener(FilterTaskListener l) {
		synchronized (mTaskListeners) {
			if (l != null) mTaskListeners.remove(l);
		}
	}

	/** Send a request to filter the data */
	public synchronized boolean requestFilter(final String keyWords) {
		// Returns false when deferred. The deferred keyWords are dropped; callers can check
		// hasPendingRequest after onPostExcecute and request again.
		boolean ret = true;
		if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.debug(TAG, "requestFilter keyWords:" + keyWords + " " + mIsFiltering);
		/** if itis in the middle of thing, record the flag for pending request */
		if (mIsFiltering) {
			mHasPendingRequest = true;
			ret = false;
			if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.debug(TAG, "requestFilter mHasPendingRequest:"
					+ mHasPendingRequest);
		} else {
			// Starting a new run satisfies any earlier deferred request.
			if (mHasPendingRequest) {
				mHasPendingRequest = false;
			}
			if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.debug(TAG, "requestFilter mHasPendingRequest:"
					+ mHasPendingRequest);
			mIsFiltering = true;
			Thread filterThread = new Thread() {

				@Override
				public void run() {
					long ts = Tracer.startTrace("DataFilter.requestFilter()");
					if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.debug(TAG, "requestFilter mIsFiltering:"
							+ mIsFiltering);
					notifyPreExcecute();
					doFilter(keyWords);
					// Cleared before onPostExcecute, so a listener can call requestFilter from
					// that callback and start a new run.
					mIsFiltering = false;
					if (Logger.isLoggable(TAG, Log.DEBUG)) Logger.debug(TAG, "requestFilter mIsFiltering:"
							+ mIsFiltering);
					notifyPostExcecute();
					Tracer.endTrace("DataFilter.requestFilter()", ts);
				}
			};
			// Low priority so filtering does not compete with UI work.
			filterThread.setPriority(Thread.MIN_PRIORITY);
			filterThread.start();
		}
		return ret;
	}

}
