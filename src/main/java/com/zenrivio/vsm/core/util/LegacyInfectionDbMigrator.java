/*
 * Imports infection records from a legacy SQLite database named INFECTIONDB into ThreatManager,
 * then drops its table and deletes the file. migrate is the entry point. doMigration reads each
 * row's class, obj and malware columns, and createThreatFromString picks a scan-object builder by
 * class name. createInfectionFromString parses the malware string into an Infection, and
 * infection2Threat maps that to a Threat, which is then reported. Rows that cannot be parsed are
 * skipped, and migrate swallows any exception, so callers get no signal of success or failure.
 */
package com.zenrivio.vsm.core.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ScanObj;
import com.zenrivio.dsf.scan.core.Threat;
import com.zenrivio.dsf.threat.ThreatManager;
import com.zenrivio.engine.Infection;

import java.io.File;

public final class LegacyInfectionDbMigrator {
    private static final String TAG = "LegacyInfectionDbMigrator";
    private static final String SEPARATOR = ":";
    private static final String INFECTION_DB_NAME = "INFECTIONDB";

    /**
     * Minimal ScanObj carrying only a content type, an ID and a display name, which is all
     * infection2Threat reads. Its data, object-type and URI accessors throw
     * UnsupportedOperationException, so it must not reach code that calls them.
     */
    private static class DummyScanObj extends ScanObj {
        private final String mID;
        private final String mDisplayName;

        public DummyScanObj(final String type, final String id,
                final String displayName) {
            super(type);
            mID = id;
            mDisplayName = displayName;
        }

        @Override
        public byte[] getData() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getDisplayName() {
            return mDisplayName;
        }

        @Override
        public String getID() {
            return mID;
        }

        @Override
        public DataType getObjType() {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getURI() {
            throw new UnsupportedOperationException();
        }
    }

    // Parses a record of five separator-delimited fields; the last field takes the rest of the string.
    private static Infection createInfectionFromString(final String data) {
        if (data == null) {
            return null;
        }

        String name = null;
        String variant = null;
        String path = null;
        String type = null;
        String objId = null;
        try {
            int head = 0;
            // For "Name:Var:5:12:obj" this yields name "Name", variant "Var", type "5", path "12"
            // and objId "obj". Any further separators stay inside objId.
            int tail = data.indexOf(SEPARATOR);
            if (tail < 0) {
                return null;
            }

            name = data.substring(head, tail);
            head = tail + SEPARATOR.length();

            tail = data.indexOf(SEPARATOR, head);
            if (tail < 0) {
                return null;
            }
            // An empty second field, as in "Name::5:12:obj", leaves variant null rather than an
            // empty string.
            if (tail > head) {
                variant = data.substring(head, tail);
            }

            head = tail + SEPARATOR.length();
            tail = data.indexOf(SEPARATOR, head);
            if (tail < 0) {
                return null;
            }
            type = data.substring(head, tail);

            head = tail + SEPARATOR.length();
            tail = data.indexOf(SEPARATOR, head);
            if (tail < 0) {
                return null;
            }
            path = data.substring(head, tail);

            head = tail + SEPARATOR.length();
            objId = data.substring(head);
            if (name == null || type == null || path == null) {
                return null;
            }

            // A non-numeric type or path field makes parseInt throw NumberFormatException, which
            // the catch below turns into null, so the row is skipped.
            return new Infection(objId, name, variant, Integer.parseInt(path),
                    Integer.parseInt(type), 1 << 5);
        } catch (Exception e) {
            return null;
        }
    }

    private static Threat createThreatFromString(final Context context,
            final String className, final String objID, final String infection) {
        ScanObj scanObj = null;

        // A null class column makes equals throw here; that aborts the whole migration inside
        // migrate, before the table is dropped.
        if (className.equals("com.zenrivio.vsmandroid.PackageScanObj")) {
            scanObj = getPackageObj(context, objID);
        } else if (className.equals(
                "com.zenrivio.vsm.ext.extensions.partner.modules.scanner.FileBaseScanObj")) {
            scanObj = getFileObj(context, objID);
        } else {
            if (Logger.isLoggable(TAG, Log.WARN)) {
                Logger.warn(TAG, "Infection Class not supported: " + className);
            }
        }

        // Only the two recognised class names produce a scan object; any other class, or a malware
        // string that fails to parse, returns null, and the caller skips the row.
        if (scanObj != null) {
            final Infection infection_ = createInfectionFromString(infection);
            if (infection_ != null) {
                return infection2Threat(scanObj, infection_);
            }
        }

        return null;
    }

