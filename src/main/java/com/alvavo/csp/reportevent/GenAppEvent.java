/*
 * Builds the JSON text for a genappevent report. The account ID and encrypted product key come
 * from CSPPolicyManager, the package ID and culture from CSPUtility, and the affid from
 * CommonPhoneUtils. These are placed inside event_data both as separate fields and as one
 * query-style string, and event_data is then wrapped with the application ID, the type and a
 * timestamp under "event".
 */
package com.alvavo.csp.reportevent;

import android.content.Context;

import com.intel.android.log.Logger;
import com.alvavo.csp.CSPUtility;
import com.alvavo.policy.CSPPolicyManager;
import com.ixsarix.utils.CommonPhoneUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GenAppEvent {

	public static final String CSP_REPORT_EVENT = "event";
	public static final String CSP_REPORT_EVENT_APPID = "ApplicationID";
	public static final String CSP_REPORT_EVENT_APPLICATION_INFO = "applicationinfo";
	public static final String CSP_REPORT_EVENT_ACCTID_KEY = "acctid";
	public static final String CSP_REPORT_EVENT_PRODUCT_KEY = "productkey";
	public static final String CSP_REPORT_EVENT_PKGID_KEY = "pkgid";
	public static final String CSP_REPORT_EVENT_AFFID_KEY = "affid";
	public static final String CSP_REPORT_EVENT_CULTURE_KEY = "culture";
	public static final String CSP_REPORT_EVENT_CALLERTYPE_KEY = "callertype";
	public static final String CSP_REPORT_EVENT_CALLERTYPE_VALUE = "mms";
	public static final String CSP_REPORT_EVENT_TYPE = "EventType";
	public static final String CSP_REPORT_EVENT_TIMESTAMP = "timestamp";
	public static final String CSP_REPORT_EVENT_DATA = "event_data";
	public static final String CSP_REPORT_EVENT_APPINFO_ACCTID_KEY = "acctId";
	public static final String CSP_REPORT_EVENT_APPINFO_PKGID_KEY = "pkgid";
	public static final String CSP_REPORT_EVENT_APPINFO_PRODUCT_KEY = "prodKey";
	public static final String CSP_REPORT_EVENT_APPINFO_AFFID_KEY = "affID";
	public static final String CSP_REPORT_EVENT_APPINFO_CULTURE_KEY = "culture";
	public static final String CSP_REPORT_EVENT_EVENT_VALUE = "1";
	public static final String CSP_REPORT_EVENT_CLOSECDCDRAWER = "closedevicedrawer";
	public static final String CSP_REPORT_EVENT_OPENCDCDRAWER = "opendevicedrawer";
	public static final String CSP_REPORT_EVENT_SHOWCDCDRAWER = "showdevicedrawer";
	public static final String CSP_REPORT_EVENT_METHODNAME = "MethodName";
	public static final String CSP_REPORT_EVENT_SEVERITY = "EventSeverity";

	private static final String TAG = "GenAppEvent";

	/**
	 * action becomes a key whose value is "1"; for example, opendevicedrawer yields
	 * "opendevicedrawer":"1" next to callertype "mms".
	 */
	public String toJSONString(Context context, String appid, String action) {

		JSONObject jsonObject = new JSONObject();

		String acctId = CSPPolicyManager.getPolicyManager(context)
				.getEBizAccountID();
		String prodKey = CSPPolicyManager.getPolicyManager(context)
				.getEncryptedProductKey();
		String pkgId = CSPUtility.getPackageId(context);
		String affID = CommonPhoneUtils.getAffId(context);
		String culture = CSPUtility.getCulture();

		try {
			JSONObject jsonobj_d = new JSONObject();
			jsonobj_d.put(CSP_REPORT_EVENT_CALLERTYPE_KEY,
					CSP_REPORT_EVENT_CALLERTYPE_VALUE);
			jsonobj_d.put(action, CSP_REPORT_EVENT_EVENT_VALUE);
			// Values are joined exactly as they are, for example
			// "acctId=A&prodKey=P&pkgid=G&culture=en-US&affID=F"; a null value appears here as the
			// text null.
			jsonobj_d
					.put(CSP_REPORT_EVENT_APPLICATION_INFO, CSP_REPORT_EVENT_APPINFO_ACCTID_KEY
							+ '=' + acctId + '&' + CSP_REPORT_EVENT_APPINFO_PRODUCT_KEY
							+ '=' + prodKey + '&'
							+ CSP_REPORT_EVENT_APPINFO_PKGID_KEY + '='
							+ pkgId + '&'
							+ CSP_REPORT_EVENT_APPINFO_CULTURE_KEY + '='
							+ culture + '&'
							+ CSP_REPORT_EVENT_APPINFO_AFFID_KEY + '=' + affID);
			// org.json removes a key that is put with null, so a missing account ID or product key
			// drops these fields while the string above still names them.
			jsonobj_d.put(CSP_REPORT_EVENT_ACCTID_KEY, acctId);
			jsonobj_d.put(CSP_REPORT_EVENT_PRODUCT_KEY, prodKey);
			jsonobj_d.put(CSP_REPORT_EVENT_PKGID_KEY, pkgId);
			jsonobj_d.put(CSP_REPORT_EVENT_AFFID_KEY, affID);
			jsonobj_d.put(CSP_REPORT_EVENT_CULTURE_KEY, culture);

			JSONObject jsonobj = new JSONObject();
			jsonobj.put(CSP_REPORT_EVENT_APPID, appid);
			// name() of this constant is "genappevent", the same text as its label.
			jsonobj.put(CSP_REPORT_EVENT_TYPE,
					CSPReportEventTask.EventType.genappevent.name());
			// Seconds since the epoch, as a string: 12345678 ms becomes "12345".
			jsonobj.put(CSP_REPORT_EVENT_TIMESTAMP,
					String.valueOf(System.currentTimeMillis() / 1000));
			jsonobj.put(CSP_REPORT_EVENT_DATA, jsonobj_d);

			// The outer object gets its only key last, so a JSONException anywhere above leaves it
			// empty and "{}" is returned.
			jsonObject.put(CSP_REPORT_EVENT, jsonobj);
			Logger.info(TAG, "genapp json: " + jsonObject.toString());
		} catch (JSONException eJson) {
			Logger.error(TAG, "JSON Exception: " + eJson);
		}
		return jsonObject.toString();

	}
}
