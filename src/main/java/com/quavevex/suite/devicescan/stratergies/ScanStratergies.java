/*
 * Lists the scan strategies and maps each one to the action-name string used for it, with NONE
 * mapping to "none".
 */
package com.quavevex.suite.devicescan.stratergies;

public enum ScanStratergies {
	NONE,
	QUICK_SCAN,
	DEEP_SCAN,
	AUTO_SCAN;
	
	public String getActionName() {
		String strActionname = "none";

		switch (this) {
		case NONE:
			strActionname = "none";
			break;
		case QUICK_SCAN:
			strActionname = "DeviceScanQuick";
			break;
		case DEEP_SCAN:
			strActionname = "DeviceScanManual";
			break;
		case AUTO_SCAN:
			strActionname = "DeviceScanAuto";
			break;
		}

		return strActionname;
	}
}
