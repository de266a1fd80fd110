/*
 * Shared-preferences storage created under the name "ws.cfg", the same name WSSettings uses for
 * its lookups.
 */
package com.zenrivio.fw.ws;

import android.content.Context;

import com.intel.android.storage.SharedPreferencesStorage;

class WSSettingStorage extends SharedPreferencesStorage {
    public WSSettingStorage(Context context) {
        super(context, "ws.cfg");
    }
}
