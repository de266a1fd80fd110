/*
 * Runs a license check through RightsManagementAPI on a worker thread and acts on its result on
 * the main thread. startAuthCheck builds an AuthResultHandler bound to the main looper and an
 * AuthCheckThread; the thread posts the returned Bundle as message 1, and handleMessage passes it
 * to parseAuthBundle. parseAuthBundle stores the result code, then either starts an update check
 * or runs the expiry path, and its behavior branches on checkMode values 1 to 4. The expired flag
 * is persisted under AppExpiredOnLastCheck and read back as expiredBefore by the next check.
 * Separately, getRandomNextCheckTime picks a random future time for scheduling later checks.
 */
package com.jalmelio.auth;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.intel.android.log.Logger;
import com.zenrivio.activitystack.ActivitySelectors;
import com.zenrivio.activitystack.ActivityStackDelegate;
import com.zenrivio.csp.R;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.config.VsmGlobal;
import com.zenrivio.vsm.ext.SBMGlobal;
import com.zenrivio.vsm.ext.SbmAuthLicenseAdmin;
import com.zenrivio.wsstorage.ConfigManager;
import com.zenrivio.wsstorage.StateManager;
import com.jalmelio.update.SbmUpdateController;

import java.util.Calendar;
import java.util.Random;

import jp.co.garleren.rightsmanagement.RightsManagementAPI;

/**
 * @class SbmAuthManager
 * @brief runs the SBM license check and handles its result
 */
public class SbmAuthManager {
	
    
	/*
	 * returns a random integer in [least, max).
	 */
	public static int randomInRange(int least, int max){
		// Returns a value in [least, max); the range must be positive, since Random.nextInt throws
		// IllegalArgumentException for a zero or negative bound. For least 0 and max 86400 the
		// result is 0 to 86399.
		int range = max - least;
		int randomInt = least + (int)(new Random(System.currentTimeMillis()).nextInt(range));
		Logger.debug("SbmAuthManager", "gen random inteter = " + randomInt + " between [" + least + ", " + max + ")");
		return randomInt;
	}
	
