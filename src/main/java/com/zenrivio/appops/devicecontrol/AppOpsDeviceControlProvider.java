/*
 * Controls which installed apps may use each of several device groups (contacts, call log,
 * calendar, phone on older platforms, SMS and camera) by setting app-op modes through the platform
 * AppOpsManager, which is reached by reflection. The user's denials are kept in a local database
 * so they survive restarts. The constructor resolves the reflected methods and mode values; once
 * the feature flag is on, loadData builds these on a background thread: the device-to-op and
 * device-to-permission maps, the per-package status cache, the uid cache, and the denied and
 * block-all caches. Until that load finishes, public calls wait in isDataLoaded and otherwise
 * return early. Allow, deny and block-all change app-op modes first and then bring the database
 * and caches in line, while a package broadcast receiver keeps them current across installs,
 * removals and updates.
 */
package com.zenrivio.appops.devicecontrol;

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
import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.zenrivio.appops.devicecontrol.AppOpsDeviceAccessDB.Record;
import com.zenrivio.capability.devicecontrol.DeviceControlCapability;
import com.zenrivio.systemprovider.storage.SysProviderConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicInteger;

public class AppOpsDeviceControlProvider implements Storage.Listener, DeviceControlCapability {
	private static final String TAG = "AppOpsDeviceControlProvider";
	
    /**
     * App-op codes handed to setMode and opToPermission; mDevicesMapping groups one or more of
     * them under each device id, and all ops of a group are set together.
     */
    private static final int DEVICE_ID_OP_READ_CONTACTS = 4;
    private static final int DEVICE_ID_OP_WRITE_CONTACTS = 5;
    private static final int DEVICE_ID_OP_READ_CALL_LOG = 6;
    private static final int DEVICE_ID_OP_WRITE_CALL_LOG = 7;
    private static final int DEVICE_ID_OP_READ_CALENDAR = 8;
    private static final int DEVICE_ID_OP_WRITE_CALENDAR = 9;
    private static final int DEVICE_ID_OP_READ_SMS = 14;
    private static final int DEVICE_ID_OP_WRITE_SMS = 15;
    private static final int DEVICE_ID_OP_RECEIVE_SMS = 16;
    private static final int DEVICE_ID_OP_SEND_SMS = 20;
    private static final int DEVICE_ID_OP_CALL_PHONE = 13;
    private static final int DEVICE_ID_OP_CAMERA = 26;
    
    /**
     * Load states held in mDataStatus: loadData moves NOT_INITIALIZED to INITIALIZING with
     * compareAndSet, so only the first call loads, and sets INITIALIZED when done.
     */
    private final int DATA_NOT_INITIALIZED = -1;
    private final int DATA_INITIALIZING = 0;
    private final int DATA_INITIALIZED = 1;
    /**
     * Monitor that loadData notifies once loading is finished and that isDataLoaded waits on.
     */
    private Object SYNC_DATA = new Object();
    
    // device and permission internal info
    private AtomicInteger mDataStatus = new AtomicInteger(DATA_NOT_INITIALIZED);

    /**
     * Set from the config in the constructor and again by onStorageChanged; isSupported, and so
     * every public operation, requires it.
     */
    private boolean mFeatureEnabled = false;
    /**
     * Milliseconds isDataLoaded waits for the background load before it reports the data as not
     * loaded.
     */
    private final int TIMEOUT_DATA_LOADING = 3000;
    
    private Context mContext = null;
    private PackageManager mPm = null;
    /**
     * Filled lazily by isAppOpsAvailable; null means the check has not yet produced a cached
     * answer.
     */
    private Boolean mFeatureAvailable = null;
    /**
     * This app's own package name; it gets no status entry and shouldIgnore always excludes it
     * from control.
     */
    private String mHolderApplication = "";
    /**
     * Mode values read from AppOpsManager fields; they stay -1 if reflection fails before reaching
     * them.
     */
    private int mOpModeErrored = -1;
    private int mOpModeAllowed = -1;
    private int mOpModeIgnored = -1;
    /**
     * Reflected AppOpsManager methods, each invoked on the object returned by
     * getSystemService(mServiceName).
     */
    private Method mSetmode = null;
    private Method mCheckOp = null;
    /**
     * Name of the app ops system service; set to null whenever any reflection step fails, which
     * makes isSupported return false.
     */
    private String mServiceName = null;
    private Method mOpToPermission = null;
    private Class<?> mAppOpsManagerPriv = null;
    
    // Only save the pkgName for system app
    private HashSet<String> mSysAppSet = new HashSet<String>();
    
    /**
     * Package name to a map of device id to status: parsePackagePermissions writes 1 or 4, and a
     * denial writes 2. The value arrays are shared with callers of the getters.
     */
    private Map<String, SparseIntArray> mAllAccessStatus = new HashMap<String, SparseIntArray>();
    /**
     * Guards mAllAccessStatus and also mSysAppSet.
     */
    private Object SYNC_ALL_ACCESS_OBJ = new Object();
    
    // supported devices info
    private List<Integer> mControllableDevices = new LinkedList<Integer>();
    /**
     * Device id to the op codes that controlActions sets, one after another, for that device.
     */
    private SparseArray<List<Integer>> mDevicesMapping = new SparseArray<List<Integer>>();
    /**
     * Device id to the permission names behind its ops; a package counts as having the device when
     * it holds any of them.
     */
    private SparseArray<List<String>> mPermissionsMapping = new SparseArray<List<String>>();
    
    // ==========Local DB access sync objects==========
    // Database access
    private AppOpsDeviceAccessDB mDatabase = null;
    /**
     * Guards every call on mDatabase, including the begin/next/end iteration sequence.
     */
    private Object SYNC_DB_ACCESS = new Object();
    
    // Cache to hold the app access info which has been denied
    private Map<String, SparseIntArray> mDeniedAppAccess = new HashMap<String, SparseIntArray>();
    /**
     * Guards mDeniedAppAccess. Its values are the same arrays as the permissions of the stored
     * records, with each denied device mapped to 2.
     */
    private Object SYNC_DENIED_APP_OBJ = new Object();
    
    // Cache to hold the denied info for the block all devices
    private List<Integer> mBlockAllAccess = new ArrayList<Integer>();
    /**
     * Guards mBlockAllAccess. That list is mirrored in the database as the BLOCK_ALL record, with
     * each blocked device mapped to 2.
     */
    private Object SYNC_BLOCK_ALL_OBJ = new Object();
    
    // Cached uid of every known package
    private Map<String, Integer> mAllAppsUid = new HashMap<String, Integer>();
    /**
     * Guards mAllAppsUid. That cache lets accessControl skip the PackageManager lookup of a uid.
     */
    private Object SYNC_UID_OBJ = new Object();
    
