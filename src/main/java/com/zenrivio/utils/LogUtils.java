/*
 * Static front end for the event log kept in the LOGDB database: each logX method passes one
 * string-resource id plus its arguments to write, which appends a record and then trims the table
 * to LOG_SIZE_LIMIT rows. Every operation builds a fresh LogHelper inside a lock on
 * OBJ_SYNC_LOGDB, so writes, clears and iterator creation from different threads of this process
 * do not overlap. The getIterator methods return as soon as the iterator exists, so reading
 * through it happens outside that lock.
 */
package com.zenrivio.utils;

import android.content.Context;

import com.zenrivio.resources.R;

import java.util.Locale;

public class LogUtils {
    private static final String DB_NAME = "LOGDB";
    /**
     * Row cap applied after every write; the oldest rows by timestamp are deleted first.
     */
    private static int LOG_SIZE_LIMIT = 100;
    public static final String STR_EMPTY_VALUE = "$(VSMEMTPYSTR)";
    /**
     * Class-level lock shared by all static methods here; it orders only calls that go through
     * LogUtils, not direct LogHelper use.
     */
    private static final Object OBJ_SYNC_LOGDB = new Object();

    public LogUtils() {
    }

    /**
     * Deletes every row but keeps the table.
     */
    public static void clear(Context context) {
        Object lock = OBJ_SYNC_LOGDB;
        synchronized (lock) {
            (new LogHelper(context, DB_NAME)).clear(context);
        }
    }

    public static LogHelper.LogIterator getIterator(Context context) {
        Object lock = OBJ_SYNC_LOGDB;
        synchronized (lock) {
            // The returned iterator keeps its own database handle open after the lock is released,
            // until next() returns null or close() is called.
            return (new LogHelper(context, DB_NAME)).getIterator();
        }
    }

    public static LogHelper.LogIterator getIterator(Context context, Locale locale) {
        Object lock = OBJ_SYNC_LOGDB;
        synchronized (lock) {
            return (new LogHelper(context, DB_NAME)).getIterator(locale);
        }
    }

    /**
     * Arguments are stored in this order and later fed positionally to String.format with the
     * resource text, so their number and order must match that string's placeholders.
     */
    public static void logAttachDetected(Context context, String s, String s1, String s2, String s3) {
        write(context, R.string.vsm_str_log_record_scan_infected_attach, s, s1, s2, s3);
    }

    public static void logCloudPackageDetected(Context context, String s, String s1) {
        write(context, R.string.vsm_str_log_record_cloud_detect_pkg, s, s1);
    }

    public static void logCloudPackageScanned(Context context, String s) {
        write(context, R.string.vsm_str_log_record_cloud_scanned_pkg, s);
    }

    public static void logDeleteQuarantineFail(Context context, String s) {
        write(context, R.string.vsm_str_log_record_delete_quarantine_failed, s);
    }

    public static void logDeleteQuarantineSucc(Context context, String s) {
        write(context, R.string.vsm_str_log_record_delete_quarantine_success, s);
    }

    public static void logFileDeleteFail(Context context, String s) {
        write(context, R.string.vsm_str_log_record_file_delete_failed, s);
    }

    public static void logFileDeleteSucc(Context context, String s) {
        write(context, R.string.vsm_str_log_record_file_deleted, s);
    }

    public static void logFileDetected(Context context, String s, String s1) {
        write(context, R.string.vsm_str_log_record_scan_infected_file, s, s1);
    }

    public static void logMsgDeleteFail(Context context, String s, String s1) {
        write(context, R.string.vsm_str_log_record_message_delete_failed, s, s1);
    }

    public static void logMsgDeleteSucc(Context context, String s, String s1) {
        write(context, R.string.vsm_str_log_record_message_deleted, s, s1);
    }

    public static void logMsgDetected(Context context, String s, String s1, String s2) {
        write(context, R.string.vsm_str_log_record_scan_infected_msg, s, s1, s2);
    }

    /**
     * With no arguments the record stores count 0 and no BLOB, and the resource text is shown
     * without formatting.
     */
    public static void logOnBootFullScanStarted(Context context) {
        write(context, R.string.vsm_str_log_on_boot_full_scan_started);
    }

    public static void logPackageDeleteFail(Context context, String s) {
        write(context, R.string.vsm_str_log_record_package_delete_failed, s);
    }

    public static void logPackageDeleteSucc(Context context, String s) {
        write(context, R.string.vsm_str_log_record_package_deleted, s);
    }

    public static void logPackageDetected(Context context, String s, String s1) {
        write(context, R.string.vsm_str_log_record_scan_infected_pkg, s, s1);
    }

    public static void logPackageIgnored(Context context, String s) {
        write(context, R.string.vsm_str_log_record_package_ignored, s);
    }

    public static void logPackageQuarantineFail(Context context, String s) {
        write(context, R.string.vsm_str_log_record_package_quarantine_failed, s);
    }

    public static void logPackageQuarantineSucc(Context context, String s) {
        write(context, R.string.vsm_str_log_record_package_quarantine_success, s);
    }

    public static void logPackageScanned(Context context, String s) {
        write(context, R.string.vsm_str_log_record_scanned_pkg, s);
    }

    public static void logPreinstallScanAllow(Context context, String s) {
        write(context, R.string.vsm_str_log_record_preinstall_scan_allow, s);
    }

    public static void logPreinstallScanReject(Context context, String s, String s1) {
        write(context, R.string.vsm_str_log_record_preinstall_scan_reject, s, s1);
    }

    public static void logRestoreQuarantineFail(Context context, String s) {
        write(context, R.string.vsm_str_log_record_restore_quarantine_failed, s);
    }

    public static void logRestoreQuarantineSucc(Context context, String s) {
        write(context, R.string.vsm_str_log_record_restore_quarantine_success, s);
    }

    public static void logScanAfterUpdateStarted(Context context) {
        write(context, R.string.vsm_str_log_scan_after_update_started);
    }

    /**
     * A null context is ignored without logging. Insert and trim run under one lock but each opens
     * and closes its own writable database: with 100 rows stored, the insert makes 101 and
     * setLimit(100) deletes the oldest.
     */
    public static void write(Context context, int description, Object... params) {
        if (context == null) {
            return;
        }

        Object lock = OBJ_SYNC_LOGDB;
        synchronized (lock) {
            // The literal "LOGDB" names the same database as DB_NAME.
            LogHelper logHelper = new LogHelper(context, "LOGDB");
            logHelper.logWrite(context, description, params);
            logHelper.setLimit(LOG_SIZE_LIMIT);
        }
    }
}
