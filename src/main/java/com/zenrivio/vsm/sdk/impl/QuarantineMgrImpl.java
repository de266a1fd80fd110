/*
 * Wraps the shared QuarantineManager behind the QuarantineMgr interface as a lazily created
 * singleton. Observer registration, the list, the count and clearing pass straight through. The
 * calls that take a package name return false for a null or empty name without reaching the
 * manager.
 */
package com.zenrivio.vsm.sdk.impl;

import android.content.Context;
import android.text.TextUtils;

import com.zenrivio.dsf.threat.quarantine.QuarantineManager;
import com.zenrivio.dsf.threat.quarantine.QuarantinedApplication;
import com.zenrivio.utils.ChangeObserver;
import com.zenrivio.vsm.sdk.QuarantineMgr;
import com.zenrivio.vsm.sdk.VsmMgrBase;

import java.util.List;

public class QuarantineMgrImpl extends VsmMgrBase implements QuarantineMgr {
    public static final String TAG = "QuarantineMgrImpl";
    private QuarantineManager mQm = null;
    private Context mContext = null;
    private static QuarantineMgrImpl sInstance = null;
    private static Object SYNC_MGR = new Object();

    /**
     * Returns null only while no instance exists and context is null; later calls ignore the
     * context passed.
     */
    public static QuarantineMgrImpl getInstance(Context context) {
        synchronized (SYNC_MGR) {
            if (sInstance == null) {
                if (context == null) {
                    return null;
                }
                sInstance = new QuarantineMgrImpl(context);
            }
            return sInstance;
        }
    }

    /**
     * Keeps the application context, not the caller's, so the singleton holds no short-lived
     * context such as an Activity.
     */
    private QuarantineMgrImpl(Context context) {
        mContext = context.getApplicationContext();
        mQm = QuarantineManager.getInstance(mContext);
    }


    /**
     * Nothing to release; the methods here never check the enabled state and keep forwarding
     * calls.
     */
    @Override
    protected void onMgrDisabled() {}

    @Override
    public boolean isAvailable() {
        return mQm.isAvailable();
    }

    @Override
    public void registerObserver(ChangeObserver observer) {
        mQm.addObserver(observer);
    }

    @Override
    public void unregisterObserver(ChangeObserver observer) {
        mQm.removeObserver(observer);
    }

    @Override
    public boolean isQuarantined(String package_name) {
        return (TextUtils.isEmpty(package_name)?false:mQm.isQuarantined(package_name));
    }

    @Override
    public List<QuarantinedApplication> getQuarantinedList() {
        return mQm.getQuarantinedList();
    }

    @Override
    public int getQuarantinedCount() {
        return mQm.getQuarantinedCount();
    }

    @Override
    public boolean restoreApplication(String package_name) {
        return (TextUtils.isEmpty(package_name)?false:mQm.restoreApplication(package_name));
    }

    @Override
    public void clearData() {
        mQm.clearDB();
    }

    @Override
    public boolean quarantineApplication(String package_name) {
        return (TextUtils.isEmpty(package_name)?false:mQm.quarantineApplication(package_name));
    }
}
