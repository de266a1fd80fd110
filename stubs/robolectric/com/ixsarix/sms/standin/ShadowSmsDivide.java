// Stand-in for the phone's SMS service splitting a text into SMS parts (a Robolectric shadow of
// SmsManager, test sources only): Robolectric has no SMS service, so SmsManager.divideMessage
// throws "Sms is not supported"; sending is recorded by Robolectric's own shadow as before.
package com.ixsarix.sms.standin;

import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;

/**
 * {@link SmsManager#divideMessage(String)}: one part of up to 160 characters, or parts of 153
 * (the rest of an SMS carries the concatenation header).
 */
@Implements(SmsManager.class)
public class ShadowSmsDivide extends ShadowSmsManager {
    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        final ArrayList<String> parts = new ArrayList<>();
        if (text.length() <= 160) {
            parts.add(text);
            return parts;
        }
        for (int start = 0; start < text.length(); start += 153) {
            parts.add(text.substring(start, Math.min(text.length(), start + 153)));
        }
        return parts;
    }
}
