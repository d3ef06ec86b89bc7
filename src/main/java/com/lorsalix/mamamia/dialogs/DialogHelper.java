package com.lorsalix.mamamia.dialogs;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.mamamia.AppConfig;
import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.act.BaseActivity;
import com.lorsalix.mamamia.act.record.RecordEditAct;
import com.lorsalix.mamamia.act.settings.SettingsMeasAct;
import com.lorsalix.mamamia.act.userInfo.RegisterInfoAct;
import com.lorsalix.mamamia.dialogs.UnitConverter.CircumferenceUnit;
import com.lorsalix.mamamia.dialogs.UnitConverter.HeightUnit;
import com.lorsalix.mamamia.dialogs.UnitConverter.LiquidFoodUnit;
import com.lorsalix.mamamia.dialogs.UnitConverter.SolidFoodUnit;
import com.lorsalix.mamamia.dialogs.UnitConverter.TemperatureUnit;
import com.lorsalix.mamamia.dialogs.UnitConverter.WeightUnit;
import com.lorsalix.mamamia.uiCustomVs.view.other.UIRadioGroup;
import com.lorsalix.mamamia.uiCustomVs.view.picker.UIPickerView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A helper made only of static members and nested types; it keeps no instance state, so callers
 * use it through the class name and all shared state lives in the static fields below.
 */
public class DialogHelper {

    /**
     * Monitor held while each show method builds its dialog, so two builders that take it cannot
     * interleave their setup or their replacement of the static dialog fields. The TypedArray
     * reads in the measurement pickers happen before the lock is taken.
     */
    private static final Object lock = "Lock";
    /**
     * Permission dialog currently owned by showPermissionDialog. It is cancelled and replaced on
     * the next call, and that dialog's button handlers cancel whatever this field holds at click
     * time.
     */
    private static Dialog permissionDialog;
    /**
     * Dialog owned by showDurationWarning. A new warning cancels the previous one first, and the
     * action handler cancels the dialog held here when it is clicked.
     */
    private static Dialog actionDialog;
    /**
     * Shared by showSingleActionDialog and showNormalDialog, so opening either one cancels
     * whichever of the two is still showing. Their click handlers cancel through this field when
     * the click happens, not through a captured local.
     */
    private static Dialog normalDialog;
    /**
     * Player for the ringtone preview in showStringPickerDialog with type 0. It is created on the
     * first new selection, stopped and reset between selections, and released and set back to null
     * when that picker is dismissed.
     */
    private static MediaPlayer mediaPlayer = null;

    /**
     * Carries the delayed preview request (message what = 1) to the player. It is created lazily
     * on the first selection and dropped, with its pending messages, when the preview picker is
     * dismissed.
     */
    private static Handler ringtoneHandler = null;

    /**
     * Two-button result callback. The permission dialog maps its setting and exit buttons to
     * onPrimary and onSecondary, showNormalDialog maps yes and no the same way, and
     * showSingleActionDialog uses onPrimary only.
     */
    public interface ConfirmCallback{
        void onPrimary();
        void onSecondary();
    }

    /**
     * Callback for showRenameDialog: onTextSubmit receives the edited text from the confirm
     * button, and onConfirm is fired by the cancel button. Neither button closes the dialog
     * itself, so the caller uses the returned Dialog for that.
     */
    public interface TextInputCallback{
        void onTextSubmit(String text);
        void onConfirm();
    }

