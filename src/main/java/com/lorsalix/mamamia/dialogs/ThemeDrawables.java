/*
 * Builds theme-dependent colors, color state lists and drawables for Android views. Each theme
 * reader looks up the style resource id stored under THEME_ID in SettingsStore, resolves the
 * ThemeAttrs attributes against the AppMain instance, reads one or two colors and recycles the
 * TypedArray, so a theme change takes effect on the next call. The selector builders pair a
 * pressed or checked entry with a plain enabled entry, always adding the specific entry first.
 * ThemeColors does its channel arithmetic by formatting ints as #AARRGGBB strings, parsing the
 * channels, and rebuilding the color with Color.parseColor. TintedBitmapDrawable paints a bitmap
 * in one flat color, and the only shared state is the two public static sizes set when the class
 * loads.
 */
package com.lorsalix.mamamia.dialogs;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.SettingsStore;

public class ThemeDrawables
{
    /**
     * Computed once when the class is first loaded, so AppMain.getInstance() must already return
     * the application by then; Math.max keeps the stroke at least one pixel whatever dpToPx
     * returns for 0.4 dp. createStrokedBackground reads it, and since it is public and not final,
     * any caller can change it for later calls.
     */
    public static int strokeWidth = Math.max(1, RecordUtils.dpToPx(AppMain.getInstance(), 0.4f));
    /**
     * Pixel size of the normal_round_radius dimension, read once at class load;
     * createCornerStyleDrawable declares its own local of the same name and does not read this
     * field.
     */
    public static int roundRadius = AppMain.getInstance().getResources().getDimensionPixelSize(R.dimen.normal_round_radius);

    /**
     * buy selects the themeText pair of theme colors, otherwise the buttonText pair, each used as
     * the pressed and normal colors of the list.
     */
    public static ColorStateList getButtonColorStateList(boolean buy) {
        // With no stored value the theme falls back to AppThemePurple, as in most readers here;
        // the ThemeColors primary and gradient getters fall back to AppThemeBlue instead.
        int mThemeId = SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
        // An attribute missing from the theme yields the default, here 0 (transparent).
        TypedArray array = AppMain.getInstance().obtainStyledAttributes(mThemeId, R.styleable.ThemeAttrs);
        int enabledColor;
        int pressedColor;
        if (buy) {
            enabledColor = array.getColor(R.styleable.ThemeAttrs_themeTextColor, 0);
            pressedColor = array.getColor(R.styleable.ThemeAttrs_themeTextPressedColor, 0);
        } else {
            enabledColor = array.getColor(R.styleable.ThemeAttrs_buttonTextColor, 0);
            pressedColor = array.getColor(R.styleable.ThemeAttrs_buttonTextPressedColor, 0);
        }
        // Recycle only after every color has been read; the array must not be touched afterwards.
        array.recycle();

        // A ColorStateList picks the first spec the current state satisfies, so the pressed spec
        // must come before the plain enabled one, which a pressed view also satisfies; a disabled
        // view matches neither spec.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed,android.R.attr.state_enabled},
                new int[]{android.R.attr.state_enabled},
        };
        // The indexes line up with states: colors2[i] applies when states[i] matches.
        int[] colors2 = new int[]{
                pressedColor, // pressed
                enabledColor, // enabled
        };

