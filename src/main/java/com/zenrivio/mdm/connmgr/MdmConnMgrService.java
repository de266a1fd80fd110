/*
 * Runs a bound Android service that lets a single MDM client process log in and then drive the
 * security scanner remotely. A client binds, gets the connection binder, asks for a session key,
 * and then logs in with a vendor key. A successful login returns the command binder, and each
 * command on it is checked against the logged-in client's pid before it is forwarded to
 * SecurityScanControl, StateManager or RemoteCmdDispatcher. State is shared through the per-pid
 * session map and the single MdmClient record. shutdown() ends the session, and it is reached from
 * unbind, destroy, a removed client package, a failed vendor-key recheck after a blacklist change,
 * or the client's own shutdown command.
 */
package com.zenrivio.mdm.connmgr;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.intel.android.log.Logger;
import com.zenrivio.plugin.PluginService;
import com.zenrivio.mdm.auth.MdmAuthServer;
import com.zenrivio.mdm.auth.MdmBlackList;
import com.zenrivio.mdm.auth.MdmPlainVendorKey;
import com.zenrivio.resources.R;
import com.zenrivio.securityscancontrol.SecurityScanControl;
import com.zenrivio.securityscancontrol.SecurityScanLog;
import com.zenrivio.wsstorage.StateManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The MDM service which returns the binder to MDM client
 */
