/*
 * Media file change monitor that the oas_file_scan_enable setting can switch off.
 */
package com.zenrivio.vsmandroid;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.capability.media.MediaFileChangeMonitorProvider;
import com.zenrivio.vsm.storage.VSMConfigSettings;

public class VSMMediaFileChangeMonitorProvider extends MediaFileChangeMonitorProvider {
	private static final String TAG = "VSMMediaFileChangeMonitorProvider";
	private Context mContext = null;
	public VSMMediaFileChangeMonitorProvider(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Keeps the application context, so the provider does not hold the caller's context.
		mContext = context.getApplicationContext();
		
	}
	public VSMMediaFileChangeMonitorProvider(Context context) {
		super(context);
		mContext = context.getApplicationContext();
	}
	
	@Override
	public boolean isSupported() {
		boolean oas_file_enable = VSMConfigSettings.getBoolean(mContext, "oas_file_scan_enable",true);
		if(Logger.isLoggable(TAG, Log.DEBUG)){
			Logger.d(TAG,"is enabled:"+oas_file_enable);
		}
		// Supported only when the base class says so and the setting, which defaults to true, is
		// on.
		return super.isSupported() && oas_file_enable;
	}
}
