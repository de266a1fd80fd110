/*
 * Keeps two mirrored caches of app-to-device access statuses taken from a device control
 * capability: one keyed by package, one keyed by device. Package install, remove and replace
 * broadcasts keep both caches current, and changes are forwarded to registered observers.
 * getInstance creates the one instance, and init must run once; it fills the caches through
 * syncAppAccessCache and registers the package receiver, and most public methods do nothing or
 * return null until then. Block-all requests are queued and applied one at a time by a
 * BlockAllThread while each caller waits on its own holder. reset releases queued callers, waits
 * for that thread, reverts the capability and rebuilds every cache.
 */
package com.zenrivio.devicecontrol.sdk;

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
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.util.SnapshotList;
import com.intel.android.log.Logger;
import com.zenrivio.capability.CapabilityManagerDelegate;
import com.zenrivio.capability.devicecontrol.DeviceControlCapability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Device Control Manager
 *
 */
public class DeviceControlMgr implements DeviceControlCapability.DeviceControlCapabilityObserver {

    private static final String TAG = "DeviceControlMgr";

    /**
     * Set once by the synchronized getInstance and never cleared in this class.
     */
    private static DeviceControlMgr sInstance = null;

    /**
     * Guards mState; callers of init that find initialization under way wait on this object, and
     * the finishing call notifies all of them.
     */
    private static Object SYNC_STATE = new Object();

    private Context mContext = null;

    /**
     * Null until the first isFeatureAvailable call; after that the stored answer is reused for the
     * life of the instance.
     */
    private Boolean mFeatureAvailable = null;

    /**
     * Looked up once in the constructor; isFeatureAvailable and syncAppAccessCache treat null as
     * "feature not supported".
     */
    private DeviceControlCapability mDcCapability = null;

    /**
     * init moves mState from STATE_INTIAL through STATE_INITIALIZING to STATE_INITIALIZED, and
     * nothing here moves it back.
     */
    private static final int STATE_INTIAL = 0;
    private static final int STATE_INITIALIZING = 1;
    private static final int STATE_INITIALIZED = 2;

    /**
     * Pending block-all requests, guarded by SYNC_ACTION_LIST. Null means no BlockAllThread is
     * running; non-null means one is serving the queue, and that thread sets it back to null once
     * the queue is empty.
     */
    private List<BlockAllActionHolder> mBlockAllActions;

    /**
     * Device ids currently in block-all mode; the list object is its own lock. syncAppAccessCache
     * refills it and BlockAllThread updates it after each capability call.
     */
    private List<Integer> mBlockAllStatus = new LinkedList<Integer>();

    /**
     * Controllable devices reported by the capability; syncAppAccessCache replaces the reference,
     * and every cache loop and device check in this class uses it.
     */
    private List<Integer> mSupportedDevices = new LinkedList<Integer>();

    /**
     * Receives app-access changes and forwarded denial events; register and unregister lock on it,
     * and notifiers iterate over getObservers().
     */
    private final SnapshotList<DeviceControlObserver> mObservers = new SnapshotList<DeviceControlObserver>(1);

    // all apps access caching
    private Map<String, SparseIntArray> mAllAppsAccess = new HashMap<String, SparseIntArray>();
    /**
     * Guards mAllAppsAccess, which maps package name to a device-id to status array.
     */
    private Object SYNC_ALL_APP_OBJ = new Object();

    // all devices access caching
    private SparseArray<Map<String, Integer>> mAllDevicesAccess = new SparseArray<Map<String, Integer>>();
    /**
     * Guards mAllDevicesAccess, the per-device view of the same data: device id to a
     * package-to-status map.
     */
    private Object SYNC_ALL_DEVICE_OBJ = new Object();

    /**
     * True while reset is reverting the capability; setBlockAllStatus lets requests through during
     * that window even when the feature check fails.
     */
    private AtomicBoolean mResetInProgress = new AtomicBoolean(false);

    /**
     * Access status values: 4 means allowed, 2 means denied.
     */
    public interface DeviceControlObserver extends DeviceControlCapability.DeviceControlCapabilityObserver {
        /**
         * This callback is called to notify that the apps access status of devices changed.
         *
         * @param devices the devices whose apps access status is changed.
         */
        void onAppsAccessDeviceChanged(List<Integer> devices);

    }

