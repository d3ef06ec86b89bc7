/*
 * Text display that cross-fades from its previous text to its new text, using two stacked,
 * centered TextViews in a FrameLayout. setText moves the current string into prevText and starts a
 * 260 ms animation. On each frame, applyAnimationFrame reads the animator fraction and sets both
 * views' text and color from txtColor and the theme's pressedRowColor. The views' text and colors
 * change only inside those frames, and the previous text is dropped when the fraction reaches 1.
 */
package com.lorsalix.mamamia.uiCustomVs.view.other;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.dialogs.ThemeDrawables;

public class UIFadeTextView extends FrameLayout
{
    /**
     * Both strings reach the screen only through applyAnimationFrame; they start empty.
     */
    private String                        prevText        = "";
    private String                        currText        = "";
    private float                         textSize;
    private int                           txtColor;
    /**
     * Read from the theme chosen by THEME_ID in SettingsStore, and read again by setTxtClr.
     */
    private int                           themeTxtColor;
    private TextView                      prevTextView;
    private TextView                      currTextView;
    /**
     * Null until the first setText; applyAnimationFrame is reached only through its update
     * listener, so it never sees null here.
     */
    private ObjectAnimator                animator        = null;


    private int                           typefaceStyle = Typeface.NORMAL;

    /**
     * This constructor has no attribute set, so the default attribute values are used.
     */
    public  UIFadeTextView(Context context) {
        super(context);
        initAttrs(context, null);
    }

    public UIFadeTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initAttrs(context, attrs);
    }

    public UIFadeTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initAttrs(context, attrs);
    }

    private void applyAnimationFrame() {
        // Uses the animator's fraction, not its animated value.
        float progress = animator.getAnimatedFraction();

        // The same two colors go to blendColors in opposite orders for the old view and the new
        // view.
        int prevTextColor = ThemeDrawables.ThemeColors.blendColors(txtColor, themeTxtColor, progress);
        int curTextColor = ThemeDrawables.ThemeColors.blendColors(themeTxtColor, txtColor, progress);

        if (prevText == null)
        {
            prevText = "";
        }

        // At the last frame the old text is cleared, so only the current text stays visible.
        if (progress == 1.0f)
        {
            prevText = "";
        }
        prevTextView.setText(prevText);
        prevTextView.setTextColor(prevTextColor);

        if (currText == null)
        {
            currText = "";
        }
        currTextView.setText(currText);
        currTextView.setTextColor(curTextColor);
    }

    private void initAttrs(Context context, AttributeSet attrs)
    {
        // attrs is null from the one-argument constructor; the defaults are then a transparent
        // color and size 12.
        TypedArray attrsArr = context.obtainStyledAttributes(attrs, R.styleable.UIFadeTextView);
        txtColor = attrsArr.getColor(R.styleable.UIFadeTextView_txtColor, Color.TRANSPARENT);
        textSize = attrsArr.getFloat(R.styleable.UIFadeTextView_txtSize, 12f);
        attrsArr.recycle();

        attrsArr = context.obtainStyledAttributes(SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemeBlue), R.styleable.ThemeAttrs);
        themeTxtColor = attrsArr.getColor(R.styleable.ThemeAttrs_pressedRowColor, Color.TRANSPARENT);
        attrsArr.recycle();

        prevTextView = new TextView( getContext() );
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        prevTextView.setLayoutParams(params);
        // prevTextView is added first, so currTextView is drawn above it.
        this.addView( prevTextView );

        currTextView = new TextView( getContext() );
        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        currTextView.setLayoutParams(params);
        this.addView( currTextView );

        prevTextView.setTextSize( textSize );
        currTextView.setTextSize( textSize );

        prevTextView.setTypeface( null, typefaceStyle );
        currTextView.setTypeface( null, typefaceStyle );
    }

    /**
     * Returns what the current view shows. That text updates only on animation frames, so right
     * after setText this can still return the earlier text.
     */
    public CharSequence getText()
    {
        if( currTextView != null )
            return currTextView.getText();
        return "";
    }

    public void setText( CharSequence text )
    {
        prevText = currText;
        // text must not be null, because toString() is called on it.
        currText = text.toString();

        //依据是否已经开始了动画的情况来建立新的动画
        if( animator == null )
        {
            animator =  ObjectAnimator.ofFloat("","",new float[]{0, 1});
        }
        else
        {
            // A running fade is cancelled, and its fraction becomes the start value of the new
            // animator.
            float progress = animator.getAnimatedFraction();
            animator.cancel();
            animator = null;
            animator = ObjectAnimator.ofFloat("", "", new float[]{progress, 1});
        }
        animator.setDuration( 260L );
        animator.setInterpolator(new Interpolator() {
            @Override
            public float getInterpolation(float input) {
                // Cubic ease-out, (x-1)^3+1. An input of 0.5 gives -0.125+1 = 0.875, so most of
                // the change happens early.
                float shifted = input - 1.0f;
                return shifted * (shifted * shifted) + 1.0f;
            }
        });
        // Each new animator gets its own listener; the cancelled one is dropped along with its
        // listener.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate( ValueAnimator animation ) {
                applyAnimationFrame();
            }
        });
        animator.start();
    }

    public void setTextSize( float size )
    {
        textSize = size;
        prevTextView.setTextSize( textSize );
        currTextView.setTextSize( textSize );
    }

    /**
     * Stores the new color and reads the theme color again, but the text views pick them up only
     * on the next animation frame.
     */
    public void setTxtClr( int color )
    {
        txtColor = color;
        TypedArray ta = getContext().obtainStyledAttributes( SettingsStore.getInstance().getInt("THEME_ID",R.style.AppThemeBlue) , R.styleable.ThemeAttrs );
        themeTxtColor = ta.getColor ( R.styleable.ThemeAttrs_pressedRowColor, Color.TRANSPARENT );
        ta.recycle();
    }

    public void setTxtGravity( int gravity )
    {
        prevTextView.setGravity( gravity );
        currTextView.setGravity( gravity );
    }

    /**
     * Kept in typefaceStyle as well; a null typeface means the default family with this style.
     */
    public void setTypeface( int typefaceStyle )
    {
        this.typefaceStyle = typefaceStyle;
        prevTextView.setTypeface( null,typefaceStyle );
        currTextView.setTypeface( null,typefaceStyle );
    }
}
