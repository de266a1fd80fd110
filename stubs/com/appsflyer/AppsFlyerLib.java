// Stand-in for the AppsFlyer SDK's AppsFlyerLib, with the member names the calling code uses: every call is a no-op, nothing is tracked or sent.
package com.appsflyer;

import android.content.Context;

public class AppsFlyerLib {
    public static void a(Context context) {
    }

    public static void a(boolean value) {
    }

    public static void b(String value) {
    }

    public static void b(boolean value) {
    }

    public static void c(String value) {
    }
}
