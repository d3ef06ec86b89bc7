/*
 * Segmented radio group whose buttons get themed, corner-shaped backgrounds from ThemeDrawables,
 * with colors that animate when the selection changes. The theme colors are read once, from the
 * theme chosen by THEME_ID in SettingsStore. Each new checked id cancels any running animation,
 * starts a 220 ms one that redraws every button on each frame, and tells the listeners right away.
 * When the animation ends, animTarget takes the new id and the unchecked buttons get a state
 * drawable. lastSelected and animTarget together then decide each button's colors during the next
 * transition.
 */
package com.lorsalix.mamamia.uiCustomVs.view.other;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.dialogs.ThemeDrawables;
import com.lorsalix.mamamia.dialogs.ThemeDrawables.CornerStyle;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class UIRadioGroup extends RadioGroup
{
    /**
     * Receives each accepted checked id, including -1 when the selection is cleared after one was
     * made.
     */
    public interface SelectionListener
    {
        public void onSelected( int id );
    }

    private ArrayList<SelectionListener> listeners       = new ArrayList<>();
    private int                         normalColor;
    private int                         selectedColor;
    /**
     * normalClr and strokeClr are both read from themeMainColor; setStrokeClr changes only
     * strokeClr.
     */
    private int                         normalClr;
    private int                         strokeClr;
    private int                         normalTxtClr;
    private int                         selectedTxtClr;
    private ObjectAnimator              animator;
    /**
     * Taken by every animation frame and by the end pass, so both rebuild backgrounds under the
     * same lock.
     */
    private ReentrantLock              lock            = new ReentrantLock();
    /**
     * Id whose animation last reached its end; -1 until the first animation ends.
     */
    private int                         animTarget      = -1;
    private int                         lastSelected    = -1;
    /**
     * Passed to every corner drawable and used for the overlap shift in onFinishInflate.
     */
    private int                         strokeWidth     = 2;

    public UIRadioGroup( Context context )
    {
        super(context, null);
    }

    public UIRadioGroup(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    private void initView()
    {
        // Defaults to AppThemePurple here, and the colors are read through the AppMain instance
        // rather than the view's context.
        int themeId = SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
        TypedArray array = AppMain.getInstance().obtainStyledAttributes( themeId, R.styleable.ThemeAttrs);
        normalColor = array.getColor(R.styleable.ThemeAttrs_surfaceColor, 0);
        selectedColor = array.getColor(R.styleable.ThemeAttrs_pressedRowColor, 0);
        normalClr = array.getColor(R.styleable.ThemeAttrs_themeMainColor, 0);
        strokeClr = array.getColor(R.styleable.ThemeAttrs_themeMainColor, 0);
        normalTxtClr = array.getColor(R.styleable.ThemeAttrs_textAndIconColorHaveBg, 0);
        selectedTxtClr = array.getColor(R.styleable.ThemeAttrs_tabTextColor, 0);
        array.recycle();

        setOnCheckedChangeListener( new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, final int checkedId)
            {
                // Repeated reports of the same id are ignored, so the animation does not restart
                // and listeners hear each selection once. Because lastSelected starts at -1, a
                // report of -1 (no selection) is ignored until something has been selected.
                if( lastSelected == checkedId )
                    return;
                // lastSelected changes here, at once, while animTarget changes only inside the
                // callback below. setDrawablesAndTextColor relies on both to pick each button's
                // colors.
                lastSelected = checkedId;

                if( animator != null )
                {
                    // Cancelling a started ValueAnimator also runs its end callback, so animTarget
                    // takes the id that the old animator was started for.
                    animator.cancel();
                    animator = null;
                }
                // Used only as a 0-to-1 value source, read in the update listener.
                animator = ObjectAnimator.ofFloat("","",new float[]{0,1});
                animator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate( ValueAnimator animation ) {
                        lock.lock();
                        float f = (Float) animation.getAnimatedValue();
                        setDrawablesAndTextColor( f );
                        lock.unlock();
                    }
                });
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationEnd( Animator animation )
                    {
                        lock.lock();

                        animTarget = checkedId;
                        int childCount = getChildCount();
                        for (int i = 0; i < childCount; i++)
                        {
                            // Every child must be a RadioButton, or this cast throws.
                            RadioButton button = (RadioButton) getChildAt(i);
                            if (!button.isChecked())  //判断不是被选中的
                            {
                                button.setBackgroundDrawable(null);
                                // Corner shape follows position. One child is SINGLE, two are LEFT
                                // and RIGHT, and four give LEFT, CENTRAL, CENTRAL, RIGHT.
                                CornerStyle style = CornerStyle.SINGLE;
                                if (childCount == 1)
                                {
                                    style = CornerStyle.SINGLE;
                                }
                                else if(childCount == 2)
                                {
                                    if (i == 0)
                                        style = CornerStyle.LEFT;
                                    else
                                        style = CornerStyle.RIGHT;
                                }
                                else if (childCount > 2)
                                {
                                    if (i == 0)
                                    {
                                        //第1个
                                        style = CornerStyle.LEFT;
                                    }
                                    else if (i == childCount - 1)
                                    {
                                        //最后1个
                                        style = CornerStyle.RIGHT;
                                    }
                                    else
                                    {
                                        style = CornerStyle.CENTRAL;
                                    }
                                }

                                // Two corner drawables, with normalColor and selectedColor
                                // swapped, are combined by createStateDrawable. The checked button
                                // keeps whatever the last frame set.
                                Drawable drawable = ThemeDrawables.createCornerStyleDrawable(style, strokeWidth, normalColor, selectedColor, strokeClr, 0);
                                drawable = ThemeDrawables.createStateDrawable(
                                        ThemeDrawables.createCornerStyleDrawable(style, strokeWidth, selectedColor, normalColor, strokeClr, 0), drawable);
                                button.setBackgroundDrawable( drawable );
                            }
                        }
                        lock.unlock();
                    }
                    @Override public void onAnimationStart( Animator animation ) { }
                    @Override public void onAnimationCancel( Animator animation ) { }
                    @Override public void onAnimationRepeat( Animator animation ) { }
                });
                // 220 ms with linear progress, so each frame's value equals the share of elapsed
                // time.
                animator.setDuration( 220L );
                animator.setInterpolator( new LinearInterpolator() );
                animator.start();
                // Listeners hear the selection when the animation starts, before animTarget
                // changes.
                notifyListeners( checkedId );
            }
        });
    }

    /**
     * Every listener hears every accepted id; there is no tag filter here.
     */
    private void notifyListeners( int checkedId )
    {
        for( SelectionListener listener : listeners )
            listener.onSelected( checkedId );
    }

    //设置颜色和文字
    private void setDrawablesAndTextColor(float progress)
    {
        // Runs on each frame and from setStrokeClr, and rebuilds every child's background and text
        // color.
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            RadioButton button = (RadioButton) getChildAt(i);
            button.setBackgroundDrawable(null);
            int id = button.getId();
            // Same position rule as in onAnimationEnd; for example, three children give LEFT,
            // CENTRAL, RIGHT.
            CornerStyle style = CornerStyle.SINGLE;
            if(childCount == 1)
            {
                style = CornerStyle.SINGLE;
            }
            else if(childCount == 2)
            {
                if(i == 0)
                    style = CornerStyle.LEFT;
                else
                    style = CornerStyle.RIGHT;
            }
            else if(childCount > 2)
            {
                if (i == 0)
                {
                    //第1个
                    style = CornerStyle.LEFT;
                }
                else if (i == childCount - 1)
                {
                    //最后1个
                    style = CornerStyle.RIGHT;
                }
                else
                {
                    style = CornerStyle.CENTRAL;
                }
            }
            // A button that is neither animTarget nor lastSelected gets the fixed normal style.
            // The animTarget test comes first, so a button that matches both takes that branch.
            if ((id != animTarget) && (id != lastSelected))  //判断是否被选中
            {
                button.setBackgroundDrawable(ThemeDrawables.createCornerStyleDrawable(style, strokeWidth, normalColor, normalClr, strokeClr, 0));
                // Progress is fixed at 0, so these buttons do not change across the frames.
                button.setTextColor(ThemeDrawables.ThemeColors.blendColors(selectedTxtClr, normalTxtClr, 0));
            }
            else
            {
                // Both branches use the live progress, but they give createCornerStyleDrawable and
                // blendColors their colors in different orders.
                if (id == animTarget)
                {
                    button.setBackgroundDrawable(ThemeDrawables.createCornerStyleDrawable(style, strokeWidth, normalClr, normalColor, strokeClr, progress));
                    button.setTextColor(ThemeDrawables.ThemeColors.blendColors(normalTxtClr, selectedTxtClr, progress));
                }
                else
                {
                    button.setBackgroundDrawable(ThemeDrawables.createCornerStyleDrawable(style, strokeWidth, selectedColor, normalClr, strokeClr, progress));
                    button.setTextColor(ThemeDrawables.ThemeColors.blendColors(selectedTxtClr, normalTxtClr, progress));
                }
            }
        }
    }

    public void addListener(SelectionListener listener)
    {
        listeners.add(listener);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        //增加与相邻前一个Button的X轴方向偏移值,重叠显示
        int count = getChildCount();
        // Child i is shifted left by i*strokeWidth/2 pixels. With strokeWidth 2, the third child
        // (i=2) moves by -2, so the strokes of neighbors overlap.
        if (count > 1)
        {
            for (int i = 1; i < count; i++)
            {
                View view = getChildAt(i);
                // Only children present at inflation are shifted. setOptionalCount removes
                // children from the end, so the remaining children keep their index and their
                // shift.
                view.setTranslationX( -   (  i * strokeWidth )   / 2.0f  );
            }
        }
    }

    public void setOptionalCount(int cnt)
    {
        int n = getChildCount();
        if (n > cnt)
        {
            // Remove from the end so that removals do not shift the remaining indices
            for (int i = getChildCount() - 1; i >= 0; i--)
            {
                // This only removes children. With 5 children and cnt 3, indices 4 and 3 go; a cnt
                // at or above the child count removes nothing, and a cnt of 0 removes all.
                if (i > cnt - 1)
                {
                    removeViewAt(i);
                }
            }
        }
    }

    public void setStrokeClr(int color)
    {
        strokeClr = color;
        // Redraws at once with the current value of the running animator, or at full progress 1 if
        // none has started; the cast expects the animated value to be a Float.
        setDrawablesAndTextColor(animator != null ? (Float) animator.getAnimatedValue() : 1f);
    }

}
