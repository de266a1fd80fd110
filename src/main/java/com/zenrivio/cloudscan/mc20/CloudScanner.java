/*
 * Declares the cloud-scan API: single-package and package-list scans that report through an
 * observer and return a controller that can cancel them. CloudScannerImpl serves the overloads
 * without a priority with SCAN_PRIORITY_MEDIUM.
 */
package com.zenrivio.cloudscan.mc20;

import java.util.List;

public interface CloudScanner {
	/**
	 * Priority values run from 0 to 2 and are named from high to low.
	 */
	static final int SCAN_PRIORITY_HIGH = 0;
	static final int SCAN_PRIORITY_MEDIUM = 1;
	static final int SCAN_PRIORITY_LOW = 2;
	
	public static interface OnScanProgressObserver {
		/**
		 * Success is 0, and each failure code is a distinct power of two.
		 */
		static final int SCAN_SUCCESS = 0;
		
		static final int SCAN_FAIL_NETWORK_UNAVAILABLE = 1;
		
		static final int SCAN_FAIL_HTTP_ERROR = 2;
		
		static final int SCAN_FAIL_INVALID_CERT = 4;
		
		static final int SCAN_FAIL_CLOUD_ERROR = 8;
		
		static final int SCAN_FAIL_PKG_NON_EXIST = 16;
		
		static final int SCAN_FAIL_CANCELLED_BY_USR = 32;
		
		static final int SCAN_FAIL_OTHERS = 64;
		
		public void onScanResult(int state, String pkgName, AppReputation rep);
		public void onFinish(int state);
	}
	
	public static interface ScanController {
		public void cancelScan();
	}
	
	public static class CloudScanConfig {
		/**
		 * False unless the caller sets it; the constructor makes that default explicit.
		 */
		public boolean forceUpdateAll;
		
		public CloudScanConfig() {
			forceUpdateAll = false;
		}
	}
	
	/**
	 * Every overload may throw; CloudScannerImpl does so when it has not been started.
	 */
	public ScanController scan(String pkgName, OnScanProgressObserver observer) throws Exception;
	public ScanController scan(String pkgName, OnScanProgressObserver observer, int priority) throws Exception;
	public ScanController scan(List<String> pkgList, 
			CloudScanConfig config, OnScanProgressObserver observer) throws Exception;
	public ScanController scan(List<String> pkgList, 
			CloudScanConfig config, OnScanProgressObserver observer, int priority) throws Exception;
}
