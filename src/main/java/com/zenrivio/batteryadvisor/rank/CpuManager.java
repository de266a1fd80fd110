/*
 * Reads CPU figures from the kernel's proc and sys files. Per-process CPU time comes from
 * /proc/<pid>/stat, total CPU time from the first line of /proc/stat, the CPU name from
 * /proc/cpuinfo, and frequencies from cpu0's cpufreq files. getProcessCpuRate samples process and
 * total times before and after a sleep and turns the difference into a percentage. Failures are
 * mostly logged and yield 0, null or "N/A" depending on the method.
 */
package com.zenrivio.batteryadvisor.rank;

import android.os.Build;

import com.intel.android.log.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class CpuManager {

    private static final String TAG = "CpuManager";
    private static final int PROC_SPACE_TERM = (int) ' ';
    private final static int PROC_OUT_LONG = 0x2000;
    /**
     * Format for Process.readProcFile. Every entry splits a field at a space, and only entries
     * flagged PROC_OUT_LONG write to the output array, so utime and stime land in slots 0 and 1.
     */
    private static final int[] PROCESS_STATS_FORMAT = new int[]{
            PROC_SPACE_TERM,
            PROC_SPACE_TERM,
            PROC_SPACE_TERM,
            PROC_SPACE_TERM,
            PROC_SPACE_TERM,
            PROC_SPACE_TERM,
            PROC_SPACE_TERM,
            PROC_SPACE_TERM,
            PROC_SPACE_TERM,
            PROC_SPACE_TERM,
            PROC_SPACE_TERM,
            PROC_SPACE_TERM,
            PROC_SPACE_TERM,
            PROC_SPACE_TERM | PROC_OUT_LONG,  // 13: utime
            PROC_SPACE_TERM | PROC_OUT_LONG   // 14: stime
    };

    public static long getAppCpuTime(int pid) {
        // Above API 19, the stat file is read and parsed directly. Older versions call
        // readProcFile through reflection. The direct path also adds the child times (cutime and
        // cstime), so results differ between the two paths.
        if(Build.VERSION.SDK_INT > 19) {
            return getAppCpuTimeByJava(pid);
        }
        return getAppCpuTimeReflection(pid);
    }

    private static long getAppCpuTimeByJava(int pid) {
        String processStat = null;
        FileInputStream input = null;
        try{
            input = new FileInputStream("/proc/" + pid + "/stat");
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream ouputStream = new ByteArrayOutputStream();
            int len = 0;
            // Reads the whole file in 1024-byte chunks. Any read failure is logged and leaves
            // processStat null, so the method returns 0.
            while((len = input.read(buffer)) != -1) {
                ouputStream.write(buffer, 0, len);
            }
            processStat = ouputStream.toString();
            ouputStream.close();
        } catch(Exception ee) {
            Logger.log(TAG,"getAppCpuTimeByJava",ee);
        } finally {
            if(input != null) {
                try {
                    input.close();
                } catch(IOException ioe) {
                    Logger.log(TAG,"getAppCpuTimeByJava",ioe);
                }
            }
        }
        long cpuTime = 0;
        if(processStat != null) {
            String[] procStats = processStat.split(" ");
            // Fewer than 17 space-separated fields leaves cpuTime at 0. A non-numeric field throws
            // NumberFormatException, which is outside the try and reaches the caller.
            if(procStats != null && procStats.length >= 17) {
                // utime + stime + cutime + cstime:
                // #13 procStats[13] utime, #14 procStats[14] stime, #15 procStats[15] cutime, #16 procStats[16] cstime
                cpuTime = Long.parseLong(procStats[13]) + Long.parseLong(procStats[14]) + Long.parseLong(procStats[15]) + Long.parseLong(procStats[16]);
            }
        }
        return cpuTime;
    }
    
    private static long getAppCpuTimeReflection(int pid) {
        // Read CPU time for the process, without sub-process times.
        long userCpuTime = 0;
        try {

            // Only slots 0 and 1 are written by the format.
            long[] procStats = new long[7];
            Method readProcFile = android.os.Process.class.getMethod("readProcFile",
                    new Class[]{String.class, int[].class,
                            String[].class, long[].class, float[].class});
            Object args[] = new Object[]{"/proc/" + pid + "/stat", PROCESS_STATS_FORMAT, null,
                    procStats, null};


            // readProcFile is static, so the receiver is null. A missing method or any other
            // failure is logged and returns 0.
            readProcFile.invoke(null, args);
            long utime = procStats[0];
            long stime = procStats[1];
            userCpuTime = utime + stime;
        } catch (Exception e) {
            Logger.log(TAG, e.toString());
        }
        return userCpuTime;
    }
    
    public static String getCpuName(){
        String cpuName = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line = reader.readLine();
            if(line == null){
                return cpuName;
            }
            // Splits at the first colon followed by whitespace, at most into two parts. If the
            // first line has no such separator, s[1] throws, the exception is caught, and the
            // result stays null.
            String[] s = line.split(":\\s+", 2);
            for(int i = 0; i < s.length; i++){
            }
            cpuName = s[1];
        } catch (Exception e) {
            Logger.log(TAG, "getCpuName", e);
        } finally {
            if(reader!=null){
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.log(TAG, "getCpuName", e);
                }
            }
        }
        return cpuName;
    }

    public static String getCurCpuFreq() {
        // Returned unchanged when the file is empty or cannot be read.
        String result = "N/A";
        BufferedReader reader = null;
        try {

            FileReader fr = new FileReader(
                    "/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq");
            reader = new BufferedReader(fr);
            String text = reader.readLine();
            if(text == null){
                return result;
            }
            result = text.trim();
        } catch (Exception e) {
            Logger.log(TAG, "getCurCpuFreq",e);
        } finally {
            if(reader!=null){
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.log(TAG, "getCurCpuFreq",e);
                }
            }
        }
        return result;
    }

    public static String getMaxCpuFreq() {
        String result = "";
        InputStream input = null;
        try {
            String[] params = new String[2];
            params[0] = "/system/bin/cat";
            params[1] = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
            ProcessBuilder builder = new ProcessBuilder(params);

            Process process = builder.start();
            input = process.getInputStream();
            // Collects cat's output in 24-byte chunks and trims the result. An IOException while
            // starting or reading the process gives "N/A".
            byte[] re = new byte[24];
            while (input.read(re) != -1) {
                result = result + new String(re);
            }
            input.close();
        } catch (IOException e) {
            result = "N/A";
        }
        return result.trim();
    }

    public static String getMinCpuFreq() {
        String result = "";
        InputStream input = null;
        try {
            String[] params = new String[2];
            params[0] = "/system/bin/cat";
            params[1] = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq";
            ProcessBuilder builder = new ProcessBuilder(params);

            Process process = builder.start();
            input = process.getInputStream();
            byte[] re = new byte[24];
            while (input.read(re) != -1) {
                result = result + new String(re);
            }
            input.close();
        } catch (IOException e) {
            result = "N/A";
        }
        return result.trim();
    }

    /**
     * Example: total ticks go from 400 to 1400 and process ticks from 100 to 150, so the rate is
     * 100 * 50 / 1000 = 5.0 percent. If the total did not change, the float division gives NaN or
     * Infinity. sleep is in milliseconds, and an interrupted sleep is ignored.
     */
    public static float getProcessCpuRate(int pid, int sleep) {
        float totalCpuTime1 = getTotalCpuTime();
        float processCpuTime1 = getAppCpuTime(pid);
        try {
            Thread.sleep(sleep);
        } catch (Exception e) {
        }

        float totalCpuTime2 = getTotalCpuTime();
        float processCpuTime2 = getAppCpuTime(pid);
        float cpuRate = 100 * (processCpuTime2 - processCpuTime1)
                / (totalCpuTime2 - totalCpuTime1);
        return cpuRate;
    }

    public static long getTotalCpuTime() {
        
        BufferedReader reader = null;
        long totalCpuTime = 0;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream("/proc/stat")), 1000);
            String line = reader.readLine();
            if(line == null){
                return totalCpuTime;
            }
            // The aggregate line starts with "cpu" followed by two spaces, so the split leaves an
            // empty token at index 1 and the numbers begin at index 2. Indices 2 to 8 are user,
            // nice, system, idle, iowait, irq and softirq.
            String[] cpuInfos = line.split(" ");
            if(cpuInfos!=null && cpuInfos.length < 9){
                return totalCpuTime;
            }
            // Only IOException is caught, so a non-numeric field throws NumberFormatException to
            // the caller.
            totalCpuTime = Long.parseLong(cpuInfos[2])
                    + Long.parseLong(cpuInfos[3]) + Long.parseLong(cpuInfos[4])
                    + Long.parseLong(cpuInfos[6]) + Long.parseLong(cpuInfos[5])
                    + Long.parseLong(cpuInfos[7]) + Long.parseLong(cpuInfos[8]);
        } catch (IOException e) {
            Logger.log(TAG, "getTotalCpuTime",e);
        } finally {
            if(reader!=null){
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.log(TAG, e.toString());
                }
            }
        }
        return totalCpuTime;
    }

}
