package com.zenrivio.batteryadvisor.time;

import java.util.Map;
import java.util.Vector;

/**
 * The interface for all kinds of battery lifetime estimation methods.
 *
 */
public abstract class TimeCalculator
{

	/**
	 * Millisecond constants. MILLI_SECS_PER_DAY is 86400000.
	 */
	public static final long MILLI_SECS_PER_SEC = 1000;
	public static final long MILLI_SECS_PER_MIN = 60 * MILLI_SECS_PER_SEC;
	public static final long MILLI_SECS_PER_HOUR = 60 * MILLI_SECS_PER_MIN;
	public static final long MILLI_SECS_PER_DAY = 24 * MILLI_SECS_PER_HOUR;

	public interface TimeCalculationListener
	{
		void onTimeCalculationFinished(long time);
	}
	
    /**
     * A Vector, so listener changes are synchronized. The field is package-private.
     */
    Vector<TimeCalculationListener> calculationListeners = new Vector<TimeCalculationListener>();
	
	
	
	/**
	 * The method to start the time calculation session.  For most implementations, this 
	 * usually involves the registration of the battery status receiver.
	 */
	public abstract void start();
	
	/**
	 * Stops the calculation.
	 */
	public abstract void stop();
	
	
	public void registerCalculationListener( TimeCalculationListener listener )
	{
		// Null and listeners already present are ignored, so each listener is held once.
		if( listener!=null && !calculationListeners.contains(listener) )
			calculationListeners.add(listener);
	}
	
	public void unregisterCalculationListener( TimeCalculationListener listener )
	{
		// Removing a listener that is not present has no effect.
		calculationListeners.remove(listener);
	}
	
	
	/**
	 * Use this method to adjust the calculator.  This method is for some special cases. 
	 * @param time The time to take as the battery time left now.
	 */
	public abstract void adjust( long time );
	
	/**
	 * Calculates the battery total time.
	 */
	public abstract long calculate();
	
	
	/**
	 * The method to calculate the battery lifetime under the given action. 
	 */
	public abstract long calculate( Action action );
	
	
	/**
	 * The method to estimate the battery time rawExtend under the given action.
	 * @param settings The action settings.
	 */
	public abstract long estimate( Map<String, Object> settings );

    public abstract int getBatteryLevel();

}
