/*
 * Persists, for each pair of application id and event type, the time of the last event upload in
 * the tb_eventupload table. Each get or store call opens its own CspDatabase, does one read or one
 * write, and closes it in a finally block, so no connection or cursor is held between calls. The
 * Context given to the constructor is the only shared state and is used for every open.
 */
package com.zenrivio.csp.core.reportevent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.common.database.CspDatabase;
import com.zenrivio.csp.common.logging.Tracer;

public class CspEventUploadStore {

    private static final String COLUMN_APPID = "appid";
    private static final String COLUMN_EVENT_TYPE = "eventType";
    private static final String COLUMN_LAST_UPLOAD_TIME = "lastUploadTime";
    private static final String TABLE_EVENT_UPLOAD = "tb_eventupload";
    private static final String TAG = "CspEventUploadStore";
    /**
     * Positional parameters bind appId first and eventType second; get reads column 0 of the first
     * matching row only.
     */
    private static final String szEventUploadQuery = "SELECT lastUploadTime from tb_eventupload WHERE appid=? AND eventtype=?";
    private Context mContext;

    public CspEventUploadStore(Context ctx) {
        mContext = ctx;        
    }

    /**
     * Returns null when the database cannot be opened, no row matches, or any exception occurs, so
     * a caller cannot tell a missing record from a read failure.
     */
    public String get(String appId, String eventType) {
        
        String szLastUploadTime = null;        
        Cursor cur = null;
        CspDatabase db = new CspDatabase();

        try {
            if (db.openDB(mContext) == false) {                
                Tracer.e(TAG, "Failed to open database for retrieving " + COLUMN_LAST_UPLOAD_TIME);
                return szLastUploadTime;            
            }            
            cur = db.getCursor(szEventUploadQuery, new String[]{appId, eventType});
         
            if (cur.moveToFirst()) {
                szLastUploadTime = cur.getString(0);
            }
        } catch (Exception ex) {
            
            Tracer.e(TAG, "Exception in get : " + ex.getMessage());            
        } finally {
            // The cursor is still null when openDB failed or getCursor threw, hence the check
            // before closing it.
            if (cur != null && cur.isClosed() == false) {                
                cur.close();
            }

            db.closeDB();
        }
        return szLastUploadTime;
    }

    public boolean store(String appId, String eventType, String lastUploadTime) {
        
        CspDatabase db = new CspDatabase();
       
        long lResult = 0;
        boolean bRet = false;
        try {
            if (db.openDB(mContext) == false) {                
                Tracer.e(TAG, "Failed to open database while storing events upload info");
                return bRet;           
            }

            ContentValues values = new ContentValues();
            values.put(COLUMN_APPID, appId);
            values.put(COLUMN_EVENT_TYPE, eventType);
            values.put(COLUMN_LAST_UPLOAD_TIME, lastUploadTime);

            // Updating first keeps one row per pair; a new row is inserted only when the update
            // yields zero or less.
            lResult = db.updateRecord(TABLE_EVENT_UPLOAD, values, COLUMN_APPID + "=? AND " + COLUMN_EVENT_TYPE + "=?", new String[]{appId, eventType});
            if (lResult <= 0) {
                lResult = db.insertRecord(TABLE_EVENT_UPLOAD, values);
            }
            // Success is a positive result from whichever call ran last; a zero or negative
            // result, or an exception, gives false.
            if (lResult > 0) {
                bRet = true;
            }

        } catch (Exception ex) {            
            Tracer.e(TAG, "Exception in Store : " + ex.getMessage());
        } finally {
            db.closeDB();
        }
        return bRet;
    }
}
