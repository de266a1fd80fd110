/*
 * Keeps one status per URI and an overall status equal to the most severe of them, with severity
 * given by the enum's declaration order. setStatus(uri, status) records the URI's value,
 * recomputes the maximum when it changed and passes it to setStatus(Status). That call notifies
 * java.util.Observable observers on AsyncExecutor when the overall value changes. Separate
 * listeners are told, also asynchronously, when a share URI brings the overall status down to Safe
 * from Info, Reminding or Risk, and that URI is saved under last_safe_uri.
 */
package com.zenrivio.floatingwindow;

import android.content.Context;
import android.util.Log;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.assistant.storage.AssistantSettings;
import com.zenrivio.assistant.utils.ShareSessionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Observable;
import java.util.Set;

public class StatusManager extends Observable {

    private static final String TAG = "StatusManager";

    /**
     * Order matters: ordinal() serves as severity, both when taking the maximum and in the
     * drop-to-Safe test.
     */
    public enum Status {
        Idle,
        Safe,
        Unknown,
        Info,
        Reminding,
        Risk
    }

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile StatusManager sInstance = null;

    private static final Status INIT_STATUS = Status.Unknown;

    private static final Status STATUS_SHOULD_NOTIFY_MONITOR = Status.Safe;

    private Map<String, Status> mStatuses = new HashMap<String, Status>();

    /**
     * Locks are taken as SYNC_MAP then SYNC_STATUS: setStatus(uri, ...) takes the second while
     * holding the first, and nothing shown takes them in reverse.
     */
    private Object SYNC_MAP = new Object();

    private Status mStatus = INIT_STATUS;

    private Object SYNC_STATUS = new Object();

    private Context mContext;

    private StatusChangeNotifier mAsyncNotifier;

    private List<StatusMonitorChangeListener> mStatusMonitorChangeListener = new ArrayList<StatusMonitorChangeListener>();

    private StatusManager(Context context) {
        mContext = context.getApplicationContext();
        mAsyncNotifier = new StatusChangeNotifier(mContext);

    }

