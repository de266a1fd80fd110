/*
 * Fetches the CSP client id and service discovery URLs from the CSP SDK and acts on the answer.
 * doInBackground builds a hand-written JSON request and calls getAppInfo. onPostExecute parses the
 * first object of the returned JSON array, stores the URLs and client id in CSPPolicyManager,
 * requests setEnrollmentData when the user is not registered, and sends a UU command when the
 * client id changed. Every failure path reports an RLog event, and most call
 * rescheduleGetAppInfoTask, which clears the stored client id and sets an alarm to rerun the
 * getAppInfo intent while retries and a network remain. A lifecycle enrollment report is sent at
 * most once per process.
 */
package com.alvavo.csp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.alvavo.policy.CSPPolicyManager;
import com.alvavo.csp.reportevent.CSPReportEventTask;
import com.alvavo.csp.reportevent.LoggingEvent;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.MMSServerInterface;
import com.zenrivio.csp.R;
import com.zenrivio.csp.sdk.CspSDK;
import com.zenrivio.csp.sdk.ICSPClientService;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.network.NetworkManagerDelegate;
import com.zenrivio.provider.User;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.utils.AlarmUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CSPGetAppInfoTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "CSPGetAppInfoTask";
    /**
     * JSON key of the client id in the getAppInfo response, read by hasClientIdAndUrls and
     * onPostExecute.
     */
    private static final String CSP_CLIENT_ID = "deviceid";
    private static final String SERVICE_DISCOVERY_URLS = "urls";
    private CSPPolicyManager mPolicyManager = null;
    private static final String UU_COMMAND = "UU";
    /**
     * Static, so it is shared by every task instance in the process and is never reset in this
     * class; once set, no later run sends the enrollment report.
     */
    private static AtomicBoolean mEventReported = new AtomicBoolean(false);
    /**
     * Holds the key together with its surrounding quotes, so setupGetAppInfoTask only appends the
     * app id and a closing quote.
     */
    private static final String GETAPPINFO_APP_ID = "application_id\":\"";
    private static final String GETAPPINFO_OPCODE = "get";
    private static final String GETAPPINFO_DEVICE_ID_CALLBACK = "\"device_id_callback\": \"";
    /**
     * Set when doInBackground has already scheduled a retry, so onPostExecute does not schedule a
     * second one for the same run.
     */
    private boolean mRetryScheduled = false;

    Context mContext;

    public CSPGetAppInfoTask(Context context, String nul, Void nul2, String isApi) {
        mContext = context;
        // The policy manager is fetched once and shared by the parsing, UU and retry steps.
        mPolicyManager = CSPPolicyManager.getPolicyManager(this.mContext);
    }

    /**
     * Fields are filled from branding storage, config and license state, and the report is sent
     * through the same manager whose availability was checked.
     */
    private void eventReport() {
        ReportManager reportMgr = new ReportManagerDelegate(mContext);
        if (reportMgr.isAvailable()) {
            final Report report = ReportBuilder.build("event");
            report.putField("event", "lifecycle_csp_enrollment");
            report.putField("category", "Lifecycle");
            report.putField("action", "Enrollment Successful");
            report.putField("feature", "General");
            report.putField("interactive", "false");

            final StorageManager brandingStore = new StorageManager(mContext);
            final Storage store = brandingStore.getStorage("branding.referrer");
            String iid = null;

            // &cd24 takes the stored install id when there is one; otherwise it records whether
            // registration was forced or frictionless.
            if (store != null) {
                iid = store.getString("iid", "");
                if (!TextUtils.isEmpty(iid)) {
                    report.putField("&cd24", iid);
                }
            }

            if (TextUtils.isEmpty(iid)) {
                ConfigManager cnfMgr = ConfigManager.getInstance(mContext);
                if (cnfMgr != null) {
                    if (cnfMgr.getBooleanConfig(ConfigManager.Configuration.FORCE_REGISTRATION)) {
                        report.putField("&cd24", "Forced Registration");
                    }
                    else {
                        report.putField("&cd24", "Frictionless");
                    }
                }
            }

            ConfigManager cnfMgr = ConfigManager.getInstance(mContext);
            final String sSKU = cnfMgr.getAffId(ConfigManager.Configuration.AFFID_SKU_PAIR);
            if (!TextUtils.isEmpty(sSKU)) {
                report.putField("&cd8", sSKU);
                Logger.d("report lifecycle_csp_enrollment", "affid: " + sSKU);
            }
            else {
                Logger.d("report lifecycle_csp_enrollment", "Can't get affid.");
            }

            String sEBizId = ConfigManager.getInstance(mContext).getEBizId();
            if (!TextUtils.isEmpty(sEBizId)) {
                report.putField("&cd9", sEBizId);
            }

            LicenseManagerDelegate lmd = new LicenseManagerDelegate(mContext);
            int subType = lmd.getSubscriptionType();
            // Subscription types map to labels: 2 gives Free, 1 Trail, 3 or 4 Paid and 0 Not Set;
            // any other value leaves &cd10 unset.
            if (subType == 2) {
                report.putField("&cd10", "Free");
            }
            else if (subType == 1) {
                report.putField("&cd10", "Trail");
            }
            else if (subType == 3 || subType == 4) {
                report.putField("&cd10", "Paid");
            }
            else if (subType == 0) {
                report.putField("&cd10", "Not Set");
            }
    
            // bid is read only when the branding store exists, so a missing store leaves &cd25
            // unset as well as the install id.
            if (store != null) {
                String bid = store.getString("bid", "");
                if (!TextUtils.isEmpty(bid)) {
                    report.putField("&cd25", bid);
                }
            }
           
            reportMgr.report(report);
        }
    }

    /**
     * Report the getAppInfo result through RLog.
     */
    private void reportEvent(Boolean isSuccessful, String eventId, String exception_message) {
        // Callers pass the message text as eventId and the numeric code as exception_message, and
        // setupExceptionEvent receives them in that order. The text therefore ends up as the event
        // message and the code as its id, for example 1013 for an empty app id.
        if (isSuccessful) {
            String rlog_content = setupLogEvent("Generated client id.");
            CSPUtility.invokeReportEvent(mContext, rlog_content);
        }
        else {
            String rlog_ex_content = setupExceptionEvent(eventId, exception_message);
            CSPUtility.invokeReportEvent(mContext, rlog_ex_content);
        }
    }

    /**
     * Report exception with stack trace through RLog.
     */
    private void reportEventWithStackTrace(Boolean result, String errId, String err_msg,
            String stackTrace) {
        // As in reportEvent, the text arrives in errId and the code in err_msg, and they land as
        // message and id, with the exception string passed as the last argument.
        String rlog_ex_content = setupExceptionEventWithStackTrace(errId, err_msg, stackTrace);
        CSPUtility.invokeReportEvent(mContext, rlog_ex_content);
    }

    /**
     * Set up logging event
     */
    private String setupLogEvent(String logMessage) {
        String rLog = null;
        LoggingEvent le = new LoggingEvent();
        String cspAppId = ConfigManager.getInstance(mContext).getCSPAppId();
        rLog = le.toJSONString(mContext, cspAppId, "getAppInfo", logMessage,
                CSPReportEventTask.EventType.log.name(), "Log", "");

        return rLog;
    }

    /**
     * Set up exception event
     */
    private String setupExceptionEvent(String exp_message, String errId) {
        String rLog = null;
        LoggingEvent le = new LoggingEvent();
        String cspAppId = ConfigManager.getInstance(mContext).getCSPAppId();
        rLog = le.toJSONString(mContext, cspAppId, "getAppInfo", exp_message,
                CSPReportEventTask.EventType.exception.name(), "Exception", errId);

        return rLog;
    }

    /**
     * Set up exception event
     */
    private String setupExceptionEventWithStackTrace(String exp_message, String errId, String stackTrace) {
        String rLog = null;
        LoggingEvent le = new LoggingEvent();
        String cspAppId = ConfigManager.getInstance(mContext).getCSPAppId();
        rLog = le.toJSONString(mContext, cspAppId, "getAppInfo", exp_message, "",
                CSPReportEventTask.EventType.exception.name(), "Exception", errId, stackTrace);

        return rLog;
    }

    private static String setupGetAppInfoTask(String csp_app_id, String operation) {
        // Builds the request by string concatenation. With app id abc and op get it yields
        // {"application_id":"abc","op": "get","device_id_callback": "<callback>"}, where the
        // callback is the string form of the CSP_GETAPPINFO intent constant.
        String ret = "{\"" + GETAPPINFO_APP_ID + csp_app_id + "\",\"op\": \"" + operation + "\",";
        ret += GETAPPINFO_DEVICE_ID_CALLBACK + QuaveVexIntents.CSP_GETAPPINFO.toString() + "\"";
        ret += "}";

        return ret;
    }

    @Override
    protected String doInBackground(String... action) {
        String jsonResponse = "";
        try {
            // The request is built before the app id is checked, but it is sent only when the id
            // is non-empty.
            String csp_app_id = ConfigManager.getInstance(mContext).getCSPAppId();

            /* Set up getAppInfo JSON */
            String params = setupGetAppInfoTask(csp_app_id, GETAPPINFO_OPCODE);

            //Report empty or null CSP app id
            if (TextUtils.isEmpty(csp_app_id)) {
                // With no app id the SDK is not called and jsonResponse stays empty, so
                // onPostExecute also reports 1009 and schedules a retry.
                Logger.d(TAG, "CSP app id is empty.");
                // Report empty CSP app id event
                reportEvent(false, "CSP getAppInfo is failing because of empty CSP app id", "1013");
            }
            else {
                Logger.i(TAG, "Calling GetAppInfo");
                ICSPClientService cspSdk = CspSDK.getSDK(mContext.getApplicationContext(),
                        mContext.getString(R.string.csp_vendor_key));
                // The raw response string is returned unchanged for onPostExecute to parse; the
                // enrollment check below parses it separately.
                jsonResponse = cspSdk.getAppInfo(params);

                // Report the enrollment successful event only once
                if (hasClientIdAndUrls(jsonResponse) && !mEventReported.getAndSet(true)) {
                    // getAndSet marks the event as sent before eventReport runs, so concurrent
                    // tasks cannot both send it. It is not tried again if the report manager is
                    // unavailable. It runs only once the response has a client id and urls.
                    eventReport();
                }
            }
        }
        catch (Exception e) {
            Logger.e(TAG, "Exception: " + e);
            reportEventWithStackTrace(false, "Exception in calling CSP getAppInfo", "1008",
                    e.toString());
            // jsonResponse stays empty, so onPostExecute reports 1009 but does not call
            // rescheduleGetAppInfoTask again.
            rescheduleGetAppInfoTask();
            mRetryScheduled = true;
        }

        return jsonResponse;
    }

    /**
     * Applies the same checks as onPostExecute. The first array element must have a urls key,
     * which may be empty, and a non-empty deviceid; any parse failure or missing key gives false.
     */
    private static boolean hasClientIdAndUrls(String json) {
        if (TextUtils.isEmpty(json)) {
            return false;
        }
        try {
            JSONObject obj = new JSONArray(json).getJSONObject(0);
            obj.getString(SERVICE_DISCOVERY_URLS);
            return !TextUtils.isEmpty(obj.getString(CSP_CLIENT_ID));
        }
        catch (JSONException e) {
            return false;
        }
    }

    private void sendCSPClientIdInUUCommand() {
        // Runs only when the user is registered and the policy holds a client id, which
        // onPostExecute has just stored; otherwise neither the UU command nor CDC initialization
        // happens.
        String csp_client_id = mPolicyManager.getClientId();

        if (User.getBoolean(mContext, "user_registered")
                && !TextUtils.isEmpty(csp_client_id)) {
            // Send the CSP client id in a UU command to backend
            MMSServerInterface mmssi = null;
            Command uuCommand = null;
            CommandManager cmdMgr = CommandManager.getInstance(mContext);
            uuCommand = cmdMgr.createCommand(UU_COMMAND);

            Context context = CSPGetAppInfoTask.this.mContext;
            Logger.i(TAG, "Sending CSP client ID in UU command: " + csp_client_id);

            uuCommand.putField("csp_id", csp_client_id);
            mmssi = new MMSServerInterface(context, false);
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, "User Update command = " + uuCommand.toString());
            }
            mmssi.addCommand(uuCommand);
            // The command is queued on a new MMSServerInterface and sent right away; CDC
            // initialization is requested only after this call returns.
            mmssi.sendCommandsToServer(false, false, false);

            /* Call CDC Initialize if the CDC drawer is enabled. */
            boolean isCDCEnabled =
                ConfigManager.getInstance(mContext).getBooleanConfig(
                        ConfigManager.Configuration.IS_CDC_DRAWER_ENABLED);
            Logger.i(TAG, "For CDCInitialize: Is the drawer enabled? " + isCDCEnabled);
            if (isCDCEnabled)
                CSPUtility.invokeCDCInitialize(mContext);
        }
    }

    /**
     * Reschedule getAppInfo task for a future date.
     */
    private void rescheduleGetAppInfoTask() {
        // The stored client id is cleared on every call, even with no retries left or no network,
        // so the next response with a non-empty id will not match it and the UU command is sent
        // again.
        mPolicyManager.setClientId("");
        if (this.mPolicyManager.getAppInfoRetriesLeft() > 0) {
            NetworkManagerDelegate mNmDelegate = new NetworkManagerDelegate(mContext);
            // A retry is spent only when Wi-Fi or mobile data is enabled; without either, the
            // count is kept and no alarm is set. For example, 3 retries left with Wi-Fi on becomes
            // 2 and one alarm is set.
            if (mNmDelegate.isWifiEnabled() || mNmDelegate.isMobileDataEnabled()) {
                this.mPolicyManager.setGetAppInfoRetriesLeft(this.mPolicyManager
                        .getAppInfoRetriesLeft() - 1);
                // The interval is added to elapsedRealtime, so it is taken in milliseconds;
                // cancelling the matching pending intent first keeps to one outstanding retry
                // alarm.
                int retryInterval = ConfigManager.getInstance(mContext).getCSPGetAppInfoRetryInterval();
                Intent in = QuaveVexIntents.CSP_GETAPPINFO.getIntent(mContext);
                PendingIntent pending = PendingIntent.getService(mContext, 0, in,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                mgr.cancel(pending);
                if (pending != null) {
                    Logger.i(TAG, "Rescheduling GetAppInfo");
                    AlarmUtils.set(mgr, AlarmManager.ELAPSED_REALTIME,
                            SystemClock.elapsedRealtime() + retryInterval, pending);
                }
            }
        }
    }

    @Override
    protected void onPostExecute(final String jsonResponse) {
        String csp_client_id = "";
        String csp_service_urls = "";

        // Runs on the main thread after doInBackground. Each failure branch below reports its own
        // code (1009, 1010, 1011 or 1012). All but the empty-URL case end processing with a retry,
        // and the empty-response case skips the retry when doInBackground already scheduled one.
        Logger.d(TAG, "JSON response:" + jsonResponse);

        /*
         * Possible cases: 1. jsonResponse empty or null 2. jsonResponse not
         * valid JSON 3. jsonResponse valid JSON but does not have the expected
         * params 4. jsonResponse valid JSON has expected params but at least
         * one of them empty 5. jsonResponse valid JSON, all params available
         */
        // Parse the JSON, throw exception if in case 2 or 3
        if (TextUtils.isEmpty(jsonResponse)) {
         // Report empty JSON string event
            Logger.d(TAG, "CSP client id is empty.");
            reportEvent(false, "CSP getAppInfo is returning empty JSON", "1009");
            if (!mRetryScheduled) {
                rescheduleGetAppInfoTask();
            }
        }
        else {
            try {
                // Parse the JSON response to get the client ID
                JSONArray jsonArray = new JSONArray(jsonResponse);
                JSONObject currResp = jsonArray.getJSONObject(0);
                // getString throws when the key is missing, which sends the response to the 1012
                // invalid-JSON branch rather than the empty-id branch.
                csp_client_id = currResp.getString(CSP_CLIENT_ID);
                Logger.i(TAG, "CSP Client Id:" + csp_client_id);

                // Check if CSP client ID is empty before setting it in policy and reporting
                // RLog event
                if (TextUtils.isEmpty(csp_client_id)) {
                    // Report empty csp client id event
                    reportEvent(false, "CSP getAppInfo is returning empty client ID", "1010");
                    rescheduleGetAppInfoTask();
                    return;
                }

                // Parse the JSON response to get the service discovery urls
                csp_service_urls = currResp.getString(SERVICE_DISCOVERY_URLS);
                CSPPolicyManager pm = CSPPolicyManager.getPolicyManager(mContext);
                pm.setServiceDiscoveryUrls(csp_service_urls);
                Logger.i(TAG, "CSP Service Discovery URLs:" + csp_service_urls);

                // Report an RLog event if the CSP Service Discovery URLs are empty
                if (TextUtils.isEmpty(csp_service_urls)) {
                    // Report empty csp service urls event
                    reportEvent(false, "CSP getAppInfo is returning empty SD URLs", "1011");
                }

                // Call setEnrollmentData if required
                if (!(User.getBoolean(mContext, "user_registered"))) {
                    // setEnrollmentData is requested before the new client id is stored below.
                    Logger.i(TAG, "Calling setEnrollmentData.");
                    CSPUtility.invokeSetEnrollmentData(mContext);
                }
            }
            catch (JSONException je) {
                Logger.d(TAG, "Exception in parsing JSON response:" + je);
                // Report invalid JSON string event
                reportEvent(false, "CSP getAppInfo is returning invalid JSON", "1012");
                rescheduleGetAppInfoTask();
                return;
            }
            
            // Reached only with a non-empty client id, so success is reported even when the URLs
            // were empty.
            reportEvent(true, "", "");

            // Compare the CSP client ID we have and the one we received
            String current_client_id = mPolicyManager.getClientId();
            boolean send_cspid_updateuser = true;
            // An unchanged id skips the UU command and, with it, the CDC initialization request
            // made from sendCSPClientIdInUUCommand.
            if (current_client_id.contentEquals(csp_client_id)) {
                send_cspid_updateuser = false;
            }
            // Set the Client ID in policy
            mPolicyManager.setClientId(csp_client_id);

            /*
             * If required, send CSP client ID in a UU and check if CDC Init callback is needed
             * Handled in sendCSPClientIdInUUCommand()
             */
            if (send_cspid_updateuser) {
                // Must follow setClientId, since sendCSPClientIdInUUCommand reads the id back from
                // the policy manager.
                sendCSPClientIdInUUCommand();
            }
        }
    }
}
