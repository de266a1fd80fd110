/*
 * Obtains SBM subscription status from the partner rights management library, which returns a
 * Bundle of result code, detail code and signup URL, and converts that Bundle into a
 * SubscriptionContainer. Broadcast-triggered queries whose flow is INVALID3 are repeated at
 * one-second intervals until the flow changes or the retries run out. Cached lookups and the
 * bypass fallback go through the SubscriptionManagerImpl cache, seeding it with an empty
 * subscription when it holds none. initialize waits for a phone permission prompt to finish
 * whenever the permission is missing and a suitable activity is found.
 */
package com.zenrivio.subscription.sbm;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;

import com.intel.android.log.Logger;
import com.zenrivio.activitystack.ActivityStack;
import com.zenrivio.activitystack.ActivityStackDelegate;
import com.zenrivio.subscription.SubscriptionAccessStatus;
import com.zenrivio.subscription.SubscriptionContainer;
import com.zenrivio.subscription.SubscriptionManagerImpl;
import com.zenrivio.subscription.SubscriptionProxy;
import com.zenrivio.subscription.SubscriptionQueryIntent;
import com.zenrivio.subscription.SubscriptionQueryTriggerType;
import com.zenrivio.utils.PermissionUtil;
import com.zenrivio.vsm.ext.SBMGlobal;
import com.ixsarix.activities.ManageSpaceActivity;
import com.ixsarix.activities.PhonePermissionActivity;
import com.ixsarix.activities.SBMManageSpaceActivity;

import jp.co.garleren.rightsmanagement.RightsManagementAPI;

/**
 * Queries the partner rights management library for the subscription status.
 */
public final class SbmSubscriptionProxy implements SubscriptionProxy<SbmSubscription> {

    /**
     * Attribute names read from the AttributeSet given to the constructor. Their values are the
     * product id and version passed to every license check.
     */
    private static final String ATTRIBUTE_PRODUCT_ID = "productId";
    private static final String ATTRIBUTE_PRODUCT_VERSION = "productVersion";

    /**
     * With BASETIME of 1 second, a broadcast query can make up to 16 extra license checks and
     * sleep up to 16 seconds in total.
     */
    private static final int MAX_RETRIES = 16;
    private static final int BASETIME = 1;

    private final String TAG = SubscriptionManagerImpl.getTag(SbmSubscriptionProxy.class);

    /**
     * Bundle keys expected from the partner library. The result and detail codes are required; the
     * signup URL is optional.
     */
    private static final String PARTNER_RESULT_CODE_KEY = "resultCode";
    private static final String PARTNER_DETAIL_CODE_KEY = "detailCode";
    private static final String PARTNER_SIGNUP_URL_KEY = "signupUrl";

    private final String mProductId;
    private final String mProductVersion;

    private Context mContext;

    /**
     * Attributes are looked up with a null namespace, and attrs is dereferenced here, so it must
     * not be null.
     */
    public SbmSubscriptionProxy(Context context, AttributeSet attrs) {
        mContext = context;
        mProductId = attrs.getAttributeValue(null, ATTRIBUTE_PRODUCT_ID);
        mProductVersion = attrs.getAttributeValue(null, ATTRIBUTE_PRODUCT_VERSION);
    }

    private SubscriptionContainer<SbmSubscription> createResult(
            final SubscriptionAccessStatus status, final String msg) {
        return new SubscriptionContainer<>(status, msg);
    }

    /**
     * Returns ACCESS_ERROR with a message for a null Bundle, a missing result code key or a
     * missing detail code key, checked in that order. Otherwise it returns ACCESS_SUCCESS with a
     * subscription built from the codes. A missing signup URL key yields a null URL, since
     * Bundle.getString returns null for absent keys.
     */
    private SubscriptionContainer<SbmSubscription> map(Bundle subscriptionStatus) {

        SubscriptionContainer<SbmSubscription> result = null;
        if (subscriptionStatus == null) {
            result = createResult(SubscriptionAccessStatus.ACCESS_ERROR,
                    "Null Bundle returned by partner API");
        } else if (!subscriptionStatus.containsKey(PARTNER_RESULT_CODE_KEY)) {
            result = createResult(SubscriptionAccessStatus.ACCESS_ERROR,
                    PARTNER_RESULT_CODE_KEY + ", not found in bundle");
        } else if (!subscriptionStatus
                .containsKey(PARTNER_DETAIL_CODE_KEY)) {
            result = createResult(SubscriptionAccessStatus.ACCESS_ERROR,
                    PARTNER_DETAIL_CODE_KEY + ", not found in bundle");
        } else {
            final int partnerResult = subscriptionStatus.getInt(PARTNER_RESULT_CODE_KEY);
            final int partnerValue = subscriptionStatus.getInt(PARTNER_DETAIL_CODE_KEY);
            final String url = subscriptionStatus.getString(PARTNER_SIGNUP_URL_KEY);
            final SbmSubscription subscription = new SbmSubscription(partnerResult, partnerValue, url);
            // Flags the subscription as not cached, since it comes straight from the library.
            subscription.setIsCached(false);

            result = new SubscriptionContainer<>(SubscriptionAccessStatus.ACCESS_SUCCESS, subscription);
        }

        return result;
    }

