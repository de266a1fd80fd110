package com.zenrivio.app;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;

import com.intel.android.log.Logger;
import com.zenrivio.fragment.toolkit.ContextMenuFragment;
import com.zenrivio.report.Report;
import com.zenrivio.wsstorage.ConfigManager;

/**
 * Self-Contained Action Menu for displaying help contents of the current context.
 */
public class HelpMenu extends ContextMenuFragment {
	
	/** TAG for this class */
	private static final String TAG = "HelpMenu";
	
	/** Context string of help menu */
	public static final String HELP_CONTEXT = "HELP_CONTEXT";
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// When the config disables help, super is not called, so the help item never appears.
		if (!ConfigManager.getInstance(getActivity()).shouldShowHelpOption()) {
			return;
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * This method is called by framework whenever this option item is selected.<br>
	 * 
	 * @return Result flag.
	 */
	@Override
	public boolean takeAction() {
		// The report check runs first, even when nothing is launched afterwards.
		checkReportEvent();
		
		
		boolean bResult = false;
		// Without mAttrContext nothing starts, and false is returned.
		if (null != mAttrContext) {
			try {
				Activity activity = getActivity();
				String url = ConfigManager.getInstance(activity).getMMSHelpURL();
				Intent intent;
				// A null URL throws here. The catch below turns that into a false result.
				if ( url.equals("http://www.helpsite.example/mobile/mms/help/android/{0}/default.aspx") ||
        				url.equals("http://www.nextqa.helpsite.example/mobile/mms/help/android/{0}/default.aspx") ||
        				url.equals("http://www.liveqa.helpsite.example/mobile/mms/help/android/{0}/default.aspx")) {
					// One of the known help URLs: use the help action
					intent = InternalIntent.get(activity, InternalIntent.ACTION_HELP);
	        	} else {
	        		// Any other help URL: use the old help action
	        		intent = InternalIntent.get(activity, InternalIntent.ACTION_OLDHELP);
	        	}
				
				// setFlags() replaces all flags. REORDER_TO_FRONT brings an existing help activity
				// forward instead of stacking a new one.
				activity.startActivity(intent.putExtra(HELP_CONTEXT, mAttrContext).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
				bResult = true;
				
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.DEBUG)) {
					Logger.debug(TAG, "onMenuItemSelected", e);
				}
			}
		}
		return bResult;
	}
	
	@Override
	protected boolean onPrepareReport(Report report) {
		// Returning true lets the prepared report be sent, with these fixed field values.
		report.putField("event","application_header_context_menu");
		report.putField("feature","General");
		report.putField("category","Application");
		report.putField("action","Header - Context Menu");
		report.putField("interactive","true");
		report.putField("userInitiated","true");
		report.putField("label","Help");
		return true;
	}

}
