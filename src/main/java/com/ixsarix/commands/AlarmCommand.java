/*
 * Command that sounds a device alarm when the alarm feature is enabled. processResponse picks the
 * path from lock and call state: a locked device hands the alarm to the lock service through a
 * binding, an idle unlocked device starts the alarm activity, and an active call skips the alarm.
 * It then acts by direction: a server command is sent back to the server as an ack, a plain-text
 * command gets an SMS built by getFallbackAck, and each of these plus wearables sends an analytics
 * event. The deviceLocked, lockScreenAlarmPlaying and telephonyManager fields are set during
 * processResponse and read by getFallbackAck, so the ack text reflects that run.
 */
package com.ixsarix.commands;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandCreator;
import com.zenrivio.commandService.MMSServerInterface;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.ixsarix.activities.AlarmActivityHolder;
import com.ixsarix.sms.SmsSender;
import com.ixsarix.core.services.LockPhoneService;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.Map;

public class AlarmCommand extends WSBaseCommand {
	private static final String TAG = AlarmCommand.class.getSimpleName();
	protected AlarmCommand(Context context, String token) {
		super(token, context);
	}
	
	/**
	 * Set in processResponse. While it is null, getFallbackAck skips the call-state check.
	 */
	private TelephonyManager telephonyManager = null;
	
	private boolean deviceLocked = false;	
	/**
	 * Set in the lock service callback when the service's lock intent already carries a equal to
	 * "1"; it selects the lock-alarm ack text.
	 */
	private boolean lockScreenAlarmPlaying = false;
	
	public static enum Keys {
		a,
		st
	}
	
	public static final CommandCreator CREATOR = new CommandCreator() {
		public Command newInstance(Context context, String token) {
			return new AlarmCommand(context, token);
		}
	};
	
	/**
	 * Sends one event report with fixed fields and the given trigger. Nothing is sent when the
	 * report manager is unavailable.
	 */
	private void reportAlarmStart(Context context, String trigger) {
		ReportManager reportManager = new ReportManagerDelegate(context);
		if (reportManager.isAvailable()) {
			Report report = ReportBuilder.build("event");
			report.putField("event", "find_device_alarm_start");
			report.putField("feature", "Security");
			report.putField("trigger", trigger);
			report.putField("category", "Find Device");
			report.putField("action","Start Alarm");
			report.putField("interactive", "true");
			report.putField("userInitiated", "true");
			report.putField("desired", "true");
			reportManager.report(report);
			Logger.debug("REPORT", "reportEventAlarmStart. " + trigger);
		}		
	}

	@Override
	protected void processResponse() {
		// With the feature disabled, the command neither sounds the alarm, acknowledges nor
		// reports.
		if(!MSSComponentConfig.EWS.isEnabled(mContext)) {
			Logger.debug(TAG, "Alarm feature not enabled");
			return;
		}
		
		telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		
		deviceLocked = PolicyManager.sharedInstance(mContext).isDeviceLocked();		
		
		// Locked: the alarm goes through the lock service. Call active: no alarm. Otherwise the
		// alarm activity starts. The acknowledgement is sent in all three cases; for a plain-text
		// command on a locked device it is sent once the lock service has answered.
		if(deviceLocked)
		{
			playAlarmOnLockScreen();
		} else if(telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK
				|| telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING) 
		{
			// a call is active: the alarm is not started
		} else {
			String st = getField(Keys.st.toString());
			/* This would handle the scenario where server has not sent sound type - so we should use default */
			if (st == null)
			{
				st = "1";
			}
			Intent intent = QuaveVexIntents.ALARM.createIntent(mContext);
			// NEW_TASK lets mContext start the activity even when it is not itself an activity.
			// CLEAR_TASK clears any existing task for it before starting.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra(Keys.st.toString(), st);
			intent.setClass(mContext, AlarmActivityHolder.class);
			mContext.startActivity(intent);
		}

		switch (mDirection) {
		case INCOMING_FROM_SERVER:
			// The command turns itself into an ack and is sent back, with this object as the
			// response listener.
			setAckFlags(true);
			mDirection = Command.Direction.OUTGOING_SERVER_ACK;					
			MMSServerInterface serverInterface = new MMSServerInterface(mContext, true);
			serverInterface.setServerResponseListener(this);
			serverInterface.addCommand(this);
			serverInterface.sendCommandsToServer();
			reportAlarmStart(mContext, "Web");
			break;
		case INCOMING_PLAIN_TEXT:
			// On a locked device the SMS is sent from the lock service callback instead, once
			// lockScreenAlarmPlaying is known.
			if (!deviceLocked)
				SmsSender.send(getFallbackAck(), smsSource, mContext, false);
			reportAlarmStart(mContext, "Text Command");
			break;
		case WEARABLES:
			reportAlarmStart(mContext, "Wearable");
			break;
		default:
			break;
		}
	}

