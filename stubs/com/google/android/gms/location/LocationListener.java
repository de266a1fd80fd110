// Stand-in for Google Play services LocationListener: told of new fixes from the fused location provider.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
