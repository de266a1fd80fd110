/*
 * Singleton holding device policy values through the inherited typed get and set policy helpers,
 * plus a buddy list kept in the database behind DBAdapter. sharedInstance creates the instance,
 * then sets its context, key, shared database adapter and missing defaults. peekInstance returns
 * the instance without creating one, and reload replaces it. Buddy operations hold
 * DBAdapter.syncObject and open and close the database around each call. Adding a buddy also
 * broadcasts the list and notifies observers of a buddy Uri built from the package name. Backup
 * settings are read from the default shared preferences, and some of them only when the EWS
 * component is enabled.
 */
package com.ixsarix.dataStorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.wsstorage.DBAdapter;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.commands.UserUpdateCommand;
import com.ixsarix.notification.EventBasedNotification;
import com.ixsarix.utils.CommonPhoneUtils;

import java.util.StringTokenizer;

public final class PolicyManager extends StateManager {
    
    /**
     * reference of the singleton class.
     */
    private static PolicyManager sharedInstance = null;
    /**
     * Built lazily by ensureBuddyUri and shared by every instance, and reload leaves it as it is.
     */
    private static Uri buddyUri;

    /**
     * Constructor
     */
    private PolicyManager(Context context) {
        // The StateManager returned here is not kept, and callers assign mContext right after
        // construction.
        StateManager.getInstance(context.getApplicationContext());
    }

	/**
	 * Writes defaults only for keys absent from "QuaveVexAppConfig", so repeated calls keep
	 * values that already exist.
	 */
	private void setDefaultPolicies() {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences sharedPrefs = mContext.getSharedPreferences("QuaveVexAppConfig", 0);
        if (!sharedPrefs.contains("CurrentSIM")) {
            setStringPolicy("CurrentSIM", "");
        }

        if (!sharedPrefs.contains("TrackLocationLastTime")) {
            setLongPolicy("TrackLocationLastTime", 0L);
        }

        if (!sharedPrefs.contains("PtCmdLastTimeDisable")) {
            setLongPolicy("PtCmdLastTimeDisable", 0L);
        }

        if (!sharedPrefs.contains("PtcmdWrongAttempt")) {
            setLongPolicy("PtcmdWrongAttempt", 0L);
        }

        if (!sharedPrefs.contains("ResponsePendingFromMMSServer")) {
            setBooleanPolicy("ResponsePendingFromMMSServer", false);
        }
        
        if (!sharedPrefs.contains("IsEmailUsername")) {
            setBooleanPolicy("IsEmailUsername", false);
        }
        
        if(!sharedPrefs.contains("subscription_types")){
        	setStringPolicy("subscription_types", "");
        }
    }

    /**
     * @return The policy manager reference or null if it has not yet
     *         initialized.
     */
    public static PolicyManager peekInstance(Context context) {
        // Fills in a lost context on an existing instance but never creates one, so callers get
        // null until sharedInstance has run.
        if (sharedInstance != null && sharedInstance.mContext == null) {
            sharedInstance.mContext = context.getApplicationContext();
        }

        return sharedInstance;
    }

    /**
     * Synchronized so that concurrent first callers build only one instance. On the first call
     * mContext is set before generateKey and setDefaultPolicies, because setDefaultPolicies reads
     * its preferences through mContext.
     */
    public static synchronized PolicyManager sharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new PolicyManager(context);
            sharedInstance.mContext = context.getApplicationContext();
            sharedInstance.generateKey();

