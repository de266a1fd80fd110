/*
 * Runs silent activation when the configuration enables it. It stores the EULA text with the
 * current time and an expiry a given number of days later. When that day count is non-zero, it
 * saves the subscription length in hours, starts the subscription in RegPolicyManager, and
 * launches the silent-activation service. startSubscription expects the expiry that insertEula
 * returned for the same currentTime.
 */
package com.zenrivio.registration.utils;

import android.content.Context;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.registration.storage.RegPolicyManager;
import com.zenrivio.wsstorage.ConfigManager;
import com.ixsarix.utils.QuaveVexIntents;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class SilentRegUtils {
	private static final String TAG = "SlientRegUtils"; 

	public static void initiateSilentActivation(Context context, String eulaText, int expiryTimeDays) {
		ConfigManager configManager = ConfigManager.getInstance(context);
		if(configManager.isSilentActivationEnabled() ) {
			long currentTime = System.currentTimeMillis();
			
			// The EULA is stored even for zero days, in which case expTime equals currentTime.
			long expTime = insertEula(eulaText, expiryTimeDays, configManager, currentTime);
	
			// Zero days skips the subscription and the service start.
			if(0 != expiryTimeDays) {
				startSubscription(context, configManager, currentTime,  expTime);
				context.startService(QuaveVexIntents.SILENT_ACTIVATION_TASK.getIntent(context));
			}
		}
	}

	public static long insertEula(String eulaText, int expiryTimeDays, ConfigManager configManager, long currentTime) {
		GregorianCalendar gregorianCalendar = new GregorianCalendar(Locale.getDefault());
        gregorianCalendar.setTime(new Date(currentTime));
        // The calendar is lenient by default, so overflowing the day of year rolls into the next
        // year: 30 December plus 5 days gives 4 January. The time of day is kept.
        gregorianCalendar.set(Calendar.DAY_OF_YEAR, 
        		gregorianCalendar.get(Calendar.DAY_OF_YEAR) + expiryTimeDays);
        long expTime = gregorianCalendar.getTimeInMillis();
        configManager.insertEula(eulaText, currentTime, expTime);
		return expTime;
	}

	public static void startSubscription(Context context,
			ConfigManager configManager, long currentTime, long expTime) {
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		try {
		    final Date startDate_full = new Date(currentTime);
		    final Date endDate_full  = new Date(expTime);
		    // Formatting to yyyyMMdd and parsing back drops the time of day, giving local
		    // midnights, so the difference counts whole calendar days.
		    final Date startDate = sdf.parse(sdf.format(startDate_full));
		    final Date endDate = sdf.parse(sdf.format(endDate_full));
		    
		    // Zero or negative spans store nothing and start no subscription.
		    if (endDate.after(startDate)) {
                long incTimeInMillis = endDate.getTime() - startDate.getTime();
                // Thirty days gives 720 hours; a daylight-saving change inside the span can move
                // the result by one hour.
                long incTimeInHours = incTimeInMillis / (1000 * 60 * 60);

                configManager.setConfig(ConfigManager.Configuration.SUBSCRIPTION_EXPIRY_HRS,
                                                 Long.toString(incTimeInHours));

                if ( startDate != null ) {
                    // The subscription starts at local midnight of the start day, not at
                    // currentTime.
                    RegPolicyManager.getInstance(context).startSubscription(startDate.getTime());
                }
            }
		} catch (Exception e) {
			// Parse failures are only logged, and the debug line below still runs.
			Logger.error(TAG, "Exception", e);
		}
		
		if(Logger.isLoggable(TAG, Log.DEBUG)){
			Logger.debug(TAG, "Product Start:"
					+ sdf.format(new Date(currentTime))
					+ " End date"
					+ sdf.format(new Date(expTime)));		
		}
	}
}
