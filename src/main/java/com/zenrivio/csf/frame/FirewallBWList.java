/*
 * Contract for a black or white number list: item changes, lookup by number, notes, change
 * listeners, and access to the opposing list that may conflict with it.
 */
package com.zenrivio.csf.frame;

import java.util.List;

public interface FirewallBWList
{
    /**
     * Callbacks for each kind of change; batch adds and deletes arrive through their own
     * overloads, separate from single items.
     */
    public static interface OnChangeListener
    {
        public abstract void onAdded(BWItem item);

        public abstract void onAdded(List<BWItem> items);

        public abstract void onCleared();

        public abstract void onDeleted(BWItem item);

        public abstract void onDeleted(BWItem[] items);

        public abstract void onUpdated(BWItem oldItem, BWItem newItem);
    }

    public void add(BWItem item) throws IllegalAccessException;

    public void add(List<BWItem> items);

    public void clear() throws IllegalAccessException;

    public void delete(BWItem item) throws IllegalAccessException;

    public void delete(BWItem[] item) throws IllegalAccessException;

    /**
     * Returns the list whose entries may conflict with this one, which for the black list is the
     * white list, or null when none can be found.
     */
    public FirewallBWList getConflictProvider();

    public BWItem getItem(String number);

    public List<BWItem> getItems();

    public List<BWItem> getItems(List<BWItem> item);

    public String getNote(String number);

    public void registerOnChangeListener(OnChangeListener listener);

    public void unregisterOnChangeListener(OnChangeListener listener);

    public void update(BWItem oldItem, BWItem newItem) throws IllegalAccessException;
}
