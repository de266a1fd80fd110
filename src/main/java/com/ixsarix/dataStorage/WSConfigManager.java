/*
 * Detects a fresh install or a change of app version and runs the matching startup and upgrade
 * steps. getInstance or reload stores the application context and a ConfigManager in static
 * fields, then init compares the stored version code with the installed one. On a change, init
 * applies per-version migrations and calls checkBrandingAndUpgrade, which either flags a
 * disconnect dialog or runs handleUpgrade and onUpgrade. handleUpgrade asks checkICBSServer2
 * whether to skip, and otherwise sends the post-upgrade server commands. Most static methods read
 * appContext, so getInstance or reload must have run before them.
 */
package com.ixsarix.dataStorage;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.intel.android.service.ServiceManager;
import com.alvavo.policy.CSPPolicyManager;
import com.alvavo.csp.CSPUtility;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.BaseWSService;
import com.zenrivio.commands.Commands;
import com.zenrivio.dynamicbranding.DynamicBrandingManager;
import com.zenrivio.dynamicbranding.DynamicBrandingManagerDelegate;
import com.zenrivio.messaging.MessagingManager;
import com.zenrivio.messaging.MessagingManagerDelegate;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.utils.PINUtils;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.Indexer;
import com.zenrivio.wsstorage.OEMBranding;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.backup.DataTypes;
import com.ixsarix.commands.StateQueryCommand;
import com.ixsarix.commands.UpgradeCommand;
import com.ixsarix.commands.UserUpdateCommand;
import com.ixsarix.core.services.SchedulerService;
import com.ixsarix.managers.BrandManager;
import com.ixsarix.managers.CommandResponseHandler;
import com.ixsarix.managers.CommandSender;
import com.ixsarix.managers.DeviceManager2;
import com.ixsarix.notification.EventBasedNotification;
import com.ixsarix.taskScheduler.SecurityQuestionUserTipSchedulerTask;
import com.ixsarix.taskScheduler.TaskBase;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.SettingsBroadcaster;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.HashSet;
import java.util.Set;

public class WSConfigManager
{
	/**
	 * Instances are created only by getInstance and reload; the object holds no state of its own.
	 */
	private WSConfigManager()
	{
	}

	/**
	 * Application context set by getInstance and reload. Most static methods use it even when they
	 * are passed a Context, so it must be set before they are called.
	 */
	private static Context appContext = null;

	private static WSConfigManager instance = null;
	/**
	 * Shared ConfigManager. It is reassigned by checkBrandingAndUpgrade, isRestrictedCountry and
	 * sendCommandsAfterUpgrade2, and read by getMsisdn and isManageSpaceAllowed.
	 */
	private static ConfigManager configManager = null;
	/**
	 * Country codes built lazily by the first isRestrictedCountry call that runs with the
	 * compliance flag on; null until then.
	 */
	private static Set<String> restrictedMccs = null;
	/**
	 * Runs the whole setup only on the first call. If any exception is thrown, instance is reset
	 * to null, so this call returns null and the next call tries the setup again. appContext and
	 * configManager keep whatever was assigned before the failure.
	 */
	public static synchronized WSConfigManager getInstance(Context context)
	{
		try
		{
			if (instance == null)
			{
				instance = new WSConfigManager();
				// Must be assigned before init, because init and everything it calls read
				// appContext rather than the passed context.
				appContext = context.getApplicationContext();
				configManager = ConfigManager.getInstance(context);				
				checkBrandingImages(context);
				init(null);
			}
		}
		catch (Exception e)
		{
			Logger.error("WSConfigManager","exception ",e);
			instance = null;
		}

		return instance;
	}

