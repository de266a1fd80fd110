package com.zenrivio.batteryadvisor.time;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Map;

/**
 * The battery estimation method that uses reduced battery percent and elapsed time
 * in the past to calculate the remaining time. 
 *
 */
public class StatsTimeCalculator extends TimeCalculator
{

	/**
	 * One battery sample: the "level" extra and the wall-clock time in milliseconds when the
	 * broadcast arrived.
	 */
	private static class DropPointData
	{
		int level;
		long time;
		
		private DropPointData( int level, long time )
		{
			this.level = level;
			this.time = time;
		}
		
		@Override
		public String toString()
		{
			return "Level:"+level+", time:"+time;
		}
	}
	
	/**
	 * Visits the ring in order and turns each pair of consecutive samples into a speed in percent
	 * per millisecond. It keeps state between calls, so reset() must follow every traversal.
	 */
	private class DropsProcessor implements LinkedRing.NodeProcessor<DropPointData>
	{
		
		private DropPointData base;
		private ArrayList<Double> trendsArray = new ArrayList<Double>();
		
		/**
		 * 100 divided by the mean speed gives the time for a full 100% drain. Example: speeds
		 * 0.0001 and 0.0003 average 0.0002, giving 500000 ms. With no speeds it returns 0, and a
		 * zero sum gives Long.MAX_VALUE.
		 */
		public long getOverallTime()
		{
			int idx = 0, len = trendsArray.size();
			double overallSpeed = 0.;
			while( idx < len )
			{
				overallSpeed += trendsArray.get(idx);
				idx++;
			}
			
			if( len==0 ) return 0;
			else
				return Double.valueOf( 100*len/overallSpeed ).longValue();
		}
		
		@Override
		public void process(LinkedRing.Node<DropPointData> node)
		{
			// The first node only sets the base, so a single sample yields no speed.
			if( base==null )
			{
				base = node.getData();
			}
			else
			{
				DropPointData cur = node.getData();
				
				// A rising level gives a negative speed and an unchanged level gives zero, and
				// both pull the mean down.
				int drop = (base.level-cur.level);
				long duration = cur.time - base.time;
				double speed = 1.0 * drop / duration;
				
				trendsArray.add(speed);
				
				base = cur;
			}
		}
		
		public void reset()
		{
			base = null;
			trendsArray.clear();
		}
		
	}
	
	private BroadcastReceiver batteryChangedReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if( Intent.ACTION_BATTERY_CHANGED.equals(action)==true )
			{
				// A battery broadcast is recorded only when its level differs from the last
				// recorded one.
				batteryLevel = intent.getIntExtra( "level", 0 );
				
				if( batteryLevel != lastRecordedLevel )
				{
					lastRecordedLevel = batteryLevel;
					powerDeclineRing.add( new DropPointData( batteryLevel, System.currentTimeMillis() ) );
				}
			}
		}
	};
	
	private Context context;
	private int batteryLevel;
	private int lastRecordedLevel = -1;
	private LinkedRing<DropPointData> powerDeclineRing;
	private DropsProcessor processor;

	@Override
	public void adjust(long time)
	{
		// Do nothing.
	}

	@Override
	public long calculate()
	{
		// The full-drain time at the averaged speed is scaled by the current level. The
		// processor is reset so the next call starts with an empty trend list.
		powerDeclineRing.traverse( processor );
		long timeLeft = (long)( processor.getOverallTime() * ( batteryLevel / 100.0 ) );
		processor.reset();
		
		return timeLeft;
	}

	@Override
	public long calculate(Action action)
	{
		return 0;
	}

	@Override
	public long estimate(Map<String, Object> settings)
	{
		return 0;
	}

	@Override
	public int getBatteryLevel()
	{
		return 0;
	}

	@Override
	public void start()
	{
		IntentFilter batteryChangedIntentFilter = new IntentFilter();
		batteryChangedIntentFilter.addAction( Intent.ACTION_BATTERY_CHANGED );
		// Registering for this sticky broadcast also delivers the current status, so the ring gets
		// its first sample right away.
		context.registerReceiver( batteryChangedReceiver, batteryChangedIntentFilter );
		
		// Also update the battery percent info. 
		Intent batteryStatus = context.registerReceiver( null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED) );
		// With a null receiver, registerReceiver only returns the sticky intent.
		batteryLevel = batteryStatus.getIntExtra( "level", 0 );
	}

	@Override
	public void stop()
	{
		// Throws IllegalArgumentException if start() was not called first.
		context.unregisterReceiver( batteryChangedReceiver );
	}
	
	
	public StatsTimeCalculator(Context context)
	{
		// The default keeps 5 samples, which gives up to 4 speeds.
		this( context, 5 );
	}

	/**
	 * The body to construct the calculator.
	 * @param context
	 * @param ringMaxSize The max number of the battery percent drop records to record.
	 */
	public StatsTimeCalculator(Context context, int ringMaxSize)
	{
		// Uses the application context so the receiver registration does not hold on to a
		// short-lived Activity.
		this.context = context.getApplicationContext();
		powerDeclineRing = new LinkedRing<DropPointData>( ringMaxSize );
		processor = new DropsProcessor();
	}

}
