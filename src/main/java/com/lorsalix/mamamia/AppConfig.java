package com.lorsalix.mamamia;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Static configuration: the app's folders (each ending in "/"), build facts, the default baby id,
 * the server addresses and the file downloads. Folders start from a static default, so code that
 * runs before AppMain.onCreate has valid paths; init re-points them at the app's external files
 * folder and reads the server addresses from the settings.
 */
public class AppConfig
{
    // Settings keys of the server addresses (read by init; the defaults point at this machine).
    public static final String KEY_API_BASE         = "SERVER_API_BASE";
    public static final String KEY_CLOUD_ENDPOINT   = "SERVER_CLOUD_ENDPOINT";
    public static final String KEY_CLOUD_BUCKET     = "SERVER_CLOUD_BUCKET";
    public static final String KEY_STATS_ENDPOINT   = "SERVER_STATS_ENDPOINT";
    public static final String KEY_DOWNLOAD_HOST    = "SERVER_DOWNLOAD_HOST";

    public static String apiBase        = "http://127.0.0.1:8080/api/";   // account API, net.HttpRequest appends the action
    public static String cloudEndpoint  = "http://127.0.0.1:8080/oss";
    public static String cloudBucket    = "mamamia";
    public static String statsEndpoint  = "http://127.0.0.1:8080/stats";  // stats; crash dumps go to statsEndpoint + "/crash"
    public static String downloadHost   = "";                             // "scheme://host:port" replacing the host of download URLs; empty keeps it

    public static boolean debugEnabled      = false;
    public static int     distributeChannel = -1;
    public static int     versionCode       = 1;

    // Current account, kept in step by AccountStore; null or empty for the guest.
    public static String currentAccount = null;
    public static String accountId      = null;

    // The guest (default) baby under the names its callers use; the test baby is the same one.
    public static final String defaultBabyId    = RecordUtils.generateTempBabyId();
    public static final String DEFAULT_BABY_ID  = defaultBabyId;
    public static final String defaultAccountId = defaultBabyId;
    public static String testBabyId             = defaultBabyId;

    public static String storageRootPrefix;
    public static String rootDir;           // the app's external files folder
    public static String DATA_DIR;          // = rootDir: every file the app keeps lies under it
    public static String dataDir;           // per account; AccountStore re-points it
    public static String guestDataDir;
    public static String photoDir, PHOTO_DIR;
    public static String tempDir;
    public static String crashDir;
    public static String reportDirectory, pdfFolderTemplate;
    public static String fontDir, sansFontPath, sansFontTempPath, huakangFontPath, huakangFontTempPath;
    public static String fontPath, fontPathSecondary;
    public static String libDir, jniPdfiumPath, modPdfiumPath;
    public static String ringtonePath, RINGTONE_PATH;

    static {
        storageRootPrefix = Environment.getExternalStorageDirectory().getPath() + "/";
        setRoot(storageRootPrefix + "Android/data/com.lorsalix.mamamia/files/");
    }

    /** Points every folder below root (which ends in "/"). */
    public static void setRoot(String root)
    {
        rootDir = DATA_DIR = root;
        dataDir = guestDataDir = root + "data/";
        photoDir = PHOTO_DIR = root + "photo/";
        tempDir = root + "temp/";
        crashDir = root + "crash/";
        reportDirectory = pdfFolderTemplate = root + "report/";
        fontDir = root + "font/";
        sansFontPath = fontPath = fontDir + "DroidSansFallbackLegacy.ttf";
        sansFontTempPath = sansFontPath + ".temp";
        huakangFontPath = fontPathSecondary = fontDir + "huakangwawati.ttf";
        huakangFontTempPath = huakangFontPath + ".temp";
        libDir = root + "lib/";
        jniPdfiumPath = libDir + "libjniPdfium.so";
        modPdfiumPath = libDir + "libmodpdfium.so";
        ringtonePath = RINGTONE_PATH = root + "ringtone/";
    }

