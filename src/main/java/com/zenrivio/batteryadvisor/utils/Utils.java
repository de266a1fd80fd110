/*
 * Holds two shared string constants, a filter that prepares a settings map for a calculation, and
 * an API-level check.
 */
package com.zenrivio.batteryadvisor.utils;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class Utils {

	public static final String TARGET = "target";
	public static final String ACTION_APPS_USAGE_MONITOR = "com.zenrivio.batteryadvisor.action.APPSUSAGEMONITOR";
	
	/**
	 * Builds a new map from five known keys only. Any wifi, data or bt entry is set to 0 whatever
	 * its input value, brightness and timeout are copied, and other keys are dropped, so {wifi:1,
	 * brightness:80, foo:2} becomes {wifi:0, brightness:80}.
	 */
	public static Map<String, Object> cofigupCalculateData(Context context,
			Map<String, Object> map) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (String s : map.keySet()) {

			if (s.equals("wifi")) {
				m.put("wifi", 0);
			} else if (s.equals("data")) {
				m.put("data", 0);
			} else if (s.equals("bt")) {
				m.put("bt", 0);
			} else if (s.equals("brightness")) {
				m.put("brightness", map.get(s));
			} else if (s.equals("timeout")) {
				m.put("timeout", map.get(s));
			}

		}
		return m;

	}
	
	public static boolean isKitKatOrLater(){
		  return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
}
