/*
 * Persists events in a single events table, keyed by app id and event type, with each event's full
 * JSON in a data column. Each operation creates its own CspDatabase from the stored Context, opens
 * it and closes it in a finally block, including the path where opening fails. store writes an
 * event through CspEventInfoSerializer.toJSON, and get rebuilds events through loadJSON and
 * attaches each row id. Later, delete(list) removes those rows one by one.
 */
package com.zenrivio.csp.core.reportevent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.common.database.CspDatabase;
import com.zenrivio.csp.common.logging.Tracer;

import java.util.ArrayList;

public class CspEventStore 
{
	private static final String TAG = "CspEventStore"; 
	
	private static final String COLUMN_EVENT_TYPE 		= "eventType";
	private static final String COLUMN_APPID 			= "appId";
	private static final String COLUMN_DATA				= "data";
	/* Table Info */	
	private static final String TABLE_EVENTS = "tb_events"; 	
	private static final String szDistinctReportAPPs	= "SELECT DISTINCT appid from "+TABLE_EVENTS; 	
	private static final String szEventTypeForAPPS = "SELECT DISTINCT " 
			+"eventtype"+" FROM "+TABLE_EVENTS 
			+" WHERE "+"appid"+" = ?"; 
	/**
	 * Placeholder order is event type first, then app id, and get passes its arguments in that
	 * same order.
	 */
	private static final String szSelectReportQuery = "SELECT rowid," +
			COLUMN_DATA+" from "+TABLE_EVENTS +" where " 
			+COLUMN_EVENT_TYPE+"=? AND "+"appid" + "=?";
	
	private Context mContext; 
	
	public CspEventStore(Context ctx)
	{
		this.mContext = ctx;
	}
	
	/**
	 * The app id and event type are copied into their own columns so that queries and deletes can
	 * filter without parsing JSON. A null toJSON result throws on toString and is caught,
	 * returning false. True only when the insert result is positive.
	 */
	public boolean store(CspEventInfoSerializer event) {
		long resval = 0;
		boolean bRet = false;
		CspDatabase db = new CspDatabase();
		try {
			if (!db.openDB(mContext)) {
				Tracer.e(TAG, "Failed to open database while storing event");
				return bRet;
			}
			ContentValues values = new ContentValues();
			values.put(COLUMN_APPID, event.getApplicationId());
			values.put(COLUMN_EVENT_TYPE, event.getEventType());
			values.put(COLUMN_DATA, event.toJSON().toString());
			
			/* Insert the item */
			resval = db.insertRecord(TABLE_EVENTS, values);
			if(resval > 0) 
				bRet = true;
		}catch(Exception ex) 
		{
			Tracer.e(TAG, "Exception in Store : " + ex.getMessage());
			bRet = false;
		}finally {
			db.closeDB();
		}
		
		return bRet;
	}
	
	/**
	 * Returns null only if the database cannot be opened; otherwise it returns a list, which may
	 * be empty. Rows whose JSON fails loadJSON are skipped and stay in the table. An exception
	 * during iteration returns the events collected so far.
	 */
	public ArrayList<CspEventInfoSerializer> get(String appId, String eventType)
	{
		CspDatabase db = new CspDatabase();
		Cursor cur = null;
		CspEventInfoSerializer event;
		ArrayList<CspEventInfoSerializer> list = null;
		try {
			if (!db.openDB(mContext)) {
				Tracer.e(TAG, "Failed to open database while retrieving event list");
				return list;
			}
			list = new ArrayList<CspEventInfoSerializer>();
			cur = db.getCursor(szSelectReportQuery, new String[] {eventType, appId}); 
			
			if(cur.moveToFirst()) {
				String rowId;
				String jsonData;
				do {
					// Column 0 is the row id and column 1 the JSON data, matching the order of the
					// SELECT.
					rowId = cur.getString(0);
					jsonData = cur.getString(1);
					
					event = new CspEventInfoSerializer();
					if(event.loadJSON(jsonData))
					{
						event.setRowId(rowId);
						list.add(event);
					}
				} while (cur.moveToNext());
			}
		}catch(Exception ex)
		{
			Tracer.e(TAG, "Exception in Delete : " + ex.getMessage());
		}finally
		{
			if(cur!= null && !cur.isClosed()) 
				cur.close(); 
			db.closeDB();
		}
		
		return list;
	}
	
