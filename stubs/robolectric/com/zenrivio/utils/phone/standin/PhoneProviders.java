// Stand-in for the phone's own call log, contacts and SMS providers (content://call_log,
// content://com.android.contacts, content://sms), which Robolectric lacks: test sources only.
package com.zenrivio.utils.phone.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import org.robolectric.Robolectric;

/**
 * Each provider keeps one table in an in-memory database and tells the observers of its URIs
 * about each change, as the phone's providers do. {@link #install()} registers them for the
 * application of the current test; the runner's steps (call:, dial:, contact:) and the tests fill
 * them the way the phone's dialer and contacts app would.
 */
public final class PhoneProviders {
    private PhoneProviders() {
    }

    public static void install() {
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
    }

    /** A provider over one table; a URI that ends in a number names the row with that _id. */
    abstract static class TableProvider extends ContentProvider {
        SQLiteDatabase mDb;

        abstract String table();

        /** The columns after _id. */
        abstract String columns();

        /** The selection a URI adds (an SMS box), or null. */
        String where(Uri uri) {
            return null;
        }

        /** The URI whose observers hear of each change. */
        Uri changed(Uri uri) {
            return uri;
        }

        @Override
        public boolean onCreate() {
            mDb = SQLiteDatabase.create(null);
            mDb.execSQL("CREATE TABLE " + table() + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + columns() + ")");
            return true;
        }

        String selection(Uri uri, String selection) {
            String where = where(uri);
            final String last = uri.getLastPathSegment();
            if (null != last && TextUtils.isDigitsOnly(last)) {
                where = "_id = " + last;
            }
            if (TextUtils.isEmpty(selection)) {
                return where;
            }
            return null == where ? selection : where + " AND (" + selection + ")";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            final Cursor cursor = mDb.query(table(), projection, selection(uri, selection), args, null, null, order);
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            final long id = mDb.insert(table(), null, values);
            getContext().getContentResolver().notifyChange(changed(uri), null);
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            final int count = mDb.delete(table(), selection(uri, selection), args);
            getContext().getContentResolver().notifyChange(changed(uri), null);
            return count;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            final int count = mDb.update(table(), values, selection(uri, selection), args);
            getContext().getContentResolver().notifyChange(changed(uri), null);
            return count;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** content://call_log/calls: the calls the phone made, took or missed. */
    public static class CallLogProvider extends TableProvider {
        @Override
        String table() {
            return "calls";
        }

        @Override
        String columns() {
            return "number TEXT, name TEXT, numbertype INTEGER, date INTEGER, duration INTEGER, type INTEGER, new INTEGER";
        }
    }

    /** content://sms: the messages; content://sms/inbox holds those of type 1. */
    public static class SmsProvider extends TableProvider {
        @Override
        String table() {
            return "sms";
        }

        @Override
        String columns() {
            return "address TEXT, person TEXT, body TEXT, date INTEGER, type INTEGER, read INTEGER";
        }

        @Override
        String where(Uri uri) {
            return "inbox".equals(uri.getLastPathSegment()) ? "type = 1" : null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            if ("inbox".equals(uri.getLastPathSegment()) && !values.containsKey("type")) {
                values.put("type", 1);
            }
            return super.insert(uri, values);
        }
    }

    /**
     * The phone numbers of the contacts (content://com.android.contacts/data/phones), and their
     * lookup by number (phone_lookup/number), which matches numbers as the phone compares them.
     * A change is told to the observers of the contacts.
     */
    public static class ContactsProvider extends TableProvider {
        @Override
        String table() {
            return "phones";
        }

        @Override
        String columns() {
            return "lookup TEXT, display_name TEXT, data1 TEXT, data2 INTEGER";
        }

        @Override
        Uri changed(Uri uri) {
            return ContactsContract.Contacts.CONTENT_URI;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            final Uri row = super.insert(uri, values);
            if (!values.containsKey("lookup")) {
                final ContentValues key = new ContentValues();
                key.put("lookup", "contact" + ContentUris.parseId(row));
                mDb.update(table(), key, "_id = " + ContentUris.parseId(row), null);
            }
            return row;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (!"phone_lookup".equals(uri.getPathSegments().get(0))) {
                return super.query(uri, projection, selection, args, order);
            }
            final String number = uri.getLastPathSegment();
            final String[] columns = null == projection
                    ? new String[] {"lookup", "display_name", "number", "type"} : projection;
            final MatrixCursor result = new MatrixCursor(columns);
            final Cursor rows = mDb.query(table(), null, null, null, null, null, "_id");
            try {
                while (rows.moveToNext()) {
                    if (PhoneNumberUtils.compare(number, rows.getString(rows.getColumnIndex("data1")))) {
                        final Object[] row = new Object[columns.length];
                        for (int i = 0; i < columns.length; i++) {
                            final String column = "number".equals(columns[i]) ? "data1"
                                    : "type".equals(columns[i]) ? "data2" : columns[i];
                            final int index = rows.getColumnIndex(column);
                            row[i] = index < 0 ? null : rows.getString(index);
                        }
                        result.addRow(row);
                    }
                }
            } finally {
                rows.close();
            }
            return result;
        }
    }
}
