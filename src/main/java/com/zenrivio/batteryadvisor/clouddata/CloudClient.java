/*
 * Runs a CloudTask against a ServerConfig that is rebuilt from a named storage, with a default
 * ServerConfig filling in any missing entry. The constructor loads the config, then registers for
 * storage changes. After that, edits to the address, API name, API version or key replace the
 * config before the next run. execute queues the task on AsyncExecutor and logs any Throwable it
 * raises. It then calls the finish listener whether the task succeeded or not.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;
import android.text.TextUtils;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.intel.android.storage.Storage;
import com.intel.android.storage.StorageManager;

public class CloudClient implements Storage.Listener, CapabilityExecutable, Configurable{

    private CloudTask mTask;
    /**
     * Each config call replaces the whole object, so a task that is already running keeps the
     * ServerConfig it was given.
     */
    private ServerConfig mServer;
    /**
     * Final fallback values, read field by field in config whenever the storage lacks an entry.
     */
    private final ServerConfig mDefaultServer;
    private String mStorage;
    private Context mContext;

    private static final String TAG = "CloudClientImpl";
    private OnFinishListener mOnFinishListener;

    public CloudClient(Context context, final String storage, CloudTask task,
                       ServerConfig defaultServer){
        super();
        mStorage = storage;
        mTask = task;
        mDefaultServer = defaultServer;
        mContext = context.getApplicationContext();
        StorageManager storageProvider = new StorageManager(mContext);
        Storage storage_ = storageProvider.getStorage(mStorage);
        config(storage_);
        // reconfigure when the server settings change
        storage_.registerOnStorageChangeListener(this);
    }

    private void setServer(ServerConfig server) {
        mServer = server;
    }
    
    /**
     * To set server config.
     */
    @Override
    public void config(Storage storage)
    {
        // Each field falls back on its own. For example, a storage holding only key gives a
        // ServerConfig made of mDefaultServer's addr, apiName and apiVer plus the stored key.
        String addr = storage.getString(BaLookupConfigSettings.BA_CLOUD_LOOKUP_ADDR,                 
                mDefaultServer.addr);
        String api = storage.getString(BaLookupConfigSettings.BA_CLOUD_LOOKUP_API,
                mDefaultServer.apiName);
        String apiver = storage.getString(BaLookupConfigSettings.BA_CLOUD_LOOKUP_API_VER, 
                mDefaultServer.apiVer);
        String key = storage.getString(BaLookupConfigSettings.BA_CLOUD_LOOKUP_KEY, 
                mDefaultServer.key);
        ServerConfig serverConfig = new ServerConfig(addr, key, api,
                apiver);
        setServer(serverConfig);
    }
    
    /**
     * To start data upload.
     *
     */
    @Override
    public void execute() {
        
            final Runnable task = new Runnable() {
                
                @Override
                public void run() {
                    try {
                        // mServer is read when the runnable runs, not when execute is called, so a
                        // config change made in between is used.
                        CloudClient.this.mTask.execute(CloudClient.this.mServer);
                    } catch (Throwable t) {
                        Logger.log(TAG, "BO cloud", t);
                    }
                    // Runs after failures too, because the catch above swallows every Throwable.
                    if (CloudClient.this.mOnFinishListener != null) {
                        CloudClient.this.mOnFinishListener.onFinish();
                    }
                }
            };

            AsyncExecutor.execute(task);

    }
    
    @Override
    public void onStorageChanged(Storage storage, String key) {
        // A null storage or an empty key is ignored. Changes to other keys, such as enabled, do
        // not rebuild the config.
        if(storage != null && !TextUtils.isEmpty(key)) {
            if (BaLookupConfigSettings.BA_CLOUD_LOOKUP_ADDR.equals(key)
                    || BaLookupConfigSettings.BA_CLOUD_LOOKUP_API.equals(key)
                    || BaLookupConfigSettings.BA_CLOUD_LOOKUP_API_VER.equals(key)
                    || BaLookupConfigSettings.BA_CLOUD_LOOKUP_KEY.equals(key)
                    ) {
                config(storage);
            }
        }
    }

    @Override
    public void setOnFinishListener(OnFinishListener listener) {
        mOnFinishListener = listener;
    }
}
