/*
 * Queues a scan of removable storage volumes after the device boots, triggered either by the boot
 * listener callback or, when enabling happens within two minutes of a boot that set the boot flag,
 * by a timer firing two minutes later. enable() and disable() register or unregister this object
 * as a boot listener and flip mEnabled under the object's lock. Both triggers end in
 * sendOnbootScanRequest. That method lists removable volumes, builds a file enumerator and a
 * scanner configured from the scan options, and queues them with the device scan manager.
 */
package com.zenrivio.vsm.core.scan;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.ObjectScanner;
import com.zenrivio.dsf.scan.impl.FileEnumerator;
import com.zenrivio.dsf.scan.impl.McsObjectScanner;
import com.zenrivio.utils.VoldHelper;
import com.zenrivio.vsm.sdk.DeviceScanMgr;
import com.zenrivio.vsm.sdk.RealtimeScanMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.zenrivio.vsm.sdk.receiver.BootupBroadcastReceiver;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Boot scan for virus scan
 */
public class OasOnBootScan extends OasScanBase implements BootupBroadcastReceiver.OnBootUpListener {
    public static final String TAG = "OasOnBootScan";
    
    /**
     * Supplies the detectClean and detectSilent settings applied to each scanner built in
     * sendOnbootScanRequest.
     */
    private McsScanOption mScanOption = null;
    
    /**
     * @param context Context used to create contents.
     */
    public OasOnBootScan(Context context, RealtimeScanMgr oasMgr, McsScanOption scanOption) {
        super(context, oasMgr);
        mScanOption = scanOption;
    }

    @Override
    public synchronized void disable() {
        Logger.d(TAG, "OasOnBootScan scan is disabled");
        if (mEnabled) {
            mEnabled = false;
            BootupBroadcastReceiver.unregisterListener(this);
        }
    }

    @Override
    public synchronized void enable() {
        Logger.d(TAG, "OasOnBootScan scan is enabled");
        if (!mEnabled) {
            BootupBroadcastReceiver.registerListener(this);
            mEnabled = true;
    		
    		// Reading the boot flag and scheduling run off the caller's thread.
    		AsyncExecutor.execute(new Runnable() {
    			public void run() {
    				boolean onbootScanFlag = BootupBroadcastReceiver.getBootupFlag();
    				if(Logger.isLoggable(TAG, Log.DEBUG)) {
    					Logger.d(TAG, "onbootScanFlag: " + onbootScanFlag + " " + SystemClock.elapsedRealtime());
    				}

    				// Scan two minutes after a fresh boot
    				if ((onbootScanFlag == true) && (SystemClock.elapsedRealtime() < 120*1000)) {
    				    BootupBroadcastReceiver.clearBootupFlag();
    					final Timer timer=new Timer();
                	    timer.schedule(new TimerTask() {
                            public void run() {
                                // Cancelling inside the task ends the Timer's thread after this
                                // single run.
                                timer.cancel();
                                boolean enabled;
                                // mEnabled is read under the same lock as enable()/disable(), so a
                                // disable during the two minute wait stops the request.
                                synchronized (OasOnBootScan.this) {
                                    enabled = mEnabled;
                                }
                                if (enabled) {
                                    sendOnbootScanRequest();
                                }
                            }
                        }, 120 * 1000);						
    				}

    			}
    		});
        }
    }

    @Override
    public void destroy() {
        disable();
    }

    @Override
    public String getType() {
        return "OasScanBoot";
    }

    @Override
    public void onBootUp(Context context, Intent intent) {
    	if (Logger.isLoggable(TAG, Log.DEBUG)) {
    		Logger.d(TAG, "onBootUp callback. " + mEnabled);
    	}

    	if (mEnabled) {
            sendOnbootScanRequest();
        }
    }
    
    private void sendOnbootScanRequest() {
        Logger.d(TAG, "processBootScan");
        
        try {
        	String[] volumes = VoldHelper.getRemovableDevices(mContext);
        	volumes = VoldHelper.filterOutDuplicatedPath(volumes);
        	// A null volume list queues nothing; each path is copied into the list handed to
        	// FileEnumerator.
        	if (volumes != null) {
        		ArrayList<String> paths = new ArrayList<String>();
        		for (String path : volumes) {
                    if (Logger.isLoggable(TAG, Log.DEBUG)) {
                        Logger.d(TAG, "Send request to scan: " + path);
                    }
                    paths.add(path);
        		}
        		
        		DeviceScanMgr deviceScanMgr = (DeviceScanMgr) VirusScanMgr.getInstance(mContext)
        				.getVsmMgr("sdk:DeviceScanMgr");
        		// Queues nothing when no device scan manager is registered under that key.
        		if (deviceScanMgr != null) {
        			List<ContentEnumerator> cEnumerators = new LinkedList<ContentEnumerator>();
        			cEnumerators.add(new FileEnumerator(mContext, paths));
        			List<ObjectScanner> oScanners = new LinkedList<ObjectScanner>();
        			McsObjectScanner objectScanner = new McsObjectScanner(mContext);
        			objectScanner.detectClean(mScanOption.detectClean);
        			objectScanner.detectSilent(mScanOption.detectSilent);
        			oScanners.add(objectScanner);
        			VsmScanRequest scanRequest = new VsmScanRequest(getType(),
        					null, oScanners, cEnumerators, false);
        			deviceScanMgr.queueDeviceScan(scanRequest,
        					null);
        		}
        	}        

        } catch (Exception e) {
            Logger.d(TAG, "send boot scan request exception", e);
        }
    }
}
