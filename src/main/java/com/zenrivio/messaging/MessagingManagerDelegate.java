/*
 * Forwards every MessagingManager call to the service registered with the ServiceManager under
 * "mfe.messaging", the name MessagingManagerImpl reports from getName. The implementation is
 * looked up once, in the constructor, and then kept. If the lookup finds nothing, each call logs a
 * warning and falls back: queries return null or false, event and observer methods do nothing, and
 * register throws. Any Context is enough to build one, so short-lived callers such as the
 * scheduled retry task create a throwaway delegate per use.
 */
package com.zenrivio.messaging;

import android.content.Context;
import android.os.Bundle;

import com.intel.android.log.Logger;
import com.intel.android.service.ServiceManager;

/**
 * MessagingManager delegation implementation.
 */
public final class MessagingManagerDelegate implements MessagingManager {
    private static final String TAG = "MessagingManagerDelegate";
    private final MessagingManager mImpl;
    /**
     * Constructor
     * @param context The context.
     */
    public MessagingManagerDelegate(Context context) {
        // The cast assumes whatever is registered under this name implements MessagingManager. A
        // null result is kept and handled in each method rather than failing construction.
        mImpl = (MessagingManager) ServiceManager.getInstance(context).getService("mfe.messaging");
        if (mImpl == null) {
            Logger.warn(TAG, "Implementation not found.");
        }
    }
    /*
     * {@inheritDoc}
     */
    @Override
    public RegistrationId getRegistrationId() {
        if (mImpl != null) {
            return mImpl.getRegistrationId();
        } else {
            Logger.warn(TAG, "getRegistrationId() returing null.");
        }
        return null;
    }
    /*
     * {@inheritDoc}
     */
    @Override
    public boolean isAvailable() {
        if (mImpl != null) {
            return mImpl.isAvailable();
        } else {
            Logger.warn(TAG, "isAvailable() returing false.");
        }
        return false;
    }
    /*
     * {@inheritDoc}
     */
    @Override
    public void onMessage(String id, Bundle data) {
        // With no implementation, incoming messages are dropped, not queued.
        if (mImpl != null) {
            mImpl.onMessage(id, data);
        } else {
            Logger.warn(TAG, "onMessage() do nothing.");
        }
    }
    /*
     * {@inheritDoc}
     */
    @Override
    public void onRegistered(String id, String type) {
        if (mImpl != null) {
            mImpl.onRegistered(id, type);
        } else {
            Logger.warn(TAG, "onRegistered() do nothing.");
        }
    }
    /*
     * {@inheritDoc}
     */
    @Override
    public void onUnregistered(String id) {
        if (mImpl != null) {
            mImpl.onUnregistered(id);
        } else {
            Logger.warn(TAG, "onUnregistered() do nothing.");
        }
    }
    /*
     * {@inheritDoc}
     */
    @Override
    public RegistrationId register() throws Exception {
        if (mImpl != null) {
            return mImpl.register();
        } else {
            Logger.warn(TAG, "register() throwing exception.");
            // This is the only method that fails loudly. It throws the same SERVICE_NOT_AVAILABLE
            // message that SequenceStrategy uses when no service is available, so callers see one
            // error in both cases.
            throw new Exception("SERVICE_NOT_AVAILABLE");
        }
    }
    /*
     * {@inheritDoc}
     */
    @Override
    public void registerMessagingObserver(MessagingObserver observer) {
        if (mImpl != null) {
            mImpl.registerMessagingObserver(observer);
        } else {
            Logger.warn(TAG, "registerMessagingObserver() do nothing.");
        }
    }
    /*
     * {@inheritDoc}
     */
    @Override
    public void unregister() {
        if (mImpl != null) {
            mImpl.unregister();
        } else {
            Logger.warn(TAG, "unregister() do nothing.");
        }
    }
    /*
     * {@inheritDoc}
     */
    @Override
    public void unregisterMessagingObserver(MessagingObserver observer) {
        if (mImpl != null) {
            mImpl.unregisterMessagingObserver(observer);
        } else {
            Logger.warn(TAG, "unregisterMessagingObserver() do nothing.");
        }
    }
}