    /**
     * Debug output only: logs each device id and its package entries. clearData calls it right
     * after emptying the map, so it then prints just the header.
     */
    private void dumpAddDeviceAccess() {
        Logger.debug(TAG, "dumpAddDeviceAccess");
        for (int i = 0; i < mAllDevicesAccess.size(); i++) {
            int key = mAllDevicesAccess.keyAt(i);
            Map<String, Integer> listValue = mAllDevicesAccess.valueAt(i);
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "apps access device: " + key);
            }
            for (Map.Entry<String, Integer> p : listValue.entrySet()) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, p.getKey() + ":" + p.getValue());
                }
            }
        }
    }

    /**
     * Debug output only: logs each cached package and its device statuses, printing entries only
     * when debug logging is enabled.
     */
    private void dumpAllAccess() {
        Logger.debug(TAG, "dumpAllAccess");
        for (Map.Entry<String, SparseIntArray> entry : mAllAppsAccess.entrySet()) {
            String key = entry.getKey();
            SparseIntArray value = entry.getValue();
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "dumpAllAccess: " + key);
                for (int i = 0; i < value.size(); i++) {
                    Logger.debug(TAG, value.keyAt(i) + ":" + value.valueAt(i));
                }
            }
        }
    }

    /**
     * private constructor
     *
     * @param context a valid context
     */
    private DeviceControlMgr (Context context) {
        // The application context outlives the caller's context, and it is the context later used
        // for registerReceiver and for PackageManager lookups.
        mContext = context.getApplicationContext();
        // The capability is looked up by name and cast; mDcCapability holds whatever the delegate
        // returns.
        mDcCapability = (DeviceControlCapability) new CapabilityManagerDelegate(mContext)
                .getCapability("mfe:DeviceControlCapability");
    }

    /**
     * Create (if necessary) and return the DeviceControl SDK singleton instance.
     *
     * @return the DeviceControlMgr singleton instance
     */
    public static synchronized DeviceControlMgr getInstance (Context context) {
        // The class lock makes concurrent first calls create a single instance. A null context
        // yields null only while no instance exists; after that the context argument is ignored.
        if (null == sInstance) {
            if (null == context) {
                return null;
            }
            sInstance = new DeviceControlMgr (context);
        }
        return sInstance;
    }

    /**
     * Returns true when the package requested stritem and, on API 16 and later, the matching flag
     * carries REQUESTED_PERMISSION_GRANTED; on older releases the request alone counts.
     * requestedPermissionsFlags exists only from API 16, which is why lint is suppressed here.
     */
    @SuppressLint ("NewApi")
    private boolean isPermissionGranted (PackageInfo pi, String stritem) {
        boolean isReqPermit = false;
        // An empty request list or an empty permission name gives false without scanning.
        if (pi.requestedPermissions.length > 0 && stritem != null && stritem.length() > 0) {
            int j = 0;
            while (j < pi.requestedPermissions.length) {
                if (stritem.equals(pi.requestedPermissions[j])) {
                    if (Build.VERSION.SDK_INT > 15) {
                        if (pi.requestedPermissionsFlags.length > 0) {
                            if((pi.requestedPermissionsFlags[j] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0){
                                isReqPermit = true;
                            }
                        }
                    } else {
                        isReqPermit = true;
                    }
                    // The scan stops at the first granted match; a match that is not granted lets
                    // it go on in case the same name appears again.
                    if (isReqPermit) {
                        break;
                    }
                }
                j++;
            }
        }
        return isReqPermit;
    }

    /**
     * Notify observers of the devices whose access status changed for a package
     */
    private void notifyAppChangedIfNeed(String pkgName, SparseIntArray before, SparseIntArray after) {
        // Picks the devices to report. If both arrays are null, nothing is sent. If only after is
        // present (install), each supported device with status 4 or 2 in it is reported; if only
        // before is present (removal), the same test is applied to before. If both are present
        // (replace), a device is reported when its two values differ: before {3:4} and after {3:2}
        // reports device 3. An empty list is still passed on when nothing differed.
        if (null != before || null != after) {
            List<Integer> devices = new LinkedList<Integer>();
            if (null == before && null != after) {
                for (int device : mSupportedDevices) {
                    // SparseIntArray.get returns 0 for an absent device, so a device the
                    // capability gave no entry for fails the 4/2 test.
                    int access = after.get(device);
                    if (access == 4 || access == 2) {
                        // only notify when get info successfully
                        devices.add(device);
                    }
                }
            } else if (null != before && null == after) {
                for (int device : mSupportedDevices) {
                    int access = before.get(device);
                    if (access == 4 || access == 2) {
                        // only notify when get info successfully
                        devices.add(device);
                    }
                }
            } else {
                for (int device : mSupportedDevices) {
                    int beforeAccess = before.get(device);
                    int afterAccess = after.get(device);
                    if (beforeAccess != afterAccess) {
                        devices.add(device);
                    }
                }
            }
            Logger.debug(TAG, "notifyAppsChanged, changed package: " + pkgName);
            notifyAppsChanged(devices);
        }
    }
    /**
     * Receiver for package change [install/uninstall/upgrade] to update the access cache
     */
    private  final BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
        // Runs on the thread that delivers broadcasts; it only filters the intent and hands off to
        // onPackageChanged, which does the work on a background thread.
        @Override
        public void onReceive(Context context, Intent intent) {
        if (null == intent) {
        return;
        }
            // The filter requires the package scheme, so the data URI has the form package:name
            // and its scheme-specific part is the package name.
            Uri uri = intent.getData();
            String pkgChanged = null;
            if(null != uri) {
                pkgChanged = uri.getSchemeSpecificPart();
            }
            String packageAction = intent.getAction();
            // Broadcasts without a package name or an action are ignored.
            if (TextUtils.isEmpty(pkgChanged) || TextUtils.isEmpty(packageAction)) {
                return;
            }

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "onReceive: action: " + packageAction + ", pkgName: " + pkgChanged);
            }

            if (packageAction.equals(Intent.ACTION_PACKAGE_ADDED)) {
                // if not updating app, send the notification
                boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                // During an upgrade Android sends REMOVED and ADDED with EXTRA_REPLACING set,
                // followed by REPLACED. Skipping the flagged pair means an upgrade is handled
                // once, through the REPLACED branch.
                if (!replacing) {
                    onPackageChanged(packageAction, pkgChanged);
                }
            } else if (packageAction.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                // if not updating app, send the notification
                if (!replacing) {
                    onPackageChanged(packageAction, pkgChanged);
                }
            } else if (packageAction.equals(Intent.ACTION_PACKAGE_REPLACED)) {
                // REPLACED needs no replacing check, because it is only sent for an upgrade.
                onPackageChanged(packageAction, pkgChanged);
            }
        }
    };

    private void onPackageChanged(final String packageAction, final String pkgChanged) {
        // New thread for executing
        AsyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The old array is read before any cache update, so before holds the state prior
                // to this change. For removal, after stays null, and notifyAppChangedIfNeed
                // reports the devices where the removed app had status 4 or 2.
                SparseIntArray before = mAllAppsAccess.get(pkgChanged);
                SparseIntArray after = null;
                if (packageAction.equals(Intent.ACTION_PACKAGE_ADDED)) {
                    // This array comes from its own capability query; updateCacheOnInstall queries
                    // again and stores that second array.
                    after = mDcCapability.getAccessStatusForApp(pkgChanged);
                    updateCacheOnInstall(pkgChanged, before);
                } else if (packageAction.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                    updateCacheOnUninstall(pkgChanged, before);
                } else if (packageAction.equals(Intent.ACTION_PACKAGE_REPLACED)) {
                    after = mDcCapability.getAccessStatusForApp(pkgChanged);
                    updateCacheOnUpgrade(pkgChanged, before);
                }
                // Observers are notified after the cache update, so a listener that reads the
                // caches back sees the new state.
                notifyAppChangedIfNeed(pkgChanged, before, after);
            }
        });
    }

    /**
     * Called once from init. A filter without a data scheme would not match these broadcasts,
     * because they carry a package URI.
     */
    private void registerPackageBroadcastReceiver () {
        // register package change broadcast
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        mContext.registerReceiver(mPackageReceiver, filter);
    }
    /**
     * One block-all request: the device, the wanted state, and a private monitor the calling
     * thread waits on until BlockAllThread or reset marks the request done.
     */
    private static class BlockAllActionHolder{
        final int device;
        final boolean enable;
        final Object object;
        // Set under object once the caller is released, so a caller that waits late returns at once.
        boolean done;

        public BlockAllActionHolder(int device, boolean enable, Object object) {
            this.device = device;
            this.enable = enable;
            this.object = object;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof BlockAllActionHolder) {
                BlockAllActionHolder h = (BlockAllActionHolder) o;
                // Equality looks at device only. setBlockAllStatus() also compares enable, so only
                // a repeat of the last queued request for the device counts as a duplicate.
                return h.device == this.device;
            }
            return false;
        }
    }

    /**
     * Refresh the local access cache from the capability
     */
    private void syncAppAccessCache() {
        // Rebuilds all three caches from the capability and is called by init and reset. It first
        // empties them, then, when the feature is available, reloads the supported devices and the
        // block-all set, and finally fills both access maps from getAccessStatusForAll.
        if (null == mDcCapability) {
            return;
        }
        synchronized (SYNC_ALL_APP_OBJ) {
            mAllAppsAccess.clear();
        }
        synchronized (SYNC_ALL_DEVICE_OBJ) {
            mAllDevicesAccess.clear();
        }

        synchronized (mBlockAllStatus) {
            mBlockAllStatus.clear();
        }

        // Without the feature, mSupportedDevices keeps its previous list (empty on the first
        // call), so the device loops below store nothing.
        if (isFeatureAvailable()) {
            mSupportedDevices = mDcCapability.getControllableDevices();
            // Registering this manager routes capability denial events into onDeviceAccessDenied,
            // which forwards them to observers.
            mDcCapability.registerCapabilityObserver(this);
            for (int i = 0; i < mSupportedDevices.size(); i++) {
                boolean isBlockAll = mDcCapability.getBlockAllStatus(mSupportedDevices.get(i));
                if (isBlockAll) {
                    synchronized (mBlockAllStatus) {
                        mBlockAllStatus.add(mSupportedDevices.get(i));
                    }
                }
            }
        }

        Map<String, SparseIntArray> newAllAppsAccess = mDcCapability.getAccessStatusForAll();
        if (null != newAllAppsAccess) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "Get all app's info, total count: " + newAllAppsAccess.size());
            }
            for (Map.Entry<String, SparseIntArray> entry : newAllAppsAccess.entrySet()) {
                String key = entry.getKey();
                SparseIntArray value = entry.getValue();
                for (int dvice : mSupportedDevices) {
                    // 0 is what get returns for a missing device, so defaultStatus is false when
                    // the capability gave no real value for that device.
                    Boolean defaultStatus = (value.get(dvice) != 0);
                    synchronized (SYNC_ALL_DEVICE_OBJ) {
                        Map<String, Integer> listapps = mAllDevicesAccess.get(dvice);
                        if (null == listapps) {
                            listapps = new HashMap<String, Integer>();
                            mAllDevicesAccess.put(dvice, listapps);
                        }
                        // A device map gets the package only when its status is neither 0 nor 1.
                        // For example, {5:4} adds pkg to 4 under device 5, while {5:1} or a
                        // missing key adds nothing for device 5.
                        if (defaultStatus) {
                            // skip entries with status 1
                            if (1 != value.get(dvice)) {
                                listapps.put(key, value.get(dvice));
                            }
                        }
                    }

                    synchronized (SYNC_ALL_APP_OBJ) {
                        SparseIntArray deviceStatus = mAllAppsAccess.get(key);
                        if (null == deviceStatus) {
                            deviceStatus = new SparseIntArray();
                            mAllAppsAccess.put(key, deviceStatus);
                        }
                        // The per-app array gets a key for every supported device, with 0 or
                        // missing stored as 1; a device map, by contrast, may lack the package
                        // entirely.
                        if (defaultStatus) {
                            deviceStatus.put(dvice, value.get(dvice));
                        } else {
                            deviceStatus.put(dvice, 1);
                        }
                    }
                }
            }
        }
    }

    /*
     * Update apps access status if install [install]
     */
    private void updateCacheOnInstall(String pkgChanged, SparseIntArray before) {
        // Adds a package using the same 0/1 rule for device maps as syncAppAccessCache, but stores
        // the capability's array as the per-app entry unchanged, so a 0 stays 0 here instead of
        // becoming 1.
        if (TextUtils.isEmpty(pkgChanged)) {
            return;
        }

        // A null array from the capability leaves both caches as they were.
        SparseIntArray pkgSatus = mDcCapability.getAccessStatusForApp(pkgChanged);
        if (null != pkgSatus) {
            for (int dvice : mSupportedDevices) {
                Boolean defaultStatus = (pkgSatus.get(dvice) != 0);

                synchronized (SYNC_ALL_DEVICE_OBJ) {
                    Map<String, Integer> listValue = mAllDevicesAccess.get(dvice);
                    if (null == listValue) {
                        listValue = new HashMap<String, Integer>();
                        mAllDevicesAccess.put(dvice, listValue);
                    }
                    if (defaultStatus) {
                        // skip entries with status 1
                        if (1 != pkgSatus.get(dvice)) {
                            listValue.put(pkgChanged, pkgSatus.get(dvice));
                        }
                    }
                }
                // The same array is stored once per supported device, so with no supported devices
                // the package gets no per-app entry.
                synchronized (SYNC_ALL_APP_OBJ) {
                    mAllAppsAccess.put(pkgChanged, pkgSatus);
                }
            }
        }
    }

    /*
     * Update apps access status if uninstall [uninstall]
     */
    private void updateCacheOnUninstall(String pkgChanged, SparseIntArray before) {
        if (TextUtils.isEmpty(pkgChanged)) {
            return;
        }

        // Removes the package from every device map, whether or not it had an entry there.
        synchronized (SYNC_ALL_DEVICE_OBJ) {
            int entry = mAllDevicesAccess.size();
            for (int iterator = 0; iterator < entry; iterator++) {
                mAllDevicesAccess.valueAt(iterator).remove(pkgChanged);
            }
        }
        synchronized (SYNC_ALL_APP_OBJ) {
            mAllAppsAccess.remove(pkgChanged);
        }
    }

    /*
     * Update apps access status if upgrade [uninstall]-[install]
     */
    private void updateCacheOnUpgrade(String pkgChanged, SparseIntArray before) {
        // Removing before adding drops stale device entries. For example, a package whose device 5
        // moved from 4 to 1 ends with no device 5 entry rather than a leftover 4.
        updateCacheOnUninstall(pkgChanged, before);
        updateCacheOnInstall(pkgChanged, before);
    }

    /**
     * Clear data
     */
    public void clearData() {
        // Only when the feature is available: calls the capability's cleanUp and empties both
        // access caches. The block-all set and the supported device list are left as they are.
        if (isFeatureAvailable()){
            mDcCapability.cleanUp();
            synchronized (SYNC_ALL_APP_OBJ) {
                mAllAppsAccess.clear();
            }
            synchronized (SYNC_ALL_DEVICE_OBJ) {
                mAllDevicesAccess.clear();
            }

            dumpAllAccess();
            dumpAddDeviceAccess();
        }
    }

    /**
     * Disable device access for package name
     *
     * @param device      device id
     * @param packageName package name
     */
    public void disableDeviceAccess (int device, String packageName) {
        Logger.debug(TAG, "disableDeviceAccess");
        // Does nothing before init, without the feature, or for a device not in mSupportedDevices.
        // The caches are written before the capability call, so readers see status 2 at once. A
        // package missing from the device map is added to it, while a package with no per-app
        // array gets no new array.
        if (isInitialized() && isFeatureAvailable() && mSupportedDevices.contains(device)) {
            synchronized (SYNC_ALL_DEVICE_OBJ) {
                Map<String, Integer> listapps = mAllDevicesAccess.get(device);
                if (null != listapps) {
                    listapps.put(packageName, 2);
                }
            }
            synchronized (SYNC_ALL_APP_OBJ) {
                SparseIntArray deviceStatus = mAllAppsAccess.get(packageName);
                if (null != deviceStatus) {
                    deviceStatus.put(device, 2);
                }
            }
            mDcCapability.denyDeviceAccess(device, packageName);
        }
    }

   /**
     * Enable device access for package name
     *
     * @param device      device id
     * @param packageName package name
     */
    public void enableDeviceAccess (int device, String packageName) {
        Logger.debug(TAG, "enableDeviceAccess");
        // Mirrors disableDeviceAccess, writing status 4 and calling allowDeviceAccess instead.
        if (isInitialized() && isFeatureAvailable() && mSupportedDevices.contains(device)) {
            synchronized (SYNC_ALL_DEVICE_OBJ) {
                Map<String, Integer> listapps = mAllDevicesAccess.get(device);
                if (null != listapps) {
                    listapps.put(packageName, 4);
                }
            }
            synchronized (SYNC_ALL_APP_OBJ) {
                SparseIntArray deviceStatus = mAllAppsAccess.get(packageName);
                if (null != deviceStatus) {
                    deviceStatus.put(device, 4);
                }
            }
            mDcCapability.allowDeviceAccess(device, packageName);
        }
    }

   /**
     * Get device access status information for an application
     *
     * @param packageName package name
     * @return SparseIntArray: the device access info, key=device id, value=access status
     */
    public SparseIntArray getAccessStatusOfApp (String packageName) {
        Logger.debug(TAG, "getAccessStatusOfApp");
        // Returns null before init, for an empty name, or when neither the cache nor the
        // capability has an array. On a cache miss, the capability's array is cached before use.
        if (isInitialized() && !TextUtils.isEmpty(packageName)) {
            SparseIntArray devices;
            synchronized (SYNC_ALL_APP_OBJ) {
                devices = mAllAppsAccess.get(packageName);
            }
            if (null == devices) {
                devices = mDcCapability.getAccessStatusForApp(packageName);
                if (null == devices) {
                    return null;
                }
                synchronized (SYNC_ALL_APP_OBJ) {
                    mAllAppsAccess.put(packageName, devices);
                }
            }

            // Builds a copy so block-all can be applied without touching the cache. An allowed
            // device in block-all mode is reported as denied: cached {5:4, 6:2} with device 5
            // blocked returns {5:2, 6:2}.
            SparseIntArray deviceStatus = new SparseIntArray();
            for (int i = 0; i < devices.size(); i++) {
                int key = devices.keyAt(i);
                int value = devices.valueAt(i);
                if (value == 4 && getBlockAllStatus(key)) {
                    /*
                     * if global block status is true, return status as denied.
                     */
                    deviceStatus.put(key, 2);
                } else {
                    deviceStatus.put(key, value);
                }
            }
            return deviceStatus;
        }
        return null;
    }

   /**
     * Get device access status information for each application on a specified device
     *
     * @param device device id
     * @return Map<String, Integer>: key=package name, value=access status
     */
    public Map<String, Integer> getAccessStatusOfDevice (int device) {
        Logger.debug(TAG, "getAccessStatusOfDevice");
        // Returns null before init or for a device with no map, and an empty map for a known
        // device with no packages. The result is a copy, so callers cannot change the cache
        // through it.
        if (isInitialized()) {
            synchronized (SYNC_ALL_DEVICE_OBJ) {
                Map<String, Integer> listapps = mAllDevicesAccess.get(device);
                if (null == listapps) {
                    return null;
                }
                Map<String, Integer> result = new HashMap<String, Integer>();
                // Takes the mBlockAllStatus lock while SYNC_ALL_DEVICE_OBJ is held; when block-all
                // is on, every package is reported as 2 whatever its cached value.
                boolean blockAllStatus = getBlockAllStatus(device);
                for (Map.Entry<String, Integer> entry : listapps.entrySet()) {
                    if (blockAllStatus) {
                        result.put(entry.getKey(), 2);
                    } else {
                        if (entry.getValue() == null) {
                            Logger.debug(TAG, "get null value for " + entry.getKey());
                        }
                        result.put(entry.getKey(), entry.getValue());
                    }
                }
                return result;
            }

        }
        return null;
    }

    /**
     * get device global block status, return status from local cache
     *
     * @param device device id
     * @return Boolean: the global block status, true = enable|false = disable
     */
    public boolean getBlockAllStatus (int device){
        Logger.debug(TAG, "getBlockAllStatus");
        // Reads only the local set kept by syncAppAccessCache and BlockAllThread, not the
        // capability, and is false whenever the feature is unavailable.
        if (!isFeatureAvailable()) {
            return false;
        }
        synchronized (mBlockAllStatus) {
            return mBlockAllStatus.contains(device);
        }
    }

    /**
     * Turns the device's access map into AppAccessInfo entries with app labels, then sorts them
     * with AppAccessInfoComparator. Returns null, not an empty list, when the device has no data.
     */
    public List<AppAccessInfo> getSortedAppAccessList(final int device) {
        List<AppAccessInfo> result = null;
        Map<String, Integer> rawData = getAccessStatusOfDevice(device);
        if (rawData != null && rawData.size() > 0) {
            result = new LinkedList<AppAccessInfo>();
            String pkgName = null;
            String appName = null;
            Integer accessStatus = null;
            synchronized (SYNC_ALL_DEVICE_OBJ) {
                for (Map.Entry<String, Integer> entry : rawData.entrySet()) {
                    pkgName = entry.getKey();
                    accessStatus = entry.getValue();
                    try {
                        PackageManager pm = mContext.getPackageManager();
                        ApplicationInfo ai = pm.getApplicationInfo(pkgName, 0);
                        if (ai != null) {
                            appName = ai.loadLabel(pm).toString();
                        } else {
                            continue;
                        }
                    } catch (final Exception e) {
                        // A package the PackageManager cannot resolve, such as one removed since
                        // it was cached, is left out of the list rather than failing the whole
                        // call.
                        continue;
                    }
                    result.add(new AppAccessInfo(pkgName, appName, accessStatus));
                }
                Collections.sort(result, new AppAccessInfoComparator());
            }
        }
        return result;
    }

    /**
     * get support devices, return from local cache
     *
     * @return List<Integer>: the support devices list
     */
    public List<Integer> getSupportedDevices () {
        Logger.debug(TAG, "getSupportedDevices");
        if (isInitialized()) {
            // Returns the live list, not a copy; syncAppAccessCache replaces the reference, so a
            // list a caller already holds is not updated by a later rebuild.
            return mSupportedDevices;
        }
        return null;
    }

   /**
     * Initialize the device control manager
     */
    public void init () {
        // Only the first caller does the work; callers that arrive during initialization block
        // until it finishes, and later callers return at once. The loop rechecks mState after
        // every wakeup or interruption.
        synchronized (SYNC_STATE) {
            switch (mState) {
            case STATE_INTIAL:
                mState = STATE_INITIALIZING;
                break;
            case STATE_INITIALIZED:
                return;
            default:
                // another thread is initializing, wait until it finishes
                while (STATE_INITIALIZED != mState) {
                    try {
                        SYNC_STATE.wait();
                    } catch (Exception e) {
                    }
                }
                return;
            }
        }

        // Runs outside SYNC_STATE, so isInitialized callers are not blocked during the capability
        // queries; they see false until the final step.
        syncAppAccessCache();

        // register package change broadcast
        registerPackageBroadcastReceiver();

        // The state change and notifyAll share one lock, so threads waiting in the default branch
        // see STATE_INITIALIZED when they wake.
        synchronized (SYNC_STATE) {
            mState = STATE_INITIALIZED;
            SYNC_STATE.notifyAll();
        }
        Logger.debug(TAG, "Initialized.");
    }

    public boolean isFeatureAvailable() {
        // Asks the capability once and reuses the answer; a null capability counts as unsupported.
        if (mFeatureAvailable == null) {
            if (mDcCapability != null) {
                mFeatureAvailable = mDcCapability.isSupported();
            } else {
                mFeatureAvailable = false;
            }
        }
        return mFeatureAvailable;
    }

    public boolean isInitialized () {
        Logger.debug(TAG, "isInitialized");
        // Reads mState under the lock init writes it under, so it sees the finished state.
        synchronized (SYNC_STATE) {
            return mState == STATE_INITIALIZED ? true : false;
        }
    }

    /**
     * Notify the observers that apps access information is changed
     *
     * @param finalList list of the devices whose apps access has been changed
     */
    public void notifyAppsChanged (final List<Integer> finalList) {
        // New thread for executing
        AsyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on an executor thread, so callers such as BlockAllThread and the package
                // task do not run observer code themselves; each observer gets the same list
                // instance.
                Iterator<DeviceControlObserver> it = mObservers.getObservers().iterator();
                while (it.hasNext()) {
                    DeviceControlObserver obv = it.next();
                    obv.onAppsAccessDeviceChanged(finalList);
                }
            }
        });

    }

    // forward the denied access event to all observers
    @Override
    public void onDeviceAccessDenied(int deviceId, String packageName){
        // Unlike notifyAppsChanged, this forwards on the capability's calling thread,
        // synchronously.
        Iterator<DeviceControlObserver> it = mObservers.getObservers().iterator();
        while (it.hasNext()) {
            DeviceControlObserver obv = it.next();
            obv.onDeviceAccessDenied(deviceId, packageName);
        }
    }

   /**
     * Register the device control observer<br>
     * The caller must call {@link DeviceControlMgr#init()} first to initialize the device control context
     *
     * @param observer the observer
     * @see #unregisterDeviceControlObserver(DeviceControlObserver)
     */
    public void registerDeviceControlObserver (DeviceControlObserver observer) {
        // Ignored before init and for null; the SnapshotList lets notifiers iterate while
        // observers are added or removed.
        if (isInitialized()) {
            synchronized (mObservers) {
                if (observer != null) {
                    mObservers.addObserver(observer);
                }
            }
        }
    }

   /**
     * Reset all rules
     */
    public void reset () {
        // A null list means the manager is not initialized, so reset does nothing then.
        List<Integer> devices = getSupportedDevices();
        if (null == devices) {
            return;
        }
        boolean force_trigger = false;
        // Each queued holder is marked done and woken, so its setBlockAllStatus caller returns
        // without that request being applied. The request BlockAllThread has already taken is no
        // longer in the list, so it still runs.
        synchronized (SYNC_ACTION_LIST) {
            if (null != mBlockAllActions) {
                Iterator<BlockAllActionHolder> it = mBlockAllActions.iterator(); // check all pending action
                while(it.hasNext()) {
                    BlockAllActionHolder next = it.next();
                    Logger.debug(TAG, "next: " + next.device);
                    synchronized (next.object) {
                        next.done = true;
                        next.object.notify(); // all pending action is regarded as success, just notify it
                    }
                    it.remove();
                }
                // wait for the finish of the action currently in process
                force_trigger = true;
            }
        }
        // Waits until BlockAllThread empties the queue, sets mBlockAllActions to null and calls
        // notifyAll, for at most 5 minutes. Checking for null again under the lock covers a thread
        // that finished between the two blocks.
        if (force_trigger) {
            synchronized (SYNC_ACTION_LIST) {
                try {
                    if (null != mBlockAllActions) {
                        SYNC_ACTION_LIST.wait(5 * 60 * 1000); // wait for 5 min, in case the thread is blocked due to unknown error
                    }
                } catch (Exception e) {
                }
            }
        }
        // Marks the reset window, during which setBlockAllStatus skips its feature check.
        mResetInProgress.compareAndSet(false, true);
        Logger.debug(TAG, "revertAll start.");
        // After the revert, the caches are rebuilt from the capability, and observers are told
        // about every device from the list captured at the start.
        mDcCapability.revertAll();
        syncAppAccessCache();
        notifyAppsChanged(devices);
        mResetInProgress.compareAndSet(true, false);
        Logger.debug(TAG, "revertAll end.");
    }

   /**
     * Set the access information for an application
     *
     * @param packageName package name
     * @param status      device map whose key is device id, value is access status
     */
    public void setAccessStatusOfApp (String packageName, SparseIntArray status) {
        Logger.debug(TAG, "setAccessStatusOfApp");
        if (isInitialized()) {
            // Only statuses 4 and 2 are applied and other values are skipped; enable and disable
            // check device support for each entry.
            if (packageName != null && status != null && status.size() > 0) {
                int count = status.size();
                for (int i = 0; i < count; i++) {
                    int dvc = status.keyAt(i);
                    int st = status.valueAt(i);
                    if (st == 4) {
                        enableDeviceAccess(dvc, packageName);
                    } else if (st == 2) {
                        disableDeviceAccess(dvc, packageName);
                    }
                }
            }
        }
    }

    /**
     * Set the access information of applications for a device
     *
     * @param device device id
     * @param status map whose key is package name, value is access status
     */
    public void setAccessStatusOfDevice (int device, Map<String, Integer> status) {
        Logger.debug(TAG, "setAccessStatusOfDevice");
        if (isInitialized()) {
            // The device is checked once here; each package is then set through enableDeviceAccess
            // or disableDeviceAccess, and values other than 4 or 2 are skipped.
            if (mSupportedDevices.contains(device) && status != null && status.size() > 0) {
                for (Map.Entry<String, Integer> entry : status.entrySet()) {
                    String packageName = entry.getKey();
                    int st = entry.getValue().intValue();
                    if (st == 4) {
                        enableDeviceAccess(device, packageName);
                    } else if (st == 2) {
                        disableDeviceAccess(device, packageName);
                    }
                }
            }
        }
    }

    /**
     * Set device global block status
     *
     * @param device device id
     * @param status the status
     */
    public void setBlockAllStatus (int device, boolean status) {
        Logger.debug(TAG, "setBlockAllStatus");
        // Returns early only when the feature is unavailable and no reset is running. Otherwise
        // the caller blocks until the request is served, reset releases it, or 5 minutes pass.
        if (!isFeatureAvailable() && mResetInProgress.get() == false) {
            return;
        }
        boolean startThread = false;
        BlockAllActionHolder bah;
        // The first request creates the queue and starts a thread. A request is dropped, and
        // returns without waiting, when the last queued request for the same device has the same
        // state: with [dev5 on] queued, dev5 on is dropped and dev5 off is queued. The request
        // being served is no longer in the list, so a repeat of it is queued.
        synchronized (SYNC_ACTION_LIST) {
            bah = new BlockAllActionHolder(device, status, new Object());
            if (mBlockAllActions == null) {
                startThread = true;
                mBlockAllActions = new LinkedList<BlockAllActionHolder>();
            } else if (mBlockAllActions.contains(bah)
                    && mBlockAllActions.get(mBlockAllActions.lastIndexOf(bah)).enable == status) {
                Logger.debug(TAG, "action already in progress.");
                return;
            }
            Logger.debug(TAG, "add action " + bah.device + " " + bah.enable);
            mBlockAllActions.add(bah);
            if (startThread) {
                // The thread starts while this lock is held, and its run() takes the same lock
                // first, so it always finds this entry.
                new BlockAllThread().start();
            }
        }
        // done is checked under the holder's monitor, so a completion signalled before this wait
        // begins is not missed.
        synchronized (bah.object) {
            try {
                if (!bah.done) {
                    bah.object.wait(5 * 60 * 1000);// wait for 5 min, in case the thread is blocked due to unknown error
                }
            } catch (Exception e) {
            }
        }

    }

    /**
     * Serves the queue in FIFO order, one request at a time: capability call, local set update,
     * observer notification, caller wakeup, then a 1-second pause. Once the queue is empty it sets
     * mBlockAllActions to null and calls notifyAll, which lets reset continue and makes the next
     * setBlockAllStatus start a new thread.
     */
    private class BlockAllThread extends Thread {
        private BlockAllActionHolder currentAction = null;

        @Override
        public void run() {
            synchronized (SYNC_ACTION_LIST) {
                if (mBlockAllActions.size() > 0) {
                    currentAction = mBlockAllActions.remove(0);
                }
                if (currentAction == null) {
                    return;
                }
            }
            while (currentAction != null) {
                Logger.debug(TAG, "blockall thread, server action: " + currentAction.device);
                // The capability call runs outside SYNC_ACTION_LIST, so new requests can be queued
                // while it is under way.
                mDcCapability.setBlockAllStatus(currentAction.device, currentAction.enable);
                synchronized (mBlockAllStatus) {
                    if (currentAction.enable) {
                        mBlockAllStatus.add(currentAction.device);
                    } else {
                        // The cast makes remove delete the Integer value rather than the element
                        // at that index.
                        mBlockAllStatus.remove((Integer) currentAction.device);
                    }
                }
                List<Integer> changedDevices = new ArrayList<Integer>();
                changedDevices.add(currentAction.device);
                notifyAppsChanged(changedDevices);
                synchronized (currentAction.object) {
                    currentAction.done = true;
                    currentAction.object.notify();// notify the waiting caller of the completion
                }
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
                // The empty check and the reset to null happen under the lock setBlockAllStatus
                // uses, so each new request is either taken by this loop or finds null and starts
                // a fresh thread.
                synchronized (SYNC_ACTION_LIST) {
                    if (mBlockAllActions.size() > 0) {
                        currentAction = mBlockAllActions.remove(0);
                    } else {
                        mBlockAllActions = null;
                        SYNC_ACTION_LIST.notifyAll();
                        Logger.debug(TAG, "SYNC_ACTION_LIST notify.");
                        break;
                    }
                }
            }
        }
    }

    /**
     * Guards mBlockAllActions and the handshake where reset waits for BlockAllThread to drain the
     * queue.
     */
    private Object SYNC_ACTION_LIST = new Object();

   /**
     * Unregister the device control observer<br>
     * The caller must call {@link DeviceControlMgr#init()} first to initialize the device control context
     *
     * @param observer the observer
     * @see #registerDeviceControlObserver(DeviceControlObserver)
     */
    public void unregisterDeviceControlObserver (DeviceControlObserver observer) {
        // Ignored before init and for null, mirroring registerDeviceControlObserver.
        if (isInitialized()) {
            synchronized (mObservers) {
                if (observer != null) {
                    mObservers.removeObserver(observer);
                }
            }
        }
    }

    // private field, all operation synchronized by SYNC_STATE
    private int mState = STATE_INTIAL;

}
