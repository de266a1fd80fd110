package com.zenrivio.endprotection;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.monitor.TopAppMonitor;

import java.util.Iterator;
import java.util.Set;

/**
 * This class is the abstract base class of all types of End Protection managers.
 */
public abstract class AbsEndProtectionMgr implements TopAppMonitor.OnTopAppChangedListener {

    /**
     * One of these is returned by getBlockPriority and passed to registerListener.
     */
    protected static final int BLOCK_PRIORITY_LOW = 0x0001;
    protected static final int BLOCK_PRIORITY_HIGH = 0x0002;
	/**
	 * Logger tag for this class.
	 */
	private static final String TAG = "AbsEndProtectionMgr";
	/**
	 * Delay time for scheduled execution of block checking.
	 */
	private static final long BLOCK_CHECK_DELAY = 500;
	/**
	 * Instance of the context.
	 */
	protected Context mContext;
	/**
	 * Instance of the End Protection DB.
	 */
	protected EndProtectionDB mDB;
	/**
	 * Instance of the top app monitor.
	 */
	protected TopAppMonitor mTopAppMonitor;
	/**
	 * Status of this protection.
	 */
	protected boolean mStarted = false;
	
	/**
	 * Handler for running scheduled commands.
	 */
	private Handler mBlockCheckHandler;
	/**
	 * The runnable for checking if the top app need to be blocked.
	 */
	private final Runnable mBlockCheckRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				TopAppMonitor.TopAppInfo tai = TopAppMonitor.getInstance(mContext).getTopAppInfo();
				// Nothing is done when the top app is unknown or is already at an alert.
				if (tai.packageName == null || isBlocking(tai)) {
					return;
				}
				// Be sure that only one app can trigger end protection alert
				synchronized(this) {
					String app = tai.packageName;
					if (needBlock(app)) {
						startBlockAlert(app);
					}
				}
			} catch (Exception e) {
				// Any failure reposts the check after BLOCK_CHECK_DELAY, so it keeps retrying
				// until one run completes.
				Logger.warn(TAG, "mLockCheckRunnable.run()", e);
				scheduleBlockCheck();
			}
		}
	};
	/** The app that should be skipped as if it is trusted. */
	private String mSkippedApp;
	
	/**
	 * Constructs an instance of End Protection Manager.
	 * @param context the Android context.
	 */
	protected AbsEndProtectionMgr(Context context) {
		// The application context is kept, so a long-lived manager does not hold an Activity.
		mContext = context.getApplicationContext();
		mTopAppMonitor = TopAppMonitor.getInstance(mContext);
		mBlockCheckHandler = AsyncExecutor.getHandler();
	}
	
	/**
	 * Initializes this End Protection manager.
	 */
	public synchronized void init() {
		// mDB must be set before switchProtection, because needMonitor reads the trusted list.
		mDB = EndProtectionDB.getInstance(mContext);
		switchProtection();
	}

	/**
	 * Gets the priority of package-block.
	 * @return the priority value.
	 */
	protected abstract int getBlockPriority();

	/**
	 * Gets the set of risky apps.
	 */
	protected abstract Set<String> getRiskyApps();

	/**
	 * Gets if this app need to be blocked.
	 * @param app the name of app to be checked.
	 */
	protected abstract boolean needBlock(String app);
	
	/**
	 * Starts the alert for the blocked app.
	 * @param app the name of package that is blocked.
	 */
	protected abstract void startBlockAlert(String app);
	
	/**
	 * Gets whether the given top App is in blocking state. If user is already
	 * at End Protection alert, another alert should not be triggered.
	 * @param tai information of top app.
	 */
	protected abstract boolean isBlocking(TopAppMonitor.TopAppInfo tai);

	/**
	 * Gets whether this protection need to be started or not.
	 */
	protected boolean needMonitor() {
		// Trusted entries are removed from the returned set itself. The loop returns true at the
		// first untrusted app, so later entries are left unchecked. Example: risky {a, b} with
		// trusted {a} removes a, then returns true on b.
		Set<String> apps = getRiskyApps();
		if (apps == null || apps.size() == 0) {
			return false;
		}
		Set<String> trustApps = mDB.getAllTrustedApps();
		Iterator<String> ite = apps.iterator();
		while (ite.hasNext()) {
			if (trustApps.contains(ite.next())) {
				ite.remove();
				continue;
			}
			return true;
		}
		// This is reached only when every entry was trusted and removed, so it yields false.
		return apps.size() > 0;
	}
	
	/**
	 * Starts this monitor.
	 */
	private synchronized void start() {
		// mStarted prevents registering the same listener twice.
		if (mTopAppMonitor != null && !mStarted) {
			Logger.debug(TAG, "start", null);
			mTopAppMonitor.registerListener(this, getBlockPriority());
			mStarted = true;
		}
	}
	
	/**
	 * Stops this monitor.
	 */
	private synchronized void stop() {
		if (mTopAppMonitor != null && mStarted) {
			Logger.debug(TAG, "stop", null);
			mTopAppMonitor.unregisterListener(this);
			mStarted = false;
		}
	}

	/**
	 * Stops this protection.
	 */
	public synchronized void deinit() {
		stop();
	}
	
	/**
	 * Called when a package is launched.
	 * @param tai contains the top app information.
	 */
	@Override
	public boolean onTopAppChanged(TopAppMonitor.TopAppInfo tai) {
		if (tai == null || tai.packageName == null) {
			return false;
		}
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "onTopAppChanged app = " + tai.packageName, null);
		}
		// Do nothing for this app itself
		if (tai.packageName.equals(mContext.getPackageName())) {
			return false;
		}
		// The skip is one-shot. It is cleared on the first match, so the next launch of that app
		// is checked again.
		if (tai.packageName.equals(mSkippedApp)) {
			mSkippedApp = null;
			return false;
		}
		if (needBlock(tai.packageName)) {
			startBlockAlert(tai.packageName);
			return true;
		}
		return false;
	}

	/**
	 * Post a block check to verify if top app need a block alert.
	 */
	public void scheduleBlockCheck() {
		try {
			// Removing first collapses repeated calls into a single pending check.
			mBlockCheckHandler.removeCallbacks(mBlockCheckRunnable);
			mBlockCheckHandler.postDelayed(mBlockCheckRunnable, BLOCK_CHECK_DELAY);
		} catch (Exception e) {
			Logger.warn(TAG, "scheduleLockCheck()", e);
			// Only the handler is fetched again. This call's check is not reposted.
			mBlockCheckHandler = AsyncExecutor.getHandler();
		}
	}

	public void skipApp(String app) {
		mSkippedApp = app;
	}
	
	/**
	 * Switch status of this protection if needed. If user updates trusted app list,
	 * this method need to be call to re-regist this protection to top app monitor.
	 */
	protected void switchProtection() {
		// Call this after the trusted list changes, so registration follows the current risky and
		// trusted sets.
		if (needMonitor()) {
			start();
		} else {
			stop();
		}
	}
}
