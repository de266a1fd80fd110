/*
 * Lazily creates one shared ConfigMgrImpl and passes the first caller's context unchanged.
 */
package com.zenrivio.cloudscan.mc20;

import android.content.Context;

class ConfigMgrFactory {
	private static ConfigMgr sInstance;
	
	static final synchronized ConfigMgr getConfigMgr(Context context) {
		if (null == sInstance) {
			sInstance = new ConfigMgrImpl(context);
		}
		return sInstance;
	}
}
