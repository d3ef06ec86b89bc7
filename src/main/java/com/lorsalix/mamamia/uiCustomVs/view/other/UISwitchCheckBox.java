/*
 * Draws an iOS-style on/off switch on top of a CheckBox. The track is the view background, a pill
 * whose fill and stroke colours are blended by progress. The thumb is a circle drawn in onDraw at
 * thumbX. All geometry is computed once, in the first global-layout callback, from the measured
 * width and height. That same callback installs the checked-change listener, so check changes made
 * before the first layout neither animate nor notify. After that, each change animates progress
 * linearly toward 0 or 1 over 180 ms, recomputes thumbX and the background on every frame under
 * stateLock, and then tells every registered OnToggleListener.
 */
package com.lorsalix.mamamia.uiCustomVs.view.other;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.dialogs.ThemeDrawables;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class UISwitchCheckBox extends CheckBox {
    /**
     * One dp in pixels, computed once per class load from the application instance; it is the gap
     * kept between the thumb and each edge of the view.
     */
    private static final int    borderPx                    = RecordUtils.dpToPx( AppMain.getInstance(), 1.0f );

    //仿IOS的开关
    private float               progress                    = 0.0f;
    /**
     * Starts at 0 until the first layout; after that it stays between borderPx + thumbRadius
     * (unchecked) and width - borderPx - thumbRadius (checked).
     */
    private float               thumbX                      ;               //转轮的X坐标
    private float               thumbRadius                 ;               //转轮的半径
    /**
     * Distance the thumb centre travels between the two ends; thumbX = trackLength * progress +
     * borderPx + thumbRadius maps progress 0..1 onto it.
     */
    private float               trackLength                 ;               //转轨的长度
    private ArrayList <OnToggleListener> toggleListeners    =   new ArrayList <>();
    /**
     * Held while progress, thumbX and the background are changed together, both in the layout
     * callback and in each animation frame.
     */
    private ReentrantLock       stateLock                   =   new ReentrantLock();
    private Paint               paint                       =   new Paint(Paint.ANTI_ALIAS_FLAG);

    private int uncheckedTrackStrokeColor =   ThemeDrawables.ThemeColors.getPrimaryColor();
    private int checkedTrackStrokeColor   =   ThemeDrawables.ThemeColors.getColorEighth();

    private int uncheckedTrackFillColor   =   ThemeDrawables.ThemeColors.getPrimaryColor();
    private int checkedTrackFillColor     =   ThemeDrawables.ThemeColors.getColorNinth();

    private int uncheckedThumbColor     =   ThemeDrawables.ThemeColors.getColorSixth();
    private int checkedThumbColor       =   ThemeDrawables.ThemeColors.getColorEighth();

    /**
     * Listeners are called in the order they were added, with the new checked state.
     */
    private void notifyToggled( boolean checked ) {
        for( OnToggleListener l : toggleListeners ) {
            l.onToggled( checked );
        }
    }

    /**
     * Geometry needs real view sizes, which are only known after layout, so all setup is deferred
     * to a one-shot global-layout callback.
     */
    private void initView() {
        getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 移除 GlobalListener，防止多次调用
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
                    // The listener removes itself first so later layout passes do not recompute
                    // geometry or install a second checked-change listener.
                    getViewTreeObserver().removeOnGlobalLayoutListener( this );
                } else {
                    getViewTreeObserver().removeGlobalOnLayoutListener( this );
                }

                int viewWidth   =   getWidth();
                int viewHeight  =   getHeight();

                // Example: a 100x50 px view with borderPx 2 gives thumbRadius (50 - 4) / 2 = 23.
                thumbRadius =   (viewHeight - borderPx * 2) / 2.0f;
                thumbX      =   thumbRadius + thumbRadius;
                // With the same numbers, trackLength = 100 - 4 - 46 = 50, so the thumb centre runs
                // from x = 25 to x = 75.
                trackLength =   viewWidth - borderPx * 2 - thumbRadius * 2;

                stateLock.lock();

                // The switch snaps to its current checked state without animation, so a view
                // created already checked starts with the thumb on the right.
                if( isChecked() ) {
                    progress    =   1.0f;
                    thumbX      =   viewWidth - borderPx - thumbRadius;
                } else {
                    progress    =   0.0f;
                    thumbX      =   borderPx + thumbRadius;
                }
                applyBackground( viewHeight );
                invalidate();

                stateLock.unlock();

                // Installed only after geometry exists, because the animation frames below depend
                // on trackLength, thumbRadius and the captured viewHeight.
                setOnCheckedChangeListener( new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                        ObjectAnimator animator   =   null;
                        // Each animation starts from the current progress, so toggling back
                        // mid-animation reverses from where the thumb is instead of jumping to an
                        // end.
                        if( isChecked ) {
                            animator    =   ObjectAnimator.ofFloat( "", "", new float[ ] {progress, 1.0f} );
                        } else {
                            animator    =   ObjectAnimator.ofFloat( "", "", new float[ ] {progress,  0.0f} );
                        }
                        animator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate( ValueAnimator valueAnimator ) {
                                stateLock.lock();

                                progress    =   (Float)valueAnimator.getAnimatedValue();
                                applyBackground( viewHeight );
                                // Example with the numbers above: at progress 0.5, thumbX = 50 *
                                // 0.5 + 2 + 23 = 50, the centre of the view.
                                thumbX      =   trackLength * progress + borderPx + thumbRadius;
                                invalidate();
                                stateLock.unlock();
                            }
                        });
                        animator.setDuration( 180L );
                        animator.setInterpolator( new LinearInterpolator() );
                        animator.start();

                        // Listeners are told as soon as the animation is started, not when it
                        // finishes.
                        notifyToggled( isChecked );
                    }
                });
            }
        });
    }


    /**
     * Builds a new rounded-rect drawable on every call; a corner radius of half the height rounds
     * the ends into a pill. Both colours are blended between their checked and unchecked values by
     * progress.
     */
    private void applyBackground( final int height ) {
        int fillColor       =   ThemeDrawables.ThemeColors.blendColors( checkedTrackFillColor, uncheckedTrackFillColor, progress );
        int strokeColor     =   ThemeDrawables.ThemeColors.blendColors( checkedTrackStrokeColor, uncheckedTrackStrokeColor, progress );
        setBackgroundDrawable(
                ThemeDrawables.createStrokedRoundRect(
                        ThemeDrawables.strokeWidth, height / 2.0f, strokeColor, fillColor ) );
    }


    public UISwitchCheckBox( Context context ) {
        super( context );
        initView();
    }

    public UISwitchCheckBox( Context context, AttributeSet attrs ) {
        super( context, attrs );
        initView();
    }

    public UISwitchCheckBox( Context context, AttributeSet attrs, int defStyleAttr ) {
        super(context, attrs, defStyleAttr);
        initView();
    }


    /**
     * No duplicate check is made, so a listener added twice is called twice per toggle.
     */
    public void addToggleListener( OnToggleListener l ) {
        toggleListeners.add( l );
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // The thumb colour is blended by the same progress as the track, so it changes colour
        // while it slides.
        int x   =   ThemeDrawables.ThemeColors.blendColors( checkedThumbColor, uncheckedThumbColor, progress );
        paint.setColor( x );
        canvas.drawCircle( thumbX, getHeight() / 2.0f, thumbRadius, paint );
    }


    /**
     * Callback receiving the new checked state once the switch animation has begun.
     */
    public interface OnToggleListener {
        public void onToggled( boolean checked );
    }
}
