/*
 * Switches the scan profile between performance (0), security (1) and a user-defined custom one
 * (2), and keeps the first-run scan type choice. These choices live in the
 * MMS_INITIALSCAN_CONFIG_PREF preferences file, each access made under one lock. Choosing
 * performance or security extracts the matching bundled raw profile into the VSM home directory if
 * needed, points VsmConfig at that file and re-randomizes schedule trigger times before the type
 * is recorded. Choosing custom records it, notifies VsmConfig observers and writes the OdsType
 * setting. Defaults come from VSMConfigSettings.
 */
package com.zenrivio.vsm.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenrivio.resources.R;
import com.zenrivio.utils.FileUtils;
import com.zenrivio.vsm.storage.VSMConfigSettings;
import com.zenrivio.vsmandroid.ScheduleTaskManager;

import java.io.File;

/**
 * Static helpers to configure scan profile and VSM initial scan type
 */
public class VsmProfileMgr {

    private static final String TAG = "VsmProfileMgr";
    public static final int VSM_PROFILE_CUSTOM        = 2;    /* user defined custom profile */
    public static final int VSM_PROFILE_SECURITY      = 1;    /* security profile */
    public static final int VSM_PROFILE_PERFORMANCE   = 0;    /* performance profile */  
    public static final int VSM_SCAN_TYPE_CONFIG_INVALID = -100;
    private static final String VSM_PROFILE_PERFORMANCE_FILE = "vsm_performance_profile";
    private static final String VSM_PROFILE_SECURITY_FILE = "vsm_security_profile";
    public static final String PREFS_INITSCAN =  "MMS_INITIALSCAN_CONFIG_PREF";
    public static final String SHOW_VSM_SCAN_TYPE_SELECT = "showVSMScanTypeSelection";
    public static final String VSM_SCAN_TYPE = "vsmScanType";
    public static final String VSM_PROFILE_TYPE = "vsmProfileType";
    /**
     * One lock serializes access to the preferences file, the other serializes checks and
     * extraction of profile files in the VSM home.
     */
    private static final Object OBJ_SYNC_PREF = new Object();
    private static final Object OBJ_SYNC_CFGFILE = new Object();

    /**
     * A directory or empty file at the path is removed, then a missing file is extracted from the
     * raw resource; an existing non-empty file is kept as it is, even if the raw resource differs.
     * Returns true only when a non-empty regular file exists at the end.
     */
    private static boolean checkProfileCfgFile(Context ctx, String cfgFileName, int rawID) {
        boolean res;
        String vsmHome = VsmGlobal.getVSMHome(ctx);

        synchronized (OBJ_SYNC_CFGFILE) {
	        File f = new File(vsmHome + cfgFileName);
	        
	        if (f.exists()) {
	            if (!f.isFile() || f.length() <= 0) {
		            if (f.isDirectory()) {
		            	FileUtils.removePath(f.getAbsolutePath());
		            } else {
		            	f.delete();
		            }
	            }
	        }
	        
	        if (!f.exists()) {
	            FileUtils.dumpRawFile(ctx, vsmHome, cfgFileName, rawID);
	        } 

	        res = f.exists() && f.isFile() && f.length() > 0;
        }

        return res;
    }

    private static boolean getBooleanPolicy(Context mContext, String key, boolean defValue) {
        Boolean oldVal;
        synchronized (OBJ_SYNC_PREF) {
        	SharedPreferences preferences = mContext.getSharedPreferences(PREFS_INITSCAN,Context.MODE_PRIVATE);
        	oldVal = preferences.getBoolean(key, defValue);
        }
        return oldVal;
    }

    public static int getDefaultVsmProfile(Context ctx) {
        return VSMConfigSettings.getInt(ctx, "init_vsm_profile", VSM_PROFILE_SECURITY);
    }

    public static int getDefaultVsmScanType(Context ctx) {
        // Without enable_vsm_profile the initial scan type is the custom preference type; with it,
        // it is the configured default profile, which is security unless init_vsm_profile says
        // otherwise.
        int profType = Constants.PREF_SCAN_TYPE_CUSTOM;

        if (VSMConfigSettings.getBoolean(ctx, "enable_vsm_profile", false)) {
            profType = getDefaultVsmProfile(ctx);
        }
        return profType;
    }

    private static int getIntPolicy(Context mContext, String key, int defValue) {
    	int iRet = 0;

        synchronized (OBJ_SYNC_PREF) {
	        SharedPreferences preferences = mContext.getSharedPreferences(PREFS_INITSCAN,Context.MODE_PRIVATE);
	        iRet = preferences.getInt(key,defValue);
        }

        return iRet;
    }

    private static long getLongPolicy(Context mContext, String key, long defValue) {
    	long iRet = 0;
    	  
        synchronized (OBJ_SYNC_PREF) {
	        SharedPreferences preferences = mContext.getSharedPreferences(PREFS_INITSCAN,Context.MODE_PRIVATE);
	        iRet = preferences.getLong(key,defValue);
        }

        return iRet;
    }

    public static int getProfile(Context ctx) {
        // Returns the custom profile when no type has been recorded yet.
        return getIntPolicy(ctx, VSM_PROFILE_TYPE, VSM_PROFILE_CUSTOM);
    }

    public static int getVSMInitScanType(Context ctx) {
        // The scan type is stored as a long and narrowed to int; when absent, the value from
        // getDefaultVsmScanType applies.
        return (int)getLongPolicy(ctx, VSM_SCAN_TYPE, getDefaultVsmScanType(ctx));
    }

