package com.ixsarix.commands;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandCreator;
import com.zenrivio.command.CommandManager;
import com.zenrivio.commandService.MMSServerInterface;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.commands.Commands;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.core.services.SchedulerService;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.network.NetworkChecker;
import com.ixsarix.taskScheduler.TaskBase;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.DeviceIdUtils;
import com.ixsarix.utils.MessageUtils;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Applies a UU (user update) command's fields to the policy store. When the command comes from the
 * server, it may send itself back as the acknowledgement.
 */
public class UserUpdateCommand extends WSBaseCommand {

	public static final CommandCreator FACTORY = new CommandCreator() {
		public Command newInstance(Context contxt, String cmdToken) {
			return new UserUpdateCommand(cmdToken, contxt);
		}
	};
	/**
	 * One-shot flag. processResponse notifies a license change once while it is set, then clears
	 * it.
	 */
	public static boolean licenseChanged = false;

	public enum UserUpdateError {

		None(0), 
		DuplicateEmail(1), 
		InvalidEmail(2), 
		InvalidPin(3);
		UserUpdateError(int ordinalValue) {
			nErr = ordinalValue;

		}

		/**
		 * Any code outside 0..3 maps to None, so an unknown server code shows no toast and
		 * schedules no retry.
		 */
		public static UserUpdateError fromCode(int code) {
			switch (code) {
			case 0:
				return None;
			case 1:
				return DuplicateEmail;
			case 2:
				return InvalidEmail;
			case 3:
				return InvalidPin;

			default:
				return None;
			}

		}

		int nErr = 0;
	}

	protected UserUpdateCommand(String cmdToken, Context contxt) {
		super(cmdToken, contxt);

	}

	/*
	 * To setup footer for the Auth SIM command.
	 * 
	 * Details : To check if Phone number if valid.
	 */
	private void setupFooter() {
		String userPhoneNumber = CommonPhoneUtils.getUserPhoneNumber(mContext);
		// Only numbers longer than two characters go on to the AuthSIM check.
		if ((!TextUtils.isEmpty(userPhoneNumber)) && (userPhoneNumber.length() > 2))
			setupFooterValues();
	}

	/**
	 * To send the Auth SIM command if the conditions are satisfied
	 */
	private void setupFooterValues() {
		String existingVmn = PolicyManager.sharedInstance(mContext).getActivationPhoneNumber();
		boolean isVmnEmpty = TextUtils.isEmpty(existingVmn);

		try {
			Command authSIMCommand = CommandManager.getInstance(mContext).createCommand(Commands.AUTHSIM.toString());
			// AuthSIM is sent with fa=1 when forcing is on, or when no activation number is stored
			// yet.
			if (CommonPhoneUtils.shouldForceAuthSim(mContext)
					|| (!CommonPhoneUtils.shouldForceAuthSim(mContext) && isVmnEmpty)) {
				authSIMCommand.putField(
						AuthSimCommand.Keys.fa.toString(), "1");
				MMSServerInterface mmsObj = new MMSServerInterface(mContext, false);
				mmsObj.addCommand(authSIMCommand);
				mmsObj.sendCommandsToServer();
			}
		} catch (Exception e) {
			// Failures while creating or sending AuthSIM are only logged. The caller still clears
			// its forced-AuthSIM flag afterwards.
			Logger.debug("UserUpdateCommand", "Exception", e);
		}

	}

