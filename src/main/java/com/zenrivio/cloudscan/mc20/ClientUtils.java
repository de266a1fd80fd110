package com.zenrivio.cloudscan.mc20;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.intel.android.log.Logger;

import java.util.UUID;

/**
 * Static helpers describing this client and device for cloud requests.
 */
public class ClientUtils {

  private static final String PREFERENCE_NAME = "CloudClientIdentifier";
  private static final String PREFERENCE_KEY_UUID = "uuid";
  private static final String DEFAULT_ANDROID_ID = "9774d56d682e549c";

  /**
   * Returns an identifier for this device.
   * <p>
   * The identifier is taken from ANDROID_ID, or generated randomly when that
   * is missing or a known default value, and is cached in shared preferences.
   * 
   * @param context
   *  application context
   * @return the client identifier
   */
  public static String getClientIdentifier(final Context context) {
    // The identifier is cached in shared preferences
    String uuid;
    // A stored identifier always wins. Otherwise ANDROID_ID is read and written back, so later
    // calls return the same value.
    SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    boolean fromPre = false;
    uuid = sp.getString(PREFERENCE_KEY_UUID, null);
    if (uuid == null) {
      uuid = Settings.Secure.getString(context.getContentResolver(),
          Settings.Secure.ANDROID_ID);
    } else {
      fromPre = true;
    }
    // A missing ANDROID_ID, or one containing DEFAULT_ANDROID_ID, is replaced with a random UUID.
    // A freshly chosen value is persisted below, which keeps it stable across calls.
    if (uuid == null || uuid != null && uuid.contains(DEFAULT_ANDROID_ID)) {
      //If android_id is not available or this is a bogus android_id
      uuid = UUID.randomUUID().toString();
    }

    // Only newly chosen identifiers are written. commit writes synchronously, before the value is
    // returned.
    if (!fromPre) {
      SharedPreferences.Editor editor = sp.edit();
      editor.putString(PREFERENCE_KEY_UUID, uuid);
      editor.commit();
    }

    return uuid;
  }

  /**
   * Returns the name of the client, which is its package name.
   * 
   * @param context Application Context.
   * @return the client name
   */
  public static String getMMSName(final Context context) {
    return context.getPackageName();
  }

  /**
   * Returns the version name of the client.
   * 
   * @param context Application Context.
   * @return the client version
   */
  public static String getMMSVersionNumber(final Context context) {
    // Default to a "?" if we can't find the package name
    String mmsVersionNumber = "?";
    try {
      PackageInfo packageInfo =
          context.getPackageManager().getPackageInfo(context.getPackageName(),
              0);
      // The "?" default remains only when the lookup of the client's own package fails.
      mmsVersionNumber = packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException nameNotFoundException) {
      // The client's own package was not found.
      Logger.log("ClientUtils", "Package name not found", nameNotFoundException);
    }
    return mmsVersionNumber;
  }

  private static final String OS_NAME = "Android";
  /**
   * Returns the name of the operating system.
   * 
   * @return the OS name
   */
  public static String getOSName() {
    return OS_NAME;
  }

  /**
   * Returns the version of the operating system.
   * 
   * @return the OS version
   */
  public static String getUserVisibleOSVersion() {
    return Build.VERSION.RELEASE;
  }

  /**
   * Checks if the device has an active data connection and connected to a network.
   * 
   * @param context
   *            The application Context.
   * @return true if connected to a network
   */
  static boolean isNetworkConnected(final Context context) {
    ConnectivityManager manager = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    // getActiveNetworkInfo returns null when there is no active network, hence the null check.
    NetworkInfo networkInfo = manager.getActiveNetworkInfo();
    if ((networkInfo != null) && networkInfo.isConnected()) {
      return true;
    }
    return false;
  }

  /**
   * Checks if WiFi connection is available.
   * 
   * @param context
   *            The application Context.
   * @return true if WiFi connection is available
   */
  static boolean isWiFiConnected(final Context context) {
    ConnectivityManager manager = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = manager.getActiveNetworkInfo();
    if ((networkInfo != null) && ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
      return true;
    }
    return false;
  }

}
