/*
 * Builds the virus-scan summary panel, which has a threat-count row, a last-scan row, an auto-scan
 * setting row, and a pop-up explaining the auto-scan state. updateStatusDescription and
 * updateThreatsFoundDescription compute HTML strings, icon ids and flags into fields, and
 * refreshFragment later pushes those fields into the views, so computation must come before each
 * refresh. Refreshes are triggered from onResume, from a content observer on the scan and update
 * status URIs, from config changes, and from threat additions or removals. The background triggers
 * recompute on the calling thread and then post mRefreshRunnable to the UI thread. Observers are
 * registered in onResume and removed in onPause.
 */
package com.zenrivio.vsmandroid;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.app.AlertDialog;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.fragment.toolkit.EntryFragment;
import com.zenrivio.resources.R;
import com.zenrivio.utils.VsmInitScan;
import com.zenrivio.vsm.config.VsmConfig;
import com.zenrivio.vsm.config.VsmGlobal;
import com.zenrivio.vsm.sdk.ThreatMgr;
import com.zenrivio.vsm.sdk.VirusScanMgr;
import com.zenrivio.vsm.storage.VSMConfigSettings;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.DateUtils2;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Summary UI of the virus scan module.
 */
public class VsmSummary extends EntryFragment implements
	View.OnClickListener,
	VsmConfig.ConfigChangeObserver,
	ThreatMgr.ThreatObserver {

	private static final String TAG = "VsmSummary";
	public static final String PARAM_TYPE = "mfe_param_type";
	TextView mTestView;
	private Activity mActivity = null;
	private boolean mIsVsmProfileEnabled = false;
	private ThreatMgr mSdkThreatMgr = null;

	protected String mHtmlLastScan = null;//Last scan information string

	/**
	 * Indexed by the stored LastScanType value parsed as an int: 0 gives the quick, 1 the full and
	 * 2 the custom scan abbreviation.
	 */
	protected int[] odsTypeArray =//ods type array
		new int[]{
			R.string.vsm_ods_quick_scan_abbr,
			R.string.vsm_ods_full_scan_abbr,
			R.string.vsm_ods_custom_scan_abbr
	};//end of the array.

	protected Uri mLastScanUri = null;
	protected Uri mLastUpdateUri = null;

	//icon of threat status
	protected ImageView mThreatIcon = null;
	//icon of scan setting
	protected ImageView mScanSettingIcon = null;
	//Page descrioption
	protected TextView mPageSummary = null;
	//threats status description
	protected TextView mThreatText = null;
	//last scan information
	protected TextView mLastScanText = null;
	//scan setting information
	protected TextView mScanSettingText = null;
	//row of threats item in the lyout
	protected TableRow mThreatRow = null;
	//row of setting item in the layout
	protected TableRow mSettingRow = null;
	//row of scan time information in the layout
	protected TableRow mScantimeRow = null;
	//row of safedial information in the layout.
	protected TableRow mSafeDialRow = null;
	//init scan status
	protected int mInitScanStatus = 0;

	//icon id of the scan setting status
	protected int mIconId = 0;
	//threats status discription
	protected String mHtmlThreat = null;
	//scan setting discription
	protected String mHtmlScanSetting = null;
	//flag of showing icon on the check-threat item
	protected boolean mShowIcon2Infect = false;
	//flag of showing icon on the setting item
	protected boolean mShowIcon2Setting = false;
	//quantity of threats
	protected int mThreatsNumber = 0;

	/**
	 * Of these three ids, only DIALER_STATUS_PROTECTED is used in this class, as the id of the
	 * auto-scan pop-up dialog.
	 */
	public static final int DIALER_STATUS_UNPROTECTED = 0;
	public static final int DIALER_STATUS_PROTECTED = 1;
	public static final int DIALER_STATUS_CANNOTPROTECTED = 2;

	//RefreshRunnable on UI thread.
	protected final Handler mWorkerHandler = AsyncExecutor.getWorkerHandler();
	/**
	 * Recounts threats before repainting, because the threat add and remove callbacks post only
	 * this runnable; the last-scan and setting fields keep whatever the last
	 * updateStatusDescription produced. Does nothing once the fragment is detached.
	 */
	protected final Runnable mRefreshRunnable = new Runnable() {
		@Override
		public void run() {
			FragmentActivity activity = getActivity();
			if (activity != null) {
				updateThreatsFoundDescription(activity);
				refreshFragment();
			}
		}
	};

	//database observer;
	protected final ContentObserver mContentObserver = new ContentObserver(mWorkerHandler) {
		@Override
		public void onChange(boolean selfChange) {
			// The observer is bound to the worker handler, so this runs off the UI thread: the
			// full status recomputation happens here, and only the view update is posted to the UI
			// thread.
			Activity activity = VsmSummary.this.getActivity();
			if (activity != null) {
				updateStatusDescription(activity);
				activity.runOnUiThread(mRefreshRunnable);
			}
		}
	};

	@Override
	public List<String> getCaredContentTypes() {
		return null;
	}

	/**
	 * Sets mHtmlLastScan from the stored SCAN/LastScanDate. With no date, the field is left
	 * unchanged unless initial scan is enabled; then it becomes null when the profile is off, a
	 * risk-coloured canceled text when the init scan status is 2, or a full-scan-required text
	 * otherwise. With a date, it becomes the label plus the formatted date, and the scan type
	 * abbreviation is appended only when the profile is enabled.
	 */
	protected void getLastScanStatus(Activity activity) {
		String lastScanDateTime = VsmConfig.getInstance(activity).getValue(
			"SCAN", "LastScanDate");

		if (TextUtils.isEmpty(lastScanDateTime)) {
			if (VsmInitScan.getInstance(mActivity).isEnable()) {
				if (!mIsVsmProfileEnabled) {
					mHtmlLastScan = null;
					return;
				}
				if (mInitScanStatus == 2) {
					// Masking with 0xFFFFFF drops the alpha byte so that %06X prints exactly six
					// hex digits; for example, a colour int 0xFF00AA00 becomes 00AA00 in the font
					// tag.
					mHtmlLastScan = String.format(
						"<b><font color=\"#%06X\">%s</font><b>",
						activity.getResources().getColor(R.color.text_risk) & 0xFFFFFF,
						activity.getString(R.string.vsm_str_scan_status_canceled)
					);
				}
				else {
					mHtmlLastScan = String.format(
						"<b><font color=\"#%06X\">%s</font><b>",
						activity.getResources().getColor(R.color.text_risk) & 0xFFFFFF,
						activity.getString(R.string.vsm_str_scan_status_fullscan_require)
					);
				}
			}
		} else {
			String lastScanType = VsmConfig.getInstance(activity).getValue(
				"SCAN", "LastScanType");

			// A missing type defaults to "1", which selects the full-scan abbreviation from
			// odsTypeArray.
			if (lastScanType == null) {
				Logger.d(TAG, "last scan type is empty.");
				lastScanType = "1";
			}

			// The stored value is first read as epoch milliseconds. A non-numeric value throws and
			// falls through to parsing as yyyy-MM-dd, and if that also fails the raw stored text
			// is shown as it is.
			try {
				lastScanDateTime = DateUtils2.formatDateTime(activity, Long.valueOf(lastScanDateTime));
			} catch (Exception ex) {
				DateFormat format =
					new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				//fall back to a stored date string
				try {
					lastScanDateTime = DateUtils2.formatDateTime(activity, format.parse(lastScanDateTime).getTime());
				} catch (ParseException parsex) {
					Logger.e(TAG, "could not convert date. display as it is");
				}
			}

			if (mIsVsmProfileEnabled) {
				mHtmlLastScan = String.format(
					"%s<b><font color=\"#%06X\">%s (%s)</font></b>",
					activity.getString(R.string.vsm_str_last_scan_date),
					activity.getResources().getColor(R.color.text_normal) & 0xFFFFFF, lastScanDateTime,
					activity.getString(odsTypeArray[Integer.parseInt(lastScanType)])
				);
			} else {
				mHtmlLastScan = String.format(
					"%s<b><font color=\"#%06X\">%s</font></b>", activity.getString(R.string.vsm_str_last_scan_date),
					activity.getResources().getColor(R.color.text_normal) & 0xFFFFFF, lastScanDateTime);
			}

		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Caches the activity, the threat manager and the two status URIs; onResume uses all of
		// these for observer registration.
		mActivity = getActivity();
		mSdkThreatMgr = (ThreatMgr) VirusScanMgr.getInstance(mActivity.getApplicationContext())
			.getVsmMgr("sdk:ThreatMgr");
		mLastScanUri = VsmGlobal.getVsmScanStatusdUri(getActivity());
		mLastUpdateUri = VsmGlobal.getVsmUpdateStatusdUri(getActivity());

	}

	@Override
	public void onClick(View view) {
		// refreshFragment attaches this listener only to rows that show an arrow. The setting row
		// opens the auto-scan pop-up only while settings are editable, and the threat row starts
		// the activity for the action built by InternalIntent.
		int id = view.getId();
		if (id == R.id.setting_table_row) {
			if (!VsmConfig.getInstance(getActivity()).isSettingsReadOnly()) {
				showDialog(DIALER_STATUS_PROTECTED);
			}
		} else if (id == R.id.threat_table_row) {
			startActivity(InternalIntent.get(mActivity, "mcafee.intent.action.InfectionAlert"));
		}

	}

	@Override
	public void onConfigChanged(String key, String value) {
		Activity activity = VsmSummary.this.getActivity();
		// Only the three switch keys and the read-only flag affect this panel, and other keys are
		// ignored. The recompute runs on the calling thread, and only the view update is posted to
		// the UI thread.
		if (activity != null && (key.equals("OasSwitch")
			|| key.equals("OssSwitch") || key.equals("OsuSwitch")
			|| "SettingsReadonly".equals(key))) {
			updateStatusDescription(activity);
			activity.runOnUiThread(mRefreshRunnable);
		}
	}

	/**
	 * Create a pop-up dialog to show the protection status of VSM.
	 * The content differs depend on the id.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog result;
		// Only the auto-scan pop-up is built here; any other id is passed to the superclass.
		if (id != DIALER_STATUS_PROTECTED) {
			result = super.onCreateDialog(id);
		} else {
			FragmentActivity activity = getActivity();

            /* get Dialog Title and Content, and set it */
			int autoSchedulerStatus = getAutoScanState();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			View scanPref = LayoutInflater.from(activity).inflate(R.layout.vsm_popup_auto_preference, null);
			int stateBrief = R.string.state_on;
			// Maps the auto-scan state to its title word: 0 gives on, 1 gives limited and 2 gives
			// off, and any other value keeps the on default.
			switch (autoSchedulerStatus) {
				case 1:
					stateBrief = R.string.vsm_state_limited;
					break;
				case 2:
					stateBrief = R.string.state_off;
					break;
				case 0:
					stateBrief = R.string.state_on;
					break;
			}

			// The state word is lower-cased with the default locale before it is inserted into the
			// title template.
			builder.setTitle(
				getString(R.string.vsm_popup_settings_title,
					getString(stateBrief).toLowerCase(java.util.Locale.getDefault())
				)
			);
			TextView detailsCtrl = (TextView) scanPref.findViewById(R.id.details);

			String strSettingLink = getString(R.string.vsm_popup_settings_msg_link);

			String strSetting = getString(R.string.vsm_popup_settings_msg, strSettingLink);

			detailsCtrl.setText(strSetting, TextView.BufferType.SPANNABLE);
			detailsCtrl.setMovementMethod(LinkMovementMethod.getInstance());

			// The clickable span covers the first occurrence of the link text inside the formatted
			// message; the LinkMovementMethod set above is what lets taps reach it.
			int startPos = strSetting.indexOf(strSettingLink);
			int endPos = startPos + strSettingLink.length();
			((Spannable) detailsCtrl.getText()).setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					// Closes the pop-up before opening the VSM settings screen.
					removeDialog(DIALER_STATUS_PROTECTED);
					Intent intent = InternalIntent.get(VsmSummary.this.getActivity(), "mcafee.intent.action.settings.vsm");
					startActivity(intent);
				}
			}, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			builder.setView(scanPref);

			builder.setPositiveButton(R.string.btn_done, DIALER_STATUS_PROTECTED,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}
			);

			result = builder.create();
			// Dismissing through the Done button also removes the dialog, the same call that the
			// link handler and refreshFragment's read-only path make.
			result.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					VsmSummary.this.removeDialog(DIALER_STATUS_PROTECTED);
				}
			});
			// With cancel and outside touch disabled, only Done or the link can close the pop-up.
			result.setCancelable(false);
			result.setCanceledOnTouchOutside(false);
		}
		return result;
	}

	/**
	 * Create and initialize UI component.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Binds every view field that refreshFragment writes to, and computes the initial status
		// text before the first refresh in onResume.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		mPageSummary = (TextView) view.findViewById(R.id.pageSummary);
		mThreatIcon = (ImageView) view.findViewById(R.id.threat_status_icon);
		mThreatText = (TextView) view.findViewById(R.id.threat_status_text);
		mLastScanText = (TextView) view.findViewById(R.id.last_scan_text);
		mScanSettingIcon = (ImageView) view.findViewById(R.id.scan_setting_icon);
		mScanSettingText = (TextView) view.findViewById(R.id.scan_setting_text);
		mThreatRow = (TableRow) view.findViewById(R.id.threat_table_row);
		mScantimeRow = (TableRow) view.findViewById(R.id.scantime_table_row);
		mSettingRow = (TableRow) view.findViewById(R.id.setting_table_row);
		mSafeDialRow = (TableRow) view.findViewById(R.id.safedial_table_row);

		// The profile flag is read only here, so a change to it takes effect only when the view is
		// created again.
		mIsVsmProfileEnabled = VSMConfigSettings.getBoolean(getActivity().getApplicationContext(),
			"enable_vsm_profile", false);
		updateStatusDescription(getActivity());
		return view;
	}

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		mAttrName = "vsm";
		// This layout must supply every row and text id looked up in onCreateView.
		mAttrLayout = R.layout.summary_fragment;
	}

	/**
	 * Release resources when exit the activity.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (mSdkThreatMgr != null) {
			// Unregisters exactly what onResume registered, so no callback posts a refresh while
			// the fragment is paused.
			mSdkThreatMgr.unregisterThreatChangeObserver(this);
		}
		mActivity.getContentResolver().unregisterContentObserver(mContentObserver);
		VsmConfig.getInstance(mActivity).unregisterConfigChangeObserver(this);
	}

	/**
	 * Initialize UI components when activity resumes.
	 */
	@Override
	public void onResume() {
		Logger.d(TAG, "onResume.");
		super.onResume();
		if (mSdkThreatMgr != null) {
			mSdkThreatMgr.registerThreatChangeObserver(VsmSummary.this);
		}
		ContentResolver resolver = mActivity.getContentResolver();
		// Registers with notifyForDescendants set on both status URIs, then recomputes and
		// repaints at once so the panel is current without waiting for a change.
		resolver.registerContentObserver(mLastScanUri, true, mContentObserver);
		resolver.registerContentObserver(mLastUpdateUri, true, mContentObserver);
		VsmConfig.getInstance(mActivity).registerConfigChangeObserver(VsmSummary.this);
		updateStatusDescription(mActivity);
		refreshFragment();
	}

	protected void refreshFragment() {
		// Settings that have become read-only close an open pop-up; updateStatusDescription also
		// clears the setting arrow then, so the row stops opening it.
		if (VsmConfig.getInstance(mActivity).isSettingsReadOnly()) {
			removeDialog(DIALER_STATUS_PROTECTED);
		}

		mSafeDialRow.setVisibility(View.GONE);
		mPageSummary.setText(R.string.vsm_module_summary);

		//icon of threats status
		if (mThreatsNumber > 0) {
			mThreatIcon.setImageResource(R.drawable.ic_risk);
		} else {
			mThreatIcon.setImageResource(R.drawable.ic_safe);
		}

		// Html.fromHtml needs mHtmlThreat and mHtmlScanSetting to have been set already by the
		// update methods.
		mThreatText.setText(Html.fromHtml(mHtmlThreat));

		// A row with findings gets a right arrow and becomes clickable; with no findings it has no
		// arrow and no listener.
		if (mShowIcon2Infect) {
			CommonPhoneUtils.setCompoundDrawableIds(
				mThreatText, 0, 0,
				R.drawable.ic_right_arrow, 0
			);
			mThreatRow.setOnClickListener(VsmSummary.this);
		} else {
			CommonPhoneUtils.setCompoundDrawableIds(mThreatText, 0, 0, 0, 0);
			mThreatRow.setOnClickListener(null);
		}

		if (mHtmlLastScan == null) {
			mLastScanText.setVisibility(View.GONE);
		} else {
			mLastScanText.setText(Html.fromHtml(mHtmlLastScan));
			mLastScanText.setVisibility(View.VISIBLE);
		}

		mScanSettingIcon.setImageResource(mIconId);
		mScanSettingText.setText(Html.fromHtml(mHtmlScanSetting));

		if (mShowIcon2Setting) {
			Drawable rightarrow = getResources().getDrawable(R.drawable.ic_right_arrow);
			CommonPhoneUtils.setCompoundDrawables(
				mScanSettingText, null, null,
				rightarrow, null
			);
			mSettingRow.setOnClickListener(VsmSummary.this);
		} else {
			CommonPhoneUtils.setCompoundDrawables(mScanSettingText, null, null, null, null);
			mSettingRow.setOnClickListener(null);
		}

		// With no last-scan text and the profile off, only the scan-time row is hidden. Otherwise,
		// with initial scan enabled, statuses -1, 0 and 1 show the threat row only when threats
		// exist and hide scan time, while statuses 2 and 3 show both rows. With initial scan
		// disabled, the threat row and icon are shown, and scan time is shown only when the
		// last-scan text is non-empty. For example, initial scan on, status 0 and mThreatsNumber 0
		// leave both rows gone.
		if (mHtmlLastScan == null && mIsVsmProfileEnabled == false) {
			mScantimeRow.setVisibility(View.GONE);
		} else {
			if (VsmInitScan.getInstance(mActivity).isEnable()) {
				switch (mInitScanStatus) {
					case -1:
					case 0:
						if (mThreatsNumber > 0) {
							mThreatRow.setVisibility(View.VISIBLE);
						} else {
							mThreatRow.setVisibility(View.GONE);
						}
						mScantimeRow.setVisibility(View.GONE);
						break;

					case 1:
						if (mThreatsNumber > 0) {
							mThreatRow.setVisibility(View.VISIBLE);
						} else {
							mThreatRow.setVisibility(View.GONE);
						}
						mScantimeRow.setVisibility(View.GONE);
						break;

					case 2:
						mThreatRow.setVisibility(View.VISIBLE);
						mScantimeRow.setVisibility(View.VISIBLE);
						break;

					case 3:
						mThreatRow.setVisibility(View.VISIBLE);
						mThreatIcon.setVisibility(View.VISIBLE);
						mScantimeRow.setVisibility(View.VISIBLE);
						break;

					// Other statuses keep each row's current visibility.
					default:
						break;
				}
			} else {
				mThreatRow.setVisibility(View.VISIBLE);
				mThreatIcon.setVisibility(View.VISIBLE);
				if (TextUtils.isEmpty(mHtmlLastScan)) {
					mScantimeRow.setVisibility(View.GONE);
				} else {
					mScantimeRow.setVisibility(View.VISIBLE);
				}
			}

		}

	}

	/**
	 * Recomputes every field that refreshFragment reads: the init scan status, the threat text,
	 * the last-scan text, and the auto-scan icon, arrow flag and text. State 0 gives a safe icon
	 * and no arrow. State 2 (off) or any other nonzero state (limited) gives a reminder icon, with
	 * the arrow only while settings are editable.
	 */
	protected void updateStatusDescription(Activity activity) {
		mInitScanStatus = VsmInitScan.getInstance(activity).getVsmInitScanStatus();
		updateThreatsFoundDescription(activity);
		getLastScanStatus(activity);

		boolean isSettingsFrozen = VsmConfig.getInstance(activity).isSettingsReadOnly();
		/* update the auto scan setting description */
		mIconId = R.drawable.ic_safe;
		int scancolor = R.color.text_safe;
		int scanStatus = getAutoScanState();
		if (scanStatus == 0) {
			mShowIcon2Setting = false;
			scanStatus = R.string.state_on;
			scancolor = R.color.text_safe;
			// scancolor first holds a resource id and is then replaced by the resolved colour int.
			scancolor = activity.getResources().getColor(scancolor);
			mHtmlScanSetting =
				String.format(
					"<font>%s</font><font color=\"#%06X\">%s</font> ",
					activity.getString(R.string.vsm_auto_scan_status),
					scancolor & 0xFFFFFF,
					activity.getString(scanStatus)
				);
		} else {
			if (scanStatus == 2) {
				mShowIcon2Setting = !isSettingsFrozen;
				mIconId = R.drawable.ic_reminder;
				scanStatus = R.string.state_off;
			} else {
				mShowIcon2Setting = !isSettingsFrozen;
				mIconId = R.drawable.ic_reminder;
				scanStatus = R.string.vsm_state_limited;
			}
			scancolor = R.color.text_reminder;
			scancolor = activity.getResources().getColor(scancolor);
			mHtmlScanSetting =
				String.format(
					"<font>%s</font><font color=\"#%06X\">%s</font> ",
					activity.getString(R.string.vsm_auto_scan_status),
					scancolor & 0xFFFFFF,
					activity.getString(scanStatus)
				);
		}
	}

	protected void updateThreatsFoundDescription(Activity activity) {
		String strFound = null;
		int color = R.color.text_risk;
		// Keeps the previous count when the threat manager is missing. For example, 5 infected
		// objects select the plural string with "5", keep the risk colour and enable the row
		// arrow; 0 switches to the safe colour and turns the arrow off.
		if (mSdkThreatMgr != null) {
			mThreatsNumber = mSdkThreatMgr.getInfectedObjCount();
		}
		switch (mThreatsNumber) {
			case 0:
				color = R.color.text_safe;
				mShowIcon2Infect = false;
				strFound = activity.getString(R.string.vsm_str_no_threats_found);
				break;
			case 1:
				mShowIcon2Infect = true;
				strFound = activity.getString(R.string.vsm_str_1_threat_found);
				break;
			default:
				mShowIcon2Infect = true;
				strFound = activity.getString(R.string.vsm_str_threats_found, Integer.toString(mThreatsNumber));
		}

		mHtmlThreat =
			String.format(
				"<font color=\"#%06X\">%s</font> ",
				activity.getResources().getColor(color) & 0xFFFFFF,
				strFound
			);
	}

	protected int getAutoScanState() {
		return VsmConfig.getInstance(mActivity).getAutoScanState();
	}

	@Override
	public void removed(Threat threat) {
		if (mActivity != null) {
			// Additions and removals repaint through mRefreshRunnable, which recounts threats;
			// changed() triggers no refresh.
			mActivity.runOnUiThread(mRefreshRunnable);
		}
	}

	@Override
	public void added(Threat threat) {
		if (mActivity != null) {
			mActivity.runOnUiThread(mRefreshRunnable);
		}
	}

	@Override
	public void changed(Threat threat, Threat threat2) {
	}
}