	/**
	 * Clears the disconnect-dialog flag first, so only this run's decision is stored. When the
	 * client is not activated, it goes straight to handleUpgrade and onUpgrade. When it is
	 * activated, it first upgrades settings and may start the security-question tip. It then skips
	 * both upgrade steps only if the stored branding id was the test id and an OEM branding id
	 * exists.
	 */
	private static void checkBrandingAndUpgrade(Context context,
			PolicyManager oPolicyManager, String strOldVCode,
			String strVersionCode)
	{
		Logger.debug("WSConfigManager", "Inside checkBrandingAndUpgrade");
		boolean disconnectOnUpgrade = false;
		oPolicyManager.setShowDisconnectOnUpgradeDialog(false);
		configManager = ConfigManager.getInstance(context);
		if(oPolicyManager.isActivated())
		{
			Logger.debug("WSConfigManager", "Inside checkBrandingAndUpgrade, isActivated");
			CommonPhoneUtils.upgradeSettings(appContext);
			if(configManager.getBooleanConfig(ConfigManager.Configuration.SECURITY_QUESTION_ENABLED)){
				// The tip service is started only when no security questions are stored and the
				// scheduler task still allows the tip.
				if(TextUtils.isEmpty(oPolicyManager.getSecurityQuestions()   ) && SecurityQuestionUserTipSchedulerTask.isUserTipAllowed(appContext)){
					Intent intent = QuaveVexIntents.SECURITY_QUESTION_USER_TIP_SCHEDULER.getIntent(appContext)
					.putExtra("sq.user.tip.scheduler.launch", "on.upgrade");
					appContext.startService(intent);			
				}
			}
			DynamicBrandingManager dynamicBrandingManager = new DynamicBrandingManagerDelegate(appContext);
			// Check if Dynamic Branding ID exists and there is an OEM branding ID
			String existingBrandingID = dynamicBrandingManager.getBrandingId();
		    String oemBrandingId = OEMBranding.getOEMBrandingId(appContext);
		    if (Logger.isLoggable("WSConfigManager", Log.DEBUG)) {
		    	Logger.debug("WSConfigManager", "existingBrandingID = " + existingBrandingID + " , oemBrandingId = " + oemBrandingId);
			}
		    // The test branding id is cleared whether or not an OEM id exists. The local
		    // existingBrandingID still holds the old value, so the check below still sees it.
		    if (TextUtils.equals(existingBrandingID, "0_MMS_DIRECT_TEST")) {
		    	dynamicBrandingManager.setBrandingId(null);
		    }
		    // disconnect client
		    if (TextUtils.equals(existingBrandingID, "0_MMS_DIRECT_TEST") && !TextUtils.isEmpty(oemBrandingId))
		    {
		    	Logger.debug("WSConfigManager", "Disconnect client.");
		    	// In this branch handleUpgrade and onUpgrade are skipped, so onUpgrade does not
		    	// store the new version code.
		    	disconnectOnUpgrade = true;
		    	oPolicyManager.setShowDisconnectOnUpgradeDialog(disconnectOnUpgrade);
		    }
		    else
		    {
		    	Logger.debug("WSConfigManager", "No disconnection required");
		    	handleUpgrade(appContext, strOldVCode, strVersionCode);
		    	onUpgrade(appContext, strOldVCode, strVersionCode);
		    }
		}
		else
		{
			handleUpgrade(appContext, strOldVCode, strVersionCode);
			onUpgrade(appContext, strOldVCode, strVersionCode);
		}
	}

	/**
	 * Sends the post-upgrade commands only when checkICBSServer2 returns false and the old version
	 * code is not empty. For example, old "" (fresh install) sends nothing. The old code must be
	 * non-null, because length() is called on it.
	 */
	public static void handleUpgrade(Context context, String strOldVCode,String strVersionCode)
	{
		if(!checkICBSServer2(strOldVCode, strVersionCode))
		{
			if (strOldVCode.length() > 0)
			{
				sendCommandsAfterUpgrade2(context);
			}
		}
	}

