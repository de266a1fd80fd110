/*
 * Keeps a single environment name in the tb_environment table and reads it back in three forms.
 * getEnvironmentInternal is the only reader: it opens a fresh CspDatabase, takes the first env row
 * and returns "" when there is none or the read fails. getEnvironment maps "" to PROD_ENV, and
 * getBareEnvironment keeps only the part before the first dot. setEnvironment writes only when
 * nothing is stored yet, so the value is set once and a later, different value is refused.
 */
package com.zenrivio.csp.common.environment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.common.database.CspDatabase;
import com.zenrivio.csp.common.logging.Tracer;

/**
 * Class to manage Env store
 */
public class CspEnvironmentStore
{
    /**
     * Marks the production environment. getEnvironment returns it when nothing is stored, and its
     * dot is also the separator getBareEnvironment splits on.
     */
    public static final String PROD_ENV                     = ".";
    private static final String TABLE_ENVIRONMENT           = "tb_environment";
    private static final String COLUMN_ENV                  = "env";
    private static final String TAG                         = "CspEnvStore";
    // QUERIES.
    private static final String szEnvGet                    = "SELECT env from " + TABLE_ENVIRONMENT;

    private Context mContext ;

    public CspEnvironmentStore(Context context)
    {
        mContext = context;
    }

    private String getEnvironmentInternal()
    {
        // Stays empty when the database cannot be opened, the table has no rows or an exception is
        // thrown, so callers see each of those cases as an unset environment.
        String szEnv = "";
        CspDatabase db = new CspDatabase();
        Cursor cursor = null;
        try
        {
            if( db.openDB(mContext) )
            {
                cursor = db.getCursor(szEnvGet, null);

                if (cursor.moveToFirst())
                {
                    szEnv = cursor.getString(0);
                }
            }
        }
        catch (Exception e)
        {
            Tracer.e(TAG, "Exception in getDbValue : " + e.getMessage());
        }
        finally
        {
            // The cursor is closed before the database, whether or not a row was read.
            if( cursor != null && !cursor.isClosed() )
                cursor.close();

            db.closeDB();
        }
        return szEnv;
    }

    public String getBareEnvironment()
    {
        String szEnv = getEnvironmentInternal();

        // Both an empty value and the bare "." give "". For example, a stored "qa.east" is split
        // on the escaped dot into ["qa", "east"], and "qa" is returned.
        if( !szEnv.isEmpty() && 0!=szEnv.compareTo(PROD_ENV) )
        {
            String[] envParts = szEnv.split("\\" + PROD_ENV);

            // split drops trailing empty strings, so a value made only of dots, such as "..",
            // yields an empty array and falls through to "".
            if( envParts.length > 0 )
            {
                szEnv = envParts[0];
            }
            else
            {
                szEnv = "";
            }
        }
        else
        {
            szEnv = "";
        }

        return szEnv;
    }

    public String getEnvironment()
    {
        String szEnv = getEnvironmentInternal();

        if( szEnv.isEmpty() )
            szEnv = PROD_ENV;

        return szEnv;
    }

    public boolean setEnvironment( String szNewEnv )
    {
        boolean bStatus = true;
        // A null or empty request is treated as asking for production.
        if( null == szNewEnv || szNewEnv.isEmpty() )
        {
            szNewEnv = PROD_ENV;
        }
        Tracer.d(TAG, "Setting Environment to: " + szNewEnv);

        String szCurrEnv = getEnvironmentInternal();
        // Once a value is stored, it blocks any other. The same name, ignoring case, counts as
        // success and nothing is written, while a different name returns false. A failed read also
        // yields "", so a read failure leads to an insert attempt below.
        if( !szCurrEnv.isEmpty() )
        {
            if( 0 == szCurrEnv.compareToIgnoreCase(szNewEnv) )
            {
                Tracer.d(TAG, "Environment was previously set to : " + szNewEnv);
            }
            else
            {
                Tracer.d(TAG, "Upgrade not possible for " + szNewEnv + ", " +
                        "already environment was set to : " + szCurrEnv);
                bStatus = false;
            }
        }
        else
        {
            CspDatabase db = new CspDatabase();
            try
            {
                if( db.openDB(mContext) )
                {
                    ContentValues values = new ContentValues();
                    values.put(COLUMN_ENV, szNewEnv);
                    long lRowId = db.insertRecord(TABLE_ENVIRONMENT, values);

                    // Success needs a positive row id from insertRecord. Failing to open the
                    // database or an exception also makes the result false.
                    if( lRowId > 0 )
                    {
                        Tracer.d(TAG, "Setting Environment was succesfully, Set Env : "
                                + szNewEnv);
                    }
                    else
                    {
                        Tracer.d(TAG, "Failed to set env : " + szNewEnv);
                        bStatus = false;
                    }
                }
                else
                {
                    bStatus = false;
                }
            }
            catch (Exception e)
            {
                Tracer.e(TAG, "Exception in setEnvironment : " + e.getMessage());
                Tracer.d(TAG, "Failed to set env : " + szNewEnv);
                bStatus = false;
            }
            finally
            {
                db.closeDB();
            }
        }//~~if( !szCurrEnv.isEmpty() )

        return bStatus;
    }
}
