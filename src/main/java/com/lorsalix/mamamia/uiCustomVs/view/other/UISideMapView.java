/*
 * Custom view that draws a two-colored disc, split left/right or top/bottom with a label in each
 * half, or in mode -1 a filled inner circle with an outer ring. The layout listener works out the
 * text size, half-rects and centered baselines from the view size. It removes itself after the
 * first layout, but onSizeChanged and setSideMode also call it directly, so those values follow
 * changes of size and mode. onDraw chooses the drawing from sideMode, and the setters store a
 * value and request a redraw.
 */
package com.lorsalix.mamamia.uiCustomVs.view.other;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import com.lorsalix.mamamia.R;

public class UISideMapView extends View
{
    private Paint                       paint;
    private Paint.FontMetrics           fontMetrics;
    private RectF                       fullRect;
    private RectF                       topRect;
    private RectF                       bottomRect;
    private RectF                       leftRect;
    private RectF                       rightRect;
    private float                       topBaselineY;
    private float                       bottomBaselineY;
    private float                       leftBaselineY;
    private float                       rightBaselineY;
    /**
     * Defaults kept when the XML attributes are absent. In mode -1, leftBgClr fills the inner
     * circle and rightBgClr colors the ring.
     */
    private int                         leftBgClr       = Color.LTGRAY;
    private int                         rightBgClr      = Color.DKGRAY;
    private int                         leftTxtClr      = Color.BLACK;
    private int                         rightTxtClr     = Color.BLACK;
    private String                      leftTxt         = "";
    private String                      rightTxt        = "";

    /**
     * 1 splits left and right, 0 splits top and bottom, and -1 draws circles; any other value
     * draws nothing.
     */
    private int                         sideMode        = 1;

