/*
 * Application subclass that owns the process-wide services: a settings store, a stat collector, a
 * capacity-50 in-memory bitmap cache and a lazily built BabyManager. The constructor registers the
 * singleton, stamps the launch time and uploads crash dumps on a background thread. onCreate then
 * opens settings, initializes AppConfig, rebuilds the stat collector in the real data folder and
 * starts a thread that stores the elapsed run time every second. initStartup counts launches,
 * settles the distribution channel, loads or creates the device UUID, tracks startup events and
 * starts StatThread, which uploads stats about once a second.
 */
package com.lorsalix.mamamia;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import com.lorsalix.mamamia.dialogs.BitmapCache;
import com.lorsalix.mamamia.service.ReminderService;
import com.lorsalix.mamamia.sync.CrashReporter;
import com.lorsalix.mamamia.sync.DeviceInfo;
import com.lorsalix.mamamia.sync.EventTracker;
import com.lorsalix.mamamia.sync.NamedThread;
import com.lorsalix.mamamia.sync.StatCollector;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class AppMain extends Application
{
    /**
     * Set in the constructor, so getInstance and getAppContext return null until Android has
     * constructed the Application.
     */
    private static AppMain instance = null;

    public static boolean	debuggable	= false;
    /**
     * Cleared at the end of onCreate; started is set only at the end of initStartup.
     */
    public static boolean   starting    = true;
    public static Bitmap    cachedBitmap = null;
    public static boolean   started     = false;


    public AppMain()
    {
        instance = this;
        // The store's constructor makes it the static SettingsStore instance, but its preferences
        // stay unopened until onCreate calls ensureOpen, so no settings call may come earlier.
        settings = new SettingsStore();

        // Baseline for both the reported startup time (startTime - launchTime) and the run time
        // the recorder thread writes each second.
        launchTime = System.currentTimeMillis();

        // Crash dumps upload on their own thread so the constructor returns at once.
        new NamedThread("CrashDumpUploadThread") {
            public void run() {
                CrashReporter.uploadDumps();
            }
        }.start();
    }

    public static AppMain getInstance()
    {
        return instance;
    }

    public static Context getAppContext()
    {
        return instance;
    }

    //--------------成员变量--------------

    private StatCollector   statCollector   = new StatCollector(AppConfig.dataDir + "stat.db");
    /**
     * Created once and started in initStartup; a Thread can be started only once, so initStartup
     * must run only once per process or start() throws IllegalThreadStateException.
     */
    private StatThread      statThread      = new StatThread();
    private BitmapCache     memCache;
    private SettingsStore   settings;

    private BabyManager     cacheManager;
    private long            launchTime;      //app启动时间戳
    private long            startTime;
    /**
     * Elapsed milliseconds of the previous process, read from LAST_APP_RUN_TIME in onCreate; 0
     * when none was recorded.
     */
    private long            lastRunTime;
    private UUID            deviceId;

    /**
     * Called only when getCacheManager builds the manager; creation through ensureDirectories does
     * not notify it.
     */
    private CacheReadyListener readyListener;

    public interface CacheReadyListener
    {
        void onCacheReady(BabyManager manager);
    }

    //--------------所有方法--------------

    private void createCacheManager()
    {
        // Builds, opens and loads the manager once; unlike getCacheManager it fires no ready
        // callback.
        if (cacheManager != null)
            return;
        cacheManager = new BabyManager(this, AppConfig.dataDir);
        cacheManager.open();
        cacheManager.load();
    }

    public boolean isServiceRunning(String className)
    {
        boolean isRunning = false;
        ActivityManager am = (ActivityManager)  getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 30 running services are checked, so a matching service beyond them
        // reports false; names are compared in full as fully qualified class names.
        java.util.List<ActivityManager.RunningServiceInfo> serviceList = am.getRunningServices(30);

        for (int i = 0; i < serviceList.size(); i++) {
            if (serviceList.get(i).service.getClassName().equals(className) == true) {
                isRunning = true;
                break;
            }
        }

        return isRunning;
    }

    public void ensureDirectories()
    {
        File dataFile       = new File(AppConfig.dataDir);
        File photoFloder    = new File(AppConfig.photoDir);
        File tempFloder     = new File(AppConfig.tempDir);

        // The manager is created only when the data folder exists or mkdirs succeeds; otherwise
        // getCacheManager builds it later on first use.
        if (!dataFile.exists()) {
            if (dataFile.mkdirs()) {
                createCacheManager();
            }
        } else {
            createCacheManager();
        }

        if (!photoFloder.exists()) {
            photoFloder.mkdirs();
        }

        if (!tempFloder.exists()) {
            tempFloder.mkdirs();
        }
    }

    public void initStartup()
    {
        // Launch counter: the first launch stores 1, which StatThread reads to decide on its early
        // uploads.
        int startupTimes = settings.getInt("App.Startup.Times", 0);
        startupTimes ++;
        settings.setInt("App.Startup.Times", startupTimes);

        try{
            // The stored channel reads as -1 on first launch and is compared with the manifest's
            // DISTRIBUTE_CHANNEL meta-data; if the package lookup fails, the exception is
            // swallowed and the stored channel stands.
            AppConfig.distributeChannel = settings.getInt("App.DistributeChannel", -1);
            int channel = AppMain.getInstance().getPackageManager().getApplicationInfo(AppMain.getInstance().getApplicationInfo().packageName,
                    PackageManager.GET_META_DATA).metaData.getInt("DISTRIBUTE_CHANNEL");

            // 首先，判断是否首次启动，然后，判断渠道号是通过代码修改的还是通过打包构建的
            if (AppConfig.distributeChannel == -1 || (channel != 26 && channel != 0)) {
                // The manifest value wins when it differs, with -1 stored as 0. Example: stored 5
                // and manifest 26 skip the block and keep 5; stored 5 and manifest 12 become 12;
                // stored -1 and manifest 26 become 26.
                if (AppConfig.distributeChannel != channel) {
                    AppConfig.distributeChannel = channel;
                    if (AppConfig.distributeChannel == -1) {
                        AppConfig.distributeChannel = 0;
                    }
                    settings.setInt("App.DistributeChannel", AppConfig.distributeChannel);
                }
            }

        } catch (PackageManager.NameNotFoundException e){}

        // The collector is started and given its event before the first track call.
        statCollector.start();
        statCollector.register(new StatCollector.StatEvent());

        statCollector.track("App.Startup");

        EventTracker.init(getApplicationContext());
        EventTracker.track(getApplicationContext(), "App_Startup");

        try {
            // A stored UUID is copied through a toString/fromString round trip, and in debug
            // builds a mismatch is logged. Any exception leaves deviceId null, so a new one is
            // generated below.
            UUID testUuid = AppConfig.loadDeviceUuid();
            if (testUuid != null) {
                deviceId = UUID.fromString(testUuid.toString());

                // 简单匹配检查
                if (AppConfig.debugEnabled && deviceId.compareTo(testUuid) != 0) {
                    Logger.error("MamaMia.Exception", "UUID fromString and toString not match!");
                }
            }
        } catch (Exception e) {
            Logger.error("MamaMia.Exception", "");
            deviceId = null;
        }

        if (deviceId == null) {
            // First run or unreadable ID: a random UUID is saved and the hardware profile is
            // tracked under Device.New keys, with each value embedded in the key name.
            deviceId = UUID.randomUUID();
            AppConfig.saveDeviceUuid(deviceId);

            statCollector.track("Device.New", deviceId.toString());
            statCollector.track("Device.New.CPU.Name." + DeviceInfo.getCpuNames()[0]);
            statCollector.track("Device.New.CPU.Cores." + DeviceInfo.getCoreCount());
            statCollector.track("Device.New.CPU.CoreFreq." + DeviceInfo.getCpuFreq());
            statCollector.track("Device.New.MaxStorageSizeGB." + DeviceInfo.toGb(DeviceInfo.getStorageInfo()[0]));
            // The current size is the first storage entry minus the second, converted by toGb.
            statCollector.track("Device.New.CurrentStorageSizeGB." + DeviceInfo.toGb(DeviceInfo.getStorageInfo()[0] - DeviceInfo.getStorageInfo()[1]));
            statCollector.track("Device.New.Manufactor." + DeviceInfo.getManufacturer());
            statCollector.track("Device.New.DeviceName." + DeviceInfo.getDeviceName());
            statCollector.track("Device.New.OSVersion." + DeviceInfo.getOsVersion());
            statCollector.track("Device.New.Resolution." + DeviceInfo.getScreenWidth() + "x" + DeviceInfo.getScreenHeight());
            statCollector.track("App.New.Version." + String.valueOf(AppConfig.versionCode));

        } else {
            // A known device reports the same profile under Device.Join keys.
            reportJoin();
        }

        // StatThread starts only after the startup and device events have been tracked.
        statThread.start();

        // Reported once per previous run; the int cast wraps above Integer.MAX_VALUE ms, about
        // 24.8 days.
        if (lastRunTime > 0) {
            statCollector.track("App.UsageTime.AllRunTime", lastRunTime);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("version", AppConfig.versionCode + "");
            EventTracker.track(getApplicationContext(), "App_UsageTime_AllRunTime",
                    params, (int) lastRunTime);
        }

        // Startup time is onCreate's stamp minus the constructor's, e.g. 1250 - 1000 = 250 ms.
        statCollector.track("App.Startup.Time", startTime - this.launchTime);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("version", AppConfig.versionCode + "");
        EventTracker.track(getApplicationContext(), "App_Startup_Time",
                params, (int) (startTime - this.launchTime));

        started = true;
    }

    public void reportJoin()
    {
        // Needs deviceId set first; initStartup calls this only after loading a non-null ID.
        statCollector.track("Device.Join", deviceId.toString());
        statCollector.track("Device.Join.CPU.Name." + DeviceInfo.getCpuNames()[0]);
        statCollector.track("Device.Join.CPU.Cores." + DeviceInfo.getCoreCount());
        statCollector.track("Device.Join.CPU.CoreFreq." + DeviceInfo.getCpuFreq());
        statCollector.track("Device.Join.MaxStorageSizeGB." + DeviceInfo.toGb(DeviceInfo.getStorageInfo()[0]));
        statCollector.track("Device.Join.CurrentStorageSizeGB." + DeviceInfo.toGb(DeviceInfo.getStorageInfo()[0] - DeviceInfo.getStorageInfo()[1]));
        statCollector.track("Device.Join.Manufactor." + DeviceInfo.getManufacturer());
        statCollector.track("Device.Join.DeviceName." + DeviceInfo.getDeviceName());
        statCollector.track("Device.Join.OSVersion." + DeviceInfo.getOsVersion());
        statCollector.track("Device.Join.Resolution." + DeviceInfo.getScreenWidth() + "x" + DeviceInfo.getScreenHeight());
        statCollector.track("App.Join.Version." + String.valueOf(AppConfig.versionCode));
    }

    // 获取缓存管理器，如果缓存管理器尚未创建，则创建
    public synchronized BabyManager getCacheManager()
    {
        if (cacheManager == null) {
            cacheManager = new BabyManager(this, AppConfig.dataDir);
            cacheManager.open();
            cacheManager.load();

            if (readyListener != null)
                readyListener.onCacheReady(cacheManager);
        }
        return cacheManager;
    }

    public boolean isCacheReady()
    {
        // Never creates the manager, so it is false before first use and after release.
        return (cacheManager != null && cacheManager.isReady());
    }

    // 释放缓存管理器
    public synchronized void releaseCacheManager()
    {
        if (cacheManager != null) {
            // Flushed before closing; clearing the field lets the next getCacheManager open a
            // fresh manager.
            cacheManager.flush();
            cacheManager.close();
            cacheManager = null;
        }
    }

    public BitmapCache getMemCache()
    {
        // Rebuilt with the same capacity as in onCreate if missing, and re-initialized whenever it
        // reports not ready.
        if (memCache == null) {
            memCache = new BitmapCache(BitmapCache.CacheMode.MEM_ONLY);
            memCache.setCapacity(50);
        }
        if (memCache.isReady() == false) {
            memCache.init();
        }
        return memCache;
    }

    public SettingsStore getSettings()
    {
        return settings;
    }

    public StatCollector getStatCollector()
    {
        return statCollector;
    }

    // Other names callers use for the accessors above.
    public StatCollector getStatistics()    { return statCollector; }
    public StatCollector getUsageTracker()  { return statCollector; }
    /**
     * Creates the manager on demand, unlike isDbReady.
     */
    public BabyManager getDb()              { return getCacheManager(); }
    public boolean isDbReady()              { return isCacheReady(); }

    /** Whether the current data folder holds any baby (e.g. guest data before the first login). */
    public boolean hasLocalData()
    {
        // Forces the manager to be created and loaded; any data mode other than 0 counts as data.
        return getCacheManager().getDataMode() != 0;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Preferences must open before anything reads settings; AppConfig.init follows because the
        // data folder is only known after it.
        settings.ensureOpen();
        // Folders and server addresses are known only now; the stat database moves to the real
        // data folder before anything is tracked.
        AppConfig.init(this);
        // The collector built at field initialization is replaced without being started; only this
        // one is started in initStartup.
        statCollector = new StatCollector(AppConfig.dataDir + "stat.db");
        CrashReporter.install();

        memCache = new BitmapCache(BitmapCache.CacheMode.MEM_ONLY);
        memCache.setCapacity(50);
        // SettingsStore.getInstance() is the store built in the constructor, so these
        // record-filter keys are cleared on every process start.
        SettingsStore.getInstance().remove("RESET_RECORD_FILTER_AT_REOPEN");
        SettingsStore.getInstance().remove("RECORD_FILTER_TIME");
        startTime = System.currentTimeMillis();
        // The previous run's time is read before being reset; the recorder thread below then
        // overwrites it each second, so the next process sees this run's last written value.
        lastRunTime = settings.getLong("LAST_APP_RUN_TIME", 0);

        settings.setLong("LAST_APP_RUN_TIME", 0);

        starting = false;
        // The store opens on first use in this data folder, so a reminder service that the system
        // restarts in a new process may ring without LoadingAct.
        ReminderService.setReady(true);


        // Loops for the life of the process: an interrupt is only printed, and writing resumes.
        new NamedThread("AppRunTimeRecordThread") {
            @Override
            public void run() {
                while(true){
                    try {
                        settings.setLong("LAST_APP_RUN_TIME", System.currentTimeMillis() - launchTime);
                        NamedThread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    @Override
    public void onTerminate()
    {
        // Android calls onTerminate only in emulated processes; on devices the process is killed
        // without it, and the recorded run time covers that case.
        super.onTerminate();
        statCollector.track("App.Shutdown");
        statCollector.shutdown();

        EventTracker.track(getApplicationContext(), "App_Shutdown");


        settings.close();
        releaseCacheManager();

        if (memCache != null) {
            memCache.release();
        }
    }

    /**
     * Uploads pending stats about once per second until stopped, with extra forced uploads early
     * in the first three launches.
     */
    private class StatThread extends NamedThread {

        private boolean stopped = false;

        public StatThread() {
            super("StatThread");
        }

        @Override
        public void run()
        {
            SettingsStore settings = AppMain.getInstance().getSettings();
            StatCollector collector = AppMain.getInstance().getStatCollector();

            // Every launch after the first forces an upload at once; a missing counter reads as 1,
            // which skips it.
            if (settings.getInt("App.Startup.Times", 1) != 1)
                collector.uploadNow();

            // 已运行的秒数
            int curTime = 0;

            while (stopped == false) {
                collector.uploadPending();

                // On launches 1 to 3, uploadNow also fires when curTime reaches 3, 10, 30 and 60,
                // giving four extra uploads in about the first minute.
                if (settings.getInt("App.Startup.Times", 1) <= 3) {
                    for (int t : new int[]{3, 10, 30, 60}) {
                        if (t == curTime)
                            collector.uploadNow();
                    }
                }

                // 每次等待10 x 100ms，停止时提前结束
                int tick = 0;
                // Waits up to 10 × 100 ms, ending early once stopped is seen; a normal or stopped
                // wait adds 1 to curTime, while an interrupt or other exception leaves the loop
                // without counting.
                while(true) {
                    if (tick < 10) {
                        boolean isStopped;
                        try {
                            NamedThread.sleep(100);
                            isStopped = stopped;

                        } catch (InterruptedException e) {
                            Logger.debug("MamaMia", "StatUploadThreadInterrupt");
                            break;

                        } catch (Exception e) {
                            Logger.error("MamaMia.Exception", "StatCommitException");
                            break;
                        }

                        if (!isStopped) {
                            tick++;
                            continue;
                        }
                    }
                    curTime++;
                    break;
                }
            }
        }
    }
}
