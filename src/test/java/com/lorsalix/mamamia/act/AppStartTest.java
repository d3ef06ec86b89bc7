package com.lorsalix.mamamia.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.BabyManager;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.service.ReminderService;
import com.lorsalix.mamamia.act.dailyGraph.DailyGraphActTest;
import com.lorsalix.mamamia.act.pdfReport.ReportRequestAct;
import com.lorsalix.mamamia.dialogs.TagManager;
import com.lorsalix.mamamia.service.TimeTickerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The README's start: the launcher intent through AppMain and LoadingAct to MainAct. Writes what
 * MainAct shows to target/start/ (main.png and main.txt).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    private static ReminderService lastReminders;
    private static ActivityController<MainAct> home;

    /** Starts the app from its launcher intent; returns the home screen it opens. */
    public static MainAct start() {
        // FileProvider keeps the folders of the first test's storage in a static cache.
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        AppMain app = (AppMain) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The reminder service of an earlier test would go on ringing through its thread.
        if (lastReminders != null) {
            try {
                lastReminders.onDestroy();
            } catch (IllegalArgumentException e) {
                // Its receiver went with the earlier test's app; the thread has stopped before.
            }
        }
        // An earlier test's thread may have opened the store before this app pointed AppConfig at its folders.
        app.releaseCacheManager();
        // As in a new process, the user was last active now, not in an earlier test.
        BaseActivity.markUserActivity();
        // Robolectric hands bound services a null binder unless it is given the real ones.
        ReminderService reminders = lastReminders = Robolectric.setupService(ReminderService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ReminderService.class), new ComponentName(app, ReminderService.class), reminders.onBind(null));
        TimeTickerService ticker = Robolectric.setupService(TimeTickerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, TimeTickerService.class), new ComponentName(app, TimeTickerService.class), ticker.onBind(null));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(LoadingAct.class, launch).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainAct.class.getName(), next.getComponent().getClassName());
        home = Robolectric.buildActivity(MainAct.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return home.get();
    }

    /** Brings the home screen to the front again, as when the screens above it have closed. */
    public static void showMain() {
        home.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of every shown TextView under the view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void startOpensMainWithMenu() throws Exception {
        MainAct main = start();
        assertEquals(main.getApplicationInfo().theme, SettingsStore.getInstance().getInt("THEME_ID", -1));   // one theme for every part, none of their fallbacks
        View root = main.getWindow().getDecorView();
        List<String> texts = visibleTexts(root);
        assertTrue(texts.toString(), texts.contains(main.getString(R.string.main_add_record)));

        File dir = new File("target/start");
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "main.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter(new File(dir, "main.txt"), "UTF-8")) {
            for (String text : texts) {
                out.println(text);
            }
        }

        // The side menu slides open by its own button while frames draw; an item opens its screen.
        main.findViewById(R.id.leftLayout).performClick();
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(new Canvas(bitmap));
        }
        View menu = ((ViewGroup) main.findViewById(R.id.dragLayout)).getChildAt(0);
        assertEquals(0f, menu.getTranslationX(), 1f);   // fully open and shown
        assertEquals(1f, menu.getAlpha(), 0.01f);
        DailyGraphActTest.clickMenu(main, R.string.act_report);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(ReportRequestAct.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mainListShowsStoredRecordOfCurrentBaby() {
        BabyManager store = AppMain.getInstance().getCacheManager();
        store.addBaby(new RecordUtils.Baby("B1", "Lily", "", RecordUtils.Gender.FEMALE, RecordUtils.BloodType.NOT_SET, System.currentTimeMillis(), ""));
        store.addBaby(new RecordUtils.Baby("B2", "Tom", "", RecordUtils.Gender.MALE, RecordUtils.BloodType.NOT_SET, System.currentTimeMillis(), ""));
        SettingsStore.getInstance().setString("CURRENT_BABY_ID", "B1");
        long now = System.currentTimeMillis();
        RecordUtils.BabyRecord weight = new RecordUtils.BabyRecord("B1", "", RecordUtils.RecordType.RECORD_WEIGHT, now, now);
        weight.value = 4.2f;
        store.addRecord(weight);
        store.addRecord(new RecordUtils.BabyRecord("B2", "", RecordUtils.RecordType.RECORD_BATH, now, now));
        RecordUtils.BabyRecord bottle = new RecordUtils.BabyRecord("B1", "", RecordUtils.RecordType.RECORD_BOTTLE, now, now);
        bottle.tag = String.valueOf(TagManager.TagTypes.NotSetTag.RECORD_TAG_NOT_SET_YET.getId());   // no tag chosen
        store.addRecord(bottle);
        RecordUtils.BabyRecord diaper = new RecordUtils.BabyRecord("B1", "", RecordUtils.RecordType.RECORD_DIAPER, now, now);
        diaper.tag = "[ Rash ]";   // a user's tag
        store.addRecord(diaper);

        MainAct main = start();
        List<String> texts = visibleTexts(main.findViewById(R.id.listView));
        assertTrue(texts.toString(), texts.contains(RecordUtils.RecordType.RECORD_WEIGHT.getLabel(main)));
        assertFalse(texts.toString(), texts.contains(RecordUtils.RecordType.RECORD_BATH.getLabel(main)));
        assertFalse(texts.toString(), texts.contains(main.getString(R.string.not_set_yet)));
        assertTrue(texts.toString(), texts.contains(" Rash *"));
        assertTrue(visibleTexts(main.findViewById(R.id.captionTitle)).get(0).startsWith("Lily"));
    }
}