	/**
	 * Compares the version code stored by StateManager with the installed one. When both the
	 * stored version name and the stored code are empty, it marks a fresh install. Otherwise, if
	 * the client is activated, it marks the device-admin screen as already shown.
	 */
	private static void init(Intent intent)
	{
		Logger.debug("WSConfigManager", "WSConfigManager.init()");
		StateManager stateManager = StateManager.getInstance(appContext);
		String strOldVCode = stateManager.getVersionCode();
		String strVersionCode = CommonPhoneUtils.getVersionCode(appContext);
		if(Logger.isLoggable("WSConfigManager", Log.DEBUG))
		{
			Logger.debug("WSConfigManager", "Old Version Code is " + strOldVCode);
			Logger.debug("WSConfigManager", "New Version Code is " + strVersionCode);
		}

		if (TextUtils.isEmpty(stateManager.getVersionName()) && (TextUtils.isEmpty(strOldVCode)))
		{
			/*
			 * No version code and no version name means that a fresh
			 * install was performed.
			 */
			stateManager.setFreshInstalltion(true);
		}
		else if (stateManager.isActivated()){
			StateManager.getInstance(appContext).setDeviceAdminScreenBeenShown(
					true);
		}

		// isUpgrade becomes false only for a stored code that is not numeric. Null or empty counts
		// as an upgrade, so old "" and new "320" still enter the block below.
		boolean isUpgrade = true;
		if (strOldVCode == null || strOldVCode.length() == 0)
		{
			// fresh install
			isUpgrade = true;
		}
		else
		{
			try
			{
				Integer.parseInt(strOldVCode);
				isUpgrade = true;
			}
			catch (NumberFormatException e)
			{
				isUpgrade = false;
			}
		}

		PolicyManager oPolicyManager = PolicyManager.sharedInstance(appContext);
        // strOldVCode must be non-null here. For a non-numeric old code such as "abc", the whole
        // upgrade block is skipped.
        if (!strOldVCode.equals(strVersionCode) && isUpgrade)
        {
            // Clears the minimum password length only on SDK 8 or later and only while device
            // admin is active.
            if(CommonPhoneUtils.getSdkVersion(appContext)>=8)			
            {
				DeviceManager2 oDeviceMan = DeviceManager2.getInstance(appContext);
				if (oDeviceMan.isAdminActive())
				{
					oDeviceMan.clearPasswordMinLength();
				}
			}

			if (DeviceManager2.getInstance(appContext).isAdminActive())
            {
                CommonPhoneUtils.setDeviceAdminEnabled(appContext.getApplicationContext(), true);
            }

			// A migration step applied only when upgrading from exactly version code "13".
			if(strOldVCode.equals("13"))
			{
	    			oPolicyManager.setAirplaneLockPolicy(false);
			}

			try
			{
				// Old codes below 15 on SDK above 4 delete the contacts data index. An empty old
				// code makes parseInt throw NumberFormatException, which the empty catch swallows,
				// so nothing is deleted.
				if(Integer.parseInt(strOldVCode) < 15 && CommonPhoneUtils.getSdkVersion(appContext) > 4)
				{
					Indexer.getInstance(appContext).deleteDataIndex(DataTypes.CONTACTS.mnType);
				}
			}
			catch (Exception e) {
			}

			checkBrandingAndUpgrade(appContext, oPolicyManager, strOldVCode, strVersionCode);
			// Runs after checkBrandingAndUpgrade: a non-activated client with silent activation
			// enabled is flagged as updated.
			if (!oPolicyManager.isActivated()&& ConfigManager.getInstance(appContext).isSilentActivationEnabled())
			{
				Logger.debug("WSConfigManager", "Set CLU update State");
				oPolicyManager.setUpdatedAppState(true);
			}
		}
	}

	/**
	 * Returns false for null or zero length. The equalsIgnoreCase("") test gives the same result
	 * as the length test.
	 */
	private static boolean isNonEmpty(String st)
	{
		return (null != st) && !st.equalsIgnoreCase("") && (st.length() > 0);
	}