	/*
	 * next auth check time is random between (0 - 24 hours) of today.
	 * If less than current time its added to next day.
	 */
	public static long getRandomNextCheckTime(){
		long retVal = 0;
		int randomSeconds = 0;
		
        // Starts from the current date and time; only hour, minute and second are replaced below,
        // so the date stays today until the comparison at the end.
        Calendar calNext = Calendar.getInstance();

        //generate a random second of the day.
        randomSeconds = randomInRange(0, 86400);
        // Splits the second of the day into clock fields: for 45296, hours is 12, minutes is (2096
        // / 60) = 34 and seconds is (2096 % 60) = 56, giving 12:34:56.
        int randomHours = randomSeconds / 3600;
        //update hours.
        calNext.set(Calendar.HOUR_OF_DAY, (randomHours));
        //update minutes
        calNext.set(Calendar.MINUTE, (randomSeconds % 3600) / 60);
        //update seconds
        calNext.set(Calendar.SECOND, (randomSeconds % 3600) % 60);
        // A time already passed today, or equal to now, moves to the same clock time tomorrow, so
        // the returned time lies after the moment of the call.
        if (calNext.getTimeInMillis() <= System.currentTimeMillis()){
            //if generated randomseconds is below current time of day, add it up to next day
            calNext.add(Calendar.DATE, 1);
        }
        retVal = calNext.getTimeInMillis();
        return retVal;
	}
	/**
	* starts the BBSS auth status check on a background thread.
	*/
	public static void startAuthCheck(Context context, int checkMode, AuthListener l, boolean silentMode){
		// Defaults showUI to true.
		startAuthCheck(context, checkMode, l, silentMode, true);
	}		
	public static void startAuthCheck(Context context, int checkMode, AuthListener l, boolean silentMode, boolean showUI){
		// With a null context nothing starts and the listener is never called.
		if (context != null) {
			// The handler is bound to the main looper, so parseAuthBundle and the listener
			// callbacks run on the main thread, not on the worker thread.
			AuthResultHandler resultHandler = new AuthResultHandler(context.getMainLooper(), context, checkMode, l, silentMode, showUI);
			AuthCheckThread thread = new AuthCheckThread(context, resultHandler);
			thread.start();
		}
	}
/* Listener to be notified when BBSS finished expiry check
 * 
 */
public interface AuthListener{
	/**
	 * Called from parseAuthBundle on the main thread, and only when checkMode is 1 or 3; a failed
	 * check with a null bundle counts as permitted.
	 */
	public void onSbmAuthPermitted();
	public void onSbmAuthRejected();
}
	/*
	 * thread that queries BBSS for the license status
	 */
	private static class AuthCheckThread extends Thread{
		private Context context = null;
		private AuthResultHandler resultHandler = null;
		public AuthCheckThread(Context context, AuthResultHandler resultHandler){
			this.context = context;
			this.resultHandler = resultHandler;
		}
		@Override
		public void run(){
			if (context != null && resultHandler != null) {
				// prepare gives this worker thread its own message queue, which Looper.loop runs
				// at the end.
				Looper.prepare();
				Bundle bundle = null;
				String productVer = null;

				PackageInfo pi;
				try {
				    // If the version lookup fails, the exception is swallowed and productVer stays
				    // null, which is still passed to checkLicense.
				    pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				    productVer = pi.versionName;
				    Logger.debug("SbmAuthManager", "Product Ver = "+productVer);
				} catch (Exception e) {
				}
			
				//context for bbss lib, Product Name and Product Ver 
				bundle = RightsManagementAPI.checkLicense(context, "SBMAND0001", productVer);
			
				// Message code 1 is the only one handleMessage dispatches to parseAuthBundle; the
				// bundle may be null, which parseAuthBundle treats as a failed check.
				resultHandler.obtainMessage(1, bundle).sendToTarget();
			
				// loop() runs this thread's queue and does not return while the looper is running.
				Looper.loop();
			}
		}
	}
	
	/**
	 * Receives the license Bundle on the main looper and applies it: it records the outcome,
	 * notifies the listener, shows or hides expiry UI and may close activities or end the process.
	 * It holds one check's settings; allowUi can be switched off during parsing when checkMode is
	 * 3.
	 */
	private static class AuthResultHandler extends Handler{
		private Context context = null;
		private AuthListener listener = null;
		private int checkMode = 1;
		private boolean silent = false;
		private boolean allowUi = true;
		private StateManager stateManager = null;
		public AuthResultHandler(Looper looper, Context context, int checkMode, AuthListener listener, boolean silent, boolean allowUi){
			super(looper);
			this.context = context;
			this.checkMode = checkMode;
			this.listener = listener;
			this.silent = silent;
			this.allowUi = allowUi;
			stateManager = StateManager.getInstance(context);
		}
		
		/**
		 * Stores either 0 after a success or the detailCode after a failure, so the preference
		 * holds the last outcome; commit writes synchronously on the main thread, and mode 0 is
		 * MODE_PRIVATE.
		 */
		private void saveLicenseValue(int licenseValue){
			if (context == null){
				Logger.warn("SbmAuthManager", "mContext itself is null!");
				return;
			}
			Logger.debug("SbmAuthManager", "adding to shared pref = " + licenseValue);
			SharedPreferences settings = context.getSharedPreferences("sbm_license_file", 0);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("sbm_license_value", licenseValue);
			editor.commit();
		}		
		
		/**
		 * Removes notification 202, the one posted by showExpiryNotification.
		 */
		private void hideExpiryNotification(Context context){
		    SBMGlobal.cancelNotifyOnStatusBar(context, 202);
		}
		
