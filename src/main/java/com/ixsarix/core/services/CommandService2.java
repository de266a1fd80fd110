package com.ixsarix.core.services;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.command.Command;
import com.zenrivio.command.CommandParser;
import com.zenrivio.commandService.BaseWSService;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.network.NetworkChecker;
import com.ixsarix.commands.LocationCommand;
import com.ixsarix.commands.WSBaseCommand;
import com.ixsarix.core.CommandExecutor;
import com.ixsarix.core.CoreInitializer;
import com.ixsarix.core.SubscriptionCheckThread;
import com.ixsarix.core.UserUpdateThread;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.dataStorage.WSConfigManager;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.MessageUtils;
import com.ixsarix.utils.QuaveVexIntents;

/**
 * Runs queued and stored commands. Each request is handled by intent action, and CommandExecutor
 * is implemented here.
 */
public class CommandService2
  extends BaseWSService
  implements CommandExecutor
{
  private static String TAG = "CommandService";

  /**
   * Null entries fail the instanceof test and are skipped, so a partly filled array is accepted.
   * Only WSBaseCommand instances run.
   */
  public void runIncomingCommands(final Command[] commands)
  {
    for (Command incoming:commands) {
      if ((incoming instanceof Command)) {
        if ((incoming instanceof WSBaseCommand)) {
          final WSBaseCommand command = (WSBaseCommand)incoming;
          if (command != null) {
            // Commands that ack over SMS run on AsyncExecutor. Others run on the calling thread
            // before the next entry.
            if (command.isAckOverSms()) {
              AsyncExecutor.execute(new Runnable() {
	            @Override
	            public void run() {
	              CommandService2.this.operationStart(CommandService2.TAG, "runIncomingCommands");
	              command.runCommand();
	              CommandService2.this.operationEnded(CommandService2.TAG, "Command Execution");

	            }
	          });
            } else {
              operationStart(TAG, "runIncomingCommands");
              command.runCommand();
              operationEnded(TAG, "Command Execution");
            }
            
            // For a command run in the background, this check can happen before that command
            // finishes.
            if ((command instanceof LocationCommand)) {
              Logger.debug(TAG, "Instance of tracking.");
              // show the tracking toast when the country is restricted, airplane mode is off
              // and a network is available or the phone is roaming
              TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
              // A missing airplane-mode setting reads as 0, which counts as off.
              if (WSConfigManager.isRestrictedCountry(this)
            		  && android.provider.Settings.System.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 0
            		  && (NetworkChecker.isNetworkAvailable(getApplicationContext()) || (tm != null && tm.isNetworkRoaming()))) {
            	  Logger.debug(TAG, "Showing tracking toast.");
            	  MessageUtils.showToast(this, Constants.ToastID.USER_BEING_TRACKED, 15000);
              }  	  
            }
          }
        }
      }
    }
  }
  
  @Override
  protected void handleRequest(final Intent intent) {
    if (Logger.isLoggable(TAG, Log.DEBUG))
    {
      Logger.debug(TAG, "intent = " + QuaveVexIntents.fromAction(intent.getAction()));
    }
    switch (QuaveVexIntents.fromAction(intent.getAction()))
    {
    case START_HEART_BEAT: 
    {
      boolean startHeartBeat = true;
      operationStart(TAG, "Heart beat");
      boolean serverActivated = PolicyManager.sharedInstance(this).isServerActivated();
      // With legacy support on, either server activation or local activation is enough. Otherwise
      // only server activation starts the heartbeat.
      if (ConfigManager.getInstance(this).getBooleanConfig(ConfigManager.Configuration.LEGACY_ACTIVATION_SUPPORT)) {
        if ((!serverActivated) && (!PolicyManager.sharedInstance(this).isActivated())) {
          startHeartBeat = false;
        } else {
          startHeartBeat = true;
        } 
      } else if (serverActivated) {
        startHeartBeat = true;
      } else {
        startHeartBeat = false;
      } 
      if (startHeartBeat)
      {
        boolean forceHeartBeat = intent.getBooleanExtra("Force Heart Beat", false);
        CoreInitializer coreInitializer = new CoreInitializer(getApplicationContext());
        coreInitializer.forceHeartBeat = forceHeartBeat;
        coreInitializer.start();
      }
      operationEnded(TAG, "Heart beat");
      break;
    } 
    // The thread is given this service. The operation started here is still open when this case
    // returns.
    case CHECK_SUBSCRIPTION: 
    {
      acquireWakeLock(getApplicationContext());
      operationStart(TAG, "check sub");
      SubscriptionCheckThread localSubscriptionCheckThread = new SubscriptionCheckThread(PolicyManager.sharedInstance(this), getApplicationContext(), this);
      localSubscriptionCheckThread.start();
      break;
    } 
    case ACTION_USER_UPDATE: 
    {
      acquireWakeLock(getApplicationContext());
      operationStart(TAG, "user update");
      UserUpdateThread userUpdateThread = new UserUpdateThread(PolicyManager.sharedInstance(this), getApplicationContext(), this);
      userUpdateThread.start();
      break;
    } 
    case HANDLE_NEW_REQ: 
    {
      operationStart(TAG, "handle new req");
      // The count defaults to 1. Up to that many commands are taken under the queue lock. For
      // example, a count of 3 with 2 queued gives {c1, c2, null}, and the null is skipped later.
      int i = intent.getIntExtra(QuaveVexIntents.HANDLE_NEW_REQ_EXTRA_NUM.toString(), 1);
      final Command[] commands = new Command[i];
      int k = 0;
      while (i != 0) {
        synchronized (mExecuteCommandQueue) {
          if (!mExecuteCommandQueue.isEmpty())
          {
            Command command = mExecuteCommandQueue.remove();
            commands[k] = command;
            k++;
          } 
          i--;
        } 
      } 
      runIncomingCommands(commands);
      operationEnded(TAG, "HANDLE_NEW_REQ");
      break;
    } 
    case GET_LOCATION: 
    {
      Command command1 = null;
      operationStart(TAG, "get location");
      try
      {
        // If parsing fails, the error is logged and nothing runs. The operation is still ended.
        command1 = CommandParser.parseOneCommandString(getApplicationContext(), PolicyManager.sharedInstance(this).getStoredLocationCommand(), "");
      } catch (Exception command) {
        Logger.error(TAG, "Error in parsing location command", command);
      }
      if (command1 != null) {
        Command[] tempCmd = new Command[] { command1 };
        runIncomingCommands(tempCmd);
      }
      operationEnded(TAG, "Location");
      break;
    } 
    default:
      break;
    }
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }
}
