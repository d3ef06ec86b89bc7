package com.lorsalix.mamamia.sync;

import android.os.Build;

import com.lorsalix.mamamia.AppConfig;
import com.lorsalix.mamamia.AppMain;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Crash dumps: install sets an uncaught-exception handler that writes each crash to
 * AppConfig.crashDir (then hands on to the previous handler); uploadDumps POSTs every dump to
 * AppConfig.statsEndpoint + "/crash" and removes the ones the server took.
 */
public class CrashReporter
{
    private static boolean installed = false;

    public static synchronized void install()
    {
        if (installed)
            return;
        installed = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                writeDump(t, e);
                if (previous != null)
                    previous.uncaughtException(t, e);
            }
        });
    }

    /** Writes one dump file; returns it, or null when it could not be written. */
    public static File writeDump(Thread t, Throwable e)
    {
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            pw.println("time: " + System.currentTimeMillis());
            pw.println("version: " + AppConfig.versionCode);
            pw.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE);
            pw.println("thread: " + (t == null ? "" : t.getName()));
            e.printStackTrace(pw);
            pw.flush();
            File dir = new File(AppConfig.crashDir);
            dir.mkdirs();
            File f = new File(dir, "crash_" + System.currentTimeMillis() + ".txt");
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(sw.toString().getBytes("UTF-8"));
            }
            return f;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Runs on a thread started in the AppMain constructor, so it first waits (up to 30 s) for
     * onCreate to set the folders and server addresses. Returns how many dumps were uploaded.
     */
    public static int uploadDumps()
    {
        for (int i = 0; i < 300 && AppMain.starting; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return 0;
            }
        }
        File[] dumps = new File(AppConfig.crashDir).listFiles();
        int sent = 0;
        if (dumps == null)
            return 0;
        for (File f : dumps) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
                byte[] body = new byte[(int) f.length()];
                in.readFully(body);
                if (StatCollector.post(AppConfig.statsEndpoint + "/crash", body, "text/plain; charset=utf-8")) {
                    f.delete();
                    sent++;
                }
            } catch (Exception e) {}
        }
        return sent;
    }
}
