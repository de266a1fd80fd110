/*
 * Estimates remaining battery time by summing per-setting power draws and dividing the remaining
 * charge by that total. It shares the contribution and weight maps of the Contributors singleton
 * by reference, so every update made here changes that singleton's state. start() registers a
 * receiver for battery and volume broadcasts and subscribes to seven devices. Any change that
 * alters a contribution runs doCalculation, which recomputes through calculate() and notifies
 * listeners. estimate() answers what-if questions by recomputing over a copy of the map, and
 * stop() undoes start() and may only follow it.
 */
package com.zenrivio.batteryadvisor.time;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.batteryadvisor.newdevice.AutoSync;
import com.zenrivio.batteryadvisor.newdevice.Bluetooth;
import com.zenrivio.batteryadvisor.newdevice.Brightness;
import com.zenrivio.batteryadvisor.newdevice.Device;
import com.zenrivio.batteryadvisor.newdevice.DeviceManager;
import com.zenrivio.batteryadvisor.newdevice.DeviceObserver;
import com.zenrivio.batteryadvisor.newdevice.MobileData;
import com.zenrivio.batteryadvisor.newdevice.ScreenTimeout;
import com.zenrivio.batteryadvisor.newdevice.Vibrator;
import com.zenrivio.batteryadvisor.newdevice.Wifi;
import com.zenrivio.utils.BatteryManager;

import java.util.HashMap;
import java.util.Map;

public class ContributionBasedTimeCalculatorEx extends TimeCalculator implements DeviceObserver{
  public static final String LOGTAG = "ContributionBasedTimeCalculatorEx";
  public static final String ACTION_VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION";
  /**
   * Battery capacity from MockPowerProfile. calculate() divides the charged share of it by the
   * total contribution and scales the hours to milliseconds.
   */
  private double mBatteryCapacity;
  /**
   * Last level seen in a battery broadcast. It starts at 0, so the first broadcast with a nonzero
   * level triggers a recalculation.
   */
  private int mLastBatteryLevel;
  private Context mContext;
  
  private Contributors contributors;
  /**
   * The same HashMap instance that Contributors holds, not a copy. Each entry is the current
   * contribution for that key: its weight times the setting's current value.
   */
  private HashMap<String, Double> mContributorsMap;
  /**
   * Weight per key; a contribution is this weight multiplied by the setting's value.
   */
  private HashMap<String, Double> mContributorsWeightsMap;

  public ContributionBasedTimeCalculatorEx (Context context) {
    // The application context is used for both receiver registration and unregistration, so
    // start() and stop() act on the same context.
    mContext = context.getApplicationContext();
   
    contributors = Contributors.getInstance(context);
    
    mContributorsMap = contributors.getContributorsMap();
    mContributorsWeightsMap = contributors.getContributorsWeightsMap();
    
    MockPowerProfile powerProfile = new MockPowerProfile(context);
    mBatteryCapacity = powerProfile.getBatteryCapacity();
  }

	/**
	 * Subscribes to the seven devices that onDeviceStatusChanged handles. Volume is not among
	 * them; it arrives through the broadcast receiver instead.
	 */
	private void addDeviceObservers (Context context) {
		(DeviceManager.getInstance(context).getDevice(Contributors.BLUETOOTH)).addObserver(this);
		(DeviceManager.getInstance(context).getDevice(Contributors.DATA)).addObserver(this);
		(DeviceManager.getInstance(context).getDevice(Contributors.SYNC)).addObserver(this);
		(DeviceManager.getInstance(context).getDevice(Contributors.WIFI)).addObserver(this);
		(DeviceManager.getInstance(context).getDevice(Contributors.VIBRATION)).addObserver(this);
		(DeviceManager.getInstance(context).getDevice(Contributors.TIMEOUT)).addObserver(this);
		(DeviceManager.getInstance(context).getDevice(Contributors.BRIGHTNESS)).addObserver(this);
	}
	  
  @Override
  public void adjust(long time) {
    // nothing to do here.
  }

  @Override
  public long calculate(Action action) {
    return 0;
  }

