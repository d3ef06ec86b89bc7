/*
 * Drives UISwipeListLayout in the inflated list_item_alarm row with synthetic touch events and
 * checks where the front view settles and which listener events fire. setUp measures the menu
 * width from the edit and delete buttons, and drag builds a leftward gesture with timed moves.
 * settle then steps the main looper and computeScroll until the layout is idle. The tests cover a
 * drag past half the menu opening it, a relayout keeping it open, closing from code, a short slow
 * drag snapping back, and a quick short drag opening.
 */
package com.lorsalix.mamamia.uiCustomVs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.uiCustomVs.layout.UISwipeListLayout;
import com.lorsalix.mamamia.uiCustomVs.layout.UISwipeListLayout.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.*;

/** The reminder row's swipe: settling Open or Close after a drag, and closing from code. */
@RunWith(RobolectricTestRunner.class)
public class UISwipeListLayoutTest {

    private UISwipeListLayout swipe;
    private View front;
    /**
     * The width the row opens by: from the edit button's left edge to the delete button's right
     * edge.
     */
    private int menu;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set before inflating, so the row's theme attributes resolve.
        act.setTheme(R.style.AppThemeBlue);
        View row = LayoutInflater.from(act).inflate(R.layout.list_item_alarm, null);
        act.setContentView(row);
        // Running the looper lays the row out; without it, every width and edge read below would
        // be 0.
        shadowOf(Looper.getMainLooper()).idle();
        swipe = (UISwipeListLayout) row.findViewById(R.id.slideRoot);
        front = swipe.findViewById(R.id.content_view);
        menu = swipe.findViewById(R.id.delete).getRight() - swipe.findViewById(R.id.edit).getLeft();
        assertTrue(menu > 0 && swipe.getWidth() > menu);
        swipe.setOnSwipeStatusListener(new UISwipeListLayout.OnSwipeStatusListener() {
            public void onSwipeStart()                 { events.add("start"); }
            public void onStatusChanged(Status status) { events.add(status.name()); }
            public void onSwipeMove()                  { }
            public void onSwipeEnd()                   { events.add("end"); }
            public void onSwipeCancel()                { events.add("cancel"); }
        });
    }

    /**
     * The clock of the synthetic events. Each touch moves it on by dt, so the layout sees real
     * time gaps between points.
     */
    private long time = SystemClock.uptimeMillis();

    private void touch(int action, float x, long dt) {
        time += dt;
        // Each event is a single pointer at y = 20 with no meta state.
        MotionEvent ev = MotionEvent.obtain(time, time, action, x, 20, 0);
        swipe.dispatchTouchEvent(ev);
        ev.recycle();
    }

    /** A drag of dx px to the left, stepMs per 10 px; a slow one is held still before the finger lifts. */
    private void drag(int dx, long stepMs) {
        // The finger starts 20 px inside the right edge and moves left.
        float x = swipe.getWidth() - 20;
        touch(MotionEvent.ACTION_DOWN, x, 0);
        for (int moved = 0; moved < dx; moved += 10)
            touch(MotionEvent.ACTION_MOVE, x - Math.min(dx, moved + 10), stepMs);
        // A slow drag (over 10 ms per step) rests 300 ms at the final point and lifts 300 ms
        // later, so the lift carries no speed. A fast drag lifts one step later.
        if (stepMs > 10)
            touch(MotionEvent.ACTION_MOVE, x - dx, 300);
        touch(MotionEvent.ACTION_UP, x - dx, stepMs > 10 ? 300 : stepMs);
        settle();
    }

    private void settle() {
        // Runs up to 200 frames of 16 ms, 3.2 s in all, and advances the scroller on each frame.
        // The assertion fails if the row is still moving after that.
        for (int i = 0; i < 200 && !swipe.isIdle(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            swipe.computeScroll();
        }
        assertTrue(swipe.isIdle());
    }

    @Test
    public void dragPastHalfOpensOnceAndSetStatusCloses() {
        // Three quarters of the menu, dragged slowly, so the result comes from distance alone.
        drag(menu * 3 / 4, 50);
        assertEquals(-menu, front.getLeft());
        assertEquals(Status.Open, swipe.getStatus());
        assertEquals("[start, end, Open]", events.toString());

        // A relayout (the list rebinding rows) keeps the row open.
        swipe.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-menu, front.getLeft());

        events.clear();
        // Closing from code reports only the status change, without start or end.
        swipe.setStatus(Status.Close, true);
        settle();
        assertEquals(0, front.getLeft());
        assertEquals(Status.Close, swipe.getStatus());
        assertEquals("[Close]", events.toString());
    }

    @Test
    public void shortDragSettlesClosedButAFlickOpens() {
        // 30 px short of half the menu, dragged slowly, snaps back closed with cancel and no
        // status event.
        drag(menu / 2 - 30, 50);
        assertEquals(0, front.getLeft());
        assertEquals(Status.Close, swipe.getStatus());
        assertEquals("[start, cancel]", events.toString());

        events.clear();
        // Four 10 px steps 5 ms apart, lifted without a pause, must still open the row fully.
        drag(40, 5);
        assertEquals(-menu, front.getLeft());
        assertEquals("[start, end, Open]", events.toString());
    }
}
