/*
 * Reacts to each stage of a dynamic branding exchange with a server: it adds the country code and
 * registration state to outgoing requests, copies provisioning fields and account flags into the
 * policy store, and applies configuration such as message routes and feature switches. When
 * content arrives, it saves selected branding images and a raw alarm sound into app-private
 * storage. The callback methods are driven from outside. The private helpers run only from inside
 * them and share state through the ConfigManager, PolicyManager and storage singletons rather than
 * through fields. The provision handler catches every exception, so a bad field leaves the writes
 * made before it in place.
 */
package com.zenrivio.fw.ws;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.alvavo.csp.CSPUtility;
import com.zenrivio.dynamicbranding.DynamicBrandingCooperator;
import com.zenrivio.plugin.PluginManager;
import com.zenrivio.provider.Device;
import com.zenrivio.provider.User;
import com.zenrivio.resources.R;
import com.zenrivio.utils.FileUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.ConfigManager.Configuration;
import com.ixsarix.apprating.RateTheApp;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.dataStorage.WSConfigManager;
import com.ixsarix.managers.LocReminderMgr;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.DisplayUtils;
import com.ixsarix.utils.logging.DebugLogManager;
import com.lorberia.sync.WearSyncManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.json.JSONObject;

public class WSDynamicBrandingCooperator implements DynamicBrandingCooperator {
    /**
     * Bits ORed into the account credential flags kept by the policy store. The component flag
     * below is the low bit that setPinRequest tests in each of the three license enums.
     */
    private static final int MCAFEE_ACCOUNT_FLAG = 0x01;
    private static final int DUMMY_MFE_ACCOUNT_FLAG = 0x10;
    private static final long IXSARIX_COMPONENT_FLAG = 1;
    /**
     * Keys read from the provisioning response, except is_registered and isocountrycode, which are
     * the names under which values are put into outgoing request entries.
     */
    private static final String ActiveEmail = "ActiveEmail";
    private static final String HasMFEAccount = "HasMFEAccount";
    private static final String HasDummyEmail = "IsMFEEmailDummy";
    private static final String HasWSAccount = "HasWSAccount";
    private static final String ActivationCode = "ActivationCode";
    private static final String Provisioningid = "ProvisioningId";
    private static final String ForceFreshInstall = "ForceFreshInstall";
    private static final String DeviceFriendlyName = "DeviceFriendlyName";
    private static final String MFEAccountEmail = "MFEAccountEmail";
    private static final String PhoneNumberPrefix = "PhoneNumberPrefix";
    private static final String PhoneNumber = "PhoneNumber";
    private static final String IsUserRegistered = "is_registered";
    private static final String IsoCountryCode = "isocountrycode";
    private static final String TAG = "WSDynamicBrandingCooperator";
    private final Context mContext;

    public WSDynamicBrandingCooperator(Context context, AttributeSet attrs) {
        // Keeps the application context rather than the caller's, so holding this object does not
        // keep an activity alive.
        mContext = context.getApplicationContext();
    }

