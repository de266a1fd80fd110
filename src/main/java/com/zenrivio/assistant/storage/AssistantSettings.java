package com.zenrivio.assistant.storage;

import android.content.Context;

import com.intel.android.storage.SharedPreferencesStorage;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;

/**
 * define the sharedPreferences setting file, put default value in one file is easy to manage
 */
public final class AssistantSettings extends SharedPreferencesStorage {
	/**
	 * The constructor and every static helper look up this name, so changing it moves all reads
	 * and writes to a different storage.
	 */
	public static final String STORAGE_NAME = "assistant.cfg";
	
	public static final boolean DEFAULT_ENABLE_ASSISTANT = true;
	/**
	 * Values are saved under these key strings, so renaming one makes earlier values unreadable
	 * and its default applies again.
	 */
	public static final String ENABLE_ASSISTANT = "enable_assistant";
	
	public static final int DEFAULT_WIDGET_SCAN_THRESHOLD = 3;
	public static final String WIDGET_SCAN_THRESHOLD = "widget_scan_threshold";
	
	public static final int DEFAULT_WIDGET_MEMORY_CLEAN_THRESHOLD = 10;
	public static final String WIDGET_MEMORY_CLEAN_THRESHOLD = "widget_share_memory_threshold";
	
	public static final int DEFAULT_WIDGET_BO_EXTEND_THRESHOLD = 10;
	public static final String WIDGET_BO_EXTEND_THRESHOLD = "widget_bo_extend_threshold";
	
	/**
	 * With a null default, getString returns null until a value is saved, so callers must handle
	 * null.
	 */
	public static final String DEFAULT_LAST_SAFE_URI = null;
	public static final String LAST_SAFE_URI = "last_safe_uri";
	
	public static final boolean DEFAULT_WIDGET_SHARING_SHOWN = false;
	public static final String WIDGET_SHARING_SHOWN = "widget_sharing_shown";
	
	/**
	 * mark if the user have remove the float window
	 */
	public static final boolean DEFAULT_FLOAT_WINDOW_REMOVED = false;
	public static final String FLOAT_WINDOW_REMOVED = "float_window_removed";

	/**
	 * Mark if the init enable state. For the first time to save the default enable state for app
	 * is enabled
	 */
	public static final boolean DEFAULT_INIT_ENABLE_STATE = true;
	public static final String INIT_ENABLE_STATE = "init_enable_state";
	/**
	 * float window icon portrait left margin begin y pos
	 */
	public static final String FLOAT_ICON_POS_PORTRAIT_LEFT = "float_icon_portrait_l";
	/**
	 * float window icon portrait bottom margin begin x pos
	 */
	public static final String FLOAT_ICON_POS_PORTRAIT_BOTTOM = "float_icon_portrait_b";
	/**
	 * float window icon landscape left margin begin y pos
	 */
	public static final String FLOAT_ICON_POS_LANDSCAPE_LEFT = "float_icon_landscape_l";
	/**
	 * float window icon landscape bottom margin begin x pos
	 */
	public static final String FLOAT_ICON_POS_LANDSCAPE_BOTTOM = "float_icon_landscape_b";
	
	public AssistantSettings(final Context context) {
		super(context, STORAGE_NAME);
	}
	
	/**
	 * Each helper creates a new registry and looks up STORAGE_NAME on every call. The cast throws
	 * ClassCastException if that name is registered to something other than a Storage.
	 */
	public static final boolean getBoolean(final Context context, final String key, final boolean defValue){
		final StorageManager registry = new StorageManager(context);
		final Storage settings = registry.getStorage(STORAGE_NAME);
		return settings.getBoolean(key, defValue);
	}
	
	public static final void setBoolean(final Context context, final String key, final boolean value){
		final StorageManager registry = new StorageManager(context);
		final Storage settings = registry.getStorage(STORAGE_NAME);
		// Every setter commits its own transaction, so several calls in a row are separate commits
		// and do not apply together as one.
		settings.transaction().putBoolean(key, value).commit();
	}
	
	public static final int getInt(final Context context, final String key, final int defValue){
		final StorageManager registry = new StorageManager(context);
		final Storage settings = registry.getStorage(STORAGE_NAME);
		return settings.getInt(key, defValue);
	}
	
	public static final void setInt(final Context context, final String key, final int value){
		final StorageManager registry = new StorageManager(context);
		final Storage settings = registry.getStorage(STORAGE_NAME);
		settings.transaction().putInt(key, value).commit();
	}
	
	public static final String getString(final Context context, final String key, final String defValue){
		final StorageManager registry = new StorageManager(context);
		final Storage settings = registry.getStorage(STORAGE_NAME);
		return settings.getString(key, defValue);
	}
	
	public static final void setString(final Context context, final String key, final String value){
		final StorageManager registry = new StorageManager(context);
		final Storage settings = registry.getStorage(STORAGE_NAME);
		settings.transaction().putString(key, value).commit();
	}
	
	/**
	 * This resets the whole STORAGE_NAME storage, not one key.
	 */
	public static final void reset(final Context context) {
		final StorageManager registry = new StorageManager(context);
		final Storage settings = registry.getStorage(STORAGE_NAME);
		settings.reset();
	}
}
