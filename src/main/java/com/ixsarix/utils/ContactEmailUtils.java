package com.ixsarix.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.service.ServiceManager;
import com.zenrivio.capability.CapabilityManager;
import com.zenrivio.capability.email.EmailCapability;

public class ContactEmailUtils {

	/**
	 * To get the email address set up on the device
	 */

	public static String getSetupEmailAddress(Context context) {
		CapabilityManager cm = (CapabilityManager) ServiceManager
				.getInstance(context).getService("mfe:CapabilityManager");
		EmailCapability ec = (EmailCapability) cm
				.getCapability("mfe:EmailCapability");
		String email = ec.getEmailAddress(context);
		if (Logger.isLoggable("SDK5Utils", Log.DEBUG))
			Logger.debug("SDK5Utils", "getSetupEmailAddress : email" + email);
		return email;
	}

	/**
	 * To get the last contact id in the database
	 */
	public static int getLastContactId(Context context) {
		int index = 0;
		Uri uri = ContactsContract.Contacts.CONTENT_URI;
		Cursor cursor = context.getContentResolver().query(uri, null, null,
				null, null);

		if (cursor != null) {
			try {
				boolean hasRows = cursor.moveToLast();

				if (Logger.isLoggable("SDK5Utils", Log.DEBUG))
					Logger.debug("SDK5Utils", "Has Rows = " + hasRows
							+ " Number of Rows = " + cursor.getCount());

				if (hasRows)
					index = (int) cursor.getLong(cursor
							.getColumnIndex(BaseColumns._ID));
				if (Logger.isLoggable("SDK5Utils", Log.DEBUG))
					Logger.debug("SDK5Utils", "index " + index);
			} finally {
				cursor.close();
			}
		} else {
			Logger.debug("SDK5Utils", "index null cursor");
		}
		return index;
	}

}
