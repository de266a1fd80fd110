/*
 * Reads phone-number rows from the contacts provider as a sorted list, a single-number match, a
 * batch name lookup or a contact photo. The batch lookup compares each requested number with every
 * stored number using PhoneNumberUtils.compare. It remembers the answers, with misses stored as
 * empty strings, in a static map that all instances share. initCachedNumbers can fill that map up
 * front with the raw stored numbers, and the batch lookup clears it once it grows past
 * MAX_ALLOWED_NUMBER entries. Photo lookups first resolve a number to a lookup key and then open
 * that contact's photo stream.
 */
package com.zenrivio.utils.phone.contacts;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import com.intel.android.log.Logger;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ContactsStorage {
	private static final String TAG = "ContactsStorage";

	/**
	 * mKey is the contact lookup key, which is the form loadPhoto accepts to find a photo.
	 */
	public static class Contact {
		public String mKey;
		public String mName;
		public String mNumber;
		public int mType;

		public Contact(String key, String name, String number, int type) {
			mKey = key;
			mName = name;
			mNumber = number;
			mType = type;
		}
	}

	private static final String[] LOAD_PROJECTION = { ContactsContract.Data.LOOKUP_KEY,
			ContactsContract.Data.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER,
			ContactsContract.CommonDataKinds.Phone.TYPE };

	private static final String[] LOOKUP_PROJECTION = { ContactsContract.Data.LOOKUP_KEY,
			ContactsContract.Data.DISPLAY_NAME, ContactsContract.PhoneLookup.TYPE };

	private static final String[] LOOKUP_PROJECTION_BATCH = { ContactsContract.Data.DATA1,
			ContactsContract.Data.DISPLAY_NAME };

	private static final String[] KEY_PROJECTION = { ContactsContract.Data.LOOKUP_KEY };

	private static final int MAX_ALLOWED_NUMBER = 5000;
	/**
	 * Maps a number string to a display name, and an empty string marks a number that was looked
	 * up and had no match. The map is shared by every instance and by initCachedNumbers.
	 */
	private static Map<String, String> sCachedNumbers = new HashMap<String, String>();

	protected final Context mContext;

	/**
	 * Protected, so instances are made by subclasses; only the application context is kept.
	 */
	protected ContactsStorage(Context context) {
		mContext = context.getApplicationContext();
	}

	public List<Contact> getContacts() {
		List<Contact> contacts = new LinkedList<ContactsStorage.Contact>();
		Cursor cursor = null;
		try {
			// Columns are read by their position in LOAD_PROJECTION: 0 is the lookup key, 1 the
			// name, 2 the number and 3 the type. Rows are sorted by display name.
			cursor = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					LOAD_PROJECTION, null, null, "display_name");
		} catch (Exception e) {
			Logger.warn(TAG, "getContacts exception: ", e);
		}
		
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					String number = cursor.getString(2);
					// Rows whose number contains no digit are dropped.
					if (isValidNumber(number)) {
						contacts.add(new Contact(cursor.getString(0), cursor.getString(1), number, cursor.getInt(3)));
					}
				}
			} catch (Exception e) {
				Logger.debug(TAG, "getContacts()", e);
			} // try

			cursor.close();
		}

		return contacts;
	}

	public boolean isEmpty() {
		boolean empty = true;
		// Every phone row is counted with no digit check, so this can report non-empty even when
		// getContacts would return nothing.
		Cursor cursor = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				KEY_PROJECTION, null, null, null);
		if (cursor != null) {
			try {
				empty = (cursor.getCount() <= 0);
			} finally {
				cursor.close();
			} // try
		} // if
		
		return empty;
	}

	/**
	 * Returns true as soon as any character is an ASCII digit and allows any other characters. For
	 * example "ext 5" passes, while "*#" and null fail.
	 */
	boolean isValidNumber(String number) {
		boolean result = false;
		if (number != null) {
			int len = number.length();
			for (int i = 0; i < len; i++) {
				char ch = number.charAt(i);
				if (ch >= '0' && ch <= '9') {
					return true;
				}
			}
		} // if
		
		return result;
	}

	public Bitmap loadPhoto(String key) {
		try {
			// key is a contact lookup key appended to the lookup URI. Any failure, including a key
			// that matches nothing, is logged and gives null.
			Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, key);
			InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(mContext.getContentResolver(),
					uri);
			if (stream != null) {
				try {
					return BitmapFactory.decodeStream(stream);
				} finally {
					stream.close();
				}
			} // if
		} catch (Exception e) {
			Logger.debug(TAG, "loadPhoto()", e);
		}

		return null;
	}

	public Contact lookup(String number) {
		Contact contact = null;
		// The number is URI-encoded so that characters such as '#' or spaces stay inside one path
		// segment.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor cursor = mContext.getContentResolver().query(uri, LOOKUP_PROJECTION, null, null, null);
		if (cursor != null) {
			try {
				// Only the first matching row is used, and the returned Contact carries the
				// caller's number rather than the stored one.
				if (cursor.moveToNext()) {
					contact = new Contact(cursor.getString(0), cursor.getString(1), number, cursor.getInt(2));
				}
			} catch (Exception e) {
				Logger.debug(TAG, "lookup()", e);
			} // try

			cursor.close();
		} // if

		return contact;
	}

	public Map<String, String> lookup(List<String> numbers) {
		Map<String, String> result = new HashMap<String, String>();

		boolean found;

		// Every phone row is loaded on each call, even when all the requested numbers are already
		// cached. The rows go into a map from stored number to display name, and a number stored
		// twice keeps the last row's name.
		Cursor cursor = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				LOOKUP_PROJECTION_BATCH, null, null, null);

		Map<String, String> table = new HashMap<String, String>();
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					table.put(cursor.getString(0), cursor.getString(1));
				}
			} catch (Exception e) {
				Logger.warn(TAG, "lookup(List<String>)", e);
			} finally {
				cursor.close();
			} // try
		} // if

		// The size is checked once, before the loop, so the cache can grow past the limit while
		// this batch runs. For example 5001 entries trigger a clear and 5000 do not.
		if (sCachedNumbers.size() > MAX_ALLOWED_NUMBER) {
			sCachedNumbers.clear();
		} // if

		for (String number : numbers) {
			// A cached empty string is a remembered miss and is returned without scanning again.
			String name = sCachedNumbers.get(number);
			if (name != null) {
				// When the list repeats a number, the first answer is kept.
				if (result.get(number) == null) result.put(number, name);
				continue;
			} // if

			found = false;
			// This is a linear scan: each uncached number costs one compare per stored number. The
			// first match in HashMap iteration order wins, so if two stored numbers both compare
			// equal, the name comes from whichever the map yields first.
			for (String key : table.keySet()) {
				if (PhoneNumberUtils.compare(number, key)) {
					name = table.get(key);
					result.put(number, name);
					sCachedNumbers.put(number, name);
					found = true;
					break;
				} // if
			} // for

			if (!found) {
				// Misses are cached too, so the number is not scanned again until the cache is
				// cleared.
				result.put(number, "");
				sCachedNumbers.put(number, "");
			}
		} // for

		return result;
	}

	public Bitmap lookupPhoto(String number) {
		Bitmap b = null;
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		// Resolves the number to a lookup key and then hands that key to loadPhoto; no match gives
		// null.
		Cursor cursor = mContext.getContentResolver().query(uri, KEY_PROJECTION, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToNext()) {
					b = loadPhoto(cursor.getString(0));
				}
			} catch (Exception e) {
				Logger.debug(TAG, "loadPhoto()", e);
			} // try

			cursor.close();
		} // if
		
		return b;
	}

	public void registerContentObserver(ContentObserver observer) {
		// Passing true also reports changes to URIs beneath the contacts URI.
		mContext.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer);
	}

	public void unregisterContentObserver(ContentObserver observer) {
		mContext.getContentResolver().unregisterContentObserver(observer);
	}

	public static void initCachedNumbers(Context context) {
		// Runs only while the cache is empty. Its keys are the numbers as stored, so a later batch
		// lookup hits them only on exact string equality, and any other form still goes through
		// the compare scan.
		if (sCachedNumbers.isEmpty()) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						LOOKUP_PROJECTION_BATCH, null, null, null);
				// A null cursor makes this line throw, and the generic catch logs it; a missing
				// permission is logged separately.
				while (cursor.moveToNext()) {
					sCachedNumbers.put(cursor.getString(0), cursor.getString(1));
				}
			} catch (SecurityException e) {
				Logger.debug(TAG, "Insufficient permission to pre-load CSF contacts cache"
						+ " so it will be loaded later on-the-fly.");
				
			} catch (Exception e) {
				Logger.debug(TAG, "getContacts()", e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} // if
	}
}
