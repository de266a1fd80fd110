/*
 * Lazily creates one shared CloudScannerImpl; later calls ignore their context argument and return
 * the same instance.
 */
package com.zenrivio.cloudscan.mc20;

import android.content.Context;

class CloudScannerFactory {
	private static CloudScanner sInstance;
	
	static final synchronized CloudScanner getScanner(Context context) {
		if (sInstance == null) {
			sInstance = new CloudScannerImpl(context.getApplicationContext());
		}
		return sInstance;
	}
}
