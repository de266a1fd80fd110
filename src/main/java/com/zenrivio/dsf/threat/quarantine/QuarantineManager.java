/*
 * Quarantines apps by disabling them through the package manager and tracks which packages it
 * disabled. It keeps an in-memory set mirrored in QuarantineDatabase and notifies observers
 * through dispatchChange after changes. The single instance works only when this process holds
 * CHANGE_COMPONENT_ENABLED_STATE; it then loads stored records in the background, dropping those
 * no longer disabled, and listens for package removals to forget uninstalled apps. mWriteLock
 * serializes every change to the set and database, and mReadLock guards the set for the quick read
 * methods. Code that takes both always takes mWriteLock first.
 */
package com.zenrivio.dsf.threat.quarantine;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.utils.AppIconHelper;
import com.zenrivio.utils.AsyncChangeObservable;
import com.zenrivio.utils.ChangeObserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class QuarantineManager extends AsyncChangeObservable<ChangeObserver> {
	/**
	 * Log string
	 */
	private static final String TAG = "QuarantineManager";

	// Application context
	private final Context mContext;

	// QuarantineDatabase
	private final QuarantineDatabase mDatabase;

	/**
	 * Fixed at construction; when false, quarantine and restore return false and no loading or
	 * monitoring is started.
	 */
	private final boolean mAvailable;

	/**
	 * In-memory copy of the quarantined names; read under mReadLock, and changed only while both
	 * mWriteLock and mReadLock are held.
	 */
	private final HashSet<String> mQuarantinedApplications = new HashSet<String>();

	private final Object mReadLock = new Object();
	private final Object mWriteLock = new Object();

	// QuarantineManager instance
	private static QuarantineManager sInstance;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Application context
	 */
	private QuarantineManager(Context context) {
		// Keeps the application context, which outlives any activity passed in.
		mContext = context.getApplicationContext();

		mDatabase = new QuarantineDatabase(mContext);

		// check permission
		mAvailable = PackageManager.PERMISSION_GRANTED == mContext.checkPermission("android.permission.CHANGE_COMPONENT_ENABLED_STATE",
				Process.myPid(), Process.myUid());

		if (mAvailable) {
			monitorPackageRemoved();
			loadQuarantinedApplications();
		}
	}// QuarantineManager

	/**
	 * Get an instance of QuarantineManager
	 * 
	 * @param context
	 *            Application context
	 * @return The QuarantineManager instance
	 */
	public synchronized static QuarantineManager getInstance(Context context) {
		if (null == sInstance) {
			// Without a context no instance can be made, so null is returned; once the instance
			// exists, later calls ignore the context argument.
			if (null == context)
				return null;

			sInstance = new QuarantineManager(context);
		}
		return sInstance;
	}// getInstance

	private void loadQuarantinedApplications() {
		AsyncExecutor.execute(new Runnable() {
			@Override
			public void run() {
				synchronized (mWriteLock) {
					PackageManager packageManager = mContext.getPackageManager();

					// Runs on the async executor; mWriteLock keeps this pass from interleaving
					// with quarantine, restore and removal updates.
					for (final String packageName : mDatabase.getRecords()) {
						boolean retained = false;

						try {
							// A stored name is kept only if its app is still DISABLED; for
							// example, an app the user re-enabled reports a different state, and
							// its record is deleted.
							switch (packageManager.getApplicationEnabledSetting(packageName)) {
							case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
								retained = true;
								break;
							default:
								break;
							}
						} catch (Exception e) {
							// getApplicationEnabledSetting throws IllegalArgumentException for an
							// unknown package, so such records are dropped; any other failure
							// keeps the entry.
							retained = !(e instanceof IllegalArgumentException);
						}

						if (retained) {
							synchronized (mReadLock) {
								mQuarantinedApplications.add(packageName);
							}
						} else {
							mDatabase.deleteRecord(packageName);
						}
					}
				}

				// Observers are notified once after the whole pass, outside the locks.
				dispatchChange();
			}
		});
	}

	private void monitorPackageRemoved() {

		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Uri data = intent.getData();
				// Removal broadcasts carry the package name as the scheme-specific part of a
				// package: URI.
				String packageName = (data != null ? data.getSchemeSpecificPart() : null);

				// EXTRA_REPLACING is true when the app is being updated rather than uninstalled,
				// and in that case its quarantine entry is kept.
				if (packageName != null && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
					final String pkg = packageName;
					// The set and database are updated on the async executor rather than inside
					// onReceive.
					AsyncExecutor.execute(new Runnable() {
						@Override
						public void run() {
							synchronized (mWriteLock) {
								synchronized (mReadLock) {
									mQuarantinedApplications.remove(pkg);
								}
								mDatabase.deleteRecord(pkg);
							}
							dispatchChange();
						}
					});
				}
			}// onReceive
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry package: data, so without this scheme the filter would match
		// none of them.
		intentFilter.addDataScheme("package");

		mContext.registerReceiver(receiver, intentFilter);
	}

	public void clearDB() {
		synchronized (mWriteLock) {
			// Clears only the stored records; the in-memory set keeps its names.
			mDatabase.clearDB();
		}
	}

	/**
	 * Get the number of quarantined applications.
	 * 
	 * @return Count of quarantined application.
	 */
	public int getQuarantinedCount() {
		synchronized (mReadLock) {
			return mQuarantinedApplications.size();
		}
	}

	/**
	 * Get detail information of specific quarantined application
	 * 
	 * @return A list of QuarantinedApplication
	 */
	@SuppressLint("NewApi")
	public List<QuarantinedApplication> getQuarantinedList() {
		final ArrayList<QuarantinedApplication> quarantinedList = new ArrayList<QuarantinedApplication>();
		boolean updated = false;

		// Holding mWriteLock blocks concurrent changes while the set is iterated; mReadLock is
		// taken only around each removal, so readers are excluded just then.
		synchronized (mWriteLock) {
			final PackageManager packageManager = mContext.getPackageManager();

			final Iterator<String> iterator = mQuarantinedApplications.iterator();
			while (iterator.hasNext()) {
				final String packageName = iterator.next();

				PackageInfo packageInfo = null;
				Exception exception = null;
				try {
					// Throws NameNotFoundException when the package is not installed.
					packageInfo = packageManager.getPackageInfo(packageName, 0);

					boolean retained = false;
					try {
						switch (packageManager.getApplicationEnabledSetting(packageName)) {
						case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
							retained = true;
							break;
						default:
							break;
						}

						// An installed app that is no longer disabled yields no entry and is
						// dropped below; if the state check itself throws, the package info is
						// kept and the app is still listed.
						if (!retained) {
							packageInfo = null;
						}
					} catch (Exception e) {
						exception = e;
					}
				} catch (Exception e) {
					packageInfo = null;
					exception = e;
				}

				// A missing package is skipped without changing the set or database; any other
				// failure from getPackageInfo leaves packageInfo null and drops the entry.
				if (exception instanceof PackageManager.NameNotFoundException)
					continue;

				if (packageInfo != null) {
					QuarantinedApplication quarantinedApplication = new QuarantinedApplication();

					quarantinedApplication.packageName = packageName;
					quarantinedApplication.versionName = packageInfo.versionName;
					quarantinedApplication.applicationLabel = packageInfo.applicationInfo.loadLabel(packageManager).toString();

					// getAppLogo is used only from API 9; when it is skipped or returns null, the
					// regular app icon is used instead.
					if (Build.VERSION.SDK_INT >= 9)
						quarantinedApplication.applicationIcon = AppIconHelper.getAppLogo(mContext, packageName);
					if (null == quarantinedApplication.applicationIcon)
						quarantinedApplication.applicationIcon = AppIconHelper.getAppIcon(mContext, packageName);

					quarantinedList.add(quarantinedApplication);
				} else {
					synchronized (mReadLock) {
						iterator.remove();
						mDatabase.deleteRecord(packageName);
						updated = true;
					}
				}
			}
		}

		// Observers are told only about removals, and only after the locks are released.
		if (updated)
			dispatchChange();

		return quarantinedList;
	}

	/**
	 * Check if quarantined packages are available.
	 * 
	 * @return TRUE if it's supported, otherwise FALSE.
	 */
	public boolean isAvailable() {
		return mAvailable;
	}

	/**
	 * Check if the application was quarantined.
	 * 
	 * @param packageName
	 *            Package name of specific application to be checked.
	 * @return TRUE if it is quarantined, otherwise FALSE.
	 */
	public boolean isQuarantined(String packageName) {
		synchronized (mReadLock) {
			return mQuarantinedApplications.contains(packageName);
		}
	}

	/**
	 * Disable specific application.
	 * 
	 * @param packageName
	 *            Package name of specific application to be quarantined.
	 * @return TRUE if it's quarantined successfully, otherwise false.
	 */
	public boolean quarantineApplication(String packageName) {
		boolean status = false;

		if (mAvailable) {
			try {
				// Flags of 0 leave out DONT_KILL_APP, unlike restoreApplication; if this call
				// throws, for example for an unknown package, the set and database are untouched
				// and false is returned.
				mContext.getPackageManager().setApplicationEnabledSetting(packageName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);

				synchronized (mWriteLock) {
					synchronized (mReadLock) {
						// Adding a name already in the set leaves it unchanged, and the database
						// ignores the duplicate insert.
						mQuarantinedApplications.add(packageName);
					}
					mDatabase.addRecord(packageName);
				}

				dispatchChange();

				status = true;
			} catch (Exception e) {
				Logger.d(TAG, "quarantineApplication()", e);
			}
		}

		return status;
	}

	/**
	 * Enable specific application.
	 * 
	 * @param packageName
	 *            Package name of specific application to be restored.
	 * @return TRUE if it's restored successfully, otherwise false.
	 */
	public boolean restoreApplication(String packageName) {
		boolean status = false;

		if (mAvailable) {
			try {
				// DEFAULT returns the app to its manifest-declared enabled state rather than
				// forcing it on, and DONT_KILL_APP keeps the app's process running.
				mContext.getPackageManager().setApplicationEnabledSetting(packageName, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
						PackageManager.DONT_KILL_APP);

				synchronized (mWriteLock) {
					synchronized (mReadLock) {
						mQuarantinedApplications.remove(packageName);
					}
					mDatabase.deleteRecord(packageName);
				}

				dispatchChange();

				status = true;
			} catch (Exception e) {
				Logger.d(TAG, "restoreApplication()", e);
			}
		}

		return status;
	}
}
