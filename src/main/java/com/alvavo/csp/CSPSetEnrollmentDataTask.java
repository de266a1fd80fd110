/*
 * Sends enrollment data to the CSP SDK off the main thread. doInBackground clears the enrollment
 * status in CSPPolicyManager and gathers branding, affiliate, provisioning, package, product key
 * and account values into a JSON object. It passes that object, with the application id given to
 * the constructor, to setEnrollmentData. The SDK result is stored back as the enrollment status
 * and reported as an RLog event, with failures tagged 1001.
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
import com.zenrivio.csp.sdk.CspSDK;
import com.zenrivio.csp.sdk.ICSPClientService;
import com.zenrivio.dynamicbranding.DynamicBrandingManagerDelegate;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.OEMBranding;
import com.ixsarix.utils.CommonPhoneUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CSPSetEnrollmentDataTask extends AsyncTask<Void, String, Boolean> {
    private static final String TAG = "CSPSetEnrollmentDataTask";

    Context mContext;
    private String mParams;
    private String mApplicationId;
    private CSPPolicyManager mPolicyManager;
    private ConfigManager mConfigManager;

    public CSPSetEnrollmentDataTask(Context context, Void nul, String applicationId,
            Boolean isClientRegistered) {
        mContext = context;
        // The application id is kept for the SDK call; the policy and config managers are looked
        // up once and reused by the event and parameter steps.
        mApplicationId = applicationId;
        mPolicyManager = CSPPolicyManager.getPolicyManager(this.mContext);
        mConfigManager = ConfigManager.getInstance(mContext);
    }

    /**
     * Prefers the dynamic branding id and falls back to the OEM one. A null id, or one of two
     * characters or fewer, becomes empty: ab gives an empty string while abc is kept, and an empty
     * id is left out of the request.
     */
    private String getBrandingID() {
        String brandingID = null;
        DynamicBrandingManagerDelegate dbmd = new DynamicBrandingManagerDelegate(mContext);
        brandingID = dbmd.getBrandingId();

        if (TextUtils.isEmpty(brandingID)) {
            brandingID = OEMBranding.getOEMBrandingId(mContext);
        }
        if (brandingID == null || brandingID.length() <= 2) {
            brandingID = "";
        }
        return brandingID;
    }

    /**
     * Report the setEnrollmentData result through RLog.
     */
    private void reportEvent(Boolean isSuccessful, String id) {
        // Failures carry the fixed failure message and the caller's id; doInBackground passes 1001
        // in both cases, and it is used only on failure.
        if (isSuccessful) {
            String rlog_content = setupLogEvent("SetEnrollmentData was successful.");
            CSPUtility.invokeReportEvent(mContext, rlog_content);
        }
        else {
            String rlog_ex_content = setupExceptionEvent("SetEnrollmentData failed.", id);
            CSPUtility.invokeReportEvent(mContext, rlog_ex_content);
        }
    }

    /**
     * Set up logging event
     */
    private String setupLogEvent(String logMessage) {
        String rLog = null;
        LoggingEvent le = new LoggingEvent();
        String cspAppId = mConfigManager.getCSPAppId();
        rLog = le.toJSONString(mContext, cspAppId, "setEnrollmentData", logMessage,
                CSPReportEventTask.EventType.log.name(), "Log", "");

        return rLog;
    }

    /**
     * Set up exception event
     */
    private String setupExceptionEvent(String exp_message, String errId) {
        String rLog = null;
        LoggingEvent le = new LoggingEvent();
        String cspAppId = mConfigManager.getCSPAppId();
        rLog = le.toJSONString(mContext, cspAppId, "setEnrollmentData", exp_message,
                CSPReportEventTask.EventType.exception.name(), "Exception", errId);

        return rLog;
    }

    private String setupSetEnrollmentDataTask() {
        // Cleared first so the status reads false while the call is in flight and after any
        // exception; doInBackground writes the real result.
        mPolicyManager.setEnrollmentDataStatus(false);
        JSONObject cspParams = new JSONObject();
        String packageId = CSPUtility.getPackageId(mContext);
        String prodKey = mPolicyManager.getEncryptedProductKey();
        String accountId = mPolicyManager.getEBizAccountID();
        String provisionId = mPolicyManager.getProvisioningId();
        String brandingID = getBrandingID();
        String affId = CommonPhoneUtils.getAffId(mContext);

        // Optional fields are added only when non-empty, and the encryption entry is always added.
        // The account id is nested in its own user info object rather than placed at the top
        // level.
        try {
            if (!(TextUtils.isEmpty(affId))) {
                cspParams.put(mContext.getString(R.string.csp_aff_id), affId);
            }

            if (!TextUtils.isEmpty(provisionId)) {
                cspParams.put(mContext.getString(R.string.csp_provision_id_key), provisionId);
            }

            if (!TextUtils.isEmpty(packageId)) {
                cspParams.put(mContext.getString(R.string.csp_package_id_key), packageId);
            }

            if (!TextUtils.isEmpty(prodKey))
                cspParams.put(mContext.getString(R.string.csp_product_id_key), prodKey);

            cspParams.put(mContext.getString(R.string.csp_encryption_key),
                    mContext.getString(R.string.csp_encryption_value));

            if (!TextUtils.isEmpty(brandingID)) {
                cspParams.put(mContext.getString(R.string.csp_branding_id_key), brandingID);
            }

            if (!TextUtils.isEmpty(accountId)) {
                JSONObject userInfoJSON = new JSONObject();
                userInfoJSON.put(mContext.getString(R.string.csp_my_account_id_key), accountId);
                cspParams.put(mContext.getString(R.string.csp_user_info), userInfoJSON);
            }
        }
        catch (JSONException je) {
            // A JSONException is only logged and the keys added before it are still serialized;
            // even an empty object serializes to {}, so the returned string is never empty.
            Logger.e(TAG, "JSON exception: " + je);
        }

        return cspParams.toString();
    }

    @Override
    protected Boolean doInBackground(Void... aparams) {
        boolean status = false;
        try {
            mParams = setupSetEnrollmentDataTask();

            if (!TextUtils.isEmpty(mParams)) {
                Logger.i(TAG, "Calling SetEnrollmentData with params: " + mParams);
                ICSPClientService cspSdk = CspSDK.getSDK(mContext,
                        mContext.getString(R.string.csp_vendor_key));
                // The third argument is the local status, which is still false at this point.
                status = cspSdk.setEnrollmentData(mApplicationId, mParams, status);
            }

        }
        catch (Exception e) {
            // Exceptions are only logged; status stays false, so the run is stored and reported as
            // a failure with id 1001.
            Logger.e(TAG, "Exception: " + e);
        }

        Logger.i(TAG, "CSP SetEnrollmentData was successful? = " + status);

        mPolicyManager.setEnrollmentDataStatus(status);

        /* Report the status of setEnrollmentData. */
        reportEvent(status, "1001");

        return status;
    }
}
