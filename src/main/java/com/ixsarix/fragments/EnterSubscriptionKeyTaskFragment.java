/*
 * Decides during activation whether to send the user to the subscription-key entry screen. Three
 * flags must all be true: the FORCE_SUB_KEY_DURING_ACTIVATION config value, the SUB_KEY_ENABLED
 * config value and the policy's force-sub-key flag. Otherwise the task simply finishes.
 */
package com.ixsarix.fragments;

import android.app.Activity;

import com.zenrivio.app.InternalIntent;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.dataStorage.PolicyManager;
import com.ixsarix.utils.QuaveVexIntents;

public class EnterSubscriptionKeyTaskFragment extends TaskFragment
{
	@Override
	public void execute() 
	{
		Activity act = getActivity();
		// With no activity attached, the task neither starts anything nor finishes.
		if(act != null)
		{
			ConfigManager configManager = ConfigManager.getInstance(act);
			PolicyManager pManager = PolicyManager.sharedInstance(act);
			
			boolean forceSubKey = configManager.getBooleanConfig(
					ConfigManager.Configuration.FORCE_SUB_KEY_DURING_ACTIVATION);
			if (forceSubKey && configManager.getBooleanConfig(ConfigManager.Configuration.SUB_KEY_ENABLED) && pManager.getForceSubKey()) 
			{
				// The PIN extra is an empty string, and the from-activity extra is true.
				startActivity(InternalIntent
						.get(act, QuaveVexIntents.SHOW_ENTER_SUBKEY_ACTIVITY.toString())
						.putExtra(QuaveVexIntents.SHOW_ENTER_SUBKEY_ACTIVITY_PIN_EXTRA.toString(),"")
						.putExtra(QuaveVexIntents.SHOW_ENTER_SUBKEY_ACTIVITY_FROM_ACT_EXTRA.toString(), true));			
				// The hosting activity is finished instead of this task, so the flow continues in
				// the newly started activity.
				act.finish();
			}
			else
			{
				finish();
			}
		}
	}
}
