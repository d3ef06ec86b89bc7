/*
 * A shared base for the app's activities that applies the stored theme and language, tracks page
 * statistics and usage time, and reacts to sync callbacks. SyncManager calls onChanged and
 * onCloudDataDifferent, which post codes to ActivityHandler so the work runs on the handler's
 * looper. An account change (code 2 or -2) starts handleAccountSwitch on a worker thread; that
 * thread reloads the account and calls refreshCurrentBaby, which posts code 1 or 0 back to the
 * handler to show the invalid-account toast and open the login screen. The static finishOnResume
 * flag and lastUserActivityTime are shared by every activity instance.
 */
package com.lorsalix.mamamia.act;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.Toast;

import com.lorsalix.mamamia.AppConfig;
import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.act.photo.PhotoPreViewAct;
import com.lorsalix.mamamia.act.settings.SettingsLanguageAct;
import com.lorsalix.mamamia.act.userInfo.AccountLogInAct;
import com.lorsalix.mamamia.act.userInfo.AccountMngAct;
import com.lorsalix.mamamia.dialogs.ThemeDrawables;
import com.lorsalix.mamamia.Listeners.ClickListener;
import com.lorsalix.mamamia.Listeners.ToggleListener;
import com.lorsalix.mamamia.RecordUtils.Baby;
import com.lorsalix.mamamia.service.CloudSyncService;
import com.lorsalix.mamamia.service.PictureSyncService;
import com.lorsalix.mamamia.service.ReminderService;
import com.lorsalix.mamamia.sync.AccountStore;
import com.lorsalix.mamamia.sync.EventTracker;
import com.lorsalix.mamamia.sync.SyncManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

public class BaseActivity extends Activity implements ToggleListener, ClickListener {

    /**
     * Set by the handler when cloud data differs and this is not MainAct; each non-MainAct
     * activity then finishes in onResume, and only a resume that reaches the listener registration
     * step clears it.
     */
    protected static boolean finishOnResume;

    /**
     * Static, so all activities share one last-activity clock; it starts at class load and is
     * reset by markUserActivity in every onPause.
     */
    private static AtomicLong lastUserActivityTime = new AtomicLong(System.currentTimeMillis());

    private long resumeTimestamp;

    /**
     * -1 means no usage period is open; onResume sets a start time and onPause records the elapsed
     * time and resets it.
     */
    protected long usageStartTime = -1;
    /**
     * -1 means no theme was applied, either from the intent extra or from the stored "THEME_ID".
     */
    private int themeId = -1;
    private ActivityHandler uiHandler = new ActivityHandler(this);
    /**
     * Filled by handleAccountSwitch on its worker thread and read by the handler for code 1, which
     * passes it to the login screen as "validAccount".
     */
    private String currentAccount = "";
    /**
     * The language resolved at creation; onResume compares the freshly resolved language against
     * it to decide whether to relaunch.
     */
    private String languageCode;

    /**
     * Holds the activity only through a WeakReference, so a queued message does not keep a
     * finished activity alive. The handler is created along with the activity, so messages are
     * handled on the looper of the thread that built it.
     */
    private static class ActivityHandler extends Handler {
        WeakReference<BaseActivity> activityRef;

        ActivityHandler(BaseActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            BaseActivity activity = activityRef.get();

            // The activity may already have been collected when the message arrives.
            if (activity == null) {
                return;
            }
            // isDestroyed exists only from API 17, so older devices skip this check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                    && activity.isDestroyed()) {
                return;
            }

