/*
 * Gives RealtimeScanMgr the scan policies and object scanners to use for a scan type. Each call
 * builds new objects and reads the current settings, so a settings change takes effect on the next
 * call.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;

import com.intel.android.log.Logger;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ScanPolicy;
import com.zenrivio.dsf.scan.impl.CloudAppScanner;
import com.zenrivio.dsf.scan.impl.McsObjectScanner;
import com.zenrivio.dsf.scan.impl.WhitelistingScanPolicy;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.sdk.RealtimeScanMgr;
import com.zenrivio.vsm.storage.VSMConfigSettings;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class OasScanStrategy implements RealtimeScanMgr.ScanStrategy {
    public static final String TAG = "OasScanStrategy";
    private Context mContext = null;

    /**
     * Keeps only the application context.
     */
    public OasScanStrategy(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public List<ScanPolicy> getScanPolicy(String scanType) {
        // Returns one policy, a whitelisting policy whose on/off flag comes from
        // "enable_whitelist" (default true); scanType is not used.
        List<ScanPolicy> policies = new ArrayList<ScanPolicy>(1);

        boolean enableWhitelist = VSMConfigSettings.getBoolean(mContext, "enable_whitelist", true);
        ScanPolicy whitelist = new WhitelistingScanPolicy(mContext, enableWhitelist);
        policies.add(whitelist);
        return policies;
    }

    @Override
    public List<ObjectScanner> getScanners(String scanType) {
        // The McsObjectScanner always comes first, with clean detection off and silent detection
        // on unless configured otherwise. A CloudAppScanner is added only when cloud scanning is
        // supported and scanType is exactly "OasScanApp", so a null scanType yields the single
        // scanner.
        List<ObjectScanner> scanners = new LinkedList<ObjectScanner>();

        McsObjectScanner mcsScanner = new McsObjectScanner(mContext);

        boolean detectClean = VSMConfigSettings.getBoolean(mContext, "enable_mcs_clean_detection", false);
        mcsScanner.detectClean(detectClean);
        boolean detectAdware = VSMConfigSettings.getBoolean(mContext, "enable_mcs_silent_detection", true);
        mcsScanner.detectSilent(detectAdware);

        scanners.add(mcsScanner);

        if (VsmConfig.getInstance(mContext).isCloudScanSupported()) {
            if (scanType != null && scanType.equals("OasScanApp")) {
                Logger.log(TAG, "Add cloud app scanner.");
                CloudAppScanner cloudAppScanner = new CloudAppScanner(mContext);
                scanners.add(cloudAppScanner);
            }
        }

        return scanners;
    }
}
