/*
 * Static helpers that read and write single settings in the storage named "ws.cfg", along with the
 * key names and defaults used with them. Each call builds a new StorageManager, looks the storage
 * up by name and, for writes, commits a one-key transaction at once. Callers therefore need no
 * setup, and no state is held between calls.
 */
package com.zenrivio.fw.ws;

import android.content.Context;

import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;

public class WSSettings {

    public static final String STORAGE_NAME = "ws.cfg";
    public static final String BACKUP_REMINDER_ON  = "on_backup_reminder";
    public static final boolean DEFAULT_BACKUP_REMINDER_ON = true;
    public static final String BACKUP_REMINDER_UI_ON_AUTO_BACKUP = "reminder_ui_on_auto_backup";
    public static final boolean DEFAULT_BACKUP_REMINDER_UI_ON_AUTO_BACKUP = true;
    public static final String BACKUP_REMINDER_ENABLED = "enable_backup_reminder";
    public static final String BACKUP_REMINDER_CHECK_PERIOD  = "period_check_backup_reminder";
    
    public static final boolean getBoolean(Context ctx, String key, boolean def) {
        Storage store = new StorageManager(ctx).getStorage(STORAGE_NAME);
        return store.getBoolean(key, def);
    }

    public static final int getInt(Context ctx, String key, int def) {
        Storage store = new StorageManager(ctx).getStorage(STORAGE_NAME);
        return store.getInt(key, def);
    }

    public static final void setBoolean(Context ctx, String key, boolean val)
    {
        // the backup reminder enabled flag is never stored
        if (!BACKUP_REMINDER_ENABLED.equals(key)) {
            Storage store = new StorageManager(ctx).getStorage(STORAGE_NAME);
            store.transaction().putBoolean(key, val).commit();
        }
    }

    /**
     * Unlike setBoolean, this writes every key it is given, with no key excluded.
     */
    public static final void setInt(Context ctx, String key, int val)
    {
        Storage store = new StorageManager(ctx).getStorage(STORAGE_NAME);
        store.transaction().putInt(key, val).commit();
    }
}
