/*
 * Kills background app processes to free memory and tracks the device's used-memory fraction,
 * through a process-wide singleton built from the application context. Below API 22, candidates
 * come from ActivityManager's running-process list, and each must pass every registered
 * KillProcessRule, chosen by bit ids from the Rule enum. On API 22 and above, a separate
 * running-process reader supplies the processes, and only apps flagged as system are excluded.
 * cleanMemory moves the state from Idle through Cleaning to CleanFinishPre; finishCleanMemory then
 * enters CleanFinished, which falls back to Idle after five seconds unless another clean cancels
 * it. State changes and memory refreshes are pushed to listeners from copies of the listener
 * lists.
 */
package com.zenrivio.cleaner.memory;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.intel.android.concurrent.AsyncExecutor;
import com.intel.android.log.Logger;
import com.zenrivio.runningappinfo.RuningProcessInfo;
import com.zenrivio.runningappinfo.RunningProcessReader;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public final class ProcessKiller {
    private static final String TAG = "ProcessKiller";
    /**
     * Rule ids are single bits, so a mask can select any subset; RULE_ALL is 7 = 1|2|4, all three
     * rules.
     */
    public static final int RULE_PROC_IMPORTANCE = 1;
    public static final int RULE_PROC_PROP = 1<<1;
    public static final int RULE_PROC_WHITELIST = 1<<2;
    public static final int RULE_ALL = 7;

    private Context mContext;
    private ArrayList<CleanUpListener> mCleanUpListeners;
    private ArrayList<MemUpdateListener> mMemUpdateListeners;
    private SparseArray<KillProcessRule> mRules;
    /**
     * Negative means not yet computed, and getUsedMemPercent fills it on first read. Otherwise it
     * holds the used fraction from 0 to 1, guarded by OBJ_MEM_PERCENT.
     */
    private float mUsedMemPercent = -1f;

    private CleanMemState mState;
    /**
     * Guards mState only. It is a separate lock from the monitor that cleanMemory holds, so
     * getState can be read by other threads and by listeners while a clean runs.
     */
    private Object OBJ_STATE_SYN;
    private Object OBJ_MEM_PERCENT;
    private static volatile ProcessKiller sInstance = null;

    /**
     * Milliseconds that CleanFinished is held before mHoldCleanFinishRunnable returns the state to
     * Idle.
     */
    private final int CLEANMEM_FINISH_HOLD_DURATION = 5 * 1000;
    private Runnable mHoldCleanFinishRunnable = new Runnable() {
        @Override
        public void run() {
            // Resets only if the state is still CleanFinished; if a new clean has started in the
            // meantime, the state is left alone.
            if (CleanMemState.CleanFinished == getState()) {
                setState(CleanMemState.Idle, null);
            }
        }
    };

    /**
     * State of memory cleaner
     * @note:
     * Idle:  not cleaned
     * Cleaning: cleaning memory right now
     * CleanFinishPre: cleaned memory, but clean-hold is still needed. Intent to memory-clean
     *                 is rejected if the state is CleanFinishPre.
     * CleanFinished: cleaned memory, and is being held.
     *                Intent to memory-clean cancels the clean-hold and cleans again.
     */
    public static enum CleanMemState {
        Idle,
        Cleaning,
        CleanFinishPre,
        CleanFinished;
    }

    /**
     * Carried with each state notification; cleanMemory sets freedSize in megabytes.
     */
    public class StateParam {
        public long freedSize;
    }

    /**
     * Notify the app that the memory has been updated
     */
    public static interface MemUpdateListener {
        void onUsedMemoryUpdate();
    }

    /**
     * Notify the app that the clean state has changed
     */
    public static interface CleanUpListener {
        /**
         * result is null for the Cleaning and CleanFinished notifications and non-null for
         * CleanFinishPre.
         */
        void onStateChange(CleanMemState state,StateParam result);
    }

    enum Rule {
        /**
         * Each constant pairs a bit id with the rule class that initialize instantiates
         * reflectively; setRule also uses the class to check replacements.
         */
        ImportantProcRule(RULE_PROC_IMPORTANCE, ImportantProcRule.class),
        SystemProcRule(RULE_PROC_PROP, SystemProcRule.class),
        WhiteListProcRule(RULE_PROC_WHITELIST, WhiteListProcRule.class);

        private int mId;
        private final Class<? extends KillProcessRule>  mClass;

        Rule(int id, Class<? extends KillProcessRule> cls) {
            mId = id;
            mClass = cls;
        }

        public Class<? extends KillProcessRule> getCls() {
            return mClass;
        }

        public int getId() {
            return mId;
        }

        /**
         * Class.newInstance needs an accessible no-arg constructor; initialize catches the failure
         * and leaves that rule out.
         */
        private KillProcessRule newInstance() throws IllegalAccessException, InstantiationException {
            return mClass.newInstance();
        }
    }

    /**
     * Entries built on API 22+ fill pkgname and pid and leave infos empty. Older APIs put every
     * process of one package in infos and leave pkgname and pid unset. mem is total PSS in kB,
     * summed over merged processes.
     */
    public class AppMemInfo {
        public String pkgname;
        public List<RunningAppProcessInfo> infos;
        public int mem;
        public String name;
        public int pid;
    }

    private ProcessKiller(Context context) {
        OBJ_STATE_SYN = new Object();
        OBJ_MEM_PERCENT = new Object();
        mCleanUpListeners = new ArrayList<CleanUpListener>();
        mMemUpdateListeners = new ArrayList<MemUpdateListener>();

        mRules = new SparseArray<KillProcessRule>();

        // Keeps the application context, so the singleton does not hold on to a shorter-lived
        // context passed in by the caller.
        mContext = context.getApplicationContext();
        mState = CleanMemState.Idle;

        // Starts with all three rules enabled; setRule can replace or remove them afterwards.
        initialize(RULE_ALL);
    }

    public static ProcessKiller getInstance(Context context) {
        // Double-checked locking; sInstance is volatile, so a thread that skips the lock still
        // sees a fully built instance. Once the instance exists, the context argument is ignored.
        if (sInstance == null) {
            synchronized (ProcessKiller.class) {
                if (sInstance == null) {
                    sInstance = new ProcessKiller(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Clears rules and listeners, then drops the singleton; the next getInstance builds a fresh
     * one with all rules.
     */
    public static void free() {
        if (sInstance != null) {
            synchronized (ProcessKiller.class) {
                if (sInstance != null) {
                    sInstance.clear();
                    sInstance = null;
                }
            }
        }
    }

    /**
     * Afterwards shouldKill accepts every process, since an empty rule set never vetoes.
     */
    public void clear() {
        synchronized (mRules) {
            mRules.clear();
        }

        synchronized (mCleanUpListeners) {
            mCleanUpListeners.clear();
        }

        synchronized (mMemUpdateListeners) {
            mMemUpdateListeners.clear();
        }
    }

    private AppMemInfo findProcessByPkg(List<AppMemInfo> list, String pkg) {
        if (!list.isEmpty()) {
            for (AppMemInfo info : list) {
                // Matches on the first package of the first process in each entry. This relies on
                // every entry having a non-empty infos list, which the pre-API-22 branch of
                // getKillableApps guarantees.
                if (info.infos.get(0).pkgList[0].equals(pkg)) {
                    return info;
                }
            }
        }

        return null;
    }

    /**
     * The result is sorted by mem, largest first, and cut to at most limit entries. E.g. 5
     * candidates with limit 3 keep the 3 largest, while limit 10 keeps all 5.
     */
    public List<AppMemInfo> getKillableApps(int limit) {
        List<AppMemInfo> list = new ArrayList<AppMemInfo>();
        PackageManager pkgmgr = mContext.getPackageManager();
        if (pkgmgr != null) {
            ActivityManager manager = (ActivityManager) mContext.getSystemService(
                    Context.ACTIVITY_SERVICE);
            if (manager != null) {
                // On API 22+ the kill rules are not applied; any process whose package lacks
                // FLAG_SYSTEM becomes a candidate, one entry per process.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    Vector<RuningProcessInfo> process = RunningProcessReader.getInstance(
                            mContext).getRunningProcessInfoList();
                    if (process != null) {
                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                            Logger.debug(TAG, "process.size:" + process.size());
                        }
                        for (RuningProcessInfo info : process) {
                            if (!isSystemApp(info.getPkgName())) {
                                Logger.debug(TAG, "should kill, pid: " + info.getPid() + " package: " + info.getPkgName());
                                AppMemInfo memInfo = null;
                                int mem = 0, pid = 0;
                                String appName = null;
                                try {
                                    appName = getAppName(pkgmgr, info.getPkgName());
                                    // A package whose label cannot be loaded is skipped entirely
                                    // and never appears in the result.
                                    if (null != appName) {
                                        pid = info.getPid();
                                        // PSS is queried per pid; an exception here or in the
                                        // label lookup skips only this process.
                                        mem = manager.getProcessMemoryInfo(new int[] {pid})[0].getTotalPss();
                                        memInfo = new AppMemInfo();
                                        memInfo.infos = new ArrayList<RunningAppProcessInfo>();
                                        memInfo.name = appName;
                                        memInfo.mem = mem;
                                        memInfo.pkgname = info.getPkgName();
                                        memInfo.pid = pid;
                                        list.add(memInfo);
                                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                            Logger.debug(TAG, "added pkg:" + info.getPkgName());
                                        }
                                    }
                                } catch (Exception ex) {
                                    Logger.debug(TAG, "get running process info failed.", ex);
                                }
                            }
                        }
                    }
                } else {
                    List<RunningAppProcessInfo> process = manager.getRunningAppProcesses();
                    if (process != null) {
                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                            Logger.debug(TAG, "process.size:" + process.size());
                        }
                        for (RunningAppProcessInfo info : process) {
                            // Older APIs filter through every registered rule and merge processes
                            // that share a first package into one entry.
                            if (shouldKill(info)) {
                                Logger.debug(TAG, "should kill, pid: " + info.pid + " package: " + info.pkgList[0]);
                                AppMemInfo memInfo = null;
                                int mem = 0, pid = 0;
                                String appName = null;
                                try {
                                    appName = getAppName(pkgmgr, info.pkgList[0]);
                                    if (null != appName) {
                                        pid = info.pid;
                                        mem = manager.getProcessMemoryInfo(new int[] {pid})[0].getTotalPss();
                                        // E.g. two processes of one package with 20000 and 5000 kB
                                        // yield a single entry with mem 25000 and both processes
                                        // in infos.
                                        memInfo = findProcessByPkg(list, info.pkgList[0]);
                                        if (memInfo != null) {
                                            memInfo.infos.add(info);
                                            memInfo.mem += mem;
                                            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                                Logger.debug(TAG, "merged pkg:" + info.pkgList[0]);
                                            }
                                            continue;
                                        }
                                        memInfo = new AppMemInfo();
                                        memInfo.infos = new ArrayList<RunningAppProcessInfo>();
                                        memInfo.infos.add(info);
                                        memInfo.name = appName;
                                        memInfo.mem = mem;
                                        list.add(memInfo);
                                        if (Logger.isLoggable(TAG, Log.DEBUG)) {
                                            Logger.debug(TAG, "added pkg:" + info.pkgList[0]);
                                        }
                                    }
                                } catch (Exception ex) {
                                    Logger.debug(TAG, "get running process info failed.", ex);
                                }
                            }
                        }
                    }
                }
            }
        }

        if (!list.isEmpty()) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "killable process.size:" + list.size());
            }
            sortList(list);
            int size = list.size();
            // Clamps limit to the list size so subList stays within bounds.
            if (limit >= size) {
                limit = size;
            }
            list = list.subList(0, limit);
        }
        return list;
    }

    /**
     * A package that cannot be found, or an empty or null name, counts as non-system and so stays
     * killable.
     */
    private boolean isSystemApp(String pkg) {
        boolean isSystem = false;
        if (!TextUtils.isEmpty(pkg)) {
            PackageManager pm = mContext.getPackageManager();
            try {
                ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
                if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    isSystem = true;
                }
            } catch (NameNotFoundException e) {
                Logger.warn(TAG, "Get app info exception:", e);
            }
        }
        return isSystem;
    }

    private void sortList(List<AppMemInfo> list) {
        Collections.sort(list, new Comparator<AppMemInfo>() {
            public int compare(AppMemInfo object1, AppMemInfo object2) {
                  // Orders by mem descending, so the biggest memory users come first; equal values
                  // compare as 0.
                  return object1.mem > object2.mem ? -1 : object1.mem == object2.mem ? 0 : 1;
            }
         });
    }

    /**
     * Returns null on any lookup failure, which the callers use to skip the process.
     */
    private String getAppName(PackageManager pm, String pkg) {
        String name = null;
        try {
            CharSequence seq = pm.getApplicationInfo(pkg, 0).loadLabel(pm);
            if (seq != null) {
                name = seq.toString();
            }
        } catch (Exception ex) {
            Logger.debug(TAG, "get the application name", ex);
        }
        return name;
    }

    /**
     * ruleNo is a bit mask of rule ids, and 0 leaves the current rules untouched. Any other mask
     * rebuilds the rules from scratch; e.g. 5 installs only the rules with ids 1 and 4.
     */
    private void initialize(int ruleNo) {
        if (ruleNo != 0) {
            synchronized (mRules) {
                mRules.clear();
                Rule[] rules = Rule.values();
                for (Rule rule : rules) {
                    int id = rule.getId();
                    if ((id & ruleNo) == 0) {
                        continue;
                    }
                    KillProcessRule theRule = null;
                    try {
                        theRule = rule.newInstance();
                    } catch (Exception e) {
                        Logger.debug(TAG, "", e);
                    }

                    if (theRule != null) {
                        mRules.put(id, theRule);
                    }
                }
            }

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, "initialize size : " + mRules.size());
            }
        }
    }

    /**
     * Kills by package name, not pid, so every package listed for the process has its background
     * processes stopped.
     */
    private void killProcessInternal(RunningAppProcessInfo process) {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            String[] pkgs = process.pkgList;
            if (pkgs != null) {
                for (int k = 0; k < pkgs.length; ++k) {
                    Logger.debug(TAG, "killProcessInternal : " + pkgs[k]);
                    manager.killBackgroundProcesses(pkgs[k]);
                }
            }
        }
    }

    /**
     * Returns -1 when no ActivityManager is available; callers treat a negative value as unknown.
     */
    private long getAvailMem(Context context) {
        long ret = -1;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return ret;
        }

        MemoryInfo info = new MemoryInfo();
        manager.getMemoryInfo(info);

        ret = info.availMem;
        return ret;
    }

    @SuppressLint("NewApi")
    private long getTotalMem(Context context) {
        long ret = -1;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return ret;
        }

        MemoryInfo info = new MemoryInfo();
        manager.getMemoryInfo(info);

        // MemoryInfo.totalMem is used from API 16 on. Older devices read the first line of
        // /proc/meminfo, e.g. "MemTotal: 1024000 kB" splits so index 1 is 1024000, and times 1024
        // gives bytes. Any read or parse failure yields -1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ret = info.totalMem;
        } else {
            BufferedReader br = null;
            FileReader fr = null;
            try {
                fr = new FileReader("/proc/meminfo");
                br = new BufferedReader(fr, 2048);
                String memStr = br.readLine();
                if (!TextUtils.isEmpty(memStr)) {
                    String[] memInfos = memStr.split("\\s+");
                    ret = Long.parseLong(memInfos[1]) * 1024;
                }
            } catch (Exception e) {
                ret = -1;
            } finally {
                if (fr != null) {
                    try {
                        fr.close();
                    } catch (IOException e) {}
                }
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {}
                }
            }
        }
        return ret;
    }

    /**
     * Returns the used fraction, e.g. 768 MB available of 3072 MB total gives availPer 0.25 and
     * 0.75 used. Returns 0 when either figure is unavailable.
     */
    private float getUsedMemPercentInternal() {
        float memPercentUsed = 0f;

        // Available value (bytes)
        long availMem = getAvailMem(mContext);
        if (availMem >= 0) {
            // Total value (bytes)
            long totalMem = getTotalMem(mContext);
            if (totalMem > 0) {
                float availPer = (float) availMem / totalMem;
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "availMem : " + availMem);
                    Logger.debug(TAG, "totalMem : " + totalMem);
                    Logger.debug(TAG, "" + availPer);
                }
                memPercentUsed = availPer < 1f ? 1f - availPer : 1;
            }
        }

        return memPercentUsed;
    }

    /**
     * A process is killable only if every registered rule agrees; the first rule that returns
     * false ends the loop. With no rules at all, every process is killable.
     */
    private boolean shouldKill(RunningAppProcessInfo process) {
        boolean ret = true;
        synchronized (mRules) {
            for (int key = 0; key < mRules.size(); ++key) {
                // SparseArray is walked by index through keyAt; missing entries come back null and
                // are skipped.
                KillProcessRule rule = mRules.get(mRules.keyAt(key), null);
                if (rule != null) {
                    if (!rule.shouldKill(mContext, process)) {
                        ret = false;
                        break;
                    }
                }
            }
        }

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "shouldKill : " + ret);
        }
        return ret;
    }

    /**
     * Kills the background processes that may be killed and returns the freed memory in MB.
     */
    public synchronized int cleanMemory() {
        int freeSpaceMB = 0;

        Logger.debug(TAG, "cleanUp");
        CleanMemState theState = getState();
        // While a clean is running or awaiting finishCleanMemory, the call returns 0 and kills
        // nothing.
        if (CleanMemState.Cleaning == theState || CleanMemState.CleanFinishPre == theState) {
            return 0;
        }

        if (CleanMemState.CleanFinished == theState) {
            // Cancel the pending clean-hold before cleaning again.
            AsyncExecutor.getHandler().removeCallbacks(mHoldCleanFinishRunnable);
        }

        // Runs under this object's monitor, so concurrent cleanMemory calls are serialized as well
        // as gated by the state.
        setState(CleanMemState.Cleaning, null);

        long memBeforeClean = getAvailMem(mContext);
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Even without an ActivityManager the clean ends in CleanFinishPre with 0 freed, so
        // listeners still see the cycle finish.
        if (manager == null) {
            StateParam theResult = new StateParam();
            theResult.freedSize = 0;
            setState(CleanMemState.CleanFinishPre, theResult);
            return freeSpaceMB;
        }

        // On Android 5.1 (API 22) or above, kill the packages of the killable apps
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Kills up to 1000 candidates, largest first, by package name.
            List<AppMemInfo> list = ProcessKiller.getInstance(mContext).getKillableApps(1000);
            for (AppMemInfo info : list) {
                manager.killBackgroundProcesses(info.pkgname);
            }
        } else {
            // Get a list of running processes and kill those the rules allow
            List<RunningAppProcessInfo> process = manager.getRunningAppProcesses();
            if (process != null) {
                for (RunningAppProcessInfo info : process) {
                    if (shouldKill(info)) {
                        killProcessInternal(info);
                    }
                }
            }
        }

        long memAfterClean = getAvailMem(mContext);

        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "memBeforeClean : " + memBeforeClean);
            Logger.debug(TAG, "memAfterClean : " + memAfterClean);
            Logger.debug(TAG, "cleaned" + (int) ((memBeforeClean - memAfterClean) / (1024 * 1024)));
        }
        // Freed megabytes come from the rise in available memory, e.g. 800 MB before and 950 MB
        // after gives 150. Integer division drops any remainder below 1 MB, and a fall in
        // available memory gives a negative value.
        freeSpaceMB = (int)((memAfterClean - memBeforeClean) / (1024 * 1024));

        StateParam theResult = new StateParam();
        theResult.freedSize = freeSpaceMB;
        setState(CleanMemState.CleanFinishPre, theResult);

        // Refreshes the used-memory fraction and notifies MemUpdateListeners once the clean is
        // done.
        updateUsedMemPercentInternal();
        return freeSpaceMB;
    }

    /**
     * Must follow cleanMemory: only CleanFinishPre advances to CleanFinished and schedules the
     * return to Idle after CLEANMEM_FINISH_HOLD_DURATION. In any other state the call does
     * nothing.
     */
    public void finishCleanMemory() {
        if (CleanMemState.CleanFinishPre == getState()) {
            setState(CleanMemState.CleanFinished, null);
            AsyncExecutor.getHandler().postDelayed(mHoldCleanFinishRunnable, CLEANMEM_FINISH_HOLD_DURATION);
        }
    }

    /**
     * Kills one package's background processes without consulting the rules or the clean state,
     * then refreshes the memory fraction.
     */
    public void killProcess(String pkg) {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            Logger.debug(TAG, "killProcessInternal : " + pkg);
            manager.killBackgroundProcesses(pkg);
            updateUsedMemPercentInternal();
        }
    }

    /**
     * The caller picks the processes and the rules are not consulted; the memory fraction is
     * refreshed once, after all kills.
     */
    public void killProcess(List<RunningAppProcessInfo> process) {
        for (RunningAppProcessInfo info : process) {
            killProcessInternal(info);
        }
        updateUsedMemPercentInternal();
    }

    private void notifyStateChange(StateParam result) {
        ArrayList<CleanUpListener> listeners;
        synchronized (mCleanUpListeners) {
            // The copy is taken under the lock, so listeners can register or unregister from
            // inside their callback without disturbing the iteration.
            listeners = new ArrayList<ProcessKiller.CleanUpListener>(mCleanUpListeners);
        }

        for (CleanUpListener listener : listeners) {
            // Passes the state read at notification time, which can differ from the one just set
            // if another thread changed it meanwhile.
            listener.onStateChange(getState(), result);
        }
    }

    public CleanMemState getState() {
        CleanMemState theState = null;
        synchronized (OBJ_STATE_SYN) {
            theState = mState;
        }
        return theState;
    }

    /**
     * The state lock is released before notifying, so listener callbacks run outside it.
     */
    private void setState(CleanMemState theState, StateParam result) {
        synchronized (OBJ_STATE_SYN) {
            // Listeners are notified even when the state does not change.
            if (theState != mState) mState = theState;
        }

        notifyStateChange(result);
    }

    /**
     * use this to set some rule to decide if it should kill a process
     * @param ruleID one of the RULE_PROC_* ids
     * @param rule the rule for that id, or null to remove it
     */
    public void setRule(int ruleID, KillProcessRule rule) {
        // 0 never matches a rule id. A combined mask such as 3 matches no single Rule either, and
        // falls through to the final log.
        if (ruleID == 0) return;

        synchronized (mRules) {
            Rule[] ruleList = Rule.values();
            for (Rule procRule : ruleList) {
                if (ruleID == procRule.getId()) {
                    // A replacement must be an instance of that id's rule class or a subclass.
                    // E.g. a SystemProcRule passed with RULE_PROC_IMPORTANCE is refused, and the
                    // existing rule stays.
                    if (rule != null && !procRule.getCls().isInstance(rule)) {
                        Logger.debug(TAG, "setRule, no matched rule found");
                        return;
                    }

                    if (rule != null) {
                        mRules.put(ruleID, rule);
                    } else {
                        mRules.delete(ruleID);
                    }

                    Logger.debug(TAG, "setRule, rules are updated");
                    return;
                }
            }
        }
        Logger.debug(TAG, "setRule, no matched rule found");
    }

    public void regCleanUpListener(CleanUpListener listener) {
        if (listener != null) {
            synchronized (mCleanUpListeners) {
                // Duplicates are ignored, so each listener is notified once per event; the same
                // holds for regMemUpdateListener.
                if (!mCleanUpListeners.contains(listener)) {
                    mCleanUpListeners.add(listener);
                }
            }
        }
    }

    public void unregCleanUpListener(CleanUpListener listener) {
        if (listener != null) {
            synchronized (mCleanUpListeners) {
                mCleanUpListeners.remove(listener);
            }
        }
    }

    public void regMemUpdateListener(MemUpdateListener listener) {
        if (listener != null) {
            synchronized (mMemUpdateListeners) {
                if (!mMemUpdateListeners.contains(listener)) {
                    mMemUpdateListeners.add(listener);
                }
            }
        }
    }

    public void unregMemUpdateListener(MemUpdateListener listener) {
        if (listener != null) {
            synchronized (mMemUpdateListeners) {
                mMemUpdateListeners.remove(listener);
            }
        }
    }

    private void notifyUsedMemoryUpdate() {
        ArrayList<MemUpdateListener> listeners;
        synchronized (mMemUpdateListeners) {
            listeners = new ArrayList<ProcessKiller.MemUpdateListener>(mMemUpdateListeners);
        }

        for (MemUpdateListener listener : listeners) {
            listener.onUsedMemoryUpdate();
        }
    }

    private void updateUsedMemPercentInternal() {
        synchronized(OBJ_MEM_PERCENT) {
            // The fraction is computed under OBJ_MEM_PERCENT. Notification happens after the lock
            // is released, except when called from getUsedMemPercent, which already holds it.
            mUsedMemPercent = getUsedMemPercentInternal();
        }

        notifyUsedMemoryUpdate();
    }

    public void refreshUsedMemPercent() {
        updateUsedMemPercentInternal();
    }

    /**
     * Fetches the used memory percent.
     * @return used memory percentage.
     */
    public int getUsedMemPercent() {
        synchronized(OBJ_MEM_PERCENT) {
            // The first read computes the value, which also notifies MemUpdateListeners; the
            // monitor is reentrant, so the nested lock is fine.
            if (mUsedMemPercent < 0) {
                updateUsedMemPercentInternal();
            }
            // Rounds the fraction to a whole percent: 0.736 + 0.005 = 0.741, times 100 is 74.1,
            // truncated to 74, while 0.734 gives 73.
            return (int) ((mUsedMemPercent + 0.005) * 100);
        }
    }
}
