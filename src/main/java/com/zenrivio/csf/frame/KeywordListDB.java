/*
 * Stores keyword items in one SQLite table and implements ListStorage with add, clear, delete,
 * list and update operations. Each method opens a database from the shared helper, runs one
 * statement or query, and closes the database and cursor in a finally block. Items are identified
 * by SQLite's implicit rowid, which add and getItems write into mId and the delete and update
 * methods read back. Database errors are caught: add and update then return false, getItems
 * returns what it read, and the others do nothing.
 */
package com.zenrivio.csf.frame;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedList;
import java.util.List;

public class KeywordListDB implements ListStorage<KeywordItem> {
  private static final String SQL_QUERY_TABLE =
    "SELECT rowid, keyword FROM list ORDER BY keyword";
  /**
   * The table declares no key column, so the implicit rowid is the only identifier that delete and
   * update can target.
   */
  private static final String SQL_CREATE_TABLE =
    "CREATE TABLE IF NOT EXISTS list (keyword TEXT NOT NULL);";
  private static final String TABLE_NAME = "list";
  private static final String COLUMN_KEYWORD = "keyword";
  private static final String COLUMN_ROWID = "rowid";
  private static final String EMPTY_STRING = "";

  protected static final int DATABASE_VERSION = 1;
  
  protected final SQLiteOpenHelper mOpenHelper;
  
  protected static class ListSQLiteOpenHelper extends SQLiteOpenHelper {
    public ListSQLiteOpenHelper(Context context, String dbName) {
      super(
          context.getApplicationContext(),
          dbName,
          null, // default factory
          DATABASE_VERSION); 
    }
    
    /**
     * Runs only when the database file is first created; version 1 with an empty onUpgrade means
     * the schema is never migrated.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
      db.execSQL(SQL_CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
  }
  
  public KeywordListDB(Context context, String dbName) {
      mOpenHelper = new ListSQLiteOpenHelper(context, dbName);
  }

  /**
   * Either argument may be null, so finally blocks can call this whether or not opening the
   * database or running the query succeeded.
   */
  private void close(Cursor cc, SQLiteDatabase db) {
      if(null != cc) {
        cc.close();
      }
      if(null != db) {
        db.close();
      }
  }
  
  @Override
  public boolean add(KeywordItem item) {
    SQLiteDatabase db = null;
    
    ContentValues values = new ContentValues();
    values.put(COLUMN_KEYWORD, item.mKeyword);

    boolean added = false;
    
    // Every method opens and closes the database inside this lock on the shared helper, so one
    // thread cannot close the database while another is still using it.
    synchronized (mOpenHelper) {
      try {
        db = mOpenHelper.getWritableDatabase();
        // insert returns the new rowid, or -1 on failure; mId is overwritten in both cases, so a
        // failed add leaves the item with id -1.
        item.mId = db.insert(TABLE_NAME, null, values);
        added = (-1 == item.mId)? false : true;
      } catch (SQLiteException e) {
        // reported to the caller as not added
      } finally {
        close(null, db);
      }
    }
    
    return added;
  }

  @Override
  public void clear() {
    SQLiteDatabase db = null;
    
    synchronized (mOpenHelper) {
      try {
        db = mOpenHelper.getWritableDatabase();
        // A null where clause deletes every row.
        db.delete(TABLE_NAME, null, null);
      } catch (SQLiteException e) {
        // database errors are ignored
      } finally {
        if(null != db) {
          db.close();
        }
      }
    }
  }

  @Override
  public void delete(KeywordItem item) {
    SQLiteDatabase db = null;
    
    synchronized (mOpenHelper) {
      try {
        db = mOpenHelper.getWritableDatabase();
        db.delete(TABLE_NAME, COLUMN_ROWID  + " = " + item.mId, null);
      } catch (SQLiteException e) {
        // database errors are ignored
      } finally {
        if(null != db) {
          db.close();
        }
      }
    }
  }
  
  @Override
  public void delete(KeywordItem[] items) {
    SQLiteDatabase db = null;
    
    synchronized (mOpenHelper) {
      // Builds a clause such as "rowid in (3, 7, 9)": the loop appends each id but the last with a
      // separator, then the last id is appended; a single item gives "rowid in (3)".
      StringBuffer sb = new StringBuffer(COLUMN_ROWID);
      sb.append(" in (");
      for(int i=0; i<items.length-1; i++) {
        sb.append(items[i].mId);
        sb.append(", ");
      }
      sb.append(items[items.length-1].mId);
      sb.append(")");
      
      try {
        db = mOpenHelper.getWritableDatabase();
        db.delete(TABLE_NAME, sb.toString(), null);
      } catch (SQLiteException e) {
        // database errors are ignored
      } finally {
        if(null != db) {
          db.close();
        }
      }
    }
  }

  @Override
  public List<KeywordItem> getItems() {
    SQLiteDatabase db = null;
    Cursor cc = null;
    List<KeywordItem> itemList = new LinkedList<KeywordItem>();
    
    synchronized (mOpenHelper) {
      try {
        db = mOpenHelper.getReadableDatabase();
        cc = db.rawQuery(SQL_QUERY_TABLE, null);
        int idColumnIdx = cc.getColumnIndex(COLUMN_ROWID);
        int keywordColumnIdx = cc.getColumnIndex(COLUMN_KEYWORD);
        while(cc.moveToNext()) {
          KeywordItem item = new KeywordItem();
          item.mId = cc.getLong(idColumnIdx);
          item.mKeyword = cc.getString(keywordColumnIdx);
          // Any null keyword read from the cursor becomes an empty string, so every returned item
          // has a non-null keyword.
          if(null == item.mKeyword) {
            item.mKeyword = EMPTY_STRING;
          }
          itemList.add(item);
        }
      } catch (SQLiteException e) {
        // return the items read so far
      } finally {
        close(cc, db);
      }
    }
    
    return itemList;
  }

  @Override
  public boolean update(KeywordItem item) {
    boolean updated = false;
    
    SQLiteDatabase db = null;
    
    ContentValues values = new ContentValues();
    values.put(COLUMN_KEYWORD, item.mKeyword);

    synchronized (mOpenHelper) {
      Cursor cc = null;
      try {
        db = mOpenHelper.getWritableDatabase();
        // Looks for a different row with the same keyword; for example, with rows 1 "spam" and 2
        // "ad", renaming item 2 to "spam" finds row 1, so row 2 is deleted.
        cc = db.query(TABLE_NAME,
            null, // all columns 
            COLUMN_KEYWORD  + "=? AND " + COLUMN_ROWID + " != ?",
            new String[] { String.valueOf(item.mKeyword), String.valueOf(item.mId) },
            null, // don't group
            null, // don't filter by row groups
            null); // don't order
        // If any other row already holds the new keyword, this item's row is deleted instead of renamed,
        // so the table keeps one row per keyword. Both paths count as updated.
        if(0 == cc.getCount()) {
          int count = db.update(TABLE_NAME, values, COLUMN_ROWID + " = " + item.mId, null);
          // Only exactly one changed row counts as updated; if the rowid no longer exists, count
          // is 0 and false is returned.
          updated = (1 == count);
        } else {
          db.delete(TABLE_NAME, COLUMN_ROWID  + " = " + item.mId, null);
          updated = true; // already has a equal keyword in table
        }
      } catch (SQLiteException e) {
        // reported to the caller as not updated
      } finally {
        close(cc, db);
      }
    }
    
    return updated;
  }

}
