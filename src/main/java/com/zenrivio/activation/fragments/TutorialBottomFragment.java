/*
 * Bottom action bar of the tutorial screen. Its button clears the welcome-screen flag, brings up
 * the main screen and closes the current activity.
 */
package com.zenrivio.activation.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.app.InternalIntent;
import com.zenrivio.fragment.toolkit.ActionFragment;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.resources.R;

public class TutorialBottomFragment extends ActionFragment implements View.OnClickListener {
	
	@Override
	public void onClick(View v) {
		RegPolicyManager.getInstance(getActivity()).setShowingWelcomeScreen(false);
		// CLEAR_TOP with SINGLE_TOP reuses a main screen already in the task and drops the
		// activities above it, instead of stacking a new one.
		startActivity(InternalIntent
					  .get(getActivity(), "mcafee.intent.action.main")
					  .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		
		// This closes the tutorial activity so Back does not return to it.
		getActivity().finish();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tutorial_bottom, container, false);
		
		final Drawable background = view.getBackground();
		if (null != background) {
			// The null check covers layouts without a background. The drawable's level is set to
			// 2.
			background.setLevel(2);
		}
		
		View btnGoMain = view.findViewById(R.id.ButtonGoToMainMenu);
		if (null != btnGoMain) {
			btnGoMain.setOnClickListener(this);
		}
		
		return view;
	}

}
