/*
 * Holds the key under which the WiFi share threshold is set.
 */
package com.zenrivio.wifiprotection;

public class WiFiConstants {

    public static final String SHARE_KEY = "wifi_share";

}