  @Override
  /** Estimate the delta in time to the time remaining */
  public long estimate(Map<String, Object> adjustments) {
    // Baseline from the live map; each hypothetical total below is compared against it.
    long estimatedTimeLeft = calculate();
    long deltaTime = 0;

    // Replace the current values with those in the specified map
    for (Map.Entry<String, Object> entry : adjustments.entrySet()) {
      String key = entry.getKey();
      // Every adjustment value must be an Integer; any other type throws ClassCastException here.
      int value = (Integer)entry.getValue();
      
      // A fresh copy is made for each entry, so each adjustment is judged alone against the
      // current settings rather than combined with earlier entries, and the shared map is never
      // modified.
      Map <String, Double> testMap = new HashMap<String, Double>(mContributorsMap);
      
      if (mContributorsWeightsMap.containsKey(key)) {
				  if (Contributors.TIMEOUT.equals(key)) {
					  // ScreenTimeout: It is possible that the new value is bigger than max value,
				    // in this case, just use the max value
				    int realValue = Math.min(value, Contributors.MAX_TIMEOUT_MS);
				    
				    testMap.put(key, mContributorsWeightsMap.get(key)*realValue);
				  } else if (Contributors.BRIGHTNESS.equals(key) && value >= 258) {
				    // out-of-range value: use the current brightness instead
				    int brightnessValue = Contributors.getInstance(mContext).getScreenBrightness();
				    testMap.put(key, mContributorsWeightsMap.get(key) * brightnessValue);
				  } else {
					  /* For bluetooth, data and wifi, bit 16 (0x10000) may be set
					   * in the value; clear it before weighting.
					   */
					  int maskedValue = value;
					  
					  // Example: a value of 0x10001 becomes 1, so the contribution is the weight
					  // times 1.
					  if (TextUtils.equals(key, Contributors.BLUETOOTH)
					  || TextUtils.equals(key, Contributors.DATA)
					  || TextUtils.equals(key, Contributors.WIFI)) {
						  
						  // unmask and set the masked value
						  maskedValue = (value & ~0x10000);
						  
					  }
					  
				    testMap.put(key, mContributorsWeightsMap.get(key)*maskedValue);
				  }
      }
      
      double totalContribution = 0.0;

      for (Double contribution : testMap.values()) {
          totalContribution += contribution;
      }

      // Same formula as calculate(), applied to the hypothetical total and to a freshly read
      // battery level.
      long time = (long)(BatteryManager.getInstance(mContext).getBatteryInfo().level*
              mBatteryCapacity/100.0*(3600*1000)/totalContribution);

      // Only the size of the change is kept, so turning a contributor on and turning it off both
      // yield a positive delta.
      long delta = Math.abs(time - estimatedTimeLeft);

      // Example: a 150,000 ms difference truncates to 120,000 ms, and a 30,000 ms difference is
      // raised to 60,000 ms, so each entry adds at least one minute.
      delta = (delta / 60000) * 60000; // Get rid of the seconds
      if (delta < 60000) {
          delta = 60000;
      }

      if (Logger.isLoggable(LOGTAG, Log.DEBUG)) {
          Logger.debug(LOGTAG, "extend = " + delta + ", estimatedTime = " + time + ", realTime = " + estimatedTimeLeft);
      }

      // The returned value is the sum of the per-entry deltas, in milliseconds.
      deltaTime += delta;
    }

    return deltaTime;
  }
  
  @Override
  public long calculate() {
	  // Re-reads the mobile data state before summing, so the data entry reflects the device even
	  // if no change notification arrived.
	  updateDataContribution();
	    
		int batteryLevel = BatteryManager.getInstance(mContext).getBatteryInfo().level;
		
		// calculate total contribution based on weights
    double totalContribution = 0;
    if (mContributorsMap!=null)
	    for (Double contribution : mContributorsMap.values()) {
		    totalContribution += contribution;
		  }

    long result = 0;
	  // A zero total yields 0 instead of dividing by zero. Example: capacity 3000, level 50 and
	  // total 300 give 3,600,000 × 1500 / 300 = 18,000,000 ms, or five hours.
	  if (totalContribution != 0){
		  // Unit is hour: mBatteryCapacity*(batteryLevel/100)/consumption;
		  // switch from hour to milliseconds, thus multiply by 3600*1000;
		  result = (long)(3600*1000*(mBatteryCapacity*batteryLevel/100)/totalContribution);
	  }
	  
	  Logger.debug(LOGTAG, "Level:" + batteryLevel +  ", mContributorsMap:" + mContributorsMap);
	  
	  return result;
  }

