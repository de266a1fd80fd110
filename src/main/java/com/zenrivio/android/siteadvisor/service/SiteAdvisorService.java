/*
 * Runs a long-lived started service and keeps the current instance in a static field guarded by
 * sSync. It handles four intent actions: go to the foreground, leave the foreground, initialize
 * monitoring, or only start. Below API level M, initialize adds a time-change receiver and matches
 * content observers to the supported browser list. From M on, initialize registers one
 * accessibility listener instead. Separately, a main-thread Handler polls every two seconds while
 * the ChromeTabUtils monitor flag is set, and reopens a saved skipped block page URL in the
 * browser in front. onDestroy undoes every registration and shuts down the observer thread pools.
 */
package com.zenrivio.android.siteadvisor.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.RemoteViews;

import com.intel.android.log.Logger;
import com.zenrivio.android.configuration.Configuration;
import com.zenrivio.android.ui.AboutActivity;
import com.zenrivio.android.util.ChromeTabUtils;
import com.zenrivio.android.util.Log;
import com.zenrivio.android.util.SupportedBrowserInfo;
import com.zenrivio.android.util.Utils;
import com.zenrivio.monitor.MMSAccessibilityManager;
import com.zenrivio.monitor.MMSAccessibilityService;
import com.zenrivio.resources.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background service that watches browser history and Chrome tabs for
 * SiteAdvisor.
 *
 */
public class SiteAdvisorService extends Service {

	/**
	 * Used only to check the log level before logging the incoming action in onStartCommand.
	 */
	private static final String TAG = "SiteAdvisorService";

	/**
	 * Action that puts the service in the foreground
	 */
	static final String ACTION_FOREGROUND = "com.zenrivio.android.siteadvisor"
			+ ".E003DE06_3B70_4490_9C43_D1830D0E4422";

	/**
	 * Action that takes the service out of the foreground
	 */
	static final String ACTION_BACKGROUND = "com.zenrivio.android.siteadvisor"
			+ ".A103DE07_3B80_4490_9D33_D1E830D0E455";

	/**
	 * Action that initializes the monitoring
	 */
	static final String ACTION_INITIALIZE = "com.zenrivio.android.siteadvisor"
			+ ".E103DE07_3B80_4490_9D33_D1E830D0E456";

	/**
	 * Action that only starts the service
	 */
	static final String ACTION_START_SERVICE = "com.zenrivio.android."
			+ "siteadvisor"
			+ ".990E781B_F8E8_4c00_B2C7_18C27EBEB11C";

	/**
	 * Lock for the static instance and for observer, receiver and executor state; getInstance,
	 * toForGround, initialize, loadObservers, onDateChanged, onCreate and onDestroy all hold it.
	 */
	private static final Object sSync = new Object();
	/**
	 * Set last in a successful onCreate and cleared in onDestroy only while it still points to the
	 * object being destroyed, so one instance's teardown never clears another instance's
	 * reference.
	 */
	private static SiteAdvisorService service = null;

	/**
	 * Observers registered with mResolver; loadObservers matches this set to the current supported
	 * browser list, and onDestroy unregisters and clears it.
	 */
	private final HashSet<HistoryObserver> observers =
			new HashSet<HistoryObserver>();

	/**
	 * Set only by initialize below API level M; loadObservers does nothing while it is null.
	 */
	private ContentResolver mResolver;

	/**
	 * Registered on the application context, so onDestroy must unregister it through
	 * getApplicationContext as well.
	 */
	private BroadcastReceiver mBroadcastReceiver;

	/**
	 * Locale recorded in onCreate and updated in onConfigurationChanged, so locale observers run
	 * only on a real change.
	 */
	private Locale mLocale;

	// startForeground / stopForeground are looked up by reflection
	private static final Class<?>[] mStartForegroundSignature = new Class<?>[]{
			int.class, Notification.class};
	private static final Class<?>[] mStopForegroundSignature = new Class<?>[]{
			boolean.class};