	/**
	 * Removes every event for the app. Returns false when no rows matched, as well as on failure.
	 */
	public boolean delete(String appId) {
		long resval = 0;
		boolean bRet = false;
		CspDatabase db = new CspDatabase();
		try {
			if (!db.openDB(mContext)) {
				Tracer.e(TAG, "Failed to open database while deleting events");
				return bRet;
			}			
			resval = db.deleteRecord(TABLE_EVENTS, "appid"+"=?", new String[] {appId});
			if(resval > 0) 
				bRet = true;
		}catch(Exception ex)
		{
			Tracer.e(TAG, "Exception in Delete : " + ex.getMessage());
			bRet = false;
		}finally
		{ 
			db.closeDB();
		}
		return bRet;
	}
	
	public boolean delete(String appId, String eventType) {
		long resval = 0;
		boolean bRet = false;
		CspDatabase db = new CspDatabase();
		try {
			if (!db.openDB(mContext)) {
				Tracer.e(TAG, "Failed to open database while deleting event");
				return bRet;
			}			
			resval = db.deleteRecord(TABLE_EVENTS, 
					"appid"+"=? AND "+COLUMN_EVENT_TYPE+ "=?", 
					new String[] {appId, eventType});
			
			if(resval > 0) 
				bRet = true;
		}catch(Exception ex)
		{
			Tracer.e(TAG, "Exception in Delete : " + ex.getMessage());
			bRet = false;
		}finally
		{ 
			db.closeDB();
		}
		return bRet;
	}	
	
	
	/**
	 * True only when each item removed a row. For example, 3 items with 2 deleted gives false,
	 * while an empty list gives 0 == 0, which is true. Deletes already done are not undone when a
	 * later one fails.
	 */
	public boolean delete(ArrayList<CspEventInfoSerializer> list) {
		long resval = 0;
		boolean bRet = false;
		CspDatabase db = new CspDatabase();
		try {
			if (!db.openDB(mContext)) {
				Tracer.e(TAG, "Failed to open database while deleting event list");
				return bRet;
			}
			int counter = 0;
			for(CspEventInfoSerializer item: list) 
			{
				resval = db.deleteRecord(TABLE_EVENTS, "rowid=?" , 
						new String[] {item.getRowId()});
				if(resval > 0) counter++;
			}
			if(list.size() == counter) 
				bRet = true;
		}catch(Exception ex)
		{
			Tracer.e(TAG, "Exception in Delete : " + ex.getMessage());
			bRet = false;
		}finally
		{
			db.closeDB();
		}
		return bRet;
	}
	
	/**
	 * Returns null both when opening fails and when the app has no events, unlike getUniqueAPPIds,
	 * which returns an empty list when there are no rows.
	 */
	public ArrayList<String> getEventTypesForAPP(String appId) {
		CspDatabase db = new CspDatabase();
		Cursor cur = null;
		ArrayList<String> appsList = null;
		try {
			if (!db.openDB(mContext)) {
				Tracer.e(TAG, "Failed to open database while retrieving event types");
				return appsList;
			}
			cur = db.getCursor(szEventTypeForAPPS, new String[] {appId});
			if(cur.moveToFirst()) {
				appsList = new ArrayList<String>();
				do {
					appsList.add(cur.getString(0));
				}while(cur.moveToNext());
			}
		}catch(Exception ex)
		{
			Tracer.e(TAG, "Exception in Delete : " + ex.getMessage());
		}finally {
			if(cur!= null && !cur.isClosed()) 
				cur.close();
			db.closeDB();
		}
		return appsList;
	}

	/**
	 * Lists each distinct app id that has stored events. Returns null only if opening fails, and a
	 * partial list if an exception occurs mid-scan.
	 */
	public ArrayList<String> getUniqueAPPIds()
	{
		CspDatabase db = new CspDatabase();
		Cursor cur = null;
		ArrayList<String> appsList = null;
		try {
			if (!db.openDB(mContext)) {
				Tracer.e(TAG, "Failed to open database while retrieving unique app ids");
				return appsList;
			}
			appsList= new ArrayList<String>();
			cur = db.getCursor(szDistinctReportAPPs, null); 
			if(cur.moveToFirst()) 
			{
				do {
					appsList.add(cur.getString(0));
				}while(cur.moveToNext());
			}			
		}catch(Exception ex)
		{
			Tracer.e(TAG, "Exception in Delete : " + ex.getMessage());
		}finally {
			if(cur!= null && !cur.isClosed()) 
				cur.close();
			db.closeDB();
		}
		return appsList;		
	}
	
}