        return new ColorStateList(states, colors2);
    }

    public static ColorStateList getThemeTextColorList() {
        int mThemeId = SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
        TypedArray array = AppMain.getInstance().obtainStyledAttributes(mThemeId, R.styleable.ThemeAttrs);
        int selectedTextColor = array.getColor(R.styleable.ThemeAttrs_highlightTextColor, 0);
        int buyButtonTextColor = array.getColor(R.styleable.ThemeAttrs_highlightTextPressedColor, 0);
        array.recycle();
        // The pressed state uses highlightTextPressedColor and the normal state highlightTextColor.
        return createStateColorList(buyButtonTextColor, selectedTextColor);
    }

    /**
     * Shared pressed/normal color list whose pressed spec is listed first for the same reason as
     * in getButtonColorStateList. Example: createStateColorList(0xffff0000, 0xff000000) gives red
     * while the enabled view is pressed and black otherwise.
     */
    public static ColorStateList createStateColorList(int pressedColor, int normalColor) {
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled },
                new int[] { android.R.attr.state_enabled },
        };
        int[] colors = new int[] { pressedColor, normalColor };
        return new ColorStateList(states, colors);
    }

    /**
     * Returns exactly what createStateColorList returns for the same arguments.
     */
    public static ColorStateList createTextColors(int pressedColor, int normalColor) { return createStateColorList(pressedColor, normalColor); }

    /**
     * Same two-spec layout as createStateColorList but keyed on state_checked; the checked spec
     * comes first so that it wins over the enabled-only spec.
     */
    public static ColorStateList createCheckedColorList(int checkedColor, int normalColor) {
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_checked, android.R.attr.state_enabled },
                new int[] { android.R.attr.state_enabled },
        };
        int[] colors = new int[] { checkedColor, normalColor };
        return new ColorStateList(states, colors);
    }

    // image tinted with the theme colors used by the text color list
    public static Drawable createCheckedBitmapDrawable(Context context, int drawableRes) {
        // The selector is keyed on the pressed state: the pressed entry tints the image with
        // highlightTextPressedColor, the enabled entry with highlightTextColor.
        int mThemeId = SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
        TypedArray array = AppMain.getInstance().obtainStyledAttributes(mThemeId, R.styleable.ThemeAttrs);
        int pressedColor = array.getColor(R.styleable.ThemeAttrs_highlightTextPressedColor, 0);
        int normalColor = array.getColor(R.styleable.ThemeAttrs_highlightTextColor, 0);
        array.recycle();
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled },
                new int[] { android.R.attr.state_enabled },
        };
        int[] colors = new int[] { pressedColor, normalColor };
        StateListDrawable drawable = new StateListDrawable();
        // Each TintedBitmapDrawable decodes drawableRes itself, so the selector holds two separate
        // bitmaps of the same image; the order of addState matters because a StateListDrawable
        // shows the first entry whose spec matches.
        drawable.addState(states[0], new TintedBitmapDrawable(context.getResources(), drawableRes, colors[0]));
        drawable.addState(states[1], new TintedBitmapDrawable(context.getResources(), drawableRes, colors[1]));
        return drawable;
    }

    // image tinted with the theme colors used by the normal button color list
    public static Drawable createSecondaryBitmapDrawable(Context context, int drawableRes) {
        int mThemeId = SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
        TypedArray array = AppMain.getInstance().obtainStyledAttributes(mThemeId, R.styleable.ThemeAttrs);
        // The same pair of colors as a non-buy button list.
        int pressedColor = array.getColor(R.styleable.ThemeAttrs_buttonTextPressedColor, 0);
        int normalColor = array.getColor(R.styleable.ThemeAttrs_buttonTextColor, 0);
        array.recycle();
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled },
                new int[] { android.R.attr.state_enabled },
        };
        int[] colors = new int[] { pressedColor, normalColor };
        StateListDrawable drawable = new StateListDrawable();
        // As in createCheckedBitmapDrawable, the pressed entry is added first so that it wins over
        // the enabled-only entry.
        drawable.addState(states[0], new TintedBitmapDrawable(context.getResources(), drawableRes, colors[0]));
        drawable.addState(states[1], new TintedBitmapDrawable(context.getResources(), drawableRes, colors[1]));
        return drawable;
    }

    // tinted image while pressed, the untouched image otherwise
    public static Drawable createPressedIconSelector(Context context, int drawableRes) {
        int mThemeId = SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
        TypedArray array = AppMain.getInstance().obtainStyledAttributes(mThemeId, R.styleable.ThemeAttrs);
        // Only one color is read, because only the pressed entry gets a tint.
        int color = array.getColor(R.styleable.ThemeAttrs_themeTextPressedColor, 0);
        array.recycle();
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled },
                new int[] { android.R.attr.state_enabled },
        };
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(states[0], new TintedBitmapDrawable(context.getResources(), drawableRes, color));
        // The normal entry is the resource drawable as loaded, with no tint applied.
        drawable.addState(states[1], context.getResources().getDrawable(drawableRes));
        return drawable;
    }

    /**
     * Wraps two ready drawables in a pressed/enabled selector and uses them as given; a disabled
     * view matches neither entry.
     */
    public static Drawable createStateDrawable(Drawable pressedDrawable, Drawable normalDrawable) {
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled },
                new int[] { android.R.attr.state_enabled },
        };
        StateListDrawable selectorDrawable = new StateListDrawable();
        selectorDrawable.addState(states[0], pressedDrawable);
        selectorDrawable.addState(states[1], normalDrawable);
        return selectorDrawable;
    }

    /**
     * Checked counterpart of createStateDrawable: checkedDrawable shows while the view is checked
     * and enabled, normalDrawable in any other enabled state.
     */
    public static Drawable createCheckedSelector(Drawable checkedDrawable, Drawable normalDrawable) {
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_checked, android.R.attr.state_enabled },
                new int[] { android.R.attr.state_enabled },
        };
        StateListDrawable selectorDrawable = new StateListDrawable();
        selectorDrawable.addState(states[0], checkedDrawable);
        selectorDrawable.addState(states[1], normalDrawable);
        return selectorDrawable;
    }

    /**
     * Radii come in x/y pairs in the order GradientDrawable.setCornerRadii expects, top-left,
     * top-right, bottom-right, bottom-left, so the first four values round the two top corners and
     * the bottom ones stay square.
     */
    public static float[] topCorners(float radius){
        return new float[] { radius, radius, radius, radius, 0, 0, 0, 0 };
    }

    /**
     * Mirror of topCorners: only the last four values, bottom-right and bottom-left, are rounded.
     */
    public static float[] bottomCorners(float radius){
        return new float[] { 0, 0, 0, 0, radius, radius, radius, radius };
    }

    /**
     * Rounds all four corners with the same x and y radius; allCorners builds an equal array.
     */
    public static float[] allCornerRadii(float radius){
        return new float[] { radius, radius, radius, radius, radius, radius, radius, radius };
    }

    /**
     * Selects which corners createCornerStyleDrawable rounds.
     */
    public enum CornerStyle { SINGLE, LEFT, CENTRAL, RIGHT }

    /**
     * Builds a rectangle with a width-pixel stroke in strokeColor, filled with ca blended toward
     * cb by alpha, and corners chosen by position. Example: alpha 0 fills with ca and alpha 1
     * fills with cb.
     */
    public static Drawable createCornerStyleDrawable(CornerStyle position, int width, int ca, int cb, int strokeColor, float alpha) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setStroke(width, strokeColor);
        drawable.setColor(ThemeColors.blendColors(ca, cb, alpha));
        // This local shadows the static roundRadius field, and getDimensionPixelOffset truncates
        // the dimension to whole pixels.
        int roundRadius = AppMain.getInstance().getResources().getDimensionPixelOffset(R.dimen.normal_round_radius);
        // CENTRAL has no case in the switch, so it keeps these all-zero radii and draws square
        // corners.
        float[] radiiArray = { 0, 0, 0, 0, 0, 0, 0, 0 };
        switch (position) {
            case SINGLE:
                radiiArray = new float[] { roundRadius, roundRadius,
                        roundRadius, roundRadius,
                        roundRadius, roundRadius,
                        roundRadius, roundRadius };
                break;
            // LEFT rounds top-left and bottom-left.
            case LEFT:
                radiiArray = new float[] { roundRadius, roundRadius,
                        0, 0,
                        0, 0,
                        roundRadius, roundRadius };
                break;
            // RIGHT rounds top-right and bottom-right.
            case RIGHT:
                radiiArray = new float[] { 0, 0,
                        roundRadius, roundRadius,
                        roundRadius, roundRadius,
                        0, 0 };
                break;
        }

        drawable.setCornerRadii(radiiArray);
        return drawable;
    }

    public static float[] allCorners(float radius) {
        return new float[] { radius, radius, radius, radius, radius, radius, radius, radius };
    }

    /**
     * Color lookups from the current theme, plus channel arithmetic done on #AARRGGBB strings.
     */
    public static class ThemeColors {
        public static int getPrimaryColor() {
            // Falls back to AppThemeBlue, not AppThemePurple, when no theme is stored, and to
            // 0x12000000 when the attribute is missing.
            int mThemeId = SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemeBlue);
            TypedArray array = AppMain.getInstance().obtainStyledAttributes(mThemeId, R.styleable.ThemeAttrs);
            int color = array.getColor(R.styleable.ThemeAttrs_themeMainColor, 0x12000000);
            array.recycle();
            return color;
        }

        // scales the red, green and blue channels of the color, each capped at 0xff; alpha stays
        public static int adjustBrightness(int color, float factor) {
            // The channels are parsed from fixed positions in the eight-digit output of
            // toHexString. Example: 0xff806040 with factor 1.5 gives red 192, green 144 and blue
            // 96, so 0xffc09060; with factor 2, red would be 256 and is capped at 0xff.
            String hexString = toHexString(color);
            int alpha = Integer.parseInt(hexString.substring(1, 3), 16);
            int red = Integer.parseInt(hexString.substring(3, 5), 16);
            int green = Integer.parseInt(hexString.substring(5, 7), 16);
            int blue = Integer.parseInt(hexString.substring(7), 16);
            // Each channel goes through padHex so that the string keeps the #AARRGGBB length that
            // Color.parseColor accepts.
            int brighterColor = Color.parseColor("#" + padHex(alpha) +
                    padHex(Math.min(0xff, (int) (red * factor))) +
                    padHex(Math.min(0xff, (int) (green * factor))) +
                    padHex(Math.min(0xff, (int) (blue * factor))));
            return brighterColor;
        }

        /**
         * Linear blend of each channel, alpha included: blendFactor 0 returns colorA, 1 returns
         * colorB, and values between mix them.
         */
        public static int blendColors(int colorA, int colorB, float blendFactor) {
            String hexA = toHexString(colorA);
            String hexB = toHexString(colorB);
            String blendedColor = interpolateHex(hexA, hexB, blendFactor);
            return Color.parseColor(blendedColor);
        }

        // "#AARRGGBB", always eight digits so the channels sit at fixed positions
        public static String toHexString(int value) {
            // %x prints an int as unsigned two's-complement hex, so a negative color such as
            // 0xff000000 becomes #ff000000 rather than taking a minus sign.
            return String.format("#%08x", value);
        }

        /**
         * Both inputs must be in the #AARRGGBB form of toHexString. Each channel moves from the
         * first color toward the second by blendFactor, and the int cast truncates toward zero.
         * Example: #ff000000 and #ffffffff at 0.5 give red 0 + 255 * 0.5 = 127.5, truncated to
         * 127, so #ff7f7f7f.
         */
        public static String interpolateHex(String hexColor1, String hexColor2, float blendFactor) {
            int sa = Integer.parseInt(hexColor1.substring(1, 3), 16);
            int sr = Integer.parseInt(hexColor1.substring(3, 5), 16);
            int sg = Integer.parseInt(hexColor1.substring(5, 7), 16);
            int sb = Integer.parseInt(hexColor1.substring(7), 16);
            int ea = Integer.parseInt(hexColor2.substring(1, 3), 16);
            int er = Integer.parseInt(hexColor2.substring(3, 5), 16);
            int eg = Integer.parseInt(hexColor2.substring(5, 7), 16);
            int eb = Integer.parseInt(hexColor2.substring(7), 16);
            int a = (int) (sa + (ea - sa) * blendFactor);
            int r = (int) (sr + (er - sr) * blendFactor);
            int g = (int) (sg + (eg - sg) * blendFactor);
            int b = (int) (sb + (eb - sb) * blendFactor);
            return "#" + padHex(a) + padHex(r) + padHex(g) + padHex(b);
        }

        /**
         * Gives two lowercase hex digits for a value from 0 to 255, adding a leading zero when
         * Integer.toHexString returns one digit: 10 becomes 0a, and 255 stays ff.
         */
        public static String padHex(int hexInt) {
            String hexStr = Integer.toHexString(hexInt);
            if (hexStr.length() == 1) {
                hexStr = "0" + hexStr;
            }
            return hexStr;
        }

        /**
         * Both colors default to 0x12000000 when an attribute is missing, and the theme falls back
         * to AppThemeBlue.
         */
        public static int[] getGradientColors() {
            int mThemeId = SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemeBlue);
            TypedArray array = AppMain.getInstance().obtainStyledAttributes(mThemeId, R.styleable.ThemeAttrs);
            // The end color is returned first, then the start color.
            int color1 = array.getColor(R.styleable.ThemeAttrs_gradientEndColor, 0x12000000);
            int color2 = array.getColor(R.styleable.ThemeAttrs_gradientStartColor, 0x12000000);
            array.recycle();
            return new int[] { color1, color2 };
        }

        /**
         * Same lookup as getGradientColors for the alternate gradient pair, with the same
         * AppThemeBlue and 0x12000000 fallbacks.
         */
        public static int[] getAltGradientColors() {
            int mThemeId = SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemeBlue);
            TypedArray array = AppMain.getInstance().obtainStyledAttributes(mThemeId, R.styleable.ThemeAttrs);
            // The end color is returned first, then the start color.
            int color1 = array.getColor(R.styleable.ThemeAttrs_altGradientEndColor, 0x12000000);
            int color2 = array.getColor(R.styleable.ThemeAttrs_altGradientStartColor, 0x12000000);
            array.recycle();
            return new int[] { color1, color2 };
        }

        /**
         * themeTextColor, the same color that getButtonColorStateList uses as the normal color of
         * a buy list.
         */
        public static int getColorFirst() {
            int mThemeId = SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
            TypedArray array = AppMain.getInstance().obtainStyledAttributes(mThemeId, R.styleable.ThemeAttrs);
            int color = array.getColor(R.styleable.ThemeAttrs_themeTextColor, 0);
            array.recycle();
            return color;
        }

        /**
         * themeTextPressedColor, also the tint that createPressedIconSelector applies while the
         * view is pressed.
         */
        public static int getColorSecond() {
            int mThemeId = SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
            TypedArray array = AppMain.getInstance().obtainStyledAttributes(mThemeId, R.styleable.ThemeAttrs);
            int color = array.getColor(R.styleable.ThemeAttrs_themeTextPressedColor, 0);
            array.recycle();
            return color;
        }

        /**
         * buttonTextColor, the normal color of a non-buy button list.
         */
        public static int getColorThird() {
            int mThemeId = SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
            TypedArray array = AppMain.getInstance().obtainStyledAttributes(mThemeId, R.styleable.ThemeAttrs);
            int color = array.getColor(R.styleable.ThemeAttrs_buttonTextColor, 0);
            array.recycle();
            return color;
        }

        /**
         * buttonTextPressedColor, the pressed color of a non-buy button list.
         */
        public static int getColorFourth() {
            int mThemeId = SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
            TypedArray array = AppMain.getInstance().obtainStyledAttributes(mThemeId, R.styleable.ThemeAttrs);
            int color = array.getColor(R.styleable.ThemeAttrs_buttonTextPressedColor, 0);
            array.recycle();
            return color;
        }

        /**
         * highlightTextColor, the normal color in getThemeTextColorList.
         */
        public static int getColorFifth() {
            int mThemeId = SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
            TypedArray array = AppMain.getInstance().obtainStyledAttributes(mThemeId, R.styleable.ThemeAttrs);
            int color = array.getColor(R.styleable.ThemeAttrs_highlightTextColor, 0);
            array.recycle();
            return color;
        }

        /**
         * surfaceColor, the fill that createThemeBackground uses when isStandard is false.
         */
        public static int getColorSixth() {
            int mThemeId = SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
            TypedArray array = AppMain.getInstance().obtainStyledAttributes(mThemeId, R.styleable.ThemeAttrs);
            int color = array.getColor(R.styleable.ThemeAttrs_surfaceColor, 0);
            array.recycle();
            return color;
        }

        /**
         * Reads themeStrongColor with the purple theme fallback, and 0 if the attribute is
         * missing.
         */
        public static int getColorSeventh() {
            int mThemeId = SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
            TypedArray array = AppMain.getInstance().obtainStyledAttributes(mThemeId, R.styleable.ThemeAttrs);
            int color = array.getColor(R.styleable.ThemeAttrs_themeStrongColor, 0);
            array.recycle();
            return color;
        }

        /**
         * Reads the checkedColor attribute with the same fallbacks.
         */
        public static int getColorEighth() {
            int mThemeId = SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
            TypedArray array = AppMain.getInstance().obtainStyledAttributes(mThemeId, R.styleable.ThemeAttrs);
            int color = array.getColor(R.styleable.ThemeAttrs_checkedColor, 0);
            array.recycle();
            return color;
        }

        /**
         * Reads the pressedRowColor attribute with the same fallbacks.
         */
        public static int getColorNinth() {
            int mThemeId = SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
            TypedArray array = AppMain.getInstance().obtainStyledAttributes(mThemeId, R.styleable.ThemeAttrs);
            int color = array.getColor(R.styleable.ThemeAttrs_pressedRowColor, 0);
            array.recycle();
            return color;
        }

        /**
         * Reads the accentColor attribute with the same fallbacks.
         */
        public static int getColorTenth() {
            int mThemeId = SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
            TypedArray array = AppMain.getInstance().obtainStyledAttributes(mThemeId, R.styleable.ThemeAttrs);
            int color = array.getColor(R.styleable.ThemeAttrs_accentColor, 0);
            array.recycle();
            return color;
        }
    }

    // create drawable with roundRec shape, stroke color is one of the two colors and fill color is their blend
    public static Drawable createStrokedBackground(boolean selected, int colorIndex1,int colorIndex2,float t, float tq) {
        GradientDrawable drawable = new GradientDrawable();

        if (selected) {
            drawable.setStroke(strokeWidth, colorIndex2);
        } else {
            drawable.setStroke(strokeWidth, colorIndex1);
        }
        drawable.setColor(ThemeColors.blendColors(
                colorIndex1,
                colorIndex2,
                t));
        drawable.setCornerRadius(tq);
        return drawable;

    }

    /**
     * strokeWidth is in pixels; radius sets the corners.
     */
    public static Drawable createStrokedRoundRect(int strokeWidth, float radius, int strokeCol, int fillCol) {
        // The strokeWidth parameter shadows the static field of the same name.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setStroke(strokeWidth, strokeCol);
        drawable.setColor(fillCol);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    // create drawable with radius corner, optional theme-colored stroke and a theme fill color
    public static Drawable createThemeBackground(boolean isStandard, boolean showStroke, int width, float cornerRadius) {
        GradientDrawable drawable = new GradientDrawable();
        int mThemeId = SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
        TypedArray array = AppMain.getInstance().obtainStyledAttributes(mThemeId, R.styleable.ThemeAttrs);
        if (showStroke) {
            drawable.setStroke(width, array.getColor(R.styleable.ThemeAttrs_strokeColor, 0));
        }
        int fillColor = isStandard ? array.getColor(R.styleable.ThemeAttrs_themeMainColor, 0) : array.getColor(R.styleable.ThemeAttrs_surfaceColor, 0);
        // Recycled only after both the stroke color and the fill color are read.
        array.recycle();
        drawable.setColor(fillColor);
        drawable.setCornerRadius(cornerRadius);
        return drawable;
    }

    /**
     * Each state's 2 px stroke has the same color as its own fill, so the outline merges with the
     * fill while both states keep the same bounds.
     */
    public static Drawable createRoundedButtonBackground(float radius) {
        int mThemeId = SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
        TypedArray array = AppMain.getInstance().obtainStyledAttributes(mThemeId, R.styleable.ThemeAttrs);
        int normalColor = array.getColor(R.styleable.ThemeAttrs_roundButtonColor, 0);
        int pressedColor = array.getColor(R.styleable.ThemeAttrs_roundButtonPressedColor, 0);
        array.recycle();
        return createStateDrawable(
                createStrokedRoundRect(2, radius, pressedColor, pressedColor),
                createStrokedRoundRect(2, radius, normalColor, normalColor));
    }

    /**
     * A BitmapDrawable that draws its bitmap in one flat color: SRC_IN keeps the shape and alpha
     * of the bitmap but replaces its pixel colors with tintColor.
     */
    public static final class TintedBitmapDrawable extends BitmapDrawable
    {
        private int tintColor;
        /**
         * Alpha channel of the tint, applied to the paint so that a translucent tint draws the
         * whole image translucent.
         */
        private int tintAlpha;

        public TintedBitmapDrawable(Resources res, int resId, int tint) {
            // Decodes the resource into a new bitmap for each instance.
            super(res, BitmapFactory.decodeResource(res, resId));
            tintColor = tint;
            tintAlpha = Color.alpha(tint);
        }

        public TintedBitmapDrawable(Resources res, Bitmap bitmap, int tint) {
            super(res, bitmap);
            tintColor = tint;
            tintAlpha = Color.alpha(tint);
        }

        @Override
        public void draw(Canvas canvas) {
            Paint paint = getPaint();
            // The filter is created lazily at the first draw, and only when the paint has none, so
            // a filter set earlier by other code is left in place.
            if (paint.getColorFilter() == null) {
                paint.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
                paint.setAlpha(tintAlpha);
            }
            super.draw(canvas);
        }

        @Override
        public void setTint(int tint) {
            tintColor = tint;
            this.tintAlpha = Color.alpha(tint);
        }

    }

    /**
     * Flat-color pressed/normal background built from one GradientDrawable per state, with no
     * corners or stroke; the pressed entry is added first so that it wins over the enabled-only
     * one.
     */
    public static Drawable createStateColorDrawable(int selectedColor, int normalColor) {
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled },
                new int[] { android.R.attr.state_enabled },
        };
        int[] colors = new int[] { selectedColor, normalColor };

        GradientDrawable s = new GradientDrawable();
        s.setColor(colors[0]);

        GradientDrawable n = new GradientDrawable();
        n.setColor(colors[1]);

        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(states[0], s);
        drawable.addState(states[1], n);
        return drawable;
    }

    /**
     * Same result as createStateColorDrawable, with the same argument order.
     */
    public static Drawable createBackground(int selectedColor, int normalColor) { return createStateColorDrawable(selectedColor, normalColor); }

    /**
     * Like createStateColorDrawable, except that both shapes share the radii array, which needs
     * eight values in setCornerRadii order, as built by topCorners or allCornerRadii.
     */
    public static Drawable createStateCornerDrawable(int selectedColor, int normalColor, float[] radii) {
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled },
                new int[] { android.R.attr.state_enabled },
        };
        int[] colors = new int[] { selectedColor, normalColor };

        GradientDrawable s = new GradientDrawable();
        s.setColor(colors[0]);
        s.setCornerRadii(radii);

        GradientDrawable n = new GradientDrawable();
        n.setColor(colors[1]);
        n.setCornerRadii(radii);

        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(states[0], s);
        drawable.addState(states[1], n);
        return drawable;
    }

    /**
     * Rounded list-item background from the theme's listItem colors; radii is passed to
     * createStateCornerDrawable unchanged.
     */
    public static Drawable createCornerDrawable(float[] radii) {
        int mThemeId = SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
        TypedArray array = AppMain.getInstance().obtainStyledAttributes(mThemeId, R.styleable.ThemeAttrs);
        int color1 = array.getColor(R.styleable.ThemeAttrs_listItemColor, 0);
        int color2 = array.getColor(R.styleable.ThemeAttrs_listItemPressedColor, 0);
        array.recycle();
        // The pressed state uses listItemPressedColor and the normal state listItemColor.
        return createStateCornerDrawable(color2, color1, radii);
    }

}
