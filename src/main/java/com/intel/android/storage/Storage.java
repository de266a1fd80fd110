package com.intel.android.storage;

import android.annotation.TargetApi;
import android.os.Build;

import java.util.Map;
import java.util.Set;

public interface Storage extends StorageItem {

    /**
     * A listener interface for receiving onStorageChanged events.
     */
    public interface Listener {

        /**
         * Called when a value in the storage is changed, added, or removed.
         *
         * @param storage the storage that received the change
         * @param key the key of the value that was changed, added, or
         *            removed
         */
        void onStorageChanged(Storage storage, String key);
    }

    /**
     * Handles multiple modifications as a transaction. The modifications take
     * effect once {@link #commit()} is called.
     *
     * @see Storage#transaction()
     */
    public interface Editor {

        /**
         * Remove everything in the storage
         *
         * @return the editor for method chaining.
         */
        Editor clear();

        /**
         * Try to apply modifications to {@link Storage} object which made the
         * editor.
         *
         * @return whether the modifications are applied successfully.
         */
        boolean commit();

        /**
         * Gets the {@link Storage} instance which made the editor.
         *
         * @return the owner of this editor.
         */
        Storage owner();

        /**
         * Put boolean to the storage for given key
         *
         * @param key the key
         * @param value the value
         * @return the editor for method chaining.
         */
        Editor putBoolean(String key, boolean value);

        /**
         * Put float to the storage for given key
         *
         * @param key the key
         * @param value the value
         * @return the editor for method chaining.
         */
        Editor putFloat(String key, float value);

        /**
         * Put integer to the storage for given key
         *
         * @param key the key
         * @param value the value
         * @return the editor for method chaining.
         */
        Editor putInt(String key, int value);

        /**
         * Put long to the storage for given key
         *
         * @param key the key
         * @param value the value
         * @return the editor for method chaining.
         */
        Editor putLong(String key, long value);

        /**
         * Put string to the storage for given key
         *
         * @param key the key
         * @param value the value
         * @return the editor for method chaining.
         */
        Editor putString(String key, String value);

        /**
         * Put string set to the storage for given key
         *
         * @param key the key
         * @param values the values
         * @return the editor for method chaining.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        Editor putStringSet(String key, Set<String> values);

        /**
         * Remove given key from the storage
         *
         * @param key the key
         * @return the editor for method chaining.
         */
        Editor remove(String key);
    }

    /**
     * Test that the given key is in the storage contents or not.
     *
     * @param key the key
     * @return {@code true} if the storage contains given key.
     */
    boolean contains(String key);

    /**
     * Get the whole mappings in the storage
     *
     * @return all mappings in the storage.
     */
    Map<String, ?> getAll();

    /**
     * Get the boolean value for given key.
     *
     * @param key the key
     * @param defValue the default value
     * @return the boolean value; {@code defValue} if requested key does not
     *         exist.
     */
    boolean getBoolean(String key, boolean defValue);

    /**
     * Get the integer value for given key.
     *
     * @param key the key
     * @param defValue the default value
     * @return the integer value; {@code defValue} if requested key does not
     *         exist.
     */
    int getInt(String key, int defValue);

    /**
     * Get the long integer value for given key.
     *
     * @param key the key
     * @param defValue the default value
     * @return the long integer value; {@code defValue} if requested key does
     *         not exist.
     */
    long getLong(String key, long defValue);

    /**
     * Get the string value for given key.
     *
     * @param key the key
     * @param defValue the default value
     * @return the string value; {@code defValue} if requested key does not
     *         exist.
     */
    String getString(String key, String defValue);

    /**
     * Register a listener for changes in this storage.
     *
     * @param listener the listener
     */
    void registerOnStorageChangeListener(Listener listener);

    /**
     * Start a chain transaction to change the storage.
     *
     * @return an editor to begin. You can make list of change requests to the
     *         returned editor.
     */
    Editor transaction();

    /**
     * Unregister the specified listener from the storage
     *
     * @param listener the listener
     */
    void unregisterOnStorageChangeListener(Listener listener);
}