            // 云端数据差异回调
            if (msg.what == 3) {
                Logger.error("TAG", "数据差异回调");
                if (activity instanceof MainAct) {
                    Logger.error("TAG", "curr Act isMainAct");
                    ((MainAct) activity).syncCloudData();
                } else {
                    Logger.error("TAG", "curr Act not is MainAct");
                    // Other activities cannot sync here, so they set a stored flag, mark every
                    // non-main activity to finish on resume, and stop the ticker service.
                    SettingsStore.getInstance().setBoolean("cloudDataDifferent", true);
                    finishOnResume = true;
                    if(MainAct.tickerService != null){
                        MainAct.tickerService.stop();
                    }
                }
            } else {
                //  检查是否是账号失效弹框;
                if (Math.abs(msg.what) == 2) {
                    //  系统定时服务停止掉
                    if(MainAct.tickerService != null){
                        MainAct.tickerService.stop();
                    }
                    // 切换账号的时候 停止同步 停止定时提醒  重新刷新主页界面数据
                    activity.handleAccountSwitch(msg.what == 2);
                } else {
                    ReminderService.setEnabled(true);
                    Toast.makeText(activity, activity.getString(R.string.account_invalid_alert), Toast.LENGTH_SHORT).show();

                    Logger.error("TAG", "3 判断是否跳转- -");

                    // The login screen itself is not reopened. For example onChanged(true) posts
                    // 2, the switch posts 1, and the login intent carries accountValid=1 plus the
                    // captured account.
                    if (!(activity instanceof AccountLogInAct)) {
                        SettingsStore settingsStore = SettingsStore.getInstance();
                        Intent it = new Intent(activity, AccountLogInAct.class);
                        it.putExtra("accountValid", msg.what);
                        if (msg.what == 1) {
                            it.putExtra("validAccount", activity.currentAccount);
                        }
                        Logger.error("TAG", "4 跳转到登录界面- -");

                        settingsStore.setBoolean("accountInvalid", true);
                        activity.startActivity(it);
                        super.handleMessage(msg);
                    }
                }
            }
        }
    }

    /**
     * Maps only "zh" and "en" to fixed locales; any other code, such as "fr", falls back to
     * Locale.getDefault(). Changes the shared resource configuration in place.
     */
    private void applyLanguage(String lang) {
        Resources resources = getResources();
        Configuration configuration = resources.getConfiguration();
        switch (lang) {
            case "zh" :
                configuration.locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case "en" :
                configuration.locale = Locale.ENGLISH;
                break;
            default :
                configuration.locale = Locale.getDefault();
        }
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Public and static so any caller can reset the idle clock that onResume checks against its
     * 30-second threshold.
     */
    public static void markUserActivity() {
        lastUserActivityTime.set(System.currentTimeMillis());
    }

    /**
     * Stores the first cached baby's id as "CURRENT_BABY_ID", or "-1" when the cache is not ready
     * or holds no babies. For a real id it restores the role saved for that baby, defaulting to
     * "Mother". It ends by posting 1 (blocking) or 0 to the handler.
     */
    private void refreshCurrentBaby(boolean isBlocking) {
        SettingsStore settingsStore = SettingsStore.getInstance();

        List<Baby> baby_list = new ArrayList<>();
        if(AppMain.getInstance().isCacheReady()){
            baby_list = AppMain.getInstance().getCacheManager().getBabies();
        }
        String cur_babyId;
        if (baby_list == null || baby_list.size() <= 0) {
            cur_babyId = "-1";
        } else {
            cur_babyId = baby_list.get(0).babyId;
        }
        settingsStore.setString("CURRENT_BABY_ID", cur_babyId);

        if (!cur_babyId.equals("-1") && AppMain.getInstance().isCacheReady()) {
            /*
             * 从设置的偏好中寻找当前宝宝角色对应的角色; 有: 获取现有的值 更新新的值; 无: 更新为mother;
			 */
            AppMain.getInstance().getCacheManager().setCurrentRole(settingsStore.getString(settingsStore.babyRoleKey(cur_babyId), "Mother"));
        }
        uiHandler.sendEmptyMessage(isBlocking ? 1 : 0);
    }

    /**
     * Posts code 3 instead of acting directly, so the MainAct check and any sync start run on the
     * handler's looper.
     */
    @Override
    public void onCloudDataDifferent() {
        uiHandler.sendEmptyMessage(3);
    }

    @Override
    public void onChanged(boolean isBlocking) {
        Logger.error("TAG", "callBack - - ");
        // Code 2 means blocking and -2 non-blocking; the handler matches both through Math.abs.
        uiHandler.sendEmptyMessage(isBlocking ? 2 : -2);
    }


    /**
     * Returns false when the cache reports data mode 0, or mode 1 with the default baby id first,
     * or when the stored "CURRENT_BABY_ID" is "-1". Without a ready cache the mode stays 0, so the
     * result is false. Exceptions are only logged, leaving flags as it stood.
     */
    public boolean hasCurrentBaby() {
        boolean flags = true;
        try {
            //  当前宝宝数据  加载成功
            int dataMode = 0;
            if (AppMain.getInstance().isCacheReady()) {
                dataMode = AppMain.getInstance().getCacheManager().getDataMode();
            }
            if (dataMode == 0) {
                flags = false;
            }
            //  当前宝宝ID  不是初始数据
            if (dataMode == 1) {
                List<Baby> babys = new ArrayList<>();
                if (AppMain.getInstance().isCacheReady()) {
                    babys = AppMain.getInstance().getCacheManager().getBabies();
                }
                if (babys.size() > 0) {
                    String id = babys.get(0).babyId;
                    if (id.equals(AppConfig.defaultBabyId)) {
                        flags = false;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("MamaMiaEngine.Exception", "Engine cause exception:" + e.getMessage());
        }
        return flags && SettingsStore.getInstance().getString("CURRENT_BABY_ID", "-1").compareTo("-1") != 0;
    }


    public int getThemeId() {
        return themeId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Looks for a task whose top activity belongs to this package but whose activity count
        // differs from its running count; such a task is replaced by LoadingAct in a new, cleared
        // task, and this activity finishes.
        List<ActivityManager.RunningTaskInfo> topActivity = AppConfig.getRunningTasks(this);
        String mPackageName = getPackageName();
        for (ActivityManager.RunningTaskInfo taskInfo : topActivity) {
            if (mPackageName.compareTo(taskInfo.topActivity.getPackageName()) == 0
                    && taskInfo.numActivities != taskInfo.numRunning) {
                Intent intent = new Intent(this, LoadingAct.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // 显示启动页
                startActivity(intent);
                finish();
                break;
            }
        }
        // Still runs after finish() was requested, so the theme and language are set even on the
        // path that hands over to LoadingAct.
        applyThemeAndLanguage();
    }

    private void applyThemeAndLanguage() {

        // A "THEME_ID" extra wins and is saved as the new default; otherwise the saved id is used,
        // and -1 leaves the manifest theme in place.
        int themeId = getIntent().getIntExtra("THEME_ID", -1);
        if (themeId != -1) {
            setTheme(themeId);
            this.themeId = themeId;
            SettingsStore.getInstance().setInt("THEME_ID", this.themeId);
        } else {
            this.themeId = SettingsStore.getInstance().getInt("THEME_ID", -1);
            if (this.themeId != -1) {
                setTheme(this.themeId);
            }
        }

        // Any device language containing "en" or "zh" is cut down to that code. A stored
        // "LANGUAGE" of "system" means follow the device, so "system" on a "zh" device gives "zh".
        String deviceLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
        if(deviceLanguage.contains("en")){
            deviceLanguage = "en";
        }else if(deviceLanguage.contains("zh")) {
            deviceLanguage = "zh";
        }

        languageCode = SettingsStore.getInstance().getString("LANGUAGE", "system");
        if (languageCode.equals("system")) {
            languageCode = deviceLanguage;
        }

        applyLanguage(languageCode);
    }
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        applyThemeAndLanguage();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // An intent without an action makes the activity finish and start a new instance of its
        // own class.
        if (intent.getAction() == null) {
            finish();
            startActivity(new Intent(this, getClass()));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // 页面统计结束
        if (AppMain.started) {
            EventTracker.endPage(getClass().getSimpleName());
            EventTracker.pause(this);
        }

        // The casts pick the overload for each listener interface; both are added again in
        // onResume.
        SyncManager.getInstance().removeListener((ToggleListener) this);
        SyncManager.getInstance().removeListener((ClickListener) this);

        // Restarts the shared idle clock, so a quick move to another activity stays under the
        // 30-second check.
        markUserActivity();

        // 记录页面使用时间
        if (usageStartTime != -1) {
            long delta = System.currentTimeMillis() - usageStartTime;
            // Reset before recording so a second onPause without an onResume does not record the
            // same period twice.
            usageStartTime = -1;
            AppMain.getInstance().getStatCollector().record("UI.UsageTime." + this.getClass().getSimpleName(), delta);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 页面统计开始
        if (AppMain.started) {
            EventTracker.startPage(getClass().getSimpleName());
            EventTracker.resume(this);
        }

        // MainAct is exempt, so the chain of finishing activities stops there.
        if (finishOnResume && !(this instanceof MainAct)) {
            finish();
            return;
        }

        finishOnResume = false;

        SyncManager.getInstance().addListener((ToggleListener) this);
        SyncManager.getInstance().addListener((ClickListener) this);

        int current_theme = SettingsStore.getInstance().getInt("THEME_ID", -1);
        usageStartTime = System.currentTimeMillis();

        // If the stored theme changed while this activity was in the background, it relaunches its
        // own class with CLEAR_TOP and no transition animation.
        if (themeId != current_theme) {
            setTheme(current_theme);
            SettingsStore.getInstance().setInt("THEME_ID", current_theme);
            Intent intent = new Intent(this, getClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);    // 禁止切换动画，确保切换的时候没有闪烁感
        }

        String deviceLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
        if(deviceLanguage.contains("en")){
            deviceLanguage = "en";
        }else if(deviceLanguage.contains("zh")) {
            deviceLanguage = "zh";
        }

        String currentLanguage = SettingsStore.getInstance().getString("LANGUAGE", "system");
        if (currentLanguage.equals("system")) {
            currentLanguage = deviceLanguage;
        }
        applyLanguage(currentLanguage);
        // 与create时存的语言对比
        if (!currentLanguage.equals(languageCode)) {
            // 语言切换页面已经处理, 不需要重复处理
            if (this instanceof SettingsLanguageAct && ((SettingsLanguageAct) this).isApplyingLanguage) {
                return;
            }
            Intent intent = new Intent(this, getClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(0, 0);    // 禁止切换动画，确保切换的时候没有闪烁感
        }

        resumeTimestamp = System.currentTimeMillis();

        // Reports a join only when more than 30,000 ms passed since the last mark; for example a
        // resume 45 s after the previous onPause reports, while one after 10 s does not.
        if (resumeTimestamp - lastUserActivityTime.get() > 30000L) {
            AppMain.getInstance().reportJoin();
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // The layout must be set first, because applyThemeBackgrounds looks up views from it by
        // id.
        super.setContentView(layoutResID);

        applyThemeBackgrounds();
    }

    /**
     * Runs on a new thread. It saves and removes the current account, marks it invalid, and turns
     * off picture sync, SyncManager and reminders. If a sync is running, the reload waits for the
     * sync-finished callback; otherwise it runs at once.
     */
    private void handleAccountSwitch(final boolean isBlocking) {

        new Thread() {
            @Override
            public void run() {
                Logger.error("TAG", "1 收到账号失效回调 - -");
                final String l_account = SettingsStore.getInstance().getString("SETTING_KEY_CUR_ACCOUNT", "-1");
                currentAccount = l_account;
                AccountMngAct.markAccountInvalid(l_account);
                SettingsStore.getInstance().remove("SETTING_KEY_CUR_ACCOUNT");
                PictureSyncService.setEnabled(false);
                SyncManager.getInstance().setEnabled(false);
                ReminderService.setEnabled(false);
                // 正在同步时, 等同步结束回调后再切换账号
                if (SyncManager.getInstance().isSyncing()) {
                    // The listener is registered before requestStop so the finish callback cannot
                    // fire before anyone is listening.
                    SyncManager.getInstance().addSyncFinishListener(new SyncManager.SyncFinishListener() {
                        @Override
                        public void onSyncFinished(boolean isAccountBroken, int syncLogic) {
                            // 创建新的数据库前需要释放旧的缓存管理器；
                            AppMain.getInstance().releaseCacheManager();
                            AccountStore.loadAccount(l_account);
                            Logger.error("TAG", "2 切换账号 停止同步- -");
                            refreshCurrentBaby(isBlocking);
                        }
                    });
                    CloudSyncService.setEnabled(false);// 停止定时任务
                    SyncManager.getInstance().requestStop();// 停止同步
                } else {
                    // 创建新的数据库前需要释放旧的缓存管理器；
                    CloudSyncService.setEnabled(false);
                    AppMain.getInstance().releaseCacheManager();
                    AccountStore.loadAccount(l_account);
                    Logger.error("TAG", "2 切换账号 停止同步- -");
                    refreshCurrentBaby(isBlocking);
                }
                super.run();
            }
        }.start();

    }

    /**
     * Applies the same drawable, from the theme's ninth colour to transparent, to each of the six
     * known container ids that the current layout contains; missing ids are skipped.
     */
    private void applyThemeBackgrounds() {
        //  侧滑布局背景
        View leftLayout = findViewById(R.id.leftLayout);
        int colorNinth = ThemeDrawables.ThemeColors.getColorNinth();
        // PhotoPreViewAct uses a fixed colour instead of the theme colour.
        if (this instanceof PhotoPreViewAct) {
            colorNinth = 869059788;
        }
        if (leftLayout != null) {
            leftLayout.setBackgroundDrawable(ThemeDrawables.createBackground(colorNinth, Color.TRANSPARENT));
        }
        //  主布局背景
        View rightLayout = findViewById(R.id.rightLayout);
        View rightLayoutI = findViewById(R.id.rightLayoutI);
        View rightLayoutII = findViewById(R.id.rightLayoutII);
        View rightLayoutIII = findViewById(R.id.rightLayoutIII);
        View rightLayoutFlow = findViewById(R.id.rightLayoutFlow);
        if (rightLayout != null) {
            rightLayout.setBackgroundDrawable(ThemeDrawables.createBackground(colorNinth, Color.TRANSPARENT));
        }

        if (rightLayoutI != null) {
            rightLayoutI.setBackgroundDrawable(ThemeDrawables.createBackground(colorNinth, Color.TRANSPARENT));
        }
        if (rightLayoutII != null) {
            rightLayoutII.setBackgroundDrawable(ThemeDrawables.createBackground(colorNinth,Color.TRANSPARENT));
        }
        if (rightLayoutIII != null) {
            rightLayoutIII.setBackgroundDrawable(ThemeDrawables.createBackground(colorNinth, Color.TRANSPARENT));
        }
        if (rightLayoutFlow != null) {
            rightLayoutFlow.setBackgroundDrawable(ThemeDrawables.createBackground(colorNinth, Color.TRANSPARENT));
        }
    }

}
