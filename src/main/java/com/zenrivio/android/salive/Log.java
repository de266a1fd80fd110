package com.zenrivio.android.salive;

import com.intel.android.log.Logger;
import com.zenrivio.wp.sdk.ILogger;

/**
 * Every level logs under one tag, prefixed with the caller's stack frame and thread name. Each
 * method returns 0, matching the int-returning android.util.Log signatures.
 */
public class Log implements ILogger {
  private final static String TAG = "SALiveSDK";

  /**
   * This constant is the only switch on these methods; while it is true, every call reaches
   * Logger.
   */
  private static final boolean sLog = true;

  /**
   * Send a debug log message
   * 
   * @return always zero
   */
  public static int d(String msg) {
    if (sLog)
      Logger.debug(TAG, getPrefix() + msg);
    return 0;
  }

  /**
   * Send a debug log message and a throwable to log
   * 
   * @return always zero
   */
  public static int d(String tag, Throwable tr) {
    if (sLog)
      Logger.debug(TAG, getPrefix() + tag, tr);
    return 0;
  }

  /**
   * Send an error log message
   * 
   * @return always zero
   */
  public static int e(String msg) {
    if (sLog)
      Logger.error(TAG, getPrefix() + msg);
    return 0;
  }

  /**
   * Send an error log message and a throwable to log
   * 
   * @return always zero
   */
  public static int e(String tag, Throwable tr) {
    if (sLog)
      Logger.error(TAG, getPrefix() + tag, tr);
    return 0;
  }

  /**
   * Walks the stack to the first frame under com.zenrivio.android. that is not a class named Log,
   * which is the calling site. It yields e.g. "pkg.Cache.lookup(Cache.java:100): 'main': ". If no
   * frame matches, only the thread name is used.
   */
  private static String getPrefix() {
    String prefix = "";
    StackTraceElement[] elements = Thread.currentThread().getStackTrace();
    if (null != elements) {
      for (int i = 0; i < elements.length; i++) {
        String className = elements[i].getClassName();
        if (className.startsWith("com.zenrivio.android.") && className.endsWith(".Log") == false) {
          prefix = elements[i] + ": ";
          break;
        }
      }
    }

    return prefix + "'" + Thread.currentThread().getName() + "': ";
  }

  /**
   * Send an informative log message
   * 
   * @return always zero
   */
  public static int i(String msg) {
    if (sLog)
      Logger.info(TAG, getPrefix() + msg);
    return 0;
  }

  /**
   * Send a informative log message and a throwable to log
   * 
   * @return always zero
   */
  public static int i(String tag, Throwable tr) {
    if (sLog)
      Logger.info(TAG, getPrefix() + tag, tr);
    return 0;
  }

  /**
   * Send a verbose log message
   * 
   * @return always zero
   */
  public static int v(String msg) {
    if (sLog)
      Logger.verbose(TAG, getPrefix() + msg);
    return 0;
  }

  /**
   * send a verbose log message and a throwable to log
   * 
   * @return always zero
   */
  public static int v(String tag, Throwable tr) {
    if (sLog)
      Logger.verbose(TAG, getPrefix() + tag, tr);
    return 0;
  }

  /**
   * Send a warning log message
   * 
   * @return always zero
   */
  public static int w(String msg) {
    if (sLog)
      Logger.warn(TAG, getPrefix() + msg);
    return 0;
  }

  /**
   * Send a warning log message and a throwable to log
   * 
   * @return always zero
   */
  public static int w(String tag, Throwable tr) {
    if (sLog)
      Logger.warn(TAG, getPrefix() + tag, tr);
    return 0;
  }

  /**
   * ILogger messages are routed to the debug level.
   */
  @Override
  public void log(String message) {
    d(message);
  }
}
