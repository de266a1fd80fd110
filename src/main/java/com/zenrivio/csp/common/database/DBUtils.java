package com.zenrivio.csp.common.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrivio.csp.common.logging.CloudLogger;
import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.service.CSPClientService;

import java.util.ArrayList;

/**
 * This class contains all methods and local classes to be used by CSP for database activities.
 *
 */
public class DBUtils {
	private static final String TAG = "DBUtils";//$NON-NLS-1$

	/**
	 * This method creates a DB in CSP data folder.<br> 
	 * Also creates the tables in new DB by executing the <b>sql</b> queries supplied.
	 *
	 * @param context the context
	 * @param tempDBName the temp db name
	 * @param sql the sql
	 */
	public static void createTempDB(Context context, String tempDBName, String[] sql) {
		// Creates the file and runs sql only if the file does not exist yet. An existing file of
		// version 1 is opened and closed untouched.
		SQLiteDatabase db = null;
		
		try {
			DBOpenHelper dbHelper = new DBOpenHelper(context, tempDBName, 1, sql);
			db = dbHelper.getWritableDatabase();
			
		} catch (Exception exp) {
			CloudLogger.getInstance(context).e(TAG, "Exception at createTempDB : "+exp.getMessage());
		} finally {
			if (db != null && db.isOpen()) {
				db.close();
			}
		}
	}
	
	/**
	 * This method executes the query supplied and returns a 2-D array
	 *
	 * @param query query
	 * @param whereArgs whereArgs
	 * @param db db
	 * @return array of string
	 */
	private static String[][] getRecordsInternal(String query, String[] whereArgs, SQLiteDatabase db) {
		String[][] arrRows = null;
		Cursor records = null;
		
		try {
			// Locks on the database object itself, so it only excludes other code that locks the
			// same instance.
			synchronized(db) {
				records =  db.rawQuery(query, whereArgs);
				int iColCount = records.getColumnCount();
				
				if (null != records && records.moveToFirst()) {
					ArrayList<String[]> listRow = new ArrayList<String[]>();
					
					do {
						ArrayList<String> listCol  = new ArrayList<String>();
						int iCols = records.getColumnCount();
						String str;

						for (int col = 0; col < iCols; col++) {
							str = records.getString(col);
							// NULL becomes "", so merged rows get empty strings where the source
							// held NULL.
							if (null == str) {
								str = ""; //$NON-NLS-1$
							}
							listCol.add(str);
						}
						listRow.add(listCol.toArray(new String[listCol.size()]));

					} while (records.moveToNext());

					// Returns null both when the query yields no rows and on an error. Three rows
					// of two columns give a String[3][2].
					arrRows = listRow.toArray(new String[listRow.size()][iColCount]);
				}
			}
		} catch (Exception e) {
			Tracer.e(TAG, "Exception in getRecord :" + e.getMessage()); //$NON-NLS-1$
			arrRows = null;

		} finally { 
			if (records != null && !records.isClosed()) {
				records.close();
			}
		}

		return arrRows;
	}

	/**
	 * This method returns column names of a specified table
	 *
	 * @param db db
	 * @param tableName tableName
	 * @return column names as an array
	 */
	private static String[] getTableColumnNames(SQLiteDatabase db, String tableName) {
		Cursor records = null;
		String[] arrColumns = null;
		
		try {
			synchronized(db) {
				// The whole table is selected only to read its column names; no row is read.
				records = db.query(tableName, null, null, null, null, null, null);
				arrColumns = records.getColumnNames();
			}
		} catch (Exception exp) {
			Tracer.e(TAG, "Exception while getting column names from DB table  : "+exp.getMessage());
		} finally { 
			if (records != null && !records.isClosed()) {
				records.close();
			}
		}
		
		return arrColumns;
	}
	
