/*
 * Menu entry that opens the quick tour. takeAction first calls checkReportEvent. If config asks
 * for the MLS quick tour, it launches that tour only when a network is available and otherwise
 * shows a timeout toast. In every other case it starts the plain quick tour.
 */
package com.zenrivio.activation.fragments;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.zenrivio.app.ToastUtils;
import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.report.Report;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

public class QuickTourMenuFragment extends MenuFragment{

	@Override
	protected boolean onPrepareReport(Report report) {
		// Fields describe a user-initiated tap on the Quick Tour item of the header context menu.
		report.putField("event", "application_header_context_menu");
    	report.putField("feature", "General");
    	report.putField("category", "Application");
    	report.putField("action", "Header - Context Menu");
    	report.putField("interactive", "true");
    	report.putField("userInitiated", "true");
    	report.putField("label", "Quick Tour");
    	return true;
	}
	
	 @Override
	    public boolean takeAction()
	    {
	        // Called before any branch, so it runs even when no activity is started.
	        checkReportEvent();
	        final Context context = getActivity().getApplicationContext();
	        // show quick tour intent
	        ConfigManager configMgr = ConfigManager.getInstance(context);
	        boolean showMLSQuickTour = configMgr.shouldShowMLSQuickTour();
	        if (showMLSQuickTour) {
	        	if (CommonPhoneUtils.isNetworkAvailable(getActivity()))
	        	{
	        	    Intent intent = QuaveVexIntents.SHOW_MLS_QUICKTOUR.getIntent(context);
	        	    // Passes 2 here, while QuickTourTaskFragment passes 1 for the first-run
	        	    // launch; the tour activity receives the value under the same extra key.
	        	    intent.putExtra("INTENT_EXTRA_MLS_TOUR", 2);
	        	    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	        	    startActivity(intent);
	        	}
	        	else
	        	{
	    			// Without a network the MLS tour is not launched; a short toast with the
	    			// activation timeout text is shown instead.
	    			ToastUtils.makeText(getActivity(),getString(R.string.ws_activation_error_timeout),
	                        Toast.LENGTH_SHORT).show();
	        	}
	        }
	        else {
	    		startActivity(QuaveVexIntents.SHOW_QUICKTOUR.getIntent(context));
	        }
	        // Returns true on every branch, including the offline toast.
	        return true;
	    }

}
