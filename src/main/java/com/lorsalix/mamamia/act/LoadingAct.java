package com.lorsalix.mamamia.act;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorsalix.mamamia.AppConfig;
import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.BabyManager;
import com.lorsalix.mamamia.PermissionHelper;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.dialogs.TagManager;
import com.lorsalix.mamamia.service.CloudSyncService;
import com.lorsalix.mamamia.service.PictureSyncService;
import com.lorsalix.mamamia.service.ReminderService;
import com.lorsalix.mamamia.service.TimeTickerService;

/**
 * The launcher: prepares the folders, statistics and the store (with a guest baby), starts the services, then opens
 * MainAct. It is a plain Activity, so BaseActivity's restart-from-LoadingAct check cannot loop.
 */
public class LoadingAct extends Activity {

    private static final int REQUEST_STORAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppMain app = AppMain.getInstance();
        app.ensureDirectories();
        if (!AppMain.started) {
            app.initStartup();
        }
        // Until a theme is picked, the manifest's theme is stored, so no part falls back to a theme of its own.
        if (SettingsStore.getInstance().getInt("THEME_ID", -1) == -1) {
            SettingsStore.getInstance().setInt("THEME_ID", getApplicationInfo().theme);
        }
        if (PermissionHelper.of(this).request(REQUEST_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            openMain();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The data folder is the app's own, so the app goes on whatever the answer; MainAct asks again.
        openMain();
    }

    private void openMain() {
        BabyManager store = AppMain.getInstance().getCacheManager();
        // Until a baby is registered, records go to the guest baby; RegisterInfoAct moves them on.
        if (store.getBabies().isEmpty()) {
            store.addBaby(new RecordUtils.Baby(AppConfig.defaultBabyId, getString(R.string.main_temp_baby), "",
                    RecordUtils.Gender.FEMALE, RecordUtils.BloodType.NOT_SET, System.currentTimeMillis(), ""));
            SettingsStore.getInstance().setString("CURRENT_BABY_ID", AppConfig.defaultBabyId);
            for (int strId : RecordUtils.tagRecordNames) {
                TagManager.getInstance().loadTags(AppConfig.defaultBabyId, RecordUtils.toRecordType(strId));   // the preset tags, once
            }
        }
        ReminderService.setReady(true);
        startService(new Intent(this, ReminderService.class));
        startService(new Intent(this, TimeTickerService.class));
        if (!SettingsStore.getInstance().getString("SETTING_KEY_CUR_ACCOUNT", "-1").equals("-1")) {
            startService(new Intent(this, CloudSyncService.class));
            startService(new Intent(this, PictureSyncService.class));
        }
        startActivity(new Intent(this, MainAct.class));
        finish();
    }
}
