/*
 * Routes file-watch requests to the first suitable member of a capability collection passed in by
 * the caller. For addWatch, getWatchedPaths, removeAllWatches and removeWatch, members are visited
 * in the collection's iteration order. The first member that is a FileChangeMonitorCapability and
 * reports isSupported receives the call, after which the method returns, so later members are
 * never reached. isSupported instead checks every member and is true when at least one qualifies.
 * The strategy keeps no state of its own, so one instance can serve any number of collections.
 */
package com.zenrivio.capability.filesystemsecurity;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.capability.Capability;

import java.util.Collection;
import java.util.List;

public class DefaultFileChangeMonitorCapabilityStrategy implements
        FileChangeMonitorCapabilityStrategy {

    public static final String TAG = "DefaultFileChangeMonitorCapabilityStrategy";

    /**
     * Both constructors store nothing; the no-argument form just forwards a null context and null
     * attributes.
     */
    public DefaultFileChangeMonitorCapabilityStrategy() {
        this(null, null);
    }

    public DefaultFileChangeMonitorCapabilityStrategy(
            Context context, AttributeSet attrs) {
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.zenrivio.capability.filesystemsecurity.FileChangeMonitorCapabilityStrategy
     * #addWatch(java.util.Collection, java.lang.String,
     * com.zenrivio.capability.filesystemsecurity
     * .FileChangeMonitorCapability.FileChangeObserver)
     */
    @Override
    public void addWatch(Collection<Capability> capabilities, String path,
            FileChangeMonitorCapability.FileChangeObserver observer) {
        // A null or empty collection makes the call a silent no-op, so a watch request can be
        // dropped without any log line.
        if ((capabilities == null) || (capabilities.size() == 0)) {
            return;
        }

        // Example: take [A, B, C], where A is a FileChangeMonitorCapability whose isSupported is
        // false and B and C both qualify. Only B gets the watch; C is skipped because of the
        // return below.
        for (Capability capability : capabilities) {
            if (capability instanceof FileChangeMonitorCapability) {
                if (capability.isSupported()) {
                    if (Logger
                            .isLoggable(TAG, Log.DEBUG)) {
                        Logger.debug(TAG, "addWatch:"
                                + path + " with observer: " + observer);
                    }
                    ((FileChangeMonitorCapability) capability).addWatch(path,
                            observer);
                    return;
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.zenrivio.capability.filesystemsecurity.FileChangeMonitorCapabilityStrategy
     * #getWatchedPaths(java.util.Collection)
     */
    @Override
    public List<String> getWatchedPaths(Collection<Capability> capabilities) {
        // Null stands both for a null or empty collection and for a collection with no supported
        // monitor, so callers cannot tell these apart from the result.
        if ((capabilities == null) || (capabilities.size() == 0)) {
            return null;
        }

        for (Capability capability : capabilities) {
            if (capability instanceof FileChangeMonitorCapability) {
                if (capability.isSupported()) {
                    Logger.debug(TAG, "getWatchedPaths:");
                    // The list is handed back exactly as the chosen capability returned it.
                    return ((FileChangeMonitorCapability) capability)
                            .getWatchedPaths();
                }
            }
        }
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.zenrivio.capability.filesystemsecurity.FileChangeMonitorCapabilityStrategy
     * #isSupported(java.util.Collection)
     */
    @Override
    public boolean isSupported(Collection<Capability> capabilities) {
        boolean result = false;
        if ((capabilities == null) || (capabilities.size() == 0)) {
            result = false;
        } else {
            // The loop keeps going after a match, so every member's isSupported is called even
            // once the result is already true.
            for (Capability capability : capabilities) {
                if (capability instanceof FileChangeMonitorCapability) {
                    if (capability.isSupported()) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.zenrivio.capability.filesystemsecurity.FileChangeMonitorCapabilityStrategy
     * #removeAllWatches(java.util.Collection)
     */
    @Override
    public void removeAllWatches(Collection<Capability> capabilities) {
        if ((capabilities == null) || (capabilities.size() == 0)) {
            return;
        }

        // Only the first qualifying capability clears its watches; watches held by other
        // qualifying members stay in place.
        for (Capability capability : capabilities) {
            if (capability instanceof FileChangeMonitorCapability) {
                if (capability.isSupported()) {
                    Logger.debug(TAG, "removeAllWatch:");
                    ((FileChangeMonitorCapability) capability)
                            .removeAllWatches();
                    return;
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.zenrivio.capability.filesystemsecurity.FileChangeMonitorCapabilityStrategy
     * #removeWatch(java.util.Collection, java.lang.String,
     * com.zenrivio.capability.filesystemsecurity
     * .FileChangeMonitorCapability.FileChangeObserver)
     */
    @Override
    public void removeWatch(Collection<Capability> capabilities, String path,
            FileChangeMonitorCapability.FileChangeObserver observer) {
        if ((capabilities == null) || (capabilities.size() == 0)) {
            return;
        }

        // Chooses the capability by the same first-match rule as addWatch. So with an unchanged
        // collection and unchanged isSupported results, the removal reaches the capability that
        // received the watch.
        for (Capability capability : capabilities) {
            if (capability instanceof FileChangeMonitorCapability) {
                if (capability.isSupported()) {
                    if (Logger
                            .isLoggable(TAG, Log.DEBUG)) {
                        Logger.debug(TAG, "removeWatch:"
                                + path + " with observer: " + observer);
                    }
                    ((FileChangeMonitorCapability) capability).removeWatch(path,
                            observer);
                    return;
                }
            }
        }
    }

}
