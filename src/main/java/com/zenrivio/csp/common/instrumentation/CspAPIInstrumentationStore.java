/*
 * Persists one row per timed API call in tb_cspinstrumentation and summarises those rows per API
 * name. store appends a sample, and getAPIs lists the distinct names. get runs a set of aggregate
 * queries to fill a CspAPIInstrumentationInfo with the count, min, max, average and three averaged
 * lowest-share figures. delete then removes a given number of rows for a name once they have been
 * reported. Each public method opens its own CspDatabase and closes it in finally, so no
 * connection is shared between calls.
 */
package com.zenrivio.csp.common.instrumentation;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.common.database.CspDatabase;
import com.zenrivio.csp.common.logging.Tracer;

import java.util.ArrayList;

/**
 * Class to manage CSP API Instrumentation store
 */
public class CspAPIInstrumentationStore
{
    /**
     * Each row is one sample: the API name and the time that one call took, stored as given.
     */
    private static final String TABLE_INSTRUMENTATION = "tb_cspinstrumentation";
    
    private static final String COLUMN_API_NAME = "apiname"; 
    private static final String COLUMN_TIME_TAKEN = "timetaken"; 
    private static final String TAG = "CspAPIInstrumentationStore";
    
    // QUERIES.
    private static final String szInstrumentaionDataDelete = "DELETE from " +
            TABLE_INSTRUMENTATION + " where rowid in (SELECT " +
            "rowid FROM " + TABLE_INSTRUMENTATION + " where " +
            COLUMN_API_NAME + "=? LIMIT ?)";

    /**
     * min, max and avg run over every sample for one API name and are bound to the single ?
     * argument.
     */
    private static final String szInstrumentaionDataMinValue = "SELECT min(" +
            COLUMN_TIME_TAKEN + ") from " + TABLE_INSTRUMENTATION + " WHERE "
            + COLUMN_API_NAME + "=?";

    private static final String szInstrumentaionDataMaxValue = "SELECT max(" +
            COLUMN_TIME_TAKEN + ") from " + TABLE_INSTRUMENTATION + " WHERE "
            + COLUMN_API_NAME + "=?";

    private static final String szInstrumentaionDataAvgValue = "SELECT avg(" +
            COLUMN_TIME_TAKEN + ") from " + TABLE_INSTRUMENTATION + " WHERE "
            + COLUMN_API_NAME + "=?";

    /**
     * count(*) always returns one row, so get gets "0" rather than null when no samples match.
     */
    private static final String szInstrumentaionDataTotalCalls = "SELECT count(*) from "
            + TABLE_INSTRUMENTATION + " WHERE " + COLUMN_API_NAME + "=?";

    /**
     * The three percentile queries have identical text, and only the LIMIT argument passed by get
     * differs. Each one averages the N smallest timings for an API, where N is a share of that
     * API's call count.
     */
    private static final String szInstrumentaionDataPercent50Time = "SELECT avg(timetaken) from (SELECT " +
            COLUMN_TIME_TAKEN + " FROM " + TABLE_INSTRUMENTATION + " where " +
            COLUMN_API_NAME + "=? ORDER BY " + COLUMN_TIME_TAKEN + " " +
            "ASC LIMIT ?)";

    private static final String szInstrumentaionDataPercent80Time = "SELECT avg(timetaken) from (SELECT " +
            COLUMN_TIME_TAKEN + " FROM " +TABLE_INSTRUMENTATION + " where " +
            COLUMN_API_NAME + "=? ORDER BY " + COLUMN_TIME_TAKEN + " " +
            "ASC LIMIT ?)";

    private static final String szInstrumentaionDataPercent95Time = "SELECT avg(timetaken) from (SELECT " +
            COLUMN_TIME_TAKEN + " FROM " + TABLE_INSTRUMENTATION + " where " +
            COLUMN_API_NAME + "=? ORDER BY " + COLUMN_TIME_TAKEN + " " +
            "ASC LIMIT ?)";

