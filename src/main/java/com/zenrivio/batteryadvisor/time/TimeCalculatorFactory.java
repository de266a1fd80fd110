/*
 * Maps an integer type code to a new TimeCalculator built with the given context. Each call
 * constructs a fresh calculator, and any unrecognised code, including TIME_CALCULATOR_DEFAULT,
 * falls through to DefaultTimeCalculator.
 */
package com.zenrivio.batteryadvisor.time;

import android.content.Context;

/**
 * The factory class used to acquire a battery time calculator. 
 *
 */
public class TimeCalculatorFactory
{
	
	public static final int TIME_CALCULATOR_DEFAULT = 0;
	public static final int TIME_CALCULATOR_STATS_BASED = 1;
	public static final int TIME_CALCULATOR_CONTRIBUTION_BASED = 2;
	
	/**
	 * There is no caching, and the context goes straight to the chosen constructor.
	 */
	public static TimeCalculator getCalculator( Context context, int type )
	{
		TimeCalculator calculator;
		switch( type )
		{
		case TIME_CALCULATOR_STATS_BASED:
			calculator = new StatsTimeCalculator( context );
			break;
		case TIME_CALCULATOR_CONTRIBUTION_BASED:
			calculator = new ContributionBasedTimeCalculatorEx( context );
			break;
		default:
			calculator = new DefaultTimeCalculator( context );
		}
		return calculator;
	}

}
