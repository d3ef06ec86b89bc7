/*
 * Drives the record screens from MainAct the way a person would. The tests add records through
 * RecordListAct and RecordEditAct, run and stop timers, edit and swipe-delete rows, reorder
 * categories, filter the list, change units, attach photos, pick tags and try refused times. Each
 * step takes the intent the current screen started, builds that activity with Robolectric, and
 * hands its result back with back(), so a screen advances only when a test replays it. Shared
 * state lives in statics: lastList links add() to save(), clock timestamps the synthetic touches,
 * and MainAct.tickerService's timers are cleared before each test and stopped after it. Records
 * are read back from the cache manager for the current baby.
 */
package com.lorsalix.mamamia.act.record;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import com.lorsalix.mamamia.*;
import com.lorsalix.mamamia.act.AppStartTest;
import com.lorsalix.mamamia.act.MainAct;
import com.lorsalix.mamamia.act.photo.PhotoPreViewAct;
import com.lorsalix.mamamia.act.settings.SettingsMeasAct;
import com.lorsalix.mamamia.uiCustomVs.layout.UISwipeListLayout;
import com.lorsalix.mamamia.uiCustomVs.view.absListV.UIDragGridView;
import com.lorsalix.mamamia.uiCustomVs.view.listView.UIDragListView;
import com.lorsalix.mamamia.uiCustomVs.view.picker.UIPickerView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.time.Duration;
import java.util.*;

/** The record jobs, each from the app's start (AppStartTest.start) through the screens a person uses. */
@RunWith(RobolectricTestRunner.class)
public class RecordJobsTest {

    /** TimeTickerService keeps timers in statics. */
    @Before
    public void forgetEarlierTests() {
        // Cleared before the app starts, so a timer left by an earlier test does not carry into
        // this one.
        if (MainAct.tickerService != null) MainAct.tickerService.clearAll();
    }

    /** Ticks would still redraw the home list after the app's end, when its settings are closed. */
    @After
    public void stopTicks() {
        if (MainAct.tickerService != null) MainAct.tickerService.stop();
    }

