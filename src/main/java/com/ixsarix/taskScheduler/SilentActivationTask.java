/*
 * Reports the user's EULA decision to a configured server and, when the EULA is not yet valid,
 * turns the reply into a subscription period. execute builds the request with buildRequestParams
 * and sends it itself through NetworkChecker rather than the inherited command path. It passes the
 * reply to handleServerResponse2, which stores the dates, expiry hours and subscription and
 * cancels the SILENT_ACTIVATION_TASK alarm. requestParams and serverUrl carry state between these
 * steps as fields. onServerResponse does no work and returns true.
 */
package com.ixsarix.taskScheduler;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.network.NetworkError;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.ConfigManager.Configuration;
import com.ixsarix.network.NetworkChecker;
import com.ixsarix.core.services.SchedulerService;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

public class SilentActivationTask extends ServerTask {

    PolicyManager dataStore;
    Context appContext;
    ConfigManager configManager;
    /**
     * Filled by buildRequestParams; it stays null when the EULA event code matches neither the
     * accepted nor the declined code.
     */
    Hashtable<String, String> requestParams = null;
    /**
     * Starts empty and keeps its previous value when the handler URL cannot be read through
     * getConfig.
     */
    String serverUrl = "";

    public SilentActivationTask(Context context) {
        super(context);
        appContext = context.getApplicationContext();
        dataStore = PolicyManager.sharedInstance(appContext);
        configManager = ConfigManager.getInstance(appContext);
    }

    private void handleServerResponse2(String serverResponse, NetworkError error) {
        Logger.debug("SilentActivationTask", "handleServerResponse is Called!");
        // Any network error ends handling here, so nothing is stored and the alarm is left as it
        // was.
        if (error != NetworkError.NO_ERROR) {
            return;
        }

        String[] serverResponseTokens = serverResponse.split("&");
        Date startDate = null;
        Date endDate = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        // The reply must be exactly three &-separated tokens: the first is ignored, and the second
        // and third are yyyyMMdd start and end dates. The EulaResponse placeholder splits into one
        // token and is rejected here.
        if (serverResponseTokens != null && serverResponseTokens.length == 3) {
            boolean isValidEula = configManager.isEulaValid();
            if (!isValidEula) {

                try {
                    startDate = dateFormat.parse(serverResponseTokens[1]);
                    endDate = dateFormat.parse(serverResponseTokens[2]);
                    // An end date not after the start date is ignored, and a parse failure on
                    // either token is only logged, so in both cases nothing is stored.
                    if (endDate.after(startDate)) {
                        configManager.updateEulaTable(startDate.getTime(), endDate.getTime());
                        cancelAlarm(appContext, QuaveVexIntents.SILENT_ACTIVATION_TASK
                                .getIntent(appContext), SchedulerService.class);
                        // Whole hours between the two dates, truncated. For two dates 30 days
                        // apart, 2592000000 ms divided by 3600000 gives 720 hours.
                        long expiryHrsAsPerOOBEV3 = (endDate.getTime() - startDate.getTime())
                                / 3600000L;
                        if (Logger.isLoggable("SilentActivationTask", Log.DEBUG)) {
                            Logger.debug("SilentActivationTask", "Expiry Hours As Per OOBE V3::"
                                    + expiryHrsAsPerOOBEV3);
                        }
                        configManager
                                .setConfig(Configuration.SUBSCRIPTION_EXPIRY_HRS,
                                        Long.toString(expiryHrsAsPerOOBEV3));
                        if (startDate != null) {
                            dataStore
                                    .startSubscription(startDate.getTime(), endDate.getTime(), true);
                        }
                    }
                } catch (ParseException e) {
                    Logger.debug("SilentActivationTask", "handleServerResponse()", e);
                } catch (UseConfigSpecificMethod e) {
                    Logger.debug("SilentActivationTask", "handleServerResponse()", e);
                }
            }
        }
    }

