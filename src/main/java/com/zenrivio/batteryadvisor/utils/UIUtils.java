/*
 * Turns durations in milliseconds, byte counts and battery readings into numbers and display
 * strings. Every duration method first drops the sub-second part with integer division, so results
 * round down. The methods are independent static helpers with no shared state, and the SECONDS_PER
 * constants are used only by formatTime and truncateTime.
 */
package com.zenrivio.batteryadvisor.utils;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

public class UIUtils {

    private static final int[] timeBuffer = new int[4];
    private static final int SECONDS_PER_MINUTE = 60;
    private static final int SECONDS_PER_HOUR = 60 * 60;
    private static final int SECONDS_PER_DAY = 24 * 60 * 60;
    
    /**
     * Whole minutes divided by 60 as a float: 5,400,000 ms is 5400 s, then 90 min, giving 1.5.
     * Anything under 60,000 ms gives 0.
     */
    public static float GetHours(long milliseconds) {
        float rTime = 0;

        long seconds = milliseconds / 1000;

        long minutes = seconds / 60;

        rTime = minutes / 60.0f;

        return rTime;

    }

    /**
     * Returns the minute part left after whole hours are removed, so 90 min gives 30. A duration
     * under one minute is raised to 1, but exactly 60 min gives 0.
     */
    public static long GetMinutes(long milliseconds) {
        long rTime = 0;

        long seconds = milliseconds / 1000;

        long minutes = seconds / 60;

        if (minutes == 0) {
            minutes = 1;
        }

        rTime = minutes % 60;

        return rTime;
    }

    /**
     * 5,400,000 ms gives "1H 30M". Exactly two hours gives "2H " with a trailing space, and
     * anything under one minute gives an empty string.
     */
    public static String TimeFormat(long milliseconds) {
        long seconds = milliseconds / 1000;
        long minutes = seconds / 60;
        long minuteRemain = minutes % 60;
        long hours = minutes / 60;

        String sTimeFormat = "";
        if (hours != 0) {
            sTimeFormat = hours + "H ";
        }
        if (minuteRemain != 0) {
            sTimeFormat += minuteRemain + "M";
        }

        return sTimeFormat;
    }

    /**
     * Splits the time the same way as TimeFormat, but uses unit words and no spaces: 3,660,000 ms
     * gives "1hour1minute".
     */
    public static String TimeFormatForCallHelper(long milliseconds) {
		long seconds = milliseconds / 1000;
		long minutes = seconds / 60;
		long minuteRemain = minutes % 60;
		long hours = minutes / 60;

		String sTimeFormat = "";
		if (hours == 1) {
			sTimeFormat = hours + "hour";
		} else if (hours > 1) {
			sTimeFormat = hours + "hours";
		}

		if (minuteRemain == 1) {
			sTimeFormat += minuteRemain + "minute";
		} else if (minuteRemain > 1) {
			sTimeFormat += minuteRemain + "minutes";
		}

		return sTimeFormat;
	}
	  /**
	   * Thresholds are powers of 1000, and the value is truncated to an int before scaling, so the
	   * two decimals shown are cut rather than rounded. For example, 12,345 becomes 1234 and then
	   * "12.34 KB", and 1,234,567 becomes 1234 and then "1.23 MB". The decimal separator follows
	   * the default locale.
	   */
	  public static String formatBytes(Context context, double kbs) {
	        if (kbs > 1000 * 1000) {
	            return String.format("%.2f MB", (float) ((int) (kbs / 1000)) / 1000);
	        } else if (kbs > 1000) {
	            return String.format("%.2f KB", (float) ((int) (kbs / 10)) / 100);
	        } else {
	            return String.format("%d bytes", (int) kbs);
	        }
	    }

	  /**
	   * Leftover seconds are ignored. From one hour up the result is in fractional hours:
	   * 5,400,000 ms is 1 h 30 min, giving " +1.5H  ". Below one hour it is whole minutes, so
	   * 1,500,000 ms gives " +25M  ".
	   */
	  public static String formatTime(Context context, long milliseconds) {
	        int restSeconds = (int) Math.floor(milliseconds / 1000);
	        int hours = 0;
	        if (restSeconds >= SECONDS_PER_HOUR) {
	            hours = restSeconds / SECONDS_PER_HOUR;
	            restSeconds -= hours * SECONDS_PER_HOUR;
	        }

	        int minutes = 0;
	        if (restSeconds >= SECONDS_PER_MINUTE) {
	            minutes = restSeconds / SECONDS_PER_MINUTE;
	            restSeconds -= minutes * SECONDS_PER_MINUTE;
	        }

	        if (hours > 0) {
	            return String.format(" +%.1fH  ", (minutes / 60.0f + hours));
	        } else {
	            return " +" + minutes + "M  ";
	        }
	    }

	  /**
	   * Writes days, hours, minutes and seconds into indexes 0 to 3 of the array passed in, which
	   * needs at least four slots. For example, 90,061,000 ms is 90,061 s: 1 day leaves 3661 s,
	   * then 1 h leaves 61 s, then 1 min and 1 s.
	   */
	  public static void truncateTime(double milliseconds, int[] truncated) {
	        int restSeconds = (int) Math.floor(milliseconds / 1000);

	        if (truncated == null || truncated.length < 4) {
	            truncated = new int[4];
	        }

	        int days = 0;
	        if (restSeconds >= SECONDS_PER_DAY) {
	            days = restSeconds / SECONDS_PER_DAY;
	            restSeconds -= days * SECONDS_PER_DAY;
	        }

	        int hours = 0;
	        if (restSeconds >= SECONDS_PER_HOUR) {
	            hours = restSeconds / SECONDS_PER_HOUR;
	            restSeconds -= hours * SECONDS_PER_HOUR;
	        }

	        int minutes = 0;
	        if (restSeconds >= SECONDS_PER_MINUTE) {
	            minutes = restSeconds / SECONDS_PER_MINUTE;
	            restSeconds -= minutes * SECONDS_PER_MINUTE;
	        }

	        truncated[0] = days;
	        truncated[1] = hours;
	        truncated[2] = minutes;
	        truncated[3] = restSeconds;
	    }
	  
	  public static String getBatteryPercentage(Intent intent) {
	        final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
	        final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
	        // Multiplying before dividing keeps integer precision: level 37 with scale 50 gives
	        // 3700 / 50 = 74, so "74%". Missing extras default to a level of 0 and a scale of 100.
	        return String.valueOf(level * 100 / scale) + "%";
	    }

	  
	  /**
	   * 125 gives "2h5m", 120 gives "2h", and 45 gives "45m".
	   */
	  public static String min2String(int minutes) {
		  StringBuffer stringBuffer = new StringBuffer();
		  if(minutes >= 60) {
			  if(minutes % 60 > 0) {
				  stringBuffer.append(minutes / 60).append("h").append(minutes % 60).append("m");
			  }else {
				  stringBuffer.append(minutes / 60).append("h");
			  }
		  }else {
			  stringBuffer.append(minutes).append("m");
		  }
		  return stringBuffer.toString();
	  }
}
