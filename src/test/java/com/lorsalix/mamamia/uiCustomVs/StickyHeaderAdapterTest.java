/*
 * Checks that StickyHeaderAdapter passes an inner adapter's data changes on to
 * UIStickyHeaderExpandableListView and copes with null item views. Days is the inner adapter, and
 * its groups are changed directly and then announced with notifyDataSetChanged. The test expands
 * both groups and counts flat positions and laid-out children before and after adding a group.
 * Finally it draws the list, which must not throw while the first group's views are null.
 */
package com.lorsalix.mamamia.uiCustomVs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.lorsalix.mamamia.uiCustomVs.view.stickyHeaderExpandableListView.StickyHeaderAdapter;
import com.lorsalix.mamamia.uiCustomVs.view.stickyHeaderExpandableListView.UIStickyHeaderExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.*;

/** The home list and daily graph wrap their adapters so: data changes must reach the list, null views must not break it. */
@RunWith(RobolectricTestRunner.class)
public class StickyHeaderAdapterTest {

    /** Groups of one child each; a group named "null" has no view (null from getGroupView and getChildView). */
    private static class Days extends BaseExpandableListAdapter {
        /**
         * Filled and changed directly by the test; the list sees changes only after
         * notifyDataSetChanged.
         */
        final List<String> groups = new ArrayList<>();

        public int getGroupCount()                   { return groups.size(); }
        public int getChildrenCount(int g)           { return 1; }
        public Object getGroup(int g)                { return groups.get(g); }
        public Object getChild(int g, int c)         { return groups.get(g) + c; }
        public long getGroupId(int g)                { return g; }
        public long getChildId(int g, int c)         { return c; }
        public boolean hasStableIds()                { return false; }
        public boolean isChildSelectable(int g, int c) { return true; }

        public View getChildView(int g, int c, boolean last, View convert, ViewGroup parent) {
            // Each child reuses its group's view, so the "null" group's child is null too.
            return getGroupView(g, false, convert, parent);
        }

        public View getGroupView(int g, boolean expanded, View convert, ViewGroup parent) {
            // The TextView is always built, then dropped for "null", so the null case still
            // touches groups and the parent.
            TextView v = new TextView(parent.getContext());
            v.setText(groups.get(g));
            return groups.get(g).equals("null") ? null : v;
        }
    }

    @Test
    public void changesOfTheWrappedAdapterReachTheListAndNullViewsAreBorne() {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        UIStickyHeaderExpandableListView list = new UIStickyHeaderExpandableListView(act, null);
        act.setContentView(list);
        Days days = new Days();
        days.groups.addAll(Arrays.asList("null", "Mon"));
        list.setAdapter(new StickyHeaderAdapter(days));
        list.expandGroup(0);
        list.expandGroup(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Two groups, each with one child, give 2 × (1 + 1) = 4 positions. All four become child
        // views, the two null ones included.
        assertEquals(4, list.getCount());
        assertEquals(4, list.getChildCount());

        days.groups.add("Tue");
        days.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        // After notify, "Tue" adds only its group row, since it is not expanded, making five
        // children. Its row is the last one, at index 4.
        assertEquals(5, list.getChildCount());
        assertEquals("Tue", ((TextView) list.getChildAt(4)).getText().toString());

        // The pinned header of the first (null) group is drawn through the wrapper too.
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
    }
}