		private void startExpiryAlert(Context context, int dialogResId, String subscribeURL){
            // A dialogResId of -1 means no dialog; handleExpiry is called with 1, 2 or 3.
            if(context != null && dialogResId != -1){
                Intent expiryDialog = SbmExpiryAlert.buildIntent(context, dialogResId, subscribeURL);
                context.startActivity(expiryDialog);
            }
		}
		
		/**
		 * For a non-null context it first marks the product expired, forbids the app and closes it
		 * asynchronously; then checkMode picks the UI. Mode 1 shows an alerting notification (if
		 * showUI) and, unless silent, the alert dialog; mode 2 shows a quiet notification only
		 * when the app was not already expired at the last check; mode 3 shows a quiet
		 * notification; mode 4 shows an alerting notification and opens the dialog regardless of
		 * silent. Other modes get no UI.
		 */
		private void handleExpiry(Context context, int checkMode, boolean silent, boolean showUI, int dialogResId, String subscribeURL, boolean expiredBefore){
    	    if (context != null){
    	        SBMGlobal.expireProduct(context);
    	        VsmGlobal.forbiddenApp(context, true);
    	                	        
    	        VsmGlobal.closeAppAsync(context);
    	        
    	        if (checkMode == 1){
                    if(showUI)
                        showExpiryNotification(context, true, dialogResId, subscribeURL);
                    if (!silent){
                        startExpiryAlert(context, dialogResId, subscribeURL);
                    }
    	        }
    	        else if (checkMode == 2){
    	            if (!expiredBefore){
    	                if(showUI)
    	                    showExpiryNotification(context, false, dialogResId, subscribeURL);
    	            }
    	        }
    	        else if (checkMode == 3){
    	            if (showUI)
    	                showExpiryNotification(context, false, dialogResId, subscribeURL);
    	        }
    	        else if (checkMode == 4){
                    if (showUI)
                        showExpiryNotification(context, true, dialogResId, subscribeURL);
    	            startExpiryAlert(context, dialogResId, subscribeURL);
    	        }
    	    }
		}
		
		/**
		 * Returns without posting when the context is null, the id is -1 or no message exists for
		 * the id. Before posting notification 202 it cancels notifications 201 and 210 and the
		 * memory-resident icon, and after posting it finishes all activities; showAlert is passed
		 * through to showNotifyOnStatusBar.
		 */
		private void showExpiryNotification(Context context, boolean showAlert, int dialogResId, String subscribeURL){
			if (context == null || dialogResId == -1){
				return;
			}
			//here we will launch new intent with expiry related message on click
			String message = SbmExpiryAlert.getDialogMessage(context, dialogResId);
			if (message != null){
				// FLAG_UPDATE_CURRENT with request code 0 replaces the extras of an existing
				// matching PendingIntent, so the notification opens the latest dialog id and URL.
				PendingIntent intent = PendingIntent.getActivity(context, 
														0, 
														SbmExpiryAlert.buildIntent(context, dialogResId, subscribeURL), 
														PendingIntent.FLAG_UPDATE_CURRENT);
				SBMGlobal.cancelNotifyOnStatusBar(context, 201);
				SBMGlobal.cancelNotifyOnStatusBar(context, 210);			
				SBMGlobal.cancelMemoryResidentIcon(this.context);
				SBMGlobal.showNotifyOnStatusBar(context, 
												202, 
												intent, 
												message,
												R.drawable.shell,
												true,
												showAlert);
				closeAllActivities();
			}
		} 
		