    @Override
    public SubscriptionContainer<SbmSubscription> retrieveCachedSubscription() {
      // Returns ACCESS_SUCCESS in every case. An empty cache is filled with an empty subscription
      // (DEFAULT codes, empty URL), so later reads find an entry.
      SubscriptionManagerImpl mgr = SubscriptionManagerImpl.getInitializedInstance(mContext);
      SbmSubscription subscription=
          (SbmSubscription) mgr.getSubscriptionQueryStorage().readSubscriptionFromCache(
              SbmSubscription.class);
      if (subscription == null) {
        subscription = new SbmSubscription();
        mgr.getSubscriptionQueryStorage().saveSubscriptionToCache(subscription);
      }

      return new SubscriptionContainer<>(
          SubscriptionAccessStatus.ACCESS_SUCCESS, subscription);
    }

    @Override
    public SubscriptionContainer<SbmSubscription> retrieveSubscription(Intent intent) {

        SubscriptionContainer<SbmSubscription> result = null;

        if (Logger.isLoggable(TAG, 3)) {
            Logger.d(TAG, "RetrieveSubscription started.");
        }

        // A null intent fails with INTERNAL_ERROR before the library is called, because the
        // trigger type comes from the intent.
        if (intent == null) {
            result = createResult(SubscriptionAccessStatus.INTERNAL_ERROR, "Invalid Intent");
        } else {
            try {
                Bundle subscriptionStatus = null;

                // The first check always runs. Its mapped result is what is returned unless the
                // retry loop below replaces it.
                subscriptionStatus = RightsManagementAPI.checkLicense(mContext, mProductId, mProductVersion);
                result = map(subscriptionStatus);

                // Any Throwable from here to the end of the try, including one from the library
                // calls, is caught below and becomes ACCESS_ERROR.
                final SubscriptionQueryIntent queryIntent = new SubscriptionQueryIntent(intent);
                final SubscriptionQueryTriggerType requestorId = queryIntent.getRequestorIdExtra();
                final SbmSubscription.Flow subscriptionFlow = result.getSubscription().getSubscriptionFlow();

                if (Logger.isLoggable(TAG, 3)) {
                    Logger.d(TAG, "requestorId: " + requestorId);
                    Logger.d(TAG, "result.getSubscription().getSubscriptionFlow(): " + result.getSubscription().getSubscriptionFlow());
                }

                // The delay stays at 1000 ms on every retry; it does not grow.
                long sleepTime = BASETIME * 1000;
                /*
                 * If the query was triggered by a system broadcast and the
                 * flow is INVALID3 (subscription could not be fetched),
                 * retry up to MAX_RETRIES times, one second apart, until the
                 * flow changes
                 */
                if (requestorId == SubscriptionQueryTriggerType.SYSTEM_BROADCAST && subscriptionFlow == SbmSubscription.Flow.INVALID3) {
                    // Each pass replaces result with a fresh check. The loop ends at the first
                    // flow other than INVALID3, so result holds either that answer or the last
                    // INVALID3 one.
                    for(int retry=0; retry < MAX_RETRIES; retry++) {
                        if (Logger.isLoggable(TAG, 3)) {
                            Logger.d(TAG, "RetrieveSubscription retry: " + retry);
                        }

                        subscriptionStatus = RightsManagementAPI.checkLicense(mContext, mProductId, mProductVersion);
                        result = map(subscriptionStatus);

                        if (Logger.isLoggable(TAG, 3)) {
                            Logger.d(TAG, "result.getSubscription().getSubscriptionFlow(): " + result.getSubscription().getSubscriptionFlow());
                        }

                        if (result.getSubscription().getSubscriptionFlow().equals(SbmSubscription.Flow.INVALID3)) {
                            if (Logger.isLoggable(TAG, 3)) {
                                Logger.d(TAG, "RetrieveSubscription sleep for : " + sleepTime + " ms");
                            }

                            try {
                                // Blocks the calling thread. An interruption is logged, and the
                                // loop continues with the next retry.
                                Thread.sleep(sleepTime);
                            } catch (Exception e) {
                                if (Logger.isLoggable(TAG, 6)) {
                                    Logger.e(TAG, "RetrieveSubscription exception: " + e.getMessage());
                                }
                            }
                        } else {
                            if (Logger.isLoggable(TAG, 3)) {
                                Logger.d(TAG, "RetrieveSubscription subscription state flow change to: " + result.getSubscription().getSubscriptionFlow());
                            }

                            // this will break the loop
                            break;
                        }
                    }
                }

                if (Logger.isLoggable(TAG, 3)) {
                    Logger.d(TAG, "RetrieveSubscription Finished.");
                }
            } catch (final Throwable e) {
                if (Logger.isLoggable(TAG, 6)) {
                    Logger.e(TAG, "RetrieveSubscription Error:" + e.toString());
                }

                // Library or mapping failures are returned as ACCESS_ERROR carrying the exception
                // text, rather than propagating.
                result = createResult( SubscriptionAccessStatus.ACCESS_ERROR, "Error Happened accessing the library : " + e.toString());
            }
        }
        return result;
    }

