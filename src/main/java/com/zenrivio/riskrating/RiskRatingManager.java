package com.zenrivio.riskrating;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;

/**
 * Keeps one rating per added uri. The overall level is the highest rated ordinal, or Safe when
 * there are none. Observers are notified on the worker handler, not on the caller's thread.
 */
public class RiskRatingManager extends Observable {
	
	public static final String TAG = "RiskRatingManager";

	private static RiskRatingManager sInstance = null;

	private final Context mContext;

	private RiskLevel mLevel = RiskLevel.Safe;
	//True if all components has been rated.
	private boolean isRated = false;
	private final HashMap<String, RiskLevel> mComponentLevel = new HashMap<String, RiskLevel>();
	/**
	 * Maps each uri to whether rate() has been called since add().
	 */
	private final HashMap<String, Boolean> mUris = new HashMap<String, Boolean>();
    private final Runnable mObserverRunnable = new Runnable() {
        @Override
        public void run() {
            notifyObservers();
        }
    };
    private final Handler mWorkerHandler;

	private RiskRatingManager(Context context) {
		// Uses the application context so the singleton never holds on to an activity.
		mContext = context.getApplicationContext();
        mWorkerHandler = AsyncExecutor.getHandler();
	}
	
	/**
	 * Posts a notification to the observers unless one is already pending.
	 */
	private void asyncNotifyObservers() {
	    // hasChanged() stays true until notifyObservers runs, so several changes before then
	    // produce one post.
	    if (!hasChanged()) {
	        setChanged();
	        mWorkerHandler.post(mObserverRunnable);
	    }
	}
	
	public static synchronized RiskRatingManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new RiskRatingManager(context);
		}
		return sInstance;
	}
	
	/**
	 * An empty uri map counts as rated. Observers are notified only when the flag flips.
	 */
	private void refreshRatedStatus() {
	    boolean oldRatedStatus = isRated;
	    isRated = true;
	    for (boolean finished : mUris.values()) {
	        if (!finished) {
	            isRated = false;
	            break;
	        }
	    }
	    if (oldRatedStatus != isRated) {
	        asyncNotifyObservers();
	    }
	}

	/**
	 * Full rescan, needed when the component holding the maximum drops or is removed.
	 */
	private void refreshRiskLevel() {
		RiskLevel oldLevel = mLevel;
		mLevel = RiskLevel.Safe;
	    // find the highest level
	    Iterator<Map.Entry<String, RiskLevel>> iterator = mComponentLevel.entrySet().iterator();
	    while (iterator.hasNext()) {
	        Map.Entry<String, RiskLevel> item = iterator.next();
	        // Severity follows ordinal. Because the scan starts at Safe, a level ordered below
	        // Safe never wins.
	        if (item.getValue().ordinal() > mLevel.ordinal()) {
	            mLevel = item.getValue();
	        }
	    }
		if (oldLevel != mLevel) {
			asyncNotifyObservers();
		}   
	}
	
	public void add(String uri) {
	    synchronized (this) {
    		if(Logger.isLoggable(TAG, Log.DEBUG)){
    			Logger.debug(TAG, "add a uri " + uri);
    		}
	        // Re-adding a rated uri marks it unrated again but keeps its earlier level in
	        // mComponentLevel.
	        mUris.put(uri, false);
	        refreshRatedStatus();
	    }
	}
	
	public RiskLevel getLevel() {
	    synchronized (this) {
	        return mLevel;
	    }
	}

	/** check whether all rating sources are reported.
	 * @return true only if all rating sources are reported.
	 */
	public boolean isRated() {
	    synchronized (this) {
	        return isRated;
	    }
	}

	/** Rate a peculiar risk level for the given component.
	 * @param uri the identifier of the component.
	 * @param level the rating result.
	 */
	public void rate(String uri, RiskLevel level) {
	    synchronized (this) {
	        // Ratings for uris that were never added are dropped.
	        if (!mUris.containsKey(uri)) {
    	        if(Logger.isLoggable(TAG, Log.DEBUG)){
    	            Logger.debug(TAG, "please call add before rate this uri:" + uri);
    	        }
	        } else {
    	        if(Logger.isLoggable(TAG, Log.DEBUG)){
    	            Logger.debug(TAG, "set a uri " + uri + " as rated");
    	        }
	            mUris.put(uri, true);
	            refreshRatedStatus();
	        	RiskLevel oldLevel = mComponentLevel.put(uri, level);
	            // When a rating rises, mLevel only needs a comparison. When it falls, a rescan is
	            // needed only if the old value equalled mLevel, since another component may still
	            // hold that level.
	            if (oldLevel == null || (oldLevel.ordinal() < level.ordinal())) {
	                // the risk level is increased
	                if (level.ordinal() > mLevel.ordinal()) {
	                    mLevel = level;
	                    asyncNotifyObservers();
	                }
	            } else if (oldLevel.ordinal() > level.ordinal()) {
	                // the risk level is decreased
	                if (oldLevel.ordinal() == mLevel.ordinal()) {
	                    // we need to find the max risk level again.
	                    refreshRiskLevel();
	                } else {
	                    // the component's level is not max level. ignore it.
	                }
	            }
	        }
	    }
	}

    /**
     * Remove the specified uri from this instance. This is useful to remove
     * a stale registration item without knowing it's rating result.
     * @param uri the identifier to remove.
     */
	public void remove(String uri) {
	    synchronized (this) {
    		if(Logger.isLoggable(TAG, Log.DEBUG)){
    			Logger.debug(TAG, "remove a uri " + uri);
    		}
	        mUris.remove(uri);
	        refreshRatedStatus();
	        RiskLevel oldLevel = mComponentLevel.remove(uri);
	        // A null oldLevel means the uri had no rating. A rescan runs anyway.
	        if (oldLevel == null || oldLevel.ordinal() == mLevel.ordinal()) {
	            // unknown item, or this component's rating is related with the current level. we need to update it.
	            refreshRiskLevel();
	        }
	    }
	}
}
