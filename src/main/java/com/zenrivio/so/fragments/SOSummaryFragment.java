/*
 * Runs the optimization summary card. It shows an optimize button, a reminder line and a progress
 * line with an animation. Tapping the button starts the battery optimizer service directly, or
 * first opens a permission guide when write-storage permission is missing. BatchOptimizeMgr start,
 * progress and end callbacks post view work onto mHandler. mStatusDescription is their shared
 * state: while it is non-empty the progress line is shown, and a delayed hide clears it two
 * seconds after a run ends. While the fragment is resumed, changes to two "ba.cfg" keys refresh
 * the card. A "so_share" trigger from ShareManager opens a share popup and sends an analytics
 * event.
 */
package com.zenrivio.so.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.batteryadvisor.storage.BaConfigSettings;
import com.zenrivio.fragment.toolkit.EntryFragment;
import com.zenrivio.license.FeaturesUri;
import com.zenrivio.mc.data.MCSettings;
import com.zenrivio.provider.Product;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.share.manager.ShareManager;
import com.zenrivio.share.manager.ShareTriggerObserver;
import com.zenrivio.share.manager.ShareUtils;
import com.zenrivio.so.main.BatchOptimizeMgr;
import com.zenrivio.utils.PermissionUtil;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

/**
 * Gets storage-change callbacks only between onResume and onPause, and optimizer and share
 * callbacks only between onStart and onStop.
 */
