/*
 * Static helpers for cloud access. One pair reads and writes a boolean flag in the default shared
 * preferences, recording whether cloud data has been accessed. networkAvailable is the
 * connectivity check that the lookup and report tasks call before sending any request.
 */
package com.zenrivio.batteryadvisor.clouddata;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

public class CloudUtil {
    
    private static String ACCESS_CLOUD_DATA_STATUS = "access_cloud_data_status";

    public static boolean getAccessCloudDataStatus(Context context){
        // A missing value reads as false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ACCESS_CLOUD_DATA_STATUS, false);
    }
    
    public static void setAccessCloudData(Context context, boolean accessed){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(ACCESS_CLOUD_DATA_STATUS, accessed);
        // commit writes the change synchronously before returning.
        editor.commit();
    }
    
    public static boolean networkAvailable(Context context){
        
        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        boolean available = false;
        if(info != null){
            NetworkInfo.State state = info.getState();
            // CONNECTING counts as available, so a request may start before the link is fully up.
            // With no active network the method returns false.
            available = (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING);
        }
        return available;
    }

}
