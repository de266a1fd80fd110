/*
 * Saves and reads channel key details per application id in tb_channelkeys, keeping the serialized
 * CspChannelDetailSerializer in channelsjson and an expiry time in ttl. store writes the details
 * plus an absolute expiry computed from their ttl. get parses the JSON back and replaces the
 * parsed ttl with that stored expiry, and delete removes the row. Each method opens and closes its
 * own CspDatabase, so only the Context is held between calls.
 */
package com.zenrivio.csp.core.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.common.database.CspDatabase;
import com.zenrivio.csp.common.logging.Tracer;

public class CspChannelKeyStore {
    private final static String TAG = "CspChannelKeyStore";

    private static final String COLUMN_APP_ID = "appid";
    private static final String COLUMN_TTL = "ttl";
    private static final String COLUMN_CHANNELS_JSON = "channelsjson";
    private static final String TABLE_CHENNELKEYS = "tb_channelkeys";
    private static final String szChannelKeysQuery = "SELECT channelsjson, ttl FROM "
            + TABLE_CHENNELKEYS + " WHERE " + COLUMN_APP_ID + "=?";

    private Context mContext;

    public CspChannelKeyStore(final Context context) {
        this.mContext = context;
    }

    /**
     * Reports false when the database will not open, when no row matched appId, or on any
     * exception.
     */
    public boolean delete(String appId) {
        boolean bDeleted = true;
        CspDatabase dbHandle = new CspDatabase();
        try {
            if (!dbHandle.openDB(mContext)) {
                return false;
            }
            long recordsDeleted = dbHandle.deleteRecord(TABLE_CHENNELKEYS, "appId=?", new String[]{appId});
            if (0 >= recordsDeleted) {
                bDeleted = false;
            }
        } catch (Exception ex) {
            bDeleted = false;
            Tracer.e(TAG, "Failed to delete record for appId: " + appId);
        } finally {
            dbHandle.closeDB();
        }

        return bDeleted;
    }

    public CspChannelDetailSerializer get(String appId) {
        CspChannelDetailSerializer channelSerializer = null;
        CspDatabase dbHandle = new CspDatabase();
        Cursor cursor = null;
        try {
            if (!dbHandle.openDB(mContext)) {
                return null;
            }

            cursor = dbHandle.getCursor(szChannelKeysQuery, new String[]{appId});

            String channelsJson = null;
            String ttl = null;

            // Only the first row is read. If none matches, channelsJson stays null and is still
            // handed to load, and the method returns null whenever load reports failure.
            if (cursor.moveToFirst()) {
                channelsJson = cursor.getString(0);
                ttl = cursor.getString(1);
            }

            channelSerializer = new CspChannelDetailSerializer();
            if (!channelSerializer.load(channelsJson)) {
                Tracer.e(TAG, "Failed to load json from channel key store");
                channelSerializer = null;
            } else {
                // Overwrites the ttl parsed from the JSON with the stored absolute expiry, so
                // isExpired on the result compares against the time computed when the details were
                // stored.
                channelSerializer.setTtl(ttl);
            }
        } catch (Exception ex) {
            Tracer.e(TAG, "Exception in CspChannelKeyStore Get : " + ex.getMessage());
            channelSerializer = null;
        } finally {
            if (null != cursor && !cursor.isClosed()) {
                cursor.close();
            }

            dbHandle.closeDB();
        }

        return channelSerializer;
    }

    public boolean store(String appId, CspChannelDetailSerializer channelDetails) {
        long recordInsertCount = 0;

        if (appId == null || channelDetails == null) {
            return false;
        }
        CspDatabase dbHandle = new CspDatabase();
        try {
            // This is computed before the database is opened, so a ttl that parseLong rejects
            // throws here, is caught below, and yields false without touching the table.
            String ttlString = channelDetails.calculateExpiration() + "";
            if (!dbHandle.openDB(mContext)) {
                return false;
            }

            ContentValues channelKeys = new ContentValues();
            channelKeys.put(COLUMN_CHANNELS_JSON, channelDetails.toJSON());
            channelKeys.put(COLUMN_TTL, ttlString);

            // The update runs first so that one row per appId is kept; only when nothing was
            // updated is the app id added and a new row inserted.
            recordInsertCount = dbHandle.updateRecord(TABLE_CHENNELKEYS,
                    channelKeys, COLUMN_APP_ID + "= ?", new String[]{appId});
            if (recordInsertCount <= 0) {
                channelKeys.put(COLUMN_APP_ID, appId);
                recordInsertCount = dbHandle.insertRecord(TABLE_CHENNELKEYS, channelKeys);
            }
        } catch (Exception ex) {
            // Forces false on any exception, even after a successful update or insert.
            recordInsertCount = 0;
            Tracer.e(TAG, "Exception in CspChannelKeyStore Store : " + ex.getMessage());
        } finally {
            dbHandle.closeDB();
        }
        if (recordInsertCount > 0) {
            return true;
        }
        return false;
    }
}
