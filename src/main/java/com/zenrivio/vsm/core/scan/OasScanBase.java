/*
 * Shared state for the real-time scan triggers: the application context, the enable flag and the
 * scan manager used by subclasses.
 */
package com.zenrivio.vsm.core.scan;

import android.content.Context;

import com.zenrivio.vsm.sdk.RealtimeScanMgr;

public abstract class OasScanBase {
    protected Context mContext = null;
    protected boolean mEnabled = false;
    protected RealtimeScanMgr mOasMgr = null;

    public OasScanBase(Context context,
                       RealtimeScanMgr ProcessScanMgr) {
        // Keeps the application context, so a shorter-lived context passed in is not retained.
        mContext = context.getApplicationContext();
        mOasMgr = ProcessScanMgr;
    }

    public abstract void enable();

    public abstract void disable();

    public abstract void destroy();

    public abstract String getType();

    public boolean isEnabled() {
        return mEnabled;
    }
}
