/*
 * Shows a dialog for switching the active mode among the stored mode entries. On creation it loads
 * all mode details and drops any entry whose name matches the current mode. The first button is
 * fixed to the main mode, and the second and third buttons are labelled from the first two entries
 * that remain. A click either sends the user to AskMmsPinActivity for a PIN, switches the mode
 * directly and reports the change, or just closes the dialog.
 */
package com.zenrivio.modes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.intel.android.log.Logger;
import com.zenrivio.app.ToastUtils;
import com.zenrivio.fragment.DialogFragmentEx;
import com.zenrivio.modes.managers.CredentialManager;
import com.zenrivio.modes.managers.DataManager;
import com.zenrivio.report.Report;
import com.zenrivio.report.ReportManager;
import com.zenrivio.report.ReportManagerDelegate;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.ixsarix.utils.CommonPhoneUtils;

import java.util.ArrayList;

public class ChangeModeDialogFragment extends DialogFragmentEx implements
		OnClickListener {

	Button btn_firstMode;
	Button btn_secondMode;
	Button btn_thirdMode;
	Button btn_close;
	/**
	 * Set only by launchSelectedMode.
	 */
	String selectedModeName;
	/**
	 * After the current mode is removed, index 0 backs the second button and index 1 backs the
	 * third; onClick reads the lock status at those same indices.
	 */
	ArrayList<ModeDetails> modeDetails;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		DataManager dataManager = new DataManager(getActivity());
		modeDetails = dataManager.getAllModeDetails();

		View view = inflater.inflate(R.layout.launchscreen, container);
		btn_firstMode = (Button) view.findViewById(R.id.btn_mode1);
		btn_firstMode.setOnClickListener(this);
		btn_secondMode = (Button) view.findViewById(R.id.btn_mode2);
		btn_secondMode.setOnClickListener(this);
		btn_thirdMode = (Button) view.findViewById(R.id.btn_mode3);
		btn_thirdMode.setOnClickListener(this);
		// The close button is looked up by the id map.
		btn_close = (Button) view.findViewById(R.id.map);
		btn_close.setOnClickListener(this);

		btn_firstMode.setText(getActivity().getResources().getString(
				R.string.mode_main));

		CommonPhoneUtils.setCompoundDrawables(btn_firstMode, R.drawable.mainprofile, 0, 0, 0);

		// Drop the currently active mode so only the other modes are offered
		for (int i = 0; i < modeDetails.size(); i++) {
			// The current mode name is read again on each pass. A null name removes nothing, and
			// the match ignores case, so "guest" removes an entry named "Guest".
			if (CredentialManager.getCurrModeName(getActivity()) != null)
				if (CredentialManager.getCurrModeName(getActivity())
						.equalsIgnoreCase(
								modeDetails.get(i).getCustomProfileName())) {
					modeDetails.remove(i);
				}
		}
		// At least two entries must remain after removal, or get(0) or get(1) throws
		// IndexOutOfBoundsException.
		btn_secondMode.setText(modeDetails.get(0).getCustomProfileName());

		// A status of 1 marks a locked mode: it gets the locked icon, and a click on it goes
		// through the PIN screen.
		if (modeDetails.get(0).getStatus() == 1) {
			CommonPhoneUtils.setCompoundDrawables(btn_secondMode,
					R.drawable.guestprofile_locked, 0, 0, 0);
		} else {
			CommonPhoneUtils.setCompoundDrawables(btn_secondMode,
					R.drawable.guestprofile, 0, 0, 0);

		}

		btn_thirdMode.setText(modeDetails.get(1).getCustomProfileName());
		if (modeDetails.get(1).getStatus() == 1) {
			CommonPhoneUtils.setCompoundDrawables(btn_thirdMode,
					R.drawable.guestprofile_locked, 0, 0, 0);
		} else {
			CommonPhoneUtils.setCompoundDrawables(btn_thirdMode,
					R.drawable.guestprofile, 0, 0, 0);

		}

		getDialog().setTitle(R.string.change_mode_title);

		return view;
	}

	@Override
	public void onClick(View v) {

		Activity act = getActivity();
		// getActivity returns null once the fragment is detached, so clicks after that point are
		// ignored.
		if (act == null) {
			return;
		}
		if (v == btn_firstMode) {
			// The main mode always goes through the PIN screen with an empty selectedMode extra;
			// the static launchCode must be set before the activity starts.
			AskMmsPinActivity.launchCode = 1;
			Intent intent = new Intent(getActivity(), AskMmsPinActivity.class);
			intent.putExtra("selectedMode", "");
			startActivity(intent);
			dismiss();
		}
		if (v == btn_secondMode) {
			// The button label is used as the profile name, so it must match the stored name. An
			// empty profile only shows a "not activated" toast and closes the dialog.
			if (DataManager.isProfileEmpty(act,
					btn_secondMode.getText().toString())) {
				ToastUtils.makeText(
						act,
						btn_secondMode.getText().toString()
								+ " "
								+ act.getResources().getString(
										R.string.lbl_mode_not_activated),
						Toast.LENGTH_LONG).show();
				dismiss();
			} else {
				if (modeDetails.get(0).getStatus() == 1) {
					AskMmsPinActivity.launchCode = 1;
					Intent intent = new Intent(getActivity(),
							AskMmsPinActivity.class);
					intent.putExtra("selectedMode", btn_secondMode.getText()
							.toString());
					startActivity(intent);
					dismiss();
				} else {
					launchSelectedMode(btn_secondMode.getText().toString());
					dismiss();
				}

			}
		}
		if (v == btn_thirdMode) {
			if (DataManager.isProfileEmpty(act, btn_thirdMode.getText()
					.toString())) {
				ToastUtils.makeText(
						act,
						btn_thirdMode.getText().toString()
								+ " "
								+ act.getResources().getString(
										R.string.lbl_mode_not_activated),
						Toast.LENGTH_LONG).show();
				dismiss();
			} else {
				if (modeDetails.get(1).getStatus() == 1) {
					AskMmsPinActivity.launchCode = 1;
					Intent intent = new Intent(getActivity(),
							AskMmsPinActivity.class);
					intent.putExtra("selectedMode", btn_thirdMode.getText()
							.toString());
					startActivity(intent);
					dismiss();
				} else {
					launchSelectedMode(btn_thirdMode.getText().toString());
					dismiss();
				}
			}
		}
		if (v == btn_close) {
			dismiss();
		}
	}

	/**
	 * Saves the new mode, shows a toast, tells the host to update, then reports the switch. The
	 * host activity must be a HomeActivity or the cast throws ClassCastException.
	 */
	private void launchSelectedMode(String selectedModeNameString) {

		Activity activity = getActivity();
		// The old mode is read before setCurrModeName overwrites it, so it can be reported as the
		// trigger.
		String currentModeName = CredentialManager
				.getCurrModeName(getActivity().getApplicationContext());
		selectedModeName = selectedModeNameString;
		CredentialManager.setCurrModeName(selectedModeName, activity);
		ToastUtils.makeText(
				activity,
				selectedModeName
						+ " "
						+ activity.getResources().getString(
								R.string.lbl_mode_activated), Toast.LENGTH_LONG)
				.show();
		((HomeActivity) activity).updateNewMode(selectedModeName);
		reportEventProfileChanged(getActivity().getApplicationContext(),
				currentModeName, selectedModeName);

	}

	private void reportEventProfileChanged(Context context, String triggerM,
			String selectedModeName) {

		ReportManager reportManager = new ReportManagerDelegate(context);
		// When no report manager is available, the change goes unreported and nothing else
		// happens.
		if (reportManager.isAvailable()) {
			Report report = ReportBuilder.build("event");

			report.putField("event", "privacy_profile_changed");
			report.putField("category", "Profile");
			report.putField("action", "Profile Changed");
			report.putField("label", selectedModeName);

			report.putField("feature", "Privacy");
			// Trigger holds the mode that was active before the switch; label holds the new one.
			report.putField("trigger", triggerM);
			report.putField("interactive", "true");
			report.putField("userInitiated", "true");

			reportManager.report(report);
			Logger.debug("REPORT", "reportEventProfileChanged");
		}

	}
}
