/*
 * Persists service-discovery replies in one database table keyed by app id, holding the raw JSON
 * and its ttl. get reads one row and rebuilds a CspServiceDiscoverySerializer from it. store
 * updates the row for an app, or inserts one when no row was updated. Each call opens its own
 * CspDatabase and closes it in finally.
 */
package com.zenrivio.csp.core.servicediscovery;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.common.database.CspDatabase;
import com.zenrivio.csp.common.logging.Tracer;

public class CspServiceDiscoveryStore {

    //DB table name
    private static final String TABLE_NAME              = "tb_servicediscovery";

    //DB Table Columns
    private static final String COLUMN_APP_ID 			= "appid";
    private static final String COLUMN_SD_JSON 			= "sdjson";
    private static final String COLUMN_ROUTING_PARAMS   = "routing_params";
    private static final String COLUMN_TTL   			= "ttl";
    private static final String TAG                 = "CspServiceDiscoveryStore";
    private Context mContext = null;

    private static final String szSDQueryRoutParms = "SELECT sdjson, ttl FROM " +
	TABLE_NAME + " WHERE " + COLUMN_APP_ID + "=?";
    
	public CspServiceDiscoveryStore(Context context) 
	{
		mContext = context;
	}
	
	/**
     * Method to fetch service objects from database for the given appId
     * @param appId
     * @return stored service discovery data, or null if none could be loaded
     */
    public CspServiceDiscoverySerializer get(String appId)
	{
    	CspServiceDiscoverySerializer csResp = null;
    	Cursor dbCur = null;
    	CspDatabase xDB = new CspDatabase();
		try
		{
			if (xDB.openDB(mContext))
			{
				dbCur = xDB.getCursor(szSDQueryRoutParms, new String[] {appId} );
				// Only the first matching row is read, and a row whose JSON fails to load yields
				// null.
				if (dbCur.moveToFirst())
				{
					String szsdJson = dbCur.getString(0);
					String szttl = dbCur.getString(1);
					CspServiceDiscoverySerializer respTmp = new CspServiceDiscoverySerializer();
					if (respTmp.load(szsdJson)) {
						// The ttl column overrides any ttl parsed from the JSON, and getFromCache
						// compares this value with the current time.
						respTmp.setTtl(szttl);
						csResp = respTmp;
					}
				}
			}
		}
		catch (Exception e) {
			Tracer.e(TAG,"Exception in get : "+e.getMessage());
		} finally {
			if(dbCur != null && !dbCur.isClosed()) {
				dbCur.close();
			}
			xDB.closeDB();
		}
		
		return csResp;
	}
    
    public boolean store(String appID, String sdJson, String ttl)
    {
    	boolean bStatus = false;
    	CspDatabase xDB = new CspDatabase();
		try
		{
			if (xDB.openDB(mContext))
			{
				ContentValues values = new ContentValues();
	            values.put(COLUMN_SD_JSON, sdJson);
	            values.put(COLUMN_TTL, ttl);
            	// routing_params is always written as empty text.
            	values.put(COLUMN_ROUTING_PARAMS, "");
				
				// The update runs first, and a result of zero or less is taken to mean no matching
				// row. The app id is added to the values only for the insert.
				long lRecID = xDB.updateRecord(TABLE_NAME, values, COLUMN_APP_ID + "= ?", new String[]{appID});
				
				if (lRecID <= 0) {
					values.put(COLUMN_APP_ID, appID);
					lRecID = xDB.insertRecord(TABLE_NAME, values);
				}
				
				// Success needs a positive update or insert result; a failed open or an exception
				// leaves the result false.
				if(lRecID > 0) {
					bStatus = true;
				}
			}
		}
		catch (Exception e) {
			Tracer.e(TAG,"Exception in McCSPAppIdStore Store : "+e.getMessage());
		} finally {
			xDB.closeDB();
		}
		
		return bStatus;
    }
}
