/*
 * Preference screen with one checkbox that turns Wi-Fi protection on or off through the shared
 * WiFiSettings store. onResume syncs the checkbox and registers this fragment as its listener. A
 * change writes the new value; if runtime permissions are still needed, they are requested, and
 * the result stores the flag or shows a toast.
 */
package com.zenrivio.android.mmssuite;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.intel.android.log.Logger;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.resources.R;
import com.zenrivio.utils.PermissionUtil;

public class WiFiAutoSettingsFragment extends PreferenceFragment implements
		Preference.OnPreferenceChangeListener {

	private CheckBoxPreference mWiFiProtectionPref;

	/**
	 * Checked only when no runtime Wi-Fi permission is still needed and the stored flag is true. A
	 * stored true without the permissions therefore shows as unchecked.
	 */
	private boolean isWifiEnabled(Context context) {
		return (!SAComponent.needRuntimePermissionForWIFI(context))
				&& (WiFiStorageAgent.getSettings(context).getBoolean(
						WiFiSettings.KEY_PROTECTION, false));
	}

	@Override
	protected void onCreatePreferences(Bundle savedInstanceState) {
		super.onCreatePreferences(savedInstanceState);
		try {
			addPreferencesFromResource(R.xml.preference_wifi_popup);
			mWiFiProtectionPref = (CheckBoxPreference) findPreference("wifi_pref_protection_settings_key");
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		FragmentActivity activity = getActivity();
		if (activity == null)
			return true;
		if ("wifi_pref_protection_settings_key".equals(preference.getKey())) {
			if (newValue != null && newValue instanceof Boolean) {
				// The new value is committed before the permission check, so switching on stores
				// true even while the permission request that follows is still pending.
				WiFiStorageAgent.getSettings(activity).transaction()
						.putBoolean(WiFiSettings.KEY_PROTECTION, (Boolean) newValue).commit();
				if ((Boolean) newValue) {
					if (SAComponent.needRuntimePermissionForWIFI(activity)) {
						try {
							requestPermission();
						} catch (Exception e) {
						}
						// Returning false leaves the checkbox unchecked for now; the permission
						// result decides what is stored.
						return false;
					}
				}
			}
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Rechecked on every resume, so returning from a permission prompt shows the current
			// combined state.
			mWiFiProtectionPref.setChecked(isWifiEnabled(getActivity()));
			mWiFiProtectionPref.setOnPreferenceChangeListener(this);
		} catch (Exception e) {
		}
	}

	protected void requestPermission() {
		final Activity activity = getActivity();
		if (activity == null)
			return;
		// Reports the permissions not yet granted before asking. The cast requires the host
		// activity to be a BaseActivity.
		PermissionUtil.sendEventReport(activity, "Wi-Fi Security",
		        PermissionUtil.getUngrantedPermissions(activity, SAComponent.getRuntimePermissionForWIFI()), null);
		((BaseActivity) activity).requestPermissions(
				SAComponent.getRuntimePermissionForWIFI(), new BaseActivity.PermissionResult() {
					@Override
					public void onRequestPermissionsResult(String[] permissions, boolean[] grantResults, String[] deniedPermissions, boolean[] deniedPermissionsResults) {
						PermissionUtil.sendEventReport(activity.getApplicationContext(), "Wi-Fi Security", deniedPermissions, deniedPermissionsResults);
						// Every requested permission must be granted for protection to be stored
						// as on. Any denial shows the no-permission toast instead.
						if (PermissionUtil.isAllTrue(grantResults)) {
							WiFiStorageAgent.getSettings(activity).transaction()
									.putBoolean(WiFiSettings.KEY_PROTECTION, true).commit();
						} else {
							Logger.debug("EntryFragment", "show no permission toast.");
							ToastUtils.makeText(activity, R.string.ws_no_permissions_tips, Toast.LENGTH_LONG)
									.show();
						}
					}
				});
	}
}
