/*
 * Answers license questions by mapping short feature ids to configuration objects and asking those
 * objects, with the policy store deciding whether an enabled feature may actually be used. The id
 * table is built once in a static initializer and shared by every instance. Unknown ids make
 * enabled, visible and premium all false. Subscription type comes from configuration, and the
 * previous type and expiry time come from the policy store. The reset, initialize and low-memory
 * hooks do nothing.
 */
package com.zenrivio.fw.ws;

import android.content.Context;

import com.zenrivio.license.LicenseService;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.ConfigManager.Configuration;
import com.zenrivio.wsstorage.FeatureConfig;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.ixsarix.dataStorage.AAFeatureConfig;
import com.ixsarix.dataStorage.CSFFeatureConfig;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.dataStorage.VSMFeatureConfig;
import com.ixsarix.dataStorage.WSFeatureConfig;

import java.util.HashMap;

public class WSLicenseService implements LicenseService {

    /**
     * Keys without a dot name whole components and map to MSSComponentConfig values; dotted keys
     * such as "ws.lock" name single features within a component. The map is written only in the
     * static block and is only read afterwards.
     */
    private static final HashMap<String, FeatureConfig> FEATURE_MAP = new HashMap<String, FeatureConfig>();
    private final Context mContext;
    static {

        FEATURE_MAP.put("ws", MSSComponentConfig.EWS);
        FEATURE_MAP.put("vsm", MSSComponentConfig.EVSM);
        FEATURE_MAP.put("aa", MSSComponentConfig.EAppAlert);
        FEATURE_MAP.put("csf", MSSComponentConfig.ECSF);
        FEATURE_MAP.put("sa", MSSComponentConfig.ESiteAdvisor);
        FEATURE_MAP.put("wp", MSSComponentConfig.EWiFiProtection);
        FEATURE_MAP.put("la", MSSComponentConfig.EAppLock);
        FEATURE_MAP.put("mm", MSSComponentConfig.EMcAfeeModes);
        FEATURE_MAP.put("dp", MSSComponentConfig.EDialerProtection);
        FEATURE_MAP.put("mmc", MSSComponentConfig.EEnabled);
        FEATURE_MAP.put("mc", MSSComponentConfig.EMC);
        FEATURE_MAP.put("bo", MSSComponentConfig.EBO);
        FEATURE_MAP.put("dm", MSSComponentConfig.EDM);
        FEATURE_MAP.put("sc", MSSComponentConfig.ESC);
        FEATURE_MAP.put("iot", MSSComponentConfig.EWear);

        FEATURE_MAP.put("ws.lock", WSFeatureConfig.ELock_Device);
        FEATURE_MAP.put("ws.mugshot", WSFeatureConfig.EMugshot);
        FEATURE_MAP.put("ws.lock.sim", WSFeatureConfig.ELock_Sim);
        FEATURE_MAP.put("ws.track.sim", WSFeatureConfig.ETrack_SIM);
        FEATURE_MAP.put("ws.track.notify", WSFeatureConfig.ETrack_BuddyNotification);
        FEATURE_MAP.put("ws.track.location", WSFeatureConfig.ETrack_Location);
        FEATURE_MAP.put("ws.wipe.pim", WSFeatureConfig.EWipe_PIM);
        FEATURE_MAP.put("ws.wipe.email", WSFeatureConfig.EWipe_Email);
        FEATURE_MAP.put("ws.backup.contacts", WSFeatureConfig.EBackup_Contacts);
        FEATURE_MAP.put("ws.backup.calendar", WSFeatureConfig.EBackup_Calendar);
        FEATURE_MAP.put("ws.backup.sms", WSFeatureConfig.EBackup_Sms);
        FEATURE_MAP.put("ws.backup.calllogs", WSFeatureConfig.EBackup_CallLogs);
        FEATURE_MAP.put("ws.found.device", WSFeatureConfig.EFound_Device);
        FEATURE_MAP.put("ws.backup.videos", WSFeatureConfig.EBackup_Videos);
        FEATURE_MAP.put("ws.restore.contacts", WSFeatureConfig.ERestore_Contacts);
        FEATURE_MAP.put("ws.restore.calendar", WSFeatureConfig.ERestore_Calendar);
        FEATURE_MAP.put("ws.restore.sms", WSFeatureConfig.ERestore_Sms);
        FEATURE_MAP.put("ws.restore.calllogs", WSFeatureConfig.ERestore_CallLogs);
        FEATURE_MAP.put("ws.restore.photos", WSFeatureConfig.ERestore_Photos);
        FEATURE_MAP.put("ws.restore.videos", WSFeatureConfig.ERestore_Videos);
        FEATURE_MAP.put("ws.sys.ptcommands", WSFeatureConfig.ESystem_PlainTextCommands);
        FEATURE_MAP.put("ws.view.secure", WSFeatureConfig.EMainMenu_SecurePhone);
        FEATURE_MAP.put("ws.view.track", WSFeatureConfig.EMainMenu_Tracking);
        FEATURE_MAP.put("ws.view.backup", WSFeatureConfig.EMainMenu_BackupData);
        FEATURE_MAP.put("ws.view.upload", WSFeatureConfig.EMainMenu_UploadMedia);
        FEATURE_MAP.put("ws.view.restore", WSFeatureConfig.EMainMenu_Restore);
        FEATURE_MAP.put("ws.odt", WSFeatureConfig.EOnDeviceTransation);

        //VSM
        FEATURE_MAP.put("vsm.scan", VSMFeatureConfig.EScan_Now);
        FEATURE_MAP.put("vsm.safe_dial", VSMFeatureConfig.ESafe_Dial);

        //CSF 
        FEATURE_MAP.put("csf.yes_list", CSFFeatureConfig.EYes_List);
        FEATURE_MAP.put("csf.no_list", CSFFeatureConfig.ENo_List);
        FEATURE_MAP.put("csf.block_texts", CSFFeatureConfig.EBlock_Texts);
        FEATURE_MAP.put("csf.blocked_log", CSFFeatureConfig.EBlocked_Log);

        // AA
        FEATURE_MAP.put("aa.privacy_info", AAFeatureConfig.EPrivacy_Info);
        FEATURE_MAP.put("aa.lock_apps", AAFeatureConfig.ELock_Apps);
        FEATURE_MAP.put("aa.app_modes", AAFeatureConfig.EAPP_MODES);
    }

