/*
 * Keeps a phone-number list in a BWListDB database and mirrors it in an in-memory pattern matcher,
 * a PostfixMap by default, for lookups. open builds the storage, the matcher and the number
 * standardizer, then loads every stored item into the matcher. Each add, delete, update or clear
 * writes storage first, changes the matcher under the object lock, and then notifies registered
 * listeners. Patterns are keyed by the standardized number plus a bit mask of the events they
 * apply to, and match succeeds only while the feature is enabled.
 */
package com.zenrivio.csf.frame;

import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.csf.ext.invoker.PhoneNumberStandardizerInvoker;
import com.zenrivio.utils.algorithm.PatternMatch;
import com.zenrivio.utils.algorithm.PostfixMap;
import com.zenrivio.utils.feature.FeatureBase;
import com.zenrivio.utils.feature.FeatureManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Abstract implement for FirewallBWList.
 * 
 */
abstract class AbsFirewallBWList extends FeatureBase implements
		FirewallBWList, FirewallService {
	/**
	 * The masks are bit flags that combine: 0x01 | 0x04 = 0x05 covers incoming calls and incoming
	 * SMS.
	 */
	public static final int MASK_INCOMING_CALL = 0x01;

	public static final int MASK_OUTGOING_CALL = 0x02;

	public static final int MASK_INCOMING_SMS = 0x04;

	/**
	 * Guarded by its own monitor, separate from the object lock that protects the matcher.
	 */
	protected final List<OnChangeListener> mListeners = new LinkedList<OnChangeListener>();

	protected BWListStorage mStorage;

	protected PatternMatch mMatchStrategy;

	protected PhoneNumberStandardizerInvoker mStandardizerInvoker;
	
	private String TAG= "AbsFirewallBWList";

	public AbsFirewallBWList(String name) {
		super(name, true, true);
	}

	public void add(BWItem item) throws IllegalAccessException {
		// The configurability check runs before validation, so a non-configurable list rejects
		// even an empty number at this step.
		checkFeatureConfigurable();
		if (Logger.isLoggable(TAG,Log.DEBUG)) {
		   Logger.d(TAG, "Add number " +  item.mNumber + " to " + getStorageDBName());
		}
					
		if (item.mNumber == null || item.mNumber.length() == 0) {
			throw new IllegalArgumentException("mNumber is empty");
		}
		
						
		// The matcher and listeners change only when storage reports the item as added.
		if (mStorage.add(item)) {
			synchronized (this) {
				mMatchStrategy.addPattern(mStandardizerInvoker.standardizePhoneNumber(item.mNumber), item.mMask);
			}
			OnChangeListener[] ls = getAllOnChangeListeners();
			if (ls != null) {
				for (OnChangeListener l : ls) {
					l.onAdded(item);
				}
			}
		}
	}

	
	public void add(List<BWItem> items) {
				
	   // Unlike the single-item add, a failed configurability check is only logged, and the batch
	   // is dropped without an exception.
	   try {
		    checkFeatureConfigurable();
	   }
	   catch (Exception e){
		    Logger.d(TAG, "" ,e) ;
		    return;
	   }
		
		Map<String, BWItem> theItemMap = new HashMap<String, BWItem>();
		Object[] theItems = items.toArray();
		for (int i = 0; i < theItems.length; i++) {
			BWItem theItem = (BWItem) theItems[i];

			if (theItem.mNumber == null || theItem.mNumber.length() == 0) {
				continue;
			}

			// De-duplicates by raw number and keeps the first item seen; numbers that differ only
			// in formatting both pass this step.
			if (null == theItemMap.get(theItem.mNumber)) {
				theItemMap.put(theItem.mNumber, theItem);
			}
		}

		/*
		 * Process the ones that were added to the database successfully, using
		 * the in-memory copy.
		 */
		
		
		Map<String, Boolean> results = mStorage.add(theItemMap);

		LinkedList<BWItem> addedItems = new LinkedList<BWItem>();
		for (String key : results.keySet()) {
			if (results.get(key)) {
				BWItem theAddedItem = theItemMap.get(key);
				addedItems.add(theAddedItem);
				/*
				 * Update the matching strategy.
				 */
				synchronized (this) {
					mMatchStrategy.addPattern(mStandardizerInvoker.standardizePhoneNumber(theAddedItem.mNumber), theAddedItem.mMask);
				}
			}
		}

		// Listeners are notified once with the whole added list, even when it is empty.
		OnChangeListener[] ls = getAllOnChangeListeners();
		if (ls != null) {
			for (OnChangeListener l : ls) {
				l.onAdded(addedItems);
			}
		}
	}

	public void clear() throws IllegalAccessException {
		checkFeatureConfigurable();
		mStorage.clear();
		synchronized (this) {
			mMatchStrategy.clear();
		}

		OnChangeListener[] ls = getAllOnChangeListeners();
		if (ls != null) {
			for (OnChangeListener l : ls) {
				l.onCleared();
			}
		}
	}

	@Override
	public void close() {
		FeatureManager.getInstance().unregisterFeature(this);
	}

	/**
	 * The pattern is removed using the caller's item number and mask.
	 */
	public void delete(BWItem item) throws IllegalAccessException {
		checkFeatureConfigurable();
		mStorage.delete(item);
		synchronized (this) {
			mMatchStrategy.deletePattern(mStandardizerInvoker.standardizePhoneNumber(item.mNumber), item.mMask);
		}

		OnChangeListener[] ls = getAllOnChangeListeners();
		if (ls != null) {
			for (OnChangeListener l : ls) {
				l.onDeleted(item);
			}
		}
	}

	public void delete(BWItem[] items) throws IllegalAccessException {
		checkFeatureConfigurable();
		mStorage.delete(items);
		synchronized (this) {
			for (int i = 0; i < items.length; i++) {
				mMatchStrategy.deletePattern(mStandardizerInvoker.standardizePhoneNumber(items[i].mNumber),
						items[i].mMask);
			}
		}

		OnChangeListener[] ls = getAllOnChangeListeners();
		if (ls != null) {
			for (OnChangeListener l : ls) {
				l.onDeleted(items);
			}
		}
	}

	/**
	 * Matches regardless of whether the feature is enabled, unlike match.
	 */
	public boolean enforceMatch(String number, int forMask) {
		synchronized (this) {
			return mMatchStrategy.match(mStandardizerInvoker.standardizePhoneNumber(number), forMask);
		}
	}

	/**
	 * Returns a snapshot array, or null when no listener is registered. Callbacks therefore
	 * iterate outside the lock and can register or unregister listeners without disturbing the
	 * loop.
	 */
	protected OnChangeListener[] getAllOnChangeListeners() {
		synchronized (mListeners) {
			OnChangeListener[] ls = null;
			if (!mListeners.isEmpty()) {
				ls = mListeners.toArray(new OnChangeListener[mListeners.size()]);
			}
			return ls;
		}
	}

	public BWItem getItem(String number) {
		return mStorage.getItem(number);
	}

	public List<BWItem> getItems() {
		return mStorage.getItems();
	}

	public List<BWItem> getItems(List<BWItem> items) {
		return mStorage.getItems(items);
	}

	public String getNote(String number) {
		return mStorage.getNote(number);
	}

	protected abstract String getStorageDBName();

	/**
	 * Rebuilds the matcher from storage. Both callers hold the object lock and have already set
	 * mStorage, mMatchStrategy and mStandardizerInvoker.
	 */
	protected void initStrategy() {
		mMatchStrategy.clear();

		for (BWItem item : mStorage.getItems()) {
			// check flag before logging to avoid cpu usage when not needed
			if (Logger.isLoggable(TAG,Log.DEBUG)){
			   Logger.d(TAG, "Add number " +  item.mNumber + " to " + getStorageDBName());
			}   
			
			mMatchStrategy.addPattern(mStandardizerInvoker.standardizePhoneNumber(item.mNumber), item.mMask);
		}
	}

	public boolean match(String number, int forMask) {
		synchronized (this) {
			return (isFeatureEnabled())
					&& mMatchStrategy.match(mStandardizerInvoker.standardizePhoneNumber(number), forMask);
		}
	}

	public void open(FirewallFrame frame) {
		Context context = frame.getApplicationContext();

		// Storage is created before the locked block because initStrategy reads every item from
		// it.
		mStorage = new BWListDB(context, getStorageDBName());

		synchronized (this) {
			mMatchStrategy = new PostfixMap();

			mStandardizerInvoker = new PhoneNumberStandardizerInvoker(context);
			initStrategy();
		}

		// Registration happens only after the matcher is loaded.
		FeatureManager.getInstance().registerFeature(this);
	}

	public void registerOnChangeListener(OnChangeListener l) {
		synchronized (mListeners) {
			mListeners.add(l);
		}
	}

	public void setStrategy(PatternMatch strategy) {
		synchronized (this) {
			mMatchStrategy = strategy;
			initStrategy();
		}
	}

	public void unregisterOnChangeListener(OnChangeListener l) {
		synchronized (mListeners) {
			mListeners.remove(l);
		}
	}

	public void update(BWItem oldItem, BWItem newItem)
			throws IllegalAccessException {
		checkFeatureConfigurable();
		if (newItem.mNumber == null || newItem.mNumber.length() == 0) {
			throw new IllegalArgumentException("mNumber is empty");
		}
		if (mStorage.update(oldItem, newItem)) {
			// The matcher is changed only when the number or mask differs. An edit that keeps both
			// leaves the pattern as it is, yet listeners still get onUpdated.
			if (!oldItem.mNumber.equals(newItem.mNumber)
					|| oldItem.mMask != newItem.mMask) {
				synchronized (this) {
					mMatchStrategy.deletePattern(mStandardizerInvoker.standardizePhoneNumber(oldItem.mNumber), oldItem.mMask);
					mMatchStrategy.addPattern(mStandardizerInvoker.standardizePhoneNumber(newItem.mNumber), newItem.mMask);
				}
			}

			OnChangeListener[] ls = getAllOnChangeListeners();
			if (ls != null) {
				for (OnChangeListener l : ls) {
					l.onUpdated(oldItem, newItem);
				}
			}
		}
	}

}
