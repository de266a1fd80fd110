/*
 * Applies a server state-query reply to local storage, or stops at once if the reply carries err.
 * Otherwise it records the current SIM and handles each optional field in turn, each changing
 * stored state only when present: safe SIMs, PINs, email, buddies, encryption key, locking, forced
 * SIM checks, product key, stolen flag, phone number, subscription, MSS enums, branding, licenses
 * and account subscription. After the MSS enums, it notifies license listeners and re-reads the
 * license type. For types 3 and 4, an unsafe SIM leads to sendSimNotifications, which may lock the
 * phone, text buddies or send locate requests. populateAckFields fills the outgoing query with
 * version, SIM, device type and the rpk flag.
 */
package com.ixsarix.commands;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.alvavo.csp.CSPUtility;
import com.zenrivio.capability.CapabilityManagerDelegate;
import com.zenrivio.capability.telephony.TelephonyCapability;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandCreator;
import com.zenrivio.dynamicbranding.DynamicBrandingManager;
import com.zenrivio.dynamicbranding.DynamicBrandingManagerDelegate;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.dataStorage.WSConfigManager;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.utils.BuddySmsSender;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.ContactEmailUtils;
import com.ixsarix.utils.StringUtils2;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class StateQueryCommand extends WSBaseCommand {

    private static final String TAG = "StateQuery";

    /**
     * Field names in the command string; the inline notes give the meaning of the documented ones.
     */
    public enum Keys {
    	
    	s,   //Sim
    	ver, //App Version
    	mp,  //Master Pin
    	m,   //Device Model
    	ga,
    	ge,
    	gb,
    	gs,
    	e,   //Email Id
    	b,   //Buddies (comma separated)
    	f,   //forced authsim - 1 =yes
    	d,   //when present and not 1, the current SIM is added to the safe SIM list
    	k,   //key to encrypt data
    	ki,  //key identifier
    	p,   //user pin
    	al,
    	lt,
    	sl,
    	st,  //phone stolen
    	il,  //immediate locking
    	pn,  //phone number provided by server
    	payt,//payment type
    	ucs, //mss enums: free, trial, paid, display
    	err,	//error code
    	se,	//server timestamp
    	bid,  //branding id
    	lic,      /**< total licenses,remaining licenses (comma separated) */
        rpk,	/* set to 1 when no encrypted product key is stored */
    	epk,   /**< encrypted product key */
    	as;  //account subscription
    }
    
    protected StateQueryCommand(String cmdStr, Context context) {
        super(cmdStr, context);
        setAddToCommandQueue(false);
    }

    public static final CommandCreator CREATOR = new CommandCreator() {
        @Override
        public Command newInstance(Context context, String commandStr) {
            return new StateQueryCommand(commandStr, context);
        }
    };

    /**
     * Does nothing when the configuration is free. Otherwise it runs up to three independent
     * actions: locking with a message, an unsafe-SIM SMS to buddies, and locate requests to all
     * buddies. The lockDeviceOnChange value is only forwarded to lockPhoneWithMessage.
     */
    private void sendSimNotifications(Context context, boolean lockDeviceOnChange,
            boolean sendLocateEmailOnChange, boolean autoLockOnSIMChange, boolean phoneLocked,
            int simEnum, boolean mIsDeviceAdministrator) {

        PolicyManager policyManager = PolicyManager.sharedInstance(context);

        ConfigManager configManager = ConfigManager.getInstance(context);
        if (!configManager.isFree()) {
            // The lock with a message happens only when auto-lock on SIM change is on and the
            // phone is not already locked.
            if (autoLockOnSIMChange && !phoneLocked) {

                String message = policyManager.getLockMessage();
                String buddyInfoStr = policyManager.getBuddyNumersAsString(true, true);
                // With no buddy numbers, the policy lock message is filled with the user's email,
                // falling back to the setup email; with buddies, a buddy-specific message is
                // filled with the buddy list instead.
                if (buddyInfoStr.equals("")) {
                    buddyInfoStr = StateManager.getInstance(mContext).getUserEmail();
                    if (TextUtils.isEmpty(buddyInfoStr)) {
                        buddyInfoStr = ContactEmailUtils.getSetupEmailAddress(mContext);
                    }
                } else {
                    message = mContext.getResources().getString(R.string.ws_def_lock_msg_buddy);
                }

                message = StringUtils2.formatPlaceholders(message, new String[] {
                        buddyInfoStr
                });

                CommandWrapper.lockPhoneWithMessage(context.getApplicationContext(), message,
                        lockDeviceOnChange, simEnum);
            }
            // The SMS needs SIM tracking enabled (passed in as mIsDeviceAdministrator), a
            // non-restricted country and user options that allow SMS.
            if (mIsDeviceAdministrator && !WSConfigManager.isRestrictedCountry(mContext)) {
                if (ConfigManager.getInstance(mContext).canSendSMSByUserOptions()) {
                    String unsafeSimSMSBody = context.getResources().getString(
                            R.string.ws_unsafe_sim_sms_body);

                    String userMailId = policyManager.getUserName();

                    // When no username is stored, the activation phone number is used as the
                    // contact info placed in the SMS.
                    userMailId = (userMailId.length() == 0 ? policyManager
                            .getActivationPhoneNumber() : userMailId);

                    String contactInfo = userMailId;

                    String message = StringUtils2.formatPlaceholders(unsafeSimSMSBody,
                            new String[] {
                                contactInfo
                            });
                    BuddySmsSender.sendToBuddies(context.getApplicationContext(), message);
                    Logger.d(TAG, "Sending notification to buddies");
                }
            }
            if (sendLocateEmailOnChange) {
                if (!WSConfigManager.isRestrictedCountry(context)) {
                    CommandWrapper.sendLocateAllBuddies(context.getApplicationContext());
                }
            }
            Logger.d(TAG, "Buddy notification done.");
        }

    }

    @Override
    protected void processResponse() {
    	
    	// Any err field, even an empty one, stops processing before any stored state changes.
    	String strValue = getTrimmedField(Keys.err.toString());
    	if (strValue != null) {
    		return;
    	}

        String currentSim = CommonPhoneUtils.getSubscriberId( mContext );
        // The current SIM is stored first so the d handling below can mark it safe.
        dataStore.setCurrentSIM( currentSim );
        
        strValue = getTrimmedField(Keys.d.toString());
        
        // When d is present and not 1, the current SIM and every SIM reported by the device are marked safe.
        if (strValue != null && !strValue.equals("1")) {
        	dataStore.addSafeSIM(currentSim);
        	// If no TelephonyCapability is available, only the current SIM is marked safe; the
        	// loop skips empty IMSIs and ones already marked safe.
        	CapabilityManagerDelegate capDel = new CapabilityManagerDelegate(mContext);
    		TelephonyCapability telCap = (TelephonyCapability) capDel
    				.getCapability("mfe:TelephonyCapability");
    		if(telCap != null) {
    		int simCount = telCap.getSimCount();
    		for(int i=0;i<simCount;i++) {
    			String imsiNo = telCap.getSubscriberId(i);
    			if(!TextUtils.isEmpty(imsiNo) && !dataStore.isSafeSimIMSI(imsiNo))
    				dataStore.addSafeSIM(imsiNo);
    		}
    		}	        	
                
        }
        
        ConfigManager configManager = ConfigManager.getInstance(mContext);

        configManager.getIntegerConfig(ConfigManager.Configuration.LICENSE_TYPE);

        strValue = getTrimmedField(Keys.mp.toString());
        // An empty mp does not overwrite the stored master PIN; p below follows the same rule.
        if(!TextUtils.isEmpty(strValue)) {
            dataStore.setMasterPIN(strValue);
        }

        // Get E-mail and buddy phone numbers
    	
        strValue = getTrimmedField(Keys.e.toString());
        // Emails whose trimmed, lowercased form ends with the placeholder domain are not stored;
        // any other non-null value replaces the stored email.
        if (strValue != null && !strValue.toLowerCase().trim().endsWith("unassigned.mail.example")) {
            dataStore.setUserEmail( strValue );
        }
                	    
	    String buddyNumbers = getTrimmedField(Keys.b.toString());
    	if (buddyNumbers != null) {
    		// The raw buddy string is passed whole; splitting it is left to the data store.
    		dataStore.addBuddiesFromString( buddyNumbers );
    	}
        
        strValue = getTrimmedField(Keys.k.toString());
        ConfigManager config = ConfigManager.getInstance(mContext);
        // k and ki are stored independently; a UseConfigSpecificMethod failure is logged and that
        // value is skipped.
        if (strValue != null) {
            try {
				config.setConfig(ConfigManager.Configuration.ENC_KEY, strValue);
			} catch (UseConfigSpecificMethod e) {
				Logger.e(TAG, "", e);
			}
        }
        
        strValue = getTrimmedField(Keys.ki.toString());
        if (strValue != null) {
            try {
				config.setConfig(ConfigManager.Configuration.ENC_KEY_ID, strValue);
			} catch (UseConfigSpecificMethod e) {
				Logger.e(TAG, "", e);
			}
        }
         
        strValue = getTrimmedField(Keys.p.toString());
        if(!TextUtils.isEmpty(strValue)) {
            dataStore.setUserPIN(strValue);
        }
          
        boolean needToLock = false;
        strValue = getTrimmedField(Keys.il.toString());
        if (strValue != null) {
        	// Only "1" locks the phone; the result is kept in needToLock and passed to the forced
        	// SIM check below.
        	needToLock = strValue.equals("1");            
            if (needToLock) {
                CommandWrapper.lockPhone(mContext, false);
            }
        }
        
        strValue = getTrimmedField(Keys.f.toString());
        if(strValue != null && strValue.equals("1")) {
        	Logger.d(TAG, "IT IS  A FORCED AUTHSIM");
        	
        	int forcedAuthSIMLimit = ConfigManager.getInstance(mContext).getIntegerConfig(ConfigManager.Configuration.FORCED_AUTHSIM_LIMIT);
        	int forcedAuthSIMCount = ConfigManager.getInstance(mContext).getIntegerConfig(ConfigManager.Configuration.FORCED_AUTHSIM_COUNT);
        	
        	if(Logger.isLoggable(TAG, Log.DEBUG)) {
	        	StringBuffer message = new StringBuffer();
	        	message.append( " forcedAuthSIMLimit= " ).append( forcedAuthSIMLimit );
	        	message.append( " forcedAuthSIMCount = " ).append( forcedAuthSIMCount );
	        	
	        	Logger.d(TAG, message.toString());
	        }
        	
        	//Check if server initiated command
        	if(mDirection == Direction.INCOMING_FROM_SERVER) {
        		
        		// A forced check is sent only for server-originated commands with SIM tracking
        		// enabled and the count below the limit. For example, with a limit of 3 and a
        		// count of 2, it sends and the count becomes 3, so later forced requests are
        		// ignored.
        		if(WSFeatureConfig.ETrack_SIM.isEnabled(mContext) && forcedAuthSIMCount < forcedAuthSIMLimit) {        			            		       			
            		Logger.d(TAG, "SENDING  A FORCED AUTHSIM");
                    CommandWrapper.sendAuthSimChecked(mContext, true, needToLock, false, null);
                    ConfigManager.getInstance(mContext).setIntegerConfig(ConfigManager.Configuration.FORCED_AUTHSIM_COUNT, forcedAuthSIMCount+1 );
        		}
        	}
        }
        
        strValue = getTrimmedField(Keys.epk.toString());
        if(strValue!=null){
        	// The encrypted product key is stored before setEnrollmentData is invoked.
        	RegPolicyManager.getInstance(mContext).setEncryptedProductKey(strValue);
        	Logger.i(TAG, "Calling setEnrollmentData.");
        	CSPUtility.invokeSetEnrollmentData(mContext);
        }
        
        strValue = getTrimmedField(Keys.st.toString());
        // The presence of st alone marks the phone stolen, whatever its value.
        if (strValue != null) {        	
       	    dataStore.setPhoneStolen(true);
        }  
        
        strValue = getTrimmedField(Keys.pn.toString());
        if(strValue != null) {
            dataStore.setActivationNumber(strValue);
        }
        
        // Subscription data is handled only when payment is enabled and both lt and sl are
        // present; sl is only checked for presence and its value is not passed on.
        if(configManager.getBooleanConfig(ConfigManager.Configuration.PAYMENT_ENABLED)) {
        
	        strValue = getTrimmedField(Keys.lt.toString());
	        String strEndTimestamp = getTrimmedField(Keys.sl.toString());
	        if (strValue != null && strEndTimestamp != null) {
	        	long serverTimestamp = dataStore.getCurrentTimeFromServer();
	        	// se is in seconds and becomes milliseconds here; for example, 1500 becomes
	        	// 1500000.
	        	configManager.handleServerSubscriptionInformation(strValue, Long.parseLong( getField(Keys.se.toString()) ) * 1000L , serverTimestamp, false);
	        }
	        
        }
        
        strValue = getTrimmedField(Keys.payt.toString());
        if(strValue != null) {
        	try{
        	configManager.setConfig(ConfigManager.Configuration.LAST_PAYMENT_TYPE, strValue);
        	}catch(Exception e) {
        		Logger.e(TAG, "", e);
        	}
        }
        
        strValue = getTrimmedField(Keys.ucs.toString());
        
        if(strValue != null) {
        	// ucs holds four comma-separated integers in the order free, trial, paid, display,
        	// such as "1,2,3,4". With "1,2", free and trial are saved and then
        	// NoSuchElementException stops the rest. A non-integer token stops at that point the
        	// same way.
        	StringTokenizer tokenizer = new StringTokenizer(strValue, ",");
        	ConfigManager configManager1 = ConfigManager.getInstance(mContext);
        	try{
	        	configManager1.setIntegerConfig(ConfigManager.Configuration.MSS_FREE_ENUM, Integer.parseInt(tokenizer.nextToken()));
	        	configManager1.setIntegerConfig(ConfigManager.Configuration.MSS_TRIAL_ENUM, Integer.parseInt(tokenizer.nextToken()));
	        	configManager1.setIntegerConfig(ConfigManager.Configuration.MSS_PAID_ENUM, Integer.parseInt(tokenizer.nextToken()));
	        	configManager1.setIntegerConfig(ConfigManager.Configuration.MSS_DISPLAY_ENUM, Integer.parseInt(tokenizer.nextToken()));
        	} catch (NumberFormatException e) {
        		Logger.e(TAG, "Error in parsing mss enums", e);
        	} catch(NoSuchElementException e) {
        		Logger.e(TAG, "Error in parsing mss enums", e);
        	}
        }
        
        //Notify the license listeners, then handle an unsafe SIM for the current license type.
        LicenseManagerDelegate licenseManagerDelegate = new LicenseManagerDelegate(mContext);
        // Listeners are notified asynchronously, so processing continues without waiting for them.
        licenseManagerDelegate.notifyLicenseChangedAsync();
        PolicyManager policyManager = PolicyManager.sharedInstance(mContext);
        
        // The license type is read here, after the fields above have been applied.
        int newLicenseType = ConfigManager.getInstance(mContext).getIntegerConfig(
                ConfigManager.Configuration.LICENSE_TYPE);
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.d(TAG, "newLicType " + newLicenseType);
        }
        // Only license types 3 and 4 run the unsafe-SIM check; other types skip it.
        switch (newLicenseType) {
            case 3:
            case 4:
                try {
                    CommonPhoneUtils.SimState simState = CommonPhoneUtils.getSimState(mContext, false, true);
                    boolean lockOnNoSimPolicy = policyManager.isDeviceLocked();
                    boolean notifyBuddy = policyManager.getAlarmOnLockPolicy();
                    // Each policy below is forced off when its feature is disabled; notifyBuddy,
                    // auto-lock and airplane lock all depend on ELock_Device.
                    if (!WSFeatureConfig.ELock_Device.isEnabled(mContext)) {
                        notifyBuddy = false;
                    }
                    boolean sendLocateEmails = policyManager.getLocationOnLockPolicy();
                    if (!WSFeatureConfig.ETrack_Location.isEnabled(mContext)) {
                        sendLocateEmails = false;
                    }

                    boolean autoLockOnSIMChange = policyManager.getAutoLockOnSIMChangePolicy();
                    if (!WSFeatureConfig.ELock_Device.isEnabled(mContext)) {
                        autoLockOnSIMChange = false;
                    }

                    boolean autoLockOnAirplane = policyManager.getAirplaneLockPolicy();
                    if (!WSFeatureConfig.ELock_Device.isEnabled(mContext)) {
                        autoLockOnAirplane = false;
                    }

                    boolean mIsDeviceAdministrator = WSFeatureConfig.ETrack_SIM.isEnabled(mContext);

                    // Notifications go out only for an UNSAFE_DIF SIM on an activated device; any
                    // other state is only logged.
                    if (simState == CommonPhoneUtils.SimState.UNSAFE_DIF) {
                        if (policyManager.isActivated()) {
                            long now = System.currentTimeMillis();
                            long unsafeTimeInserted = policyManager.getUnsafeSimInsertedTime();
                            // Zero means no time has been recorded yet, so the first detection
                            // time is kept across later queries.
                            if (unsafeTimeInserted == 0) {
                                policyManager.setUnsafeSimInsertedTime(now);
                            }

                            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                Logger.d(TAG, "Unsafe sim inserted, now = " + now);
                                Logger.d(TAG, "Notify SIM state = " + mIsDeviceAdministrator);
                            }
                            // notifyBuddy becomes lockDeviceOnChange, the device-locked policy
                            // becomes phoneLocked, and the SIM enum is fixed at 4.
                            sendSimNotifications(mContext, notifyBuddy, sendLocateEmails,
                                    autoLockOnSIMChange, lockOnNoSimPolicy,
                                    4, mIsDeviceAdministrator);
                        }
                    } else {
                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                            Logger.d(TAG, "simState " + simState);
                        }
                    }
                } catch (Exception e) {
                    // An exception in the SIM check is logged, and the fields after this switch
                    // are still processed.
                    Logger.e(TAG, "getCurrentApplicationEnum :: error in fetching enum", e);
                }
                break;
        }
        
        strValue = getTrimmedField(Keys.bid.toString());
        if(!TextUtils.isEmpty(strValue)) {
            DynamicBrandingManager dynManager = new DynamicBrandingManagerDelegate(mContext);

            // The branding id is set before dynamic branding starts.
            dynManager.setBrandingId(strValue);
            dynManager.startDynamicBranding(null);
        }

        strValue = getTrimmedField(Keys.lic.toString());
        if(!TextUtils.isEmpty(strValue)) {
            String licenseInfo[] = strValue.split(",");
            // lic must split into exactly two parts; "10,4" stores total 10 and remaining 4 as
            // strings, while "10" or "10,4,1" is ignored.
            if (licenseInfo.length == 2) {
                dataStore.setTotalLicenses(licenseInfo[0]);
                dataStore.setRemainingLicenses(licenseInfo[1]);
            }
        }
        
        strValue = getTrimmedField(Keys.as.toString());
        if(!TextUtils.isEmpty(strValue)) {
            int accountSubscription = 0;
            try{
                // A non-integer value is stored as 0; for example, "x" logs an error and stores 0.
                accountSubscription = Integer.parseInt(strValue);
            }catch (NumberFormatException e) {
                if (Logger.isLoggable(TAG, Log.ERROR)) {
                    Logger.e(TAG, "Account Subscription is not integer value strVal = " + strValue);
                }
            }
            dataStore.setAccountSubscription( accountSubscription );    
        }
   	
    }

	@Override
	public void populateAckFields() {
	    // Builds the outgoing query: ver and m are always set, s is set only when the subscriber
	    // ID is longer than 11 characters, and rpk is set only when no encrypted product key is
	    // stored.
	    String subscriberId = CommonPhoneUtils.getSubscriberId( mContext );
        setField(Keys.ver.toString().toLowerCase(), CommonPhoneUtils.getAppVersion(mContext));
		if(subscriberId != null && subscriberId.length() > 11) {
			setField(Keys.s.toString().toLowerCase(),subscriberId);
		}
        setField(Keys.m.toString().toLowerCase(), ConfigManager.getInstance(mContext).getDeviceTypeID());
        
        if (TextUtils.isEmpty(RegPolicyManager.getInstance(mContext).getEncryptedProductKey())) {
            setField(Keys.rpk.toString().toLowerCase(),"1");
        }
	}

	/* (non-Javadoc)
	 * @see com.ixsarix.commands.WSBaseCommand#getFallbackAck()
	 */
	@Override
	protected String getFallbackAck() {
		return null;
	}
}
