/*
 * Process-wide singleton that turns user action reporting on or off, stores new reports locally
 * and triggers their upload. The on/off flag lives in the configuration manager and also starts or
 * stops the inherited report scheduler. reportAction fills in app details and writes the reports
 * to CloudReputationDB. onNetworkChanged starts ActionReportSender when a scheduled upload was
 * missed.
 */
package com.zenrivio.cloudscan.mc20;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.intel.android.log.Logger;

import java.util.List;

public class ActionReportManager extends CloudReportManager {
	
    private static final String TAG = "ActionReportManager";

    private static ActionReportManager sInstance = null;
    
    private static final boolean DEFAULT_ACTION_REPORT_ENABLE = true;
    
    private ActionReportManager(Context context) {
		super(context);

        init();
	}
    
	/**
	 * Created lazily under the class lock; only the first context is kept, and later ones are only
	 * checked for null.
	 */
	public synchronized static ActionReportManager getInstace(Context ctx) {
		if (ctx == null) {
			throw new IllegalArgumentException("context is null !");
		}	
		
		if (null == sInstance) {
		    sInstance = new ActionReportManager(ctx);
		}
		return sInstance;
	}
    
    private void init() {
        if (isEnabled()){
            startScheduler();
        }
    }
	
	/**
	 * The scheduler is started or stopped only on a real change, which is checked before the new
	 * value is saved; both steps run under SYNC_OBJ, which isEnabled re-enters.
	 */
	public void enable(boolean beEnabled) {
        synchronized (SYNC_OBJ) {
            if (null == mContext || null == mConfigMgr) {
                return;
            }
            if (beEnabled) {
                if (!isEnabled()) {
                    startScheduler();
                }
            } else {
                if (isEnabled()) {
                    stopScheduler();
                }
            }
            
            mConfigMgr.enableActionReport(beEnabled);
        }
    }
	
	/**
	 * Falls back to enabled when the context or the configuration manager is missing.
	 */
	public boolean isEnabled() {
        synchronized (SYNC_OBJ) {
            boolean enabled = DEFAULT_ACTION_REPORT_ENABLE;
            if (null == mContext || null == mConfigMgr) {
                return enabled;
            }
            enabled = mConfigMgr.isActionReportEnabled(DEFAULT_ACTION_REPORT_ENABLE);
            return enabled;
        }
    }
	
	public void onNetworkChanged() {
		if (null == mContext) {
			return;
		}
		
		if (!isEnabled()) {
		    return;
		}
		
		// Uploads only when the network is usable and a scheduled send was earlier marked missed.
		if (isNetworkOK() && null != mConfigMgr) {
		    if (mConfigMgr.isScheduledActionReportMissed(false)) {
		        ActionReportSender.sendRequest(mContext);
		    }
		}
		Logger.debug(TAG, "onNetworkChanged ");
	}
	
	/**
	 * Returns false for a null or empty list or while reporting is off; otherwise returns true
	 * when the database insert gives a non-negative value. Only entries with no app hash are
	 * filled in. If the package is not installed, the hash is still set but version code and size
	 * keep their values.
	 */
	public boolean reportAction(List<ActionReport> actionReports) {
        if (mContext != null && actionReports != null && actionReports.size() > 0) {
            boolean bRet = false;
            if (isEnabled()){
                PackageManager  pm = mContext.getPackageManager();
                AppInfoGenerator appInfoGen = AppInfoGenerator.getInstance(mContext);
                
                try {
                	appInfoGen.open();
                	for (ActionReport toCloudBean : actionReports) {
                		if (toCloudBean.appHash == null) {
                			toCloudBean.appHash = appInfoGen.getPackageHash(toCloudBean.pkg);
                			try {
                				final PackageInfo pi = pm.getPackageInfo(toCloudBean.pkg, 0);
                				toCloudBean.versionCode = pi.versionCode;
                				toCloudBean.size = appInfoGen.getFileSize(pi.applicationInfo.sourceDir);
                			} catch (PackageManager.NameNotFoundException ex) {
                				Logger.info(TAG, "get app information failed.", ex);
                			}                      
                		}
                	}
                } finally {
                	// Closed in finally so the generator is released even if a lookup throws.
                	appInfoGen.close();
                }
                
                long iRet = CloudReputationDB.getInstance(mContext).addActionReport(actionReports);
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "reportAction size = " + actionReports.size());
                }                
                bRet = (iRet >= 0);
            }
            return bRet;
        } else {
            return false;
        }
    }
	
    /**
     * Returns -1 without scheduling while reporting is disabled.
     */
    @Override
    public int setSchedule(int firstDelay, int interval, int startTime) {
        int rst = -1;
        if (isEnabled()) {
            rst = super.setSchedule(firstDelay, interval, startTime);
        }
        return rst;
    }
}
