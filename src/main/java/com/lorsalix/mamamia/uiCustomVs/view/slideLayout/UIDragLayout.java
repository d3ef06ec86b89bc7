/*
 * Slide-out menu container: the first child is a menu LinearLayout, an optional shadow ImageView
 * is inserted at index 1, and a SlideContentLLayout main panel sits on top. A ViewDragHelper drags
 * the main panel horizontally between 0 and openOffset (78% of its width). The shared
 * currentOffset drives clamping, layout, status and the fade effects. onOffsetChanged turns that
 * offset into a fraction that sets the menu's translation and alpha, the background tint and the
 * listener callbacks. Interception combines the helper with a mostly-horizontal scroll test, and
 * inside MainAct it defers to swipeable list rows. onFinishInflate must find the children and
 * onSizeChanged must set the sizes before any drag works.
 */
package com.lorsalix.mamamia.uiCustomVs.view.slideLayout;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.act.MainAct;
import com.lorsalix.mamamia.uiCustomVs.layout.UISwipeListLayout;
import com.lorsalix.mamamia.uiCustomVs.view.stickyHeaderExpandableListView.UIStickyHeaderExpandableListView;

public class UIDragLayout extends FrameLayout{
    public enum DragStatus{
        Drag,  //表示拖拽中
        Open,  //表示已打开
        Close  //表示已关闭
    }
    private ViewDragHelper dragHelper;   //这个类提供了各种方法 拖动Child
    /**
     * Raw screen X of the last ACTION_DOWN, hit-tested against list row rectangles in
     * onInterceptTouchEvent.
     */
    private float downX;
    public interface DragListener{
        void onOpen();
        void onSlide(float slideFraction);
        void onClose();
    }
    private GestureDetectorCompat gestureDetector;
    private LinearLayout leftLayout;
    private SlideContentLLayout mainLayout;
    private int panelWidth;  // 面板宽度
    private int panelHeight;  // 面板高度
    /**
     * Set in onSizeChanged to 78% of panelWidth and used as the upper bound for currentOffset,
     * e.g. a width of 1000 gives 780.
     */
    private int openOffset;// 到达松手时打开状态的位移
    /**
     * Left edge of the main panel in pixels, kept within [0, openOffset]; getStatus derives the
     * status from it.
     */
    private int currentOffset;//当前处于面板的哪个位置
    /**
     * Cached result of getStatus, refreshed only when getStatus is called.
     */
    private DragStatus status = DragStatus.Close;
    private DragListener dragListener;
    private boolean dragEnabled=true;
    /**
     * Horizontal distance from the down point to the first move of the current gesture; 0 means
     * not measured yet, and it is reset on up or cancel.
     */
    private float scrollDeltaX=0;
    public UIDragLayout(Context context) {
        this(context, null);
    }

