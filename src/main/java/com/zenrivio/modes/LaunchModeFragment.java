/*
 * Shows a selectable group of mode entries, with the main mode at position 0 and one entry per
 * profile after it. It keeps their titles, lock icons and selection in step with stored profile
 * data, and activates the chosen mode when the activate button is pressed. onActivityCreated must
 * run first, because it finds the group, creates accessManager and fills profileList, and
 * loadDetailsOnResume reads all three. onResume registers a content observer on
 * CredentialManager's content URI and reloads; onPause unregisters it, and each change notice
 * reloads on the UI thread. Activation stores the new current mode name, restarts HomeActivity,
 * finishes the activity and sends a report.
 */
package com.zenrivio.modes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.debug.Tracer;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.applock.AppLockFacade;
import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.fragment.toolkit.SelectableGroupFragment;
import com.zenrivio.fragment.toolkit.SubPaneFragment;
import com.zenrivio.modes.managers.AccessManager;
import com.zenrivio.modes.managers.CredentialManager;
import com.zenrivio.modes.managers.DataManager;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.widget.TextView;
import com.zenrivio.wsstorage.StateManager;
import com.ixsarix.apprating.RateTheApp;
import com.ixsarix.utils.StringUtils2;

import java.util.ArrayList;
import java.util.Map;

public class LaunchModeFragment extends SubPaneFragment {

	protected static final String TAG = "LaunchModeFragment";
	private boolean isMainMode;
	SelectableGroupFragment fragment;
	AccessManager accessManager;
	/**
	 * Custom name of the entry last handled by activateModes; it is compared with the main-mode
	 * string to choose the branch there.
	 */
	String currentModename;

	/**
	 * Profile keys in child order: child index i of the group reads profileList entry i - 1, since
	 * child 0 is the main mode.
	 */
	ArrayList<String> profileList;
	Map<String, ModeDetails> profileMap;

	/**
	 * Bound to the UI handler, so onChange and the reload it starts run on the main thread; the
	 * activity check skips notices that arrive after the fragment has detached.
	 */
	private final ContentObserver mModeChangeObserver = new ContentObserver(
			UiThreadUtils.getUiHandler()) {

		@Override
		public void onChange(final boolean selfChange) {
			if (getActivity() != null) {
				loadDetailsOnResume();
			}
		}
	};

	private void loadDetailsOnResume() {
		Activity activity = getActivity();
		if (activity != null) {
			DataManager mgr = new DataManager(activity.getApplicationContext());
			profileMap = mgr.getProfileMap();
			if (Tracer.isLoggable(TAG, Log.DEBUG)) {
				Tracer.d(TAG, "Mode Details:" + profileMap);
			}
			// Child 0 is always the main mode: its names come from the mode_main string and its
			// next arrow is hidden.
			RadioEntryFragment modeEntryFragMain = (RadioEntryFragment) fragment
					.getChildAt(0).get();
			modeEntryFragMain.profileName = getResources().getString(
					R.string.mode_main);
			modeEntryFragMain.customName = getResources().getString(
					R.string.mode_main);
			modeEntryFragMain.imgViewNext.setVisibility(View.INVISIBLE);
			for (int index = 1; index < fragment.getChildCount(); index++) {
				RadioEntryFragment modeEntryFrag = (RadioEntryFragment) fragment
						.getChildAt(index).get();
				// For example, child 2 reads profileList entry 1, "Kids"; the map must hold an
				// entry for that key.
				ModeDetails details = profileMap.get(profileList.get(index - 1));
				modeEntryFrag.profileName = details.getProfileName();
				modeEntryFrag.customName = details.getCustomProfileName();
				modeEntryFrag.setTitle(modeEntryFrag.customName);
				// Status 1 marks a locked profile, which gets the locked icon and isLocked;
				// RadioEntryFragment passes isLocked on when the entry is edited.
				if (details.getStatus() == 1) {
					modeEntryFrag.setIcon(R.drawable.guestprofile_locked);
					modeEntryFrag.isLocked = true;
				} else {
					modeEntryFrag.setIcon(R.drawable.guestprofile);
					modeEntryFrag.isLocked = false;
				}
				if (modeEntryFrag.getModeName() != null) {
					// The match ignores case; the matching entry is selected and its title gets
					// the current-mode suffix.
					if (modeEntryFrag.getModeName().equalsIgnoreCase(
							CredentialManager.getCurrModeName(activity
									.getApplicationContext()))) {
						fragment.setSelected(index);
						modeEntryFrag.setTitle(modeEntryFrag.customName + " "
								+ getResources().getString(R.string.current_mode));
					}
				}
			}

			String currModeName = CredentialManager.getCurrModeName(activity
					.getApplicationContext());
			// An empty stored name marks the main mode as current, the same value activateModes
			// writes for the main entry; otherwise the main title is reset without the suffix.
			if (currModeName != null && currModeName.equalsIgnoreCase("")) {
				fragment.setSelected(0);
				modeEntryFragMain.setTitle(getResources().getString(
						R.string.mode_main)
						+ " "
						+ getResources().getString(R.string.current_mode));
			} else {
				modeEntryFragMain.setTitle(getResources().getString(
						R.string.mode_main));
			}
		}
	}

