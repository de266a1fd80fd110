/*
 * Adapts Android SharedPreferences to Storage and reports platform change events to this storage's
 * listeners. The constructor registers the instance as a preference listener, and finalize
 * unregisters it. Numeric and boolean getters first try the native type. When the stored value has
 * another type, they fall back to parsing the stored string. Writes go through an editor wrapping
 * a fresh platform editor, and nothing changes until it is committed.
 */
package com.intel.android.storage;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.AttributeSet;

import java.util.Map;
import java.util.Set;

/**
 * An implementation of {@link Storage} with {@link SharedPreferences}
 * implementation.
 */
public class SharedPreferencesStorage extends com.intel.android.storage.AbstractStorage implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /** Delegated interface */
    private final SharedPreferences mSharedPreferences;

    public SharedPreferencesStorage(final Context context, final AttributeSet attrs) {
        // The storage name comes from the XML attribute "name" in no namespace.
        this(context, attrs.getAttributeValue(null, "name"));
    }

    /**
     * Constructs a new instance
     *
     * @param context a context
     * @param name the preference name
     */
    public SharedPreferencesStorage(final Context context, final String name) {
        // The storage is backed by the private preferences file that has the same name as the
        // storage.
        this(context, name, context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    /**
     * Constructs a new instance
     *
     * @param context a context
     * @param name the preference name
     * @param sharedPreferences the wrapped implementation
     */
    public SharedPreferencesStorage(final Context context, final String name,
            final SharedPreferences sharedPreferences) {
        super(context, name);
        mSharedPreferences = sharedPreferences;
        // SharedPreferences objects are shared per name within a process, so changes made through
        // any editor on this file reach this instance.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean contains(final String key) {
        return mSharedPreferences.contains(key);
    }

    @Override
    protected void finalize() throws Throwable {
        // Unregisters when the object is finalized, so a collected instance gets no more
        // callbacks.
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);

        super.finalize();
    }

    @Override
    public Map<String, ?> getAll() {
        return mSharedPreferences.getAll();
    }

    @Override
    public boolean getBoolean(final String key, final boolean defValue) {
        boolean value;
        try {
            value = mSharedPreferences.getBoolean(key, defValue);
        }
        catch (final ClassCastException exc) {
            // The fallback parses the stored string: "true" in any case gives true, and any other
            // text gives false. A value of another type, such as an int, makes getString throw a
            // ClassCastException, which escapes this catch.
            value = Boolean.parseBoolean(mSharedPreferences.getString(key, String.valueOf(defValue)));
        }

        return value;
    }

    public float getFloat(final String key, final float defValue) {
        float value;
        try {
            value = mSharedPreferences.getFloat(key, defValue);
        }
        catch (final ClassCastException exc) {
            try {
                // A stored string such as "2.5" yields 2.5f.
                value = Float.parseFloat(mSharedPreferences.getString(key, String.valueOf(defValue)));
            }
            catch (final Exception exc2) {
                // Rethrows the first ClassCastException, so callers see a type error rather than a
                // NumberFormatException. This happens when the string does not parse or the value
                // is not a string.
                throw exc;
            }
        }

        return value;
    }

    @Override
    public int getInt(final String key, final int defValue) {
        int value;
        try {
            value = mSharedPreferences.getInt(key, defValue);
        }
        catch (final ClassCastException exc) {
            try {
                // A stored "42" yields 42, while "42.0" fails to parse and ends in the original
                // ClassCastException.
                value = Integer.parseInt(mSharedPreferences.getString(key, String.valueOf(defValue)));
            }
            catch (final Exception exc2) {
                throw exc;
            }
        }

        return value;
    }

    @Override
    public long getLong(final String key, final long defValue) {
        long value;
        try {
            value = mSharedPreferences.getLong(key, defValue);
        }
        catch (final ClassCastException exc) {
            try {
                // A long saved as an int also lands here. getString then throws as well, so the
                // original exception is rethrown.
                value = Long.parseLong(mSharedPreferences.getString(key, String.valueOf(defValue)));
            }
            catch (final Exception exc2) {
                throw exc;
            }
        }

        return value;
    }

    @Override
    public String getString(final String key, final String defValue) {
        // The fallback turns any stored type into text, so an int 5 reads as "5" and a string set
        // reads as its toString form.
        String value;
        try {
            value = mSharedPreferences.getString(key, defValue);
        }
        catch (final ClassCastException exc) {
            /* The stored value has another type, so convert it to a string */
            value = String.valueOf(mSharedPreferences.getAll().get(key));
        }

        return value;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public Set<String> getStringSet(final String key, final Set<String> defaultValue) {
        // There is no fallback here, so a key holding another type makes the platform throw
        // ClassCastException.
        return mSharedPreferences.getStringSet(key, defaultValue);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String s) {
        // Android 11 and later report a clear() with no key to apps targeting them (earlier ones
        // report nothing); a listener is told of a changed key only
        if (null != s) {
            // notifyListeners hands delivery to the UI thread, so listeners do not run inside this
            // platform callback.
            notifyListeners(s);
        }
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public Editor transaction() {
        // Each call wraps a new platform editor, so separate transactions do not share pending
        // changes. The lint check is silenced because committing is left to the caller.
        return new SharedPreferencesEditor(mSharedPreferences.edit());
    }

    /**
     * An editor implementation for this storage
     */
    private class SharedPreferencesEditor implements Editor {

        /** Platform editor */
        private final SharedPreferences.Editor editor;

        /**
         * Instantiates a new shared preferences editor.
         *
         * @param editor the editor
         */
        public SharedPreferencesEditor(final SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        @Override
        public Editor clear() {
            // The platform applies a clear before the puts of the same commit, whatever order the
            // calls came in. That is why restore can clear first and still keep the values it
            // puts.
            editor.clear();

            return this;
        }

        @Override
        public boolean commit() {
            // Writes synchronously and returns whether the write reached disk.
            return editor.commit();
        }

        @Override
        public Storage owner() {
            // Returning the outer storage lets callers such as SettingBatchWriter read current
            // values through the editor.
            return SharedPreferencesStorage.this;
        }

        @Override
        public Editor putBoolean(final String key, final boolean value) {
            editor.putBoolean(key, value);

            return this;
        }

        @Override
        public Editor putFloat(final String key, final float value) {
            editor.putFloat(key, value);

            return this;
        }

        @Override
        public Editor putInt(final String key, final int value) {
            editor.putInt(key, value);

            return this;
        }

        @Override
        public Editor putLong(final String key, final long value) {
            editor.putLong(key, value);

            return this;
        }

        @Override
        public Editor putString(final String key, final String value) {
            editor.putString(key, value);

            return this;
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public Editor putStringSet(final String key, final Set<String> values) {
            editor.putStringSet(key, values);

            return this;
        }

        @Override
        public Editor remove(final String key) {
            editor.remove(key);

            return this;
        }
    }
}