    /**
     * Returns every timing for an API, but callers read only the first row.
     */
    private static final String szInstrumentaionDataTimeValue = "SELECT " +
            COLUMN_TIME_TAKEN + " from " +TABLE_INSTRUMENTATION + " WHERE "
            + COLUMN_API_NAME + "=?";
    
    /**
     * DISTINCT yields each API name once, however many samples it has.
     */
    private static final String szInstrumentaionDataAllAPIs = "SELECT DISTINCT "
            + COLUMN_API_NAME + " FROM " + TABLE_INSTRUMENTATION;

    private Context mContext;

    public CspAPIInstrumentationStore(Context context)
    {
        mContext = context;
    }
    
    /**
     * Returns column 0 of the first result row as text, or null when there is no row. Aggregates
     * over no matching rows still return one row whose value is NULL, so min, max and avg give
     * null there.
     */
    private String extractInfoFromDB(CspDatabase db, String szQuery, String[] stringArgs)
    {
        String szDbValue = null;
        Cursor cursor = db.getCursor(szQuery, stringArgs);
        if ( cursor.moveToFirst())
        {
            szDbValue = cursor.getString(0);
            cursor.close();
        }

        return szDbValue;
    }

    /**
     * Removes at most numToDel rows for szApiName, with the cap applied through a rowid subquery
     * using LIMIT. The result is true only when the returned cursor has a first row, and false
     * when the database cannot be opened or any exception occurs.
     */
    public boolean delete( String szApiName, String numToDel )
        {
        boolean bStatus = false;
        CspDatabase db = new CspDatabase();
        try
            {
            if( db.openDB(mContext) )
            {
                Cursor cursor = db.getCursor(szInstrumentaionDataDelete, new String[]{szApiName, numToDel});

                if( cursor.moveToFirst() )
                {
                    bStatus = true;
                }
                cursor.close();
            }
            else
            {
                Tracer.e(TAG, "Failed to open database while deleting record");
            }
        }
        catch (Exception e)
        {
            Tracer.e(TAG, "Exception in Delete : " + e.getMessage());
        }
        finally
        {
            db.closeDB();
        }

        return bStatus;
    }
    
    /**
     * Returns null only when the database cannot be opened. If a query throws part-way, the partly
     * filled info is still returned.
     */
    public CspAPIInstrumentationInfo get( String szApiName )
    {
        CspAPIInstrumentationInfo info = null;
        CspDatabase db = new CspDatabase();
        try
        {
            if( db.openDB(mContext) )
            {
                info = new CspAPIInstrumentationInfo();
                String[] stringArgs = {szApiName};
                
                info.setApiName(szApiName);
                info.setMinTimeTaken(extractInfoFromDB(db, szInstrumentaionDataMinValue, stringArgs));
                info.setMaxTimeTaken(extractInfoFromDB(db, szInstrumentaionDataMaxValue, stringArgs));
                info.setAvgTimeTaken(extractInfoFromDB(db, szInstrumentaionDataAvgValue, stringArgs));
                
                // The count is kept as text for the info object and parsed below only when more
                // than one call exists.
                String szTotalCalls = extractInfoFromDB(db, szInstrumentaionDataTotalCalls, stringArgs);
                info.setTotalCallsMade(szTotalCalls);
                
                // With exactly one call, every LIMIT would be 0 because 1*50/100 truncates to 0,
                // which gives an empty subquery. The single stored time is therefore used for all
                // three figures instead.
                if( 0 == szTotalCalls.compareTo("1") )
                {
                    String szTime = extractInfoFromDB(db, szInstrumentaionDataTimeValue, stringArgs);
                    info.setAvg50PercentileTime(szTime);
                    info.setAvg80PercentileTime(szTime);
                    info.setAvg95PercentileTime(szTime);
                }
                else
                {
                    //(dbValue*50)/100 - Calculate 50 percentage value
                    int iTotalCalls = Integer.parseInt(szTotalCalls);
                    // Integer division truncates. With 10 calls the limits are 5, 8 and 9, so the
                    // 95 figure is the average of the 9 smallest timings.
                    int percent50 = iTotalCalls * 50 / 100;
                    int percent80 = iTotalCalls * 80 / 100;
                    int percent95 = iTotalCalls * 95 / 100;
                    info.setAvg50PercentileTime(extractInfoFromDB(db, szInstrumentaionDataPercent50Time, new String[]{szApiName, String.valueOf(percent50)}));
                    info.setAvg80PercentileTime(extractInfoFromDB(db, szInstrumentaionDataPercent80Time, new String[]{szApiName, String.valueOf(percent80)}));
                    info.setAvg95PercentileTime(extractInfoFromDB(db, szInstrumentaionDataPercent95Time, new String[]{szApiName, String.valueOf(percent95)}));
                }
            }
            else
            {
                Tracer.e(TAG, "Failed to open database for retrieving instru info");
            }
        }
        catch (Exception e)
        {
            Tracer.e(TAG, "Exception in get : " + e.getMessage());
        }
        finally
        {
            db.closeDB();
        }

        return info;
    }
    
