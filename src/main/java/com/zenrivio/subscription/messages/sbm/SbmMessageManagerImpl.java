/*
 * Chooses and raises the user-facing response to an SbmSubscription flow for three triggers
 * (application intent, scheduled check, system intent) and drives the billing status and purchase
 * round trip that may follow. The show* entry points record the flow in mFlow, then combine
 * showNotification, showDialog, stopping the CSP services and SBMGlobal.expireProduct according to
 * the flow. Billing outcomes arrive as local broadcasts whose receivers are registered in
 * initialize(); they read a boolean "SUCCESS" extra and either restart the subscription or expire
 * the product. The static flags displayGIABDialog, displayGIABNotification and doOfflineCheck, and
 * the giabStatusCheck* fields, are shared between the show* methods, checkGIABOffline and those
 * receivers, so they must be set before the billing activity or service is started.
 * actionCompleted closes each path by updating the pending-action flags on
 * SubscriptionBroadcastReceiver and waking threads waiting on this instance.
 */
package com.zenrivio.subscription.messages.sbm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;

import com.intel.android.log.Logger;
import com.alvavo.csp.services.CSPSchedulerService;
import com.zenrivio.activitystack.ActivityStack;
import com.zenrivio.activitystack.ActivityStackDelegate;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.csp.R;
import com.zenrivio.csp.service.CSPClientService;
import com.zenrivio.csp.service.GcmIntentService;
import com.zenrivio.fragment.FragmentExActivity;
import com.zenrivio.purchase.google.PartnerPurchaseActivity;
import com.zenrivio.purchase.google.PartnerPurchaseCheckIntentService;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.subscription.ApplicationControl;
import com.zenrivio.subscription.SubscriptionBroadcastReceiver;
import com.zenrivio.subscription.SubscriptionManagerImpl;
import com.zenrivio.subscription.SubscriptionQueryStorage;
import com.zenrivio.subscription.messages.MessageManager;
import com.zenrivio.subscription.messages.SubscriptionQueryResultHandlerDialogBuilder;
import com.zenrivio.subscription.messages.SubscriptionQueryResultHandlerDialogBuilder.DialogType;
import com.zenrivio.subscription.messages.SubscriptionQueryResultHandlerDialogFragment;
import com.zenrivio.subscription.sbm.SbmSubscription;
import com.zenrivio.subscription.sbm.SbmSubscriptionReport;
import com.zenrivio.vsm.ext.SBMGlobal;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.activities.GIABSetupDialogActivity;
import com.ixsarix.activities.SBMManageSpaceActivity;

import java.util.HashMap;

public final class SbmMessageManagerImpl extends MessageManager<SbmSubscription> {

	/**
	 * Used as log tag, as the name given to threads running the UI runnables, and as a prefix in
	 * the exception messages thrown by parseSubscription.
	 */
	private static final String	TAG					= SubscriptionManagerImpl
															.getTag(SbmMessageManagerImpl.class);

	/**
	 * Flow currently being handled; NA after initialize(), set by the show* methods and
	 * parseSubscription, and read later by the dialogs, the notification and the receivers, which
	 * therefore see whichever flow was stored last.
	 */
	private SbmSubscription.Flow							mFlow;
	/**
	 * Flow to string resource for notification text and dialog message; initialize() fills it with
	 * the three INVALID flows, the same set isUIFlowSupported accepts, so lookups behind that
	 * check find an entry.
	 */
	private HashMap<SbmSubscription.Flow, Integer>         		mFlowMessageMap;
	/**
	 * Flow to button layout used by buildDialog: INVALID1 and INVALID2 get OK and Cancel, INVALID3
	 * gets OK alone.
	 */
	private HashMap<SbmSubscription.Flow, SubscriptionQueryResultHandlerDialogBuilder.DialogType> 			mFlowDialogTypeMap;
	/**
	 * Foreground activity looked up again each time a dialog or setup screen is to be shown;
	 * buildDialog and the dialog button handlers read whatever was stored last.
	 */
	private FragmentExActivity							mActivity;
	private DialogInterface.OnCancelListener			mDialogCancelListener;
	private DialogInterface.OnDismissListener			mDialogDismissListener;
	private DialogInterface.OnKeyListener				mDialogKeyListener;
	private DialogInterface.OnClickListener				mDialogNegativeButtonClickListener;
	private DialogInterface.OnClickListener				mDialogNeutralButtonClickListener;
	private DialogInterface.OnClickListener				mDialogPositiveButtonClickListener;
	/**
	 * Stored from the subscription on INVALID1 paths and opened by the OK buttons; while it is
	 * null tryLaunchBrowser just logs and returns.
	 */
	private String										mSignupUrl;
    SubscriptionQueryStorage 	    			mSubscriptionStorage = new SubscriptionQueryStorage(mApplicationContext);
    /**
     * Extra keys sent to PartnerPurchaseActivity and PartnerPurchaseCheckIntentService: doGiab
     * sets one of SHOW_DIALOG or GET_STATUS_ONLY to pick the mode, and QUERY_SKU_DETAILS carries
     * the querySku argument.
     */
    private static final String SHOW_DIALOG = "SHOW_DIALOG";
    private static final String GET_STATUS_ONLY = "GET_STATUS_ONLY";
    private static final String QUERY_SKU_DETAILS = "QUERY_SKU_DETAILS";
    /**
     * Static so every instance and receiver shares them. Example: a scheduled INVALID2 check sets
     * dialog false, notification true and offline false, so a failed status result posts the
     * notification and, because neither dialog nor offline is set, expires the product and
     * completes.
     */
    private static boolean displayGIABDialog = false;
    private static boolean displayGIABNotification = false;
    private static boolean doOfflineCheck = false;
    /**
     * Handshake with checkGIABOffline: the setup and status receivers store the result and then
     * set Complete, which ends the one-second polling loop.
     */
    private static boolean giabStatusCheckResult = false;
    private static boolean giabStatusCheckComplete = false;
    /**
     * Set when the offline wait is interrupted; while true, giabPurchaseStatusResult skips its
     * success branch. No code in this class sets it back to false.
     */
    private static boolean giabStatusCheckFailed = false;
    /**
     * Each action is the IntentFilter of one receiver registered in initialize(); senders must
     * broadcast through LocalBroadcastManager with this exact action and a boolean "SUCCESS"
     * extra.
     */
    private static final String PARTNER_SETUP_RESULT = "com.quavevex.suite.PARTNER_SETUP_RESULT";
    private static final String PARTNER_PURCHASE_STATUS_RESULT = "com.quavevex.suite.PARTNER_PURCHASE_STATUS_RESULT";
    private static final String PARTNER_PURCHASE_RESULT = "com.quavevex.suite.PARTNER_PURCHASE_RESULT";

