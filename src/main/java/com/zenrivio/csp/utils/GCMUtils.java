/*
 * Handles Google Cloud Messaging command messages and registration. The static helpers parse a
 * JSON command string: they read its unique id, copy it with a status added to form an
 * acknowledgement, or map its command string to a logging switch. An instance keeps the
 * GoogleCloudMessaging handle that RegisterGCM obtains. unregisterGCM uses that handle, so it must
 * follow RegisterGCM on the same instance; before that, the background task receives a null handle
 * and does nothing.
 */
package com.zenrivio.csp.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zenrivio.csp.common.logging.CloudLogger;
import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.core.McCSPClientImpl;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class GCMUtils {

	private static final String JSON_CMD_UNIQUE_ID = "command_unique_id";
	private static final String JSON_CMD_STATUS = "command_status";
	private static final String JSON_CMD_STRING = "command_string";
	private final String TAG = "GCMUtils";
	private static final String JSON_CMD_STR_ENABLE_LOGGING = "enable_logging";
	private static final String JSON_CMD_STR_DISABLE_LOGGING = "disable_logging";

	GoogleCloudMessaging gcm;

	/**
	 * getString throws JSONException when the text is not a JSON object or has no
	 * command_unique_id.
	 */
	public static String extractUniqueIdFromGCMMessage(String strGCMMessage) throws JSONException {
		String uqId = null;
		JSONObject jsonObj = new JSONObject(strGCMMessage);
		uqId = jsonObj.getString(JSON_CMD_UNIQUE_ID);
		return uqId;
	}

	/**
	 * The acknowledgement is the whole original message with command_status added or replaced;
	 * {"command_unique_id":"7"} with status "done" gains "command_status":"done".
	 */
	public static String buildACKFromGCMMessage(String strGCMMessage, String status) throws JSONException {
		String strACKCommand = null;
		JSONObject jsonObj = new JSONObject(strGCMMessage);
		jsonObj.put(JSON_CMD_STATUS, status);
		strACKCommand = jsonObj.toString();
		return strACKCommand;
	}

	/**
	 * Returns 1 for enable_logging and 0 for disable_logging, ignoring case, and -1 for any other
	 * command; a missing command_string throws JSONException instead.
	 */
	public static int extractCommandStringForLogging(String strGCMMessage) throws JSONException {

		String cmdString = null;
		JSONObject jsonObj = new JSONObject(strGCMMessage);
		cmdString = jsonObj.getString(JSON_CMD_STRING);
		int result = -1;
		if (cmdString != null) {

			if (cmdString.equalsIgnoreCase(JSON_CMD_STR_ENABLE_LOGGING)) {
				result = 1;
			} else if (cmdString.equalsIgnoreCase(JSON_CMD_STR_DISABLE_LOGGING)) {
				result = 0;
			}
		}
		return result;
	}

	/**
	 * Runs unregister off the calling thread for each non-null handle; an IOException is logged
	 * per handle and does not stop the loop.
	 */
	private class UnregisterGCMTask extends AsyncTask<GoogleCloudMessaging, Void, Void> {
		@Override
		protected Void doInBackground(GoogleCloudMessaging... params) {

			if (params.length == 0) {
				return null;
			}
			for (GoogleCloudMessaging oneParam : params) {
				if (oneParam != null) {
					try {
						oneParam.unregister();
					} catch (IOException e) {
						Tracer.e("GCM Unregister fail: ", e.getMessage());
					}
				}
			}

			return null;
		}

	}

	public void unregisterGCM() {
		new UnregisterGCMTask().execute(gcm);
	}

	 //Registers this application instance with GCM servers.
	public boolean RegisterGCM(String senderID, Context context) {
		// Returns true only when a non-empty registration id was obtained and
		// McCSPClientImpl.UpdateChannelInfo accepted it; an empty sender id is logged and returns
		// false without contacting GCM.
		boolean isGcmRegistrationComplete = false;
		if ("".equals(senderID)) {
			CloudLogger.getInstance(context).e(TAG, "RegisterGCM() channel key is empty");
		} else {
			// Stored in the field so that a later unregisterGCM on this instance has a handle to
			// release.
			gcm = GoogleCloudMessaging.getInstance(context);
			String strGCMID = null;
			try {

				strGCMID = gcm.register(senderID);
				Tracer.d(TAG, "GCM Id: " + strGCMID);

			} catch (IOException e) {
				// message indicates the error
				CloudLogger.getInstance(context).e(TAG, "RegisterGCM() GCM Registration error: " + e.toString());
				return isGcmRegistrationComplete;
			}

			// An id that is null or empty is logged and not passed on, so the result stays false.
			if (strGCMID != null && !"".equals(strGCMID)) {
				McCSPClientImpl mCSPClientImpl = McCSPClientImpl.getInstance(context);
				isGcmRegistrationComplete = mCSPClientImpl.UpdateChannelInfo(strGCMID);

			} else {
				CloudLogger.getInstance(context).e(TAG, "RegisterGCM() GCM ID is null or empty");
			}

		}
		return isGcmRegistrationComplete;
	}
}
