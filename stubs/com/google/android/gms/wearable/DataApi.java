// Stand-in for Google Play services Wearable DataApi: with no Play services nothing is sent.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public class DataApi {

    public PendingResult<Boolean> putDataItem(GoogleApiClient client, PutDataRequest request) {
        return new PendingResult<Boolean>(Boolean.FALSE);
    }
}
