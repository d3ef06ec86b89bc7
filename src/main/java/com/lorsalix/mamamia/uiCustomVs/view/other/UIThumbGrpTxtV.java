/*
 * A TextView that can draw a selection marker at its left edge and shift its text right to make
 * room for it. In CHECKED_THIS mode it draws a filled theme-colour circle with a white check mark.
 * In CHECKED_ENABLE it draws a light-grey ring, and in CHECKED_DISABLE it draws no marker. In
 * every mode the text is drawn translated by offsetX, which rests at 0 for CHECKED_DISABLE and at
 * thumbSize otherwise. setMode either sets offsetX directly or animates it over 200 ms.
 */
package com.lorsalix.mamamia.uiCustomVs.view.other;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.dialogs.ThemeDrawables;

public class UIThumbGrpTxtV extends TextView {
    /**
     * 40 dp in pixels: how far the text moves right while a marker is shown.
     */
    private static final int thumbSize      =   RecordUtils.dpToPx(AppMain.getInstance(), 40.0f);

    private int offsetX     =   0;
    /**
     * Marker circles are centred at x = 2 * radius, so with 10 dp they span 10 to 30 dp, inside
     * the 40 dp the text moves aside.
     */
    private int radius      =   RecordUtils.dpToPx(AppMain.getInstance(), 10.0f);
    private Paint paint;
    private ThumbMode mode  =   ThumbMode.CHECKED_DISABLE;

    public enum ThumbMode {
        CHECKED_THIS(0),
        CHECKED_ENABLE(1),
        CHECKED_DISABLE(2);

        int value;
        ThumbMode(int v) {
            this.value  =   v;
        }
    };

    private Path path   =   new Path();

    public UIThumbGrpTxtV( Context context ) {
        super(context);
        initPaint();
    }

    public UIThumbGrpTxtV( Context context, AttributeSet attrs ) {
        super(context, attrs);
        initPaint();
    }

    public UIThumbGrpTxtV( Context context, AttributeSet attrs, int defStyleAttr ) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }


    private void initPaint() {
        paint   =   new Paint( Paint.ANTI_ALIAS_FLAG );
    }



    /**
     * A null mode is ignored; unlike the image variant, setting the current mode again still
     * replays the animation.
     */
    public void setMode( final ThumbMode m, boolean animated ) {
        if( m == null )
            return;

        if( animated ) {
            mode    =   m;
            Animation   animation;
            // Both animations run between fixed ends (thumbSize to 0, or 0 to thumbSize), so
            // switching between the two marker modes slides the text in again from 0.
            if( m == ThumbMode.CHECKED_DISABLE ) {
                animation   =   new Animation() {
                    @Override
                    protected void applyTransformation( float interpolatedTime, Transformation t ) {
                        super.applyTransformation( interpolatedTime, t );
                        // Example: with thumbSize 120 px and interpolatedTime 0.25, offsetX =
                        // (int) (120 * 0.75) = 90.
                        offsetX =   (int) (thumbSize * (1 - interpolatedTime));
                        invalidate();
                    }
                };
            } else {
                animation   =   new Animation() {
                    @Override
                    protected void applyTransformation( float interpolatedTime, Transformation t ) {
                        super.applyTransformation( interpolatedTime, t );
                        offsetX =   (int) (thumbSize * interpolatedTime);
                        invalidate();
                    }
                };
            }
            animation.setDuration( 200 );
            animation.setInterpolator( new LinearInterpolator() );
            startAnimation( animation );
        } else {
            mode    =   m;
            if( mode == ThumbMode.CHECKED_DISABLE ) {
                offsetX     =   0;
            } else {
                offsetX     =   thumbSize;
            }
            invalidate();
        }
    }

    @Override
    protected void onDraw( Canvas canvas ) {
        float   strokeWidth;
        // Stroke scales with the marker, e.g. radius 30 px gives a 5.85 px stroke for the ring and
        // check mark.
        strokeWidth =   radius * 0.195f;

        switch( mode ) {
            case CHECKED_THIS:
                paint.setColor( ThemeDrawables.ThemeColors.getPrimaryColor() );
                paint.setStyle( Paint.Style.FILL );
                // The filled circle is centred vertically on the view; getHeight() / 2 is integer
                // division, so odd heights round down.
                canvas.drawCircle( radius * 2, getHeight() / 2, radius, paint );

                paint.setStyle( Paint.Style.STROKE );
                paint.setStrokeWidth( strokeWidth );
                paint.setColor( Color.WHITE );

                // The check mark points for a 10px radius are (14, 0), (19, 4.5) and (27, -5)
                // relative to the circle's vertical centre, all scaled from radius.
                path.reset();
                path.moveTo( radius * 1.4f, getHeight() / 2 );
                path.lineTo( radius * 1.9f, getHeight() / 2 + radius * 0.45f );
                path.lineTo( radius * 2.7f, getHeight() / 2 - radius * 0.5f );
                canvas.drawPath( path, paint );

                canvas.save();
                // Only the text is shifted; the marker drawn above stays at the left edge.
                canvas.translate( offsetX, 0 );
                super.onDraw( canvas );
                canvas.restore();
                break;

            case CHECKED_ENABLE:
                paint.setColor( Color.LTGRAY );
                paint.setStyle( Paint.Style.STROKE );
                paint.setStrokeWidth( strokeWidth );

                // This ring is centred at y = 2 * radius from the top rather than at half the view
                // height.
                canvas.drawCircle( radius * 2, radius * 2, radius, paint );
                canvas.save();
                canvas.translate( offsetX, 0 );
                super.onDraw( canvas );
                canvas.restore();
                break;

            case CHECKED_DISABLE:
                canvas.save();
                canvas.translate( offsetX, 0 );
                super.onDraw( canvas );
                canvas.restore();
                break;
        }
    }
}