  @Override
  public int getBatteryLevel() {
    return BatteryManager.getInstance(mContext).getBatteryInfo().level;
  }
  
  /**
   * A failed state read leaves status at 0, so the data contribution becomes zero; only state 1
   * counts as on.
   */
  private void updateDataContribution() {
	  if (mContributorsMap == null) {
		  return;
	  }
	  
	  if (mContributorsMap.containsKey(Contributors.DATA)) {
		  // Note: status could return 1:"Enabled", or 0:"NotEnabled",
		  // so use "==" to get an binary pair of value
      int status = 0;
	    try {
	    	status = (Integer) DeviceManager.getInstance(mContext).getDevice(Contributors.DATA).getState();
      } catch (Exception e) {
      }

			int dataStatus = (status == 1) ? 1 : 0;
			double dataContribution = dataStatus * mContributorsWeightsMap.get(Contributors.DATA);
			
			mContributorsMap.put(Contributors.DATA, dataContribution);
	  }
  }

	@Override
	public void onDeviceStatusChanged(Device device) {
		// -1 marks a value to ignore; only other values reach the map update at the end.
		int deviceValue = -1;
		
		if (Logger.isLoggable(LOGTAG, Log.DEBUG)) {
			try {
				Logger.debug(LOGTAG, device.getName() + " status changed with new value:" + device.getState());
			} catch (Exception e) {
			}
		}
		
		// For the five on/off devices, only states 1 and 0 are accepted. Any other state, or a
		// failed read, leaves -1.
		if (device instanceof Bluetooth) {
			
			try {
				int status = (Integer)device.getState();
			  if (status == 1) {
			  	deviceValue = 1;
			  } else if (status == 0) {
		    	deviceValue = 0;
		    } else {
		    	deviceValue = -1;
		    }
			} catch (Exception e) {
			}
			
		} else if (device instanceof MobileData) {
			
			try {
				int status = (Integer)device.getState();
			  if (status == 1) {
			      deviceValue = 1;
			  } else if (status == 0) {
			      deviceValue = 0;
			  } else {
			      deviceValue = -1;
			  }
			} catch (Exception e) {
				deviceValue = -1;
			}
			
		} else if (device instanceof Wifi) {
			
			try {
				int status = (Integer)device.getState();
			    if (status == 1) {
			    	deviceValue = 1;
			    } else if (status == 0) {
			    	deviceValue = 0;
			    } else {
			    	deviceValue = -1;
			    }
			} catch (Exception e) {
				deviceValue = -1;
			}
	    
		} else if (device instanceof Vibrator) {

			try {
				int status = (Integer)device.getState();
			  if (status == 1) {
			      deviceValue = 1;
			  } else if (status == 0) {
			      deviceValue = 0;
			  } else {
			      deviceValue = -1;
			  }
			} catch (Exception e) {
				deviceValue = -1;
			}
	  	  
		} else if (device instanceof AutoSync) {

			try {
				int status = (Integer)device.getState();
			  if (status == 1) {
			      deviceValue = 1;
			  } else if (status == 0) {
			      deviceValue = 0;
			  } else {
			      deviceValue = -1;
			  }
			} catch (Exception e) {
				deviceValue = -1;
			}


		} else if (device instanceof Brightness) {
			
			try {
				int status = (Integer)device.getState();
				
				// A state of 1000 is replaced by the system brightness setting from
				// readScreenBrightness; any other state is used as the raw brightness.
				if (status == 1000) {
					// if auto mode is on, read auto adjusted brightness value here
					deviceValue = Contributors.readScreenBrightness(mContext);
					
				} else {
					deviceValue = (Integer)device.getState();
				}
	
			} catch (Exception e) {
				deviceValue = -1;
			}
			
		} else if (device instanceof ScreenTimeout) {
	
			try {
				// The timeout is capped at MAX_TIMEOUT_MS, matching how Contributors computes the
				// initial timeout entry.
				deviceValue = (Integer)device.getState();
				
				// It is possible that the new value is bigger than max value,
				// in this case, just use the max value
				
			  deviceValue = Math.min(deviceValue, Contributors.MAX_TIMEOUT_MS);
			} catch (Exception e) {
				deviceValue = -1;
			}
			
		} else {
			// do not support this device yet.
			deviceValue = -1;
		}
	  
		// The device name must match a Contributors key, or the change is ignored. Listeners are
		// notified only when the contribution actually differs, so repeated identical states cause
		// no recalculation.
		if (deviceValue != -1 && mContributorsWeightsMap.containsKey(device.getName())) {
			String deviceName = device.getName();
			
			double newContribution = deviceValue * mContributorsWeightsMap.get(deviceName);

			double existedContribution = mContributorsMap.get(deviceName);
			if (existedContribution != newContribution) {
				mContributorsMap.put(deviceName, newContribution);
				doCalculation();
			}
		}
	}

