/*
 * Connects the platform's application security manager to registered pre-installation observers so
 * they can block app installs and updates. Registering an observer obtains the
 * ApplicationSecurityManager at interface version 1.0 if it is not already held, and sets this
 * object as its event listener; removing the last observer detaches it. Each install or update
 * event bumps a sequence number, starts a worker thread that asks the observers, and blocks the
 * event thread until the worker signals or 55 seconds pass. A false answer from any observer turns
 * the reply into DENY. Afterwards the observers in the snapshot get an end notification, and a
 * service-termination event triggers up to three reconnection attempts.
 */
package com.zenrivio.asf.applicationsecurity;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.intel.android.log.Logger;
import com.intel.android.util.SnapshotList;
import com.intel.asf.ApplicationSecurityEvent;
import com.intel.asf.ApplicationSecurityManager;
import com.intel.asf.AsfException;
import com.intel.asf.InterfaceVersion;
import com.intel.asf.OnSecurityEventListener;
import com.intel.asf.SecurityEvent;
import com.intel.asf.SecurityEventResponse;
import com.intel.asf.SecurityManager;
import com.intel.asf.TimeoutSecurityEvent;
import com.zenrivio.asf.storage.AsfConfig;
import com.zenrivio.capability.applicationsecurity.AppPreInstallationMonitorCapability;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class is responsible for providing capability to register with app
 * security manager for receiving callbacks on preinstall of apps and threats.
 */