    /*
     * Build Request Params depending upon whether the client has accepted the
     * EULA or declined the EULA.
     */
    private void buildRequestParams() {

        // Accepted EULA: the request goes to the expiry-date handler with affid, sku, imei,
        // langcode and sdate, where sdate is the stored EULA start date formatted as yyyyMMdd.
        if (configManager.getEulaEventCode().equals(
                configManager.getStringConfig(Configuration.EULA_ACCEPTED))) {
            requestParams = new Hashtable<String, String>(5);
            try {
                serverUrl = configManager.getConfig(
                        Configuration.FETCH_EXPIRY_DATE_HANDLER_URL).getValue();
            } catch (UseConfigSpecificMethod e1) {
                Logger.debug("SilentActivationTask", "UseConfigSpecificMethod");
            }
            long startDate = configManager.getEulaStartDate();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            String formattedDate = dateFormat.format(new Date(startDate));
            // One branch reads affid and SKU from the build configuration. The other uses the
            // silent-activation values and ends the whole process with System.exit(0) if either is
            // empty.
            if (configManager.isIntelBuild()) {
                requestParams.put("affid", configManager.getAffidBuildid());
                requestParams.put("sku", configManager.getSKUid());
            } else {
                String lAffIdBuildId = configManager.getAffidBuildidWhileSilentActivation();
                String lSkuID = configManager.getSKUidWhileSilentActivation();

                if (Logger.isLoggable("SilentActivationTask", Log.DEBUG)) {
                    Logger.debug("SilentActivationTask", "lAffIdBuildId = " + lAffIdBuildId);
                    Logger.debug("SilentActivationTask", "lSkuID = " + lSkuID);
                }
                if (TextUtils.isEmpty(lAffIdBuildId) || TextUtils.isEmpty(lSkuID)) {
                    System.exit(0);
                }
                requestParams.put("affid", lAffIdBuildId);
                requestParams.put("sku", lSkuID);
            }
            // Hashtable rejects null values, so a null IMEI or language code here throws
            // NullPointerException.
            requestParams.put("imei", CommonPhoneUtils.getImei(appContext));
            requestParams.put("langcode", configManager.getLangCode());
            requestParams.put("sdate", formattedDate);
        } else if (configManager.getEulaEventCode().equals(
                configManager.getStringConfig(Configuration.EULA_DECLINED))) {
            // Declined EULA: the request goes to the instrumentation handler with the declined
            // event code, affid, langcode and imei, but no SKU or start date.
            requestParams = new Hashtable<String, String>(4);
            try {
                serverUrl = configManager.getConfig(
                        Configuration.INSTRUMENTATION_HANDLER_URL).getValue();
            } catch (UseConfigSpecificMethod e1) {
                Logger.debug("SilentActivationTask", "UseConfigSpecificMethod");
            }
            requestParams.put("eventcode",
                    configManager.getStringConfig(Configuration.EULA_DECLINED));
            if (configManager.isIntelBuild()) {
                requestParams.put("affid", configManager.getAffidBuildid());
            } else {
                String lAffIdBuildId = configManager.getAffidBuildidWhileSilentActivation();

                if (Logger.isLoggable("SilentActivationTask", Log.DEBUG)) {
                    Logger.debug("SilentActivationTask", "lAffIdBuildId = " + lAffIdBuildId);
                }
                if (TextUtils.isEmpty(lAffIdBuildId)) {
                    System.exit(0);
                }
                requestParams.put("affid", lAffIdBuildId);
            }
            requestParams.put("langcode", configManager.getLangCode());
            requestParams.put("imei", CommonPhoneUtils.getImei(appContext));
        }
    }

    @Override
    public void execute() {
        Logger.debug("SilentActivationTask", "Execute is Called!");
        // With the OOBE server call disabled, no request is built and nothing is stored.
        if (!configManager.isOOBEServerCallEnabled()) {
            Logger.debug("SilentActivationTask", "Disable OOBE Server Call");
            return;
        } 
        String serverResponse = null;
        buildRequestParams();
        NetworkChecker checker = new NetworkChecker(appContext, null);
        NetworkError error = NetworkError.NO_ERROR;
        try {

            boolean isNetworkAvailable = NetworkChecker.isNetworkAvailable(appContext);
            // A missing network is raised as an exception so it takes the same path as a failed
            // request and becomes NOT_AVAILABLE.
            if (!isNetworkAvailable)
                throw new Exception("Network not detected");
            serverResponse = checker.sendRequest(serverUrl, requestParams);
            if (serverResponse != null && Logger.isLoggable("SilentActivationTask", Log.DEBUG)) {
                Logger.debug("SilentActivationTask", "Eula Response::" + serverResponse);
            }
        } catch (Exception e) {
            error = NetworkError.NOT_AVAILABLE;
        }
        // A null reply is replaced with a placeholder so the split in handleServerResponse2 has a
        // string to work on. The placeholder contains no & and so never matches the three-token
        // format.
        if (null == serverResponse) {
            serverResponse = "EulaResponse";
        }
        handleServerResponse2(serverResponse, error);
    }

    @Override
    public boolean onServerResponse(Context context, String serverResponse, Command[] responses) {
        Logger.debug("SilentActivationTask", "executeAfterServerResponds is Called!");
        return true;
    }
}
