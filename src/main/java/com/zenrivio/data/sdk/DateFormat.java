/*
 * Formats dates with a SimpleDateFormat pinned to Locale.US, so digits and month names do not
 * follow the device locale while the default time zone still applies. Each call builds its own
 * formatter, so no SimpleDateFormat instance is shared between threads.
 */
package com.zenrivio.data.sdk;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateFormat {

    public static CharSequence format(CharSequence inFormat,
            long inTimeInMillis) {
        SimpleDateFormat sdf = new SimpleDateFormat(inFormat.toString(),
                Locale.US);
        return sdf.format(new Date(inTimeInMillis));
    }

    public static CharSequence format(CharSequence inFormat, Calendar inDate) {
        SimpleDateFormat sdf = new SimpleDateFormat(inFormat.toString(),
                Locale.US);
        return sdf.format(inDate.getTime());
    }

    public static CharSequence format(CharSequence inFormat, Date inDate) {
        SimpleDateFormat sdf = new SimpleDateFormat(inFormat.toString(),
                Locale.US);
        return sdf.format(inDate);
    }

}
