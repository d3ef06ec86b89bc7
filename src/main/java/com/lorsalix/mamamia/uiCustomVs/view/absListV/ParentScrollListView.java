/*
 * Stops an outer scrolling container from taking over a gesture while the finger is on this list.
 * On a down event it asks the parent set through setParentScrollableView not to intercept touches,
 * and on an up event it lets it intercept again. That parent must be set before any touch arrives.
 */
package com.lorsalix.mamamia.uiCustomVs.view.absListV;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;

public class ParentScrollListView extends ListView
{
    private ViewGroup parentScrollable;
    boolean touching = false;

    public ParentScrollListView(Context context) {
        super(context);
    }

    /**
     * The flag means "parent may scroll", so it is negated for requestDisallowInterceptTouchEvent,
     * which takes "disallow".
     */
    private void setParentScrollAble(boolean flag)
    {
        parentScrollable.requestDisallowInterceptTouchEvent(!flag);
    }

    public ViewGroup getParentScrollableView(){
        return this.parentScrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        switch (ev.getAction())
        {
            // There is no break here, so a down event also runs the move case.
            case MotionEvent.ACTION_DOWN :
                setParentScrollAble(false);
                touching = true;
            case MotionEvent.ACTION_MOVE:
                touching = true;
                break;
            case MotionEvent.ACTION_UP   :
                setParentScrollAble(true);
                touching = false;
                break;
        }

        // After an up event touching is false, so the list never intercepts then, even if ListView
        // would.
        return super.onInterceptTouchEvent(ev) && touching;
    }

    public void setParentScrollableView(ViewGroup parentScrollable){
        this.parentScrollable = parentScrollable;
    }
}