            // db is static, so this one adapter is used by every instance, including those made
            // later by reload.
            db = new DBAdapter(context);
            sharedInstance.setDefaultPolicies();
        } else if (sharedInstance != null) {
            /*
             * The instance may exist without an encryption key, so make sure
             * we have a valid key and recover if not.
             */
            if (strEncKey == null || strEncKey.length() == 0) {
                sharedInstance.generateKey();
                // Defaults are written only if a key was obtained. If strEncKey is still empty
                // they are skipped, and the next call tries again.
                if (strEncKey != null && strEncKey.length() > 0) {
                    sharedInstance.setDefaultPolicies();
                }
            }
            // also restore the context if it has been lost
            if (sharedInstance.mContext == null)
                sharedInstance.mContext = context.getApplicationContext();
        }

        return sharedInstance;
    }

    /**
     * Builds a fresh instance without calling generateKey or creating a DBAdapter, so the existing
     * static db and key stay in use. Any exception is swallowed and leaves the previous instance
     * in place.
     */
    public static synchronized void reload(Context context) {
        try {
            PolicyManager manager = new PolicyManager(context);
            manager.mContext = context.getApplicationContext();
            manager.setDefaultPolicies();
            // Assigned last, so a failure in setDefaultPolicies never publishes a half-built
            // instance.
            sharedInstance = manager;
        } catch (Exception e) {

        }
    }

    private static synchronized void ensureBuddyUri(Context context) {
        if (buddyUri == null) {
            buddyUri = Uri.parse("content://"
                    + context.getApplicationInfo().packageName + "/buddy");
        }
    }

    /**
     * Returns a buddy count
     * 
     * @return number of buddies
     */
    public int getBuddyCount() {
        // Returns 0 when getAllBuddyNumbers gives a null cursor, and the cursor is closed even if
        // getCount throws.
        int nCount = 0;
        synchronized (DBAdapter.syncObject) {
            db.open();
            Cursor cursor = null;

            try {
                cursor = db.getAllBuddyNumbers();
                if (cursor != null) {
                    nCount = cursor.getCount();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            db.close();
        }

        return nCount;
    }

    @Override
    public void setEncryptedProductKey(String encryptedProductKey){
        // A null key is stored as an empty string, matching the getter's default.
        setStringPolicy("encrypted_product_key", encryptedProductKey !=null?encryptedProductKey :"");
    }
    @Override
    public String getEncryptedProductKey(){
        return getStringPolicy("encrypted_product_key","");
    }
    public void setCallLogsBackupBeforeWipe(boolean isReinstallEnabled) {
        setBooleanPolicy("BackUpCallLogsBeforeWipeEnabled", isReinstallEnabled);
    }

    public boolean isCallLogsBackupBeforeWipe() {
        return getBooleanPolicy("BackUpCallLogsBeforeWipeEnabled", false);
    }

    public void setSmsBackupBeforeWipe(boolean isReinstallEnabled) {
        setBooleanPolicy("BackUpSMSBeforeWipeEnabled", isReinstallEnabled);
    }

    public boolean isSmsBackupBeforeWipe() {
        return getBooleanPolicy("BackUpSMSBeforeWipeEnabled", false);
    }

    public void setContactsBackupBeforeWipe(boolean isReinstallEnabled) {
        setBooleanPolicy("BackUpContactsBeforeWipeEnabled", isReinstallEnabled);
    }

    public boolean isContactsBackupBeforeWipe() {
        return getBooleanPolicy("BackUpContactsBeforeWipeEnabled", false);
    }

    public void setPhotosBackupEnabled(boolean isReinstallEnabled) {
        setBooleanPolicy("BackUpPhotosEnabled", isReinstallEnabled);
    }

    public boolean isPhotosBackupEnabled() {
        return getBooleanPolicy("BackUpPhotosEnabled", false);
    }
    
    public void setVideosBackupEnabled(boolean isReinstallEnabled) {
        setBooleanPolicy("BackUpVideosEnabled", isReinstallEnabled);
    }
    public boolean isVideosBackupEnabled() {
        return getBooleanPolicy("BackUpVideosEnabled", false);
    }
    
    public void setStorageBackupEnabled(boolean isReinstallEnabled) {
        setBooleanPolicy("BackUpStorageEnabled", isReinstallEnabled);
    }
    public boolean isStorageBackupEnabled() {
        return getBooleanPolicy("BackUpStorageEnabled", false);
    }

    /**
     * Removes all the buddies from the database.
     */
    public void deleteAllBuddies() {
        synchronized (DBAdapter.syncObject) {
            db.open();
            db.deleteAllBuddys();
            db.close();
        }
    }

    /**
     * Adds a buddy
     * 
     * @param name The name of the buddy to be stored
     * @param number The phone number of the buddy
     */
    public long addBuddy(String name, String number, boolean saveToServer) {
        long nRet = 0;

        synchronized (DBAdapter.syncObject) {
            db.open();
 
            // Both the insert and the close happen under syncObject, so no other buddy operation
            // can use db in between.
            nRet = db.insertBuddyNum(number, name, saveToServer);
            db.close();
        }

        // Runs after the lock is released. The whole list is re-read and sent under key BL with
        // the bl: tag, and then observers of the buddy Uri are told of the change.
        Bundle bundle = new Bundle();
        bundle.putString("BL", getBuddyNumersAsString(false, false));
        CommonPhoneUtils.sendBundle(mContext, "bl:", bundle);

        notifyBuddyChanged();

        return nRet;
    }
    
    

	public void setPtcmdWrongAttempt(int ptcmdWrongAttempt) {
		setLongPolicy("PtcmdWrongAttempt", (long)ptcmdWrongAttempt);
	}

	public void setVolumeLevelAndStreamType(int volLevel, int streamType){
		setLongPolicy("VOLUME_LEVEL", (long) volLevel);
		setLongPolicy("STREAM_TYPE", (long) streamType);
	}
	
	public void setTrackLocationLastTime(long lastTime) {
		setLongPolicy("TrackLocationLastTime", lastTime);
	}
	
	public void restoreVolume(Context context, int newVolStreamType) {
		// -1 in either value means nothing is saved.
		int curVolLevel = (int)getLongPolicy("VOLUME_LEVEL",-1L);		
		int curVolStreamType = (int)getLongPolicy("STREAM_TYPE",-1L);
		
        // Example: a saved level 5 on stream 3 and newVolStreamType 3 set stream 3 to volume 5
        // with no flags, then both values are cleared to -1. A request for another stream leaves
        // the saved values untouched.
        if(curVolStreamType == newVolStreamType) {
            if (curVolLevel != -1) {
                AudioManager mAMgrk = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                mAMgrk.setStreamVolume(newVolStreamType, curVolLevel, 0);
            }
            // Cleared even when no level was saved, so a matching stream type alone resets the
            // pair.
            setVolumeLevelAndStreamType(-1,-1);
        }
    }

	public void setIncomingWipeDirection(Command.Direction direction) {
		// Only the enum ordinal is stored. getIncomingWipeDirection returns it as a long and falls
		// back to LOCAL's ordinal.
		setLongPolicy("IS_INCOMING_WIPE", Integer.valueOf(direction.ordinal()));
	}
	
	public void setUserEmailError(UserUpdateCommand.UserUpdateError errorEnum){
		setStringPolicy("UserEmailError", errorEnum.toString());
	}
	
	public void setEventNotificationTime(EventBasedNotification.EventTypes type)
	{
		// Each event type is keyed by its own event name, so each keeps its own millisecond
		// timestamp, which getEventNotificationTime reads back with 0 as default.
		setLongPolicy(type.getEventName(), System.currentTimeMillis());
	}
	
	/**
	 * Parses comma-separated entries of the form name:number or a bare number, and StringTokenizer
	 * skips empty entries. Each entry goes through addBuddy with saveToServer true, so the list is
	 * re-sent and observers notified once per entry. Example: "Home:123,456" adds Home/123 and
	 * Buddy1/456.
	 */
	public void addBuddiesFromString(String data)
	{
		StringTokenizer tokens = new StringTokenizer(data,",");
		int count =0;
		while(tokens.hasMoreTokens())
		{
			String buddyname ="";
			String buddynumedr ="";

			String phoneNum = tokens.nextToken();
			// The last colon splits the entry, so a name may keep a colon but a number may not
			// contain one.
			int seperatorPos = phoneNum.lastIndexOf(':');
			
			if(seperatorPos==-1)
			{
				// count only advances for unnamed entries, so the generated names run Buddy1,
				// Buddy2 and so on among those entries alone.
				count++;
				buddyname= "Buddy"+count;
				buddynumedr = phoneNum;
			} else {
				buddyname = phoneNum.substring(0, seperatorPos);
				// decode the characters escaped in buddy names received from the server
				buddyname=buddyname.replace("%2C", ",");
				buddyname=buddyname.replace("%3A", ":");

				buddynumedr=phoneNum.substring(seperatorPos + 1);				

			}
			addBuddy(buddyname, buddynumedr,true);
		}
	}
	
	public void setDc(boolean i) {
		setBooleanPolicy("IsDC", i);
	}
	
	public long getEventNotificationTime(EventBasedNotification.EventTypes type)
	{		
		return getLongPolicy(type.getEventName(),0L);
	}
	
	public boolean hasPendingAuthSim() {
		// Defaults to true, so an auth is treated as pending until setHasPendingAuthSim(false) is
		// stored.
		return getBooleanPolicy("HAS_PENDING_AUTHSIM", true);
	}

	public boolean hasPendingTrackSimState() {
		return getBooleanPolicy("HAS_PENDING_TRACK_SIM_STATE", false);
	}
	
	public long getTrackLocationLastTime()
	{
		return getLongPolicy("TrackLocationLastTime",0L);
	}
	
	public long getPtCmdLastTimeDisable()
	{
		return getLongPolicy("PtCmdLastTimeDisable",0L);
	}

	public int getPtcmdWrongAttempt()
	{
		// Stored as a long and narrowed to int on read.
		return (int) getLongPolicy("PtcmdWrongAttempt",0L);
	}
	
	//true means Response pending from MMS
	// after getting the response from MMS it will be false
	public boolean isResponsePendingFromMmsServer()
	{
		return getBooleanPolicy("ResponsePendingFromMMSServer", false);
	}
	
	public void setResponsePendingFromMmsServer(boolean responsePending)
	{
		setBooleanPolicy("ResponsePendingFromMMSServer", responsePending);
	}
	
	public long getRegReminderBootCount() {
		return getLongPolicy("RegReminderBootCount", 0);
	}	

	public void incrementRegReminderBootCount() {
		// Read, then write the value plus one, so an unset count becomes 1.
		setLongPolicy("RegReminderBootCount", getRegReminderBootCount() + 1);
	}
	
	/**
	 * These backup readers use the app's default SharedPreferences, not the get*Policy helpers.
	 */
	public boolean isContactsBackupEnabled() {
		final SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		return sharedPreferences.getBoolean("pref_auto_backup_contacts_key",
				false);
	}
	public boolean isCallLogsBackupEnabled() {
		final SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		return sharedPreferences.getBoolean("pref_auto_backup_call_logs_key",
				false);
	}
	public boolean isSmsBackupEnabled() {
		final SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		return sharedPreferences.getBoolean("pref_auto_backup_sms_key", false);
	}
	public boolean isAutoBackupEnabled() {
		// Returns false while EWS is disabled, whatever the stored preference says.
		if (MSSComponentConfig.EWS.isEnabled(mContext)) {
			final SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(mContext);
			return sharedPreferences.getBoolean(
					"pref_auto_backup_enabled_key", false);
		}
		return false;
	}
	public boolean isNotificationBackupEnabled() {
		final SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		// Defaults to true, unlike the other auto-backup keys, which default to false.
		return sharedPreferences.getBoolean(
				"pref_auto_backup_notification_key", true);
	}
    public boolean isAutoBackupReminderEnabled() {
    	if (MSSComponentConfig.EWS.isEnabled(mContext)) {
    		final SharedPreferences sharedPreferences = PreferenceManager
    				.getDefaultSharedPreferences(mContext);
    		return sharedPreferences.getBoolean(
    				"pref_auto_backup_reminder_key", true);
    	}
    	return false;
    }
    public void disableAutoBackupReminder() {
    	// Does nothing while EWS is disabled. commit writes synchronously before returning.
    	if (MSSComponentConfig.EWS.isEnabled(mContext)) {
    		final SharedPreferences sharedPreferences = PreferenceManager
    				.getDefaultSharedPreferences(mContext);
    		SharedPreferences.Editor sharedPrefsEditor = sharedPreferences
    				.edit();
    		sharedPrefsEditor.putBoolean("pref_auto_backup_reminder_key", false);
    		sharedPrefsEditor.commit();
    	}
    }
    public String getAutoBackupTime() {
    	final SharedPreferences sharedPreferences = PreferenceManager
    			.getDefaultSharedPreferences(mContext);
    	// Returns "00:00" when no time has been set.
    	return sharedPreferences.getString("pref_auto_backup_time_key", "00:00");
    }
    
    public int getInitialBackupDate()
    {
        int returnValue =0;
        // Kept as a string. An absent key gives "0", and a value that is not an integer also ends
        // as 0 because the parse exception is swallowed.
        String dateString =  getStringPolicy("InitialBackupDate", Integer.toString(0));
        try
        {
            Integer tmp =  Integer.valueOf(dateString);
            returnValue = tmp.intValue();
        }
        catch(Exception e)
        {
        }
        
        return returnValue;
    }
    
    public void setInitialBackupDate(int timeInSecSince1970)
    {
        setStringPolicy("InitialBackupDate", Integer.toString(timeInSecSince1970));
    }
    
    public void setBackupBeforeWipeEnabled(boolean isReinstQuickBackupEnabled){
        setBooleanPolicy("BackUpbeforeWipeEnabled", isReinstQuickBackupEnabled);
    }
    public boolean isBackupBeforeWipeEnabled(){
        return getBooleanPolicy("BackUpbeforeWipeEnabled", false);
    }
    
    public int getRingerMode() {
    	// -1 means no ringer mode is saved.
    	return (int) getLongPolicy("RINGER_MODE", -1L);	
    }
    
    public void setRingerMode2(int ringerMode) {
    	setLongPolicy("RINGER_MODE", ringerMode);
    }
    
    public void restoreRingerMode(Context context)
	{		
    	int curRingerMode = getRingerMode();
    	if (Logger.isLoggable("PolicyManager", Log.DEBUG)) {
			Logger.debug("PolicyManager", "RingerMode from Policy =" + curRingerMode);
		}			
    	
    	// After restoring, the saved mode is reset to -1, so a second call does nothing until
    	// setRingerMode2 stores a new mode.
    	if (curRingerMode != -1) {           		
    		AudioManager mAMgrk = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    		mAMgrk.setRingerMode(curRingerMode);
    		setRingerMode2(-1);
    	}			
    }
    
    public void setPtCmdLastTimeDisable(long ptCmdTime)
	{
		setLongPolicy("PtCmdLastTimeDisable", ptCmdTime);	
	}
    
    public void setPurchaseAsp(String purchaseAsp) {
        setStringPolicy("PurchaseASP", purchaseAsp);
    }

    public String getPurchaseAsp() {
        // Returns the string "-1" when nothing has been stored.
        return getStringPolicy("PurchaseASP", "-1");
    }

    public void setSubscriptionTypes(String subscriptionTypes){
    	setStringPolicy("subscription_types", subscriptionTypes);
    }
    
    public String getSubscriptionTypes() {
        return getStringPolicy("subscription_types", "");
    }
    
    public long getIncomingWipeDirection(){
    	return getLongPolicy("IS_INCOMING_WIPE", Command.Direction.LOCAL.ordinal());
    }
    
    public boolean isDc() {
		return getBooleanPolicy("IsDC", false);
	}

    /**
     * Writes the same IsDC key as setDc, so the two setters change the same flag.
     */
    public void setDisconnected(boolean disconnected) {
		setBooleanPolicy("IsDC", disconnected);
	}

    /**
     * In a restricted country the settings hide the buddy list and sending the location on lock,
     * so what was set before is switched off.
     */
    public void applyCountryRestrictions() {
		// Unlike addBuddy, deleteAllBuddies neither broadcasts the list nor notifies the buddy
		// Uri.
		setLocationOnLockPolicy(false);
		deleteAllBuddies();
	}
	
	public void setWrState(String strState)
	{
		setStringPolicy("wr_state", strState);
	}

	public void setWrLocation(String strLocation)
	{
		setStringPolicy("wr_location", strLocation);
	}
	
	public long getRegistrationReminderTriggerTime() {
		return getLongPolicy("RegistrationReminderNotiTriggerTime", 0);
	}	

	public void setRegistrationReminderTriggerTime(long value) {
		setLongPolicy("RegistrationReminderNotiTriggerTime", value);
	}

	public void incrementRegistrationReminderCount() {
		// Read-then-write, so the count starts from 1 when it was never set.
		setLongPolicy("TotalRegistrationReminderNotiCount", getRegistrationReminderCount() + 1);
	}

	public long getRegistrationReminderCount() {
		return getLongPolicy("TotalRegistrationReminderNotiCount", 0);
	}
	
	public boolean isTrackActivatedChangedFromServer(){
		return getBooleanPolicy("IS_TRACK_ACTIVATED_CHANGED_FROM_SERVER", false);
	}
	
	public void setTrackActivatedChangedFromServer(boolean isTrackActivatedChangedFromServer){
		setBooleanPolicy("IS_TRACK_ACTIVATED_CHANGED_FROM_SERVER", isTrackActivatedChangedFromServer);
	}
	
	public void updateEventNotificationInterval() {
		// Stores the current time in milliseconds, and getEventNotificationInterval returns that
		// timestamp, or 0 if it was never set.
		setLongPolicy("EventBasedNotificationMasterInterval", System.currentTimeMillis());
	}
	
	public long getEventNotificationInterval() {
		return getLongPolicy("EventBasedNotificationMasterInterval", 0);
	}
	
	public int getAccountSubscription() {
        // Uses the int helpers, while the other numeric values here go through the long helpers.
        return getIntPolicy("account_subscription", 0);
    }

    public void setAccountSubscription(int accountSubscription) {
        setIntPolicy("account_subscription", accountSubscription);
    }

    public void setHasPendingTrackSimState(boolean hasPendingTrackSimState) {
		setBooleanPolicy("HAS_PENDING_TRACK_SIM_STATE", hasPendingTrackSimState);
	}

	public void setHasPendingAuthSim(boolean hasPendingAuthSim) {
		setBooleanPolicy("HAS_PENDING_AUTHSIM", hasPendingAuthSim);
	}
	
	public void setPendingAuthSimWithFaParam(boolean isPendingAuthSimWithFaParam) {
		setBooleanPolicy("IS_PENDING_AUTHSIM_WITH_FA_PARAM", isPendingAuthSimWithFaParam);
	}
	
	public boolean isPendingAuthSimWithFaParam() {
		return getBooleanPolicy("IS_PENDING_AUTHSIM_WITH_FA_PARAM", false);
	}

	public void setFactoryReset(boolean isFactoryReset) {
		setBooleanPolicy("IS_FACTORY_RESET", isFactoryReset);
	}
	
	public void setForceWipe(boolean isForceWipe) {
		setBooleanPolicy("ForceWipe", isForceWipe);
	}
	
	public boolean isForceWipe() {
		return getBooleanPolicy("ForceWipe", false);
	}			
	
    protected void notifyBuddyChanged() {
        // The Uri may not be built yet, so it is ensured first. A null observer in notifyChange
        // excludes no registered observer.
        ensureBuddyUri(mContext);
        mContext.getContentResolver().notifyChange(buddyUri, null);
    }

    /**
     * Returns the buddy Uri for subscription monitoring
     * 
     * @return
     */
    public Uri getBuddyUri() {
        ensureBuddyUri(mContext);
        return buddyUri;
    }

	public boolean isFactoryReset() {
		return getBooleanPolicy("IS_FACTORY_RESET", false);
	}
}
