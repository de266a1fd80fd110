/*
 * Handles Google Play install referrer intents on a background worker thread: the referrer extra
 * is split into query parameters, the utm fields are saved into the "branding.referrer" storage,
 * and any utm_content JSON is written through a settings batch writer. After saving,
 * reportReferalEvents reads those stored values back and, if the report manager is available,
 * sends a campaign report plus, for share campaigns, a share-installation event. A boolean in
 * default shared preferences marks that a campaign was reported, so later calls skip reporting
 * once it is set.
 */
package com.zenrivio.dynamicbranding;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.storage.SettingBatchWriter;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.intel.android.service.ServiceManager;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GPReferrerHandler extends IntentService {

    private static final String TAG = "GPReferrerHandler";

    private static final String URL_KEY_VALUE_SEPERATOR     = "=";
    private static final String URL_PARAMETER_SEPERATOR     = "&";   // $NON-NLS-1$
    private static final String URL_ENCODING                = "UTF-8";  // $NON-NLS-1$

    private static final String GP_REFERRER_CAMPAIGN        = "utm_campaign";   // $NON-NLS-1$
    private static final String GP_REFERRER_SOURCE          = "utm_source";     // $NON-NLS-1$
    private static final String GP_REFERRER_MEDIUM          = "utm_medium";     // $NON-NLS-1$
    private static final String GP_REFERRER_TERM            = "utm_term";       // $NON-NLS-1$
    private static final String GP_REFERRER_CONTENT         = "utm_content";    // $NON-NLS-1$

    // Intent extra carrying the Google Play referrer string
    private static final String GP_REFERRER = "referrer"; //$NON-NLS-1$

    /**
     * Default shared preferences flag, set to true after a non-empty campaign has been reported
     * and checked before each report attempt.
     */
    private static final String GP_REFERRER_REPROTED = "referer_reported"; // $NON-NLS-1$

    /**
     * Parsing GooglePlay referrer URL query parameters.
     *
     * @param value
     *        URL query string, e.g. a=b&c=d
     * @return Names and values of all the URL query parameters.
     * @throws UnsupportedEncodingException
     *         The URL encoding is not supported.
     */
    private static final Map<String, String> parserUrlQueryParameters(String value)
            throws UnsupportedEncodingException {
        // return the same map in case of null or empty input value
        if (TextUtils.isEmpty(value))
            return Collections.emptyMap();

        // split the URL query parameters
        Map<String, String> map = new HashMap<String, String>();
        // A string with no "=" is taken to be fully URL-encoded and is decoded once before
        // splitting; for example "utm_source%3Dgoogle%26utm_medium%3Dad" becomes
        // "utm_source=google&utm_medium=ad". Each value is decoded again below.
        String query = value.contains(URL_KEY_VALUE_SEPERATOR) ? value : URLDecoder.decode(value, URL_ENCODING);
        for (String parameter : query.split(URL_PARAMETER_SEPERATOR)) {
            String[] keyValue = parameter.split(URL_KEY_VALUE_SEPERATOR);
            // Only pairs that split into exactly two parts are kept: "a" and "a=b=c" are dropped,
            // and so is "a=", because split drops the trailing empty string. For a repeated key,
            // the last occurrence wins.
            if (keyValue.length == 2)
                map.put(keyValue[0], URLDecoder.decode(keyValue[1], URL_ENCODING));
        }
        return map;
    }

    public GPReferrerHandler() {
        super("GPReferrerHandler"); // $NON-NLS-1$
        // With redelivery on, the system restarts the service with the same intent if the process
        // is killed before onHandleIntent returns.
        setIntentRedelivery(true);
    }

    /**
     * Report the installation through a share campaign.
     *
     * @param shareBid
     *        Branding ID of the sharing installation.
     * @param shareOS
     *        OS of the sharing device.
     * @param trigger
     *        Campaign name.
     */
    private static void reportEventShareInstallation(Context mContext, String shareBid, String shareOS, String trigger) {
        // Report only when sharing install is in question
        if (!trigger.contains("-Share-")) {
            // trigger must not be null; the only caller passes the stored campaign name after
            // checking that it is non-empty.
            return;
        }

        Report report = ReportBuilder.build("event");

        report.putField("event", "promotion_share_installed");
        report.putField("feature", "Promotion");
        report.putField("trigger", trigger);
        report.putField("category", "Share");
        report.putField("action", "Installed");
        // The sharer's branding ID and OS are sent in the "&cd25" and "&cd28" fields; both may be
        // empty strings.
        report.putField("&cd25", shareBid);
        report.putField("&cd28", shareOS);
        new ReportManagerDelegate(mContext).report(report);
        if (Logger.isLoggable("REPORT", Log.DEBUG)) { //$NON-NLS-1$
            Logger.debug("REPORT", "reportEventShareInstallation " + "shareBid = " + shareBid + " shareOS = "
                    + shareOS + " " + "trigger = " + trigger);
        }
    }

    /**
     * Static and synchronized so that callers of this method cannot both pass the flag check
     * before either has set it, which would report the campaign twice.
     */
    public static synchronized void reportReferalEvents(Context context) {

        ReportManager rm = new ReportManagerDelegate(context);
        if (Logger.isLoggable("GPReferrerHandler", Log.DEBUG)) {
            Logger.debug("GPReferrerHandler", "rm.isAvailable() = " + rm.isAvailable() + "GP_REFERRER_REPROTED = "
                    + PreferenceManager.getDefaultSharedPreferences(context).getBoolean(GP_REFERRER_REPROTED, false));
        }

        if (rm.isAvailable() && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(GP_REFERRER_REPROTED, false)){
            StorageManager sp = new StorageManager(context);
            Storage storage = sp.getStorage("branding.referrer");
            // Values written by saveReferrerParameters; "bid" and "s_os" are not written there by
            // name, so they fall back to "" unless the utm_content JSON supplied them.
            String campaign = storage.getString("campaign_name", "");
            String source = storage.getString(GP_REFERRER_SOURCE, "");
            String medium = storage.getString(GP_REFERRER_MEDIUM,"");
            String bid = storage.getString("bid", "");
            String shareOS = storage.getString("s_os", "");
            if (Logger.isLoggable("GPReferrerHandler", Log.DEBUG)) {
                Logger.debug("GPReferrerHandler", "campaign = " + campaign);
                Logger.debug("GPReferrerHandler", "source = " + source);
                Logger.debug("GPReferrerHandler", "medium = " + medium);
                Logger.debug("GPReferrerHandler", "bid = " + bid);
                Logger.debug("GPReferrerHandler", "shareOS = " + shareOS);
            }

            // The flag is set only inside this branch, so with an empty campaign nothing is
            // reported and a later call checks storage again.
            if(!TextUtils.isEmpty(campaign)){
                ReportBuilder.reportCampaign(context, campaign, source, medium);
                reportEventShareInstallation(context, bid, shareOS, campaign);

                PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean(GP_REFERRER_REPROTED, true).commit();
                Logger.debug(TAG, "set GP_REFERRER_REPROTED to true");
            }

        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Blocks until ServiceManager has finished initializing, before any storage or report
        // access.
        ServiceManager.getInstance(this).waitInitialization();

        try {
            // extract Google play referrer from the intent object
            String referrer = intent.getStringExtra(GP_REFERRER);
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "GP referrer = " + referrer);
            }

            // A null or empty referrer yields an empty map, so nothing is saved or reported.
            Map<String, String> parameters = parserUrlQueryParameters(referrer);
            if (!parameters.isEmpty()) {
                saveReferrerParameters(referrer, parameters);
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "GP parameters = " + parameters);
                }
            }
        } catch (Exception e) {
            // Exceptions are logged and swallowed; the intent then counts as handled and is not
            // redelivered.
            Logger.warn(TAG, "onHandleIntent()", e);
        }
    }
    /**
     * Save the Google Play referral information.
     *
     * @param campaign
     *        Full campaign URL string
     * @param parameters
     *        Parsed campaign parameters, e.g. {"utm_source":"google", "utm_medium":"ad"}
     * @throws JSONException
     *         Parsing utm_content failed
     */
    protected void saveReferrerParameters(String campaign, Map<String, String> parameters)
            throws JSONException {
        StorageManager sp = new StorageManager(this);
        Storage storage = sp.getStorage("branding.referrer");

        //clear old contents
        Storage.Editor edit = storage.transaction();
        // Clearing first removes keys left by an earlier referrer, so old and new campaign values
        // never mix after the commit.
        edit.clear();

        // general campaign parameters
        edit.putString("campaign_url", campaign);

        // A missing parameter is stored as "", matching the "" default that reportReferalEvents
        // reads with.
        String campaignName = parameters.get(GP_REFERRER_CAMPAIGN);
        if (campaignName == null)
            campaignName = "";
        edit.putString("campaign_name", campaignName);

        String tempString =parameters.get(GP_REFERRER_SOURCE);
        if (tempString == null)
            tempString = "";
        edit.putString(GP_REFERRER_SOURCE, tempString);

        tempString = parameters.get(GP_REFERRER_MEDIUM);
        if (tempString == null)
            tempString = "";
        edit.putString(GP_REFERRER_MEDIUM, tempString);

        tempString = parameters.get(GP_REFERRER_TERM);
        if (tempString == null)
            tempString = "";

        edit.putString(GP_REFERRER_TERM, tempString);
        // Committed before the JSON write and the report, so reportReferalEvents sees the new
        // campaign values.
        edit.commit();

        // the content might be a JSON string
        String contentString = parameters.get(GP_REFERRER_CONTENT);
        if (!TextUtils.isEmpty(contentString)) {
            // A utm_content that is not valid JSON throws JSONException here, after the commit:
            // the utm fields stay saved, but reporting is skipped and onHandleIntent logs the
            // warning.
            JSONObject json = new JSONObject(contentString);

            SettingBatchWriter writer = new SettingBatchWriter(this);
            writer.writeJson(json, "branding.referrer", null);
            writer.commitAll();
        }
        // Uses the application context, the same one that reportReferalEvents is given when it is
        // called from elsewhere.
        reportReferalEvents(getApplicationContext());
    }
}
