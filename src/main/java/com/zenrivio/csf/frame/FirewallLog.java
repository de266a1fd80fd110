package com.zenrivio.csf.frame;

import com.zenrivio.utils.log.LogData;

import java.util.List;

/**
 * Manages user-defined logs, including if they are displayed through a GUI
 * or internally stored in somewhere except main memory.
 * 
 * @see OnChangeListener, FirewallFrame
 */
public interface FirewallLog {
	
	/**
	 * Catalog of querying stored incoming call logs.
	 */
	public static final int CATALOG_INCOMING_CALL = 0;
	
	/**
	 * Catalog of querying stored outgoing call logs.
	 */
	public static final int CATALOG_OUTGOING_CALL = 1;
	
	/**
	 * Catalog of querying stored sms logs.
	 */
	public static final int CATALOG_SMS = 2;

	/**
	 * Catalog of querying stored mms logs.
	 */
	public static final int CATALOG_MMS = 3;
	
	
	/**
	 * Add generic log data to the list and
	 * correspondingly updates the query view with type parameters 
	 * <p>
	 * Parameter {@code data} indicates data items to be added.
	 *  
	 * @throws IllegalAccessException If caller is not permitted to add data to log.
	 * 
	 * @see OnChangeListener#onAdded(LogData)
	 */
	void add(int catalog, int reason, int direction, Object ...data) throws IllegalAccessException;

	/**
	 * Add generic log data with the given time stamp to the list and
	 * correspondingly updates the query view with type parameters 
	 * <p>
	 * Parameter {@code data} indicates data items to be added.
	 *  
	 * @throws IllegalAccessException If caller is not permitted to add data to log.
	 * 
	 * @see OnChangeListener#onAdded(LogData)
	 */
	void add(long timeStamp, int catalog, int reason, int direction, Object ...data) throws IllegalAccessException;
	
	/**
	 * Clear internal storage under the log list.
	 * 
	 * @throws IllegalAccessException If caller is not permitted to clear data.
	 * 
	 * @see OnChangeListener#onCleared()
	 */
	void clear() throws IllegalAccessException;
	
	/**
	 * Delete one element from the log list.
	 * <p>
	 * Parameter {@code data} indicates data item to be deleted.
	 * 
	 * @throws IllegalAccessException If caller is not permitted to delete data from the log.
	 * 
	 * @see OnChangeListener#onDeleted(LogData)
	 */
	void delete(LogData data) throws IllegalAccessException;
	
	/**
	 * Get current limitation of items in blocked log.
	 * <p>
	 * Once the setting is changed, the changes could be learned by 
	 * registering an {@link OnChangeListener}.
	 * 
	 * @return Limitation of blocked log.
	 * 
	 * @see #setLimit(int)
	 */
	int getLimit();

	/**
	 * Get current number of items in blocked log.
	 * 
	 * @return Number of items in blocked log.
	 */
	int getCount();

	/**
	 * Get logs.
	 */
	List<LogData> getLogs();
	
	/**
	 * Register the listener to be notified with operation performed on the blocked log set.
	 */
	void registerOnChangeListener(OnChangeListener listener);
	
	/**
	 * Set limitation of the log items that are kept.
	 * 
	 * @param value An integer value representing the limitation of items in the log. 
	 * 
	 * @throws IllegalAccessException If caller is not permitted to change the setting.
	 * 
	 * @see #getLimit()
	 */
	void setLimit(int value) throws IllegalAccessException;
	
	/**
	 * Unregister the listener to be notified with operation performed on the blocked log set.
	 */
	void unregisterOnChangeListener(OnChangeListener listener);
	

	/**
	 * Listener notified of changes to the log, including the log-specific {@link #onLimitChanged(int)}.
	 */
	public interface OnChangeListener {
		/**
		 * Add one item.
		 */
		void onAdded(LogData data);
		
		/**
		 * Clean up the item set.
		 */
		void onCleared();
		
		/**
		 * Delete one item.
		 */
		void onDeleted(LogData data);
		
		/**
		 * Called when the limitation of log items has changed.
		 * 
		 * @param newValue New limitation value.
		 */
		void onLimitChanged(int newValue);
		
	}
}
