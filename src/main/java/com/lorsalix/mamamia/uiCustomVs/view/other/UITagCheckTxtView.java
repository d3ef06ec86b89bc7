/*
 * A CheckBox shown as a tag, whose background swaps between a checked and an unchecked drawable
 * built from the current theme. refreshTheme replaces any pending global-layout listener with a
 * new one. On each layout pass, that listener reads the THEME_ID setting, builds both drawables
 * with a corner radius of a third of the smaller side, and applies the matching one. The listener
 * stays registered until the next refreshTheme call. It is detached and re-attached along with the
 * window. Because initView takes the platform checked-change listener slot, callers receive
 * changes through setOnCheckedChangeListenerEx instead.
 */
package com.lorsalix.mamamia.uiCustomVs.view.other;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.dialogs.ThemeDrawables;

public class UITagCheckTxtView extends CheckBox {
    /**
     * 0.6 dp in pixels, used as the border width of every tag drawable.
     */
    int strokeWidth     = RecordUtils.dpToPx( getContext(), 0.6f );

    /**
     * Both drawables stay null until the first layout after refreshTheme; until then
     * updateBackground clears the background.
     */
    Drawable checkedDrawable;
    Drawable uncheckedDrawable;

    /**
     * Kept across detach so onAttachedToWindow can register the same listener again; it is
     * non-null only after refreshTheme.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public interface OnTagCheckedListener{
        void onTagChecked( CompoundButton buttonView, boolean isChecked );
    }

    OnTagCheckedListener checkedChangeListener;

    public UITagCheckTxtView( Context context ) {
        super(context);
        initView();
    }

    public UITagCheckTxtView( Context context, AttributeSet attrs ) {
        super(context, attrs);
        initView();
    }

    public UITagCheckTxtView( Context context, AttributeSet attrs, int defStyleAttr ) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Uses the platform checked-change slot so every toggle swaps the background before the
     * external listener is called.
     */
    private void initView() {
        setOnCheckedChangeListener( new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                updateBackground();
                if( checkedChangeListener != null )
                    checkedChangeListener.onTagChecked( buttonView, isChecked );
            }
        });
    }

    private void updateBackground() {
        if( isChecked() ) {
            setBackgroundDrawable( checkedDrawable );
        } else {
            setBackgroundDrawable( uncheckedDrawable );
        }
    }

    /**
     * Clears the field after unregistering; callers that want to keep the listener save it first
     * and put it back.
     */
    private void removeLayoutListener() {
        if( layoutListener != null ) {
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
                getViewTreeObserver().removeOnGlobalLayoutListener( layoutListener );
            } else {
                getViewTreeObserver().removeGlobalOnLayoutListener( layoutListener );
            }
            layoutListener  =   null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is taken off and added again so it is registered exactly once on the
        // observer in use after attaching.
        if( layoutListener != null ) {
            ViewTreeObserver.OnGlobalLayoutListener listener = layoutListener;
            removeLayoutListener();
            layoutListener  =   listener;
            getViewTreeObserver().addOnGlobalLayoutListener( layoutListener );
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregisters while the observer is still reachable, but keeps the reference for
        // re-registration on the next attach.
        ViewTreeObserver.OnGlobalLayoutListener listener = layoutListener;
        removeLayoutListener();
        layoutListener  =   listener;
        super.onDetachedFromWindow();
    }

    public void refreshTheme() {
        // Because this nulls layoutListener, the check below always passes and a fresh listener
        // replaces the old one.
        removeLayoutListener();

        if( layoutListener == null ) {
            layoutListener  =   new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Example: a 90x30 px tag gets corner radius 30 / 3 = 10 px.
                    float length = Math.min( getWidth(), getHeight() ) / 3.0f;

                    // Falls back to the purple app theme when no theme id has been stored.
                    int theme = SettingsStore.getInstance().getInt( "THEME_ID", R.style.AppThemePurple );
                    TypedArray ta = AppMain.getInstance().obtainStyledAttributes( theme, R.styleable.ThemeAttrs );
                    // Attributes missing from the theme resolve to 0, a fully transparent colour.
                    int uncheckedColor = ta.getColor( R.styleable.ThemeAttrs_themeTextPressedColor, 0 );
                    int activatedColor = ta.getColor( R.styleable.ThemeAttrs_themeMainColor, 0 );

                    int edgeColorChecked = ta.getColor( R.styleable.ThemeAttrs_highlightTextPressedColor, 0 );
                    int edgeColorUnchecked = ta.getColor( R.styleable.ThemeAttrs_pressedRowColor, 0 );
                    ta.recycle();

                    // Each state gets two round-rect variants with the same stroke colour that
                    // differ only in fill, and they are combined into one state drawable.
                    Drawable strokeDrawable = ThemeDrawables.createStrokedRoundRect( strokeWidth, length, uncheckedColor, edgeColorUnchecked );
                    Drawable filledDrawable = ThemeDrawables.createStrokedRoundRect( strokeWidth, length, uncheckedColor, 0 );
                    uncheckedDrawable = ThemeDrawables.createStateDrawable( strokeDrawable, filledDrawable );

                    strokeDrawable = ThemeDrawables.createStrokedRoundRect( strokeWidth, length, activatedColor, edgeColorChecked );
                    filledDrawable = ThemeDrawables.createStrokedRoundRect( strokeWidth, length, activatedColor, activatedColor );
                    checkedDrawable = ThemeDrawables.createStateDrawable( strokeDrawable, filledDrawable );
                    updateBackground();
                }
            };
            getViewTreeObserver().addOnGlobalLayoutListener( layoutListener );
        }
        // Forces a layout pass so the new listener runs and the drawables get built from the
        // current size.
        requestLayout();
    }

    public void setOnCheckedChangeListenerEx( OnTagCheckedListener listener ) {
        checkedChangeListener   =   listener;
    }
}
