/*
 * AsyncTask that, on a background thread, sends the parameter string given at construction to the
 * SDK's reportEvent; the arguments passed to execute are not read. EventType supplies short labels
 * for event types.
 */
package com.alvavo.csp.reportevent;

import android.content.Context;
import android.os.AsyncTask;

import com.intel.android.log.Logger;
import com.zenrivio.csp.R;
import com.zenrivio.csp.sdk.CspSDK;
import com.zenrivio.csp.sdk.ICSPClientService;

public class CSPReportEventTask extends AsyncTask<String, Void, Boolean> {

	private static final String TAG = "CSPReportEventTask";
	Context mContext;
	String mParams;

	public CSPReportEventTask(Context context, String param,
			Void callback, Boolean useSSL) {
		mContext = context;
		mParams = param;
	}

	@Override
	protected Boolean doInBackground(String... arg0) {

		// Starts as true, so if the SDK lookup or the report throws, the exception is logged and
		// true is still returned.
		Boolean retValue = true;
		try {
			ICSPClientService cspService = CspSDK.getSDK(
					mContext.getApplicationContext(),
					mContext.getString(R.string.csp_vendor_key));
			Logger.info(TAG, "ReportEvent: " + mParams);
			retValue = cspService.reportEvent(mParams);

		} catch (Exception eExp) {
			Logger.error(TAG, "Exception: " + eExp);
		}
		return retValue;

	}

	public enum EventType {
		log("log"), warning("warning"), exception("exception"), instrumentation(
				"instru"), genappevent("genappevent");

		private final String name;

		private EventType(String s) {
			name = s;
		}

		/**
		 * Compares against the label, not the constant name, and gives false for null.
		 */
		public boolean equalsName(String otherName) {
			return (otherName == null) ? false : name.equals(otherName);
		}

		@Override
		public String toString() {
			return this.name;
		}
	}

}
