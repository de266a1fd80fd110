/*
 * Shows a toast naming the blocked devices whenever a newly foregrounded app is blocked from any
 * of them. init registers the singleton with TopAppMonitor. Each top-app callback filters out
 * repeats, this package, the home launcher and apps with no access status, then collects blocked
 * device ids from DeviceControlMgr. When nothing anywhere is blocked, the listener unregisters
 * itself, so init must be called again to resume.
 */
package com.zenrivio.devicecontrol;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.widget.Toast;

import com.intel.android.log.Logger;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.devicecontrol.sdk.DeviceControlMgr;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.resources.R;

import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

public class DcToastShower implements TopAppMonitor.OnTopAppChangedListener {
    
    private static final String TAG = "DcToastShower";
    
    private static DcToastShower sInstance = null;
    
    private Context mContext = null;
    
    /**
     * Guards registration so that repeated init or uninit calls register or unregister at most
     * once; it changes only under SYNC_OBJ.
     */
    private final AtomicBoolean mInited = new AtomicBoolean(false);
    private final Object SYNC_OBJ = new Object();
    
    private final DeviceControlMgr mDcMgr;
    
    /**
     * Last package seen, so the toast shows once per switch into an app rather than on every
     * callback for it.
     */
    private String mTopApp = null;
    
    private final Intent mHomeLauncherIntent;
    
    private DcToastShower(Context context) {
        mContext = context.getApplicationContext();
        mDcMgr = DeviceControlMgr.getInstance(mContext);
        mHomeLauncherIntent = new Intent(Intent.ACTION_MAIN);
        mHomeLauncherIntent.addCategory(Intent.CATEGORY_HOME);
    }
    
    public synchronized static DcToastShower getInstance(Context context) {
        if(sInstance == null) {
            if(context==null) {
                throw new IllegalArgumentException("context is null");
            }
            sInstance = new DcToastShower(context);
        }
        return sInstance;
    }
    
    /**
     * Returns false as soon as any supported device has block-all on or has any app marked blocked
     * on it; returns true when there are no supported devices.
     */
    private boolean hasNothingToBlock() {
        for(Integer device : mDcMgr.getSupportedDevices()) {
            if(mDcMgr.getBlockAllStatus(device)) {
                return false;
            }
            // Status 2 marks a blocked app
            for (Integer value : mDcMgr.getAccessStatusOfDevice(device).values()) {
                if (value == 2) {
                    return false;
                }
            }
        }
        return true;
    }
    
    public void init() {
        synchronized (SYNC_OBJ) {
            if(!mInited.get()) {
                TopAppMonitor.getInstance(mContext).registerListener(this, 0);
                mInited.set(true);
            }
        }
    }

    @Override
    public boolean onTopAppChanged(TopAppMonitor.TopAppInfo topApp) {
        // Ignore events without a package name
        if(topApp == null || topApp.packageName == null) {
            return false;
        }
        
        if (hasNothingToBlock()) {
            uninit();
            return false;
        }
        
        // Repeat events for the same package return early. mTopApp is updated before the
        // own-package, home and status checks, so returning to a blocked app after the launcher
        // shows the toast again.
        if (TextUtils.isEmpty(mTopApp) || !mTopApp.equals(topApp.packageName)) {
            mTopApp = topApp.packageName;
        } else {
            return false;
        }
        
        // Skip our own package
        if(mTopApp.equals(mContext.getPackageName())) {
            return false;
        }
        
        SparseIntArray appList = mDcMgr.getAccessStatusOfApp(mTopApp);
        if(appList == null) {
            return false;
        }
        // Skip the home launcher
        ResolveInfo info = mContext.getPackageManager().resolveActivity(
                mHomeLauncherIntent, 0);
        if(info.activityInfo != null && mTopApp.equals(info.activityInfo.packageName)) {
            return false;
        }
        
        Stack<Integer> blockedDeviceList = new Stack<Integer>();
        // Find out all the blocked device
        for (int i = 0; i < appList.size(); i++) {
            int deviceId = appList.keyAt(i);
            int status = appList.get(deviceId);
            // A device counts as blocked when the app's status is 2, or when block-all is on and
            // the status is not 1. For example, status 0 with block-all on is blocked, and status
            // 1 with block-all on is not.
            if (status == 2
                    || (status != 1 && mDcMgr
                            .getBlockAllStatus(deviceId))) {
                blockedDeviceList.push(deviceId);
            }
        }
        if (blockedDeviceList.size() > 0) {
            // Popping reverses push order, so names run from the last-scanned device to the first,
            // e.g. ids 1 and 4 give the name for 4, then 1, joined by a comma.
            String deviceNames = DeviceControlUtils.getInstance(mContext).getDeviceNameById(
                    blockedDeviceList.pop());
            while (!blockedDeviceList.isEmpty()) {
                deviceNames = deviceNames
                        + ", "
                        + DeviceControlUtils.getInstance(mContext).getDeviceNameById(
                                blockedDeviceList.pop());
            }
            String toastStr = String.format(mContext.getString(R.string.dc_toast_blocked),
                    deviceNames);
            ToastUtils.makeText(mContext, toastStr, Toast.LENGTH_LONG).show();
            if(Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, mTopApp + " blocked");
            }
        }
        return false;
    }

    public void uninit() {
        synchronized (SYNC_OBJ) {
            if(mInited.get()) {
                TopAppMonitor.getInstance(mContext).unregisterListener(this);
                mInited.set(false);
            }
        }
    }
}
