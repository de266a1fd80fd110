/*
 * Reads the device call log through the content resolver and turns its rows into simple CallLog
 * records. getLogs copies every row whose number is longer than two characters, and isEmpty only
 * counts such rows. The observer methods let callers hear about changes to the call log URI and
 * the URIs beneath it. Each call opens and closes its own cursor, so no state is kept beyond the
 * application context.
 */
package com.zenrivio.utils.phone.calllog;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;

import com.intel.android.log.Logger;

import java.util.LinkedList;
import java.util.List;

public class CallLogStorage {
	/**
	 * Plain row copy: mTime holds the provider's date column and mCallType its type column, both
	 * read unchanged.
	 */
	public static class CallLog {
		public String mNumber;
		public String mName;
		public int mNumberType;
		public long mTime;
		public int mCallType;
	}
	
	private static final String TAG = "CallLogStorage";

	private static final String LOG_ORDER = "date DESC";

	private final Context mContext;

	public CallLogStorage(Context context) {
		// The application context is kept so that a storage held for a long time does not pin an
		// activity.
		mContext = context.getApplicationContext();
	}

	public List<CallLog> getLogs() {
		List<CallLog> logs = new LinkedList<CallLog>();
		// No projection and no sort order are passed, so every column comes back in the provider's
		// default order.
		Cursor cursor = mContext.getContentResolver().query(
				android.provider.CallLog.Calls.CONTENT_URI, null, null, null,
				null);

		if (cursor != null) {
			try {
				// get the column index
				final int phoneNumberIndex = cursor.getColumnIndex("number");
				final int nameIndex = cursor.getColumnIndex("name");
				final int numberTypeIndex = cursor.getColumnIndex("numbertype");
				final int dateIndex = cursor.getColumnIndex("date");
				final int callTypeIndex = cursor.getColumnIndex("type");
				
				// read each entry, skipping numbers of two characters or fewer
				while (cursor.moveToNext()) {
					CallLog log = new CallLog();
					
					log.mNumber = cursor.getString(phoneNumberIndex); 
					// Entries whose number has two characters or fewer are dropped. isEmpty
					// applies the same length(number) > 2 filter, so the two methods agree. A null
					// number is skipped as well.
					if (log.mNumber != null && log.mNumber.length() > 2) {
						log.mName = cursor.getString(nameIndex); 
						log.mNumber = cursor.getString(phoneNumberIndex); 
						log.mNumberType = cursor.getInt(numberTypeIndex); 
						log.mTime = cursor.getLong(dateIndex);
						log.mCallType = cursor.getInt(callTypeIndex);
						
						logs.add(log); 
					}
				}
			} catch (Exception e) {
				Logger.debug(TAG, "getLogs()", e);
			} // try
			
			cursor.close();
		} // if
		
		return logs;
	}

	public boolean isEmpty() {
		boolean empty = true;
		
		Cursor cursor = mContext.getContentResolver().query(android.provider.CallLog.Calls.CONTENT_URI,
				new String[] { "number" }, "length(number) > 2", null, null);
		
		if (cursor != null) {
			try {
				// One qualifying row is enough to make the log non-empty; a null cursor leaves the
				// default of true.
				empty = (cursor.getCount() <= 0);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			} // try
		}
		
		return empty;
	}

	public void registerContentObserver(ContentObserver observer) {
		// Passing true also reports changes to URIs beneath the call log URI.
		mContext.getContentResolver().registerContentObserver(android.provider.CallLog.Calls.CONTENT_URI, true, observer);
	}

	public void unregisterContentObserver(ContentObserver observer) {
		mContext.getContentResolver().unregisterContentObserver(observer);
	}

}