	/**
	 * Returns true, meaning handleUpgrade sends nothing, in only two cases. The first is an
	 * activated client whose base key and server key are not both non-empty and equal. The second
	 * is a non-activated client with old code at most 310001, equal non-empty keys and silent
	 * activation on. When an activated client has equal keys, or a non-activated one has them
	 * without silent activation, it starts a background reset and returns false.
	 * alterLocationDatabase runs whenever the old code is non-empty.
	 */
	private static boolean checkICBSServer2(String strOldVCode, String strVersionCode)
	{
	        Logger.debug("WSConfigManager", "Inside checkICBSServer()");

		String encKeyFromServer = null;
		boolean isUpgrade = false;

		PolicyManager policyManager;
		try
		{
			String baseKey = ConfigManager.getInstance(appContext).getConfig(ConfigManager.Configuration.ENC_BASE_KEY).getValue();
			String strKey = ConfigManager.getInstance(appContext).getConfig(ConfigManager.Configuration.ENC_KEY).getValue();
			encKeyFromServer = strKey;
			if (isNonEmpty(strOldVCode))
			{
				policyManager = PolicyManager.sharedInstance(appContext);
				policyManager.alterLocationDatabase();
				if (policyManager.isActivated())
				{
					Logger.debug("WSConfigManager", "is activated");
					if ( !TextUtils.isEmpty(baseKey) && !TextUtils.isEmpty(encKeyFromServer) && baseKey.equals(encKeyFromServer))
					{
					    Logger.debug("WSConfigManager", "is activated - but disconnecting");
						disconnectInBackground();
					}
					else
					{
						isUpgrade = true;
					}
				}
				else
				{
				    Logger.debug("WSConfigManager", "is not activated");
					if (Logger.isLoggable("WSConfigManager", Log.DEBUG) )
						Logger.debug("WSConfigManager", "checking conditions to decide on disconnect - strOldVCode "+ strOldVCode
								+ " VERSION_CODE_3_1 310001");
					// parseInt runs before the key checks. A non-numeric old code throws here and
					// ends in the RuntimeException handler, so the method returns false.
					if (!TextUtils.isEmpty(strOldVCode) && Integer.parseInt(strOldVCode) <= 310001
							&& !TextUtils.isEmpty(baseKey) && !TextUtils.isEmpty(encKeyFromServer)
							&& baseKey.equals(encKeyFromServer))
					{
						if (ConfigManager.getInstance(appContext)
								.isSilentActivationEnabled())
						{
							Logger.debug("WSConfigManager",
									"checkICBSServer: don't clear in case of silent activation");
							isUpgrade = true;
						}
						else
						{
						    Logger.debug("WSConfigManager","is not activated - going to disconnect");
							disconnectInBackground();
						}
					}
				}
			}
		}
		catch(RuntimeException e)
		{
			// Any exception, including a null config entry on getValue, leaves isUpgrade at its
			// value so far, which is false for every throw before a branch sets it.
			if (Logger.isLoggable("WSConfigManager", Log.DEBUG) )
		        Logger.debug("WSConfigManager", "Exception at run-time: " + e);
		}
		catch (Exception e)
		{
			Logger.debug("WSConfigManager", "Cannot retrieve encryption key");
		}

		if (Logger.isLoggable("WSConfigManager", Log.DEBUG) )
	        Logger.debug("WSConfigManager", "checkICBSServer ret:" + isUpgrade);
		return isUpgrade;
	}

	/**
	 * Rebuilds the state each time it is called, unlike getInstance. It is not synchronized, and
	 * it runs init before checkBrandingImages, the reverse of getInstance's order. A failure
	 * leaves instance null.
	 */
	public static void reload(Context context)
	{
		try
		{
			instance = new WSConfigManager();
			configManager = ConfigManager.getInstance(context);
			appContext = context.getApplicationContext();
			init(null);
			checkBrandingImages(context);
		}
		catch (Exception e)
		{
			Logger.error("WSConfigManager","exception ",e);
			instance = null;
		}
	}

	/**
	 * Stores the new version code, so the next init sees no change and skips the upgrade block.
	 * The MCC is saved only when the client is activated and the SIM is ready. The policy manager
	 * comes from appContext, while the broadcast, MCC and contact watching use _context.
	 */
	public static void onUpgrade(Context _context, String aOldAppVersion, String aNewAppVersion) {
		PolicyManager oPolicyManager = PolicyManager.sharedInstance(appContext);
		SettingsBroadcaster.broadcastSettingsChanged(_context);
		oPolicyManager.setVersionCode(aNewAppVersion);
		if(oPolicyManager.isActivated()){
			if(CommonPhoneUtils.isSimReady(_context))
				oPolicyManager.setMCC(CommonPhoneUtils.getMcc(_context));
		}
		if (isRestrictedCountry(_context)) {
			oPolicyManager.applyCountryRestrictions();
		}
		EventBasedNotification.watchContactAdditions(_context);
	}

	/**
	 * True when the licence leaves out notifying the buddies.
	 */
	public static boolean isBuddyNotificationDisabled(Context aContext) {
		return !WSFeatureConfig.ETrack_BuddyNotification.isEnabled(aContext);
	}