    /**
     * Only the context of the first call is used; later calls ignore theirs.
     */
    public static StatusManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (StatusManager.class) {
                if (sInstance == null) {
                    sInstance = new StatusManager(context);
                }
            }
        }
        return sInstance;
    }

    private void notifyStatusMonitorChange(String uri) {
        List<StatusMonitorChangeListener> listeners;
        // The copy lets listeners run outside the lock and register or unregister themselves
        // during the callback.
        synchronized (mStatusMonitorChangeListener) {
            listeners = new ArrayList<StatusMonitorChangeListener>(mStatusMonitorChangeListener);
        }
        int lnCount = listeners.size();
        int i = 0;
        while (i < lnCount) {
            StatusMonitorChangeListener listener = listeners.get(i);
            listener.onStatusChangeFromUri(uri);

            ++i;
        }
    }

    private void notifyStatusMonitorUri(Status status, String uri) {
        if ((status == null) || (status != STATUS_SHOULD_NOTIFY_MONITOR))
            return;
        if (!ShareSessionUtils.isShareUri(uri))
            return;

        synchronized (SYNC_STATUS) {
            // Passes only when the previous overall status is Info, Reminding or Risk; Unknown,
            // with ordinal 2 above Safe's 1, is excluded separately. setStatus(maxStatus) runs
            // after this call, so mStatus still holds the previous value here.
            if (!((mStatus != null) && (mStatus != status) && (INIT_STATUS.ordinal() != mStatus.ordinal()) && ((mStatus.ordinal() > STATUS_SHOULD_NOTIFY_MONITOR.ordinal())))) {
                return;
            }
        }
        if (Logger.isLoggable(TAG, Log.DEBUG))
            Logger.d(TAG, new StringBuilder().append("notifyChangeToSafe because of monitor: ").append(uri).toString());
        AsyncExecutor.execute(new StatusMonitorChangeNotifier(mContext, uri));
    }

    public Status getStatus() {

        synchronized (SYNC_STATUS) {
            return mStatus;
        }

    }

    public Status getStatus(String uri) {

        synchronized (SYNC_MAP) {
            return mStatuses.get(uri);
        }

    }

    public void registerStatusMonitorChangeListener(StatusMonitorChangeListener statusMonitorChangeListener) {

        synchronized (mStatusMonitorChangeListener) {
            if (statusMonitorChangeListener != null) {
                if (!mStatusMonitorChangeListener.contains(statusMonitorChangeListener)) {
                    mStatusMonitorChangeListener.add(statusMonitorChangeListener);
                }
            }
        }

    }

    public void resetStatus() {

        synchronized (SYNC_MAP) {
            mStatuses.clear();
        }
        // Reset goes straight to Unknown without the drop-to-Safe check, so monitor listeners are
        // not told.
        setStatus(Status.Unknown);

    }

    public Status setStatus(String uri, Status newStatus) {
        if (uri == null || newStatus == null) {
            return null;
        } else {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, new StringBuilder().append("uri = ").append(uri).append(" newStatus = ").append(newStatus).toString());
            }
            Status oldStatus = null;
            Status maxStatus = null;
            synchronized (SYNC_MAP) {
                // put returns the previous value, so the maximum is recomputed only for a new URI
                // or a changed value; otherwise maxStatus stays null and nothing is notified.
                if ((oldStatus = mStatuses.put(uri, newStatus)) == null
                        || !(oldStatus.equals(newStatus))) {
                    Set<Entry<String, Status>> all = mStatuses.entrySet();
                    Iterator<Entry<String, Status>> itr = all.iterator();

                    // The map holds at least the entry just put, so this first next() always has
                    // an element.
                    maxStatus = itr.next().getValue();
                    while (itr.hasNext()) {
                        Entry<String, Status> current = itr.next();
                        Status status = current.getValue();
                        if (status.ordinal() > maxStatus.ordinal()) {
                            maxStatus = status;
                        }
                    }
                }
                // Example: with map {a: Safe, b: Risk} and overall Risk, setStatus(b, Safe) gives
                // maxStatus Safe. notifyStatusMonitorUri still sees Risk and, if b is a share URI,
                // queues the listener notice; then setStatus(Safe) changes the overall value.
                if (maxStatus != null) {
                    notifyStatusMonitorUri(maxStatus, uri);
                    setStatus(maxStatus);
                }
            }

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.d(TAG, new StringBuilder().append("maxStatus = ").append(maxStatus).toString());
            }
            // Returns the URI's previous status, or null if it had none or an argument was null.
            return oldStatus;
        }

    }

    public void setStatus(Status status) {

        if (status != null) {
            synchronized (SYNC_STATUS) {
                if (mStatus != status) {
                    mStatus = status;
                } else {
                    return;
                }
            }
            // notifyObservers does nothing unless setChanged came first; observers get no argument
            // and must call getStatus(). The same runnable instance is reused for every change.
            setChanged();
            AsyncExecutor.execute(mAsyncNotifier);
        }

    }

    public void unregisterStatusMonitorChangeListener(StatusMonitorChangeListener statusMonitorChangeListener) {
        synchronized (mStatusMonitorChangeListener) {
            if (statusMonitorChangeListener != null)
                mStatusMonitorChangeListener.remove(statusMonitorChangeListener);
        }

    }

    public static abstract interface StatusMonitorChangeListener {

        public abstract void onStatusChangeFromUri(String changedUri);

    }

    private static class StatusChangeNotifier implements Runnable {
        private Context mContext;

        private StatusChangeNotifier(Context context) {
            mContext = context;
        }

        public void run() {
            StatusManager statusManager = StatusManager.getInstance(mContext);
            statusManager.notifyObservers();
        }
    }

    private static class StatusMonitorChangeNotifier implements Runnable {
        private String mMonitorUri;
        private Context mContext;

        private StatusMonitorChangeNotifier(Context context, String monitorUri) {
            mMonitorUri = monitorUri;
            mContext = context;
        }

        public void run() {
            // The URI is saved in settings before the listeners are called.
            AssistantSettings.setString(mContext, "last_safe_uri", mMonitorUri);
            StatusManager statusManager = StatusManager.getInstance(mContext);
            statusManager.notifyStatusMonitorChange(mMonitorUri);
        }
    }
}