	/**
	 * initialize() runs inside the constructor, so the three broadcast receivers are registered as
	 * soon as an instance exists.
	 */
	public SbmMessageManagerImpl(Context context) {
		super(context);

		initialize();
	}

	/**
	 * The AttributeSet is ignored; construction is identical to the single-argument constructor.
	 */
	public SbmMessageManagerImpl(Context context, AttributeSet attributeSet) {
		this(context); 
	}
	
	/**
	 * Starts a billing status check and blocks the calling thread until a receiver reports back,
	 * returning the reported success. syncCall true starts PartnerPurchaseCheckIntentService
	 * without a SKU query; false launches PartnerPurchaseActivity in status-only mode.
	 * LocalBroadcastManager delivers asynchronous broadcasts on the main looper, so calling this
	 * on the main thread would keep the receivers from ever running and the loop from ending.
	 */
	private boolean checkGIABOffline(boolean syncCall){
		if (Logger.isLoggable(TAG, 3)) {
			Logger.debug(TAG, "Checking GIAB offline");
		}
		
		// Flags are cleared before the check starts so a completion left over from an earlier
		// check cannot end this wait at once, and so a failed result shows neither the purchase
		// dialog nor the notification.
		displayGIABDialog = false;
		displayGIABNotification = false;
		// With doOfflineCheck set, the setup and status receivers skip their close or expire steps
		// and leave that decision to the caller of this method.
		SbmMessageManagerImpl.doOfflineCheck = true;
		giabStatusCheckResult = false;
		giabStatusCheckComplete = false;
		
		if (syncCall) {
	        Intent giabCheck = new Intent(mApplicationContext, PartnerPurchaseCheckIntentService.class);
	        giabCheck.putExtra(QUERY_SKU_DETAILS, false);
	        mApplicationContext.startService(giabCheck);
		}
		else {
			doGiab(GET_STATUS_ONLY, false);
		}
		
		try {
			// There is no time limit; the wait ends when the setup or status receiver sets
			// giabStatusCheckComplete, or when sleep throws.
			while (!giabStatusCheckComplete) {
				if (Logger.isLoggable(TAG, 3)) {
					Logger.debug(TAG, "GIAB offline check waiting ...");				
				}
				Thread.sleep(1000);
			}
		}
		catch (Exception e) {
			if (Logger.isLoggable(TAG, 6)) {
				Logger.error(TAG, "GIAB offline check waiting failed", e);				
			}
			// An interrupted wait is treated as a failed check: false is returned and
			// giabStatusCheckFailed blocks the status receiver's success branch afterwards.
			SbmMessageManagerImpl.giabStatusCheckResult = false;
			SbmMessageManagerImpl.giabStatusCheckFailed = true;
		}
		
		if (Logger.isLoggable(TAG, 3)) {
			Logger.debug(TAG, "GIAB offline check: " + giabStatusCheckResult);				
		}
		
		return giabStatusCheckResult;
	}
	
	/**
	 * Launches PartnerPurchaseActivity from the application context. The mode test is
	 * case-insensitive and anything other than GET_STATUS_ONLY selects SHOW_DIALOG, so
	 * doGiab("get_status_only", x) asks for status only while doGiab("other", x) asks for the
	 * dialog.
	 */
	private void doGiab(String extra, boolean querySku) {
		if (Logger.isLoggable(TAG, 3)) {
			Logger.debug(TAG, "Starting GIAB(Google In-App Billing) now...");
			Logger.debug(TAG, "displayGIABNotification: " + displayGIABNotification);
			Logger.debug(TAG, "displayGIABDialog: " + displayGIABDialog);
			Logger.debug(TAG, "extra: " + extra);
		}
		
		Intent partnerPurchase = new Intent(mApplicationContext, PartnerPurchaseActivity.class);
		// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
		partnerPurchase.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
		if (extra.equalsIgnoreCase(GET_STATUS_ONLY)) {
			partnerPurchase.putExtra(GET_STATUS_ONLY, true);
		}
		else {
			partnerPurchase.putExtra(SHOW_DIALOG, true);
		}
		partnerPurchase.putExtra(QUERY_SKU_DETAILS, querySku);
		mApplicationContext.startActivity(partnerPurchase);
		
		if (Logger.isLoggable(TAG, 3)) {
			Logger.debug(TAG, "Started GIAB(Google In-App Billing).");
		}
	}
    
	/**
	 * True for INVALID1, INVALID2 and INVALID3; null, NA and any other flow give false. Gates
	 * showDialog, showNotification, sendReport and sendGIABCompletedReport.
	 */
	@Override
	public boolean isUIFlowSupported() {		
		boolean isSupported = false;
		if(Logger.isLoggable(TAG, 3)){
			Logger.debug(TAG, "isUIFlowSupported started.");
		}	
			
		if(mFlow == null){
			isSupported = false;
		}
		else{
			switch(mFlow) {			
				case INVALID1:
				case INVALID2:
				case INVALID3:
					isSupported = true;
					break;
				default:
					isSupported = false;
			}
		}
		
		if(Logger.isLoggable(TAG, 3)){			
			Logger.debug(TAG, "isUIFlowSupported finished.");
		}		
		return isSupported;
	}
	
	/**
	 * Derives mFlow and mClearNotification from the subscription state: VALID leaves mFlow at NA
	 * and clears the notification, INVALID takes the subscription's flow. Null throws
	 * IllegalArgumentException and any other state IllegalStateException; the show* callers catch
	 * these as RuntimeException.
	 */
	private void parseSubscription(SbmSubscription subscriptionInfo) {
		if (Logger.isLoggable(TAG, 3)) {
			Logger.debug(TAG, "parseSubscription() started");
		}

		if (subscriptionInfo == null) {
			throw new IllegalArgumentException(TAG + "Null subscription");
		}
		
		// Reset first so a VALID subscription drops whatever flow an earlier call left behind.
		mFlow = SbmSubscription.Flow.NA;			

		switch (subscriptionInfo.getSubscriptionState()) {
			case VALID:
				mClearNotification = true;
				break;
				
			case INVALID:
				mClearNotification = false;				
				mFlow = subscriptionInfo.getSubscriptionFlow();					
				break;
	
			default:
				throw new IllegalStateException(TAG + ": Illegal subscription state");
		
		}
		
		if (Logger.isLoggable(TAG, 3)) {
			Logger.debug(TAG, "parseSubscription() finished.");
		}
	}
	
