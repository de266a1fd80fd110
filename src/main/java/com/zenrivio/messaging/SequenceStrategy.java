/*
 * Tries messaging services in the order the collection iterates them. Every operation except
 * initialize skips services that report unavailable. Lookups stop at the first usable answer, and
 * registration returns the first success. initialize visits every service, and unregister every
 * available one. A failed registration is reported by rethrowing a checked exception without
 * declaring it.
 */
package com.zenrivio.messaging;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.log.Logger;

import java.util.Collection;

/**
 * Sequential-order messaging strategy.
 */
public class SequenceStrategy implements MessagingStrategy {
    private static final String TAG = "SequenceStrategy";
    /**
     * Default constructor.
     */
    public SequenceStrategy() {
        // Do nothing
    }
    /**
     * Constructor for inflation.
     *
     * @param context Context.
     * @param attrs   Attributes.
     */
    public SequenceStrategy(Context context, AttributeSet attrs) {
        // Do nothing
    }
    /*
     * {@inheritDoc}
     */
    @Override
    public MessagingManager.RegistrationId getRegistrationId(Collection<MessagingService> services) {
        // For example, with A available but without an ID and B available with an ID, B's ID is
        // returned. Null comes back only if no available service has an ID.
        MessagingManager.RegistrationId result = null;
        for (MessagingService service : services) {
            if (service.isAvailable()) {
                result = service.getRegistrationId();
                if (result != null) {
                    break;
                }
            }
        }
        return result;
    }
    /*
     * {@inheritDoc}
     */
    @Override
    public void initialize(Collection<MessagingService> services) {
        // Initialization does not check availability, so every service is initialized.
        for (MessagingService service : services) {
            service.initialize();
        }
    }
    /*
     * {@inheritDoc}
     */
    @Override
    public boolean isAvailable(Collection<MessagingService> services) {
        boolean result = false;
        for (MessagingService service : services) {
            if (service.isAvailable()) {
                result = true;
                break;
            }
        }
        return result;
    }
    /*
     * {@inheritDoc}
     */
    @Override
    public MessagingManager.RegistrationId register(Collection<MessagingService> services) {
        // No filtering happens here; availability is checked per service inside the loop.
        final Collection<MessagingService> available = services;
        Exception exception = null;
        for (MessagingService service : available) {
            if (service.isAvailable()) {
                try {
                    final MessagingManager.RegistrationId result = service.register();
                    return result;
                } catch (Exception e) {
                    if (Logger.isLoggable(TAG, Log.WARN)) {
                        Logger.warn(TAG, service.getServiceName() + ".register()", e);
                    }
                    // Only the first failure is kept for rethrowing; later ones are only logged.
                    // If A fails and B succeeds, B's ID is returned and A's error is dropped.
                    if (exception == null) {
                        exception = e;
                    }
                }
            }
        }
        if (exception != null) {
            throw sneakyThrow(exception);
        } else {
            // When no service is available, including an empty collection, a generic
            // SERVICE_NOT_AVAILABLE exception is thrown.
            throw sneakyThrow(new Exception("SERVICE_NOT_AVAILABLE"));
        }
    }
    /*
     * {@inheritDoc}
     */
    @Override
    public void unregister(Collection<MessagingService> services) {
        for (MessagingService service : services) {
            if (service.isAvailable()) {
                // Only available services that currently hold a registration ID are unregistered.
                if (service.getRegistrationId() != null) {
                    service.unregister();
                }
            }
        }
    }
    /**
     * Rethrows the given exception unchanged without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original exception propagates unchanged, checked or
        // not. The RuntimeException return type only lets callers write throw, and the method
        // never returns.
        throw (T) thrown;
    }
}
