/*
 * Shows the assistant preference screen and keeps its float-window on/off switch in step with the
 * app-monitor policy. On creation it registers a policy listener with TopAppMonitor, which
 * onDestroy removes again. It also finds the switch and, when the user has never saved a value,
 * seeds it from the stored initial state and the current policy. User changes go through
 * onPreferenceChange, which saves the choice while a monitor policy is available; otherwise,
 * turning the switch on opens the accessibility guide instead. mLastState is shared between that
 * handler and the policy listener, so the user's choice is written back when the policy leaves
 * POLICY_UNAVAILABLE.
 */
package com.zenrivio.assistant.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.intel.android.concurrent.UiThreadUtils;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.assistant.storage.AssistantSettings;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.monitor.AppMonitorPolicy;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.preference.OnOffPreference;
import com.zenrivio.resources.R;
import com.ixsarix.utils.StringUtils2;

public class AssistantSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

	private Preference mWidgetEnablePref;

	@Override
	protected void onInitializeAttributes(Context context) {
		mAttrName = "assistant";
        mAttrPreferences = R.xml.preference_assistant;
		mAttrTitle = context.getText(R.string.assistant_pref_title);
	}



	/**
	 * We will base on policy status to return whether to use accessibility service
	 */
	private boolean isAccessibilityAvailable() {
		// Returns false when detached; otherwise any policy except POLICY_UNAVAILABLE counts as
		// available, including POLICY_ACCESSIBILITY_SERVICE.
		FragmentActivity activity = getActivity();
		if(activity != null ) {
			AppMonitorPolicy monitor = AppMonitorPolicy.getInstance(activity);
			if(monitor.getCurrentPolicy() != AppMonitorPolicy.MonitorPolicy.POLICY_UNAVAILABLE) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * This method will set preference by persist value or current status
	 */
	private void setPreference(Activity activity, boolean calculatePersistValue) {
		// Writes the chosen value as both the default and the checked state, so the visible switch
		// matches what was computed or stored.
		boolean isEnable = isWidgetEnabled(activity, calculatePersistValue);
		//only when the preference which we created by our own
		if(mWidgetEnablePref != null) {
			mWidgetEnablePref.setDefaultValue(isEnable);
			((OnOffPreference)mWidgetEnablePref).setChecked(isEnable);
		}
	}

	/**
	 * This method will check by persist value or current status which value we should return by condition
	 */
	private boolean isWidgetEnabled(Activity activity, boolean byPersistValue) {
		// With byPersistValue true, the result is the stored init_enable_state (true if absent)
		// AND the policy check; for example, a stored true with POLICY_UNAVAILABLE gives false.
		// With false, it reads the saved switch key, also defaulting to true.
		return byPersistValue ? AssistantSettings.getBoolean(activity, "init_enable_state", true) && isAccessibilityAvailable()
				: PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("assistant_pref_enable_float_window_key",true);
	}

	/**
	 * Save config to preference
	 */
	private void setWidgetConfig(boolean enable) {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
			// This is the same key the switch uses, so the policy listener can force the stored
			// switch value off or back on through this method.
			pref.edit().putBoolean("assistant_pref_enable_float_window_key", enable).commit();
		}
	}

	/**
	 * Launch accessibility guide
	 */
	private void startAccessibilityGuide(Activity activity) {
		// The guide gets the hosting activity's own intent as base-activity, plus the product name
		// both raw and substituted into the steps text.
		final Intent accesibilityIntent = InternalIntent.get(activity, "mcafee.intent.action.accessibility_guide");
		accesibilityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		accesibilityIntent.putExtra("icon", R.drawable.accessibility_icon_widget);
		accesibilityIntent.putExtra("title", getString(R.string.widget_as_guide_title));
		accesibilityIntent.putExtra("desc", getString(R.string.widget_as_guide_description));
		accesibilityIntent.putExtra("base-activity", activity.getIntent());
		final String productName = activity.getString(R.string.app_short_name);
		accesibilityIntent.putExtra("product-name", productName);
		accesibilityIntent.putExtra("initiate-feature", "Widget");
		String steps = getString(R.string.steps_enable_accessibility);
		steps = StringUtils2.formatPlaceholders(steps, new String[] { productName} );
		accesibilityIntent.putExtra("steps", steps);
		startActivity(accesibilityIntent);
	}


	// callbacks --------------------------------------

    @Override
	protected void onCreatePreferences(Bundle savedInstanceState) {
		super.onCreatePreferences(savedInstanceState);
		FragmentActivity activity = getActivity();
		if(activity != null) {
			// Registered here and unregistered in onDestroy, so policy changes are tracked for the
			// fragment's whole lifetime.
			TopAppMonitor.getInstance(activity).registerPolicyListener(mPolicyListener);

			mWidgetEnablePref = findPreference("assistant_pref_enable_float_window_key");
            // The key must exist in R.xml.preference_assistant, because the result is used without
            // a null check.
            mWidgetEnablePref.setOnPreferenceChangeListener(this);

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);

			//because we have showed perference in initialize stage, we should calculate value by the internal policy status
			if(!pref.contains("assistant_pref_enable_float_window_key")) {
				setPreference(activity, true);
			}
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning true lets the preference keep newValue; returning false rejects the change and
        // leaves the switch as it was.
        boolean saveValue = true;
		if (preference == mWidgetEnablePref) {
			if (newValue != null && newValue instanceof Boolean) {
				boolean enabled = (Boolean) newValue;
				FragmentActivity activity = getActivity();
				if(activity != null) {
					// With a usable policy, the choice is remembered in mLastState so the policy
					// listener can restore it later, and it is saved at once.
					if (isAccessibilityAvailable()) {
						mLastState = enabled;
						setWidgetConfig(enabled);
					} else {
						// Turning on without a usable policy opens the guide and returns false, so
						// the switch stays off. Turning off is accepted but does not update
						// mLastState.
						if (enabled) {
							startAccessibilityGuide(activity);
							saveValue = false;
						}
					}
				}
			}
		}

		return saveValue;
	}

	@Override
	public void onResume() {
	    super.onResume();
	    FragmentActivity activity = getActivity();
	    AppMonitorPolicy monitor = AppMonitorPolicy.getInstance(activity);
	    AppMonitorPolicy.MonitorPolicy policy = monitor.getCurrentPolicy();
        // The stored value is re-read on resume only for these two policies, for example after
        // returning from the accessibility guide. The update is posted to the UI thread.
        if(AppMonitorPolicy.MonitorPolicy.POLICY_UNAVAILABLE == policy || AppMonitorPolicy.MonitorPolicy.POLICY_ACCESSIBILITY_SERVICE == policy) {
        	UiThreadUtils.post(new Runnable() {
				@Override
				public void run() {
					setPreference( getActivity(), false);
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		FragmentActivity activity = getActivity();
		if(activity != null) {
			TopAppMonitor.getInstance(activity).unregisterPolicyListener(mPolicyListener);
		}
		super.onDestroy();
	}


	/**
	 * Last state chosen by the user
	 */
	private boolean mLastState = true;
	/**
	 * Stores the widget state as off while the monitor policy is unavailable, otherwise the last chosen state
	 */
	private TopAppMonitor.OnMonitorPolicyChangedListener mPolicyListener = new TopAppMonitor.OnMonitorPolicyChangedListener() {
		@Override
		public void onMonitorPolicyChanged(AppMonitorPolicy.MonitorPolicy newPolicy) {
			// Unavailable stores off but leaves mLastState alone. Any other policy restores it;
			// for example, the user enables, the policy drops to unavailable and then returns, and
			// true is stored again. Only the saved value changes, and onResume later refreshes the
			// switch.
			if(AppMonitorPolicy.MonitorPolicy.POLICY_UNAVAILABLE.equals(newPolicy)) {
				setWidgetConfig(false);
			} else {
				setWidgetConfig(mLastState);
			}
		}
	};
}
