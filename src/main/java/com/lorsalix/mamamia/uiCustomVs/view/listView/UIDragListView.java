/*
 * A ListView whose rows can be dragged to a new position. On ACTION_DOWN over a row,
 * onInterceptTouchEvent starts a 96 ms timer, and onTouchEvent cancels it after dragThreshold
 * pixels of movement or on ACTION_UP. When the timer finishes and the touch lies right of the left
 * edge of the row's dragViewId view, the row is copied into a bitmap shown in a floating window.
 * While dragViews is non-empty, moves slide the snapshot, reorder the adapter's list and
 * auto-scroll; release removes the snapshots and restores row visibility and window alpha.
 */
package com.lorsalix.mamamia.uiCustomVs.view.listView;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class UIDragListView extends ListView
{
    /**
     * Five density-independent pixels, converted to pixels once from the application context.
     */
    private static final int dragThreshold = DensityUtil.dpToPx(AppMain.getAppContext(), 5.0f);

    // 长押计时器
    private CountDownTimer longPressTimer;

    // 上一次Touch的坐标，动态
    private int lastTouchY;

    // 拖动视图
    private WindowManager windowManager;
    private WindowManager.LayoutParams dragLayoutParams;
    private ArrayList<ImageView> dragViews = new ArrayList<>();

    // 用于判断长按响应位置，和拖动位置
    private int dragPosition;

    private float lastRawY = 0;
    /**
     * Sums the absolute vertical steps, so back-and-forth jitter also counts toward dragThreshold;
     * only ACTION_UP resets it, ACTION_CANCEL does not.
     */
    private float movedDistance = 0;

    // 用于全屏的绝对坐标偏移量
    private int screenOffsetY;
    /**
     * itemOffsetY is the distance from the row's top to the touch point, so the snapshot keeps the
     * same grab offset; screenOffsetY converts view-local y to raw screen y.
     */
    private int itemOffsetY;
    private int dragViewId;

    public UIDragListView(Context context)
    {
        super(context);
    }

    public UIDragListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        Window w = ((Activity) getContext()).getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();

        // A non-empty dragViews means a drag is in progress, so every event is consumed here and
        // the ListView does not scroll normally.
        if (dragViews.size() != 0)
        {

            int originalY = (int) event.getY();

            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    lastTouchY = originalY;
                    break;
                case MotionEvent.ACTION_MOVE:
                    lp.alpha = 0.9f;
                    w.setAttributes(lp);
                    updateDrag(originalY);
                    // Hides the row now at dragPosition so only the floating snapshot shows;
                    // getChildAt indexes visible children, hence the subtraction.
                    getChildAt(dragPosition - getFirstVisiblePosition()).setVisibility(INVISIBLE);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:

                    lp.alpha = 1f;
                    w.setAttributes(lp);

                    clearDragViews();
                    getChildAt(dragPosition - getFirstVisiblePosition()).setVisibility(VISIBLE);
                    break;
            }
            return true;
        }

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                lastRawY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                movedDistance += Math.abs(event.getRawY() - lastRawY);
                // 滑动超过一定距离则停止计时器
                if (movedDistance >= dragThreshold && longPressTimer != null)
                {
                    longPressTimer.cancel();
                }
                lastRawY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                movedDistance = 0;
                lastRawY = 0;
                if (longPressTimer != null)
                {
                    longPressTimer.cancel();
                }
                break;
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            final int x = (int) event.getX();
            final int y = (int) event.getY();
            final int rawY = (int) event.getRawY();
            final int position = pointToPosition(x, y);
            dragPosition = position;

            if (position == INVALID_POSITION)
            {
                return super.onInterceptTouchEvent(event);
            }

            // onFinish runs after 96 ms, and the 16 ms ticks do nothing. The timer is replaced on
            // each ACTION_DOWN, so a cancel only reaches the latest one.
            longPressTimer = new CountDownTimer(96, 16)
            {
                @Override
                public void onTick(long millisUntilFinished)
                {

                }

                @Override
                public void onFinish()
                {
                    ViewGroup item = (ViewGroup) getChildAt(position - getFirstVisiblePosition());
                    if (item != null)
                    {
                        // Uses the ACTION_DOWN values, not current ones. E.g. rawY 500, y 300 and
                        // a row top of 280 give screenOffsetY 200 and itemOffsetY 20.
                        screenOffsetY = rawY - y;
                        itemOffsetY = y - item.getTop();
                        View dragTargetView = item.findViewById(dragViewId);
                        // Without a dragViewId view in the row, or for a touch left of that view's
                        // left edge, no drag begins.
                        if (dragTargetView != null && x > dragTargetView.getLeft())
                        {
                            item.setDrawingCacheEnabled(true);
                            Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache());
                            item.setDrawingCacheEnabled(false);
                            startDrag(bitmap, y);
                        }
                    }
                }
            }.start();
        }
        return super.onInterceptTouchEvent(event);
    }

    private void startDrag(Bitmap bitmap, int y)
    {
        dragLayoutParams = new WindowManager.LayoutParams();
        dragLayoutParams.gravity = Gravity.TOP;
        dragLayoutParams.x = 0;
        // Puts the snapshot's top at the row's screen position; with the numbers above, 300 - 20 +
        // 200 = 480.
        dragLayoutParams.y = y - itemOffsetY + screenOffsetY;
        dragLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        dragLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dragLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        dragLayoutParams.format = PixelFormat.TRANSLUCENT;
        dragLayoutParams.windowAnimations = 0;
        ImageView dragView = new ImageView(getContext());
        dragView.setImageBitmap(bitmap);
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(dragView, dragLayoutParams);
        dragViews.add(dragView);
        lastTouchY = y;
    }

    private void updateDrag(int y)
    {
        int originalY = y - itemOffsetY;

        // Moves the snapshot only while the row's top stays between 0 and the top of the last
        // visible child. The position update and auto-scroll still run when the snapshot stays
        // put.
        if (dragViews.size() != 0 && originalY >= 0 && originalY <= getChildAt(getChildCount() - 1).getTop())
        {
            dragLayoutParams.alpha = 0.8f;
            dragLayoutParams.y = y - itemOffsetY + screenOffsetY;
            windowManager.updateViewLayout(dragViews.get(dragViews.size() - 1), dragLayoutParams);
        }

        updatePosition(y);
        autoScroll(y);
    }

    public void clearDragViews()
    {
        if (dragViews.size() != 0)
        {
            for (ImageView iv : dragViews)
            {
                windowManager.removeView(iv);
            }
            dragViews.clear();
        }
    }

    private void autoScroll(int y)
    {
        View selectedItem = getChildAt(dragPosition - getFirstVisiblePosition());
        // deltaValue is positive when the finger moves up. Scrolling happens only when moving up
        // within the top third or down below two thirds; e.g. lastTouchY 100, y 90 and a top of 80
        // reselect the row at 90.
        int deltaValue = lastTouchY - y;
        if (y < getHeight() / 3 && y < lastTouchY)
        {
            setSelectionFromTop(dragPosition, selectedItem.getTop() + deltaValue);
        }
        else if (y > getHeight() / 3 * 2 && y > lastTouchY)
        {
            setSelectionFromTop(dragPosition, selectedItem.getTop() + deltaValue);
        }
        lastTouchY = y;
    }

    private void updatePosition(int y)
    {
        // Only y is tested. Off any row, for example below the last item, the dragged item keeps
        // its place.
        int currentPosition = pointToPosition(0, y);
        if (currentPosition == INVALID_POSITION)
        {
            currentPosition = dragPosition;
        }
        if (dragPosition != currentPosition)
        {
            ((DragListAdapter) getAdapter()).moveItem(dragPosition, currentPosition);
            // Shows the row that the item left and hides the row now holding it, so the gap
            // follows the finger.
            toggleItemVisibility(dragPosition, currentPosition);
        }
        dragPosition = currentPosition;
    }

    private void toggleItemVisibility(int formPosition, int toPosition)
    {
        getChildAt(formPosition - getFirstVisiblePosition()).setVisibility(VISIBLE);
        getChildAt(toPosition - getFirstVisiblePosition()).setVisibility(INVISIBLE);
    }

    public void setDragViewId(int dragViewId)
    {
        this.dragViewId = dragViewId;
    }

    public static abstract class DragListAdapter extends BaseAdapter
    {

        private List<String> items;

        public DragListAdapter(List<String> items)
        {
            this.items = items;
        }

        /**
         * Removes the item, then reinserts it at the target index, so the items between shift by
         * one; e.g. [A,B,C] with form 0 and to 2 becomes [B,C,A].
         */
        void moveItem(int form, int to)
        {
            String item = items.get(form);
            items.remove(form);
            items.add(to, item);
            notifyDataSetChanged();
        }

        public List<String> getItems()
        {
            return items;
        }

    }

}
