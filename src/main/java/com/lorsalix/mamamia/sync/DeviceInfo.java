/*
 * Collects hardware and OS facts from Build, the system resources, Runtime and files under /proc
 * and /sys, and each getter stands alone. Getters that read files or query the file system return
 * a fallback instead of throwing: Build.HARDWARE for the CPU name, 0 for the frequency and zeros
 * for storage.
 */
package com.lorsalix.mamamia.sync;

import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Device facts sent with the statistics. Needs no Context.
 */
public class DeviceInfo
{
    /** CPU names from /proc/cpuinfo ("Hardware", "model name" or "Processor"); [0] is always set. */
    public static String[] getCpuNames()
    {
        String name = null;
        try (BufferedReader in = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
            String line;
            // Reading stops at the first matching line, so entries for later cores are never
            // looked at.
            while (name == null && (line = in.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon > 0 && (line.startsWith("Hardware") || line.startsWith("model name") || line.startsWith("Processor")))
                    name = line.substring(colon + 1).trim();
            }
        } catch (Exception e) {}
        return new String[] { name == null || name.isEmpty() ? Build.HARDWARE : name };
    }

    public static int getCoreCount()
    {
        return Runtime.getRuntime().availableProcessors();
    }

    /** Highest frequency of cpu0 in kHz, 0 when unknown. */
    public static long getCpuFreq()
    {
        try (BufferedReader in = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"))) {
            // A missing file and an unparsable number both end in the catch and give 0.
            return Long.parseLong(in.readLine().trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** [0] total and [1] available bytes of the data partition. */
    public static long[] getStorageInfo()
    {
        try {
            StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
            // Available bytes count only the space usable by apps, which can be less than the free
            // space; any exception gives zeros.
            return new long[] { fs.getTotalBytes(), fs.getAvailableBytes() };
        } catch (Exception e) {
            return new long[] { 0, 0 };
        }
    }

    /** Whole gigabytes, rounded to the nearest. */
    public static long toGb(long bytes)
    {
        // Adding half a gigabyte before the shift rounds the result: 1.5 GiB (1610612736 bytes)
        // becomes 2147483648, and shifting by 30 gives 2, while 1.4 GiB gives 1.
        return (bytes + (1L << 29)) >> 30;
    }

    public static String getManufacturer()
    {
        return Build.MANUFACTURER;
    }

    public static String getDeviceName()
    {
        return Build.MODEL;
    }

    public static String getOsVersion()
    {
        return Build.VERSION.RELEASE;
    }

    public static int getScreenWidth()
    {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight()
    {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
