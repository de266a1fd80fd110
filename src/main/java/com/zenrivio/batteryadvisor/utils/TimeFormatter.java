/*
 * Splits a millisecond duration into day, hour, minute and second counts once, at construction or
 * in setTime, and then renders those cached counts in several text forms. analyze picks the
 * largest non-zero unit among days, hours and minutes as the headline unit, with an integer part
 * and a truncated fraction, which toString and getTimeUnit use. The detailed and short formatters
 * instead fold days into hours and print hours and minutes with localized unit strings. The static
 * getDetailedTime works straight from a millisecond value without any cached state.
 */
package com.zenrivio.batteryadvisor.utils;

import android.content.Context;
import android.content.res.Resources;

import com.zenrivio.resources.R;

import java.math.BigDecimal;

/**
 * This class used to format the time in milliseconds to display in the large, 
 * D/H/M format to the users. 
 *
 */
public class TimeFormatter
{

	public static enum TimeUnit
	{
		DAY, HOUR, MINUTE, UNKNOWN
	};

	public static final long MS_PER_DAY = 24 * 3600 * 1000;
	public static final long MS_PER_HOUR = 3600 * 1000;
	public static final long MS_PER_MIN = 60 * 1000;
	public static final long MS_PER_SEC = 1000;


	/**
	 * Number of decimal digits kept in timeFraction; the single-argument constructor uses 1.
	 */
	private int scale;
	private int roundingMode;
	private boolean shortForm;
	private boolean showSign;
	
	private long time;
	
	/**
	 * Each count is a remainder within the next larger unit, so hours stays at 0 to 23 once days
	 * exist. The display methods rebuild total hours as days * 24 + hours.
	 */
	private long days, hours, minutes, seconds;
	private long timeInteger;
	private long timeFraction;
	private TimeUnit unit;

	
	/**
	 * The BigDecimal is built from the exact binary value of the double and then set to scale
	 * digits. For example, round(1.25, 1, BigDecimal.ROUND_HALF_EVEN) gives 1.2.
	 */
	public static double round(double value, int scale, int roundingMode)
	{
		BigDecimal bd = new BigDecimal(value);
		bd = bd.setScale(scale, roundingMode);
		return bd.doubleValue();
	}

    public TimeFormatter( long time )
    {
        this( time, 1, BigDecimal.ROUND_HALF_EVEN );
    }

    public TimeFormatter( long time, int scale, int roundingMode )
    {
        this.time = time;
        this.scale = scale;
        this.roundingMode = roundingMode;
        this.shortForm = false;
        this.showSign = false;

        analyze();
    }

    public String getDetailedTime( Context context )
    {
        Resources res = context.getResources();
        StringBuilder timeStr = new StringBuilder();
        // Days are folded into hours, so 26 hours 5 minutes renders as 26 with the plural hour
        // string, then 5 with the plural minute string.
        long hours = this.days * 24 + this.hours;
        if( hours >= 1 )
        {
            timeStr.append( hours ).append( " " );
            timeStr.append( hours == 1?res.getString( R.string.time_unit_hour ):res.getString( R.string.time_unit_hours ));
        }

        if( this.minutes >= 1 )
        {
            timeStr.append(" ").append(this.minutes).append(" ");
            timeStr.append( this.minutes == 1?res.getString( R.string.time_unit_min ):res.getString( R.string.time_unit_mins ));
        }
        else if( this.seconds > 0 ) 
        {
            // With no whole minutes but some seconds, one minute is shown, so 45 seconds reads as
            // 1 min. When whole minutes exist, leftover seconds are dropped.
            timeStr.append( " " ).append( 1 ).append( " " ).append( res.getString( R.string.time_unit_min ));
        }
        return timeStr.toString();
    }

    public static String getZeroMinutes( Context context )
    {
        Resources res = context.getResources();
        StringBuilder timeStr = new StringBuilder();
        timeStr.append(0).append(" ").append( res.getString( R.string.time_unit_mins ));
        return timeStr.toString();
    }

