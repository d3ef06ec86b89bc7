/*
 * Grid whose items are reordered by long-press dragging. A long press copies the cell into a
 * bitmap, shows it in a floating window through WindowManager, and hides the real cell through the
 * adapter. Move events keep the image under the finger, call moveItem each time the finger enters
 * another cell, and scroll the grid near its top and bottom thirds. Up or cancel removes the
 * image, shows the hidden cell and calls the release callback. The adapter must extend
 * GridDragAdapter, and each item view needs a child with id bindLayout.
 */
package com.lorsalix.mamamia.uiCustomVs.view.absListV;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.lorsalix.mamamia.R;

import java.util.ArrayList;
import java.util.List;

public class UIDragGridView extends GridView
{
    private WindowManager             windowManager     ;
    private WindowManager.LayoutParams dragLayoutParams ;
    private ImageView                 dragImageView     ;

    /**
     * Only the long-press listener sets this to true; the move and up branches of onTouchEvent do
     * nothing without it.
     */
    private boolean dragging      = false;
    /**
     * Screen coordinates of the last down event, used to centre the floating image when the long
     * press fires.
     */
    private int touchRawX      ;
    private int touchRawY      ;
    /**
     * Adapter position under the finger; -1 when the touch is not on a cell.
     */
    private int dragPosition   = -1   ;

    private Handler handler = new Handler();
    /**
     * Vertical limits in view coordinates, set on the first touch to a third and two thirds of the
     * height; for example, a height of 900 gives 300 and 600.
     */
    int scrollTopEdge          ;
    int scrollBottomEdge       ;

    public UIDragGridView(Context context)
    {
        super(context);
        this.init();
    }

