/*
 * Lets callers deny individual apps, or all apps at once, access to the camera, microphone, screen
 * capture or Bluetooth, by installing device watches on a platform device-security service and
 * persisting the choices in a database. A single background load (loadData) registers a package
 * receiver, builds the device-to-permission table, opens the database, scans installed packages
 * into a per-package status map, then replays the stored denials as watches and overlays them on
 * that map. Public operations first check isSupported, which also connects to the service, and
 * then wait up to three seconds for the load to finish. The service calls back onSecurityEvent for
 * watched accesses; the reply is DENY unless the package is ignored, observers are told on a
 * separate thread, and a service termination tears down the connection and retries it a few times.
 * Shared caches each have their own lock object, and the database keeps per-package denials plus
 * one block-all record.
 */
package com.zenrivio.asf.devicecontrol;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.util.SnapshotList;
import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.asf.AsfException;
import com.intel.asf.DeviceSecurityEvent;
import com.intel.asf.DeviceSecurityManager;
import com.intel.asf.DeviceWatch;
import com.intel.asf.InterfaceVersion;
import com.intel.asf.OnSecurityEventListener;
import com.intel.asf.SecurityEvent;
import com.intel.asf.SecurityEventResponse;
import com.intel.asf.TimeoutSecurityEvent;
import com.zenrivio.asf.storage.AsfConfig;
import com.zenrivio.capability.devicecontrol.DeviceControlCapability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as settings listener (onStorageChanged), security-event listener registered with the device
 * manager, and the device-control capability used by callers.
 */
