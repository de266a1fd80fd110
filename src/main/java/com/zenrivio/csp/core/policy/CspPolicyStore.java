package com.zenrivio.csp.core.policy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.common.database.CspDatabase;
import com.zenrivio.csp.common.logging.Tracer;

/**
 * Internal class, to store policy(both cube and feature policy) into the local DB of the SDK
 */
public class CspPolicyStore
{
	private Context mContext = null;
	private static final String TABLE_POLICY = "tb_policy";
	private static final String COLUMN_APP_ID = "appId";
	private static final String COLUMN_CONFIG = "config";
	private static final String COLUMN_LAST_RETRIEVAL_TIME = "lastRetrievalTime";
	private static final String QUERY_POLICY = "SELECT " + COLUMN_CONFIG + ", " + COLUMN_LAST_RETRIEVAL_TIME + " FROM " + TABLE_POLICY +
												" WHERE " + "appid" + " = ?";
	private static final String TAG = "CspPolicyStore";
	
	/**
	 * Constructor, takes an application context
	 * @param context - application context
	 */
	public CspPolicyStore(Context context) 
	{
		mContext = context;
	}

	/**
	 * Function to get the policy retrieved from cloud for a given application from the SDK DB
	 * @param appid - application id for which policy has to be retrieved
	 * @return - CspPolicyInfo object containing policy for the given app, null if there is 
	 * no policy for the app in the local DB or any error happens
	 */
	public CspPolicyInfo get(String appid)
	{
		CspPolicyInfo policyInfo = null;
		// Each call opens and closes its own database handle, so no connection is kept between
		// calls.
		CspDatabase dbCspPolicy = new CspDatabase();
		Cursor cursor = null;
		try
		{
			if(!dbCspPolicy.openDB(mContext))
			{
				Tracer.e(TAG, "Failed to open database for retrieving policy");
				return policyInfo;
			}
	
			// The column order in QUERY_POLICY fixes the indexes read below: config at 0,
			// lastRetrievalTime at 1. SQLite column names ignore case, so appid matches the appId
			// column.
			cursor = dbCspPolicy.getCursor(QUERY_POLICY, new String[] { appid });
			// Only the first matching row is read. With no row, the result stays null.
			if (cursor.moveToFirst())
			{
				String jsonPolicy = cursor.getString(0);
				CspPolicySerializer policy = new CspPolicySerializer();
				if(!policy.loadJSON(jsonPolicy))
				{
					Tracer.e(TAG, "Failed to load stored policy");
					return policyInfo;
				}
				
				String lastRetrievalTime = cursor.getString(1);
				
				policyInfo = new CspPolicyInfo(appid, policy, lastRetrievalTime);
			}        	
		}
		catch(Exception e)
		{
			// Any failure here, including one from loadJSON, is logged and returns null rather
			// than a partial policy.
			Tracer.e(TAG, "Exception in get : " + e.getMessage());
		} 
		finally
		{
			if(cursor != null && !cursor.isClosed())
			{
				cursor.close();
			}
			
			dbCspPolicy.closeDB();
		}
		
		return policyInfo;
	}	

	/**
	 * Function to store policy in the local DB of the SDK. The policy is for a certain application
	 * @param appid - application id for which policy has to be stored
	 * @param policyInJson - policy in JSON format to be stored
	 * @param time - last retrieval time of the policy
	 * @return - true, if the policy was stored, false otherwise
	 */
	public boolean store(String appid, String policyInJson, String time)
	{
		boolean status = false;
		long dbTableIndex = -1;
		CspDatabase dbCspPolicy = new CspDatabase();
		try
		{
			if(!dbCspPolicy.openDB(mContext))
			{
				Tracer.e(TAG, "Failed to open database while storing policy");
				return status;
			}
			
			// This check runs after the database is opened, so the finally block still closes the
			// handle on this early return.
			if(appid == null || appid.isEmpty())
			{
				Tracer.e(TAG, "AppID passed to policy store is empty");
				return status;
			}
			            
			ContentValues values = new ContentValues();
			values.put(COLUMN_APP_ID, appid);                                                        
			values.put(COLUMN_CONFIG, policyInJson);
			values.put(COLUMN_LAST_RETRIEVAL_TIME, time);
			
			// Update first and insert only when no row was changed, which keeps one row per appId.
			// The same positive-result test decides the returned status.
			dbTableIndex = dbCspPolicy.updateRecord(TABLE_POLICY, values, COLUMN_APP_ID + " = ?", new String[]{appid});
			if(dbTableIndex <= 0)
			{
				dbTableIndex = dbCspPolicy.insertRecord(TABLE_POLICY, values);
			}
		}
		catch(Exception e)
		{
			Tracer.e(TAG, "Exception in Store : " + e.getMessage());
		}
		finally
		{
			dbCspPolicy.closeDB();
		}
		
		if(dbTableIndex > 0)
		{
			status = true;
		}
		
		return status;
	}
}