	/**
	 * Report Event - Profile Activated
	 */

	private void reportEventProfileActivated(Context context,
			String old_profile_name, String new_profile_name) {
		ReportManager reportManager = new ReportManagerDelegate(context);
		if (reportManager.isAvailable()) {
			Report report = ReportBuilder.build("event");
			report.putField("event", "privacy_profile_activated");
			report.putField("category", "Profile");
			report.putField("action", "Profile Activated");
			// label carries the new profile name and trigger carries the previous one, which is
			// read before the new name is stored.
			report.putField("label", new_profile_name);
			report.putField("feature", "Privacy");
			report.putField("trigger", old_profile_name);
			report.putField("screen", "Privacy - Profiles");
			report.putField("interactive", "true");
			report.putField("userInitiated", "true");
			report.putField("desired", "true");
			reportManager.report(report);
			Tracer.d("REPORT", "reportEventProfileChanged");
		}
	}

	/**
	 * Profiles Screen
	 */
	private void reportScreenSetProfileReport(Context context) {

		ReportManager reportManager = new ReportManagerDelegate(context);
		// Nothing is reported when the manager is not available.
		if (reportManager.isAvailable()) {
			Report report = ReportBuilder.build("screen");
			report.putField("screen", "Privacy - Profiles");
			report.putField("feature", "Privacy");
			report.putField("userInitiated", "true");
			reportManager.report(report);
			Tracer.d("REPORT", "reportScreenSetProfileReport");
		}

	}