    public static String getDetailedTime( Context context, long mileSeconds )
    {
        Resources res = context.getResources();
        StringBuilder timeStr = new StringBuilder();
        // There is no day split or seconds rounding here: 5,400,000 ms gives 1 hour and 30
        // minutes, and anything under a minute yields an empty string.
        long hours = mileSeconds / TimeFormatter.MS_PER_HOUR;
        if( hours >= 1 )
        {
            timeStr.append( hours ).append( " " );
            timeStr.append( hours == 1?res.getString( R.string.time_unit_hour ):res.getString( R.string.time_unit_hours ));
        }

        long minutes = ( mileSeconds - hours * TimeFormatter.MS_PER_HOUR ) / TimeFormatter.MS_PER_MIN ;
        if( minutes >= 1 )
        {
            timeStr.append(" ").append(minutes).append(" ");
            timeStr.append( minutes == 1?res.getString( R.string.time_unit_min ):res.getString( R.string.time_unit_mins ));
        }
        return timeStr.toString();
    }

    public String getDetailedTimeWithoutZero(Context context)
    {
        Resources res = context.getResources();
        StringBuilder timeStr = new StringBuilder();
        long hours = this.days * 24 + this.hours;
        if (hours >= 1)
        {
            timeStr.append(hours).append(" ");
            timeStr.append(hours == 1 ? res.getString(R.string.time_unit_hour) : res.getString(R.string.time_unit_hours));
            // The separating space is added only when a minute part follows, so neither end gets a
            // stray space. Durations under a minute give an empty string.
            if (this.minutes >= 1)
                timeStr.append(" ");
        }

        if (this.minutes >= 1)
        {
            timeStr.append(this.minutes).append(" ");
            timeStr.append(this.minutes == 1 ? res.getString(R.string.time_unit_min) : res.getString(R.string.time_unit_mins));
        }

        return timeStr.toString();
    }

    public String getShortTime() {
        StringBuilder timeStr = new StringBuilder();
        long hours = this.days * 24 + this.hours;
        if (hours != 0)
        {
            // The letters are fixed, not localized, and minutes are printed even when zero once
            // hours exist, so exactly two hours gives 2H0M.
            timeStr.append(hours).append("H").append(this.minutes).append("M");
        }
        else
            timeStr.append(this.minutes).append("M");

        return timeStr.toString();
    }

	public String getShortedTime(Context context)
	{
        Resources res = context.getResources();
        StringBuilder timeStr = new StringBuilder();
        long hours = this.days * 24 + this.hours;
        if( hours >= 1 )
        {
            timeStr.append( hours );
            timeStr.append(res.getString(R.string.time_unit_hour_short));
        }

        if( this.minutes >= 1 )
        {
            // The comma separator appears only when both parts are present, as in 3 plus the short
            // hour suffix, a comma, then 20 plus the short minute suffix.
            if( hours >= 1 )
            {
                timeStr.append(", ");
            }
            timeStr.append(this.minutes);
            timeStr.append(res.getString(R.string.time_unit_min_short));
        }
        return timeStr.toString();
	}
	
	public long getTimeDays()
	{
		return days;
	}
	
	public int getTimeFraction()
	{
		return (int) timeFraction;
	}
	
	/**
	 * Hours within the current day, not total hours.
	 */
	public long getTimeHours()
	{
		return hours;
	}
	
	public int getTimeInteger()
	{
		return (int) timeInteger;
	}
	
	public long getTimeMinutes()
	{
		return minutes;
	}
	
	public long getTimeSeconds()
	{
		return seconds;
	}
	
	public String getTimeUnit()
	{
		String str = "";
		switch( unit )
		{
		case DAY:
			// The singular is used only for exactly one unit with no fraction, and shortForm
			// affects only that singular text. UNKNOWN matches no case and yields an empty string;
			// getTimeUnit(Context) applies the same rules with resource strings.
			if( this.timeInteger == 1 && this.timeFraction == 0 )
				 str = shortForm?"D":"DAY";
			else str = "DAYS";
			break;
			
		case HOUR:
			if( this.timeInteger == 1 && this.timeFraction == 0 )
				 str = shortForm?"H":"HOUR";
			else str = "HOURS";
			break;
			
		case MINUTE:
			if( this.timeInteger == 1 && this.timeFraction == 0 )
				 str = shortForm?"M":"MINUTE";
			else str = "MINUTES";
			break;
		}
		return str;
	}
	
