/*
 * Runs CDC initialization off the main thread. doInBackground reads the account id, CDC app id,
 * encrypted product key and client id, builds a JSON parameter string from them and passes it to
 * CdcSDK.initialize. The initialized flag in CSPPolicyManager is cleared before the inputs are
 * checked and set to the SDK result afterwards, so it reads false while the task runs and after
 * any failure. Each outcome is sent as an RLog event through CSPUtility, and observers are
 * notified on the main thread once the task ends, whatever its result.
 */
package com.alvavo.csp;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.intel.android.log.Logger;
import com.alvavo.policy.CSPPolicyManager;
import com.alvavo.csp.reportevent.CSPReportEventTask;
import com.alvavo.csp.reportevent.LoggingEvent;
import com.zenrivio.csp.R;
import com.zenrivio.csp.sdk.CdcSDK;
import com.zenrivio.wsstorage.ConfigManager;

import org.json.JSONException;
import org.json.JSONObject;

public class CDCInitializeTask extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "CDCInitializeTask";
    private String mParams;
    Context mContext;
    private CSPPolicyManager mPolicyManager;

    public CDCInitializeTask(Context context, Void nul, Boolean isClientRegistered) {
        mContext = context;
        // The policy manager is looked up once here and reused by every later step of the task.
        mPolicyManager = CSPPolicyManager.getPolicyManager(this.mContext);
    }

    /**
     * Report the result of CDC initialize.
     */
    private void reportEvent(Boolean result, String id, String exception_message) {
        // A success builds a plain log event; only a failure uses the id and message, so callers
        // may pass empty strings for those when the result is true.
        if (result) {
            String rlog_content = setupLogEvent("Initialize was successful.");
            CSPUtility.invokeReportEvent(mContext, rlog_content);
        }
        else {
            String rlog_ex_content = setupExceptionEvent("Initialize failed.",
                    id, exception_message);
            CSPUtility.invokeReportEvent(mContext, rlog_ex_content);
        }
    }

    /**
     * Set up logging event
     */
    private String setupLogEvent(String logMessage) {
        String rLog = null;
        LoggingEvent le = new LoggingEvent();
        String cspAppId = ConfigManager.getInstance(mContext).getCSPAppId();
        rLog = le.toJSONString(mContext, cspAppId, "initialize", logMessage,
                CSPReportEventTask.EventType.log.name(), "Log", "");

        return rLog;
    }

    /**
     * Set up exception event
     */
    private String setupExceptionEvent(String logMessage, String eventId, String exception_message) {
        String rLog = null;
        LoggingEvent le = new LoggingEvent();
        String cspAppId = ConfigManager.getInstance(mContext).getCSPAppId();
        rLog = le.toJSONString(mContext, cspAppId, "initialize", logMessage, "",
                CSPReportEventTask.EventType.exception.name(), "Exception", eventId, exception_message);

        return rLog;
    }

    private String setupInitializeTask() {
        // Cleared up front so that the early return on missing inputs leaves the flag false;
        // doInBackground writes the final value.
        mPolicyManager.setCdcInitialized(false);
        JSONObject cdcParams = new JSONObject();
        String mAccountId = mPolicyManager.getEBizAccountID();
        String cdcAppId = ConfigManager.getInstance(mContext).getCDCAppId();
        String encProdKey = mPolicyManager.getEncryptedProductKey();
        String clientId = mPolicyManager.getClientId();

        String ret = "";

        // Each empty value gets its own failure event. For example, a run missing both the account
        // id and the client id sends 1004 and 1007 before the empty return, and doInBackground
        // then also reports 1002 as a failure.
        if (TextUtils.isEmpty(mAccountId) || TextUtils.isEmpty(cdcAppId) 
            || TextUtils.isEmpty(encProdKey) || TextUtils.isEmpty(clientId)) {
            if (TextUtils.isEmpty(mAccountId)) {
                reportEvent(false, "1004", "");
            }
            if (TextUtils.isEmpty(cdcAppId)) {
                reportEvent(false, "1005", "");
            }
            if (TextUtils.isEmpty(encProdKey)) {
                reportEvent(false, "1006", "");
            }
            if (TextUtils.isEmpty(clientId)) {
                reportEvent(false, "1007", "");
            }

            Logger.e(TAG, "One or more of the mandatory parameters is empty.");
            return ret;
        }
        else {
            // A JSONException here is only logged; the keys put before it are still serialized and
            // returned.
            try {
                cdcParams.put(mContext.getString(R.string.cdc_my_account_id_key), mAccountId);
                cdcParams.put(mContext.getString(R.string.cdc_app_id_key), cdcAppId);
                cdcParams.put(mContext.getString(R.string.cdc_caller_type_key),
                        mContext.getString(R.string.cdc_caller_type_value));
                if (!TextUtils.isEmpty(clientId)) {
                    cdcParams.put(mContext.getString(R.string.csp_client_id_key), clientId);
                }
                if (!TextUtils.isEmpty(encProdKey)) {
                    cdcParams.put(mContext.getString(R.string.csp_sub_ref_id_key), encProdKey);
                }
            }
            catch (JSONException je) {
                Logger.e(TAG, "JSON exception: " + je);
            }

            ret = cdcParams.toString();
            return ret;
        }
    }

    @Override
    protected Boolean doInBackground(Void... aparams) {
        boolean status = false;
        try {
            // An empty string means a mandatory value was missing, so the SDK is never created and
            // status stays false.
            mParams = setupInitializeTask();
            if (!TextUtils.isEmpty(mParams)) {
                Logger.i(TAG, "Calling Initialize with params: " + mParams);

                CdcSDK cdcSDK = new CdcSDK(mContext);
                status = cdcSDK.initialize(mParams);
            }
        }
        catch (Exception e) {
            Logger.e(TAG, "Exception: " + e);
            // The exception is reported as 1014 with its text, and execution still falls through
            // to store false and send the 1002 failure event, so one failed run produces two
            // events.
            reportEvent(false, "1014", e.toString());
        }

        Logger.i(TAG, "CDC Initialize was successful? = " + status);

        mPolicyManager.setCdcInitialized(status);

        /* Report the status of CDC initialize. */
        reportEvent(status, "1002", "");

        return status;
    }

    @Override
    protected void onPostExecute(final Boolean registered) {
        // Observers are told on every completion, success or not; the Boolean result is not handed
        // to them, so they must read the policy flag to learn the outcome.
        CDCInitializeObserver.getInstance(mContext).asyncNotifyObservers();
    }
}
