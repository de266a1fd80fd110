/*
 * Drives what happens once activation succeeds. A lazily created singleton, bound to the first
 * ActivationActivity passed in, records policy flags, picks the next screen to launch and then
 * finishes the activity. startPostActivationProcesses takes one of several routes: the
 * subscription-key screen, the welcome or quick-tour screens, the main menu or a configured
 * action, or an OOBE exit broadcast. It then marks the device activated, notifies the wearable and
 * posts the remaining broadcasts and device-admin setup to the main looper. Because getInstance
 * ignores its argument once an instance exists, setInstanceToNull must be called before a new
 * activity can get its own instance.
 */
package com.zenrivio.activation;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.intel.android.log.Logger;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.oobe.OOBEService;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.managers.DeviceManager2;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.Constants;
import com.ixsarix.utils.DeviceIdUtils;
import com.ixsarix.utils.DisplayUtils;
import com.ixsarix.utils.QuaveVexIntents;
import com.lorberia.sync.WearSyncManager;

public class SendActivationState {
	private static final String TAG = "SendActivationState";

    /**
     * Shared instance; it keeps the activity it was built with referenced until setInstanceToNull
     * clears it.
     */
    private static SendActivationState mInstance = null;
    final ActivationActivity mActivity;
    
    private MessageHandler mMessageHandler;
    ActivationManager mActivationManager;
    ConfigManager mConfigManager;
    RegPolicyManager mPolManager;
    Context mContext;
    ActivationFlowHelper mActivationFlowHelper;   
    
    /**
     * Captures the application context and the manager singletons once; the flow helper and
     * message handler are also built around this activity.
     */
    private SendActivationState(ActivationActivity activity) {
    	mActivity = activity;

    	mContext = mActivity.getApplicationContext();
        mConfigManager = ConfigManager.getInstance(mContext);
        mPolManager = RegPolicyManager.getInstance(mContext);
        mActivationManager = ActivationManager.getInstance(mContext);
        mActivationFlowHelper = ActivationFlowHelper.getInstance(mContext, mActivity);
        mMessageHandler = MessageHandler.getInstance(mContext, mActivity);
    }

    /**
     * Synchronized so concurrent first calls build only one instance; later calls return that
     * instance even when passed a different activity.
     */
    public static synchronized SendActivationState getInstance(ActivationActivity activity) {
    	if (mInstance == null ) {
    		mInstance = new SendActivationState(activity);
    	}
    	return mInstance;
    }
  /**
   * Pushes the current notification state to the wearable sync manager, using the application
   * context.
   */
  private void sendWearNotification(){
        WearSyncManager wearSync=WearSyncManager.getInstance();
        wearSync.sendNotificationState(mContext);
    }
    
    /**
     * Drops the shared instance so the next getInstance call builds one around the new activity;
     * unlike getInstance, this is not synchronized.
     */
    public static void setInstanceToNull(){
    	mInstance=null;
    }
   