public class ASFApplicationSecurityProvider implements OnSecurityEventListener,
        AppPreInstallationMonitorCapability {
    /**
     * Registered observers, read through getSnapshot() wherever they are iterated, including on
     * the worker thread.
     */
    private final SnapshotList<ObserverHolder> mObservers;
    /**
     * Context
     */
    private Context mContext = null;

    private static final String TAG = "ASFApplicationSecurityManager";
    /**
     * SecurityManager
     */
    private SecurityManager mSecurityManager = null;

    /**
     * Application manager instance
     */
    private ApplicationSecurityManager mApplicationSecurityManager = null;

    private final int ASF_MAJOR_VERSION = 1;

    /**
     * Upper bound on initASFApplicationManager attempts after a SERVICE_TERMINATED event.
     */
    private final int mReconnectOnTerminationCount = 3;

    /**
     * Timeout in milliseconds (60 * 1000 = 60000) handed to the manager; the event thread waits
     * 5000 ms less, that is 55000 ms.
     */
    private final int mMaxTimeout = 60 * 1000;

    /**
     * Verdict for the current install event: written by the worker thread and read by the event
     * thread after its wait ends.
     */
    private boolean mIsInfected = false;

    /**
     * Monitor the event thread waits on and the worker thread notifies through.
     */
    private Object mRequestSignal = new Object();

    /**
     * Incremented once per install or update event, so a worker can tell whether its event is
     * still the one being waited for.
     */
    private final AtomicInteger mInstallSeq = new AtomicInteger(0);

    /**
     * Single parameter constructor to initialize the context
     *
     * @param context Context
     */
    public ASFApplicationSecurityProvider(Context context) {
        this.mObservers = new SnapshotList<ObserverHolder>();
        // Only the application context is kept, so this object does not hold an Activity alive.
        mContext = context.getApplicationContext();
    }

    /**
     * Constructor that takes not only a context but also the attributes
     *
     * @param context Context
     * @param atts    AttributeSet
     */
    public ASFApplicationSecurityProvider(final Context context,
                                          final AttributeSet atts) {
        // The attributes are ignored; construction is the same as with the context alone.
        this(context);
    }

    @Override
    public String getName() {
        return "mfe:AppPreInstallationMonitorCapability";
    }

    private int getObserverCount() {
        return this.mObservers.size();
    }

    /**
     * The stop must come first: initASFApplicationManager returns early while a manager instance
     * is still held, so reconnecting would otherwise do nothing.
     */
    private void handleServiceTermination() {
        stopApplicationManager();
        reconnectApplicationSecurityManager();

    }

    /**
     * Initialize ASF application manager
     *
     * @return <code>true</code> on success, <code>false</code> on failure
     */
    private synchronized boolean initASFApplicationManager() {
        // Already connected, so repeated calls from registerObserver, isSupported and reconnection
        // are no-ops.
        if (mApplicationSecurityManager != null) {
            return true;
        }
        try {
            // Initialize SecurityManager
            initSecurityManager();
            // initSecurityManager swallows its exceptions, so failure shows up only as a null
            // field here.
            if (mSecurityManager == null) {
                return false;
            }
            InterfaceVersion interfaceVersion = new InterfaceVersion(
                    ASF_MAJOR_VERSION, 0);
            try {
                // An AsfException is logged and left to the null check below, which reports
                // failure.
                mApplicationSecurityManager = (ApplicationSecurityManager) mSecurityManager
                        .getInterface(
								"com.intel.asf.ApplicationSecurityManager",
								interfaceVersion);
            } catch (AsfException e) {
                Logger.error(TAG, "Exception ", e);
            }
            if (mApplicationSecurityManager == null) {
                Logger.debug(TAG,
                        "isASFAppManagerSupported file interface is null");
                return false;
            } else {
                // The timeout and listener are set only after the interface is obtained; from here
                // on onSecurityEvent receives callbacks.
                mApplicationSecurityManager.setTimeout(mMaxTimeout);
                mApplicationSecurityManager.setOnSecurityEventListener(this);
            }
        } catch (Exception e) {
            Logger.debug(TAG, "Error in isASFAppManagerSupported", e);
            return false;
        }
        Logger.debug(TAG, "AppMgr Success!");
        return true;
    }

    private void initSecurityManager() {
        try {
            mSecurityManager = SecurityManager.getInstance();
        } catch (Exception e) {
            Logger.error(TAG, "mSecurityManager is null", e);
        }
    }

    @Override
    public boolean isSupported() {

        // Short-circuit evaluation means the manager is only connected when both configuration
        // flags are on.
        return (AsfConfig.getInstance(mContext).isAsfEnabled()
                && AsfConfig.getInstance(mContext).isAsfPreinstallEnabled() && initASFApplicationManager());

    }

    /**
     * This method notifies the monitors about the installation or upgradation
     * events.
     *
     * @param event ApplicationSecurityEvent
     */
    private void notifyPreinstallListeners(final ApplicationSecurityEvent event) {
        boolean decision = true;
        // Read on the worker thread after onSecurityEvent has already incremented the counter, so
        // it normally equals the event's own number.
        int sequence = mInstallSeq.get();
        mIsInfected = false;
        // Stops at the first observer that returns false; later observers are not asked about this
        // event.
        for (ObserverHolder observerHolder : mObservers.getSnapshot()) {
            decision = observerHolder.observer.onAppPreInstall(
                    event.getPath(), event.getPackageInfo().applicationInfo);
            if (!decision) {
                mIsInfected = true;
                wakeupForRequest(sequence);
                return;
            }
        }
        // All observers allowed the install, so mIsInfected stays false when the waiting thread
        // resumes.
        wakeupForRequest(sequence);
    }

    /**
     * This method notifies the monitors about the end of installation or
     * upgradation events.
     *
     * @param event ApplicationSecurityEvent
     */
    private void notifyPreinstallListenersEnd(
            final ApplicationSecurityEvent event) {
        // Called after the wait, including when the wait timed out or an observer denied the
        // install.
        for (ObserverHolder observerHolder : mObservers.getSnapshot()) {
            observerHolder.observer.onAppPreInstallEnd(event.getPath(),
                    event.getPackageInfo().applicationInfo);
        }
    }

    @Override
    public SecurityEventResponse onSecurityEvent(final SecurityEvent event) {
        boolean decision = true;

        // Timeout events are always allowed without consulting observers.
        if (event instanceof TimeoutSecurityEvent) {
            return SecurityEventResponse.ALLOW;
        }

        ApplicationSecurityEvent secEvent = (ApplicationSecurityEvent) event;

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "Security event: " + secEvent.getType());
        }
        switch (secEvent.getType()) {
            case INSTALL:
            case UPDATE:
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(
									TAG,
									"Package installed: "
											+ secEvent.getPackageInfo().packageName);
                }
                // increment sequence number
                mInstallSeq.incrementAndGet();
                // The monitor is taken before the worker starts, so the worker's notify cannot
                // happen before wait() releases it and the signal is not lost.
                synchronized (mRequestSignal) {
                    new NotifyObserversThread(secEvent).start();

                    // Returns on notify, after 55000 ms, or on interrupt; in the timeout case
                    // mIsInfected holds whatever the worker has set so far.
                    waitForRequest();
                }

                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "Is package infected: " + mIsInfected);
                }
                notifyPreinstallListenersEnd(secEvent);
                if (mIsInfected) {
                    decision = false;
                }
                return decision ? SecurityEventResponse.ALLOW
                        : SecurityEventResponse.DENY;
            case SERVICE_TERMINATED:
                Logger.debug(TAG, "Application Service terminated");
                // Returns NONE rather than a verdict, since no package is being judged.
                handleServiceTermination();
                return SecurityEventResponse.NONE;

            default:
                break;
        }

        return SecurityEventResponse.ALLOW;
    }


    /**
     * Attempts to reconnect to Security Manager
     */
    private void reconnectApplicationSecurityManager() {
        int count = 0;
        boolean reconnected = false;
        // Example: if every attempt fails, initASFApplicationManager runs 3 times (count 0, 1, 2)
        // and the loop exits with no manager.
        while (count < mReconnectOnTerminationCount && !reconnected) {
            reconnected = initASFApplicationManager();
            count++;
        }
    }

    private void removeObserver(
            final AppPreInstallationObserver observer) {
        // Compares by identity and removes every holder for that observer, so an observer
        // registered twice is fully removed.
        for (ObserverHolder value : mObservers.getSnapshot()) {
            if (value.observer == observer) {
                mObservers.remove(value);
            }
        }
    }


    @Override
    public void registerObserver(
            AppPreInstallationObserver observer,
            int priority) {
        if (observer == null) {
            return;
        }
        // No duplicate check: each call adds another holder, even for the same observer.
        ObserverHolder data = new ObserverHolder(observer, priority);
        mObservers.add(data);
        initASFApplicationManager();
    }

    @Override
    public void unregisterObserver(
            final AppPreInstallationObserver observer) {
        if (observer == null) {
            return;
        }
        // Removal and the emptiness check run under one lock, so the check sees the list state
        // left by this removal.
        synchronized (mObservers) {
            removeObserver(observer);
            if (getObserverCount() <= 0) {
                stopApplicationManager();
            }
        }
    }

    /**
     * Destroys the manager object
     */
    private synchronized void stopApplicationManager() {
        Logger.debug(TAG, "stopApplicationManager");
        if (mApplicationSecurityManager != null) {
            try {
                // Reset the event listener
                mApplicationSecurityManager.setOnSecurityEventListener(null);
            } catch (Exception e) {
                Logger.error(TAG, "Error in stopApplicationManager", e);
            }
            mApplicationSecurityManager = null;
        }
    }

    private void waitForRequest() {
        synchronized (mRequestSignal) {
            try {
                mRequestSignal.wait(mMaxTimeout - 5000);
            } catch (InterruptedException e) {
                Logger.debug(TAG, "Error in waitForRequest", e);
            }
        }
    }

    private void wakeupForRequest(int sequence) {
        // A newer event has bumped the counter, so this late result belongs to an event whose wait
        // is over; notifying would wake the newer wait too early.
        if (mInstallSeq.get() != sequence) {
            if (Logger.isLoggable(TAG, Log.WARN)) {
                Logger.warn(TAG, "wake up call late for seq: " + sequence);
            }
            return;
        }

        synchronized (mRequestSignal) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "wake up call for seq: " + sequence);
            }
            mRequestSignal.notify();
        }
    }

    /**
     * Worker that runs the observer callbacks off the security event thread and signals
     * mRequestSignal when a verdict is reached.
     */
    class NotifyObserversThread extends Thread {

        ApplicationSecurityEvent event = null;

        public NotifyObserversThread(ApplicationSecurityEvent secEvent) {
            event = secEvent;
        }

        public void run() {
            notifyPreinstallListeners(event);
        }
    }

}
