/*
 * Application entry point: on process start it builds the shared SiteAdvisor context, sets the
 * EULA as accepted, then runs the low-memory path at once. That path moves the SiteAdvisor service
 * to the foreground and starts the manager's memory checker.
 */
package com.zenrivio.android.siteadvisor.service;

import android.app.Application;

import com.intel.android.log.Logger;
import com.zenrivio.android.configuration.Configuration;

public class SiteAdvisorApplication extends Application {


	@Override
	public void onCreate() {
		
		SiteAdvisorApplicationContext.Initialize(this.getApplicationContext());
		Configuration.getInstance().runtime.setEulaAcceptance(true);
		
        // Now check for low memory right away
		onLowMemory();
		
		return;
	}

    @Override
    public void onTerminate() {
    }

    @Override
    public void onLowMemory() 
    {
		Logger.debug("SiteAdvisor", "On low memory called in SiteAdvisorApplication");
		SiteAdvisorManager mgr = SiteAdvisorManager.getInstance();
		// With no manager instance there is nothing to promote or check, so only an error is
		// logged.
		if(mgr != null)
		{
			SiteAdvisorService.toForGround();
			mgr.startMemoryMemChecker();
		}
		else
		{
			Logger.error("SiteAdvisor","Could not start low memory checker.");
		}
    }
	
}
