/*
 * Persists and reads back network records in the tb_networkinfo table through CspDatabase, keyed
 * by network id. get loads every row into a map from network id to CspNetwork. store either
 * refreshes the enrollment time of an existing row or inserts a full row. Each call opens its own
 * CspDatabase and closes it in a finally block, so no connection is shared between calls and the
 * Context given to the constructor is the only state kept.
 */
package com.zenrivio.csp.core.enrollment;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.zenrivio.csp.common.database.CspDatabase;
import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.utils.DeviceUtils;

import java.util.HashMap;

public class CspNetworkStore {

    private static final String COLUMN_GATEWAY_MAC = "gatewaymac";
    private static final String COLUMN_LAST_ENROLLMENT_TIME = "lastEnrollmentTime";
    private static final String COLUMN_NETWORK_ID = "networkid";
    private static final String COLUMN_ROUTER_MAC = "routermac";
    private static final String COLUMN_SSID = "ssid";
    private static final String COLUMN_TYPE = "type";
    private static final String TABLE_NETWORK_INFO = "tb_networkinfo";
    private static final String TAG = "CspNetworkStore";
    /**
     * The column order here fixes the cursor indexes read in get: 0 id, 1 gateway MAC, 2 router
     * MAC, 3 SSID, 4 type. lastEnrollmentTime is not selected.
     */
    private static final String szNetworkInfoQuery = "SELECT networkid,gatewaymac,routermac,ssid,type from tb_networkinfo";
    private Context mContext;

    public CspNetworkStore(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Returns null only when the database cannot be opened. If reading fails midway, the exception
     * is logged and the rows read so far are returned. Rows sharing a network id collapse to the
     * last one read, since put replaces the earlier entry.
     */
    public HashMap<String, CspNetwork> get() {
        HashMap<String, CspNetwork> networks = new HashMap<>();
        CspDatabase database = new CspDatabase();
        Cursor cursor = null;
        try {
            if (!database.openDB(mContext)) {
                return null;
            }
            cursor = database.getCursor(szNetworkInfoQuery, null);
            // moveToFirst is false for an empty table, which gives an empty map rather than null.
            if (cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(0);
                    CspNetwork network = new CspNetwork();
                    network.setGatewayMac(cursor.getString(1));
                    network.setRouterMac(cursor.getString(2));
                    network.setSsid(cursor.getString(3));
                    network.setType(CspNetwork.stringToNetworkType(cursor.getString(4)));
                    networks.put(id, network);
                }
                while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Tracer.e(TAG, "Exception in get : " + ex.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            // This also runs on the early return above, so closeDB is called even when openDB
            // failed.
            database.closeDB();
        }
        return networks;
    }

    public boolean store(CspNetwork network) {
        long recordCount = 0;
        CspDatabase database = new CspDatabase();
        try {
            if (!database.openDB(mContext)) {
                return false;
            }
            ContentValues values = new ContentValues();
            values.put(COLUMN_LAST_ENROLLMENT_TIME, String.valueOf(DeviceUtils.getCurrentTime()));
            String networkId = network.getNetworkID();
            // The update runs first, so an already known network only gets its enrollment time
            // refreshed and its stored MACs, SSID and type are left as they were.
            recordCount = database.updateRecord(TABLE_NETWORK_INFO, values, "networkid = ?", new String[]{networkId});
            // No row matched, so the same values object, which already holds the timestamp, is
            // extended with the identifying columns and inserted as a new row.
            if (recordCount <= 0) {
                values.put(COLUMN_NETWORK_ID, networkId);
                values.put(COLUMN_GATEWAY_MAC, network.getGatewayMac());
                values.put(COLUMN_ROUTER_MAC, network.getRouterMac());
                values.put(COLUMN_SSID, network.getSsid());
                values.put(COLUMN_TYPE, network.getType().getStringValue());
                recordCount = database.insertRecord(TABLE_NETWORK_INFO, values);
            }
        } catch (Exception ex) {
            Tracer.e(TAG, "Exception in Store : " + ex.getMessage());
            // Forces a false result even if the update or insert had already reported rows.
            recordCount = 0;
        } finally {
            database.closeDB();
        }
        if (recordCount > 0) {
            return true;
        }
        return false;
    }
}