    /**
     * Runs after a successful activation and ends by finishing the activity, so each branch only
     * starts the next screen and never waits on it.
     */
    void startPostActivationProcesses() {
    	 ActivationManager.setCSPData(mContext);
         // Forced subscription-key entry needs all three: forcing configured, sub keys enabled and
         // a trial product. The current PIN and a from-activation flag are passed to the key
         // screen.
         if ((mConfigManager.getBooleanConfig(ConfigManager.Configuration.FORCE_SUB_KEY_DURING_ACTIVATION)
                 && mConfigManager.getBooleanConfig(ConfigManager.Configuration.SUB_KEY_ENABLED)
                 && mConfigManager.isTrial())) {
             mPolManager.setForceSubKey(true);
             
             mActivity.startActivity(
                     QuaveVexIntents.SHOW_ENTER_SUBKEY_ACTIVITY.toIntent(mContext)
                     .putExtra(QuaveVexIntents.SHOW_ENTER_SUBKEY_ACTIVITY_PIN_EXTRA.toString(), mActivity.mDeviceAndPinState.getWSPIN())
                     .putExtra(QuaveVexIntents.SHOW_ENTER_SUBKEY_ACTIVITY_FROM_ACT_EXTRA.toString(), true)
                     );
             Logger.debug(TAG, "Starting sub key activity");
         } else if(!mActivity.getIntent().getBooleanExtra("IS_OOBE_ACTIVATION", false)){
        	 if (!OOBEService.isOOBETriggerred()) {
             	mPolManager.setShowingWelcomeScreen(true);
                 boolean isForceReg = mConfigManager.getBooleanConfig(ConfigManager.Configuration.FORCE_REGISTRATION);
                 boolean shownWelcome = RegPolicyManager.getInstance(mContext).
                 		haveShownWelcomeScreen();
                 
                 
                 // The welcome route needs four things: not preinstalled, either PIN creation
                 // configured or not a reactivation, welcome not shown yet, and forced
                 // registration on. For example, a fresh non-preinstalled install with forced
                 // registration and no welcome shown yet takes this branch.
                 if((!mPolManager.isPreInstalled() && (mConfigManager.getBooleanConfig(ConfigManager.Configuration.
                 		CREATE_PIN) || !mPolManager.isReactivation()) && !shownWelcome && isForceReg)) {
                 	// With the MLS quick tour configured, go straight to the main menu if the tour
                 	// is already done. Otherwise set the keycard email screen flag and start the
                 	// tour with the extra value 2.
                 	if (mConfigManager.shouldShowMLSQuickTour()){
                 		if (StateManager.getInstance(mActivity).isMLSQuickTourCompleted()){
                 			mActivity.startActivity(QuaveVexIntents.SHOW_MAIN_MENU.toIntent(mContext));
                 		}
                 		else {
                 			Logger.debug(TAG, "MLS, Showing quick tour...");
                            StateManager.getInstance(mActivity).setShowMLSKeycardEmailScreen(true);
    	                    Intent intent =  QuaveVexIntents.SHOW_MLS_QUICKTOUR.toIntent(mActivity);
    	                    intent.putExtra("INTENT_EXTRA_MLS_TOUR", 2);
    	                    mActivity.startActivity(intent);

    	                }
                 	}
                 	else{
	                 	Logger.debug(TAG, "Showing Welcome screen now");
	                    mActivity.startActivity(
	                            QuaveVexIntents.SHOW_QUICKTOUR.toIntent(mContext)
	                            .putExtra(QuaveVexIntents.SHOW_WELCOME_PIN_EXTRA.toString(), mActivity.mDeviceAndPinState.getWSPIN())
	                            );
                 	}
                 }else{
                 	// Outside the welcome route the MLS tour is marked completed instead of shown,
                 	// while the keycard email screen flag is still set.
                 	if (mConfigManager.shouldShowMLSQuickTour() && !StateManager.getInstance(mActivity).isMLSQuickTourCompleted()){
                 		if(Logger.isLoggable(TAG, Log.DEBUG)){
                 			Logger.debug(TAG, "MLS, enabling the uptrade (provisioning email screen) for MLS quick tour...");
                 		}
                 		StateManager.getInstance(mActivity).setMLSQuickTourCompleted(true);
                 		// set the provisioning email screen showing status to true
                 		StateManager.getInstance(mActivity).setShowMLSKeycardEmailScreen(true);
                 	}                 	
                 	// A stored post-activation action takes precedence over the main menu, but
                 	// only when the product is not in full mode.
                 	String onActivationAction = mActivationManager.getActionAfterActivation();
                 	if (onActivationAction != null && !mConfigManager.isFullMode()) {
                 		Intent intent = InternalIntent.get(mActivity, onActivationAction);
                        mActivity.startActivity(intent);
                 	} else {
                 		mActivity.startActivity(QuaveVexIntents.SHOW_MAIN_MENU.toIntent(mContext));
                 	}
                 }
        	 }
         } else{//LGE OOBE 
        	 // Activation started with the OOBE extra: clear the OOBE flag and broadcast the exit
        	 // action instead of starting a screen.
        	 mPolManager.setShowingWelcomeScreen(true);
             CommonPhoneUtils.setOobeFlag(mContext, false);
        	 Intent i =  new Intent("com.zenrivio.action.LGE_OOBE_EXIT"); 
        	 i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	 mActivity.sendBroadcast(i);
        	 Logger.debug(TAG, "Intent with action com.zenrivio.action.LGE_OOBE_EXIT has been broadcast.");
         }

         Logger.debug(TAG, "setActivated ");
         // Activation is recorded after the next screen has been chosen, whichever branch ran.
         mPolManager.setActivated(true);
         
         //send notification to wearable
         sendWearNotification();
         try {
         // The rest is posted to the main looper rather than run inline, and the handler is stored
         // on the activity. The catch covers only creating and posting the handler, not failures
         // inside run().
         mActivity.mHandler = new Handler(Looper.getMainLooper());
         mActivity.mHandler.post(new Runnable() {
        	@Override
        	public void run() {
                	mContext.sendBroadcast(QuaveVexIntents.REGISTRATION_COMPLETE.toIntent(mContext));
                 //Set service up after activation
                 mContext.sendBroadcast(QuaveVexIntents.SCHEDULE_SERVICE.toIntent(mContext));
                 // Reads the registration object from the activity, so the activity must still
                 // hold it when this message runs.
                 mActivity.mRegistration.setupServiceAfterActivation(mContext);
                 Logger.debug(TAG, "After setupServiceAfterActivation");
                 ConfigManager configManager = ConfigManager.getInstance(mContext);
                 // Device admin is requested only when all of these hold: an old-style
                 // administrator config, API level 16 or higher, a free-unlimited or non-free
                 // product, admin not yet active, and the EWS component enabled.
                 if (configManager.isOldDeviceAdministrator()) {
                     boolean mIsFree = mConfigManager.getBooleanConfig(ConfigManager.Configuration.IS_FREE_UNLIMITED_PRODUCT);
                     if (DeviceIdUtils.getSdkVersion(mContext) >= Build.VERSION_CODES.JELLY_BEAN
                             &&  (mIsFree || !mConfigManager.isFree())
                     	     && !DeviceManager2.getInstance(mActivity).isAdminActive()
                     	     && MSSComponentConfig.EWS.isEnabled(mActivity)) {
                     		DeviceManager2.getInstance(mActivity).enableAdmin(mActivity);
                     	// Checks again after enableAdmin and shows a long toast if admin is still
                     	// inactive.
                     	if(!DeviceManager2.getInstance(mActivity).isAdminActive()){
							DisplayUtils.showToast(mActivity,Constants.ToastID.ACENTER_DEVICE_ADMIN , Toast.LENGTH_LONG);
						}
                     }
                 }

                     /* Load third party app entitlements, install and register them*/
                    	Logger.debug(TAG, "building third party apps");
                        mContext.sendBroadcast(QuaveVexIntents.LOAD_THIRD_PARTY_APPS.toIntent(mContext));
                 
                 /* Clear the register-now notification once registration is complete */
                 NotificationTray nT = NotificationTray.getInstance(mContext);
                 nT.cancel(mContext.getResources().getInteger(R.integer.ws_ntf_register_now_id));
        	 	}
         });
         } catch (Exception e) {
        	 	Logger.debug(TAG, "Exception in post activation handler.");
         }
         
         // Finishes immediately; the posted runnable runs later and uses the application context
         // for its broadcasts.
         mActivity.finish();
     }

    void displayErrorOnTimeOut() {
     	/* Display the timeout error, the SMS variant when activation is sent over SMS */
         if (!mConfigManager.getBooleanConfig(ConfigManager.Configuration.SEND_TACTIVATE_OVER_SMS)) {
             // Both timeout dialogs are shown with the same false flag; only the dialog id
             // differs.
             mMessageHandler.displayMessage(mActivity, Constants.DialogID.ACTIVATION_ERROR_TIMEOUT, false );
         } else {
             mMessageHandler.displayMessage(mActivity, Constants.DialogID.ACTIVATION_SMS_ERROR_TIMEOUT, false );
         }
     }
}
