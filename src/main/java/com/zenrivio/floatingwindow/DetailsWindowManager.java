/*
 * Chooses which named view the floating window shows by watching a set of statuses, and notifies
 * Observers when the chosen name changes. Each MonitorItem pairs a status uri with the statuses
 * that count as a match, a priority and a view name; the list is kept sorted with the highest
 * priority first. When a registered item hears a status change, it posts updateViewName to the UI
 * thread, which picks the first matching item's name or VIEW_NAME_DEFAULT and notifies only if the
 * name differs. Methods are meant for the UI thread, and checkUIThread only logs a warning
 * otherwise.
 */
package com.zenrivio.floatingwindow;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.intel.android.concurrent.UiThreadUtils;
import com.intel.android.log.Logger;
import com.zenrivio.assistant.ui.DetailsWindowManagerImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;

public class DetailsWindowManager extends Observable implements IDetailsWindowManager {
    private static final String TAG = "DetailsWindowManager";

    public static String VIEW_NAME_DEFAULT = "default";

    private Context mContext;
    private String mViewName = "";
    private static DetailsWindowManager mInstance = null;

    public List<MonitorItem> mMonitorItems = new ArrayList<MonitorItem>();

    /**
     * A monitored status and the view name it selects when matched
     */
    public class MonitorItem implements StatusMonitor.StatusObserver, Comparable<MonitorItem> {
        int id;
        String uri;
        int prior;
        String name;
        List<StatusManager.Status> mMatchedStatus = new ArrayList<StatusManager.Status>();
        private boolean mRegistered = false;

        /**
         * Returns other.prior - prior, so sorting gives descending priority (5 before 2); a null
         * argument ranks after this item.
         */
        @Override
        public int compareTo(MonitorItem other) {
            if (other == null) {
                return -1;
            }

            return other.prior - prior;
        }

        @Override
        public void onStatusChange(int statusId) {
            // Posts the recompute to the UI thread, where updateViewName expects to run.
            UiThreadUtils.postOnUiThread(new Runnable() {

                @Override
                public void run() {
                    updateViewName();
                }
            });
        }

        public boolean isMatched() {
            // Any exception while reading the status counts as no match.
            try {
                return mMatchedStatus.contains(getStatus());
            } catch (Exception e) {
            }
            return false;
        }

        private StatusManager.Status getStatus() {
            return StatusManager.getInstance(mContext).getStatus(uri);
        }
        
        /**
         * mRegistered makes repeated startMonitor or stopMonitor calls register or unregister only
         * once.
         */
        private void startMonitor(){
            if(!mRegistered){
                mRegistered = true;
                StatusMonitorManager.getInstance(mContext).registerStatusObserver(id, this);
            }
        }
        
        private void stopMonitor(){
            if(mRegistered){
                mRegistered = false;
                StatusMonitorManager.getInstance(mContext).unRegisterStatusObserver(id, this);
            }
        }
    }

    /**
     * Lazily creates the shared instance as a DetailsWindowManagerImpl on the first call; later
     * calls ignore the context argument.
     */
    public static DetailsWindowManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DetailsWindowManagerImpl(context);
        }
        return mInstance;
    }

    /**
     * Use the getInstance method to obtain the shared instance
     */
    public DetailsWindowManager(Context context) {
        checkUIThread();

        // Stores the application context, which the items use to reach StatusManager and
        // StatusMonitorManager.
        mContext = context.getApplicationContext();
    }

    public void addMonitor(int id, String uri, String viewName, int prior, List<StatusManager.Status> matched) {
        checkUIThread();

        MonitorItem item = new MonitorItem();
        item.id = id;
        item.uri = uri;
        item.prior = prior;
        item.name = viewName;
        item.mMatchedStatus.addAll(matched);
        mMonitorItems.add(item);

        // Re-sorting after each add makes decideViewName's first match the highest priority;
        // Collections.sort is stable, so equal priorities keep insertion order.
        Collections.sort(mMonitorItems);
    }

    public void removeMonitor(int id) {
        checkUIThread();
        Iterator<MonitorItem> it = mMonitorItems.iterator();
        while (it.hasNext()) {
            MonitorItem item = it.next();
            // Removes every item with this id and stops each one's monitoring first.
            if (item.id == id) {
                item.stopMonitor();
                it.remove();
            }
        }
    }

    @Override
    public String getViewName() {
        checkUIThread();

        return mViewName;
    }

    @Override
    public void updateViewName() {
        checkUIThread();
        String viewName = decideViewName();
        updateViewName(viewName);
    }

    @Override
    public void startMonitor() {
        checkUIThread();
        for (MonitorItem item : mMonitorItems) {
            item.startMonitor();
        }
    }

    @Override
    public void stopMonitor() { 
        checkUIThread();
        for (MonitorItem item : mMonitorItems) {
            item.stopMonitor();
        }
    }

    private String decideViewName() {
        checkUIThread();

        // First match wins: with items of priority 5 and 2 both matched, the priority-5 name is
        // returned.
        for (MonitorItem monitorItem : mMonitorItems) {
            if (monitorItem.isMatched()) {
                return monitorItem.name;
            }
        }

        return VIEW_NAME_DEFAULT;
    }

    @Override
    public void updateViewName(String viewName) {
        checkUIThread();

        // Observers are notified only on an actual change; TextUtils.equals treats two nulls as
        // equal.
        if (!TextUtils.equals(viewName, mViewName)) {
            mViewName = viewName;
            setChanged();
            notifyObservers();
        }
    }

    private void checkUIThread() {
        if (Thread.currentThread().getId() != Looper.getMainLooper().getThread().getId()) {
            Logger.warn(TAG, "widget window manager", new RuntimeException("this function must be called from UI thread!"));
        }
    }
}
