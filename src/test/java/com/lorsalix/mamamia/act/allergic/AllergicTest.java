/*
 * Drives AllergicListAct and AllergicEditAct from the home screen's menu for the current baby.
 * With no allergy stored, the list shows an example row, and that row opens read-only. A save with
 * an empty title is refused with a toast and the screen stays open. Adding, editing and deleting
 * each change both the first list row and the allergies stored under the baby's id. Each edit
 * screen's result reaches the list through BabyProfileTest.back, which requires the edit screen to
 * be finishing.
 */
package com.lorsalix.mamamia.act.allergic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.act.AppStartTest;
import com.lorsalix.mamamia.act.BabyProfileTest;
import com.lorsalix.mamamia.act.MainAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** List, add, edit and delete the current baby's allergies. */
@RunWith(RobolectricTestRunner.class)
public class AllergicTest {

    private static ListView rows(AllergicListAct list) {
        // Idling first lets pending list updates be laid out before its children are read.
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) list.findViewById(R.id.listView);
    }

    private static String firstRow(AllergicListAct list) {
        // Only the first laid-out row is read, which is enough because the test never keeps more
        // than one allergy.
        return ((TextView) rows(list).getChildAt(0).findViewById(R.id.name)).getText().toString();
    }

    private static AllergicEditAct save(AllergicEditAct edit, String title, String note) {
        ((EditText) edit.findViewById(R.id.title)).setText(title);
        ((EditText) edit.findViewById(R.id.tag)).setText(note);
        // The right header button saves; the screen is returned so callers can check that it
        // stayed open or hand its result back.
        edit.findViewById(R.id.rightLayout).performClick();
        return edit;
    }

    @Test
    public void addEditAndDeleteAnAllergy() {
        MainAct main = AppStartTest.start();
        // The current baby's id, used to check the store directly; "-1" is only the fallback when
        // none is set.
        String babyId = SettingsStore.getInstance().getString("CURRENT_BABY_ID", "-1");
        BabyProfileTest.menu(main, R.string.act_allergies);
        AllergicListAct list = BabyProfileTest.next(main, AllergicListAct.class);
        assertEquals(list.getString(R.string.example_allergic), firstRow(list));
        // The example row opens read-only.
        rows(list).getChildAt(0).performClick();
        AllergicEditAct example = BabyProfileTest.next(list, AllergicEditAct.class);
        // The save button is hidden and the title field is disabled, so the example cannot be
        // changed.
        assertEquals(View.INVISIBLE, example.findViewById(R.id.rightLayout).getVisibility());
        assertFalse(example.findViewById(R.id.title).isEnabled());

        // Add: an empty title is refused with its message.
        list.findViewById(R.id.rightLayout).performClick();
        AllergicEditAct edit = save(BabyProfileTest.next(list, AllergicEditAct.class), "", "");
        // A refused save leaves the screen open.
        assertFalse(edit.isFinishing());
        assertEquals(edit.getString(R.string.allergic_title_check_toast), ShadowToast.getTextOfLatestToast());
        // The same screen is reused with a valid title, and back confirms that it now finishes.
        BabyProfileTest.back(list, save(edit, "Milk", "hives"));
        assertEquals("Milk", firstRow(list));
        // The note field is stored as the allergy's description.
        assertEquals("hives", AppMain.getInstance().getCacheManager().getAllergics(babyId).get(0).description);

        // Edit the row.
        rows(list).getChildAt(0).performClick();
        edit = BabyProfileTest.next(list, AllergicEditAct.class);
        assertEquals("Milk", ((EditText) edit.findViewById(R.id.title)).getText().toString());
        BabyProfileTest.back(list, save(edit, "Cow milk", "hives"));
        assertEquals("Cow milk", firstRow(list));
        // Editing replaces the allergy; the count stays at 1.
        assertEquals(1, AppMain.getInstance().getCacheManager().getAllergics(babyId).size());

        // Delete it: the example row comes back.
        rows(list).getChildAt(0).performClick();
        edit = BabyProfileTest.next(list, AllergicEditAct.class);
        edit.findViewById(R.id.delete).performClick();
        // Deleting is confirmed by the first item of the list dialog.
        BabyProfileTest.chooseInListDialog(0);
        BabyProfileTest.back(list, edit);
        assertEquals(list.getString(R.string.example_allergic), firstRow(list));
        // Once the store is empty again, the example row returns.
        assertEquals(0, AppMain.getInstance().getCacheManager().getAllergics(babyId).size());
    }

    /** Opened while the store is not loaded, the list shows the example row. */
    @Test
    public void listOpenedBeforeTheStoreIsReady() {
        // Dropping the store before the activity is built stands for a list opened before the
        // store is loaded.
        AppMain.getInstance().releaseCacheManager();
        AllergicListAct list = Robolectric.buildActivity(AllergicListAct.class).setup().get();
        assertEquals(list.getString(R.string.example_allergic), firstRow(list));
    }
}
