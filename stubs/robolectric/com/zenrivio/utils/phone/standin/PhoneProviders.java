// Stand-in for the phone's own call log, contacts and SMS providers (content://call_log,
// content://com.android.contacts with the old API's content://contacts, content://sms), which
// Robolectric lacks: test sources only.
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
        Robolectric.setupContentProvider(LegacyContactsProvider.class, "contacts");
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

    /**
     * content://sms: the messages; content://sms/inbox holds those of type 1. A new one is told to
     * the observers of content://mms-sms/ too.
     */
    public static class SmsProvider extends TableProvider {
        @Override
        String table() {
            return "sms";
        }

        @Override
        String columns() {
            return "address TEXT, person TEXT, body TEXT, date INTEGER, type INTEGER, read INTEGER, subject TEXT, thread_id INTEGER";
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
            final Uri row = super.insert(uri, values);
            // as the phone's provider, it tells the observers of all messages (SMS and MMS) too
            getContext().getContentResolver().notifyChange(Uri.parse("content://mms-sms/"), null);
            return row;
        }
    }

    /**
     * The phone numbers of the contacts (content://com.android.contacts/data/phones), and their
     * lookup by number (phone_lookup/number), which matches numbers as the phone compares them.
     * A change is told to the observers of the contacts. Each contact (raw contact) is a row of
     * people with its name, notes and account; a number saved through data/phones makes a contact
     * of its own. A contact is also written as a batch, as an app restores one: raw_contacts, then
     * data rows of its name, note, phone numbers and e-mail addresses (by their MIME types).
     */
    public static class ContactsProvider extends TableProvider {
        /** The database of the contacts, which the old API's provider reads too. */
        static SQLiteDatabase sDb;

        @Override
        String table() {
            return "phones";
        }

        @Override
        String columns() {
            return "lookup TEXT, display_name TEXT, data1 TEXT, data2 INTEGER, person INTEGER";
        }

        @Override
        public boolean onCreate() {
            super.onCreate();
            mDb.execSQL("CREATE TABLE people (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, notes TEXT,"
                    + " account_name TEXT, account_type TEXT)");
            mDb.execSQL("CREATE TABLE emails (_id INTEGER PRIMARY KEY AUTOINCREMENT, person INTEGER, data TEXT, type INTEGER)");
            sDb = mDb;
            return true;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            if (!"raw_contacts".equals(uri.getPathSegments().get(0))) {
                return super.delete(uri, selection, args);
            }
            // every contact (as a sync adapter deletes them)
            final int count = mDb.delete("people", null, null);
            mDb.delete("phones", null, null);
            mDb.delete("emails", null, null);
            getContext().getContentResolver().notifyChange(changed(uri), null);
            return count;
        }

        /** A contact's name, note, phone number or e-mail address (a data row of the raw contact). */
        private Uri insertData(Uri uri, ContentValues values) {
            final String person = values.getAsString(ContactsContract.Data.RAW_CONTACT_ID);
            final String type = values.getAsString(ContactsContract.Data.MIMETYPE);
            final ContentValues row = new ContentValues();
            long id = 0;
            if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(type)) {
                row.put("name", values.getAsString(ContactsContract.Data.DATA1));
                mDb.update("people", row, "_id = ?", new String[] {person});
            } else if (ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE.equals(type)) {
                row.put("notes", values.getAsString(ContactsContract.Data.DATA1));
                mDb.update("people", row, "_id = ?", new String[] {person});
            } else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(type)) {
                row.put("person", person);
                row.put("lookup", "contact" + person);
                row.put("data1", values.getAsString(ContactsContract.Data.DATA1));
                row.put("data2", values.getAsInteger(ContactsContract.Data.DATA2));
                final Cursor name = mDb.query("people", new String[] {"name"}, "_id = ?", new String[] {person}, null, null, null);
                if (name.moveToFirst()) {
                    row.put("display_name", name.getString(0));
                }
                name.close();
                id = mDb.insert("phones", null, row);
            } else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(type)) {
                row.put("person", person);
                row.put("data", values.getAsString(ContactsContract.Data.DATA1));
                row.put("type", values.getAsInteger(ContactsContract.Data.DATA2));
                id = mDb.insert("emails", null, row);
            }
            getContext().getContentResolver().notifyChange(changed(uri), null);
            return ContentUris.withAppendedId(uri, id);
        }

        @Override
        Uri changed(Uri uri) {
            return ContactsContract.Contacts.CONTENT_URI;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            if ("raw_contacts".equals(uri.getPathSegments().get(0))) {
                final ContentValues contact = new ContentValues();
                contact.put("account_name", values.getAsString(ContactsContract.RawContacts.ACCOUNT_NAME));
                contact.put("account_type", values.getAsString(ContactsContract.RawContacts.ACCOUNT_TYPE));
                return ContentUris.withAppendedId(uri, mDb.insert("people", null, contact));
            }
            if ("data".equals(uri.getPath().substring(1))) {
                return insertData(uri, values);
            }
            if (!values.containsKey("person")) {
                // a number saved on its own is a contact of that name
                final ContentValues contact = new ContentValues();
                contact.put("name", values.getAsString("display_name"));
                values.put("person", mDb.insert("people", null, contact));
            }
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

    /**
     * The same contacts through the old contacts API (content://contacts): people (name, notes),
     * phones (person, number, type), contact_methods (the e-mail addresses: person, kind, data,
     * type) and organizations (none); a URI that ends in a number names the row with that _id.
     */
    public static class LegacyContactsProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            final String table;
            switch (uri.getPathSegments().get(0)) {
                case "people":
                    table = "(SELECT _id, name, notes FROM people)";
                    break;
                case "phones":
                    table = "(SELECT _id, person, data1 AS number, data2 AS type, 0 AS isprimary, display_name AS name FROM phones)";
                    break;
                case "contact_methods":
                    table = "(SELECT _id, person, 1 AS kind, data, type, 0 AS isprimary FROM emails)";
                    break;
                default:
                    table = "(SELECT 0 AS _id, 0 AS person, '' AS company, '' AS title, 0 AS isprimary WHERE 0)";
                    break;
            }
            final String last = uri.getLastPathSegment();
            if (null != last && TextUtils.isDigitsOnly(last)) {
                selection = TextUtils.isEmpty(selection) ? "_id = " + last : "_id = " + last + " AND (" + selection + ")";
            }
            final Cursor cursor = ContactsProvider.sDb.query(table, projection, selection, args, null, null, order);
            cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.Contacts.CONTENT_URI);
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
