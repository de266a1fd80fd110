/*
 * Builds a JSON event string from a report type and its fields and passes it to
 * CSPUtility.invokeReportEvent. reportEvent picks one of three private builders based on the event
 * type. Each builder reads the CDC app id from ConfigManager and hands it, with the fields, to a
 * GenAppEvent or LoggingEvent serializer.
 */
package com.alvavo.cdc;

import android.content.Context;

import com.alvavo.csp.CSPUtility;
import com.alvavo.csp.reportevent.CSPReportEventTask;
import com.alvavo.csp.reportevent.GenAppEvent;
import com.alvavo.csp.reportevent.LoggingEvent;
import com.zenrivio.wsstorage.ConfigManager;

public class CDCEventReporter {

	private static String buildGenAppEventJson(Context context, String event) {
		GenAppEvent observe = new GenAppEvent();
		String appId = ConfigManager.getInstance(context).getCDCAppId();
		return observe.toJSONString(context, appId, event);
	}

	/**
	 * The action goes in as the log action, followed by the "log" type name, the "Log" category
	 * and an empty final field.
	 */
	private static String buildLogEventJson(Context context, String event,
			String action) {
		LoggingEvent observe = new LoggingEvent();
		String appId = ConfigManager.getInstance(context).getCDCAppId();
		return observe.toJSONString(context, appId, event, action,
				CSPReportEventTask.EventType.log.name(), "Log", "");
	}

	/**
	 * Passes the "exception" type name and the "Exception" category between the exception name and
	 * the message and stack.
	 */
	private static String buildExceptionEventJson(Context context,
			String event, String eventLevel, String exceptionName,
			String exceptionMsg, String exceptionStack) {
		LoggingEvent observe = new LoggingEvent();
		String appId = ConfigManager.getInstance(context).getCDCAppId();
		return observe.toJSONString(context, appId, event, eventLevel,
				exceptionName, CSPReportEventTask.EventType.exception.name(),
				"Exception", exceptionMsg, exceptionStack);
	}

	public static void reportEvent(Context context,
			CSPReportEventTask.EventType type, String event, String eventLevel,
			String exceptionName, String exceptionMsg, String exceptionStack) {
		// Only the exception, log and genappevent types produce a report; any other type sends
		// nothing, and a null type throws NullPointerException at equals.
		if (type.equals(CSPReportEventTask.EventType.exception)) {
			String json = buildExceptionEventJson(context, event, eventLevel,
					exceptionName, exceptionMsg, exceptionStack);
			CSPUtility.invokeReportEvent(context, json);
		} else if (type.equals(CSPReportEventTask.EventType.log)) {
			// For log events, exceptionName is passed as the action, and eventLevel, exceptionMsg
			// and exceptionStack are not used.
			String json = buildLogEventJson(context, event, exceptionName);
			CSPUtility.invokeReportEvent(context, json);
		} else if (type.equals(CSPReportEventTask.EventType.genappevent)) {
			String json = buildGenAppEventJson(context, event);
			CSPUtility.invokeReportEvent(context, json);
		}
	}
}
