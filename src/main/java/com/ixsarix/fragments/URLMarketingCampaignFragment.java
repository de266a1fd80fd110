/*
 * Runs once as a task: if the hosting activity was launched with a buy intent, it starts the
 * payment flow. It checks the payment mode when ODT is enabled and otherwise starts ODT.
 */
package com.ixsarix.fragments;

import android.app.Activity;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.fragment.toolkit.TaskFragment;
import com.ixsarix.campaign.BuyIntentHandler;
import com.ixsarix.utils.ODTUtils;

public class URLMarketingCampaignFragment extends TaskFragment
{
	private static String logTag = "URLMarketingCampaignFragment";
	
	@Override
	public  void execute()
	{
		Logger.debug(logTag, "Executing the URLMarketingCampaignFragment");
			// A null activity or intent ends up in the NullPointerException branch, and that error
			// is only logged.
			try
			{
				Activity activity = getActivity();
				if (BuyIntentHandler.isBuyIntent(activity.getIntent())) 
					{
					Logger.debug(logTag, "Starting the payment");
				 		 	if(ODTUtils.isODTEnabled(activity.getApplicationContext())){
				 		 		ODTUtils.checkPaymentMode(activity,null,false);
				 		 	}else{
				 		 		ODTUtils.startODT(activity.getApplicationContext());
				 		 	}
				 		 
					}
			}
			catch(NullPointerException npe)
			{
				if(Logger.isLoggable(logTag,Log.ERROR))
				{
					Logger.error(logTag,"Null pointer exception: "+npe);
				}
			}
			catch(Exception e)
			{
				if(Logger.isLoggable(logTag,Log.ERROR))
				{
					Logger.error(logTag,"Exception: "+e);
				}
			}
			finally
			{
				// Runs on success and on every caught failure, so the task always reports
				// completion.
				finish();
			}
	}

}
