// Stand-in for the device's memory and the apps' processes it runs (a Robolectric shadow of ActivityManager, test sources only): Robolectric's has no memory figures and no processes of other apps.
package com.zenrivio.cleaner.memory.standin;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivityManager;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's ActivityManager: 3 GiB of memory, 1 GiB of it used by the system, the rest by the
 * apps' processes that run (each with its memory, PSS). Killing an app's background process frees
 * its memory. The device's ps (stubs/bin/ps) lists the same processes: they are written to the
 * file that the DEVICE_PS environment variable names, one line each in its columns.
 */
@Implements(ActivityManager.class)
public class ShadowDeviceActivityManager extends ShadowActivityManager {
    private static final long TOTAL = 3L << 30;
    private static final long SYSTEM = 1L << 30;
    /** The processes of other apps: package, then its pid and memory in kB. */
    private static final Map<String, int[]> PROCESSES = new LinkedHashMap<String, int[]>();
    private static int sNextPid = 4001;

    /**
     * Starts the process of an app with the memory it takes, installing the app (its label the
     * last part of the package name) when the device does not have it.
     */
    public static void startProcess(Context context, String packageName, int megabytes) {
        final PackageManager pm = context.getPackageManager();
        try {
            pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            final PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            info.versionCode = 1;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = packageName;
            info.applicationInfo.uid = 10000 + sNextPid % 1000;
            final String last = packageName.substring(packageName.lastIndexOf('.') + 1);
            info.applicationInfo.nonLocalizedLabel = Character.toUpperCase(last.charAt(0)) + last.substring(1);
            shadowOf(pm).installPackage(info);
        }
        synchronized (PROCESSES) {
            PROCESSES.put(packageName, new int[] {sNextPid++, megabytes * 1024});
            writePs();
        }
    }

    @Resetter
    public static void reset() {
        synchronized (PROCESSES) {
            PROCESSES.clear();
            writePs();
        }
        ShadowActivityManager.reset();
    }

    private static void writePs() {
        final String file = System.getenv("DEVICE_PS");
        if (null == file) {
            return;
        }
        try (FileWriter out = new FileWriter(file)) {
            for (Map.Entry<String, int[]> process : PROCESSES.entrySet()) {
                out.write(String.format("u0_a%d %d 612 1456012 %d SyS_epoll_wait 0 S %s\n",
                        process.getValue()[0] % 1000, process.getValue()[0], process.getValue()[1],
                        process.getKey()));
            }
        } catch (IOException e) {
            throw new IllegalStateException("the device's process list: " + file, e);
        }
    }

    @Implementation
    @Override
    protected void getMemoryInfo(ActivityManager.MemoryInfo outInfo) {
        long used = SYSTEM;
        synchronized (PROCESSES) {
            for (int[] process : PROCESSES.values()) {
                used += process[1] * 1024L;
            }
        }
        outInfo.totalMem = TOTAL;
        outInfo.availMem = TOTAL - used;
        outInfo.threshold = 128L << 20;
        outInfo.lowMemory = outInfo.availMem < outInfo.threshold;
    }

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        final Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            synchronized (PROCESSES) {
                for (int[] process : PROCESSES.values()) {
                    if (process[0] == pids[i]) {
                        infos[i].otherPss = process[1];
                    }
                }
            }
        }
        return infos;
    }

    @Implementation
    @Override
    protected List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
        final List<ActivityManager.RunningAppProcessInfo> list =
                new ArrayList<ActivityManager.RunningAppProcessInfo>(super.getRunningAppProcesses());
        synchronized (PROCESSES) {
            for (Map.Entry<String, int[]> process : PROCESSES.entrySet()) {
                final ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                        process.getKey(), process.getValue()[0], new String[] {process.getKey()});
                info.uid = 10000 + process.getValue()[0] % 1000;
                info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
                list.add(info);
            }
        }
        return list;
    }

    @Implementation
    @Override
    protected void killBackgroundProcesses(String packageName) {
        synchronized (PROCESSES) {
            if (null != PROCESSES.remove(packageName)) {
                writePs();
            }
        }
        super.killBackgroundProcesses(packageName);
    }
}
