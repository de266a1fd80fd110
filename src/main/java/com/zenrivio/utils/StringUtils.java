/*
 * Sorts an array of display strings by the collation rules of the device's default locale and
 * returns the sorted copy.
 */
package com.zenrivio.utils;

import android.util.Log;
import com.intel.android.debug.Tracer;

import java.text.Collator;
import java.util.Arrays;
import java.util.Locale;

public class StringUtils
{
    private final static String TAG = "StringUtils";
    
    /**
     * The array is cloned so the caller's order is untouched, and a null list throws
     * NullPointerException. The loop over available collator locales only decides which log line
     * is written; Collator.getInstance gets the default locale whether or not that locale is
     * listed.
     */
    public static CharSequence[] sortLocalizedStrings(CharSequence[] list)
    {
        CharSequence[] sortedList = list.clone();
        
        Locale curBestLocal = Locale.getDefault();
        boolean isLocaleMatched = false;
        for (Locale locale : Collator.getAvailableLocales())
        {
            if (locale.equals(curBestLocal))
            {
                if (Tracer.isLoggable(TAG, Log.INFO))
                {
                    Tracer.i(TAG, curBestLocal + " supported!");
                }
                isLocaleMatched = true;
                break;
            }
        }
        if (false == isLocaleMatched && Tracer.isLoggable(TAG, Log.INFO))
        {
            Tracer.i(TAG, curBestLocal + " not supported!");
        }
        
        Collator collator = Collator.getInstance(curBestLocal);
        Arrays.sort(sortedList, collator);
        return sortedList;
    }
}
