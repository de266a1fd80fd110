/*
 * Holds the SQLite schema for the infect_rep table as string constants: table and column names, a
 * column list, a CREATE statement and an ALTER statement that adds the record-IDs column. Every
 * statement is built from the column constants, so renaming one constant changes all of them
 * together.
 */
package com.zenrivio.cloudscan.mc20;

final class InfectTable {
	
	public static final String INFECT_TABLE_NAME = "infect_rep";
	
	
	public static final String INFECT_COLUMN_HASH = "hash";
	public static final String INFECT_COLUMN_NAME = "name";
	public static final String INFECT_COLUMN_TYPE = "type";
	public static final String INFECT_COLUMN_SIZE = "size";
	public static final String INFECT_COLUMN_VER_CODE = "ver_code";
	public static final String INFECT_COLUMN_DETECT_SRC = "src";
	public static final String INFECT_COLUMN_SCAN_TYPE = "scan_type";
	public static final String INFECT_COLUMN_MAL_TYPE = "mal_type";
	public static final String INFECT_COLUMN_DAT_MAL_TYPE = "dat_mal_type";
	public static final String INFECT_COLUMN_RECORDIDS = "dat_recordids";
	public static final String INFECT_COLUMN_DAT_ID = "dat_id";
	public static final String INFECT_COLUMN_DAT_VER = "dat_ver";
	public static final String INFECT_COLUMN_MAL_NAME = "mal_name";
	public static final String INFECT_COLUMN_DAT_MAL_NAME = "dat_mal_name";

	
	public static final int INFECT_REPORT_COUNT_MAX = 100;
	/**
	 * Lists all 14 columns, but in a different order from the CREATE statement, with name first
	 * and hash third. Cursor reads by index must follow this order. The leading space means it can
	 * be appended directly after a keyword.
	 */
	public static final String INFECT_REPORT_FIELD =
			" " +
			INFECT_COLUMN_NAME + ", " + 
			INFECT_COLUMN_TYPE + ", " + 
			INFECT_COLUMN_HASH + ", " + 
			INFECT_COLUMN_SIZE + ", " + 
			INFECT_COLUMN_VER_CODE + ", " + 
			INFECT_COLUMN_DETECT_SRC + ", " + 
			INFECT_COLUMN_SCAN_TYPE + ", " + 
			INFECT_COLUMN_MAL_TYPE + ", " + 
			INFECT_COLUMN_DAT_MAL_TYPE + ", "+
			INFECT_COLUMN_RECORDIDS + ", "+
			INFECT_COLUMN_DAT_ID + ", "+ 
			INFECT_COLUMN_DAT_VER  + ", "+
			INFECT_COLUMN_MAL_NAME + ", "+ 
			INFECT_COLUMN_DAT_MAL_NAME;


	/**
	 * hash is the primary key, so a second row with the same hash is rejected unless the insert
	 * uses a conflict clause. IF NOT EXISTS makes re-running this a no-op on an existing table.
	 * dat_id defaults to -1; the other integer columns default to 0.
	 */
	public static final String SQL_CREATE_INFECTREPORT =
		"CREATE TABLE IF NOT EXISTS " + INFECT_TABLE_NAME + " ("+ 
				    INFECT_COLUMN_HASH + " TEXT PRIMARY KEY, " + 
				    INFECT_COLUMN_NAME + " TEXT DEFAULT NULL, "+
				    INFECT_COLUMN_TYPE + " INTEGER NOT NULL DEFAULT 0, "+
				    INFECT_COLUMN_SIZE + " INTEGER NOT NULL DEFAULT 0, "+
				    INFECT_COLUMN_VER_CODE + " TEXT DEFAULT NULL, "+
				    INFECT_COLUMN_DETECT_SRC + " INTEGER NOT NULL DEFAULT 0, "+ 
				    INFECT_COLUMN_SCAN_TYPE + " INTEGER NOT NULL DEFAULT 0, "+ 
				    INFECT_COLUMN_MAL_TYPE + " TEXT DEFAULT NULL, "+ 
				    INFECT_COLUMN_DAT_MAL_TYPE + " TEXT DEFAULT NULL, "+
				    INFECT_COLUMN_RECORDIDS + " TEXT DEFAULT NULL, "+  
				    INFECT_COLUMN_DAT_ID + " INTEGER NOT NULL DEFAULT -1, "+
				    INFECT_COLUMN_DAT_VER + " TEXT DEFAULT NULL, "+
				    INFECT_COLUMN_DAT_MAL_NAME + " TEXT DEFAULT NULL, "+
				    INFECT_COLUMN_MAL_NAME + " TEXT DEFAULT NULL "+
				");";
	/**
	 * SQLite rejects adding a column that already exists, so this must run only against a table
	 * created without dat_recordids.
	 */
	public static final String SQL_CREATE_COLUMN_RECORDIDS = "ALTER TABLE "+INFECT_TABLE_NAME + " ADD "+INFECT_COLUMN_RECORDIDS + " TEXT DEFAULT NULL";
   
}
