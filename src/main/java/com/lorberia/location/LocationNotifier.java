/*
 * Holds a process-wide list of location callbacks behind a lazily created singleton that keeps the
 * application context.
 */
package com.lorberia.location;

import android.content.Context;

import com.intel.android.log.Logger;

import java.util.ArrayList;

public class LocationNotifier {
    public static final String TAG = LocationNotifier.class.getSimpleName();
    ArrayList<LocationCallback> listeners = new ArrayList<LocationCallback>();
    private static LocationNotifier instance = null;
    private Context context;

    public LocationNotifier() {
        listeners.clear();
    }

    /**
     * Fills in a missing context on later calls; if anything throws, such as a null context, the
     * instance is dropped and null is returned.
     */
    public static synchronized LocationNotifier getInstance(final Context context) {
        try {
            if (instance == null) {
                instance = new LocationNotifier();
                instance.context = context.getApplicationContext();
            } else {
                if ( instance.context == null ) {
                    instance.context = context.getApplicationContext();
                }
            }
        } catch ( Exception e ) {
            Logger.error(TAG, "Exception ", e);
            instance = null;
        }
        return instance;
    }

    /**
     * Returns the live list, so a caller's changes affect every holder of the singleton.
     */
    public ArrayList<LocationCallback> getListeners() {

        return listeners;
    }

    public interface LocationCallback {
        void onLocationFound(String location);
    }

    public void addListener(final LocationCallback callback) {

        listeners.add(callback);
    }


}
