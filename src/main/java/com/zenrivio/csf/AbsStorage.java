/*
 * Base for named storage items: it keeps the name given at construction, reports itself as
 * backupable, and ignores version upgrades unless a subclass overrides upgrade.
 */
package com.zenrivio.csf;

import com.intel.android.storage.StorageItem;

abstract class AbsStorage implements StorageItem {
    private final String mName;

    public AbsStorage(String name) {
        mName = name;
    }

    @Override
    public String getName() {
        return mName;
    }

    public boolean isBackupable() {
        return true;
    }

    @Override
    public void upgrade(int oldVersion, int newVersion) {
        // do nothing
    }
}