	/**
	 * Shows the dialog for mFlow on the foreground activity. Without a supported flow or a
	 * foreground activity it returns without marking a pending action. INVALID1 gets a cancelable
	 * OK/Cancel dialog that may open mSignupUrl, INVALID3 a non-cancelable OK dialog, and the
	 * remaining supported flow, INVALID2, a SubscriptionQueryResultHandlerDialogFragment; every
	 * path ends in actionCompleted(true).
	 */
	public void showDialog() {
		if (Logger.isLoggable(TAG, 3)) {
			Logger.debug(TAG, "showDialog() started.");
		}		
		if(!isUIFlowSupported()){
			if (Logger.isLoggable(TAG, 5)) {
				Logger.warn(TAG, "UI flow is not supported for flow: " + mFlow.name() + ". Exiting showDialog()");
			}
			return;
		}
		mActivity = (FragmentExActivity) getMMSRunningForegroundActivity();
		if (mActivity != null) {
			// Marks a pending user action; actionCompleted clears it when the dialog is answered.
			SubscriptionBroadcastReceiver.sHasPendingActions.compareAndSet(false, true);
			// Dialogs must be created on the UI thread; runOnUiThread runs the code at once if
			// already there and posts it otherwise.
			mActivity.runOnUiThread(new Runnable() {

				public void run() {

					if (Logger.isLoggable(TAG, 5)) {
						Logger.warn(TAG, "Running in a thread. ThreadId : " + String.valueOf(Thread.currentThread().getId()));
					}

					Thread.currentThread().setName(TAG);

					// mFlow is read when the runnable runs, not when it was posted, so a flow
					// stored in between changes which dialog appears.
					if (mFlow.equals(SbmSubscription.Flow.INVALID1)) {
						android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(mActivity);
	
						// set title
						alertDialogBuilder.setTitle(mActivity.getString(com.zenrivio.vsm_android_sbm.R.string.app_short_name));
	
						// set dialog message
						alertDialogBuilder
							.setMessage(mActivity.getString(com.zenrivio.vsm_android_sbm.R.string.vsm_str_sbm_sub_renew_now))
							.setCancelable(true)
							.setPositiveButton(R.string.ok_string,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
	
									if (Logger.isLoggable(TAG, 5)) {
										Logger.warn(TAG, "Clicked on OK, opening browser to redirect to " + String.valueOf(mSignupUrl));
									}
	
									// Removes the notification that showNotification posts under
									// id 202 before leaving the dialog.
									SBMGlobal.cancelNotifyOnStatusBar(mActivity, 202);
									tryLaunchBrowser(mApplicationContext, mSignupUrl);
									dialog.dismiss();
									actionCompleted(true);
								}
							})
							.setNegativeButton(com.zenrivio.resources.R.string.cancel,new DialogInterface.OnClickListener() {
							
								public void onClick(DialogInterface dialog,int id) {
									if (Logger.isLoggable(TAG, 5)) {
										Logger.warn(TAG, "Clicked on Cancel, closing application");
									}
									SBMGlobal.cancelNotifyOnStatusBar(mActivity, 202);
									dialog.dismiss();
									actionCompleted(true);										
								}
							});
											
						// create alert dialog
						android.app.AlertDialog alertDialog = alertDialogBuilder.create();
	
						// show it
						alertDialog.show();
					}
					else if (mFlow.equals(SbmSubscription.Flow.INVALID3)) {
						// Not cancelable, so the OK button is the only way out and actionCompleted
						// is reached through it.
						android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(
								mActivity);
	
						// set title
						alertDialogBuilder.setTitle(mActivity.getString(com.zenrivio.vsm_android_sbm.R.string.app_short_name));
	
						// set dialog message
						alertDialogBuilder
							.setMessage(mActivity.getString(com.zenrivio.vsm_android_sbm.R.string.vsm_str_sbm_sub_outof_range))
							.setCancelable(false)
							.setPositiveButton(R.string.ok_string,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
										
									SBMGlobal.cancelNotifyOnStatusBar(mActivity, 202);
									dialog.dismiss();
									actionCompleted(true);
								}
							});
											
						// create alert dialog
						android.app.AlertDialog alertDialog = alertDialogBuilder.create();
	
						// show it
						alertDialog.show();
					}
					else {
						// Completion for this dialog comes from the shared cancel and dismiss
						// listeners, which both call actionCompleted(true); the flow name is the
						// fragment tag.
						SubscriptionQueryResultHandlerDialogFragment dialogFragment = new SubscriptionQueryResultHandlerDialogFragment();
						dialogFragment.setCancelListener(mDialogCancelListener);
						dialogFragment.setDismissListener(mDialogDismissListener);
						dialogFragment.show(mActivity.getSupportFragmentManager(), mFlow.name());
						
						if (Logger.isLoggable(TAG, 3)) {
							Logger.debug(TAG, "Exiting thread. ThreadId : " + String.valueOf(Thread.currentThread().getId()));
						}			
					}
				}
			});
		}
		if (Logger.isLoggable(TAG, 3)) {
			Logger.debug(TAG, "showDialog() ended.");
		}		
	}
	
	/**
	 * Reports a finished purchase for supported flows when ReportManagerDelegate is available. Any
	 * Throwable from building or sending the report is logged, so a reporting failure does not
	 * stop the purchase-success steps that follow the call.
	 */
	private void sendGIABCompletedReport(){ 
		if (Logger.isLoggable(TAG, 3)) {
			Logger.debug(TAG, "sendReport() started.");
		}	
		
		// Only send report for supported UI flow
		if(isUIFlowSupported()){
			// Send report that GIAB is complete
			ReportManagerDelegate managerDelegate = new ReportManagerDelegate(mApplicationContext);				
			if (managerDelegate.isAvailable()) 
			{	
				try 
				{
					final SbmSubscriptionReport report = new SbmSubscriptionReport(mApplicationContext, null);				
					managerDelegate.report(report.createGIABCompleteReport());
				} 
				catch (Throwable e)
				{			
					if (Logger.isLoggable(TAG, 6)) {
						Logger.error(TAG, "Exception reporting GIAB Complete event:" + e.toString());
					}
				}
			} 
			else
			{
				if (Logger.isLoggable(TAG, 5)) {
					Logger.warn(TAG, "Report manager is not available");
				}
			}
		}
	
		if (Logger.isLoggable(TAG, 3)) {
			Logger.debug(TAG, "sendReport() finished.");
		}
	}							
	
	/**
	 * Records the shown message under the flow name on the shared subscription report; called at
	 * the end of actionCompleted, so supported flows are reported once per completion.
	 */
	private void sendReport(){ 
		if (Logger.isLoggable(TAG, 3)) {
			Logger.debug(TAG, "sendReport() started.");
		}	
		
		// Only send report for supported UI flow
		if(isUIFlowSupported()){
			SbmSubscriptionReport report = (SbmSubscriptionReport) SubscriptionManagerImpl.getInitializedInstance(mApplicationContext).getSubscriptionReport();		
			report.onMessageShown(mFlow.name());					
		}
		
		if (Logger.isLoggable(TAG, 3)) {
			Logger.debug(TAG, "sendReport() finished.");
		}
	}
	
	/**
	 * Posts the flow's message as status-bar notification 202, whose tap opens this package's
	 * launch intent. Before posting it cancels notification 201 and turns off the resident-memory
	 * notification setting and icon; unsupported flows return first.
	 */
	private void showNotification(){	
		if (Logger.isLoggable(TAG, 3)) {
			Logger.debug(TAG, "showNotification() started.");
		}
		
		if(!isUIFlowSupported()){
			if (Logger.isLoggable(TAG, 5)) {
				Logger.warn(TAG, "UI flow is not supported for flow: " + mFlow.name() + ". Exiting showNotification()");
			}
			return;
		}
		
		final String mAppShortName = StateManager.getInstance(mApplicationContext).getAppName();
		// The map lookup is safe because isUIFlowSupported admitted only the three flows the map
		// holds; getText returns a CharSequence that is cast to String.
		final String text = (String) mApplicationContext.getText(mFlowMessageMap.get(mFlow));
		final Intent notificationIntent = mApplicationContext.getPackageManager().getLaunchIntentForPackage(mApplicationContext.getPackageName());
	    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
	    // extras instead of creating a new one each time.
	    final PendingIntent contentIntent = PendingIntent.getActivity(mApplicationContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
								
		SBMGlobal.cancelNotifyOnStatusBar(mApplicationContext, 201);
				
		StateManager.getInstance(mApplicationContext).setManageResidentMemoryNotification(false);
		SBMGlobal.cancelMemoryResidentIcon(mApplicationContext);
			
		SBMGlobal.showNotifyOnStatusBar(mApplicationContext, 202, contentIntent, text, R.drawable.ishell, false,true);
				
		if (Logger.isLoggable(TAG, 3)) {
			Logger.debug(TAG, "showNotification() ended.");
		}
	}	
	
	/**
	 * Ends a pending user action: stores complete as SubscriptionBroadcastReceiver's exit flag,
	 * clears the pending flag, wakes waiters and sends the report. The dialog and expiry paths
	 * pass true; the successful billing paths pass false.
	 */
	public void actionCompleted(boolean complete) {
		SubscriptionBroadcastReceiver.sExitAfterPendingActionsComplete.set(complete);
		// compareAndSet(true, false) leaves the flag unchanged if it is already false, so a second
		// completion for the same dialog does not disturb it.
		SubscriptionBroadcastReceiver.sHasPendingActions.compareAndSet(true, false);
		
		// Notify anyone waiting on us
		if (Logger.isLoggable(TAG, 3)) {
			Logger.debug(TAG, "Notifying on object "+this);
		}
		// notifyAll requires holding this object's monitor; threads waiting on this instance
		// resume here.
		synchronized (this) {
			notifyAll();
		}
		
		// Send reports
		sendReport();
	}
	
	/**
	 * Handles the billing setup result: stores it for checkGIABOffline, and on failure outside an
	 * offline check removes notification 202, then opens GIABSetupDialogActivity from the
	 * foreground activity, or, with none, expires the product and completes.
	 * giabStatusCheckComplete is set last so a waiting checkGIABOffline sees the result only after
	 * these steps.
	 */
	private BroadcastReceiver giabSetupResult = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String actionResult = intent.getAction();
			
			if (Logger.isLoggable(TAG, 3)) {
				Logger.debug(TAG, "GIAB setup result action: " + actionResult);
			}
			
			if(actionResult.equals(PARTNER_SETUP_RESULT)) {
				SbmMessageManagerImpl.giabStatusCheckResult = intent.getBooleanExtra("SUCCESS", false);
				if (Logger.isLoggable(TAG, 3)) {
					Logger.debug(TAG, "GIAB setup result: " + SbmMessageManagerImpl.giabStatusCheckResult);
				}		
				
				if (!SbmMessageManagerImpl.giabStatusCheckResult && !doOfflineCheck) {
					if (Logger.isLoggable(TAG, 5)) {
						Logger.warn(TAG, "Setup failed, closing application...");
					}
					SBMGlobal.cancelNotifyOnStatusBar(context, 202);
					mActivity = (FragmentExActivity) getMMSRunningForegroundActivity();					
					if (mActivity != null) {
						Intent setupIntent = new Intent(mActivity, GIABSetupDialogActivity.class);
						// Started from an Activity, so no new-task flag is needed here.
						mActivity.startActivity(setupIntent);						
					}
					else {
						SBMGlobal.expireProduct(context);
						actionCompleted(true);
					}
				}
				
				SbmMessageManagerImpl.giabStatusCheckComplete = true;
			}			
		}
	};
	
	/**
	 * Handles the status result. On failure it may launch the purchase dialog on the UI thread and
	 * post the notification, per displayGIABDialog and displayGIABNotification. Example: an
	 * application-intent INVALID2 sets both true and offline false, so a failure shows both and
	 * leaves the product unexpired until giabPurchaseResult decides.
	 */
	private BroadcastReceiver giabPurchaseStatusResult = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {			
			String actionResult = intent.getAction();
			
			if (Logger.isLoggable(TAG, 3)) {
				Logger.debug(TAG, "GIAB purchase status result onReceive()");
				Logger.debug(TAG, "GIAB purchase status result action: " + actionResult);
			}
			
			if(actionResult.equals(PARTNER_PURCHASE_STATUS_RESULT)) {
				SbmMessageManagerImpl.giabStatusCheckResult = intent.getBooleanExtra("SUCCESS", false);
				if (Logger.isLoggable(TAG, 3)) {
					Logger.debug(TAG, "GIAB purchase status result: " + SbmMessageManagerImpl.giabStatusCheckResult);
				}
				
				if (!SbmMessageManagerImpl.giabStatusCheckResult) {
					if (Logger.isLoggable(TAG, 3)) {
						Logger.debug(TAG, "Update ui");
						Logger.debug(TAG, "mFlow: " + mFlow);
					}
					
					if (displayGIABDialog) {
						// Display dialog
						mActivity = (FragmentExActivity) getMMSRunningForegroundActivity();
						if (mActivity != null) {
							SubscriptionBroadcastReceiver.sHasPendingActions.compareAndSet(false, true);
							mActivity.runOnUiThread(new Runnable() {
								public void run() {
									if (Logger.isLoggable(TAG, 5)) {
										Logger.warn(TAG, "Running in a thread. ThreadId : " + String.valueOf(Thread.currentThread().getId()));
									}
							
									Thread.currentThread().setName(TAG);
									
									// SHOW_DIALOG with a SKU query; the purchase outcome comes
									// back later through giabPurchaseResult.
									doGiab(SHOW_DIALOG, true);
							
									if (Logger.isLoggable(TAG, 3)) {
										Logger.debug(TAG, "Exiting thread. ThreadId : " + String.valueOf(Thread.currentThread().getId()));
									}
								}
							});
						}						
					}				
					if (displayGIABNotification) {
						// Display notification
						showNotification();					
					}
					
					// Example: a system-intent INVALID2 sets both display flags false, so a failed
					// status skips the UI and ends here by expiring the product.
					if (!displayGIABDialog && !doOfflineCheck) {
						// Close app
						SBMGlobal.expireProduct(context);
						actionCompleted(true);
					}
				}
				else {
					// Success restarts the subscription, unless an earlier offline wait was
					// interrupted.
					if (!SbmMessageManagerImpl.giabStatusCheckFailed) {						
						mClearNotification = true;
						SBMGlobal.cancelNotifyOnStatusBar(mApplicationContext, 202);
						clearNotification();
						
						// The resident-memory icon comes back only once the EULA has been
						// accepted.
						if(StateManager.getInstance(mApplicationContext).hasEULABeenAccepted()) {
							StateManager.getInstance(mApplicationContext).setManageResidentMemoryNotification(true);
							SBMGlobal.showMemoryResidentIcon(mApplicationContext);
						}
						SBMGlobal.startSubscription(mApplicationContext);
						// false is stored as the exit flag because the subscription is running
						// again.
						actionCompleted(false);
					}
				}
				
				SbmMessageManagerImpl.giabStatusCheckComplete = true;
			}			
		}
	};
	
	/**
	 * Handles the purchase result that follows a SHOW_DIALOG launch. It does not touch the
	 * giabStatusCheck fields, so checkGIABOffline does not wait on it. Failure expires the
	 * product; success reports the purchase, clears notification 202 and restarts the
	 * subscription.
	 */
	private BroadcastReceiver giabPurchaseResult = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {			
			String actionResult = intent.getAction();
			
			if (Logger.isLoggable(TAG, 3)) {
				Logger.debug(TAG, "GIAB purchase result onReceive()");
				Logger.debug(TAG, "GIAB purchase result action: " + actionResult);
			}
			
			if(actionResult.equals(PARTNER_PURCHASE_RESULT)) {
				boolean result = intent.getBooleanExtra("SUCCESS", false);
				if (Logger.isLoggable(TAG, 3)) {
					Logger.debug(TAG, "GIAB purchase result: " + result);
				}		
				
				// Notification 202 is removed for both outcomes.
				SBMGlobal.cancelNotifyOnStatusBar(context, 202);
				if (!result) {
					if (Logger.isLoggable(TAG, 3)) {
						Logger.debug(TAG, "Invalid GIAB purchase result, disabling MMS...");
					}				
					SBMGlobal.expireProduct(context);					
					actionCompleted(true);
				}
				else {					
					sendGIABCompletedReport();
					
					mClearNotification = true;
					SBMGlobal.cancelNotifyOnStatusBar(mApplicationContext, 202);
					clearNotification();
					
					if(StateManager.getInstance(mApplicationContext).hasEULABeenAccepted()) {
						StateManager.getInstance(mApplicationContext).setManageResidentMemoryNotification(true);
						SBMGlobal.showMemoryResidentIcon(mApplicationContext);
					}
					SBMGlobal.startSubscription(mApplicationContext);
					actionCompleted(false);
				}
			}			
		}
	};

	/**
	 * Asks ActivityStackDelegate for an activity that is not SBMManageSpaceActivity and not
	 * finishing; the result may be null, and the callers in this class check for that before using
	 * it.
	 */
	@Override
	@SuppressLint("NewApi")
	public Activity getMMSRunningForegroundActivity() {
		if(Logger.isLoggable(TAG, 3)) {
			Logger.debug(TAG, "getMMSRunningForegroundActivity() started.");
		}
		
        ActivityStackDelegate activityStackDelegate = new ActivityStackDelegate(mApplicationContext);
        Activity activity = activityStackDelegate.findActivity(new ActivityStack.ActivitySelector(){

            @Override
            public boolean select(Activity item) {
                return !SBMManageSpaceActivity.class.isInstance(item) && !item.isFinishing();
            }
		
        });
        
		if(Logger.isLoggable(TAG, 3)) {
			Logger.debug(TAG, "getMMSRunningForegroundActivity() completed. Found: " + activity);
		}        
        
        return activity;
    }
	
	/**
	 * Resets mFlow to NA, fills both flow maps, builds the dialog listeners and registers the
	 * three result receivers with LocalBroadcastManager; called from the constructor.
	 */
	@Override
	public void initialize() {
		mFlow = SbmSubscription.Flow.NA;
		mFlowMessageMap = new HashMap<SbmSubscription.Flow, Integer>();
		
		// populate the view resource
		mFlowMessageMap.put(SbmSubscription.Flow.INVALID1, com.zenrivio.vsm_android_sbm.R.string.vsm_str_sbm_sub_renew_now);
		mFlowMessageMap.put(SbmSubscription.Flow.INVALID2, com.zenrivio.vsm_android_sbm.R.string.vsm_str_sbm_sub_buy_now);
		mFlowMessageMap.put(SbmSubscription.Flow.INVALID3, com.zenrivio.vsm_android_sbm.R.string.vsm_str_sbm_sub_outof_range);
		
		// populate the dialog type
		mFlowDialogTypeMap = new HashMap<SbmSubscription.Flow, DialogType>(); 
		
		mFlowDialogTypeMap.put(SbmSubscription.Flow.INVALID1, DialogType.TYPE_OK_CANCEL);
		mFlowDialogTypeMap.put(SbmSubscription.Flow.INVALID2, DialogType.TYPE_OK_CANCEL);
		mFlowDialogTypeMap.put(SbmSubscription.Flow.INVALID3, DialogType.TYPE_OK);

		// The app name is read once here and captured by the listeners for their log lines.
		final String appName = StateManager.getInstance(mApplicationContext).getAppName();
		
		mDialogPositiveButtonClickListener = new DialogInterface.OnClickListener() {		
			public void onClick(DialogInterface dialog, int which) {
				if (Logger.isLoggable(TAG, 3)) {
					Logger.debug(TAG, "Positive Dialog : " + appName + " - OK tapped");					
				}

				// Only the INVALID1 flow with a known URL opens the browser; the other flows just
				// dismiss.
				if(mFlow.equals(SbmSubscription.Flow.INVALID1) && mSignupUrl != null) {										
					tryLaunchBrowser(getMMSRunningForegroundActivity(), mSignupUrl);
				}
				
				dialog.dismiss();
			}
		};
		
		// Cancel only dismisses; completion is handled by mDialogDismissListener.
		mDialogNegativeButtonClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				if (Logger.isLoggable(TAG, 3)) {
					Logger.debug(TAG, "DialogNegativeButton : " + appName + " - CANCEL tapped");
				}
				dialog.dismiss();
			}
		};
		
		mDialogNeutralButtonClickListener = new DialogInterface.OnClickListener() {		
			public void onClick(DialogInterface dialog, int which) {
				if (Logger.isLoggable(TAG, 3)) {
					Logger.debug(TAG, "DialogNeutralButton : " + appName + " - OK tapped");
				}
				dialog.dismiss();
			}
		};
		
		// Dismissal, whichever button caused it, completes the pending action with exit set.
		mDialogDismissListener = new DialogInterface.OnDismissListener() {
			
			public void onDismiss(DialogInterface dialog) {
				if (Logger.isLoggable(TAG, 3)) {
					Logger.debug(TAG, "Dialog onDismiss()");
				}

				actionCompleted(true);
			}
		};
				
		mDialogCancelListener = new DialogInterface.OnCancelListener() {
			
			public void onCancel(DialogInterface dialog) {
				if (Logger.isLoggable(TAG, 3)) {
					Logger.debug(TAG, "Dialog onCancel()");
				}

				actionCompleted(true);
			}
		};
		
		LocalBroadcastManager.getInstance(mApplicationContext).registerReceiver(giabSetupResult, new IntentFilter(PARTNER_SETUP_RESULT));
		LocalBroadcastManager.getInstance(mApplicationContext).registerReceiver(giabPurchaseStatusResult, new IntentFilter(PARTNER_PURCHASE_STATUS_RESULT));
		LocalBroadcastManager.getInstance(mApplicationContext).registerReceiver(giabPurchaseResult, new IntentFilter(PARTNER_PURCHASE_RESULT));
	}
	
	/**
	 * Builds a non-cancelable dialog for mFlow on mActivity, so mActivity must already hold the
	 * foreground activity. Message and button layout come from the two flow maps; for NA both
	 * lookups give null. An IllegalArgumentException from the builder is logged and null is
	 * returned, so callers must handle null.
	 */
	@Override
	public AlertDialog buildDialog() {		
		 final String appName = StateManager.getInstance(mActivity).getAppName();
		 
		 final Integer msgId = mFlowMessageMap.get(mFlow);
		 final DialogType dialogType = mFlowDialogTypeMap.get(mFlow);
		 // The key listener is bound to mActivity through ApplicationControl.
		 final ApplicationControl.OnKeyListener keyListener = new ApplicationControl.OnKeyListener().setContext(mActivity);
		 
		 AlertDialog dialog = null; 
		 try {			 
			dialog = new SubscriptionQueryResultHandlerDialogBuilder(mActivity)
					.setDialogTitle(appName)
					.setDialogMessage(msgId)
					.setCancelable(false)
					.setCancelOnTouchOutside(false)
					.setPositiveButtonClickListener(mDialogPositiveButtonClickListener).setPositiveButtonText(android.R.string.ok)
					.setNegativeButtonClickListener(mDialogNegativeButtonClickListener).setNegativeButtonText(android.R.string.cancel)
					.setNeutralButtonClickListener(mDialogNeutralButtonClickListener).setNeutralButtonText(android.R.string.ok)
					.setDialogCancelListener(mDialogCancelListener)
					.setDialogDismissListener(mDialogDismissListener)
					.setDialogKeyListener(keyListener)
					.setDialogType(dialogType)
					.create();
		} 
		catch (IllegalArgumentException e) {
			if (Logger.isLoggable(TAG, 6)) {
				Logger.error(TAG, e.toString());
			}
			dialog = null;
		}
		
		return dialog;
	}
	
	public void tryLaunchBrowser (final Context context, final String url){
		
		if (context != null) {

			if (url == null) {
				
				if(Logger.isLoggable(TAG, 3)) {
					Logger.debug(TAG, "Don't launch browser since url is null");
				}
				
			} else if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("about:")) {

				Intent launchBrowserIntent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse(url));

				launchBrowserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(launchBrowserIntent);				
				
			} else {
				if(Logger.isLoggable(TAG, 3)) {
					Logger.debug(TAG, "Don't launch browser since url \"" + url + "\" is not recognized ");
				}
			}			
		}
	}
	
	/**
	 * Handles the application-intent trigger per flow. INVALID1 shows the notification and the
	 * signup dialog, then suspends the resident icon and stops the CSP services. INVALID2 suspends
	 * and starts the status check with dialog and notification enabled. INVALID3 runs a blocking
	 * offline check and on failure notifies, shows the dialog and expires the product. Other flows
	 * go through parseSubscription. A RuntimeException, including a null subscription, is caught
	 * and logged.
	 */
	@Override
	public void showMessageOnApplicationIntentReceived(
			SbmSubscription subscription) {
		
		if (Logger.isLoggable(TAG, 3)) {
	        Logger.debug(TAG, "showMessageOnApplicationIntentReceived started.");
		}

		try {
			if (Logger.isLoggable(TAG, 3)) {
				Logger.debug(TAG, "subscription.getSubscriptionFlow().name():" + subscription.getSubscriptionFlow().name());			
			}

			if (subscription.getSubscriptionFlow().equals(SbmSubscription.Flow.INVALID1)) {
				if (Logger.isLoggable(TAG, 3)) {
					Logger.debug(TAG, "Invalid 1 response match.");					
				}
				
				// Display notification				
				mFlow = subscription.getSubscriptionFlow();
				mSignupUrl = subscription.getSignupUrl();
				
				if (Logger.isLoggable(TAG, 3)) {
					Logger.debug(TAG, "Invalid 1 mSignupUrl: " + mSignupUrl);					
				}
				
				mClearNotification = false;			
				showNotification();
				showDialog();
				
				// Stop ms
				StateManager.getInstance(mApplicationContext).setManageResidentMemoryNotification(false);
				SBMGlobal.cancelMemoryResidentIcon(mApplicationContext);
				
				// Stop csp services
				stopCspServices(mApplicationContext);
				return;
			}
			else if (subscription.getSubscriptionFlow().equals(SbmSubscription.Flow.INVALID2)) {
				if (Logger.isLoggable(TAG, 3)) {
					Logger.debug(TAG, "Invalid 2 response match.");					
				}
				
				// Suspend Mms service
				StateManager.getInstance(mApplicationContext).setManageResidentMemoryNotification(false);
				SBMGlobal.cancelMemoryResidentIcon(mApplicationContext);
				
				// Open Google in App billing dialog
				mFlow = subscription.getSubscriptionFlow();				
						
				mActivity = (FragmentExActivity) getMMSRunningForegroundActivity();
				if (mActivity != null) {
					SubscriptionBroadcastReceiver.sHasPendingActions.compareAndSet(false, true);
					mActivity.runOnUiThread(new Runnable() {
						public void run() {
							if (Logger.isLoggable(TAG, 5)) {
								Logger.warn(TAG, "Running in a thread. ThreadId : " + String.valueOf(Thread.currentThread().getId()));
							}
							
							Thread.currentThread().setName(TAG);
							
							// The shared flags are set on the UI thread immediately before the
							// launch, so the status receiver sees them when the result arrives.
							displayGIABDialog = true;
							displayGIABNotification = true;
							doOfflineCheck = false;
							doGiab(GET_STATUS_ONLY, true);
							
							if (Logger.isLoggable(TAG, 3)) {
								Logger.debug(TAG, "Exiting thread. ThreadId : " + String.valueOf(Thread.currentThread().getId()));
							}
						}
					});
				}				
				
				// Stop csp services
				stopCspServices(mApplicationContext);
				return;
			}
			else if (subscription.getSubscriptionFlow().equals(SbmSubscription.Flow.INVALID3)) {
				if (Logger.isLoggable(TAG, 3)) {
					Logger.debug(TAG, "Invalid 3 response match.");					
				}				
				
				// Blocks this thread until the status check completes; a true result leaves the
				// rest to the receiver.
				if (!checkGIABOffline(false)) {					
					mFlow = subscription.getSubscriptionFlow();					
					mClearNotification = false;			
					showNotification();
					showDialog();
					
					SBMGlobal.expireProduct(mApplicationContext);
				}
				return;
			}
			else {
				// Reaching here means the flow is not INVALID1 to INVALID3, so after parsing mFlow
				// is NA or another unsupported flow and showNotification and showDialog return
				// early; the net effect is clearing notification 202 and restoring the resident
				// icon after EULA acceptance.
				parseSubscription(subscription);
				SBMGlobal.cancelNotifyOnStatusBar(mApplicationContext, 202);
				clearNotification();
				showNotification();
				showDialog();
				
				if(StateManager.getInstance(mApplicationContext).hasEULABeenAccepted()) {
					StateManager.getInstance(mApplicationContext).setManageResidentMemoryNotification(true);
					SBMGlobal.showMemoryResidentIcon(mApplicationContext);
				}				
			}
		}
		catch (RuntimeException e) {
			if (Logger.isLoggable(TAG, 6)) {
				Logger.debug(TAG, "Exception : " + e.getMessage());
			}
		}		
		
		if (Logger.isLoggable(TAG, 3)) {
			Logger.debug(TAG, "showMessageOnApplicationIntentReceived ended.");
		}		
	}

	/**
	 * Handles the scheduled-check trigger without dialogs, except in the final branch, where
	 * showDialog returns early for the flows that reach it. If
	 * SBMGlobal.showPermissionNotification returns true, the product is expired before the flow is
	 * looked at. INVALID1 posts the notification and completes at once. INVALID2 starts the check
	 * service with notification only. INVALID3 runs the blocking offline check through the
	 * service.
	 */
	@Override
	public void showMessageOnScheduleCheck(SbmSubscription subscription) {
		if (Logger.isLoggable(TAG, 3)) {
			Logger.debug(TAG, "showMessageOnScheduleCheck started.");
			Logger.debug(TAG, "subscription.getSubscriptionFlow().name():" + subscription.getSubscriptionFlow().name());			
		}

		try {
			
			if (SBMGlobal.showPermissionNotification(mApplicationContext)) {
				SBMGlobal.expireProduct(mApplicationContext);
				actionCompleted(true);
				return;
			}
			else if (subscription.getSubscriptionFlow().equals(SbmSubscription.Flow.INVALID1)) {
				if (Logger.isLoggable(TAG, 3)) {
					Logger.debug(TAG, "Invalid 1 response match.");					
				}				
				
				mFlow = subscription.getSubscriptionFlow();
				mSignupUrl = subscription.getSignupUrl();
				
				if (Logger.isLoggable(TAG, 3)) {
					Logger.debug(TAG, "Invalid 1 mSignupUrl: " + mSignupUrl);					
				}
								
				mClearNotification = true;
				clearNotification();

				showNotification();
				actionCompleted(true);				
				
				// Stop csp services
				stopCspServices(mApplicationContext);
				return;
			}	  
			else if (subscription.getSubscriptionFlow().equals(SbmSubscription.Flow.INVALID2)) {
				if (Logger.isLoggable(TAG, 3)) {
					Logger.debug(TAG, "Invalid 2 response match.");					
				}
				
				mFlow = subscription.getSubscriptionFlow();
				
				SbmMessageManagerImpl.displayGIABDialog = false;
				SbmMessageManagerImpl.displayGIABNotification = true;
				SbmMessageManagerImpl.doOfflineCheck = false;
				// Open Google in App billing
				Intent giabCheck = new Intent(mApplicationContext, PartnerPurchaseCheckIntentService.class);
				// This intent carries no QUERY_SKU_DETAILS extra, so the service's own default
				// applies.
				mApplicationContext.startService(giabCheck);
				
				// Stop csp services
				stopCspServices(mApplicationContext);
				return;
			}
			else if (subscription.getSubscriptionFlow().equals(SbmSubscription.Flow.INVALID3)) {
				if (Logger.isLoggable(TAG, 3)) {
					Logger.debug(TAG, "Invalid 3 response match.");					
				}				
				
				if (!checkGIABOffline(true)) {
					mFlow = subscription.getSubscriptionFlow();
					
					mClearNotification = true;
					clearNotification();

					showNotification();
					SBMGlobal.expireProduct(mApplicationContext);
					actionCompleted(true);
				}
				return;
			}
			else {	
				
				parseSubscription(subscription);				
				SBMGlobal.cancelNotifyOnStatusBar(mApplicationContext, 202);
				
				clearNotification();			
				
				showNotification();
				showDialog();
				
				if(StateManager.getInstance(mApplicationContext).hasEULABeenAccepted()) {
					StateManager.getInstance(mApplicationContext).setManageResidentMemoryNotification(true);
					SBMGlobal.showMemoryResidentIcon(mApplicationContext);
				}
			}
		} catch (RuntimeException e) {
			if (Logger.isLoggable(TAG, 6)) {
			   Logger.error(TAG, "Exception : " + e.getMessage());
			}
		}

		if (Logger.isLoggable(TAG, 3)) {
			Logger.debug(TAG, "showMessageOnScheduleCheck ended.");
		}		
	}
	
	/**
	 * Stops the three CSP-related services by explicit intent; stopService on a service that is
	 * not running just returns false.
	 */
	private void stopCspServices(Context context) {
		if (Logger.isLoggable(TAG, 3)) {
			Logger.debug(TAG, "Stopping Csp services");					
		}
		
		context.stopService(new Intent(context.getApplicationContext(), CSPClientService.class));
		context.stopService(new Intent(context.getApplicationContext(), CSPSchedulerService.class));
		context.stopService(new Intent(context.getApplicationContext(), GcmIntentService.class));
	}
	
	/**
	 * Handles the system-intent trigger with no dialogs. INVALID1 only suspends the resident icon
	 * and stops services without storing the flow or notifying. INVALID2 starts the status
	 * activity with both display flags false, so a failure expires the product. INVALID3 runs the
	 * blocking offline check and on failure notifies and expires. Only the final branch catches
	 * RuntimeException and logs the end message.
	 */
	@Override
	public void showMessageOnSystemIntentReceived(
			SbmSubscription subscription) {
		
		if (Logger.isLoggable(TAG, 3)) {
			Logger.debug(TAG, "showMessageOnSystemIntentReceived started.");
			Logger.debug(TAG, "subscription.getSubscriptionFlow().name():" + subscription.getSubscriptionFlow().name());			
		}
						
		if (SBMGlobal.showPermissionNotification(mApplicationContext)) {
			SBMGlobal.expireProduct(mApplicationContext);
			actionCompleted(true);
		}
		else if (subscription.getSubscriptionFlow().equals(SbmSubscription.Flow.INVALID1)) {
			if (Logger.isLoggable(TAG, 3)) {
				Logger.debug(TAG, "Invalid 1 response match.");					
			}
			
			// Suspend Mms service
			StateManager.getInstance(mApplicationContext).setManageResidentMemoryNotification(false);
			SBMGlobal.cancelMemoryResidentIcon(mApplicationContext);
			
			// Stop csp services
			stopCspServices(mApplicationContext);
		}
		else if (subscription.getSubscriptionFlow().equals(SbmSubscription.Flow.INVALID2)) {
			if (Logger.isLoggable(TAG, 3)) {
				Logger.debug(TAG, "Invalid 2 response match.");					
			}
			
			mFlow = subscription.getSubscriptionFlow();
			
			// Suspend Mms service
			StateManager.getInstance(mApplicationContext).setManageResidentMemoryNotification(false);
			SBMGlobal.cancelMemoryResidentIcon(mApplicationContext);
			
			SbmMessageManagerImpl.displayGIABDialog = false;
			SbmMessageManagerImpl.displayGIABNotification = false;
			SbmMessageManagerImpl.doOfflineCheck = false;
			// Open Google in App billing
			doGiab(GET_STATUS_ONLY, true);
			
			// Stop csp services
			stopCspServices(mApplicationContext);
		}
		else if (subscription.getSubscriptionFlow().equals(SbmSubscription.Flow.INVALID3)) {
			if (Logger.isLoggable(TAG, 3)) {
				Logger.debug(TAG, "Invalid 3 response match.");					
			}
			
			// Launches PartnerPurchaseActivity in status-only mode and blocks until a receiver
			// reports.
			if (!checkGIABOffline(false)) {
				mFlow = subscription.getSubscriptionFlow();
				
				mClearNotification = true;
				clearNotification();
				
				showNotification();
				SBMGlobal.expireProduct(mApplicationContext);
			}
		}
		else {		
			try {
				
				parseSubscription(subscription);
				SBMGlobal.cancelNotifyOnStatusBar(mApplicationContext, 202);
				clearNotification();					
				showNotification();
				if(StateManager.getInstance(mApplicationContext).hasEULABeenAccepted()) {
					StateManager.getInstance(mApplicationContext).setManageResidentMemoryNotification(true);
					SBMGlobal.showMemoryResidentIcon(mApplicationContext);
				}
			} catch (RuntimeException e) {
				if (Logger.isLoggable(TAG, 6)) {
				    Logger.error(TAG, "Exception : " + e.getMessage());
				}
			}
		
			if (Logger.isLoggable(TAG, 3)) {
				Logger.debug(TAG, "showMessageOnSystemIntentReceived ended.");
			}
		}
	}

	@Override
	public void release() {
	}
}