		/**
		 * Reads expiredBefore from VsmConfig before anything changes, then sets expired from the
		 * result and runs the per-mode steps below; expired is written back at the end for the
		 * next check.
		 */
		private void parseAuthBundle(Bundle extras){
			boolean expired = false;
			
			Logger.debug("SbmAuthManager", "parseAuthBundle");
            VsmConfig config = VsmConfig.getInstance(this.context.getApplicationContext());
            //get last known expiration status of application
            boolean expiredBefore = config.getBoolValue("APP", "AppExpiredOnLastCheck", false);
		
			Logger.debug("SbmAuthManager", "expiredBefore = " + expiredBefore);
			Logger.debug("SbmAuthManager", "m_checkMode = " + checkMode);
			// A null bundle skips all result handling, so expired stays false and the later steps
			// treat the app as licensed.
			if (extras != null) {
				int resultCode = extras.getInt("resultCode");
				Logger.debug("SbmAuthManager", "SBM BBSS, codeResult = " + resultCode);
				
				// resultCode 0 is handled as a valid license without reading detailCode.
				if(resultCode == 0){
				    saveLicenseValue(resultCode);
				    startUpdateThread();
				}else{
					Bundle detailBundle = extras;
					int codeDetail = detailBundle.getInt("detailCode");
					Logger.debug("SbmAuthManager", "SBM BBSS, codeDetail = " + codeDetail);
					saveLicenseValue(codeDetail);
					String signupUrl = null;
					// Detail codes 0, 1, 7, 8, 12 and any unlisted code continue with an update
					// check; 2, 5, 11 and 13 expire with dialog 1 and the bundle's signupUrl; 6
					// and the three negative codes expire with dialog 3, no URL and showUI forced
					// true; 4 expires with dialog 2 and the configured subscribe URL.
					switch(codeDetail){
						case 1:
						case 7:
						case 8:
						case 0:	
						case 12:
							startUpdateThread();							
							break;
						case 2:
						case 13:
						case 11:
						case 5:
						    // In mode 3 this clears the allowUi field for the rest of this
						    // handler's life, so the expiry notification is not shown.
						    allowUi = ((checkMode==3)? false:allowUi);
							expired = true;
							signupUrl = detailBundle.getString("signupUrl");
							handleExpiry(context, checkMode, silent, allowUi, 1, signupUrl, expiredBefore);
							if (stateManager.hasEULABeenAccepted())
								SBMGlobal.cancelMemoryResidentIcon(this.context);
							break;
						case -1073741568:
						case -1073741567:
						case -1073741566:
						case 6:
							expired = true;
							if (stateManager.hasEULABeenAccepted())
								SBMGlobal.cancelMemoryResidentIcon(this.context);
							closeAllActivities();							
							// Activities are closed before handleExpiry, and showUI is passed as
							// true regardless of allowUi.
							handleExpiry(context, checkMode, silent, true, 3, null, expiredBefore);
							break;
						
						case 4:
						    allowUi = ((checkMode==3)? false:allowUi);
							expired = true;
							signupUrl = ConfigManager.getInstance(context).getSubscribeURL();
							// When no subscribe URL is configured, expired is still set but
							// handleExpiry is skipped, so this call does not mark the product
							// expired.
							if (signupUrl != null)
							    handleExpiry(context, checkMode, silent, allowUi, 2,signupUrl, expiredBefore);
							else
							    Logger.error("SbmAuthManager", "Can't get the URL to buy SBM subscription");
							break;							
						default:
							startUpdateThread();							
							Logger.error("SbmAuthManager", "SBM BBSS returned wrong details code: " + codeDetail);
							break;
					}
				}
			}else{
				Logger.error("SbmAuthManager", "SBM: check auth failed");
			}
			// Mode 1 only notifies the listener; mode 3 notifies it and then either ends the
			// process or shows the icon; mode 2 reacts to a change since the last check.
			if (checkMode == 1){
				if (listener != null){
					if (expired){
						listener.onSbmAuthRejected();					
					}else{
						listener.onSbmAuthPermitted();
					}
				}				
			}
			else if (checkMode == 3){
				// Any exception from the listener or icon calls is swallowed here, so the shared
				// steps after this block still run.
				try{
					if (listener != null){
						if (expired){
							listener.onSbmAuthRejected();
						} else{
							listener.onSbmAuthPermitted();					
						}
					}	
					if (expired ){
					    if (stateManager.hasEULABeenAccepted()){
					        SBMGlobal.cancelMemoryResidentIcon(this.context);
					        closeAllActivities();
					        // Ends the process only after the EULA was accepted; otherwise
					        // execution continues to the shared steps below.
					        android.os.Process.killProcess(android.os.Process.myPid());
					    }
			        }else{
			            if (stateManager.hasEULABeenAccepted()){
			                Logger.debug("SbmAuthManager", "showMemoryResidentIcon");
			                SBMGlobal.showMemoryResidentIcon(this.context);
			            }
			        }			        
				} catch (Exception ex){
					
				}
			}else if(checkMode == 2){
			    // Example: the last check stored true and this one is valid, so the icon returns
			    // (after EULA acceptance), the expiry notification is removed and the subscription
			    // restarts.
			    if(!expired && expiredBefore){//restarted in a valid state after having expired
			        if (stateManager.hasEULABeenAccepted()){
                        Logger.debug("SbmAuthManager", "!expiredNow && expiredBefore showMemoryResidentIcon");
                        SBMGlobal.showMemoryResidentIcon(this.context);
                    }
                    hideExpiryNotification(context);
                    SBMGlobal.startSubscription(context);
			    }
			    // An expired result in mode 2 cancels the icon and ends the process without the
			    // EULA check used in mode 3.
			    if(expired){
			        //if statusExpired, just kill process directly
			        SBMGlobal.cancelMemoryResidentIcon(this.context);
			        android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
			    }
			}
			
			Logger.debug("SbmAuthManager", "expiredNow = " + expired);
			// For every mode, an expired result stops scheduled checks through
			// SbmAuthLicenseAdmin, while a valid one removes the expiry notification and restarts
			// the subscription.
			if (expired){
				if (stateManager.hasEULABeenAccepted())
					SBMGlobal.cancelMemoryResidentIcon(this.context);
				SbmAuthLicenseAdmin admin = SbmAuthLicenseAdmin.getInstance(this.context);
				if (admin != null)
					admin.stopScheduledCheck();
			} else {
				hideExpiryNotification(context);
				SBMGlobal.startSubscription(context);
			}
			
			// Stored as the string "true" or "false"; the next parseAuthBundle reads it back as
			// expiredBefore.
			config.setValue("APP", "AppExpiredOnLastCheck", Boolean.toString(expired));
		}
		