	/**
	 * Returns false whenever the legal-requirement flag is off, without building the set.
	 * Otherwise it checks the current MCC string against the set. A null MCC is simply not found,
	 * because HashSet.contains accepts null.
	 */
	public static boolean isRestrictedCountry(Context aContext) {
		configManager = ConfigManager.getInstance(aContext);
		boolean isRestricted = false;
		boolean isComplianceEnabled = configManager.getBooleanConfig(ConfigManager.Configuration.LEGAL_REQUIREMENT_FLAG);
		if (isComplianceEnabled) {
			// Filled only once; later calls reuse the same static set.
			if (restrictedMccs == null) {
				restrictedMccs = new HashSet<String>();
				restrictedMccs.add("274");
				restrictedMccs.add("244");
				restrictedMccs.add("272");
				restrictedMccs.add("238");
				restrictedMccs.add("204");
				restrictedMccs.add("270");
				restrictedMccs.add("268");
				restrictedMccs.add("647");
				restrictedMccs.add("288");
				restrictedMccs.add("290");
				restrictedMccs.add("362");
				restrictedMccs.add("363");
				restrictedMccs.add("234");
				restrictedMccs.add("208");
				restrictedMccs.add("742");
				restrictedMccs.add("547");
				restrictedMccs.add("340");
				// Repeated entries such as this one leave the HashSet unchanged, so the set ends
				// up with fewer members than there are add calls.
				restrictedMccs.add("340");
				restrictedMccs.add("546");
				restrictedMccs.add("647");
				restrictedMccs.add("308");
				restrictedMccs.add("543");
				restrictedMccs.add("202");
				restrictedMccs.add("230");
				restrictedMccs.add("246");
				restrictedMccs.add("278");
				restrictedMccs.add("293");
				restrictedMccs.add("284");
				restrictedMccs.add("242");
				restrictedMccs.add("240");
				restrictedMccs.add("235");
				restrictedMccs.add("262");
				restrictedMccs.add("206");
				restrictedMccs.add("232");
				restrictedMccs.add("214");
				restrictedMccs.add("222");
				restrictedMccs.add("295");
				restrictedMccs.add("248");
				restrictedMccs.add("247");
				restrictedMccs.add("216");
				restrictedMccs.add("260");
				restrictedMccs.add("231");
				restrictedMccs.add("226");
				restrictedMccs.add("228");
				restrictedMccs.add("505");
				restrictedMccs.add("219");
				restrictedMccs.add("655");
				restrictedMccs.add("276");
			}
			// Membership is an exact string match, so the MCC must be formatted as these
			// three-digit strings.
			String mccString = CommonPhoneUtils.getCurrentMcc(aContext);
			isRestricted = restrictedMccs.contains(mccString);
			if (Logger.isLoggable("WSConfigManager", Log.DEBUG))
				Logger.debug("WSConfigManager", "Is country in restricted list " + isRestricted);
		}
		return isRestricted;
	}
	
