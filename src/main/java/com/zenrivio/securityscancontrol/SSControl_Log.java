/*
 * Reads the stored security scan log for a locale and returns it as a list of timestamp and
 * content entries.
 */
package com.zenrivio.securityscancontrol;

import android.content.Context;

import com.zenrivio.utils.LogHelper;
import com.zenrivio.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SSControl_Log {
	private Context mContext = null;
	
	public SSControl_Log(Context context) {		
		mContext = context.getApplicationContext();		
	}
	
	List<SecurityScanLog> getSecurityLogs(Locale locale) {
		List<SecurityScanLog> modelList = null;
		
		modelList = new ArrayList<SecurityScanLog>();
		LogHelper.LogIterator iter = LogUtils.getIterator(mContext, locale);
		SecurityScanLog model;
		
		// A null iterator gives an empty list rather than null. Otherwise records are read until
		// next() returns null, and then the iterator is closed.
		if(iter != null) {
			while (true) {
				LogHelper.LogRecord record = iter.next();
				if (record == null) break;
				// record the log info
				model = new SecurityScanLog(record.m_timelong, record.m_contents);
				
				if(modelList != null)
					modelList.add(model);
			}
			
			// The end , so close the iterator
			iter.close();
		}

		return modelList;
	}
}
