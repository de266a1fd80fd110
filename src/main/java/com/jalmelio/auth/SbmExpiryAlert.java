/*
 * Shows one modal dialog chosen by an integer id in the launch intent: subscription renew, buy and
 * out-of-range notices (ids 1 to 3), and an update sequence of update offer, no update, error and
 * progress (ids 4 to 7). Callers build the intent with buildIntent or buildProgressIntent.
 * onCreate reads the extras, onResume shows the dialog, and onCreateDialog builds it. Building a
 * dialog for ids 1 to 3 broadcasts a service shutdown, and their buttons close every activity and
 * arm a five-second process shutdown alarm. Update-sequence buttons restore the memory-resident
 * icon, finish only this activity and raise a static flag that instances read in onResume.
 */
package com.jalmelio.auth;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.intel.android.log.Logger;
import com.zenrivio.activitystack.ActivitySelectors;
import com.zenrivio.activitystack.ActivityStackDelegate;
import com.zenrivio.notificationtray.NotificationTray;
import com.zenrivio.vsm.ext.SBMGlobal;
import com.zenrivio.vsm.sdk.receiver.SbmProcessShutdownReceiver;
import com.zenrivio.vsm_android_sbm.R;
import com.zenrivio.vsmandroid.sysbase.ActivityEx;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.activities.WsProgressDialog;

public class SbmExpiryAlert extends ActivityEx {
    
    /**
     * Action of the broadcast that handleDialogShutdown sends for ids 1 to 3.
     */
    private final String shutdownAction = "com.zenrivio.SHUTDOWN_SERVICE";
    /**
     * Id taken from the current intent, -1 when absent; onNewIntent compares each incoming id
     * against it.
     */
    private int dialogId = -1;
    private static final String LOG_TAG = "SbmExpiryAlert";
    private String signUrl = null;
    private static final String ARG_DIALOGID = "dialogId";
    private static final String ARG_SIGNURL = "signUrl";
    private static final String ARG_PROGRESSDIALOG_TITLE = "progressDialogTitle";
    private static final String ARG_PROGRESSDIALOG_MESSAGE = "progressDialogMsg";
    /**
     * Ids 1 to 3 are the subscription notices that lead to shutdown; ids 4 to 7 below form the
     * update sequence that isSequenceDialog recognises.
     */
    private static final int DEFAULT_ID = -1;
    private static final int SBM_RENEW_ID = 1;
    private static final int SBM_OUT_OF_RANGE_ID = 3;
    private static final int SBM_BUY_ID = 2;

