/*
 * An ImageView that draws a faint dark tint, then its image scaled about the centre by scale, and
 * then a selection marker in the top-left corner. CHECKED_THIS shrinks the image to 70% and draws
 * a filled theme-colour circle with a white check mark. CHECKED_OTHER keeps full size and draws a
 * light-grey ring, and CHECKED_NONE draws no marker. setMode either animates the scale over 200 ms
 * or snaps to it.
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
import android.widget.ImageView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.dialogs.ThemeDrawables;

public class UIThumbImgV extends ImageView {
    /**
     * 1.0 at rest for CHECKED_NONE and CHECKED_OTHER, 0.7 for CHECKED_THIS; it is only changed by
     * setMode.
     */
    private float   scale   =   1.0f;
    private int     radius  =   RecordUtils.dpToPx( AppMain.getInstance(), 10.0f );
    private CheckMode mode  =   CheckMode.CHECKED_NONE;
    private Paint           paint;
    private Path            path;

    public enum CheckMode {
        CHECKED_THIS(0),
        CHECKED_NONE(1),
        CHECKED_OTHER(2);

        int value;
        CheckMode(int v) {
            this.value  =   v;
        }
    }

    public UIThumbImgV( Context context ) {
        super(context);
        initPaint();
    }

    public UIThumbImgV( Context context, AttributeSet attrs ) {
        super(context, attrs);
        initPaint();
    }

    public UIThumbImgV( Context context, AttributeSet attrs, int defStyleAttr ) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }


    private void initPaint() {
        paint   =   new Paint( Paint.ANTI_ALIAS_FLAG );
        path    =   new Path();
    }


    /**
     * In the animated branch, a null or unchanged mode returns early, so repeated calls do not
     * restart the animation.
     */
    public void setMode( final CheckMode m, boolean animated ) {
        if( animated ) {
            if( mode == m || m == null )
                return;

            mode    =   m;
            Animation animation;
            // Scale runs between fixed ends (1.0 to 0.7 when selecting, 0.7 to 1.0 otherwise), not
            // from the current scale, so CHECKED_NONE to CHECKED_OTHER briefly shrinks and regrows
            // the image.
            if( mode == CheckMode.CHECKED_THIS ) {
                animation   =   new Animation() {
                    @Override
                    protected void applyTransformation( float interpolatedTime, Transformation t ) {
                        super.applyTransformation( interpolatedTime, t );
                        // Example: halfway through, at interpolatedTime 0.5, scale = 1.0 - 0.15 =
                        // 0.85.
                        scale   =   1.0f - 0.3f * interpolatedTime;
                        invalidate();
                    }
                };
            } else {
                animation   =   new Animation() {
                    @Override
                    protected void applyTransformation( float interpolatedTime, Transformation t ) {
                        super.applyTransformation( interpolatedTime, t );
                        scale   =   0.7f + 0.3f * interpolatedTime;
                        invalidate();
                    }
                };
            }
            animation.setDuration( 200 );
            animation.setInterpolator( new LinearInterpolator() );
            startAnimation( animation );
        } else {
            if( mode == m )
                return;

            mode    =   m;
            if( mode == CheckMode.CHECKED_THIS ) {
                scale   =   0.7f;
            } else {
                scale   =   1.0f;
            }
            invalidate();
        }
    }

    public CheckMode getCheckMode() {
        return mode;
    }


    @Override
    protected void onDraw( Canvas canvas ) {
        // The 0x12 alpha black tint covers the whole view before scaling, so it stays visible
        // around a shrunken image.
        canvas.drawColor( 0x12000000 );
        canvas.save();
        // Scaling is about the view centre; getWidth() / 2 and getHeight() / 2 are integer
        // divisions.
        canvas.scale( scale, scale, getWidth() / 2, getHeight() / 2 );
        super.onDraw( canvas );
        // Restoring here keeps the marker drawn below at full size whatever the image scale.
        canvas.restore();

        float   strokeWidth;
        strokeWidth =   radius * 0.195f;

        switch( mode ) {
            case CHECKED_THIS:
                paint.setColor( ThemeDrawables.ThemeColors.getPrimaryColor() );
                paint.setStyle( Paint.Style.FILL );
                // The marker circle is centred at (2 * radius, 2 * radius), e.g. (20 dp, 20 dp)
                // for the default 10 dp radius.
                canvas.drawCircle( radius * 2, radius * 2, radius, paint );

                paint.setStyle( Paint.Style.STROKE );
                paint.setStrokeWidth( strokeWidth );
                paint.setColor( Color.WHITE );

                path.reset();
                // Example with radius 20 px: the check mark runs through (28, 40), (38, 49) and
                // (54, 30).
                path.moveTo( radius * 1.4f, radius * 2.0f );
                path.lineTo( radius * 1.9f, radius * 2.45f );
                path.lineTo( radius * 2.7f, radius * 1.5f );

                canvas.drawPath( path, paint );
                break;

            case CHECKED_OTHER:
                paint.setColor( Color.LTGRAY );
                paint.setStyle( Paint.Style.STROKE );
                paint.setStrokeWidth( strokeWidth );

                canvas.drawCircle( radius * 2, radius * 2, radius, paint );
                break;
        }
    }
}
