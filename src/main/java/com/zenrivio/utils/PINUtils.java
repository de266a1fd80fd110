/*
 * Generates, stores and checks six-digit PINs, and supplies small helpers used by the PIN flows.
 * verifyPIN first checks the format with verifyPINFormat, then compares a SHA-1 hash of the input
 * against the user, temp and master values read from StateManager, in that order. createNewTempPIN
 * stores a random temp PIN with an expiry time that verifyPIN later checks, and
 * generateAndSendTempPIN sends such a PIN by SMS. PIN_CHECK results map to dialog ids and message
 * strings used by PINDisplayUtils. The other helpers report network state, decide the
 * legal-requirement flag from CommonPhoneUtils.getMcc, and mask passwords in command text.
 */
package com.zenrivio.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.mobile.web.encryption.EncryptionManager;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.StringUtils2;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class PINUtils
{
	
	/**
	 * FORMAT_OK is only an intermediate result from verifyPINFormat; verifyPIN replaces it with a
	 * final outcome.
	 */
	public static enum PIN_CHECK
	{
		CORRECT_PIN,
		WRONG_PIN,
		FORMAT_ERROR,
		FORMAT_OK,
		TEMP_PIN_EXPIRED,
		TEMP_PIN_CORRECT,
		CORRECT_SMS_PIN
	};

	public static enum PIN_CHANGE_REASON
	{
		CHANGE_FROM_LOCK,
		CHANGE_FROM_SETTINGS,
		CHANGE_UNKOWN
	};

	private static final String TAG = "PINUtils";
	private static final int DIALOG_ID_NETWORK_UNAVAILABLE = 3;
	/**
	 * isLegalRequirementOn builds this set on first use, and it is kept for the life of the
	 * process.
	 */
	private static Set<String> legalRequiredCountryList = null;
	
   
	/**
	 * Produces six digits from SecureRandom, each chosen independently from 0 to 9, so leading
	 * zeros occur, as in "045120". The result is returned as a string so those zeros are kept.
	 */
	public static String generateMasterPIN()
	{
	    String masterPIN = getRandomDigit(6);
	    
	    return masterPIN;
	}
	
	/**
	 * The expiry is the current time in milliseconds plus the validity setting; a setting of
	 * 900000 makes the PIN valid for 15 minutes. The PIN and its expiry go to StateManager, and
	 * verifyPIN later compares that expiry with the clock.
	 */
	public static String createNewTempPIN(Context context)
	{
	    long currTime = Calendar.getInstance().getTime().getTime();
	    String tmpPIN = generateTempPIN();
	    long validTill = currTime + ConfigManager.getInstance(context)
	             .getLongConfig(ConfigManager.Configuration.TEMP_PIN_VALIDITY_PERIOD);
	    StateManager.getInstance(null).setTempPIN(tmpPIN, validTill);
	    
	    return tmpPIN;
	}
	
	/**
	 * The "ph" field is added only on non-tablets that have an activation number. Otherwise the
	 * command goes out without it.
	 */
	public static void emailResetPin(Context context)
	{	
		Logger.debug(TAG, "emailResetPin()");

		Command cmd = CommandManager.getInstance(context).createCommand("RESETPASSWORD");
		StateManager stateManager = StateManager.getInstance(context);
		if(!stateManager.isTablet())
		{
			if(!TextUtils.isEmpty(stateManager.getActivationPhoneNumber()))
			{
				cmd.putField("ph", stateManager.getActivationPhoneNumber());	
			}
		}
		
		CommandManager.getInstance(context).sendCommand(cmd, null);		
		
	}

	/**
	 * Returns false and does nothing unless the SIM is ready and the phone number is longer than
	 * two characters. The SMS template is chosen by whether a user name exists. A true result only
	 * reports that sendSms was called.
	 */
	public static boolean generateAndSendTempPIN(Context context)
	{
	    boolean sent = false;
	    String phoneNumber = CommonPhoneUtils.getPhoneNumber(context);
	    if (CommonPhoneUtils.isSimReady(context) && phoneNumber != null && phoneNumber.length() > 2)
	    {
	        String appName = StateManager.getInstance(context).getAppName();
	        String tmpPIN = createNewTempPIN(context);
	        // Converts milliseconds to whole minutes by integer division, the same way
	        // PINDisplayUtils does for PIN_TEMP_SENT, so the SMS and the dialog show the same
	        // number.
	        String tempPinValidity = "" + ConfigManager.getInstance(context)
	                .getLongConfig(ConfigManager.Configuration.TEMP_PIN_VALIDITY_PERIOD) / (60 * 1000);
	        String userName = StateManager.getInstance(context).getUserName();
	        String smsBody;
	        if (TextUtils.isEmpty(userName))
	        {
	            smsBody = StringUtils2.formatPlaceholders(
	                    context.getResources().getString(R.string.ws_pin_temp_send_sms_body),
	                    new String[] {appName, tempPinValidity, tmpPIN});
	        }
	        else
	        {
	            smsBody = StringUtils2.formatPlaceholders(
	                    context.getResources().getString(R.string.ws_pin_temp_send_sms_name_body),
	                    new String[] {userName, appName, tempPinValidity, tmpPIN});
	        }
	        CommonPhoneUtils.sendSms(context, smsBody);
	        sent = true;
	    }
	    return sent;
	}
	
	/**
	 * Checks run in this order: format, user PIN, temp PIN, master PIN. A temp PIN match gives
	 * TEMP_PIN_CORRECT while its stored expiry is later than now, and TEMP_PIN_EXPIRED otherwise.
	 * A master PIN match also gives TEMP_PIN_CORRECT, and a well-formed PIN that matches nothing
	 * gives WRONG_PIN.
	 */
	public static PIN_CHECK verifyPIN(String pin)
	{
	    PIN_CHECK verifyStatus = PIN_CHECK.WRONG_PIN;
	    verifyStatus = verifyPINFormat(pin);
	    if(verifyStatus != PIN_CHECK.FORMAT_OK)
	            return verifyStatus;
	
	    StateManager stateManager = StateManager.getInstance(null);
	    // Only the input is hashed here; each stored value is compared to this hash as a string.
	    String pinToCheckSHA1 = EncryptionManager.computeHash(pin, "SHA-1");
	    String storedPinSHA1 = stateManager.getUserPIN();
	
	    if(pinToCheckSHA1.compareTo(stateManager.getUserPIN()) == 0)
	    {
	        verifyStatus = PIN_CHECK.CORRECT_PIN;
	    }
	    else
	    {
	        storedPinSHA1 = stateManager.getTempPIN();
	        if(pinToCheckSHA1.compareTo(storedPinSHA1) == 0)
	        {
	            long validTill = stateManager.getTempPINValidTill();
	            Date date = Calendar.getInstance().getTime();
	            long now = date.getTime();
	            // The comparison is strictly greater than, so a PIN checked at exactly its expiry
	            // millisecond counts as expired.
	            if (validTill > now)
	                    verifyStatus = PIN_CHECK.TEMP_PIN_CORRECT;
	            else
	                    verifyStatus = PIN_CHECK.TEMP_PIN_EXPIRED;
	        }
	        else
	        {
	            storedPinSHA1 = stateManager.getMasterPIN();
	            if(pinToCheckSHA1.compareTo(storedPinSHA1) == 0)
	            {
	                verifyStatus = PIN_CHECK.TEMP_PIN_CORRECT;
	            } else {
	            	verifyStatus = PIN_CHECK.WRONG_PIN;
	            }
	        }
	    }
	    return verifyStatus;
	}
	
	/**
	 * Parsing comes first, so null or non-numeric text gives FORMAT_ERROR, and numeric text of the
	 * wrong length gives WRONG_PIN. For example, "12a456" gives FORMAT_ERROR, "1234" gives
	 * WRONG_PIN, and "004711" gives FORMAT_OK because leading zeros still parse. Eleven digits
	 * exceed the int range, fail parsing and give FORMAT_ERROR.
	 */
	public static PIN_CHECK verifyPINFormat(String pin)
	{
	    try
	    {
	            Integer.parseInt(pin);
	    } catch (Exception e)
	    {
	            return PIN_CHECK.FORMAT_ERROR;
	    }
	    if (pin.length() != 6)
	    {
	            return PIN_CHECK.WRONG_PIN;
	    }
	
	    return PIN_CHECK.FORMAT_OK;
	}
	
	/**
	 * CORRECT_PIN and TEMP_PIN_CORRECT both map to PIN_CORRECT, so a caller cannot tell them apart
	 * from the dialog id.
	 */
	public static Constants.DialogID convertPIN_CHECKToDialogID(PIN_CHECK pinCheck)
	{
	    Constants.DialogID diaId = Constants.DialogID.OK;
	    switch (pinCheck)
	    {
	            case WRONG_PIN:
	            	diaId = Constants.DialogID.PIN_INCORRECT;
	            	break;
	
	            case FORMAT_ERROR:
	            	diaId = Constants.DialogID.PIN_FORMAT_ERROR;
	            	break;

	            case TEMP_PIN_EXPIRED:
	            	diaId = Constants.DialogID.PIN_TEMP_EXPIRED;
	            	break;

	            case CORRECT_PIN:
	            	diaId = Constants.DialogID.PIN_CORRECT;
	            	break;

	            case FORMAT_OK:
	            	diaId = Constants.DialogID.PIN_FORMAT_OK;
	            	break;

	            case TEMP_PIN_CORRECT:
	            	diaId = Constants.DialogID.PIN_CORRECT;
	            	break;

	            case CORRECT_SMS_PIN:
	            	diaId = Constants.DialogID.PIN_SMS_NOT_ACCEPTED;
	            	break;
	            	
	            default:
	            	diaId = Constants.DialogID.OK;
	    }
	    return diaId;
	}
	
	/**
	 * Only the three failure results have message strings; every other result returns -1.
	 */
	public static int convertPIN_CHECKToStringID(PIN_CHECK pinCheck)
	{
	    int stringId = -1;
	    switch (pinCheck)
	    {
	            case WRONG_PIN:
	            	stringId = R.string.ws_pin_incorrect_msg;
	            	break;
	
	            case FORMAT_ERROR:
	            	stringId = R.string.ws_pin_format_error_msg;
	            	break;
	
	            case TEMP_PIN_EXPIRED:
	            	stringId = R.string.ws_pin_temp_expired_msg;
	            	break;

	    }
	    return stringId;
	}

	/**
	 * Returns false without touching stored state unless verifyPINFormat gives FORMAT_OK.
	 */
	public static boolean setUserPIN(String newPIN)
	{
	    if (verifyPINFormat(newPIN) != PIN_CHECK.FORMAT_OK)
	        return false;

	    StateManager.getInstance(null).setUserPIN(newPIN);
	    return true;
	}

	private static String generateTempPIN()
	{
	    String pinToGenerate = "";
	    SecureRandom rand = new SecureRandom();
	    for (int i = 0; i < 6; i++)
	    {
	            pinToGenerate += rand.nextInt(10);
	    }
	    return pinToGenerate;
	}

	private static String getRandomDigit(int digitsNeeded)
	{
	    String pinToGenerate = "";
	    SecureRandom rand = new SecureRandom();
	    for (int i = 0; i < digitsNeeded; i++)
	    {
	            pinToGenerate += rand.nextInt(10);
	    }
	    return pinToGenerate;
	}

	/**
	 * Returns false at once when the config flag is off. Otherwise it returns true only when the
	 * MCC string is in the set, and a null MCC gives false.
	 */
	public static boolean isLegalRequirementOn(Context context)
	{
		boolean isNeeded = false;

		boolean mLegalRequiredFlag = ConfigManager.getInstance(context).getBooleanConfig(ConfigManager.Configuration.LEGAL_REQUIREMENT_FLAG);
		if (!mLegalRequiredFlag)
			return false;

		if (legalRequiredCountryList == null)
		{
		    legalRequiredCountryList = new HashSet<String>();
		    legalRequiredCountryList.add("274");
		    legalRequiredCountryList.add("244");
		    legalRequiredCountryList.add("272");
		    legalRequiredCountryList.add("238");
		    legalRequiredCountryList.add("204");
		    legalRequiredCountryList.add("270");
		    legalRequiredCountryList.add("268");
		    legalRequiredCountryList.add("647");
		    legalRequiredCountryList.add("288");
		    legalRequiredCountryList.add("290");
		    legalRequiredCountryList.add("362");
		    legalRequiredCountryList.add("363");
		    legalRequiredCountryList.add("234");
		    legalRequiredCountryList.add("208");
		    legalRequiredCountryList.add("742");
		    legalRequiredCountryList.add("547");
		    legalRequiredCountryList.add("340");
		    legalRequiredCountryList.add("340");
		    legalRequiredCountryList.add("546");
		    legalRequiredCountryList.add("647");
		    legalRequiredCountryList.add("308");
		    legalRequiredCountryList.add("543");
		    legalRequiredCountryList.add("202");
		    legalRequiredCountryList.add("230");
		    legalRequiredCountryList.add("246");
		    legalRequiredCountryList.add("278");
		    legalRequiredCountryList.add("293");
		    legalRequiredCountryList.add("284");
		    legalRequiredCountryList.add("242");
		    legalRequiredCountryList.add("240");
		    legalRequiredCountryList.add("235");
		    legalRequiredCountryList.add("262");
		    legalRequiredCountryList.add("206");
		    legalRequiredCountryList.add("232");
		    legalRequiredCountryList.add("214");
		    legalRequiredCountryList.add("222");
		    legalRequiredCountryList.add("295");
		    legalRequiredCountryList.add("248");
		    legalRequiredCountryList.add("247");
		    legalRequiredCountryList.add("216");
		    legalRequiredCountryList.add("260");
		    legalRequiredCountryList.add("231");
		    legalRequiredCountryList.add("226");
		    legalRequiredCountryList.add("228");
		    legalRequiredCountryList.add("505");
		    legalRequiredCountryList.add("219");
		    legalRequiredCountryList.add("655");
		    legalRequiredCountryList.add("276");
		}

		String cmcc = CommonPhoneUtils.getMcc(context);
		isNeeded = legalRequiredCountryList.contains(cmcc);
		return isNeeded;
	}

	public static NetworkInfo.State getNetworkState(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// When there is no active network, the method reports DISCONNECTED rather than null.
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		NetworkInfo.State networkState = null;
		if (networkInfo == null)
			networkState = NetworkInfo.State.DISCONNECTED;
		else
			networkState = networkInfo.getState();

		if (Logger.isLoggable(TAG, Log.DEBUG))
			Logger.info(TAG, "Network State - " + networkState);

		return networkState;
	}

    /**
     * Replaces the value after the first "-p " and the first "-pw " with six asterisks; each value
     * runs to the next space. For example, "login -p abc -pw xyz" becomes "login -p ****** -pw
     * ******". "-p " does not match inside "-pw " because the character after "-p" there is "w".
     * data must not be null.
     */
    public static String maskInformation(String data) {
    	int idx = data.indexOf("-p ");
    	if(idx != -1)
    	{
    		int idxa = idx+3;
    		int idxb = data.indexOf(" ", idxa);
    		// value at the end of the string runs to its end
    		if(idxb == -1)
    			idxb = data.length();

    		data = data.substring(0, idxa) + "******" + data.substring(idxb);
    	}

    	idx = data.indexOf("-pw ", 0);
    	if(idx != -1)
    	{
    		int idxa = idx+4;
    		int idxb = data.indexOf(" ", idxa);
    		if(idxb == -1)
    			idxb = data.length();

    		data = data.substring(0, idxa) + "******" + data.substring(idxb);
    	}

    	return data;
    }
}
