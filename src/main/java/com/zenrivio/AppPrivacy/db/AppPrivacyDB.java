/*
 * Stores two per-package flags, "kept" and "pending OAS", in a single-table SQLite database
 * reached through one process-wide instance. Callers get the instance from getInstance and then
 * call the setters and queries. Each public method takes the helper's monitor, opens the database,
 * works on it and closes it before leaving, so calls from different threads run one after another.
 * Write paths go through writeKept or writePending, which update an existing row or insert a new
 * one. Failures are logged and reported as -1, false or null rather than thrown.
 */
package com.zenrivio.AppPrivacy.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.intel.android.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class AppPrivacyDB
{
   private static final String TAG = "APPrivacyAppDB";
   /**
    * File name handed to the helper, so every instance opens the same database file.
    */
   private static final String DB_NAME = "AP_SDK_DB_";


   /**
    * Opens the database and also serves as the lock that every public method synchronizes on.
    */
   private APPrivacyAppDBHelper mDBHelper;
   private Context mContext;


   protected static final String APP_INFO_TABLE_NAME = "AppInfoBrief";
   protected static final String COLUMN_PKG = "pkg";
   protected static final String COLUMN_PEND_OAS = "pendOas";
   protected static final String COLUMN_KEPT = "kept";
   protected static final String INDEX_PKG = "pkgIndex";
   protected static final int DATABASE_VERSION = 1;

   /**
    * Each row is keyed by package name, and both flag columns default to 0. A row created by
    * setting one flag therefore reads as false for the other.
    */
   private final static String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + APP_INFO_TABLE_NAME + " (" + COLUMN_PKG
         + " TEXT PRIMARY KEY, " + COLUMN_PEND_OAS + " INTEGER NOT NULL DEFAULT 0, " + COLUMN_KEPT
         + " INTEGER NOT NULL DEFAULT 0);" + "CREATE UNIQUE INDEX IF NOT EXISTS " + INDEX_PKG + " ON " + APP_INFO_TABLE_NAME
         + "(" + COLUMN_PKG + "); ";


   /**
    * Set once by getInstance and kept for the life of the process.
    */
   private static AppPrivacyDB sInstance;

   private AppPrivacyDB(Context context)
   {
      // Only the application context is kept, so the long-lived singleton does not hold on to a
      // shorter-lived context that was passed in.
      mContext = context.getApplicationContext();
      mDBHelper = new APPrivacyAppDBHelper(mContext, DB_NAME);
   }

   /**
    * Thin SQLiteOpenHelper that creates the schema on first open and can drop and recreate the
    * table on request.
    */
   protected static class APPrivacyAppDBHelper extends SQLiteOpenHelper
   {


      public APPrivacyAppDBHelper(Context context, String name)
      {
         super(context.getApplicationContext(), name, null, DATABASE_VERSION);
      }

      @Override
      public void onCreate(SQLiteDatabase db)
      {
         // Runs only when the database file is first created at DATABASE_VERSION.
         createTable(db);
      }

      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
      {
      }

      /**
       * Uses the IF EXISTS form, so calling it on a database without the table does not fail.
       */
      public void removeTable(SQLiteDatabase db)
      {
         // drop the table if it exists.
         String cmd = SQL_DROP_TABLE + APP_INFO_TABLE_NAME;
         db.execSQL(cmd);
      }

      public void createTable(SQLiteDatabase db)
      {
         db.execSQL(SQL_CREATE_TABLE);
      }

      private final static String SQL_DROP_TABLE = "DROP TABLE IF EXISTS ";
   }

   /**
    * Synchronized so concurrent first calls build a single instance. A null context before the
    * first creation returns null, and once the instance exists any later context is ignored.
    */
   public static synchronized AppPrivacyDB getInstance(Context context)
   {
      if (sInstance == null && context != null)
      {
         sInstance = new AppPrivacyDB(context);
      }

      return sInstance;
   }

   /**
    * Returns 0 when the flag was written and -1 for a null or empty package or any failure.
    * writeKept reduces the row id or count to that 0/-1 form.
    */
   public long setKept(String pkg, boolean isKept)
   {
      long result = -1;
      if (pkg == null || pkg.length() <= 0)
      {
         return result;
      }

      // Holding the helper's monitor keeps this open/write/close sequence from overlapping another
      // method's, which would otherwise close the database under it.
      synchronized (mDBHelper)
      {
         SQLiteDatabase db = null;
         try
         {
            db = mDBHelper.getWritableDatabase();
            if (db != null)
            {
               result = writeKept(db, pkg, isKept);
            }
         }
         catch (Exception e)
         {
            Logger.error(TAG, "add record failed", e);
         }
         finally
         {
            if (db != null)
            {
               db.close();
            }
         }
      }

      return result;
   }

   /**
    * Applies one flag value to many packages as a single all-or-nothing transaction. For example,
    * with three packages where the second is empty, the loop stops at the second, nothing is
    * committed and -1 is returned. A null or empty list also returns -1 without touching the
    * database.
    */
   public long setKept(List<String> pkgs, boolean isKept)
   {
      long result = -1;
      if (pkgs == null || pkgs.size() <= 0)
      {
         return result;
      }

      synchronized (mDBHelper)
      {
         SQLiteDatabase db = null;
         try
         {
            db = mDBHelper.getWritableDatabase();
            if (db != null)
            {
               db.beginTransaction();
               for (String pkg : pkgs)
               {
                  result = writeKept(db, pkg, isKept);
                  if (result < 0)
                  {
                     // Stopping at the first failure leaves result negative, so the commit below
                     // is skipped.
                     break;
                  }
               }
               if (result >= 0)
               {
                  db.setTransactionSuccessful();
               }
            }
         }
         catch (Exception e)
         {
            Logger.error(TAG, "add records failed", e);
         }
         finally
         {
            if (db != null)
            {
               // Without setTransactionSuccessful this rolls back every write made in the loop.
               // Ending the transaction must come before close.
               db.endTransaction();
               db.close();
            }
         }
      }

      return result;
   }

   /**
    * Upsert for the kept flag. It looks the package up first, then updates the existing row or
    * inserts a new one with pendOas at its default. Insert returns -1 on error, and any other
    * outcome is folded to 0. Update returns a row count, so a match that changes no rows still
    * reports 0.
    */
   private long writeKept(SQLiteDatabase db, String pkg, boolean isKept)
   {
      long result = -1;
      if (pkg == null || pkg.length() <= 0)
      {
         return result;
      }

      ContentValues values = new ContentValues();
      values.put(COLUMN_PKG, pkg);
      values.put(COLUMN_KEPT, isKept ? 1 : 0);

      Cursor cur = null;
      try
      {
         cur = db.rawQuery("select " + COLUMN_KEPT + " from " + APP_INFO_TABLE_NAME + " where " + COLUMN_PKG + "=?",
               new String[]
               { pkg });

         if (cur != null)
         {
            if (cur.moveToFirst())
            {
               result = db.update(APP_INFO_TABLE_NAME, values, COLUMN_PKG + "=?", new String[]
                     { pkg });
            }
            else
            {
               result = db.insert(APP_INFO_TABLE_NAME, null, values);
            }
         }
      }
      catch (Exception e)
      {
         Logger.error(TAG, "writeKept()", e);
      }
      finally
      {
         if (cur != null)
         {
            cur.close();
         }
      }

      // Exceptions inside the lookup are caught here, so a failed write shows up to the caller
      // only as -1.
      return result < 0 ? -1 : 0;
   }

   /**
    * Returns true only when a row exists and its kept column is exactly 1. A missing row or an
    * error reads as false.
    */
   public boolean isKept(String pkg)
   {
      boolean isKept = false;

      synchronized (mDBHelper)
      {
         SQLiteDatabase db = null;
         Cursor cur = null;
         try
         {
            db = mDBHelper.getReadableDatabase();
            if (db != null)
            {
               cur = db.rawQuery("select " + COLUMN_KEPT + " from " + APP_INFO_TABLE_NAME + " where " + COLUMN_PKG
                     + "=?", new String[]
                     { String.valueOf(pkg) });
               if (cur != null && cur.moveToFirst())
               {
                  isKept = cur.getInt(cur.getColumnIndex(COLUMN_KEPT)) == 1;
               }
            }
         }
         catch (Exception e)
         {
            Logger.error(TAG, "get record failed", e);
         }
         finally
         {
            if (cur != null)
            {
               cur.close();
            }

            if (db != null)
            {
               db.close();
            }
         }
      }

      return isKept;
   }

   /**
    * Lists every package whose kept flag is 1. It returns null, not an empty list, when no row
    * matches or the query fails.
    */
   public List<String> getKeptList()
   {
      List<String> list = null;

      synchronized (mDBHelper)
      {
         SQLiteDatabase db = null;
         Cursor cur = null;
         try
         {
            db = mDBHelper.getReadableDatabase();
            if (db != null)
            {
               cur = db.rawQuery("select " + COLUMN_PKG + " from " + APP_INFO_TABLE_NAME + " where " + COLUMN_KEPT
                     + "='1'", null);
               if (cur != null && cur.moveToFirst())
               {
                  // The list is created only after moveToFirst finds a row, which is why an empty
                  // result stays null.
                  list = new ArrayList<String>();
                  do
                  {
                     String pkg = cur.getString(cur.getColumnIndex(COLUMN_PKG));
                     list.add(pkg);
                  }
                  while (cur.moveToNext());
               }
            }
         }
         catch (Exception e)
         {
            Logger.error(TAG, "get record failed", e);
         }
         finally
         {
            if (cur != null)
            {
               cur.close();
            }
            if (db != null)
            {
               db.close();
            }
         }
      }

      return list;
   }

   /**
    * The boolean is written as the pending flag through writePending. The result is that method's
    * row id or update count, or -1 for a null or empty package or an exception.
    */
   public long setOasPending(String pkg, boolean isInstall)
   {
      long result = -1;

      if (pkg == null || pkg.length() <= 0)
      {
         return result;
      }

      synchronized (mDBHelper)
      {
         SQLiteDatabase db = null;
         try
         {
            db = mDBHelper.getWritableDatabase();
            if (db != null)
            {
               result = writePending(db, pkg, isInstall);
            }
         }
         catch (Exception e)
         {
            Logger.error(TAG, "add record failed", e);
         }
         finally
         {
            if (db != null)
            {
               db.close();
            }
         }
      }

      return result;
   }

   /**
    * Reads the pending flag. It is false for a null or empty package, a missing row or an error.
    */
   public boolean isOasPending(String pkg)
   {
      boolean isPending = false;

      if (pkg == null || pkg.length() <= 0)
      {
         return isPending;
      }

      synchronized (mDBHelper)
      {
         SQLiteDatabase db = null;
         Cursor cur = null;
         try
         {
            db = mDBHelper.getReadableDatabase();
            if (db != null)
            {
               cur = db.rawQuery("select " + COLUMN_PEND_OAS + " from " + APP_INFO_TABLE_NAME + " where " + COLUMN_PKG
                     + "=?", new String[]
                     { pkg });
               if (cur != null && cur.moveToFirst())
               {
                  isPending = cur.getInt(cur.getColumnIndex(COLUMN_PEND_OAS)) == 1;
               }
            }
         }
         catch (Exception e)
         {
            Logger.error(TAG, "get record failed", e);
         }
         finally
         {
            if (cur != null)
            {
               cur.close();
            }

            if (db != null)
            {
               db.close();
            }
         }
      }

      return isPending;
   }

   /**
    * Upsert for the pending flag, using a count query to decide between update and insert. On the
    * insert path, kept takes its default 0.
    */
   private long writePending(SQLiteDatabase db, String pkg, boolean isPending)
   {
      long result = -1;
      ContentValues values = new ContentValues();
      values.put(COLUMN_PEND_OAS, isPending ? 1 : 0);

      boolean isRecordExist = false;
      // The count is aliased as record_count so it can be fetched by column name below.
      String countCmd = "select count(*) record_count from " + APP_INFO_TABLE_NAME + " where " + COLUMN_PKG + "=?";

      Cursor cur = db.rawQuery(countCmd, new String[]
            { pkg });
      if (cur != null)
      {
         try
         {
            if (cur.moveToFirst() && cur.getInt(cur.getColumnIndex("record_count")) > 0)
            {
               isRecordExist = true;
            }
         }
         finally
         {
            cur.close();
         }
      }

      if (isRecordExist)
      {
         result = db.update(APP_INFO_TABLE_NAME, values, COLUMN_PKG + "=?", new String[]
               { pkg });
         // An update that touches no rows is treated as a failure. Insert already returns -1
         // itself on error.
         if (result <= 0)
         {
            result = -1;
         }
      }
      else
      {

         // The key is added only for insert, because the update path selects the row through the
         // where clause instead.
         values.put(COLUMN_PKG, pkg);
         result = db.insert(APP_INFO_TABLE_NAME, null, values);
      }

      return result;
   }

   /**
    * Deletes the row for one package and returns the number of rows removed: 0 if none matched, -1
    * on failure. A null package becomes the text "null" here as well.
    */
   public long remove(String pkg)
   {
      long result = -1;
      synchronized (mDBHelper)
      {
         SQLiteDatabase db = null;
         try
         {
            db = mDBHelper.getWritableDatabase();
            if (db != null)
            {
               result = db.delete(APP_INFO_TABLE_NAME, COLUMN_PKG + "=?", new String[]
                     { String.valueOf(pkg) });
            }
         }
         catch (Exception e)
         {
            Logger.error(TAG, "remove record failed", e);
         }
         finally
         {
            if (db != null)
            {
               db.close();
            }
         }
      }

      return result;
   }

   /**
    * Counts all rows, whatever their flags, and returns -1 if the query fails.
    */
   public long getAppCount()
   {
      long result = -1;

      synchronized (mDBHelper)
      {
         SQLiteDatabase db = null;
         Cursor cur = null;
         try
         {
            db = mDBHelper.getReadableDatabase();
            if (db != null)
            {
               cur = db.rawQuery("select count(*) record_count from " + APP_INFO_TABLE_NAME, null);

               if (cur != null && cur.moveToFirst())
               {
                  result = cur.getInt(cur.getColumnIndex("record_count"));
               }
            }
         }
         catch (Exception e)
         {
            Logger.error(TAG, "get record failed", e);
         }
         finally
         {
            if (cur != null)
            {
               cur.close();
            }
            if (db != null)
            {
               db.close();
            }
         }
      }

      return result;
   }

   /**
    * Deletes every row while keeping the table. With a null where clause, delete returns the
    * number of rows removed.
    */
   public long emptyAppData()
   {

      long result = -1;
      synchronized (mDBHelper)
      {
         SQLiteDatabase db = null;
         try
         {
            db = mDBHelper.getWritableDatabase();
            if (db != null)
            {
               result = db.delete(APP_INFO_TABLE_NAME, null, null);
            }
         }
         catch (Exception e)
         {
            Logger.error(TAG, "Empty table failed", e);
         }
         finally
         {
            if (db != null)
            {
               db.close();
            }
         }
      }

      return result;
   }

   /**
    * Drops and recreates the table inside one transaction, so a failure in either step is rolled
    * back and the old table survives. Unlike emptyAppData, it also rebuilds the schema.
    */
   public void resetDB()
   {
      synchronized (mDBHelper)
      {
         SQLiteDatabase db = null;
         try
         {
            db = mDBHelper.getWritableDatabase();
            if (db != null)
            {
               // The transaction has to start before the drop so that the drop and the create
               // commit together.
               db.beginTransaction();
               mDBHelper.removeTable(db);
               mDBHelper.createTable(db);
               db.setTransactionSuccessful();
            }
         }
         catch (Exception e)
         {
            Logger.error(TAG, "Reset DB failed", e);
         }
         finally
         {
            if (db != null)
            {
               db.endTransaction();
               db.close();
            }
         }
      }

   }
}
