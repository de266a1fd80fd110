/*
 * Scans app objects by running each supplied scanner unless isIgnored or the inherited
 * isWhitelisted rules it out, counting every scanner that runs as critical or reference. isIgnored
 * skips only the McsObjectScanner pass over an AppScanObj whose package already carries a nonzero
 * trust rating in the reputation list from AppReputationMgr. That list is fetched lazily and kept
 * on the instance, so one policy object reuses it across scan calls.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.cloudscan.mc20.AppReputation;
import com.zenrivio.cloudscan.mc20.AppReputationMgr;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanPolicy;
import com.zenrivio.dsf.scan.impl.AppScanObj;
import com.zenrivio.dsf.scan.impl.McsObjectScanner;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class ManualScanPolicy extends TrustAppPolicy {
    
    private static final String TAG = "ManualScanPolicy";
    
    protected final Context mContext;
    private List<AppReputation> mRepuList = null;
    /**
     * Incremented only while debug logging for this tag is enabled, so it counts just the skips
     * seen with debug on.
     */
    private AtomicInteger mTotalIgnored = new AtomicInteger(0);

    public ManualScanPolicy(final Context context, final boolean connected) {
        super(context, connected);
        mContext = context.getApplicationContext();
    }

    @Override
    public String getSupportedContentType() {
        return ContentType.APP.getTypeString();
    }

    @Override
    public ScanPolicy.ScanCount scan(final List<ObjectScanner> scanners, final ScanObj object) {
        // The counts cover only scanners that actually ran; a null scanner list or object returns
        // the ScanCount as constructed, without scanning.
        final ScanPolicy.ScanCount scanCount = new ScanPolicy.ScanCount();
        
        if (null == scanners || null == object) {
            return scanCount;
        }
        
        for (ObjectScanner scanner : scanners) {
            if (isIgnored(scanner, object)) {
                continue;
            }
            
            if (isWhitelisted(scanner, object)) {
                continue;
            }
            
            if (scanner.isCritical()) {
                scanCount.critical++;
            } else {
                scanCount.reference++;
            }
            
            scanner.scan(object);
        }
        
        return scanCount;
    }

    private boolean isIgnored(final ObjectScanner scanner, final ScanObj object) {
        if (null == scanner || null == object) {
            return true;
        }
        
        // Refetched whenever the cached list is null or empty, so if there are no reputations
        // every call asks AppReputationMgr again.
        if (null == mRepuList || 0 == mRepuList.size()) {
            mRepuList = AppReputationMgr.getInstance(mContext).getReputaion();
        }
        
        /* check cloud reputations: only the first entry for the package counts */
        if (scanner instanceof McsObjectScanner && object instanceof AppScanObj) {
            // Matches the entry whose package name equals object.getID(); a nonzero rating skips
            // this scanner, while a zero or missing rating breaks out and lets it run.
            for (final AppReputation appRepu : mRepuList) {
                if (appRepu != null && appRepu.appInfo != null) {
                    if (object.getID().equals(appRepu.appInfo.pkgName)) {
                        if (null != appRepu.trustReputation && 0 != appRepu.trustReputation.rating) {
                            if(Logger.isLoggable(TAG, Log.DEBUG)){
                                mTotalIgnored.incrementAndGet();
                                Logger.debug(TAG, "trustReputation.rating is known, ignore MCS scan for " + object.getID());
                                Logger.debug(TAG, "total ignored count is " + mTotalIgnored.intValue());
                            }
                            return true;
                        }
                        break;
                    }
                }
            }
        }
        
        return false;
    }
}
