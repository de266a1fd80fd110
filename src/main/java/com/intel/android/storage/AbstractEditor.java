package com.intel.android.storage;

import com.intel.android.storage.Storage.Editor;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Provides an editor logic which keeps a list of changes made until
 * {@link #commit()} is called. When commit is called, the abstract method
 * {@link #applyUpdates(boolean, Map)} is invoked.
 */
public abstract class AbstractEditor implements Storage.Editor {

    /** Map of changes */
    private final Map<String, Object> mUpdates = new HashMap<String, Object>();

    /** Whether the clear was requested */
    private boolean mIsCleared = false;

    /**
     * Applies the updates.
     *
     * @param isCleared a value indicating whether the Storage was cleared this
     * time
     * @param updates a map of pairs from updated keys and values. The value can
     * be null which means "remove this key".
     * @return a value indicating whether the changes has been committed
     * successfully
     */
    protected abstract boolean applyUpdates(boolean isCleared, Map<String, Object> updates);

    @Override
    public Editor clear() {
        mIsCleared = true;
        return this;
    }

    @Override
    public boolean commit() {
        return this.applyUpdates(mIsCleared, mUpdates);
    }

    @Override
    public Editor putBoolean(final String key, final boolean value) {
        mUpdates.put(key, value);
        return this;
    }

    @Override
    public Editor putFloat(final String key, final float value) {
        mUpdates.put(key, value);
        return this;
    }

    @Override
    public Editor putInt(final String key, final int value) {
        mUpdates.put(key, value);
        return this;
    }

    @Override
    public Editor putLong(final String key, final long value) {
        mUpdates.put(key, value);
        return this;
    }

    @Override
    public Editor putString(final String key, final String value) {
        mUpdates.put(key, value);
        return this;
    }

    @Override
    public Editor putStringSet(final String key, final Set<String> value) {
        mUpdates.put(key, value);
        return this;
    }

    @Override
    public Editor remove(final String key) {
        mUpdates.put(key, null);
        return this;
    }

    /**
     * Rollback all of changes issued by editor methods.
     */
    public void rollback() {
        mIsCleared = false;
        mUpdates.clear();
    }
}