	/**
	 * Disconnects the client in the background.
	 */
	private static void disconnectInBackground()
	{
	    // resetAll runs on a new thread, so checkICBSServer2 returns before the reset finishes and
	    // its result does not depend on the reset.
	    new Thread(new Runnable()
		{
	        @Override
		public void run()
			{
				ServiceManager.getInstance(appContext).resetAll();
			}
		}).start();
	}
	/**
	 * Does nothing unless the client is activated. It then runs the activated-upgrade settings,
	 * registers for messaging if needed, and may send a state query. It then sends a user update
	 * with a new master PIN and an upgrade command, may schedule the client-update task, and marks
	 * the app as updated.
	 */
	public static void sendCommandsAfterUpgrade2(Context context)
	{
		PolicyManager oPolicyManager = PolicyManager.sharedInstance(context);
		configManager = ConfigManager.getInstance(context);
		if (PolicyManager.sharedInstance(context).isActivated())
		{
			CommonPhoneUtils.handleActivatedUpgrade(context);
			// self register with provider
			final MessagingManager messagingManager = new MessagingManagerDelegate(context);
			// Registration runs through AsyncExecutor, and only when messaging is available and no
			// registration id exists. A failure is only logged, so the upgrade flow carries on.
			if (messagingManager.isAvailable()
					&& messagingManager.getRegistrationId() == null)
			{
				AsyncExecutor
				.execute(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							messagingManager.register();
						}
						catch (Exception e)
						{
							Logger.warn("WSConfigManager",
									"sendCommandsAfterUpgrade()",
									e);
						}
					}
				});
			}
			// The pending flag is set before sending. It is cleared only when the reply's first
			// command is a StateQueryCommand that has run, so a null or unexpected reply leaves it
			// set.
			if (ConfigManager.getInstance(appContext).shouldShowMLSQuickTour()) {
				RegPolicyManager.getInstance(appContext).setMLSSQAPendingAfterUpgrade(true);
				StateManager.getInstance(appContext).setShowMLSKeycardEmailScreen(true);
				// send sq command to check if mls is part
				StateQueryCommand sqCommand = (StateQueryCommand) CommandManager
				.getInstance(appContext).createCommand(Commands.SQ.toString());
				// Both field keys are lower-cased before use and set to "1".
				sqCommand.setField(StateQueryCommand.Keys.rpk.toString()
						.toLowerCase(), "1");
				sqCommand.setField(StateQueryCommand.Keys.gs.toString()
						.toLowerCase(), "1");

				CommandSender cmdsent = new CommandSender(context, null,
						new CommandResponseHandler()
				{

					@Override
					public boolean handleResponse(
							Context context, String xmlResponse,
							Command[] cmds)
					{

						if (Logger.isLoggable("WSConfigManager",
								Log.DEBUG))
							Logger
							.debug("WSConfigManager",
									"MLS, SQ command: Server reply: "
											+ xmlResponse);
                        // Only the first returned command is considered; any further commands in
                        // the reply are ignored.
                        if (null != cmds)
                        {
                            if ((cmds.length > 0) && (cmds[0] != null))
                            {
                                com.zenrivio.command.Command cmd = cmds[0];
                                if (cmd instanceof StateQueryCommand)
                                {
                                    ((StateQueryCommand) cmd)
                                            .runCommand();
                                    // reset the pending flag to false.
                                    RegPolicyManager.getInstance(appContext)
                                            .setMLSSQAPendingAfterUpgrade(
                                                    false);
                                }
                            }
                        }
						return true;
					}
				});
				Logger.debug("WSConfigManager","MLS, Sending SQ command after upgrade");
				cmdsent.send(sqCommand, false);
			}

			// Send THE USER UPDATE COMMAND
			UserUpdateCommand cmd = (UserUpdateCommand) CommandManager
					.getInstance(context).createCommand(Commands.UU.toString());

			// The PIN is final so the response handler can capture it. It is stored as the master
			// PIN only after a non-empty server reply.
			final String pin = PINUtils.generateMasterPIN();
			cmd.setField(UserUpdateCommand.Keys.mp.toString(),
					pin);
			// A static field, so it applies to every UserUpdateCommand, not just this one. It is
			// set before the send.
			UserUpdateCommand.licenseChanged = oPolicyManager.isActivated();

			String cspClientId = CSPPolicyManager
			.getPolicyManager(appContext).getClientId();
			if (!TextUtils.isEmpty(cspClientId))
			{
				Logger
				.info("WSConfigManager",
						"Sending CSP client ID in UU command: "
								+ cspClientId);
				cmd.setField(UserUpdateCommand.Keys.csp_id.toString(),
						cspClientId);

			}

	
			// Enrollment runs only while StateManager reports that the C2DM token has not yet been
			// sent in a UU. The call happens after the command is built and before it is sent.
			if (!StateManager.getInstance(appContext)
					.hasC2DMTokenBeenSentInUU())
			{
				initCspEnrollment();
			}

			CommandSender cmdSender = new CommandSender(context, null,
					new CommandResponseHandler()
			{

				@Override
				public boolean handleResponse(
						Context context, String xmlResponse,
						Command[] cmds)
				{

					if (Logger.isLoggable("WSConfigManager",
							Log.DEBUG))
						Logger
						.debug("WSConfigManager",
								"User update command: Server reply: "
										+ xmlResponse);

					// A null or empty reply leaves the previously stored master PIN in place, even
					// though the generated PIN was sent.
					if(!TextUtils.isEmpty(xmlResponse)){
						if (Logger.isLoggable("WSConfigManager",Log.DEBUG))
							Logger.debug("WSConfigManager","User update command: Server reply: "+ xmlResponse);		
						// Save the updated Master PIN
						oPolicyManager.setMasterPIN(pin);						
                    }
					return true;
				}
			});
			cmdSender.send(cmd, false);

			// Only logs; the forced-phone setting changes nothing else in this flow.
			if(configManager.getBooleanConfig(ConfigManager.Configuration.FORCE_PHONE)){
				Logger.debug("WSConfigManager", "is forced phone");
			}
			// SEND THE UPGRADE COMMAND
			UpgradeCommand upgradeCmd = (UpgradeCommand) CommandManager
			.getInstance(context).createCommand(
					Commands.UPGRADE.toString());
			// set licensed here.
			UpgradeCommand.licensed = oPolicyManager.isActivated();

			// UpgradeCommand.licensed, like licenseChanged above, is a static value set just
			// before this send.
			CommandSender cmdSender1 = new CommandSender(context, null,
					new CommandResponseHandler()
			{

				@Override
				public boolean handleResponse(
						Context context, String xmlResponse,
						com.zenrivio.command.Command[] cmds)
				{
					if (Logger.isLoggable("WSConfigManager",
							Log.DEBUG))
						Logger.debug("WSConfigManager",
								"Upgrade command: Server reply: "
										+ xmlResponse);

                    // Runs the returned command only when the first entry is an UpgradeCommand.
                    if (null != cmds)
                    {
                        if ((cmds.length > 0) && (cmds[0] != null))
                        {
                            com.zenrivio.command.Command cmd = cmds[0];
                            if (cmd instanceof UpgradeCommand)
                            {
                                ((UpgradeCommand) cmd).runCommand();
                            }
                        }
                    }
					return true;
				}

			});
			Logger.debug("WSConfigManager", "Sending Upgrade command");
			cmdSender1.send(upgradeCmd, false);

			Logger.debug("WSConfigManager", "Sending CLU command");
			if(configManager.getBooleanConfig(ConfigManager.Configuration.CLU_ENABLED))
			{
				Intent intent = QuaveVexIntents.CLIENT_UPDATE_TASK.getIntent(appContext);
				// System.currentTimeMillis() is in milliseconds, so the trigger time is 30
				// milliseconds from now, which is effectively immediate.
				TaskBase.scheduleAlarm(appContext, intent, SchedulerService.class, 1, System.currentTimeMillis() + 30 , true);
			}
			// Set whether or not client update is enabled, as the last step of the activated path.
			oPolicyManager.setUpdatedAppState(true);
		}
	}

	/**
	 * Registers and enrolls the device with the CSP server.
	 */
	private static void initCspEnrollment()
	{
		Logger.info("WSConfigManager", "Calling setEnrollmentData.");
		// Make the enroll API call to server
		CSPUtility.invokeSetEnrollmentData(appContext);
		
		//Call CDC Initialize API if Drawer is enabled after setEnrollmentData() call
		boolean isCdc = ConfigManager.getInstance(appContext).getBooleanConfig(ConfigManager.Configuration.IS_CDC_DRAWER_ENABLED);
		Logger.info("WSConfigManager", "For CDCInitialize: Is the drawer enabled? " + isCdc);
		// CDC initialize runs only after the enrollment call and only when the drawer config flag
		// is on.
		if(isCdc)
		{
		    CSPUtility.invokeCDCInitialize(appContext);
		}
	}

	/**
	 * Schedules the DC command.
	 */
	public static void requestDeviceCheck(final Context context){
		// The DC command is queued before the service starts, so the service finds it when it
		// handles the request. CommandManager uses appContext, while the intent uses the passed
		// context.
		Command command = CommandManager.getInstance(appContext)
				.createCommand(com.zenrivio.commands.Commands.DC.toString());
		BaseWSService.addCommandToExecute(command);

		context.startService(QuaveVexIntents.HANDLE_NEW_REQ.getIntent(context)
				.putExtra(QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM.toString(), 1));
	}

	/**
	 * Saves branding images only when BrandManager reports none, so repeated setup calls do not
	 * write them again.
	 */
	private static void checkBrandingImages(Context context)
	{
		Logger.debug("WSConfigManager", "Checking branding images");
		if(!BrandManager.brandingExists(context)
		){
			BrandManager.saveBrandingImages(context);
		}
	}

	/**
	 * Reads whichever ConfigManager was last stored in the static field, which may have been
	 * replaced since this instance was created.
	 */
	public String getMsisdn()
	{
		return  configManager.getMOMSISDN();
	}

	public boolean isManageSpaceAllowed()
	{
		return configManager.getBooleanConfig(ConfigManager.Configuration.ALLOW_MANAGE_SPACE);
	}

}
