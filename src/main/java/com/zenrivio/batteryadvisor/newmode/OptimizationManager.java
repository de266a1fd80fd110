/*
 * Process-wide singleton whose constructor builds the mode machinery: the engine, the ModeManager
 * with its init, rules loaded through a registered BaFactory, an EngineTrigger and a battery
 * receiver. enableAutoMode and disableAutoMode switch the "auto" rule set and the trigger under
 * one lock, and disabling also empties the restore stack. getAvailables picks the mode named by
 * the first matching rule. getOptimizables narrows that mode to items whose device is supported
 * and accepts the state as optimizable.
 */
package com.zenrivio.batteryadvisor.newmode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.batteryadvisor.newdevice.Device;
import com.zenrivio.batteryadvisor.newdevice.DeviceManager;
import com.zenrivio.batteryadvisor.storage.BaConfigSettings;

import java.util.Collection;
import java.util.List;

public class OptimizationManager {
	/**
	 * On each battery broadcast, restores the saved manual mode while the device is plugged in and
	 * the raw level is at least the configured threshold. After the first restore clears the saved
	 * mode, later broadcasts change nothing.
	 */
	public class BatteryReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()) ) {
				// restore the manual mode when plugged in and the battery level reaches the threshold
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED,
						-1);
				// Plugged values of AC, USB or 3 count as charging; any other value, including the
				// -1 default, skips the restore.
				if (BatteryManager.BATTERY_PLUGGED_AC == plugged
						|| BatteryManager.BATTERY_PLUGGED_USB == plugged
						|| 3 == plugged) {
					if(level >= BaConfigSettings.getAutoExtendThreshold(context)){
						mModeManager.restoreManualMode();
					}
				}
			}			
		}	
	}

	private static final String TAG = "OptimizationManager";
	private Engine mEngine;
	private ModeManager mModeManager;
	private EngineTrigger mEngineTriger;
	private Context mContext;
	private BatteryReceiver mReceiver;

	/**
	 * Volatile so that the double-checked creation in getInstance publishes a fully built
	 * instance.
	 */
	private static volatile OptimizationManager sInstance;	
	/**
	 * Guarded by mEngineLock; lets repeated enable or disable calls do nothing.
	 */
	private boolean mIsLaunched = false;
	private Object mEngineLock = new Object();

	private OptimizationManager(Context context) {
		mReceiver = new BatteryReceiver();
		mContext = context.getApplicationContext();
		mEngine = new Engine(mContext);
		mModeManager = new ModeManager(mContext);
		mModeManager.init();
		RuleManager ruleManager = RuleManager.getInstance(mContext);
		ruleManager.addFactory(new BaFactory());
		ruleManager.loadRules();
		mEngineTriger = new EngineTrigger(mContext, mEngine);
		
		mContext.registerReceiver(mReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
	}

	public static OptimizationManager getInstance(Context context) {
		if (sInstance == null) {
			synchronized (OptimizationManager.class) {
				if (sInstance == null) {
					sInstance = new OptimizationManager(context);
				}
			}
		}
		return sInstance;
	}

	public void disableAutoMode() {
		synchronized (mEngineLock) {
			if (mIsLaunched) {
				Logger.d(TAG, "disableAutoMode");
				RuleManager ruleManager = RuleManager.getInstance(mContext);
				Collection<RuleImpl> rules = ruleManager.getRules("auto");
				ruleManager.disable(rules);
				mModeManager.clear();
				mEngineTriger.disable();
				mIsLaunched = false;
			}
		}
	}

	public void enableAutoMode() {
		synchronized (mEngineLock) {
			if (!mIsLaunched) {
				Logger.d(TAG, "enableAutoMode");
				mEngineTriger.enable();
				RuleManager ruleManager = RuleManager.getInstance(mContext);
				Collection<RuleImpl> rules = ruleManager.getRules("auto");
				ruleManager.enable(rules);
				mIsLaunched = true;
			}			
		}
	}

	/**
	 * Walks the rule set in the order getRules returns and skips null rules and null actions. It
	 * stops at the first matching rule whose BaAction names a known mode. A matching rule with any
	 * other action type ends the search with null.
	 */
	public Mode getAvailables(String ruleSetName) {
		Mode mode = null;
		RuleManager ruleManager = RuleManager.getInstance(mContext);
		ModeManager modeManager = OptimizationManager.getInstance(mContext)
							.getModemanager();
		Collection<RuleImpl> rules = ruleManager.getRules(ruleSetName);
		for (Rule rule : rules) {
			if (rule == null) {
				continue;
			}
			Condition c = rule.getCondition();
			if (c != null && c.isMatched(mContext)) {
				Action action = rule.getAction();
				if (action == null) {
					continue;
				}

				if (action instanceof BaAction) {
					BaAction ba = (BaAction) action;
					mode = modeManager.getMode(ba.getMode());
					if(mode!= null){
						return mode;
					}
				} else {
					return mode;
				}
			}
		}
		return null;
	}

	public ModeManager getModemanager() {
		return mModeManager;
	}

	/**
	 * Always returns a mode named "custom", which is empty when no rule matches. An item is kept
	 * when its device is supported and isOptimizable accepts its state, whatever its valid flag. A
	 * failed lookup or any exception drops only that item.
	 */
	public Mode getOptimizables(String ruleSetName) {
		Mode availableMode = getAvailables(ruleSetName);

		Mode mode = new Mode("custom");
		if (Logger.isLoggable(TAG, Log.DEBUG)) {
			if (availableMode != null) {
				Logger.d(TAG, "currentMode is " + availableMode.getName());
			} else {
				Logger.d(TAG, "currentMode is " + availableMode);
			}
		}

		if (availableMode != null) {
			List<ModeItem> config = availableMode.getConfig();
			DeviceManager dm = DeviceManager.getInstance(mContext);
			for (ModeItem item : config) {
				if(Logger.isLoggable(TAG, Log.DEBUG)){
					Logger.d(TAG, "the item is " + item.name + ", "
							+ item.state + "," + item.valid);
				}
				try {
					Device d = dm.getDevice(item.name);
					if ((d.isSupported()) && d.isOptimizable(item.state) ) {
						mode.addConfig(item);
					}
				} catch (Exception e) {
				}
			}
		}
		return mode;
	}

	/**
	 * True when getOptimizables yields at least one item; the call goes through the singleton
	 * rather than this instance.
	 */
	public boolean hasOptimizables(String ruleSetName) {
		OptimizationManager manager = OptimizationManager
				.getInstance(mContext);
		Mode mode = manager.getOptimizables(ruleSetName);
		if (mode != null) {
			List<ModeItem> items = mode.getConfig();
			if(items!= null && items.size() > 0 ){
				return true;
			}
		}

		return false;
	}
}
