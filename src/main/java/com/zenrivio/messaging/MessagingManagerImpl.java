/*
 * Implements the messaging manager as an inflatable, delegable service named "mfe.messaging".
 * Inflation feeds child objects into addItem, which sorts them into a list of messaging services,
 * a list of observers, or the single strategy slot. Registration calls are handed to the strategy
 * together with a snapshot of the services. Message and registration events are fanned out to
 * every observer in a snapshot. Most public calls first run the inherited initializationCheck;
 * adding and removing observers skips it.
 */
package com.zenrivio.messaging;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.inflater.Inflater;
import com.intel.android.log.Logger;
import com.intel.android.service.GenericDelegable;
import com.intel.android.util.SnapshotList;

/**
 * MessagingManager implementation.
 */
public class MessagingManagerImpl extends GenericDelegable implements Inflater.ItemContainer<Object>, MessagingManager {
    private static final String TAG = "MessagingManagerImpl";
    private final SnapshotList<MessagingService> mServices = new SnapshotList<MessagingService>();
    private final SnapshotList<MessagingObserver> mObservers = new SnapshotList<MessagingObserver>();
    /**
     * This default strategy is used unless inflation supplies a MessagingStrategy child. If
     * several are supplied, the last one wins because each replaces the previous.
     */
    private MessagingStrategy mStrategy = new SequenceStrategy();
    /**
     * Constructor.
     * @param context {@inheritDoc}
     */
    public MessagingManagerImpl(Context context) {
        this(context, null);
    }
    /**
     * Constructor.
     * @param context {@inheritDoc}
     * @param attrs {@inheritDoc}
     */
    public MessagingManagerImpl(Context context, AttributeSet attrs) {
        super(context);
    }
    /*
     * {@inheritDoc}
     */
    @Override
    public void addItem(Object child) {
        // The tests run in this order, so an object that implements more than one of these types
        // is filed only under the first match. For example, a class that is both a service and an
        // observer lands in the services list only.
        if (child instanceof MessagingService) {
            mServices.add((MessagingService) child);
        } else if (child instanceof MessagingObserver) {
            mObservers.add((MessagingObserver) child);
        } else if (child instanceof MessagingStrategy) {
            mStrategy = (MessagingStrategy) child;
        } else if (Logger.isLoggable(TAG, Log.WARN)) {
            // Unrecognized children are never stored. They are only logged, and only when WARN
            // logging is enabled; otherwise they are dropped silently.
            Logger.warn(TAG, "addItem() doens't support " + String.valueOf(child.getClass()));
        }
    }
    /*
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "mfe.messaging";
    }
    /*
     * {@inheritDoc}
     */
    @Override
    public RegistrationId getRegistrationId() {
        initializationCheck();
        return mStrategy.getRegistrationId(mServices.getSnapshot());
    }
    /*
     * {@inheritDoc}
     */
    @Override
    public void initialize() {
        // The strategy initializes the services before the inherited initialize runs, so the
        // services are set up by the time superclass initialization completes.
        mStrategy.initialize(mServices.getSnapshot());
        super.initialize();
    }
    /*
     * {@inheritDoc}
     */
    @Override
    public boolean isAvailable() {
        initializationCheck();
        return mStrategy.isAvailable(mServices.getSnapshot());
    }
    /*
     * {@inheritDoc}
     */
    @Override
    public void onFinishInflate() {
        // Do Nothing
    }
    /*
     * {@inheritDoc}
     */
    @Override
    public void onMessage(String id, Bundle data) {
        initializationCheck();
        // Observers are called one after another on the caller's thread. An exception from one
        // observer stops delivery to the remaining ones.
        for (MessagingObserver observer : mObservers.getSnapshot()) {
            observer.onMessage(id, data);
        }
    }
    /*
     * {@inheritDoc}
     */
    @Override
    public void onRegistered(String id, String type) {
        initializationCheck();
        for (MessagingObserver observer : mObservers.getSnapshot()) {
            observer.onRegistered(id, type);
        }
    }
    /*
     * {@inheritDoc}
     */
    @Override
    public void onUnregistered(String id) {
        initializationCheck();
        for (MessagingObserver observer : mObservers.getSnapshot()) {
            observer.onUnregistered(id);
        }
    }
    /*
     * {@inheritDoc}
     */
    @Override
    public RegistrationId register() throws Exception {
        initializationCheck();
        return mStrategy.register(mServices.getSnapshot());
    }
    /*
     * {@inheritDoc}
     */
    @Override
    public void registerMessagingObserver(MessagingObserver observer) {
        // Skips initializationCheck, so observers can be added before initialize has run.
        mObservers.add(observer);
    }
    /*
     * {@inheritDoc}
     */
    @Override
    public void unregister() {
        initializationCheck();
        mStrategy.unregister(mServices.getSnapshot());
    }
    /*
     * {@inheritDoc}
     */
    @Override
    public void unregisterMessagingObserver(MessagingObserver observer) {
        mObservers.remove(observer);
    }
}
