// Stand-in for Google Play services Wearable PutDataRequest: the path of a data item to send.
package com.google.android.gms.wearable;

public class PutDataRequest {
    private final String mPath;

    PutDataRequest(String path) {
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }
}
