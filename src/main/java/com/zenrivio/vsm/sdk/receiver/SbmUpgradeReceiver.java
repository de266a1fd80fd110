/*
 * Shows the memory-resident icon in two cases. An explicit show-icon action shows it at once. Any
 * other intent shows it only if its data URI text equals the fixed package URI and the EULA has
 * been accepted.
 */
package com.zenrivio.vsm.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.intel.android.log.Logger;
import com.zenrivio.vsm.ext.SBMGlobal;
import com.zenrivio.wsstorage.StateManager;

public class SbmUpgradeReceiver extends BroadcastReceiver {
	
	private String TAG = SbmUpgradeReceiver.class.getSimpleName();
	/**
	 * Compared with the full URI text, including the package: scheme, not with the bare package
	 * name.
	 */
	private final String SBM_PACKAGE = "package:com.zenrivio.vsm_android_sbm";
	private final String ACTION_SHOW_MEMORY_RESIDENT_ICON = "com.zenrivio.vsm_android_sbm_SHOW_ICON";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Logger.debug(TAG, "onReceive:" + action);
		if(action != null && ACTION_SHOW_MEMORY_RESIDENT_ICON.equals(action)) {
			SBMGlobal.showMemoryResidentIcon(context);
		}
		else {
			Uri data = intent.getData();
			if(data != null) {
				String dataString = data.toString();
	        	Logger.debug(TAG, "Tracer log:" + dataString);
	        	// An exact string match is needed; a URI for any other package is ignored.
	        	if(dataString.equals(SBM_PACKAGE)) {
	        		// Until the EULA is accepted the icon is not shown on this path.
	        		if(StateManager.getInstance(context).hasEULABeenAccepted()) {
	        			Logger.debug(TAG, "sbm package has been replaced");
	        			SBMGlobal.showMemoryResidentIcon(context);
	        		}
	        	}
			}
		}
	}

}