    /** Called by AppMain.onCreate once the settings are open. */
    public static void init(Context ctx)
    {
        File root = ctx.getExternalFilesDir(null);
        if (root == null)
            root = ctx.getFilesDir();
        setRoot(root.getAbsolutePath() + "/");
        try {
            versionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (Exception e) {}

        SettingsStore s = SettingsStore.getInstance();
        apiBase       = s.getString(KEY_API_BASE, apiBase);
        cloudEndpoint = s.getString(KEY_CLOUD_ENDPOINT, cloudEndpoint);
        cloudBucket   = s.getString(KEY_CLOUD_BUCKET, cloudBucket);
        statsEndpoint = s.getString(KEY_STATS_ENDPOINT, statsEndpoint);
        downloadHost  = s.getString(KEY_DOWNLOAD_HOST, downloadHost);
        com.lorsalix.mamamia.sync.AccountStore.restore();   // dataDir and account from SETTING_KEY_CUR_ACCOUNT
    }

    public static UUID loadDeviceUuid()
    {
        String id = SettingsStore.getInstance().getString("DEVICE_UUID", null);
        return id == null ? null : UUID.fromString(id);
    }

    public static void saveDeviceUuid(UUID id)
    {
        SettingsStore.getInstance().setString("DEVICE_UUID", id.toString());
    }

    public static List<ActivityManager.RunningTaskInfo> getRunningTasks(Context ctx)
    {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am == null ? null : am.getRunningTasks(10);
        return list == null ? new ArrayList<ActivityManager.RunningTaskInfo>() : list;
    }

    public static boolean isAccessTimeEnabled()
    {
        return true;
    }

    public static boolean isLibInstalled(String soName)
    {
        return new File(AppMain.getInstance().getDir("libs", Context.MODE_PRIVATE), soName).exists();
    }

    public static boolean copyFile(String src, String dst)
    {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            copy(in, out, null, -1);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    //--------------下载--------------

    /** Download callbacks; the failure callback goes by two names and both are called. */
    public abstract static class DownloadListener
    {
        /** current == total comes once, after the file is complete and closed. */
        public abstract boolean onProgress(long current, long total);

        public void onDownloadFailed(int errCode) {}

        public void onFailed(int errCode) {}
    }

    /** Replaces the scheme and host of url by downloadHost when that is set. */
    public static String resolveUrl(String url)
    {
        if (downloadHost == null || downloadHost.isEmpty())
            return url;
        int s = url.indexOf("://");
        int p = s < 0 ? -1 : url.indexOf('/', s + 3);
        return downloadHost + (p < 0 ? "/" : url.substring(p));
    }

    private static HttpURLConnection open(String url) throws Exception
    {
        HttpURLConnection con = (HttpURLConnection) new URL(resolveUrl(url)).openConnection();
        con.setConnectTimeout(15000);
        con.setReadTimeout(30000);
        return con;
    }

    /** Copies in to out; calls listener.onProgress while current < total. Returns the byte count. */
    private static long copy(InputStream in, OutputStream out, DownloadListener listener, long total) throws Exception
    {
        byte[] buf = new byte[16 * 1024];
        long done = 0;
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
            done += n;
            if (listener != null && done < total && !listener.onProgress(done, total))
                throw new java.io.IOException("cancelled");
        }
        return done;
    }

    private static void fail(DownloadListener listener, int code)
    {
        if (listener != null) {
            listener.onDownloadFailed(code);
            listener.onFailed(code);
        }
    }

    /**
     * Blocking HTTP(S) download of url into destPath (the callers pass a ".temp" path and move it
     * when onProgress reports current == total). The flag and mode arguments are unused.
     */
    public static boolean downloadFile(String url, boolean flag, String destPath, DownloadListener listener, int mode)
    {
        HttpURLConnection con = null;
        File dest = new File(destPath);
        try {
            con = open(url);
            int code = con.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                fail(listener, code);
                return false;
            }
            if (dest.getParentFile() != null)
                dest.getParentFile().mkdirs();
            long total = con.getContentLengthLong();
            long done;
            try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(dest)) {
                done = copy(in, out, listener, total);
            }
            if (total >= 0 && done != total) {
                dest.delete();
                fail(listener, -1);
                return false;
            }
            if (listener != null)
                listener.onProgress(done, done);
            return true;
        } catch (Exception e) {
            dest.delete();
            fail(listener, -1);
            return false;
        } finally {
            if (con != null)
                con.disconnect();
        }
    }

    public static boolean downloadToFile(String url, boolean flag, String destPath, DownloadListener listener, int mode)
    {
        return downloadFile(url, flag, destPath, listener, mode);
    }

    /** Blocking download of the whole body; the buffer's capacity is its length. Null on failure. */
    public static ByteBuffer download(String url, boolean flag, DownloadListener listener)
    {
        HttpURLConnection con = null;
        try {
            con = open(url);
            int code = con.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                fail(listener, code);
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = con.getInputStream()) {
                copy(in, out, listener, con.getContentLengthLong());
            }
            if (listener != null)
                listener.onProgress(out.size(), out.size());
            return ByteBuffer.wrap(out.toByteArray());
        } catch (Exception e) {
            fail(listener, -1);
            return null;
        } finally {
            if (con != null)
                con.disconnect();
        }
    }
}