	public void activateModes(View view) {
		Activity activity = getActivity();
		if (activity != null) {
			// The group's selected index picks the entry, and its custom name decides the branch.
			int selectedPos = fragment.getSelected();
			RadioEntryFragment entryFrag = (RadioEntryFragment) fragment
					.getChildAt(selectedPos).get();
			currentModename = entryFrag.getModeName();
			// Selecting the main entry stores an empty mode name, the value loadDetailsOnResume
			// reads as main mode, and then calls disableINtent.
			if (currentModename.equals(activity.getString(R.string.mode_main))) {
				CredentialManager.setCurrModeName("",
						activity.getApplicationContext());
				ToastUtils.makeText(
						activity.getApplicationContext(),
						getResources().getString(
								R.string.lbl_admin_mode_activated),
						Toast.LENGTH_LONG).show();

				accessManager.disableINtent();
			} else {

				// An entry that is not clickable through its layout attribute counts as main mode.
				if (entryFrag.getAttrClickable()) {
					isMainMode = false;
				} else
					isMainMode = true;

				// A profile with nothing set up is not activated; only a toast is shown.
				if (!isMainMode
						&& DataManager.isProfileEmpty(
								activity.getApplicationContext(),
								currentModename)) {
					ToastUtils.makeText(
							activity.getApplicationContext(),
							entryFrag.getModeName()
									+ " "
									+ getResources().getString(
											R.string.lbl_mode_not_activated),
							Toast.LENGTH_LONG).show();
				} else {

					if (DataManager.isProfileEmpty(
							activity.getApplicationContext(), currentModename)) {
						ToastUtils.makeText(
								activity.getApplicationContext(),
								entryFrag.getModeName()
										+ " "
										+ getResources().getString(
												R.string.lbl_mode_not_activated),
								Toast.LENGTH_LONG).show();
					} else {
						Context context = activity.getApplicationContext();
						// Read before setCurrModeName below overwrites it, so the report can name
						// the mode being left.
						String old_profile_name = CredentialManager
								.getCurrModeName(context);

						accessManager.enableINtent();

						CredentialManager.allowMMS();

						AppLockFacade.getInstance(activity).recheck();

						HomeActivity.profileUpdated = true;
						ToastUtils.makeText(
								activity.getApplicationContext(),
								entryFrag.getModeName()
										+ " "
										+ getResources().getString(
												R.string.lbl_mode_activated),
								Toast.LENGTH_LONG).show();
						CredentialManager.setCurrModeName(currentModename,
								activity.getApplicationContext());
						Intent intent = new Intent(
								activity.getApplicationContext(),
								HomeActivity.class);
						// CLEAR_TOP with NEW_TASK lets HomeActivity start from the application
						// context and closes activities above an existing instance; the mode name
						// travels as EXTRA_MODE_TITLE.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("EXTRA_MODE_TITLE", currentModename);

						startActivity(intent);
						RateTheApp.setHideRatingDialogFlag(true);
						// This screen's activity is finished after HomeActivity is started, and
						// the report is sent afterwards with the saved application context.
						activity.finish();

						reportEventProfileActivated(context, old_profile_name,
								currentModename);
					}
				}
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FragmentManagerEx mChildFragmentManagerEx = getChildFragmentManagerEx();
		// Runs pending child transactions so the group fragment is attached before it is looked up
		// by id.
		mChildFragmentManagerEx.executePendingTransactions();

		fragment = (SelectableGroupFragment) mChildFragmentManagerEx
				.findFragmentById(R.id.modeGroup).get();

		accessManager = new AccessManager(getActivity().getApplicationContext());

		// Fixed order of profile keys, which must match the order of the profile entries after the
		// main entry in the group.
		profileList = new ArrayList<String>();
		profileList.add("Office");
		profileList.add("Kids");
		profileList.add("Guest");
		// Fills the placeholder in the summary text with the app name from StateManager.
		String summary = StringUtils2.formatPlaceholders(
				getString(R.string.text_setmode_content),
				new String[] { StateManager.getInstance(getActivity()).getAppName() });
		TextView pageSummaryTV = (TextView) getView().findViewById(
				R.id.pageSummary);
		pageSummaryTV.setText(summary);
		getView().findViewById(R.id.btn_activate).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						activateModes(view);

					}
				});

		// fetching application context from activity
		Context appContext = (getActivity() == null) ? null : getActivity()
				.getApplicationContext();

		// Tracking modes screen
		if (appContext != null) {
			reportScreenSetProfileReport(appContext);

		}

	}

	@Override
	protected void onInitializeAttributes(Context context) {
		super.onInitializeAttributes(context);
		mAttrFeature = context.getString(R.string.feature_modes);
		mAttrLayout = R.layout.activity_modeselector;

	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so no change notices arrive while the fragment
		// is paused.
		getActivity().getContentResolver().unregisterContentObserver(
				mModeChangeObserver);

	}

	@Override
	public void onResume() {
		super.onResume();
		Activity activity = getActivity();
		if (activity != null) {
			// When the feature is off, the activity is closed before the observer is registered or
			// any data is loaded.
			if (!isFeatureEnable()) {
				activity.finish();
				return;
			}
			// register modeChange receiver
			getActivity().getContentResolver().registerContentObserver(
					CredentialManager.getContentUri(getActivity()), true,
					mModeChangeObserver);
			// load data
			loadDetailsOnResume();
		}
	}

}
