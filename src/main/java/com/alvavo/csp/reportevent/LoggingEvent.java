/*
 * Builds the JSON text for log and exception reports. event_data holds the app's package name, its
 * short name, a severity, and the caller's method name, log type, error ID and message. This is
 * wrapped with the application ID, the event type and a timestamp under "event".
 */
package com.alvavo.csp.reportevent;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.log.Logger;
import com.zenrivio.csp.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LoggingEvent {

	public static final String CSP_REPORT_EVENT = "event";
	public static final String CSP_REPORT_EVENT_APPID = "ApplicationID";
	public static final String CSP_REPORT_EVENT_TYPE = "EventType";
	public static final String CSP_REPORT_EVENT_DATA = "event_data";
	public static final String CSP_REPORT_EVENT_DOMAIN = "AppDomainName";
	public static final String CSP_REPORT_EVENT_APPNAME = "ApplicationName";
	public static final String CSP_REPORT_EVENT_SEVERITY = "Severity";
	public static final String CSP_REPORT_EVENT_PRIORITY = "Priority";
	public static final String CSP_REPORT_EVENT_METHODNAME = "MethodName";
	public static final String CSP_REPORT_EVENT_ERRORID = "ErrorId";
	public static final String CSP_REPORT_EVENT_LOGTYPE = "LogType";
	public static final String CSP_REPORT_EVENT_TIMESTAMP = "timestamp";
	public static final String CSP_REPORT_EVENT_MESSAGE = "Message";
	public static final String CSP_REPORT_EVENT_STACK_TRACE = "StackTrace";
	public static final String CSP_REPORT_EVENT_ADDITIONALINFO = "AdditionalInfo";
	public static final String CSP_REPORT_EVENT_COMPONENT = "Component";

	public static final String CSP_EXCEPTION_EVENT = "Exception";
	public static final String CSP_LOG_EVENT = "Log";
	public static final String CSP_SEVERITY_INFO_NORMAL = "Information";
	public static final String CSP_SEVERITY_INFO_CRITICAL = "Critical Error";

	private static final String TAG = "LoggingEvent";

	public LoggingEvent() {
	}

	/**
	 * Passes "" for the component and the stack trace, which the full overload then leaves out of
	 * event_data.
	 */
	public String toJSONString(Context context, String appid,
			String methodName, String message, String eventType, String logType,
			String errorId) {
		return toJSONString(context, appid, methodName, "", message, eventType,
				logType, errorId, "");

	}

	public String toJSONString(Context context, String appid,
			String methodName, String component, String message, String eventType,
			String logType, String errorId, String stackTrace) {

		JSONObject jsonObject = new JSONObject();
		try {

			JSONObject jsonobj_d = new JSONObject();
			jsonobj_d.put(CSP_REPORT_EVENT_DOMAIN, context.getPackageName());
			jsonobj_d.put(CSP_REPORT_EVENT_APPNAME,
					context.getString(R.string.app_short_name));
			// Only the log type "Exception" gives "Critical Error" with Priority "1"; any other
			// value, null included, gives "Information" and no Priority key.
			if (LoggingEvent.CSP_EXCEPTION_EVENT.equals(logType)) {
				jsonobj_d.put(CSP_REPORT_EVENT_SEVERITY,
						LoggingEvent.CSP_SEVERITY_INFO_CRITICAL);
				jsonobj_d.put(CSP_REPORT_EVENT_PRIORITY, "1");
			} else {
				jsonobj_d.put(CSP_REPORT_EVENT_SEVERITY,
						LoggingEvent.CSP_SEVERITY_INFO_NORMAL);
			}

			// org.json removes a key that is put with null, so a null method name, log type, error
			// ID or message leaves that key out.
			jsonobj_d.put(CSP_REPORT_EVENT_METHODNAME, methodName);
			jsonobj_d.put(CSP_REPORT_EVENT_LOGTYPE, logType);
			jsonobj_d.put(CSP_REPORT_EVENT_ERRORID, errorId);
			jsonobj_d.put(CSP_REPORT_EVENT_MESSAGE, message);
			// An empty or null stack trace or component omits the key rather than writing an empty
			// value.
			if (!TextUtils.isEmpty(stackTrace)) {
				jsonobj_d.put(CSP_REPORT_EVENT_STACK_TRACE, stackTrace);
			}
			if (!TextUtils.isEmpty(component)) {
				jsonobj_d.put(CSP_REPORT_EVENT_COMPONENT, component);
			}

			JSONObject jsonobj = new JSONObject();
			jsonobj.put(CSP_REPORT_EVENT_APPID, appid);
			jsonobj.put(CSP_REPORT_EVENT_TYPE, eventType);
			// Whole seconds: 12345678 ms gives "12345".
			jsonobj.put(CSP_REPORT_EVENT_TIMESTAMP,
					String.valueOf(System.currentTimeMillis() / 1000));
			jsonobj.put(CSP_REPORT_EVENT_DATA, jsonobj_d);

			// Set last, so if any put above throws, the exception is logged and "{}" is returned.
			jsonObject.put(CSP_REPORT_EVENT, jsonobj);
		} catch (JSONException eJson) {
			Logger.error(TAG, "JSON Exception: " + eJson);
		}
		return jsonObject.toString();

	}

}
