/*
 * Scan policy for app content that runs each given scanner on an object. When whitelisting is on,
 * it skips an McsObjectScanner for an AppScanObj whose package ApplicationWhiteList reports as
 * whitelisted. It counts the scanners that actually ran, split into critical and reference.
 */
package com.zenrivio.dsf.scan.impl;

import android.content.Context;

import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.DefaultScanPolicy;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.ScanPolicy;

import java.util.List;

public class WhitelistingScanPolicy extends DefaultScanPolicy {
    protected final boolean mWhitelisting;
    protected final Context mContext;
    public WhitelistingScanPolicy(Context context, boolean bWhitelisting) {
        // Context must be non-null; the application context is kept instead of the one passed in.
        mContext = context.getApplicationContext();
        mWhitelisting = bWhitelisting;
    }
    
    @Override
    public String getSupportedContentType() {
        return ContentType.APP.getTypeString();
    }
    protected boolean isWhitelisted (ObjectScanner scanner, ScanObj obj) {
    	return mWhitelisting && (scanner instanceof McsObjectScanner)
                && (obj instanceof AppScanObj) &&
                ApplicationWhiteList.isWhitelisted(mContext, ((AppScanObj) obj).getPkgName());
    }
    
    @Override
    public ScanPolicy.ScanCount scan(List<ObjectScanner> scanners, ScanObj obj) {
        ScanCount count = new ScanCount();
        // A null scanner list or object returns a count with both totals at zero.
        if(scanners != null && obj != null) {
            for (ObjectScanner scanner : scanners) {
            	// Skipped scanners add to neither count, so the totals reflect only scans that
            	// ran.
            	if (isWhitelisted(scanner, obj)) continue;
                if(scanner.isCritical()){
                    count.critical ++;
                }else{
                    count.reference ++;
                }
                scanner.scan(obj);
            }
        }
        return count;
    }
}
