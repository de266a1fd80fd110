/*
 * Drives the main dashboard screen on top of TwoPaneActivity. It turns the last part of an
 * incoming intent's action into a pane selection or a menu action, runs the task fragment attached
 * at R.id.mainTask, and keeps the back stack and selection in step. A sub action read in onCreate
 * or onNewIntent is held in mSubAction until takeSubAction applies it once: after
 * super.onPostCreate on a fresh start, or straight away on a new intent. The rating dialog can
 * hold back finish() once, while finish(boolean) and request code 9 in onCustomActivityResult
 * close the screen without that check.
 */
package com.zenrivio.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.MenuItem;

import com.intel.android.log.Logger;
import com.zenrivio.activitystack.ActivitySelectors;
import com.zenrivio.activitystack.ActivityStackDelegate;
import com.zenrivio.fragment.FragmentHolder;
import com.zenrivio.fragment.FragmentManagerEx;
import com.zenrivio.fragment.toolkit.ActionFragment;
import com.zenrivio.fragment.toolkit.CapabilityExecutable;
import com.zenrivio.fragment.toolkit.GroupFragment;
import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.fragment.toolkit.StatusFeatureFragment;
import com.zenrivio.provider.User;
import com.zenrivio.report.builder.ReportBuilder;
import com.zenrivio.resources.R;
import com.zenrivio.riskrating.RiskLevel;
import com.zenrivio.utils.SurveyUtils;
import com.ixsarix.apprating.RateTheApp;

import java.util.HashMap;

/**
 * Main activity
 */

public class MainActivity extends TwoPaneActivity implements CapabilityExecutable.OnFinishedObserver {
	private static String TAG = "MainActivity";
	public static final boolean FEATURE_MENUBAR = true;
	/**
	 * Last segment of the launching action, waiting to be applied; takeSubAction clears it so each
	 * value is applied once.
	 */
	private String mSubAction;
	// The dashboard's tiles name their features by key (main.av, main.ap, main.bo, main.sc): the
	// main entries that hold them (battery and storage are in the optimise pane).
	private static final HashMap<String, String> TILE_ENTRIES = new HashMap<String, String>();
	static {
		TILE_ENTRIES.put("av", "vsm");
		TILE_ENTRIES.put("ap", "privacy");
		TILE_ENTRIES.put("bo", "sysoptimize");
		TILE_ENTRIES.put("sc", "sysoptimize");
	}
	/**
	 * Task fragment captured in onAttachFragment; it stays null when no CapabilityExecutable sits
	 * at R.id.mainTask, and then executeFragmentTask does nothing.
	 */
	private CapabilityExecutable mTask = null;
    /**
     * Set only by finish(boolean); the plain finish() leaves it unchanged.
     */
    public boolean mHasBeenClosedByUser = false;

	@Override
	protected void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		// Stored so later getIntent() calls see this intent rather than the one that first started
		// the activity.
		setIntent(newIntent);

		int flags = newIntent.getFlags();
		// The back stack is cleared only when both flags are set; either flag alone leaves it as
		// it is.
		if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
			&& (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
    	) {
			clearStack();
		}

