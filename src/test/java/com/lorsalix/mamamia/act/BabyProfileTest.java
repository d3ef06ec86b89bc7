package com.lorsalix.mamamia.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.mamamia.AppConfig;
import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.BabyManager;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.act.userInfo.RegisterInfoAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Register a baby, edit it and switch the current baby from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class BabyProfileTest {

    /** Builds the screen the activity started last and checks its class. */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Hands the finished screen's result back to its caller. */
    public static void back(Activity caller, Activity done) {
        assertTrue(done.isFinishing());
        Intent started = new Intent(caller, done.getClass());
        shadowOf(caller).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the side-menu item with the given title. */
    public static void menu(MainAct main, int titleId) {
        View item = main.findViewById(R.id.menuList);
        for (View v : item.getTouchables()) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(main.getString(titleId))) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no menu item " + main.getString(titleId));
    }

    /** Picks an item of the first group of the list dialog shown last. */
    public static void chooseInListDialog(int position) {
        ListView items = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.bindLayout)).getChildAt(0);
        items.performItemClick(null, position, position);
    }

    /** Taps a row of the profile (0 gender, 1 blood type, 2 role) and picks an item. */
    private static void pick(RegisterInfoAct reg, int row, int position) {
        ((ViewGroup) reg.findViewById(R.id.bindLayout)).getChildAt(row).performClick();
        chooseInListDialog(position);
    }

    static String title(MainAct main) {
        return ((TextView) main.findViewById(R.id.captionTitle)).getText().toString();
    }

    private static RegisterInfoAct register(RegisterInfoAct reg, String name) {
        ((EditText) reg.findViewById(R.id.name)).setText(name);
        reg.findViewById(R.id.rightLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return reg;
    }

    @Test
    public void registerEditAndSwitchBaby() {
        MainAct main = AppStartTest.start();
        BabyManager store = AppMain.getInstance().getCacheManager();
        SettingsStore settings = SettingsStore.getInstance();
        // A record kept on the guest baby before any baby is registered.
        RecordUtils.BabyRecord guestRecord = new RecordUtils.BabyRecord(AppConfig.defaultBabyId, "", RecordUtils.RecordType.RECORD_DIAPER,
                System.currentTimeMillis(), System.currentTimeMillis());
        store.addRecord(guestRecord);

        TextView empty = (TextView) main.findViewById(R.id.emptyText);
        assertEquals(main.getString(R.string.main_no_baby), empty.getText().toString());
        empty.performClick();
        RegisterInfoAct reg = register(next(main, RegisterInfoAct.class), "Anna");
        // The guest baby's records: moved to the new baby.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_normal_yes).performClick();
        back(main, reg);
        String anna = settings.getString("CURRENT_BABY_ID", "-1");
        assertEquals("Anna", store.getBaby(anna).name);
        assertEquals("Mother", settings.getString(settings.babyRoleKey(anna), null));
        assertTrue(title(main).startsWith("Anna"));
        assertEquals(View.GONE, empty.getVisibility());
        assertNull(store.getBaby(AppConfig.defaultBabyId));

        // Edit: the profile opens on the current baby; leaving it unsaved keeps the baby as it was.
        menu(main, R.string.main_baby_profile);
        reg = next(main, RegisterInfoAct.class);
        assertEquals("Anna", ((EditText) reg.findViewById(R.id.name)).getText().toString());
        pick(reg, 0, 0);
        reg.findViewById(R.id.leftLayout).performClick();
        back(main, reg);
        assertEquals(RecordUtils.Gender.FEMALE, store.getBaby(anna).gender);
        menu(main, R.string.main_baby_profile);
        reg = next(main, RegisterInfoAct.class);
        pick(reg, 0, 0);
        back(main, register(reg, "Anna Maria"));
        assertEquals(RecordUtils.Gender.MALE, store.getBaby(anna).gender);
        assertEquals("Anna Maria", store.getBaby(anna).name);
        assertEquals(1, store.getBabies().size());

        // A second baby through "Add a baby".
        menu(main, R.string.main_baby_profile);
        reg = next(main, RegisterInfoAct.class);
        reg.findViewById(R.id.addBaby).performClick();
        RegisterInfoAct reg2 = next(reg, RegisterInfoAct.class);
        pick(reg2, 2, 1);
        back(main, register(reg2, "Ben"));
        String ben = settings.getString("CURRENT_BABY_ID", "-1");
        assertEquals("Ben", store.getBaby(ben).name);
        assertEquals("Father", settings.getString(settings.babyRoleKey(ben), null));
        assertTrue(title(main).startsWith("Ben"));
        assertEquals(View.VISIBLE, empty.getVisibility());

        // Switch back to Anna from the side menu.
        menu(main, R.string.main_switch_baby);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Anna Maria", chooser.getListView().getAdapter().getItem(0));
        shadowOf(chooser).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(anna, settings.getString("CURRENT_BABY_ID", "-1"));
        assertTrue(title(main).startsWith("Anna Maria"));
        assertEquals(View.GONE, empty.getVisibility());
        // New records carry the role kept for the current baby.
        RecordUtils.BabyRecord record = new RecordUtils.BabyRecord(anna, "", RecordUtils.RecordType.RECORD_DIAPER, 0, 0);
        store.addRecord(record);
        assertEquals("Mother", record.roleType);
    }
}