    public static void initProfile(Context ctx) {
        setProfile(ctx, getDefaultVsmProfile(ctx));
    }

    public static boolean isInitDialogNeverShown(Context ctx) {
        // True when the key was never written, as after resetData.
        return getBooleanPolicy(ctx, SHOW_VSM_SCAN_TYPE_SELECT, true);
    }

    public static boolean isInitVsmProfileDialogEnabled(Context ctx) {
        boolean enableVsmProf = VSMConfigSettings.getBoolean(ctx, "enable_vsm_profile", false);
        boolean enableInitVsmProf = VSMConfigSettings.getBoolean(ctx, "enable_init_vsm_profile_dialog", false);
        // The dialog needs both settings on, and each defaults to off.
        return enableVsmProf && enableInitVsmProf;
    }

    /**
     * Removes only the three keys this class writes, so the getters fall back to their defaults.
     */
    public static void resetData(Context ctx) {
        synchronized (OBJ_SYNC_PREF) {
	        SharedPreferences preferences = ctx.getSharedPreferences(PREFS_INITSCAN,Context.MODE_PRIVATE);
	        SharedPreferences.Editor edit = preferences.edit();
	        edit.remove(SHOW_VSM_SCAN_TYPE_SELECT);
	        edit.remove(VSM_SCAN_TYPE);
	        edit.remove(VSM_PROFILE_TYPE);
	        edit.commit();
        }
    }

    private static void setBooleanPolicy(Context ctx,String key,boolean iValue) {
        synchronized (OBJ_SYNC_PREF) {
        	SharedPreferences preferences = ctx.getSharedPreferences(PREFS_INITSCAN,Context.MODE_PRIVATE);
        	SharedPreferences.Editor edit = preferences.edit();
        	edit.putBoolean(key,iValue);
        	edit.commit();
        }
    }

    private static boolean setConfigFromFile(Context ctx, String cfgFileName, int rawID) {
        boolean res = false;
        String path = VsmGlobal.getVSMHome(ctx);

        if (checkProfileCfgFile(ctx, cfgFileName, rawID)) {
            // The file is validated before VsmConfig is pointed at it, so a failed extraction
            // leaves the current configuration file in use, and trigger times are randomized only
            // after a successful switch.
            VsmConfig.getInstance(ctx).setCfgFile(path + cfgFileName);
            ScheduleTaskManager.getInstance(ctx).randomizeScheduleTriggerTime();
            res = true;
        }

        return res;
    }

    public static void setInitDialogNeverShown(Context ctx, boolean newVal) {
        setBooleanPolicy(ctx, SHOW_VSM_SCAN_TYPE_SELECT, newVal);
    }

    public static void setInitVsmProfile(Context ctx, int scanType) {
        // The scan type is stored even when setProfile rejects the value, since setProfile accepts
        // only 0, 1 or 2.
        setLongPolicy(ctx, VSM_SCAN_TYPE, scanType);
        setProfile(ctx, scanType);
    }

    private static void setIntPolicy(Context mContext,String key,int iValue) {
        
        synchronized (OBJ_SYNC_PREF) {
        	SharedPreferences preferences = mContext.getSharedPreferences(PREFS_INITSCAN,Context.MODE_PRIVATE);
        	SharedPreferences.Editor edit = preferences.edit();
        	edit.putInt(key, iValue);
        	edit.commit();
        }
    }

    private static void setLongPolicy(Context mContext,String key,long iValue) {
        synchronized (OBJ_SYNC_PREF) {
        	SharedPreferences preferences = mContext.getSharedPreferences(PREFS_INITSCAN,Context.MODE_PRIVATE);
        	SharedPreferences.Editor edit = preferences.edit();
        	edit.putLong(key,iValue);
        	edit.commit();
        }
    }

    /**
     * Returns false and changes nothing for a null context or a value other than 0, 1 or 2, e.g.
     * 5.
     */
    public static boolean setProfile(Context ctx, int profType) {
        boolean res = false;

        if (ctx != null) {
            if (profType == VSM_PROFILE_PERFORMANCE || profType == VSM_PROFILE_SECURITY || profType == VSM_PROFILE_CUSTOM) {
                    if (profType == VSM_PROFILE_CUSTOM) {
                        setProfileType(ctx, profType);
                        // Custom has no bundled file: the choice is published to VsmConfig
                        // observers under "VsmProfile" and stored as the OdsType setting "2".
                        VsmConfig.getInstance(ctx).notifyObservers("VsmProfile", Integer.toString(profType));
                        VsmConfig.getInstance(ctx).setValue("SETTINGS", "OdsType", Integer.toString(profType));
                        res = true;
                    } else {
                        String cfgFileName = VSM_PROFILE_SECURITY_FILE;
                        int rawId = R.raw.vsm_security_profile;

                        if (profType == VSM_PROFILE_PERFORMANCE) {
                            cfgFileName = VSM_PROFILE_PERFORMANCE_FILE;
                            rawId = R.raw.vsm_performane_profile;
                        }

                        // The type is recorded only once the profile file is in place, so a failed
                        // extraction leaves the previous type and returns false.
                        if (setConfigFromFile(ctx, cfgFileName, rawId)) {
                            setProfileType(ctx, profType);
                            res = true;
                        }
                    }
            }
        }

        return res;
    }

    private static void setProfileType(Context ctx, int profType) {
        setIntPolicy(ctx, VSM_PROFILE_TYPE, profType);
    }

}
