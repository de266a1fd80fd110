/*
 * Connects event sources to an Engine. Rule additions and removals from RuleManager are mirrored
 * into the engine's rule list, and battery level changes, mode applications and airplane-mode
 * broadcasts each ask the engine to re-evaluate. enable() registers the battery observer, mode
 * listener, rule listener and broadcast receiver, and disable() undoes them; mIsInitialized guards
 * both under this object's lock. Battery events are handled on AsyncExecutor and compared with the
 * last recorded level, so only a changed level triggers an update.
 */
package com.zenrivio.batteryadvisor.newmode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.utils.BatteryManager;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The trigger to start the Engine to work.
 * 
 */
class EngineTrigger implements ModeManager.OnModeChange, RuleManager.RuleObserver, BatteryManager.BatteryObserver {
	private static final String TAG = "EngineTrigger";
    private FlightModeReceiver mReceiver = new FlightModeReceiver();
    /**
     * The last battery reading that triggered an update. It is volatile because the debug logging
     * reads it outside the lock.
     */
    private volatile BatteryManager.BatteryInfo mBatteryInfo;
    private boolean mIsInitialized;
    private Context mContext;
    private Engine mEngine;

	public EngineTrigger(Context ctx, Engine e) {
        // Listener lookups and receiver registration use the application context.
        mContext = ctx.getApplicationContext();
        mEngine = e;
    }

    public void disable() {
        synchronized (this) {
            // The flag makes disable a no-op when not enabled, which also avoids unregistering a
            // receiver that was never registered.
            if (mIsInitialized) {
                BatteryManager.getInstance(mContext).removeBatteryObserver(this);
                OptimizationManager.getInstance(mContext).getModemanager().unregisterListener(this);
				RuleManager.getInstance(mContext).unregisterListener(this);
				mContext.unregisterReceiver(mReceiver);
                mIsInitialized = false;
            }
        }
    }

    /**
     * Register related components to EngineTrigger.
     */
    public void enable() {
		synchronized (this) {
			if (!mIsInitialized) {
				BatteryManager.getInstance(mContext).addBatteryObserver(this);
				// Runs the battery check once right away, so the first reading is recorded and the
				// engine evaluates rules without waiting for a battery event.
				AsyncExecutor.execute(mBatteryUpdater);
				OptimizationManager.getInstance(mContext).getModemanager().registerListener(this);
				RuleManager.getInstance(mContext).registerListener(this);
                // The filter matches the airplane-mode broadcast; FlightModeReceiver decides
                // whether it triggers an update.
                IntentFilter localFilter1 = new IntentFilter("android.intent.action.AIRPLANE_MODE");
                mContext.registerReceiver(this.mReceiver, localFilter1);
				mIsInitialized = true;
			}
		}
    }

	@Override
	public void onAdded(RuleImpl rule) {
        if (rule != null) {
            if(Logger.isLoggable(TAG, Log.DEBUG)) {
            	Logger.debug(TAG, "update from onAdded rule!");
            }
            mEngine.addRule(rule);
            mEngine.update();
        }
	}

	@Override
	public void onAdded(Collection<RuleImpl> rules) {
        if (rules != null) {
            if(Logger.isLoggable(TAG, Log.DEBUG)) {
            	Logger.debug(TAG, "update from onAdded rules!" + rules.size());
            }
			// Copies into a List<Rule> because Engine.addRules takes that type.
			ArrayList<Rule> copy = new ArrayList<Rule>(rules);
            mEngine.addRules(copy);
            mEngine.update();
        }
	}

	private Runnable mBatteryUpdater = new Runnable() {

		@Override
		public void run() {
            boolean isReallyChange = false;
            if(Logger.isLoggable(TAG, Log.DEBUG)) {
            	Logger.debug(TAG, "update from battery change start!");
            	if(mBatteryInfo != null) {
            		Logger.debug(TAG, "mBatteryInfo level is " + mBatteryInfo.level);
            	}
            }
            synchronized (EngineTrigger.this) {
                BatteryManager.BatteryInfo nowInfo = BatteryManager.getInstance(mContext).getBatteryInfo();
                // Only the level is compared: a stored 50 and a new 50 does nothing, while a new
                // 49 updates. The first non-null reading always counts as a change, and a null
                // reading keeps the previous value.
                if(nowInfo != null && mBatteryInfo != null) {
                    if(nowInfo.level != mBatteryInfo.level) {
                    	isReallyChange = true;
                    	mBatteryInfo = nowInfo;
                    } else {
                    	isReallyChange = false;
                    }
                } else if(nowInfo != null) {
                	isReallyChange = true;
                	mBatteryInfo = nowInfo;
                } else {
                	isReallyChange = false;
                }
            }
            if(isReallyChange) {
                if(Logger.isLoggable(TAG, Log.DEBUG)) {
                	Logger.debug(TAG, "update engine!");
                }
                // This is called outside the lock; update only signals or starts the engine's own
                // worker thread.
                mEngine.update();
            }
            if(Logger.isLoggable(TAG, Log.DEBUG)) {
            	Logger.debug(TAG, "update from battery change end!");
            	if(mBatteryInfo != null) {
            		Logger.debug(TAG, "mBatteryInfo level is " + mBatteryInfo.level);
            	}
            }
		}
	};

	@Override
	public void onBatteryChanged() {
        // The comparison runs on AsyncExecutor rather than on the notifying thread.
        AsyncExecutor.execute(mBatteryUpdater);
	}

	@Override
	public void onModeApply(int arg0, Mode arg1, Mode arg2) {
        // The arguments are not used; any applied mode triggers a re-evaluation.
        if(Logger.isLoggable(TAG, Log.DEBUG)) {
        	Logger.debug(TAG, "update from onModeApply!");
        }
        mEngine.update();
	}

	@Override
	public void onRemoved(RuleImpl rule) {
        if (rule != null) {
            if(Logger.isLoggable(TAG, Log.DEBUG)) {
            	Logger.debug(TAG, "update from onRemoved rule!");
            }        	      	
            mEngine.removeRule(rule);
            mEngine.update();
        }
	}

	@Override
	public void onRemoved(Collection<RuleImpl> rules) {
        if (rules != null) {
            if(Logger.isLoggable(TAG, Log.DEBUG)) {
            	Logger.debug(TAG, "update from onRemoved rules! " + rules.size());
            }        	
            ArrayList<Rule> copy = new ArrayList<Rule>(rules);
            mEngine.removeRules(copy);
            mEngine.update();
        }
	}
    public class FlightModeReceiver extends BroadcastReceiver  {

        @Override
        public void onReceive(Context context,Intent intent) {
            if(intent==null)
                return;
            // Re-evaluates only when the broadcast reports airplane mode off or carries no "state"
            // extra. Switching it on does nothing here, although BaCondition still reads the
            // setting on the next update.
            boolean flag = intent.getBooleanExtra("state",false);
            if(!flag){
                mEngine.update();
            }
        }
    }

}
