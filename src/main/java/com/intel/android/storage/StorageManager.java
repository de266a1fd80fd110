/*
 * Keeps storages in a map by name, filled by addItem from single items or from providers. On
 * initialize, it compares the last recorded package version with the installed one. When they
 * differ, it upgrades every registered storage and then records the new version. Reset erases that
 * record and resets each storage that is not self-managed. Lookups route through the registered
 * storage service when one exists. An unknown name falls back to a preferences-backed storage.
 */
package com.intel.android.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.intel.android.inflater.Inflater.ItemContainer;
import com.intel.android.log.Logger;
import com.intel.android.service.GenericDelegable;
import com.intel.android.service.ManagedService;
import com.intel.android.service.ServiceManager;

import java.util.HashMap;

public class StorageManager extends GenericDelegable implements ItemContainer<Object>, StorageRegistry {

    /** Storage collection */
    private final HashMap<String, StorageItem> storages = new HashMap<String, StorageItem>();

    /**
     * Instantiates a new {@link StorageRegistry} instance.
     *
     * @param context the context from which the manager get application
     */
    public StorageManager(final Context context) {
        super(context);
    }

    @Override
    public StorageItem findStorage(final String name) {
        initializationCheck();

        // A miss creates a new SharedPreferencesStorage over the file with that name. That
        // instance is not added to the map, so every miss builds another instance. The warning's
        // stack trace shows the caller.
        StorageItem storage = storages.get(name);
        if (storage == null) {
            if (Logger.isLoggable("StorageManagerImpl", Log.WARN)) {
                Logger.warn("StorageManagerImpl", "Returning dummy storage(" + name + ")", new Throwable("Stacks"));
            }

            storage = new SharedPreferencesStorage(getContext(), name);
        }

        return storage;
    }

    /**
     * Looks the storage up in the registered "isec.storage" service, whichever instance this
     * is; without a registered service, this instance answers.
     *
     * @param name the storage name
     * @return the storage
     */
    public Storage getStorage(final String name) {
        // getName gives the service name, so the service registered under it answers if it is a
        // StorageRegistry. Otherwise this instance's own map is used.
        final ManagedService service = ServiceManager.getInstance(getContext()).getService(getName());
        final StorageRegistry registry = service instanceof StorageRegistry ? (StorageRegistry) service : this;
        // A found item that is a StorageItem but not a Storage fails this cast.
        return (Storage) registry.findStorage(name);
    }

    @Override
    public void addItem(final Object item) {
        // All of a provider's storages are added, and a later item with the same name replaces an
        // earlier one.
        if (item instanceof StorageProvider) {
            for (final StorageItem storage : ((StorageProvider) item).getStorage(getContext())) {
                storages.put(storage.getName(), storage);
            }
        }
        else if (item instanceof StorageItem) {
            final StorageItem storage = (StorageItem) item;
            storages.put(storage.getName(), storage);
        }
        else if (Logger.isLoggable("StorageManagerImpl", Log.WARN)) {
            Logger.warn("StorageManagerImpl", "addItem() doesn't support " + item.getClass());
        }
    }

    @Override
    public String getName() {
        return "isec.storage";
    }

    @Override
    public void initialize() {
        try {
            // A separate preferences file holds the package version seen on the last successful
            // upgrade. A first run reads 0 there.
            final SharedPreferences versionGetter = getContext().getSharedPreferences("", Context.MODE_PRIVATE);
            final int oldVersion = versionGetter.getInt("storage_ver", 0);
            // On a first run, oldVersion 0 differs from any non-zero versionCode, so every
            // registered storage gets upgrade(0, versionCode).
            final int version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode;
            if (oldVersion != version) {
                if (Logger.isLoggable("StorageManagerImpl", Log.DEBUG)) {
                    Logger.debug("StorageManagerImpl", "upgrade from " + oldVersion + version);
                }

                for (final StorageItem storage : storages.values()) {
                    storage.upgrade(oldVersion, version);
                }

                // The version is recorded only after every upgrade has returned. If one throws,
                // the catch skips this line, so the next initialize runs all upgrades again.
                versionGetter.edit().putInt("storage_ver", version).commit();
            }
        }
        catch (final Exception exc) {
            Logger.warn("StorageManagerImpl", "initialize()", exc);
        }

        // The base initialization runs even when the version check or an upgrade failed.
        super.initialize();
    }

    @Override
    public void onFinishInflate() {
        return;
    }

    @Override
    public void reset() {
        // Erasing the version record makes the next initialize treat every storage as upgrading
        // from version 0.
        getContext().getSharedPreferences("", Context.MODE_PRIVATE).edit().clear().commit();
        for (final StorageItem storage : storages.values()) {
            // Self-managed storages keep their content.
            if (!storage.isSelfManaged()) {
                storage.reset();
            }
        }
    }
}
