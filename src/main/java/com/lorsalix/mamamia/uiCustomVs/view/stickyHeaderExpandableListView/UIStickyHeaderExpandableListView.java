package com.lorsalix.mamamia.uiCustomVs.view.stickyHeaderExpandableListView;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * Pins the header of the group at the top of the list, drawn from the adapter's getGroupView. The
 * next group's header pushes it up as it arrives.
 */
public class UIStickyHeaderExpandableListView extends ExpandableListView
{
    private View header;

    public UIStickyHeaderExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        ExpandableListAdapter adapter = getExpandableListAdapter();
        if (adapter == null || getChildCount() == 0)
            return;
        int first = getFirstVisiblePosition();
        int group = getPackedPositionGroup(getExpandableListPosition(first));
        if (group < 0 || group >= adapter.getGroupCount())
            return;
        header = adapter.getGroupView(group, isGroupExpanded(group), header, this);
        if (header == null)
            return;
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // A header with a fixed height in its layout keeps it, so the pinned copy covers the row.
        android.view.ViewGroup.LayoutParams params = header.getLayoutParams();
        int height = params != null && params.height > 0 ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), height);
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        int offset = 0;
        if (group + 1 < adapter.getGroupCount()) {
            View next = getChildAt(getFlatListPosition(getPackedPositionForGroup(group + 1)) - first);
            if (next != null && next.getTop() < header.getHeight())
                offset = next.getTop() - header.getHeight();
        }
        canvas.save();
        canvas.translate(getPaddingLeft(), Math.min(0, offset));
        header.draw(canvas);
        canvas.restore();
    }
}