		/**
		 * Mode 4 sets the controller to show a dialog and opens a progress screen with the update
		 * message before the check; other modes start the check directly. Both branches pass
		 * !silent to startUpdateCheck.
		 */
		private void startUpdateThread(){
			Logger.debug("SbmAuthManager", "starting update thread..mode = " + checkMode);
			if (checkMode == 4){
				SbmUpdateController.getInstance().setShouldShowDialog(true, checkMode);
				
				String message = context.getResources().getString(com.zenrivio.vsm_android_sbm.R.string.update_msg);
				Intent updateIntent = SbmExpiryAlert.buildProgressIntent(context, "", message);
				context.startActivity(updateIntent);
				SbmUpdateController.getInstance().startUpdateCheck(context, !silent, checkMode);
			}else{
				SbmUpdateController.getInstance().startUpdateCheck(context, !silent, checkMode);	
			}
		}
		
		/*
		 * close any running Activities..
		*/
		public void closeAllActivities(){
			// Finishes every activity matched by ActivitySelectors.Any through a new
			// ActivityStackDelegate.
			ActivityStackDelegate activityStack = new ActivityStackDelegate(context);
			activityStack.finishActivities(ActivitySelectors.Any);
		}
		@Override
		public void handleMessage(Message msg){
			
			// Exceptions from parsing are caught and printed so they do not reach the main looper;
			// message codes other than 1 go to Handler's default handling.
			try{
			if (msg != null){
				switch(msg.what){
					case 1:
						parseAuthBundle((Bundle)msg.obj);
						break;
			
					default:
					    super.handleMessage(msg);
						break;
				}
			}
			}catch(Exception ex){
			    ex.printStackTrace();
			}
		}
	}
	
}
