/*
 * Exercises the daily graph screen inside the running app. A test opens the screen from MainAct's
 * side menu and waits for its month groups, which load on their own threads. It then reads each
 * month's drawn chart back as a count of pixels in fixed colors. await, clickMenu and findText are
 * public statics that the report tests import, so changes to them reach those tests too. Records
 * are stored through the cache manager before the screen opens. The screen is opened a second time
 * at the end so that the saved filter choice is read again.
 */
package com.lorsalix.mamamia.act.dailyGraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.BabyManager;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.act.AppStartTest;
import com.lorsalix.mamamia.act.MainAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DailyGraphActTest {

    /**
     * Exact ARGB colors to count in a rendered chart; pixels() compares with ==, so blended edge
     * pixels of another shade are not counted.
     */
    static final int SLEEP = 0xff48d7f3, WEIGHT = 0xffa0e4b0;

    /** Runs posted work until done holds; the screens load on their own threads. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // The thirty-second limit uses the wall clock, because the loaders run on real threads
        // that draining the paused main looper does not advance.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // This is checked only after a failed condition, so a condition that becomes true at
            // the last moment still passes. Otherwise the loop sleeps 20 ms to give the background
            // threads time before the looper is drained again.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Clicks the side-menu item of MainAct with this text. */
    public static void clickMenu(MainAct main, int textId) {
        // Throws if no TextView in the menu shows the text, and fails if performClick reports that
        // no click listener ran.
        assertTrue(findText(main.findViewById(R.id.menuList), main.getString(textId)).performClick());
    }

    /** The TextView under view showing text, or null. */
    public static View findText(View view, String text) {
        // The whole text must match exactly. The search is depth-first in child order, so the
        // first match in that order is returned.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Gives a local time at minute 30 of the given day and hour, monthsBack months before the
     * current month; seconds and milliseconds keep the current values. Day 1 is set before the
     * month step so that the step starts from a day every month has. For example, at(1, 15, 14)
     * moves to the 1st, back one month, then to the 15th at 14:30.
     */
    static long at(int monthsBack, int day, int hour) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, -monthsBack);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, 30);
        return cal.getTimeInMillis();
    }

    /** Pixels of exactly this color when the chart of month group is drawn. */
    static int pixels(ExpandableListView list, int group, int color) {
        // Asks the adapter for a fresh view of the group's only child, not one already on screen.
        // The view is measured at an exact 600 px width and its own natural height.
        View child = list.getExpandableListAdapter().getChildView(group, 0, true, null, list);
        child.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        // The class's native graphics mode is what makes this draw produce real pixels in the
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(child.getWidth(), child.getHeight(), Bitmap.Config.ARGB_8888);
        child.draw(new Canvas(bitmap));
        int n = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                n += bitmap.getPixel(x, y) == color ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * One sleep record this month and one weight record last month should give two month groups,
     * newest first, each drawing only its own month's points. Unticking sleep should then hide its
     * points, both at once and after the screen is reopened.
     */
    @Test
    public void menuOpensOneChartPerMonthAndTheFilterHidesAType() throws Exception {
        MainAct main = AppStartTest.start();
        String baby = SettingsStore.getInstance().getString("CURRENT_BABY_ID", "-1");
        BabyManager store = AppMain.getInstance().getCacheManager();
        // Sleep runs from 9:30 to 10:30 on the 1st of this month. Weight is at 14:30 on the 15th
        // of last month, with -1 as its end time.
        store.addRecord(new RecordUtils.BabyRecord(baby, null, RecordUtils.RecordType.RECORD_SLEEP, at(0, 1, 9), at(0, 1, 10)));
        store.addRecord(new RecordUtils.BabyRecord(baby, null, RecordUtils.RecordType.RECORD_WEIGHT, at(1, 15, 14), -1));

        clickMenu(main, R.string.act_graph_of_the_day);
        // MainAct starts the graph for a result; that intent is replayed into an activity built by
        // Robolectric.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        DailyGraphAct graph = Robolectric.buildActivity(DailyGraphAct.class, intent).setup().get();
        final ExpandableListView list = (ExpandableListView) graph.findViewById(R.id.listView);
        final ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Two groups, one for each month that holds a record.
        await(() -> adapter.getGroupCount() == 2);
        assertEquals(View.GONE, graph.findViewById(R.id.no_data_alert).getVisibility());
        // Newest month first, each drawing its own records.
        assertTrue(pixels(list, 0, SLEEP) > 0);
        // This month holds no weight record, so no pixels of the weight color appear.
        assertEquals(0, pixels(list, 0, WEIGHT));
        assertTrue(pixels(list, 1, WEIGHT) > 0);

        // Unticking sleep in the grid hides its points and saves the choice.
        GridView grid = (GridView) graph.findViewById(R.id.gridView);
        // Clicks each grid cell whose subtree shows the sleep label.
        String sleep = graph.getString(R.string.record_sleep);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (findText(grid.getChildAt(i), sleep) != null) {
                grid.getChildAt(i).performClick();
            }
        }
        // Runs the redraw and settings write that the click posted, before the charts are rendered
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pixels(list, 0, SLEEP));
        assertTrue(pixels(list, 1, WEIGHT) > 0);
        // The saved set holds string resource ids as decimal strings, and sleep's id is gone after
        // the untick. The set must exist, since a null default would throw here.
        assertFalse(SettingsStore.getInstance().getStringSet("KEY_SELECTED_DAILY_GRAPH_FILTER_RECORD_STR_IDS", null)
                .contains(String.valueOf(R.string.record_sleep)));

        // Reopened from the menu, the saved choice rules: sleep stays hidden, weight shown.
        clickMenu(main, R.string.act_graph_of_the_day);
        // The second launch builds a new activity, so the hidden sleep points can only come from
        // the saved setting.
        graph = Robolectric.buildActivity(DailyGraphAct.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        final ExpandableListView again = (ExpandableListView) graph.findViewById(R.id.listView);
        await(() -> again.getExpandableListAdapter().getGroupCount() == 2);
        assertEquals(0, pixels(again, 0, SLEEP));
        assertTrue(pixels(again, 1, WEIGHT) > 0);
    }
}
