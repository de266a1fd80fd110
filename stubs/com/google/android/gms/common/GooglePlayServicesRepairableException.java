// Stand-in for Google Play services' GooglePlayServicesRepairableException (play-services-basement): Play services present but needing repair.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(int connectionStatusCode, String msg) {
        super(msg);
    }
}
