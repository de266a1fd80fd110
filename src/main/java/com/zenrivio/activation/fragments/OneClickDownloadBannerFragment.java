/*
 * Top banner promoting one-click download. It is shown only while no send-link result is recorded,
 * both config flags are on, the subscription expiry lies in the future, and the user is
 * registered. It listens to license changes and to OneClickDownActionState between onStart and
 * onStop. Both callbacks move to the UI thread before recomputing visibility.
 */
package com.zenrivio.activation.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.intel.android.log.Logger;
import com.zenrivio.fragment.toolkit.BannerFragment;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.provider.User;
import com.zenrivio.resources.R;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.wsstorage.ConfigManager;

import java.util.Observable;
import java.util.Observer;

public class OneClickDownloadBannerFragment extends BannerFragment implements LicenseObserver, Observer {
	
	private static final String TAG = "OneClickDownloadBannerFragment";
	/**
	 * Local copy of the send-link result, refreshed in onStart and on each state notification.
	 */
	private int mActionResult = OneClickDownActionState.SEND_LINK_STATE_INVALID;
	
	private void updateVisibility() {
		if(Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "updateVisibility actionResult = " + mActionResult); 
		}
		
		FragmentActivity activity = getActivity();
		if(activity != null) {
			boolean bIsSubscriber = false;
			bIsSubscriber = User.getBoolean(activity, "user_registered");
			// Expiry minus now. Zero or negative hides the banner.
			long timeleft = new LicenseManagerDelegate(activity).getSubscriptionExpiryTime() - System.currentTimeMillis();
			// Any recorded result (success, fail or cancel) hides the banner; only the invalid
			// state lets it show.
			if(mActionResult == OneClickDownActionState.SEND_LINK_STATE_INVALID 
					&& ConfigManager.getInstance(activity).getBooleanConfig(ConfigManager.Configuration.ONECLICK_DOWNLOAD_ENABLED)
					&& timeleft > 0
					&& bIsSubscriber
					&& ConfigManager.getInstance(activity).getBooleanConfig(ConfigManager.Configuration.IS_PROTECT_MORE_TOP_BANNER_ENABLED)) {
				setHidden(false);
			} else {
				setHidden(true);
			}
		}
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		Logger.debug(TAG, "onCreateView");
		// Shows the banner with the Upsell status and hides its indicator view.
		setStatus(RiskLevel.Upsell);
		mIndicator.setVisibility(View.GONE);
		return v;
	}
	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		mAttrTitle = context.getText(R.string.one_click_banner_ntf_title);
		mAttrSummary = context.getText(R.string.one_click_banner_summary);
		mAttrLayout = R.layout.one_click_banner;
		// Not closeable, and its extras mark the request as a one-click download with trigger 0.
		mAttrCloseable = false;
		Bundle args=new Bundle();
		args.putBoolean("mcafee.intent.action.ixsarix.oneclickdownload_extra", true);
		args.putInt("mcafee.intent.action.ixsarix.oneclickdownload_extra_trigger", 0);
		mAttrExtras = args;		
	}

	@Override
	public void onLicenseChanged() {
		Logger.debug(TAG, "onLicenseChanged");
		Activity activity = getActivity();
		if(activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateVisibility();
				}
			});
		}		
	}
	@Override
	public void onStart() {
		super.onStart();
		Logger.debug(TAG, "onStart");
		FragmentActivity fa = getActivity();
		if(fa != null) {
			OneClickDownActionState.getInstance(fa).addObserver(this);
			LicenseManagerDelegate lMgr = new LicenseManagerDelegate(fa);
			lMgr.registerLicenseObserver(this); 
			// Rereads the current value because changes made while stopped were not observed.
			mActionResult = OneClickDownActionState.getInstance(fa).getSendLinkResult();
			updateVisibility();
		}
	}
	@Override
	public void onStop() {
		super.onStop();
		Logger.debug(TAG, "onStop");
		FragmentActivity fa = getActivity();
		if(fa != null) {
			LicenseManagerDelegate lMgr = new LicenseManagerDelegate(fa);
			lMgr.unregisterLicenseObserver(this);
			OneClickDownActionState.getInstance(fa).deleteObserver(this);
		}
		
	}
	@Override
	public void update(Observable observable, Object data) {
		Activity activity = getActivity();
		if(activity != null) {
			// data is the Integer passed by setSendLinkResult. The field itself is written only
			// inside the UI-thread runnable.
			final int actionResult = (Integer)data;
			if(Logger.isLoggable(TAG, Log.DEBUG)) {
				Logger.debug(TAG, "update actionResult = " + actionResult);
			}
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mActionResult = actionResult;
					updateVisibility();
				}
			});
		}
	}
	
}