	@Override
	public void populateAckFields() { 
		// No response-fields needed.
	}

	@Override
	public String getFallbackAck() {
		// Lock checks come first, so a locked device never gets the busy text. Example: a locked
		// device whose lock intent already has a set to "1" gets the phone_lock_alarm text; a
		// locked device otherwise gets phone_lock.
		if (deviceLocked && lockScreenAlarmPlaying) {
			return mContext.getString(R.string.ws_sms_plain_text_alarm_phone_lock_alarm_ack);
		} else	if (deviceLocked) {
			return mContext.getString(R.string.ws_sms_plain_text_alarm_phone_lock_ack);
		} else if(telephonyManager != null
				&& (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK
				|| telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING)) {
			return mContext.getString(R.string.ws_sms_plain_text_alarm_phone_busy_ack);
		}	else {
			return mContext.getString(R.string.ws_sms_plain_text_alarm_ack);			
		}
	}
	
	private void playAlarmOnLockScreen()
	{		
		Logger.debug(TAG, "playAlarmOnLockScreen()");		
		
		// Runs once the lock service is bound. It reads the current lock intent to see whether an
		// alarm is playing, sends the plain-text ack, and unbinds. Only if no alarm is playing
		// does it apply a copy of the lock intent with a, st and fac set.
		ServiceConnection mConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className,	IBinder localBinder) 
			{		
				final LockPhoneService mLockService = ((LockPhoneService.LocalBinder) localBinder).getService();
				
				String action = mLockService.getLockIntent().getStringExtra(LockCommand.Keys.a.toString());
				lockScreenAlarmPlaying = "1".equals(action);				

				// lockScreenAlarmPlaying must already be set here, because getFallbackAck reads
				// it.
				if (mDirection == Command.Direction.INCOMING_PLAIN_TEXT)
					SmsSender.send(getFallbackAck(), smsSource, mContext, false);
				mContext.unbindService(this);

				if(Logger.isLoggable(TAG, Log.DEBUG))
					Logger.debug(TAG, "Playing alarm from alarm command");

				if(!lockScreenAlarmPlaying) {
					String st = getField(Keys.st.toString());
					/* This would handle the scenario where server has not sent sound type - so we should use default */
					if (st == null)
					{
						st = "1";
					}
					// Edits a clone, so the service's stored intent changes only when
					// setLockIntent runs in the posted task.
					final Intent mLockServiceIntent = (Intent)mLockService.getLockIntent().clone();
					mLockServiceIntent.putExtra(LockCommand.Keys.a.toString(), "1");
					mLockServiceIntent.putExtra(LockCommand.Keys.st.toString(), st);
					mLockServiceIntent.putExtra(LockCommand.Keys.fac.toString(), "1");
					mLockService.post(new Runnable() {
						@Override
						public void run() {
							mLockService.setLockIntent(mLockServiceIntent);
							mLockService.applyLockIntent();
						}});
				}				
			}
			
			public void onServiceDisconnected(ComponentName className) {
				Logger.debug(TAG, "service disconnected");
			}
			
		};
		Intent intent = QuaveVexIntents.LOCK.createIntent(mContext);
		// Flags 0 omit BIND_AUTO_CREATE, so this call does not create the lock service.
		mContext.bindService(intent, mConnection, 0);

		if (Logger.isLoggable(TAG, Log.DEBUG))
			Logger.debug(TAG, "Service connection object = " + mConnection);
	}
	
	@Override
	public String toString(boolean includePin)
	{
		// Builds the token followed by " -key value" for each field, with keys lowercased; the pin
		// field is left out unless includePin is true. Example: token T with fields st=2 and pin,
		// and includePin false, gives "T -st 2".
		StringBuilder builder = new StringBuilder(20);
		builder.append(getToken());
		for (Map.Entry<String,String> entry : getAllFields()) {
			if (includePin || !entry.getKey().equals("pin"))
				builder.append(" -").append(entry.getKey().toLowerCase())
				.append(" ").append(entry.getValue());
		}	
		return builder.toString();
	}
}