	@Override
	public void start() {
		// The receiver is registered first, then the observers; stop() reverses both.
		registerReceivers();
		addDeviceObservers(mContext);
	}

	@Override
	public void stop() {
		unregisterReceivers();
		removeDeviceObservers(mContext);
	}
	
  private void doCalculation() {
    // The computation runs on the calling thread. Only the listener loop is handed to
    // UiThreadUtils.post, and it uses the captured final result.
    final long result = calculate();
    
    UiThreadUtils.post(new Runnable() {
      @Override
      public void run() {
        // calculationListeners is inherited from TimeCalculator.
        for (TimeCalculationListener listener : calculationListeners) {
          listener.onTimeCalculationFinished(result);
        }
      }
    });
  }
  
  private void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction(ACTION_VOLUME_CHANGED);
		
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering normally delivers the
		// current battery state to the receiver right away.
		mContext.registerReceiver(broadcastReceivers, filter);
  }
  
	private void removeDeviceObservers (Context context) {

		(DeviceManager.getInstance(context).getDevice(Contributors.BLUETOOTH)).removeObserver(this);
		(DeviceManager.getInstance(context).getDevice(Contributors.DATA)).removeObserver(this);
		(DeviceManager.getInstance(context).getDevice(Contributors.SYNC)).removeObserver(this);
		(DeviceManager.getInstance(context).getDevice(Contributors.WIFI)).removeObserver(this);
		(DeviceManager.getInstance(context).getDevice(Contributors.VIBRATION)).removeObserver(this);
		(DeviceManager.getInstance(context).getDevice(Contributors.TIMEOUT)).removeObserver(this);
		(DeviceManager.getInstance(context).getDevice(Contributors.BRIGHTNESS)).removeObserver(this);
		
	}
  
  private void unregisterReceivers() {
  	// Android throws IllegalArgumentException if the receiver is not registered, so this must run
  	// only after registerReceivers().
  	mContext.unregisterReceiver(broadcastReceivers);
  }

  private final BroadcastReceiver broadcastReceivers = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      Logger.debug(LOGTAG, "Received message:" + action);
      
      if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
        // A missing level extra reads as 0.
        int newLevel = intent.getIntExtra("level", 0);
        if (newLevel != mLastBatteryLevel) {
          mLastBatteryLevel = newLevel;
          doCalculation();
        }
        
      } else if (ACTION_VOLUME_CHANGED.equals(action)) {
			  // Contributor: volume
        if (mContributorsWeightsMap.containsKey(Contributors.VOLUME)) {
	        // The volume contribution is the DTMF stream volume times its weight, as in
	        // Contributors.init().
	        double newValue = contributors.getSysVolume() * mContributorsWeightsMap.get(Contributors.VOLUME);
	        if (mContributorsMap.get(Contributors.VOLUME) != newValue) {
	        	mContributorsMap.put(Contributors.VOLUME, newValue);
		        doCalculation();
	        }
	      }
      }
    }
  };
}
