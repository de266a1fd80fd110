/*
 * Reacts to package broadcasts: an added package is queued for a real-time scan of that app, and a
 * removed package has its threat record reported clean through ThreatMgr. enable and disable
 * register this object with PackageBroadcastReceiver and set the class's own mEnabled under the
 * instance lock; onReceive checks that flag only for additions.
 */
package com.zenrivio.vsm.core.scan;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.scan.impl.ApplicationEnumerator;
import com.zenrivio.vsm.core.util.PackageUtils;
import com.zenrivio.vsm.sdk.RealtimeScanMgr;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.zenrivio.vsm.sdk.receiver.PackageBroadcastReceiver;

public class OasPackageScan extends OasScanBase
        implements PackageBroadcastReceiver.OnPackageBroadcastListener {
    private static final String TAG = "OasPackageScan";
    public static final String VSM_ACTION_RESCAN_PUP
    = "com.zenrivio.vsm.rescanpup";
    /**
     * Separate from the base class field of the same name; enable, disable and the overridden
     * isEnabled all use this one.
     */
    private boolean mEnabled = false;

    public OasPackageScan(Context context,
            RealtimeScanMgr ProcessScanMgr) {
        super(context, ProcessScanMgr);
    }

    /**
     * A package whose path can't be resolved is skipped; otherwise an enumerator for it goes to
     * the real-time manager, tagged with this type.
     */
    private void scanNewPackage(String pkgName) {
        String pkgPath = PackageUtils.getPkgPath(mContext, pkgName);
        if (pkgPath != null) {
            OasApplicationEnumerator appEnum = new OasApplicationEnumerator(mContext, pkgName);
            appEnum.setUrgency(200);
            mOasMgr.scan(getType(), appEnum);
        }
    }

    @Override
    public void destroy() {
        disable();
    }

    @Override
    public void disable() {
        // Unregisters and logs even when already disabled.
        synchronized (this) {
            mEnabled = false;
            PackageBroadcastReceiver.unregisterListener(this);
            Logger.d(TAG, "PackageScan OAS disabled");
        }
    }

    @Override
    public void enable() {
        synchronized (this) {
            if (!mEnabled) {
                PackageBroadcastReceiver.registerListener(this);
                mEnabled = true;
                Logger.d(TAG, "PackageScan OAS enabled");
            }
        }
    }

    @Override
    public boolean isEnabled() {
        synchronized (this) {
            return mEnabled;
        }
    }

    @Override
    public String getType() {
        return "OasScanApp";
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            String pkgName = PackageUtils.getPkgNameFromUri(intent.getDataString());
            // Both the action and the package name parsed from the data URI must be non-empty, or
            // the broadcast is ignored.
            if (!TextUtils.isEmpty(pkgName) && !TextUtils.isEmpty(action)) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.d(TAG, "onReceive: action: " + action + ", pkgName: " + pkgName);
                }
                if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                    // Only additions depend on mEnabled; removals are handled even while disabled.
                    if (mEnabled)
                        scanNewPackage(pkgName);
                } else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                    boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                    VirusScanMgr sdk = VirusScanMgr.getInstance(context);
                    ThreatMgr tm =
                            (ThreatMgr)sdk.getVsmMgr("sdk:ThreatMgr");
                    if (tm != null) {
                        // Both branches report the app's object URI clean with Integer.MAX_VALUE,
                        // whether or not the removal is part of a replace.
                        if (replacing) {
                            tm.reportClean(Threat.buildObjUri(ContentType.APP.getTypeString(),
                                    pkgName), Integer.MAX_VALUE);
                        } else {
                            tm.reportClean(Threat.buildObjUri(ContentType.APP.getTypeString(), pkgName),
                                    Integer.MAX_VALUE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Enumerates one package and reports the package name as its enumerator name.
     */
    private static class OasApplicationEnumerator extends ApplicationEnumerator {
        private String enumeratorName = null;

        public OasApplicationEnumerator(Context context, String item) {
            super(context, item);
            enumeratorName = item;
        }

        @Override
        public String getEnumeratorName() {
            return enumeratorName;
        }

    }
}
