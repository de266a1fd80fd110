// Stand-in for the system's side of a bound accessibility service (a Robolectric shadow, test
// sources only): the system keeps the service's info (AccessibilityServiceInfo) while it is bound;
// Robolectric has no connection to keep it in, so getServiceInfo() answered null.
package com.zenrivio.standin.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccessibilityService;

@Implements(AccessibilityService.class)
public class ShadowBoundAccessibilityService extends ShadowAccessibilityService {

    private AccessibilityServiceInfo mInfo = new AccessibilityServiceInfo();

    @Implementation
    protected AccessibilityServiceInfo getServiceInfo() {
        return mInfo;
    }

    @Implementation
    protected void setServiceInfo(AccessibilityServiceInfo info) {
        mInfo = info;
    }
}
