/*
 * Converts between date strings, epoch milliseconds, battery intents, percent strings and rounded
 * doubles. Parse failures are logged and mapped to a fallback value instead of being thrown.
 */
package com.zenrivio.batteryadvisor.rank.utils;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.BatteryManager;

import com.intel.android.log.Logger;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TypeUtils{
	
	private static final String TAG="TypeUtils";

    /**
     * Returns null when the string does not match the pattern.
     */
    public static Date string2Date(String dateString,String formatString){

        SimpleDateFormat sdf = new SimpleDateFormat(formatString);
        Date date = null;
        try {
            date = sdf.parse(dateString);
        } catch (ParseException e) {
            Logger.error(TAG,"string2Date",e);           
        }                        
        return date;
    }

    /**
     * Returns epoch milliseconds, or 0 when parsing fails.
     */
    public static long date2Long(String time,String formatString){
        SimpleDateFormat sdf = new SimpleDateFormat(formatString);
        long ms = 0;
        try {
            ms = sdf.parse(time).getTime();
        } catch (ParseException e) {
            Logger.error(TAG,"copyAssetsFile",e);           
        }
        return ms;
    }

    public static String getBatteryPercentage(Intent intent){
        int rawBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int batteryScale = intent
                .getIntExtra(BatteryManager.EXTRA_SCALE, 100);

        // Uses integer division, with missing extras defaulting to level 0 and scale 100. For
        // example, level 37 on scale 50 gives "74%".
        int batteryPercent = (rawBatteryLevel * 100) / batteryScale;
        String percentString = String.valueOf(batteryPercent) + "%";
        return percentString;
    }
    @SuppressLint("UseValueOf")
    public static float percent2Float(String percentage){
        int tempint = percentage.indexOf("%");
        Float i = new Float(percentage.substring(0, tempint));
        return i / 100;
    }


    /**
     * Rounds half-up on the exact binary value of dd. For example, 1.25 at one decimal place gives
     * 1.3.
     */
    public static double doubleRemainDecimal(double dd, int count){
        BigDecimal bg = new BigDecimal(dd);  
        double f1 = bg.setScale(count, BigDecimal.ROUND_HALF_UP).doubleValue(); 
        return f1;
    }

    public static String long2Date(long time,String formatString){
        SimpleDateFormat sdf = new SimpleDateFormat(formatString);
        String date = sdf.format(new Date(time));
        return date;
    }
}
