/*
 * Scheduled task that refreshes channel keys for the first app id found in CspRegistrationStore.
 * execute asks CspGetChannelKeys to request keys for that app and maps the outcome to an
 * ETaskStatus. getFrequency reads the app's stored channel details from CspChannelKeyStore and
 * returns their ttl. Both methods look up the app id again on each call, so they follow whatever
 * registrations are stored at that moment.
 */
package com.zenrivio.csp.core.messaging;

import android.content.Context;

import com.zenrivio.csp.common.logging.Tracer;
import com.zenrivio.csp.common.scheduler.CspScheduledTask;
import com.zenrivio.csp.common.scheduler.ETaskStatus;

import java.util.ArrayList;

public class CspChannelTask extends CspScheduledTask {
    private Context mContext;
    private final static String TAG = "CspChannelTask";
    private final String CHANNEL_CHECKER_NAME = "ChannelTask";

    public CspChannelTask(Context context) {
        mContext = context;
    }

    private String getAppId() {
        // uses the first registered app id
        CspRegistrationStore registrationStore = new CspRegistrationStore(mContext);
        ArrayList<String> appIds = registrationStore.get();
        String appId = null;

        // A null or empty list from the store gives a null app id, which execute and getFrequency
        // both treat as no app.
        if (null != appIds && !appIds.isEmpty()) {
            appId = appIds.get(0);
            Tracer.d(TAG, "getAppId() : using appid=" + appId);
        } else {
            Tracer.e(TAG, "getAppId() : 0 apps registered");
        }

        return appId;
    }

    @Override
    public ETaskStatus execute() {
        String appId = getAppId();

        if (appId != null && !appId.isEmpty()) {
            CspGetChannelKeys channelKeyHandle = new CspGetChannelKeys(mContext);
            if (channelKeyHandle.requestKey(appId)) {
                return ETaskStatus.TaskSucceeded;
            } else {
                Tracer.e(TAG, "execute(): CspGetChannelKeys : requestKey() failed, appid=" + appId);
                return ETaskStatus.NetworkError;
            }
        }

        // Reached only when no app id is available, so a missing registration is reported as a
        // database error rather than a network error.
        return ETaskStatus.TaskDBError;
    }

    @Override
    public long getFrequency() {
        long ttl = -1;
        String appId = getAppId();

        if (appId != null && !appId.isEmpty()) {
            CspChannelKeyStore channelStore = new CspChannelKeyStore(mContext);
            CspChannelDetailSerializer channelDetails = channelStore.get(appId);

            if (null == channelDetails) {
                Tracer.e(TAG, "getFrequency(): failed to read ttl from db.");
            } else {
                // The stored ttl is the absolute expiry that CspChannelKeyStore.store computed, so
                // this returns a point in time in milliseconds, not a duration. -1 is returned
                // when there is no app or no stored details.
                ttl = Long.parseLong(channelDetails.getTtl(), 10);
            }
        }
        return ttl;
    }

    /**
     * Get task name
     */
    @Override
    public String getName() {
        return CHANNEL_CHECKER_NAME;
    }

    @Override
    public boolean shouldConsiderLET() {
        return true;
    }
}
