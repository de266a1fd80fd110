/*
 * Starts and stops the remote device scan through the scan manager. startScan first cancels every
 * task whose request is a VsmScanRequest of type "DeviceScanRemote". It then builds a new request
 * from the manual scan config and queues it, unless the running task already has that type. The
 * queued request is kept so that stopScan can cancel exactly that request.
 */
package com.zenrivio.securityscancontrol;

import android.content.Context;

import com.zenrivio.utils.ScanUtils;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.core.scan.VsmScanRequest;
import com.zenrivio.vsm.sdk.DeviceScanMgr;
import com.zenrivio.vsm.sdk.DeviceScanMgr.DeviceScanRequest;
import com.zenrivio.vsm.sdk.DeviceScanMgr.DeviceScanTask;
import com.zenrivio.vsm.sdk.DeviceScanMgr.DeviceScanTaskFilter;
import com.zenrivio.vsm.sdk.VirusScanMgr;

public class SSControl_Scan {
	private Context mContext = null;
	private DeviceScanRequest m_Req = null;
	
	public SSControl_Scan(Context context, final boolean isSecurityService) {
		if(context != null) {
			mContext = context.getApplicationContext();
		}
	}
	
	public long getLastScanTime() {
		VsmConfig config = VsmConfig.getInstance(mContext);
		// Read from section SCAN, key LastScanDate; returns -1 when no value is stored.
		long time = config.getLongValue("SCAN", "LastScanDate", -1L);
		return time;
	}

	public void startScan() {
		// stop all other remote-scan tasks
		VirusScanMgr scanMgr = VirusScanMgr.getInstance(mContext);
		DeviceScanMgr deviceScanMgr = (DeviceScanMgr)scanMgr.getVsmMgr("sdk:DeviceScanMgr");
		
		deviceScanMgr.cancelDeviceScan(
				new DeviceScanTaskFilter() {
			@Override
			public boolean matches(DeviceScanTask task, boolean started) {
				boolean ret = (task != null &&
						task.getRequest() instanceof VsmScanRequest &&
						"DeviceScanRemote".equals(((VsmScanRequest)task.getRequest()).scanType));

				return ret;
			}
		},
		false);
		
		// start remote-scan service only when the task does not exist.
		DeviceScanTask remoteScanTask = ScanUtils.genRunningScanTask(mContext);
		// Queues a scan only when there is no running task or the running task is not a remote
		// scan.
		if(remoteScanTask == null ||
				!(remoteScanTask.getRequest() instanceof VsmScanRequest) ||
				!"DeviceScanRemote".equals(((VsmScanRequest)remoteScanTask.getRequest()).scanType)) {
			VsmConfig.ScanConfig sc = VsmConfig.getInstance(mContext).getManualScanConfig();
			m_Req = ScanUtils.genScanRequest(mContext, "DeviceScanRemote", sc);
			deviceScanMgr.queueDeviceScan(m_Req, null); 
		}
	}

	public void stopScan() {
		// Does nothing until this instance has queued a request, and then cancels only that
		// request.
		if(m_Req != null) {
			VirusScanMgr scanMgr = VirusScanMgr.getInstance(mContext);
			DeviceScanMgr deviceScanMgr = (DeviceScanMgr)scanMgr.getVsmMgr("sdk:DeviceScanMgr");
			deviceScanMgr.cancelDeviceScan(new CancelScanFilter(m_Req), true);
		}
	}

	private class CancelScanFilter implements DeviceScanTaskFilter {
		public final DeviceScanRequest cancelRequest;

		public CancelScanFilter(DeviceScanRequest req) {
			cancelRequest = req;
		}

		@Override
		public boolean matches(DeviceScanTask task, boolean started) {
			// Compares by identity, so only the request object this instance queued matches, not
			// an equal copy.
			return cancelRequest == task.getRequest();
		}
	}
}
