/*
 * Resolves a wearable disconnect location into a street address on the IntentService worker
 * thread. onHandleIntent takes a comma-separated string from the loc extra, and parseLocation
 * pulls latitude and longitude into fields. The Geocoder's first match is then formatted and
 * stored in StateManager, followed by a local broadcast. A missing or unparsable location stores
 * nothing; a failed or empty lookup stores an empty string without broadcasting.
 */
package com.lorberia.location;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.intel.android.log.Logger;
import com.zenrivio.wsstorage.StateManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class GeoResolverService extends IntentService {
    private static final String TAG = GeoResolverService.class.getSimpleName();

    // comma-separated values, latitude and longitude at positions 4 and 5
    private final static String LOCATION_KEY = "loc";
    /**
     * Set by parseLocation and read right after in onHandleIntent; an empty location leaves any
     * earlier values in place but returns false, so they are not used.
     */
    private String latitude = null;
    private String longitude = null;

    public GeoResolverService() {
        super("GeoResolverService");

    }

    private boolean parseLocation(final String location) {
        boolean is_valid = true;
        ArrayList<String> location_array = null;

        if (TextUtils.isEmpty(location)) {
            Logger.info(TAG, "empty location ignore it.");
            is_valid = false;
        } else {
            // For example, "a,b,c,d,12.97,77.59" gives latitude "12.97" and longitude "77.59";
            // with fewer than six fields the missing one becomes null and the location is
            // rejected.
            location_array = new ArrayList<String>(Arrays.asList(location.split(",")));
            latitude = location_array.size() > 4 ? location_array.get(4) : null;
            longitude = location_array.size() > 5 ? location_array.get(5) : null;
            if (TextUtils.isEmpty(latitude) || TextUtils.isEmpty(longitude)) {
                is_valid = false;
                Logger.info(TAG, "empty lat/long info");
                latitude = null;
                longitude = null;
            } else {
                Logger.info(TAG, "parse done");
            }


        }
        return is_valid;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (null != intent) {
            final Bundle extras = intent.getExtras();
            if (null != extras) {

                final String location = extras.getString(LOCATION_KEY);
                if (parseLocation(location)) {
                    List<Address> addresses = null;
                    try {

                        // Parsing happens inside the try, so text such as "abc" ends in the
                        // NumberFormatException branch with addresses still null rather than
                        // crashing the service.
                        final double lat = Double.parseDouble(latitude);
                        final double lng = Double.parseDouble(longitude);

                        final Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                        // Blocking lookup for at most one result; IntentService runs this off the
                        // main thread.
                        addresses = geocoder.getFromLocation(
                                lat,
                                lng,
                                1);
                    } catch (final IOException e) {
                        Logger.warn(TAG, "Network not found =" + e.getMessage());
                    } catch (final NumberFormatException e) {
                        Logger.warn(TAG, "Number format exception=" + e.getMessage());
                    } catch (final IllegalArgumentException e) {
                        Logger.warn(TAG, "illegal argument exception =" + e.getMessage());
                    }

                    StateManager mSM = StateManager.getInstance(getApplicationContext());


                    /**
                     * Get the first address from the list of all matching addresses (if any) and format
                     * them for the wearable display
                     */
                    if (addresses == null || addresses.size() == 0) {
                        // Any caught exception or an empty match lands here and clears the stored
                        // location; no broadcast is sent in this case.
                        mSM.setWearableDisconnectLocation("");

                    } else {
                        final Address address = addresses.get(0);

                        final StringBuilder addressText = new StringBuilder(140);

                        addressText.append("");
                        // Fetch the address lines using getAddressLine
                        // and then join them.
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            addressText.append(address.getAddressLine(i));
                            if (i == address.getMaxAddressLineIndex()) {
                                addressText.append(".");
                            } else {
                                addressText.append(", ");
                            }

                        }
                        mSM.setWearableDisconnectLocation(addressText.toString());
                        // Broadcast only after a resolved address is stored, so receivers can read
                        // it from StateManager.
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.zenrivio.wear.loc.resolved"));
                    }
                }
            }
        }
    }

}
