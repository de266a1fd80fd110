package com.zenrivio.android.util;

import android.app.ActivityManager.RunningAppProcessInfo;

import com.intel.android.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Watches Chrome sandboxed renderer processes by importance to find the tab a block page was
 * skipped in. All state is static.
 */
public class ChromeTabUtils
{	
	private static final String TAG = "ChromeTabUtils";
	
	// sandboxed renderer process of Chrome
	public static final String SB_PROCESS = "com.android.chrome:sandboxed_process";
	
	// state of Chrome tab check
	private static boolean bChromeStarted = false;
	
	// is chrome tab monitor enabled
	private static boolean bMonitorChromeTabs = false;
	
	// block page skipped info
	private static long blockPageAckTime = 0;
	private static String skippedBlockPageProcess = null;
	private static int skippedBlockPageProcessImportance = -1;
	private static String savedBlockPageURL = null;
	private static boolean bEnableBlockLogic = false;
	
	// sandbox process cached temporary
	private static HashMap<String, Integer> runningSandBoxProcessMapOld = new HashMap<String, Integer>();
	private static ArrayList<String> runningSandBoxProcessRemoved = new ArrayList< String >();
	
	/**
	* Marks a skipped block page: enables the block logic if the skipped
	* process is already known, otherwise records the time of the call.
	*/
	public static void enableSkippedBlockPageCheck(String currentBlockPageURL)
	{
		// A known candidate process enables the block logic at once. Otherwise the call time is
		// kept, and a candidate found within 2000 ms enables it.
		if(skippedBlockPageProcess != null && runningSandBoxProcessMapOld.containsKey(skippedBlockPageProcess))
			bEnableBlockLogic = true;
		else
			blockPageAckTime = System.currentTimeMillis();
	
		// save block page URL
		savedBlockPageURL = currentBlockPageURL;
	}
	
	public static String getSkippedBlockPageURL() {
		return savedBlockPageURL;
	}
	
	public static boolean isChromeTabsMonitorEnabled()
	{
		return bMonitorChromeTabs;
	}
	
	public static boolean isSkippedBlockPageTab()
	{
		// skipped block page tab only once its process came to the foreground
		if(bEnableBlockLogic && skippedBlockPageProcess != null && savedBlockPageURL != null && skippedBlockPageProcessImportance!=-1 && skippedBlockPageProcessImportance== RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
		{
			// One-shot: process state is cleared but the URL is kept for getSkippedBlockPageURL().
			resetSkippedTabSavedFlags(false);
			return true; 
		}
		else
			return false;	
	}
	
	/**
	 * Sets the flag so the next update, if no process is skipped, takes the given map as the
	 * baseline instead of comparing.
	 */
	public static void resetChromeStartedFlag()
	{
		bChromeStarted = true;
	}
	
	public static void resetSkippedTabSavedFlags(boolean bResetURL)
	{
		skippedBlockPageProcess = null;
		skippedBlockPageProcessImportance = -1;
		bEnableBlockLogic = false;
		if(bResetURL == true)
			savedBlockPageURL = null;
	}
	
	public static void setChromeTabsMonitorFlag(boolean bSet)
	{
		bMonitorChromeTabs = bSet;
	}
	
	public static void updateChromeTabStatus(HashMap<String, Integer> runningSandBoxProcessMapNew)
	{
		if(bChromeStarted==true && skippedBlockPageProcess == null)
		{			
			// Stores the caller's map itself, not a copy. Later put and remove calls here change
			// that map.
			runningSandBoxProcessMapOld = runningSandBoxProcessMapNew;
			
			// reset chrome start flag
			bChromeStarted = false;
		}
		else
		{	
			// update importance of the skipped old sandbox process until it reaches the foreground
			if(skippedBlockPageProcess != null)
			{			
				if(runningSandBoxProcessMapNew.containsKey(skippedBlockPageProcess))
				{
					// Once foreground, the importance is frozen so isSkippedBlockPageTab() keeps
					// seeing it.
					if(skippedBlockPageProcessImportance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
						skippedBlockPageProcessImportance = runningSandBoxProcessMapNew.get(skippedBlockPageProcess);
				}
				else
				{
					// reset all the skip block page flags if process is reported killed
					resetSkippedTabSavedFlags(true);
				}
			}
			for ( Map.Entry<String, Integer> oldProcessEntry: runningSandBoxProcessMapOld.entrySet())
			{
				// checks for temp process state change
				String key = oldProcessEntry.getKey();
				int importance = oldProcessEntry.getValue(); 
	
				if(runningSandBoxProcessMapNew.containsKey(key) && importance != runningSandBoxProcessMapNew.get(key))
				{						
					// save process entry for skipped old sandbox process 
					// just check at the time of transition 
					if(runningSandBoxProcessMapOld.get(key) == RunningAppProcessInfo.IMPORTANCE_VISIBLE && runningSandBoxProcessMapNew.get(key) == RunningAppProcessInfo.IMPORTANCE_BACKGROUND && skippedBlockPageProcess == null)
					{						
						skippedBlockPageProcess = key;
						skippedBlockPageProcessImportance = RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
						
						// recheck if block logic can be enabled here block page current time is already marked
						if(bEnableBlockLogic != true && (System.currentTimeMillis() - blockPageAckTime)<2000)
							bEnableBlockLogic = true;
					}
					
					// save temp state for matched processes
					runningSandBoxProcessMapOld.put(key, runningSandBoxProcessMapNew.get(key));
				}
			}
			
			// add new sand box process to the old maps as new tabs opening up
			// check for state change on the fly
			for ( Map.Entry<String, Integer> newProcessEntry: runningSandBoxProcessMapNew.entrySet())
			{
				// check if old map already has process which are opened
				String key = newProcessEntry.getKey();
				if(!runningSandBoxProcessMapOld.containsKey(key))
				{
					//add new process as the tab is opened
					runningSandBoxProcessMapOld.put(key, runningSandBoxProcessMapNew.get(key));
					
					// save process entry for the block page 
					if(runningSandBoxProcessMapNew.get(key) ==  RunningAppProcessInfo.IMPORTANCE_BACKGROUND && skippedBlockPageProcess == null)
					{
						if (Logger.isLoggable(TAG, android.util.Log.ERROR))
							Log.e("#### new process opened in background " +key );
						
						skippedBlockPageProcess = key;
						skippedBlockPageProcessImportance = runningSandBoxProcessMapNew.get(key);
						
						// recheck if block logic can be enabled here block page current time is already marked
						if(bEnableBlockLogic != true && (System.currentTimeMillis() - blockPageAckTime)<2000)
							bEnableBlockLogic = true;
					}
				}
			}
			
			// collect sandbox processes that are no longer running
			runningSandBoxProcessRemoved.clear();						
			for ( Map.Entry<String, Integer> oldProcessEntry: runningSandBoxProcessMapOld.entrySet())
			{
				String key = oldProcessEntry.getKey();
				if(!runningSandBoxProcessMapNew.containsKey(key))
				{
					// save removed process and remove it from the old map after the check is over so that iterator is not in use.
					runningSandBoxProcessRemoved.add(key);	
				}
			}
			
			// remove closed state processes from old map
			if(runningSandBoxProcessRemoved.size() > 0)
			{
				for(String s : runningSandBoxProcessRemoved)
				{
					runningSandBoxProcessMapOld.remove(s);
					
					// reset all the skip block page flags if process is reported killed
					if(skippedBlockPageProcess != null && s.compareTo(skippedBlockPageProcess)==0)
						resetSkippedTabSavedFlags(true);
				}			
			}
		}	
	}
}