    public UIDragGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init();
    }

    public UIDragGridView(Context context, AttributeSet attrs)          {
        super(context, attrs);      this.init();
    }

    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener()
    {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
        {
            dragPosition = position;

            //生成bitmap
            view.destroyDrawingCache();
            view.setDrawingCacheEnabled(true);
            // Copies the cache so the bitmap stays usable after caching is turned off on the next
            // line.
            Bitmap bm = Bitmap.createBitmap(view.getDrawingCache());
            view.setDrawingCacheEnabled(false);

            //设置拖拽效果
            dragLayoutParams.gravity = Gravity.START | Gravity.TOP;
            // Enlarges the image by 5% and centres it on the finger; a 200×100 cell gives a
            // 210×105 window at the touch point minus (105, 52).
            dragLayoutParams.width   = (int)(bm.getWidth() * 1.05f);
            dragLayoutParams.height  = (int)(bm.getHeight()* 1.05f);
            dragLayoutParams.x = touchRawX - dragLayoutParams.width  / 2;
            dragLayoutParams.y = touchRawY - dragLayoutParams.height / 2;
            // FLAG_NOT_TOUCHABLE lets touches pass through the floating image, so the grid keeps
            // receiving the move events.
            dragLayoutParams.flags =  WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                      WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                                      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                                      WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            dragLayoutParams.format  = PixelFormat.TRANSLUCENT;
            dragLayoutParams.windowAnimations = 0;

            //显示拖拽的bitmap
            if((int)dragImageView.getTag() == 1)
            {
                windowManager.removeView(dragImageView);
                dragImageView.setTag(0);
            }
            dragImageView.setImageBitmap(bm);
            windowManager.addView(dragImageView, dragLayoutParams);
            dragImageView.setTag(1);

            dragging = true;

            //清除要被从gridview中拖拽的view (该位置将被移动的view占据)
            ((GridDragAdapter)getAdapter()).setHiddenPosition(position);
            return true;
        }
    };

    /**
     * Called by every constructor.
     */
    public void init()
    {
        this.setOnItemLongClickListener(itemLongClickListener);
        dragImageView    = new ImageView (this.getContext());
        dragImageView.setTag(0);

        dragLayoutParams = new WindowManager.LayoutParams ();
        windowManager = (WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * The argument is a y coordinate, not an adapter position. In the middle band any pending
     * scroll is cancelled; outside it a scroll of 100 px is posted after 16 ms. With a height of
     * 900, y=120 scrolls by -100.
     */
    public void scrollWhenNearEdge(final int position)
    {
        if(position > scrollTopEdge && position < scrollBottomEdge)
        {
            handler.removeCallbacksAndMessages(null);
        }
        else
        {
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // A y exactly equal to an edge falls through both tests and does not scroll.
                    if      (position < scrollTopEdge)      smoothScrollBy(-100, 16);
                    else if (position > scrollBottomEdge)   smoothScrollBy(+100, 16);
                }
            }, 16);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Height is zero before layout, so the limits are worked out on the first touch instead of
        // in the constructor.
        if(scrollTopEdge == 0 && scrollBottomEdge == 0)
        {
            scrollTopEdge = this.getHeight() / 3;
            scrollBottomEdge = this.getHeight() * 2 / 3;
        }
        if(event.getAction() == MotionEvent.ACTION_DOWN)
        {
            touchRawX = (int)event.getRawX();
            touchRawY = (int)event.getRawY();
            int row      = pointToPosition((int)(event.getX()), (int)event.getY());
            dragPosition = row;
        }
        else if(event.getAction() == MotionEvent.ACTION_MOVE && dragging)
        {
            //移动view
            dragLayoutParams.x = (int)(event.getRawX() - dragImageView.getWidth () / 2);
            dragLayoutParams.y = (int)(event.getRawY() - dragImageView.getHeight() / 2);
            windowManager.updateViewLayout(dragImageView, dragLayoutParams);

            int row      = pointToPosition((int)(event.getX()), (int)event.getY());

            // Items are moved only when the finger is over a different valid cell with a non-null
            // item.
            if(row != -1 && row != dragPosition)
            {
                if (this.getAdapter().getItem(row) != null)
                {
                    ((GridDragAdapter)this.getAdapter()).moveItem(dragPosition, row);
                    // Keeps dragPosition on the dragged item's new slot, so the next move compares
                    // against it.
                    dragPosition = row;
                }
            }

            //检测位置是否接近边缘处
            scrollWhenNearEdge((int)event.getY());
        }
        else if((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && dragging)
        {
            //清除占位
            ((GridDragAdapter)this.getAdapter()).clearHiddenPosition();
            //清除拖拽的镜像
            if((int)dragImageView.getTag() == 1)
            {
                windowManager.removeView(dragImageView);
                dragImageView.setTag(0);
            }
            dragging = false;
            if(dragReleaseCallback != null)
                dragReleaseCallback.onReleased();
        }

        // Always passes the event to GridView, so its own scrolling and long-click detection keep
        // working.
        return super.onTouchEvent(event);
    }

    public static abstract class GridDragAdapter extends BaseAdapter
    {
        private List<Object> items = new ArrayList<>();
        private int         hiddenPosition = AdapterView.INVALID_POSITION;

        abstract protected View getItemView(int position, View convertView, ViewGroup parent);

        public List<Object> getItems()  {return items;}

        public void setHiddenPosition(int position) {
            this.hiddenPosition = position;
            notifyDataSetChanged ();
        }

        /**
         * Moves the item at x to y. For x=1, y=3 on [A,B,C,D,E], B is added at 4 and the old B at
         * 1 is removed, giving [A,C,D,B,E]. For x=3, y=1, D is added at 1 and the old D, now at 4,
         * is removed. In every case the hidden slot follows the moved item.
         */
        public void moveItem(int x, int y)
        {
            if(x < y)
            {
                items.add (y + 1, getItem (x));
                items.remove (x);
            }
            else if (x > y)
            {
                items.add (y, getItem(x));
                items.remove(x + 1);
            }
            hiddenPosition = y;
            notifyDataSetChanged ();
        }

        public void setItems(List<Object> items) {
            // Keeps the given list itself, so changes the caller makes to it show up here.
            this.items = items;
            notifyDataSetChanged ();
        }

        public void clearHiddenPosition(){
            hiddenPosition = AdapterView.INVALID_POSITION;
            notifyDataSetChanged ();
        }

        @Override
        public int getCount()
        {
            return items.size ();
        }

        @Override
        public Object getItem(int position)
        {
            return items.get (position);
        }

        @Override
        public long getItemId(int position)
        {
            // Ids are positions, so an item's id changes when it moves.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View currentView = getItemView(position, convertView, parent);

            // The hidden slot uses INVISIBLE rather than GONE, so the cell keeps its space in the
            // grid.
            if(position != hiddenPosition)
                currentView.findViewById (R.id.bindLayout).setVisibility(View.VISIBLE);
            else currentView.findViewById (R.id.bindLayout).setVisibility(View.INVISIBLE);
            // Replaces the item view's id with its position.
            currentView.setId(position);
            return currentView;
        }
    }

    public static abstract class DragReleaseCallback
    {
        public abstract void onReleased();
    }

    /**
     * Optional; when set, it is notified each time a drag ends with up or cancel.
     */
    private DragReleaseCallback dragReleaseCallback;
    public void setOnDragReleasedListener(DragReleaseCallback callback)
    {
        dragReleaseCallback = callback;
    }
}
