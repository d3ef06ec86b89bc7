/*
 * A GridView whose items can be reordered by long-press and drag. A long click copies the pressed
 * cell into a bitmap and shows it in a floating, non-touchable window centred on the last
 * ACTION_DOWN point. onTouchEvent then moves that window with the finger and asks the
 * DragGridAdapter to move the item whenever the finger enters another cell. On release or cancel,
 * the adapter's stopDrag is called, the floating view is removed and the OnDragReleasedListener,
 * if set, is notified. The adapter must be a DragGridAdapter, since the long click, move and
 * release steps all cast to it.
 */
package com.lorsalix.mamamia.uiCustomVs.view.dragGridview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

public class UIDragGridView extends GridView
{
    OnDragReleasedListener onDragReleasedListener;

    private WindowManager windowManager;
    private WindowManager.LayoutParams dragLayoutParams;
    private ImageView dragView;
    private int dragPosition = -1;
    private int downX, downY;
    private boolean isDragging = false;

    public UIDragGridView(Context context)
    {
        super(context);
        init();
    }

    public UIDragGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public UIDragGridView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init()
    {
        setOnItemLongClickListener(longClickListener);
        dragView = new ImageView(getContext());
        // The tag records whether dragView is attached to the window manager: 0 means detached and
        // 1 means added.
        dragView.setTag(0);
        dragLayoutParams = new WindowManager.LayoutParams();
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    private AdapterView.OnItemLongClickListener longClickListener = new OnItemLongClickListener()
    {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
        {
            dragPosition = position;
            view.destroyDrawingCache();
            view.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
            dragLayoutParams.gravity = Gravity.TOP | Gravity.START;
            dragLayoutParams.width = (int) (1.05f * bitmap.getWidth());
            dragLayoutParams.height = (int) (1.05f * bitmap.getHeight());
            // Centres the enlarged snapshot on the raw screen point recorded at ACTION_DOWN; e.g.
            // a 100-px-wide cell gives width 105, and with downX 300 the window's x is 300 - 52 =
            // 248.
            dragLayoutParams.x = downX - dragLayoutParams.width / 2;
            dragLayoutParams.y = downY - dragLayoutParams.height / 2;
            dragLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            dragLayoutParams.format = PixelFormat.TRANSLUCENT;
            dragLayoutParams.windowAnimations = 0;
            // Detaches a floating view left over from an earlier drag before adding it again,
            // because the same view cannot be added to the window manager twice.
            if ((int) (dragView.getTag()) == 1)
            {
                windowManager.removeView(dragView);
                dragView.setTag(0);
            }
            dragView.setImageBitmap(bitmap);
            windowManager.addView(dragView, dragLayoutParams);
            dragView.setTag(1);
            isDragging = true;
            DragGridAdapter dragGridAdapter = (DragGridAdapter) getAdapter();
            dragGridAdapter.startDrag(position);
            return true;
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (ev.getAction() == MotionEvent.ACTION_DOWN)
        {
            downX = (int) ev.getRawX();
            downY = (int) ev.getRawY();
        }
        else if (ev.getAction() == MotionEvent.ACTION_MOVE)
        {
            if (isDragging)
            {
                Log.i("UIDragGridView", ev.getRawX() + " " + ev.getRawY());
                // The floating window uses raw screen coordinates, while pointToPosition below
                // needs coordinates local to this view.
                dragLayoutParams.x = (int) (ev.getRawX() - dragView.getWidth() / 2);
                dragLayoutParams.y = (int) (ev.getRawY() - dragView.getHeight() / 2);
                windowManager.updateViewLayout(dragView, dragLayoutParams);
                int newPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
                // Moves the item only when the finger is over a different valid cell. It then
                // tracks the new index so the next move starts from where the item now is.
                if (newPosition != INVALID_POSITION && newPosition != dragPosition)
                {
                    DragGridAdapter dragGridAdapter = (DragGridAdapter) getAdapter();
                    dragGridAdapter.moveItem(dragPosition, newPosition);
                    dragPosition = newPosition;
                }
            }
        }
        else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL)
        {
            if (isDragging)
            {
                DragGridAdapter dragGridAdapter = (DragGridAdapter) getAdapter();
                dragGridAdapter.stopDrag();
                if ((int) (dragView.getTag()) == 1)
                {
                    windowManager.removeView(dragView);
                    dragView.setTag(0);
                }
                isDragging = false;

                if (onDragReleasedListener != null) onDragReleasedListener.onReleased();
            }
        }

        // Every event is still passed on, so the GridView can detect the long click and handle
        // scrolling.
        return super.onTouchEvent(ev);
    }

    public void setOnDragReleasedListener(OnDragReleasedListener listener)
    {
        this.onDragReleasedListener = listener;
    }

    /**
     * Called once per finished drag, after the floating view has been removed.
     */
    public static abstract class OnDragReleasedListener
    {
        public abstract void onReleased();
    }
}
