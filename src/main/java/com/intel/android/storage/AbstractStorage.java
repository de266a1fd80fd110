/*
 * Base for named storages that keeps the application context and a listener list, while subclasses
 * supply reading and transactions. Backup writes the whole content as one map object. Restore
 * reads that map back, loads it into a single cleared transaction and commits it between two
 * overridable hooks. Reset and upgrade both refill defaults from the attributes named after the
 * storage. Defaults never overwrite keys that already exist. Change notices go to a listener
 * snapshot on the UI thread.
 */
package com.intel.android.storage;

import android.content.Context;

import com.intel.android.attributes.AttributesManager;
import com.intel.android.util.SnapshotList;
import com.intel.android.concurrent.UiThreadUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public abstract class AbstractStorage implements Storage {

    /** This storage name */
    private final String mName;

    /** Application context */
    private final Context mContext;

    /** Listeners */
    private final SnapshotList<Listener> mListeners = new SnapshotList<Storage.Listener>();

    /**
     * Constructs a new instance
     *
     * @param context a context
     * @param name the name of this storage
     */
    public AbstractStorage(final Context context, final String name) {
        // Keeping the application context instead of the given one stops the storage from holding
        // a short-lived context such as an activity.
        mContext = context.getApplicationContext();
        mName = name;
    }

    public void backup(final ObjectOutputStream objectOutput) throws IOException {
        // The map must be serializable, because restore reads it back with a single readObject and
        // casts it to a map.
        objectOutput.writeObject(this.getAll());
    }

    /**
     * Fills the default setting in attributes
     */
    protected final void fillDefault() {
        // The writer finds the storage by name through its own StorageManager rather than through
        // this instance. Overwrite false means only keys missing from that storage receive a
        // default, and commitAll commits each editor the writer opened.
        final SettingBatchWriter writer = new SettingBatchWriter(mContext);
        writer.applySettings(mName, new AttributesManager(mContext).read(mName), false);
        writer.commitAll();
    }

    /**
     * Executed after stored values are restored.
     *
     * @param version restoring version
     */
    protected void onPostRestore(final int version) {
        return;
    }

    /**
     * Executed right before restored values are committed. Default
     * implementation does nothing.
     *
     * @param editor an editor holding the restored values
     * @param version restoring version
     */
    protected void onPreRestore(final Editor editor, final int version) {
        return;
    }

    protected final Context getContext() {
        return mContext;
    }

    @Override
    public String getName() {
        return mName;
    }

    /**
     * Always true here, so every storage built on this class allows backup unless a subclass
     * overrides it.
     */
    public boolean isBackupable() {
        return true;
    }

    @Override
    public boolean isSelfManaged() {
        // False means StorageManager.reset calls reset on this storage.
        return false;
    }

    protected void notifyListeners(final String key) {
        // The listeners are taken now, on the calling thread, and the posted task iterates that
        // taken collection.
        final Collection<Listener> listeners = mListeners.snapshot();
        // With no listeners, nothing is posted to the UI thread.
        if (!listeners.isEmpty()) {
            UiThreadUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    for (final Listener listener : listeners) {
                        listener.onStorageChanged(AbstractStorage.this, key);
                    }
                }
            });
        }
    }

    /**
     * Each listener gets one call per key, listener by listener, so listeners A and B with keys x
     * and y see A x, A y, B x, B y.
     */
    protected void notifyListeners(final Collection<String> keys) {
        // An empty key collection returns before the listeners are even read.
        if (!keys.isEmpty()) {
            final Collection<Listener> listeners = mListeners.snapshot();
            if (!listeners.isEmpty()) {
                UiThreadUtils.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        for (final Listener listener : listeners) {
                            for (final String key : keys) {
                                listener.onStorageChanged(AbstractStorage.this, key);
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void registerOnStorageChangeListener(final Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void reset() {
        // Clearing and committing first is required, because fillDefault never overwrites, so any
        // old value left in place would survive the reset.
        transaction().clear().commit();
        fillDefault();
    }

    @SuppressWarnings("unchecked")
    public void restore(final ObjectInputStream objectInput, final int version) throws IOException,
            ClassNotFoundException {
        // The stream must hold the map written by backup. Any other object fails this cast, and
        // ClassNotFoundException propagates to the caller.
        final Map<String, Object> map = (Map<String, Object>) objectInput.readObject();

        final Editor editor = transaction();
        // Clearing in the same transaction means keys absent from the backup are gone once it
        // commits.
        editor.clear();
        for (final Map.Entry<String, Object> entry : map.entrySet()) {
            final String key = entry.getKey();
            final Object value = entry.getValue();

            // Values of any other type, and null values, match no branch and are silently dropped.
            if (value instanceof String) {
                editor.putString(key, (String) value);
            }
            else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            }
            else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            }
            else if (value instanceof Float) {
                editor.putFloat(key, (Float) value);
            }
            else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            }
            else if (value instanceof Set<?>) {
                // The set is assumed to hold strings; its elements are not checked.
                editor.putStringSet(key, (Set<String>) value);
            }
        }

        // Subclasses can still adjust or migrate the restored values here before anything is
        // written.
        onPreRestore(editor, version);

        // The commit result is not checked, and onPostRestore runs either way.
        editor.commit();

        onPostRestore(version);
    }

    @Override
    public void unregisterOnStorageChangeListener(final Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void upgrade(final int oldVersion, final int newVersion) {
        // The version numbers are ignored, so every upgrade only adds defaults for keys that are
        // still missing.
        fillDefault();
    }
}