    public UIDragLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        // Set after the chained call, so both the one- and two-argument constructors store the
        // context that onFinishInflate uses to build the shadow view.
        this.context=context;
    }

    public UIDragLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Used only to classify scrolls as mostly horizontal in onInterceptTouchEvent.
        gestureDetector=new GestureDetectorCompat(context,new ScrollGestureListener());
        //下面是通过dragHelper初始化了各种动画
        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            // 是否捕获childView的触摸事件
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Any child can be captured, including the menu and the shadow.
                return true;
            }
            // 对captureview的水平位置进行校正,这里进行一下边界判断，不能让它移出边界
            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                // The clamp tests currentOffset + dx rather than left, so the bound follows the
                // panel offset. E.g. with openOffset 780, currentOffset 770 and dx 20, the sum 790
                // exceeds 780, so left becomes 780.
                int resultLeft = left;
                if (currentOffset + dx < 0) {
                    resultLeft = 0;
                } else if (currentOffset + dx > openOffset) {
                    resultLeft = openOffset;
                }
                return resultLeft;
            }
            // 水平拖动范围的返回值
            @Override
            public int getViewHorizontalDragRange(View child) {
                // A non-zero range lets ViewDragHelper pass its touch-slop check for horizontal
                // drags of clickable children.
                return panelWidth;
            }
            // 当capturedView位置发生改变时的回调,这里处理的是leftView和mainView一起动
            @Override
            public void onViewPositionChanged(View changedView, int left, int top,
                                            int dx, int dy) {

                if (changedView == mainLayout) {//对mainView做出处理
                    // The main panel's left edge is the offset directly.
                    currentOffset = left;
                } else {//其他view的偏移累加到当前位置上
                    // The menu is laid back at 0 below after every move, so its new left equals
                    // that move's dx, and the offset grows by dx each call.
                    currentOffset += left;
                }

                // 边界校正
                if (currentOffset < 0) {
                    currentOffset = 0;
                } else if (currentOffset > openOffset) {
                    currentOffset = openOffset;
                }
                // The shadow tracks the main panel's left edge.
                if(shadowEnabled){
                    shadowView.layout(
                            currentOffset,
                            0,
                            currentOffset + panelWidth,
                            panelHeight);
                }
                if (changedView == leftLayout) {//left保持原位，mainView随当前位置布局
                    leftLayout.layout(
                            0,
                            0,
                            panelWidth,
                            panelHeight);
                    mainLayout.layout(
                            currentOffset,
                            0,
                            currentOffset + panelWidth,
                            panelHeight);

                }
                onOffsetChanged(currentOffset);
            }
            // 手指释放时的回调,处理手指抬起时到底是关闭还是打开面板
            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                super.onViewReleased(releasedChild, xvel, yvel);
                // A rightward fling always opens and a leftward fling always closes, whatever the
                // position.
                if (xvel > 0) {
                    open();
                } else if (xvel < 0) {
                    close();
                } else {
                    // With no fling the thresholds depend on the child: the main panel opens past
                    // 30% of openOffset (234 px when openOffset is 780), the menu only past 70%
                    // (546 px).
                    if (releasedChild == mainLayout && currentOffset > openOffset * 0.3) {
                        open();
                    } else if (releasedChild == leftLayout && currentOffset > openOffset*0.7) {
                        open();
                    } else {
                        close();
                    }
                }
            }
        });
        //初始化拖动监听器
        setDragListener(new DragListener() {
            @Override
            public void onOpen() {

            }

            @Override
            public void onSlide(float slideFraction) {
                //在侧面视图上产生alpha渐变
                findViewById(R.id.leftLayout).setAlpha(1-slideFraction);
            }
            @Override
            public void onClose() {
            }
        });
    }
    // 返回颜色的渐变色
    private Integer blendColor(float fraction, Object startValue, Integer endValue) {
        // Interpolates each ARGB channel linearly. E.g. fraction 0.5 from 0x58000000 to 0x18000000
        // gives alpha 0x58 + (0x18 - 0x58) * 0.5 = 0x38, i.e. 0x38000000. startValue must be an
        // Integer or the cast throws.
        int startInt = (Integer) startValue;
        int startA = (startInt >> 24)&0xFF;
        int startR = (startInt >> 16)&0xFF;
        int startG = (startInt >> 8)&0xFF;
        int startB = startInt & 0xFF;

        int endInt = endValue;
        int endA = (endInt >> 24)&0xFF;
        int endR = (endInt >> 16)&0xFF;
        int endG = (endInt >> 8)&0xFF;
        int endB = (endInt ) & 0xFF;
        // The int cast truncates toward zero, and for fractions in [0, 1] each channel stays
        // within 0..255 before shifting.
        int a=(startA + (int) ((endA - startA) * fraction))<<24 ;
        int r=(startR + (int) ((endR - startR) * fraction))<<16;
        int g=(startG + (int) ((endG - startG) * fraction))<<8;
        int b=startB + (int) ((endB - startB) * fraction) ;
        return a|r|g|b;
    }

    private void applySlideFraction(float fraction) {
        // The menu slides in from the left: at fraction 0 it is shifted left by width / 2.3 (about
        // 435 px for a width of 1000) and it reaches 0 at fraction 1.
        leftLayout.setTranslationX(-leftLayout.getWidth()/2.3f+leftLayout.getWidth()/2.3f * fraction);
        leftLayout.setAlpha(fraction);
        // The background must be non-null. Its tint goes from alpha 0x58 when closed to 0x18 when
        // open.
        UIDragLayout.this.getBackground().setColorFilter(blendColor(fraction, 0x58000000, 0x18000000), PorterDuff.Mode.SRC_OVER);
    }

    // 每次滑动时调用： 调用dragListener.onSlide()方法进行滑动渐变
    private void onOffsetChanged(int offset) {
        //拖动监听发生变化
        if (dragListener != null) {
            // Fraction of the open distance, from 0 when closed to 1 when open, e.g. offset 390 of
            // 780 gives 0.5. All of these effects, not only the callbacks, are skipped when no
            // listener is set.
            float f = offset / (float) openOffset;
            //应用对应的视图效果
            applySlideFraction(f);
            dragListener.onSlide(f);
            // status still holds the value from the previous getStatus call, and getStatus here
            // recomputes it, so onClose and onOpen fire only on a change into Close or Open.
            DragStatus pre_status = status;//备份之前的状态
            if(pre_status!= getStatus()&&status==DragStatus.Close){//状态变为关闭
                dragListener.onClose();
            }else if(pre_status!= getStatus()&&status==DragStatus.Open){//状态变为打开
                dragListener.onOpen();
            }

        }
    }
    public void open() {
        open(true);
    }
    public void open(boolean isSmooth) {

        // The smooth path only starts the settle. currentOffset and the effects update through
        // onViewPositionChanged as computeScroll advances the animation.
        if (isSmooth) {
            // 这里的dragHelper相当于一个插值器,根据时间流逝的百分比，计算出当前view的位置
            // 将mainView向右移动 openOffset的距离
            if (dragHelper.smoothSlideViewTo(mainLayout, openOffset,0)) {
                // 导致 view 重绘 这样系统会重新调用 computeScroll 方法去更新界面，达到动画效果
                ViewCompat.postInvalidateOnAnimation(this);
            }
        } else {
            // The immediate path bypasses ViewDragHelper, so it must set currentOffset, the shadow
            // and the effects itself.
            mainLayout.layout(
                    openOffset,
                    0,
                    openOffset + panelWidth,
                    panelHeight);
            currentOffset = openOffset;
            if(shadowEnabled){
                shadowView.layout(currentOffset, 0, currentOffset + panelWidth, panelHeight);
            }
            onOffsetChanged(openOffset);
        }
    }
    public void close() {
        close(true);
    }
    public void close(boolean isSmooth) {

        if (isSmooth) {
            if (dragHelper.smoothSlideViewTo(mainLayout, 0, 0)) {
                ViewCompat.postInvalidateOnAnimation(this);
            }
        } else {
            mainLayout.layout(
                    0,
                    0,
                    panelWidth,
                    panelHeight);
            currentOffset = 0;
            if(shadowEnabled){
                shadowView.layout(currentOffset, 0, currentOffset + panelWidth, panelHeight);
            }
            onOffsetChanged(0);
        }
    }
    /**
     * Posts another animation frame while the settle continues; each continueSettling step moves
     * the view and so triggers onViewPositionChanged.
     */
    @Override
    public void computeScroll() {
        // 持续平滑动画 高频率调用
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()){
            //手指被按下时
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates, so the value can be compared with getGlobalVisibleRect results
                // in onInterceptTouchEvent.
                downX = ev.getRawX();
                break;
            case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                scrollDeltaX=0;//一切终结后，都还原值;
                break;
            case MotionEvent.ACTION_MOVE:
                float currentX = ev.getRawX();
                // Only the first move with a non-zero horizontal change sets the delta, which
                // fixes the gesture's initial direction for the rest of it.
                if(scrollDeltaX==0){//初始化
                    scrollDeltaX+=currentX-downX;
                }
        }
        // The values are recorded before normal dispatch, so onInterceptTouchEvent sees this
        // gesture's values.
        return super.dispatchTouchEvent(ev);
    }

    private class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Returns true only for scrolls with at least as much horizontal as vertical movement, and
         * only while dragging is enabled.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,    float distanceY) {
            //横向滑动的距离不小于纵向滑动的距离且允许拖动时返回true
            return  Math.abs(distanceY) <= Math.abs(distanceX)&&dragEnabled;
        }
    }
    public DragStatus getStatus() {
        // The zero check comes first, so before sizing, when openOffset is still 0, the status
        // reads as Close.
        if (currentOffset == 0) {
            status = DragStatus.Close;
        } else if (currentOffset == openOffset) {
            status = DragStatus.Open;
        } else {
            status = DragStatus.Drag;
        }
        return status;
    }

    public ViewGroup getLeftLayout() {
        return leftLayout;
    }

    public ViewGroup getMainLayout(){
        return mainLayout;
    }
    /**
     * Fixed to true here, so the shadow view is added and the main panel is child 2.
     */
    private boolean shadowEnabled=true;
    private ImageView shadowView;
    private Context context;
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Status bar height, captured for the global layout listener below.
        int title_height=RecordUtils.getStatusBarHeight();
        if(shadowEnabled){
            shadowView = new ImageView(context);
            shadowView.setImageResource(R.drawable.shader_slide_menu);
            LayoutParams shadow_params=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // Inserted at index 1, between menu and main panel, so the FrameLayout draws it above
            // the menu and below the main panel.
            addView(shadowView, 1, shadow_params);
        }
        // The layout must declare the menu LinearLayout first and the SlideContentLLayout second,
        // or these casts throw.
        leftLayout = (LinearLayout) getChildAt(0);
        mainLayout = (SlideContentLLayout) getChildAt(shadowEnabled?2:1);
        // Gives the main panel the status it reads in its own touch handlers.
        mainLayout.setDragLayout(this);
        leftLayout.setClickable(true);
        mainLayout.setClickable(true);
        // 左布局完成布局后，增加其高度并下移相应距离
        leftLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    @SuppressWarnings("deprecation")
                    public void onGlobalLayout() {
                        // The listener removes itself first, so the height change below does not
                        // trigger it again.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            leftLayout.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        } else {
                            leftLayout.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                        }
                        LayoutParams params = (LayoutParams) leftLayout
                                .getLayoutParams();
                        // Grows the menu by the status bar height and shifts it down by the same
                        // amount, e.g. a 72 px status bar on a 1920 px menu gives 1992 px starting
                        // 72 px lower.
                        params.height = (leftLayout.getHeight()+title_height);
                        leftLayout.setLayoutParams(params);
                        leftLayout.setTranslationY(title_height);
                    }
                });

    }
    /**
     * The helper and the gesture detector both see every event, so their internal state stays in
     * step even when a result is discarded.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        //dragHelper是否拦截
        boolean shouldIntercept= dragHelper.shouldInterceptTouchEvent(ev);
        //是否为合格的横向滑动
        boolean isNormalScroll=gestureDetector.onTouchEvent(ev);
        // When open, interception needs both the helper's verdict and a mostly-horizontal scroll.
        if (getStatus() == DragStatus.Open) {
            //两者同等的手势评判标准
            shouldIntercept=shouldIntercept&&isNormalScroll;//只有两者都为真，才可返回true
        }else{
            // When not open in MainAct, visible list rows holding a UISwipeListLayout get first
            // say over horizontal gestures.
            if(getContext() instanceof MainAct){
                UIStickyHeaderExpandableListView lv_main= (UIStickyHeaderExpandableListView) (((MainAct) getContext()).findViewById(R.id.listView));
                for(int i=0;i<lv_main.getChildCount();i++){//遍历可见的listView Item内的UISwipeListLayout
                    View v=lv_main.getChildAt(i);
                    UISwipeListLayout swipeListLayout= (UISwipeListLayout) v.findViewById(R.id.swipeItem);
                    if(swipeListLayout==null){//有可能是空
                        continue;
                    }
                    Rect rect=new Rect();

                    // centerY always lies inside the rect, so only downX is really tested against
                    // the row's horizontal span; the first matching row decides.
                    swipeListLayout.getGlobalVisibleRect(rect);
                    //向左滑动且按下点位于该项内时，直接返回dragHelper的结果
                    if(scrollDeltaX<0&&rect.contains((int)downX, rect.centerY())){
                        // Leftward swipe: the helper's verdict is returned without the
                        // horizontal-scroll check.
                        return shouldIntercept;
                    }else if(scrollDeltaX>0&&rect.contains((int)downX, rect.centerY())&&swipeListLayout.getStatus()==UISwipeListLayout.Status.Open){
                        //向右滑动且该项已打开时，禁止父布局拦截
                        this.requestDisallowInterceptTouchEvent(true);
                        // The request above sets the disallow flag on this layout and its
                        // ancestors, so none of them intercepts for the rest of the gesture and
                        // the open row keeps the events.
                        return shouldIntercept;
                    }

                }
            }
            // Otherwise the same rule applies as when open.
            shouldIntercept=shouldIntercept&&isNormalScroll;
        }
        return shouldIntercept;
    }
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Both panels use the fixed size from onSizeChanged, and the main panel is placed at
        // currentOffset so any relayout keeps the current slide position.
        leftLayout.layout(
                0,
                0,
                panelWidth,
                panelHeight);
        mainLayout.layout(
                currentOffset,
                0,
                currentOffset+panelWidth,
                panelHeight);
        if(shadowEnabled){
            shadowView.layout(currentOffset, 0, currentOffset + panelWidth, panelHeight);
        }
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The main panel's width and the menu's height set the panel size, and the open distance
        // is 78% of that width, e.g. 1080 px gives openOffset 842.
        panelWidth = mainLayout.getMeasuredWidth();//确定了宽高
        panelHeight = leftLayout.getMeasuredHeight();
        openOffset = (int) (panelWidth * 0.78f);
    }
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Any exception from the helper is printed and swallowed rather than propagated out of
        // touch dispatch.
        try{
            // 将触摸事件传递给dragHelper进行处理
            dragHelper.processTouchEvent(e);
        }catch (Exception es){
            es.printStackTrace();
        }
        return false;//不消耗touch事件，需要给下面的touch设置机会
    }
    /**
     * Replaces the default listener from the constructor; passing null turns off every slide
     * effect in onOffsetChanged.
     */
    public void setDragListener(DragListener dragListener) {
        this.dragListener=dragListener;
    }

    /**
     * The flag is read only by the scroll test feeding onInterceptTouchEvent; onTouchEvent still
     * passes events to the helper.
     */
    public void setDrag(boolean enabled) {
        this.dragEnabled=enabled;
        if(enabled){
            // Enabling cancels any drag the helper had in progress, so the next gesture starts
            // fresh.
            dragHelper.cancel();
        }
    }
}
