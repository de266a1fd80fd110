package com.intel.android.storage;

/**
 * Generic base for storage that provides simple interface to check the
 * compatibility and the types of items.
 */
public interface StorageItem {

    /**
     * Gets the name of this storage.
     *
     * @return the name of this storage.
     */
    String getName();

    /**
     * Check upgrading process and initialize empty values.
     *
     * @param oldVersion is the value the manager read from its persistent
     *            storage, so it could be 0 if first time to execute.
     * @param newVersion is the current application version code.
     */
    void upgrade(int oldVersion, int newVersion);

    /**
     * Check whether this storage manages its own content. {@link StorageManager}
     * will not call {@link StorageItem#reset()} on such a storage.
     *
     * @return a value indicating whether the storage manages its own content.
     * @see #upgrade(int, int)
     * @see #reset()
     */
    boolean isSelfManaged();

    /**
     * Reset the storage. Called by the manager only when
     * {@link #isSelfManaged()} indicates {@code false}.
     */
    void reset();
}
