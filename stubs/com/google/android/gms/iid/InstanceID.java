// Stand-in for Google Play services' InstanceID (play-services-iid): no Play services here, so the id is always empty.
package com.google.android.gms.iid;

import android.content.Context;

public class InstanceID {
    private static final InstanceID INSTANCE = new InstanceID();

    public static InstanceID getInstance(Context context) {
        return INSTANCE;
    }

    public String getId() {
        return "";
    }
}
