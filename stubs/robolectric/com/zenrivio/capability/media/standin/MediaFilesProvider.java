// Stand-in for the device's media store files table (content://media/external/file) and its media scanner, which Robolectric lacks: test sources only.
package com.zenrivio.capability.media.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * One table (_id, _data, mime_type, date_added, date_modified) in an in-memory database. {@link #install()} registers it for
 * the application of the current test; {@link #scan(Context, File)} adds a file the way the media
 * scanner does when a file is written to shared storage, and tells the observers of the files URI.
 */
public class MediaFilesProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    public static void install() {
        Robolectric.setupContentProvider(MediaFilesProvider.class, MediaStore.AUTHORITY);
    }

    /** The media scanner's record of a new file: its path and, from its extension, its MIME type. */
    public static Uri scan(Context context, File file) {
        String name = file.getName();
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("mime_type", MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));
        values.put("date_added", System.currentTimeMillis() / 1000);
        values.put("date_modified", file.lastModified() / 1000);
        return context.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, mime_type TEXT, date_added INTEGER, date_modified INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return mDb.query("files", projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = ContentUris.withAppendedId(uri, mDb.insert("files", null, values));
        getContext().getContentResolver().notifyChange(uri, null);
        return row;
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
