// Stand-in for the device's geocoder (a Robolectric shadow of android.location.Geocoder, test sources only): it answers from the places of stubs/data/places.txt, Robolectric's answers nothing.
package com.lorberia.location.standin;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The geocoder resolves a position to the address of the nearest known place within a kilometre.
 * Its places are the lines of stubs/data/places.txt: latitude,longitude,address lines separated
 * by '|' ('#' starts a comment).
 */
@Implements(Geocoder.class)
public class ShadowPlacesGeocoder {

    /** The places file, relative to the project. */
    public static final String PLACES = "stubs/data/places.txt";

    private static final float MAX_METRES = 1000f;

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
            throws IOException {
        final List<Address> found = new ArrayList<>();
        float nearest = MAX_METRES;
        for (String line : Files.readAllLines(new File(PLACES).toPath(), StandardCharsets.UTF_8)) {
            final String[] fields = line.trim().split(",", 3);
            if (line.trim().startsWith("#") || fields.length < 3) {
                continue;
            }
            final float[] metres = new float[1];
            Location.distanceBetween(latitude, longitude, Double.parseDouble(fields[0]),
                    Double.parseDouble(fields[1]), metres);
            if (metres[0] <= nearest && 0 < maxResults) {
                nearest = metres[0];
                final Address address = new Address(Locale.getDefault());
                address.setLatitude(Double.parseDouble(fields[0]));
                address.setLongitude(Double.parseDouble(fields[1]));
                final String[] lines = fields[2].split("\\|");
                for (int i = 0; i < lines.length; i++) {
                    address.setAddressLine(i, lines[i].trim());
                }
                found.clear();
                found.add(address);
            }
        }
        return found;
    }
}