		mSubAction = getSubAction(newIntent);
		takeSubAction();
		// Finishes the activities picked by the Others selector, as onCreate does on a fresh
		// start.
		new ActivityStackDelegate(this).finishActivities(
				new ActivitySelectors.Others(this));
		executeFragmentTask();
	}

	/**
	 * Returns the text after the last dot of the action, e.g. an action ending in ".vsm" gives
	 * "vsm"; a missing action or one without a dot gives null.
	 */
	protected String getSubAction(Intent newIntent) {
		String subAction = null;
		String action = newIntent.getAction();
		if (action == null) {
			return null;
		}
		int index = action.lastIndexOf('.');
		if (index >= 0) {
			subAction = action.substring(index + 1);
		}
		return subAction;
	}
	
	@Override
	public void onAttachFragment(FragmentHolder holder) {
		super.onAttachFragment(holder);
		
		// Only a fragment in the R.id.mainTask slot that can be executed is kept, and this
		// activity becomes its finish observer.
		if (holder.getId() == R.id.mainTask
			&& holder.get() instanceof CapabilityExecutable) {
			mTask = (CapabilityExecutable)holder.get();
			mTask.setOnFinishedObserver(this);
		}
	}
	
	private void executeFragmentTask() {
		if (mTask != null) {
			mTask.execute();
		}
	}
	
    /**
     * True only when the named main entry exists, holds a StatusFeatureFragment, and that fragment
     * reports RiskLevel.Safe; a missing entry, another fragment type or any other level gives
     * false.
     */
    private boolean isGreen(String tag) {
        FragmentHolder fragEntry = getMainEntryByName(tag);
        boolean safe = false;
        if (fragEntry != null) {
        	Object frag = fragEntry.get();
	        if (frag != null && frag instanceof StatusFeatureFragment) {
	        	RiskLevel level = ((StatusFeatureFragment)frag).getStatus();
	        	safe = (level == RiskLevel.Safe);
	            if (Logger.isLoggable(TAG, Log.DEBUG)) {
	            	Logger.debug(TAG, frag.getClass().getName() + " is safe: " + safe);
	            }	            
	        }
        } else {
            Logger.debug(TAG, "can't find the tag");
        }

        return safe;
    }
	
	private void clearStack() {
		FragmentManagerEx fmgr = getFragmentManagerEx();
		// With an empty back stack nothing changes, not even the selection.
		if (fmgr.getBackStackEntryCount() > 0) {
			// Shows the main pane and drops the selection before popping, so the screen returns to
			// the plain dashboard.
			setMainPaneVisiblity(true);
		    resetSelection();
			fmgr.popBackStackImmediate(0, 1);    					
		}
	}

	@Override
	public boolean onCustomBackPressed() {
		// The super call does the actual back handling; afterwards the selection is reset once the
		// stack is empty, unless the activity is closing, and the press is always reported as
		// consumed.
		super.onCustomBackPressed();
		if (getFragmentManagerEx().getBackStackEntryCount() == 0 
			&& !isFinishing()) {
	    	resetSelection();
	    }
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The action bar home button clears the back stack instead of navigating up, and the event
		// is consumed.
		if (android.R.id.home == item.getItemId()) {
			clearStack();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * True only for a registered user whose feedback popup is due; the popup flag is switched off
	 * before the dialog shows, so it fires once.
	 */
	private boolean rateTheApp() {
		boolean shown = false;

		if (User.getBoolean(this, "user_registered")) {
            if (RateTheApp.showFeedbackPopup(this)) {
                RateTheApp.showFeedbackPopup(false);
                RateTheApp.showRatingDialog(this);
                shown = true;
            }
        }
		
		return shown;
	}
		
	@Override
	public void finish() {
		// A further call while the activity is already finishing is ignored.
		if (!isFinishing()) {
			// When the rating dialog is shown the activity stays open, so the first close request
			// leads to the dialog instead.
			if (rateTheApp()) 
				return;
			super.finish();
		}
	}

    /**
     * Closes without the rating check and records whether the user closed the screen.
     */
    public void finish(boolean isHasBeenClosedByUser) {
        mHasBeenClosedByUser = isHasBeenClosedByUser;
        super.finish();
    }

    @Override
	protected void onResume() {
		super.onResume();
		// Returning to a screen with no back stack resets the selection, unless the activity is
		// closing.
		if (getFragmentManagerEx().getBackStackEntryCount() == 0 
			&& !isFinishing()) {
	    	resetSelection();
	    }
	}
	
	private void checkNeedToLaunchSurvey() {
        Context context = getApplicationContext();
		// Counting begins on every call, whether or not the survey then runs.
		int count = SurveyUtils.beginCounting(context);
   		// The checks run in order and stop at the first false one, so isGreen is consulted only
   		// when time, launch state and user all qualify; both the vsm and privacy entries must then
   		// be Safe.
   		if (SurveyUtils.isTargetTime(context)
				&& !SurveyUtils.isLaunched(context)
   			    && SurveyUtils.isTargetUser(context)
   			    && isGreen("vsm") && isGreen("privacy") 
   			    ) {
   		    SurveyUtils.check(context, count);
   		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// StrictMode VM checks, which only log, are turned on only when debug logging is enabled
		// for this tag.
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
		}
	    setContentView(R.layout.main_screen);

	    // Fresh start only; when the activity is recreated from saved state, the sub action is not
	    // read again and other activities are left alone.
	    if (savedInstanceState == null) {
	    	mSubAction = getSubAction(getIntent());		
        	new ActivityStackDelegate(this).finishActivities(
        			new ActivitySelectors.Others(this));
	    }
        reportScreenMain(getApplicationContext());
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// On a fresh start in the two-pane layout, the default main entry takes its action before
		// the base class finishes setup.
		if (savedInstanceState == null && isTwoPane()) {
			FragmentHolder fragEntry = getMainEntryByName("default");
			if (fragEntry != null
				&& fragEntry.get() instanceof ActionFragment) {
				((ActionFragment)fragEntry.get()).takeAction();
			}
		}
		
		super.onPostCreate(savedInstanceState);
		// The task runs first, then the sub action, which can replace the selection the default
		// entry made.
		executeFragmentTask();
		takeSubAction();
	}

	@Override
	protected void onCustomActivityResult(int requestCode, int resultCode, Intent data) {
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			Logger.debug(TAG, "onCustomActivityResult, requestCode = " + requestCode);
		}
		
		// Request code 9 closes the activity through super.finish(), skipping the rating dialog;
		// other codes are only logged.
		if (requestCode == 9) {
			super.finish();
		}
	}
	
	protected void takeSubAction() {
		if (mSubAction != null) {
			// Tile keys are first mapped to their main entry, e.g. "bo" becomes "sysoptimize";
			// other values pass through unchanged.
			if (TILE_ENTRIES.containsKey(mSubAction)) {
				mSubAction = TILE_ENTRIES.get(mSubAction);
			}
			// Any value containing "menu" is treated as a menu action; any other value selects the
			// main entry of that name, and an unknown name is ignored.
			if (mSubAction.contains("menu")) {
				processMenuAction(mSubAction);
			} else if (getMainEntryByName(mSubAction) != null) {
				setSelected(mSubAction);
			}
			// Cleared so a later onPostCreate or onNewIntent does not apply it again.
			mSubAction = null;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	private void reportScreenMain(Context context) {
		ReportBuilder.reportScreen(context, 
				"Application - Main Screen",
                "General",
                null, Boolean.TRUE, null);
        Logger.debug("REPORT", "reportScreenMain");
	}
	
	private void processMenuAction(String menu) {
    	// Does nothing until the main pane and its child fragment manager exist.
    	if (mMainPane != null && mMainPane.getChildFragmentManagerEx() != null) {
	    	String menuName = getMenuName(menu);
        	FragmentManagerEx fmgr = mMainPane.getChildFragmentManagerEx();
	    	// Menus live in a GroupFragment at R.id.paneMenus; the child named by the menu suffix
	    	// takes its action, and a missing group, a missing child or a child that is not a
	    	// MenuFragment is skipped.
	    	FragmentHolder group = fmgr.findFragmentById(R.id.paneMenus);
	    	
	    	if (menuName != null 
	    		&& group != null && group.get() instanceof GroupFragment) {
		    	FragmentHolder fragEntry = ((GroupFragment)group.get()).getChildByName(menuName);
		    	if (fragEntry != null && fragEntry.get() instanceof MenuFragment) {
		    		((MenuFragment)fragEntry.get()).takeAction();
		    	}
	    	}
    	}
	}

	/**
	 * Returns the text after the last underscore, e.g. "menu_about" gives "about"; a value with no
	 * underscore gives null, and processMenuAction then does nothing.
	 */
	private String getMenuName(String menu) {
		int index = menu.lastIndexOf('_');
		String name = null;
		if (index >= 0) {
			name = menu.substring(index + 1);
		}
		
		return name;
	}

	/**
	 * The end of the task is only logged; nothing else reacts to it.
	 */
	@Override
	public void onFinished(FragmentHolder task) {
		Logger.debug(TAG, "Task is finished");
	}
}
