/*
 * Floating assistant icon that opens the one-click download screen, shown only while the user and
 * product qualify. updateEnableStatus turns license, registration, configuration and product flags
 * into the enabled state, and refresh maps that state to VISIBLE or GONE and then relayouts.
 * onCreate and onLicenseChanged recompute the state. update, which is also the Observer callback
 * and runs on every attach, posts refresh to the UI thread.
 */
package com.zenrivio.assistant.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.floatingwindow.AssistantIconView;
import com.zenrivio.floatingwindow.IBaseAssistantView;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.provider.Product;
import com.zenrivio.provider.User;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.wsstorage.ConfigManager;

import java.util.Observable;
import java.util.Observer;

/**
 * Assistant icon that opens the one-click download screen.
 */
public class OneClickAssistantView extends AssistantIconView implements View.OnClickListener, Observer {
	public static final String TAG = "OneClickAssistantView";

	public OneClickAssistantView(Context context) {
		this(context, null);
	}

	public OneClickAssistantView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public OneClickAssistantView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * The table row divider and the view layout are redone after each visibility change.
	 */
	private void refresh() {
	    if (isAssistantEnabled()) {
	        setVisibility(VISIBLE);
	    } else {
	        setVisibility(GONE);
	    }
	    refreshTableRowDivider();
	    updateViewLayout();
	}
	
	private void reportEventAddDevice() {
    	// Sends an add-device event only when the report manager is available; otherwise nothing
    	// is sent or logged.
    	ReportManager rm = new ReportManagerDelegate(getContext());
    	if (rm.isAvailable()) {
    		Report report = ReportBuilder.build("event");
    		report.putField("event", "widget_add_device");
    		report.putField("category", "Widget");
    		report.putField("action", "Add Device");
    		report.putField("feature", "Convenience");
    		report.putField("trigger", "Widget");
    		rm.report(report);
    		Logger.debug("REPORT", "Add device");
    	}
	}	

	private void updateEnableStatus() {
	    Context ctx = getContext();
		LicenseManagerDelegate lm = new LicenseManagerDelegate(ctx);
	    // Milliseconds left on the subscription. An expiry time already in the past gives a value
	    // of 0 or less, which disables the icon.
	    final long mills = lm.getSubscriptionExpiryTime() - System.currentTimeMillis();	   
	    final boolean isRegistered = User.getBoolean(ctx, "user_registered");
	    final boolean isOneClickdownloadEnabled = ConfigManager.getInstance(ctx) .getBooleanConfig(ConfigManager.Configuration.ONECLICK_DOWNLOAD_ENABLED);
	    final boolean isUpTradeEnabled = ConfigManager.getInstance(ctx).getBooleanConfig(ConfigManager.Configuration.UPTRADE_SUPPORTED);
	    final boolean isUpTradeEnabledForActiveSubscription = ConfigManager.getInstance(ctx).getBooleanConfig(ConfigManager.Configuration.ENABLE_UPTRADE_IN_ACTIVE_SUBSCRIPTION);
	    final boolean isFlex = Product.getBoolean(ctx, "is_flex");
	    
        if (Logger.isLoggable(TAG, Log.DEBUG)) {        
            Logger.debug(TAG,"the mills is + " + mills);
            Logger.debug(TAG,"the isRegistered is + " + isRegistered);
            Logger.debug(TAG,"the isOneClickdownloadEnabled is + " + isOneClickdownloadEnabled);
            Logger.debug(TAG,"the isUpTradeEnabled is + " + isUpTradeEnabled);
            Logger.debug(TAG,"the isUpTradeEnabledForActiveSubscription is + " + isUpTradeEnabledForActiveSubscription);
            Logger.debug(TAG,"the isFlex is = " + isFlex);
	    }
        
	    // All four conditions must hold. For example, a registered flex user with one-click
	    // download enabled but an expiry one second ago gets mills near -1000 and is disabled.
	    setAssistantEnabled(isRegistered && isOneClickdownloadEnabled && mills > 0 && isFlex);
	}
	
	@Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        
        // Reapplies visibility every time the view is attached, using the last computed enabled
        // state without recomputing it.
        update(null, null);
    }

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		final Intent intent = InternalIntent.get(getContext(), "mcafee.intent.action.ixsarix.oneclickdownload");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
		
		// When a relayout handler is set, it is told the action is done before the download screen
		// launches.
		if (mRelayoutHandler != null) {
			mRelayoutHandler.setActionState(IBaseAssistantView.ActionState.ACTION_DONE);
		}
						
		startActivityAndFinish(getContext(), intent);
		// Both reports are sent after the activity has been started and the window finished.
		reportEventWidgetAction("Add Device");
		reportEventAddDevice();
	}

	/* (non-Javadoc)
	 * @see com.zenrivio.floatingwindow.AssistantIconView#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		setOnClickListener(this);
		updateEnableStatus();
		refresh();
	}
	
	@Override
	public void onLicenseChanged()
	{
		// The state is recomputed on the calling thread first, so the refresh posted by update
		// uses the new license data.
		updateEnableStatus();
		update(null,null);
	}
	
	@Override
	public void update(Observable observable, Object data) {		
		// Posting to the UI thread lets Observable notifications arrive from any thread, since
		// refresh changes view visibility and layout.
		UiThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refresh();
			}			
		});
	}	
}
