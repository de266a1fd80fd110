package com.zenrivio.csf.frame;

import java.util.List;

/**
 * Manages user-defined items without their storage implementation, for example, in memory of in database.
 * <p>
 * Available operations are implemented in generic.
 * <p>
 * Type parameter DataType is the type of user-defined items, which takes any type allowed by Java.
 * 
 * @see OnChangeListener, FirewallFrame
 */
public interface FirewallList<DataType> {
	
	/**
	 * Add new item into the list, type DataType define the item type.
	 * 
	 * @throws IllegalAccessException If caller is not permitted to add data to the list.
	 * 
	 * @see OnChangeListener#onAdded(Object)
	 */
	void add(DataType item) throws IllegalAccessException;

	/**
	 * Clear all items in the data set.
	 * 
	 * @throws IllegalAccessException If caller is not permitted to clear data.
	 * 
	 * @see OnChangeListener#onCleared()
	 */
	void clear() throws IllegalAccessException;
	
	/**
	 * Delete one item from the list, type DataType define the item type.
	 * 
	 * @throws IllegalAccessException If caller is not permitted to delete data from the list.
	 * 
	 * @see OnChangeListener#onDeleted(Object)
	 */
	void delete(DataType item) throws IllegalAccessException;
	
	/**
	 * Delete array of items from the list, type DataType define the item type.
	 * 
	 * @throws IllegalAccessException If caller is not permitted to delete data from the list.
	 * 
	 * @see OnChangeListener#onDeleted(Object[])
	 */
	void delete(DataType[] array) throws IllegalAccessException;
	
	/**
	 * Get items.
	 */
	List<DataType> getItems();
	
	/**
	 * Register the listener to be notified with operation performed on the item set
	 * indicated by type parameter DataType.
	 */
	void registerOnChangeListener(OnChangeListener<DataType> listener);

	/**
	 * Unregister the listener to be notified with operation performed on the item set
	 * indicated by type parameter DataType.
	 */
	void unregisterOnChangeListener(OnChangeListener<DataType> listener);
	
	
	/**
	 * Update one item from the list, type DataType define the item type.
	 * 
	 * @throws IllegalAccessException If caller is not permitted to update data on the list.
	 * 
	 * @see OnChangeListener#onUpdated(Object, Object)
	 */
	void update(DataType oldItem, DataType newItem) throws IllegalAccessException;
	
	/**
	 * Register into OnChangeListener to be notified when the list is updated.
	 */
	public interface OnChangeListener<DataType> {
		
		void onAdded(DataType item);
		void onDeleted(DataType item);
		void onDeleted(DataType[] items);
		void onUpdated(DataType olditem, DataType newItem);
		
		void onCleared();
		
	}
}
