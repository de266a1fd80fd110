/*
 * Adds one options-menu entry that reads either "disconnect" or "uninstall". The choice is made
 * once in onInitializeAttributes and stored in disconnectMode, which takeAction later reads to
 * pick the screen to open. The entry's visibility is re-checked from configuration each time the
 * menu is prepared.
 */
package com.ixsarix.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.intel.android.log.Logger;
import com.zenrivio.fragment.toolkit.MenuFragment;
import com.zenrivio.report.Report;
import com.zenrivio.resources.R;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.activities.ManageSpaceActivity;
import com.ixsarix.managers.DeviceManager2;
import com.ixsarix.utils.CommonPhoneUtils;
import com.ixsarix.utils.QuaveVexIntents;

public class UninstallMenuFragment extends MenuFragment
{
	
	private final static String TAG="UninstallMenuFragment";
	private boolean disconnectMode=true;
	
	/**
	 * Disconnect mode needs both conditions: the app runs as a system app and SHOW_DISCONNECT is
	 * configured; either one alone gives false.
	 */
	boolean isDisconnectEnabled(Context context)
	{
		boolean isSystemApp = CommonPhoneUtils.isSystemApp(context);
		
		boolean isConfigurationEnabled = ConfigManager.getInstance(context).getBooleanConfig(ConfigManager.Configuration.SHOW_DISCONNECT);
		boolean result = false;
		if(Logger.isLoggable(TAG, Log.DEBUG))
		{
			Logger.debug(TAG,"the isConfigurationEnabled is "+isConfigurationEnabled);
			Logger.debug(TAG,"the isSytemApp is "+isSystemApp);
		}
		if(isSystemApp && isConfigurationEnabled)
			result=true;
		return result;
	}
	
	@Override
	protected void onInitializeAttributes(Context context)
	{
		super.onInitializeAttributes(context);


        mAttrIcon = R.drawable.ws_uninstall;
        // Order is the about entry's order plus 100, and the same number doubles as the item id
        // that onPrepareOptionsMenu looks up.
        mAttrOrder = context.getResources().getInteger(R.integer.menu_about) + 100;
		mAttrItemId = mAttrOrder;
        //System apps with disconnect configured show disconnect instead of uninstall
        disconnectMode = isDisconnectEnabled(context);
        if(disconnectMode)
        {
        	mAttrTitle = context.getText(R.string.disconnect_string);
        	
        }
        else
        {
        	mAttrTitle = context.getText(R.string.uninstall_string);
        	
        }
	}
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		FragmentActivity activity = getActivity();
		if (activity != null)
		{
			super.onPrepareOptionsMenu(menu);
			// The item is found through mAttrItemId, so changing the order calculation also
			// changes which item this finds.
			final MenuItem mi = menu.findItem(mAttrItemId);
			if(mi!=null)
			{
				// Visibility comes from configuration on every prepare, so a config change shows
				// up the next time the menu opens.
				boolean toShow=ConfigManager.getInstance(activity).shouldShowUnInstallOption();
				if(Logger.isLoggable(TAG, Log.DEBUG))
					Logger.debug(TAG,"the menu visible is "+ toShow);
				mi.setVisible(toShow);
			}
		}
	}
	   
    @Override
    protected boolean onPrepareReport(Report report)
    {
    	report.putField("event", "application_header_context_menu");
    	report.putField("feature", "General");
    	report.putField("category", "Application");
    	report.putField("action", "Header - Context Menu");
    	report.putField("interactive", "true");
    	report.putField("userInitiated", "true");
    	report.putField("label", "Uninstall");
        return true;
    }
    
	@Override
	public boolean takeAction()
	{
		checkReportEvent();
		Context context=getActivity().getApplicationContext();
		// disconnectMode holds the value computed at attribute initialisation, not a fresh check.
		if(disconnectMode)
		{
			startActivity(new Intent(context,ManageSpaceActivity.class));
		}
		else
		{
			// With an active device admin on FROYO or later, the uninstall activity is opened,
			// with GO_BACK_ON_CANCEL set so cancelling returns to the previous screen. Otherwise
			// the app is uninstalled directly.
			if ((CommonPhoneUtils.getSdkVersion(context) >= Build.VERSION_CODES.FROYO) &&
                       (DeviceManager2.getInstance(context).isAdminActive()) ) 
			{
			startActivity(QuaveVexIntents.UNINTALL_ACTIVITY.getIntent(context).putExtra("GO_BACK_ON_CANCEL", true));
			} 
			else 
			{
				CommonPhoneUtils.uninstallApp(context);
			}
		}
		return true;
	}

}
