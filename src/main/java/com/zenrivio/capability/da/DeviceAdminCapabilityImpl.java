/*
 * Wraps the device-admin feature as a capability that an inflater fills through addItem. Only
 * items that are DeviceAdminCapability instances are kept, and other items are logged and dropped.
 * Enabling starts the activity given by the DEVICE_ADMIN_LAUNCHER intent as a new task. The
 * capability reports itself as always supported under a fixed name.
 */
package com.zenrivio.capability.da;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.inflater.Inflater;
import com.zenrivio.capability.Capability;
import com.ixsarix.utils.QuaveVexIntents;

import java.util.LinkedList;
import java.util.List;

public class DeviceAdminCapabilityImpl implements Inflater.ItemContainer<Object>, DeviceAdminCapability {
    private static final String TAG = "DeviceAdminCapabilityImpl";
    private final List<Capability> mCapabilities = new LinkedList<>();

    public DeviceAdminCapabilityImpl(Context context) {
    }

    public DeviceAdminCapabilityImpl(Context context, AttributeSet attrs) {
    }

    @Override
    public void addItem(Object item) {
        // Items that fail this test are not stored, and a warning is logged for them only when
        // WARN logging is on for this tag.
        if (item instanceof DeviceAdminCapability) {
            mCapabilities.add((Capability) item);
            Logger.debug(TAG, "addItem() " + item.getClass().getName());
        } else {
            if (Logger.isLoggable(TAG, Log.WARN)) {
                Logger.warn(TAG, "addItem() doens't support " + item.getClass().getName());
            }
        }
    }

    @Override
    public void disbaleDeviecAdmin(Context context) {
    }

    @Override
    public void enableDeviceAdmin(Context context) {
        // The intent comes from the DEVICE_ADMIN_LAUNCHER constant, built against the caller's
        // context.
        final Intent adminIntent = QuaveVexIntents.DEVICE_ADMIN_LAUNCHER.getIntent(context);
        // The passed Context may not be an Activity, and Android throws when an activity is
        // started from a non-Activity context without NEW_TASK, so the flag is always added.
        adminIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(adminIntent);
    }

    @Override
    public String getName() {
        // A fixed identifier that does not depend on the instance or its stored items.
        return "mfe:DeviceAdminCapability";
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void onFinishInflate() {
    }
}
