package com.lorsalix.mamamia.uiCustomVs;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.res.TypedArray;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.dialogs.ThemeDrawables;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The theme chosen in settings (THEME_ID) colours every view through ThemeDrawables' reads of ThemeAttrs by index. */
@RunWith(RobolectricTestRunner.class)
public class ThemeDrawablesTest {

    private static final int[] THEMES = { R.style.AppThemeBlue, R.style.AppThemePurple, R.style.AppThemePink, R.style.AppThemeBlack };

    @Test
    public void everyThemeDefinesEveryIndexAndColoursFollowTheChosenTheme() {
        Context ctx = AppMain.getInstance();
        for (int theme : THEMES) {
            TypedArray a = ctx.obtainStyledAttributes(theme, R.styleable.ThemeAttrs);
            for (int i = 0; i < a.length(); i++)
                assertTrue(ctx.getResources().getResourceEntryName(theme) + " index " + i, a.hasValue(i));
            a.recycle();
        }
        int[] first = new int[THEMES.length];
        for (int t = 0; t < THEMES.length; t++) {
            SettingsStore.getInstance().setInt("THEME_ID", THEMES[t]);
            first[t] = ThemeDrawables.ThemeColors.getPrimaryColor();
            for (int u = 0; u < t; u++)
                assertNotEquals(first[u], first[t]);
        }
    }
}
