/*
 * Adds license-driven state to the entry: enabled, hidden and a premium label. onStart registers
 * the fragment as a license observer and calls onLicenseChanged at once, and onStop unregisters
 * it. Changes to enabled and premium are applied on the UI thread through two reusable runnables,
 * which update the icon, summary, right icon, prompt and label. While the feature is not enabled,
 * the three permission checks return false. While the fragment's own enabled flag is false, a
 * click opens the disabled intent or disabled fragment instead of the normal action.
 */
package com.zenrivio.fragment.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.wrapper.TypedArrayWrapper;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.intel.android.log.Logger;
import com.zenrivio.fragment.FragmentEx;
import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.license.LicenseManagerDelegate;
import com.zenrivio.license.LicenseObserver;
import com.zenrivio.provider.User;
import com.zenrivio.resources.R;
import com.zenrivio.utils.PermissionUtil;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;

public class FeatureFragment extends EntryFragment implements LicenseObserver {

	private static final String TAG = "FeatureFragment";

	protected int mAttrDisabledIcon = 0;

	private boolean mEnabled = true;

	protected String mAttrDisabledAction = null;

	protected String mAttrDisabledFragmentClass = null;

	protected CharSequence mAttrDisabledSummary = null;

	/**
	 * The runnable reads mEnabled when it runs, not when it is posted, so it always applies the
	 * latest value.
	 */
	private final Runnable mHandleEnabledChanged = new Runnable() {
		@Override
		public void run() {
			onEnabledChanged(mEnabled);
		}
	};

	private final Runnable mHandlePremiumChanged = new Runnable() {
		@Override
		public void run() {
			onPremiumChanged();
		}
	};

	public boolean isEnabled() {
		return mEnabled;
	}

	protected void onEnabledChanged(final boolean enabled) {
		if (isAdded() && (getView() != null)) {
			// The disabled icon is used only when the entry is disabled and one was declared. A
			// disabled entry with no disabled icon keeps the normal icon.
			final int icon = ((!mEnabled) && (mAttrDisabledIcon != 0)) ? mAttrDisabledIcon
					: mAttrIcon;
			setIcon(icon);

			updateSummary();

			setRightIcon(mEnabled);

			refreshPromotionView();

		}
	}

	@Override
	public void onInflate2(final Context context, final AttributeSet attrs,
			final Bundle savedInstanceState) {
		super.onInflate2(context, attrs, savedInstanceState);
		final TypedArray array = TypedArrayWrapper.wrap(context.obtainStyledAttributes(attrs,
				R.styleable.FeatureFragment));
		final int N = array.getIndexCount();
		for (int i = 0; i < N; ++i) {
			final int index = array.getIndex(i);
			if (index == R.styleable.FeatureFragment_disabledIcon) {
				mAttrDisabledIcon = array.getResourceId(index, 0);
			} else if (index == R.styleable.FeatureFragment_disabledIntent) {
				mAttrDisabledAction = array.getString(index);
			} else if (index == R.styleable.FeatureFragment_disabledFragment) {
				mAttrDisabledFragmentClass = array.getString(index);
			}
		}
		array.recycle();

		// Runs after this class and the superclass have parsed their attributes, so the feature
		// and the flags are set. A failure is only logged and does not stop inflation.
		try {
			if (mAttrFeature != null && mConfigFeaturePermission) {
				PermissionUtil.updatePermissionFeatureConfig(
						mAttrFeature, mNeedWriteSystemSettings, mNeedDrawOverApps, getPermissions());
			}
		} catch (Exception e) {
			Logger.debug(TAG, "error", e);
		}
	}

	@Override
	protected void onInitializeAttributes(final Context context) {
		super.onInitializeAttributes(context);

		// Masking drops the alpha byte so the colour fits "#%06X"; for example, 0xFF808080 becomes
		// "#808080".
		mAttrDisabledSummary = Html.fromHtml(String.format("<font color=\"#%06X\">%s</font>",
				context.getResources().getColor(R.color.subtext_disabled_feature) & 0xFFFFFF,
				context.getString(R.string.feature_expired_subtext)));
		// The default action for the disabled intent, taken from the intent CommonPhoneUtils
		// returns.
		mAttrDisabledAction = CommonPhoneUtils
				.getDisabledFeatureIntent(context.getApplicationContext()).getAction();
	}

	@Override
	public void onLicenseChanged() {
		setEnabled(isFeatureEnable());
		setHidden(!isFeatureVisible());
		updatePremium();
	}

