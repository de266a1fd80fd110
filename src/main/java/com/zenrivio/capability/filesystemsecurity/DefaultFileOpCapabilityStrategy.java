/*
 * Carries out file creation, removal and renaming by handing each request to the first member of a
 * caller-supplied capability collection that is a FileOpCapability and reports isSupported. Each
 * operation returns that member's boolean result. It returns false when the collection is null or
 * empty, when no member qualifies, or when the chosen member throws. isSupported scans the whole
 * collection and is true when any member qualifies. No state is kept between calls.
 */
package com.zenrivio.capability.filesystemsecurity;

import android.content.Context;
import android.util.AttributeSet;

import com.intel.android.log.Logger;
import com.zenrivio.capability.Capability;

import java.util.Collection;

public class DefaultFileOpCapabilityStrategy implements
        FileOpCapabilityStrategy {

    public final static String TAG = "DefaultFileOpCapabilityStrategy";

    public DefaultFileOpCapabilityStrategy() {
        this(null, null);
    }

    public DefaultFileOpCapabilityStrategy(Context context, AttributeSet attrs) {
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.zenrivio.capability.filesystemsecurity.FileOpCapabilityStrategy#createFile
     * (java.util.Collection, java.lang.String)
     */
    @Override
    public boolean createFile(Collection<Capability> capabilities, String path) {
        // A false result therefore does not show whether the collection was empty, no member could
        // do the work, or the operation itself failed.
        if ((capabilities == null) || (capabilities.size() == 0)) {
            return false;
        }

        for (Capability capability : capabilities) {
            if (capability instanceof FileOpCapability) {
                if (capability.isSupported()) {
                    // Any exception from the delegate is logged and turned into false; the loop
                    // does not go on to try a later qualifying capability.
                    try {
                        return ((FileOpCapability) capability).createFile(path);
                    } catch (Exception e) {
                        Logger.error(TAG, "file creation exception", e);
                        return false;
                    }
                }
            }
        }

        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.zenrivio.capability.filesystemsecurity.FileOpCapabilityStrategy#isSupported
     * (java.util.Collection)
     */
    @Override
    public boolean isSupported(Collection<Capability> capabilities) {
        boolean result = false;
        if ((capabilities == null) || (capabilities.size() == 0)) {
            result = false;
        } else {
            // Every member is checked; a match does not stop the loop, so each member's
            // isSupported runs.
            for (Capability capability : capabilities) {
                if (capability instanceof FileOpCapability) {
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
     * com.zenrivio.capability.filesystemsecurity.FileOpCapabilityStrategy#removeFile
     * (java.util.Collection, java.lang.String)
     */
    @Override
    public boolean removeFile(Collection<Capability> capabilities, String path) {
        if ((capabilities == null) || (capabilities.size() == 0)) {
            return false;
        }

        for (Capability capability : capabilities) {
            if (capability instanceof FileOpCapability) {
                if (capability.isSupported()) {
                    try {
                        // Example: take [X, Y], where X is a FileOpCapability that is not
                        // supported and Y is supported. The file is removed through Y, and Y's
                        // boolean is returned.
                        return ((FileOpCapability) capability).removeFile(path);
                    } catch (Exception e) {
                        Logger.error(TAG, "file remove exception", e);
                        return false;
                    }
                }
            }
        }

        return false;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.zenrivio.capability.filesystemsecurity.FileOpCapabilityStrategy#rename
     * (java.util.Collection, java.lang.String, java.lang.String)
     */
    @Override
    public boolean rename(Collection<Capability> capabilities,
            String originPath, String newPath) {
        if ((capabilities == null) || (capabilities.size() == 0)) {
            return false;
        }

        for (Capability capability : capabilities) {
            if (capability instanceof FileOpCapability) {
                if (capability.isSupported()) {
                    try {
                        // Both paths are passed through unchanged; this method does no checks on
                        // them, null included.
                        return ((FileOpCapability) capability).rename(
                                originPath, newPath);
                    } catch (Exception e) {
                        Logger.error(TAG, "file rename exception", e);
                        return false;
                    }
                }
            }
        }

        return false;
    }

}
