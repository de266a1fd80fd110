/*
 * SharedPreferences storage for the given name, adding nothing to its base class.
 */
package com.zenrivio.csf;

import android.content.Context;

import com.intel.android.storage.SharedPreferencesStorage;

class CSFRejector extends SharedPreferencesStorage {

	public CSFRejector(Context context, String name) {
		super(context, name);
	}

}
