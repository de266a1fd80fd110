/*
 * Shows the security-scan settings screen and keeps its checkboxes and schedule entries in step
 * with the shared VsmConfig store under the SETTINGS section. onCreatePreferences sets up
 * mConfigMgr and then calls initPreference. initPreference fills mEntries, binds the checkbox
 * fields, and removes the message, profile or quarantine rows when they do not apply. User changes
 * arrive in onPreferenceChange, which writes config values and sends scan-option changes through
 * onOptionsChanged; turning off the last option or real-time scanning opens dialog 0, whose answer
 * lands in onQueryDialogResult. Between onResume and onPause the fragment listens for config and
 * storage changes and reruns reloadSettings on the UI thread, which needs initPreference to have
 * filled the fields first.
 */
package com.zenrivio.vsm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.fragment.toolkit.PreferenceFragment;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.vsm.config.Customization;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.config.VsmGlobal;
import com.zenrivio.vsm.config.VsmProfileMgr;
import com.zenrivio.vsm.storage.VSMConfigSettings;
import com.zenrivio.vsmandroid.EntryPreference;
import com.zenrivio.vsmandroid.MessageFunctionalityManager;

import java.util.Calendar;

public class VSMSettingsFragment extends PreferenceFragment implements
		Preference.OnPreferenceChangeListener,
		Preference.OnPreferenceClickListener, Storage.Listener,
		VsmConfig.ConfigChangeObserver {
	/**
	 * Result of getSettingsStatus: the boolean read from config, plus the on/off label and colour
	 * resource chosen from it.
	 */
	private class SettingsStatus {

		public boolean mEnable;
		public String mFlag;
		public int mColor;
	}

	/**
	 * Pairs a per-scan action config key with an int; onPreferenceChange writes the ScanAction
	 * value into each mCfgItem key.
	 */
	protected class ScanActionCfg {

		public String mCfgItem;
		public int mSettingItem;

		public ScanActionCfg(final String item,final int stringId) {
			mCfgItem = item;
			mSettingItem = stringId;
		}
	}

	/**
	 * Links a preference key to the fragment class name its entry opens. mPref stays null until
	 * initPreference finds the preference on screen.
	 */
	protected class SettingEntry {

		public String mKey;
		public String mAction;
		public EntryPreference mPref;

		public SettingEntry(final String key,final String action,final EntryPreference pref) {
			mKey = key;
			mAction = action;
			mPref = pref;
		}
	}

	/**
	 * Config section for every key this screen reads and writes.
	 */
	private static final String SECTION = "SETTINGS";

	private static final String TAG = "VSMSettingsFragment";

	private static final String KEY_OSS_ENTRY = "pref_key_oss_entry";
	private static final String KEY_OSU_ENTRY = "pref_key_osu_entry";
	private static final String KEY_OAS_SWITCH = "pref_key_enable_oas_switch";
	private static final String KEY_SCAN_APP = "pref_key_enable_package_scan";
	private static final String KEY_SCAN_MESSAGE = "pref_key_enable_message_scan";
	private static final String KEY_SCAN_PUP = "pref_key_enable_pup_scan";
	private static final String KEY_SCAN_FILES = "pref_key_enable_files_scan";
	private static final String KEY_ACTION_SUMMARY = "pref_key_action_summary";
	private static final String KEY_SCAN_SCREEN = "vsm_pref_main_screen_key";
	private static final String KEY_SCAN_PROFILE_ENTRY = "pref_key_scan_profile_entry";
	private static final String KEY_SCAN_OPTIONS = "pref_cate_manual_scan_settings";
	private static final String KEY_SCAN_PROFILE_CATEGORY = "pref_cate_scan_profile_settings";
	private static final String KEY_QUARANTINE = "pref_key_quarantine";
	private static final String KEY_QUARANTINE_CATE = "pref_cate_quarantine_settings";

	/**
	 * Indexes into mEntries, with ID_MAX as its length. setAllSubSettingsEnabled treats indexes 0
	 * through ID_OSU as the schedule entries, so this order matters.
	 */
	private static final int ID_OSS = 0;
	private static final int ID_OSU = 1;
	private static final int ID_SCAN_PROFILE = 2;
	private static final int ID_MAX = 3;

	/**
	 * Indexes into mScanActionCfgs, which is sized by ID_SCAN_ACTION_MAX.
	 */
	private static final int ID_ODS_ACTION = 0;
	private static final int ID_OAS_ACTION = 1;
	private static final int ID_OSS_ACTION = 2;
	private static final int ID_END_ACTION = 3;
	private static final int ID_SCAN_ACTION_MAX = 4;
	private ScanActionCfg[] mScanActionCfgs = null;

	/**
	 * Position given to a message-scan checkbox rebuilt in reloadSettings, so it lands at this
	 * place within the scan-options category.
	 */
	private static final int MESSAGE_ORDER=2;
	
	public static String sChangedKey = null;

	VsmConfig mConfigMgr = null;
	private Storage mConfigSettingsStorage = null;
	private CheckBoxPreference mOASSwitch;
	private CheckBoxPreference mScanApp;
	private CheckBoxPreference mScanMessage;
	private CheckBoxPreference mScanPUP;
	private CheckBoxPreference mScanFiles;
	private CheckBoxPreference mScanAction;
	private CheckBoxPreference mQuarantine;
	/**
	 * Set when the real-time switch itself asked to be turned off. In that case
	 * onQueryDialogResult skips clearing the single remaining scan option, which it does only when
	 * the dialog came from unchecking a scan option. The dialog handler resets the flag.
	 */
	private boolean mOasSwitchOffTriggered = false;

	/**
	 * Posted to the UI thread by the config and storage listeners; the activity check skips the
	 * refresh once the fragment is detached.
	 */
	private final Runnable mRefreshRunnable = new Runnable() {

		@Override
		public void run() {
			if (getActivity() != null) {
				reloadSettings();
			}
		}
	};

	protected SettingEntry[] mEntries = null;

	/**
	 * Derives OdsType from the three scan options: 1 when apps, messages and files are all on, 0
	 * when only apps is on, and 2 for any other mix. Example: apps on, messages off, files on
	 * gives 2, and all off also gives 2. PupScan plays no part.
	 */
	private void deployODSType() {
		boolean en = false;
		boolean enApps = mConfigMgr.getBoolValue(SECTION, "PackageScan", false);
		boolean enSMS = mConfigMgr.getBoolValue(SECTION, "MessageScan", false);
		boolean enFiles = mConfigMgr.getBoolValue(SECTION, "FilesScan", false);
		if (enApps && enSMS && enFiles) {
			en = true;
		} else {
			en = false;
		}

		if (en) {
			mConfigMgr.setValue(SECTION, "OdsType", Integer.toString(1));
		} else {
			if (enApps && !enSMS && !enFiles) {
				mConfigMgr.setValue(SECTION, "OdsType", Integer.toString(0));
			} else {
				mConfigMgr.setValue(SECTION, "OdsType", Integer.toString(2));
			}
		}
	}

	/**
	 * Only writes OasSwitch false; callers update the checkbox themselves.
	 */
	private void disableOas() {

		VsmConfig.getInstance(getActivity()).setValue(SECTION, "OasSwitch",
				Boolean.FALSE.toString());
		return;
	}

	/**
	 * Before turning real-time scanning on, ensures a scan option is on. If the message row was
	 * removed, PackageScan is forced on; otherwise, when both apps and messages are off, both are
	 * turned on. FilesScan is not consulted.
	 */
	private void enableOas() {
		boolean defApps = mConfigMgr
				.getBoolValue(SECTION, "PackageScan", false);
		if (mScanMessage == null) {
			// don't show message scan settings, only scan application
			if (!defApps)
				mConfigMgr.setValue(SECTION, "PackageScan", "true");
		} else {
			boolean defSMS = mConfigMgr.getBoolValue(SECTION, "MessageScan",
					false);
			if (!defApps && !defSMS) {
				mConfigMgr.setValue(SECTION, "PackageScan", "true");
				mConfigMgr.setValue(SECTION, "MessageScan", "true");
			}
		}
		VsmConfig.getInstance(getActivity()).setValue(SECTION, "OasSwitch",
				"true");
		return;
	}

	/**
	 * Maps true to green and the on string, false to red and the off string;
	 * setScheduledTaskStatus puts the colour and label into the entry title.
	 */
	private SettingsStatus getSettingsStatus(final String section, final String key,
			final boolean defValue) {
		SettingsStatus status = new SettingsStatus();
		status.mEnable = mConfigMgr.getBoolValue(section, key, defValue);
		if (status.mEnable) {
			status.mColor = R.color.green;
			status.mFlag = getResources().getString(R.string.vsm_on);
		} else {
			status.mColor = R.color.red;
			status.mFlag = getResources().getString(R.string.vsm_off);
		}

		return status;
	}

	/**
	 * Does nothing if the fragment is detached, leaving mEntries and the checkbox fields null.
	 */
	private void initPreference() {
		boolean enTmp;
		final FragmentActivity activity = getActivity();
		if (activity != null) {
			// Both arrays must exist before the loop below and before the setAllSubSettingsEnabled
			// call at the end, which indexes them directly.
			initScanActionCfgs();
			initSettingEntries();
			int maxLine = getResources().getInteger(
					R.integer.vsm_pref_max_summary_line);

			final int count = mEntries.length;
			for (int idx = 0; idx < count; idx += 1) {
				SettingEntry entry = mEntries[idx];
				EntryPreference pref = (EntryPreference) findPreference(entry.mKey);
				if (pref != null) {
					pref.setMaxSummaryLines(maxLine);
					pref.setStartFragment(entry.mAction);
					pref.setContextActivity(activity);
					// Keeps the found preference so later summary refreshes and enable toggles can
					// reach it; an entry whose preference is missing keeps a null mPref.
					mEntries[idx].mPref = pref;
					// For the profile entry this refreshes all three summaries, which works
					// because the two schedule entries come earlier in the array and already have
					// mPref set.
					updateSummary(entry.mKey);
				}
			}

			// Relies on the profile entry's preference existing in the screen XML, since mPref is
			// used here without a check.
			mEntries[ID_SCAN_PROFILE].mPref.setHidePrevious(false);
			boolean isProfileOn = VSMConfigSettings.getBoolean(activity,
					"enable_vsm_profile", false);
			// With profiles turned off in stored settings, the whole profile category is removed
			// from the screen, while the entry still holds its preference.
			if (!isProfileOn) {
				final PreferenceScreen root = (PreferenceScreen) findPreference(KEY_SCAN_SCREEN);
				final Preference cate = findPreference(KEY_SCAN_PROFILE_CATEGORY);
				if (root != null && cate != null) {
					root.removePreference(cate);
				}
			}
			mOASSwitch = (CheckBoxPreference) findPreference(KEY_OAS_SWITCH);
			mOASSwitch.setOnPreferenceChangeListener(this);
			// An unset key defaults to true here, so the switch shows checked.
			enTmp = mConfigMgr.getBoolValue(SECTION, "OasSwitch", true);
			mOASSwitch.setChecked(enTmp);

			mScanApp = (CheckBoxPreference) findPreference(KEY_SCAN_APP);
			mScanApp.setOnPreferenceChangeListener(this);
			enTmp = mConfigMgr.getBoolValue(SECTION, "PackageScan", true);
			mScanApp.setChecked(enTmp);

			mScanMessage = (CheckBoxPreference) findPreference(KEY_SCAN_MESSAGE);
			// When message scanning is unsupported, the row is removed and mScanMessage is nulled.
			// Later uses check for null, and reloadSettings can add the row back.
			if (!isMessageFeatureDisabled()) {
				mScanMessage.setOnPreferenceChangeListener(this);
				enTmp = mConfigMgr.getBoolValue(SECTION, "MessageScan", true);
				mScanMessage.setChecked(enTmp);
			} else {
				final PreferenceCategory opts 
						= (PreferenceCategory) findPreference(KEY_SCAN_OPTIONS);
				if (opts != null) {
					opts.removePreference(mScanMessage);
				}

				mScanMessage = null;
			}

			mScanPUP = (CheckBoxPreference) findPreference(KEY_SCAN_PUP);
			mScanPUP.setOnPreferenceChangeListener(this);
			enTmp = mConfigMgr.getBoolValue(SECTION, "PupScan", true);
			mScanPUP.setChecked(enTmp);

			mScanFiles = (CheckBoxPreference) findPreference(KEY_SCAN_FILES);
			mScanFiles.setOnPreferenceChangeListener(this);
			enTmp = mConfigMgr.getBoolValue(SECTION, "FilesScan", true);
			mScanFiles.setChecked(enTmp);

			mScanAction = (CheckBoxPreference) findPreference(KEY_ACTION_SUMMARY);
			mScanAction.setOnPreferenceChangeListener(this);
			final int action = mConfigMgr.getIntValue(SECTION, "ScanAction", 0);
			// ScanAction 0 shows the box checked; any other value leaves it unchecked.
			enTmp = (action == 0);
			mScanAction.setChecked(enTmp);

			// Disable all switches according to policy
			final boolean ro = VsmConfig.getInstance(getActivity())
					.isSettingsReadOnly();
			// setAllSubSettingsEnabled at the end of this method applies the same read-only policy
			// again, so the two checks must agree.
			if (ro) {
				mOASSwitch.setEnabled(false);
				mScanApp.setEnabled(false);
				if (mScanMessage != null) {
					mScanMessage.setEnabled(false);
				}

				mScanPUP.setEnabled(false);
				mScanFiles.setEnabled(false);
				mScanAction.setEnabled(false);
			}

			mQuarantine = (CheckBoxPreference) findPreference(KEY_QUARANTINE);
			// Quarantine is left out of setAllSubSettingsEnabled, so its enabled state follows
			// only the policy. Without quarantine support the category is removed and the field
			// nulled.
			if (VsmGlobal.isQuarantineAvailable(getActivity())) {
				mQuarantine.setOnPreferenceChangeListener(this);
				enTmp = mConfigMgr.getBoolValue(SECTION, "Quarantine", true);
				mQuarantine.setChecked(enTmp);
				// Use the policy value
				mQuarantine.setEnabled(!ro);
			} else {
				final Preference cate = findPreference(KEY_QUARANTINE_CATE);
				this.getPreferenceScreen().removePreference(cate);
				mQuarantine = null;
			}

			// Sub-settings are editable when profiles are off or the stored profile value is 2;
			// any other profile value greys them out.
			if (!isProfileOn
					|| VsmProfileMgr.getProfile(activity) == 2) {
				setAllSubSettingsEnabled(true);
			} else {
				setAllSubSettingsEnabled(false);
			}

		}
	}

	/**
	 * Rebuilt on each initPreference call, with slots following the ID_*_ACTION indexes.
	 */
	private void initScanActionCfgs() {
		mScanActionCfgs = new ScanActionCfg[ID_SCAN_ACTION_MAX];
		mScanActionCfgs[ID_ODS_ACTION] = new ScanActionCfg("OdsScanAction",
				104);
		mScanActionCfgs[ID_OAS_ACTION] = new ScanActionCfg("OasScanAction",
				210);
		mScanActionCfgs[ID_OSS_ACTION] = new ScanActionCfg("OssScanAction",
				308);
		mScanActionCfgs[ID_END_ACTION] = new ScanActionCfg(
				"EndProtectionAction", 503);
	}

	/**
	 * The action strings are fragment class names passed to setStartFragment; initPreference fills
	 * in mPref later.
	 */
	private void initSettingEntries() {
		mEntries = new SettingEntry[ID_MAX];
		SettingEntry entry = new SettingEntry(KEY_OSS_ENTRY,
				"com.zenrivio.vsmandroid.ScheduledScanSettingsFragment", null);
		mEntries[ID_OSS] = entry;
		entry = new SettingEntry(KEY_OSU_ENTRY,
				"com.zenrivio.vsmandroid.ScheduledUpdateSettingsFragment", null);
		mEntries[ID_OSU] = entry;
		entry = new SettingEntry(KEY_SCAN_PROFILE_ENTRY,
				"com.zenrivio.vsmandroid.VsmProfileDialogFragment", null);
		mEntries[ID_SCAN_PROFILE] = entry;
	}

	/**
	 * True when the customization turns message scanning off. It is also true when the device
	 * reports no message functionality and its model is neither sdk nor google_sdk; on those two
	 * models only the customization flag counts.
	 */
	private boolean isMessageFeatureDisabled() {

		return !Customization.getInstance(null).isFeatureEnabled(
				Customization.CustomizedFeature.FEATURE_SUPPORT_MESSAGE_SCAN)
				|| (!MessageFunctionalityManager.getInstance(getActivity())
						.hasMessageFunctionality()
						&& !Build.MODEL.equals("sdk") && !Build.MODEL
							.equals("google_sdk"));
	}

	/**
	 * The return value tells the framework whether to accept the new checkbox state, and false
	 * keeps the old one. PUP is handled first and always accepted. Otherwise, unchecking while
	 * real-time scanning is on and exactly one of apps, messages and files is on opens the
	 * confirmation dialog and rejects the change.
	 */
	private boolean onOptionsChanged(final String key, final Object newValue) {
		// Casts without a check, relying on CheckBoxPreference delivering a Boolean.
		final Boolean value = (Boolean) newValue;
		boolean result = false;
		boolean bOASOn = VsmConfig.getInstance(getActivity()).getBoolValue(
				SECTION, "OasSwitch", false);

		// PUP scanning does not count toward the last-option check and does not recompute OdsType.
		if (key.equals(KEY_SCAN_PUP)) {
			VsmConfig.getInstance(getActivity()).setValue(SECTION, "PupScan",
					Boolean.toString((Boolean) newValue));
			result = true;
			// The analytics event is sent only when an option is turned off and the report manager
			// is available; the options below repeat this with their own label.
			if (!value) {
				if (null != getActivity()) {
					final ReportManager rm = new ReportManagerDelegate(getActivity()
							.getApplicationContext());
					if (rm.isAvailable()) {
						final Report r = ReportBuilder.build("event");
						r.putField("event",
								"settings_security_scan_options_changed");
						r.putField("category", "Settings");
						r.putField("action", "Scan Option Disabled");
						r.putField("label", "Unwanted Apps");
						r.putField("feature", "General");
						r.putField("screen", "Settings - Security Scan");
						r.putField("interactive", String.valueOf(true));
						r.putField("desired", String.valueOf(false));
						rm.report(r);
					}
				}
			}
			return result;
		} else if (!value && bOASOn) {
			// Disabling the last enabled scan option
			boolean bPackage = false;
			boolean bMessage = false;
			boolean bFiles = false;
			final boolean bDefPackage = false;
			final boolean bDefMessage = false;
			boolean bDefFiles = false;
			bPackage = mConfigMgr.getBoolValue(SECTION, "PackageScan",
					bDefPackage);
			bMessage = mConfigMgr.getBoolValue(SECTION, "MessageScan",
					bDefMessage);
			bFiles = mConfigMgr.getBoolValue(SECTION, "FilesScan", bDefFiles);

			int nCount = 0;

			// Counts the enabled options. Example: apps on, messages off, files off gives 1, so
			// unchecking the remaining option opens the dialog.
			nCount = bPackage ? ++nCount : nCount;
			nCount = bMessage ? ++nCount : nCount;
			nCount = bFiles ? ++nCount : nCount;
			if (nCount == 1) {
				// show dialog asking whether to turn off OAS
				querySwitchOff();
				// Rejecting keeps the box checked until the dialog answer decides what to write.
				return false;
			}
		}

		if (key.equals(KEY_SCAN_APP)) {
			// An unchanged value returns true at once, without writing or recomputing OdsType.
			if (mConfigMgr.getBoolValue(SECTION, "PackageScan", false) == value
					.booleanValue()) {
				// nothing changed, so return now.
				return true;
			} else {
				VsmConfig.getInstance(getActivity()).setValue(SECTION,
						"PackageScan", Boolean.toString((Boolean) newValue));
			}
			if (!value) {
				if (null != getActivity()) {
					final ReportManager rm = new ReportManagerDelegate(getActivity()
							.getApplicationContext());
					if (rm.isAvailable()) {
						final Report r = ReportBuilder.build("event");
						r.putField("event",
								"settings_security_scan_options_changed");
						r.putField("category", "Settings");
						r.putField("action", "Scan Option Disabled");
						r.putField("label", "All Apps");
						r.putField("feature", "General");
						r.putField("screen", "Settings - Security Scan");
						r.putField("interactive", String.valueOf(true));
						r.putField("desired", String.valueOf(false));
						rm.report(r);
					}
				}
			}
			result = true;

		} else if (key.equals(KEY_SCAN_MESSAGE)) {

			// Check whether the states are the same
			final boolean status = mConfigMgr.getBoolValue(SECTION, "MessageScan", false);
			if (status != value) {
				// If changed, then set the new status
				VsmConfig.getInstance(getActivity()).setValue(
						SECTION,
						"MessageScan",
						Boolean.toString((((Boolean) newValue)
								.booleanValue())));
				result = true;

				if (!value) {
					if (null != getActivity()) {
						final ReportManager rm = new ReportManagerDelegate(getActivity()
								.getApplicationContext());
						if (rm.isAvailable()) {
							final Report r = ReportBuilder.build("event");
							r.putField("event",
									"settings_security_scan_options_changed");
							r.putField("category", "Settings");
							r.putField("action", "Scan Option Disabled");
							r.putField("label", "Messages");
							r.putField("feature", "General");
							r.putField("screen", "Settings - Security Scan");
							r.putField("interactive", String.valueOf(true));
							r.putField("desired", String.valueOf(false));
							rm.report(r);
						}
					}
				}

			} else {
				// If not changed, then just return
				return true;
			}
		} else if (key.equals(KEY_SCAN_FILES)) {

			// Check whether the states are the same
			final boolean status = mConfigMgr.getBoolValue(SECTION, "FilesScan", false);
			if (status != value) {
				// If changed, then set the new status
				VsmConfig.getInstance(getActivity()).setValue(
						SECTION,
						"FilesScan",
						Boolean.toString((((Boolean) newValue)
								.booleanValue())));
				result = true;

				if (!value) {
					if (null != getActivity()) {
						final ReportManager rm = new ReportManagerDelegate(getActivity()
								.getApplicationContext());
						if (rm.isAvailable()) {
							final Report r = ReportBuilder.build("event");
							r.putField("event",
									"settings_security_scan_options_changed");
							r.putField("category", "Settings");
							r.putField("action", "Scan Option Disabled");
							r.putField("label", "Files");
							r.putField("feature", "General");
							r.putField("screen", "Settings - Security Scan");
							r.putField("interactive", String.valueOf(true));
							r.putField("desired", String.valueOf(false));
							rm.report(r);
						}
					}
				}

			} else {
				// If not changed, then just return
				return true;
			}
		}
		// From onPreferenceChange this is reached only after apps, messages or files was actually
		// written, so OdsType matches the stored options.
		deployODSType();

		return result;
	}

	/**
	 * A true button means keep real-time scanning on, so only the flag is cleared. False turns the
	 * switch and OasSwitch off; if the dialog came from a scan option, it also clears the single
	 * remaining option and recomputes OdsType. Example: only FilesScan on, the user unchecks files
	 * and picks turn off, so FilesScan becomes false and OdsType becomes 2.
	 */
	private void onQueryDialogResult(final boolean button) {
		boolean bPackage = false;
		boolean bMessage = false;
		boolean bFiles = false;
		final boolean bDefPackage = false;
		final boolean bDefMessage = false;
		final boolean bDefFiles = false;
		int nCount = 0;
		final FragmentActivity activity = getActivity();
		// With the activity gone the choice is dropped and only the flag is reset below.
		if (!button && null != activity) {
			mOASSwitch.setChecked(false);
			disableOas();
			if (mOasSwitchOffTriggered != true) {

				bPackage = mConfigMgr.getBoolValue(SECTION, "PackageScan",
						bDefPackage);
				bMessage = mConfigMgr.getBoolValue(SECTION, "MessageScan",
						bDefMessage);
				bFiles = mConfigMgr.getBoolValue(SECTION, "FilesScan", bDefFiles);

				nCount = bPackage ? ++nCount : nCount;
				nCount = bMessage ? ++nCount : nCount;
				nCount = bFiles ? ++nCount : nCount;
				if (nCount == 1) {
					if (bPackage) {
						VsmConfig.getInstance(activity).setValue(
								SECTION,
								"PackageScan",
								Boolean.FALSE.toString());
					} else if (bMessage) {
						VsmConfig.getInstance(activity).setValue(
								SECTION,
								"MessageScan",
								Boolean.FALSE.toString());
					} else if (bFiles) {
						VsmConfig.getInstance(activity).setValue(
										SECTION,
										"FilesScan",
										Boolean.FALSE.toString());
					}
					deployODSType();

				}
			} else {
				mOasSwitchOffTriggered = false;
			}
			return;
		}
		mOasSwitchOffTriggered = false;
	}

	/**
	 * Id 0 is the confirmation dialog that onCreateDialog builds.
	 */
	private void querySwitchOff() {
		showDialog(0);
	}

	/**
	 * Re-reads every stored value into the checkboxes and summaries; it runs on resume and from
	 * mRefreshRunnable. It starts with setAllSubSettingsEnabled, which needs the fields set by
	 * initPreference.
	 */
	private void reloadSettings() {
		boolean isProfileOn = VSMConfigSettings.getBoolean(getActivity(),
				"enable_vsm_profile", false);
		if (!isProfileOn
				|| VsmProfileMgr.getProfile(getActivity()) == 2) {
			setAllSubSettingsEnabled(true);
		} else {
			setAllSubSettingsEnabled(false);
		}

		if (mOASSwitch != null) {
			boolean enTmp = mConfigMgr.getBoolValue(SECTION, "OasSwitch", true);
			mOASSwitch.setChecked(enTmp);
		}

		if (mScanApp != null) {
			boolean enTmp = mConfigMgr.getBoolValue(SECTION, "PackageScan",
					true);
			mScanApp.setChecked(enTmp);
		}

		if (mScanMessage != null) {
			boolean enTmp = mConfigMgr
					.getBoolValue(SECTION, "MessageScan", true);
			mScanMessage.setChecked(enTmp);
		}
		
		if (mScanPUP!= null) {
			boolean enTmp = mConfigMgr
					.getBoolValue(SECTION, "PupScan", true);
			mScanPUP.setChecked(enTmp);
		}
		
		if (mScanFiles != null) {
			boolean enTmp = mConfigMgr.getBoolValue(SECTION, "FilesScan", true);
			mScanFiles.setChecked(enTmp);
		}
		
		if (mScanAction != null) {
			// Unlike initPreference, an unset ScanAction defaults to 1 here, which leaves the box
			// unchecked.
			int action = mConfigMgr.getIntValue(SECTION, "ScanAction", 1);
			mScanAction.setChecked(action == 0);
		}
		
		if (mQuarantine != null) {
			boolean enTmp = mConfigMgr.getBoolValue(SECTION, "Quarantine", true);
			mQuarantine.setChecked(enTmp);
		}
		
		if (mEntries != null) {
			final int count = mEntries.length;
			for (int idx=0; idx<count; idx+=1) {
				SettingEntry entry = mEntries[idx];
				if (entry.mPref != null) {
					updateSummary(entry.mKey);
				}
			}
		}
		
		// If message support became available after the row was removed, a new checkbox is built
		// in code. It is inserted at MESSAGE_ORDER in the scan-options category and gets this
		// listener and the stored state.
		if (!isMessageFeatureDisabled() && mScanMessage == null) {
			mScanMessage = new com.zenrivio.preference.CheckBoxPreference(getActivity());
			mScanMessage.setKey(KEY_SCAN_MESSAGE);
			mScanMessage.setSummary(R.string.vsm_settings_message_scan_summary);
			mScanMessage.setTitle(R.string.vsm_settings_message_scan_title);
			mScanMessage.setOrder(MESSAGE_ORDER);
			((PreferenceCategory) findPreference(KEY_SCAN_OPTIONS))
					.addPreference(mScanMessage);
			mScanMessage.setOnPreferenceChangeListener(this);
			
			final boolean enTmp = mConfigMgr.getBoolValue(SECTION, "MessageScan", true);
			mScanMessage.setChecked(enTmp);
		}
	}

	/**
	 * Only the first ID_OSU + 1 entries, the two schedule entries, are toggled; the profile entry
	 * keeps its state.
	 */
	private void setAllSubSettingsEnabled(final boolean enabled) {
		final int count = ID_OSU + 1;
		for (int idx = 0; idx < count; idx += 1) {
			mEntries[idx].mPref.setEnabled(enabled);
		}
		// A read-only policy keeps the scan switches greyed out; the schedule screens grey
		// themselves.
		final boolean switches = enabled && !mConfigMgr.isSettingsReadOnly();
		mOASSwitch.setEnabled(switches);
		mScanApp.setEnabled(switches);
		if (null != mScanMessage) {

			mScanMessage.setEnabled(switches);
		}
		mScanPUP.setEnabled(switches);
		mScanFiles.setEnabled(switches);
		mScanAction.setEnabled(switches);
	}

	/**
	 * Feeds the scheduled-scan config keys and strings into setScheduledTaskStatus; setOsuStatus
	 * does the same for updates.
	 */
	private void setOssStatus() {
		setScheduledTaskStatus(mEntries[ID_OSS].mPref,
				"OssSwitch", "OssInterval", "OssTriggerTime",
				"OssTriggerDate", R.string.vsm_scheduled_scan_summary,
				R.string.vsm_scheduled_scan_title);
	}

	private void setOsuStatus() {
		setScheduledTaskStatus(mEntries[ID_OSU].mPref,
				"OsuSwitch", "OsuInterval", "OsuTriggerTime",
				"OsuTriggerDate", R.string.vsm_scheduled_update_summary,
				R.string.vsm_scheduled_update_title);
	}

	/**
	 * Profile values 0 and 1 pick their own strings, and any other value falls back to the custom
	 * strings. The chosen name is formatted into vsm_scan_profile_title.
	 */
	private void setScanProfileStatus() {
		int id = R.string.vsm_scan_profile_custom_s;
		int tip = R.string.vsm_scan_profile_custom_tip;
		int info = VsmProfileMgr.getProfile(getActivity());
		if (info == 0) {
			id = R.string.vsm_scan_profile_performance_s;
			tip = R.string.vsm_scan_profile_performance_tip;
		} else if (info == 1) {
			id = R.string.vsm_scan_profile_security_s;
			tip = R.string.vsm_scan_profile_security_tip;
		}

		final String profile = getResources().getString(id);
		final String title = getResources().getString(
				R.string.vsm_scan_profile_title, profile);
		mEntries[ID_SCAN_PROFILE].mPref.setTitle(title);
		mEntries[ID_SCAN_PROFILE].mPref.setSummary(tip);
	}

	/**
	 * Builds the entry title from the on/off state and the summary from the stored interval, time
	 * and day.
	 */
	private void setScheduledTaskStatus(final Preference pref,final String entryEn,
			final String entryInterval, final String entryTime,
			final String entryDay, final int strId, final int titleId) {
		final SettingsStatus status = getSettingsStatus(SECTION, entryEn, false);
		final Resources resource = getResources();

		// Enabled entries get a coloured status from vsm_on_off_status. Masking with 0xffffff
		// drops the colour's alpha byte and passes only the RGB part to the format string.
		// Disabled entries append the plain label instead.
		if (pref.isEnabled()) {
			final String flag = resource.getString(
					R.string.vsm_on_off_status,
					getResources().getColor(status.mColor) & 0xffffff,
					status.mFlag);
			pref.setTitle(resource.getString(titleId) + flag);
		} else {
			final String defaultStatus = resource.getString(titleId);
			pref.setTitle(defaultStatus + status.mFlag);
		}

		String summary = resource.getString(strId);

		// Get period and time
		if (status.mEnable) {
			// interval 3 means weekly
			final int value = mConfigMgr.getIntValue(SECTION, entryInterval,
					3);
			final String time = getFormatTime(SECTION, entryTime);
			if (value == 3) {
				// The day is 1-based: 1 maps to arrDays[0], and a value of 0 or past the array
				// length throws.
				int day = mConfigMgr.getIntValue(SECTION, entryDay,
						1);
				final String[] arrDays = resource
						.getStringArray(R.array.vsm_array_week_days);
				final String arg_day = arrDays[day - 1];
				summary += resource.getString(
						R.string.vsm_scheduled_summary_weekly, arg_day, time);
			} else {
				summary += resource.getString(
						R.string.vsm_scheduled_summary_daily, time);
			}
		} else {
			summary += resource.getString(R.string.vsm_scheduled_summary_never);
		}

		pref.setSummary(summary);
	}

	private void updateSummary(final String key) {
		if (key.equals(KEY_OSS_ENTRY)) {
			setOssStatus();
		} else if (key.equals(KEY_OSU_ENTRY)) {
			setOsuStatus();
		} else {
			setScanProfileStatus();
			setOsuStatus();
			setOssStatus();
		}
	}

	/**
	 * Reads value as seconds. Example: 45000 gives hour 12 and minute 30, formatted using the
	 * device's 12- or 24-hour setting. Leftover seconds are dropped and the calendar keeps today's
	 * date.
	 */
	public String convertTime(final int value) {
		int hour = value / 3600;
		int minute = (value % 3600) / 60;
		final Calendar ca = Calendar.getInstance();
		ca.set(Calendar.HOUR_OF_DAY, hour);
		ca.set(Calendar.MINUTE, minute);
		return android.text.format.DateFormat.getTimeFormat(getActivity())
				.format(ca.getTime());
	}

	/**
	 * An unset time key defaults to 0, shown as midnight.
	 */
	protected String getFormatTime(final String section, final String key) {
		int value = mConfigMgr.getIntValue(section, key, 0);
		return convertTime(value);
	}

	/**
	 * Posts the refresh to the UI thread because it touches views; a detached fragment skips it.
	 */
	@Override
	public void onConfigChanged(final String section,final String key) {
		final Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(mRefreshRunnable);
		}
	}

	@Override
	public void onCreate(final Bundle instance) {
		super.onCreate(instance);
	}

	/**
	 * Builds dialog 0, the confirmation for turning real-time scanning off. It cannot be cancelled
	 * by back or by an outside touch, so the user must pick a button. Other ids go to the
	 * superclass.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		final FragmentActivity activity = getActivity();
		if (id == 0 && activity != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.vsm_query_oas_off_dialog_msg);
			builder.setCancelable(false);
			builder.setBtnPaneOrientation(LinearLayout.HORIZONTAL);
			builder.setPositiveButton(R.string.btn_let_on,
					0,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog,final int which) {
							onQueryDialogResult(true);
							removeDialog(id);
						}
					});
			builder.setNegativeButton(R.string.btn_turn_off,
					1,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(final DialogInterface dialog,final int which) {
							// The disable event is reported after the choice has been applied.
							onQueryDialogResult(false);
							removeDialog(id);
							if (null != getActivity()) {
								final ReportManager rm = new ReportManagerDelegate(getActivity()
										.getApplicationContext());
								if (rm.isAvailable()) {
									final Report r = ReportBuilder
											.build("event");
									r.putField("event",
											"settings_security_real_time_scan_enabled");
									r.putField("category", "Settings");
									r.putField("action",
											"Real-Time Scan Disabled");
									r.putField("feature", "General");
									r.putField("screen",
											"Settings - Security Scan");
									r.putField("interactive",
											String.valueOf(true));
									r.putField("desired", String.valueOf(false));
									rm.report(r);
								}
							}
						}
					});
			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
		} else {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onCreatePreferences(final Bundle savedInstanceState) {
		super.onCreatePreferences(savedInstanceState);
		// mConfigMgr must be set before initPreference, which reads it throughout.
		mConfigMgr = VsmConfig.getInstance(getActivity());
		mConfigSettingsStorage = new StorageManager(getActivity())
				.getStorage("vsm.cfg");
		initPreference();
		// Restores the hidden state saved by onSaveInstanceState, treating a missing value as
		// visible.
		if (null != savedInstanceState) {
			setHidden(!savedInstanceState.getBoolean("visibleState", true));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onInitializeAttributes(final Context context) {
		mAttrName = "vsm";
		mAttrTitle = context.getText(R.string.securityscan_string);
		mAttrPreferences = R.xml.vsm_settings_main;
	}

	@Override
	public void onPause() {
		// Removes the listeners registered in onResume so no refresh is posted while paused.
		mConfigMgr.unregisterConfigChangeObserver(this);
		mConfigSettingsStorage.unregisterOnStorageChangeListener(this);
		super.onPause();
	}

	/**
	 * Returns whether the change is accepted. Turning the real-time switch off while it is stored
	 * on opens the dialog and returns false, which keeps the box checked until onQueryDialogResult
	 * decides. The action and quarantine keys are written by the first chain and again by the
	 * second chain below.
	 */
	@Override
	public boolean onPreferenceChange(final Preference preference,final Object newValue) {
		boolean enabled = false;
		boolean handled = false;
		final String key = preference.getKey();

		if (key.equals(KEY_OAS_SWITCH)) {
			if ((Boolean) newValue) {
				enableOas();
				handled = true;
			} else {
				if (VsmConfig.getInstance(getActivity()).getBoolValue(SECTION,
						"OasSwitch", false)) {

					// Ask before turning the switch off
					mOasSwitchOffTriggered = true;
					querySwitchOff();
				} else {
					handled = true;
				}
			}
		} else if (key.equals(KEY_SCAN_APP) || key.equals(KEY_SCAN_PUP)
				|| key.equals(KEY_SCAN_MESSAGE) || key.equals(KEY_SCAN_FILES)) {
			handled = onOptionsChanged(key, newValue);
		} else if (key.equals(KEY_ACTION_SUMMARY)) {
			enabled = (Boolean) newValue;
			// Checked maps to 0 and unchecked to 1. The value is written to ScanAction and to each
			// per-scan action key.
			Integer value = enabled ? 0 : 1;
			VsmConfig.getInstance(getActivity()).setValue(SECTION, "ScanAction",
					value.toString());
			for (final ScanActionCfg item: mScanActionCfgs) {
				VsmConfig.getInstance(getActivity()).setValue(SECTION, item.mCfgItem,
						value.toString());
			}
			handled = true;
		} else if (key.equals(KEY_QUARANTINE)) {
			VsmConfig.getInstance(getActivity()).setValue(SECTION, "Quarantine",
					Boolean.toString((Boolean) newValue));
			handled = true;
		}

		// Runs after the first chain for the same keys. It writes through mConfigMgr and, for
		// value 1, also reports that notifications were disabled.
		if (key.equals(KEY_ACTION_SUMMARY)) {
			enabled = (Boolean) newValue;
			final Integer value = enabled ? 0 : 1;
			mConfigMgr.setValue(SECTION, "ScanAction",
					value.toString());
			if (value == 1) {
				if (null != getActivity()) {
					final ReportManager rm = new ReportManagerDelegate(getActivity()
							.getApplicationContext());
					if (rm.isAvailable()) {
						final Report r = ReportBuilder.build("event");
						r.putField("event",
								"settings_security_scan_notifications_disabled");
						r.putField("category", "Settings");
						r.putField("action", "Notifications Disabled");
						r.putField("feature", "General");
						r.putField("screen", "Settings - Security Scan");
						r.putField("interactive", String.valueOf(true));
						r.putField("desired", String.valueOf(false));
						r.putField("userInitiated", String.valueOf(true));
						rm.report(r);
					}
				}
			}
			for (final ScanActionCfg item: mScanActionCfgs) {
				if (mConfigMgr.setValue(SECTION, item.mCfgItem,
						value.toString())) {
				}
			}

			handled = true;
		} else if (key.equals(KEY_QUARANTINE)) {
			mConfigMgr.setValue(SECTION, "Quarantine",
					Boolean.toString((Boolean) newValue));
			handled = true;
		}

		return handled;
	}

	/**
	 * Returns false, leaving click handling to the preference itself.
	 */
	@Override
	public boolean onPreferenceClick(final Preference preference) {
		boolean handled = false;
		return handled;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers before reloading, so changes made after the reload still trigger a refresh.
		mConfigMgr.registerConfigChangeObserver(this);
		mConfigSettingsStorage.registerOnStorageChangeListener(this);
		reloadSettings();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("visibleState", !isHidden());
	}

	@Override
	public void onStorageChanged(final Storage storage,final String key) {
		// Only the message-functionality key matters, because it can change
		// isMessageFeatureDisabled and let reloadSettings re-add the message row.
		if (TextUtils.equals(key, "has_message_functionality")) {
			Logger.d(TAG,
					"The storage of HAS_SMS_MMS_FUNCTIONALITY changed!");
			final Activity activity = getActivity();
			if (activity != null) {

				activity.runOnUiThread(mRefreshRunnable);
			}
		}
	}
}
