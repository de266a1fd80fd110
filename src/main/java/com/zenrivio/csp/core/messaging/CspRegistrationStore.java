/*
 * Persists app event registrations in the tb_appregistration table through CspDatabase. Each row
 * holds app id, event id, intent filter and method name. store inserts a request unless an
 * identical four-column row already exists. get lists the distinct app ids, and getIntent returns
 * an app's intent filter. delete removes every row for an app. Each public method opens its own
 * database connection and closes it in a finally block, including on early returns.
 */
package com.zenrivio.csp.core.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.common.database.CspDatabase;
import com.zenrivio.csp.common.logging.Tracer;

import java.util.ArrayList;

public class CspRegistrationStore {
    // Database
    private static final String TABLE_APPREGISTRATION = "tb_appregistration";
    private static final String COLUMN_APP_ID = "appid";
    private static final String COLUMN_EVENT_ID = "eventid";
    private static final String COLUMN_LIBPATH = "intent_filter";

    private static final String COLUMN_METHOD_NAME = "methodname";

    /**
     * Matches on all four columns, so the same app and event with a different intent filter or
     * method name counts as a new row.
     */
    private static final String szRegSelect = "SELECT appid FROM " + TABLE_APPREGISTRATION
            + " WHERE appid=? AND eventid=? AND intent_filter=? AND methodname=?";

    private static final String szAllApps = "SELECT DISTINCT appid from tb_appregistration";

    private static final String TAG = "CspRegistration";

    private Context mContext;

    public CspRegistrationStore(Context context) {
        mContext = context;
    }

    /**
     * Returns true if at least one matching row exists. It closes the cursor itself but leaves the
     * database open for the caller.
     */
    private boolean isExisting(CspDatabase cspDB, String appid, String eventid, String lLibPath,
                               String methodName) {
        boolean bRet = false;
        Cursor c = cspDB.getCursor(szRegSelect,
                new String[]{appid, eventid, lLibPath, methodName});
        try {

            if (c.moveToFirst()) {
                bRet = true;
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return bRet;
    }

    /**
     * Deletes all rows for the app id. It returns false when no row was removed, when the database
     * cannot be opened, or when deletion throws. Deleting an unregistered app therefore reports
     * false.
     */
    public boolean delete(String appId) {
        boolean bRet = true;
        CspDatabase cspDB = new CspDatabase();

        try {
            if (cspDB.openDB(mContext)) {
                long numOfRows = cspDB.deleteRecord(TABLE_APPREGISTRATION, COLUMN_APP_ID + "=?",
                        new String[]{appId});

                if (numOfRows <= 0) {
                    bRet = false;
                }
            } else {
                bRet = false;
            }

        } catch (Exception e) {
            Tracer.e(TAG, "Failed to delete record for appId: " + appId);
            bRet = false;
        } finally {
            cspDB.closeDB();
        }

        return bRet;
    }

    /**
     * Returns the distinct registered app ids in cursor order. An empty list means there are no
     * registrations. null means the database could not be opened, no cursor was returned, or
     * reading threw, so callers must tell the two apart.
     */
    public ArrayList<String> get() {
        CspDatabase cspDB = new CspDatabase();
        Cursor c = null;

        ArrayList<String> appList = new ArrayList<String>();

        try {
            if (cspDB.openDB(mContext)) {
                c = cspDB.getCursor(szAllApps, new String[]{});

                if (c == null) {

                    return null;
                }

                if (c.moveToFirst()) {
                    do {
                        appList.add(c.getString(0));
                    } while (c.moveToNext());
                }
            } else {
                return null;
            }
        } catch (Exception e) {

            return null;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            cspDB.closeDB();
        }

        return appList;
    }

    /**
     * Returns the intent filter from the first row found for the app. When an app has several
     * event rows, only one filter comes back. The method returns "" when the app has no rows, and
     * null on any database failure.
     */
    public String getIntent(String appId) {
        String intent_filter = "";

        CspDatabase cspDB = new CspDatabase();
        Cursor c = null;

        try {
            if (cspDB.openDB(mContext)) {
                c = cspDB.getCursor("SELECT " + COLUMN_LIBPATH + " FROM " + TABLE_APPREGISTRATION
                                + " WHERE " + COLUMN_APP_ID + "=?",
                        new String[]{appId});

                if (c == null) {

                    return null;
                }

                if (c.moveToFirst()) {
                    intent_filter = c.getString(0);
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
            cspDB.closeDB();
        }

        return intent_filter;
    }

    public boolean store(CspRegistrationRequest request) {
        boolean bRet = false;

        if (request == null) {
            return false;
        }

        CspDatabase cspDB = new CspDatabase();
        try {
            String appid = request.getAppId();
            String eventid = request.getEventId();
            String libpath = request.getCallback();
            String methodName = request.getMethodName();

            if (cspDB.openDB(mContext) == false) {
                return false;
            }

            // An identical registration already stored is reported as success without inserting,
            // so repeated registration keeps one row.
            if (isExisting(cspDB, appid, eventid, libpath, methodName)) {
                return true;
            }
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_APP_ID, appid);
            cv.put(COLUMN_EVENT_ID, eventid);
            cv.put(COLUMN_LIBPATH, libpath);
            cv.put(COLUMN_METHOD_NAME, methodName);

            long result = cspDB.insertRecord(TABLE_APPREGISTRATION, cv);
            // Only a positive row id from the insert counts as stored. Exceptions are logged and
            // leave the result false.
            if (result > 0) {
                bRet = true;
            }
        } catch (Exception e) {
            Tracer.e("Exception in CspRegistrationStore : ", e.getMessage());
        } finally {
            cspDB.closeDB();
        }
        return bRet;
    }

}