    /**
     * Null means the database could not be opened, and an empty list means there are no samples.
     * An exception mid-read leaves the list holding the names gathered so far.
     */
    public ArrayList<String> getAPIs(  )
    {
        ArrayList<String> apiNames = null;
        CspDatabase db = new CspDatabase();
        Cursor cursor = null;
        try
        {
            if( db.openDB(mContext) )
            {
                String szDbValue = null;
                apiNames = new ArrayList<String>();
                cursor = db.getCursor(szInstrumentaionDataAllAPIs, null);
                if( cursor.moveToFirst() )
                {
                    do
                    {
                        szDbValue = cursor.getString(0);
                        // NULL api names are skipped, so every returned entry can be used as a
                        // query argument.
                        if( null != szDbValue )
                        {
                            apiNames.add(szDbValue);
                        }
                    }
                    while (cursor.moveToNext());
                }
            }
            else
            {
                Tracer.e(TAG, "Failed to open database for retrieving api names");
            }
        }
        catch (Exception e)
        {
            Tracer.e(TAG, "Exception in get : " + e.getMessage());
        }
        finally
        {
            if( cursor != null && !cursor.isClosed() )
                cursor.close();

            db.closeDB();
        }
        return apiNames;
    }
    
    /**
     * Gives the time of the first matching row. It returns 0 when there is no row, the database
     * cannot be opened or the value does not parse as a long.
     */
    public long getTime(String szApiName)
    {
        long lValue = 0;
        CspDatabase db = new CspDatabase();
        Cursor cursor = null;
        try
        {
            if( db.openDB(mContext) )
            {
                cursor = db.getCursor(szInstrumentaionDataTimeValue, new String[]{szApiName});
                if (cursor.moveToFirst())
                {
                    String szDbValue = cursor.getString(0);
                    lValue = Long.parseLong(szDbValue);
                }
            }
            else
            {
                Tracer.e(TAG, "Failed to open database for retrieving time taken");
            }
        }
        catch (Exception e)
        {
            Tracer.e(TAG, "Exception in get : " + e.getMessage());
        }
        finally
        {
            if( cursor != null && !cursor.isClosed() )
                cursor.close();

            db.closeDB();
        }
        return lValue;
    }

    /**
     * Appends one sample with no uniqueness check, so repeated calls for the same API each add a
     * row that later aggregates include. The result is true only when insertRecord returns a
     * positive row id.
     */
    public boolean store( String szApiName, String szTimeTaken )
        {
        boolean bStatus = false;
        CspDatabase db = new CspDatabase();

        try
        {
            if( db.openDB(mContext) )
            {
                ContentValues values = new ContentValues();
                values.put(COLUMN_API_NAME, szApiName);
                values.put(COLUMN_TIME_TAKEN, szTimeTaken);
                long lRowId = db.insertRecord(TABLE_INSTRUMENTATION, values);

                if( lRowId > 0 )
                {
                    bStatus = true;
                }
            }
            else
            {
                Tracer.e(TAG, "Failed to open database while storing instru data");
            }
        }
        catch (Exception e)
        {
            Tracer.e(TAG, "Exception in Store : " + e.getMessage());
        }
        finally
        {
            db.closeDB();
        }

        return bStatus;
    }
}