	public String getTimeUnit( Context context )
	{
		Resources res = context.getResources();
		String str = "";
		switch( unit )
		{
		case DAY:
			if( this.timeInteger == 1 && this.timeFraction == 0 )
				 str = shortForm?res.getString( R.string.time_unit_day_short ):res.getString( R.string.time_unit_day );
			else str = res.getString( R.string.time_unit_days );
			break;
			
		case HOUR:
			if( this.timeInteger == 1 && this.timeFraction == 0 )
				 str = shortForm?res.getString( R.string.time_unit_hour_short ):res.getString( R.string.time_unit_hour );
			else str = res.getString( R.string.time_unit_hours );
			break;
			
		case MINUTE:
			if( this.timeInteger == 1 && this.timeFraction == 0 )
				 str = shortForm?res.getString( R.string.time_unit_min_short ):res.getString( R.string.time_unit_min );
			else str = res.getString( R.string.time_unit_mins );
			break;
		}
		return str;
	}
	
	
	public void reset()
	{
		time = 0;
		days = hours = minutes = seconds = 0;
		timeInteger = timeFraction = 0;
		unit = TimeUnit.UNKNOWN;
	}
	
	public void setTime( long time )
	{
		// Clearing first is needed because analyze assigns only the counts that reach their
		// threshold. Without it, days from a previous, longer time would survive.
		reset();
		this.time = time;
		
		// Update the time information.
		analyze();
	}
	
	public void showSign( boolean sign )
	{
		showSign = sign;
	}
	
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		if( showSign )
		{
			String sign = (time > 0)?"+":"-";
			builder.append( sign );
		}

		if( timeFraction == 0 )
		{
			builder.append(timeInteger);
		}
		else
		{
			builder.append(timeInteger).append(".").append(timeFraction);
		}

		// No separator goes between number and unit, so exactly two days renders as 2DAYS, or
		// +2DAYS with showSign on.
		builder.append(getTimeUnit());
		return builder.toString();
	}
	
	public void useShortFormat( boolean shortForm )
	{
		this.shortForm = shortForm;
	}

	private void analyze()
	{
		long time = this.time;
		// Each step divides out one unit and passes the remainder on. For example, 90,061,000 ms
		// gives 1 day, and the remaining 3,661,000 gives 1 hour, 1 minute and 1 second.
		if( time >= MS_PER_DAY )
		{
			days = time / MS_PER_DAY;
			time = time - (days * MS_PER_DAY); 
		}
		
		if( time >= MS_PER_HOUR )
		{
			hours = time / MS_PER_HOUR;
			time = time - (hours * MS_PER_HOUR);
		}
		
		if( time >= MS_PER_MIN )
		{
			minutes = time / MS_PER_MIN;
			time = time - (minutes * MS_PER_MIN);
		}
		
		if( time >= MS_PER_SEC )
		{
			seconds = time / MS_PER_SEC;
			time = time - (seconds * MS_PER_SEC);
		}
		
		double fraction = 0.;
		// Days beat hours and hours beat minutes as the headline unit, and durations under a
		// minute get UNKNOWN.
		if( days>0 )
		{
			this.unit = TimeUnit.DAY;
			this.timeInteger = days;
			fraction = (1.0 * time) / (1.0 * MS_PER_DAY);
		}
		else if( hours>0 )
		{
			this.unit = TimeUnit.HOUR;
			this.timeInteger = hours;
			fraction = (1.0 * time) / (1.0 * MS_PER_HOUR);
		}
		else if( minutes>0 )
		{
			this.unit = TimeUnit.MINUTE;
			this.timeInteger = minutes;
			fraction = (1.0 * time) / (1.0 * MS_PER_MIN);
		}
		else
		{
			this.unit = TimeUnit.UNKNOWN;
			this.timeInteger = time;
			fraction = 0.0;
		}
		
		// The fraction is scaled by 10^scale and truncated toward zero, not rounded, so with scale
		// 1 a fraction of 0.59 stores 5.
		timeFraction = Double.valueOf( fraction * Math.pow(10, scale) ).intValue();
	}
}
