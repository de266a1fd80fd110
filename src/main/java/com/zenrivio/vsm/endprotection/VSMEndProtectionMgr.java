/*
 * Keeps a single manager that decides whether the foreground app should be blocked, based on the
 * threats reported by the threat manager. init registers for config and threat changes and seeds a
 * set of high-risk app packages from existing threats, skipping PUP and suspicious ones. deinit
 * reverses this. Threat events keep the set current and call switchProtection; config changes do
 * so only for one group. needBlock applies the rating rule, and startBlockAlert launches
 * VSMAppBlocked, which registers itself back through saveReference so removed() can close it.
 */
package com.zenrivio.vsm.endprotection;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.endprotection.AbsEndProtectionMgr;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.monitor.TopAppUtils;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VSMEndProtectionMgr extends AbsEndProtectionMgr 
        implements VsmConfig.ConfigChangeObserver, ThreatMgr.ThreatObserver {
    private static final String TAG = "VSMEndProtectionMgr";
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile VSMEndProtectionMgr sInstance;
    /**
     * Set by VSMAppBlocked in onCreate and cleared in onDestroy.
     */
    private Activity mActivity;
    /**
     * The package of the most recent alert; it stays set until the next startBlockAlert.
     */
    private String mBlockingPkg;
    private boolean mInited = false;
    /**
     * Guarded by its own monitor, not by the lock that init and deinit hold on this object.
     */
    private final Set<String> mHighRiskyApps = new HashSet<String>();
    
    /**
     * The context is used only on first creation and ignored afterwards. A null context throws
     * IllegalArgumentException only while no instance exists yet.
     */
    public static VSMEndProtectionMgr getInstance(Context ctx) {
        if (sInstance == null) {
            synchronized (VSMEndProtectionMgr.class) {
                if (sInstance == null) {
                    if (ctx != null)
                        sInstance = new VSMEndProtectionMgr(ctx);
                    else
                        throw new IllegalArgumentException("context should not be null!");
                }
            }
        }
        return sInstance;
    }
    
    private VSMEndProtectionMgr(Context context) {
        super(context);
    }
    
    @Override
    public void added(Threat threat) {
        // The content type is compared without regard to case. PUP and suspicious threats never
        // enter the set, but they still do not trigger switchProtection here.
        if (threat != null 
                && ContentType.APP.getTypeString().equalsIgnoreCase(threat.getInfectedObjType())
                && !(threat.getType() == Threat.Type.PUP || threat.getType() == Threat.Type.Suspicious)) {
            synchronized (mHighRiskyApps) {
                mHighRiskyApps.add(Threat.getObjID(threat.getInfectedObjUri()));
            }
            switchProtection();
        }
    }
    
    @Override
    public void changed(Threat oldThreat, Threat newThreat) {
        // The risky set is not updated for a changed threat; only protection is switched.
        switchProtection();
    }
    
    @Override
    public synchronized void deinit() {        
        // The flag makes repeated deinit calls no-ops, matching the guard in init.
        if (mInited) {
            if (Logger.isLoggable(TAG, Log.DEBUG))
                Logger.debug(TAG, "deinit(). sRegistered = " + mInited);
            
            VsmConfig vsmConfig = VsmConfig.getInstance(mContext);
            if (vsmConfig != null)
                vsmConfig.unregisterConfigChangeObserver(this);
            
            ThreatMgr threatMgr = (ThreatMgr) VirusScanMgr.getInstance(mContext)
                    .getVsmMgr("sdk:ThreatMgr");
            if (threatMgr != null) {
                threatMgr.unregisterThreatChangeObserver(this);
            }
            
            super.deinit();
            
            mInited = false;
        }
    }
    
    @Override
    protected int getBlockPriority() {
        return 2;
    }
    
    @Override
    public List<String> getCaredContentTypes() {
        // A new list is built on every call, so callers may modify it.
        List<String> caredContentTypes = new ArrayList<String>(1);
        caredContentTypes.add(ContentType.APP.getTypeString());
        return caredContentTypes;
    }
    
    @Override
    protected Set<String> getRiskyApps() {
        synchronized (mHighRiskyApps) {
            // Returns a copy taken under the lock, so callers can iterate while threat callbacks
            // change the set.
            return new HashSet<String>(mHighRiskyApps);
        }
    }
    
    @Override
    public synchronized void init() {
        if (!mInited) {
            if (Logger.isLoggable(TAG, Log.DEBUG))
                Logger.debug(TAG, "init(). sRegistered = " + mInited);
            
            VsmConfig vsmConfig = VsmConfig.getInstance(mContext);
            if (vsmConfig != null)
                vsmConfig.registerConfigChangeObserver(this);
            
            ThreatMgr threatMgr = (ThreatMgr) VirusScanMgr.getInstance(mContext)
                    .getVsmMgr("sdk:ThreatMgr");
            if (threatMgr != null) {
                threatMgr.registerThreatChangeObserver(this);
                
                // Seeds the set from existing threats so apps infected before init are covered.
                // Non-app URIs and URIs without a threat record are skipped.
                for (String threatUrl : threatMgr.getAllInfectedObjList()) {
                    if (ContentType.APP.getTypeString().equalsIgnoreCase(
                            Threat.getObjContentType(threatUrl))) {
                        Threat threat = threatMgr.getThreat(threatUrl);
                        if (threat != null 
                                && !(threat.getType() == Threat.Type.PUP
                                    || threat.getType() == Threat.Type.Suspicious)) {
                            synchronized (mHighRiskyApps) {
                                mHighRiskyApps.add(Threat.getObjID(threatUrl));
                            }
                        }
                    }
                }
            }
            
            // The set is filled before the base class initializes.
            super.init();
            
            mInited = true;
        }
    }
    
    @Override
    protected boolean isBlocking(TopAppMonitor.TopAppInfo topAppInfo) {
        boolean blocking = false;
        // Reports blocking only when the foreground activity is VSMAppBlocked itself. A null info
        // or package name gives false.
        if (topAppInfo != null && null != topAppInfo.packageName) {
            String activityName = TopAppUtils.getTopActivityName(
                    mContext, topAppInfo, topAppInfo.packageName + ".topActivity");
            blocking = VSMAppBlocked.class.getName().equals(activityName);
        }
        return blocking;
    }
    
    /**
     * True when SETTINGS/ScanAction is 0, and a missing key defaults to 0. It is false when no
     * config is available.
     */
    private boolean isNotifyMeEnabled() {
        VsmConfig vsmConfig = VsmConfig.getInstance(mContext);
        return vsmConfig != null
                && vsmConfig.getIntValue("SETTINGS", "ScanAction", 0) == 0;
    }
    
    @Override
    protected boolean needBlock(String pkg) {
        boolean block = false;
        if (isNotifyMeEnabled()) {
            ThreatMgr mgr = 
                (ThreatMgr) VirusScanMgr.getInstance(mContext).getVsmMgr("sdk:ThreatMgr");
            Threat th = null;
            if (mgr != null)
                th = 
                    mgr.getThreat(Threat.buildObjUri(ContentType.APP.getTypeString(), pkg));
            if (th != null) {
                String rate = th.getMeta("ThreatMeta.McRepRating");
                if (rate != null) {
                    block = (4 == Integer.parseInt(rate));
                } else {
                    // Without a rating, block everything except PUP and suspicious threats
                    block = (th != null 
                            && !(th.getType() == Threat.Type.PUP 
                                    || th.getType() == Threat.Type.Suspicious));
                }
            }
        }
        return block;
    }
    
    @Override
    protected boolean needMonitor() {
        // Monitoring runs only when both the notify setting and the base class allow it.
        return isNotifyMeEnabled() && super.needMonitor();
    }
    
    @Override
    public void onConfigChanged(String groupName, String keyName) {
        Logger.debug(TAG, "onSettingsChanged", null);
        // Only a change whose group name is "ScanAction" switches protection; every other change
        // is ignored.
        if (groupName.equals("ScanAction")) {
            switchProtection();
        }
    }
    
    @Override
    public void removed(Threat threat) {
        if (threat != null) {
            synchronized (mHighRiskyApps) {
                // The package is removed whatever the threat type; removing an absent entry does
                // nothing.
                mHighRiskyApps.remove(Threat.getObjID(threat.getInfectedObjUri()));
            }
            // Closes the open alert only when it was shown for this package and the saved activity
            // is the alert screen.
            if (mBlockingPkg != null 
                    && mBlockingPkg.equals(threat.getInfectedObjID())
                    && mActivity != null && mActivity instanceof VSMAppBlocked) {
                mActivity.finish();
            }
            switchProtection();
        }
    }
    
    public void saveReference(Activity activity) {
        mActivity = activity;
    }
    
    @Override
    protected void startBlockAlert(String pkg) {
        // The package is recorded before the launch so removed() can match it against the open
        // alert.
        mBlockingPkg = pkg;
        VSMAppBlocked.startMe(mContext, pkg);
    }
}
