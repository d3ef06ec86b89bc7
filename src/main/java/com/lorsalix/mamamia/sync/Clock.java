package com.lorsalix.mamamia.sync;

public class Clock
{
    /**
     * Epoch milliseconds as 13 digits, zero-padded, so patch file names sort by time.
     */
    public static String getTimestamp()
    {
        return String.format(java.util.Locale.US, "%013d", System.currentTimeMillis());
    }
}
