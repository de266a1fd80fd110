/*
 * Makes the modes feature use its own lock screen, its own locked-app set and a fixed list of
 * activities that are never locked, and otherwise keeps the default app-lock behaviour. Both
 * bypasses and isLocking look up the name of the top activity for the current app and test it
 * against modes-specific screens before falling back to the superclass.
 */
package com.zenrivio.modes.adapt;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import com.zenrivio.applock.AppLockDefaultHelper;
import com.zenrivio.applock.core.LockedAppSet;
import com.zenrivio.modes.AskMmsPinActivity;
import com.zenrivio.modes.HomeActivity;
import com.zenrivio.monitor.TopAppMonitor;
import com.zenrivio.monitor.TopAppUtils;

import java.util.HashSet;

public class ModesLockHelper extends AppLockDefaultHelper {
    
    /**
     * Filled once by the static block and read only by bypasses. Entries are fully qualified
     * activity class names compared exactly, so an activity alias has to be listed as its own
     * entry.
     */
    private static final HashSet<String> BYPASS_MODES_SCREENS = new HashSet<String>();
    
    static {
    	BYPASS_MODES_SCREENS.add(ModesLockActivity.class.getName());
    	BYPASS_MODES_SCREENS.add(HomeActivity.class.getName());
    	BYPASS_MODES_SCREENS.add("com.quavevex.suite.AliasForHomeActivity");
    	BYPASS_MODES_SCREENS.add(AskMmsPinActivity.class.getName());
		BYPASS_MODES_SCREENS.add("com.ixsarix.activities.StopAlarm");
		BYPASS_MODES_SCREENS.add("com.android.phone.InCallScreen");
		BYPASS_MODES_SCREENS.add("com.ixsarix.activities.MugshotDialog"); 
		BYPASS_MODES_SCREENS.add("com.ixsarix.activities.DummyActivity"); 
		BYPASS_MODES_SCREENS.add("com.zenrivio.wifiprotection.OpenWifiQueryActivity");
		BYPASS_MODES_SCREENS.add("com.android.launcher2.Launcher");
    }
    
	public ModesLockHelper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean bypasses(TopAppMonitor.TopAppInfo curApp) {
		String activity = TopAppUtils.getTopActivityName(mContext, curApp, curApp.packageName + ".topActivity");
		// A match on this list ends the check early; otherwise the default helper's bypass rules
		// decide.
		return BYPASS_MODES_SCREENS.contains(activity) || super.bypasses(curApp);
	}
	
	/**
	 * setClass only swaps the target component, so the extras and flags the superclass puts on the
	 * intent still reach ModesLockActivity.
	 */
	@Override
	protected Intent getLockIntent(TopAppMonitor.TopAppInfo appInfo) {
		//Override the class name of the lock screen.
		return super.getLockIntent(appInfo).setClass(mContext, ModesLockActivity.class);
	}
	
	@Override
	public LockedAppSet getLockedAppSet() {
		// The shared singleton decides whether to answer from the active mode or from the plain
		// app-lock data.
		return ModesLockSet.getInstance(mContext);
	}

	@Override
	public boolean isLocking(TopAppMonitor.TopAppInfo appInfo) {
		String activity = TopAppUtils.getTopActivityName(mContext, appInfo, appInfo.packageName + ".topActivity");
		// ModesLockActivity on top counts as a lock in progress, along with whatever the
		// superclass already recognises.
		return ModesLockActivity.class.getName().equals(activity) || super.isLocking(appInfo);
	}
}