    public WSLicenseService(Context context) {
        // Keeps the application context, so holding the service does not keep an activity alive.
        mContext = context.getApplicationContext();
    }
    @Override
    public boolean isFeatureEnabled(String featureId) {
        // The feature's config must first report it enabled. Because && binds tighter than ||, an
        // activated device then allows it outright. Otherwise it is allowed only when the EULA is
        // accepted and the config is a component config that needs no activation. So "ws.lock", a
        // feature config, is enabled only after activation, while "vsm" can be enabled earlier if
        // its config says activation is not required.
        boolean enabled = false;
        final FeatureConfig config = FEATURE_MAP.get(featureId);
        if(config != null && config.isEnabled(mContext)) {
            final PolicyManager policy = PolicyManager.sharedInstance(mContext);
            enabled = policy.isActivated()
                    || policy.hasEULABeenAccepted()
                        && config instanceof MSSComponentConfig && ((MSSComponentConfig) config).isActivationRequired() == false;
        }
        return enabled;
    }

    @Override
    public boolean isFeatureVisible(String featureId) {
        // Visibility depends only on the config's display setting, not on activation or the EULA.
        boolean visible = false;
        final FeatureConfig config = FEATURE_MAP.get(featureId);
        if (config != null) {
            visible = config.isDisplayed(mContext);
        }
        return visible;
    }

    @Override
    public boolean isFeaturePremium(String featureId) {
        // Premium status likewise comes straight from the config, regardless of activation.
        boolean premium = false;
        final FeatureConfig config = FEATURE_MAP.get(featureId);
        if (config != null) {
            premium = config.isPremium(mContext);
        }
        return premium;
    }

    @Override
    public int getSubscriptionType() {
        // Returns the stored LICENSE_TYPE setting as an integer.
        final ConfigManager cm = ConfigManager.getInstance(mContext);
        return cm.getIntegerConfig(Configuration.LICENSE_TYPE);
    }

    @Override
    public int getPreviousSubscriptionType() {
        // 0: premium, 1: trial, 2: free
        int type = 0;
        final PolicyManager policy = PolicyManager.sharedInstance(mContext);
        if (policy.wasSubscriptionTrialAtExpiry()) {
            type = 1;
        } else if (policy.wasSubscriptionFreeAtExpiry()) {
            type = 2;
        }
        return type;
    }

    @Override
    public long getSubscriptionExpiryTime() {
        final PolicyManager policy = PolicyManager.sharedInstance(mContext);
        // Returns 0 when no expiry time has been stored.
        return policy.getLongPolicy("SubscriptionExpiryTime", 0L);
    }

    @Override
    public void reset() {}

    @Override
    public void initialize() {}

    @Override
    public void onLowMemory() {}
}
