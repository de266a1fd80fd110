/*
 * Drives the wearable main screen: a title and summary, a vibrate control that sends a request to
 * the watch, and a one-time information dialog. The vibrate control is visible only while
 * StateManager reports a watch connected. That flag is re-read when the view is created, on every
 * resume, and on each local connectivity broadcast received between onStart and onStop. Layout and
 * feature strings are set in onInitializeAttributes through inherited attribute fields. Tapping
 * vibrate pushes a data map to the watch and, when reporting is available, records an event.
 */
package com.zenrivio.wear.mmssuite;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.wearable.PutDataMapRequest;
import com.intel.android.log.Logger;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.StateManager;
import com.lorberia.sync.WearSyncManager;

public class WearMMSMainFragment extends SubPaneFragment {
	private static final String TAG = WearMMSMainFragment.class.getSimpleName();
    /**
     * Assigned in onViewCreated; updateWearState dereferences it without a check, so that method
     * may only run once the view has been created.
     */
    private View mVibrateView;
    /**
     * Kept so onDestroyView can dismiss a dialog that is still open and drop the reference.
     */
    private Dialog mInfoDialog;
    public static final String SETTINGS_LAUNCH_ACTION = "mcafee.intent.action.settings.iot";
    
    /**
     * Records a screen view through ReportBuilder; onViewCreated calls it with the application
     * context, never with a null one.
     */
    private void reportScreenWearMain(Context context) {
        ReportBuilder.reportScreen(
                context, 
                "Wearable - Main Screen", 
                "Wearable", 
                null, 
                Boolean.TRUE, 
                null);
    }

    /**
     * Builds and shows a full-screen translucent dialog from the wear_new_feature layout, with a
     * Dismiss button that closes it. The shown flag is written to StateManager as soon as the
     * dialog is shown, not when it is dismissed, so onViewCreated skips the dialog on later visits
     * even if the user never taps Dismiss.
     */
    private void createOneTimeDialog(){
    	final Dialog dismiss = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
    	mInfoDialog = dismiss;
    	dismiss.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	dismiss.setContentView(R.layout.wear_new_feature);
    	final ColorDrawable colorDrawable = new ColorDrawable(0xE5000000);
    	dismiss.getWindow().setBackgroundDrawable(colorDrawable);
    	final Window window = dismiss.getWindow();
    	final WindowManager.LayoutParams wrlp = window.getAttributes();
    	wrlp.gravity = Gravity.CENTER;
        // Clears the blur flag so the screen behind the dialog is dimmed by the background color
        // but not blurred.
        wrlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;

        window.setAttributes(wrlp);
        // Stretches the window to the full screen so the layout covers everything behind it.
        dismiss.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    	
    	// The cast requires Dismiss_Button in this layout to be a LinearLayout, or it throws.
    	final LinearLayout dismissButton = (LinearLayout)(dismiss.findViewById(R.id.Dismiss_Button));
    	dismissButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss.dismiss();
			}
		});
    	dismiss.show();
    	
    	StateManager stateManager = StateManager.getInstance(getActivity());
		stateManager.setWearableInfoShown();
    	
    }
    
    /**
     * Shows the vibrate control only while a watch is connected.
     */
    private void updateWearState() {
        final StateManager stateManager = StateManager.getInstance(getActivity());
        
        final boolean isConnected = stateManager.isWearConnected();
        if (isConnected) {
        	mVibrateView.setVisibility(View.VISIBLE);
        } else {
        	mVibrateView.setVisibility(View.GONE);
        }
    }
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate");
        
    }
    
    @Override
    protected void onInitializeAttributes(final Context context) {
        super.onInitializeAttributes(context);
        Logger.debug(TAG, "onInitializeAttributes");
        
        // Feature and name attributes both use the same string resource.
        mAttrFeature = context.getString(R.string.feature_wear_mainpage);
        mAttrName = context.getString(R.string.feature_wear_mainpage);
        mAttrLayout = R.layout.wear_mms_main;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Refreshes vibrate visibility each time the fragment comes back to the foreground.
        updateWearState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        // listen for wear connectivity changes
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mWearConnectivityChanged,
                new IntentFilter("com.zenrivio.wear.Connectivity_Changed"));
    }
    
    @Override
    public void onStop() {
        // stop listening for local broadcasts
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mWearConnectivityChanged);
        
        // Unregistering before super.onStop mirrors the registration made after super.onStart, so
        // each start is paired with exactly one stop.
        super.onStop();
    }
    
    @Override
    public void onDestroyView() {
        // Closes a still-open info dialog before the view goes away, so it does not outlive the
        // fragment's view.
        if (mInfoDialog != null) {
            mInfoDialog.dismiss();
            mInfoDialog = null;
        }
        super.onDestroyView();
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        final TextView pageTitle = (TextView) view.findViewById(R.id.pageTitle);
        pageTitle.setText(R.string.wear_main_title);
        
        final TextView pageSummary = (TextView) view.findViewById(R.id.pageSummary);
        pageSummary.setText(R.string.feature_desc_string);
        
        mVibrateView = view.findViewById(R.id.frame_vibrate);
        // Each tap sends a data map at path /notification/ whose action field is 12, then tries to
        // record the tap as an event.
        mVibrateView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        WearSyncManager sync = WearSyncManager.getInstance();
		        PutDataMapRequest req = 
		        		PutDataMapRequest.create("/notification/");
		        req.getDataMap().putInt("action", 12);
		        sync.sendDataMap(getActivity(), req);

		        // A new delegate is created on every tap; if isAvailable returns false the tap is
		        // sent to the watch but not recorded.
		        ReportManager reportManager = new ReportManagerDelegate(getActivity());
	            if (reportManager.isAvailable()) {
	                // Create a report.
	                Report report = ReportBuilder.build("event");
	                report.putField("event", "wearable_vibrate");
	                report.putField("category", "Watch");
	                report.putField("action", "Vibrate Watch");
	                report.putField("feature", "Wearable");
	                report.putField("interactive", "true");
	                report.putField("desired", "true");
	                report.putField("userInitiated", "true");

	                reportManager.report(report);
	            }
		        
			}
		});
        // Run right after mVibrateView is assigned, which updateWearState requires.
        updateWearState();
        StateManager stateManager = StateManager.getInstance(getActivity());
        boolean shownOnce = stateManager.getWearableInfoShownOnce();
        // The dialog appears only while StateManager says it has never been shown;
        // createOneTimeDialog then sets that flag.
        if(!shownOnce){
        	createOneTimeDialog();
        }
        
        // When the fragment has no activity the context stays null and the screen report is
        // skipped; otherwise the application context is used.
        Context context = getActivity();
        
		if (context == null)
		    context = null;
		else
		    context = getActivity().getApplicationContext();

		if (context != null)
			reportScreenWearMain(context);
        
    }
    
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState); 
    }
    
        
    // for wear connectivity intent
    private final BroadcastReceiver mWearConnectivityChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "Intent recieved [" + intent.getAction().toString() + "]");
            }
            // Any broadcast matching the filter triggers a re-read; nothing in the intent other
            // than its action, which is only logged, is used.
            updateWearState();
        }
    };

	
}
