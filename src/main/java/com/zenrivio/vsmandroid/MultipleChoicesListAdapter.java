package com.zenrivio.vsmandroid;

import android.os.Bundle;
import android.widget.BaseAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps a sorted copy of the items and remembers checked items by key rather than by position, so
 * a check survives re-sorting and reloading. The adapter is its own comparator, and setData uses
 * it to sort.
 */
public abstract class MultipleChoicesListAdapter<T, K extends Serializable> extends BaseAdapter implements Comparator<T> {

    private static final String SAVED_STATE_SELECTED = "mfe.mcla.selected";

    private static final String SAVED_STATE_MODCOUNT = "mfe.mcla.modcount";

    /**
     * Data list.
     */
    private final List<T> mObjects;

    /**
     * Item key, modification count
     */
    private HashMap<K, Integer> mCheckStates;

    /**
     * Generation stamp stored as the value of every checked key. setData increments it and drops
     * any key that no longer matches it.
     */
    private int mModCount = 0;

    /**
     * Constructor. 
     */
    public MultipleChoicesListAdapter() {

        mObjects = new ArrayList<T>();

        mCheckStates = new HashMap<K, Integer>();

    }

    /**
     * Set state of all items as checked.
     */
    public void checkAll() {

        for (final T obj : mObjects) {

            mCheckStates.put(getItemKey(obj), mModCount);

        }

        notifyDataSetChanged();

    }

    /**
     * Clear all checked items.
     */
    public void clearChoices() {

        mCheckStates.clear();

        notifyDataSetChanged();

    }

    /**
     * Get number of checked items.
     * 
     * @return Number of checked items.
     */
    public int getCheckedItemCount() {

        return mCheckStates.size();

    }

    /**
     * Get all checked items keys.
     * 
     * @param dummy Specify array type of return value.
     * @return Array of checked items keys.
     */
    public K[] getCheckedItemKeys(K[] dummy) {

        // The runtime type of dummy sets the array type. The order follows the HashMap, not the
        // list.
        return mCheckStates.keySet().toArray(dummy);

    }

    /**
     * Get all checked items.
     * 
     * @param dummy Specify array type of return value. 
     * @return Array of checked items
     */
    public T[] getCheckedItems(T[] dummy) {

        // Unlike getCheckedItemKeys, the result follows the sorted list order and contains only
        // checked keys that are present in the list.
        ArrayList<T> result = new ArrayList<T>();

        for (final T obj : mObjects) {

            K key = getItemKey(obj);

            if (mCheckStates.containsKey(key)) {

                result.add(obj);

            }

        }

        return result.toArray(dummy);

    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return mObjects.size();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return mObjects.get(position);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {

        // Ids are positions, so they change whenever setData re-sorts.
        return position;

    }

    /**
     * Get item key.
     * 
     * @return Item key.
     */
    public abstract K getItemKey(T data);

    /**
     * Get item key.
     * 
     * @param position Item position.
     * 
     * @return Item key.
     */
    public K getItemKey(int position) {

        return getItemKey(mObjects.get(position));

    }

    public boolean isItemChecked(int position) {

        if (position >= mObjects.size()) {

            return false;

        }

        K key = getItemKey(position);

        return mCheckStates.containsKey(key);

    }

    public void restoreState(Bundle savedInstanceState) {

        if (savedInstanceState == null) {

            return;

        }

        // The count is restored together with the map so that the restored stamps stay comparable.
        // A missing entry keeps the current count.
        mModCount = savedInstanceState.getInt(SAVED_STATE_MODCOUNT, mModCount);

        Object obj = savedInstanceState.getSerializable(SAVED_STATE_SELECTED);

        // Only the map type is checked. Its keys are taken as K as they stand.
        if (obj != null && obj instanceof HashMap<?, ?>) {

            mCheckStates = (HashMap<K, Integer>) obj;

        }

    }

    public void saveState(Bundle outState) {

        outState.putInt(SAVED_STATE_MODCOUNT, mModCount);

        outState.putSerializable(SAVED_STATE_SELECTED, mCheckStates);

    }

    /**
     * Update data to list.
     * 
     * @param dataset Data set.
     */
    public void setData(List<T> dataset) {

        mObjects.clear();

        mObjects.addAll(dataset);

        mModCount++;

        Collections.sort(mObjects, this);

        K key;

        for (T obj : mObjects) {

            key = getItemKey(obj);

            if (mCheckStates.containsKey(key)) {

                mCheckStates.put(key, mModCount);

            }

        }

        // Drop check states of items that are no longer in the data set.
        for (final Iterator<Map.Entry<K, Integer>> iterator = mCheckStates.entrySet().iterator(); iterator
                .hasNext();) {

            final Map.Entry<K, Integer> entry = iterator.next();

            // The Integer is unboxed, so this compares numbers. Example: mModCount goes from 3 to
            // 4; a checked key still in the list is restamped to 4 and kept, while a key stamped 3
            // is removed.
            if (entry.getValue() != mModCount) {

                iterator.remove();

            }

        }

        notifyDataSetChanged();

    }

    /**
     * Make selection state of the item at specific position.
     * 
     * @param position Item position.
     * @param checked Check state.
     */
    public void setItemChecked(int position, boolean checked) {

        if (position >= mObjects.size()) {

            return;

        }

        boolean changed = false;

        K key = getItemKey(position);

        if (checked) {

            // put returns null only when the key was absent, so the list is notified only on a
            // real change.
            changed = mCheckStates.put(key, mModCount) == null;

        }
        else {

            changed = mCheckStates.remove(key) != null;

        }

        if (changed) {

            notifyDataSetChanged();

        }

    }

    public void toggleItemChecked(int position) {

        if (position >= mObjects.size()) {

            return;

        }

        K key = getItemKey(position);

        // A null result means the key was unchecked, so the toggle checks it. The list is always
        // notified.
        Object obj = mCheckStates.remove(key);

        if (null == obj) {

            mCheckStates.put(key, mModCount);

        }

        notifyDataSetChanged();

    }

}