    /**
     * Checks READ_PHONE_STATE while holding this object's monitor. If the permission is missing
     * and an activity is found, it posts the permission activity to the main thread, then waits in
     * 1000 ms steps until SBMGlobal reports the check complete. If the permission is granted or no
     * activity is found, it returns at once. Any error is logged and swallowed.
     */
    @Override
    public void initialize() {

        if (Logger.isLoggable(TAG, 3)) {
            Logger.d(TAG, "intitialize started.");
        }
        try {
            // The monitor is required because wait() below must be called by its owner. wait
            // releases the monitor while sleeping, so other code synchronized on this object can
            // run meanwhile.
            synchronized (this) {
                if (Logger.isLoggable(TAG, 3)) {
                    Logger.d(TAG, "Starting PHONE permission check");
                }
                boolean phonePermission = PermissionUtil.hasSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE);
                if (Logger.isLoggable(TAG, 3)) {
                    Logger.d(TAG, "PHONE permission already granted: " + phonePermission);
                }
                if (!phonePermission) {
                    Activity foregroundActivity = getMMSRunningForegroundActivity();
                    if (foregroundActivity != null) {
                        // Starting the activity is posted to the main looper.
                        // FLAG_ACTIVITY_NEW_TASK is set because mContext need not be an Activity.
                        Handler handler = new Handler(mContext.getMainLooper());
                        handler.post(new Runnable() {
                            @Override public void run() {
                                Logger.d(TAG, "Showing PHONE permission dialog.");
                                Intent intent = new Intent(mContext, PhonePermissionActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(intent);
                            }
                        });
                        final int SLEEP_DURATION_MS = 1000;
                        // wait with a timeout returns after at most 1000 ms even without notify,
                        // so the flag is re-polled each second until it is set.
                        while (!SBMGlobal.isPhonePermissionCheckComplete()) {
                            Logger.d(TAG, "PHONE permission dialog waiting...");
                            wait(SLEEP_DURATION_MS);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            if (Logger.isLoggable(TAG, 6)) {
                Logger.e(TAG, "Phone Permission Check Error: " + e.toString());
            }
        }
    }

    /**
     * Asks the activity stack for an activity that is not finishing and is neither a
     * ManageSpaceActivity nor an SBMManageSpaceActivity. A null result makes initialize skip the
     * permission prompt.
     */
    public Activity getMMSRunningForegroundActivity(){
        if (Logger.isLoggable(TAG, 3)) {
            Logger.d(TAG, "getMMSRunningForegroundActivity() started.");
        }
        Activity foundActivity = new ActivityStackDelegate(mContext).findActivity(new ActivityStack.ActivitySelector() {
            public boolean select(Activity activity) {
                if (ManageSpaceActivity.class.isInstance(activity) || SBMManageSpaceActivity.class.isInstance(activity) || activity.isFinishing()) {
                    return false;
                }
                return true;
            }
        });

        if (Logger.isLoggable(TAG, 3)) {
            Logger.d(TAG, "getMMSRunningForegroundActivity() completed. Found: " + foundActivity);
        }
        return foundActivity;
    }

    /**
     * Only logs; nothing is cleared.
     */
    @Override
    public void release() {
        if (Logger.isLoggable(TAG, 3)) {
            Logger.d(TAG, "release started.");
        }
    }

    /**
     * Returns ACCESS_SUCCESS with the default instance for hasValidEula (MAINTENANCE when true,
     * OUTOFSERVICE when false), whatever the cache holds. The cache read serves only to seed an
     * empty subscription when nothing is stored.
     */
    @Override
    public SubscriptionContainer<SbmSubscription> getFallbackSubscriptionForBypass(boolean hasValidEula) {
        // An empty instance is created only to call getDefaultInstance, whose result does not
        // depend on that instance's state.
        SbmSubscription finalFallBackSubscription = new SbmSubscription().getDefaultInstance(hasValidEula);

        SubscriptionManagerImpl manager = SubscriptionManagerImpl.getInitializedInstance(mContext);
        SbmSubscription cachedSubscription = (SbmSubscription) manager.getSubscriptionQueryStorage().readSubscriptionFromCache(
                SbmSubscription.class);

        if (cachedSubscription == null) {
            // insert the default subscription value into the cache
            cachedSubscription = new SbmSubscription();
            manager.getSubscriptionQueryStorage().saveSubscriptionToCache(cachedSubscription);
        }

        return new SubscriptionContainer<SbmSubscription>(SubscriptionAccessStatus.ACCESS_SUCCESS, finalFallBackSubscription);
    }
}
