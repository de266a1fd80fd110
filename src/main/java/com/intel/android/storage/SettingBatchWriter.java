package com.intel.android.storage;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.log.Logger;
import com.intel.android.storage.Storage.Editor;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Ease the process of writing application configurations serialized as JSON.
 */
public final class SettingBatchWriter {

    /** Dependency */
    private final StorageManager storage;

    /** Editors related to the writing matter */
    private final HashMap<String, Editor> editors;

    /**
     * Instantiates a new setting batch writer.
     *
     * @param context the context
     */
    public SettingBatchWriter(final Context context) {
        this.editors = new HashMap<String, Editor>();
        this.storage = new StorageManager(context);
    }

    /**
     * Gets the editor for specified storage.
     *
     * @param name the name
     * @return the editor
     */
    private Editor getEditor(final String name) {
        Editor editor = editors.get(name);

        if (editor == null) {
            final StorageItem item = storage.getStorage(name);
            if (item != null && item instanceof Storage) {
                editor = ((Storage) item).transaction();
                editors.put(name, editor);
            }
        }

        return editor;
    }

    /**
     * Writes the setting, converting the string value to the given type.
     *
     * @param editor the editor to change the value
     * @param key the key
     * @param type the type
     * @param value the value, or {@code null} to remove the entry
     * @return the previous value as a string, or {@code null} if there was none
     */
    private String writeSetting(final Editor editor, final String key, final char type, final String value) {
        final String oldValue = editor.owner().getString(key, null);
        if (value == null) {
            editor.remove(key);

        }
        else {
            switch (type) {
            case 'B':
                editor.putBoolean(key, Boolean.parseBoolean(value));
                break;
            case 'F':
                editor.putFloat(key, Float.parseFloat(value));
                break;
            case 'I':
                editor.putInt(key, Integer.parseInt(value));
                break;
            case 'L':
                editor.putLong(key, Long.parseLong(value));
                break;
            default:
                editor.putString(key, value);
                break;
            }
        }

        return oldValue;
    }

    /**
     * Gets the type code for a type name.
     *
     * @param name the name of type
     * @return the upper-cased char code or {@code 'S'} if the name is not a
     * single character
     */
    private static char typeCodeOf(final String name) {
        return name != null && 1 == name.length() ? Character.toUpperCase(name.charAt(0)) : 'S';
    }

    /**
     * Commits all modified items.
     */
    public void commitAll() {
        for (final Editor editor : editors.values()) {
            editor.commit();
        }
    }

    /**
     * Applies the settings to given storage.
     *
     * @param name the name of the storage to be written
     * @param settings the settings to write
     * @param overwrite whether the value should be overwritten
     */
    public void applySettings(final String name, final com.intel.android.attributes.Attributes settings, final boolean overwrite) {
        final Editor editor = getEditor(name);
        if (editor != null) {
            for (final String key : settings.keys()) {
                final String[] keyAndType = key.split("@");
                if (keyAndType.length > 0 && (overwrite || !editor.owner().contains(keyAndType[0]))) {
                    try {
                        writeSetting(editor, keyAndType[0], typeCodeOf(keyAndType.length > 1 ? keyAndType[1] : null),
                                settings.get(key, null));
                    }
                    catch (final Exception exc) {
                        Logger.warn("SettingBatchWriter", key, exc);
                    }
                }
            }
        }
    }

    /**
     * Write a JSON object to storage.
     *
     * @param json the json object including the settings to write
     * @param shelf Where the settings go without annotation
     * @param backup receives the previous values. {@code null} is allowed for
     * this parameter.
     */
    public void writeJson(final JSONObject json, final String shelf, JSONObject backup) {
        final Iterator<String> keyIter = json.keys();
        while (keyIter.hasNext()) {
            final String key = keyIter.next();
            final String[] keyAndType = key.split("@");

            Editor editor = null;
            if (keyAndType.length > 1) {
                editor = getEditor(keyAndType[1]);

            }
            else if (!TextUtils.isEmpty(shelf)) {
                editor = getEditor(shelf);
            }

            if (editor != null) {
                try {
                    final Object newValueOrSymbol = json.opt(key);
                    final Object oldValue = writeSetting(editor, keyAndType[0],
                            typeCodeOf(keyAndType.length > 2 ? keyAndType[2] : null), JSONObject.NULL.equals(newValueOrSymbol)
                                    ? null : String.valueOf(newValueOrSymbol));

                    if (backup != null) {
                        backup.put(key, oldValue == null ? JSONObject.NULL : oldValue);
                    }
                }
                catch (final Exception exc) {
                    Logger.warn("SettingBatchWriter", key, exc);
                }
            }
        }
    }
}
