/*
 * Contract for objects that load their settings from a Storage.
 */
package com.zenrivio.batteryadvisor.clouddata;

import com.intel.android.storage.Storage;

public interface Configurable {
    
    void config(final Storage storage);

}