    /**
     * Decodes the image at path at the display's density, re-encodes it as PNG and writes it to an
     * app-private file named filename, replacing any earlier file of that name. Any failure,
     * including a file that decodes to null, is only logged, so callers never learn whether the
     * save worked.
     */
    private static void SaveBrandingImages(final Context context, final String path, final String filename) {
        try {
            final DisplayMetrics dm = new DisplayMetrics();
            ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
            final  BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = true;
            options.inScreenDensity = DisplayUtils.getDensity (dm);
            options.inTargetDensity = DisplayUtils.getDensity (dm);
            final Bitmap b = BitmapFactory.decodeFile(path,options);
            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.PNG, 100, stream);
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.log(TAG,"At saving state, width = " + b.getWidth() + " height = " + b.getHeight());
            }
            final FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
            fos.write(stream.toByteArray());
            fos.close();
        } catch (Exception e) {
            Logger.log(TAG, "Fail to save branding files", e);
        }
    }

    /**
     * Prefers the SIM operator country. Only when that is empty and the device is not roaming does
     * it fall back to the network operator country. A roaming device with no SIM value gets back
     * whatever empty value the SIM lookup returned.
     */
    private String getIsoCountryCode() {
        String ret;
        ret = Device.getString(mContext, "sim_op_conuntry");
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.log(TAG, "sim ret = " + ret);
        }
        if ( TextUtils.isEmpty(ret)) {
            final TelephonyManager tm = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            final boolean rom = tm.isNetworkRoaming();
            if (!rom) {
                ret = Device.getString(mContext,
                        "net_op_conuntry");
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.log(TAG, "network ret = " + ret);
                }
            }
        }
        return ret;
    }

    /**
     * Re-creates the location reminder from the stored LOCATION_NOTIFICATION setting and schedules
     * its second notification at once; a null, empty or blank setting leaves reminders untouched.
     */
    private void registerLocReminderOnUpgrade() {
        final String location =  ConfigManager.getInstance(mContext).getStringConfig(Configuration.LOCATION_NOTIFICATION);
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.log(TAG,"registerLocReminderOnUpgrade location reminder :" + location);
        }
        if(location!=null && !location.trim().equals("")){
            LocReminderMgr.init(mContext, location);
            LocReminderMgr.scheduleSecondNotificationNow(mContext);
        }
    }

    /**
     * Saves each file in folder whose name contains one of four image names kept in legacy config
     * under a fixed private file name. Afterwards it writes a WS_BRANDING_FILE marker holding its
     * own name. The marker is written even when image saves failed, since SaveBrandingImages
     * reports nothing back.
     */
    private static void saveBrandImage(final Context context, final String folder) {
        Logger.log(TAG,"Branding file file saved");
        final Storage cm = new StorageManager(context).getStorage("legacy.config_manager");

        final String bannerBlackImage = cm.getString("BANNER_BLACK_BG_IMAGE", null);
        final String bannerWhiteImage = cm.getString("BANNER_WHITE_BG_IMAGE", null);
        final String splashLeftImage = cm.getString("SPLASH_BOTTOM_LEFT_IMAGE", null);
        final String enterpinBottomImage = cm.getString("ENTER_PIN_BOTTOM_IMAGE", null);

        final File rootDir = new File(folder);
        final String[] filenames = rootDir.list();
        // Matching is by substring and the else-if chain stops at the first hit, so a file
        // matching several names is saved only once, and a null or empty configured name never
        // matches. With a configured name "logo", both "logo.png" and "big_logo.png" match, and
        // whichever comes later in the listing overwrites the earlier save.
        for (String filename : filenames) {
            if (!TextUtils.isEmpty(bannerBlackImage) && filename.contains(bannerBlackImage)) {
                SaveBrandingImages(context, folder + File.separator + filename, "banner_black_bg");
            } else if (!TextUtils.isEmpty(bannerWhiteImage) && filename.contains(bannerWhiteImage)) {
                SaveBrandingImages(context, folder + File.separator + filename, "banner_white_bg");
            } else if (!TextUtils.isEmpty(splashLeftImage) && filename.contains(splashLeftImage)) {
                SaveBrandingImages(context, folder + File.separator + filename, "splash_bottom_left");
            } else if (!TextUtils.isEmpty(enterpinBottomImage) && filename.contains(enterpinBottomImage)) {
                SaveBrandingImages(context, folder + File.separator + filename, "enter_pin_bottom");
            }
        }
        try {
            FileOutputStream fos;
            fos = context.openFileOutput("WS_BRANDING_FILE", Context.MODE_PRIVATE);
            fos.write("WS_BRANDING_FILE".getBytes());
            fos.close();
        } catch (IOException e) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.log(TAG, "Fail to save WS_BRANDING_FILE");
            }
            Logger.log(TAG, "", e);
        }

        Logger.log(TAG,"All branding files are saved !");
    }

    /**
     * Copies the raw alarm resource to raw_res/alarm.wav under the app's files directory, then
     * closes the stream; a close failure is only printed.
     */
    private void saveRawFilesSeparately() {
        InputStream is = mContext.getResources().openRawResource(R.raw.alarm);
        if(is!=null) {
            FileUtils.dumpFile(mContext.getFilesDir().getPath() + File.separator + "raw_res","alarm.wav", is);
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the watch disconnect setting from configuration and hands it to the wear sync
     * manager's disconnect notification.
     */
    private void sendWearNotification(){
        ConfigManager cm = ConfigManager.getInstance(mContext);
        boolean isDisconnectEnabled = cm.getBooleanConfig(ConfigManager.Configuration.WATCH_MANAGER_DISCONNECT);
        boolean isSilentInstallEnabled = cm.getBooleanConfig(ConfigManager.Configuration.WATCH_MANAGER_DISCONNECT);
        WearSyncManager.getInstance().notifyDisconnect(mContext, isDisconnectEnabled, isSilentInstallEnabled);
    }

    /**
     * Turns PIN features on when the low bit is set in any of the free, trial or paid license
     * enums. Parsing runs in that order inside one try, so a missing or non-numeric value leaves
     * that enum and every later one at 0. For example, free "3" with trial "x" still enables PIN,
     * since 3 & 1 = 1. Free "6" with trial "x" disables it, because 6 has the low bit clear and
     * paid is never parsed.
     */
    private static void setPinRequest(Context ctx){
        long FreeEnum = 0, TrialEnum = 0, PaidEnum = 0;
        try {
            FreeEnum = Long.parseLong(ConfigManager.getInstance(ctx).getConfig(Configuration.MSS_FREE_ENUM).getValue().trim());
            TrialEnum = Long.parseLong(ConfigManager.getInstance(ctx).getConfig(Configuration.MSS_TRIAL_ENUM).getValue().trim());
            PaidEnum = Long.parseLong(ConfigManager.getInstance(ctx).getConfig(Configuration.MSS_PAID_ENUM).getValue().trim());
        } catch (Exception e) {
            Logger.error("WSDynamicBrandingCooperator", "getCurrentApplicationEnum :: error in fetching enum", e);
        }
        if ((FreeEnum & IXSARIX_COMPONENT_FLAG) == IXSARIX_COMPONENT_FLAG
                || (TrialEnum & IXSARIX_COMPONENT_FLAG) == IXSARIX_COMPONENT_FLAG
                || (PaidEnum & IXSARIX_COMPONENT_FLAG) == IXSARIX_COMPONENT_FLAG) {
            PolicyManager.sharedInstance(ctx).setPINFeaturesEnabled(true);
        } else {
            PolicyManager.sharedInstance(ctx).setPINFeaturesEnabled(false);
        }
    }

    @Override
    public void onPrepareRequestHeader(Map<String, String> headers) {

    }

    /**
     * Adds the country code only when one was found, and also stores it as the ORIGIN_COUNTRY
     * legacy setting. The registration flag is added on every call, whether true or false.
     */
    @Override
    public void onPrepareRequestEntry(Map<String, Object> entries) {
        final String as = getIsoCountryCode();
        if (!TextUtils.isEmpty(as)) {
            entries.put(IsoCountryCode, as);
            final ConfigManager cm = ConfigManager.getInstance(mContext);
            cm.setLegacyConfig(ConfigManager.Configuration.ORIGIN_COUNTRY.name(), as);
        }
        entries.put(IsUserRegistered, User.getBoolean(mContext, "user_registered"));
   }

    @Override
    public void onPrepareSecondaryRequestHeader(Map<String, String> headers) {

    }

    @Override
    public void onPrepareSecondaryRequestEntry(Map<String, Object> entries) {

    }

    @Override
    public void onReceiveGeneralInfo(JSONObject response, JSONObject config) {

    }

    @Override
    public void onChangeBrandingId(String newId) {
        // A null or empty branding id resets the plugin manager; a non-empty id changes nothing
        // here.
        if (TextUtils.isEmpty(newId)) {
            PluginManager.getInstance(mContext).reset();
        }
    }

    @Override
    public void onReceiveProvision(JSONObject response, JSONObject provision) {

        final PolicyManager policy = PolicyManager.sharedInstance(mContext);

        try {
            //check if user already has an account
            if(response.optString(HasWSAccount, "false").toLowerCase().equals("true")) {
                policy.setHasIxsaRixAccount(true);
            }
            final boolean forceFreshInstall = response.optString(ForceFreshInstall, "false").equalsIgnoreCase("true");
            // A forced fresh install clears all credential flags and the account state, overriding
            // a true just set from HasWSAccount, and skips every other field.
            if (forceFreshInstall) {
                //reset policy if forceFreshInstall is true
                policy.setAccountCredentialFlags(0);
                policy.setHasIxsaRixAccount(false);
            } else {
                // Missing keys read as empty strings, so the setters below may store "" over an
                // earlier value.
                final String prov = response.optString(Provisioningid, "");
                policy.setProvisioningId(prov);
                policy.setMcAfeeAccountEmail(response.optString(MFEAccountEmail, ""));

                final String activation_number = response.optString(PhoneNumber, "");
                // The phone number is stored only before activation, so a later provision cannot
                // replace the number the device was activated with.
                if (!policy.isActivated()) {
                    policy.setActivationNumber(activation_number);
                }
                final String actcode = response.optString(ActivationCode, "");
                policy.setActivationCode(actcode);
                // A code longer than two characters turns activation-code use on: "123" does and
                // "12" does not. A short code is still stored, and the flag is never turned off
                // here.
                if (actcode.length() > 2) {
                    policy.setUseActivationCode(true);
                }

                final String prefix = response.optString(PhoneNumberPrefix, "");
                policy.setActivationCountryCode(prefix);
                policy.setActivationMCC(CommonPhoneUtils.getMcc(mContext));
                policy.setSubscriptionInformationAvailability(true);

                //Setting the device friendly name returned from provision
                final String deviceName = response.optString(DeviceFriendlyName, "");
                policy.setDeviceNickname(deviceName);

                policy.setMcAfeeAccountEmail(response.optString(MFEAccountEmail, ""));

                // Flags start from the stored value, so bits are only ever added here. A stored
                // 0x01 with IsMFEEmailDummy "true" becomes 0x11, and HasMFEAccount "false" does
                // not clear 0x01.
                int accountFlags = policy.getAccountCredentialFlags();

                if(response.optString(HasMFEAccount, "false").toLowerCase().equals("true")) {
                    accountFlags |= MCAFEE_ACCOUNT_FLAG;
                    policy.setHasMcAfeeAccount(true);
                }

                if(response.optString(HasDummyEmail, "false").toLowerCase().equals("true")) {
                    accountFlags |= DUMMY_MFE_ACCOUNT_FLAG;
                    policy.setIsDummyMcAfeeAccount(true);
                }

                //checks whether there is an active email or not.
                final String activeMail = response.optString(ActiveEmail, "");
                // An empty or missing ActiveEmail keeps whatever PIN email was stored before.
                if (!activeMail.toLowerCase().equals("")) {
                    policy.setPhoneEmailForPIN(activeMail);
                }

                policy.setAccountCredentialFlags(accountFlags);
            }
        } catch (Exception e) {
            Logger.log(TAG, "Exception in parsing provision file", e);
        }
    }

    @Override
    public void onReceiveConfiguration(JSONObject response, JSONObject config) {
        final ConfigManager cm = ConfigManager.getInstance(mContext);
        // SERVER_MSISDN holds a '#'-separated list of routes, each either a bare number or
        // "sub,sc,num". Leading zeros are stripped from sc until one character or a non-zero lead
        // remains. For example, "a,007,12345#67890" adds ("a","7","12345") and then
        // ("","","67890"). Empty entries are skipped, and entries with any other field count add a
        // route whose three parts are all empty.
        final String msisdnvalues = response.optString(Configuration.SERVER_MSISDN.toString());
        if (!TextUtils.isEmpty(msisdnvalues)) {

            final String[] all = msisdnvalues.split("#");
            for(final String msisdn : all) {
                if(TextUtils.isEmpty(msisdn)){
                    continue;
                }
                final String[] de = msisdn.split(",");
                String sub = "";
                String sc = "";
                String num = "";

                if(de.length == 1){//just MSISDN is provided
                    num = msisdn;
                }else if(de.length == 3){
                    sub = de[0];
                    sc = de[1];
                    num = de[2];
                    while(sc.length() > 1 && sc.charAt(0) == '0'){
                        sc = sc.substring(1);
                    }
                }

                cm.addMORoute(sub, sc, num);
            }
        }


        final String userFeedbackConfig = response.optString(Configuration.USER_FEEDBACK_CONFIG.toString());
        if(!TextUtils.isEmpty(userFeedbackConfig)){
            RateTheApp.parseUserFeedbackConfig(mContext, userFeedbackConfig);
        }

        final String affIdSkuMap = response.optString(Configuration.AFFID_SKU_PAIR_UNIFIED.toString());
        // The map is written to the database before enrollment data is sent, and sending happens
        // only for a registered user.
        if (!TextUtils.isEmpty(affIdSkuMap)) {
            ConfigManager.getInstance(mContext).updateDB(Configuration.AFFID_SKU_PAIR_UNIFIED, affIdSkuMap);
            if (User.getBoolean(mContext, "user_registered")) {
                Logger.info(TAG, "Calling setEnrollmentData.");
                CSPUtility.invokeSetEnrollmentData(mContext);
            }
        }

        // CDC initialization also needs a registered user, plus the drawer switch being on.
        if (User.getBoolean(mContext, "user_registered")) {
            final boolean isDrawerEnable = ConfigManager.getInstance(mContext).getBooleanConfig(Configuration.IS_CDC_DRAWER_ENABLED);
            Logger.info(TAG, "For CDCInitialize: Is the drawer enabled? " + isDrawerEnable);

            if (isDrawerEnable) {
                Logger.info(TAG, "Calling CDCInitialize.");
                CSPUtility.invokeCDCInitialize(mContext);
            }
        }

        // Falls back to the app's own name resource when APP_NAME is absent.
        final String appName = response.optString("APP_NAME", mContext.getResources().getString(R.string.app_name));
        PolicyManager.sharedInstance(mContext).setAppName(appName);

        //Send Location on low battery
        PolicyManager.sharedInstance(mContext).setLocationOnLowBatteryPolicy(ConfigManager.getInstance(mContext).getSendLocationOnLowBBattery());
        // These run on every configuration response, after the values above have been stored, and
        // read their settings from ConfigManager and the policy store.
        setPinRequest(mContext);
        //Load the logging configuration.
        DebugLogManager.getInstance(mContext).loadLoggingConfig();
        sendWearNotification();
    }

    @Override
    public void onReceiveSecondaryContent(String folder) {
        // Tells the plugin manager its plugins changed, then copies the raw alarm sound into
        // private storage.
        PluginManager.getInstance(mContext).onPluginChanged();
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.log(TAG, "onReceiveSecondaryContent :: Saving raw files");
        }
        saveRawFilesSeparately();
    }

    @Override
    public void onReceiveContent(String folder) {
        // Marks branding done and requests app info before anything else. A device already
        // activated locally is also flagged as server-activated. After that it copies the branding
        // images from folder, saves VPL data when ConfigManager reports that build type,
        // re-registers location reminders and sends the post-upgrade commands.
        PolicyManager.sharedInstance(mContext).setDynamicBrandingDone(true);

        //Call GetAppInfo
        Logger.info(TAG, "Calling getAppInfo after branding.");
        CSPUtility.invokeGetAppInfo(mContext);

        if (PolicyManager.sharedInstance(mContext).isActivated()) {
            PolicyManager.sharedInstance(mContext).setServerActivated(true);
        }
        saveBrandImage(mContext, folder);

        // Make sure VPL data is saved for Intel builds
        final ConfigManager cm = ConfigManager.getInstance(mContext);
        if(cm.isIntelBuild(mContext)) {
            cm.saveIntelVplData();
        }
        registerLocReminderOnUpgrade();
        WSConfigManager.sendCommandsAfterUpgrade2(mContext);
    }
}