public class MdmConnMgrService extends PluginService implements
        MdmBlackList.MdmUpdateListner, AppRemoveReceiver.OnAppRemovedListener {

    private static final String TAG = "MDM";


    /**
     * The helper class to keep the caller's pid, vendor key and package names
     */
    class MdmClient {
        /**
         * Resets only the pid and package list; the vendor key and plain key stay as they were, so
         * getPlainVendkey() can still return the last key after a clear. Setting the pid to -1 is
         * what lets login() accept a new client.
         */
        public synchronized void clear() {
            mPid = -1;
            mPkgNames = null;
        }

        /**
         * Exact, case-sensitive match against the package names captured when the pid was set. A
         * null list, meaning nothing was captured, gives false, so onAppRemoved() then leaves the
         * session alone.
         */
        public synchronized boolean find(final String pkgName) {
            boolean result = false;
            if (null != mPkgNames) {
                for (String name : mPkgNames) {
                    if (name.equals(pkgName)) {
                        result = true;
                        break;
                    }
                }
            }

            return result;
        }

        public synchronized int getPid() {
            return mPid;
        }

        public synchronized MdmPlainVendorKey getPlainVendkey() {
            return mPlainVendorKey;
        }

        public synchronized String getVendkey() {
            return mVendorKey;
        }

        /**
         * Updates the pid and re-reads its package list but keeps the current vendor keys.
         */
        public synchronized void set(final int pid) {
            mPid = pid;
            mPkgNames = getAllPkgNames(mPid);
        }

        /**
         * The package list is looked up once, at login, for the process running under that pid.
         * Later package changes in that process are not reflected until set() is called again.
         */
        public synchronized void set(final int pid, final String vendkey,
                final MdmPlainVendorKey plainVendkey) {
            mPid = pid;
            mVendorKey = vendkey;
            mPlainVendorKey = plainVendkey;
            mPkgNames = getAllPkgNames(mPid);
        }

        /**
         * Null when the pid has no running process entry or after clear().
         */
        private String[] mPkgNames = null;
        private int mPid = -1;
        private String mVendorKey = null;
        private MdmPlainVendorKey mPlainVendorKey = null;
    }

    /**
     * Scans the running app processes for one whose pid matches and returns its package list. If
     * no process matches, the result is null.
     */
    protected String[] getAllPkgNames(final int pid) {
        ActivityManager pm =
                (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> appList = pm.getRunningAppProcesses();
        String[] pkgNames = null;
        for (RunningAppProcessInfo info : appList) {
            if (info.pid == pid) {
                pkgNames = info.pkgList;
                break;
            }
        }
        return pkgNames;
    }

    /**
     * Interface to MDM client
     */
    private final IMdmConnMgr.Stub mConnBinder = new IMdmConnMgr.Stub() {
        /**
         * Session key process
         */
        @Override
        public String getSessionKey() {
            // Creates or reuses the MdmAuthServer for the calling process and returns its session
            // key. A client must call this before login(), because login() verifies only against a
            // server already stored under the same pid.
            String sessionKey = null;
            int callingPid = getCallingPid();
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, getDebugStackInfo() + " callingPid = " + callingPid);
            }
            MdmAuthServer server = null;
            // Lookup and insert happen under one lock on the map, so two concurrent calls from the
            // same pid share a single MdmAuthServer instead of each storing its own.
            synchronized (mSessions) {
                server = mSessions.get(callingPid);
                if (server == null) {
                    server = new MdmAuthServer(MdmConnMgrService.this);
                    mSessions.put(callingPid, server);
                }
            }
            try {
                sessionKey = server.getSessionKey();
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, getDebugStackInfo() + " sessionKey obtained");
                }
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.warn(TAG, getDebugStackInfo() + " exception!", e);
                }
                // Any failure is rethrown as IllegalStateException, an exception type that
                // Android's binder parceling carries back to the remote caller.
                throw new IllegalStateException(e);
            }
            return sessionKey;
        }

        // Login with vendor key
        @Override
        public IBinder login(String vendkey) {
            // Returns mCmdBinder when the vendor key verifies and the caller may own the session;
            // any other case returns null. A caller that never called getSessionKey() has no
            // server, so plainVendKey stays null and login fails without an exception.
            IBinder binder = null;
            int callingPid = getCallingPid();
            int clientPid = mClient.getPid();
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, getDebugStackInfo() + " callingPid = "
                        + callingPid + " Client pid =  " + mClient.getPid());
            }

            MdmPlainVendorKey plainVendKey = null;
            try {
                MdmAuthServer server = null;
                // The session lookup is keyed by the caller's pid, so a session key from one
                // process cannot be used to verify a login from another.
                synchronized (mSessions) {
                    server = mSessions.get(callingPid);
                }
                if (server != null) {
                    plainVendKey = server.verifyVendor(vendkey);
                }
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.warn(TAG, getDebugStackInfo() + " exception!", e);
                }
                throw new IllegalStateException(e);
            }

            // The login is accepted in two cases. A new owner is taken when there is no client yet
            // (pid -1), or when the old client pid differs from the caller and is no longer
            // running. The current owner may also log in again if it presents a key that verifies
            // to the same plain key. Example: client 100 is logged in and pid 200 calls; if 100 is
            // still running, 200 gets null, and if 100 has exited, 200 takes over.
            if (null != plainVendKey) {
                if (-1 == clientPid || // No client connection yet
                        (clientPid != callingPid
                                && isClientDead(clientPid)) // No alive client
                ) {
                    binder = mCmdBinder;
                    // The scan control is fetched again here so that a session opened after
                    // onDestroy() nulled the field still has an instance.
                    mScanCtrl = SecurityScanControl.getInstance(getApplicationContext());
                    mClient.set(callingPid, vendkey, plainVendKey);
                    // The package-removal receiver and the blacklist listener are registered only
                    // for a newly accepted owner; shutdown() later undoes both and sends the
                    // matching notifyConnChanged(false).
                    registerAppRemoveReceiver();
                    MdmBlackList.getInstance(MdmConnMgrService.this, R.raw.vkblacklist).registerListener(MdmConnMgrService.this);
                    MDMConnListenerMgr.getInstance().notifyConnChanged(true);
                } else if (clientPid == callingPid
                        && plainVendKey.equals(mClient.getPlainVendkey())) {
                    // Same client logging in again with the same vendor key
                    binder = mCmdBinder;
                }
            }
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, getDebugStackInfo() + " binder = " + binder);
            }
            // Null tells the client that the login was refused. This happens when the key fails
            // verification, another live process owns the session, or the same process presents a
            // different key.
            return binder;
        }
    };

    /**
     * Command interface handed out only by login(). Most methods start with checkCallingPid(), so
     * only the process recorded in mClient can run them; getMDMVersion() and isActivated() skip
     * that check.
     */
    private final IMdmCmd.Stub mCmdBinder = new IMdmCmd.Stub() {
        // Compares the binder caller's pid with the logged-in client's pid. After shutdown() the
        // stored pid is -1, so every checked command is refused until someone logs in again.
        private void checkCallingPid() {
            int callingPid = getCallingPid();
            if (callingPid != mClient.getPid()) {
                throw new IllegalStateException("Unauthorized user.");
            }
        }

        // Accepts whatDay 0 or 1, weekDay 0 to 6, and a 24-hour time of hour 0 to 23 and minute 0
        // to 59. Example: (1, 3, 23, 59) passes, while (2, 3, 10, 0) or (0, 0, 24, 0) throws
        // IllegalStateException before the scanner is touched.
        private void checkScheduledArguments(int whatDay, int weekDay, int hour,
                int minute) {
            if (!(whatDay == 0 || whatDay == 1)
                    || (weekDay < 0 || weekDay > 6) 
                    || (hour  < 0 || hour  > 23) 
                    || (minute < 0 || minute > 59) ) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, getDebugStackInfo() + " Argument wrong "
                            + "interval = " + whatDay + " weeDay = " + weekDay
                            + " hour = " + hour + " minute = " + minute);
                }
                throw new IllegalStateException("Wrong scheduled arguments.");
            }
        }

        // Like most commands below, this one logs, rejects callers other than the client, and
        // forwards to mScanCtrl, wrapping any scanner exception in IllegalStateException for the
        // remote side.
        @Override
        public void enableRealTimeScan(boolean bEnable) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, getDebugStackInfo());
            }
            checkCallingPid();

            try {
                mScanCtrl.enableRealtimeScan(bEnable);
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.warn(TAG, getDebugStackInfo() + " exception!", e);
                }
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void enableScheduledScan(boolean bEnable) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, getDebugStackInfo());
            }

            checkCallingPid();

            try {
                mScanCtrl.enableScheduledScan(bEnable);
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.warn(TAG, getDebugStackInfo() + " exception!", e);
                }
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void enableScheduledUpdate(boolean bEnable) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, getDebugStackInfo());
            }

            checkCallingPid();

            try {
                mScanCtrl.enableScheduledupdate(bEnable);
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.warn(TAG, getDebugStackInfo() + " exception!", e);
                }
                throw new IllegalStateException(e);
            }
        }

        // Same guard and forwarding as the others, but it writes no debug entry on entry and uses
        // a fixed text in its warning.
        @Override
        public List<Threat> getAllThreats() {
            checkCallingPid();

            try {
                return mScanCtrl.getAllThreats();
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.warn(TAG, "getAllThreats() exception!", e);
                }
                throw new IllegalStateException(e);
            }
        }

        @Override
        public long getLastScanTime() {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, getDebugStackInfo());
            }

            checkCallingPid();

            try {
                return mScanCtrl.getLastScanTime();
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.warn(TAG, getDebugStackInfo() + " exception!", e);
                }
                throw new IllegalStateException(e);
            }
        }

        @Override
        public long getLastSignatureCheckTime() {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, getDebugStackInfo());
            }

            checkCallingPid();

            try {
                return mScanCtrl.getLastSignatureCheckTime();
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.warn(TAG, getDebugStackInfo() + " exception!", e);
                }
                throw new IllegalStateException(e);
            }
        }

        @Override
        public long getLastUpdateTime() {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, getDebugStackInfo());
            }

            checkCallingPid();

            try {
                // The scanner's method name differs from this interface's name; both return the
                // last update time.
                return mScanCtrl.getLastUpdate();
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.warn(TAG, getDebugStackInfo() + " exception!", e);
                }
                throw new IllegalStateException(e);
            }
        }

        @Override
        public List<IPCSecurityLog> getLocaleSecurityLogs(String language,
                String country, String variant) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, getDebugStackInfo());
            }

            checkCallingPid();
            // All three locale parts must be non-null; empty strings are allowed and pass straight
            // into the Locale.
            if (language == null || country == null || variant == null) {
                throw new IllegalStateException("Locale argument error.");
            }

            List<IPCSecurityLog> result;

            // Example: ("en", "US", "") builds the en_US locale, and the logs come back in that
            // locale's text.
            Locale locale = new Locale(language, country, variant);

            try {
                List<SecurityScanLog> logs = mScanCtrl
                        .getSecurityLogs(locale);
                result = transferLog(logs);
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.warn(TAG, getDebugStackInfo() + " exception!", e);
                }
                throw new IllegalStateException(e);
            }
            return result;
        }

        // Returns the constant without checking the caller, so any process holding this binder can
        // query it.
        @Override
        public int getMDMVersion() {
            return MDM_VERSION;
        }

        @Override
        public String getMcAfeeAccountID() {
            // Reads the stored account ID from StateManager directly rather than going through the
            // scanner.
            checkCallingPid();
            return StateManager.getInstance(getApplicationContext())
                    .getEBizAccountID();
        }

        @Override
        public String getMmsVersion() {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, getDebugStackInfo());
            }
            checkCallingPid();
            try {
                return mScanCtrl.getAppVersion();
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.warn(TAG, getDebugStackInfo() + " exception!", e);
                }
                throw new IllegalStateException(e);
            }
        }

        @Override
        public List<IPCSecurityLog> getSecurityLogs() {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, getDebugStackInfo());
            }
            checkCallingPid();
            List<IPCSecurityLog> result = null;
            try {
                List<SecurityScanLog> logs = mScanCtrl
                        .getSecurityLogs();
                result = transferLog(logs);
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.warn(TAG, getDebugStackInfo() + " exception!", e);
                }
                throw new IllegalStateException(e);
            }
            return result;
        }

        @Override
        public String getSignatureVersion() {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, getDebugStackInfo());
            }
            checkCallingPid();
            setLooper();
            try {
                return mScanCtrl.getSignatureVersion();
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.warn(TAG, getDebugStackInfo() + " exception!", e);
                }
                throw new IllegalStateException(e);
            }
        }

        @Override
        public boolean isActivated() {
            // Answers from StateManager and, unlike most commands here, does not check the calling
            // pid.
            StateManager stateManager = StateManager.getInstance(
                    getApplicationContext());
            return Boolean.valueOf(stateManager.isActivated());
        }

        @Override
        public boolean isMMSPinEnabled() {
            checkCallingPid();
            StateManager smanager = StateManager.getInstance(
                    getApplicationContext());
            // A PIN counts as enabled when the stored user PIN is neither null nor empty.
            return !TextUtils.isEmpty(smanager.getUserPIN());
        }

        @Override
        public boolean isRealtimeScanEnabled() {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, getDebugStackInfo());
            }
            checkCallingPid();

            try {
                return mScanCtrl.isRealtimeScanEnabled();
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.warn(TAG, getDebugStackInfo() + " exception!", e);
                }
                throw new IllegalStateException(e);
            }
        }

        @Override
        public boolean isRunning() {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, getDebugStackInfo());
            }
            checkCallingPid();

            try {
                return mScanCtrl.isRunning();
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.warn(TAG, getDebugStackInfo() + " exception!", e);
                }
                throw new IllegalStateException(e);
            }
        }

        @Override
        public boolean isScheduledScanEnabled() {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, getDebugStackInfo());
            }

            checkCallingPid();

            try {
                return mScanCtrl.isScheduledScanEnabled();
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.warn(TAG, getDebugStackInfo() + " exception!", e);
                }
                throw new IllegalStateException(e);
            }
        }

        @Override
        public boolean isScheduledUpdateEnabled() {

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, getDebugStackInfo());
            }

            checkCallingPid();

            try {
                return mScanCtrl.isScheduledUpdateEnabled();
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.warn(TAG, getDebugStackInfo() + " exception!", e);
                }
                throw new IllegalStateException(e);
            }

        }

        @Override
        public void registerEventListener(IMdmEventListener listener) {
            checkCallingPid();

            // A null listener is rejected with IllegalArgumentException, while checkCallingPid()
            // above throws IllegalStateException for the wrong caller.
            if (listener == null) {
                throw new IllegalArgumentException(
                        "listener shouldn't be null!");
            }

            try {
                mScanCtrl.registerEventListener(listener);
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.warn(TAG, getDebugStackInfo() + " exception!", e);
                }
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void resetRealtimeScanSettings() {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, getDebugStackInfo());
            }
            checkCallingPid();
            try {
                mScanCtrl.resetRealtimeScanSettings();
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.warn(TAG, getDebugStackInfo() + " exception!", e);
                }
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void resetScheduledScanSettings() {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, getDebugStackInfo());
            }
            checkCallingPid();
            try {
                mScanCtrl.resetScheduledScanSettings();
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.warn(TAG, getDebugStackInfo() + " exception!", e);
                }
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void resetScheduledUpdateSettings() {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, getDebugStackInfo());
            }
            checkCallingPid();
            try {
                mScanCtrl.resetScheduledUpdateSettings();
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.warn(TAG, getDebugStackInfo() + " exception!", e);
                }
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void runDemandScan() {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, getDebugStackInfo());
            }
            checkCallingPid();
            // Binder calls run on threads that have no Looper. Preparing one first lets the
            // scanner code that runs on this thread have a Looper for this call, and the same step
            // is done before runUpdateSignature() and getSignatureVersion().
            setLooper();
            try {
                mScanCtrl.RunOnDemandScan();
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.warn(TAG, getDebugStackInfo() + " exception!", e);
                }
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void runUpdateSignature() {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, getDebugStackInfo());
            }
            checkCallingPid();
            setLooper();
            try {
                mScanCtrl.RunUpdate();
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.warn(TAG, getDebugStackInfo() + " exception!", e);
                }
                throw new IllegalStateException(e);
            }
        }

        // Looper.prepare() throws if the thread already has a Looper, so it is called only when
        // myLooper() is null. Binder threads are reused, so a later call on the same thread skips
        // it.
        protected void setLooper() {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
        }

        @Override
        public void setScheduledScan(int whatDay, int weekDay, int hour, int minute) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, getDebugStackInfo());
            }
            checkCallingPid();
            // The arguments are validated after the caller check, so a caller that is not the
            // client gets "Unauthorized user." even when its arguments are also bad.
            checkScheduledArguments(whatDay,weekDay, hour, minute);

            try {
                mScanCtrl.setScheduledScan(whatDay, weekDay, hour, minute);
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.warn(TAG, getDebugStackInfo() + " exception!", e);
                }
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void setScheduledUpdate(int whatDay, int weekDay, int hour, int minute) {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, getDebugStackInfo());
            }
            checkCallingPid();
            checkScheduledArguments(whatDay,weekDay, hour, minute);

            try {
                mScanCtrl.setScheduledUpdate(whatDay, weekDay, hour, minute);
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.warn(TAG, getDebugStackInfo() + " exception!", e);
                }
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void shutdown() {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, getDebugStackInfo());
            }
            checkCallingPid();
            try {
                // Runs the same teardown as unbind, so the client ends its own session and must
                // log in again to get a command binder.
                MdmConnMgrService.this.shutdown();
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.warn(TAG, getDebugStackInfo() + " exception!", e);
                }
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void start() {
            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, getDebugStackInfo());
            }

            checkCallingPid();
            try {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, getDebugStackInfo()
                            + " license = "
                            + mClient.getPlainVendkey().mVendorLicense);
                }
                // Hands the vendor license from the verified plain key to the remote command
                // dispatcher; shutdown() later calls onStop() on the same dispatcher.
                mCmdDispatcher.onStart(mClient.getPlainVendkey().mVendorLicense);
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.warn(TAG, getDebugStackInfo() + " exception!", e);
                }
                throw new IllegalStateException(e);
            }
        }

        // Copies each scanner log's time and description into a parcelable IPCSecurityLog, keeping
        // the order. An empty input gives an empty list, and because callers run this inside their
        // try block, any exception here reaches the client as IllegalStateException.
        protected List<IPCSecurityLog> transferLog(
                List<SecurityScanLog> fromLogs) {
            List<IPCSecurityLog> toLogs = new ArrayList<IPCSecurityLog>(
                    fromLogs.size());
            for (SecurityScanLog slog : fromLogs) {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG,
                            getDebugStackInfo() + " Time = "
                                    + slog.getTimeMillis() + "Desc = "
                                    + slog.getDescription());
                }
                toLogs.add(new IPCSecurityLog(slog.getTimeMillis(), slog
                        .getDescription()));
            }
            return toLogs;
        }

        @Override
        public void unregisterEventListener(IMdmEventListener listener) {

            checkCallingPid();

            if (listener == null) {
                throw new IllegalArgumentException(
                        "listener shouldn't be null!");
            }
            try {
                // Removal uses the same null and caller checks as registration.
                mScanCtrl.unregisterEventListener(listener);
            } catch (Exception e) {
                if (Logger.isLoggable(TAG, Log.WARN)) {
                    Logger.warn(TAG, getDebugStackInfo() + " exception!", e);
                }
                throw new IllegalStateException(e);
            }

        }

    };

    /**
     * Builds a log prefix with the process id, thread id, and the file, line, class and method of
     * one stack frame. The frame is read at the fixed index 3, so which method appears depends on
     * call depth, and adding a helper in between shifts the reported frame.
     */
    String getDebugStackInfo() {
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        StackTraceElement elem = ste[3];
        return "Pid: " + Process.myPid() + " Tid: " + Process.myTid()
                + " File: " + elem.getFileName() + ", Line: "
                + elem.getLineNumber() + ", :" + elem.getClassName() + "::"
                + elem.getMethodName();
    }

    /**
     * Treats the pid as dead unless some running app process currently has that pid; login() uses
     * this to let a new process take over from one that has exited.
     */
    protected boolean isClientDead(final int pid) {
        boolean result = true;

        ActivityManager pm = (ActivityManager) getSystemService(
                Context.ACTIVITY_SERVICE);

        List<RunningAppProcessInfo> appList = pm.getRunningAppProcesses();
        for (RunningAppProcessInfo info : appList) {
            if (info.pid == pid) {
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Called by AppRemoveReceiver for each removed package. The session ends only when that
     * package was among those running in the client's process at login.
     */
    @Override
    public void onAppRemoved(final String pkgName) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "" + getDebugStackInfo());
        }

        if (mClient.find(pkgName)) {
            shutdown();
        }
    }

    /**
     * Every binder starts with the connection interface only; the command interface is reachable
     * only through a successful login().
     */
    @Override
    public IBinder onBind(Intent arg0) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "" + getDebugStackInfo());
        }
        return mConnBinder;
    }

    /**
     * Called when the vendor-key blacklist changes, and it re-verifies the stored vendor key with
     * the client's session server. Any case that gives no plain key ends the session: a missing
     * server, a verify failure or exception, or a key that is now rejected.
     */
    @Override
    public void onChange() {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "" + getDebugStackInfo());
        }
        int clientPid = mClient.getPid();

        MdmPlainVendorKey plainVendKey = null;
        try {
            MdmAuthServer server = null;
            synchronized (mSessions) {
                server = mSessions.get(clientPid);
            }
            if (server != null) {
                plainVendKey = server.verifyVendor(mClient.getVendkey());
            }
        } catch (Exception e) {
            if (Logger.isLoggable(TAG, Log.WARN)) {
                Logger.warn(TAG, getDebugStackInfo() + " exception!", e);
            }
        }

        if (null == plainVendKey) {
            shutdown();
        }
    }

    /**
     * Starts with no client and gets the dispatcher and scan control singletons that the command
     * methods and shutdown() use.
     */
    @Override
    public void onCreate() {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "" + getDebugStackInfo());
        }
        super.onCreate();
        mClient.clear();
        mCmdDispatcher = RemoteCmdDispatcher.getInstance(getApplicationContext());
        mScanCtrl = SecurityScanControl.getInstance(getApplicationContext());        
    }

    @Override
    public void onDestroy() {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG,
                    getDebugStackInfo() + " Client pid =  " + mClient.getPid());
        }
        // Ends any session before the references are dropped, because shutdown() calls onStop() on
        // mCmdDispatcher.
        shutdown();
        mCmdDispatcher = null;
        mScanCtrl = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG,
                    getDebugStackInfo() + " Client pid =  " + mClient.getPid());
        }
        // Unbinding ends the session whether or not a client had logged in, and the result of the
        // parent's onUnbind() is passed through.
        shutdown();
        return super.onUnbind(intent);
    }

    /**
     * Synchronized and guarded by the null check, so repeated logins register the receiver only
     * once.
     */
    protected synchronized void registerAppRemoveReceiver() {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, getDebugStackInfo() + mAppRemoveReceiver);
        }

        if (null == mAppRemoveReceiver) {
            mAppRemoveReceiver = new AppRemoveReceiver();
            mAppRemoveReceiver.registerListener(this);

            IntentFilter pkgAppFilter = new IntentFilter();
            pkgAppFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            // Package-removed broadcasts carry a package: data URI, so the filter needs this
            // scheme for the action to match.
            pkgAppFilter.addDataScheme("package");

            getApplicationContext().registerReceiver(mAppRemoveReceiver,
                    pkgAppFilter);

            if (Logger.isLoggable(TAG, Log.DEBUG)) {
                Logger.debug(TAG, getDebugStackInfo() + mAppRemoveReceiver);
            }
        }
    }

    /**
     * Ends the client session: it stops the dispatcher, clears the client so checked commands are
     * refused, removes the package and blacklist listeners, and reports that the connection is
     * down. It runs even when no client is logged in.
     */
    protected void shutdown() {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, "" + getDebugStackInfo());
        }
        mCmdDispatcher.onStop();
        mClient.clear();
        unregisterAppRemoveReceiver();
        MdmBlackList.getInstance(this, R.raw.vkblacklist).unregisterListener();
        MDMConnListenerMgr.getInstance().notifyConnChanged(false);
    }

    /**
     * This mirrors registerAppRemoveReceiver() under the same lock. It does nothing when no
     * receiver is registered, so calling shutdown() more than once does not try to unregister
     * twice.
     */
    protected synchronized void unregisterAppRemoveReceiver() {
        if (Logger.isLoggable(TAG, Log.DEBUG)) {
            Logger.debug(TAG, getDebugStackInfo() + mAppRemoveReceiver);
        }
        if (null != mAppRemoveReceiver) {
            mAppRemoveReceiver.unregisterListener(this);
            getApplicationContext().unregisterReceiver(mAppRemoveReceiver);
            // Clearing the field lets the next successful login register a fresh receiver.
            mAppRemoveReceiver = null;
        }
    }

    /**
     * Authentication servers keyed by client pid, created in getSessionKey() and read by login()
     * and onChange(). Access is guarded by synchronizing on the map itself.
     */
    protected Map<Integer, MdmAuthServer> mSessions = new HashMap<Integer, MdmAuthServer>();
    /**
     * Helper container to cache the last connection caller information. This
     * class can handle single connection only
     */
    private MdmClient mClient = new MdmClient();
    /**
     * Scan control that serves the client's commands and takes its event
     * listeners
     */
    protected SecurityScanControl mScanCtrl = null;
    /**
     * Set in onCreate() and cleared in onDestroy(); start() and shutdown() use it.
     */
    protected RemoteCmdDispatcher mCmdDispatcher = null;
    /**
     * Non-null exactly while the package-removal receiver is registered.
     */
    protected AppRemoveReceiver mAppRemoveReceiver = null;

    /**
     * Value returned by getMDMVersion() to any holder of the command binder.
     */
    private int MDM_VERSION = 3;
}
