package com.zenrivio.batteryadvisor.time;

import android.content.Context;

import java.util.Map;

/**
 * Singleton access point to the battery remaining time calculator.
 *
 */
public class TimeCalculatorProxy
{

    private static Context appContext;
    private static TimeCalculatorProxy instance;
    
    private TimeCalculator timeCalculator;

    private TimeCalculatorProxy( Context context )
    {
        // Always uses the contribution-based calculator, whatever the caller wants.
        timeCalculator = TimeCalculatorFactory.getCalculator( context,
                TimeCalculatorFactory.TIME_CALCULATOR_CONTRIBUTION_BASED );
    }

    /**
     * Creates the single instance lazily. Only the first caller's context is used, reduced to its
     * application context.
     */
    public static synchronized TimeCalculatorProxy getProxy( Context context )
    {
        if( instance == null )
        {
            appContext = context.getApplicationContext();
            instance = new TimeCalculatorProxy( appContext );
        }
        return instance;
    }

    /**
     * Gets a formatted extend time value to be shown to users.
     * @param status The battery device status.
     * @return The extend time in milliseconds.
     */
    public long getExtendTime( Map<String, Object> status )
    {
        // Drops the sign, raises anything below one minute to one minute, then truncates to whole
        // minutes. Example: -150000 ms gives 120000, and 30000 gives 60000.
        long extend = Math.abs( getRawExtendTime(status));
        if(extend < TimeCalculator.MILLI_SECS_PER_MIN) {
            extend = TimeCalculator.MILLI_SECS_PER_MIN;
        }

        return extend / TimeCalculator.MILLI_SECS_PER_MIN * TimeCalculator.MILLI_SECS_PER_MIN;

    }

    /**
     * Gets a raw extend time value.
     * @param status The battery device status.
     * @return The extend time in milliseconds.
     */
    public long getRawExtendTime( Map<String, Object> status )
    {
        // Returns 0 only when no calculator exists, and the factory always supplies one.
        return timeCalculator == null ? 0L : timeCalculator.estimate(status);
    }

    /**
     * Gets the remaining time of the battery in milliseconds.
     * @return The remaining time of the battery in milliseconds.
     */
    public long getRemainTime()
    {
        return timeCalculator == null ? 0L : timeCalculator.calculate();
    }

    public TimeCalculator getTimeCalculator()
    {
        return timeCalculator;
    }

    /**
     * Registers the listener of the calculation results.
     * @param listener The listener to report to.
     */
    public void registerCalculationListener( TimeCalculator.TimeCalculationListener listener )
    {
        // Listeners are held by the calculator itself, not by the proxy.
        timeCalculator.registerCalculationListener( listener );
    }

    /**
     * Unregisters the listener of the calculation results.
     * @param listener The listener to report to.
     */
    public void unregisterCalculationListener( TimeCalculator.TimeCalculationListener listener )
    {
        timeCalculator.unregisterCalculationListener( listener );
    }

}