public final class SOSummaryFragment extends EntryFragment implements
		Storage.Listener,
		ShareTriggerObserver,
		BatchOptimizeMgr.BatchOptimizeListener {
	
	/**
	 * Shows the description captured when it was posted, but only if mStatusDescription is still
	 * non-empty and a run is still in progress when it runs. Once the run has ended or the hide
	 * step has cleared the status, progress updates still
	 * queued from earlier do not bring the text back.
	 */
	private class RefreshStatusRunnable implements Runnable {
		
		/**
		 * Text snapshot taken when the progress callback fires, so a later callback that
		 * overwrites mStatusDescription does not change what this delayed post shows.
		 */
		private String mDesc = null;

		public RefreshStatusRunnable(final String desc) {
			super();
			mDesc = desc;
		}

		public final void run() {
			// Once the fragment is detached there is nothing to update, so the post does nothing.
			if (getActivity() == null) return;
			if (!TextUtils.isEmpty(mStatusDescription)
					&& BatchOptimizeMgr.getInstance(mContext).isOptimizeInProgress()) {
				Logger.d(TAG, "Refresh status: " + mStatusDescription);
				
				mOptimizeView.setClickable(false);
				mTxtOptimize.setText(R.string.so_label_Optimizing);
				
				mProgressText.setText(mDesc);
				mProgressText.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Clearing the description first makes every later RefreshStatusRunnable and RefreshStatus
	 * skip the progress line until a new description is set.
	 */
	private void HideStatus() {
		mStatusDescription = null;
		mProgressText.setVisibility(View.GONE);
		updateOptimizeAnimation(false);
	}
	  
	/**
	 * Builds the reminder line as HTML. It shows "not optimized" in the reminder color when
	 * isNeverOptimized is true; otherwise it shows the auto-extend label with an on state in the
	 * safe color or an off state in the reminder color.
	 */
	private void RefreshRemind() {
		int iconRes;
		String statusText = null;
		boolean isTurnOff = false;
		if (isNeverOptimized()) {
		    iconRes = R.drawable.ic_reminder;
		    // Masking with 0xFFFFFF drops the alpha byte so %06X prints exactly six hex digits;
		    // for example a color of 0xFFCC3300 becomes "#CC3300".
		    statusText = String.format("<font color=\"#%06X\">%s</font> ", mContext.getResources().getColor(R.color.text_reminder) & 0xFFFFFF, mContext.getString(R.string.so_remind_not_optimize));
		} else {
			int stateName = R.string.state_off;
		    int color = R.color.text_reminder;
		    iconRes = R.drawable.ic_reminder;

		    if (isAutoOptimizeOn()) {
		        stateName = R.string.state_on;
		        color = R.color.text_safe;
		        iconRes = R.drawable.ic_safe;
		    } else {
		    	isTurnOff = true;
		    }

		    statusText = String.format("<font>%s</font><font color=\"#%06X\">%s</font> ",
		                  		             mContext.getString(R.string.so_remind_auto_extend),
		                  		             mContext.getResources().getColor(color) & 0xFFFFFF,
		                  		             mContext.getString(stateName));
		}
		
		mStatusIcon.setImageResource(iconRes);
		mStatusText.setText(Html.fromHtml(statusText));
		// The arrow and the tap-to-open settings dialog appear only when an optimization has
		// happened and auto-extend is off. Other states clear both, so a stale listener never
		// survives a state change.
		if (isTurnOff) {
			Drawable arrow = getResources().getDrawable(R.drawable.ic_right_arrow);
			CommonPhoneUtils.setCompoundDrawables(mStatusText, null, null, arrow, null);

			mStatusText.setOnClickListener(new View.OnClickListener() {                    
				public void onClick(View view) {
					showDialog(DIALOG_AUTO_SETTING_OFF);
				}
			});
		} else {
			CommonPhoneUtils.setCompoundDrawables(mStatusText, null, null, null, null);
			mStatusText.setOnClickListener(null);
		}

	}
	  
	/**
	 * Applies two independent checks. The description decides the progress line, and whether a run
	 * is in progress decides the button state. Because the second check runs last, its label and
	 * enabled state win over the first block.
	 */
	private void RefreshStatus() {
		if(!TextUtils.isEmpty(mStatusDescription)){
			Logger.d(TAG, "Refresh status: " + mStatusDescription);
			mOptimizeView.setClickable(false);
			mTxtOptimize.setText(R.string.so_label_Optimizing);
			mProgressText.setText(mStatusDescription);
			mProgressText.setVisibility(View.VISIBLE);
		}else {
			// An empty description also stops the animation through HideStatus.
			HideStatus();
		}
		if (BatchOptimizeMgr.getInstance(mContext).isOptimizeInProgress()) {
			mOptimizeView.setEnabled(false);
			mOptimizeView.setClickable(false);
			mTxtOptimize.setText(R.string.so_label_Optimizing);
		}else {
			mOptimizeView.setEnabled(true);
			mOptimizeView.setClickable(true);
			mTxtOptimize.setText(R.string.so_label_Optimize);
		}
		// Refreshing the reminder here lets the optimizer callbacks, which call only this method,
		// also update the reminder line.
		RefreshRemind();
	}
	
	/**
	 * Returns null when detached; onCreateDialog then skips its cancel settings. "Later" only
	 * dismisses the dialog. The other button also stores a false reminder flag, so
	 * isSettingsReminderEnabled returns false from then on.
	 */
	private Dialog createReminderDialog() {
		Dialog dialog = null;
		FragmentActivity activity = getActivity();

		if (activity == null) return dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setBtnPaneOrientation(0);
		builder.setTitle(R.string.bo_auto_extend_reminder_dialog_msg);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.auto_security_reminder_dialog_btn_later,
        						  0,
                                  new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                removeDialog(DIALOG_AUTO_SETTING_OFF_REMINDER);
            }
        });
        
        builder.setNegativeButton(R.string.auto_security_reminder_dialog_btn_no,
        						  1,
                                  new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
            	disableSettingsReminder();
                removeDialog(DIALOG_AUTO_SETTING_OFF_REMINDER);
            }
        });

        dialog = builder.create();
        
        return dialog;
	}
	
	
	/**
	 * Show Settings alert dialog.
	 */
	@SuppressLint("InflateParams")
	private Dialog createSettingsDialog() {
		// Stays null when detached; otherwise it holds the built settings dialog with the inflated
		// off-state layout.
		Dialog dialog = null;
		FragmentActivity activity = getActivity();
		
		if (activity == null) return dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setBtnPaneOrientation(0);
		builder.setTitle(R.string.so_auto_extend_popup_title);
		builder.setMessage(R.string.so_auto_extend_popup_summary);
		builder.setPositiveButton(R.string.btn_done,
								  1,
								  new DialogInterface.OnClickListener() {
			
			// Marks the alert as shown, which makes shouldShowAutoOffAlert false for this fragment
			// instance. It then chains to the reminder dialog only while auto-extend is still off
			// and the reminder flag and feature allow it.
			public void onClick(DialogInterface dialog, int which) {
				removeDialog(DIALOG_AUTO_SETTING_OFF);
				mAutoOffAlertDisplayed = true;
				
				if (!isAutoOptimizeOn() && isSettingsReminderEnabled()) {
					showDialog(DIALOG_AUTO_SETTING_OFF_REMINDER);
				}
			}
		});
		
		LayoutInflater inflater = LayoutInflater.from(activity);		
		// The view is inflated without a parent because the dialog builder hosts it.
		View view = inflater.inflate(R.layout.auto_extend_off_popup, null);
		builder.setView(view);
		
		dialog = builder.create();
		
		return dialog;
	}
	
	/**
	 * Writes the flag to the same "ba.cfg" storage that isSettingsReminderEnabled reads, with a
	 * default of true when the key is absent.
	 */
	private void disableSettingsReminder() {		
		Storage configSettings =
			new StorageManager(mContext).getStorage("ba.cfg");
		configSettings.transaction().putBoolean("enable_settings_reminder", false).commit();
	}

	/**
	 * Maps the optimizer's app identifier to a string resource id through BatchOptimizeMgr. This
	 * needs an attached activity to resolve the string.
	 */
	public String getL10NName(final String app) {
		return getActivity().getString(
				BatchOptimizeMgr.getInstance(getActivity()).getNameInRes(app));
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public final void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// mContext is first set here from the application context. onStart, onResume and every
		// callback use it, so the fragment lifecycle must run this step before them.
		mContext = getActivity().getApplicationContext();

		final Activity activity = getActivity();
		// The button is wired and visible only while the feature string is enabled; otherwise it
		// is removed from the layout and its listener is cleared.
		if ((new FeaturesUri(mContext, "bo|sc|mc")).isEnable()) {
			mOptimizeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					handleClickOptimization(activity);					
				}
			});
			
			mOptimizeView.setVisibility(View.VISIBLE);
		} else {
			mOptimizeView.setOnClickListener(null);
			mOptimizeView.setVisibility(View.GONE);
		}
		
		// 3 is the debug log level
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.d(TAG, "activity created.");
		}
	}

	/**
	 * With permission, the service starts at once. Without it, only the permission guide opens;
	 * the service then starts from onActivityResult or from the permission result.
	 */
	private void handleClickOptimization(final Activity activity) {		
		if (!PermissionUtil.hasSelfPermission(activity, this)) {
			onRequestPermission();			
		}else{			
			Intent intent = QuaveVexIntents.BATTERY_OPTIMIZER_SERVICE.toIntent(mContext);
			mContext.startService(intent);		
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// 10008: permission guide request
		if(requestCode == 10008)
		{			
			// A RESULT_OK from the guide continues into the runtime permission request. Any other
			// result still starts the optimizer service, on the background executor, without
			// asking again.
			if(resultCode == Activity.RESULT_OK) {
				onRequestPermissionTutorialResult(resultCode);				
			} else {
				AsyncExecutor.submit(new Runnable() {
					@Override
					public void run() {	
						Intent startIntent = QuaveVexIntents.BATTERY_OPTIMIZER_SERVICE.toIntent(mContext);
						mContext.startService(startIntent);				
					}
				});
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.zenrivio.fragment.toolkit.EntryFragment
	 * #onCreateDialog(int)
	 */
	@Override
	protected final Dialog onCreateDialog(final int id) {
	    // Unknown ids return null. Both known dialogs are made non-cancelable both by back press
	    // and by touches outside.
	    Dialog dialog = null;
	    switch (id) {

		case DIALOG_AUTO_SETTING_OFF:
			dialog = createSettingsDialog();
			break;

		case DIALOG_AUTO_SETTING_OFF_REMINDER:
			dialog = createReminderDialog();
			break;
			
	    default:
	    	break;
	    }
	    
	    if (dialog != null) {
	        dialog.setCancelable(false);
	        dialog.setCanceledOnTouchOutside(false);
	    }
	    
	    return dialog;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// The base class inflates the layout set in onInitializeAttributes. Every refresh and
		// animation method uses the views bound here, so none of them may run before this.
		View root = super.onCreateView(inflater, container, savedInstanceState);

		mStatusIcon = (ImageView) root.findViewById(R.id.status_icon);
		mStatusText = (TextView) root.findViewById(R.id.status_text);
		mTxtOptimize = (TextView) root.findViewById(R.id.txt_optimize);
		mOptimizeView = root.findViewById(R.id.frame_optimize);
		mProgressText = (TextView) root.findViewById(R.id.optimize_progress);
		mAniImage = (ImageView) root.findViewById(R.id.image_optimize);

		return root;
	}
	
	/**
	 * Reports Event: Performance Optimized
	 * @param context
	 */
	private void reportEventPerformanceOptimized (final Context context) {
		
		// The event is sent only when the reporting delegate is available; otherwise nothing is
		// recorded.
		ReportManager mDelegate = new ReportManagerDelegate(context);
		if (mDelegate.isAvailable()){
			Report report = ReportBuilder.build("event");
			report.putField("event", "promotion_share_initiate");
			report.putField("feature", "Promotion");
			report.putField("trigger", "Performance Optimized");
			report.putField("category", "Share");
			report.putField("action", "Initiate Share");
			report.putField("label", "In-App");
			mDelegate.report(report);			
			Logger.d("REPORT", "reportEventPerformanceOptimized");			
		}
	}
	
	@Override
	protected final void onInitializeAttributes(final Context context) {
		// Supplies the name, layout and feature string that the base fragment uses when it
		// inflates and configures the card.
		super.onInitializeAttributes(context);
		mAttrName = "so";
		mAttrLayout = R.layout.so_summary;
		mAttrFeature = context.getString(R.string.feature_so);
	}
	
	@Override
	public final void onOptimizeEnd(final BatchOptimizeMgr.BatchOptimizeRequest request, final BatchOptimizeMgr.BatchOptimizeResult result) {
		Logger.d(TAG, "onOptimizeEnd");		
		// The end-of-run refresh is posted before the delayed hide, so the button is re-enabled
		// first and the progress line is cleared 2000 milliseconds later.
		mHandler.post(new Runnable() {
			public void run() {
				updateOptimizeAnimation(false);
				mOptimizeView.setEnabled(true);				
				if (getActivity() != null) {
					RefreshStatus();
				}
			}
		});
		mHandler.postDelayed(mHideStatusRunnable, 2000);
		
		// Each finished run adds one to the "so_share" trigger count kept by ShareUtils.
		ShareUtils.increaseTriggerCount(mContext, "so_share", 1);
	}

	@Override
	public final void onOptimizeProgress(final BatchOptimizeMgr.BatchOptimizeRequest request, final String info) {
		Logger.d(TAG, "onOptimizeProgress");	
		Logger.d(TAG, info);		
		// The new description is stored at once, but it is shown only when the post runs 2000
		// milliseconds later. Each progress message is delayed by the same amount, so their
		// spacing is kept.
		mStatusDescription = mContext.getString(R.string.so_status_optimized,
				getL10NName(info));
		mHandler.postDelayed(new RefreshStatusRunnable(mStatusDescription), 2000);
	}

	@Override
	public final void onOptimizeStart(final BatchOptimizeMgr.BatchOptimizeRequest request) {
		Logger.d(TAG, "onOptimizeStart");
		
		// This drops a hide still pending from an earlier run. For example, if a run ended at t
		// and a new one starts at t+1000, the old hide would clear the new status at t+2000.
		mHandler.removeCallbacks(mHideStatusRunnable);
		
		mHandler.post(new Runnable() {
			public void run() {
				// The start text is set inside the posted runnable, just before RefreshStatus
				// reads it.
				mStatusDescription = mContext.getString(R.string.so_status_optimize_start);
				updateOptimizeAnimation(true);			
				if (getActivity() != null) {
					RefreshStatus();
				}
			}			
		});
	}

	@Override
	public final void onPause() {
		super.onPause();
		// Pairs with onResume: the animation stops and storage callbacks stop while the card is
		// not in the foreground.
		updateOptimizeAnimation(false);
		unregisterConfigListener();
	}

	@Override
	protected final void onRequestPermission() {
		//call default show permission tip popup;
		this.showPermissionTipPopup(getPermissions());
	}

	@Override
	public final void onResume() {
		super.onResume();		
	
		// The animation resumes only when a run is still in progress. The refresh then rebuilds
		// both text lines from current state.
		if (BatchOptimizeMgr.getInstance(mContext).isOptimizeInProgress()){
			updateOptimizeAnimation(true);
		}
		refreshFragment();	
		registerConfigListener();	
	}

	@Override
	public final void onStart() {
		super.onStart();
		// Pairs with onStop, which unregisters both listeners and also drops the pending hide and
		// share posts.
		BatchOptimizeMgr.getInstance(mContext).registerListener(this);
		ShareManager.getInstance(mContext).registerObserver(this);
	}

	@Override
	public final void onStop() {
		super.onStop();
		BatchOptimizeMgr.getInstance(mContext).unregisterListener(this);
		ShareManager.getInstance(mContext).unregisterObserver(this);
		mHandler.removeCallbacks(mHideStatusRunnable);
		mHandler.removeCallbacks(mShowSharedDialogRunnable);
	}

	@Override
	public final void onStorageChanged(
										final Storage configStorage,
										final String key) {
		// Ignores null input and every key except the auto-extend switch and the last-optimize
		// time. The refresh is run on the UI thread because the thread of this callback is not
		// known here.
		if (configStorage == null) return;
		if (key == null) return;
		if (key.equals("auto_extend") || key.equals("so_last_batch_optimize")) {
			Activity activity = getActivity();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					
					public void run() {
						refreshFragment();
					}
				});
			}
		}
	}
	
	private boolean isAutoOptimizeOn() {
		return BaConfigSettings.getAutoExtend(mContext);
	}

	/**
	 * Each feature counts as optimized when it is disabled or has a nonzero timestamp, and the
	 * result is true if either one does not. For example, mc enabled with a last time of 0 gives
	 * true whatever bo says. A detached fragment gives false.
	 */
	private boolean isNeverOptimized() {
		Activity activity = getActivity();
		if (activity == null) return false;
	    boolean isMcOptimized = false, isBoOptimized = false;
	    final boolean isFtmcEnabled =
	    	(new FeaturesUri(activity,
	    					 activity
	    						.getString(R.string.feature_mc))).isEnable();

	    if (!isFtmcEnabled || MCSettings.getLastMCTime(activity) != 0L) {
	        isMcOptimized = true;
	    }

	    final boolean isFtboEnabled =
	    	(new FeaturesUri(activity,
	        				 activity.getString(R.string.feature_bo))).isEnable();
	    if (isFtboEnabled) {
	        final long autoExtendTime = BaConfigSettings.getExtendTime(activity, "last extend auto");
	        final long manualExtendTime = BaConfigSettings.getExtendTime(activity, "last extend manual");

	        if (autoExtendTime != 0L || manualExtendTime != 0L) {
	            isBoOptimized = true;
	        }
	    } else {
	        isBoOptimized = true;
	    }

	    return !isBoOptimized || !isMcOptimized;
	}
	
	private boolean isSettingsReminderEnabled() {
		FeaturesUri futi = new FeaturesUri(mContext, mContext.getString(R.string.feature_bo));
		Storage configSettings =
			new StorageManager(mContext).getStorage("ba.cfg");
		// The reminder applies only when the bo feature is enabled and the stored flag is true or
		// absent.
		return futi.isEnable() && configSettings.getBoolean("enable_settings_reminder", true);
	}
	
	/**
	 * The host activity must be a BaseActivity for this cast. The service starts after the
	 * permission result whatever was granted.
	 */
	private void onRequestPermissionTutorialResult(int resultCode){
		Activity activity = getActivity();
		if(activity == null)
			return;		
				
		if(resultCode == Activity.RESULT_OK){												
			/*
			 * send event report if grant flow continues to permission setting guide.
			 */
			PermissionUtil.sendEventReport(activity, "Optimize", PermissionUtil.getUngrantedPermissions(activity, getPermissions()), null);
												
			((BaseActivity)activity).requestPermissions(getPermissions(), new BaseActivity.PermissionResult() {   														
				public void onRequestPermissionsResult(String[] grantPermissions, boolean[] grantResults,
						String[] denyPermissions, boolean[] shouldShowRational) {									
					/**
					 * can't determine if permission grant flow left to permission guide or be interfered by native permission dialog
					 * so don't determine if we should start tasks, start anyway;									
					 */												
					AsyncExecutor.submit(new Runnable() {
						@Override
						public void run() {							
							Intent intent = QuaveVexIntents.BATTERY_OPTIMIZER_SERVICE.toIntent(mContext);
							mContext.startService(intent);						
						}
					});															
														
				}
			});
		}
	}
	
	/**
	 * Refreshes summary fragment.
	 */
	private void refreshFragment() {
		RefreshRemind();
		RefreshStatus();
	}
	
	/**
	 * Registers the storage change listener.
	 */
	private void registerConfigListener() {
		// Register callback to the config storage.
		Storage configStorage =
			new StorageManager(mContext).getStorage("ba.cfg");
		if (configStorage != null) {		
			configStorage.registerOnStorageChangeListener(this);	
		}
	}
	
	/**
	 * True only when auto-extend is off, the Done button has not been pressed in this instance,
	 * and the reminder is enabled. The displayed flag is a plain field, so a recreated fragment
	 * starts with it false.
	 */
	private boolean shouldShowAutoOffAlert() {
		return (!isAutoOptimizeOn()
					&& !mAutoOffAlertDisplayed
					&& isSettingsReminderEnabled());
	}
	
	/**
	 * Show permission guide popup
	 */
	private void showPermissionTipPopup(final String[] permissions){
		// Does nothing when every permission is granted. The description uses the plural text for
		// two or more missing permissions. The request code matches the check in onActivityResult.
		String[] ungrantPermissions = PermissionUtil.getUngrantedPermissions(mContext, permissions);
		if(ungrantPermissions == null || ungrantPermissions.length == 0){
			return;
		}
		Bundle args = new Bundle();
		args.putString("title", getString(R.string.permission_tutorial_title_optimize));
		if(ungrantPermissions.length > 1){
			args.putString("description", getString(R.string.permission_tutorial_description_ba));
		} else {
			args.putString("description", getString(R.string.permission_tutorial_description_ba_one));
		}
		
		args.putStringArray("permissions", ungrantPermissions);
		args.putString("Trigger", "Optimize");
		Intent intent = new Intent("mcafee.intent.action.permission_guide");
		// Clears any activities above an existing guide instance in the task before the guide is
		// delivered.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
		intent.putExtras(args);
		startActivityForResult(intent, 10008);
	}
	
	/**
	 * Builds the texts from the application context and inserts the product name into the tip and
	 * the share body.
	 */
	private void showSharePopupDialog() {
    	if(getActivity() == null)
    		return;
    	else {
    		Context applicationContext =  getActivity().getApplicationContext();
    		    	
        	String msgTitle = applicationContext.getString(R.string.so_share_dialog_title);
        	String msgSummary = applicationContext.getString(R.string.so_share_dialog_summary);
        	String msgTip = applicationContext.getString(R.string.so_share_dialog_tip, Product.getString(mContext, "product_name"));        		
        	String msgContent = applicationContext.getString(R.string.so_share_dialog_content);
        	String shareSL = applicationContext.getString(R.string.so_share_sl);
        	String shareBody = applicationContext.getString(R.string.so_share_body, Product.getString(mContext, "product_name"));
        	
        	ShareUtils.showPopup(applicationContext, msgTitle, msgSummary, msgTip, msgContent, shareSL, shareBody, "In-App-Share-Optimized");
    	}
	}
	
	private void unregisterConfigListener() {
		// Unregister callback from the config storage.
		Storage configStorage =
			new StorageManager(mContext).getStorage("ba.cfg");
		if (configStorage != null) {		
			configStorage.unregisterOnStorageChangeListener(this);	
		}
	}
	
	/**
	 * Starts or stops optimization animation.
	 *
	 * @param add
	 *            - Animation will be started if true and stopped if false.
	 */
	private void updateOptimizeAnimation(boolean add) {
		// Starting swaps in the animated background and runs it. Stopping halts the current
		// background and shows the static frame. Any exception, such as a cast failure when the
		// background is not an AnimationDrawable, is swallowed, so callers may call this in any
		// state.
		try {
			if (add) {
				mAniImage.setVisibility(View.VISIBLE);
				mAniImage.setBackgroundResource(R.drawable.optimize_animation);
				AnimationDrawable animation = (AnimationDrawable) mAniImage.getBackground();
				animation.start();
			} else {
				AnimationDrawable animation = (AnimationDrawable)mAniImage.getBackground();
				animation.stop();
				mAniImage.setBackgroundResource(R.drawable.optimize_animation_01);
				mAniImage.setVisibility(View.GONE);				
			}
		} catch (Exception ex) {
			// Suppress. No crash is expected in normal scenario.
		}
	}
	
	private Context mContext;
	/**
	 * Created with the fragment, so it posts to the Looper of the thread that constructed the
	 * fragment.
	 */
	private Handler mHandler = new Handler();
	private ImageView mAniImage;
	private TextView mProgressText;
	private View mOptimizeView;
	/**
	 * Non-empty while a progress line should be visible; it is written by the optimizer callbacks
	 * and cleared by both hide paths.
	 */
	private String mStatusDescription;	
	private TextView mTxtOptimize;
	private ImageView mStatusIcon;
	private TextView mStatusText;	
	
	protected final Runnable mHideStatusRunnable = new Runnable() {
		
		public final void run() {
			// Cleared even when the fragment is detached, so a later attach does not bring back a
			// finished run's text.
			mStatusDescription = null;
			if (getActivity() != null) {
				HideStatus();
			}
		}
	};
	
	protected final Runnable mShowSharedDialogRunnable = new Runnable() {
		
		public final void run() {
			// The share popup and its report run only while the fragment is attached.
			Activity activity = getActivity();
			if(activity !=null){
				showSharePopupDialog();	
				reportEventPerformanceOptimized(activity.getApplicationContext());
			}
			
		}
	};
	
	private final static String TAG = "SOSummaryFragment";	
	/**
	 * Dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog.
	 */
	private static final int DIALOG_AUTO_SETTING_OFF = 1;
	private static final int DIALOG_AUTO_SETTING_OFF_REMINDER = 2;
	
	/**
	 * Set by the settings dialog's Done button and read by shouldShowAutoOffAlert.
	 */
	private boolean mAutoOffAlertDisplayed = false;

	@Override
	public void onTrigger(String triggerName) {		
		// Only the "so_share" trigger is handled. The popup is posted rather than shown inline,
		// and onStop removes it if it is still pending.
		if("so_share".equals(triggerName)){			
			Logger.d(TAG, "so share is trigger");				
			mHandler.post(mShowSharedDialogRunnable);		
		}
	}

	@Override
	public String getTrigger() {		
		// Returns a fixed label for this share observer.
		return "Storage Cleanup";
	}

	@Override
	public String[] getPermissions() {
		// A new array on each call; it feeds both the permission check and the guide's list of
		// missing permissions.
		return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
	}
}