    /**
     * Block-all loops sleep SLEEP_DURATION ms whenever count++ % SLEEP_COUNT is 0. That is before
     * counting the 1st package changed, the 81st, the 161st and so on; with 200 packages changed
     * the loop sleeps three times, about 600 ms in all.
     */
    private static int SLEEP_COUNT = 80;
    private static int SLEEP_DURATION = 200;

    // Database key of the record holding the block all devices
    private String BLOCK_ALL = "dc:appops:all";
	
	//=============================== 1, Public APIs ===============================
    public AppOpsDeviceControlProvider(Context context, AttributeSet attrs) {
        // The attribute set is not used.
        this(context);
    }
    
    public AppOpsDeviceControlProvider(Context context) {
        // The application context is kept for system services, the receiver and config, since it
        // lives as long as the process.
        mContext = context.getApplicationContext();
        mPm = mContext.getPackageManager();
        mHolderApplication = mContext.getPackageName();
        
        // When app ops are unavailable nothing is resolved, loading never starts and isSupported
        // stays false.
        if(isAppOpsAvailable()){
        	try {
        		// get service name
        		mServiceName = (String) (Class
        			.forName("android.content.Context").getField("APP_OPS_SERVICE")
        			.get(null));

        		mAppOpsManagerPriv = (Class.forName("android.app.AppOpsManager"));
        		// Signatures looked up are setMode(op, uid, packageName, mode), checkOpNoThrow(op,
        		// uid, packageName) and opToPermission(op).
        		mSetmode = (mAppOpsManagerPriv.getMethod("setMode", new Class[] {
        	                int.class, int.class, String.class, int.class }));
        	    mCheckOp = (mAppOpsManagerPriv.getMethod("checkOpNoThrow", new Class[] {
        	            int.class, int.class, String.class }));
        		mOpToPermission = (mAppOpsManagerPriv.getMethod("opToPermission", new Class[] {
        			int.class }));
        		
        		mOpModeAllowed = (Integer)(mAppOpsManagerPriv.getField("MODE_ALLOWED").getInt(null));
        		mOpModeErrored = (Integer)(mAppOpsManagerPriv.getField("MODE_ERRORED").getInt(null));
        		mOpModeIgnored = (Integer)(mAppOpsManagerPriv.getField("MODE_IGNORED").getInt(null));
        	} catch(Exception ex) {
        		// Any reflection failure clears the service name, so isSupported reports false
        		// even if some methods were already resolved.
        		mServiceName = null;
        		if (Logger.isLoggable(TAG, Log.DEBUG)) {
        			Logger.warn(TAG, "Constructor exception: " + ex.getMessage());
        		}
        	}
        	
        	if (Logger.isLoggable(TAG, Log.DEBUG)) {
        		Logger.warn(TAG, mServiceName != null ? ("mServiceName: " + mServiceName) : "mServiceName is NULL.");
        	}

        	// If the flag is off now, the provider listens for config changes and onStorageChanged
        	// starts the load later.
        	mFeatureEnabled = SysProviderConfig.getInstance(mContext)
        				.isAppOpsDeviceControlEnabled();
        	if(mFeatureEnabled){
        		loadData(mContext);
        	}else{
        		SysProviderConfig.getInstance(mContext).registerListener(this);
        	}
        }
    }

    //============================= 2, iml: DeviceControlCapability  ======================================
	@Override
	public String getName() {
		return "mfe:DeviceControlCapability";
	}

	@Override
	public boolean isPersistentControl() {
		return true;
	}

	@Override
	public boolean isSupported() {
		// isAppOpsAvailable is cached after its first full check, but the system service is looked
		// up on every call.
		return (isAppOpsAvailable() && mFeatureEnabled && mServiceName != null && mContext.getSystemService(mServiceName) != null);
	}
	
	@Override
	public void registerCapabilityObserver(DeviceControlCapabilityObserver observer) {
		// Observers are not stored, so no change notifications are ever sent.
		return;
	}
	
	@Override
	public void unregisterCapabilityObserver(DeviceControlCapabilityObserver observer) {
		return;
	}
	
	@Override
    public void onStorageChanged(Storage storage, String updatedItem) {
    	// Only this key is handled. Turning the flag off just clears mFeatureEnabled and leaves
    	// current modes in place, and turning it on again after a load is harmless because
    	// loadData's compareAndSet fails.
    	if(storage != null && updatedItem != null && updatedItem.equals("appops_device_control_enabled")){
    		mFeatureEnabled = storage.getBoolean("appops_device_control_enabled", false);
    		Logger.warn(TAG, "receive storage change: " + updatedItem + ". " + mFeatureEnabled);
    		if(mFeatureEnabled){
    			loadData(mContext);
    		}
    	}
    }
	
	@Override
	public List<Integer> getControllableDevices() {
		if(isSupported()){
			// Returns the internal list itself, not a copy.
			return mControllableDevices;
		}
		return null;
	}

