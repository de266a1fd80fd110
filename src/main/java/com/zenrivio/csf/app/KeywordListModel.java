/*
 * Keeps a sorted in-memory copy of one service's keyword list and forwards edits to the
 * FirewallList that FirewallFrame supplies. The edit methods never touch mData. It changes only in
 * the OnChangeListener callbacks, which edit it under SYNC_DATA and then publish a change event.
 * Those callbacks are subscribed from doLoadData and unsubscribed by close, after which no later
 * load can subscribe again.
 */
package com.zenrivio.csf.app;

import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.csf.frame.FirewallFrame;
import com.zenrivio.csf.frame.FirewallFrame.Service;
import com.zenrivio.csf.frame.FirewallList;
import com.zenrivio.csf.frame.FirewallList.OnChangeListener;
import com.zenrivio.csf.frame.KeywordItem;
import com.zenrivio.utils.feature.FeatureManager;
import com.zenrivio.utils.ref.Reference;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class KeywordListModel extends AbsListModel<KeywordItem> implements
		OnChangeListener<KeywordItem> {

	private static final String TAG = "KeywordListModel";

	private final KeywordListChangeListenerRegister mListenerRegister = new KeywordListChangeListenerRegister();

	protected final Context mContext;

	protected final Service mService;

	/**
	 * Keeps the list ascending by inserting before the first larger keyword, and skips the insert
	 * on an equal keyword. Example: adding fig to [apple, kiwi] passes apple, stops at kiwi, steps
	 * back and gives [apple, fig, kiwi]. An empty list, or a keyword larger than all, ends in an
	 * append.
	 */
	private static final void addDataInAscOrder(List<KeywordItem> list,
			KeywordItem data) {
		ListIterator<KeywordItem> it = list.listIterator();
		while (it.hasNext()) {
			KeywordItem kwi = it.next();
			int comResult = data.mKeyword.compareTo(kwi.mKeyword);
			if (comResult > 0) {
				continue;
			} else if (comResult == 0) {
				return;
			} else {
				it.previous();
				break;
			}
		}
		it.add(data);
	}

	/**
	 * Removes at most the first entry with the same mId, whatever its keyword text, and reports
	 * whether one was found.
	 */
	private static final boolean removeData(List<KeywordItem> list,
			KeywordItem data) {
		boolean ret = false;
		ListIterator<KeywordItem> it = list.listIterator();
		while (it.hasNext()) {
			KeywordItem kwi = it.next();
			if (kwi.mId == data.mId) {
				it.remove();
				ret = true;
				break;
			}
		}

		return ret;
	}

	public KeywordListModel(Context context, Service service, int pageSize) {
		super(pageSize);
		mContext = context.getApplicationContext();
		mService = service;
	}

	@Override
	public void close() {
		mListenerRegister.shutdown();
	}

	/**
	 * Does nothing when no FirewallFrame exists or the service has no list. A failing add is
	 * logged at INFO and dropped, and the frame reference is released either way.
	 */
	@Override
	protected void doAddData(KeywordItem data) {
		Reference<FirewallFrame> ref = FirewallFrame.getExistInstance();
		if (ref != null) {
			FirewallFrame ff = ref.get();
			FirewallList<KeywordItem> fl = (FirewallList) ff
					.getService(mService);
			if (fl != null) {
				try {
					fl.add(data);
										
				} catch (Exception e) {
					if (Logger.isLoggable(TAG, Log.INFO))
						Logger.info(TAG, mService + ".doAddData(" + data.toString()
								+ ")", e);
				}
			}
			ref.release();
		}
	}

	/**
	 * Like doAddData, a missing frame or list makes this a no-op, and a failure is only logged.
	 */
	@Override
	protected void doDeleteData(KeywordItem data) {
		Reference<FirewallFrame> ref = FirewallFrame.getExistInstance();
		if (ref != null) {
			FirewallFrame ff = ref.get();
			FirewallList<KeywordItem> fl = (FirewallList) ff
					.getService(mService);
			if (fl != null) {
				try {
					fl.delete(data);
					
				} catch (Exception e) {
					if (Logger.isLoggable(TAG, Log.INFO))
						Logger.info(TAG, mService + ".doDeleteData("
								+ data.toString() + ")", e);
				}
			}
			ref.release();
		}
	}

	/**
	 * Replaces mData wholesale under SYNC_DATA. Registration still runs when the list is null, but
	 * is skipped if getItems throws, so a later load retries it.
	 */
	@Override
	protected void doLoadData() {
		Reference<FirewallFrame> ref = FirewallFrame.getExistInstance();

		if (ref != null) {
			FirewallFrame ff = ref.get();
			FirewallList<KeywordItem> fl = (FirewallList) ff
					.getService(mService);

			try {
				List<KeywordItem> list = null;
				if (fl != null) {
					list = fl.getItems();
					synchronized (SYNC_DATA) {
						mData = list;
					}
					
				}
				// Calling this again is harmless: register returns at once when already registered
				// or shut down.
				this.mListenerRegister.register();
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.INFO))
					Logger.info(TAG, mService + ".doLoadData", e);
			}
			ref.release();
		}
	}

	@Override
	protected void doUpdateData(KeywordItem newData, KeywordItem oldData) {
		// An edit that keeps the keyword text never reaches the provider.
		if (newData.mKeyword.equals(oldData.mKeyword)) {
			return;
		}
		Reference<FirewallFrame> ref = FirewallFrame.getExistInstance();
		if (ref != null) {
			FirewallFrame ff = ref.get();
			FirewallList<KeywordItem> fl = (FirewallList) ff
					.getService(mService);
			if (fl != null) {
				try {
					fl.update(newData, oldData);
				} catch (Exception e) {
					if (Logger.isLoggable(TAG, Log.INFO))
						Logger.info(TAG,
								mService + ".doUpdateData("
										+ newData.toString() + ", "
										+ oldData.toString() + ")", e);
				}
			}
			ref.release();
		}
	}

	/**
	 * Reads the provider's live list rather than mData and matches keywords exactly with equals.
	 * Returns false when there is no frame or list, or when the read fails.
	 */
	public boolean isKeywordExist(String keywordData) {
		boolean isExist = false;
		Reference<FirewallFrame> ref = FirewallFrame.getExistInstance();
		if (ref != null) {
			FirewallFrame ff = ref.get();
			FirewallList<KeywordItem> fl = (FirewallList) ff
					.getService(mService);
			try {
				if (fl != null) {
					List<KeywordItem> list = null;
					list = fl.getItems();
					Iterator<KeywordItem> iterator = list.iterator();
					while (iterator.hasNext()) {
						KeywordItem tmpKeywordItem = iterator.next();
						if (keywordData.equals(tmpKeywordItem.mKeyword)) {
							isExist = true;
							break;
						}
					}
				}
			} catch (Exception e) {
				if (Logger.isLoggable(TAG, Log.INFO))
					Logger.info(TAG, mService + ".doLoadData", e);
			}
			ref.release();
		}
		return isExist;
	}
	
	@Override
	public boolean isReadOnly() {
		// The list is editable only when FeatureManager marks this service's URI as configurable.
		return !FeatureManager.getInstance().isFeatureConfigurable(
				mService.getUri());
	}

	/**
	 * mData can still be null here, so an empty list is created before inserting.
	 */
	@Override
	public void onAdded(KeywordItem data) {
		synchronized (SYNC_DATA) {
			if (mData == null) {
				mData = new LinkedList<KeywordItem>();
			}
			addDataInAscOrder(mData, data);
		}

		// The event is published outside the lock, so listeners never run while SYNC_DATA is held.
		publishDataChangedEvent();
	}

	@Override
	public void onCleared() {
		synchronized (SYNC_DATA) {
			if (mData != null) {
				mData.clear();
			}
		}
		publishDataChangedEvent();
	}

	@Override
	public void onDeleted(KeywordItem data) {
		synchronized (SYNC_DATA) {
			if (mData != null) {
				removeData(mData, data);
			}
		}
		publishDataChangedEvent();
	}

	@Override
	public void onDeleted(KeywordItem[] datas) {
		synchronized (SYNC_DATA) {
			if (mData != null) {
				for (int i = 0; i < datas.length; i++) {
					removeData(mData, datas[i]);
				}
			}
		}
		publishDataChangedEvent();
	}

	@Override
	public void onUpdated(KeywordItem newData, KeywordItem oldData) {
		synchronized (SYNC_DATA) {
			if (mData != null) {
				if (!newData.mKeyword.equals(oldData.mKeyword)) {
					if (removeData(mData, newData)) {
						addDataInAscOrder(mData, oldData);
					}
				}
			}
		}
		publishDataChangedEvent();
	}

	/**
	 * Owns the listener subscription and the FirewallFrame reference held for it. Its synchronized
	 * methods keep register and shutdown from interleaving.
	 */
	private class KeywordListChangeListenerRegister {
		private Reference<FirewallFrame> mFirewallFrame = null;
		private FirewallList<KeywordItem> mProvider = null;
		private boolean mRegistered = false;
		private boolean mShutdowned = false;

		/**
		 * Register change listener
		 */
		public synchronized void register() {
			if (mRegistered || mShutdowned) {
				return;
			}
			// Unlike the other methods, this takes its reference with getInstance and keeps it for
			// as long as the listener stays registered.
			mFirewallFrame = FirewallFrame.getInstance(mContext);
			if (mFirewallFrame != null) {
				mProvider = (FirewallList<KeywordItem>) mFirewallFrame.get()
						.getService(mService);
				if (mProvider != null) {
					mProvider.registerOnChangeListener(KeywordListModel.this);
					mRegistered = true;
				} else {
					// With no provider there is nothing to listen to, so the reference is dropped
					// and a later register may try again.
					mFirewallFrame.release();
					mFirewallFrame = null;
				}
			}
		}

		/**
		 * Unregister change listener and release the frame reference
		 */
		public synchronized void shutdown() {
			if (mRegistered) {
				if (mProvider != null) {
					mProvider.unregisterOnChangeListener(KeywordListModel.this);
				}
				if (mFirewallFrame != null) {
					mFirewallFrame.release();
				}
			}
			// Set even when nothing was registered, so no later doLoadData can subscribe after
			// close.
			mShutdowned = true;
		}
	}
}
