/*
 * Converts between epoch milliseconds and UTC timestamps ending in Z; both methods share one
 * formatter and lock it for each call.
 */
package com.zenrivio.cloudscan.mc20;

import com.intel.android.debug.Tracer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class DateUtils {
	static SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH); 
	
	/**
	 * Swaps the last character for +0000, so a string ending 00.000Z becomes 00.000+0000 for the Z
	 * pattern; a parse failure returns -1.
	 */
	static long parseTime(String timeStr) {
		long time = -1;
		synchronized (sDateFormat) {
			sDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				StringBuffer sb = new StringBuffer(timeStr);
				int pos = sb.length();
				sb.replace(Math.max(pos - 1, 0), pos, "+0000");
				time = sDateFormat.parse(sb.toString()).getTime();
			} catch (ParseException e) {
				Tracer.debug("DateUtils", "parseTime()", e);
			}
		}
		return time;
	}
	
	static String parseTime(long time) {
		Date date = new Date(time);
		synchronized (sDateFormat) {
			sDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			String value = sDateFormat.format(date);
			StringBuffer sb = new StringBuffer(value);
			int pos = sb.length();
			// In UTC the formatted string ends with +0000, and those last five characters become
			// Z.
			sb.replace(pos - 5, pos, "Z");
			
			return sb.toString();
		}
	}
}
