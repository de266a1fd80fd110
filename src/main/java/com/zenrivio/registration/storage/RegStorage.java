/*
 * Shared-preferences store named "reg.cfg" that holds the optional and required registration
 * permission masks as longs built from PermissionConfig bits. The static getters look the store up
 * by name through StorageManager and fall back to the defaults when a key is absent.
 */
package com.zenrivio.registration.storage;

import android.content.Context;

import com.intel.android.storage.SharedPreferencesStorage;
import com.intel.android.storage.StorageManager;

final class RegStorage extends SharedPreferencesStorage {
    public static final String STORAGE_NAME = "reg.cfg";

    public static final String REG_OPTIONAL_PERMISSIONS = "reg_optional_permissions";
    public static final String REG_REQUIRED_PERMISSIONS = "reg_required_permissions";

    public static final long DEFAULT_REG_REQUIRED_PERMISSIONS = 0;
    /**
     * Default optional mask is 1 | 8 = 9, covering phone-state and contacts; the default required
     * mask 0 requires nothing.
     */
    public static final long DEFAULT_REG_OPTIONAL_PERMISSIONS = 0
            | PermissionConfig.E_ReadPhone.getValue()
            | PermissionConfig.E_ReadContact.getValue();

    public RegStorage(Context context) {
        super(context, STORAGE_NAME);
    }

    public static long getOptionalPermissionsEnum(Context context) {
        long optionalPermissions = DEFAULT_REG_OPTIONAL_PERMISSIONS;
        StorageManager factoryInstance = new StorageManager(context);
        // The cast relies on the storage registered under STORAGE_NAME being a
        // SharedPreferencesStorage, such as the RegStorage supplied by RegStorageAgent.
        SharedPreferencesStorage pfs = (SharedPreferencesStorage) factoryInstance
                .getStorage(RegStorage.STORAGE_NAME);
        optionalPermissions = pfs.getLong(REG_OPTIONAL_PERMISSIONS, optionalPermissions);
        return optionalPermissions;
    }

    public static long getRequiredPermissionsEnum(Context context) {
        long requiredPermissions = DEFAULT_REG_REQUIRED_PERMISSIONS;
        StorageManager factoryInstance = new StorageManager(context);
        SharedPreferencesStorage pfs = (SharedPreferencesStorage) factoryInstance
                .getStorage(RegStorage.STORAGE_NAME);
        requiredPermissions = pfs.getLong(REG_REQUIRED_PERMISSIONS, requiredPermissions);
        return requiredPermissions;
    }
}