@SuppressLint("UseSparseArrays")
public class ASFDeviceControlProvider implements Storage.Listener,
		OnSecurityEventListener, DeviceControlCapability {

	private static final String TAG = "ASFDeviceControlProvider";
	/**
	 * Database key whose record stores status 2 for every device blocked for all packages;
	 * per-package iterations skip it.
	 */
	private static final String NAME_BLOCK_ALL = "dc:asf:all";
	/**
	 * Number of reconnect attempts after the service terminates; each is preceded by a wait of
	 * mReconnectOnTerminationWait ms, so with 3 and 3000 the provider gives up after about 9
	 * seconds.
	 */
	private static int mReconnectOnTerminationCount = 3;
	private static int mReconnectOnTerminationWait = 3000;

	private Context mContext = null;
	/**
	 * Obtained lazily in initSecurityManager; both this and mDeviceSecurityManager are set back to
	 * null by stopDeviceSecurityManager, and null means the next initDeviceControlManager call
	 * connects again.
	 */
	private com.intel.asf.SecurityManager mSecurityManager = null;
	private DeviceSecurityManager mDeviceSecurityManager = null;
	/**
	 * Packages carrying the system or updated-system flag, collected during scans; shouldIgnore
	 * and getAccessStatusForAll use it to hide them unless the config says system apps are
	 * controlled.
	 */
	private HashSet<String> mSysAppSet = new HashSet<String>();
	/**
	 * Null until permissionsGranted first runs; the result, true or false, is then kept for the
	 * life of this object.
	 */
	private Boolean mPermissionsGranted = null;
	/**
	 * This app's own package; it is skipped by the scan, rejected by getAccessStatusForApp and
	 * always ignored by shouldIgnore.
	 */
	private String mHolderApplication = "";
	// Key: package name; Value: key: device value: access status
	private Map<String, SparseIntArray> mAllAccessStatus = new HashMap<String, SparseIntArray>();
	private Object SYNC_ALL_ACCESS_OBJ = new Object();
	private SnapshotList<DeviceControlCapabilityObserver> mObservers = new SnapshotList<DeviceControlCapabilityObserver>();
	/**
	 * Filled once by initControllableDevices with ids 1, 2, 3 and 5; id 4 has a getDevice mapping
	 * but is never added here, so scans never report it.
	 */
	private List<Integer> mControllableDevices = new LinkedList<Integer>();
	/**
	 * Created on the loader thread inside loadData.
	 */
	private ASFDeviceAccessDB mDatabase = null;
	private Object SYNC_DB_ACCESS = new Object();
	// Key: package name; Value: key: device value: denied status
	private Map<String, SparseIntArray> mDeniedAppAccess = new HashMap<String, SparseIntArray>();
	private Object SYNC_DENIED_APP_OBJ = new Object();
	/**
	 * Devices currently blocked for every package; while a device is listed, a single package-less
	 * watch covers it, so per-package watch changes for that device are skipped but still
	 * recorded.
	 */
	private List<Integer> mBlockAllAccess = new ArrayList<Integer>();
	private Object SYNC_BLOCK_ALL_OBJ = new Object();
	/**
	 * Maximum time in ms isDataLoaded waits for the background load.
	 */
	private final int TIMEOUT_DATA_LOADING = 3000;
	/**
	 * Load state moves from -1 to 0 through a compare-and-set in loadData, so only one load ever
	 * runs, and from 0 to 1 when it ends.
	 */
	private final int DATA_NOT_INITIALIZED = -1;
	private final int DATA_INITIALIZING = 0;
	private final int DATA_INITIALIZED = 1;
	private Object SYNC_DATA = new Object();
	private AtomicInteger mDataStatus = new AtomicInteger(DATA_NOT_INITIALIZED);
	/**
	 * Device id to the permission names whose grant makes parsePackagePermissions report status 4
	 * for that device.
	 */
	private SparseArray<Set<String>> mPermissionsMapping = new SparseArray<Set<String>>();

	/**
	 * Restores one per-package watch for every cached denial of this device; SparseIntArray.get
	 * yields 0 for a missing key, so packages that never denied the device are skipped.
	 */
	private void addAllWatches(int deviceId) {
		synchronized (SYNC_DENIED_APP_OBJ) {
			for (Entry<String, SparseIntArray> entry : mDeniedAppAccess
					.entrySet()) {
				SparseIntArray val = entry.getValue();
				if (2 == val.get(deviceId))
					addWatch(deviceId, entry.getKey());
			}
		}
	}

	/**
	 * A watch with a null package covers the device for every package; if the service cannot be
	 * reached the method returns without doing anything.
	 */
	private void addBlockAllWatch(int deviceId) {

		if (!initDeviceControlManager()) {
			return;
		}

		// getDevice returns null for ids outside 1..5.
		DeviceSecurityEvent.Device device = getDevice(deviceId);
		if (Logger.isLoggable(TAG, Log.DEBUG))
			Logger.d(TAG, "addBlockAllwatch, deviceId: " + deviceId);
		DeviceWatch watch = new DeviceWatch(device, null);
		mDeviceSecurityManager.addWatch(watch);
	}

	/**
	 * Unlike addBlockAllWatch this does not connect first; every caller has already had
	 * initDeviceControlManager return true, directly or through isSupported.
	 */
	private void addWatch(int deviceId, String packageName) {
		DeviceSecurityEvent.Device device = getDevice(deviceId);
		if (Logger.isLoggable(TAG, Log.DEBUG))
			Logger.d(TAG, "addwatch: deviceId: " + deviceId + " pkgName: "
					+ packageName);
		DeviceWatch watch = new DeviceWatch(device, packageName);
		mDeviceSecurityManager.addWatch(watch);
	}

	/**
	 * Empties the database and both denial caches; mAllAccessStatus is left alone, which is why
	 * revertAll runs revertAllAccessWithDenied before this.
	 */
	private void clearDBAndCache() {
		mDatabase.clearDB();

		synchronized (SYNC_DENIED_APP_OBJ) {
			mDeniedAppAccess.clear();
		}
		synchronized (SYNC_BLOCK_ALL_OBJ) {
			mBlockAllAccess.clear();
		}
	}

	/**
	 * Removes every watch for the device, including the package-less one, then rebuilds
	 * per-package watches from mDeniedAppAccess, so per-app denials made during block-all come
	 * back in force.
	 */
	private void disableBlockAll(int deviceId) {
		removeAllWatches(deviceId);
		addAllWatches(deviceId);
	}

	/**
	 * Per-package watches are dropped because the package-less watch added next already covers
	 * every package.
	 */
	private void enableBlockAll(int deviceId) {
		removeAllWatches(deviceId);
		addBlockAllWatch(deviceId);
	}

	/**
	 * Fills mAllAccessStatus from every installed package except this one; system apps go into
	 * mSysAppSet even when they request no permissions, while packages with a null
	 * requestedPermissions array get no entry.
	 */
	private void getAllAccessStatus() {
		PackageManager pm = mContext.getPackageManager();
		if (null == pm) {
			return;
		}

		List<PackageInfo> packageInfoList = pm
				.getInstalledPackages(PackageManager.GET_PERMISSIONS);
		if (null == packageInfoList) {
			return;
		}

		for (PackageInfo info : packageInfoList) {
			String pkgName = info.packageName;
			if (pkgName.equals(mHolderApplication)) {
				continue;
			}

			if (isRunningAsSysApp(info.applicationInfo)) {
				mSysAppSet.add(pkgName);
			}

			if (null == info.requestedPermissions) {
				continue;
			}
			SparseIntArray permissions = parsePackagePermissions(info);
			if (null == permissions) {
				continue;
			}
			synchronized (SYNC_ALL_ACCESS_OBJ) {
				mAllAccessStatus.put(pkgName, permissions);
			}
		}
	}

	/**
	 * Maps a device id to the service's enum; the inverse of getDeviceType.
	 */
	private DeviceSecurityEvent.Device getDevice(int deviceId) {
		DeviceSecurityEvent.Device device = null;
		switch (deviceId) {
		case 1:
			device = DeviceSecurityEvent.Device.CAMERA;
			break;
		case 2:
			device = DeviceSecurityEvent.Device.MICROPHONE;
			break;
		case 3:
			device = DeviceSecurityEvent.Device.SCREEN_CAPTURE;
			break;
		case 4:
			device = DeviceSecurityEvent.Device.LOCATION;
			break;
		case 5:
			device = DeviceSecurityEvent.Device.BLUETOOTH;
			break;
		}

		return device;
	}

	/**
	 * Returns null when the service throws AsfException; callers treat null as a failed
	 * connection.
	 */
	private DeviceSecurityManager getDeviceSecuityManager(
			InterfaceVersion intfVersion) {
		Logger.d(TAG, "getDeviceSecuityManager");

		DeviceSecurityManager manager = null;

		try {
			manager = (DeviceSecurityManager) mSecurityManager.getInterface(
					"com.intel.asf.DeviceSecurityManager", intfVersion);
		} catch (AsfException e) {
			Logger.e(TAG, "getDeviceSecuityManager exeption", e);
		}

		return manager;
	}

	/**
	 * Returns 0 for a null device and -1 for an enum value outside the five cases.
	 */
	private int getDeviceType(DeviceSecurityEvent.Device device) {

		int deviceId = -1;
		if (device == null)
			return 0;
		else
			switch (device) {
			case CAMERA:
				deviceId = 1;
				break;
			case MICROPHONE:
				deviceId = 2;
				break;
			case SCREEN_CAPTURE:
				deviceId = 3;
				break;
			case LOCATION:
				deviceId = 4;
				break;
			case BLUETOOTH:
				deviceId = 5;
				break;
			}
		return deviceId;
	}

	/**
	 * Returns null for an id with no mapping, such as 4.
	 */
	private Set<String> getMatchedPermissions(int deviceId) {
		Set<String> permissionSet = mPermissionsMapping.get(deviceId);
		return permissionSet;
	}

	/**
	 * The reconnect runs on the executor, and initialize runs there once an attempt succeeds.
	 */
	private void handleSystemTermination() {
		// Stopping first nulls mDeviceSecurityManager, so initDeviceControlManager actually
		// reconnects; with the old reference still set it would return true at once.
		stopDeviceSecurityManager();
		reconnectDeviceControlManager();
	}

	/**
	 * The mapping must exist before parsePackagePermissions runs; loadData calls this once, before
	 * the scan, and a second call would add duplicate ids to the list.
	 */
	private void initControllableDevices() {
		Set<String> permissionSet;

		mControllableDevices.add(1);
		permissionSet = new HashSet<String>();
		permissionSet.add("android.permission.CAMERA");
		mPermissionsMapping.append(1, permissionSet);

		mControllableDevices.add(2);
		permissionSet = new HashSet<String>();
		permissionSet.add("android.permission.RECORD_AUDIO");
		mPermissionsMapping.append(2, permissionSet);

		mControllableDevices.add(3);
		permissionSet = new HashSet<String>();
		permissionSet.add("android.permission.READ_FRAME_BUFFER");
		mPermissionsMapping.append(3, permissionSet);

		mControllableDevices.add(5);
		permissionSet = new HashSet<String>();
		permissionSet.add("android.permission.BLUETOOTH");
		permissionSet.add("android.permission.BLUETOOTH_ADMIN");
		mPermissionsMapping.append(5, permissionSet);
	}

	/**
	 * Rebuilds both denial caches and the service watches from the database. The block-all record
	 * is read first so that mBlockAllAccess is complete before per-package records are replayed;
	 * for example, with the block-all record {1:2} and package X {1:2, 2:2}, camera gets one
	 * package-less watch, X gets a microphone watch only, and X is still cached as {1:2, 2:2} so
	 * disableBlockAll can restore its camera watch later.
	 */
	private void initDeniedAccessStatus() {
		Logger.d(TAG, "initDeniedAccessStatus");
		// retrieve denied access from database
		synchronized (SYNC_BLOCK_ALL_OBJ) {
			mBlockAllAccess.clear();
		}
		synchronized (SYNC_DENIED_APP_OBJ) {
			mDeniedAppAccess.clear();
		}
		// A device missing from the record reads as 0 here and is not blocked.
		ASFDeviceAccessDB.Record record = mDatabase.get(NAME_BLOCK_ALL);

		if (null != record) {
			for (Integer id : mControllableDevices) {
				int deviceId = id.intValue();
				int status = record.permissions.get(deviceId);
				if (2 == status) {
					synchronized (SYNC_BLOCK_ALL_OBJ) {
						addBlockAllWatch(deviceId);
						mBlockAllAccess.add(deviceId);
					}
				}
			}
		}

		// The database iteration is bracketed by beginIteration and endIteration.
		mDatabase.beginIteration();
		while (mDatabase.hasNext()) {
			record = mDatabase.next();
			if (record.pkgName.equals(NAME_BLOCK_ALL)) {
				continue;
			}

			for (int i = 0; i < record.permissions.size(); ++i) {
				int deviceId = record.permissions.keyAt(i);
				synchronized (SYNC_BLOCK_ALL_OBJ) {
					if (!mBlockAllAccess.contains(deviceId)) {
						int status = record.permissions.valueAt(i);
						if (2 == status) {
							if (Logger.isLoggable(TAG, Log.DEBUG))
								Logger.d(TAG, "mBlockAll size: "
										+ mBlockAllAccess.size());
							// Connects on demand, because this path also runs from the reconnect
							// task.
							if (initDeviceControlManager()) {
								addWatch(deviceId, record.pkgName);
							}
						}
					}
				}
			}
			synchronized (SYNC_DENIED_APP_OBJ) {
				mDeniedAppAccess.put(record.pkgName, record.permissions);
			}
		}

		mDatabase.endIteration();
	}

	/**
	 * Returns at once while a manager is held; otherwise connects and registers this object so
	 * service events reach onSecurityEvent. Failures are not remembered, so every later call
	 * retries the connection.
	 */
	private synchronized boolean initDeviceControlManager() {
		boolean result = true;
		// initialize
		if (mDeviceSecurityManager == null) {
			try {
				initSecurityManager();

				if (mSecurityManager == null)
					return false;

				mDeviceSecurityManager = getDeviceSecuityManager(ASFVersionControl.EXPECTED_DEVICE_INTERFACE_VERSION);
				if (mDeviceSecurityManager == null) {
					Logger.d(TAG, "Can't get mDeviceSecurityManager.");
					return false;
				}

				mDeviceSecurityManager.setOnSecurityEventListener(this);

			} catch (Exception e) {
				Logger.d(TAG, "initDeviceControlManager exception", e);
				return false;
			}

			Logger.d(TAG, "DeviceMgr initialized!");
		}

		return result;
	}

	/**
	 * On failure mSecurityManager stays as it was and the exception is only logged; the caller
	 * checks for null.
	 */
	private synchronized void initSecurityManager() {
		Logger.d(TAG, "initSecurityManager");

		try {
			mSecurityManager = com.intel.asf.SecurityManager.getInstance();
		} catch (Exception e) {
			Logger.e(TAG, "initSecurityManager exception", e);
		}
	}

	/**
	 * Denials are loaded before the overlay so updateAllAccessWithDenied sees them, and the intent
	 * filter is enabled with this provider only after the state is ready.
	 */
	private synchronized void initialize() {
		initDeniedAccessStatus();
		updateAllAccessWithDenied();
		ASFDeviceControlIntentFilter.getInstance(mContext).enable(this);
	}

	/**
	 * Needs API level 19 or higher, both service permissions held by this app and a live device
	 * manager; because of the short-circuit order, a connection is only attempted once the
	 * permissions check passes.
	 */
	private boolean isAsfAvailable() {
		boolean result = false;

		if (Build.VERSION.SDK_INT > 18 && permissionsGranted()
				&& initDeviceControlManager()) {
			result = true;
		}

		if (Logger.isLoggable(TAG, Log.DEBUG))
			Logger.d(TAG, "isAsfAvailable result: " + result);

		return result;
	}

	/**
	 * The unlocked check is the fast path after loading; the second check under the lock avoids
	 * waiting when the loader finished in between. A single timed wait of up to 3000 ms is made,
	 * interruptions are swallowed, and the final status check decides the result, so with no load
	 * ever started each call waits the full timeout and returns false.
	 */
	private boolean isDataLoaded() {
		boolean ret = true;
		if (mDataStatus.get() != DATA_INITIALIZED) {
			try {
				synchronized (SYNC_DATA) {
					if (mDataStatus.get() != DATA_INITIALIZED) {
						SYNC_DATA.wait(TIMEOUT_DATA_LOADING);
					}
				}
			} catch (Exception e) {

			}
			if (mDataStatus.get() != DATA_INITIALIZED) {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Both the ASF switch and the device-control switch must be on.
	 */
	private boolean isFeatureEnabled() {
		return AsfConfig.getInstance(mContext).isAsfEnabled()
				&& AsfConfig.getInstance(mContext).isAsfDeviceControlEnabled();

	}

	/**
	 * Checks whether the named package, not this app, holds the permission.
	 */
	private boolean isPermissionGranted(String permission, String packageName) {
		PackageManager pm = mContext.getPackageManager();

		if (null == pm) {
			return false;
		}

		int result = pm.checkPermission(permission, packageName);
		return result == PackageManager.PERMISSION_GRANTED;
	}

	private boolean isRunningAsSysApp(ApplicationInfo appInfo) {
		if (appInfo == null)
			return false;

		// Updated system apps count as system apps too.
		return ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
	}

	/**
	 * The compare-and-set makes repeated calls from the constructor and onStorageChanged run the
	 * load only once. The receiver is registered before the scan so later package changes are not
	 * missed, and the status is set to 1 before notify, while waiters recheck it under SYNC_DATA,
	 * so a wake-up is never lost.
	 */
	private void loadData() {
		AsyncExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (mDataStatus.compareAndSet(DATA_NOT_INITIALIZED,
						DATA_INITIALIZING)) {
					Logger.d(TAG, "load data start...");
					registerPackageBroadcastReceiver();
					initControllableDevices();

					mDatabase = new ASFDeviceAccessDB(mContext);
					getAllAccessStatus();
					if (Logger.isLoggable(TAG, Log.DEBUG)) {
						Logger.d(TAG, "mAllAccessStatus size: "
								+ mAllAccessStatus.size());
						Logger.d(TAG, "mDeniedAppAccess size: "
								+ mDeniedAppAccess.size());
						Logger.d(TAG, "mBlockAllAccess size: "
								+ mBlockAllAccess.size());
					}
					initialize();
					if (Logger.isLoggable(TAG, Log.DEBUG)) {
						Logger.d(TAG, "new mAllAccessStatus size: "
								+ mAllAccessStatus.size());
						Logger.d(TAG, "new mDeniedAppAccess size: "
								+ mDeniedAppAccess.size());
						Logger.d(TAG, "new mBlockAllAccess size: "
								+ mBlockAllAccess.size());
					}

					mDataStatus.set(DATA_INITIALIZED);
					synchronized (SYNC_DATA) {
						SYNC_DATA.notify();
					}
					Logger.d(TAG, "load data end.");
				}
			}
		});

	}

	/**
	 * Observers receive getDeviceType of the event device, so an unmapped device arrives as -1 and
	 * a null device as 0.
	 */
	private void notifyDeviceSecurityListeners(DeviceSecurityEvent event) {
		if (Logger.isLoggable(TAG, Log.DEBUG))
			Logger.d(TAG, "notifyDeviceSecurityListeners: " + mObservers.size());

		for (DeviceControlCapabilityObserver listener : mObservers.getSnapshot()) {
			int deviceType = getDeviceType(event.getDevice());
			listener.onDeviceAccessDenied(deviceType, event.getPackageName());
		}
	}

	/**
	 * parsePackagePermissions only ever yields 1 or 4, so the record built here stays empty and
	 * the else branch deletes any leftover database row and denial entry for a reused package name
	 * before the fresh scan is cached.
	 */
	private void onPackageAdded(String pkgName) {
		SparseIntArray allAccessStatus = parseAccessStatusForApp(pkgName);
		// Nothing is cached when the lookup failed or the package requests no permissions.
		if (null == allAccessStatus || allAccessStatus.size() <= 0) {
			return;
		}

		ASFDeviceAccessDB.Record record = new ASFDeviceAccessDB.Record(pkgName);
		if (allAccessStatus.size() > 0) {
			for (int i = 0; i < allAccessStatus.size(); ++i) {
				int status = allAccessStatus.valueAt(i);

				if (2 == status) {
					int deviceId = allAccessStatus.keyAt(i);
					record.permissions.put(deviceId, status);
				}
			}
		}

		if (record.permissions.size() > 0) {
			// update database
			mDatabase.update(record);

			// update map
			synchronized (SYNC_DENIED_APP_OBJ) {
				mDeniedAppAccess.put(pkgName, record.permissions);
			}

		} else {

			// update database
			mDatabase.delete(pkgName);

			// update deniedAccess map
			synchronized (SYNC_DENIED_APP_OBJ) {
				mDeniedAppAccess.remove(pkgName);
			}

		}

		// update mAllAccesStatus

		synchronized (SYNC_ALL_ACCESS_OBJ) {
			if (null != allAccessStatus && allAccessStatus.size() > 0) {
				mAllAccessStatus.put(pkgName, allAccessStatus);
			}
		}
	}

	/**
	 * Broadcasts are ignored until the provider is supported and loaded, and isDataLoaded can hold
	 * this callback for up to three seconds. The package name comes from the scheme-specific part
	 * of the package: URI. ADDED and REMOVED broadcasts marked as replacing are skipped because an
	 * app update also sends REPLACED, which is handled on its own.
	 */
	private final BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || !ASFDeviceControlProvider.this.isSupported()
					|| !ASFDeviceControlProvider.this.isDataLoaded()) {
				return;
			}
			String pkgName = null;
			Uri uri = intent.getData();
			if (uri != null) {
				pkgName = uri.getSchemeSpecificPart();
			}
			String action = intent.getAction();
			if (!TextUtils.isEmpty(pkgName) && !TextUtils.isEmpty(action)) {
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.d(TAG, "onReceive: action: " + action + ", pkgName: "
							+ pkgName);
				}
				if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
					if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
						// install new package
						ASFDeviceControlProvider.this
								.onPackageChanged(action, pkgName);
					}
				} else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
					if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
						ASFDeviceControlProvider.this
								.onPackageChanged(action, pkgName);
					}
				} else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
					ASFDeviceControlProvider.this
							.onPackageChanged(action, pkgName);
				}
			}
		}
	};

	/**
	 * Moves the database and PackageManager work off the broadcast thread onto the shared
	 * executor.
	 */
	private void onPackageChanged(final String packageAction,
			final String packageName) {
		AsyncExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (packageAction.equals(Intent.ACTION_PACKAGE_ADDED)) {
					onPackageAdded(packageName);
				} else if (packageAction.equals(Intent.ACTION_PACKAGE_REMOVED)) {
					onPackageRemoved(packageName);
				} else if (packageAction.equals(Intent.ACTION_PACKAGE_REPLACED)) {
					onPackageReplaced(packageName);
				}
			}
		});

	}

	/**
	 * Watches are removed while the package is still known, then the three stores are cleared.
	 */
	private void onPackageRemoved(String pkgName) {
		// reset specified application
		revertDeniedAccessForApp(pkgName);

		// remove package from mAllAccessStatus
		synchronized (SYNC_ALL_ACCESS_OBJ) {
			mAllAccessStatus.remove(pkgName);
		}

		// remove package from mDeniedAppAccess
		synchronized (SYNC_DENIED_APP_OBJ) {
			mDeniedAppAccess.remove(pkgName);
		}

		// remove from db
		synchronized (SYNC_DB_ACCESS) {
			mDatabase.delete(pkgName);
		}
	}

	/**
	 * Merges statuses kept before the update with a fresh scan. A device whose old status was not
	 * 1 keeps it unless the new scan reports 1, in which case a denial, or a grant while block-all
	 * is on, is undone through allowDeviceAccess. Example: old {1:2, 2:4} and new {1:1, 2:4} give
	 * an allow call for device 1 and the result {1:1, 2:4}, so no row stays in the database.
	 */
	private void onPackageReplaced(String pkgName) {
		SparseIntArray oldAllAccessStatus;
		synchronized (SYNC_ALL_ACCESS_OBJ) {
			// The old entry is removed first, so the allowDeviceAccess calls below find no cached
			// array to rewrite.
			oldAllAccessStatus = mAllAccessStatus.remove(pkgName);
		}
		SparseIntArray allAccessStatus = parseAccessStatusForApp(pkgName);
		// An empty array lets the merge and the database update run when the lookup fails or the
		// package requests nothing.
		if (null == allAccessStatus) {
			allAccessStatus = new SparseIntArray();
		}
		if (null != oldAllAccessStatus && oldAllAccessStatus.size() > 0) {
			for (int i = 0; i < oldAllAccessStatus.size(); ++i) {
				int deviceId = oldAllAccessStatus.keyAt(i);
				int status = oldAllAccessStatus.valueAt(i);
				if (status != 1) {
					if (allAccessStatus.get(deviceId) != 1) {
						// carry the previous status over
						allAccessStatus.put(deviceId, status);
					} else {
						if (status == 2
								|| (status == 4 && mBlockAllAccess
										.contains(deviceId))) {
							allowDeviceAccess(deviceId, pkgName);
						}
					}
				}
			}
		}
		// update database
		ASFDeviceAccessDB.Record record = new ASFDeviceAccessDB.Record(pkgName);
		if (allAccessStatus.size() > 0) {
			for (int i = 0; i < allAccessStatus.size(); ++i) {
				int status = allAccessStatus.valueAt(i);

				if (2 == status) {
					int deviceId = allAccessStatus.keyAt(i);
					record.permissions.put(deviceId, status);
				}
			}
		}

		if (record.permissions.size() > 0) {
			// update database
			mDatabase.update(record);

			// update map
			synchronized (SYNC_DENIED_APP_OBJ) {
				mDeniedAppAccess.put(pkgName, record.permissions);
			}

		} else {

			// update database
			mDatabase.delete(pkgName);

			// update deniedAccess map
			synchronized (SYNC_DENIED_APP_OBJ) {
				mDeniedAppAccess.remove(pkgName);
			}

		}

		// update mAllAccesStatus

		if (null != allAccessStatus && allAccessStatus.size() > 0) {
			synchronized (SYNC_ALL_ACCESS_OBJ) {
				mAllAccessStatus.put(pkgName, allAccessStatus);
			}
		}
	}

	/**
	 * Returns null when PackageManager is missing, the lookup throws (for example an unknown
	 * package) or the package requests no permissions; system packages are recorded in mSysAppSet
	 * on the way.
	 */
	private SparseIntArray parseAccessStatusForApp(String packageName) {
		SparseIntArray requestedPermission = null;
		PackageManager pm = mContext.getPackageManager();
		if (null != pm) {
			try {
				PackageInfo packageInfo = pm.getPackageInfo(packageName,
						PackageManager.GET_PERMISSIONS);
				if (null != packageInfo
						&& isRunningAsSysApp(packageInfo.applicationInfo)) {
					mSysAppSet.add(packageInfo.packageName);
				}
				if (null != packageInfo
						&& null != packageInfo.requestedPermissions) {
					requestedPermission = parsePackagePermissions(packageInfo);
				}
			} catch (Exception e) {
				Logger.d(TAG, "getAccessStatusForApp exception", e);
			}
		}
		return requestedPermission;
	}

	/**
	 * Every controllable device starts at 1 and becomes 4 as soon as one mapped permission is
	 * granted to the package. Example: an app granted only CAMERA gives {1:4, 2:1, 3:1, 5:1}, and
	 * one granted BLUETOOTH but not BLUETOOTH_ADMIN still gets 4 for device 5. An empty requested
	 * list gives 1 for every device; null comes back only when no devices are controllable.
	 */
	private SparseIntArray parsePackagePermissions(PackageInfo info) {
		SparseIntArray temp = new SparseIntArray();
		if (info.requestedPermissions.length <= 0) {
			for (Integer deviceId : mControllableDevices) {
				temp.put(deviceId, 1);
			}
			if (temp.size() > 0) {
				return temp;
			}
		} else {
			for (Integer deviceId : mControllableDevices) {
				temp.put(deviceId, 1);
				Set<String> matchedPermissions = getMatchedPermissions(deviceId);
				for (String permissionName : matchedPermissions) {
					if (isPermissionGranted(permissionName, info.packageName)) {
						temp.put(deviceId, 4);
						break;
					}
				}
			}
			return temp;
		}
		return null;
	}

	/**
	 * Both service permissions are checked for this app once; a false result is cached too, so a
	 * later grant is only seen by a new instance.
	 */
	private boolean permissionsGranted() {
		if (null == mPermissionsGranted) {
			boolean result = (isPermissionGranted(
					"com.intel.asf.permission.SECURITY_INTERFACE",
					mHolderApplication) && isPermissionGranted(
					"com.intel.asf.permission.DEVICE_INTERFACE",
					mHolderApplication));
			Logger.d(TAG, "permissionsGranted: " + result);
			mPermissionsGranted = result;
		}
		return mPermissionsGranted;
	}

	/**
	 * Each attempt waits first, so the first retry comes 3000 ms after termination; the local
	 * object exists only for the timed wait. On success the intent filter is disabled before
	 * initialize enables it again. After the last failed attempt the task ends, and later
	 * isSupported calls still try to connect.
	 */
	private void reconnectDeviceControlManager() {
		AsyncExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Object object = new Object();
				for (int i = 0; i < mReconnectOnTerminationCount; ++i) {
					// Wait before each reconnect attempt
					try {
						synchronized (object) {

							object.wait(mReconnectOnTerminationWait);
						}
					} catch (Exception e) {
						Logger.d(TAG, "Recover wait exception", e);
					}

					boolean result = initDeviceControlManager();

					if (result) {
						ASFDeviceControlIntentFilter.getInstance(mContext).disable();
						initialize();
						break;
					}
				}
			}
		});
	}

	private void registerPackageBroadcastReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		// Package broadcasts carry a package: URI, so without this scheme the filter would match
		// none of them.
		filter.addDataScheme("package");
		mContext.registerReceiver(mPackageReceiver, filter);
	}

	/**
	 * Matches on device only, so the package-less block-all watch is removed along with every
	 * per-package watch.
	 */
	private void removeAllWatches(int deviceId) {
		if (Logger.isLoggable(TAG, Log.DEBUG))
			Logger.d(TAG, "removeAllWatches for: " + deviceId);

		// Get device object
		DeviceSecurityEvent.Device device = getDevice(deviceId);

		// Remove the watches
		List<DeviceWatch> watches = mDeviceSecurityManager.getWatches();
		for (DeviceWatch watch : watches) {

			if (watch.getDevice() == device) {
				if (Logger.isLoggable(TAG, Log.DEBUG))
					Logger.d(TAG, "Remove watch: " + watch.getPackage());

				mDeviceSecurityManager.removeWatch(watch);
			}
		}
	}

	/**
	 * Only per-package watches for this device match; an empty package name does nothing.
	 */
	private void removeWatch(int deviceId, String packageName) {
		if (TextUtils.isEmpty(packageName)) {
			return;
		}

		// Get device object
		DeviceSecurityEvent.Device device = getDevice(deviceId);

		// Remove the watches
		List<DeviceWatch> watches = mDeviceSecurityManager.getWatches();
		for (DeviceWatch watch : watches) {

			if ((watch.getDevice() == device)
					&& (watch.getPackage().equals(packageName))) {
				if (Logger.isLoggable(TAG, Log.DEBUG))
					Logger.d(TAG, "Remove watch: " + watch.getPackage());

				mDeviceSecurityManager.removeWatch(watch);
			}
		}
	}

	/**
	 * Sets 4 for each device a package has denied, which is why revertAll must run this before
	 * clearDBAndCache empties mDeniedAppAccess. Locks are taken in the same order as in
	 * updateAllAccessWithDenied.
	 */
	private void revertAllAccessWithDenied() {
		synchronized (SYNC_ALL_ACCESS_OBJ) {
			for (Entry<String, SparseIntArray> entry : mAllAccessStatus
					.entrySet()) {
				String packageName = entry.getKey();
				SparseIntArray val = entry.getValue();

				synchronized (SYNC_DENIED_APP_OBJ) {
					SparseIntArray deniedPackages = mDeniedAppAccess
							.get(packageName);

					if ((null != deniedPackages) && (deniedPackages.size() > 0)) {
						for (int i = 0; i < deniedPackages.size(); ++i) {
							int deviceId = deniedPackages.keyAt(i);

							val.put(deviceId, 4);
						}
					}
				}

			}
		}
	}

	/**
	 * Clears every watch, block-all ones included; without a connection there is nothing to clear.
	 */
	private void revertAllDeniedAccess() {
		if (mDeviceSecurityManager != null) {
			mDeviceSecurityManager.clearWatches();
		}
	}

	private void revertDeniedAccessForApp(String pkgName) {

		List<DeviceWatch> watches = mDeviceSecurityManager.getWatches();
		for (DeviceWatch watch : watches) {

			// block-all watches carry no package
			if (pkgName.equals(watch.getPackage())) {
				if (Logger.isLoggable(TAG, Log.DEBUG))
					Logger.d(TAG, "Remove watch: " + watch.getPackage());

				mDeviceSecurityManager.removeWatch(watch);
			}
		}
	}

	/**
	 * True means the package's accesses are allowed and its status is hidden. This app is always
	 * ignored; a system app is ignored unless the config says system apps are controlled; any
	 * other package is not ignored.
	 */
	private boolean shouldIgnore(String pkgName) {
		boolean result = true;

		boolean shouldAsfDeviceContrlSysApp = AsfConfig.getInstance(mContext)
				.shouldAsfDeviceContrlSysApp();

		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.d(TAG, "shouldIgnore pkgName: " + pkgName);
		}

		if (shouldAsfDeviceContrlSysApp || !mSysAppSet.contains(pkgName)) {
			if (!pkgName.equals(mHolderApplication)) {

				return false;

			}
		}

		return result;
	}

	/**
	 * Exceptions during teardown are only logged so both references are still nulled and the next
	 * initDeviceControlManager connects from scratch.
	 */
	private synchronized void stopDeviceSecurityManager() {
		Logger.d(TAG, "stopDeviceSecurityManager");
		if (mDeviceSecurityManager != null) {
			try {
				mDeviceSecurityManager.clearWatches();
				mDeviceSecurityManager.setOnSecurityEventListener(null);
			} catch (Exception e) {
				Logger.e(TAG, "stopDeviceSecurityManager exception", e);
			}
			mDeviceSecurityManager = null;
		}

		mSecurityManager = null;
	}

	/**
	 * Writes one allow or deny into the database and both caches. Example: X stored {1:2};
	 * allowing device 1 empties the record, so updateRecord deletes X's row, X leaves
	 * mDeniedAppAccess and X's cached status for device 1 becomes 4. The scanned map is only
	 * touched when the package already has an entry.
	 */
	private void syncAccessDBAndCache(String pkgName, int deviceId,
			boolean allowed) {
		ASFDeviceAccessDB.Record record = mDatabase.get(pkgName);
		if (record == null) {
			record = new ASFDeviceAccessDB.Record(pkgName);
		}

		if (allowed) {
			record.permissions.delete(deviceId);
		} else {
			record.permissions.put(deviceId, 2);
		}

		updateRecord(record);

		// The denial cache keeps the same array object as the record just written.
		synchronized (SYNC_DENIED_APP_OBJ) {
			if (record.permissions.size() > 0) {
				mDeniedAppAccess.put(pkgName, record.permissions);
			} else {
				mDeniedAppAccess.remove(record.pkgName);
			}
		}

		synchronized (SYNC_ALL_ACCESS_OBJ) {
			SparseIntArray permissionTable = mAllAccessStatus.get(pkgName);

			if (null != permissionTable) {
				if (allowed) {
					permissionTable.put(deviceId, 4);
				} else {
					permissionTable.put(deviceId, 2);
				}
			}
		}
	}

	/**
	 * Copies each cached denial status over the scanned status of the same package; packages that
	 * were not scanned are left out.
	 */
	private void updateAllAccessWithDenied() {

		synchronized (SYNC_ALL_ACCESS_OBJ) {
			for (Entry<String, SparseIntArray> entry : mAllAccessStatus
					.entrySet()) {
				String packageName = entry.getKey();
				SparseIntArray val = entry.getValue();

				synchronized (SYNC_DENIED_APP_OBJ) {
					SparseIntArray deniedPackages = mDeniedAppAccess
							.get(packageName);

					if ((null != deniedPackages) && (deniedPackages.size() > 0)) {
						for (int i = 0; i < deniedPackages.size(); ++i) {
							int deviceId = deniedPackages.keyAt(i);
							int status = deniedPackages.valueAt(i);
							val.put(deviceId, status);
						}
					}
				}

			}
		}
	}

	/**
	 * An empty record is deleted rather than stored, so the database only holds packages with at
	 * least one denial.
	 */
	private void updateRecord(ASFDeviceAccessDB.Record record) {
		if (record.permissions.size() <= 0) {
			mDatabase.delete(record.pkgName);
		} else {
			mDatabase.update(record);
		}
	}

	/**
	 * Under block-all the package-less watch stays in place, but the database and caches are still
	 * updated so disableBlockAll will not restore this package's watch later. The monitor on this
	 * is the one initDeviceControlManager also takes, and it is reentrant.
	 */
	@Override
	public void allowDeviceAccess(int deviceId, String packageName) {
		if (!isSupported() || !isDataLoaded()) {
			return;
		}

		synchronized (this) {
			if (!initDeviceControlManager() || TextUtils.isEmpty(packageName)) {
				return;
			}

			if (Logger.isLoggable(TAG, Log.DEBUG))
				Logger.d(TAG, "allowDeviceAccess: remove watch for "
						+ packageName);

			synchronized (SYNC_BLOCK_ALL_OBJ) {
				if (!mBlockAllAccess.contains(deviceId)) {
					removeWatch(deviceId, packageName);
				}
			}

			syncAccessDBAndCache(packageName, deviceId, true);
		}
	}

	/**
	 * Undoes every denial, then resets the stored configuration.
	 */
	@Override
	public void cleanUp() {

		if (!isSupported() || !isDataLoaded()) {
			return;
		}

		Logger.d(TAG, "cleanUp.");
		revertAll();
		AsfConfig.getInstance(mContext).reset();
	}

	/**
	 * Under block-all no extra watch is added, but the denial is still stored so disableBlockAll
	 * can install it later.
	 */
	@Override
	public void denyDeviceAccess(int deviceId, String packageName) {

		if (!isSupported() || !isDataLoaded()) {
			return;
		}

		synchronized (this) {
			if (!initDeviceControlManager() || TextUtils.isEmpty(packageName)) {
				return;
			}

			if (Logger.isLoggable(TAG, Log.DEBUG))
				Logger.d(TAG, "denyDeviceAccess: add watch for " + packageName);

			synchronized (SYNC_BLOCK_ALL_OBJ) {
				if (!mBlockAllAccess.contains(deviceId)) {
					addWatch(deviceId, packageName);
				}
			}

			syncAccessDBAndCache(packageName, deviceId, false);
		}
	}

	/**
	 * Returns null when unsupported or not loaded. When system apps are controlled the live map
	 * itself is returned; otherwise a new map without system apps, whose arrays are still the
	 * cached ones.
	 */
	@Override
	public Map<String, SparseIntArray> getAccessStatusForAll() {
		if (!isSupported() || !isDataLoaded()) {
			return null;
		}

		synchronized (SYNC_ALL_ACCESS_OBJ) {
			if (Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.d(TAG, "getAccessStatusForAll size: "
						+ mAllAccessStatus.size());
			}

			boolean shouldAsfDeviceContrlSysApp = AsfConfig.getInstance(
					mContext).shouldAsfDeviceContrlSysApp();

			if (shouldAsfDeviceContrlSysApp) {
				return mAllAccessStatus;
			} else {
				HashMap<String, SparseIntArray> tempMap = new HashMap<String, SparseIntArray>();
				for (Entry<String, SparseIntArray> entry : mAllAccessStatus
						.entrySet()) {
					String pkgName = entry.getKey();
					SparseIntArray permissions = entry.getValue();

					boolean isSysApp = mSysAppSet.contains(pkgName);
					if (!isSysApp) {
						tempMap.put(pkgName, permissions);
					}

				}

				return tempMap;
			}
		}

	}

	/**
	 * A package not yet cached is scanned and cached on demand; ignored packages are cached too
	 * but null is returned for them.
	 */
	@Override
	public SparseIntArray getAccessStatusForApp(String packageName) {
		if (!isSupported() || !isDataLoaded()
				|| TextUtils.isEmpty(packageName)
				|| packageName.equals(mHolderApplication)) {
			return null;
		}

		SparseIntArray requestedPermissions;
		synchronized (SYNC_ALL_ACCESS_OBJ) {
			requestedPermissions = mAllAccessStatus.get(packageName);
		}

		if (null == requestedPermissions) {

			requestedPermissions = parseAccessStatusForApp(packageName);
			if (null != requestedPermissions) {
				synchronized (SYNC_ALL_ACCESS_OBJ) {
					mAllAccessStatus.put(packageName, requestedPermissions);
				}
			}
		}

		if (shouldIgnore(packageName)) {
			requestedPermissions = null;
		}
		return requestedPermissions;
	}

	@Override
	public boolean getBlockAllStatus(int deviceId) {
		if (!isSupported() || !isDataLoaded()) {
			return false;
		}

		boolean ret;
		synchronized (SYNC_BLOCK_ALL_OBJ) {
			ret = mBlockAllAccess.contains(deviceId);
		}

		return ret;
	}

	@Override
	public List<Integer> getControllableDevices() {
		if (!isSupported() || !isDataLoaded()) {
			return null;
		}
		// Returns the live list, not a copy.
		return mControllableDevices;
	}

	@Override
	public String getName() {
		return "mfe:DeviceControlCapability";
	}

	@Override
	public boolean isPersistentControl() {
		return false;
	}

	@Override
	public boolean isSupported() {
		// isAsfAvailable runs first, so each call may also try to connect to the service.
		return isAsfAvailable() && isFeatureEnabled();
	}

	/**
	 * Runs observer callbacks on a new thread so onSecurityEvent can return its response without
	 * waiting on them.
	 */
	class NotifyObserversThread extends Thread {
		DeviceSecurityEvent event = null;

		public NotifyObserversThread(DeviceSecurityEvent event) {
			super();
			this.event = event;
		}

		@Override
		public void run() {
			notifyDeviceSecurityListeners(event);
		}
	}

	/**
	 * Timeout events are allowed. A service termination starts teardown and reconnection and
	 * answers NONE. For device events observers are notified before shouldIgnore is consulted, so
	 * they hear about ignored packages as well; a listed device then gets DENY unless the package
	 * is ignored.
	 */
	@Override
	public SecurityEventResponse onSecurityEvent(SecurityEvent event) {

		if (event instanceof TimeoutSecurityEvent) {
			return SecurityEventResponse.ALLOW;
		}

		if (event instanceof DeviceSecurityEvent) {
			DeviceSecurityEvent deviceEvent = (DeviceSecurityEvent) event;
			if (Logger.isLoggable(TAG, Log.DEBUG))
				Logger.d(TAG, "Security event: " + deviceEvent.getType());

			if (deviceEvent.getType() == DeviceSecurityEvent.Type.SERVICE_TERMINATED) {
				handleSystemTermination();
				return SecurityEventResponse.NONE;
			}

			new NotifyObserversThread(deviceEvent).start();

			switch (deviceEvent.getDevice()) {
			case CAMERA:
			case MICROPHONE:
			case SCREEN_CAPTURE:
			case LOCATION:
			case BLUETOOTH:
				if (Logger.isLoggable(TAG, Log.DEBUG))
					Logger.d(TAG, "Access denied to: " + deviceEvent.getDevice()
							+ " to package: " + deviceEvent.getPackageName());

				if (shouldIgnore(deviceEvent.getPackageName())) {
					return SecurityEventResponse.ALLOW;
				}

				return SecurityEventResponse.DENY;

			default:
				break;
			}
		}

		return SecurityEventResponse.ALLOW;
	}

	@Override
	public void onStorageChanged(Storage storage, String key) {
		// Only the two feature switches trigger a load, and loadData's compare-and-set makes
		// repeated triggers harmless.
		if (storage != null
				&& key != null
				&& (key.equals("asf_enabled") || key
						.equals("asf_device_control_enabled"))
				&& isAsfAvailable() && isFeatureEnabled()) {
			loadData();
		}
	}

	@Override
	public synchronized void registerCapabilityObserver(
			DeviceControlCapabilityObserver observer) {
		// Duplicates and null are not added.
		if (observer != null && !mObservers.contains(observer)) {
			mObservers.add(observer);
			if (Logger.isLoggable(TAG, Log.DEBUG))
				Logger.d(TAG, "observer added: " + observer.toString());
		}
	}

	@Override
	public void revertAll() {
		if (!isSupported() || !isDataLoaded()) {
			return;
		}

		// Order matters: watches first, then the status map reverted from the denial cache, then
		// the database and caches wiped.
		Logger.d(TAG, "revertAll.");
		revertAllDeniedAccess();
		revertAllAccessWithDenied();
		clearDBAndCache();
	}

	/**
	 * Watches and the block-all list change together under SYNC_BLOCK_ALL_OBJ, and a request for
	 * the current state returns early. The block-all record is then saved: blocking camera gives
	 * {1:2}, and unblocking it leaves an empty record whose row is deleted.
	 */
	@Override
	public void setBlockAllStatus(int deviceId, boolean status) {
		if (!isSupported() || !isDataLoaded()) {
			return;
		}

		if (status) {
			synchronized (SYNC_BLOCK_ALL_OBJ) {
				if (mBlockAllAccess.contains(deviceId)) {
					return;
				}

				enableBlockAll(deviceId);
				mBlockAllAccess.add(deviceId);
			}
		} else {
			synchronized (SYNC_BLOCK_ALL_OBJ) {
				if (!mBlockAllAccess.contains(deviceId)) {
					return;
				}

				disableBlockAll(deviceId);
				// The Integer cast selects remove by value; remove(int) would remove by index.
				mBlockAllAccess.remove((Integer) deviceId);
			}
		}

		ASFDeviceAccessDB.Record record = mDatabase.get(NAME_BLOCK_ALL);
		if (record == null) {
			record = new ASFDeviceAccessDB.Record(NAME_BLOCK_ALL);
		}

		if (status) {
			record.permissions.put(deviceId, 2);
		} else {
			record.permissions.delete(deviceId);
		}

		if (record.permissions.size() <= 0) {
			mDatabase.delete(record.pkgName);
		} else {
			mDatabase.update(record);
		}
	}

	/**
	 * Checks in order: ignored packages are never blocked, then block-all, then a per-package
	 * entry, where 0 means no entry for the device.
	 */
	public boolean shouldBlock(String pkgName, int deviceId) {
		if (shouldIgnore(pkgName)) {
			return false;
		}

		if (mBlockAllAccess.contains(deviceId)) {
			return true;
		}
		SparseIntArray permissions = mDeniedAppAccess.get(pkgName);
		if (permissions != null) {
			if (permissions.get(deviceId) != 0) {
				return true;
			}
		}

		return false;
	}

	@Override
	public synchronized void unregisterCapabilityObserver(
			DeviceControlCapabilityObserver observer) {
		// Only a registered observer is removed.
		if (observer != null && mObservers.contains(observer)) {
			mObservers.remove(observer);
			if (Logger.isLoggable(TAG, Log.DEBUG))
				Logger.d(TAG, "observer removed: " + observer.toString());
		}
	}

	/**
	 * The application context is kept instead of the caller's. If the service is unavailable
	 * nothing is loaded or registered and isSupported stays false for the public methods; if the
	 * service is available but the feature is off, loading waits for a settings change.
	 */
	public ASFDeviceControlProvider(Context context) {
		mContext = context.getApplicationContext();
		mHolderApplication = mContext.getPackageName();

		if (isAsfAvailable()) {
			if (isFeatureEnabled()) {
				loadData();
			} else {
				// Listen for settings changes
				AsfConfig.getInstance(mContext).registerListener(this);
			}
		}
	}

	/**
	 * The attribute set is ignored.
	 */
	public ASFDeviceControlProvider(Context context, AttributeSet attrs) {
		this(context);
	}

}