    /**
     * Kept in a field so onSizeChanged and setSideMode can rerun the same computation.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public UISideMapView(Context context) { super(context); initAttrs(context, null); }

    public UISideMapView( Context context, AttributeSet attrs )
    {
        super(context, attrs);
        initAttrs(context, attrs);
    }

    public UISideMapView( Context context, AttributeSet attrs, int defStyle )
    {
        super(context, attrs, defStyle);
        initAttrs(context, attrs);
    }

    private void initAttrs( Context context, AttributeSet attrs )
    {
        paint = new Paint( Paint.ANTI_ALIAS_FLAG );

        fullRect = new RectF();

        topRect = new RectF();
        bottomRect = new RectF();
        leftRect = new RectF();
        rightRect = new RectF();

        //初始化属性
        TypedArray attrsArr = context.obtainStyledAttributes(attrs, R.styleable.UISideMapView);
        // An absent or empty attribute falls back to "L" or "R".
        leftTxt = TextUtils.isEmpty( attrsArr.getString( R.styleable.UISideMapView_leftTxt ) ) ?
                "L" : attrsArr.getString( R.styleable.UISideMapView_leftTxt );
        leftBgClr = attrsArr.getColor( R.styleable.UISideMapView_leftBgClr, leftBgClr );
        leftTxtClr = attrsArr.getColor( R.styleable.UISideMapView_leftTxtClr, leftTxtClr );

        rightTxt = TextUtils.isEmpty( attrsArr.getString( R.styleable.UISideMapView_rightTxt ) ) ?
                "R" : attrsArr.getString( R.styleable.UISideMapView_rightTxt );
        rightBgClr = attrsArr.getColor( R.styleable.UISideMapView_rightBgClr, rightBgClr );
        rightTxtClr = attrsArr.getColor( R.styleable.UISideMapView_rightTxtClr, rightTxtClr );

        // Read as an int, and defaults to 1.
        sideMode = attrsArr.getInt( R.styleable.UISideMapView_sideMode,sideMode );
        attrsArr.recycle();

        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout()
            {
                //先去除之前的监听，再重新计算绘制的需要
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
                    getViewTreeObserver().removeOnGlobalLayoutListener( this );
                else
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // Circle mode needs no text metrics or half-rects, so those are left as they were.
                if (sideMode == -1)
                {
                    invalidate();
                    return;
                }

                int w = getWidth();
                int h = getHeight();

                // Half of 90% of the shorter side: a 200x100 view gets text size 45.
                paint.setTextSize( ( Math.min( w, h ) * 0.90f ) / 2.0f );
                paint.setTextAlign( Paint.Align.CENTER );
                fontMetrics = paint.getFontMetrics();

                fullRect.set( 0, 0, w, h );

                // The halves are computed in floats, so an odd size splits at .5.
                topRect.set( 0, 0, w, h / 2.0f );
                bottomRect.set( 0, h / 2.0f, w, h );
                leftRect.set( 0, 0, w / 2.0f, h );
                rightRect.set( w / 2.0f, 0, w, h );

                //绘制出来是正中间的
                topBaselineY = topRect.centerY() - ( fontMetrics.top + fontMetrics.bottom ) / 2.0f;
                // Subtracting the mean of the top and bottom metrics centers the glyph box on each
                // rect's center. For a 100-high view the top rect spans 0 to 50, with its center
                // at 25.
                bottomBaselineY = bottomRect.centerY() - ( fontMetrics.top + fontMetrics.bottom ) / 2.0f;
                leftBaselineY = leftRect.centerY() - ( fontMetrics.top + fontMetrics.bottom ) / 2.0f;
                rightBaselineY = rightRect.centerY() - ( fontMetrics.top + fontMetrics.bottom ) / 2.0f;

                invalidate();
            }
        };
        this.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public int getLeftBgClr()
    {
        return leftBgClr;
    }

    public String getLeftTxt()
    {
        return leftTxt;
    }

    public int getLeftTxtClr()
    {
        return leftTxtClr;
    }

    public int getRightBgClr()
    {
        return rightBgClr;
    }

    public String getRightTxt()
    {
        return rightTxt;
    }

    public int getRightTxtClr()
    {
        return rightTxtClr;
    }

    public int getSideMode()
    {
        return sideMode;
    }

    @Override
    protected void onSizeChanged( int w, int h, int oldw, int oldh )
    {
        super.onSizeChanged( w, h, oldw, oldh );
        // Recomputes the metrics for the new size even after the listener has removed itself from
        // the tree observer.
        layoutListener.onGlobalLayout();
    }

    @Override
    protected void onDraw( Canvas canvas )
    {
        super.onDraw( canvas );
        int w = getWidth();
        int h = getHeight();
        // The texts are reloaded from string resources on every draw, replacing any value set from
        // attributes or through setLeftTxt and setRightTxt.
        leftTxt = getContext().getResources().getString(R.string.summary_chart_side_left);
        rightTxt = getContext().getResources().getString(R.string.summary_chart_side_right);
        switch ( sideMode )
        {
            case -1:
                //内圆
                paint.setStyle( Paint.Style.FILL );
                paint.setColor( leftBgClr );
                // Radii use the longer side. For a 200x200 view the fill radius is 82, and the
                // ring, drawn at radius 95 with stroke width 5, covers 92.5 to 97.5.
                canvas.drawCircle(w / 2.0f, h / 2.0f, 0.82f * (Math.max(w, h) / 2.0f), paint);
                //绘制外边圆
                paint.setStyle( Paint.Style.STROKE );
                paint.setStrokeWidth( 0.05f * ( Math.max( w, h ) / 2.f ) );
                paint.setColor( rightBgClr );
                canvas.drawCircle( w / 2.0f, h / 2.0f, Math.max(w, h)*0.95f / 2.0f, paint );
                break;
            case 1:
                //左右模式
                paint.setStyle( Paint.Style.FILL );
                paint.setColor( rightBgClr );
                // Angles run clockwise from 3 o'clock, so start 270 with sweep 180 covers the
                // right half and start 90 the left half; useCenter true makes filled half-discs.
                canvas.drawArc( fullRect, 270, 180, true, paint );
                paint.setColor( leftBgClr );
                canvas.drawArc( fullRect, 90, 180, true, paint );

                paint.setColor( rightTxtClr );
                canvas.drawText( rightTxt, rightRect.centerX(), rightBaselineY, paint );

                paint.setColor( leftTxtClr );
                canvas.drawText( leftTxt, leftRect.centerX(), leftBaselineY, paint );
                break;

            case 0:
                //上下模式
                paint.setStyle( Paint.Style.FILL );
                paint.setColor( rightBgClr );
                // 0 to 180 covers the bottom half and 180 to 360 the top, so the right colors go
                // below and the left colors above.
                canvas.drawArc( fullRect, 0, 180, true, paint );
                paint.setColor( leftBgClr );
                canvas.drawArc( fullRect, 180, 180, true, paint );

                paint.setColor( rightTxtClr );
                canvas.drawText( rightTxt, bottomRect.centerX(), bottomBaselineY, paint );

                paint.setColor( leftTxtClr );
                canvas.drawText( leftTxt, topRect.centerX(), topBaselineY, paint );
                break;
        }
    }

    public void setLeftBgClr( int leftBgClr )
    {
        this.leftBgClr = leftBgClr;
        invalidate();
    }

    public void setLeftTxt( String leftTxt )
    {
        this.leftTxt = leftTxt;
        invalidate();
    }

    public void setLeftTxtClr( int leftTxtClr )
    {
        this.leftTxtClr = leftTxtClr;
        invalidate();
    }

    public void setRightBgClr( int rightBgClr )
    {
        this.rightBgClr = rightBgClr;
        invalidate();
    }

    public void setRightTxt( String rightTxt )
    {
        this.rightTxt = rightTxt;
        invalidate();
    }

    public void setRightTxtClr( int rightTxtClr )
    {
        this.rightTxtClr = rightTxtClr;
        invalidate();
    }

    public void setSideMode( int sideMode )
    {
        this.sideMode = sideMode;
        // Recomputes the layout values for the new mode before the redraw. Font metrics and rects
        // are filled only for modes other than -1.
        layoutListener.onGlobalLayout();
        invalidate();
    }
}
