/*
 * Acts as the file change monitor capability built up by the inflater. addItem collects child
 * FileChangeMonitorCapability objects into a list and keeps one
 * FileChangeMonitorCapabilityStrategy. Every public monitoring call is passed to that strategy
 * together with the collected list, so the strategy decides which child does the work. Until a
 * strategy has been added, watch calls do nothing, getWatchedPaths returns null and isSupported
 * returns false.
 */
package com.zenrivio.capability.filesystemsecurity;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.inflater.Inflater;
import com.zenrivio.capability.Capability;

import java.util.LinkedList;
import java.util.List;

public class FileChangeMonitorCapabilityImpl implements
        Inflater.ItemContainer<Object>, FileChangeMonitorCapability {
    public static final String TAG = "FileChangeMonitorCapabilityImpl";

    /**
     * Holds the children in the order addItem received them; this same list instance is handed to
     * the strategy on every call.
     */
    private final List<Capability> mCapabilities;
    /**
     * Null until addItem receives a strategy; a later strategy item replaces the earlier one, so
     * the last one added is used.
     */
    private FileChangeMonitorCapabilityStrategy mStrategy;

    public FileChangeMonitorCapabilityImpl(Context context) {
        this(context, null);
    }

    public FileChangeMonitorCapabilityImpl(Context context, AttributeSet attrs) {
        mStrategy = null;
        mCapabilities = new LinkedList<Capability>();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.intel.android.inflater.Inflater.ItemContainer#addItem(java.lang.Object
     * )
     */
    @Override
    public void addItem(Object item) {
        // Capability children are checked first, so an item that is both a
        // FileChangeMonitorCapability and a strategy lands in the list and does not become the
        // strategy.
        if (item instanceof FileChangeMonitorCapability) {
            mCapabilities.add((Capability) item);
            if (Logger
                    .isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "addItem() "
                        + item.getClass().getName());
            }
        } else if (item instanceof FileChangeMonitorCapabilityStrategy) {
            mStrategy = (FileChangeMonitorCapabilityStrategy) item;
            if (Logger
                    .isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "addItem() "
                        + item.getClass().getName());
            }
        } else {
            if (Logger.isLoggable(TAG, Log.WARN)) {
                Logger.warn(TAG, "addItem() doens't support "
                        + item.getClass().getName());
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.zenrivio.capability.filesystemsecurity.FileChangeMonitorCapability#addWatch
     * (java.lang.String,
     * com.zenrivio.capability.filesystemsecurity.FileChangeMonitorCapability
     * .FileChangeObserver)
     */
    @Override
    public void addWatch(String path, FileChangeObserver observer) {
        // Without a strategy the watch is dropped silently, so a strategy item must be added
        // before watches take effect.
        if (mStrategy != null) {
            mStrategy.addWatch(mCapabilities, path, observer);
        }
    }

    @Override
    public String getName() {
        return "mfe:FileChangeMonitorCapability";
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.zenrivio.capability.filesystemsecurity.FileChangeMonitorCapability#
     * getWatchedPaths( )
     */
    @Override
    public List<String> getWatchedPaths() {
        if (mStrategy != null) {
            return mStrategy.getWatchedPaths(mCapabilities);
        }
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.intel.android.inflater.Inflater.ItemContainer#onFinishInflate()
     */
    @Override
    public void onFinishInflate() {
    }

    @Override
    public boolean isSupported() {
        boolean result = false;
        // Support depends on both the strategy and the children; with
        // DefaultFileChangeMonitorCapabilityStrategy it is true when at least one child monitor
        // reports support.
        if (mStrategy != null) {
            result = mStrategy.isSupported(mCapabilities);
        }
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "isSupported return: " + result);
        }
        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.zenrivio.capability.filesystemsecurity.FileChangeMonitorCapability
     * #removeAllWatches( )
     */
    @Override
    public void removeAllWatches() {
        if (mStrategy != null) {
            mStrategy.removeAllWatches(mCapabilities);
        }
        return;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.zenrivio.capability.filesystemsecurity.FileChangeMonitorCapability
     * #removeWatch(java.lang.String,
     * com.zenrivio.capability.filesystemsecurity.FileChangeMonitorCapability
     * .FileChangeObserver)
     */
    @Override
    public void removeWatch(String path, FileChangeObserver observer) {
        // Removal goes through the same strategy and list as addWatch; if the strategy was
        // replaced in between, the new one chooses the target.
        if (mStrategy != null) {
            mStrategy.removeWatch(mCapabilities, path, observer);
        }
    }
}
