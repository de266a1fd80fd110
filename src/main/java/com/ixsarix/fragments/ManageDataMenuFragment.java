/*
 * Shows the data-management screen's manual-backup status row and auto-backup on/off row, and
 * offers dialogs and permission prompts for turning backup on. refreshState is the central path.
 * It hides both rows when the backup feature is off. Otherwise it fills the backup row through
 * refreshBackupStatus, which reads the latest call-log, SMS and contact backup times through
 * collectBackupInfo, and fills the auto-backup row through updateAutoBackupState. Refreshes run
 * when the view is created, on resume, when content under the backup URI changes, and when the
 * auto-backup preference changes. The content observer is built in onActivityCreated and
 * registered in onStart, so that order is required, and onStop unregisters both listeners.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.exceptions.UseConfigSpecificMethod;
import com.zenrivio.fragment.FragmentExActivity;
import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.resources.R;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.utils.PermissionUtil;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.backup.BackupManager;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.dataStorage.WSFeatureConfig;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.DateUtils2;
import com.ixsarix.utils.StringUtils2;

import java.text.DateFormat;
import java.util.Date;

public final class ManageDataMenuFragment extends SubPaneFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Result of collectBackupInfo; the defaults mean no backup was found (time 0, days -1, empty
     * date text, null items so the contents line is hidden).
     */
    private class LastBackupInfo {
        long lastBackupTime;
        int daysSinceBackup;
        String lastBackupDateText;
        double hoursSinceBackup;
        String backedUpItems;
	private LastBackupInfo() {
	    this.lastBackupTime = 0;
	    this.daysSinceBackup = -1;
	    this.lastBackupDateText = "";
	    this.hoursSinceBackup = 0.0D;
	    this.backedUpItems = null;
	}
    }
    private static final String TAG = "ManageDataMenuFragment";
    /**
     * Passed to every permission event report and as the permission guide's "Trigger" extra.
     */
    private static final String BACKUP_TAG = "Backup";
    private View backupStatePane;
    private View autoBackupStatePane;
    private ImageView backupIndicator;
    private ImageView autoBackupIndicator;
    private TextView backupState;
    private TextView autoBackupState;
    private TextView backupContent;
    /**
     * Set in onViewStateRestored; true only when there is no saved state, so the first-run
     * auto-backup prompt is not shown again after the fragment is recreated.
     */
    private boolean freshStart = true;
    /**
     * The content observer's onChange is delivered through this handler, so it can run off the UI
     * thread; refreshOnUiThread moves the work back.
     */
    private final Handler handler = AsyncExecutor.getHandler();
    private ContentObserver backupObserver;
    /**
     * One shared runnable, so every UI-thread refresh from the observer runs the same refreshState
     * call.
     */
    private final Runnable refreshRunnable = new Runnable() 
    {

	public void run() 
	{
	    refreshState();
	}
    };

    /**
     * Dialog id 3, reached when the first-run settings dialog closes with auto backup still off.
     * It is not cancelable, so one of the two buttons must be pressed. "Later" only removes the
     * dialog, while "no" disables the reminder in PolicyManager, which onViewStateRestored checks
     * before showing dialog 2.
     */
    private Dialog createReminderDialog() 
    {
	final Context context = getActivity();
	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	builder.setBtnPaneOrientation(0);
	builder.setTitle(R.string.ws_backup_auto_security_reminder_dialog_msg);
	
	builder.setCancelable(false);
	
	builder.setPositiveButton(
		R.string.auto_security_reminder_dialog_btn_later, 0,
		new android.content.DialogInterface.OnClickListener() 
		{

		    public void onClick(DialogInterface dialog,
			    int which) 
			{
				removeDialog(3);
			}
		});

	builder.setNegativeButton(
		R.string.auto_security_reminder_dialog_btn_no, 1,
		new android.content.DialogInterface.OnClickListener() 
		{
		    public void onClick(DialogInterface dialog,
			    int which) 
		    {
			PolicyManager.sharedInstance(context).disableAutoBackupReminder();
			removeDialog(3);
		    }
		});

	return builder.create();
    }

    /**
     * Builds the auto-preference popup for ids 1 and 2 and returns null for any other id. Id 2 is
     * the first-run prompt: it is not cancelable, and closing it while auto backup is still
     * disabled chains to reminder dialog 3. Id 1 is opened from the auto-backup row, is
     * cancelable, and only closes.
     */
    private Dialog createPreferenceDialog(int dialogID) 
    {
	Dialog dialog = null;
	final Context context = getActivity();
	AlertDialog.Builder builder = new AlertDialog.Builder(context);
	final View autoPreferencePopupView = LayoutInflater.from(context).inflate(R.layout.ws_popup_auto_preference,null);
	builder.setTitle(R.string.ws_popup_settings_title);
	builder.setView(autoPreferencePopupView);
	
	if (dialogID == 2) 
	{
	    builder.setCancelable(false);
	    builder.setPositiveButton(R.string.btn_close, 1,new android.content.DialogInterface.OnClickListener() 
	    {
		public void onClick(DialogInterface dialog,int which) 
		{
		    dialog.dismiss();
		    PolicyManager policy = PolicyManager.sharedInstance(context);
		    // The policy is read after the popup closes, so the check reflects whatever the user
		    // changed inside the popup.
		    if (policy.isAutoBackupEnabled()!= true)
		    {
			showDialog(3);
		    }
		}
	    });
	    dialog = builder.create();
	    // The dismiss listener runs for every way the dialog closes, not just the button.
	    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
	    {
		public void onDismiss(DialogInterface dialog) 
		{
		    removeDialog(2);
		}
	    });
	}
	else if (dialogID == 1) 
	{
	    builder.setCancelable(true);
	    builder.setPositiveButton(R.string.btn_close, 1,new android.content.DialogInterface.OnClickListener() 
	    {
		public void onClick(DialogInterface dialog,int which) 
		{
		    dialog.dismiss();
		}
	    });
	    dialog = builder.create();
	    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

		public void onDismiss(DialogInterface dialog) 
		{
		    removeDialog(1);
		}
	    });
	}

	return dialog;
    }
    
    /**
     * Runs positive on the UI thread at once when the backup feature needs no permissions.
     * Otherwise it requests them and runs positive only if every one is granted, or negative if
     * any is refused. When the fragment is detached, neither runnable runs. The activity must be a
     * BaseActivity or the cast throws.
     */
    private void checkPermissionsThen(final Runnable negative, final Runnable positive) 
    {
	 final Activity activity = getActivity();
	 if (activity != null)
	 {
	     String feature = activity.getString(R.string.feature_backup);
	     String[] permissions = PermissionUtil.getPermissions2Check(activity, new String[]{feature});
	     if (permissions == null || permissions.length == 0)
	     {
		 UiThreadUtils.runOnUiThread(positive);
		 return;
	     }
	     
	     // Reported before the request with no don't-ask flags; the callback then reports only the
	     // denied permissions together with their don't-ask flags.
	     PermissionUtil.sendEventReport(activity, BACKUP_TAG, permissions, null);
	     ((BaseActivity)activity).requestPermissions(permissions, new BaseActivity.PermissionResult() 
	     {
		 @Override
		public void onRequestPermissionsResult(String[] permissions, boolean[] grantResults, String[] denied, boolean[] dontask) 
		{
		    PermissionUtil.sendEventReport(activity.getApplicationContext(), BACKUP_TAG, denied, dontask);
		    if (PermissionUtil.isAllTrue(grantResults))
		    {
		        UiThreadUtils.runOnUiThread(positive);
		     }
		    else 
		    {	
		 	UiThreadUtils.runOnUiThread(negative);
		    }   
		}
	    });
	 }
	
    }
    
    /**
     * true gives the safe colour, "on", indicator level 0 and a non-clickable row. false gives the
     * reminder colour, "off", level 2 and a row that opens dialog 1.
     */
    private void updateAutoBackupState(boolean b) 
    {
	int id = R.color.text_safe;
	int res = R.string.state_on;
	int level = 0;

	if (b == false) 
	{
	    id = R.color.text_reminder;
	    res = R.string.state_off;
	    level = 2;
	} 
	this.autoBackupIndicator.setImageLevel(level);
	// The colour is masked with 0x00ffffff to drop alpha so %06X prints six hex digits, e.g.
	// 0xFF33AA00 becomes "33AA00".
	String s = String.format("<font>%s</font><font color=\"#%06X\">%s  </font>",
				getString(R.string.ws_last_auto_backup),
				(0x00ffffff & getResources().getColor(id)),
				getString(res));
	this.autoBackupState.setText(Html.fromHtml(s));

	if (b != true) 
		{
	    this.autoBackupStatePane.setClickable(true);
	    this.autoBackupStatePane.setOnClickListener(new View.OnClickListener() 
	    {
		public void onClick(View v) 
		{
		    // With no item available to back up, tapping the row does nothing.
		    if (ManageDataMenuFragment.this.isBackupAvailable()) 
		    {
			showDialog(1);
		    }
		}
	    });

	    CommonPhoneUtils.setCompoundDrawables(autoBackupState, 0, 0, R.drawable.ic_right_arrow, 0);
	} 
	else 
	{
		// Listener and arrow are both cleared so the "on" state offers no action.
		this.autoBackupStatePane.setOnClickListener(null);
	    this.autoBackupStatePane.setClickable(false);
	    this.autoBackupState.setCompoundDrawablesWithIntrinsicBounds(0,0, 0, 0);
	}
    }
    
    /**
     * Does nothing when the array is null or empty. The description is singular for exactly one
     * permission and plural for two or more. Result code 10003 is routed by onActivityResult to
     * handlePermissionResult.
     */
    private void showPermissionGuide(String[] str)
    {
    	if (str == null || str.length == 0)
    	{
    		return;
    	}
    	Bundle b = new Bundle();
    	b.putString("title", getString(R.string.ws_manage_data_permission_title));
    	if (str.length > 1){
    		b.putString("description", getString(R.string.ws_manage_data_permission_desc));
    	}else{
    		b.putString("description", getString(R.string.ws_manage_data_permission_desc_one));
    	}

    	b.putStringArray("permissions", str);
    	b.putString("Trigger",BACKUP_TAG);
    	Intent intent = new Intent("mcafee.intent.action.permission_guide");    
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);    
    	intent.putExtras(b);
    	startActivityForResult(intent, 10003);
    }
    
    /**
     * Called from the content observer, which may run off the UI thread; refreshState touches
     * views, so it is posted to the UI thread, and skipped when the fragment is detached.
     */
    private void refreshOnUiThread()
    {
	 final Activity activity = getActivity();
	 if (activity != null)
	 {
		 activity.runOnUiThread(refreshRunnable);
	 }
    }
    /**
     * Acts only on RESULT_OK from the permission guide. It re-reads the still-missing permissions
     * and requests them. The request result is only reported and does not change the screen here.
     */
    private void handlePermissionResult(int resultCode)
    {

    	if (resultCode== Activity.RESULT_OK)
    	{
	     final Activity activity = getActivity();
	     if (activity != null)
	     {
		 String[] permissions = getPermissions2Check();
		 if (permissions == null || permissions.length == 0)
		 {
		     return;
		 }
		 PermissionUtil.sendEventReport(activity, BACKUP_TAG, permissions, null);
		 ((BaseActivity)activity).requestPermissions(permissions, new BaseActivity.PermissionResult() 
		 {
		    @Override
		    public void onRequestPermissionsResult(String[] permissions,boolean[] grantResults, String[] denied, boolean[] dontask) 
		    {
			PermissionUtil.sendEventReport(activity.getApplicationContext(), BACKUP_TAG, denied, dontask);
	    	return;
		    }
		 });
	    }
    	}

    }  
    /**
     * Does nothing when detached. Feature off hides both rows and skips everything else.
     */
    private void refreshState() 
    {
	Activity activity = getActivity();
	if (activity != null) 
	{
	    if (WSFeatureConfig.EMainMenu_BackupData.isEnabled(activity) == false) 
	    {
    		this.backupStatePane.setVisibility(View.GONE);
    		this.autoBackupStatePane.setVisibility(View.GONE);
	    }
	    else 
	    {
		PolicyManager policy = PolicyManager
			.sharedInstance(activity);
		int backupDate = policy.getInitialBackupDate();
		// A value of 2 hides only the manual backup row; the auto-backup row is still updated
		// below.
		if (backupDate == 2) 
		{
		    this.backupStatePane.setVisibility(View.GONE);
		} 
		else 
		{
		    this.backupStatePane.setVisibility(View.VISIBLE);
		    refreshBackupStatus();
		}
		Context appContext = activity.getApplicationContext();
		// commit writes synchronously; this is the key onSharedPreferenceChanged watches, so a
		// change here also reaches updateAutoBackupState while the listener is registered.
		if (BackupManager.isAutoBackupSupported(appContext) == false) 
		{
		    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
		    SharedPreferences.Editor editor = pref.edit();
		    editor.putBoolean("pref_auto_backup_enabled_key", false);
		    editor.commit();
		}
		updateAutoBackupState(policy.isAutoBackupEnabled());
	    }

	}
    }

    /**
     * Walks call logs, SMS, then contacts, keeping the newest time in lastBackupDate and building
     * the label list. A newer item (ties count as newer) becomes the latest; its label is appended
     * if within 3600000 ms (one hour) of the previous latest, otherwise the list restarts with it.
     * An older item within an hour is appended. Example: call logs 10:00, SMS 10:30, contacts
     * 12:00 gives "Call logs, SMS" after SMS, then contacts is 90 minutes later, so the list
     * becomes just "Contacts" with latest 12:00.
     */
    private LastBackupInfo collectBackupInfo() 
    {
	LastBackupInfo info = new LastBackupInfo();
	PolicyManager policy = PolicyManager.sharedInstance(getActivity());
	long smsLastBkupDate = policy.getSMSLastBackupDate();
	long callLogLastBkupDate = policy.getCallLogLastBackupDate();
	long contactLastBkupDate = policy.getContactLastBackupDate();

	// Items backed up within an hour of the latest backup are listed together
	long lastBackupDate = 0;
	String callLogString = null;
	if (callLogLastBkupDate > 0) 
	{
	    lastBackupDate = callLogLastBkupDate;
	    callLogString = getString(R.string.ws_call_logs);
	}
	// When no call-log backup exists, lastBackupDate is 0, so diffInMillis is the raw SMS time and
	// a real SMS time starts a fresh list.
	long diffInMillis = Math.abs(smsLastBkupDate - lastBackupDate);
	String smsString = getString(R.string.ws_sms_name);
	if (smsLastBkupDate < lastBackupDate) 
	{
	    if (diffInMillis <= 3600000) 
	    {
		callLogString = callLogString != null ? callLogString + ", " + smsString : smsString;
	    }
	} 
	else 
	{
	    lastBackupDate = smsLastBkupDate;
	    if (diffInMillis <= 3600000) 
	    {
		callLogString = callLogString == null ? smsString : callLogString + ", " + smsString;
	    } 
	    else 
	    {
		callLogString = smsString;
	    }
	}

	// Measured against the running latest, which may already have moved to the SMS time.
	diffInMillis = Math.abs(contactLastBkupDate - lastBackupDate);
	String contactString = getString(R.string.ws_contacts);
	if (contactLastBkupDate < lastBackupDate) 
	{
	    if (diffInMillis <= 3600000) 
	    {
		callLogString = callLogString != null ? callLogString + ", " + contactString : contactString;
	    }
	} 
	else 
	{
	    lastBackupDate = contactLastBkupDate;
	    if (diffInMillis <= 3600000) 
	    {
		callLogString = callLogString == null ? contactString : callLogString + ", " + contactString;
	    } 
	    else 
	    {
		callLogString = contactString;
	    }
	}

	// With all three times zero, lastBackupDate stays 0 and the defaults are returned even though
	// labels were built; getDateInstance(2) is DateFormat.MEDIUM style.
	if (lastBackupDate != 0) 
	{
	    info.lastBackupTime = lastBackupDate;
	    Date date = new Date(lastBackupDate);
	    DateFormat dateformat = DateFormat.getDateInstance(2);
	    info.lastBackupDateText = dateformat.format(date);
	    info.daysSinceBackup = DateUtils2.getDaysSince(lastBackupDate);
	    info.hoursSinceBackup = DateUtils2.getHoursSince(lastBackupDate);
	    info.backedUpItems = callLogString;
	}

	return info;
    }

    /**
     * Maps the last backup to text, colour and risk level. No backup shows "never", and 183 or
     * more days shows a dated over-six-months state; both are Reminding. Day 0 and day 1 are Safe.
     * Days 2 to 182 show the day count and are Reminding. Only the Reminding level makes the row
     * tappable.
     */
    private void refreshBackupStatus() 
    {
	int res = R.color.text_reminder;
	RiskLevel level = RiskLevel.Reminding;
	// In the "never" case this template is filled alone; otherwise it is prefixed with the
	// last-backup label and filled with three arguments.
	String format = "<font color=\"#%06X\">%s  </font>";
	LastBackupInfo info = collectBackupInfo();
	if (info.lastBackupTime == 0) 
	{
	    String state = getString(R.string.ws_last_backup_never);
	    format = String
		    .format(format,
			    (0x00ffffff & getResources().getColor(res)),
			    state);
	} 
	else 
	{
	    String state = null;
	    if (info.daysSinceBackup >= 183) 
	    {
		state = getString(R.string.report_state_over_six_months);
		state = StringUtils2.formatPlaceholders(state,
			new String[] { info.lastBackupDateText });
	    } 
	    else 
	    {
		res = R.color.text_safe;
		level = RiskLevel.Safe;
		if (info.daysSinceBackup == 0) 
		{
		    // hoursSinceBackup at or below 0 falls through to the up-to-date text.
		    if (info.hoursSinceBackup > 0) 
		    {
			if (info.hoursSinceBackup < 1) 
			{
			    state = getString(R.string.report_state_lessthan_an_hour_ago);
			    state = StringUtils2.formatPlaceholders(state,new String[] { info.lastBackupDateText });
			} 
			else 
			{
			    // The cast truncates, e.g. 5.7 hours shows as 5.
			    int hours = (int) info.hoursSinceBackup;
			    state = getString(R.string.report_state_hours_ago);
			    state = StringUtils2.formatPlaceholders(state,new String[] { Integer.toString(hours), info.lastBackupDateText });
			}
		    } 
		    else 
		    {
			state = getString(R.string.report_state_uptodate);
		    }
		} 
		else if (info.daysSinceBackup == 1) 
		{
		    state = getString(R.string.report_state_days_1);
		    state = StringUtils2.formatPlaceholders(state,new String[] { info.lastBackupDateText });
		} 
		else 
		{
		    res = R.color.text_reminder;
		    level = RiskLevel.Reminding;
		    state = getString(R.string.report_state_days_other);
		    state = StringUtils2.formatPlaceholders(state,new String[] { Integer.toString(info.daysSinceBackup), info.lastBackupDateText });
		}
	    }

	    format = String
		    .format("<font>%s</font>" + format,
			    getString(R.string.ws_last_backup),
			    (0x00ffffff & getResources().getColor(res)),
			    state);
	}
	// The indicator drawable level follows the RiskLevel enum order, so reordering the enum
	// changes the image.
	this.backupIndicator.setImageLevel(level.ordinal());
	this.backupState.setText(Html.fromHtml(format));

	boolean clickable = level.equals(RiskLevel.Reminding);
	if (clickable) 
	{
	    CommonPhoneUtils.setCompoundDrawables(backupState, 0, 0, R.drawable.ic_right_arrow,0);
	    this.backupStatePane.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) 
		{
		    // A refusal only shows a no-permission toast, and only while attached.
		    Runnable negative = new Runnable() 
		    {
			   public void run() 
			   {
			       Activity activity = getActivity();
			       if( activity != null)
			       {
				       ToastUtils.makeText(activity, R.string.ws_error_no_permission, 0).show();
			       }
			    }
			};
			// After all permissions are granted, the backup menu fragment is opened into the sub
			// pane.
			Runnable positive = new Runnable() 
			{
			     public void run() 
			     {
			    	Activity activity = getActivity();
			    	if( activity != null)
			    	{
			    		startFragmentSafely("com.ixsarix.fragments.BackupMenuFragment", R.id.subPane, null, "md_entry_backup", null);
			    	}
			     }
			};
			checkPermissionsThen(negative, positive);
		}
	    });
	} 
	else 
	{
	    this.backupState.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	    this.backupStatePane.setOnClickListener(null);
	}

	this.backupStatePane.setClickable(clickable);
	this.backupStatePane.setFocusable(clickable);
	// Focusable for keys when tappable, but never focusable in touch mode, so one tap is enough to
	// trigger the click.
	this.backupStatePane.setFocusableInTouchMode(false);

	if (info.backedUpItems != null) 
	{
	    this.backupContent.setText("( " + info.backedUpItems + " )");
	    this.backupContent.setVisibility(View.VISIBLE);
	} 
	else 
	{
	    this.backupContent.setVisibility(View.GONE);
	}
    }

    /**
     * False when the backup feature is off. && binds tighter than ||, so displayed-and-enabled
     * contacts suffice on their own, while call logs or SMS count only on a device with telephony.
     */
    private boolean isBackupAvailable() 
    {
	if (WSFeatureConfig.EMainMenu_BackupData.isEnabled(getActivity()) == false) 
	{
	    return false;
	}

	return (WSFeatureConfig.EBackup_Contacts.isDisplayed(getActivity())
		&& WSFeatureConfig.EBackup_Contacts.isEnabled(getActivity()) || (CommonPhoneUtils.hasTelephony(getActivity())
		&& ((WSFeatureConfig.EBackup_CallLogs.isDisplayed(getActivity()) && WSFeatureConfig.EBackup_CallLogs.isEnabled(getActivity())) || (WSFeatureConfig.EBackup_Sms.isDisplayed(getActivity()) && WSFeatureConfig.EBackup_Sms.isEnabled(getActivity())))));
    }
    
    /**
     * Returns false for a null class name or for any exception, including an activity that is not
     * a FragmentExActivity, logging only at debug level. executePendingTransactions makes the
     * fragment change happen before true is returned.
     */
    protected boolean startFragmentSafely(String t, int id, String arg, String name, Bundle args)
    {
	if (Logger.isLoggable(TAG, Log.DEBUG)) 
	{
	    Logger.debug(TAG, "startFragment : " + t +" :" + id +" :"+arg);
	}
	
	if (t != null)
	{
	    try
	    {
	    FragmentManagerEx manager = ((FragmentExActivity) getActivity()).getFragmentManagerEx();
	    startFragment(manager, t, id, arg, args, name);
	    manager.executePendingTransactions();
	    return true;
	    }
	    catch (Exception e)
	    {
		if(Logger.isLoggable(TAG, Log.DEBUG))
		{
		    Logger.debug(TAG, "startFragment("+t+")", e);
		}
	    }
	}
	return false;
    }

    /**
     * Empty when detached, otherwise the backup, restore and wipe feature names.
     */
    protected String[] getFeatures() 
    {
	Activity activity = getActivity();
	if (activity == null)
	    return new String[] {};
	else
		return new String[] 
		    {
			activity.getString(R.string.feature_backup),
			activity.getString(R.string.feature_restore),
			activity.getString(R.string.feature_wipe) 
		    };
    }
    
    /**
     * The observer must exist before onStart registers it. The permission guide opens here for any
     * permissions still missing, and showPermissionGuide returns early when none are.
     */
    public void onActivityCreated(Bundle savedInstanceState) 
    {
	super.onActivityCreated(savedInstanceState);
	this.backupObserver = new ContentObserver(handler) 
	{
	    public void onChange(boolean selfChange) 
	    {
		refreshOnUiThread();
	    }
	};
	showPermissionGuide(getPermissions2Check());
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the permission guide's request code is handled; an exception there is logged rather
        // than propagated.
        switch(requestCode) 
        {
        case 10003:
            try
            {
	            handlePermissionResult(resultCode);
            }catch(Exception e)
            {
            	Logger.debug(TAG, "exception when handle activity result", e);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Ids 1 and 2 share the settings popup; unknown ids give null.
     */
    protected Dialog onCreateDialog(int id) 
    {
	Dialog dialog = null;
	switch (id) 
	{
	case 1:
	case 2:
	    dialog = createPreferenceDialog(id);
	    break;  
	case 3:
	    dialog = createReminderDialog();
	    break;
	}
	return dialog;
    }

    protected void onInitializeAttributes(Context context) 
    {
	super.onInitializeAttributes(context);
	mAttrFeature = context.getString(R.string.feature_md_mainpage);
	mAttrLayout = R.layout.bkup_restore_wipe;
    }

    /**
     * Backup state can change while the screen is hidden, so it is re-read on each resume.
     */
    public void onResume() 
    {
	super.onResume();
	Logger.debug(TAG, "onResume called");
	refreshState();
    }

    public void onSaveInstanceState(Bundle outState) 
    {
	super.onSaveInstanceState(outState);
    }

    /**
     * Ignores every other key; a missing value is treated as enabled.
     */
    public void onSharedPreferenceChanged(SharedPreferences arg0, String arg1) 
    {
	if ("pref_auto_backup_enabled_key".equals(arg1)) 
	{
	    updateAutoBackupState(arg0.getBoolean(arg1, true));
	}
    }

    /**
     * true registers for the backup URI and every URI under it. getActivity is assumed non-null
     * here and in onStop.
     */
    public void onStart() 
    {
	super.onStart();
	Activity activity = getActivity();
	Uri uri = Uri.parse("content://" + activity.getPackageName() + "/ws/backup");
	activity.getApplicationContext().getContentResolver().registerContentObserver(uri, true, this.backupObserver);
	PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
    }

    public void onStop() 
    {
	super.onStop();
	getActivity().getApplicationContext().getContentResolver().unregisterContentObserver(this.backupObserver);
	PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Caches the row views that refreshState and the update methods use, so refreshState at the
     * end must stay after these lookups.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) 
    {
	super.onViewCreated(view, savedInstanceState);
	this.backupStatePane = view.findViewById(R.id.bkup_statePane);
	this.backupIndicator = (ImageView) backupStatePane.findViewById(R.id.bkup_indicator);
	this.backupState = (TextView) backupStatePane.findViewById(R.id.bkup_state);
	this.backupContent = (TextView) backupStatePane.findViewById(R.id.bkup_contentid);

	this.autoBackupStatePane = view.findViewById(R.id.autobkup_statePane);
	this.autoBackupIndicator = (ImageView) autoBackupStatePane.findViewById(R.id.autobkup_indicator);
	this.autoBackupState = (TextView) autoBackupStatePane.findViewById(R.id.autobkup_state);

	ConfigManager configManager = ConfigManager.getInstance(getActivity()
		.getApplicationContext());
	if (configManager
		.getBooleanConfig(ConfigManager.Configuration.IS_FREE_UNLIMITED_PRODUCT)) 
	{
	    // For a free-unlimited product the auto-backup row is hidden, and nothing in this class
	    // makes it visible again.
	    autoBackupStatePane.setVisibility(View.GONE);
	}

	TextView summary = (TextView) view.findViewById(R.id.pageSummary);
	if (summary != null) 
	{
	    String appName = getString(R.string.app_name);
	    // The summary uses the server login URL with clickable links; if the config lookup throws
	    // UseConfigSpecificMethod, the summary keeps its layout text.
	    try
	    {
		    ConfigManager cm = ConfigManager.getInstance(getActivity().getApplicationContext());
		    String url = cm.getConfig(ConfigManager.Configuration.SERVER_LOGIN_URL).getValue();
		    String str = getString(R.string.ws_backup_restore_wipe_content, url, appName);
		    summary.setText(Html.fromHtml(str));
		    summary.setLinksClickable(true);
		    summary.setMovementMethod(LinkMovementMethod.getInstance());
	    }
	    catch (UseConfigSpecificMethod e)
	    {
			Logger.debug(TAG, "onViewCreated", e);
	    }		
	}

	TextView title = (TextView) view.findViewById(R.id.pageTitle);
	if (title != null) 
	{
	    title.setText(R.string.ws_bkup_main_title);
	}

	TextView dataChargeWarnning = (TextView) view.findViewById(R.id.dataChargeWarnning);
	 ConfigManager mCM = ConfigManager.getInstance(getActivity());
		if (dataChargeWarnning != null && mCM != null) 
		{
		    // The data-charge warning appears only when the config enables it and the device has
		    // telephony.
		    boolean isWiFiOnly = !getActivity().getPackageManager().hasSystemFeature("android.hardware.telephony");
		    dataChargeWarnning.setVisibility(mCM.isDataChargeWarningEnabled() && !isWiFiOnly ? View.VISIBLE
			    : View.GONE);
		}


	refreshState();
    }

    /**
     * Shows first-run dialog 2 only when this is not a free-unlimited product, backup is
     * available, auto backup is off, the reminder is still on, and there is no saved state, so
     * rotation does not repeat it.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) 
    {
	super.onViewStateRestored(savedInstanceState);
	if (savedInstanceState != null) 
	{
	    this.freshStart = false;
	} 
	else 
	{
	    this.freshStart = true;
	}

	PolicyManager policyManager = PolicyManager.sharedInstance(getActivity().getApplicationContext());
	ConfigManager configManager = ConfigManager.getInstance(getActivity().getApplicationContext());
	boolean isAutoBackupEnabled = policyManager.isAutoBackupEnabled();
	boolean isAutoBackupReminderEnabled = policyManager.isAutoBackupReminderEnabled();
	if (configManager
		.getBooleanConfig(ConfigManager.Configuration.IS_FREE_UNLIMITED_PRODUCT) == false && isBackupAvailable() 
		&& isAutoBackupEnabled == false && isAutoBackupReminderEnabled == true 
		&& this.freshStart == true) 
	{
	    showDialog(2);
	}
    }
}
