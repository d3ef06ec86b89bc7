/*
 * Check box whose background is rebuilt through ThemeDrawables from two theme colors, animated
 * over 180 ms each time the checked state flips. The theme id stored in SettingsStore picks the
 * stroke and surface colors once, at construction. A check change starts the animation and at once
 * notifies the registered listeners whose tag is the same object as pendingTarget. A one-shot
 * layout listener draws the first background once the view size is known.
 */
package com.lorsalix.mamamia.uiCustomVs.view.other;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.dialogs.ThemeDrawables;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class UICheckBox extends CheckBox
{
    /**
     * Set by callers before a check change to choose which listeners hear it. It is cleared once a
     * listener matches, but the loop keeps comparing against the tag passed in, so every matching
     * listener is still notified. While it is null, only listeners with a null tag match.
     */
    public    Object                    pendingTarget   = null;
    private   ArrayList<CheckChangeListener> listeners       = new ArrayList<>();
    private   int                       startColor;
    private   int                       endColor;
    /**
     * Held by each animation frame while it rebuilds the background.
     */
    private   ReentrantLock             lock            = new ReentrantLock();

    /**
     * Listener bound to a tag object; notifyListeners compares that tag by identity, not by
     * equals.
     */
    public static abstract class CheckChangeListener
    {
        public  CheckChangeListener( Object tag ) { this.tag = tag; }
        public abstract void onCheckChanged( boolean checked );
        Object                          tag;
    }

    public UICheckBox(Context context) {
        super(context);
        initView();
    }

    public UICheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public UICheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        // Falls back to AppThemeBlue when no THEME_ID is stored; a missing attribute reads as
        // color 0.
        int themeId = SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemeBlue);
        TypedArray array = getContext().obtainStyledAttributes(themeId, R.styleable.ThemeAttrs);
        startColor = array.getColor(R.styleable.ThemeAttrs_strokeColor, 0);
        endColor = array.getColor(R.styleable.ThemeAttrs_surfaceColor, 0);
        array.recycle();

        this.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the animated value is used, read in the update listener below; a fresh
                // animator runs for each state change.
                ObjectAnimator animator =  ObjectAnimator.ofFloat("", "", new float[]{0.0f, 1.0f});
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate( ValueAnimator animation ) {
                        lock.lock();
                        float f = (Float) animation.getAnimatedValue();
                        // Progress runs from 0 to 1 linearly over 180 ms, and isChecked() inside
                        // updateBackground picks the order of the two colors.
                        updateBackground(startColor,endColor,f);
                        lock.unlock();
                    }
                });
                animator.setDuration( 180L );
                animator.setInterpolator( new LinearInterpolator() );
                animator.start();
                // Listeners hear the change as soon as the animation starts, not when it ends.
                notifyListeners( isChecked, pendingTarget );
            }
        });

        // The background radius depends on the view size, which is only known
        // once the view has been laid out, so the first update happens here.
        this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                updateBackground(startColor, endColor, 1);
            }
        });
    }

    private void notifyListeners( boolean checked, Object tag )
    {
        for( CheckChangeListener listener : listeners )
        {
            // Reference comparison: two equal but distinct tag objects do not match.
            if( listener.tag == tag )
            {
                    listener.onCheckChanged( checked );
                    pendingTarget = null;
            }
        }
    }

    /**
     * Also stores the given colors, so later animation frames use them. The radius is half the
     * longer side, so a 48x40 view gives 24; before layout both sides are 0 and the radius is 0.
     */
    public void updateBackground(int startColor, int endColor, float progress){
        this.startColor = startColor;
        this.endColor = endColor;
        float radius = Math.max(getWidth(), getHeight()) / 2.0f;
        Drawable drawable;
        // The checked and unchecked states pass the two colors in swapped order.
        if (isChecked()){
            drawable = ThemeDrawables.createStrokedBackground( true, endColor, startColor, progress, radius);
        } else {
            drawable = ThemeDrawables.createStrokedBackground( false, startColor, endColor, progress, radius);
        }
        setBackgroundDrawable(drawable);
    }

    public void addListener( CheckChangeListener listener )
    {
        listeners.add( listener );
    }
}
