/*
 * Sends log lines to android.util.Log under the tag LogUtil, each method first checking the
 * enabled flag and a level threshold.
 */
package jp.co.garleren.rightsmanagement.util;

import android.util.Log;

/**
 * ロギング.
 */
public class LogUtil {

    /**
     * Nothing in this class sets it to true, so every method returns without logging.
     */
    private static boolean enabled = false;

    /**
     * VERBOSE is the lowest level, so it passes all three thresholds.
     */
    private static int logLevel = Log.VERBOSE;

    /**
     * デバグログ.
     * @param text デバグ文字
     */
    public static void logDebug(String text) {
        if (enabled && logLevel <= Log.VERBOSE) {
            Log.d("LogUtil", text);
        }
    }

    /**
     * 警告ログ.
     * @param text 警告文字
     */
    public static void logWarning(String text) {
        if (enabled && logLevel <= Log.INFO) {
            Log.w("LogUtil", text);
        }
    }

    /**
     * エラーログ.
     * @param text エラー文字
     */
    public static void logError(String text) {
        if (enabled && logLevel <= Log.WARN) {
            Log.e("LogUtil", text);
        }
    }

}
