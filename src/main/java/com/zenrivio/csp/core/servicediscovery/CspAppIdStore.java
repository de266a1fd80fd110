/*
 * Keeps a table that maps application ids to a state string. It offers a lookup of one id, a dump
 * of all rows as a map, and an upsert. Each call opens a fresh CspDatabase and closes it in
 * finally, so the methods share nothing but the Context and can be called in any order.
 */
package com.zenrivio.csp.core.servicediscovery;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.common.database.CspDatabase;
import com.zenrivio.csp.common.logging.Tracer;

import java.util.HashMap;

public class CspAppIdStore {        

    private static final String COLUMN_APP_ID = "app_id";
    private static final String COLUMN_STATE = "state";
    private static final String TABLE_APP_ID = "tb_appid";   
    
    /**
     * Binds the app id as its single parameter and selects only the state column.
     */
    private static final String szAppIdGetStatus = "SELECT " + COLUMN_STATE + " FROM " + TABLE_APP_ID + " where " + COLUMN_APP_ID + "=?";
    /**
     * get() relies on this returning app_id as column 0 and state as column 1.
     */
    private static final String szAppIdGet = "SELECT * FROM " + TABLE_APP_ID;
    
    private static final String TAG = "CspAppIdStore";
    private Context mContext;
    
    
    public CspAppIdStore(Context context) {        
        mContext = context;
    }
        
    /**
     * Falls back to "0" when the database cannot be opened, no row matches, an exception occurs,
     * or the stored state is null or empty; an unknown id therefore yields "0", never null.
     */
    public String get(String appid) {        
        String szStatus = "0";
        Cursor cur = null;
        CspDatabase db = new CspDatabase();
               
        try {
            if (db.openDB(mContext) == false) {
                return szStatus;
            }
            cur = db.getCursor(szAppIdGetStatus, new String[]{appid});                                                
            if (cur.moveToFirst()) {
                szStatus = cur.getString(0);
            }
        } catch (Exception ex) {            
            Tracer.e(TAG, "Exception in get : " + ex.getMessage());            
        } finally {
            if (cur != null && cur.isClosed() == false) {                
                cur.close();
            }
            db.closeDB();
        }
        // This runs after the finally block, so a row holding a null or empty state also returns
        // the default.
        if (szStatus == null || szStatus.isEmpty()) {
            szStatus = "0";
        }
        return szStatus;
    }

    /**
     * Returns an empty map, not null, when the database cannot be opened, the table is empty, or
     * reading fails; rows read before a failure stay in the map.
     */
    public HashMap<String, String> get() {        
        Cursor cur = null;
        CspDatabase db = new CspDatabase();
        HashMap<String,String> appIdMap = new HashMap<String, String>();

        try {
            if (db.openDB(mContext) == true) {                
                cur = db.getCursor(szAppIdGet, null);                                                

                if (cur.moveToFirst()) {
                    do
                    {     
                        String szKey = cur.getString(0);
                        String szValue = cur.getString(1);
                        // A repeated key overwrites the earlier value, so the last row read wins.
                        appIdMap.put(szKey,szValue);
                    } while (cur.moveToNext());
                }
            }                
        } catch (Exception ex) {            
            Tracer.e(TAG, "Exception in get : " + ex.getMessage());            
        } finally {
            if (cur != null && cur.isClosed() == false) {                
                cur.close();
            }
            db.closeDB();
        }
                
        return appIdMap;
    }

    /**
     * The serviceDiscoveryKey argument is saved as the state column, so a later get(appid) returns
     * it.
     */
    public boolean store(String appid, String serviceDiscoveryKey) {                
        CspDatabase db = new CspDatabase();        
        long lResult = 0;
        boolean bRet = false;
        try {
            if (db.openDB(mContext) == true) {
                ContentValues values = new ContentValues();                                              
                                
                values.put(COLUMN_APP_ID, appid);                
                values.put(COLUMN_STATE, serviceDiscoveryKey);                

                // replaceRecord is tried first, and insertRecord runs only when that yields zero
                // or less; true is returned for any positive result from the last call.
                lResult = db.replaceRecord(TABLE_APP_ID, values);
                if (lResult <= 0) {
                    lResult = db.insertRecord(TABLE_APP_ID, values);
                }                
                if (lResult > 0) {
                    bRet = true;
                }                     
            }
        } catch (Exception ex) {            
            Tracer.e(TAG, "Exception in Store : " + ex.getMessage());            
        } finally {
            db.closeDB();
        }
        return bRet;
    }

}