    /**
     * Shows a centered rename dialog with fileName in the edit field and the cursor after its last
     * character, and returns the Dialog so the caller can dismiss it from the callback. fileName
     * must not be null, because its length places the cursor. An outside touch closes the dialog
     * and fires neither callback.
     */
    public static Dialog showRenameDialog(final Activity activity, String fileName, final TextInputCallback callback){
        synchronized (lock){
            Dialog dialog = new RecordUtils.SafeDialog(activity, R.style.NormalDialog);

            final View root = LayoutInflater.from(activity).inflate(R.layout.dialog_rename_file, null);
            // Wrap-content size passed with setContentView. The layout is inflated with a null
            // parent, which drops the root's own layout params, so this size is what the dialog
            // window uses.
            AbsListView.LayoutParams layoutParam = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);

            // One listener serves both buttons and dispatches on the view id. The text is read
            // from the EditText when the click happens, so edits made after opening are included.
            OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()){
                        case R.id.confirm:
                            callback.onTextSubmit(((EditText)root.findViewById(R.id.editText)).getText().toString());
                            break;
                        case R.id.cancel:
                            callback.onConfirm();
                            break;
                    }

                }
            };

            TextView confirm = (TextView)root.findViewById(R.id.confirm);
            TextView cancel = (TextView)root.findViewById(R.id.cancel);
            EditText editText = (EditText)root.findViewById(R.id.editText);

            editText.setText(fileName);
            editText.setSelection(fileName.length());

            // Both buttons share the theme text color list and a square-cornered themed drawable,
            // while the root gets its own themed background from createThemeBackground.
            confirm.setTextColor(ThemeDrawables.getThemeTextColorList());
            cancel.setTextColor(ThemeDrawables.getThemeTextColorList());

            confirm.setOnClickListener(listener);
            cancel.setOnClickListener(listener);

            confirm.setBackgroundDrawable(ThemeDrawables.createCornerDrawable(ThemeDrawables.allCornerRadii(0)));
            cancel.setBackgroundDrawable(ThemeDrawables.createCornerDrawable(ThemeDrawables.allCornerRadii(0)));
            root.setBackgroundDrawable(ThemeDrawables.createThemeBackground(false, false, 0, 10));
            dialog.setContentView(root, layoutParam);
            // An outside touch cancels the dialog without going through either button.
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

            return dialog;
        }
    }

    /**
     * Shows a bottom sheet with one ListView per group. items[group] holds string resource ids,
     * and onItemClickListeners[group] handles taps in that group. Rows take their colors from the
     * stored THEME_ID style, and the dialog closes on an outside touch. Item taps do not dismiss
     * it, so the listeners close the returned Dialog if needed.
     */
    public static Dialog showIosListDialog(final Activity activity, final int[][] items, final OnItemClickListener[] onItemClickListeners){
        // A size mismatch between items and listeners is only printed as a stack trace; building
        // goes on, so callers are expected to pass exactly one listener per group.
        if(items.length != onItemClickListeners.length){
            try {
                throw new Exception("items group don't match itemClickListeners group!");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        synchronized (lock){
            Dialog dialog = new RecordUtils.SafeDialog(activity, R.style.NormalDialog);
            final View root = LayoutInflater.from(activity).inflate(R.layout.dialog_ios_style, null);
            LinearLayout bindLayout = (LinearLayout)root.findViewById(R.id.bindLayout);

            for(int group = 0; group < items.length; ++group) {
                // The spacer is added before every group except the first, so n groups get n - 1
                // transparent gaps of 8 dp each.
                if(group != 0){
                    View view = new View(activity);
                    int marginHeight = RecordUtils.dpToPx(activity,8);
                    view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,marginHeight));
                    bindLayout.addView(view);
                }
                final ListView listView = new ListView(activity);
                final int thisGroup = group;
                listView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
                // No background and a transparent selector, so the only visible fill of a row is
                // the rounded drawable that getView sets.
                listView.setBackgroundDrawable(null);
                listView.setSelector(android.R.color.transparent);

                // The divider color comes from the listItemTextColor attribute of the saved theme
                // (AppThemeBlue when none is stored), falling back to 0x12000000 when the
                // attribute is missing. The TypedArray is recycled right after the read.
                TypedArray typedArray = activity.obtainStyledAttributes(SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemeBlue), R.styleable.ThemeAttrs);
                int colorFourth = typedArray.getColor(R.styleable.ThemeAttrs_listItemTextColor, 0x12000000);
                typedArray.recycle();
                listView.setDivider(new ColorDrawable(colorFourth));
                // The divider height is 0.3 dp converted to pixels by RecordUtils.dpToPx.
                listView.setDividerHeight(RecordUtils.dpToPx(activity, 0.3F));

                // Adapter over one group's resource ids: getCount is that group's length, getItem
                // returns the boxed id and getItemId returns the position.
                listView.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return items[thisGroup].length;
                    }

                    @Override
                    public Object getItem(int position) {
                        return items[thisGroup][position];
                    }

                    @Override
                    public long getItemId(int position) {
                        return position;
                    }

                    @Override
                    public View getView(int position, View v, ViewGroup parent) {
                        TextView textView;
                        // Rows are inflated once and reused. The TextView is kept as the row's
                        // tag, and the themed color state list is set only at creation because it
                        // does not depend on position.
                        if (v == null) {
                            v = LayoutInflater.from(activity)
                                    .inflate(R.layout.list_item_dialog, null);
                            textView = (TextView) v.findViewById(R.id.text1);
                            // Each row is fixed at 52 dp high and fills the list's width.
                            textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, RecordUtils.dpToPx(activity, 52)));

                            int theme = SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemeBlue);
                            TypedArray typedArray = activity.obtainStyledAttributes(theme, R.styleable.ThemeAttrs);
                            int themePrimary = typedArray.getColor(R.styleable.ThemeAttrs_listItemTextPressedColor, 0);
                            int themeFifth = typedArray.getColor(R.styleable.ThemeAttrs_listItemTextColor, 0);
                            typedArray.recycle();

                            // Pressed rows use listItemTextPressedColor and idle rows
                            // listItemTextColor, both from the saved theme, with 0 when an
                            // attribute is missing.
                            ColorStateList csl = ThemeDrawables.createStateColorList(themePrimary,themeFifth);
                            textView.setTextColor(csl);

                            v.setTag(textView);
                        } else {
                            textView = (TextView) v.getTag();
                        }
                        // getItem yields the Integer resource id, resolved to text on every bind
                        // because a recycled row may be showing a different item.
                        textView.setText(activity.getResources().getString((Integer) getItem(position)));
                        // Rounding depends on group size so each group reads as one card. One row
                        // rounds all corners with 40. With two rows, the first rounds its top and
                        // the second its bottom. With three or more, only the first top and the
                        // last bottom are rounded, so with 4 rows positions 1 and 2 get square
                        // corners. The drawable is set on every bind because recycled rows change
                        // position.
                        if(getCount() < 2){
                            float[] radii = ThemeDrawables.allCorners(40);
                            textView.setBackgroundDrawable(ThemeDrawables.createCornerDrawable(radii));
                        }else if(getCount() == 2){
                            float[] radii;
                            if(position == 0){
                               radii = ThemeDrawables.topCorners(40);
                            }else{
                               radii = ThemeDrawables.bottomCorners(40);
                            }
                            textView.setBackgroundDrawable(ThemeDrawables.createCornerDrawable(radii));
                        }else if(getCount() > 2){
                            float[] radii;
                            if(position == 0){
                                radii = ThemeDrawables.topCorners(40);
                            }else if(position == getCount() - 1){
                                radii = ThemeDrawables.bottomCorners(40);
                            }else{
                                radii = ThemeDrawables.allCornerRadii(0);
                            }
                            textView.setBackgroundDrawable(ThemeDrawables.createCornerDrawable(radii));
                        }
                        return v;
                    }
                });
                // The listener is picked by group index, so the position it receives counts within
                // that group's array, not across the whole dialog.
                listView.setOnItemClickListener(onItemClickListeners[thisGroup]);
                bindLayout.addView(listView);
            }
            dialog.setContentView(root);
            dialog.setCanceledOnTouchOutside(true);
            // applyBottomWindow runs after show(), turning the dialog into a full-width sheet
            // pinned to the bottom.
            dialog.show();
            applyBottomWindow(dialog);
            return dialog;
        }
    }

    /**
     * Shows a warning that only its action button can close; a previous warning from this method
     * is cancelled first. The message depends on endTimeBig and duration. The button runs
     * callback.onAction and then cancels the dialog.
     */
    public static void showDurationWarning(long duration, final Activity activity, boolean endTimeBig, final ActionCallback callback) {
        synchronized (lock) {
            if (actionDialog != null) {
                actionDialog.cancel();
                actionDialog = null;
            }
            actionDialog = new RecordUtils.SafeDialog(activity, R.style.NormalDialog);
            final View root = LayoutInflater.from(activity).inflate(R.layout.dialog_single_center_action, null);
            AbsListView.LayoutParams layoutParam = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);

            OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()){
                        case R.id.action:
                            callback.onAction();
                            // The callback runs before the cancel, and the cancel goes through the
                            // static field at click time.
                            actionDialog.cancel();
                            break;
                    }

                }
            };

            TextView action = (TextView)root.findViewById(R.id.action);
            TextView hoursTip = (TextView) root.findViewById(R.id.title);
            // endTimeBig wins over duration; the duration test runs only when it is false.
            if(endTimeBig){
                hoursTip.setText(activity.getResources().getString(R.string.warning_duration_endTime_less));
            }else {

                // Only a duration of exactly 24 * 60 * 60 * 1000 = 86,400,000 ms selects the
                // 24-hour text; any other value, say 86,400,001, shows the 2-hour text.
                if (duration == 24*60*60*1000) {
                    hoursTip.setText(activity.getResources().getString(R.string.warning_duration_over_24hours));
                } else {
                    hoursTip.setText(activity.getResources().getString(R.string.warning_duration_over_2hours));
                }
            }

            // The title and the action share the color state list returned by
            // getButtonColorStateList(false).
            ColorStateList csl = ThemeDrawables.getButtonColorStateList(false);
            hoursTip.setTextColor(csl);
            action.setTextColor(csl);

            // The title and action radius arrays mirror each other, with nonzero first four
            // entries on the title and nonzero last four on the action, so each piece rounds a
            // different edge of the card.
            hoursTip.setBackgroundDrawable(ThemeDrawables.createCornerDrawable(new float[]{10, 10, 10, 10, 0, 0, 0, 0}));
            // Returning true consumes every touch on the title, so it does not react to presses
            // even though it shares the button colors.
            hoursTip.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    return true;
                }
            });

            action.setBackgroundDrawable(ThemeDrawables.createCornerDrawable(new float[]{0, 0, 0, 0, 10, 10, 10, 10}));

            hoursTip.setOnClickListener(listener);
            action.setOnClickListener(listener);

            root.setBackgroundDrawable(ThemeDrawables.createThemeBackground(false, false, 0, 10));
            actionDialog.setContentView(root, layoutParam);
            // Neither outside touches nor the back key close it: the key listener swallows the
            // BACK key's ACTION_UP, which leaves the action button as the way out.
            actionDialog.setCanceledOnTouchOutside(false);
            actionDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){
                        return true;
                    }
                    return false;
                }
            });
            actionDialog.show();
        }
    }

    /**
     * Shows a bottom-sheet picker whose single wheel gets the strings "0" to "60" after layout,
     * preset with preFloat. Apply parses the last reported wheel string and passes it to
     * floatListener. record prefixes the analytics keys, here with a dot, as in record + ".Apply".
     */
    public static void showSingleFloatPicker(final Activity activity, final float preFloat, final String record, final UIPickerView.FloatListener floatListener) {
        synchronized (lock) {
            final Dialog dialog = new RecordUtils.SafeDialog(activity, R.style.NormalDialog);
            final View layout = LayoutInflater.from(activity).
                    inflate(R.layout.dialog_picker, null);
            final UIPickerView pickView = (UIPickerView) layout.findViewById(R.id.pickView);
            dialog.setContentView(layout);

            // 61 entries, indices 0..60, each holding its own index as text.
            String[] features = new String[61];
            for (int i = 0; i < features.length; i++) {
                features[i] = String.valueOf(i);
            }

            final String[][] sources = new String[][]{features};

            // The last string reported by the wheel. Apply reads this slot, so if the wheel never
            // reports, apply passes 0.
            final String[] values = new String[]{"0"};

            // The initial value goes in first. The sources follow in a one-shot global layout
            // listener that removes itself before setting them, using the API 16 method where
            // available and the older deprecated name below that level.
            pickView.setPickerData(UIPickerView.PickerType.FLOAT_VALUE_DECIMAL_1, preFloat);
            pickView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        pickView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        pickView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    pickView.setSources(sources);
                }
            });

            // One listener per column stores that column's string at its own index, so values
            // mirrors the wheels column by column.
            UIPickerView.StringListener[] stringListeners = new UIPickerView.StringListener[sources.length];
            for (int i = 0; i < stringListeners.length; i++) {
                final int index = i;
                stringListeners[i] = new UIPickerView.StringListener() {
                    @Override
                    public void onStringSelected(String feature) {
                        values[index] = feature;
                    }
                };
            }
            pickView.setPickerListeners(stringListeners);

            ImageView cancel = (ImageView) layout.findViewById(R.id.cancel);
            ImageView apply = (ImageView) layout.findViewById(R.id.apply);
            TextView title = (TextView)layout.findViewById(R.id.title);
            // INVISIBLE rather than GONE keeps the title's space in the header while hiding its
            // text.
            title.setVisibility(View.INVISIBLE);

            cancel.setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(activity, R.drawable.ic_cancel));
            apply.setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(activity, R.drawable.ic_apply));

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.cancel:
                            // Analytics keys are record + ".Cancel" and record + ".Apply"; both
                            // buttons fall through to the cancel below.
                            AppMain.getInstance().getStatCollector().record(record + ".Cancel");
                            break;
                        case R.id.apply:
                            AppMain.getInstance().getStatCollector().record(record + ".Apply");
                            String value = values[0];
                            // Spaces are stripped before Float.valueOf, so a wheel string carrying
                            // spaces still parses.
                            value = value.replaceAll(" ", "");
                            floatListener.onFloatSelected(Float.valueOf(value));
                            break;
                    }
                    // Both buttons close the dialog, so it closes after the listener has run on
                    // apply.
                    dialog.cancel();
                }
            };
            cancel.setOnClickListener(listener);
            apply.setOnClickListener(listener);

            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            applyBottomWindow(dialog);
        }
    }

    /**
     * Shows the temperature bottom sheet: one wheel of 0.1-degree steps in the display unit, an
     * edit field mirrored with it, and a unit label that opens the measurement settings when
     * hosted in RecordEditAct. aFloat is read as Celsius and converted for display when
     * temperatureUnit is F. Mode 0 limits the wheel to 36.0-42.0 °C or 96.8-107.6 °F, and mode 1
     * to 35.0-45.0 °C or 95.0-113.0 °F. Apply rejects values below the mode's minimum with a toast
     * and otherwise reports Celsius.
     */
    public static void showTemperaturePicker(final Activity activity, final int mode,final TemperatureUnit temperatureUnit, final float aFloat, final String record, final int dataType, final UIPickerView.FloatListener floatListener) {

        // Theme colors are read before taking the lock: lineColor for an idle underline and
        // highlightTextColor for a focused one, both from the saved THEME_ID style with 0 as
        // fallback.
        TypedArray typedArray = activity.obtainStyledAttributes(SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemeBlue), R.styleable.ThemeAttrs);
        final int colorPrimary = typedArray.getColor(R.styleable.ThemeAttrs_lineColor, 0);
        final int colorFifth = typedArray.getColor(R.styleable.ThemeAttrs_highlightTextColor, 0);
        typedArray.recycle();

        synchronized (lock) {
            final Dialog dialog = new RecordUtils.SafeDialog(activity, R.style.NormalDialog);
            final View layout = LayoutInflater.from(activity).
                    inflate(R.layout.dialog_picker, null);
            // The measurement header replaces the plain title. Only the second field (et2) is used
            // here; the first field's frame and its label are hidden below.
            layout.findViewById(R.id.meas_picker_title).setVisibility(View.VISIBLE);
            ((TextView)layout.findViewById(R.id.title)).setVisibility(View.GONE);
            final UIPickerView pickView = (UIPickerView) layout.findViewById(R.id.pickView);
            dialog.setContentView(layout);

            // The last wheel string in the display unit. Apply reports this slot, not the typed
            // text, once the text has passed the minimum check.
            final String[] values = new String[]{"36.0"};

            final EditText editText_et2 = (EditText) layout.findViewById(R.id.meas_picker_editor_et2);
            final TextView textView_meas2 = (TextView) layout.findViewById(R.id.meas_picker_editor_meas2);




            // The upper limit that UnitConverter gives for this dataType. It is compared directly
            // with Celsius input and converted with fahrenheitFromCelsius before it is compared
            // with Fahrenheit input.
            final float fMaxTemp = UnitConverter.maxValueFor(dataType);


            layout.findViewById(R.id.meas_picker_editor_fl1).setVisibility(View.GONE);
            layout.findViewById(R.id.meas_picker_editor_meas1).setVisibility(View.GONE);

            if(temperatureUnit == TemperatureUnit.C){

                // The initial text uses one decimal and drops a ".0", so 36.0 becomes "36" and
                // 36.5 stays "36.5"; for F the Celsius argument is converted first.
                editText_et2.setText(RecordUtils.createDecimalFormat(1).format(aFloat).replace(".0",""));
            }else if(temperatureUnit == TemperatureUnit.F){
                editText_et2.setText(RecordUtils.createDecimalFormat(1).format(UnitConverter.fahrenheitFromCelsius(aFloat)).replace(".0",""));
            }

            // The unit label comes from the enum, so it matches the unit the wheel entries are
            // built in below.
            textView_meas2.setText(temperatureUnit.getUnitLabel(activity));


            // Builds "integer.digit" entries in 0.1 steps, with guards trimming the ends. Celsius
            // mode 0 runs from 36.0 to 42.0, which is 6 x 10 + 1 = 61 entries because i = 6 keeps
            // only j = 0. Mode 1 runs from 35.0 to 45.0, which is 101 entries.
            final List<String> list = new ArrayList<>();
            if(temperatureUnit == TemperatureUnit.C){

                if(mode==0) {
                    for (int i = 0; i < 7; i++) {
                        for (int j = 0; j < 10; j++) {
                            if (!(i == 6 && j > 0)) {
                                list.add(String.valueOf(i + 36) + "." + j);

                            }
                        }
                    }
                }else if(mode == 1) {
                    for (int i = 0; i < 11; i++) {
                        for (int j = 0; j < 10; j++) {
                            if (!(i == 10 && j > 0)) {
                                list.add(String.valueOf(i + 35) + "." + j);

                            }
                        }
                    }
                }
            }else{

                // Fahrenheit mode 0 skips 96.0 to 96.7 and 107.7 to 107.9, leaving 96.8 to 107.6,
                // which is 120 - 8 - 3 = 109 entries. Mode 1 gives 95.0 to 113.0, which is 181
                // entries. Any mode other than 0 or 1 leaves the list empty in both units.
                if(mode == 0 ) {
                    for (int i = 0; i < 12; i++) {
                        for (int j = 0; j < 10; j++) {
                            if (!(i == 0 && j < 8) && !(i == 11 && j > 6)) {
                                list.add(String.valueOf(i + 96) + "." + j);

                            }
                        }
                    }
                }else if(mode == 1){

                    for (int i = 0; i < 19; i++) {
                        for (int j = 0; j < 10; j++) {
                            if ( !(i == 18 && j > 0) ){
                                list.add(String.valueOf(i + 95) + "." + j);

                            }
                        }
                    }
                }
            }
            // Copies the list into the String array form that the picker sources take.
            final String[] items = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                items[i] = list.get(i);
            }

            // Typing path: ValidatedTextWatcher flags bulk inserts first, then the text is
            // cleaned, range-checked and pushed to the wheel. Each setText below re-enters this
            // watcher with the corrected text, so one keystroke can take several passes.
            editText_et2.addTextChangedListener(new ValidatedTextWatcher() {


                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    super.onTextChanged(s, start, before, count);
                    // A rejected edit is undone by restoring the text captured in
                    // beforeTextChanged, then the method returns without touching the wheel.
                    if (!isValid()){
                        editText_et2.setText(getPreviousText());
                        return;
                    }

                    String etString = editText_et2.getText().toString();
                    String endWith = "";
                    // A single trailing dot is parsed as if a 0 followed, so "37." is handled as
                    // "37.0" while the field still shows "37.". A second dot passes through
                    // unchanged, so trimDecimalInput can remove it.
                    if(etString.endsWith(".") && etString.indexOf(".")==etString.lastIndexOf(".")){
                        endWith = trimDecimalInput(start,etString.replace(".",".0"),editText_et2);
                    }else{
                        endWith = trimDecimalInput(start,etString,editText_et2);
                    }





                    // null means trimDecimalInput rewrote the field or found it empty, and the
                    // rewrite's own callback carries on. Otherwise endWith is a number string
                    // ready to parse.
                    if(endWith!=null) {
                        editText_et2.setSelection(editText_et2.getText().length());
                        float aFloat = Float.parseFloat(endWith);

                        if(temperatureUnit == TemperatureUnit.C){
                            // Values above the maximum reset the field to the mode's lower bound;
                            // with a maximum of 42, typing 43 in mode 0 shows "36".
                            float diff = aFloat - fMaxTemp ;
                            if(diff > 0){
                                if(mode == 0) {
                                    editText_et2.setText("36");
                                }else {
                                    editText_et2.setText("35");
                                }
                                return;
                            }else if((mode == 0 && aFloat < 36) || (mode== 1 && aFloat < 35) ){
                                return;
                            }
                        }else{

                            // Fahrenheit input is compared with the converted maximum; over-range
                            // text resets to "96.8" in mode 0 or "95" otherwise.
                            float diff = aFloat - UnitConverter.fahrenheitFromCelsius(fMaxTemp) ;
                            if(diff > 0){
                                if(mode == 0) {
                                    editText_et2.setText("96.8");
                                }else {
                                    editText_et2.setText("95");
                                }
                                return;
                            }else if((mode == 0 && aFloat < 96.8)|| (mode== 1 && aFloat < 95) ){
                                return;
                            }
                        }

                        String value = values[0];
                        value = value.replaceAll(" ", "");

                        // The wheel moves only when the typed value differs from the last wheel
                        // string, compared as Float text. Typed "37" becomes "37.0", which matches
                        // a wheel sitting at "37.0", so nothing is pushed.
                        if (!String.valueOf(aFloat).equals(value)) {
                            pickView.setSelectedStrings(new String[]{String.valueOf((aFloat))}, new boolean[]{false});
                            Logger.error("TAG", "用户修改尺寸 aFloat = " + endWith);
                        }


                    }
                }
            });
            // Colors the underline below the focused field with highlightTextColor and restores
            // lineColor when focus leaves; it tells the fields apart by view id.
            View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if (v.getId() == R.id.meas_picker_editor_et1) {
                        if (hasFocus) {
                            layout.findViewById(R.id.et1_line).setBackgroundColor(colorFifth);
                        } else {
                            layout.findViewById(R.id.et1_line).setBackgroundColor(colorPrimary);
                        }
                    } else if (v.getId() == R.id.meas_picker_editor_et2) {
                        if (hasFocus) {
                            layout.findViewById(R.id.et2_line).setBackgroundColor(colorFifth);
                        } else {
                            layout.findViewById(R.id.et2_line).setBackgroundColor(colorPrimary);
                        }
                    }
                }
            };

            // The underline starts in the idle color because no field has focus when the dialog
            // opens.
            layout.findViewById(R.id.et2_line).setBackgroundColor(colorPrimary);

            editText_et2.setOnFocusChangeListener(focusChangeListener);



            final String[][] sources;
            sources = new String[][]{items};
            // The preset is formatted with Locale.US so the decimal separator is a dot, matching
            // the "36.5"-style wheel entries whatever the device locale.
            pickView.setPickerData(UIPickerView.PickerType.STRING_FILTER, String.format(Locale.US, "%.1f", aFloat));
            pickView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                        pickView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {

                        pickView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    pickView.setSources(sources);
                }
            });

            // One listener for the single column; sources.length is 1 here.
            UIPickerView.StringListener[] stringListeners = new UIPickerView.StringListener[sources.length];

            for (int i = 0; i < stringListeners.length; i++) {
                final int index = i;
                stringListeners[i] = new UIPickerView.StringListener() {
                    @Override
                    public void onStringSelected(String feature) {
                        // Stores the selection, then writes it into the field only when it differs
                        // from the parsed field by more than 0.00001; the tolerance keeps an equal
                        // value from being rewritten on the field-to-wheel-to-field round trip.
                        values[index] = feature;

                        String str = values[0];
                        str = str.replaceAll(" ", "");

                        float aFloat = Float.parseFloat(str);
                        // An empty field is compared as 0.00001, so a selection refills it.
                        if (Math.abs( aFloat - ((editText_et2.getText().toString().length() == 0) ? 0.00001f : Float.parseFloat(editText_et2.getText().toString()))) > 0.00001) {
                            // Whole values lose their decimal: "37.0" is written as "37" and
                            // "37.4" as "37.4". Locale.US keeps the dot that the watcher parses.
                            editText_et2.setText(String.format(Locale.US, str.endsWith(".0") ? "%.0f" : "%.1f", aFloat));
                        }

                    }
                };
            }
            pickView.setPickerListeners(stringListeners);

            ImageView cancel = (ImageView) layout.findViewById(R.id.cancel);
            ImageView apply = (ImageView) layout.findViewById(R.id.apply);

            // Tapping the unit label acts only in RecordEditAct. There it logs record + "Title",
            // cancels the picker, starts SettingsMeasAct for result with request code 1002 and
            // plays a slide transition. In any other activity the tap does nothing.
            textView_meas2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity instanceof RecordEditAct) {
                        AppMain.getInstance().getStatCollector().record(record + "Title");
                        dialog.cancel();
                        activity.startActivityForResult(new Intent(activity, SettingsMeasAct.class), 1002);
                        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
                    }
                }
            });

            cancel.setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(activity, R.drawable.ic_cancel));
            apply.setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(activity, R.drawable.ic_apply));

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The field is parsed before the switch, so it is read for both buttons,
                    // including cancel.
                    float aFloat = Float.parseFloat(editText_et2.getText().toString());

                    String value;
                    switch (v.getId()) {
                        case R.id.cancel:
                            AppMain.getInstance().getStatCollector().record(record + "Cancel");
                            dialog.cancel();
                            break;
                        case R.id.apply:
                            AppMain.getInstance().getStatCollector().record(record + "Apply");
                            // A value below the mode's minimum shows the limit toast and keeps the
                            // dialog open. An accepted value reports the wheel string, which for C
                            // is already Celsius.
                            if(temperatureUnit == TemperatureUnit.C){

                                if(mode==0 && aFloat < 36){
                                    Toast.makeText(activity,String.format(activity.getString(R.string.meas_unit_limit_min_alert),"36°C"),Toast.LENGTH_SHORT).show();
                                }else if(mode==1 && aFloat < 35){
                                    Toast.makeText(activity,String.format(activity.getString(R.string.meas_unit_limit_min_alert),"35°C"),Toast.LENGTH_SHORT).show();
                                }else{
                                    value = values[0];
                                    value = value.replaceAll(" ", "");
                                    floatListener.onFloatSelected(Float.valueOf(value));
                                    dialog.cancel();
                                }
                            }else{
                                // The Fahrenheit minimums are 96.8 in mode 0 and 95 in mode 1,
                                // matching the first entries of the wheel lists built above.
                                if(mode==0 && aFloat < 96.8){
                                    Toast.makeText(activity,String.format(activity.getString(R.string.meas_unit_limit_min_alert),"96.8°F"),Toast.LENGTH_SHORT).show();
                                }else if(mode==1 && aFloat < 95){
                                    Toast.makeText(activity,String.format(activity.getString(R.string.meas_unit_limit_min_alert),"95°F"),Toast.LENGTH_SHORT).show();
                                }else{
                                    value = values[0];
                                    value = value.replaceAll(" ", "");
                                    // Fahrenheit wheel values are converted with
                                    // celsiusFromFahrenheit, so the listener receives Celsius
                                    // whichever unit is shown.
                                    float fahrenheit = Float.valueOf(value);

                                    floatListener.onFloatSelected(UnitConverter.celsiusFromFahrenheit(fahrenheit ));
                                    dialog.cancel();
                                }

                            }



                            break;
                    }
                }
            };
            cancel.setOnClickListener(listener);
            apply.setOnClickListener(listener);


            // An outside touch cancels without calling floatListener and without logging.
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();


            // When the soft keyboard hides, focus is cleared from the field, which sends it
            // through the focus listener back to the idle underline color. The observer is
            // attached to the activity's decor view.
            KeyboardUtil.observe(activity.getWindow().getDecorView(), new KeyboardUtil.KeyboardListener() {
                @Override
                public void onKeyboardChanged(boolean visible, int keyboardHeightInPx) {
                    if (!visible) {

                        editText_et2.clearFocus();
                    }
                }
            });

            applyBottomWindow(dialog);
        }
    }

    /**
     * Shows the length bottom sheet with an integer wheel and a tenths wheel, mirrored in the
     * second edit field. CM offers whole values 0 to 200 and INCH 0 to 79. aFloat presets the
     * wheels as given, and apply returns centimeters, converting inch readings with cmFromInch.
     * Units other than CM and INCH return before the dialog is shown.
     */
    public static void showLengthPicker(final Activity activity, final CircumferenceUnit circumferenceUnit, final float aFloat, final String record, final int dataType, final UIPickerView.FloatListener floatListener) {

        TypedArray typedArray = activity.obtainStyledAttributes(SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemeBlue), R.styleable.ThemeAttrs);
        final int colorPrimary = typedArray.getColor(R.styleable.ThemeAttrs_lineColor, 0);
        final int colorFifth = typedArray.getColor(R.styleable.ThemeAttrs_highlightTextColor, 0);
        typedArray.recycle();

        synchronized (lock){

            final Dialog dialog;
            dialog = new RecordUtils.SafeDialog(activity, R.style.NormalDialog);
            final View layout = LayoutInflater.from(activity).
                    inflate(R.layout.dialog_picker, null);
            layout.findViewById(R.id.meas_picker_title).setVisibility(View.VISIBLE);
            ((TextView)layout.findViewById(R.id.title)).setVisibility(View.GONE);
            final UIPickerView pickView = (UIPickerView) layout.findViewById(R.id.pickView);
            dialog.setContentView(layout);


            final EditText editText_et1 = (EditText) layout.findViewById(R.id.meas_picker_editor_et1);
            final TextView textView_meas1 = (TextView) layout.findViewById(R.id.meas_picker_editor_meas1);
            final EditText editText_et2 = (EditText) layout.findViewById(R.id.meas_picker_editor_et2);
            final TextView textView_meas2 = (TextView) layout.findViewById(R.id.meas_picker_editor_meas2);



            // Integer and tenths strings from the two wheels. Apply joins them, so "12" + ".5"
            // parses to 12.5.
            final String[] values = new String[]{"0",".2"};

            final UIPickerView.StringListener[] stringListeners;
            final String[][] sources;



            // The maximum from UnitConverter for dataType; INCH input is checked against its
            // inchFromCm conversion.
            final float fMaxLength = UnitConverter.maxValueFor(dataType);

            String[] items;
            String[] items_points;

            if (circumferenceUnit == CircumferenceUnit.CM) {

                layout.findViewById(R.id.meas_picker_editor_fl1).setVisibility(View.GONE);
                layout.findViewById(R.id.meas_picker_editor_meas1).setVisibility(View.GONE);
                textView_meas2.setText(circumferenceUnit.getUnitLabel(activity));
                // 201 integer entries "0" to "200" and ten tenths ".0" to ".9", so the CM wheels
                // span 0.0 to 200.9.
                items = new String[201];
                items_points = new String[10];
                for (int i = 0; i < items.length; i++) {
                    items[i] = String.valueOf(i);
                }
                for (int i = 0; i < items_points.length; i++) {
                    items_points[i] = "." + i;
                }

                // Same screening as the temperature field, followed by a check on the integer part
                // and a push to the wheel with setFloatValue.
                editText_et2.addTextChangedListener(new ValidatedTextWatcher() {


                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        super.onTextChanged(s, start, before, count);
                        if (!isValid()){
                            editText_et2.setText(getPreviousText());
                            return;
                        }

                        String endWith = "";
                        String etString = editText_et2.getText().toString();
                        if(etString.endsWith(".") && etString.indexOf(".")==etString.lastIndexOf(".")){
                            endWith = trimDecimalInput(start,etString.replace(".",".0"),editText_et2);
                        }else{
                            endWith = trimDecimalInput(start,etString,editText_et2);
                        }



                        if(endWith!=null) {
                            editText_et2.setSelection(editText_et2.getText().length());
                            float anFloat = Float.parseFloat(endWith);

                            // Only integer parts are compared: with a maximum of 150, typing 150.9
                            // passes (diff 0) while 151 gives diff 1 and resets the field to "0".
                            int diff = (int) anFloat - (int) fMaxLength ;

                            if(diff > 0){
                                editText_et2.setText("0");
                                return;
                            }

                            String value = values[0];
                            value = value.replaceAll(" ", "");

                            String point = values[1];
                            point = point.replaceAll(" ", "");


                            // Pushes to the wheel only when the typed value differs from the wheel
                            // pair; typed "12" becomes "12.0", equal to "12" + ".0", so nothing is
                            // sent.
                            if (!String.valueOf((anFloat)).equals(value + point)) {
                                pickView.setFloatValue( Float.parseFloat(endWith));
                                Logger.error("TAG", "用户修改尺寸 aFloat = " + endWith);
                            }

                        }
                    }
                });

            } else if (circumferenceUnit == CircumferenceUnit.INCH) {

                // INCH uses the same single-field layout; only the entry count and the maximum
                // differ.
                layout.findViewById(R.id.meas_picker_editor_fl1).setVisibility(View.GONE);
                layout.findViewById(R.id.meas_picker_editor_meas1).setVisibility(View.GONE);

                textView_meas2.setText(circumferenceUnit.getUnitLabel(activity));

                // 80 integer entries, so the INCH wheels span 0.0 to 79.9.
                items = new String[80];
                items_points = new String[10];
                for (int i = 0; i < items.length; i++) {
                    items[i] = String.valueOf(i);
                }
                for (int i = 0; i < items_points.length; i++) {
                    items_points[i] = "." + i;
                }

                editText_et2.addTextChangedListener(new ValidatedTextWatcher() {


                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        super.onTextChanged(s, start, before, count);
                        if (!isValid()){
                            editText_et2.setText(getPreviousText());
                            return;
                        }

                        String etString = editText_et2.getText().toString();
                        // In this branch an emptied field becomes "0" before trimDecimalInput is
                        // reached.
                        if("".equals(etString) || etString.length() == 0){
                            editText_et2.setText("0");
                            return;
                        }

                        String endWith = "";

                        if(etString.endsWith(".") && etString.indexOf(".")==etString.lastIndexOf(".")){
                            endWith = trimDecimalInput(start,etString.replace(".",".0"),editText_et2);
                        }else{
                            endWith = trimDecimalInput(start,etString,editText_et2);
                        }


                        if(endWith!=null) {
                            editText_et2.setSelection(editText_et2.getText().length());
                            float anFloat = Float.parseFloat(endWith);


                            // The maximum is converted to inches and both sides are truncated
                            // before comparing, so, for example, 79.5 against a converted maximum
                            // of 79.x passes.
                            int diff = (int) anFloat - (int) UnitConverter.inchFromCm(fMaxLength) ;

                            if(diff > 0){
                                editText_et2.setText("0");
                                return;
                            }

                            String value = values[0];
                            value = value.replaceAll(" ", "");

                            String point = values[1];
                            point = point.replaceAll(" ", "");
                            if (!String.valueOf((anFloat)).equals(value + point)) {
                                pickView.setFloatValue( Float.parseFloat(endWith));
                                Logger.error("TAG", "用户修改尺寸 aFloat = " + endWith);
                            }

                        }
                    }

                });
            } else {
                // Any other unit returns inside the lock before the dialog is shown or its
                // listeners are wired.
                return;
            }


            // Focus coloring shared by both fields; the id test decides which underline changes.
            View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if (v.getId() == R.id.meas_picker_editor_et1) {
                        if (hasFocus) {
                            layout.findViewById(R.id.et1_line).setBackgroundColor(colorFifth);
                        } else {
                            layout.findViewById(R.id.et1_line).setBackgroundColor(colorPrimary);
                        }
                    } else if (v.getId() == R.id.meas_picker_editor_et2) {
                        if (hasFocus) {
                            layout.findViewById(R.id.et2_line).setBackgroundColor(colorFifth);
                        } else {
                            layout.findViewById(R.id.et2_line).setBackgroundColor(colorPrimary);
                        }
                    }
                }
            };

            layout.findViewById(R.id.et1_line).setBackgroundColor(colorPrimary);
            layout.findViewById(R.id.et2_line).setBackgroundColor(colorPrimary);

            editText_et1.setOnFocusChangeListener(focusChangeListener);
            editText_et2.setOnFocusChangeListener(focusChangeListener);


            // Two columns: integer part first, tenths second. The listener indices below follow
            // this order.
            sources = new String[][]{items,items_points};
            // The wheels are preset from aFloat with one decimal; the sources arrive after the
            // first layout.
            pickView.setPickerData(UIPickerView.PickerType.FLOAT_VALUE_DECIMAL_1, aFloat);


            pickView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                        pickView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {

                        pickView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    pickView.setSources(sources);
                }
            });

            // Each wheel's listener stores its string, re-parses the pair and writes it to the
            // field under the 0.00001 tolerance. CM and INCH run the same steps.
            stringListeners = new UIPickerView.StringListener[sources.length];
            for (int i = 0; i < stringListeners.length; i++) {
                final int index = i;
                stringListeners[i] = new UIPickerView.StringListener() {
                    @Override
                    public void onStringSelected(String feature) {
                        values[index] = feature;
                        if (circumferenceUnit == CircumferenceUnit.CM) {
                            String value = values[0];
                            value = value.replaceAll(" ", "");
                            String point = values[1];
                            point = point.replaceAll(" ", "");

                            // The two strings are joined before parsing, so "12" and ".5" give
                            // 12.5.
                            float aFloat = Float.parseFloat(value + point);
                            if (Math.abs( aFloat- ((editText_et2.getText().toString().length() == 0) ? 0.00001f : Float.parseFloat(editText_et2.getText().toString()))) > 0.00001) {
                                // The tenths string picks the format: ".0" gives "%.0f", so 12.0
                                // shows as "12"; any other tenth gives one decimal.
                                editText_et2.setText(String.format(Locale.US, point.endsWith(".0") ? "%.0f" : "%.1f", aFloat));
                            }
                        } else {
                            String value = values[0];
                            value = value.replaceAll(" ", "");

                            String point = values[1];
                            point = point.replaceAll(" ", "");
                            float aFloat = Float.parseFloat(value + point);
                            if (Math.abs(aFloat - ((editText_et2.getText().toString().length() == 0) ? 0.00001f : Float.parseFloat(editText_et2.getText().toString()))) > 0.00001) {
                                editText_et2.setText(String.format(Locale.US, point.endsWith(".0") ? "%.0f" : "%.1f", aFloat));
                            }
                        }
                    }
                };
            }

            pickView.setPickerListeners(stringListeners);


            ImageView cancel = (ImageView) layout.findViewById(R.id.cancel);
            ImageView apply = (ImageView) layout.findViewById(R.id.apply);

            // Both unit labels lead to the measurement settings. In CM and INCH the first label is
            // hidden, so only the second one can be tapped.
            textView_meas1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity instanceof RecordEditAct) {
                        AppMain.getInstance().getStatCollector().record(record + "Title");
                        dialog.cancel();
                        activity.startActivityForResult(new Intent(activity, SettingsMeasAct.class), 1002);
                        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
                    }
                }
            });

            textView_meas2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity instanceof RecordEditAct) {
                        AppMain.getInstance().getStatCollector().record(record + "Title");
                        dialog.cancel();
                        activity.startActivityForResult(new Intent(activity, SettingsMeasAct.class), 1002);
                        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
                    }
                }
            });

            cancel.setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(activity, R.drawable.ic_cancel));
            apply.setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(activity, R.drawable.ic_apply));

            // Cancel only logs. Apply logs and reports the wheel pair, not the typed text, and
            // both buttons then cancel the dialog.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String value;
                    switch (v.getId()) {
                        case R.id.cancel:
                            AppMain.getInstance().getStatCollector().record(record + "Cancel");
                            break;
                        case R.id.apply:
                            AppMain.getInstance().getStatCollector().record(record + "Apply");
                            if (circumferenceUnit == CircumferenceUnit.CM) {
                                value = values[0];
                                value = value.replaceAll(" ", "");
                                String point = values[1];
                                point = point.replaceAll(" ", "");
                                // CM readings are reported as they stand on the wheels.
                                floatListener.onFloatSelected(Float.valueOf(value + point));
                            } else {
                                value = values[0];
                                value = value.replaceAll(" ", "");

                                String point = values[1];
                                point = point.replaceAll(" ", "");
                                float aFloat = Float.valueOf(value + point);
                                // Inch readings are converted with cmFromInch, so the listener
                                // gets centimeters.
                                floatListener.onFloatSelected(UnitConverter.cmFromInch(aFloat));
                            }
                            break;
                    }
                    dialog.cancel();
                }
            };
            cancel.setOnClickListener(listener);
            apply.setOnClickListener(listener);

            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

            // Clears focus from both fields when the keyboard hides, returning both underlines to
            // the idle color.
            KeyboardUtil.observe(activity.getWindow().getDecorView(), new KeyboardUtil.KeyboardListener() {
                @Override
                public void onKeyboardChanged(boolean visible, int keyboardHeightInPx) {
                    if (!visible) {

                        editText_et1.clearFocus();
                        editText_et2.clearFocus();
                    }
                }
            });

            applyBottomWindow(dialog);
        }
    }

    /**
     * Shows the height bottom sheet in one of three layouts. CM offers 0 to 200 plus tenths, and
     * INCH offers 0 to 79 plus tenths. FT_INCH uses both edit fields and three wheels for feet,
     * whole inches and tenths of an inch. For FT_INCH, aFloat is split into feet and inches. Apply
     * returns non-centimeter units through cmFromInch or cmFromFtInch. Other units return before
     * the dialog is shown.
     */
    public static void showHeightPicker(final Activity activity, final HeightUnit heightUnit, final float aFloat, final String record, final int dataType, final UIPickerView.FloatListener floatListener) {

        TypedArray typedArray = activity.obtainStyledAttributes(SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemeBlue), R.styleable.ThemeAttrs);
        final int colorPrimary = typedArray.getColor(R.styleable.ThemeAttrs_lineColor, 0);
        final int colorFifth = typedArray.getColor(R.styleable.ThemeAttrs_highlightTextColor, 0);
        typedArray.recycle();

        synchronized (lock){

            final Dialog dialog;
            dialog = new RecordUtils.SafeDialog(activity, R.style.NormalDialog);
            final View layout = LayoutInflater.from(activity).
                    inflate(R.layout.dialog_picker, null);
            layout.findViewById(R.id.meas_picker_title).setVisibility(View.VISIBLE);
            ((TextView)layout.findViewById(R.id.title)).setVisibility(View.GONE);
            final UIPickerView pickView = (UIPickerView) layout.findViewById(R.id.pickView);
            dialog.setContentView(layout);

            // Entries for the third wheel, created only for FT_INCH; whether it is set later
            // decides between two and three source columns.
            String[] sources3 = null;

            final EditText editText_et1 = (EditText) layout.findViewById(R.id.meas_picker_editor_et1);
            final TextView textView_meas1 = (TextView) layout.findViewById(R.id.meas_picker_editor_meas1);
            final EditText editText_et2 = (EditText) layout.findViewById(R.id.meas_picker_editor_et2);
            final TextView textView_meas2 = (TextView) layout.findViewById(R.id.meas_picker_editor_meas2);


            // FT_INCH slots carry the unit labels that the wheels show, and readers strip those
            // labels and spaces before parsing. Other units hold a bare integer and tenths pair.
            final String[] values ;
            if(heightUnit == HeightUnit.FT_INCH){
                values = new String[]{"0"+ activity.getResources().getString(R.string.meas_unit_height_ft),"1",".4"+activity.getResources().getString(R.string.meas_unit_height_inch)};
            }else{
                values = new String[]{"0",".0"};
            }

            final UIPickerView.StringListener[] stringListeners;
            final String[][] sources;



            // The maximum height from UnitConverter. CM compares against it directly, INCH uses
            // inchFromCm, and FT_INCH uses ftInchFromCm.
            final float fMaxHeight = UnitConverter.maxValueFor(dataType);

            String[] items;
            String[] items_points;

            if (heightUnit == HeightUnit.CM) {

                layout.findViewById(R.id.meas_picker_editor_fl1).setVisibility(View.GONE);
                layout.findViewById(R.id.meas_picker_editor_meas1).setVisibility(View.GONE);
                textView_meas2.setText(heightUnit.getUnitLabel(activity));

                // 201 integer entries and ten tenths, so CM height spans 0.0 to 200.9.
                items = new String[201];
                items_points = new String[10];
                for (int i = 0; i < items.length; i++) {
                    items[i] = String.valueOf(i);
                }
                for (int i = 0; i < items_points.length; i++) {
                    items_points[i] = "." + i;
                }

                editText_et2.addTextChangedListener(new ValidatedTextWatcher() {


                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        super.onTextChanged(s, start, before, count);

                        if (!isValid()){
                            editText_et2.setText(getPreviousText());
                            return;
                        }

                        String endWith = "";
                        String etString = editText_et2.getText().toString();
                        if(etString.endsWith(".") && etString.indexOf(".")==etString.lastIndexOf(".")){
                            endWith = trimDecimalInput(start,etString.replace(".",".0"),editText_et2);
                        }else{
                            endWith = trimDecimalInput(start,etString,editText_et2);
                        }



                        if(endWith!=null) {
                            editText_et2.setSelection(editText_et2.getText().length());
                            float anFloat = Float.parseFloat(endWith);


                            // Integer parts are compared with the truncated maximum, so a maximum
                            // of 120.0 rejects 121 but allows 120.9.
                            int diff = (int) anFloat - (int) fMaxHeight ;

                            if(diff > 0){
                                editText_et2.setText("0");
                                return;
                            }

                            String value = values[0];
                            value = value.replaceAll(" ", "");

                            String point = values[1];
                            point = point.replaceAll(" ", "");


                            // Sends the typed value to the wheel only when its Float text differs
                            // from the current integer-plus-tenths pair.
                            if (!String.valueOf(anFloat).equals(value + point)) {
                                pickView.setFloatValue(Float.parseFloat(endWith));
                            }

                        }
                    }
                });

            } else if (heightUnit == HeightUnit.INCH) {

                layout.findViewById(R.id.meas_picker_editor_fl1).setVisibility(View.GONE);
                layout.findViewById(R.id.meas_picker_editor_meas1).setVisibility(View.GONE);

                textView_meas2.setText(heightUnit.getUnitLabel(activity));

                // 80 integer entries, so INCH height spans 0.0 to 79.9.
                items = new String[80];
                items_points = new String[10];
                for (int i = 0; i < items.length; i++) {
                    items[i] = String.valueOf(i);
                }
                for (int i = 0; i < items_points.length; i++) {
                    items_points[i] = "." + i;
                }

                editText_et2.addTextChangedListener(new ValidatedTextWatcher() {


                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        super.onTextChanged(s, start, before, count);
                        if (!isValid()){
                            editText_et2.setText(getPreviousText());
                            return;
                        }

                        String etString = editText_et2.getText().toString();
                        if("".equals(etString) || etString.length() == 0){
                            editText_et2.setText("0");
                            return;
                        }

                        String endWith = "";

                        if(etString.endsWith(".") && etString.indexOf(".")==etString.lastIndexOf(".")){
                            endWith = trimDecimalInput(start,etString.replace(".",".0"),editText_et2);
                        }else{
                            endWith = trimDecimalInput(start,etString,editText_et2);
                        }


                        if(endWith!=null) {
                            editText_et2.setSelection(editText_et2.getText().length());
                            float anFloat = Float.parseFloat(endWith);


                            // The maximum is converted with inchFromCm and truncated before
                            // comparing.
                            int diff = (int) anFloat - (int) UnitConverter.inchFromCm(fMaxHeight) ;

                            if(diff > 0){
                                editText_et2.setText("0");
                                return;
                            }

                            String value = values[0];
                            value = value.replaceAll(" ", "");

                            String point = values[1];
                            point = point.replaceAll(" ", "");
                            if (!String.valueOf(anFloat).equals(value + point)) {
                                pickView.setFloatValue(Float.parseFloat(endWith));
                                Logger.error("TAG", "用户修改尺寸 aFloat = " + endWith);
                            }

                        }
                    }

                });
            } else if(heightUnit == HeightUnit.FT_INCH){
                // Both fields are used: the first for feet and the second for inches, each with
                // its own label.
                textView_meas1.setText(activity.getResources().getString(R.string.meas_unit_height_ft));
                textView_meas2.setText(activity.getResources().getString(R.string.meas_unit_height_inch));

                // The feet wheel runs 0 to 6 with the feet label after a space, the inch wheel
                // runs 0 to 11, and the tenths wheel runs ".0" to ".9" with the inch label. So 5
                // feet 7.4 inches is feet entry 5, inch entry "7" and tenths entry ".4".
                items = new String[7];
                items_points = new String[12];
                sources3 = new String[10];
                for (int i = 0; i < items.length; i++) {
                    items[i] = i+" "+ activity.getResources().getString(R.string.meas_unit_height_ft);
                }
                for (int i = 0; i < items_points.length; i++) {
                    items_points[i] =  String.valueOf(i);
                }
                for (int i = 0; i < sources3.length; i++) {
                    sources3[i] =  "."+String.valueOf(i)+" "+activity.getResources().getString(R.string.meas_unit_height_inch);
                }

                // The maximum split into feet and inches; only index 0, the feet, bounds the feet
                // field.
                float[] maxFloats = UnitConverter.ftInchFromCm(fMaxHeight);

                final float[] finalMaxFloats = maxFloats;
                // A plain TextWatcher: the feet field holds whole numbers and skips the decimal
                // screening.
                editText_et1.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        String  value_et1 = editText_et1.getText().toString();
                        // The wheel strings are read fresh on every change and stripped of unit
                        // labels and spaces, so "5 " plus the feet label becomes "5".
                        String valueFt = values[0];
                        valueFt = valueFt.replaceAll(activity.getResources().getString( R.string.meas_unit_height_ft),"");
                        valueFt = valueFt.replaceAll(" ", "");

                        String valueInchH = values[1];
                        valueInchH = valueInchH.replaceAll(" ", "");

                        String valueInchL = values[2];
                        valueInchL = valueInchL.replaceAll(activity.getResources().getString(R.string.meas_unit_height_inch),"");
                        valueInchL = valueInchL.replaceAll(" ","");


                        // An empty feet field becomes "0" and returns; that rewrite comes back
                        // through this watcher.
                        if("".equals(value_et1) || value_et1.length()==0){
                            editText_et1.setText("0");
                            return;
                        }


                        // Feet above the maximum's feet reset to "0". Otherwise the cursor moves
                        // to the end, and a differing value is sent to the wheels.
                        int diff = Integer.parseInt(value_et1) - (int)finalMaxFloats[0];

                        if(diff > 0 ){
                            editText_et1.setText("0");
                        }else{
                            editText_et1.setSelection( value_et1.length() );

                            if(! value_et1.equals(valueFt)){

                                // The typed feet go out together with the current inches, joined
                                // as whole and tenths ("7" + ".4" = 7.4), through setFloatRange,
                                // so the inch wheels keep their value.
                                pickView.setFloatRange(new Float[]{Float.parseFloat(value_et1),Float.parseFloat(valueInchH+valueInchL)});
                                Logger.error("TAG","用户修改尺寸 aFloat = "+value_et1);
                            }
                        }

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });

                // The inches field gets the same screening as the other decimal fields, then a
                // range check, then the value is sent together with the current feet.
                editText_et2.addTextChangedListener(new ValidatedTextWatcher() {


                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        super.onTextChanged(s, start, before, count);
                        if (!isValid()){
                            editText_et2.setText(getPreviousText());
                            return;
                        }

                        String etString = editText_et2.getText().toString();
                        if("".equals(etString) || etString.length() == 0){
                            editText_et2.setText("0");
                            return;
                        }

                        String endWith = "";

                        if(etString.endsWith(".") && etString.indexOf(".")==etString.lastIndexOf(".")){
                            endWith = trimDecimalInput(start,etString.replace(".",".0"),editText_et2);
                        }else{
                            endWith = trimDecimalInput(start,etString,editText_et2);
                        }


                        if(endWith!=null) {
                            String valueFt = values[0];
                            valueFt = valueFt.replaceAll(activity.getResources().getString( R.string.meas_unit_height_ft),"");
                            valueFt = valueFt.replaceAll(" ", "");

                            String valueInchH = values[1];
                            valueInchH = valueInchH.replaceAll(" ", "");

                            String valueInchL = values[2];
                            valueInchL = valueInchL.replaceAll(activity.getResources().getString(R.string.meas_unit_height_inch),"");
                            valueInchL = valueInchL.replaceAll(" ","");

                            editText_et2.setSelection(editText_et2.getText().length());
                            float anFloat = Float.parseFloat(endWith);


                            // The integer part of the inches is limited by
                            // UnitConverter.stepFor(dataType), not by the maximum height.
                            int diff = (int) anFloat - (int) UnitConverter.stepFor(dataType) ;

                            if(diff > 0){
                                editText_et2.setText("0");
                                return;
                            }

                            String value = valueInchH;
                            value = value.replaceAll(" ", "");

                            String point = valueInchL;
                            point = point.replaceAll(" ", "");

                            // Only a differing value is sent, with the feet taken from the wheel
                            // slot rather than the feet field.
                            if (!String.valueOf((anFloat)).equals(value + point)) {
                                pickView.setFloatRange(new Float[]{Float.parseFloat(valueFt),anFloat});
                                Logger.error("TAG", "用户修改尺寸 aFloat = " + endWith);
                            }

                        }
                    }

                });
            }else {
                return;
            }


            View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if (v.getId() == R.id.meas_picker_editor_et1) {
                        if (hasFocus) {
                            layout.findViewById(R.id.et1_line).setBackgroundColor(colorFifth);
                        } else {
                            layout.findViewById(R.id.et1_line).setBackgroundColor(colorPrimary);
                        }
                    } else if (v.getId() == R.id.meas_picker_editor_et2) {
                        if (hasFocus) {
                            layout.findViewById(R.id.et2_line).setBackgroundColor(colorFifth);
                        } else {
                            layout.findViewById(R.id.et2_line).setBackgroundColor(colorPrimary);
                        }
                    }
                }
            };

            layout.findViewById(R.id.et1_line).setBackgroundColor(colorPrimary);
            layout.findViewById(R.id.et2_line).setBackgroundColor(colorPrimary);

            editText_et1.setOnFocusChangeListener(focusChangeListener);
            editText_et2.setOnFocusChangeListener(focusChangeListener);


            // Three columns for FT_INCH, two otherwise; the listener indices follow this order.
            if(sources3!=null){
                sources = new String[][]{items,items_points,sources3};
            }else {
                sources = new String[][]{items, items_points};
            }


            // FT_INCH presets the wheels with the feet-and-inches split of aFloat; the other units
            // pass aFloat directly with one decimal.
            if(heightUnit == HeightUnit.FT_INCH){
                float[] maxFloats = UnitConverter.ftInchFromCm(aFloat);

                pickView.setPickerData(UIPickerView.PickerType.MULT_MEAS_HEIGHT, maxFloats);
            }else {
                pickView.setPickerData(UIPickerView.PickerType.FLOAT_VALUE_DECIMAL_1, aFloat);
            }


            pickView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                        pickView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {

                        pickView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    pickView.setSources(sources);
                }
            });

            stringListeners = new UIPickerView.StringListener[sources.length];
            for (int i = 0; i < stringListeners.length; i++) {
                final int index = i;
                stringListeners[i] = new UIPickerView.StringListener() {
                    @Override
                    public void onStringSelected(String feature) {
                        // FT_INCH selections write the feet into the first field when they differ,
                        // and the joined inches into the second under the 0.00001 tolerance. CM
                        // and INCH behave like the length picker.
                        values[index] = feature;
                        if (heightUnit == HeightUnit.FT_INCH) {

                            String valueFt = values[0];
                            valueFt = valueFt.replaceAll(activity.getResources().getString(R.string.meas_unit_height_ft),"");
                            valueFt = valueFt.replaceAll(" ", "");

                            String valueInchH = values[1];
                            valueInchH = valueInchH.replaceAll(" ", "");

                            String valueInchL = values[2];
                            valueInchL = valueInchL.replaceAll(activity.getResources().getString(R.string.meas_unit_height_inch),"");
                            valueInchL = valueInchL.replaceAll(" ","");


                            if(!valueFt.equals(editText_et1.getText().toString())){
                                editText_et1.setText(valueFt);
                            }

                            float aFloat = Float.parseFloat(valueInchH + valueInchL);
                            if (Math.abs( aFloat- ((editText_et2.getText().toString().length() == 0) ? 0.00001f : Float.parseFloat(editText_et2.getText().toString()))) > 0.00001) {
                                // The stripped tenths string decides whether a decimal is shown,
                                // so inches 7 with ".0" print as "7".
                                editText_et2.setText(String.format(Locale.US, valueInchL.endsWith(".0") ? "%.0f" : "%.1f", aFloat));
                            }
                        } else if(heightUnit == HeightUnit.CM){
                            String value = values[0];
                            value = value.replaceAll(" ", "");
                            String point = values[1];
                            point = point.replaceAll(" ", "");

                            float aFloat = Float.parseFloat(value + point);
                            if (Math.abs( aFloat- ((editText_et2.getText().toString().length() == 0) ? 0.00001f : Float.parseFloat(editText_et2.getText().toString()))) > 0.00001) {
                                editText_et2.setText(String.format(Locale.US, point.endsWith(".0") ? "%.0f" : "%.1f", aFloat));
                            }
                        }else {
                            String value = values[0];
                            value = value.replaceAll(" ", "");

                            String point = values[1];
                            point = point.replaceAll(" ", "");
                            float aFloat = Float.parseFloat(value + point);
                            if (Math.abs(aFloat - ((editText_et2.getText().toString().length() == 0) ? 0.00001f : Float.parseFloat(editText_et2.getText().toString()))) > 0.00001) {
                                editText_et2.setText(String.format(Locale.US, point.endsWith(".0") ? "%.0f" : "%.1f", aFloat));
                            }
                        }
                    }
                };
            }

            pickView.setPickerListeners(stringListeners);


            ImageView cancel = (ImageView) layout.findViewById(R.id.cancel);
            ImageView apply = (ImageView) layout.findViewById(R.id.apply);

            // The feet label is reachable only in FT_INCH, the one layout that shows the first
            // field.
            textView_meas1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity instanceof RecordEditAct) {
                        AppMain.getInstance().getStatCollector().record(record + "Title");
                        dialog.cancel();
                        activity.startActivityForResult(new Intent(activity, SettingsMeasAct.class), 1002);
                        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
                    }
                }
            });

            textView_meas2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity instanceof RecordEditAct) {
                        AppMain.getInstance().getStatCollector().record(record + "Title");
                        dialog.cancel();
                        activity.startActivityForResult(new Intent(activity, SettingsMeasAct.class), 1002);
                        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
                    }
                }
            });

            cancel.setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(activity, R.drawable.ic_cancel));
            apply.setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(activity, R.drawable.ic_apply));

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String value ;
                    switch (v.getId()) {
                        case R.id.cancel:
                            AppMain.getInstance().getStatCollector().record(record + "Cancel");
                            break;
                        case R.id.apply:
                            AppMain.getInstance().getStatCollector().record(record + "Apply");
                            // FT_INCH apply strips labels and spaces from all three slots before
                            // rebuilding the height.
                            if (heightUnit == HeightUnit.FT_INCH) {
                                String valueFt = values[0];
                                valueFt = valueFt.replaceAll(activity.getResources().getString(R.string.meas_unit_height_ft),"");
                                valueFt = valueFt.replaceAll(" ", "");

                                String valueInchH = values[1];
                                valueInchH = valueInchH.replaceAll(" ", "");

                                String valueInchL = values[2];
                                valueInchL = valueInchL.replaceAll(activity.getResources().getString(R.string.meas_unit_height_inch),"");
                                valueInchL = valueInchL.replaceAll(" ","");


                                // Feet and inches are recombined as {feet, whole.tenths}; "5", "7"
                                // and ".4" give {5, 7.4}, which cmFromFtInch converts.
                                float fHeight = UnitConverter.cmFromFtInch(new float[]{Integer.valueOf(valueFt),Float.valueOf(valueInchH+valueInchL)});
                                floatListener.onFloatSelected(fHeight);
                            }else if(heightUnit == HeightUnit.CM){
                                value = values[0];
                                value = value.replaceAll(" ", "");
                                String point = values[1];
                                point = point.replaceAll(" ", "");
                                floatListener.onFloatSelected(Float.valueOf(value + point));
                            }else {
                                value = values[0];
                                value = value.replaceAll(" ", "");

                                String point = values[1];
                                point = point.replaceAll(" ", "");
                                float aFloat = Float.valueOf(value + point);
                                // INCH readings are converted with cmFromInch before reporting.
                                floatListener.onFloatSelected(UnitConverter.cmFromInch(aFloat));
                            }
                            break;
                    }
                    dialog.cancel();
                }
            };
            cancel.setOnClickListener(listener);
            apply.setOnClickListener(listener);

            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

            KeyboardUtil.observe(activity.getWindow().getDecorView(), new KeyboardUtil.KeyboardListener() {
                @Override
                public void onKeyboardChanged(boolean visible, int keyboardHeightInPx) {
                    if (!visible) {

                        editText_et1.clearFocus();
                        editText_et2.clearFocus();
                    }
                }
            });

            applyBottomWindow(dialog);
        }
    }


    /**
     * Shows the liquid volume bottom sheet. ML uses the first edit field and one integer wheel of
     * 0 to 1000. OZ uses the second field with an integer wheel of 0 to 35 and a tenths wheel.
     * Apply reports milliliters, converting ounces with mlFromFluidOz. For ML, aFloat is cut to
     * zero decimals before presetting; other units return before the dialog is shown.
     */
    public static void showVolumePicker(final Activity activity, final LiquidFoodUnit liquidFoodUnit, float aFloat, final String record, final int dataType, final UIPickerView.FloatListener floatListener) {
        TypedArray typedArray = activity.obtainStyledAttributes(SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemeBlue), R.styleable.ThemeAttrs);
        final int colorPrimary = typedArray.getColor(R.styleable.ThemeAttrs_lineColor, 0);
        final int colorFifth = typedArray.getColor(R.styleable.ThemeAttrs_highlightTextColor, 0);
        typedArray.recycle();


        synchronized (lock){
            final Dialog dialog;
            dialog = new RecordUtils.SafeDialog(activity, R.style.NormalDialog);
            final View layout = LayoutInflater.from(activity).
                    inflate(R.layout.dialog_picker, null);
            layout.findViewById(R.id.meas_picker_title).setVisibility(View.VISIBLE);
            ((TextView)layout.findViewById(R.id.title)).setVisibility(View.GONE);
            final UIPickerView pickView = (UIPickerView) layout.findViewById(R.id.pickView);

            dialog.setContentView(layout);

            String[] items_points = null;

            final EditText editText_et1 = (EditText) layout.findViewById(R.id.meas_picker_editor_et1);
            final TextView textView_meas1 = (TextView) layout.findViewById(R.id.meas_picker_editor_meas1);
            final EditText editText_et2 = (EditText) layout.findViewById(R.id.meas_picker_editor_et2);
            final TextView textView_meas2 = (TextView) layout.findViewById(R.id.meas_picker_editor_meas2);

            final float fMaxVolume = UnitConverter.maxValueFor(dataType);

            final String[] values ;

            final UIPickerView.StringListener[] stringListeners;
            final String[][] sources;

            String[] items;

            if (liquidFoodUnit == LiquidFoodUnit.ML) {
                textView_meas1.setText(activity.getResources().getString(R.string.meas_unit_liquid_food_ml));
                // Formatted with RecordUtils.createDecimalFormat(0) and parsed back, so the preset
                // matches an entry on the integer-only wheel.
                aFloat = Float.parseFloat(RecordUtils.createDecimalFormat(0).format(aFloat).replace(".0",""));
                // A single slot for the ML wheel, replaced when the wheel reports.
                values = new String[]{"77"};
                layout.findViewById(R.id.meas_picker_editor_fl2).setVisibility(View.GONE);
                textView_meas2.setVisibility(View.GONE);
                // 1001 entries, "0" to "1000".
                items = new String[1001];
                for (int i = 0; i < items.length; i++) {
                    items[i] = String.valueOf(i);
                }

                // The ML field takes whole numbers with a plain TextWatcher. Empty text becomes
                // "0" and one leading zero is dropped, so "05" becomes "5". Values above the
                // maximum reset to "0". Others move the cursor to the end and reach the wheel.
                editText_et1.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        String sourceString = editText_et1.getText().toString();
                        String valueML = values[0];
                        valueML = valueML.replaceAll(activity.getResources().getString(R.string.meas_unit_liquid_food_ml),"");
                        valueML = valueML.replaceAll(" ", "");
                      if("".equals(sourceString) || sourceString.length()==0){
                            editText_et1.setText("0");
                        }else if(sourceString.charAt(0) == '0' && sourceString.length()>1){
                            sourceString = sourceString.substring(1);
                            editText_et1.setText(sourceString);
                      } else{
                          // The text is compared with the truncated maximum, so a maximum of 500
                          // makes "501" reset to "0".
                          int diff = Integer.parseInt(sourceString) - (int) fMaxVolume ;
                          if(diff > 0){
                              editText_et1.setText("0");
                          }else {
                              editText_et1.setSelection(sourceString.length());
                              // Pushes only when the text differs from the wheel string after its
                              // label and spaces are removed.
                              if (!sourceString.equals(valueML)) {
                                  pickView.setFloatValue(Float.parseFloat(sourceString));
                                  Logger.error("TAG", "用户修改尺寸 aFloat = " + sourceString);
                              }
                          }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });

            } else if (liquidFoodUnit == LiquidFoodUnit.OZ) {
                // OZ hides the first field and shows the second, with the ounce label.
                layout.findViewById(R.id.meas_picker_editor_fl1).setVisibility(View.GONE);
                layout.findViewById(R.id.meas_picker_editor_meas1).setVisibility(View.GONE);
                textView_meas2.setText(activity.getResources().getString(R.string.meas_unit_liquid_food_oz));
                values = new String[]{"89", ".3"};
                // 36 integer entries, so OZ spans 0.0 to 35.9.
                items = new String[36];
                items_points = new String[10];
                for (int i = 0; i < items.length; i++) {
                    items[i] = String.valueOf(i);
                }
                for (int i = 0; i < items_points.length; i++) {
                    items_points[i] = "." + i;
                }

                editText_et2.addTextChangedListener(new ValidatedTextWatcher() {


                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        super.onTextChanged(s, start, before, count);
                        if (!isValid()){
                            editText_et2.setText(getPreviousText());
                            return;
                        }

                        String etString = editText_et2.getText().toString();

                        String endWith = "";
                        if(etString.endsWith(".") && etString.indexOf(".")==etString.lastIndexOf(".")){
                            endWith = trimDecimalInput(start,etString.replace(".",".0"),editText_et2);
                        }else{
                            endWith = trimDecimalInput(start,etString,editText_et2);
                        }



                        if(endWith!=null) {
                            editText_et2.setSelection(editText_et2.getText().length());
                            float anFloat = Float.parseFloat(endWith);

                            // The milliliter maximum is converted with fluidOzFromMl and truncated
                            // before comparing.
                            int diff = (int) anFloat - (int) UnitConverter.fluidOzFromMl(fMaxVolume) ;

                            if(diff > 0){
                                editText_et2.setText("0");
                                return;
                            }

                            String value = values[0];
                            value = value.replaceAll(" ", "");

                            String point = values[1];
                            point = point.replaceAll(" ", "");

                            if (!String.valueOf(anFloat).equals(value + point)) {
                                pickView.setFloatValue( Float.parseFloat(endWith));
                                Logger.error("TAG", "用户修改尺寸 aFloat = " + endWith);
                            }

                        }
                    }

                });


            } else {
                return;
            }


            View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if (v.getId() == R.id.meas_picker_editor_et1) {
                        if (hasFocus) {
                            layout.findViewById(R.id.et1_line).setBackgroundColor(colorFifth);
                        } else {
                            layout.findViewById(R.id.et1_line).setBackgroundColor(colorPrimary);
                        }
                    } else if (v.getId() == R.id.meas_picker_editor_et2) {
                        if (hasFocus) {
                            layout.findViewById(R.id.et2_line).setBackgroundColor(colorFifth);
                        } else {
                            layout.findViewById(R.id.et2_line).setBackgroundColor(colorPrimary);
                        }
                    }
                }
            };

            layout.findViewById(R.id.et1_line).setBackgroundColor(colorPrimary);
            layout.findViewById(R.id.et2_line).setBackgroundColor(colorPrimary);

            editText_et1.setOnFocusChangeListener(focusChangeListener);
            editText_et2.setOnFocusChangeListener(focusChangeListener);


            // ML has no tenths column, so items_points stays null and a single column is used.
            if(items_points !=null){
                sources = new String[][]{items,items_points};
            }else {
                sources = new String[][]{items};
            }
            pickView.setPickerData(UIPickerView.PickerType.FLOAT_VALUE_DECIMAL_1, aFloat);


            pickView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                        pickView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {

                        pickView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    pickView.setSources(sources);
                }
            });

            stringListeners = new UIPickerView.StringListener[sources.length];
            for (int i = 0; i < stringListeners.length; i++) {
                final int index = i;
                stringListeners[i] = new UIPickerView.StringListener() {
                    @Override
                    public void onStringSelected(String feature) {
                        values[index] = feature;
                        // OZ selections go to the second field under the 0.00001 tolerance,
                        // formatted by the tenths string.
                        if (liquidFoodUnit == LiquidFoodUnit.OZ) {
                            String value = values[0];
                            value = value.replaceAll(" ", "");

                            String point = values[1];
                            point = point.replaceAll(" ", "");
                            float aFloat = Float.parseFloat(value + point);
                            if (Math.abs( aFloat- ((editText_et2.getText().toString().length() == 0) ? 0.00001f : Float.parseFloat(editText_et2.getText().toString()))) > 0.00001) {
                                editText_et2.setText(String.format(Locale.US, point.endsWith(".0") ? "%.0f" : "%.1f", aFloat));
                            }
                        } else {
                            String value = values[0];
                            value = value.replaceAll(" ", "");
                            // ML selections are compared as integers, and an empty field counts as
                            // -1, so any selection, including 0, refills it.
                            int diff = Integer.parseInt(value) - ((editText_et1.getText().toString().length() == 0) ? -1 : Integer.parseInt(editText_et1.getText().toString()));
                            if (diff != 0) {
                                editText_et1.setText(value);
                            }
                        }
                    }
                };
            }

            pickView.setPickerListeners(stringListeners);


            ImageView cancel = (ImageView) layout.findViewById(R.id.cancel);
            ImageView apply = (ImageView) layout.findViewById(R.id.apply);

            textView_meas1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity instanceof RecordEditAct) {
                        AppMain.getInstance().getStatCollector().record(record + "Title");
                        dialog.cancel();
                        activity.startActivityForResult(new Intent(activity, SettingsMeasAct.class), 1002);
                        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
                    }
                }
            });

            textView_meas2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity instanceof RecordEditAct) {
                        AppMain.getInstance().getStatCollector().record(record + "Title");
                        dialog.cancel();
                        activity.startActivityForResult(new Intent(activity, SettingsMeasAct.class), 1002);
                        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
                    }
                }
            });

            cancel.setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(activity, R.drawable.ic_cancel));
            apply.setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(activity, R.drawable.ic_apply));

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String value;
                    switch (v.getId()) {
                        case R.id.cancel:
                            AppMain.getInstance().getStatCollector().record(record + "Cancel");
                            break;
                        case R.id.apply:
                            AppMain.getInstance().getStatCollector().record(record + "Apply");
                            // ML reports the integer slot as it stands.
                            if (liquidFoodUnit == LiquidFoodUnit.ML) {

                                value = values[0];
                                value = value.replaceAll(" ", "");
                                floatListener.onFloatSelected(Float.valueOf(value));
                            } else {
                                value = values[0];
                                value = value.replaceAll(" ", "");

                                String point = values[1];
                                point = point.replaceAll(" ", "");
                                float aFloat = Float.valueOf(value + point);
                                // OZ readings are converted with mlFromFluidOz, so the listener
                                // gets milliliters.
                                floatListener.onFloatSelected(UnitConverter.mlFromFluidOz(aFloat));
                            }
                            break;
                    }
                    dialog.cancel();
                }
            };
            cancel.setOnClickListener(listener);
            apply.setOnClickListener(listener);

            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

            KeyboardUtil.observe(activity.getWindow().getDecorView(), new KeyboardUtil.KeyboardListener() {
                @Override
                public void onKeyboardChanged(boolean visible, int keyboardHeightInPx) {
                    if (!visible) {

                        editText_et1.clearFocus();
                        editText_et2.clearFocus();
                    }
                }
            });
            applyBottomWindow(dialog);
        }
    }


    /**
     * Shows the solid food bottom sheet. G uses the first field and an integer wheel of 0 to 500;
     * OZ uses the second field with 0 to 17 plus tenths. Apply reports grams, converting ounces
     * with gramsFromOz. Other units return before the dialog is shown.
     */
    public static void showSolidWeightPicker(final Activity activity, final SolidFoodUnit solidFoodUnit, float aFloat, final String record, final int dataType, final UIPickerView.FloatListener floatListener) {

        TypedArray typedArray = activity.obtainStyledAttributes(SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemeBlue), R.styleable.ThemeAttrs);
        final int colorPrimary = typedArray.getColor(R.styleable.ThemeAttrs_lineColor, 0);
        final int colorFifth = typedArray.getColor(R.styleable.ThemeAttrs_highlightTextColor, 0);
        typedArray.recycle();

        synchronized (lock){
            final Dialog dialog;
            dialog = new RecordUtils.SafeDialog(activity, R.style.NormalDialog);
            final View layout = LayoutInflater.from(activity).
                    inflate(R.layout.dialog_picker, null);
            final UIPickerView pickView = (UIPickerView) layout.findViewById(R.id.pickView);
            layout.findViewById(R.id.meas_picker_title).setVisibility(View.VISIBLE);
            ((TextView)layout.findViewById(R.id.title)).setVisibility(View.GONE);
            dialog.setContentView(layout);

            String[] items_points = null;

            final EditText editText_et1 = (EditText) layout.findViewById(R.id.meas_picker_editor_et1);
            final TextView textView_meas1 = (TextView) layout.findViewById(R.id.meas_picker_editor_meas1);
            final EditText editText_et2 = (EditText) layout.findViewById(R.id.meas_picker_editor_et2);
            final TextView textView_meas2 = (TextView) layout.findViewById(R.id.meas_picker_editor_meas2);

            final float fMaxGrams = UnitConverter.maxValueFor(dataType);

            // Two slots for OZ (integer and tenths) and one for G, matching the columns built
            // below.
            final String[] values;
            if (solidFoodUnit == SolidFoodUnit.OZ) {
                values = new String[]{"50", ".3"};
            } else {
                values = new String[]{"50"};
            }
            final UIPickerView.StringListener[] stringListeners;
            final String[][] sources;

            String[] items;

            if (solidFoodUnit == SolidFoodUnit.G) {
                textView_meas1.setText(activity.getResources().getString(R.string.meas_unit_solid_food_g));
                layout.findViewById(R.id.meas_picker_editor_fl2).setVisibility(View.GONE);
                textView_meas2.setVisibility(View.GONE);
                // Grams are cut to zero decimals, as milliliters are, so the preset lands on an
                // integer entry.
                aFloat = Float.parseFloat(RecordUtils.createDecimalFormat(0).format(aFloat).replace(".0",""));
                // 501 entries, "0" to "500".
                items = new String[501];
                for (int i = 0; i < items.length; i++) {
                    items[i] = String.valueOf(i);
                }
                // Same whole-number screening as the ML field, bounded by fMaxGrams; a maximum of
                // 300 makes "301" reset to "0".
                editText_et1.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        String sourceString = editText_et1.getText().toString();
                        String valueG = values[0];
                        valueG = valueG.replaceAll(  activity.getResources().getString( R.string.meas_unit_solid_food_g),"");
                        valueG = valueG.replaceAll(" ", "");

                        if("".equals(sourceString) || sourceString.length()==0){
                            editText_et1.setText("0");
                        }else if(sourceString.charAt(0) == '0' && sourceString.length()>1){
                            sourceString = sourceString.substring(1);
                            editText_et1.setText(sourceString);
                        }else{
                            int diff = Integer.parseInt(sourceString) - (int) fMaxGrams ;

                            if(diff > 0){
                                editText_et1.setText("0");
                            }else {

                                editText_et1.setSelection(sourceString.length());
                                if (!sourceString.equals(valueG)) {
                                    pickView.setFloatValue(Float.parseFloat(sourceString));
                                    Logger.error("TAG", "用户修改尺寸 aFloat = " + sourceString);
                                }
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });
            } else if (solidFoodUnit == SolidFoodUnit.OZ) {
                layout.findViewById(R.id.meas_picker_editor_fl1).setVisibility(View.GONE);
                layout.findViewById(R.id.meas_picker_editor_meas1).setVisibility(View.GONE);
                textView_meas2.setText(activity.getResources().getString(R.string.meas_unit_solid_food_oz));
                // 18 integer entries, so OZ spans 0.0 to 17.9.
                items = new String[18];
                items_points = new String[10];
                for (int i = 0; i < items.length; i++) {
                    items[i] = String.valueOf(i);
                }
                for (int i = 0; i < items_points.length; i++) {
                    items_points[i] = "." + i;
                }

                editText_et2.addTextChangedListener(new ValidatedTextWatcher() {


                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        super.onTextChanged(s, start, before, count);
                        if (!isValid()){
                            editText_et2.setText(getPreviousText());
                            return;
                        }

                        String etString = editText_et2.getText().toString();
                        if("".equals(etString) || etString.length() == 0){
                            editText_et2.setText("0");
                            return;
                        }

                        String endWith = "";

                        if(etString.endsWith(".") && etString.indexOf(".")==etString.lastIndexOf(".")){
                            endWith = trimDecimalInput(start,etString.replace(".",".0"),editText_et2);
                        }else{
                            endWith = trimDecimalInput(start,etString,editText_et2);
                        }

                        if(endWith!=null) {
                            editText_et2.setSelection(editText_et2.getText().length());
                            float anFloat = Float.parseFloat(endWith);


                            // The gram maximum is converted with ozFromGrams and truncated before
                            // comparing.
                            int diff = (int) anFloat - (int) UnitConverter.ozFromGrams(fMaxGrams) ;

                            if(diff > 0){
                                editText_et2.setText("0");
                                return;
                            }

                            String value = values[0];
                            value = value.replaceAll(" ", "");

                            String point = values[1];
                            point = point.replaceAll(" ", "");
                            if (!String.valueOf((anFloat)).equals(value + point)) {
                                pickView.setFloatValue( Float.parseFloat(endWith));
                                Logger.error("TAG", "用户修改尺寸 aFloat = " + endWith);
                            }

                        }
                    }
                });

            } else {
                return;
            }

            View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if (v.getId() == R.id.meas_picker_editor_et1) {
                        if (hasFocus) {
                            layout.findViewById(R.id.et1_line).setBackgroundColor(colorFifth);
                        } else {
                            layout.findViewById(R.id.et1_line).setBackgroundColor(colorPrimary);
                        }
                    } else if (v.getId() == R.id.meas_picker_editor_et2) {
                        if (hasFocus) {
                            layout.findViewById(R.id.et2_line).setBackgroundColor(colorFifth);
                        } else {
                            layout.findViewById(R.id.et2_line).setBackgroundColor(colorPrimary);
                        }
                    }
                }
            };

            layout.findViewById(R.id.et1_line).setBackgroundColor(colorPrimary);
            layout.findViewById(R.id.et2_line).setBackgroundColor(colorPrimary);

            editText_et1.setOnFocusChangeListener(focusChangeListener);
            editText_et2.setOnFocusChangeListener(focusChangeListener);

            // G has no tenths column, so only one column is used.
            if(items_points !=null){
                sources = new String[][]{items,items_points};
            }else {
                sources = new String[][]{items};
            }
            pickView.setPickerData(UIPickerView.PickerType.FLOAT_VALUE_DECIMAL_1, aFloat);


            pickView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                        pickView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {

                        pickView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    pickView.setSources(sources);
                }
            });

            stringListeners = new UIPickerView.StringListener[sources.length];
            for (int i = 0; i < stringListeners.length; i++) {
                final int index = i;
                stringListeners[i] = new UIPickerView.StringListener() {
                    @Override
                    public void onStringSelected(String feature) {
                        values[index] = feature;
                        if (solidFoodUnit == SolidFoodUnit.OZ) {
                            String value = values[0];
                            value = value.replaceAll(" ", "");

                            String point = values[1];
                            point = point.replaceAll(" ", "");
                            float aFloat = Float.parseFloat(value + point);
                            if (Math.abs( aFloat- ((editText_et2.getText().toString().length() == 0) ? 0.00001f : Float.parseFloat(editText_et2.getText().toString()))) > 0.00001) {
                                editText_et2.setText(String.format(Locale.US, point.endsWith(".0") ? "%.0f" : "%.1f", aFloat));
                            }
                        } else {
                            String value = values[0];
                            value = value.replaceAll(" ", "");
                            // An empty G field counts as -1, so any selection refills it.
                            int diff = Integer.parseInt(value) - ((editText_et1.getText().toString().length() == 0) ? -1 : Integer.parseInt(editText_et1.getText().toString()));
                            if (diff != 0) {
                                editText_et1.setText(value);
                            }
                        }
                    }
                };
            }

            pickView.setPickerListeners(stringListeners);


            ImageView cancel = (ImageView) layout.findViewById(R.id.cancel);
            ImageView apply = (ImageView) layout.findViewById(R.id.apply);

            textView_meas1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity instanceof RecordEditAct) {
                        AppMain.getInstance().getStatCollector().record(record + "Title");
                        dialog.cancel();
                        activity.startActivityForResult(new Intent(activity, SettingsMeasAct.class), 1002);
                        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
                    }
                }
            });

            textView_meas2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity instanceof RecordEditAct) {
                        AppMain.getInstance().getStatCollector().record(record + "Title");
                        dialog.cancel();
                        activity.startActivityForResult(new Intent(activity, SettingsMeasAct.class), 1002);
                        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
                    }
                }
            });

            cancel.setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(activity, R.drawable.ic_cancel));
            apply.setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(activity, R.drawable.ic_apply));

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String value;
                    switch (v.getId()) {
                        case R.id.cancel:
                            AppMain.getInstance().getStatCollector().record(record + "Cancel");
                            break;
                        case R.id.apply:
                            AppMain.getInstance().getStatCollector().record(record + "Apply");
                            if (solidFoodUnit == SolidFoodUnit.G) {

                                value = values[0];
                                value = value.replaceAll(" ", "");
                                floatListener.onFloatSelected(Float.valueOf(value));
                            } else {
                                value = values[0];
                                value = value.replaceAll(" ", "");

                                String point = values[1];
                                point = point.replaceAll(" ", "");
                                float aFloat = Float.valueOf(value + point);
                                // OZ readings are converted with gramsFromOz before reporting.
                                floatListener.onFloatSelected(UnitConverter.gramsFromOz(aFloat));
                            }
                            break;
                    }
                    dialog.cancel();
                }
            };
            cancel.setOnClickListener(listener);
            apply.setOnClickListener(listener);

            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

            KeyboardUtil.observe(activity.getWindow().getDecorView(), new KeyboardUtil.KeyboardListener() {
                @Override
                public void onKeyboardChanged(boolean visible, int keyboardHeightInPx) {
                    if (!visible) {

                        editText_et1.clearFocus();
                        editText_et2.clearFocus();
                    }
                }
            });
            applyBottomWindow(dialog);
        }
    }

    /**
     * Shows the weight bottom sheet. KG offers 0 to 100 plus tenths and LBS 0 to 222 plus tenths.
     * LBS_OZ shows pounds in the first field and ounces in the second over three wheels. For
     * LBS_OZ, aFloat is split with lbsOzFromKg. Apply reports kilograms, through kgFromLbs or
     * kgFromLbsOz for the imperial units. Other units return before the dialog is shown.
     */
    public static void showWeightPicker(final Activity activity, final WeightUnit weightUnit, final float aFloat, final String record, final int dataType, final UIPickerView.FloatListener floatListener) {

        TypedArray typedArray = activity.obtainStyledAttributes(SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemeBlue), R.styleable.ThemeAttrs);
        final int colorPrimary = typedArray.getColor(R.styleable.ThemeAttrs_lineColor, 0);
        final int colorFifth = typedArray.getColor(R.styleable.ThemeAttrs_highlightTextColor, 0);
        typedArray.recycle();
        synchronized (lock){
            final Dialog dialog;
            dialog = new RecordUtils.SafeDialog(activity, R.style.NormalDialog);
            final View layout = LayoutInflater.from(activity).
                    inflate(R.layout.dialog_picker, null);
            layout.findViewById(R.id.meas_picker_title).setVisibility(View.VISIBLE);
            ((TextView)layout.findViewById(R.id.title)).setVisibility(View.GONE);
            final UIPickerView pickView = (UIPickerView) layout.findViewById(R.id.pickView);
            dialog.setContentView(layout);

            String[] sources3 = null;

            // LBS_OZ slots carry the labels the wheels show, and readers strip them before
            // parsing; KG and LBS hold a bare integer and tenths pair.
            final String[] values ;
            if(weightUnit == WeightUnit.LBS_OZ){
                values = new String[]{"1"+ activity.getResources().getString(R.string.meas_unit_weight_lbs),"1",".5"+activity.getResources().getString(R.string.meas_unit_weight_oz)};
            }else{
                values = new String[]{"0",".0"};
            }

            final EditText editText_et1 = (EditText) layout.findViewById(R.id.meas_picker_editor_et1);
            final TextView textView_meas1 = (TextView) layout.findViewById(R.id.meas_picker_editor_meas1);
            final EditText editText_et2 = (EditText) layout.findViewById(R.id.meas_picker_editor_et2);
            final TextView textView_meas2 = (TextView) layout.findViewById(R.id.meas_picker_editor_meas2);

            final float fMaxWeight = UnitConverter.maxValueFor(dataType);

            final UIPickerView.StringListener[] stringListeners;
            final String[][] sources;

            String[] items;
            String[] items_points;

            if (weightUnit == WeightUnit.KG) {

                layout.findViewById(R.id.meas_picker_editor_fl1).setVisibility(View.GONE);
                layout.findViewById(R.id.meas_picker_editor_meas1).setVisibility(View.GONE);
            textView_meas2.setText(weightUnit.getUnitLabel(activity));

            // 101 integer entries, so KG spans 0.0 to 100.9.
            items = new String[101];
            items_points = new String[10];
            for (int i = 0; i < items.length; i++) {
                items[i] = String.valueOf(i);
            }
            for (int i = 0; i < items_points.length; i++) {
                items_points[i] = "." + i;
            }

            editText_et2.addTextChangedListener(new ValidatedTextWatcher() {


                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    super.onTextChanged(s, start, before, count);
                    if (!isValid()){
                        editText_et2.setText(getPreviousText());
                        return;
                    }

                    String etString = editText_et2.getText().toString();

                    String endWith = "";
                    if(etString.endsWith(".") && etString.indexOf(".")==etString.lastIndexOf(".")){
                        endWith = trimDecimalInput(start,etString.replace(".",".0"),editText_et2);
                    }else{
                        endWith = trimDecimalInput(start,etString,editText_et2);
                    }

                    if(endWith!=null) {
                        editText_et2.setSelection(editText_et2.getText().length());
                        float anFloat = Float.parseFloat(endWith);


                        // The integer part is checked against the truncated kilogram maximum.
                        int diff = (int) anFloat - (int) fMaxWeight;

                        if(diff > 0){
                            editText_et2.setText("0");
                            return;
                        }

                        String value = values[0];
                        value = value.replaceAll(" ", "");

                        String point = values[1];
                        point = point.replaceAll(" ", "");
                        if (!String.valueOf((anFloat)).equals(value + point)) {
                            pickView.setFloatValue(Float.parseFloat(endWith));
                            Logger.error("TAG", "用户修改尺寸 aFloat = " + endWith);
                        }

                    }

                }
            });

        } else if (weightUnit == WeightUnit.LBS) {

                layout.findViewById(R.id.meas_picker_editor_fl1).setVisibility(View.GONE);
                layout.findViewById(R.id.meas_picker_editor_meas1).setVisibility(View.GONE);

                textView_meas2.setText(weightUnit.getUnitLabel(activity));

                // 223 integer entries, so LBS spans 0.0 to 222.9.
                items = new String[223];
                items_points = new String[10];
                for (int i = 0; i < items.length; i++) {
                    items[i] = String.valueOf(i);
                }
                for (int i = 0; i < items_points.length; i++) {
                    items_points[i] = "." + i;
                }

                editText_et2.addTextChangedListener(new ValidatedTextWatcher() {


                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        super.onTextChanged(s, start, before, count);
                        if (!isValid()){
                            editText_et2.setText(getPreviousText());
                            return;
                        }

                        String etString = editText_et2.getText().toString();

                        if("".equals(etString) || etString.length() == 0){
                            editText_et2.setText("0");
                            return;
                        }

                        String endWith = "";

                        if(etString.endsWith(".") && etString.indexOf(".")==etString.lastIndexOf(".")){
                            endWith = trimDecimalInput(start,etString.replace(".",".0"),editText_et2);
                        }else{
                            endWith = trimDecimalInput(start,etString,editText_et2);
                        }


                        if(endWith!=null) {
                            editText_et2.setSelection(editText_et2.getText().length());
                            float anFloat = Float.parseFloat(endWith);


                            // The kilogram maximum is converted with lbsFromKg and truncated
                            // before comparing.
                            int diff = (int) anFloat - (int) UnitConverter.lbsFromKg(fMaxWeight) ;

                            if(diff > 0){
                                editText_et2.setText("0");
                                return;
                            }

                            String value = values[0];
                            value = value.replaceAll(" ", "");

                            String point = values[1];
                            point = point.replaceAll(" ", "");
                            if (!String.valueOf((anFloat)).equals(value + point)) {
                                pickView.setFloatValue( Float.parseFloat(endWith));
                                Logger.error("TAG", "用户修改尺寸 aFloat = " + endWith);
                            }

                        }
                    }

                });

            } else if(weightUnit == WeightUnit.LBS_OZ){
                textView_meas1.setText(activity.getResources().getString(R.string.meas_unit_weight_lbs));
                textView_meas2.setText(activity.getResources().getString(R.string.meas_unit_weight_oz));

                // The pounds wheel runs 0 to 222 with the pounds label, the ounce wheel 0 to 15,
                // and the tenths wheel ".0" to ".9" with the ounce label.
                items = new String[223];
                items_points = new String[16];
                sources3 = new String[10];
                for (int i = 0; i < items.length; i++) {
                    items[i] = i+" "+ activity.getResources().getString(R.string.meas_unit_weight_lbs);
                }
                for (int i = 0; i < items_points.length; i++) {
                    items_points[i] =  String.valueOf(i);
                }
                for (int i = 0; i < sources3.length; i++) {
                    sources3[i] =  "."+String.valueOf(i)+" "+activity.getResources().getString(R.string.meas_unit_weight_oz);
                }

                // Only index 0, the pounds of the maximum, bounds the pounds field.
                float[] maxFloats = UnitConverter.lbsOzFromKg(fMaxWeight);


                final float[] finalMaxFloats = maxFloats;
                // The pounds field takes whole numbers. Empty becomes "0" and anything above the
                // maximum resets to "0". Otherwise a differing value is sent to the wheels with
                // the current ounces through setFloatRange.
                editText_et1.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        String  value_et1 = editText_et1.getText().toString();
                        String valueLbs = values[0];
                        valueLbs = valueLbs.replaceAll(activity.getResources().getString( R.string.meas_unit_weight_lbs),"");
                        valueLbs = valueLbs.replaceAll(" ", "");

                        String valueOzH = values[1];
                        valueOzH = valueOzH.replaceAll(" ", "");

                        String valueOzL = values[2];
                        valueOzL = valueOzL.replaceAll(activity.getResources().getString(R.string.meas_unit_weight_oz),"");
                        valueOzL = valueOzL.replaceAll(" ","");


                        if("".equals(value_et1) || value_et1.length()==0){
                            editText_et1.setText("0");
                            return;
                        }


                        int diff = Integer.parseInt(value_et1) - (int)finalMaxFloats[0];

                        if(diff > 0 ){
                            editText_et1.setText("0");
                        }else{
                            editText_et1.setSelection( value_et1.length() );

                            if(! value_et1.equals(valueLbs)){

                                // Sends {pounds, ounces}, so typing 12 with the wheels at "5" and
                                // ".3" sends {12, 5.3}.
                                pickView.setFloatRange(new Float[]{Float.parseFloat(value_et1),Float.parseFloat(valueOzH+valueOzL)});
                                Logger.error("TAG","用户修改尺寸 aFloat = "+value_et1);
                            }
                        }

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });

                editText_et2.addTextChangedListener(new ValidatedTextWatcher() {


                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        super.onTextChanged(s, start, before, count);
                        if (!isValid()){
                            editText_et2.setText(getPreviousText());
                            return;
                        }

                        String etString = editText_et2.getText().toString();
                        if("".equals(etString) || etString.length() == 0){
                            editText_et2.setText("0");
                            return;
                        }

                        String endWith = "";

                        if(etString.endsWith(".") && etString.indexOf(".")==etString.lastIndexOf(".")){
                            endWith = trimDecimalInput(start,etString.replace(".",".0"),editText_et2);
                        }else{
                            endWith = trimDecimalInput(start,etString,editText_et2);
                        }


                        if(endWith!=null) {

                            String valueLbs = values[0];
                            valueLbs = valueLbs.replaceAll(activity.getResources().getString( R.string.meas_unit_weight_lbs),"");
                            valueLbs = valueLbs.replaceAll(" ", "");

                            String valueOzH = values[1];
                            valueOzH = valueOzH.replaceAll(" ", "");

                            String valueOzL = values[2];
                            valueOzL = valueOzL.replaceAll(activity.getResources().getString(R.string.meas_unit_weight_oz),"");
                            valueOzL = valueOzL.replaceAll(" ","");

                            editText_et2.setSelection(editText_et2.getText().length());
                            float anFloat = Float.parseFloat(endWith);


                            // The ounce integer part is bounded by stepFor(dataType).
                            int diff = (int) anFloat - (int) UnitConverter.stepFor(dataType) ;

                            if(diff > 0){
                                editText_et2.setText("0");
                                return;
                            }


                            // Sent with the pounds from the wheel slot when the typed ounces
                            // differ from the wheels' joined ounces.
                            if (!String.valueOf((anFloat)).equals(valueOzH + valueOzL)) {
                                pickView.setFloatRange(new Float[]{Float.parseFloat(valueLbs),anFloat});
                                Logger.error("TAG", "用户修改尺寸 aFloat = " + endWith);
                            }

                        }
                    }

                });
            }else {
                return;
            }


            View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    if (v.getId() == R.id.meas_picker_editor_et1) {
                        if (hasFocus) {
                            layout.findViewById(R.id.et1_line).setBackgroundColor(colorFifth);
                        } else {
                            layout.findViewById(R.id.et1_line).setBackgroundColor(colorPrimary);
                        }
                    } else if (v.getId() == R.id.meas_picker_editor_et2) {
                        if (hasFocus) {
                            layout.findViewById(R.id.et2_line).setBackgroundColor(colorFifth);
                        } else {
                            layout.findViewById(R.id.et2_line).setBackgroundColor(colorPrimary);
                        }
                    }
                }
            };

            layout.findViewById(R.id.et1_line).setBackgroundColor(colorPrimary);
            layout.findViewById(R.id.et2_line).setBackgroundColor(colorPrimary);

            editText_et1.setOnFocusChangeListener(focusChangeListener);
            editText_et2.setOnFocusChangeListener(focusChangeListener);



            if(sources3!=null){
                sources = new String[][]{items,items_points,sources3};
            }else {
                sources = new String[][]{items, items_points};
            }


            // LBS_OZ presets three wheels from lbsOzFromKg(aFloat); the other units preset from
            // aFloat with one decimal.
            if(weightUnit == WeightUnit.LBS_OZ){
                float[] maxFloats = UnitConverter.lbsOzFromKg(aFloat);

                pickView.setPickerData(UIPickerView.PickerType.MULT_MEAS_WEIGHT, maxFloats);
            }else {
                pickView.setPickerData(UIPickerView.PickerType.FLOAT_VALUE_DECIMAL_1, aFloat);
            }


            pickView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                        pickView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {

                        pickView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    pickView.setSources(sources);
                }
            });

            stringListeners = new UIPickerView.StringListener[sources.length];
            for (int i = 0; i < stringListeners.length; i++) {
                final int index = i;
                stringListeners[i] = new UIPickerView.StringListener() {
                    @Override
                    public void onStringSelected(String feature) {
                        values[index] = feature;
                        // LBS_OZ selections write pounds into the first field when they differ,
                        // and the joined ounces into the second under the tolerance.
                        if (weightUnit == WeightUnit.LBS_OZ) {

                            String valueLbs = values[0];
                            valueLbs = valueLbs.replaceAll(activity.getResources().getString( R.string.meas_unit_weight_lbs),"");
                            valueLbs = valueLbs.replaceAll(" ", "");

                            String valueOzH = values[1];
                            valueOzH = valueOzH.replaceAll(" ", "");

                            String valueOzL = values[2];
                            valueOzL = valueOzL.replaceAll(activity.getResources().getString(R.string.meas_unit_weight_oz),"");
                            valueOzL = valueOzL.replaceAll(" ","");

                            if(!valueLbs.equals(editText_et1.getText().toString())){
                                editText_et1.setText(valueLbs);
                            }

                            float aFloat = Float.parseFloat(valueOzH + valueOzL);
                            if (Math.abs(aFloat - ((editText_et2.getText().toString().length() == 0) ? 0.000001f : Float.parseFloat(editText_et2.getText().toString()))) > 0.00001) {
                                editText_et2.setText(String.format(Locale.US, valueOzL.endsWith(".0") ? "%.0f" : "%.1f", aFloat));
                            }
                        } else if(weightUnit == WeightUnit.KG){
                            String value = values[0];
                            value = value.replaceAll(" ", "");
                            String point = values[1];
                            point = point.replaceAll(" ", "");

                            float aFloat = Float.parseFloat(value + point);
                            if (Math.abs( aFloat- ((editText_et2.getText().toString().length() == 0) ? 0.00001f : Float.parseFloat(editText_et2.getText().toString()))) > 0.00001) {
                                editText_et2.setText(String.format(Locale.US, point.endsWith(".0") ? "%.0f" : "%.1f", aFloat));
                            }
                        }else {
                            String value = values[0];
                            value = value.replaceAll(" ", "");

                            String point = values[1];
                            point = point.replaceAll(" ", "");
                            float aFloat = Float.parseFloat(value + point);
                            if (Math.abs(aFloat - ((editText_et2.getText().toString().length() == 0) ? 0.00001f : Float.parseFloat(editText_et2.getText().toString()))) > 0.00001) {
                                editText_et2.setText(String.format(Locale.US, point.endsWith(".0") ? "%.0f" : "%.1f", aFloat));
                            }
                        }
                    }
                };
            }

            pickView.setPickerListeners(stringListeners);


            ImageView cancel = (ImageView) layout.findViewById(R.id.cancel);
            ImageView apply = (ImageView) layout.findViewById(R.id.apply);

            textView_meas1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity instanceof RecordEditAct) {
                        AppMain.getInstance().getStatCollector().record(record + "Title");
                        dialog.cancel();
                        activity.startActivityForResult(new Intent(activity, SettingsMeasAct.class), 1002);
                        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
                    }
                }
            });

            textView_meas2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity instanceof RecordEditAct) {
                        AppMain.getInstance().getStatCollector().record(record + "Title");
                        dialog.cancel();
                        activity.startActivityForResult(new Intent(activity, SettingsMeasAct.class), 1002);
                        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_from_left);
                    }
                }
            });

            cancel.setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(activity, R.drawable.ic_cancel));
            apply.setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(activity, R.drawable.ic_apply));

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String value ;
                    switch (v.getId()) {
                        case R.id.cancel:
                            AppMain.getInstance().getStatCollector().record(record + "Cancel");
                            break;
                        case R.id.apply:
                            AppMain.getInstance().getStatCollector().record(record + "Apply");
                            if (weightUnit == WeightUnit.LBS_OZ) {
                                String valueLbs = values[0];
                                valueLbs = valueLbs.replaceAll(activity.getResources().getString( R.string.meas_unit_weight_lbs),"");
                                valueLbs = valueLbs.replaceAll(" ", "");

                                String valueOzH = values[1];
                                valueOzH = valueOzH.replaceAll(" ", "");

                                String valueOzL = values[2];
                                valueOzL = valueOzL.replaceAll(activity.getResources().getString(R.string.meas_unit_weight_oz),"");
                                valueOzL = valueOzL.replaceAll(" ","");


                                // Pounds and ounces are recombined, so "12", "5" and ".3" give
                                // {12, 5.3} before kgFromLbsOz.
                                float aFloat = UnitConverter.kgFromLbsOz(new float[]{Integer.valueOf(valueLbs),Float.valueOf(valueOzH+valueOzL)});
                                floatListener.onFloatSelected(aFloat);
                            }else if(weightUnit == WeightUnit.KG){
                                value = values[0];
                                value = value.replaceAll(" ", "");
                                String point = values[1];
                                point = point.replaceAll(" ", "");
                                floatListener.onFloatSelected(Float.valueOf(value + point));
                            }else {
                                value = values[0];
                                value = value.replaceAll(" ", "");

                                String point = values[1];
                                point = point.replaceAll(" ", "");
                                // LBS readings are converted with kgFromLbs before reporting.
                                float aFloat = UnitConverter.kgFromLbs(Float.valueOf(value + point));
                                floatListener.onFloatSelected(aFloat);
                            }
                            break;
                    }
                    dialog.cancel();
                }
            };
            cancel.setOnClickListener(listener);
            apply.setOnClickListener(listener);

            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

            KeyboardUtil.observe(activity.getWindow().getDecorView(), new KeyboardUtil.KeyboardListener() {
                @Override
                public void onKeyboardChanged(final boolean visible, final int keyboardHeightInPx) {
                    if (!visible) {

                        editText_et1.clearFocus();
                        editText_et2.clearFocus();
                    }
                }
            });
            applyBottomWindow(dialog);
        }
    }


    /**
     * Shows a permission prompt that only its buttons can close; a previous one from this method
     * is cancelled first. setting calls onPrimary and exit calls onSecondary, and each then
     * cancels the dialog.
     */
    public static void showPermissionDialog(Activity activity, final ConfirmCallback callback) {
        synchronized (lock) {
            if (permissionDialog != null) {
                permissionDialog.cancel();
                permissionDialog = null;
            }
            permissionDialog = new RecordUtils.SafeDialog(activity, R.style.NormalDialog);
            final View root = LayoutInflater.from(activity).inflate(R.layout.dialog_permission_access, null);
            AbsListView.LayoutParams layoutParam = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);

            OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()){
                        // Each button runs its callback first and then cancels the dialog held in
                        // the static field.
                        case R.id.setting:
                            callback.onPrimary();
                            permissionDialog.cancel();
                            break;
                        case R.id.exit:
                            callback.onSecondary();
                            permissionDialog.cancel();
                            break;
                    }

                }
            };

            TextView setting = (TextView)root.findViewById(R.id.setting);
            TextView exit = (TextView)root.findViewById(R.id.exit);
            setting.setTextColor(ThemeDrawables.getThemeTextColorList());
            exit.setTextColor(ThemeDrawables.getThemeTextColorList());


            setting.setOnClickListener(listener);
            exit.setOnClickListener(listener);

            setting.setBackgroundDrawable(ThemeDrawables.createCornerDrawable(ThemeDrawables.allCornerRadii(0)));
            exit.setBackgroundDrawable(ThemeDrawables.createCornerDrawable(ThemeDrawables.allCornerRadii(0)));
            root.setBackgroundDrawable(ThemeDrawables.createThemeBackground(false, false, 0, 10));
            permissionDialog.setContentView(root, layoutParam);
            // Outside touches do not cancel, and BACK ACTION_UP is swallowed, so one of the two
            // buttons must be used.
            permissionDialog.setCanceledOnTouchOutside(false);
            permissionDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){
                        return true;
                    }
                    return false;
                }
            });
            permissionDialog.show();
        }
    }

    /**
     * Shows a centered message with one action button. It shares normalDialog with
     * showNormalDialog, so it replaces a dialog of either kind. The action cancels the dialog
     * first and then calls onPrimary when callback is not null. A null title keeps the layout's
     * text.
     */
    public static void showSingleActionDialog(Activity activity, final ConfirmCallback callback, String title, String actionString) {
        synchronized (lock) {
            if (normalDialog != null) {
                normalDialog.cancel();
                normalDialog = null;
            }
            normalDialog = new RecordUtils.SafeDialog(activity, R.style.NormalDialog);
            final View root = LayoutInflater.from(activity).inflate(R.layout.dialog_single_center_action, null);
            AbsListView.LayoutParams layoutParam = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);

            TextView tvTitle = (TextView)root.findViewById(R.id.title);
            if (title != null) tvTitle.setText(title);

            ColorStateList csl = ThemeDrawables.getButtonColorStateList(false);
            tvTitle.setTextColor(csl);

            TextView action = (TextView)root.findViewById(R.id.action);
            action.setText(actionString);
            action.setTextColor(csl);

            tvTitle.setBackgroundDrawable(ThemeDrawables.createCornerDrawable(new float[]{10, 10, 10, 10, 0, 0, 0, 0}));
            // Consuming title touches keeps the title from reacting like a button despite its
            // button colors.
            tvTitle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    return true;
                }
            });

            action.setBackgroundDrawable(ThemeDrawables.createCornerDrawable(new float[]{0, 0, 0, 0, 10, 10, 10, 10}));

            action.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    normalDialog.cancel();
                    if (callback != null) {
                        callback.onPrimary();
                    }
                }
            });

            root.setBackgroundDrawable(ThemeDrawables.createThemeBackground(false, false, 0, 10));
            normalDialog.setContentView(root, layoutParam);
            normalDialog.setCanceledOnTouchOutside(false);
            // BACK ACTION_UP is swallowed and outside touches are off, so only the action button
            // closes this dialog.
            normalDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){
                        return true;
                    }
                    return false;
                }
            });
            normalDialog.show();
        }
    }

    /**
     * Fills an existing picker with six columns: month, day 1 to 31, weekday, AM/PM, hour 0 to 23
     * and minute 0 to 59. It presets the picker from time and sets the columns after the first
     * layout. The listeners only record each column's string in local arrays.
     */
    public static void initWeekdayTimePicker(Activity activity, final UIPickerView pickerView, long time) {

        String items[] = new String[12];
        String items_DD[] = new String[31];
        String items_weekday[] = new String[7];
        String items_ampm[] = new String[2];
        String items_HH[] = new String[24];
        String items_mm[] = new String[60];


        for (int i = 0; i < items.length; i++) {
            // The month index 0..11 is passed to RecordUtils.getMonthAbbrev.
            items[i] = RecordUtils.getMonthAbbrev(i + 0);
        }

        for (int i = 0; i < items_DD.length; i++) {
            items_DD[i] = RecordUtils.formatDay(i + 1);
        }

        for (int i = 0; i < items_weekday.length; i++) {
            // Weekday labels for 1..7 come from getWeekdayName.
            items_weekday[i] = RecordUtils.getWeekdayName(activity,i+1);
        }

        items_ampm[0] = activity.getResources().getString(R.string.time_picker_am);
        items_ampm[1] = activity.getResources().getString(R.string.time_picker_pm);

        for (int i = 0; i < items_HH.length; i++) {
            items_HH[i] =RecordUtils.formatHour(i);
        }

        for (int i = 0; i < items_mm.length; i++) {
            items_mm[i] = RecordUtils.formatMinute(i);
        }

        // Column order must match the listener order below: the three date columns go to values
        // and the three time columns to values2.
        final String[][] sources = new String[][]{items,
                items_DD,
                items_weekday,
                items_ampm,
                items_HH,
                items_mm};

        final String[] values = new String[]{"8", "16", activity.getResources().getString(R.string.weekday_Fri)};
        final String[] values2 = new String[]{activity.getResources().getString(R.string.time_picker_am), "9", "56"};

        pickerView.setPickerListeners(new UIPickerView.StringListener[]{new UIPickerView.StringListener() {
            @Override
            public void onStringSelected(String feature) {
                values[0] = feature;
            }
        }, new UIPickerView.StringListener() {
            @Override
            public void onStringSelected(String feature) {
                values[1] = feature;
            }
        }, new UIPickerView.StringListener() {
            @Override
            public void onStringSelected(String feature) {
                values[2] = feature;}
        }, new UIPickerView.StringListener() {
            @Override
            public void onStringSelected(String feature) {
                values2[0] = feature;
            }
        }, new UIPickerView.StringListener() {
            @Override
            public void onStringSelected(String feature) {
                values2[1] = feature;
            }
        }, new UIPickerView.StringListener() {
            @Override
            public void onStringSelected(String feature) {
                values2[2] = feature;
            }
        }});

        // The preset millis go in before the sources, which are set once on the first global
        // layout.
        pickerView.setPickerData(UIPickerView.PickerType.LONG_MM_DD_WEEK_AMPM_HH_MM, time);
        pickerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                    pickerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {

                    pickerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                pickerView.setSources(sources);
            }
        });
    }

    /**
     * Fills an existing picker with one column of strings resolved from resIds and preselects
     * targetIndex. On the first layout it sets the column and makes the picker focusable,
     * including in touch mode.
     */
    public static void initStringPicker(Activity activity, final UIPickerView pickerView, int[] resIds, int targetIndex, UIPickerView.StringListener stringListener){
        String[] sources = new String[resIds.length];
        for(int i = 0;i < sources.length;i++) sources[i] = activity.getResources().getString(resIds[i]);
        final String[][] sourcesFinalParam = new String[][]{sources};
        pickerView.setPickerListeners(new UIPickerView.StringListener[]{stringListener});
        pickerView.setPickerData(UIPickerView.PickerType.STRING_FILTER, targetIndex);
        pickerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                    pickerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {

                    pickerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                pickerView.setSources(sourcesFinalParam);
                pickerView.setFocusableInTouchMode(true);
                pickerView.setFocusable(true);
            }
        });
    }

    /**
     * Resolves the resource ids and the target id to strings and delegates with type 1, which
     * turns off the ringtone preview.
     */
    public static void showStringListDialog(final Activity activity,String title,int[] resourceIds,
                                            int  targetRes, final UIPickerView.StringListener stringListener,
                                            DialogInterface.OnKeyListener onKeyListener,boolean isFilter) {
        String[] array = new String[resourceIds.length];
        for (int i = 0; i < array.length; i++) {
            array[i] = activity.getResources().getString(resourceIds[i]);
        }

        String  targetStr = activity.getResources().getString(targetRes);
        showStringPickerDialog(activity, title, array, targetStr, stringListener, onKeyListener,isFilter,1);
    }

    /**
     * Shows a one-column string picker in which targetStr should be one of sources. With type 0,
     * each new selection previews a ringtone after a short delay, and dismissing releases the
     * player. Apply sends the selected string, unchanged when isFilter is true and with spaces
     * removed otherwise. Cancel sends the literal "Cancel". A non-null onKeyListener is attached
     * as given.
     */
    public static void showStringPickerDialog(final Activity activity,String title, String[] sources,
                                              String targetStr, final UIPickerView.StringListener stringListener,
                                              DialogInterface.OnKeyListener onKeyListener,final boolean isFilter,final int type) {
        synchronized (lock) {
            final Dialog dialog = new RecordUtils.SafeDialog(activity, R.style.NormalDialog);
            final View layout = LayoutInflater.from(activity).
                    inflate(R.layout.dialog_picker, null);
            final UIPickerView pickerView = (UIPickerView) layout.findViewById(R.id.pickView);
            dialog.setContentView(layout);

            List<String> list = new ArrayList<>();
            Collections.addAll(list, sources);

            // A targetStr missing from sources is only printed; the picker still opens.
            if(!list.contains(targetStr)){
                try {
                    throw new Exception("targetStr must in source");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            final String[][] sourcesFinalParam = new String[][]{sources};
            // Slot for the selected string; a selection equal to the current slot is ignored.
            final String[] values = new String[]{"10"};
            pickerView.setPickerData(UIPickerView.PickerType.STRING_FILTER, String.valueOf(targetStr));
            pickerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        pickerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        pickerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    pickerView.setSources(sourcesFinalParam);
                }
            });

            UIPickerView.StringListener[] stringListeners = new UIPickerView.StringListener[sourcesFinalParam.length];
            for (int i = 0; i < stringListeners.length; i++) {
                final int index = i;
                stringListeners[i] = new UIPickerView.StringListener() {
                    @Override
                    public void onStringSelected(String feature) {
                        if(values[index].equals(feature)){
                            return;
                        }
                        values[index] = feature;

                        // type 0 turns on the preview: an existing player is stopped if playing
                        // and reset, or a new one is created, and any pending request is then
                        // replaced.
                        if(type == 0) {
                            if (mediaPlayer != null) {
                                if (mediaPlayer.isPlaying()) {
                                    mediaPlayer.stop();
                                }
                                mediaPlayer.reset();
                            } else {
                                mediaPlayer = new MediaPlayer();
                            }


                            // Removing message 1 cancels a request still waiting out its delay, so
                            // fast scrolling previews only where the wheel stops.
                            if (ringtoneHandler != null) {
                                ringtoneHandler.removeMessages(1);
                            }
                            if (ringtoneHandler == null) {
                                // Handler callback for the request. It returns false when the
                                // player is gone, the path is empty or setup throws, and true once
                                // playback has started.
                                ringtoneHandler = new Handler(new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message message) {
                                        if (mediaPlayer == null) {
                                            return false;
                                        }
                                        String path = (String) message.obj;
                                        if (!TextUtils.isEmpty(path)) {
                                            try {
                                                // Path "-1" selects the bundled raw ringtone, opened
                                                // as an asset file descriptor; any other path is
                                                // read as a file path.
                                                if (path.equals("-1")) {
                                                    AssetFileDescriptor fileDescriptor = activity.getResources().openRawResourceFd(R.raw.ringinternal);
                                                    if (fileDescriptor == null) {
                                                        return false;
                                                    } else {
                                                        mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
                                                        // The descriptor is closed right after setDataSource
                                                        // has taken it.
                                                        fileDescriptor.close();
                                                    }
                                                } else {
                                                    mediaPlayer.setDataSource(path);
                                                }
                                                // Looping is on, so the preview plays until the next
                                                // selection or dismissal. prepare() runs
                                                // synchronously on the handler's thread.
                                                mediaPlayer.setLooping(true);
                                                mediaPlayer.prepare();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                return false;
                                            }
                                            mediaPlayer.start();
                                        } else {
                                            return false;
                                        }
                                        return true;
                                    }
                                });
                            }
                            // Choosing the none entry only stops the current preview; no new
                            // request is queued.
                            if (!feature.equals(activity.getResources().getString(R.string.ringtoneNameNone))) {
                                // The internal entry maps to "-1"; any other name becomes
                                // AppConfig.ringtonePath + name + ".ogg".
                                String ringPath = feature.equals(activity.getResources().getString(R.string.ringInternal)) ? "-1" : AppConfig.ringtonePath + (feature +  ".ogg");
                                Message message = Message.obtain();
                                message.what = 1;
                                message.obj = ringPath;
                                // Queued 600 ms ahead, which gives a following selection time to
                                // cancel it.
                                ringtoneHandler.sendMessageDelayed(message,600);
                            }

                        }

                    }
                };
            }
            pickerView.setPickerListeners(stringListeners);

            ImageView cancel = (ImageView) layout.findViewById(R.id.cancel);
            ImageView apply = (ImageView) layout.findViewById(R.id.apply);
            TextView title_tv = (TextView) layout.findViewById(R.id.title);
            // The title uses the fifth theme color from ThemeDrawables.ThemeColors.
            title_tv.setTextColor(ThemeDrawables.ThemeColors.getColorFifth());
            title_tv.setText(title);

            cancel.setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(activity, R.drawable.ic_cancel));
            apply.setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(activity, R.drawable.ic_apply));

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String value;
                    switch (v.getId()) {
                        case R.id.cancel:
                            // Cancel reports the literal string "Cancel" in place of a selection.
                            stringListener.onStringSelected("Cancel");
                            break;
                        case R.id.apply:
                            value = values[0];
                            // isFilter keeps the string as shown; otherwise spaces are stripped,
                            // so "1 2" becomes "12".
                            if(isFilter){
                                stringListener.onStringSelected(value);
                            }else {
                                value = value.replaceAll(" ", "");
                                stringListener.onStringSelected(value);
                            }
                            break;
                    }
                    dialog.cancel();
                }
            };
            cancel.setOnClickListener(listener);
            apply.setOnClickListener(listener);

            dialog.setCanceledOnTouchOutside(true);

            // In preview mode, dismissing by any route stops and releases the player and drops the
            // handler with its queued request, leaving both static fields null for the next
            // picker.
            if (type == 0) {

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if (mediaPlayer != null) {
                            if (mediaPlayer.isPlaying()) {
                                mediaPlayer.stop();
                            }
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                        if (ringtoneHandler != null) {
                            ringtoneHandler.removeMessages(1);
                            ringtoneHandler = null;
                        }
                    }
                });
            }
            if(onKeyListener!=null) {
                dialog.setOnKeyListener(onKeyListener);
            }
            dialog.show();
            applyBottomWindow(dialog);
        }
    }

    /**
     * Shows a multi-column string picker. Each targetStrs[i] must be in sources[i], or the dialog
     * is not shown at all. Apply joins the selected strings with "#" and cancel sends "Cancel".
     * The volume keys are consumed while the picker is open.
     */
    public static void showMultiPickerDialog(final Activity activity,String title, final String[][] sources,
                                             String[] targetStrs, final UIPickerView.StringListener stringListener,final boolean isFilter) {
        synchronized (lock) {
            final Dialog dialog = new RecordUtils.SafeDialog(activity, R.style.NormalDialog);
            final View layout = LayoutInflater.from(activity).
                    inflate(R.layout.dialog_picker, null);
            final UIPickerView pickerView = (UIPickerView) layout.findViewById(R.id.pickView);
            dialog.setContentView(layout);

            boolean ok = true;

            // Every column is checked and each miss is printed before returning, so all mismatches
            // are reported in one pass.
            for (int i = 0; i < sources.length; ++i) {
                final String[] subSources = sources[i];
                List<String> list = new ArrayList<>();
                Collections.addAll(list, subSources);

                if(!list.contains(targetStrs[i])){
                    try {
                        ok = false;
                        throw new Exception("targetStrs must in sources");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Returns inside the lock without showing the dialog when any target was missing.
            if(!ok){
                return;
            }

            // One slot per column, filled by the listeners and joined in apply.
            final String[] values = new String[]{"x", "x"};
            pickerView.setPickerData(UIPickerView.PickerType.STRING_FILTER, targetStrs);
            pickerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        pickerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        pickerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    pickerView.setSources(sources);
                }
            });

            UIPickerView.StringListener[] stringListeners = new UIPickerView.StringListener[sources.length];
            for (int i = 0; i < stringListeners.length; i++) {
                final int index = i;
                stringListeners[i] = new UIPickerView.StringListener() {
                    @Override
                    public void onStringSelected(String feature) {
                        values[index] = feature;
                    }
                };
            }
            pickerView.setPickerListeners(stringListeners);

            ImageView cancel = (ImageView) layout.findViewById(R.id.cancel);
            ImageView apply = (ImageView) layout.findViewById(R.id.apply);
            TextView title_tv = (TextView) layout.findViewById(R.id.title);
            title_tv.setTextColor(ThemeDrawables.ThemeColors.getColorFifth());
            title_tv.setText(title);

            cancel.setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(activity, R.drawable.ic_cancel));
            apply.setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(activity, R.drawable.ic_apply));

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.cancel:
                            stringListener.onStringSelected("Cancel");
                            break;
                        case R.id.apply:
                            // Joins the slots with "#" and no trailing separator, so "3" and "15"
                            // give "3#15". Without isFilter, spaces are removed from each slot
                            // first.
                            StringBuilder sb = new StringBuilder();
                            for(int i=0;i<values.length;i++){
                                if(isFilter) {
                                    sb.append(values[i]);
                                }else {
                                    sb.append(values[i].replaceAll(" ", ""));
                                }
                                if(i!=values.length -1){
                                    sb.append("#");
                                }
                            }

                            stringListener.onStringSelected(sb.toString());
                            break;
                    }
                    dialog.cancel();
                }
            };
            cancel.setOnClickListener(listener);
            apply.setOnClickListener(listener);

            dialog.setCanceledOnTouchOutside(true);


            // Returning true for volume up and down keeps those keys from reaching the system
            // while the picker is open. Other keys, BACK included, are not consumed.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                    boolean b = false;
                    switch (i) {
                        case KeyEvent.KEYCODE_VOLUME_DOWN:
                        case KeyEvent.KEYCODE_VOLUME_UP:
                            b = true;
                            break;
                    }
                    return b;
                }
            });
            dialog.show();

            applyBottomWindow(dialog);
        }
    }

    /**
     * Turns a dialog into a bottom sheet: bottom gravity, the dialogWindowAnim animation, zero
     * decor padding, full width and content height. It does nothing when the dialog has no window.
     */
    public static void applyBottomWindow(Dialog dialog) {
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setGravity(Gravity.BOTTOM); // 显示在底部
            dialogWindow.setWindowAnimations(R.style.dialogWindowAnim);  // 添加动画
            dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialogWindow.setAttributes(lp);
        }
    }

    //设置圆角设置
    public static void setRoundBackground(ImageView imageView, Bitmap bitmap, int radius){


        // Converts the radius from dp to pixels with rounding, so 8 dp at density 3.0 gives
        // (int)(24 + 0.5) = 24.
        int fRadius = (int) (radius*imageView.getContext().getResources().getDisplayMetrics().density + 0.5f);
        if(bitmap!=null && bitmap.getWidth()!=0 && bitmap.getHeight()!=0){
            // Caps the radius at half the shorter side so the corners fit; a 40 x 30 bitmap caps
            // it at 15.
            int miniWidthHeight = Math.min(bitmap.getWidth(),bitmap.getHeight())/2;
            if(fRadius>miniWidthHeight){
                fRadius = miniWidthHeight; //图片太小，就把半径设置成能容下的圆角。
            }

            // BitmapUtils.toRoundCorner produces the rounded copy that becomes the background.
            Bitmap roundBitmap = BitmapUtils.toRoundCorner(bitmap,true, 4,fRadius);

            imageView.setBackgroundDrawable(new BitmapDrawable(roundBitmap));
        }else {
            // A null or zero-sized bitmap falls back to the theme background with the same pixel
            // radius.
            imageView.setBackgroundDrawable(ThemeDrawables.createThemeBackground(false,true,4,fRadius));
        }

    }


    /**
     * Base watcher that marks an edit invalid when more than five characters arrive at once, or
     * when non-empty text grows by more than three. Subclasses call super.onTextChanged first,
     * then check isValid and restore getPreviousText when it is false.
     */
    abstract static class ValidatedTextWatcher implements TextWatcher{
        private String previousText = "";
        private boolean valid = true;

        boolean isValid(){
            return valid;
        }

        String getPreviousText() {
            return previousText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Snapshot of the text before each change, used both for the growth check and to undo
            // a rejected edit; null becomes an empty string.
            previousText = s != null ? s.toString() : "";
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // count is the number of characters inserted; six or more marks the edit invalid, as
            // when "123456" arrives in one change.
            if(count>5){
                valid = false;
                return;
            }

            // Empty previous text accepts any change that passed the count check. Otherwise growth
            // of up to three characters passes: "12" to "12345" (growth 3) is valid, while "1" to
            // "12345" (growth 4) is not.
            if(previousText.length()==0 || s.length() - previousText.length() <=3){
                valid = true;
            }else {
                valid = false;
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    //当输入框有变化时截取掉多余的小数点
private static String trimDecimalInput(int start,String etString,EditText editText){
    // Cleans a decimal string typed into a measurement field. It returns the string when it is
    // already a clean number. Otherwise it returns null after rewriting the field with setText,
    // and the watcher then runs again on the new text. start is where the current edit began, used
    // to find the character just typed. Empty text becomes "0", a second dot is removed, a leading
    // zero before other digits is dropped, a missing integer part gets "0", and only one decimal
    // place is kept.
    String endWith;
    if("".equals(etString) || etString.length() == 0){
        editText.setText("0");
        return null;
    }
    if(etString.contains(".")){

        // With two dots, the character at start, the one just typed, is removed and the cursor
        // stays at that spot; "1.2." with start 3 becomes "1.2".
        if(etString.indexOf(".")!=etString.lastIndexOf(".")){
            String substring = etString.substring(0, start) + etString.substring(start + 1, etString.length());
            editText.setText(substring);
            int selection = start < substring.length() ? start : substring.length();

            editText.setSelection(selection);
            return null;
        }

        // split drops trailing empty strings, so ".5" gives ["", "5"] and "5.5" gives ["5", "5"].
        String split[] = etString.split("\\.");
        // A single piece means nothing follows the dot. Null is returned either way, and the field
        // is rewritten only when the dot is the first character.
        if (split.length == 1) {

            if(etString.indexOf(".")==0){
                editText.setText(String.valueOf("0." + split[0].substring(0,1)));
            }
            return null;


        } else if (split.length == 2) {

            // A leading zero before more digits is dropped, so "05.3" becomes "5.3".
            if(split[0].length()>1 && split[0].charAt(0) == '0'){
                editText.setText(split[0].substring(1)+"."+split[1]);
                return null;
            }else  if(split[0].length()==0){
                editText.setText(String.valueOf("0." + split[1].substring(0,1)));
                return null;
            } else if(split[1].length()>1) {

                if(split[0].length() == 0){
                    split[0] = "0";
                }
                // For two or more decimals, a typed dot keeps the first decimal: "345" with a dot
                // typed at 1 becomes "3.4". A typed digit replaces the old decimal: typing 5 after
                // "3.4" gives "3.45" with start 3 and becomes "3.5".
                String setString =  etString.substring(start,start+1).equals(".")?split[0] + "." + split[1].substring(0,1):split[0]+"."+ etString.substring(start,start+1);
                editText.setText(setString );
                return null;
            }else {
                // One decimal digit after the dot is already clean and is returned as typed.
                endWith = etString;
            }
        }else{
            endWith = etString;
        }
    } else {

        // Without a dot, a leading zero before more digits is dropped, so "07" becomes "7" while a
        // lone "0" stays.
        if(etString.length()>1 && etString.charAt(0) == '0'){
            editText.setText(etString.substring(1));
            return null;
        }

        endWith = etString;
    }
    return endWith;
}

/**
 * Stops an AbsListView fling by reflection. The private mFlingRunnable field and its endFling
 * method are looked up once in the static block. If a lookup fails, endFlingMethod stays null and
 * stopFling does nothing.
 */
public static  class ListFlingStopper {
        private static Method endFlingMethod = null;
        private static Field flingRunnableField = null;

        static {
            try {
                flingRunnableField = AbsListView.class.getDeclaredField("mFlingRunnable");
                flingRunnableField.setAccessible(true);
                Class<?> flingRunnableClass = flingRunnableField.getType();
                endFlingMethod = flingRunnableClass.getDeclaredMethod("endFling");
                endFlingMethod.setAccessible(true);
            } catch (Exception e) {
                endFlingMethod = null;
            }
        }

        public static void stopFling(ListView listView) {
            if (endFlingMethod != null) {
                try {
                    // Reads this list's fling runnable and calls endFling on it; any exception
                    // from these calls is swallowed.
                    Object flingRunnable = flingRunnableField.get(listView);
                    endFlingMethod.invoke(flingRunnable);
                } catch (Exception e) {
                    // skip
                }
            }
        }
    }

    /**
     * Result callback for showThemeDialog; it receives the chosen theme style resource id, not a
     * position.
     */
    public interface IntSelectionCallback {
        void onIndexSelected(int i);
    }



    /**
     * Shows the theme chooser: four swatches in a RadioGroup, each filled with its theme's main
     * color. The current theme's swatch is full size and the others are at 0.65. Dragging across
     * the row enlarges the swatch under the finger with a 280 ms animation. Lifting checks that
     * swatch, which cancels the dialog and reports its style id.
     */
    public static void showThemeDialog(final BaseActivity activity, final IntSelectionCallback intSelectionCallback) {
        synchronized (lock) {
            final Dialog dialog = new RecordUtils.SafeDialog(activity, R.style.NormalDialog);
            final View root = LayoutInflater.from(activity).inflate(R.layout.dialog_theme, null);
            AbsListView.LayoutParams layoutParam = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);

            // The current theme comes from settings, with AppThemeBlue as the default. It sets the
            // dialog's background color here and the first enlarged swatch below.
            int theme = SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemeBlue);
            TypedArray typedArray = activity.obtainStyledAttributes(theme, R.styleable.ThemeAttrs);
            int colorSecondary = typedArray.getColor(R.styleable.ThemeAttrs_surfaceColor, 0);
            typedArray.recycle();

            // A rounded rectangle with the normal_round_radius dimension, tinted with surfaceColor
            // through an SRC_IN color filter.
            GradientDrawable dialogDrawable = new GradientDrawable();

            int cornerRadius = activity.getResources().getDimensionPixelOffset(R.dimen.normal_round_radius);
            dialogDrawable.setCornerRadius(cornerRadius);
            dialogDrawable.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
            root.setBackgroundDrawable(dialogDrawable);

            dialog.setContentView(root, layoutParam);

            final View themePurple = root.findViewById(R.id.themePurple);
            final View themeBlue = root.findViewById(R.id.themeBlue);
            final View themePink = root.findViewById(R.id.themePink);
            final View themeBlack = root.findViewById(R.id.themeBlack);

            // Each swatch reads themeMainColor from its own theme style and recycles that
            // TypedArray after the read.
            TypedArray typedArray_purple = activity.obtainStyledAttributes(R.style.AppThemePurple, R.styleable.ThemeAttrs);
            int colorPrimary_purple = typedArray_purple.getColor(R.styleable.ThemeAttrs_themeMainColor, 0);
            themePurple.setBackgroundDrawable(ThemeDrawables.createStrokedRoundRect(0, cornerRadius, 0, colorPrimary_purple));
            typedArray_purple.recycle();
            TypedArray typedArray_blue = activity.obtainStyledAttributes(R.style.AppThemeBlue, R.styleable.ThemeAttrs);
            int colorPrimary_blue = typedArray_blue.getColor(R.styleable.ThemeAttrs_themeMainColor, 0);
            themeBlue.setBackgroundDrawable(ThemeDrawables.createStrokedRoundRect(0, cornerRadius, 0, colorPrimary_blue));
            typedArray_blue.recycle();
            TypedArray typedArray_pink = activity.obtainStyledAttributes(R.style.AppThemePink, R.styleable.ThemeAttrs);
            int colorPrimary_pink = typedArray_pink.getColor(R.styleable.ThemeAttrs_themeMainColor, 0);
            themePink.setBackgroundDrawable(ThemeDrawables.createStrokedRoundRect(0, cornerRadius, 0, colorPrimary_pink));
            typedArray_pink.recycle();
            TypedArray typedArray_black = activity.obtainStyledAttributes(R.style.AppThemeBlack, R.styleable.ThemeAttrs);
            int colorPrimary_black = typedArray_black.getColor(R.styleable.ThemeAttrs_themeMainColor, 0);
            themeBlack.setBackgroundDrawable(ThemeDrawables.createStrokedRoundRect(0, cornerRadius, 0, colorPrimary_black));
            typedArray_black.recycle();

            final RadioGroup themeGroup = (RadioGroup) root.findViewById(R.id.themeGroup);
            themeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, final int checkedId) {
                    // Maps the checked button to its style; an unknown id leaves -1. The dialog is
                    // cancelled before the callback runs.
                    int themeId = -1;
                    switch (checkedId){
                        case R.id.themePurple:
                            themeId = R.style.AppThemePurple;
                            break;
                        case R.id.themeBlue:
                            themeId = R.style.AppThemeBlue;
                            break;
                        case R.id.themePink:
                            themeId = R.style.AppThemePink;
                            break;
                        case R.id.themeBlack:
                            themeId = R.style.AppThemeBlack;
                            break;
                    }
                    dialog.cancel();
                    intSelectionCallback.onIndexSelected(themeId);

                }
            });

            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

            // A one-element array so the touch listener can update the enlarged swatch's id from
            // inside the anonymous class.
            final int[] checkId = new int[1];
            switch (theme) {
                case R.style.AppThemePurple:
                    checkId[0] = R.id.themePurple;
                    break;
                case R.style.AppThemeBlue:
                    checkId[0] = R.id.themeBlue;
                    break;
                case R.style.AppThemePink:
                    checkId[0] = R.id.themePink;
                    break;
                case R.style.AppThemeBlack:
                    checkId[0] = R.id.themeBlack;
                    break;
            }

            // Initial scale is 1 for the current theme's swatch and 0.65 for the rest. A theme
            // outside the four leaves checkId at 0, so every swatch starts small.
            for (int i = 0; i < themeGroup.getChildCount(); ++i) {
                View child = themeGroup.getChildAt(i);
                if (child.getId() == checkId[0]) {
                    child.setScaleX(1);
                    child.setScaleY(1);
                } else {
                    child.setScaleX(0.65f);
                    child.setScaleY(0.65f);
                }
                // The child listeners return false, which leaves each touch to the view's normal
                // handling.
                child.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return false;
                    }
                });
            }
            // Row-level touch handler that picks a swatch from the x coordinate alone, comparing
            // it with the left edges of the blue, pink and black swatches in that order.
            themeGroup.setOnTouchListener(new View.OnTouchListener() {
                float x = -1;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE:
                            x = event.getX();
                            if (x != -1) {
                                int newCheckId = -1;
                                // An x smaller than the blue swatch's getX() selects purple; an x
                                // at or past the black swatch's left edge selects black.
                                if (x < themeGroup.findViewById(R.id.themeBlue).getX()) {
                                    newCheckId = R.id.themePurple;
                                } else if (x < themeGroup.findViewById(R.id.themePink).getX()) {
                                    newCheckId = R.id.themeBlue;
                                } else if (x < themeGroup.findViewById(R.id.themeBlack).getX()) {
                                    newCheckId = R.id.themePink;
                                } else {
                                    newCheckId = R.id.themeBlack;
                                }

                                // Animates only when the swatch under the finger changes: the new
                                // one grows to 1, and any other not already at 0.65 shrinks to it.
                                if (checkId[0] != newCheckId) {
                                    for (int i = 0; i < themeGroup.getChildCount(); ++i) {
                                        final View child = themeGroup.getChildAt(i);
                                        float objectScale = -1;
                                        boolean startAnim = false;
                                        if (child.getId() == newCheckId) {
                                            if (child.getScaleX() != 1) {
                                                startAnim = true;
                                                objectScale = 1;
                                            }
                                        } else {
                                            if (child.getScaleX() != 0.65f) {
                                                startAnim = true;
                                                objectScale = 0.65f;
                                            }
                                        }
                                        if (startAnim) {
                                            // The animator only produces numbers from the current
                                            // scale to the target, and the update listener applies
                                            // each value to both axes.
                                            ObjectAnimator animator = ObjectAnimator.ofFloat("", "",
                                                    new float[]{child.getScaleX(), objectScale});
                                            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                                @Override
                                                public void onAnimationUpdate(ValueAnimator animation) {
                                                    float scale = (Float) animation.getAnimatedValue();
                                                    child.setScaleX(scale);
                                                    child.setScaleY(scale);
                                                }
                                            });
                                            animator.setInterpolator(new Interpolator() {
                                                @Override
                                                public float getInterpolation(float input) {
                                                    // Ease-out curve (t - 1)^3 + 1; at t = 0.5 it gives
                                                    // 0.875, so most of the change happens early.
                                                    return (input - 1) * ((input - 1) * (input - 1)) + 1;
                                                }
                                            });
                                            animator.setDuration(280L);
                                            animator.start();
                                        }
                                    }

                                    checkId[0] = newCheckId;
                                }
                            }
                            break;
                        // On lift, the same x rule picks the swatch, and check() fires the
                        // checked-change listener that closes the dialog; x goes back to -1.
                        case MotionEvent.ACTION_UP:
                            x = -1;
                            float eventX = event.getX();
                            if (eventX < themeGroup.findViewById(R.id.themeBlue).getX()) {
                                themeGroup.check(R.id.themePurple);
                            } else if (eventX < themeGroup.findViewById(R.id.themePink).getX()) {
                                themeGroup.check(R.id.themeBlue);
                            } else if (eventX < themeGroup.findViewById(R.id.themeBlack).getX()) {
                                themeGroup.check(R.id.themePink);
                            } else {
                                themeGroup.check(R.id.themeBlack);
                            }
                            break;
                    }
                    return true;
                }
            });
        }
    }


    /**
     * Fills an existing picker with year, month and day columns and reports a new millisecond time
     * through timeListener on every wheel change. Years run from 1970 to 2050 (81 entries), and
     * days run from 1 to 31 whatever the month.
     */
    public static void initDatePicker(final UIPickerView pickerView, long time, final UIPickerView.TimeListener timeListener) {
        String items_year[] = new String[81];
        String items_month[] = new String[12];
        String items_day[] = new String[31];

        for (int i = 0; i < items_year.length; i++) {
            items_year[i] = RecordUtils.formatYear(i + 1970);
        }

        for (int i = 0; i < items_month.length; i++) {
            items_month[i] = RecordUtils.getMonthAbbrev( i + 0);
        }

        for (int i = 0; i < items_day.length; i++) {
            items_day[i] = RecordUtils.formatDay(i + 1);
        }

        final String[][] sources = new String[][]{items_year,
                items_month,
                items_day};

        Calendar cal_now = Calendar.getInstance();
        cal_now.setTimeInMillis(time);

        int currentYear = cal_now.get(Calendar.YEAR);
        int currentMonth = cal_now.get(Calendar.MONTH);
        int currentDay = cal_now.get(Calendar.DAY_OF_MONTH);
        // The slots start from time's calendar fields, so a change in one column combines with the
        // other two current values.
        final String[] values = new String[]{String.valueOf(currentYear),RecordUtils.getMonthAbbrev(currentMonth), String.valueOf(currentDay)};

        pickerView.setPickerListeners(new UIPickerView.StringListener[]{new UIPickerView.StringListener() {
            @Override
            public void onStringSelected(String feature) {
                values[0] = feature;

                int year = RecordUtils.parseYear(values[0]);
                int month = RecordUtils.parseMonth(values[1]);
                int day = RecordUtils.parseDay(values[2]);

                Calendar cal = Calendar.getInstance();
                // Calendar.getInstance() starts at the current moment and set(year, month, day)
                // changes only the date, so the reported time keeps the present hour, minute and
                // second. The default lenient calendar rolls invalid days over, so day 31 in month
                // index 3 becomes May 1.
                cal.set(year,month,day);

                timeListener.onTimeSelected(cal.getTimeInMillis());
            }
        }, new UIPickerView.StringListener() {
            @Override
            public void onStringSelected(String feature) {
                values[1] = feature ;

                int year = RecordUtils.parseYear(values[0]);
                int month = RecordUtils.parseMonth(values[1]);
                int day = RecordUtils.parseDay(values[2]);

                Calendar cal = Calendar.getInstance();
                cal.set(year,month,day);

                timeListener.onTimeSelected(cal.getTimeInMillis());

            }
        }, new UIPickerView.StringListener() {
            @Override
            public void onStringSelected(String feature) {
                values[2] = feature;

                int year = RecordUtils.parseYear(values[0]);
                int month = RecordUtils.parseMonth(values[1]);
                int day = RecordUtils.parseDay(values[2]);

                Calendar cal = Calendar.getInstance();
                cal.set(year,month,day);

                timeListener.onTimeSelected(cal.getTimeInMillis());
            }
        }});

        // The preset millis go in before the three columns, which are set on the first global
        // layout.
        pickerView.setPickerData(UIPickerView.PickerType.LONG_YYYY_MM_DD, time);
        pickerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                    pickerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {

                    pickerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                pickerView.setSources(sources);
            }
        });
    }


    /**
     * Callback for the single action button of showDurationWarning.
     */
    public interface ActionCallback{
        void onAction();
    }

    /**
     * Shows a centered yes/no dialog that replaces any dialog held in normalDialog. yes calls
     * onPrimary and no calls onSecondary, each after cancelling. With needRemoveIcon, a close icon
     * appears that only cancels. butNames relabels the buttons only when it has exactly two
     * entries, and a null title keeps the layout's text.
     */
    public static void showNormalDialog(boolean needRemoveIcon,final Activity activity, final ConfirmCallback callback, String title, String[] butNames) {
        synchronized (lock) {
            if (normalDialog != null) {
                normalDialog.cancel();
                normalDialog = null;
            }
            normalDialog = new RecordUtils.SafeDialog(activity, R.style.NormalDialog);
            final View root = LayoutInflater.from(activity).inflate(R.layout.dialog_normal, null);
            AbsListView.LayoutParams layoutParam = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);

            OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.dialog_normal_cancel:

                            // The close icon logs a RegisterInfoAct analytics event when opened
                            // from that activity, then cancels without any callback.
                            if(activity instanceof RegisterInfoAct){
                                AppMain.getInstance().getStatCollector().record("UI.Click.RegisterInfoAct.Yes.MoveDataPop.Close");
                            }

                            normalDialog.cancel();

                            break;
                        case R.id.dialog_normal_no:
                            normalDialog.cancel();
                            if (callback != null) {
                                callback.onSecondary();
                            }
                            break;
                        case R.id.dialog_normal_yes:
                            normalDialog.cancel();
                            if (callback != null) {
                                callback.onPrimary();
                            }
                            break;
                    }

                }
            };

            TextView tvTitle = (TextView) root.findViewById(R.id.title);

            TextView tvYes = (TextView) root.findViewById(R.id.dialog_normal_yes);
            TextView tvNo = (TextView) root.findViewById(R.id.dialog_normal_no);

            if(needRemoveIcon){
                ImageView ivCode = (ImageView) root.findViewById(R.id.dialog_normal_cancel);
                ivCode.setVisibility(View.VISIBLE);
                ivCode.setImageDrawable(ThemeDrawables.createSecondaryBitmapDrawable(activity, R.drawable.ic_delete));
                ivCode.setOnClickListener(listener);
            }

            // butNames[0] goes to yes and butNames[1] to no; null or any other length keeps the
            // default labels.
            if (butNames != null && butNames.length == 2) {
                tvYes.setText(butNames[0]);
                tvNo.setText(butNames[1]);
            }
            if (title != null) tvTitle.setText(title);

            ColorStateList csl = ThemeDrawables.getButtonColorStateList(false);
            tvTitle.setTextColor(csl);
            tvYes.setTextColor(csl);
            tvNo.setTextColor(csl);

            // The title and the close-icon frame share one radius array, so the frame matches the
            // title's corners.
            float[]radii = new float[]{10, 10, 10, 10, 0, 0, 0, 0};
            tvTitle.setBackgroundDrawable(ThemeDrawables.createCornerDrawable(radii));

            root.findViewById(R.id.dialog_normal_cancel_fl).setBackgroundDrawable(ThemeDrawables.createCornerDrawable(radii));

            tvTitle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent e) {
                    return true;
                }
            });

            // yes and no each use a different pair in the last four radius entries, so each rounds
            // a different lower corner.
            tvYes.setBackgroundDrawable(ThemeDrawables.createCornerDrawable(new float[]{0, 0, 0, 0, 10, 10, 0, 0}));
            tvNo.setBackgroundDrawable(ThemeDrawables.createCornerDrawable(new float[]{0, 0, 0, 0, 0, 0, 10, 10}));

            tvTitle.setOnClickListener(listener);
            tvYes.setOnClickListener(listener);
            tvNo.setOnClickListener(listener);

            root.setBackgroundDrawable(ThemeDrawables.createThemeBackground(false, false, 0, 10));
            normalDialog.setContentView(root, layoutParam);
            // Outside touches do not cancel, and BACK ACTION_UP is swallowed, so a button or the
            // close icon must be used.
            normalDialog.setCanceledOnTouchOutside(false);
            normalDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){
                        return true;
                    }
                    return false;
                }
            });
            normalDialog.show();
        }
    }


    /**
     * Shows a bottom sheet with a date tab and a time tab that swap picker visibility. Apply
     * combines the date and time slots in a Calendar and reports its millis. Set To moves both
     * pickers to now and keeps the dialog open. isNeedReset picks the AM/PM time layout over plain
     * hours and minutes, and type prefixes every analytics key.
     */
    public static void showTabDateTimePicker(Activity activity, long time, final String type, boolean isNeedReset, final UIPickerView.TimeListener listener) {
        synchronized (lock) {
            String items_year[] = new String[81];
            String items_month[] = new String[12];
            String items_day[] = new String[31];

            for (int i = 0; i < items_year.length; i++) {
                items_year[i] = RecordUtils.formatYear(i + 1970);
            }

            for (int i = 0; i < items_month.length; i++) {
                items_month[i] = RecordUtils.getMonthAbbrev(i + 0);
            }

            for (int i = 0; i < items_day.length; i++) {
                items_day[i] = RecordUtils.formatDay( i + 1);
            }

            final String[][] sources = new String[][]{items_year,
                    items_month,
                    items_day};

            String items_ampm[] = new String[2];
            String items_HH[] = new String[24];
            String items_mm[] = new String[60];

            items_ampm[0] = activity.getResources().getString(R.string.time_picker_am);
            items_ampm[1] = activity.getResources().getString(R.string.time_picker_pm);

            for (int i = 0; i < items_HH.length; i++) {
                items_HH[i] = RecordUtils.formatHour(i) ;
            }

            for (int i = 0; i < items_mm.length; i++) {
                items_mm[i] = RecordUtils.formatMinute(i);
            }

            final String[][] timeSources = new String[][]{items_ampm,
                    items_HH,
                    items_mm
            };

            final Dialog dialog = new RecordUtils.SafeDialog(activity, R.style.NormalDialog);
            final View root = LayoutInflater.from(activity).inflate(R.layout.dialog_tab_picker, null);
            dialog.setContentView(root);

            final UIPickerView pickerView1 = (UIPickerView) root.findViewById(R.id.pickerViewI);
            final UIPickerView pickerView2 = (UIPickerView) root.findViewById(R.id.pickerViewII);

            // The tabs switch with INVISIBLE rather than GONE, which keeps the hidden picker laid
            // out.
            UIRadioGroup radioGroup = (UIRadioGroup) root.findViewById(R.id.radioGroup);
            radioGroup.addListener(new UIRadioGroup.SelectionListener() {
                @Override
                public void onSelected(int id) {
                    switch (id) {
                        case R.id.radioI:
                            AppMain.getInstance().getStatCollector().record(type + "Date");
                            pickerView1.setVisibility(View.VISIBLE);
                            pickerView2.setVisibility(View.INVISIBLE);
                            break;
                        case R.id.radioII:
                            AppMain.getInstance().getStatCollector().record(type + "Time");
                            pickerView1.setVisibility(View.INVISIBLE);
                            pickerView2.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            });

            // Date slots filled by the three date listeners and read by apply.
            final String[] values = new String[]{"2016", "8", "16"};

            pickerView1.setPickerListeners(new UIPickerView.StringListener[]{new UIPickerView.StringListener() {
                @Override
                public void onStringSelected(String feature) {
                    values[0] = feature;
                }
            }, new UIPickerView.StringListener() {
                @Override
                public void onStringSelected(String feature) {
                    values[1] = feature;
                }
            }, new UIPickerView.StringListener() {
                @Override
                public void onStringSelected(String feature) {
                    values[2] = feature;
                }
            }});

            pickerView1.setPickerData(UIPickerView.PickerType.LONG_YYYY_MM_DD, time);
            pickerView1.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        pickerView1.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        pickerView1.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    pickerView1.setSources(sources);
                }
            });

            // Time slots filled by the three time listeners; apply takes the hour and minute from
            // them.
            final String[] values2 = new String[]{activity.getResources().getString(R.string.time_picker_am), "9", "56"};

            pickerView2.setPickerListeners(new UIPickerView.StringListener[]{new UIPickerView.StringListener() {
                @Override
                public void onStringSelected(String feature) {
                    values2[0] = feature;
                }
            }, new UIPickerView.StringListener() {
                @Override
                public void onStringSelected(String feature) {
                    values2[1] = feature;
                }
            }, new UIPickerView.StringListener() {
                @Override
                public void onStringSelected(String feature) {
                    values2[2] = feature;
                }
            }});
            // The time picker gets the same millis as the date picker; only the column layout
            // depends on isNeedReset.
            pickerView2.setPickerData(isNeedReset ? UIPickerView.PickerType.LONG_AMPM_HH_MM : UIPickerView.PickerType.LONG_HH_MM, time);
            pickerView2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                        pickerView2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {

                        pickerView2.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    pickerView2.setSources(timeSources);
                }
            });

            ImageView cancel = (ImageView) root.findViewById(R.id.cancel);
            ImageView apply = (ImageView) root.findViewById(R.id.apply);
            TextView setTo = (TextView) root.findViewById(R.id.setTo);

            cancel.setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(activity, R.drawable.ic_cancel));
            apply.setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(activity, R.drawable.ic_apply));
            setTo.setTextColor(ThemeDrawables.getThemeTextColorList());

            View.OnClickListener listener_btn = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.cancel:
                            AppMain.getInstance().getStatCollector().record(type + "Cancel");
                            dialog.cancel();
                            break;
                        case R.id.apply:
                            AppMain.getInstance().getStatCollector().record(type + "Apply");
                            int year = RecordUtils.parseYear(values[0]);
                            int month = RecordUtils.parseMonth(values[1]);
                            int day = RecordUtils.parseDay(values[2]);



                            int ampm = RecordUtils.parseAmPm(values2[0]);
                            int hour = RecordUtils.parseHour(values2[1]);

                            int minute = RecordUtils.parseMinute(values2[2]);



                            // set(year, month, day, hour, minute) leaves the seconds and
                            // milliseconds of the current moment in the result.
                            Calendar cal = Calendar.getInstance();
                            cal.set(year,month,day,hour,minute);

                            listener.onTimeSelected(cal.getTimeInMillis());
                            dialog.cancel();
                            break;
                        case R.id.setTo:
                            AppMain.getInstance().getStatCollector().record(type + "SetTo");

                            // Set To gives both pickers the current millis and neither calls the
                            // listener nor closes the dialog.
                            long time1 = System.currentTimeMillis();
                            pickerView1.setTimeMillis(time1,false);
                            pickerView2.setTimeMillis(time1,false);

                            break;
                    }
                }
            };
            cancel.setOnClickListener(listener_btn);
            apply.setOnClickListener(listener_btn);
            setTo.setOnClickListener(listener_btn);

            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

            applyBottomWindow(dialog);
        }
    }

    /**
     * Shows a date-only bottom sheet for a tooth record. time -1 means no date is set, so the
     * picker starts at today and the Restore button is hidden. Apply reports the chosen date and
     * Restore reports -1. Each button logs an analytics key built from the tooth name and id.
     */
    public static void showTeethTimePicker(Activity activity, long time, final int tooth, final String id, final UIPickerView.TimeListener listener) {
        synchronized (lock) {
            String items_year[] = new String[81];
            String items_month[] = new String[12];
            String items_day[] = new String[31];

            for (int i = 0; i < items_year.length; i++) {
                items_year[i] = RecordUtils.formatYear( i + 1970);
            }

            for (int i = 0; i < items_month.length; i++) {
                items_month[i] = RecordUtils.getMonthAbbrev( i + 0);
            }

            for (int i = 0; i < items_day.length; i++) {
                items_day[i] = RecordUtils.formatDay(  i + 1);
            }

            final String[][] sources = new String[][]{items_year,
                    items_month,
                    items_day};

            final Dialog dialog = new RecordUtils.SafeDialog(activity, R.style.NormalDialog);
            final View root = LayoutInflater.from(activity).inflate(R.layout.dialog_teeth_time_picker, null);
            dialog.setContentView(root);

            final UIPickerView pickerView1 = (UIPickerView) root.findViewById(R.id.pickerViewI);

            final String[] values = new String[]{"2016", "8", "16"};

            pickerView1.setPickerListeners(new UIPickerView.StringListener[]{new UIPickerView.StringListener() {
                @Override
                public void onStringSelected(String feature) {
                    values[0] = feature;
                }
            }, new UIPickerView.StringListener() {
                @Override
                public void onStringSelected(String feature) {
                    values[1] = feature;
                }
            }, new UIPickerView.StringListener() {
                @Override
                public void onStringSelected(String feature) {
                    values[2] = feature;
                }
            }});
            pickerView1.setPickerData(UIPickerView.PickerType.LONG_YYYY_MM_DD, time == -1 ? System.currentTimeMillis():time);
            pickerView1.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                        pickerView1.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {

                        pickerView1.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    pickerView1.setSources(sources);
                }
            });

            ImageView cancel = (ImageView) root.findViewById(R.id.cancel);
            ImageView apply = (ImageView) root.findViewById(R.id.apply);
            TextView restore = (TextView) root.findViewById(R.id.restore);

            if(time ==-1){
                restore.setVisibility(View.INVISIBLE);
            }

            cancel.setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(activity, R.drawable.ic_cancel));
            apply.setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(activity, R.drawable.ic_apply));
            restore.setTextColor(ThemeDrawables.getThemeTextColorList());

            View.OnClickListener listener_btn = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.cancel:
                            AppMain.getInstance().getStatCollector().record("UI.Click.Select.TeethEditAct."+ RecordUtils.RecordNames.toothName(tooth)+".Pop."+id+".Pop.Cancel");
                            dialog.cancel();
                            break;
                        case R.id.apply:
                            AppMain.getInstance().getStatCollector().record("UI.Click.Select.TeethEditAct."+ RecordUtils.RecordNames.toothName(tooth)+".Pop."+id+".Pop.Apply");
                            int year = RecordUtils.parseYear(values[0]);
                            int month = RecordUtils.parseMonth(values[1]);
                            int day = RecordUtils.parseDay(values[2]);
                            Calendar cal = Calendar.getInstance();
                            // Only the date is set, so the reported millis keep the current time
                            // of day.
                            cal.set(year,month,day);

                            listener.onTimeSelected(cal.getTimeInMillis());
                            dialog.cancel();
                            break;
                        case R.id.restore:
                            AppMain.getInstance().getStatCollector().record("UI.Click.Select.TeethEditAct."+ RecordUtils.RecordNames.toothName(tooth)+".Pop."+id+".Pop.Restore");
                            // -1 tells the caller to clear the date; it is the same value that
                            // hides Restore on entry.
                            listener.onTimeSelected(-1L);
                            dialog.cancel();
                            break;
                    }
                }
            };
            cancel.setOnClickListener(listener_btn);
            apply.setOnClickListener(listener_btn);
            restore.setOnClickListener(listener_btn);

            dialog.setCanceledOnTouchOutside(true);
            dialog.show();

            applyBottomWindow(dialog);
        }
    }

}
