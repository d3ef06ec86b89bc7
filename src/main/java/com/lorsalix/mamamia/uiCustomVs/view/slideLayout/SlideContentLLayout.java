/*
 * Content panel that, while its owning drag layout is open or mid-drag, takes every touch for
 * itself and closes that layout when the finger lifts; when the layout is closed it behaves as a
 * plain RelativeLayout.
 */
package com.lorsalix.mamamia.uiCustomVs.view.slideLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class SlideContentLLayout extends RelativeLayout {
    private UIDragLayout dragLayout;
    public SlideContentLLayout(Context context) {
        super(context);
    }
    public SlideContentLLayout(Context context,AttributeSet attrs) {
        super(context, attrs);
    }
    public SlideContentLLayout(Context context,AttributeSet attrs,int defStyleAttr) {
        super(context,attrs,defStyleAttr);
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // setDragLayout must have run before any touch arrives, because dragLayout is used here
        // without a null check; UIDragLayout calls it from onFinishInflate.
        if(dragLayout.getStatus()!= UIDragLayout.DragStatus.Close){
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(dragLayout.getStatus()!= UIDragLayout.DragStatus.Close){
            //如果是打开的，我们自己处理
            switch (event.getAction()){
                case MotionEvent.ACTION_UP:
                    //关闭自己。让自己移动到0
                    dragLayout.close();
                    break;
            }
            // Every event is consumed while not closed, so children never see taps until the panel
            // is closed.
            return true;
        }
        return super.onTouchEvent(event);
    }
    public void setDragLayout(UIDragLayout dragLayout) {
        this.dragLayout=dragLayout;

    }
}
