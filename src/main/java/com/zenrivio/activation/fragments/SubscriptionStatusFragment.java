/*
 * Shows a subscription status row whose title joins a fixed header with colored status text, and
 * reports a matching risk level to the shared RiskRatingManager under a key unique to this
 * instance. The key is added in onCreate and removed in onDestroy. While resumed, the fragment
 * listens for license changes. Each change, and each resume, reruns updateFragment on the UI
 * thread. updateFragment reads the registration flag, subscription type, expiry time and a
 * configured reminder threshold to pick the text, color, indicator level and row visibility.
 */
package com.zenrivio.activation.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenrivio.fragment.toolkit.EntryFragment;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.provider.User;
import com.zenrivio.resources.R;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.riskrating.RiskRatingManager;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.QuaveVexIntents;

public class SubscriptionStatusFragment extends EntryFragment implements View.OnClickListener,
	LicenseObserver {

	private String mStatusHeader;
	private String mRatingUri;
	private ImageView mIndicator;
	private LicenseManager mLicense;
	
	/**
	 * License callbacks post this runnable so updateFragment touches views only on the UI thread.
	 */
	private final Runnable mUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			updateFragment();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mLicense = new LicenseManagerDelegate(getActivity());
		mStatusHeader = getString(R.string.ws_subscription);
		// Adding hashCode gives each fragment instance its own rating key, so two instances do not
		// overwrite each other's rating.
		mRatingUri = "license.ss." + String.valueOf(hashCode());
		
		FragmentActivity activity = getActivity();
		if (null != activity) {
			RiskRatingManager.getInstance(activity).add(mRatingUri);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);
		mIndicator = (ImageView) view.findViewById(R.id.indicator);

		return view;
	}
	
	@Override
	public void onDestroy() {
		// This removes the key added in onCreate, so the rating does not outlive the fragment.
		RiskRatingManager.getInstance(getActivity()).remove(mRatingUri);
		super.onDestroy();
	}

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);

		mAttrLayout = R.layout.subscription_fragment;
		mAttrIntent = QuaveVexIntents.SHOW_PAYMENT_ACTIVITY.toString();
        
		Bundle extras=new Bundle();
		extras.putString("ga_data_trail","Subscription status");
		mAttrExtras = extras;
	}

	@Override
	public void onLicenseChanged() {
		Activity activity = getActivity();
		if (null != activity) {
			activity.runOnUiThread(mUpdateRunnable);
		}
	}
	
	@Override
	public void onPause() {
		// This is paired with the registration in onResume, so change callbacks arrive only while
		// the fragment is resumed.
		mLicense.unregisterLicenseObserver(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mLicense.registerLicenseObserver(this);
		// This refreshes immediately, because changes made while paused were not observed.
		updateFragment();
	}
	
	@Override
	public boolean takeAction() {
		// Unregistered users are sent to phone activation instead of the payment screen held in
		// mAttrIntent.
		return (User.getBoolean(getActivity(), "user_registered"))? super.takeAction() : startActivity(QuaveVexIntents.ACTIVATE_PHONE.toString());
	}
	
	/**
	 * Update fragment.
	 */
	protected void updateFragment() {
		Activity activity = getActivity();
		if (null != activity) {
			final int subscriptionType;
			
			RiskLevel risk;
			int fgColor;
			String statusText = getString(R.string.ws_subscription_status_inactive);
			
			if (User.getBoolean(activity, "user_registered")) {
				subscriptionType = mLicense.getSubscriptionType();
				// Type 2 is handled as expired: red text and the Risk indicator. The reported
				// rating is Safe when the free unlimited product flag is set, and Risk otherwise.
				if (2 == subscriptionType) {
					
					fgColor = R.color.text_risk;
					risk = RiskLevel.Risk;
					statusText = getString(R.string.ws_subscription_status_expired); 
					if(ConfigManager.getInstance(activity).getBooleanConfig(ConfigManager.Configuration.IS_FREE_UNLIMITED_PRODUCT)) {
						RiskRatingManager.getInstance(activity).rate(mRatingUri, RiskLevel.Safe);
					} else {
						RiskRatingManager.getInstance(activity).rate(mRatingUri, RiskLevel.Risk);
					}
				
				} else {
					final long renewalCheck = ConfigManager.getInstance(getActivity()).getIntegerConfig(ConfigManager.Configuration.ODT_RENEWAL_BANNER_CHECK_DAY);
					final long days = mLicense.getSubscriptionExpiryTime() - System.currentTimeMillis();
					// Remaining days, rounded up
					final long leftDays = (0 < days) ? ((days + DateUtils.DAY_IN_MILLIS - 1) / DateUtils.DAY_IN_MILLIS) : 1;
					
					// Type 1 always shows an about-to-expire text with the day count. Only the
					// color and risk depend on the threshold. With a threshold of 7, 8 days is
					// Safe and 7 days is Reminding.
					if (1 == subscriptionType) {
						if (1 == leftDays) {
							statusText = getString(R.string.ws_subscription_status_about_to_expire_day_left);
						} else {
							statusText = getString(R.string.ws_subscription_status_about_to_expire_days_left, leftDays);
						}
						if (leftDays > renewalCheck) {
							fgColor = R.color.text_safe;
							risk = RiskLevel.Safe;
						} else {
							fgColor = R.color.text_reminder;
							risk = RiskLevel.Reminding;
						}
					} else if (4 == subscriptionType || leftDays > renewalCheck) {
						fgColor = R.color.text_safe;
						risk = RiskLevel.Safe;
						statusText = getString(R.string.ws_subscription_status_active_premium);
					} else {
						fgColor = R.color.text_reminder;
						risk = RiskLevel.Reminding;
						
						if (1 == leftDays) {
							statusText = getString(R.string.ws_subscription_status_active_day_left);
						} else {
							statusText = getString(R.string.ws_subscription_status_active_days_left, leftDays);
						}
					}
					
					RiskRatingManager.getInstance(activity).rate(mRatingUri, risk);
				}
			} else {
				// An unregistered user is shown in the risk color with the Risk indicator, but the
				// reported rating is Safe.
				fgColor = R.color.text_risk;
				risk = RiskLevel.Risk;

				RiskRatingManager.getInstance(activity).rate(mRatingUri, RiskLevel.Safe);
			}
			
			// Masking with 0x00FFFFFF drops the alpha byte so %06X prints six hex digits. For
			// example, 0xFFAA0000 becomes "#AA0000".
			setTitle(Html.fromHtml(String.format("<font>%s</font><font color=\"#%06X\">%s</font>",
					mStatusHeader, (activity.getResources().getColor(fgColor) & 0x00FFFFFF), statusText)));
			
			if (null != mIndicator) {
				// The enum ordinal is used as the image level, so the RiskLevel order must match
				// the indicator drawable's levels.
				mIndicator.setImageLevel(risk.ordinal());
			}
			
			// The row is visible only for registered users without silent activation. The isHidden
			// checks skip setHidden calls that would not change anything.
			if (User.getBoolean(activity, "user_registered") && !(ConfigManager.getInstance(activity).isSilentActivationEnabled())) {
				if (isHidden()) {
					setHidden(false);
				}
				
			} else if (!isHidden()) {
				setHidden(true);
			}
		}
	}
}
