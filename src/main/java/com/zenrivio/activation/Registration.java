package com.zenrivio.activation;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.provider.Product;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.utils.PINUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.core.SubscriptionCheckThread;
import com.ixsarix.utils.Constants;
import com.zenrivio.oobe.Credential;
import com.ixsarix.utils.StringUtils2;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Process-wide singleton for email, PIN and EULA handling during activation and for the lifecycle
 * reports.
 */
public class Registration {
    private static final String UU_Command_Keys_PIN = "p";
    private static final String UU_Command_Keys_EMAIL = "e";
    private static Registration mInstance = null;
    Context mContext;
    RegPolicyManager mPolManager;
    ConfigManager mConfigManager;
    ActivationManager mActivationManager;
    
    private static final String TAG = "Registration";

    //*********************************************************************************************
    // Methods for getting instance of this class
    //*********************************************************************************************

    private Registration(Context context) {
    	// The application context is kept so the singleton never holds on to an activity.
    	mContext = context.getApplicationContext();
        mConfigManager = ConfigManager.getInstance(mContext);
        mPolManager = RegPolicyManager.getInstance(mContext);
        mActivationManager= ActivationManager.getInstance(mContext);

    }

    /**
     * Lazily created under the class lock. Only the first caller's context is used; later contexts
     * are ignored.
     */
    public static synchronized Registration getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new Registration(context);
        }
        return mInstance;
    }
    
    /**
     * Sends a PIN-created event only if a report manager is available. &cd24 holds the referrer
     * iid, or else a forced or frictionless label.
     */
    private void reportEventPINCreated() {
		ReportManager manager = new ReportManagerDelegate(mContext);
		if(manager.isAvailable()) {
			Report report = ReportBuilder.build("event");
			report.putField("event", "lifecycle_create_pin");
			report.putField("category", "Lifecycle");
			report.putField("action", "PIN Created");
			report.putField("feature", "General");
			report.putField("interactive", String.valueOf(true));
			//For OEM Alliance
			Storage oemStorage = new StorageManager(mContext).getStorage("branding.referrer");
			final ConfigManager cm =  ConfigManager.getInstance(mContext);
			
			String iid =null;			
			if(oemStorage != null)
			{
				iid = oemStorage.getString("iid","");
				if(!TextUtils.isEmpty(iid))
				{
					report.putField("&cd24", iid);
				}
			}

			// iid is null when the referrer storage is missing and empty when the key is absent;
			// both fall back to the label.
			if(TextUtils.isEmpty(iid))
			{
				if(cm.getBooleanConfig(ConfigManager.Configuration.FORCE_REGISTRATION) == true)
				{
					report.putField("&cd24", "Forced Registration");
				}
				else
				{
					report.putField("&cd24", "Frictionless");
				}
			}
			
			String affid = Product.getString(mContext, "product_affid");
			if(!TextUtils.isEmpty(affid)){
			report.putField("&cd8",affid); }
			manager.report(report);
		}
	}
    
    /**
     * This function is used to report distribution channel id for OEM Alliance
     */
	private void reportEventRegistered() {
		ReportManager manager = new ReportManagerDelegate(mContext);
		if(manager.isAvailable()) {
			Report report = ReportBuilder.build("event");
			report.putField("event", "lifecycle_registered");
			report.putField("category", "Lifecycle");
			report.putField("action", "Registered");
			report.putField("feature", "General");
			report.putField("interactive", String.valueOf(true));
			

			//For OEM Alliance
			Storage oemStorage = new StorageManager(mContext).getStorage("branding.referrer");
			String iid = null;			
			if(oemStorage != null)
			{
				iid = oemStorage.getString("iid","");
				if(!TextUtils.isEmpty(iid))
				{
					report.putField("&cd24", iid);
				}
			}

			if(TextUtils.isEmpty(iid))
			{
				final ConfigManager cm =  ConfigManager.getInstance(mContext);
				if(cm != null)
				{
					if(cm.getBooleanConfig(ConfigManager.Configuration.FORCE_REGISTRATION) == true)
					{
						report.putField("&cd24", "Forced Registration");
					}
					else
					{
						report.putField("&cd24", "Frictionless");
					}
				}
			}
			
			String affid = Product.getString(mContext, "product_affid");
			if(!TextUtils.isEmpty(affid)) {
				report.putField("&cd8",affid); 
			}
			
			String ebizId = ConfigManager.getInstance(mContext).getEBizId();
			if(!TextUtils.isEmpty(ebizId)) {
				report.putField("&cd9",ebizId); 
			}
			// 2 is reported as Free, 1 as Trail, 3 or 4 as Paid and 0 as Not Set. Any other value
			// leaves &cd10 out.
			int subscription = new LicenseManagerDelegate(mContext).getSubscriptionType();
			if(subscription == 2) {
				report.putField("&cd10","Free"); 
			} else if(subscription == 1) {
				report.putField("&cd10","Trail"); 
			} else if(subscription == 3 || subscription == 4) {
				report.putField("&cd10","Paid"); 
			}else if(subscription == 0) {
				report.putField("&cd10","Not Set"); 
			}

			if(oemStorage != null)
			{
				String bid = oemStorage.getString("bid","");
				if(!TextUtils.isEmpty(bid))
				{
					report.putField("&cd25", bid);
				}
			}
			manager.report(report);
		}
	}
	
    //*********************************************************************************************
    // Methods for getting EULA information
    //*********************************************************************************************

    public static void setInstanceToNull() {
        // The next getInstance builds a fresh instance. This reset is not synchronized with
        // getInstance.
        mInstance = null;
    }

    /**
     * get EULA start date/device activation date.
     *
     * @return EULA activation date.
     */
    public String getStartDateOfEULA() {
        long eulaDate = mConfigManager.getEulaStartDate();
      // Formatted in the device's default time zone and locale, as month/day/year with 24-hour
      // time.
      String dateStr = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(new Date(eulaDate));
        if(Logger.isLoggable(TAG, Log.DEBUG)) {
        	Logger.debug(TAG, "Eula Start Date After Conversion::" + dateStr);
        }
        return dateStr;

    }
    //*********************************************************************************************
    // Methods for email and pin
    //*********************************************************************************************

    /**
     * This method is called to validate inputs from user on the activation dialog and
     * store the email address and PIN.
     *
     * @param userEmailAddrConfirm - not used by this method.
     * @param userEmailAddr - contents of the user email text box.
     * @param userPin - contents of the user pin text box.
     * @param userPinConfirm - contents of the user confirm pin text box.
     * @return Constants.DialogID - to indicate if the activation is OK or fail.
     */
    Constants.DialogID sendActivationToServer(String userEmailAddrConfirm
    	, String userEmailAddr
    	, String userPin
    	, String userPinConfirm) {
    
        //check the email address
        if (TextUtils.isEmpty(mPolManager.getUserEmail())) {
            // If it is a new activation, need to input email address
            if (TextUtils.isEmpty(userEmailAddr) || userEmailAddr.equalsIgnoreCase("") || userEmailAddr.length() <= 5) {
                return Constants.DialogID.INVALID_EMAIL;
            }

            if (!StringUtils2.isValidEmail(userEmailAddr)) {
                return Constants.DialogID.INVALID_EMAIL;
            }

            if (!Credential.isValidEmailAddress(userEmailAddr)) {
                return Constants.DialogID.INVALID_DATA_ENTERED;
            }
        }

        // The PIN is required if either the config flag or the registration state enables it.
        boolean createPin= mConfigManager.getBooleanConfig(ConfigManager.Configuration.CREATE_ASK_PIN) || StateManager.getInstance(mContext).areRegistrationPINFeaturesEnabled();

        if (mConfigManager.displayPINCreationFields() && createPin) {

                // A PIN error returns before the email is stored or registration is reported.
                if (PINUtils.verifyPINFormat(userPin) != PINUtils.PIN_CHECK.FORMAT_OK) {
                        return Constants.DialogID.PIN_FORMAT_ERROR;
                }
                //userPin == userPinConfirm
                if (userPin.compareTo(userPinConfirm) == 0) {
                        mPolManager.setUserPIN(userPin);
                        reportEventPINCreated();
                        mActivationManager.addKeyValueToUU(UU_Command_Keys_PIN, userPin);
                }
                else {
                        return Constants.DialogID.PIN_CHANGE_MISMATCH;
                }
        }

        /**
         * If the email address is given ( happens when the activation dialog is the first time case), then
         * store it.
         */

        if (!TextUtils.isEmpty(userEmailAddr)) {
            mPolManager.setUserEmail(userEmailAddr);
        }

        /**
         * Report the registration event.
         */
	reportEventRegistered();
        return Constants.DialogID.ACTIVATION_SUCCESS;

    }

    /**
     * Marks the EULA as accepted in the preferences and in the policy storage.
     */
	public void setEULAAcceptance() {
        // commit writes synchronously; acceptance is then also recorded in the policy storage.
        final SharedPreferences prefs = mContext.getSharedPreferences("eula", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("eula.accepted", true).commit();
		mPolManager.setEULAAcceptance(true);
	}

    /**
     * This method is called to set up services and other common services after successful registration.
     */
    void setupServiceAfterActivation(Context context) {
        // Components start before the subscription check is scheduled.
        mActivationManager.startOtherComponentsAfterActivation();
        Logger.debug(TAG,"After startOtherComponentsAfterActivation");
        SubscriptionCheckThread.scheduleSubscriptionCheck(context, true);
        Logger.debug(TAG,"After scheduleRepeatingCheck");
    }
    
}