    @SuppressLint("NewApi")
    private static void doMigration(final Context context) {
        final File dbFile = context.getDatabasePath(INFECTION_DB_NAME);
        if (!dbFile.exists()) {
            Logger.info(TAG, "No legacy infection db found. No need to migrate.");
            return;
        }

        final SQLiteDatabase db;
        try {
            // The read pass opens the file read-only. If it cannot be opened, the migration ends
            // quietly and the file is left in place.
            db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            return;
        }

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.info(TAG, "Legacy infection db found at "
                    + dbFile.getAbsolutePath());
        }

        final Cursor cursor;
        try {
            // A missing infection table makes rawQuery throw. The database is closed before the
            // exception is rethrown, migrate swallows it, and the file stays.
            cursor = db.rawQuery("SELECT class,obj,malware FROM infection", null);
        } catch (SQLiteException e) {
            db.close();
            throw e;
        }
        try {
            // On an empty result, moveToFirst leaves isAfterLast true, so no threat is reported.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                final Threat threat = createThreatFromString(
                        context,
                        cursor.getString(cursor.getColumnIndex("class")),
                        cursor.getString(cursor.getColumnIndex("obj")),
                        cursor.getString(cursor.getColumnIndex("malware")));
                if (threat != null) {
                    ThreatManager.getInstance().reportThreat(threat);
                }
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        db.close();

        SQLiteDatabase mdb = null;
        try {
            mdb = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLiteException e) {
        }
        // The table is dropped before the file is deleted. If deletion later fails, a following
        // run finds no infection table, its query throws, and the same threats are not reported
        // twice.
        mdb.execSQL("DROP TABLE infection");
        mdb.close();

        try {
            // SQLiteDatabase.deleteDatabase exists only from API level 16. On older systems the
            // call raises NoSuchMethodError, which is caught below and leaves the now table-less
            // file on disk.
            SQLiteDatabase.deleteDatabase(dbFile);
        } catch (Exception e) {
            Logger.error(TAG, "Exception", e);
        } catch (NoSuchMethodError e) {
            Logger.error(TAG, "Exception", e);
        }
    }

    private static ScanObj getFileObj(final Context context, final String path) {
        // The file path serves as both the ID and the display name.
        return new DummyScanObj(ContentType.FILE.getTypeString(), path, path);
    }

    private static ScanObj getPackageObj(final Context context,
            final String objId) {
        if (objId == null) {
            return null;
        }

        String pkgName = null;
        String pkgTitle = null;
        try {
            // An objId with no separator is a bare package name, and its title is taken from the
            // installed app's label. If the package is not installed, the title falls back to the
            // name itself.
            final int tail = objId.indexOf(SEPARATOR);
            if (tail < 0) {
                pkgName = objId;
                try {
                    final PackageManager pm = context.getPackageManager();
                    final PackageInfo pkgInfo = pm.getPackageInfo(pkgName, 0);
                    if (pkgInfo != null) {
                        pkgTitle = pkgInfo.applicationInfo.loadLabel(pm)
                                .toString();
                    } else {
                        pkgTitle = pkgName;
                    }
                } catch (Exception e) {
                    pkgTitle = pkgName;
                }
            } else {
                // With a separator, the string splits at the first one. "com.example.app:My App"
                // gives name "com.example.app" and title "My App", and later colons stay in the
                // title.
                pkgName = objId.substring(0, tail);
                pkgTitle = objId.substring(tail + SEPARATOR.length());
            }
            return new DummyScanObj(ContentType.APP.getTypeString(), pkgName,
                    pkgTitle);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Maps numeric types 1 to 8 onto Threat types and anything else onto Other, the same mapping
     * as ThreatUtils.TypeFromVirusToThreat.
     */
    private static Threat infection2Threat(final ScanObj scanObj,
            final Infection infection) {
        Threat.Type type;
        switch (infection.getType()) {
        case 1:
            type = Threat.Type.Malware;
            break;
        case 2:
            type = Threat.Type.Spam;
            break;
        case 3:
            type = Threat.Type.PUP;
            break;
        case 4:
            type = Threat.Type.Phishing;
            break;
        case 5:
            type = Threat.Type.Virus;
            break;
        case 6:
            type = Threat.Type.Trojan;
            break;
        case 7:
            type = Threat.Type.Exploit;
            break;
        case 8:
            type = Threat.Type.Suspicious;
            break;
        default:
            type = Threat.Type.Other;
            break;
        }

        // Integer.MIN_VALUE goes in the argument where ThreatUtils.createThreatFromReputation
        // passes its source.
        return Threat.create(scanObj.getContentType(), scanObj.getID(), type,
                infection.getName(), infection.getVariant(),
                infection.getPath(), Integer.MIN_VALUE,
                scanObj.getDisplayName());
    }

    public static void migrate(final Context context) {
        try {
            // Any Exception is swallowed, including a NullPointerException from a null context
            // here.
            doMigration(context.getApplicationContext());
        } catch (Exception e) {
            // Intended blank
        }
    }
}
