/*
 * Names the SQLite table, its columns and the SQL used to store pending action reports.
 */
package com.zenrivio.cloudscan.mc20;

final class ActionTable {

    public static final String ACTION_TABLE_NAME = "act_rep";

    public static final String ACTION_COLUMN_APP_HASH = "app_hash";

    public static final String ACTION_COLUMN_PKG = "pkg";

    public static final String ACTION_COLUMN_ACT = "act";

    public static final String ACTION_COLUMN_VER_CODE = "ver_code";

    public static final String ACTION_COLUMN_VER_SIZE = "size";

    public static final int ACTION_REPORT_COUNT_MAX = 200;

    /**
     * app_hash is the primary key, so the table holds at most one row per app hash; the other
     * columns default to NULL or 0.
     */
    public static final String SQL_CREATE_ACTIONREPORT = "CREATE TABLE IF NOT EXISTS act_rep "
            + "("
            + "app_hash TEXT PRIMARY KEY, "
            + "pkg TEXT DEFAULT NULL, "
            + "act INTEGER NOT NULL DEFAULT 0, "
            + "ver_code INTEGER NOT NULL DEFAULT 0, "
            + "size INTEGER NOT NULL DEFAULT 0 "
            + ");";

    /**
     * The five columns as a comma-separated list that starts with a space, in the order pkg, act,
     * app_hash, ver_code, size.
     */
    public static final String ACTION_REPORT_FIELD = " " + ACTION_COLUMN_PKG
            + ", " + ACTION_COLUMN_ACT + ", " + ACTION_COLUMN_APP_HASH + ", "
            + ACTION_COLUMN_VER_CODE + ", " + ACTION_COLUMN_VER_SIZE;
}
