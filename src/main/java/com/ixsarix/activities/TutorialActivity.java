/*
 * Shows the tutorial screen and, when started with a TUTORIAL_CONTEXT extra, opens the tutorial
 * entry whose tag matches it. onAttachFragment captures the GroupFragment that holds the entries;
 * onPostCreate finds the matching child, registers this activity as its dismiss listener and
 * clicks it on a fresh start. Closing that tutorial finishes the activity, and the main-menu
 * button clears the welcome-screen flag and returns to the main screen.
 */
package com.ixsarix.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zenrivio.activation.fragments.TutorialFragment;
import com.zenrivio.app.BaseActivity;
import com.zenrivio.app.InternalIntent;
import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.fragment.toolkit.GroupFragment;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.resources.R;

public class TutorialActivity extends BaseActivity implements
		DialogInterface.OnDismissListener, View.OnClickListener {

	private GroupFragment tutorialEntries = null;
	private String tutorialContext = null;
	private TutorialFragment tutorialFragment = null;
	
	@Override
	public void onAttachFragment(FragmentHolder holder) {
		super.onAttachFragment(holder);
		// Entries are captured only when a context was given; without one onPostCreate does
		// nothing.
		if (this.tutorialContext != null) {
			if (R.id.tutorial_entries == holder.getId()) {
				if (holder.get() instanceof GroupFragment) {
					this.tutorialEntries = (GroupFragment) holder.get();
				}
			}
		}
	}
	
	public void onClick(View view) {
		RegPolicyManager.getInstance(this).setShowingWelcomeScreen(false);
		// CLEAR_TOP with SINGLE_TOP brings an existing main activity forward instead of stacking a
		// new one.
		startActivity(InternalIntent
				.get(this, "mcafee.intent.action.main")
				.setFlags(
						Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP));
		finish();
	}

	/**
	 * @see android.app.Activity#onCreate(Bundle)
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Read before super.onCreate, since onAttachFragment checks this field and may run during
		// it.
		this.tutorialContext = getIntent().getStringExtra("TUTORIAL_CONTEXT");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tutorial_screen);
		View view = findViewById(R.id.ButtonGoToMainMenu);
		if (view != null)
			view.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		if (this.tutorialFragment != null) {
			// Unregisters this activity so the fragment stops calling back into it.
			this.tutorialFragment.setOnDismissListener(null);
		}
		super.onDestroy();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		finish();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (this.tutorialContext != null) {
			if (this.tutorialEntries != null) {
				// Pending transactions run first so the group's children exist before the loop
				// looks for the tag.
				getFragmentManagerEx().executePendingTransactions();
				for (int i = 0; i < this.tutorialEntries.getChildCount(); i++) {
					if (this.tutorialContext.equals(this.tutorialEntries.getChildAt(i).getTag())) {
						this.tutorialFragment = (TutorialFragment) this.tutorialEntries.getChildAt(i).get();
						this.tutorialFragment.setOnDismissListener(this);
						// Skipped after recreation so the tutorial is not opened a second time.
						if (savedInstanceState == null) {
							this.tutorialFragment.click();
						}
						break;
					}
				}
			}
		}
	}
}