	@Override
	public Map<String, SparseIntArray> getAccessStatusForAll() {
		// isDataLoaded can block the caller for up to TIMEOUT_DATA_LOADING ms while the background
		// load runs.
		if (isSupported() && isDataLoaded()) {
			Map<String, SparseIntArray> retMap;
			synchronized(SYNC_ALL_ACCESS_OBJ){
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.warn(TAG, "getAccessStatusForAll size: " + mAllAccessStatus.size());
				}
				
				// When system apps are controlled, a copy of the whole map is returned.
				if(SysProviderConfig.getInstance(mContext).shouldControlSysApp()){
					// The outer map is new, but its SparseIntArray values are the cache's own
					// arrays.
					retMap = new HashMap<String, SparseIntArray>(mAllAccessStatus);
				} else {
					// Without system-app control, packages recorded in mSysAppSet are left out of
					// the result.
					retMap = new HashMap<String, SparseIntArray>();

					Iterator<Entry<String, SparseIntArray>> it = mAllAccessStatus.entrySet().iterator();
					while(it.hasNext()){
						Entry<String, SparseIntArray> entry = it.next();
						String pkgName = entry.getKey();
						SparseIntArray val = entry.getValue();
						if(!mSysAppSet.contains(pkgName)){
							retMap.put(pkgName, val);
						}
					}
				}
			}
			return retMap;
		}else{	
			return null;	
		}
	}

	@Override
	public SparseIntArray getAccessStatusForApp(String pkgName) {
		// Returns null for an empty name, for this app itself, or when the data never finished
		// loading.
		if (!isSupported() || TextUtils.isEmpty(pkgName) || pkgName.equals(mHolderApplication) 
					|| !isDataLoaded()) {
			return null;
		}

		SparseIntArray map = null;
		synchronized(SYNC_ALL_ACCESS_OBJ){
			map = mAllAccessStatus.get(pkgName);
		}
		
		if(map == null) {
			/*
			 * This will happen when installing an app.
			 * The app may be accessed from the UI before the package added
			 * broadcast is received
			 */
			map = parseAccessStatusForApp(pkgName);
			// parseAccessStatusForApp returns null for an unknown package or one requesting no
			// permissions; only a real result is cached.
			if(map != null){
				synchronized(SYNC_ALL_ACCESS_OBJ){
					mAllAccessStatus.put(pkgName, map);
				}
			}
		}
		
		// System apps are filtered after caching, so the cache keeps their entry even though the
		// caller gets null.
		if(shouldIgnore(pkgName)){
			map = null;
		}

		return map;
	}

	@Override
	public void cleanUp() {
		if (!isSupported() || !isDataLoaded()) {
			return;
		}
		
		// Order matters: modes are reverted while the caches still say what was denied, then the
		// config is reset, then the (now empty) state is logged.
		Logger.warn(TAG, "cleanUp.");
		revertAll();
		SysProviderConfig.getInstance(mContext).reset();
		dumpAll();
	}
	
	@Override
	public void revertAll() {
		if (!isSupported() || !isDataLoaded()) {
			return;
		}

		Logger.warn(TAG, "revertAll.");
		// 1st: revert the blocked as allowed for all apps for a specific device
    	// 2nd: revert the blocked as allowed for a specific device for all the ready to allow apps 
    	revertAllDeniedAccess();
    	
    	// 3rd: turn all the denied states in the cache back to allowed
    	revertAllAccessWithDenied();
    	
    	// clear db
    	synchronized (SYNC_DB_ACCESS) {
    		// By this point every stored denial has been turned back into an allowed mode, so the
    		// persisted copy can be dropped.
    		mDatabase.clearDB();
		}

    	synchronized (SYNC_DENIED_APP_OBJ) {
    		mDeniedAppAccess.clear();
    	}
    	
    	synchronized (SYNC_BLOCK_ALL_OBJ) {
    		mBlockAllAccess.clear();
    	}
	}

	@Override
	public void allowDeviceAccess(int deviceId, String pkgName) {
		// The op mode is set only when the device is not blocked for all apps, yet the database
		// and caches are updated either way. Example: allowing camera for a package while camera
		// is blocked for all stores status 4, so a later disableBlockAll with isNotified true
		// re-allows this package too.
		if (isSupported() && !TextUtils.isEmpty(pkgName) && isDataLoaded()) {
        	Integer uId;
			synchronized (SYNC_UID_OBJ) {
				uId = mAllAppsUid.get(pkgName);
			}
			synchronized (SYNC_BLOCK_ALL_OBJ) {
				if(!mBlockAllAccess.contains(deviceId)){
					// On a uid cache miss the other overload looks the uid up through
					// PackageManager.
					if (uId == null) {
						accessControl(deviceId, pkgName, mOpModeAllowed);
					} else {						
						accessControl(deviceId, pkgName, mOpModeAllowed, uId);
					}
				}
			}
			
			syncAccessDBAndCache(pkgName, deviceId, true);
		}
	}

	@Override
	public void denyDeviceAccess(int deviceId, String pkgName) {
		// Mirrors allowDeviceAccess with the ignored mode. Under block-all the op is already
		// ignored, so only the stored denial (status 2) is added, which keeps it in force after
		// block-all is lifted.
		if (isSupported() && !TextUtils.isEmpty(pkgName) && isDataLoaded()) {
	        Integer uId;
			synchronized (SYNC_UID_OBJ) {
				uId = mAllAppsUid.get(pkgName);
			}
			synchronized (SYNC_BLOCK_ALL_OBJ) {
				if(!mBlockAllAccess.contains(deviceId)){
					if (uId == null) {
						accessControl(deviceId, pkgName, mOpModeIgnored);
					} else {
						accessControl(deviceId, pkgName, mOpModeIgnored, uId);
					}
				}
			}
			
			syncAccessDBAndCache(pkgName, deviceId, false);
		}
	}
	
	@Override
	public boolean getBlockAllStatus(int deviceId) {
		if (isSupported() && isDataLoaded()) {
			synchronized (SYNC_BLOCK_ALL_OBJ) {			
				return mBlockAllAccess.contains(deviceId);
			}
		}
        return false;
	}
		
	@Override
	public void setBlockAllStatus(int deviceId, boolean block) {
		if (!isSupported() || !isDataLoaded()) {
			return;
		}

		// Returns early when the device is already in the requested state, so the whole-package
		// sweep never runs twice.
		if(block){
			synchronized (SYNC_BLOCK_ALL_OBJ) {
				if (mBlockAllAccess.contains(deviceId)) return;
			}
			
			// With isNotify true, packages with status 1 (no matching permission) and status 2
			// (already denied) are left untouched; every other non-ignored package gets the
			// ignored mode.
			enableBlockAll(deviceId, true);

			synchronized(SYNC_BLOCK_ALL_OBJ){
				mBlockAllAccess.add(deviceId);
			}
		} else{
			synchronized (SYNC_BLOCK_ALL_OBJ) {
				if (!mBlockAllAccess.contains(deviceId)) return;
			}
			
			// With isNotified true, packages the user denied individually (status 2) stay ignored,
			// so lifting block-all restores only the others.
			disableBlockAll(deviceId, true);
			
			synchronized(SYNC_BLOCK_ALL_OBJ){
				mBlockAllAccess.remove((Integer)deviceId);
			}
		}
		
		// The block-all list is persisted as one record keyed BLOCK_ALL. Example: blocking camera
		// stores {camera: 2}; unblocking it empties the record, which is then deleted instead of
		// saved.
		Record record;
		synchronized (SYNC_DB_ACCESS) {
			record = mDatabase.get(BLOCK_ALL);
		}
		
		if(record == null){
			record = new Record(BLOCK_ALL);
		}

		if(block){
			record.permissions.put(deviceId, 2);
		}else{
			record.permissions.delete(deviceId);
		}

		synchronized (SYNC_DB_ACCESS) {
			if (record.permissions.size() <= 0) {
				mDatabase.delete(record.pkgName);
			}else{
				mDatabase.update(record);
			}
		}
	}
	
	//================== 3, Private APIs ===================
	private boolean isDataLoaded(){
		// Fast path once loaded. Otherwise the state is checked again under the lock before
		// waiting, so a notify sent between the first check and the wait is not missed; a notify
		// or a timeout both lead to the final check.
		if(mDataStatus.get() != DATA_INITIALIZED){
			try{
				synchronized (SYNC_DATA) {
					if(mDataStatus.get() != DATA_INITIALIZED){
						SYNC_DATA.wait(TIMEOUT_DATA_LOADING);
					}
				}
			}catch(Exception ex){}
			
			if(mDataStatus.get() != DATA_INITIALIZED){
				return false;
			}
		}
		
		return true;
	}

	private void loadData(final Context ctx) {
		// With a null context nothing is scheduled and the state stays NOT_INITIALIZED.
		if(ctx == null) return;

        AsyncExecutor.execute(new Runnable() {
            @Override
            public void run() {
            	Logger.warn(TAG, "load data start...");
                // Only the first caller moves the state forward; later calls, for example from
                // onStorageChanged, just log.
                if (mDataStatus.compareAndSet(DATA_NOT_INITIALIZED, DATA_INITIALIZING)) {
                    // Order matters: initPermissionsMapping reads mDevicesMapping, the receiver's
                    // handlers use mDatabase, and initialize overlays stored denials onto the
                    // cache that getAllAccessStatus has just built.
                    initControllableDevices();
                    initPermissionsMapping();
            		
                    mDatabase = new AppOpsDeviceAccessDB(ctx);

                    registerPackageBroadcastReceiver();

                    getAllAccessStatus();

                	initialize();
                	
                    // The status is set before notifying, so a woken waiter's recheck sees
                    // INITIALIZED.
                    mDataStatus.set(DATA_INITIALIZED);
                    synchronized (SYNC_DATA) {
                    	SYNC_DATA.notify();
					}
                }
            	Logger.warn(TAG, "load data end...");
            }
        });
	}
	
    private boolean isAppOpsAvailable() {
    	// A result is cached only on the path that actually checks permissions; on API 17 or
    	// lower, or with no PackageManager, false is returned uncached and rechecked next time.
    	if(mFeatureAvailable == null){
    		boolean ret = false;
    		
			if(mPm != null && Build.VERSION.SDK_INT > 17){
				// Both the read and the update app-ops permissions must be granted to this app.
				ret = isPermissionGranted("android.permission.GET_APP_OPS_STATS", mHolderApplication) 
						&& isPermissionGranted("android.permission.UPDATE_APP_OPS_STATS", mHolderApplication);
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.warn(TAG, "isAppOpsAvailable ret: " + ret);
				}

				mFeatureAvailable = ret;
			} else {
				return false;
			}
    	}

		return mFeatureAvailable.booleanValue();
    }
    
    private boolean isPermissionGranted(String permission, String pkgName) {
    	// Fetches the PackageManager again if it is null.
    	if (mPm != null || (mPm = mContext.getPackageManager()) != null) {
			return mPm.checkPermission(permission, pkgName) == PackageManager.PERMISSION_GRANTED;
		}
    	
    	return false;
	}
    
	/**
	 * Device ids 6, 7, 8, 9, 10 and 1 key both mDevicesMapping and mControllableDevices, and the
	 * list keeps this insertion order.
	 */
	private void initControllableDevices() {
    	// Contacts, Call log, Calendar, Telephony, SMS and Camera are supported
    	// contacts
    	List<Integer> contactsPer = new ArrayList<Integer>();
    	contactsPer.add(DEVICE_ID_OP_READ_CONTACTS);
    	contactsPer.add(DEVICE_ID_OP_WRITE_CONTACTS);
    	mDevicesMapping.put(6, contactsPer);
    	mControllableDevices.add(6);
    	
    	// call log
    	List<Integer> callLogPer = new ArrayList<Integer>();
    	callLogPer.add(DEVICE_ID_OP_READ_CALL_LOG);
    	callLogPer.add(DEVICE_ID_OP_WRITE_CALL_LOG);
    	mDevicesMapping.put(7, callLogPer);
    	mControllableDevices.add(7);
    	
    	// Calendar
    	List<Integer> calendarPer = new ArrayList<Integer>();
    	calendarPer.add(DEVICE_ID_OP_READ_CALENDAR);
    	calendarPer.add(DEVICE_ID_OP_WRITE_CALENDAR);
    	mDevicesMapping.put(8, calendarPer);
    	mControllableDevices.add(8);
    	
    	// Phone
        if(android.os.Build.VERSION.SDK_INT  < 21) {
      	    // Below API 21 only; on newer platforms device 9 is neither controllable nor present
      	    // in any status map.
      	    List<Integer> telephonyPer = new ArrayList<Integer>();
      	    telephonyPer.add(DEVICE_ID_OP_CALL_PHONE);
        	mDevicesMapping.put(9, telephonyPer);
        	mControllableDevices.add(9);
        }
        
        // SMS
    	List<Integer> smsPer = new ArrayList<Integer>();
    	smsPer.add(DEVICE_ID_OP_READ_SMS);
    	smsPer.add(DEVICE_ID_OP_WRITE_SMS);
    	smsPer.add(DEVICE_ID_OP_RECEIVE_SMS);
    	smsPer.add(DEVICE_ID_OP_SEND_SMS);
    	mDevicesMapping.put(10, smsPer);
    	mControllableDevices.add(10);
        
        // cam
    	List<Integer> camPer = new ArrayList<Integer>();
    	camPer.add(DEVICE_ID_OP_CAMERA);
    	mDevicesMapping.put(1, camPer);
    	mControllableDevices.add(1);
	}

	/**
	 * Returns null for a device with no mapping entry.
	 */
	private List<String> getMatchedPermissions(int deviceId) {
		List<String> per = null;	
		if(mPermissionsMapping != null){
			per = mPermissionsMapping.get(deviceId);
		}
		
		return per;
	}
	
	private void initPermissionsMapping() {
		// Each device gets a list even if every lookup fails, so mPermissionsMapping has one entry
		// per mapped device. Example: SMS (device 10) has four ops and yields up to four
		// permission names.
		int size = mDevicesMapping.size();
		for (int i=0; i<size; i++) {
			int deviceId = mDevicesMapping.keyAt(i);
			List<Integer> permissionIds = mDevicesMapping.valueAt(i);

			List<String> permissions = new LinkedList<String>();
			for (int permissionId : permissionIds) {
				 try {
					// opToPermission can return null or empty for an op; such results are skipped.
					String permission = (String) mOpToPermission.invoke(mContext.getSystemService(mServiceName), permissionId);
					if(permission != null && permission.length() > 0){
						permissions.add(permission);
					}
				 } catch (Exception ex) {
		   	         Logger.error("AppOpsDeviceControlProvider", "initPermissionsMapping: ", ex);
			 	 }
				
				// CALL_PRIVILEGED is added even when the reflected lookup failed, so holding it
				// alone makes a package count as having the phone device.
				if(permissionId == DEVICE_ID_OP_CALL_PHONE){
					permissions.add(android.Manifest.permission.CALL_PRIVILEGED);
				}
			}
			mPermissionsMapping.put(deviceId, permissions);
		}
	}
  
	/*
	 * Rebuilds the access status cache from the installed packages,
	 * remembering system apps and the uid of every package
	 */
	private void getAllAccessStatus() {
		// mCheckOp is only used as proof that reflection worked; without it the cache stays empty.
		if (mPm == null || mCheckOp == null) {
			Logger.warn(TAG, "getAllAccessStatus return as pm or op is null.");
			return;
		}
			
		List<PackageInfo> packages = mPm
				.getInstalledPackages(PackageManager.GET_PERMISSIONS);
		if (packages == null) {		
			return;
		}

		synchronized(SYNC_ALL_ACCESS_OBJ){
			// The status map is rebuilt from scratch, but mSysAppSet and mAllAppsUid are only
			// added to, never cleared here.
			mAllAccessStatus.clear();
			for (PackageInfo pkg : packages) {
				// This app gets neither a status entry nor a cached uid.
				if(pkg.packageName.equals(mHolderApplication)){
					continue;
				}
				
				if(isRunningAsSysApp(pkg.applicationInfo)){
					mSysAppSet.add(pkg.packageName);
				}
	
				// Packages requesting no permissions still get their uid cached but have no status
				// entry, so block-all sweeps never touch them.
				if (pkg.requestedPermissions != null) {
					// add the list of permission
					SparseIntArray permMap = parsePackagePermissions(pkg);
					if (permMap != null) {
						mAllAccessStatus.put(pkg.packageName, permMap);
					}
				}

				synchronized(SYNC_UID_OBJ){
					mAllAppsUid.put(pkg.packageName, pkg.applicationInfo.uid);
				}
			}
		}
		
		if(Logger.isLoggable(TAG, Log.DEBUG)){
			Logger.warn(TAG, "getAllAccessStatus size: " + mAllAccessStatus.size());
		}
	}

	private SparseIntArray parsePackagePermissions(PackageInfo pkg) {
		SparseIntArray permMap = null;
		// getControllableDevices returns the list only when isSupported holds, which is the case
		// during a load started with the feature on.
		List<Integer> devices = getControllableDevices();

		// add the list of permission
		permMap = new SparseIntArray();
		
		// 4: a matching permission is granted, 1: none is granted
		if(pkg.requestedPermissions.length <= 0){
			for(int device : devices){
				if(mPermissionsMapping.get(device).size() <= 0){
			    	permMap.put(device, 4);
				}else{
					permMap.put(device, 1);
				}
			}
		}else{
			for(int device : devices){
				permMap.put(device, 1);
				
				List<String> permList = getMatchedPermissions(device);
				// A device without a permission mapping stays at 1.
				if(permList == null) {
					continue;
				}

				if(permList.size() <= 0){
			    	permMap.put(device, 4);
				}else{		
					for (String permission : permList) {
						// Grants are checked as of this scan; later grant changes show up only
						// when a package broadcast triggers a reparse.
						if(isPermissionGranted(permission, pkg.packageName)){
					    	permMap.put(device, 4);
					    	break;
						}
					}
				}
			}
		}
	
		return permMap;
	}

	/**
	 * Whether this application is running with system privileges.
	 * 
	 * @return Whether running as a system app.
	 */
	private boolean isRunningAsSysApp(ApplicationInfo info) {		
		// Both preinstalled system apps and updated system apps count; a null info counts as not a
		// system app.
		if(mPm != null && info != null && ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0 
				|| (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)){
			return true;
		}

		return false;
	}

	private void initialize(){
		// Denials must be loaded from the database before they can be overlaid on the status
		// cache.
		initDeniedAccessStatus();
		updateAllAccessWithDenied();
	}
	
	/**
	 * Overlays each stored denial (value 2) onto the freshly parsed status, so the cache matches
	 * modes set in earlier runs. Packages stored in the database but missing from the cache are
	 * not added.
	 */
	private void updateAllAccessWithDenied() {
		synchronized(SYNC_ALL_ACCESS_OBJ){
			Iterator<Entry<String, SparseIntArray>> it = mAllAccessStatus.entrySet().iterator();
			while(it.hasNext()){
				Entry<String, SparseIntArray> entry = it.next();
				String pkgName = entry.getKey();
				SparseIntArray val = entry.getValue();
				
				synchronized (SYNC_DENIED_APP_OBJ) {
					SparseIntArray deniedMap = mDeniedAppAccess.get(pkgName);
					if (deniedMap != null && deniedMap.size() > 0) {
						for (int i = 0; i < deniedMap.size(); i++) {
							int device = deniedMap.keyAt(i);
							int action = deniedMap.valueAt(i);
							val.put(device, action);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Both caches are cleared first so a reload replaces rather than merges earlier contents.
	 */
	private void initDeniedAccessStatus() {
		Logger.warn(TAG, "initDeniedAccessStatus");

		// cache current data
		synchronized(SYNC_BLOCK_ALL_OBJ){
			mBlockAllAccess.clear();
		}
		synchronized(SYNC_DENIED_APP_OBJ){
			mDeniedAppAccess.clear();
		}
		
		Record record;
		synchronized (SYNC_DB_ACCESS) {						
			record = mDatabase.get(BLOCK_ALL);
		}
		
		// reset device record
		if(record != null){
			List<Integer> devices = mControllableDevices;
			int size = devices.size();
			for(int i = 0; i < size; i++){
				int deviceId = devices.get(i);
				// SparseIntArray.get returns 0 for a missing key, so only devices stored with 2
				// are marked blocked.
				int flag = record.permissions.get(deviceId);
				if(flag == 2){
					synchronized(SYNC_BLOCK_ALL_OBJ){
						mBlockAllAccess.add(deviceId);
					}
				}
			}
		}
		
		synchronized (SYNC_DB_ACCESS) {
			for (mDatabase.beginIteration(); mDatabase.hasNext();) {
				record = mDatabase.next();
				// The BLOCK_ALL record was handled above and is kept out of the per-package
				// denials.
				if (!record.pkgName.equals(BLOCK_ALL)) {
					synchronized (SYNC_DENIED_APP_OBJ) {
						mDeniedAppAccess.put(record.pkgName, record.permissions);
					}
				}
			}
			mDatabase.endIteration();
		}
	}
	
	// This method will add the data of new package to the cache
    private void onPackageAdded(String packageName) {
		// parsePackagePermissions only yields 1 or 4, so a freshly parsed package has no entry
		// equal to 2 and the else branch runs, deleting any stored denial left under this name.
		SparseIntArray allowStatus = parseAccessStatusForApp(packageName);
		if(allowStatus != null && allowStatus.size() > 0){
			Record record = new Record(packageName);
			if (allowStatus != null && allowStatus.size() > 0) {
				for (int i = 0; i < allowStatus.size(); i++) {
					int deviceId = allowStatus.keyAt(i);
					int action = allowStatus.valueAt(i);
					if (action == 2) {
						record.permissions.put(deviceId,
									2);
					}
				}
			}
			
			if (record.permissions.size() > 0) {
				synchronized (SYNC_DB_ACCESS) {
					mDatabase.update(record);
				}
				synchronized (SYNC_DENIED_APP_OBJ) {
					mDeniedAppAccess.put(packageName, record.permissions);
				}
			} else {
				synchronized (SYNC_DB_ACCESS) {
					mDatabase.delete(packageName);
				}
				synchronized (SYNC_DENIED_APP_OBJ) {
					mDeniedAppAccess.remove(packageName);
				}
			}
	
			// Packages without status values are kept out of the cache, as in the full scan.
			if(allowStatus != null && allowStatus.size() > 0){
				Logger.warn(TAG, "mAllAccessStatus added: " + packageName);
	
				synchronized(SYNC_ALL_ACCESS_OBJ){
					mAllAccessStatus.put(packageName, allowStatus);
				}
			}
		}
    }
    
	/**
	 * This method will be invoked when a package change event is 
	 * received. The event is handled on a background thread.
	 * 
	 * @param packageAction The broadcast action
	 * @param packageName The package name of the changed app
	 */
	private void onPackageChanged(final String packageAction, final String packageName) {
		AsyncExecutor.execute(new Runnable() {

			@Override
			public void run() {
				// The work runs on AsyncExecutor, off the broadcast thread; an empty package name
				// or an unhandled action does nothing.
				if (!TextUtils.isEmpty(packageName)) {
	
					if (packageAction.equals(Intent.ACTION_PACKAGE_ADDED)) {
						onPackageAdded(packageName);
					}else if (packageAction.equals(Intent.ACTION_PACKAGE_REMOVED)) {
						onPackageRemoved(packageName);
					}else if (packageAction.equals(Intent.ACTION_PACKAGE_REPLACED)) {
						onPackageReplaced(packageName);
					}
				}
			}
		});
	}
	
	/**
	 * Register the package broadcast receiver.
	 */
	private void registerPackageBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		// These broadcasts carry a package: data URI, so without this scheme the filter would not
		// match them.
		intentFilter.addDataScheme("package");
		mContext.registerReceiver(mPackageReceiver, intentFilter);
	}
	
	/**
	 * This method will revert all denied access for the removed
	 * application, then remove it from the caches and the database
	 * 
	 * @param packageName The package name of the removed app
	 */
	private void onPackageRemoved(String packageName) {
		// Reverting comes first because revertDeniedAccessForApp reads the status cache; the
		// caches and database rows it updates are then deleted.
		revertDeniedAccessForApp(packageName);
		
		synchronized(SYNC_ALL_ACCESS_OBJ){
			mAllAccessStatus.remove(packageName);
		}
	
		synchronized(SYNC_UID_OBJ){
			mAllAppsUid.remove(packageName);
		}
	
		synchronized(SYNC_DENIED_APP_OBJ){
			mDeniedAppAccess.remove(packageName);
		}

		synchronized (SYNC_DB_ACCESS) {
			mDatabase.delete(packageName);
		}
	}
	
	/*
	 * 1. all denied status --> allowed
	 * 2. all block all status --> allowed
	 */
	private void revertDeniedAccessForApp(String packageName) {
		// Devices denied individually (2), and granted ones (4) on a block-all device, go through
		// allowDeviceAccess, which changes the op only for devices not blocked for all.
		if (!TextUtils.isEmpty(packageName)) {
			SparseIntArray status;
			synchronized(SYNC_ALL_ACCESS_OBJ){
				status = mAllAccessStatus.get(packageName);
			}
			if (status != null && status.size() > 0) {
				for (int i = 0; i < status.size(); i++) {
					int deviceId = status.keyAt(i);
					int action = status.valueAt(i);
					if (action == 2
							|| (action == 4 && mBlockAllAccess.contains(deviceId))) {
						allowDeviceAccess(deviceId, packageName);
					}
				}
			}
		}
	}
	
	/*
	 * This method is used to handle the package replacement scenes and package update scene
	 */
	private void onPackageReplaced(String pkgName){
		SparseIntArray allowStatus;
		
		synchronized(SYNC_ALL_ACCESS_OBJ){
			// The old status is taken out of the cache while the new one is built, so readers in
			// between see no entry and getAccessStatusForApp reparses it.
			allowStatus = mAllAccessStatus.remove(pkgName);
		}
			
		SparseIntArray sharedMap = parseAccessStatusForApp(pkgName);
		// A package that requests no permissions after the update gets an empty map, so every old
		// non-1 value is carried over below.
		if(sharedMap == null){
			sharedMap = new SparseIntArray();
		}
		
		if(allowStatus != null && allowStatus.size() > 0){
			for(int i = 0; i < allowStatus.size(); i++){
				int deviceId = allowStatus.keyAt(i);
				int action = allowStatus.valueAt(i);
				
				// Old denials survive an update unless the package lost the permission. Example:
				// camera old 2, new 4 keeps 2; old 2, new 1 sets the op back to allowed and keeps
				// 1. A device missing from the new map reads as 0 and inherits the old value.
				if(action != 1){
					if(sharedMap.get(deviceId) != 1){
						sharedMap.put(deviceId, action);
					}else{
						if(action == 2
							|| (action == 4 && mBlockAllAccess.contains((Integer)deviceId))){				
							accessControl(deviceId, pkgName, mOpModeAllowed);
						}
					}
				}
			}
		}
		
		// The stored record is rebuilt only from the merged entries equal to 2.
		Record record = new Record(pkgName);

		if (sharedMap != null && sharedMap.size() > 0) {
			for (int i=0; i < sharedMap.size(); i++) {
				int deviceId = sharedMap.keyAt(i);
				int action = sharedMap.valueAt(i);
				if (action == 2) {
					record.permissions.put(deviceId, 2);
				}
			}
		}
		
		synchronized (SYNC_DB_ACCESS) {
			if (record.permissions.size() > 0) {
				mDatabase.update(record);
				synchronized (SYNC_DENIED_APP_OBJ) {
					mDeniedAppAccess.put(pkgName, record.permissions);
				}
			} else {
				mDatabase.delete(pkgName);
				synchronized (SYNC_DENIED_APP_OBJ) {
					mDeniedAppAccess.remove(pkgName);
				}
			}
		}

		// An empty merged map leaves the package out of the cache.
		if(sharedMap != null && sharedMap.size() > 0){
			Logger.warn(TAG, "mAllAccessStatus replaced: " + pkgName);
	
			synchronized(SYNC_ALL_ACCESS_OBJ){
				mAllAccessStatus.put(pkgName, sharedMap);
			}
		}
	}
	
	/**
	 * The package broadcast receiver is used to get applications install/remove/replace events.
	 */
	private final BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				Uri uri = intent.getData();
				// For a data URI such as package:com.example.app the scheme-specific part is
				// com.example.app.
				String packageName = uri != null ? uri.getSchemeSpecificPart() : null;
				String action = intent.getAction();
				
				if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(action)){
					return;
				}
				
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.warn(TAG, "onReceive: action: " + action + 
						", pkgName: " + packageName);
				}
	
				if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
					// During an update the system also sends add and remove broadcasts with
					// EXTRA_REPLACING set; skipping them here leaves ACTION_PACKAGE_REPLACED to
					// handle the update once.
					boolean isUpdate = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
					if ( ! isUpdate ) {
						// updates are handled by ACTION_PACKAGE_REPLACED
						onPackageChanged(action, packageName);
					}
				} else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
					boolean isUpdate = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
					if ( ! isUpdate ) {
						onPackageChanged(action, packageName);
					}
				}else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
					onPackageChanged(action, packageName);
				}
			}
		}
	};

	/**
	 * Besides parsing, records the package as a system app when flagged and caches its uid.
	 * Returns null if the package is not found, requests no permissions, or anything throws.
	 */
	private SparseIntArray parseAccessStatusForApp(String pkgName) {
		SparseIntArray map = null;
		if (mPm != null && mCheckOp != null) {
			try {
				PackageInfo pkg = mPm.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
				if (pkg != null) {
					 if(isRunningAsSysApp(pkg.applicationInfo)){
						 synchronized(SYNC_ALL_ACCESS_OBJ){
							 mSysAppSet.add(pkg.packageName);
						 }
					 }

					 synchronized(SYNC_UID_OBJ){
						 mAllAppsUid.put(pkg.packageName, pkg.applicationInfo.uid);
					 }
	
					 if (pkg != null && pkg.requestedPermissions != null) {
						 map = parsePackagePermissions(pkg);
					 }
				}
			} catch (Exception ex) {
				Logger.warn(TAG, "getAccessStatusForApp exception", ex);
			}
		}
		return map;
	}
    
	/**
	 * Reads, changes and writes the record for one device, then mirrors it into both caches.
	 * Example: denying camera with no record stores {camera: 2}, adds the denied entry and sets
	 * status 2; allowing it later empties the record, deletes it, drops the denied entry and sets
	 * status 4.
	 */
	private void syncAccessDBAndCache(String pkgName, int deviceId, boolean allow) {
		Record record;
		synchronized (SYNC_DB_ACCESS) {
			record = mDatabase.get(pkgName);
		}
		
		if(record == null){
			record = new Record(pkgName);
		}

		if(allow){
			record.permissions.delete(deviceId);
		}else{
			record.permissions.put(deviceId, 2);
		}

		// updateRecord deletes a record left empty rather than storing it.
		updateRecord(record);

		// sync cache;
		synchronized (SYNC_DENIED_APP_OBJ) {
			if (record.permissions.size() > 0) {
				this.mDeniedAppAccess.put(pkgName, record.permissions);
			} else {
				this.mDeniedAppAccess.remove(record.pkgName);
			}
		}

		synchronized(SYNC_ALL_ACCESS_OBJ){
			SparseIntArray ii = mAllAccessStatus.get(pkgName);
			if (ii != null) {
				// Packages not in the status cache are not added here.
				ii.put(deviceId, allow ? 4 : 2);					
			}
		}
	}

	private void revertAllAccessWithDenied() {
		synchronized(SYNC_ALL_ACCESS_OBJ){
			Iterator<Entry<String, SparseIntArray>> it = mAllAccessStatus.entrySet().iterator();
			while(it.hasNext()){
				Entry<String, SparseIntArray> entry = it.next();
				SparseIntArray val = entry.getValue();
				synchronized (SYNC_DENIED_APP_OBJ) {
					if(val != null && val.size() > 0){
						for (int i = 0; i < val.size(); i++) {
							int deviceID = val.keyAt(i);
							int action = val.valueAt(i);
							// Only cached values change here; revertAllDeniedAccess has already
							// set the modes.
							if (action == 2) {
								val.put(deviceID, 4);
							}
						}
					}
				}
			}
		}
	}

	private void revertAllDeniedAccess() {
		// Block-all devices are reverted first, so revertBlockApp can skip them.
		revertBlockAll();
		revertBlockApp();
	}
	
	private void revertBlockAll() {
		synchronized(SYNC_BLOCK_ALL_OBJ){
			// isNotified false means even individually denied packages (status 2) are allowed for
			// each blocked device.
			for (Integer deviceId : mBlockAllAccess) {
				disableBlockAll(deviceId, false);
			}
		}
	}
	
	private void revertBlockApp() {
		synchronized (SYNC_DENIED_APP_OBJ) {
			Iterator<Entry<String, SparseIntArray>> it = mDeniedAppAccess
					.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, SparseIntArray> entry = it.next();
				String pkgName = entry.getKey();
				SparseIntArray val = entry.getValue();
				Integer uId;
				synchronized (SYNC_UID_OBJ) {
					uId = mAllAppsUid.get(pkgName);
				}
				for (int i = 0; i < val.size(); i++) {
					int deviceId = val.keyAt(i);
					// Blocked devices were already allowed for every package by revertBlockAll.
					if (!mBlockAllAccess.contains(deviceId)) {
						if (uId == null)
							accessControl(deviceId, pkgName, mOpModeAllowed);
						else
							accessControl(deviceId, pkgName, mOpModeAllowed, uId);
					}
				}
			}
		}
	}
	
	// For block all devices:
	// 1. revert all apps which has not been blocked for the device
	// 2. clean the corresponding device data
	private void disableBlockAll(int deviceId, boolean isNotified) {
		// Walks the status cache, skipping ignored packages and those with status 1; each
		// remaining package, except status 2 when isNotified is true, gets the allowed mode for
		// this device.
		int count = 0;
		synchronized (SYNC_ALL_ACCESS_OBJ) {
			Iterator<Entry<String, SparseIntArray>> it = mAllAccessStatus
					.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, SparseIntArray> entry = it.next();
				String pkgName = entry.getKey();
				if (shouldIgnore(pkgName)) {
					continue;
				}

				SparseIntArray val = entry.getValue();
				int flag = val.get(deviceId);

				if (flag != 1) {
					if (flag == 2 && isNotified) {
						if (Logger.isLoggable(TAG, Log.DEBUG)) {
							Logger.warn(TAG, "ignore for package: " + pkgName);
						}
						continue;
					}

					Integer uId;
					synchronized (SYNC_UID_OBJ) {
						uId = mAllAppsUid.get(pkgName);
					}

					if (Logger.isLoggable(TAG, Log.DEBUG)) {
						Logger.warn(TAG, "set mOpModeAllowed for package: " + pkgName);
					}
					
					if (uId == null) {
						accessControl(deviceId, pkgName, mOpModeAllowed);
					} else {
						accessControl(deviceId, pkgName, mOpModeAllowed, uId);
					}
					// Pauses after the 1st, 81st, 161st... package changed, as set by SLEEP_COUNT.
					if ((count++) % SLEEP_COUNT == 0)
						try { Thread.sleep(SLEEP_DURATION); 
						} catch (Exception ex) { }
				}
			}
		}
	}
	
	// For block all devices:
	// 1. block all apps which has not been blocked for the device for the
	// set
	// 2. clean the corresponding device data
	private void enableBlockAll(int deviceId, boolean isNotify) {
		// Counterpart of disableBlockAll that sets the ignored mode; status 2 packages are skipped
		// only when isNotify is true, since their op is already ignored.
		int count = 0;
		synchronized (SYNC_ALL_ACCESS_OBJ) {
			Iterator<Entry<String, SparseIntArray>> it = mAllAccessStatus
					.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, SparseIntArray> entry = it.next();
				String pkgName = entry.getKey();
				if (shouldIgnore(pkgName)) {
					continue;
				}

				SparseIntArray val = entry.getValue();
				int flag = val.get(deviceId);

				if (flag != 1
						&& !(flag == 2 && isNotify)) {
					Integer uId;
					synchronized (SYNC_UID_OBJ) {
						uId = mAllAppsUid.get(pkgName);
					}

					if (uId == null) {
						accessControl(deviceId, pkgName, mOpModeIgnored);
					} else {
						accessControl(deviceId, pkgName, mOpModeIgnored, uId);
					}

					if ((count++) % SLEEP_COUNT == 0)
						try { Thread.sleep(SLEEP_DURATION);	
						} catch (Exception ex) { }
				}
			}
		}
	}
	
	/**
	 * An empty record means nothing is denied, so the row is deleted instead of stored.
	 */
	private void updateRecord(Record record) {
		synchronized (SYNC_DB_ACCESS) {
			if (record.permissions.size() <= 0) {
				this.mDatabase.delete(record.pkgName);
			} else {
				mDatabase.update(record);
			}
		}
	}

	/**
	 * Do we want to ignore the data for an application. With settings can
	 * determine whether system apps will be ignored.
	 * 
	 * @param packageName
	 *            The package name to test.
	 * @return True, if the package was ignored.
	 */
	private boolean shouldIgnore(String packageName) {
		// The config is read on each call, so changing whether system apps are controlled takes
		// effect at once.
		boolean isSysApp;
		synchronized(SYNC_ALL_ACCESS_OBJ){
			isSysApp = mSysAppSet.contains(packageName);
		}
		if ((!SysProviderConfig.getInstance(mContext).shouldControlSysApp() && isSysApp)
					|| packageName.equals(mHolderApplication)) {
			return true;
		}
		
		return false;
	}
	
	private void dumpAll() {
		// The dumps only log, and only at debug level.
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.warn(TAG, "dumpAll");
			dumpDeniedAccess();
			dumpBlockAll();
			dumpAllAccess();
		}
	}

	private void dumpDeniedAccess() {
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.warn(TAG, "dumpDeniedAccess");

			Iterator<Entry<String, SparseIntArray>> it = mDeniedAppAccess
					.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, SparseIntArray> entry = it.next();
				String pkgName = entry.getKey();
				SparseIntArray mapInfo = entry.getValue();
				Logger.warn(TAG, "dumpDeniedAccess: " + pkgName);
				for (int i = 0; i < mapInfo.size(); i++) {
					int deviceID = mapInfo.keyAt(i);
					int action = mapInfo.valueAt(i);
					Logger.warn(TAG, deviceID + ":" + action);
				}
			}
		}
	}
	
	private void dumpBlockAll() {
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.warn(TAG, "dumpBlockAll");
			for (Integer deviceID : mBlockAllAccess) {
				Logger.warn(TAG, deviceID + "");
			}
		}
	}

	private void dumpAllAccess() {
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.warn(TAG, "dumpAllAccess");
			Iterator<Entry<String, SparseIntArray>> it = mAllAccessStatus
					.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, SparseIntArray> entry = it.next();
				String pkgName = entry.getKey();
				SparseIntArray mapInfo = entry.getValue();

				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.warn(TAG, "dumpAllAccess: " + pkgName);
					for (int i = 0; i < mapInfo.size(); i++) {
						int deviceID = mapInfo.keyAt(i);
						int action = mapInfo.valueAt(i);
						Logger.warn(TAG, deviceID + ":" + action);
					}
				}
			}
		}
	}

	private void accessControl(int deviceId, String packageName, int status) {
		// Locking on this serializes every mode change, so the ops of two devices never
		// interleave.
		synchronized (this) {
			if(packageName == null || packageName.length() <= 0){
				return;
			}

			if(mSetmode == null){
	    	    Logger.warn("AppOpsDeviceControlProvider", "no such api available");
			    try {
	        	    Logger.warn("AppOpsDeviceControlProvider", "no such api available");
	        	    throw new Exception("AppOps device access fails");
				} catch(Exception ex) {
          	        Logger.error("AppOpsDeviceControlProvider", "accessControl: ", ex);
				}		
		        return;
			}
			
			ApplicationInfo appInfo = null;
			try {
				// A package that can no longer be found leaves appInfo null and no mode is set.
				appInfo = mPm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			} catch (Exception ex) {
				if(Logger.isLoggable(TAG, Log.DEBUG)){
					Logger.warn(TAG, "accessControl get appInfo exception: " + ex.getMessage());
				}
			}

			if(appInfo != null){
				controlActions(deviceId, packageName, appInfo.uid, status);
			}
		}
	}

	/**
	 * Same as the other overload but with a known uid, which avoids the PackageManager lookup.
	 */
	private void accessControl(int deviceId, String packageName, int status, int uid) {
		synchronized (this) {
			if(packageName == null || packageName.length() <= 0){
				return;
			}

			if(mSetmode == null){
	    	    Logger.warn("AppOpsDeviceControlProvider", "no such api available");
			    try {
	        	    Logger.warn("AppOpsDeviceControlProvider", "no such api available");
	        	    throw new Exception("AppOps device access fails");
				} catch(Exception ex) {
          	        Logger.error("AppOpsDeviceControlProvider", "accessControl: ", ex);
				}		
		        return;
			}
			
			controlActions(deviceId, packageName, uid, status);
		}
	}
	
	private void controlActions(int deviceId, String packageName, int uid, int status){
		// Sets each op of the device in turn, sleeping 30 ms before each; for contacts that is two
		// ops and about 60 ms. A failing op is logged and the loop moves on to the next.
		List ops = mDevicesMapping.get(deviceId);
		if (ops != null && ops.size() > 0) {
			for (Object op : ops) {
				try {
					Thread.sleep(30);	
				} catch (InterruptedException ex){ }
				
				try {
					// The argument order matches the reflected setMode(op, uid, packageName, mode)
					// signature.
					mSetmode.invoke(mContext.getSystemService(mServiceName), (Integer)op, uid, packageName, status);
				} catch (Exception ex) {
		   	        Logger.error("AppOpsDeviceControlProvider", "controlActions: ", ex);
				}
			}
		}
	}
}