    public static final int UPDATE_ALERT_DIALOG_ID = 4;
    public static final int NO_UPDATE_AVAILABLE_ALERT_DIALOG_ID = 5;
    public static final int ERROR_ALERT_DIALOG_ID = 6;
    public static final int PROGRESS_DIALOG_ID = 7;
    /**
     * Set only by showProgressDialog; onNewIntent dismisses it and onStop cancels it.
     */
    private WsProgressDialog progressDialog = null;
    private AlarmManager alarmManager;
    /**
     * Holds the last update-sequence dialog built, so its buttons, onNewIntent and onResume can
     * dismiss it; dialogs for ids 1 to 3 never set it.
     */
    private AlertDialog currentDialog;
    /**
     * Static, so it is shared by every instance: set when an update-sequence dialog is answered,
     * cleared in onCreate, and checked in onResume to finish.
     */
    private static boolean finishRequested = false;
    /*
     * get intent for lanuch this activity
     */
    public static Intent buildIntent(Context context,int dialogId, String signUrl) {
        // Returns null when context is null. FLAG_ACTIVITY_NEW_TASK lets a non-activity context
        // start it, and the URL extra is added only when one is given.
        Intent intent = null;
        if (context != null) {
            intent = new Intent(context, SbmExpiryAlert.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(ARG_DIALOGID, dialogId);
            if (signUrl != null) {
                intent.putExtra(ARG_SIGNURL, signUrl);
            }
        }
        return intent;
    }
    
    public static Intent buildProgressIntent(Context context, String title, String message) {
        // Works like buildIntent but is fixed to PROGRESS_DIALOG_ID and carries the title and
        // message that showProgressDialog reads back.
        Intent intent = null;
        if (context != null) {
            intent = new Intent(context, SbmExpiryAlert.class);
            intent.putExtra(ARG_DIALOGID, PROGRESS_DIALOG_ID);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(ARG_PROGRESSDIALOG_TITLE, title);
            intent.putExtra(ARG_PROGRESSDIALOG_MESSAGE, message);
        }
        return intent;
    }
    
    /*
     * get Sbm expiry scenario for UI
     */
    public static String getDialogMessage(Context context, int dialogId) {
        // Maps ids 1 to 3 to the same strings onCreateDialog uses; any other id, or a null
        // context, yields null.
        String alertDialogMessage = null;
        if (context != null) {
            if (dialogId == SBM_RENEW_ID) {
                alertDialogMessage = context.getString(R.string.vsm_str_sbm_sub_renew_now);
            } else if (dialogId == SBM_BUY_ID) {
                alertDialogMessage = context.getString(R.string.vsm_str_sbm_sub_buy_now);
            } else if (dialogId == SBM_OUT_OF_RANGE_ID) {
                alertDialogMessage = context.getString(R.string.vsm_str_sbm_sub_outof_range);
            }
        }

        return alertDialogMessage;
    }
    
    private void fetchIntentExtras(Intent intent) {
    	 // Cancels the status-bar notification with id 202 before the extras are read.
    	 final int DIALOG_ID = 202;
    	SBMGlobal.cancelNotifyOnStatusBar(this, DIALOG_ID);
    	
    	// Checks the activity's current intent, not the argument; onNewIntent calls setIntent
    	// first, so both are the same there. For ids outside the update sequence, the
    	// memory-resident icon is removed, but only once the EULA is accepted.
    	if(!isSequenceDialog(getIntent().getIntExtra(ARG_DIALOGID, DEFAULT_ID))) {
    	    if(StateManager.getInstance(getApplicationContext()).hasEULABeenAccepted() == true) {
    	        SBMGlobal.cancelMemoryResidentIcon(getApplicationContext());
    	    }
    	}
        if (intent == null) {
            intent = getIntent();
        }
        // A missing id becomes -1, which onResume passes to showDialog and onCreateDialog treats
        // as an error.
        dialogId = intent.getIntExtra(ARG_DIALOGID, DEFAULT_ID);
        Logger.debug(LOG_TAG, "fetchIntentExtras " + dialogId);
        signUrl = intent.getStringExtra(ARG_SIGNURL);
    }

    private boolean isSequenceDialog(int dialogId) {
        boolean updateSeqDialog = false;
        // Returns true for ids 4 to 7 and false for every other id, including -1.
        switch (dialogId) {
            case UPDATE_ALERT_DIALOG_ID:
            case NO_UPDATE_AVAILABLE_ALERT_DIALOG_ID:
            case ERROR_ALERT_DIALOG_ID:
            case PROGRESS_DIALOG_ID:
                updateSeqDialog = true;
                break;

        }
        Logger.debug(LOG_TAG, "updateSeqDialog:" + updateSeqDialog);
        return updateSeqDialog;
    }

    private void showProgressDialog() {
        Intent intent = getIntent(); 
        // Both come from the extras written by buildProgressIntent; a missing extra gives null.
        final String title = intent.getStringExtra(ARG_PROGRESSDIALOG_TITLE);
        final String message = intent.getStringExtra(ARG_PROGRESSDIALOG_MESSAGE);
            // The icon update is posted to the UI thread, while the wait dialog is shown at once;
            // the icon appears only after the EULA is accepted.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(StateManager.getInstance(getApplicationContext()).hasEULABeenAccepted() == true) {
                        SBMGlobal.showMemoryResidentIcon(getApplicationContext());
                    }

                }
            });
            // Kept in progressDialog so onNewIntent can replace it and onStop can cancel it.
            progressDialog = WsProgressDialog.showWaitDialog(this, title, message);
    }

    private void handleDialogShutdown(int dialogID) {
        // Runs from onCreateDialog, and showDialog builds a dialog only once per id in an
        // activity, so these steps run on the first build. For ids 1 to 3 it clears the tray,
        // cancels a pending shutdown alarm and broadcasts shutdownAction; other ids do nothing
        // here.
        switch(dialogID) {
            case SBM_RENEW_ID:
            case SBM_BUY_ID:
            case SBM_OUT_OF_RANGE_ID:
                NotificationTray notificationTray = NotificationTray.getInstance(getApplicationContext());
                notificationTray.cancelAll();
                cancelShutdownAlarm();
                Intent intent = new Intent();
                intent.setAction(shutdownAction);
                sendBroadcast(intent);
                return;

            case NO_UPDATE_AVAILABLE_ALERT_DIALOG_ID:
            case ERROR_ALERT_DIALOG_ID:
                return;
        }
    }
    
    private void openSignUrl() {
        // signUrl may be null, in which case launchBrowser only logs.
        launchBrowser(this, signUrl);
    }

    /**
     * Used by ids 1 to 3 and by unknown ids. The icon is removed on the UI thread if the EULA is
     * accepted, every stacked activity is finished, and the shutdown alarm is armed last.
     */
    private void cancelIconAndFinish() {
    	runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(StateManager.getInstance(getApplicationContext()).hasEULABeenAccepted() == true) {
                    SBMGlobal.cancelMemoryResidentIcon(getApplicationContext());
                }
            }
        });
    	finishActivities2();
        setShutdownAlarm();
        return;
    }

    private PendingIntent getShutdownPendingIntent() {
        // Built with the same component and request code 0 each time, so the PendingIntent given
        // to cancel matches the one given to set.
        Intent shutdownIntent = new Intent(this, SbmProcessShutdownReceiver.class);
        PendingIntent shutdownPI = PendingIntent.getBroadcast(this, 0, shutdownIntent, 0);

        return shutdownPI;
    }

    private void setShutdownAlarm() {
        Logger.debug(LOG_TAG, "setShutdownAlarm");

        // ELAPSED_REALTIME counts from boot and ignores wall-clock changes. The alarm fires 5000
        // ms (five seconds) after this call without waking the device, and setting it again with
        // the same PendingIntent replaces the earlier one.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + 5000, getShutdownPendingIntent());
        return;
    }

    private void cancelShutdownAlarm() {
        Logger.debug(LOG_TAG, "cancelShutdownAlarm");

        // Clears a shutdown armed by an earlier cancelIconAndFinish, so a new subscription notice
        // does not leave it pending.
        alarmManager.cancel(getShutdownPendingIntent());
    }
    
    public void finishActivities2() {
        // Finishes every activity the delegate selects with ActivitySelectors.Any, not just this
        // one.
        ActivityStackDelegate delegate = new ActivityStackDelegate(this);
        delegate.finishActivities(ActivitySelectors.Any);
        
    }
    
    public void launchBrowser(Context context, String url) {
        if (context != null) {
            if (url == null) {
                Logger.debug(LOG_TAG, "Don't launch browser since url is null");
            } else {
                boolean validUrl = false;
                // Only http, https and about: URLs are opened; any other URL, like a null one, is
                // logged and ignored. The context argument is only null-checked. The browser is
                // started from the application context, which needs FLAG_ACTIVITY_NEW_TASK.
                if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("about:")) {
                    validUrl = true;
                }
                if (!validUrl) {
                    Logger.debug(LOG_TAG, "Don't launch browser since url \"" + url + "\" is not recognized ");
                } else {
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(viewIntent);
                }
            }
        }
        
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Clears the shared flag first, so a new instance is not finished in onResume because of
    	// an answer given to an earlier one.
    	finishRequested = false;
        super.onCreate(savedInstanceState);
        // Must be set before any dialog button can reach setShutdownAlarm or cancelShutdownAlarm.
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        fetchIntentExtras(getIntent());
    }
    @Override
    protected Dialog onCreateDialog(int id) {
    	
        // For ids 1 to 3 the shutdown broadcast goes out when the dialog is built, before the user
        // answers.
        handleDialogShutdown(id);
        switch (id) {
        
        // OK opens the sign URL and then shuts down; No only shuts down. Both buttons end in
        // cancelIconAndFinish.
        case SBM_RENEW_ID: {
            String alertDialogMessage = getString(R.string.vsm_str_sbm_sub_renew_now);
            // Not cancelable, so the back key does not dismiss it. The compat builder may swap the
            // button slots on old SDKs.
            AlertDialog alertDialog = new CompatAlertDialogBuilder(this)
                    .setTitle(R.string.app_short_name).setMessage(alertDialogMessage)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            openSignUrl();
                            cancelIconAndFinish();
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            cancelIconAndFinish();
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // if user pressed search key - dialog don't be dismissed
                            if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                    })
                    .create();
            return alertDialog;
        }
        // Follows the same flow as the renew notice, with the buy message.
        case SBM_BUY_ID: {
            String alertDialogMessage = getString(R.string.vsm_str_sbm_sub_buy_now);
            AlertDialog alertDialog = new CompatAlertDialogBuilder(this)
                    .setTitle(R.string.app_short_name).setMessage(alertDialogMessage)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	
                            openSignUrl();
                            cancelIconAndFinish();
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            cancelIconAndFinish();
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // if user pressed search key - dialog don't be dismissed
                            if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                    })
                    .create();
            return alertDialog;
        }
        case SBM_OUT_OF_RANGE_ID: {
            String alertDialogMessage = getString(R.string.vsm_str_sbm_sub_outof_range);
            // Uses the plain builder with one OK button, which only runs cancelIconAndFinish and
            // opens no URL.
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.app_short_name).setMessage(alertDialogMessage)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            cancelIconAndFinish();
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // if user pressed search key - dialog don't be dismissed
                            if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                                return true;
                            } else {
                                return false;
                            }
                        }
                    })
                    .create();
            return alertDialog;
        }
        // The update offer. Its buttons dismiss and finish only this activity, not the whole
        // stack, and arm no shutdown alarm.
        case UPDATE_ALERT_DIALOG_ID: {
            String dialogTitle = getString(R.string.app_short_name);
            currentDialog = new CompatAlertDialogBuilder(this)
            .setTitle(dialogTitle)
            .setCancelable(false)
            .setMessage(R.string.vsm_str_update_item_alert)
            .setNegativeButton(R.string.vsm_str_update_item_later,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	runOnUiThread(new Runnable() {
                        		@Override
                                public void run() {
                        			// Later restores the icon only if the EULA is accepted and the
                        			// notification tray is empty.
                        			if( (StateManager.getInstance(getApplicationContext()).hasEULABeenAccepted() == true) 
                         					&& NotificationTray.getInstance(getApplicationContext()).getNotifications().length == 0){
        								
        								SBMGlobal.showMemoryResidentIcon(getApplicationContext());
        							}
                            						
                            }
                        	});
                            currentDialog.dismiss();
                            // With the static flag raised, onResume in any instance finishes it
                            // until the next onCreate clears the flag.
                            finishRequested = true;
                            finish();
                        }
                    })
            .setPositiveButton( R.string.vsm_str_update_item_update,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            runOnUiThread(new Runnable() {
                            	@Override
                                public void run() {
    	                            if(StateManager.getInstance(getApplicationContext()).hasEULABeenAccepted() == true) {
    	                                SBMGlobal.showMemoryResidentIcon(getApplicationContext());
    	                            }
                            						
                            }
                            });
                            currentDialog.dismiss();
                            finish();
                            finishRequested = true;
                            // finish does not end this handler, so the browser is still launched
                            // after the activity is asked to finish.
                            openSignUrl();
                        }
                    })
            .setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // if user pressed search key - dialog don't be dismissed
                    if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }).create();

            return currentDialog;
        }
        case NO_UPDATE_AVAILABLE_ALERT_DIALOG_ID:
            Logger.debug(LOG_TAG, "dana show no update avaible dialogue");
            String dialogTitle = getString(R.string.app_short_name);
            // OK restores the icon when the EULA is accepted, then dismisses the dialog and
            // finishes.
            currentDialog = (new AlertDialog.Builder(this)).setTitle(dialogTitle)
                    .setCancelable(false)
                    .setMessage(R.string.vsm_str_update_item_no_update_avaialbe)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	
                            runOnUiThread(new Runnable() {
                            	@Override
                                public void run() {
    	                            if(StateManager.getInstance(getApplicationContext()).hasEULABeenAccepted() == true) {
    	                                SBMGlobal.showMemoryResidentIcon(getApplicationContext());
    	                            }
                            						
                            }
                            });
                            currentDialog.dismiss();
                            finish();
                            finishRequested = true;
                        }
                    }).create();
            return currentDialog;
          
        case ERROR_ALERT_DIALOG_ID:
            Logger.debug(LOG_TAG, "dana show error dialog");
            String dialogmsg = getString(R.string.update_error_msg);
            // Same as the no-update dialog, but with the error message.
            currentDialog = (new AlertDialog.Builder(this))
                    .setTitle(getString(R.string.app_short_name)).setMessage(dialogmsg).setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        	
                            runOnUiThread(new Runnable() {
                            	@Override
                                public void run() {
    	                            if(StateManager.getInstance(getApplicationContext()).hasEULABeenAccepted() == true) {
    	                                SBMGlobal.showMemoryResidentIcon(getApplicationContext());
    	                            }
                            						
                            }
                            });
                            currentDialog.dismiss();
                            finish();
                            finishRequested = true;
                        }
                    }).create();
            return currentDialog;
            
        default:
            // Reached for -1 and any other unhandled id. The whole stack is finished and the
            // shutdown alarm is armed.
            Logger.error(LOG_TAG, "Sbm Expiry: Alert dialog id is wrong");
            // can't show dialog, finish and schedule the process shutdown
            cancelIconAndFinish();
            	return null;
        	
        }
       
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Below SDK 14, setNegativeButton fills the positive slot and setPositiveButton the negative
     * one, so each label and listener lands in the other slot. From SDK 14 on, both calls pass
     * straight through. Only the overloads taking a resource id are overridden.
     */
    public class CompatAlertDialogBuilder extends AlertDialog.Builder {

        public CompatAlertDialogBuilder(Context context) {
            super(context);
        }

        @Override
        public AlertDialog.Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            if(Build.VERSION.SDK_INT < 14) {
                return super.setPositiveButton(textId, listener);
            } else {
                return super.setNegativeButton(textId, listener);
            }
        }

        @Override
        public AlertDialog.Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            if(Build.VERSION.SDK_INT < 14) {
                return super.setNegativeButton(textId, listener);
            } else {
                return super.setPositiveButton(textId, listener);
            }
        }
    };

	@Override
	public void onNewIntent(Intent intent) {

		// Reads the id and URL from the new intent, then setIntent makes later getIntent calls
		// return it.
		int newDialogID = intent.getIntExtra(ARG_DIALOGID, DEFAULT_ID);
		String signUrl = intent.getStringExtra(ARG_SIGNURL);
		setIntent(intent);

		// A repeated id changes nothing beyond the stored intent. A different id dismisses any
		// update dialog and finishes this instance.
		if (dialogId != newDialogID) {
			if (currentDialog != null) {
				currentDialog.dismiss();
				finish();
			}
			Logger.debug(LOG_TAG, "onNewIntent..."+progressDialog);
			// If a wait dialog was up, this instance takes the new extras, and onResume, which
			// follows onNewIntent, shows the new dialog. Otherwise a new instance is started with
			// the new id and URL.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
				fetchIntentExtras(intent);
			} else {
			    Intent sbmexpiryintent = buildIntent(getApplicationContext(), newDialogID,
			            signUrl);
			    getApplicationContext().startActivity(sbmexpiryintent);
			}
		}
	}
    @Override
    public void onResume() {
        // A raised shared flag dismisses the update dialog and finishes this instance.
        if(finishRequested) {
            if(currentDialog != null ){
                currentDialog.dismiss();
            }
            finish(); 
        	}
        super.onResume();
		// Id 7 shows the wait dialog directly. Every other id goes through showDialog, which calls
		// onCreateDialog only the first time an id is shown.
		switch (dialogId) {
		case PROGRESS_DIALOG_ID:
			showProgressDialog();
			break;
		default:
			showDialog(dialogId);
			break;
		}
    }

	@Override
    protected void onStop() {
        super.onStop();
        // Cancels a wait dialog that is still showing when the activity stops; the field keeps its
        // reference.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }
}
