/*
 * Drives the home screen through AppStartTest.start and the BabyProfileTest helpers to check three
 * settings flows. Picking a theme stores THEME_ID and recreates MainAct in the new colours, and
 * every screen opened later takes that theme too. Picking a language on SettingsLanguageAct
 * relaunches MainAct in that language once it resumes, which is checked through the report texts
 * in Chinese and then in English. Denying the storage permission in both LoadingAct and MainAct
 * brings up a dialog that opens the app's system settings.
 */
package com.lorsalix.mamamia.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.PermissionHelper;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.act.pdfReport.ReportRequestAct;
import com.lorsalix.mamamia.act.settings.SettingsLanguageAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Theme, language and the storage permission, from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** The controller Robolectric drives the activity with (it holds the instance a recreate makes). */
    private static ActivityController<?> controller(android.app.Activity activity) {
        // Reads the private field of Robolectric's activity shadow; after a recreate, its get()
        // returns the new instance while the test's own reference still points at the old one.
        return ReflectionHelpers.getField(shadowOf(activity), "controller");
    }

    private static int themeColor(MainAct main) {
        // The title bar's background is cast to ColorDrawable, so a theme that gives it a
        // different drawable would fail here.
        return ((ColorDrawable) main.findViewById(R.id.titleBar).getBackground()).getColor();
    }

    @Test
    public void themeRestylesTheScreens() {
        MainAct main = AppStartTest.start();
        // The starting theme's colour, kept to show later that the choice changed it.
        int blue = themeColor(main);
        BabyProfileTest.menu(main, R.string.main_theme);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View group = dialog.findViewById(R.id.themeGroup);
        View pink = dialog.findViewById(R.id.themePink);
        // A down and an up at the pink option's horizontal centre, 10 px from the top and with the
        // same time, make a tap that the group routes to that option.
        float x = pink.getX() + pink.getWidth() / 2f;
        long now = SystemClock.uptimeMillis();
        group.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        group.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
        // Idling runs the theme change and the activity recreate it causes.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(R.style.AppThemePink, SettingsStore.getInstance().getInt("THEME_ID", -1));
        // The controller now holds the recreated MainAct; the old main object keeps the old theme.
        MainAct restyled = (MainAct) controller(main).get();
        assertEquals(R.style.AppThemePink, restyled.getThemeId());
        // The expected colour is resolved from the pink style's titleBarColor attribute and not
        // hard-coded; recycle returns the TypedArray to the framework.
        TypedArray attrs = restyled.obtainStyledAttributes(R.style.AppThemePink, new int[]{R.attr.titleBarColor});
        assertEquals(attrs.getColor(0, 0), themeColor(restyled));
        attrs.recycle();
        // Also differs from the starting colour, so the change is visible and not just stored.
        assertNotEquals(blue, themeColor(restyled));
        // The screens opened from now on take it too.
        BabyProfileTest.menu(restyled, R.string.settings_language);
        Intent intent = shadowOf(restyled).getNextStartedActivity();
        // A screen built from the next intent reads its theme from the stored setting.
        assertEquals(R.style.AppThemePink, Robolectric.buildActivity(SettingsLanguageAct.class, intent).setup().get().getThemeId());
    }

    /** Chooses a language on its screen, opened from the home screen's menu; returns the home screen relaunched in it. */
    private static MainAct chooseLanguage(MainAct main, int nameId, String title) {
        BabyProfileTest.menu(main, R.string.settings_language);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<SettingsLanguageAct> language = Robolectric.buildActivity(SettingsLanguageAct.class, intent).setup();
        // Clicks each touchable row whose visible texts include the language name as resolved in
        // main's current language; if no row matches, nothing is clicked and the caption check
        // below fails.
        for (View row : language.get().findViewById(R.id.bindLayout).getTouchables()) {
            if (AppStartTest.visibleTexts(row).contains(main.getString(nameId))) {
                row.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        TextView caption = (TextView) language.get().findViewById(R.id.captionTitle);
        // The language screen's own caption switches at once, which shows that the choice was
        // applied.
        assertEquals(title, caption.getText().toString());

        // Back on the home screen: it relaunches itself in the new language.
        language.get().findViewById(R.id.leftLayout).performClick();
        // Pausing and resuming the old home screen stands for coming back to it; on resume it
        // notices the new language and starts a fresh MainAct.
        controller(main).pause().resume();
        Intent relaunch = shadowOf(main).getNextStartedActivity();
        assertEquals(MainAct.class.getName(), relaunch.getComponent().getClassName());
        // The caller goes on with this new instance, because the old one still shows the earlier
        // language.
        return Robolectric.buildActivity(MainAct.class, relaunch).setup().get();
    }

    /** The home screen's menu shows the report item, and the report screen it opens its style row. */
    private static void assertReportTexts(MainAct main, String report, String style) {
        assertTrue(AppStartTest.visibleTexts(main.findViewById(R.id.menuList)).contains(report));
        BabyProfileTest.menu(main, R.string.act_report);
        View screen = BabyProfileTest.next(main, ReportRequestAct.class).getWindow().getDecorView();
        assertTrue(AppStartTest.visibleTexts(screen).contains(style));
    }

    @Test
    public void languageChangesTheTexts() {
        // The second call starts from the Chinese screen, so the English row is found by the label
        // as that screen resolves it.
        MainAct zh = chooseLanguage(AppStartTest.start(), R.string.language_zh, "语言");
        assertReportTexts(zh, "报告", "样式");
        MainAct en = chooseLanguage(zh, R.string.language_en, "Language");
        assertReportTexts(en, "Report", "Style");
    }

    @Test
    public void storagePermissionDeniedTwiceOffersSettings() {
        MainAct granted = AppStartTest.start();
        // start grants the storage permissions, so no request is made.
        assertNull(shadowOf(granted).getLastRequestedPermission());
        // The denial counter is static and outlives earlier tests, so it is reset before the two
        // denials below are counted.
        PermissionHelper.denyCount = 0;

        // The permission taken back: the next start asks in LoadingAct, then in MainAct.
        AppMain app = AppMain.getInstance();
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LoadingAct loading = Robolectric.buildActivity(LoadingAct.class, launch).setup().get();
        String[] asked = shadowOf(loading).getLastRequestedPermission().requestedPermissions;
        // Request code 1 with a denied result; LoadingAct still goes on to MainAct, which is
        // checked next.
        loading.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        MainAct main = BabyProfileTest.next(loading, MainAct.class);
        asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        // MainAct asks again, with the write permission first.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        main.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});

        // After the second denial a dialog is showing, and its settings button starts the
        // app-details settings screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.setting).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    }
}