	/**
	 * This method executes a query to get all table names in the DB.
	 *
	 * @param db db
	 * @return list of strings containing the table names
	 */
	private static ArrayList<String> getTableNames(SQLiteDatabase db) {
		Cursor cursor = null;
		ArrayList<String> listTables = new ArrayList<String>();
		// The result includes android_metadata and any internal SQLite tables.
		String sql = "SELECT name FROM sqlite_master WHERE type='table'";
		
		try {
			synchronized(db) {
				
				cursor = db.rawQuery(sql, null);
				
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						listTables.add(cursor.getString(0));
						cursor.moveToNext();
				    }
				}
				
			}
		} catch (Exception exp) {
			Tracer.e(TAG, "Exception while getting table names from DB : "+exp.getMessage());
		} finally { 
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return listTables;
	}
	
	/**
	 * This method attempts to append tables from tempDB to CspDatabase.
	 * For DB merge to happen, a common table must be present in both DBs and
	 * both tables must have at least 1 common column.
	 *
	 * @param context the context
	 * @param tempDBName the temp db name
	 * @return true unless an exception occurred while merging
	 */
	public static boolean mergeDB(Context context, String tempDBName) {
		CspDatabase cspDb = new CspDatabase();
		Cursor cursor = null;
		ArrayList<String> listTablesDB1;
		ArrayList<String> listTablesDB2;
		String[] arrCols1;
		String[] arrCols2;
		boolean bRet = false;
		SQLiteDatabase tempdb = null;
		
		try {
			//Open the DB which is passed to the app as plugin. this will be merged to parent device DB
			DBOpenHelper dbHelper = new DBOpenHelper(CSPClientService.mContext, tempDBName, 1, null);
			// The helper was built with CSPClientService.mContext, not the context argument.
			// Having no SQL, it creates a missing file empty, so nothing is merged.
			tempdb = dbHelper.getWritableDatabase();
			listTablesDB1 = getTableNames(tempdb);

			// Reset before opening so the count starts at 1 and the final closeDB really closes
			// the file. Other holders of the old handle find it closed.
			cspDb.resetDBConnection(context);
			//Open CspDB
			cspDb.openDB(context);
			SQLiteDatabase db = cspDb.getDb();
			listTablesDB2 = getTableNames(db);

			//Loop through all tables, don't copy tb_keystore, tb_policy, tb_cspinstrumentation tables
			for (String t1: listTablesDB1) {
				// android_metadata holds the locale row that Android writes into each database it
				// opens.
				if ((0 != t1.compareTo("tb_keystore")) && (0 != t1.compareTo("tb_policy")) &&
						(0 != t1.compareTo("android_metadata")) && //$NON-NLS-1$
						(0 != t1.compareTo("tb_cspinstrumentation"))) {

					for (String t2: listTablesDB2) {
						//For each table to merge, make sure it exists in both DBs
						if (0 == t1.compareTo(t2)) {
							
							arrCols1 = getTableColumnNames(tempdb, t1);
							if (null != arrCols1) {
								
								arrCols2 = getTableColumnNames(db, t2);
								
								if (null != arrCols2) {
									//for each table to merge, get common columns in 2 tables
									//(child, destination)
									ArrayList<String> listCommonCols = new ArrayList<String>();
									
									// Common columns keep the temp table's order, which must match
									// listColumns when values are paired below.
									for(String c1 : arrCols1) {
										for(String c2 : arrCols2) {
											if (0 == c1.compareTo(c2)) {
												listCommonCols.add(c1);
												break;
											}
										}
									}
									//Get all rows from table in tempDB and insert them in destination table CspDB
									StringBuilder sqlSelect = new StringBuilder();
									sqlSelect.append("SELECT "); //$NON-NLS-1$
									
									ArrayList<String> listColumns = new ArrayList<String>();
									ContentValues values = new ContentValues();
									
									for (String c : listCommonCols) {
										// For common columns appid and ttl this builds "SELECT
										// appid,ttl FROM tb_servicediscovery". With no common
										// column the statement is invalid; the query logs and
										// returns null, so the table is skipped.
										sqlSelect.append(c+","); //$NON-NLS-1$
										listColumns.add(c);
									}
									
									//Delete last comma
									sqlSelect.deleteCharAt(sqlSelect.length() - 1);
									sqlSelect.append(" FROM "+t1); //$NON-NLS-1$

									String[][] arrRows = getRecordsInternal(sqlSelect.toString(), null, tempdb);

									if (null != arrRows) {
										
										for (int iCol = 0; iCol < arrRows.length; iCol++) {
											
											String[] arrValues = arrRows[iCol];
											if (arrValues.length == listColumns.size()) {
												
												values = new ContentValues();
												
												for (int iRow = 0; iRow < arrValues.length; iRow++) {
													// Rows are added with plain insert. A row whose
													// UNIQUE value already exists is rejected and
													// skipped, and nothing is replaced.
													values.put(listColumns.get(iRow), arrValues[iRow]);
												}	
												//Insert the new row in destination table
												cspDb.insertRecord(t1, values);
											}
										}
									}
								}
							}
							
							//Found the table in DB2. End inner loop
							break;
						}
					}
				}
			}
			
			//Update ttl of service discovery table to expire it
			ContentValues values = new ContentValues();
			values.put("ttl", "0"); //$NON-NLS-1$
			// A null where clause updates every row, including rows just merged.
			cspDb.updateRecord("tb_servicediscovery", values, null, null);
			// True even if tables were skipped or inserts rejected; only an exception gives false.
			bRet = true;
			
		} catch (Exception e) {
			CloudLogger.getInstance(context).e(TAG, "mergeDB() - Exception at mergeDB : "+e.getMessage());
			bRet = false;
			
		} finally { 
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (tempdb != null && tempdb.isOpen()) {
				tempdb.close();
			}
			// Releases the open made above. With the count at 1, this closes the shared
			// connection.
			if (cspDb != null) {
				cspDb.closeDB();
			}
		}
		
		return bRet;
	}
	
	/**
	 * Class represents DB Open Helper for opening DB at given input path
	 *
	 */
	private static class DBOpenHelper extends SQLiteOpenHelper {
		/**
		 * onCreate runs only when the file is new. With null SQL, the new file has no tables.
		 */
		String[] mSQL = null;
		public DBOpenHelper(Context context, String dbName, int version, String[] sql) {
			super(context, dbName, null, version);
			mSQL = sql;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				if (null != mSQL && mSQL.length > 0) {
					for(String sql : mSQL) {
						db.execSQL(sql);
					}
				}	
			} catch(Exception exp) {
				Tracer.e(TAG, "Exception in onCreate :" + exp.getMessage()); //$NON-NLS-1$
				throw new RuntimeException(exp);
			}
		}

		/* (non-Javadoc)
		 * @see android.database.sqlite.SQLiteOpenHelper#
		 * onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
		 */

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}
	}
}
