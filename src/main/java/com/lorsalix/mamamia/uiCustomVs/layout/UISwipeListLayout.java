package com.lorsalix.mamamia.uiCustomVs.layout;

import android.content.Context;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lorsalix.mamamia.R;

/**
 * A list row of two children: the front, R.id.content_view, slides left to reveal the other one,
 * the back menu, which is laid out at the right edge. On release the front settles Open or Close;
 * onStatusChanged fires only when the settled status differs from the last one.
 */
public class UISwipeListLayout extends FrameLayout
{
    public enum Status { Open, Close }

    public interface OnSwipeStatusListener
    {
        void onSwipeStart();
        void onStatusChanged(Status status);
        void onSwipeMove();
        void onSwipeEnd();
        void onSwipeCancel();
    }

    private ViewDragHelper dragHelper;
    private View frontView;
    private View backView;
    private Status status = Status.Close;
    private OnSwipeStatusListener listener;
    private ViewGroup parentScrollView;

    public UISwipeListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                return child == frontView;
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                return Math.max(-getMenuWidth(), Math.min(0, left));
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return getMenuWidth();
            }

            @Override
            public void onViewDragStateChanged(int state) {
                if (state == ViewDragHelper.STATE_DRAGGING) {
                    // Keeps the list from scrolling while the row is dragged.
                    ViewGroup parent = parentScrollView != null ? parentScrollView : (ViewGroup) getParent();
                    if (parent != null)
                        parent.requestDisallowInterceptTouchEvent(true);
                    if (listener != null)
                        listener.onSwipeStart();
                } else if (state == ViewDragHelper.STATE_IDLE) {
                    updateStatus();
                }
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                if (listener != null && dragHelper.getViewDragState() == ViewDragHelper.STATE_DRAGGING)
                    listener.onSwipeMove();
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                // A leftward fling opens, a rightward one closes; without one, past half opens.
                boolean open = xvel < 0 || (xvel == 0 && releasedChild.getLeft() < -getMenuWidth() / 2);
                if (listener != null) {
                    if (open == (status == Status.Open))
                        listener.onSwipeCancel();
                    else
                        listener.onSwipeEnd();
                }
                dragHelper.settleCapturedViewAt(open ? -getMenuWidth() : 0, releasedChild.getTop());
                postInvalidateOnAnimation();
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        frontView = findViewById(R.id.content_view);
        backView = getChildAt(0) == frontView ? getChildAt(1) : getChildAt(0);
        // The front is drawn over the back menu.
        bringChildToFront(frontView);
        ((LayoutParams) backView.getLayoutParams()).gravity = Gravity.END | Gravity.CENTER_VERTICAL;
    }

    private int getMenuWidth() {
        return backView.getWidth();
    }

    private void updateStatus() {
        Status now = frontView.getLeft() < 0 ? Status.Open : Status.Close;
        if (now != status) {
            status = now;
            if (listener != null)
                listener.onStatusChanged(now);
        }
    }

    public Status getStatus() {
        return status;
    }

    /**
     * smooth slides the front there and reports the change once it settles; otherwise it moves at
     * once.
     */
    public void setStatus(Status target, boolean smooth) {
        int left = target == Status.Open ? -getMenuWidth() : 0;
        if (smooth) {
            if (dragHelper.smoothSlideViewTo(frontView, left, frontView.getTop()))
                postInvalidateOnAnimation();
            else
                updateStatus();
        } else {
            dragHelper.abort();
            frontView.offsetLeftAndRight(left - frontView.getLeft());
            updateStatus();
        }
    }

    public void setOnSwipeStatusListener(OnSwipeStatusListener listener) {
        this.listener = listener;
    }

    public void setParentScrollView(ViewGroup parentScrollView) {
        this.parentScrollView = parentScrollView;
    }

    // no drag or settle running
    public boolean isIdle() {
        return dragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A down is only recorded, so a drag starts past the touch slop as through the intercept.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            dragHelper.shouldInterceptTouchEvent(event);
        else
            dragHelper.processTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true))
            postInvalidateOnAnimation();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int frontLeft = frontView.getLeft();
        super.onLayout(changed, left, top, right, bottom);
        // A relayout keeps an open row open and a dragged row where the finger has it.
        if (status == Status.Open || !isIdle())
            frontView.offsetLeftAndRight(frontLeft - frontView.getLeft());
    }
}