    // ---- driving the screens ----

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Sleeps 1.1 s of real time, just over a second, so that timers counting whole seconds move on
     * before the looper is drained.
     */
    static void tick() throws InterruptedException { Thread.sleep(1100); idle(); }

    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // The next activity started for a result must be cls. setup() runs its create, start and
        // resume, and then posted work is drained.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T act = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return act;
    }

    /** Hands the finished child's result to its caller, as the system does. */
    static void back(Activity child, Activity caller) {
        // The child must have finished. Its own start intent identifies the request to the caller,
        // together with the child's result code and data.
        assertTrue(child.isFinishing());
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }

    static String text(Object in, int id) {
        // Works for an Activity or a Dialog; any other object fails the cast.
        Window w = in instanceof Activity ? ((Activity) in).getWindow() : ((Dialog) in).getWindow();
        return ((TextView) w.findViewById(id)).getText().toString();
    }

    static String shown(Activity act) { return AppStartTest.visibleTexts(act.getWindow().getDecorView()).toString(); }

    /**
     * The list screen opened by the last add(); save() returns through it.
     */
    static RecordListAct lastList;

    /** MainAct's + in the title bar, then the category cell. */
    static RecordListAct openList(MainAct main) {
        main.findViewById(R.id.rightLayout).performClick();
        return next(main, RecordListAct.class);
    }

    static RecordEditAct add(MainAct main, int strId) {
        lastList = openList(main);
        GridView grid = lastList.findViewById(R.id.gridView);
        // Grid items are string resource ids, so the type is found by value. The child at that
        // index is clicked, which assumes the grid's first child is item 0.
        int pos = gridItems(lastList).indexOf(strId);
        grid.performItemClick(grid.getChildAt(pos), pos, pos);
        return next(lastList, RecordEditAct.class);
    }

    /** Back from the editor to MainAct: through RecordListAct for a new record, straight for one opened from the list. */
    static void save(RecordEditAct edit, MainAct main) {
        // The back press saves the record and finishes the editor.
        edit.onBackPressed();
        idle();
        // An editor opened from the home list carries a "record" extra. A new record's editor came
        // from the list screen, which must also pass its result back to MainAct, so two results
        // are handed on.
        boolean fromList = !edit.getIntent().hasExtra("record");
        back(edit, fromList ? lastList : main);
        if (fromList) back(lastList, main);
    }

    /** Taps the home list's row of the given type and returns its editor. */
    static RecordEditAct open(MainAct main, int strId) {
        // The row's label is found by text, and its grandparent, the row itself, takes the click.
        View name = withText(main.findViewById(R.id.listView), TextView.class, main.getString(strId));
        ((View) name.getParent().getParent()).performClick();
        return next(main, RecordEditAct.class);
    }

    static List<Object> gridItems(RecordListAct list) {
        return ((UIDragGridView.GridDragAdapter) ((GridView) list.findViewById(R.id.gridView)).getAdapter()).getItems();
    }

    /**
     * The first child of the value's parent opens the measurement picker.
     */
    static void clickValue(RecordEditAct edit) {
        ((ViewGroup) edit.findViewById(R.id.value).getParent()).getChildAt(0).performClick();
        idle();
    }

    static void enterValue(RecordEditAct edit, String value) {
        clickValue(edit);
        // The picker is the latest dialog; the value goes into its editor field and apply closes
        // it.
        Dialog picker = ShadowDialog.getLatestDialog();
        ((EditText) picker.findViewById(R.id.meas_picker_editor_et2)).setText(value);
        picker.findViewById(R.id.apply).performClick();
        idle();
    }

    /** Taps the item with the text strId in a DialogHelper list dialog. */
    static void choose(int strId) {
        for (View v : views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class)) {
            ListView lv = (ListView) v;
            for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                // The dialog's items are Integer string ids, compared by value. The test fails if
                // no list in the dialog holds the id.
                if (Integer.valueOf(strId).equals(lv.getAdapter().getItem(i))) {
                    lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);   // the handlers read the tapped item's text
                    idle();
                    return;
                }
            }
        }
        fail("no item " + strId);
    }

    /** The tag edit button, then the tag in RecordTagAct; returns the tags it offered. */
    static String pickTag(RecordEditAct edit, String tag) throws InterruptedException {
        Thread.sleep(200);   // the button waits for the tag strip, loaded on its own thread
        idle();
        edit.findViewById(R.id.tagEdit).performClick();
        RecordTagAct tags = next(edit, RecordTagAct.class);
        ListView list = tags.findViewById(R.id.listView);
        List<Object> offered = new ArrayList<>();
        // The tags are collected in adapter order. The tag is clicked at its index there, which is
        // -1 if it is not offered.
        for (int i = 0; i < list.getAdapter().getCount(); i++) offered.add(list.getAdapter().getItem(i));
        list.performItemClick(null, offered.indexOf(tag), 0);
        back(tags, edit);
        return offered.toString();
    }

    static List<View> views(View v, Class<?> cls) {
        List<View> out = new ArrayList<>();
        // The root is included, and views are collected depth-first in child order.
        if (cls.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i), cls));
        return out;
    }

    static TextView withText(View root, Class<?> cls, String text) {
        for (View v : views(root, cls))
            if (((TextView) v).getText().toString().equals(text)) return (TextView) v;
        throw new AssertionError("no " + text);
    }

    static boolean checked(RecordFilterAct filter, String text) {
        return ((CheckBox) withText(filter.findViewById(R.id.filterLayout), CheckBox.class, text)).isChecked();
    }

    static void menu(MainAct main, int strId) {
        withText(main.findViewById(R.id.menuList), TextView.class, main.getString(strId)).performClick();
        idle();
    }

    /** SettingsMeasAct: the weight row set to the unit, then back to the caller. */
    static void weightUnit(Activity caller, int unit) {
        // The first row in bindLayout is the weight row; choose() picks the unit in the dialog it
        // opens.
        SettingsMeasAct units = next(caller, SettingsMeasAct.class);
        ((ViewGroup) units.findViewById(R.id.bindLayout)).getChildAt(0).performClick();
        idle();
        choose(unit);
        units.onBackPressed();
        back(units, caller);
    }

    static List<RecordUtils.BabyRecord> stored() {
        // Records of the current baby; the tests read index 0 as the newest.
        return AppMain.getInstance().getCacheManager().listRecords(SettingsStore.getInstance().getString("CURRENT_BABY_ID", "-1"));
    }

    static void writeJpeg(String path) throws Exception {
        // A 40 x 30 JPEG at quality 90; the preview test checks the 40 px width.
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(path)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    static void pickPhoto(RecordEditAct edit, Uri picked) {
        edit.findViewById(R.id.newPic).performClick();
        idle();
        choose(R.string.photo_choose);
        // The pick must be an ACTION_PICK started for a result. It is answered with RESULT_OK and
        // the picked Uri as data.
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
    }

    /**
     * Event time for synthetic touches. Tests set it to 1000 before a gesture, and each touch adds
     * its delay.
     */
    static long clock;

    static void touch(View target, int action, float x, float y, long dt) {
        // The looper advances by dt along with the clock, so long-press and scroll timers see the
        // time pass. Each event uses the clock as both down time and event time.
        clock += dt;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(dt));
        MotionEvent ev = MotionEvent.obtain(clock, clock, action, x, y, 0);
        target.dispatchTouchEvent(ev);
        ev.recycle();
    }

    /** A finger held on from's centre, moved onto to's centre and lifted; both are children of target. */
    static void drag(View target, View from, View to, long holdMs) {
        // Centres come from getLeft and getTop, so they are in target's coordinates.
        drag(target, from.getLeft() + from.getWidth() / 2f, from.getTop() + from.getHeight() / 2f,
                to.getLeft() + to.getWidth() / 2f, to.getTop() + to.getHeight() / 2f, holdMs);
    }

    static void drag(View target, float x0, float y0, float x1, float y1, long holdMs) {
        // A press, a hold of holdMs, ten moves 16 ms apart in equal steps, then a release at the
        // end point. For x running from 100 to 0, the moves land at 90, 80 and so on down to 0.
        touch(target, MotionEvent.ACTION_DOWN, x0, y0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        for (int i = 1; i <= 10; i++) touch(target, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 16);
        touch(target, MotionEvent.ACTION_UP, x1, y1, 16);
        idle();
    }

    // ---- the jobs ----

    /** A valued type with its unit, a note and a camera photo; a tagged type with a tag from RecordTagAct. */
    @Test
    public void addValuedAndTaggedRecords() throws Exception {
        MainAct main = AppStartTest.start();
        RecordEditAct edit = add(main, R.string.record_weight);
        assertEquals(main.getString(R.string.record_weight), text(edit, R.id.captionTitle));
        // The default unit is kg.
        enterValue(edit, "7.5");
        assertEquals("7.5 kg", text(edit, R.id.value));
        ((EditText) edit.findViewById(R.id.note)).setText("after bath");
        edit.findViewById(R.id.newPic).performClick();
        idle();
        choose(R.string.photo_take);
        Intent camera = shadowOf(edit).getNextStartedActivityForResult().intent;
        // The camera intent names its output file through the app's FileProvider. The test writes
        // a JPEG to that name in PHOTO_DIR, then replies RESULT_OK with no data.
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.lorsalix.mamamia.provider", out.getAuthority());   // FileProvider hands the camera its file
        writeJpeg(AppConfig.PHOTO_DIR + out.getLastPathSegment());
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.editPic).getVisibility());
        save(edit, main);

        edit = add(main, R.string.record_diaper);
        assertEquals("[Not set, Dry, Poo, Wet]", pickTag(edit, "Dry"));   // the presets
        save(edit, main);

        assertEquals(2, stored().size());
        // Weight was added first, so it comes second.
        RecordUtils.BabyRecord weight = stored().get(1);   // newest first
        assertEquals(7.5f, weight.value, 1e-3);
        assertEquals("after bath", weight.note);
        // The attached photo is the file the camera intent named.
        assertEquals(AppConfig.PHOTO_DIR + out.getLastPathSegment(), AppMain.getInstance().getCacheManager().getPhotoAttachments(weight.recordId).keySet().iterator().next().filePath);
        String home = shown(main);
        assertTrue(home, home.contains("7.5 kg") && home.contains("Dry"));
    }

    /** Timed: sleep starts and ticks with the ongoing notification, shows as ongoing, is reopened and finished; a side timer pauses. */
    @Test
    public void timedRecordTicksPausesAndFinishes() throws Exception {
        MainAct main = AppStartTest.start();
        RecordEditAct edit = add(main, R.string.record_sleep);
        // Starts the sleep timer.
        edit.findViewById(R.id.timerBtn).performClick();
        idle();
        tick();
        assertNotEquals("00", text(edit, R.id.cenTime3));   // SlotListener.onTick
        NotificationManager nm = main.getSystemService(NotificationManager.class);
        // Notification 123 is titled with the count of ongoing records, one here.
        assertEquals("1 " + main.getString(R.string.record_on_going), shadowOf(nm).getNotification(123).extras.getString(Notification.EXTRA_TITLE));
        save(edit, main);
        // Saved while the timer runs, so the record is not done.
        assertFalse(stored().get(0).isDone);
        String row = text(main, R.id.detail);
        assertTrue(row, row.startsWith(main.getString(R.string.main_ongoing)));
        tick();
        assertNotEquals(row, text(main, R.id.detail));   // the row's time goes on

        edit = open(main, R.string.record_sleep);
        tick();
        assertNotEquals("00", text(edit, R.id.cenTime3));   // the reopened record still ticks
        // Tapping the running timer opens a choice, and stop ends the record.
        edit.findViewById(R.id.timerBtn).performClick();
        idle();
        choose(R.string.record_stop);
        save(edit, main);
        RecordUtils.BabyRecord sleep = stored().get(0);
        assertTrue(sleep.isDone);
        assertTrue(sleep.endTime > sleep.startTime);
        tick();
        // The notification is gone one tick after the last timer stops.
        assertNull(shadowOf(nm).getNotification(123));

        edit = add(main, R.string.record_nursing);
        // The left side starts, and after one tick the second click pauses it.
        edit.findViewById(R.id.leftTimerBtn).performClick();
        idle();
        tick();
        edit.findViewById(R.id.leftTimerBtn).performClick();
        idle();
        assertEquals(main.getString(R.string.record_resume), text(edit, R.id.leftTimerBtn));
        tick();   // paused
        // The stop button and its choice end the whole record.
        edit.findViewById(R.id.stop).performClick();
        idle();
        choose(R.string.record_stop);
        save(edit, main);
        RecordUtils.BabyRecord nursing = stored().get(0);
        assertTrue(nursing.isDone);
        // lrDuration holds the sides separated by '#'. The left part, in ms, must cover at least
        // the one second that was timed.
        assertTrue(nursing.lrDuration, Long.parseLong(nursing.lrDuration.split("#")[0]) >= 1000);
        assertEquals(RecordUtils.formatDurationDays(main, Long.parseLong(nursing.lrDuration.split("#")[0])), text(main, R.id.detail));   // the timed side, not the pause
    }

    /** Sides: a nursing or pumping side paused for a while and resumed is stored without the pause, as a restart would load it. */
    @Test
    public void resumedSideStoresNoPause() throws Exception {
        MainAct main = AppStartTest.start();
        // Each pass adds a new record, so stored().get(0) is the one just timed.
        for (int type : new int[]{R.string.record_nursing, R.string.record_pumping}) {
            RecordEditAct edit = add(main, type);
            edit.findViewById(R.id.leftTimerBtn).performClick();
            idle();
            tick();
            edit.findViewById(R.id.leftTimerBtn).performClick();
            idle();
            for (int i = 0; i < 4; i++) tick();   // paused
            edit.findViewById(R.id.leftTimerBtn).performClick();
            idle();
            assertEquals(main.getString(R.string.record_pause), text(edit, R.id.leftTimerBtn));
            String lrDuration = stored().get(0).lrDuration;
            assertTrue(lrDuration, Long.parseLong(lrDuration.split("#")[0]) < 2500);   // the tick before the pause, not the 4.4 s pause
            edit.findViewById(R.id.stop).performClick();
            idle();
            choose(R.string.record_stop);
            save(edit, main);
        }
    }

    /** A row opens its record, the change is stored and shown; a swiped row's delete removes it. */
    @Test
    public void editAndDeleteFromTheList() throws Exception {
        MainAct main = AppStartTest.start();
        RecordEditAct edit = add(main, R.string.record_weight);
        enterValue(edit, "7.5");
        save(edit, main);
        edit = open(main, R.string.record_weight);
        assertEquals("7.5 kg", text(edit, R.id.value));
        enterValue(edit, "8.2");
        save(edit, main);
        assertEquals(1, stored().size());
        assertEquals(8.2f, stored().get(0).value, 1e-3);
        assertTrue(shown(main), shown(main).contains("8.2 kg"));

        UISwipeListLayout row = main.findViewById(R.id.swipeItem);
        View delete = row.findViewById(R.id.delete);
        clock = 1000;
        // Swipes left from 20 px inside the row's right edge by twice the delete button's width,
        // with no hold.
        drag(row, row.getWidth() - 20, 20, row.getWidth() - 20 - 2 * delete.getWidth(), 20, 0);
        // Up to 100 frames of 16 ms, calling computeScroll by hand, until the row settles.
        for (int i = 0; i < 100 && !row.isIdle(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            row.computeScroll();
        }
        tick();   // the running-timer redraw of the list
        assertEquals(UISwipeListLayout.Status.Open, row.getStatus());
        delete.performClick();
        idle();
        assertTrue(stored().isEmpty());
        assertFalse(shown(main), shown(main).contains(main.getString(R.string.record_weight)));
    }

    /** A drag in the grid and one in RecordOrderAct reorder the categories; a new start keeps the order. */
    @Test
    public void reorderCategoriesKeptAcrossRestart() throws Exception {
        MainAct main = AppStartTest.start();
        RecordListAct list = openList(main);
        GridView grid = list.findViewById(R.id.gridView);
        Object first = gridItems(list).get(0), second = gridItems(list).get(1), third = gridItems(list).get(2);
        clock = 1000;
        // A 700 ms hold picks up cell 0. Dropped on cell 2, it becomes item 2, and the two items
        // after it move forward one place.
        drag(grid, grid.getChildAt(0), grid.getChildAt(2), 700);
        assertEquals(Arrays.asList(second, third, first), gridItems(list).subList(0, 3));

        list.findViewById(R.id.rightLayout).performClick();
        RecordOrderAct order = next(list, RecordOrderAct.class);
        ListView rows = order.findViewById(R.id.listView);
        Object fourth = gridItems(list).get(3);
        // Row 3, the fourth item, is dragged to the top with a 200 ms hold.
        drag(rows, rows.getChildAt(3), rows.getChildAt(0), 200);
        // rightLayout confirms the order and finishes RecordOrderAct.
        order.findViewById(R.id.rightLayout).performClick();
        back(order, list);
        List<Object> expected = Arrays.asList(fourth, second, third, first);
        assertEquals(expected, gridItems(list).subList(0, 4));

        list.onBackPressed();
        back(list, main);
        // A new app start must read the saved order.
        main = AppStartTest.start();
        assertEquals(expected, gridItems(openList(main)).subList(0, 4));
    }

    /** A grid drag that the system cancels: the cell shows again and the order it left is kept. */
    @Test
    public void cancelledGridDragKeepsTheOrder() throws Exception {
        MainAct main = AppStartTest.start();
        RecordListAct list = openList(main);
        GridView grid = list.findViewById(R.id.gridView);
        Object first = gridItems(list).get(0), second = gridItems(list).get(1), third = gridItems(list).get(2);
        View from = grid.getChildAt(0), to = grid.getChildAt(2);
        clock = 1000;
        // A press and a 700 ms hold, a move onto cell 2, then a cancel instead of a release.
        touch(grid, MotionEvent.ACTION_DOWN, from.getLeft() + from.getWidth() / 2f, from.getTop() + from.getHeight() / 2f, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        touch(grid, MotionEvent.ACTION_MOVE, to.getLeft() + to.getWidth() / 2f, to.getTop() + to.getHeight() / 2f, 16);
        touch(grid, MotionEvent.ACTION_CANCEL, to.getLeft() + to.getWidth() / 2f, to.getTop() + to.getHeight() / 2f, 16);
        idle();
        assertEquals(Arrays.asList(second, third, first), gridItems(list).subList(0, 3));
        // The dragged cell's content shows again.
        assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.bindLayout).getVisibility());
        // The saved order is an int array of string ids; its entries are boxed to compare with the
        // grid items.
        int[] saved = RecordOrderAct.getRecordOrder();
        assertEquals(Arrays.asList(second, third, first), Arrays.asList(saved[0], saved[1], saved[2]));
    }

    /** A quick tap on a row in RecordOrderAct picks nothing up, so a later swipe over the list moves no row. */
    @Test
    public void tapInOrderListMovesNoRow() throws Exception {
        MainAct main = AppStartTest.start();
        RecordListAct list = openList(main);
        list.findViewById(R.id.rightLayout).performClick();
        RecordOrderAct order = next(list, RecordOrderAct.class);
        ListView rows = order.findViewById(R.id.listView);
        List<String> before = new ArrayList<>(((UIDragListView.DragListAdapter) rows.getAdapter()).getItems());
        View row = rows.getChildAt(3);
        clock = 1000;
        // A press and release 16 ms apart make a tap. The 200 ms after it give any pending pick-up
        // time to fire.
        touch(rows, MotionEvent.ACTION_DOWN, row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, 0);
        touch(rows, MotionEvent.ACTION_UP, row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, 16);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The same drag as the reorder test, but with no hold, so a row could only move if the tap
        // had picked one up.
        drag(rows, rows.getChildAt(3), rows.getChildAt(0), 0);
        assertEquals(before, ((UIDragListView.DragListAdapter) rows.getAdapter()).getItems());
    }

    /** Categories, a tag item and the time range in RecordFilterAct, kept while reset-at-reopen is on; LatestUpdatesAct. */
    @Test
    public void filterTheListAndSeeLatestUpdates() throws Exception {
        MainAct main = AppStartTest.start();
        RecordEditAct edit = add(main, R.string.record_weight);
        save(edit, main);
        edit = add(main, R.string.record_diaper);
        Thread.sleep(200);   // the tag strip loads on its own thread
        idle();
        // Wet is ticked directly in the editor's tag strip.
        withText(edit.getWindow().getDecorView(), CheckBox.class, "Wet").performClick();   // a new baby's presets, RecordTagAct never opened
        save(edit, main);

        menu(main, R.string.record_latest_updates);
        // LatestUpdatesAct is not started for a result, so its intent comes from
        // getNextStartedActivity.
        LatestUpdatesAct latest = Robolectric.buildActivity(LatestUpdatesAct.class, shadowOf(main).getNextStartedActivity()).setup().get();
        String weight = main.getString(R.string.record_weight), diaper = main.getString(R.string.record_diaper), updates = shown(latest);
        assertTrue(updates, updates.indexOf(diaper) < updates.indexOf(weight));   // the latest change first

        menu(main, R.string.record_filter);
        RecordFilterAct filter = next(main, RecordFilterAct.class);
        // Toggles reset-at-reopen, which the test's description has on while the choices are kept.
        filter.findViewById(R.id.reopenResetLayout).performClick();
        withText(filter.findViewById(R.id.filterLayout), CheckBox.class, weight).performClick();
        withText(filter.findViewById(R.id.filterLayout), CheckBox.class, "Dry").performClick();   // rebuilt after each change
        filter.onBackPressed();
        back(filter, main);
        String home = shown(main);
        assertTrue(home, home.contains(diaper) && !home.contains(weight));   // the categories filter

        menu(main, R.string.record_filter);
        filter = next(main, RecordFilterAct.class);
        // Reopened, the filter shows the earlier choices.
        assertFalse(checked(filter, weight));
        assertFalse(checked(filter, "Dry"));
        assertTrue(checked(filter, "Wet"));
        ((ViewGroup) ((ViewGroup) filter.findViewById(R.id.filterLayout)).getChildAt(0)).getChildAt(1).performClick();   // the range's end
        // The end of the range is set to two days ago, so both of today's records fall outside it.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar twoDaysAgo = Calendar.getInstance();
        twoDaysAgo.add(Calendar.DATE, -2);
        picker.updateDate(twoDaysAgo.get(Calendar.YEAR), twoDaysAgo.get(Calendar.MONTH), twoDaysAgo.get(Calendar.DATE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        filter.onBackPressed();
        back(filter, main);
        home = shown(main);
        assertFalse(home, home.contains(weight) || home.contains(diaper));
        // With every record filtered out, the empty text reports hidden records.
        assertEquals(main.getString(R.string.main_records_hidden), text(main, R.id.emptyText));

        menu(main, R.string.record_filter);
        filter = next(main, RecordFilterAct.class);
        filter.findViewById(R.id.reopenResetLayout).performClick();   // off: everything shows again
        filter.onBackPressed();
        back(filter, main);
        home = shown(main);
        assertTrue(home, home.contains(weight) && home.contains(diaper));
        menu(main, R.string.record_filter);
        filter = next(main, RecordFilterAct.class);
        // Weight is ticked again once reset-at-reopen is toggled back.
        assertTrue(checked(filter, weight));
    }

    /** A unit changed in SettingsMeasAct shows in the list and the editor, and values are entered in it; the picker's unit opens it too. */
    @Test
    public void unitsChangeHowValuesShowAndAreEntered() throws Exception {
        MainAct main = AppStartTest.start();
        RecordEditAct edit = add(main, R.string.record_weight);
        enterValue(edit, "7.5");
        save(edit, main);
        menu(main, R.string.main_units);
        weightUnit(main, R.string.meas_unit_weight_lbs);
        // 7.5 kg × 2.2046 = 16.53, shown as 16.5 lb.
        assertTrue(shown(main), shown(main).contains("16.5 lb"));

        edit = open(main, R.string.record_weight);
        assertEquals("16.5 lb", text(edit, R.id.value));
        enterValue(edit, "22");
        assertEquals("22 lb", text(edit, R.id.value));

        clickValue(edit);
        ShadowDialog.getLatestDialog().findViewById(R.id.meas_picker_editor_meas2).performClick();   // the unit in the picker
        weightUnit(edit, R.string.meas_unit_weight_kg);
        // 22 lb / 2.2046 = 9.98, shown as 10 kg.
        assertEquals("10 kg", text(edit, R.id.value));
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());   // reopened in the new unit
        assertEquals("kg", text(picker, R.id.meas_picker_editor_meas2));
        picker.findViewById(R.id.cancel).performClick();
        save(edit, main);
        // The value is stored in kilograms, whatever unit it was entered in.
        assertEquals(22 / 2.2046f, stored().get(0).value, 0.01);
        assertTrue(shown(main), shown(main).contains("10 kg"));
    }

    /** A gallery photo is stored with the record, shown when it is reopened, and previewed; decoded as on a phone. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void previewRecordPhoto() throws Exception {
        MainAct main = AppStartTest.start();
        RecordEditAct edit = add(main, R.string.record_weight);
        File gallery = new File(edit.getCacheDir(), "gallery.jpg");
        writeJpeg(gallery.getPath());
        // Uri.fromFile gives a file Uri that carries a direct path.
        pickPhoto(edit, Uri.fromFile(gallery));
        assertTrue(edit.findViewById(R.id.editPic).getBackground() instanceof BitmapDrawable);   // the thumbnail
        save(edit, main);
        String photo = AppMain.getInstance().getCacheManager().getPhotoAttachments(stored().get(0).recordId).keySet().iterator().next().filePath;
        assertTrue(photo, photo.startsWith(AppConfig.PHOTO_DIR) && new File(photo).length() > 0);   // copied into the app's photos

        edit = open(main, R.string.record_weight);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.editPic).getVisibility());
        edit.findViewById(R.id.editPic).performClick();
        idle();
        choose(R.string.photo_preview);
        Intent preview = shadowOf(edit).getNextStartedActivity();
        // The preview receives the stored copy's path.
        assertEquals(photo, preview.getStringExtra("imagePath"));
        PhotoPreViewAct viewer = Robolectric.buildActivity(PhotoPreViewAct.class, preview).setup().get();
        BitmapDrawable image = (BitmapDrawable) ((ImageView) viewer.findViewById(R.id.preview_img)).getDrawable();
        // The width of the written JPEG, decoded for real under native graphics mode.
        assertEquals(40, image.getBitmap().getWidth());
    }

    /** A gallery photo whose provider gives no file path is read through its Uri into the app's photos. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void galleryPhotoWithoutAPathIsCopied() throws Exception {
        MainAct main = AppStartTest.start();
        RecordEditAct edit = add(main, R.string.record_weight);
        File gallery = new File(edit.getFilesDir(), "gallery.jpg");
        writeJpeg(gallery.getPath());
        // A content Uri from the app's own FileProvider, which the test's description treats as
        // giving no file path.
        pickPhoto(edit, android.support.v4.content.FileProvider.getUriForFile(edit, "com.lorsalix.mamamia.provider", gallery));
        save(edit, main);
        String photo = AppMain.getInstance().getCacheManager().getPhotoAttachments(stored().get(0).recordId).keySet().iterator().next().filePath;
        assertTrue(photo, photo.startsWith(AppConfig.PHOTO_DIR) && new File(photo).length() > 0);
    }

    /** Back from the preview: the window still draws while it fades out. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void previewDrawsAfterBack() throws Exception {
        AppStartTest.start();
        File photo = new File(AppMain.getInstance().getCacheDir(), "preview.jpg");
        writeJpeg(photo.getPath());
        PhotoPreViewAct viewer = Robolectric.buildActivity(PhotoPreViewAct.class, new Intent().putExtra("imagePath", photo.getPath())).setup().get();
        // The back press starts finishing the viewer. Drawing the window afterwards must not
        // throw, since the test makes no other check.
        viewer.onBackPressed();
        View window = viewer.getWindow().getDecorView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** The record's tag, no longer stored, is still offered after a tag is added. */
    @Test
    public void unstoredTagStaysAfterAnAdd() {
        AppStartTest.start();
        // Opens RecordTagAct directly with the diaper title, "Gone" as the record's tag, and
        // tagRemoved set.
        Intent intent = new Intent().putExtra("titleStrId", R.string.record_diaper)
                .putExtra("tagArray", new String[]{"Gone"}).putExtra("tagRemoved", true);
        RecordTagAct tags = Robolectric.buildActivity(RecordTagAct.class, intent).setup().get();
        tags.findViewById(R.id.rightLayout).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.editText)).setText("Foam");
        add.findViewById(R.id.confirm).performClick();
        Adapter list = ((ListView) tags.findViewById(R.id.listView)).getAdapter();
        List<Object> offered = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) offered.add(list.getItem(i));
        // Added tags are listed in brackets, and "Gone" is still offered.
        assertTrue(offered.toString(), offered.contains("[ Foam ]") && offered.contains("Gone"));
    }

    /** The time tab of the record's time picker shows AM for a morning time. */
    @Test
    public void morningTimeShowsAm() throws Exception {
        MainAct main = AppStartTest.start();
        RecordEditAct edit = add(main, R.string.record_weight);
        Calendar nine = Calendar.getInstance();
        nine.set(Calendar.HOUR_OF_DAY, 9);
        // Opens the picker directly at 9 in the morning, with an empty title and a callback that
        // does nothing.
        com.lorsalix.mamamia.dialogs.DialogHelper.showTabDateTimePicker(edit, nine.getTimeInMillis(), "", false, time -> { });
        idle();
        ListView amPm = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.pickerViewII)).getChildAt(0);
        assertEquals(0, amPm.getFirstVisiblePosition());   // the first entry, AM, in the centre
    }

    /** A start time in the future or before the birth day gives its message and changes nothing. */
    @Test
    public void wrongTimesAreRefused() throws Exception {
        MainAct main = AppStartTest.start();
        RecordEditAct edit = add(main, R.string.record_weight);
        TextView start = edit.findViewById(R.id.dateAndTimeI);
        String shownStart = start.getText().toString();
        // Three days ahead, and three days back, which the test's description expects to fall
        // before the birth day.
        long[] picks = {System.currentTimeMillis() + 3 * 86400000L, System.currentTimeMillis() - 3 * 86400000L};
        String[] messages = {main.getString(R.string.time_picker_alert), String.format(main.getString(R.string.warning_tick_timer_fmt), main.getString(R.string.time_picker_begin))};
        // Each try opens the start picker from the row that holds the start text, sets the time
        // and applies it. It expects that time's toast, an unchanged start text, and nothing
        // stored.
        for (int i = 0; i < 2; i++) {
            ((ViewGroup) start.getParent().getParent()).getChildAt(0).performClick();
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((UIPickerView) dialog.findViewById(R.id.pickerViewI)).setTimeMillis(picks[i], false);
            idle();
            dialog.findViewById(R.id.apply).performClick();
            idle();
            assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
            assertEquals(shownStart, start.getText().toString());
            assertTrue(stored().isEmpty());
            ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();   // the picker came back
        }
        // After both refusals, saving stores the start time that was shown at first.
        save(edit, main);
        assertEquals(shownStart, RecordUtils.formatDateTime(main, stored().get(0).startTime));
    }
}
