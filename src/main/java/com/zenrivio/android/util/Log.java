package com.zenrivio.android.util;

import com.intel.android.log.Logger;

public class Log
{
    /**
     * Constant true, so the else branches never run; every method returns 0.
     */
    private static final boolean sLog = true;
    private static final String TAG = "SiteAdvisor";

    public static int v(String msg) {
        if (sLog)
        {
        	Logger.verbose(TAG, getPrefix()+msg);
            return 0;
        }
        else
            return 0;
    }

    public static int v(String msg, Throwable t) {
        if (sLog)
        {
        	Logger.verbose(TAG, getPrefix()+msg, t);
            return 0;
        }
        else
            return 0;
    }

    public static int d(String msg) {
        if (sLog) 
        { 
        	Logger.debug(TAG, getPrefix()+msg);
            return 0;
        } 
        else 
            return 0; 
    }

    public static int d(String msg, Throwable t) {
        if (sLog) 
        { 
        	Logger.debug(TAG, getPrefix()+msg, t);
            return 0;
        } else 
            return 0; 
    }

    public static int i(String msg) {
        if (sLog) 
        { 
        	Logger.info(TAG, getPrefix()+msg);
            return 0;
        } else 
            return 0; 
    }

    public static int i(String msg, Throwable t) {
        if (sLog) 
        { 
        	Logger.info(TAG, getPrefix()+msg, t);
            return 0;
        } else 
            return 0; 
    }

    public static int w(String msg) {
        if (sLog) 
        { 
        	Logger.warn(TAG, getPrefix()+msg);
            return 0;
        } else 
            return 0; 
    }

    public static int w(String msg, Throwable t) {
        if (sLog) 
        { 
        	Logger.warn(TAG, getPrefix()+msg, t);
            return 0;
        } else 
            return 0;
    }

    public static int e(String msg) {
        if (sLog) 
        { 
        	Logger.error(TAG, getPrefix()+msg);
            return 0;
        } else 
            return 0;
    }

    public static int e(String msg, Throwable t) {
        if (sLog) 
        { 
        	Logger.error(TAG, getPrefix()+msg, t);
            return 0;
        } else 
            return 0;
    }

    // Prefix with the first calling frame of the app outside this class
    private static String getPrefix() {
        // The trace includes frames of getStackTrace and of this class. Frames ending in ".Log"
        // are skipped to reach the real caller.
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        String s = "";
        if (trace != null)
        {
            for (int i = 0; i < trace.length; i++)
            {
                String className = trace[i].getClassName();
                // Only frames under com.zenrivio.android. count, nested classes included. With no
                // match, the prefix is just the thread name.
                if (className.startsWith("com.zenrivio.android.") && !className.endsWith(".Log"))
                {
                    s = trace[i].toString()+": ";
                    break;
                }
            }
        }
        // Example:
        // "com.zenrivio.android.ui.StartBrowsingDialog.launchBrowser(StartBrowsingDialog.java:133):
        // 'Thread-5': ".
        return s+"'"+Thread.currentThread().getName()+"': ";
    }
}
