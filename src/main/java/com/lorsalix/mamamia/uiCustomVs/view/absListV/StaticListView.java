package com.lorsalix.mamamia.uiCustomVs.view.absListV;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A list the finger cannot drag or fling. setSelection and smoothScrollBy still scroll it, and
 * those scrolls still report their scroll states to the OnScrollListener.
 */
public class StaticListView extends ListView
{
    public StaticListView(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