	@Override
	public void processResponse() {
		Logger.debug("UserUpdateCommand", "Received UU command response.");
		// A non-empty nu sets the activation number here. A vm field read later overwrites it,
		// even when vm is empty.
		String val = getTrimmedField(Keys.nu.toString());
		if (TextUtils.isEmpty(val) == false)
			dataStore.setActivationNumber(val);

		if (CommonPhoneUtils.shouldUpdateMcc(mContext) && ConfigManager.getInstance(mContext).getBooleanConfig(ConfigManager.Configuration.FORCE_LANG_AND_BRANDING) == false)
			dataStore.setMCC(CommonPhoneUtils.getMcc(mContext));

		val = getTrimmedField(Keys.e.toString());
		// Unlike nu and p, an empty e is still stored, so the server can clear the email.
		if (val != null) {
			dataStore.setUserEmail(val);
			if (dataStore.isDummyMcAfeeAccount() && ConfigManager.getInstance(mContext).isISPSubscription()) {
				dataStore.setMcAfeeAccountEmail(val);
			}
		}

		val = getTrimmedField(Keys.p.toString());
		if (TextUtils.isEmpty(val) == false) {
			dataStore.setUserPIN(val);
		}
		String buddies = getTrimmedField(Keys.b.toString());
		if (Logger.isLoggable("UserUpdateCommand", Log.DEBUG))
			Logger.debug("UserUpdateCommand", "Buddy list:" + buddies);
		// ":" stands for an empty buddy list. Otherwise the entries are comma-separated
		// "name:number" pairs. For example, "Ann:555,Bob:777" adds two buddies. An entry without
		// ':' makes substring throw, and only that entry is skipped.
		if ((buddies != null) && (!buddies.equals(":"))) {
			StringTokenizer st = new StringTokenizer(buddies, ",");
			while (st.hasMoreTokens()) {
				String buddy = st.nextToken();
				try {
					if (Logger.isLoggable("UserUpdateCommand", Log.DEBUG))
						Logger.debug("UserUpdateCommand", "buddy = " + buddy);

					String buddyName = buddy.substring(0, buddy.indexOf(':'));
					String buddyNumber = buddy.substring(buddy.indexOf(':') + 1);
					dataStore.addBuddy(buddyName, buddyNumber, false);
				} catch (RuntimeException e) {
					Logger.error("UserUpdateCommand", "Invalid buddy format from server.. ignored");
				}
			}
		}
		String voicemail = getTrimmedField(Keys.vm.toString());
		if (voicemail != null) {
			dataStore.setActivationNumber(voicemail);
		}

		val = getTrimmedField(Keys.lb.toString());
		if ((val != null) && (val.equals("1"))) {
			try {
				String urlString = ConfigManager.getInstance(mContext).getConfig(ConfigManager.Configuration.SERVER_DETECT_MOBILE_URL).getValue();
				// '-' in the model becomes '~', the same escape the command fields use for '-'.
				urlString += NetworkChecker.urlEncode(DeviceIdUtils.getModel().replace('-', '~'));

				if (Logger.isLoggable("UserUpdateCommand", Log.DEBUG))
					Logger.debug("UserUpdateCommand", "Hitting URL in the browser - " + urlString);

				Intent detectMobileURLIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
				detectMobileURLIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(detectMobileURLIntent);
			} catch (Exception e) {
				Logger.error("UserUpdateCommand", "Error in creating the BS command", e);
			}

		}

		val = getTrimmedField(Keys.ucs.toString());

		if (val != null) {
			// ucs carries four comma-separated integers in the order free, trial, paid, display,
			// e.g. "1,2,3,4". If a token is missing or not a number, the values before it stay
			// saved and no license change is notified.
			StringTokenizer st = new StringTokenizer(val, ",");
			try {
				ConfigManager cfgManager = ConfigManager.getInstance(mContext);
				cfgManager.setIntegerConfig(ConfigManager.Configuration.MSS_FREE_ENUM, Integer.parseInt(st.nextToken()));
				cfgManager.setIntegerConfig(ConfigManager.Configuration.MSS_TRIAL_ENUM, Integer.parseInt(st.nextToken()));
				cfgManager.setIntegerConfig(ConfigManager.Configuration.MSS_PAID_ENUM, Integer.parseInt(st.nextToken()));
				cfgManager.setIntegerConfig(ConfigManager.Configuration.MSS_DISPLAY_ENUM, Integer.parseInt(st.nextToken()));
				new LicenseManagerDelegate(mContext).notifyLicenseChangedAsync();
			} catch (NumberFormatException e) {
				Logger.error("UserUpdateCommand", "Error in parsing mss enums", e);
			} catch (NoSuchElementException e) {
				Logger.error("UserUpdateCommand", "Error in parsing mss enums", e);

			}
		}

		try {
			val = getTrimmedField(Keys.pid.toString());
			// The literal text "null" counts as no provisioning ID.
			if(!TextUtils.isEmpty(val) && !val.equalsIgnoreCase("null")) {
				if (Logger.isLoggable("UserUpdateCommand", Log.DEBUG))
					Logger.debug("UserUpdateCommand", "Provisioning ID - "+val);
			    dataStore.setProvisioningId(val);
			}
		} catch (Exception e) {
			Logger.error("UserUpdateCommand", "setProvisioningId", e);
		}
		
		if (licenseChanged) {
			new LicenseManagerDelegate(mContext).notifyLicenseChangedAsync();
			licenseChanged = false;
		}

		try {
			if (mDirection == Direction.INCOMING_FROM_SERVER){
				// A missing smsc reads as not approved. A mismatch with the stored value is
				// recorded as a server-side change.
				boolean aprovedByUser = "1".equals(getTrimmedField(Keys.smsc.toString()));
				if(aprovedByUser != dataStore.isSMSAprovedByUser()){
					dataStore.setTrackActivatedChangedFromServer(true);//true because change is coming from server
					dataStore.setSMSAprovedByUser(aprovedByUser);
				}
			}
		} catch (Exception e) {
			Logger.error("UserUpdateCommand", "executeCommand error with smsc: ", e);
		}
		
		try {
			if (mDirection == Direction.INCOMING_FROM_SERVER) {
				// A missing err makes parseInt throw. The exception is caught, so nothing is shown
				// and no retry is scheduled.
				UserUpdateError errCode = UserUpdateError.fromCode(Integer
						.parseInt(getTrimmedField(Keys.err.toString())));
				if (errCode == UserUpdateError.DuplicateEmail) {
					MessageUtils.showToast(mContext,
							Constants.ToastID.EMAIL_DUPLICATE);
					dataStore.setUserEmailError(errCode);

				} else if (errCode == UserUpdateError.InvalidEmail) {
					MessageUtils.showToast(mContext,
							Constants.ToastID.EMAIL_INVALID);
					dataStore.setUserEmailError(errCode);
				}

				// An InvalidPin error schedules the UU task to run again 30 ms from now. InvalidPin
				// shows no toast. Email errors are stored and wait for a new email.
				if (errCode == UserUpdateError.InvalidPin) {
					Intent i = QuaveVexIntents.USER_UPDATE_TASK.getIntent(mContext);

					TaskBase.scheduleAlarm(mContext, i, SchedulerService.class,
							1, System.currentTimeMillis()
									+ 30L, true);
				}
			}
		} catch (Exception e) {
			Logger.error("UserUpdateCommand", "executeCommand", e);
		}

		switch (mDirection) {
		case INCOMING_FROM_SERVER: {

			// The ack goes out only when no forced AuthSIM is pending and the push token already
			// went out in an earlier UU. Switching to OUTGOING_SERVER_ACK makes runCommand leave
			// the counter decrement to the response listener.
			if (dataStore.sendForcedAuthSIMFlag() == false && dataStore.hasC2DMTokenBeenSentInUU()){
				// Acknowledge the update to the server.
				setAckFlags(true);
				this.mDirection = Direction.OUTGOING_SERVER_ACK;
				MMSServerInterface mmsObj = new MMSServerInterface(mContext,
						true);
				mmsObj.setServerResponseListener(this);
				mmsObj.addCommand(this);// Using the same command object
										// reference. So no need to create new
										// object.
				mmsObj.sendCommandsToServer();
			}
			
			// The first UU received only marks the token as sent, so acks start with the next one.
			if (dataStore.hasC2DMTokenBeenSentInUU() == false){
				dataStore.setC2DMTokenSentInUU(true);
			}
			
			// The flag is cleared whether or not setupFooter actually sends AuthSIM.
			if (dataStore.sendForcedAuthSIMFlag()) {// send AuthSIM with the
													// forced flag fa = 1
				setupFooter();
				dataStore.setSendForcedAuthSIMFlag(false);	
			}
			break;

		}

		default:
			break;

		}

	}