	protected void onPremiumChanged() {
		if (isAdded() && (getView() != null)) {
			View v = getView().findViewById(R.id.premium_label);
			if (v != null) {
				boolean premium = false;
				if (ConfigManager.getInstance(getActivity())
						.showFreemiumFeature(1)) {
					int subscriptionType = new LicenseManagerDelegate(
							getActivity()).getSubscriptionType();
					if ((3 != subscriptionType) && (4 != subscriptionType) && (5 != subscriptionType)) {
						if (isFeaturePremium()) {
							premium = true;
							FragmentHolder parent = FeatureFragment.this
									.getParentFragmentEx();
							while (parent != null) {
								if ((parent.get() instanceof BaseFragment)
										&& ((BaseFragment) parent.get())
												.isFeaturePremium()) {
									premium = false;
									parent = null;
								} else {
									if ((parent.get() instanceof FragmentEx)) {
										parent = ( (FragmentEx) parent.get())
												.getParentFragmentEx();
									} else {
										parent = null;
									}
								}
							}
						}
					}
				}
				v.setVisibility(premium ? View.VISIBLE : View.GONE);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		final LicenseManager licenseManager = new LicenseManagerDelegate(
				getActivity());
		licenseManager.registerLicenseObserver(this);
		// The immediate call applies any license change that arrived while the fragment was not
		// observing.
		onLicenseChanged();
	}

	@Override
	public void onStop() {
		super.onStop();

		final LicenseManager licenseManager = new LicenseManagerDelegate(
				getActivity());
		licenseManager.unregisterLicenseObserver(this);
	}

	/**
	 * The summary is rebuilt on the UI thread, and only while the view exists.
	 */
	protected void setActivateNowReminder() {
		final Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (getView() != null) {
						updateSummary();
					}
				}
			});
		}
	}

	public void setEnabled(final boolean enabled) {
		// Only a real change posts the handler, and only while the fragment has an activity.
		if (enabled != mEnabled) {
			mEnabled = enabled;

			final Activity activity = getActivity();
			if (activity != null) {
				activity.runOnUiThread(mHandleEnabledChanged);
			}
		}
	}

	private void updateSummary() {
		Activity activity = getActivity();
		View view = getView();
		if ((activity == null) || (view == null))
			return;
		TextView orig = (TextView) view
				.findViewById(R.id.summary);
		// An unregistered user sees an "activate now" reminder with a leading non-breaking space
		// and, except in StatusFeatureFragment, a reminder drawable. For a registered user the
		// drawable is cleared. Subscription type 2 with a disabled entry gives no summary when
		// isMSSBOn or getMSSEnum is 0, and the disabled summary otherwise. All other cases show
		// the normal summary.
		if (!User.getBoolean(getActivity(), "user_registered")) {
			final int color = activity.getResources().getColor(
					R.color.text_reminder) & 0xFFFFFF;
			setSummary(Html.fromHtml(String.format("<font color=\"#%06X\">&nbsp;%s</font>",
					color, activity.getString(R.string.activate_now))));
			if (!(this instanceof StatusFeatureFragment)) {
				CommonPhoneUtils.setCompoundDrawablesWithIntrinsicBounds(
						orig, R.drawable.ic_reminder_square, 0, 0, 0);
			}
			orig.setVisibility(View.VISIBLE);
		} else {
			orig.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

			if ((2 == new LicenseManagerDelegate(getActivity()).getSubscriptionType())
					&& (!mEnabled)) {
				LicenseManager manager = new LicenseManagerDelegate(
						getActivity());
				ConfigManager config = ConfigManager
						.getInstance(getActivity());
				if (config.isMSSBOn()
						|| ((manager.getSubscriptionType() == 2) && (config.getMSSEnum() == 0L))) {
					setSummary(null);
				} else {
					setSummary(mAttrDisabledSummary);
				}
			} else {
				setSummary(mAttrSummary);
			}
		}

	}

	@Override
	public boolean shouldOpenDrawOverlays(final Context context) {
		return isFeatureEnable() && super.shouldOpenDrawOverlays(context);
	}

	@Override
	public boolean shouldOpenPermissions(final Context context) {
		return isFeatureEnable() && super.shouldOpenPermissions(context);
	}

	@Override
	public boolean shouldOpenSystemSettings(final Context context) {
		return isFeatureEnable() && super.shouldOpenSystemSettings(context);
	}

	@Override
	public boolean takeAction() {
		if (mEnabled) {
			return super.takeAction();
		}

		if (!ConfigManager.getInstance(getActivity()).isMSSBOn()) {
			if (!startActivity(mAttrDisabledAction)) {
				if ((mAttrFragmentRepeatable || !isTargetFragmentRunning())
						&& (!startFragment(mAttrDisabledFragmentClass,
								mAttrFragmentContainerView, mAttrFragmentTag)))
					return false;
			}
		}
		return true;
	}

	protected void updatePremium() {
		final Activity activity = getActivity();
		if (activity != null)
			activity.runOnUiThread(mHandlePremiumChanged);
	}
}
