// Stand-in for Google Play services' GooglePlayServicesUtil (play-services-base): Play services are reported missing.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }
}