	@Override
	protected String getFallbackAck() {
		// Commands populated from SMS acknowledge with this empty string.
		return "";
	}

	/**
	 * Constant names are the field names on the wire, so renaming one changes the protocol.
	 */
	public enum Keys {
		e, p, b, mc, lb, mp, ver, err, pkt64, ucs, nu, gcm, sb, vm, s, lc, ffc, pid, csp_id, smsc
	}

	@Override
	public void populateAckFields() {
		setField(Keys.err.toString(), "0");
		setField(Keys.ver.toString(), CommonPhoneUtils.getAppVersion(mContext));
		String fFlag = StateManager.getInstance(mContext)
				.getStringPolicy(
						"ffc",
						"0");
		if (Logger.isLoggable("UserUpdateCommand", Log.DEBUG))
			Logger.debug("UserUpdateCommand", "Front Facing Camera = " + fFlag);
		setField(Keys.ffc.toString(), fFlag);
		if(!dataStore.isTablet()){
			String smsBuddyInfo = dataStore.getBuddyInfoForUU();
			// On phones, sb=1 asks the server for buddy info when the local info is empty or just
			// ":". Tablets never send it.
			if(TextUtils.isEmpty(smsBuddyInfo) || smsBuddyInfo.equalsIgnoreCase(":"))
			{
				//sending only when buddy info is not valid in UU
				setField(UserUpdateCommand.Keys.sb.toString(), "1");
			}
		}
		boolean aprovedByUser = dataStore.isSMSAprovedByUser();
		setField(Keys.smsc.toString(), aprovedByUser ? "1" : "0");
	}

}