	/**
	 * Looked up once in onCreate; both are set back to null if either lookup fails, and the two
	 * foreground helpers then only log.
	 */
	private Method mStartForeground = null;
	private Method mStopForeground = null;
	/**
	 * Argument arrays reused on each Method.invoke call: notification id and Notification for
	 * start, the remove-notification flag for stop.
	 */
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];

	/**
	 * A ten-thread pool and a single-thread pool, created lazily in loadObservers and passed to
	 * every new HistoryObserver; onDestroy shuts both down and nulls them, so a later
	 * loadObservers builds fresh ones.
	 */
	private ExecutorService threadPool = null;
	private ExecutorService threadPoolMain = null;

	/**
	 * Static, so the listener outlives one instance; initialize registers only while it is null,
	 * and onDestroy unregisters it and nulls it.
	 */
	private static MMSAccessibilityService.AccessibilityServiceListener
			mAccessEventListener = null;

	/**
	 * Returns null before onCreate finishes, after onDestroy, or when the application context
	 * failed to initialize.
	 */
	static SiteAdvisorService getInstance() {
		synchronized (sSync) {
			return service;
		}
	}

	/**
	 * Milliseconds between checks: the first check runs 2000 ms after startMonitoringChromeTabs,
	 * and later checks follow every 2000 ms while the flag stays set.
	 */
	private static final int CHROME_TABS_CHECK_INTERVAL = 2000;
	/**
	 * Created during field initialization, so it posts to the looper of the thread that constructs
	 * the service.
	 */
	private final Handler chrometabshandler = new Handler();
	/**
	 * Screen-off receiver; set by registerScreenLockReceiver and nulled again by
	 * unregisterScreenLockReceiver.
	 */
	private BroadcastReceiver screenLockReciever;

	/**
	 * Checks whether chrome activity is on foreground, if so retrieves the
	 * current running processes of all type and checks for sandboxed browser
	 * tabs in it.
	 */
	private void checkSkippedBlockPagesTab() {
		ActivityManager am =
				(ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Only the single top task is read; an empty task list throws here, and the runnable's
		// catch logs that and still reschedules.
		ActivityManager.RunningTaskInfo runInfo = am.getRunningTasks(1).get(0);

		ComponentName activity = runInfo.topActivity;
		List<ActivityManager.RunningAppProcessInfo> procList =
				am.getRunningAppProcesses();

		// Substring match, so any top package whose name contains this text counts as the
		// monitored browser.
		if (activity.getPackageName().contains("com.android.chrome")) {
			// Maps each sandboxed renderer process name to its importance value; ChromeTabUtils
			// receives the whole map to update its tab status.
			HashMap<String, Integer> processNames = new HashMap<>();
			int len = procList.size();
			for (int i = 0; i < len; i++) {
				if (procList.get(i).processName.contains(
						"com.android.chrome:sandboxed_process")) {
					processNames.put(procList.get(i).processName,
							procList.get(i).importance);
				}
			}
			ChromeTabUtils.updateChromeTabStatus(processNames);

			// When a skipped block-page tab is reported, its saved URL is reopened, and monitoring
			// ends whether or not a URL was saved.
			if (ChromeTabUtils.isSkippedBlockPageTab()) {

				String url = ChromeTabUtils.getSkippedBlockPageURL();
				if (url != null) {

					Configuration config = Configuration.getInstance();
					// Returning here skips the flag resets and stopMonitoringChromeTabs, so the
					// runnable checks again on the next tick.
					if (config == null) {
						Log.e("Config was null while "
								+ "attempting to inject skipped block page.");
						return;
					}
					Intent activityin = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					try {
						// The top activity's component is passed along with the ACTION_VIEW
						// intent; a failure is only logged, and the cleanup below still runs.
						Utils.delegate(config.runtime.context, activityin,
								activity);
					} catch (Exception e) {
						Log.e("Unable to send intent to browser in onDetected",
								e);
					}
				}
				ChromeTabUtils.resetChromeStartedFlag();
				ChromeTabUtils.resetSkippedTabSavedFlags(true);
				stopMonitoringChromeTabs();
			}

		} else {
			// Another app is in front, so the started flag is cleared and polling stops.
			ChromeTabUtils.resetChromeStartedFlag();
			stopMonitoringChromeTabs();
		}
	}

	// This is the runnable that does the work.
	// While Chrome tab monitoring is enabled it checks the tabs
	// and re-posts itself every CHROME_TABS_CHECK_INTERVAL ms.
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Checked at the start of every run, so clearing the flag ends the loop even when a
			// callback is already queued.
			if (!ChromeTabUtils.isChromeTabsMonitorEnabled()) {
				return;
			}
			// Any exception is caught, so one failed check does not prevent the repost below.
			try {
				checkSkippedBlockPagesTab();
			} catch (Exception e) {
				Log.e("Exception while checking skipped block page tabs", e);
			}

			// Reached even after stopMonitoringChromeTabs removed callbacks during this run; that
			// repost then exits at the flag check, because stopping set the flag to false.
			chrometabshandler.postDelayed(this, CHROME_TABS_CHECK_INTERVAL);
		}
	};

	/**
	 * Reciever used to stop handler, once the screen is turned off.
	 */
	private void registerScreenLockReceiver() {
		// Stops polling only while the monitor flag is set, so a screen-off after monitoring has
		// ended does nothing.
		screenLockReciever = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				if (ChromeTabUtils.isChromeTabsMonitorEnabled()) {
					stopMonitoringChromeTabs();
				}
			}
		};
		registerReceiver(screenLockReciever,
				new IntentFilter(
						Intent.ACTION_SCREEN_OFF));
	}
	/**
	 * Runs on ACTION_INITIALIZE; repeat calls add no second receiver or listener, but do rerun
	 * loadObservers to add or drop observers as the supported browser list changes.
	 */
	private void initialize() {
		synchronized (sSync) {
			//On Android devices <6, this method initialize and loads the
			// history observers
			// and on Android devices 6+,this method registers the
			// accessibility listener
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				if (mBroadcastReceiver == null) {
					mBroadcastReceiver = new BroadcastReceiver() {
						@Override
						public void onReceive(final Context context,
											  final Intent intent) {
							onDateChanged();
						}
					};

					getApplicationContext().registerReceiver(mBroadcastReceiver,
							new IntentFilter(Intent.ACTION_TIME_CHANGED));
				}

				// Must be set before loadObservers, which returns at once while the resolver is
				// null.
				mResolver = getContentResolver();
				loadObservers();
			} else {
				// The static field keeps a second initialize call from registering another
				// listener.
				if (mAccessEventListener == null) {
					mAccessEventListener = new SAAccessibilityEventListener();
					MMSAccessibilityManager.
							getInstance(getApplicationContext()).
							registerListener(mAccessEventListener);
				}
			}
		}
	}

	/**
	 * Called by the time-change receiver; holds sSync so loadObservers cannot change the set while
	 * each observer's setLastDateTime runs.
	 */
	private void onDateChanged() {
		synchronized (sSync) {
			if (!observers.isEmpty()) {
				for (HistoryObserver observer : observers) {
					observer.setLastDateTime();
				}
			}
		}
	}

	/**
	 * Starts the SiteAdvisorSerice in foreground by displaying a notification
	 * to the user.
	 */
	public static void toForGround() {
		// Works through the static instance, so it only logs when called before onCreate completes
		// or after onDestroy.
		synchronized (sSync) {
			if (service == null) {
				Log.i("SiteAdvisorService is null, can't go to forground");
				return;
			}
			Log.i("SiteAdvisorService is attempting to go to forground");
			service.keepServiceInForeground();
		}
	}

	/**
	 * Nulls the field after the attempt, so a second call does nothing; unregister errors are
	 * logged, not thrown.
	 */
	private void unregisterScreenLockReceiver() {
		if (screenLockReciever != null) {
			try {
				unregisterReceiver(screenLockReciever);
			} catch (Exception excep) {
				Log.e("Caught exception unregistering broadcast receiver.",
						excep);
			}
			screenLockReciever = null;
		}
	}

	/**
	 * Calls startForeground through reflection, if it was found; otherwise
	 * only logs an error.
	 */
	void keepServiceInForeground() {
		// Null if onCreate never ran its lookup, or if either reflective lookup failed.
		if (mStartForeground != null) {
			// running on platform that supports startForeground
			Log.i("Attempting to go to forground");

			Notification notif = new Notification(R.drawable.sa_appicon, null,
					System.currentTimeMillis());

			Intent aboutIntent = new Intent(this, AboutActivity.class);
			notif.contentIntent = PendingIntent.getActivity(this, 0,
					aboutIntent, 0);
			notif.contentView = new RemoteViews(
					getApplicationContext().getPackageName(),
					R.layout.sa_siteadvisor_notification);
			// Notification id 1; stopForegroundCompat passes true, which removes this notification
			// again.
			mStartForegroundArgs[0] = Integer.valueOf(1);
			mStartForegroundArgs[1] = notif;
			try {
				mStartForeground.invoke(this, mStartForegroundArgs);
			} catch (InvocationTargetException e) {
				Log.w("Unable to invoke method", e);
			} catch (IllegalAccessException e) {
				Log.w("Unable to invoke method", e);
			}
		} else {
			Log.e("Could not set service as foreground.");
		}
	}

	/*
	 * This looks at the supported browsers and tries to find if there are any
	 * not supported by the observers and adds an observer to watch it
	 */
	void loadObservers() {
		synchronized (sSync) {
			if (mResolver != null) {
				Configuration config = Configuration.getInstance();
				// Copied so that matched entries can be removed without altering the runtime's
				// list; after the matching loop, only browsers without an observer remain.
				ArrayList<SupportedBrowserInfo> supportedBrowsers =
						new ArrayList<SupportedBrowserInfo>(
								config.runtime.getSupportedBrowsers());

				// An empty browser list skips everything, leaving existing observers registered.
				if (!supportedBrowsers.isEmpty()) {
					if (threadPool == null) {
						threadPool = Executors.newFixedThreadPool(10);
					}
					if (threadPoolMain == null) {
						threadPoolMain = Executors.newFixedThreadPool(1);
					}
					// verify we don't already have an observer for these
					// browsers
					if (!observers.isEmpty()) {
						// Example: observers for packages A and B, with supported browsers B and
						// C, keep B's observer, unregister A's, and leave only C for the loop
						// below.
						Iterator<HistoryObserver> iter = observers.iterator();

						while (iter.hasNext()) {
							HistoryObserver observer = iter.next();
							boolean found = false;
							String packageName =
									observer.getSupportedBrowserInfo()
											.browserComponentName
											.getPackageName();

							Iterator<SupportedBrowserInfo> iter2 =
									supportedBrowsers.iterator();
							while (iter2.hasNext() && !found) {
								SupportedBrowserInfo browser = iter2.next();

								if (packageName.
										equals(browser.browserComponentName.
												getPackageName())) {
									// We don't need to create another observer
									// because we already have one
									found = true;
									// Removing the matched browser keeps the loop below from
									// creating a duplicate observer for it.
									iter2.remove();
								}
							}

							if (!found) {
								// Remove the observer since no supported
								// browser has that package name anymore
								iter.remove();
								mResolver.unregisterContentObserver(observer);
							}
						}
					}


					// Each observer gets a main-looper Handler, so its change callbacks are
					// delivered on the main thread.
					for (SupportedBrowserInfo supportedBrowser :
							supportedBrowsers) {

						// construct new observer obj
						HistoryObserver observer =
								new HistoryObserver(new Handler(Looper
										.getMainLooper()),
										this, supportedBrowser,
										threadPool, threadPoolMain);
						observers.add(observer);

						// register content resolver
						mResolver.registerContentObserver(
								observer.getSupportedBrowserInfo()
										.contentResolverRegistrationUri, true,
								observer);
					}
				}
			}
		}
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Binding returns a plain Binder that exposes no methods.
		return new Binder();
	}

	@Override
	public void onConfigurationChanged(
			final android.content.res.Configuration newConfig) {
		// Locale observers run only when the new locale differs from the recorded one.
		if (!mLocale.equals(newConfig.locale)) {
			mLocale = newConfig.locale;

			for (Runnable r :
					SiteAdvisorApplicationContext.getInstance().
							getLocaleObservers()) {
				r.run();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		SiteAdvisorApplicationContext.Initialize(getApplicationContext());
		// On failure, the service stops itself without looking up the foreground methods or
		// publishing the static instance.
		if (!SiteAdvisorApplicationContext.isInitialized()) {
			stopSelf();
		} else {
			synchronized (sSync) {
				try {
					// getMethod finds public methods by name and parameter types, including those
					// inherited from Service.
					mStartForeground = getClass().getMethod("startForeground",
							mStartForegroundSignature);
					mStopForeground = getClass().getMethod("stopForeground",
							mStopForegroundSignature);
				} catch (NoSuchMethodException e) {
					mStartForeground = null;
					mStopForeground = null;
				}

				mLocale = getResources().getConfiguration().locale;

				ActivityManager.MemoryInfo memInfo =
						new ActivityManager.MemoryInfo();
				ActivityManager manager =
						(ActivityManager) getSystemService(
								Context.ACTIVITY_SERVICE);
				manager.getMemoryInfo(memInfo);
				// Under low memory, the service tries to enter the foreground right away.
				if (memInfo.lowMemory) {
					Log.i("Low mem condition dected...attempting to start "
							+ "SiteAdvisorService in forground");
					keepServiceInForeground();
				}
				// Published last, so getInstance returns the service only after its setup is done.
				service = this;
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		synchronized (sSync) {
			// Observers are unregistered only when the resolver exists; mResolver is nulled again
			// below to cover the case with no observers.
			if (mResolver != null && !observers.isEmpty()) {
				for (HistoryObserver observer : observers) {
					try {
						mResolver.unregisterContentObserver(observer);
					} catch (Exception e) {
						Log.e("Caught exception unregistering "
								+ "content observer.", e);
					}
				}

				mResolver = null;

				observers.clear();
			}

			if (mBroadcastReceiver != null) {
				try {
					getApplicationContext().unregisterReceiver(
							mBroadcastReceiver);
				} catch (Exception e) {
					Log.e("Caught exception unregistering "
							+ "broadcast receiver.", e);
				}
				mBroadcastReceiver = null;
			}

			unregisterScreenLockReceiver();
			// Drops any pending poll, even though the screen-off receiver was already removed just
			// above.
			chrometabshandler.removeCallbacks(runnable);

			mResolver = null;
			if (threadPool != null) {
				// shutdown lets queued tasks finish but accepts no new ones.
				threadPool.shutdown();
				threadPool = null;
			}
			if (threadPoolMain != null) {
				threadPoolMain.shutdown();
				threadPoolMain = null;
			}
			if (service == this) {
				service = null;
			}
			if (mAccessEventListener != null) {
				MMSAccessibilityManager me =
						MMSAccessibilityManager.getInstance(
								getApplicationContext());
				me.unregisterListener(mAccessEventListener);
				mAccessEventListener = null;
			}
		}

	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
							  final int startId) {
		// A null intent or action is ignored, such as on a sticky restart; START_STICKY asks the
		// system to recreate the service after it is killed.
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (Logger.isLoggable(TAG, android.util.Log.INFO)) {
					Log.i("Handling intent in SiteAdvisorService: " + action);
				}
				if (ACTION_FOREGROUND.equals(action)) {
					keepServiceInForeground();
				} else if (ACTION_BACKGROUND.equals(action)) {
					stopForegroundCompat();
				} else if (ACTION_INITIALIZE.equals(action)) {
					initialize();
				} else {
					// Only logs; starting the service already happened in onCreate.
					if (ACTION_START_SERVICE.equals(action)) {
						Log.v("Starting service.");
					}
				}
			}
		}
		return Service.START_STICKY;
	}

	/**
	 * Calls stopForeground through reflection, if it was found; otherwise
	 * only logs an error.
	 */
	void stopForegroundCompat() {
		if (mStopForeground != null) {
			// running on platform that supports stopForeground.
			Log.i("Attempting to go to background");
			// TRUE also removes the foreground notification.
			mStopForegroundArgs[0] = Boolean.TRUE;

			try {
				mStopForeground.invoke(this, mStopForegroundArgs);
			} catch (InvocationTargetException e) {
				Log.w("Unable to invoke stopForeground", e);
			} catch (IllegalAccessException e) {
				Log.w("Unable to invoke stopForeground", e);
			}
		} else {
			Log.e("Could stop service as foreground.");
		}
	}

	/**
	 * Starts looking for chrome browser in foreground and listens for the
	 * screen being turned off
	 */
	void startMonitoringChromeTabs() {

		// Does not set the monitor flag itself, so the first tick exits at once unless the caller
		// already set it.
		chrometabshandler.postDelayed(runnable, CHROME_TABS_CHECK_INTERVAL);
		registerScreenLockReceiver();
	}

	/**
	 * Stop chrome browser tab analysis, also used when the screen is
	 * turned off
	 */
	void stopMonitoringChromeTabs() {
		// Callbacks are removed before the flag is cleared; a run already in progress reposts once
		// and then exits at the flag check.
		chrometabshandler.removeCallbacks(runnable);
		ChromeTabUtils.setChromeTabsMonitorFlag(false);
		unregisterScreenLockReceiver();
	}

}
