/*
 * Creates or edits one baby record on a single Android screen. onCreate chooses between a new
 * record, seeded from cached tag and value settings, and an existing record passed in the intent,
 * then sets the allowed start-to-end span for the type; setupContent inflates the type layout and
 * refreshUi binds the date, value, tag, photo and note views. Timed types bind TimeTickerService:
 * for nursing and pumping each tick adds the elapsed milliseconds to the active side and rewrites
 * durationSum and the record, a single-slot timer shows time since start, and every tick runs
 * checkLimitTime. initRecordView stops the timer and swaps in the finished layout. onBackPressed
 * compares against the snapshot taken at open, saves through the cache manager, reports usage time
 * and returns the record. State is shared through instance fields and through SettingsStore keys
 * such as GOING_RECORD_TYPE, the CACHE_RECORD_ entries and the last nursing and pumping side.
 */
package com.lorsalix.mamamia.act.record;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.mamamia.AppConfig;
import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.RecordUtils.BabyRecord;
import com.lorsalix.mamamia.RecordUtils.PhotoAttachment;
import com.lorsalix.mamamia.RecordUtils.RecordNames;
import com.lorsalix.mamamia.RecordUtils.RecordType;
import com.lorsalix.mamamia.RecordUtils.Task;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.act.ImagePickAct;
import com.lorsalix.mamamia.act.photo.PhotoPreViewAct;
import com.lorsalix.mamamia.broadcast.CallbackReceiver;
import com.lorsalix.mamamia.dialogs.BitmapUtils;
import com.lorsalix.mamamia.dialogs.DialogHelper;
import com.lorsalix.mamamia.dialogs.KeyboardUtil;
import com.lorsalix.mamamia.dialogs.TagManager;
import com.lorsalix.mamamia.dialogs.TagManager.TagTypes;
import com.lorsalix.mamamia.dialogs.ThemeDrawables;
import com.lorsalix.mamamia.dialogs.ThemeDrawables.TintedBitmapDrawable;
import com.lorsalix.mamamia.dialogs.UnitConverter;
import com.lorsalix.mamamia.service.TimeTickerService;
import com.lorsalix.mamamia.service.TimeTickerService.Position;
import com.lorsalix.mamamia.service.TimeTickerService.Slot;
import com.lorsalix.mamamia.service.TimeTickerService.SlotListener;
import com.lorsalix.mamamia.sync.EventTracker;
import com.lorsalix.mamamia.sync.FileUtils;
import com.lorsalix.mamamia.sync.SyncManager;
import com.lorsalix.mamamia.uiCustomVs.view.other.UIRadioGroup;
import com.lorsalix.mamamia.uiCustomVs.view.other.UITagCheckTxtView;
import com.lorsalix.mamamia.uiCustomVs.view.picker.UIPickerView;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

/**
 * Edit screen for one baby record. Edits go to currentRecord while originalRecord keeps the values
 * the screen opened with.
 * <p>
 * Screen for editing one baby record. Durations are kept as "left#right" strings of milliseconds,
 * and start and end times are epoch milliseconds.
 * <p>
 * Edits a single BabyRecord: its photo attachment, its tag, and the left and right amount and
 * duration texts.
 * <p>
 * Screen for editing one baby record. It builds the side selector and the left, right and total
 * tiles for nursing and pumping records.
 * <p>
 * Edit screen for a single baby record. New records start from cached values for their type,
 * existing ones arrive as the "record" extra, and timed types also track a running timer through
 * TimeTickerService.
 */
public class RecordEditAct extends ImagePickAct
{
    //
    // 存储Edit界面需要的变量
    //

    private RecordEditAct.TagAdapter        pickerHelper;

    // 记录id
    private String          recordId;
    /**
     * True when the intent carried no "record" extra. Every auto-save path checks it and saves
     * only existing, unfinished timed records. It also makes saveRecord add instead of update.
     * saveRecord clears it after its first add attempt while the cache is ready, even when that
     * add does not report OK, so every later save goes through updateRecord.
     */
    private boolean         isNewRecord;
    /**
     * Read from the CURRENT_BABY_ID setting, with "baby" as the fallback. It becomes the owner of
     * a new record, selects the baby loaded into babyInfo, and scopes the draft and tag lists that
     * TagManager and the database return.
     */
    private String          babyId;
    /**
     * Loaded only when the database is ready. While it is null, onCreate skips setupContent, so no
     * type layout is added. The date pickers read its birthTime to reject days before birth.
     */
    private RecordUtils.Baby babyInfo;
    /**
     * This holds an R.string id. It is used both as the type key and as the caption text.
     */
    //记录的类型, 对应于R.string.record_XXX
    private int             recordType;
    //临时纪录
    private String          noteText;
    //记录的tag
    private String          tagValue;
    private String          extraValue;
    /**
     * Read once when the screen is created. After a type is removed from it, the whole set is
     * written back under the same key.
     * This holds record type labels from getString(recordType), not resource ids. It is read once
     * when the activity is created.
     * The set is loaded once when the activity is created. Later changes edit this copy and store
     * the whole set again.
     * Read once when the activity is constructed, so later changes to the setting are not seen by
     * this instance.
     */
    //正在处理的记录类型
    private Set<String>     goingRecordTypes;
    /**
     * Start of the record in epoch milliseconds. For a new record it is assigned at the end of the
     * new-record branch of onCreate, after both BabyRecord objects were built. Until the user
     * starts the timer, the TIME_TICK receiver resets it to the current time on each broadcast.
     */
    private long            startTime;
    /**
     * With Long.MAX_VALUE, showLimitAlertIfNeeded never shows its warning unless a real limit is
     * set.
     * Long.MAX_VALUE means the start-to-end gap is not capped.
     */
    private long            earliestAllowed;
    /**
     * -1 means the record has no end time yet. It is treated as still running, so the limit check
     * measures up to the current time.
     * -1 means no end time yet. setStartTime then skips the end adjustment.
     */
    private long            endTime;
    /**
     * Left and right durations in milliseconds, joined as "left#right". Every reader splits on '#'
     * and parses both parts as int, so the string must always hold exactly two integer parts.
     * It is kept in step with currentRecord.lrDuration and is what isRecordUnchanged copies back.
     * The sides are in milliseconds, accumulated in saveRecord.
     * This uses the same "left#right" millisecond format as lrDuration, with both sides at zero.
     */
    // left time sum and right time sum, separate with "#". 左右侧时间用#隔开
    private String          durationSum;
    /**
     * Left and right amounts as "left#right". Both parts are parsed as floats, so a pair written
     * as "12.5#0.0" reads back unchanged.
     * Both fields hold "left#right". The "0#0" defaults let the ticker and done texts parse before
     * real values are set.
     * Both hold "left#right" pairs, durations in milliseconds and amounts as floats, e.g.
     * "300000#0" or "30.0#20.0".
     */
    // 左右侧容量用#隔开
    private String          amounts;
    // 辅助变量
    private boolean         isEditing;
    private boolean         stateFlag;
    /**
     * Simple name of the running class. Logger uses it as the tag when saving or deleting throws.
     */
    private String          logTag;



    /**
     * This is the object sent back in the "record" result extra and written by saveRecord. Many
     * handlers also write startTime, endTime, lrDuration and lrValue into it directly, so the
     * plain fields of the screen and this object are kept in step by hand rather than by one
     * setter.
     */
    private RecordUtils.BabyRecord  currentRecord;          // 当前的修改缓冲区
    /**
     * isRecordUnchanged and the usage-time branches of onBackPressed compare against it. For an
     * existing record copyRecordToEdit fills it. The value binders write their default into both
     * records, so an untouched default is not counted as an edit.
     */
    private RecordUtils.BabyRecord  originalRecord;         // 最初的record内容
    private BabyRecord      dirtyRecord;

    // UI 组件
    private View                    contentView;
    /**
     * Each onResume registers a new listener through KeyboardUtil.observe, and onPause removes it
     * from the decor view's tree observer, so one keyboard listener is active while the screen is
     * in front.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;     // 窗口变化监听器
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    /**
     * Only registerTimeTicker creates it, and only for new timed records. unregisterTimeTicker
     * sets it back to null, so later calls find nothing left to unregister.
     */
    private CallbackReceiver       timeTickReceiver;     // 更新Timer定时器


    /**
     * The field is static, so all instances share it. It records which side's picker was opened,
     * so an out-of-range value reopens the same side.
     * Static, so the value is shared by every instance of this screen. Only the value tiles set
     * it, just before the volume picker opens.
     * Static, so one value is shared by every instance. 1 means the left value view, 2 the right.
     */
    //取值范围 ： 1(左侧容量) 2(右侧容量)
    //1:leftPumpValue  2:rightPumpValue
    private static byte dataKind;
    /**
     * Set from the "measureChanged" extra of a request 1002 result. onBackPressed passes it back
     * as "measureChanged" when it closes without saving.
     */
    private boolean changed = false;

    /**
     * Null until the ServiceConnection built by setupTimers, initDualTimerButtons or
     * initCenterTimerButton connects. The click handlers skip their timing steps while it is still
     * null.
     */
    private TimeTickerService   timeTicker;
    /**
     * Holds the connection created inside the timer setup's first global-layout callback, which
     * binds it at once. onDestroy unbinds it only when that callback has run.
     */
    private ServiceConnection   serviceConnection;


    {
        // Instance initializers run before the rest of the constructor and so before onCreate.
        // These are therefore the values onCreate sees when it builds a new record.
        durationSum = "0#0";
        amounts = "0#0";
        // With -1 here a new record is built without an end time. bindDateTimeViews later replaces
        // it with startTime when the record has no end of its own.
        endTime = -1L;
        goingRecordTypes = SettingsStore.getInstance().getStringSet("GOING_RECORD_TYPE", new HashSet<String>());
        // onCreate assigns earliestAllowed in each of its three branches, so this value only holds
        // while the object is being constructed.
        earliestAllowed = Long.MAX_VALUE;
    }

    /**
     * Shows the record's height and opens the height picker when the tile beside the value text is
     * tapped. When the KEY_HEIGHT_MEAS setting maps to INCH the picker receives the inchFromCm
     * conversion of the stored value. Each accepted pick is written straight into currentRecord
     * and the text is refreshed; saving waits for onBackPressed.
     */
    private void bindHeightValue( )
    {
        SettingsStore settingsStore = SettingsStore.getInstance();
        final UnitConverter.HeightUnit unit = UnitConverter.heightUnitOf(settingsStore.getInt("KEY_HEIGHT_MEAS", 0));

        // A one-element array lets the anonymous listeners below update the last accepted value,
        // since Java lets them capture only final locals. An unset value, marked -1, starts at 50.
        final float[] tmpArr = {currentRecord.value == -1? 50: currentRecord.value};

        // Writing the default into both records keeps isRecordUnchanged true when the picker is
        // never used, because both values still match within 0.001.
        if (currentRecord.value == -1) {
            currentRecord.value = tmpArr[0];
            originalRecord.value = tmpArr[0];
        }

        // The value text and its tappable sibling (child 0 of the same parent) exist only in
        // layouts with a value row. Without the text view nothing at all is bound.
        final TextView valueTxt = (TextView) findViewById(R.id.value);
        if (valueTxt != null) {
            valueTxt.setText(UnitConverter.formatMeasurement(this, currentRecord));

            ((ViewGroup)valueTxt.getParent()).getChildAt(0).setBackgroundDrawable(
                    ThemeDrawables.createStateColorDrawable(ThemeDrawables.ThemeColors.getColorNinth(), 0));
            ((ViewGroup)valueTxt.getParent()).getChildAt(0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every tap logs a stats event and an EventTracker event before the picker
                    // opens. A rejected pick replays the tap with performClick, so it logs these
                    // events again.
                    AppMain.getInstance().getStatCollector().addEvent("UI.Click.RecordEditAct."+ RecordUtils.RecordNames.recordTypeName(recordType) +".Value.Pop");
                    EventTracker.onEvent(RecordEditAct.this,"RecordEditAct_RecType_Value_Pop");
                    float inputVal;
                    // The picker starts from the last accepted value held in tmpArr, not from the
                    // text on screen.
                    inputVal = tmpArr[0];
                    if (unit == UnitConverter.HeightUnit.INCH) {
                        // The converted value goes through the one-decimal format and back to a
                        // float, so the picker starts from a value with at most one fractional
                        // digit.
                        inputVal = Float.valueOf(RecordUtils.createDecimalFormat(1).format(UnitConverter.inchFromCm(inputVal)));
                    }
                    DialogHelper.showHeightPicker( RecordEditAct.this, unit,inputVal,
                            "UI.Click.Select.RecordEditAct."+ RecordUtils.RecordNames.recordTypeName(recordType) + ".Value.Pop.", recordType, new UIPickerView.FloatListener() {
                        @Override
                        public void onFloatSelected(float val) {
                            // The pick is formatted with one decimal, ".0" is removed, and the
                            // text is parsed again. A pick of 60.0 becomes "60.0", then "60", then
                            // 60f, which is compared with the maximum for the record type.
                            float value2check = Float.parseFloat(RecordUtils.createDecimalFormat(1).format(val).replace(".0",""));
                            float maxlimit = UnitConverter.maxValueFor(recordType);
                            // Only a value strictly above maxValueFor(recordType) is rejected. A
                            // pick equal to the maximum is accepted.
                            if ((value2check - maxlimit) > 0) {
                                // The limit is placed in the record only long enough for
                                // formatMeasurement to render it in the user's unit. The earlier
                                // value is then restored, and the tile is clicked again so the
                                // picker reopens for a new choice; a rejected pick leaves the
                                // record unchanged.
                                final float tmp = currentRecord.value;
                                currentRecord.value = maxlimit;

                                String maxDis = UnitConverter.formatMeasurement(RecordEditAct.this, currentRecord) ;
                                Toast.makeText(RecordEditAct.this,String.format(getString(R.string.meas_unit_limit_alert), maxDis),Toast.LENGTH_SHORT).show();
                                currentRecord.value = tmp;
                                ((ViewGroup)valueTxt.getParent()).getChildAt(0).performClick();
                            } else {
                                // An accepted pick updates both the record and tmpArr, so the next
                                // tap opens the picker at this value. Nothing is saved here.
                                currentRecord.value = tmpArr[0] = val;
                                valueTxt.setText(UnitConverter.formatMeasurement(RecordEditAct.this, currentRecord));
                            }
                        }
                    });
                }
            });

            // The optional title above the value is made visible with the height caption.
            TextView valueTitle = (TextView) findViewById(R.id.valueTitle);
            if (valueTitle != null) {
                valueTitle.setVisibility(View.VISIBLE);
                valueTitle.setText(getResources().getString(R.string.record_value_name_height));
            }
        }
    }

    /**
     * Same flow as bindHeightValue for weight. The unit comes from the KEY_WEIGHT_MEAS setting,
     * and the value is converted with lbsFromKg when that setting maps to LBS. An unset value
     * starts at 5 instead of 50.
     */
    private void bindWeightValue( )
    {
        SettingsStore settingsStore = SettingsStore.getInstance();
        final UnitConverter.WeightUnit unit = UnitConverter.weightUnitOf(settingsStore.getInt("KEY_WEIGHT_MEAS", 0));

        // When the record has no value yet, 5 is used. The array form lets the picker callback
        // remember the last accepted value across taps.
        final float[] tmpArr = {currentRecord.value == -1? 5: currentRecord.value};
        // The default goes into both records, so opening and closing the screen without touching
        // the value does not count as an edit.
        if (currentRecord.value == -1) {
            currentRecord.value = tmpArr[0];
            originalRecord.value = tmpArr[0];
        }

        final TextView valueTxt = (TextView) findViewById(R.id.value);
        if (valueTxt != null) {
            valueTxt.setText(UnitConverter.formatMeasurement(this, currentRecord));

            ((ViewGroup)valueTxt.getParent()).getChildAt(0).setBackgroundDrawable(
                    ThemeDrawables.createStateColorDrawable(ThemeDrawables.ThemeColors.getColorNinth(), 0));
            ((ViewGroup)valueTxt.getParent()).getChildAt(0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppMain.getInstance().getStatCollector().addEvent("UI.Click.RecordEditAct."+ RecordUtils.RecordNames.recordTypeName(recordType) +".Value.Pop");
                    EventTracker.onEvent(RecordEditAct.this,"RecordEditAct_RecType_Value_Pop");

                    float inputVal;
                    inputVal = tmpArr[0];
                    if (unit == UnitConverter.WeightUnit.LBS) {
                        // For LBS the stored value is converted and rounded through the
                        // one-decimal format before it reaches the picker.
                        inputVal = Float.valueOf(RecordUtils.createDecimalFormat(1).format(UnitConverter.lbsFromKg(inputVal)));
                    }
                    DialogHelper.showWeightPicker( RecordEditAct.this, unit,inputVal,
                            "UI.Click.Select.RecordEditAct."+ RecordUtils.RecordNames.recordTypeName(recordType) + ".Value.Pop.", recordType, new UIPickerView.FloatListener() {
                        @Override
                        public void onFloatSelected(float val) {
                            // The limit is read before the rounded pick here. The check is the
                            // same as in bindHeightValue: only a value strictly above the maximum
                            // is refused.
                            float maxlimit = UnitConverter.maxValueFor(recordType);
                            float value2check = Float.parseFloat(RecordUtils.createDecimalFormat(1).format(val).replace(".0",""));

                            if ((value2check - maxlimit) > 0) {
                                // Same temporary swap as the height binder. The limit is shown in
                                // the user's unit, the old value is restored, and the picker is
                                // reopened.
                                final float tmp = currentRecord.value;
                                currentRecord.value = maxlimit;

                                String maxDis = UnitConverter.formatMeasurement(RecordEditAct.this, currentRecord) ;
                                Toast.makeText(RecordEditAct.this,String.format(getString(R.string.meas_unit_limit_alert), maxDis),Toast.LENGTH_SHORT).show();
                                currentRecord.value = tmp;
                                ((ViewGroup)valueTxt.getParent()).getChildAt(0).performClick();
                            } else {
                                // An accepted weight is stored in the record and becomes the
                                // picker's starting point on the next tap.
                                currentRecord.value = tmpArr[0] = val;
                                valueTxt.setText(UnitConverter.formatMeasurement(RecordEditAct.this, currentRecord));
                            }
                        }
                    });
                }
            });

            // Labels the value row with the weight caption when the title view exists.
            TextView valueTitle = (TextView) findViewById(R.id.valueTitle);
            if (valueTitle != null) {
                valueTitle.setVisibility(View.VISIBLE);
                valueTitle.setText(getResources().getString(R.string.record_value_name_weight));
            }
        }
    }

    /**
     * Same flow for head and chest circumference. The unit comes from KEY_CIRCUMFERENCE_MEAS, and
     * inchFromCm is used when that setting maps to INCH. Both record types share this binder;
     * maxValueFor(recordType) gives each its own upper limit.
     */
    private void bindSizeValue( )
    {
        SettingsStore settingsStore = SettingsStore.getInstance();
        final UnitConverter.CircumferenceUnit unit = UnitConverter.circumferenceUnitOf(settingsStore.getInt("KEY_CIRCUMFERENCE_MEAS", 0));

        // An unset circumference starts at 50. The one-element array carries the last accepted
        // value into the listeners.
        final float[] tmpArr = {currentRecord.value == -1? 50: currentRecord.value};

        // Storing the default in both records keeps the untouched screen equal to its snapshot.
        if (currentRecord.value == -1) {
            currentRecord.value = tmpArr[0];
            originalRecord.value = tmpArr[0];
        }

        final TextView valueTxt = (TextView) findViewById(R.id.value);
        if (valueTxt != null) {
            valueTxt.setText(UnitConverter.formatMeasurement(this, currentRecord));

            ((ViewGroup)valueTxt.getParent()).getChildAt(0).setBackgroundDrawable(
                    ThemeDrawables.createStateColorDrawable(ThemeDrawables.ThemeColors.getColorNinth(), 0));
            ((ViewGroup)valueTxt.getParent()).getChildAt(0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppMain.getInstance().getStatCollector().addEvent("UI.Click.RecordEditAct."+ RecordUtils.RecordNames.recordTypeName(recordType) +".Value.Pop");
                    EventTracker.onEvent(RecordEditAct.this,"RecordEditAct_RecType_Value_Pop");

                    float inputVal;
                    inputVal = tmpArr[0];
                    // For INCH the stored value is converted and rounded to one decimal before it
                    // seeds the picker.
                    if (unit == UnitConverter.CircumferenceUnit.INCH) {
                        inputVal = Float.valueOf(RecordUtils.createDecimalFormat(1).format(UnitConverter.inchFromCm(inputVal)));
                    }
                    DialogHelper.showLengthPicker( RecordEditAct.this, unit,inputVal,
                            "UI.Click.Select.RecordEditAct."+ RecordUtils.RecordNames.recordTypeName(recordType) + ".Value.Pop.", recordType, new UIPickerView.FloatListener() {
                        @Override
                        public void onFloatSelected(float val) {
                            // Same one-decimal rounding and strict upper-limit test as the other
                            // value binders.
                            float value2check = Float.parseFloat(RecordUtils.createDecimalFormat(1).format(val).replace(".0",""));
                            float maxlimit = UnitConverter.maxValueFor(recordType);
                            if ((value2check - maxlimit) > 0) {
                                final float tmp = currentRecord.value;
                                currentRecord.value = maxlimit;

                                String maxDis = UnitConverter.formatMeasurement(RecordEditAct.this, currentRecord) ;
                                Toast.makeText(RecordEditAct.this,String.format(getString(R.string.meas_unit_limit_alert), maxDis),Toast.LENGTH_SHORT).show();
                                currentRecord.value = tmp;
                                ((ViewGroup)valueTxt.getParent()).getChildAt(0).performClick();
                            } else {
                                // The accepted circumference is written to the record and to
                                // tmpArr, and the text is reformatted.
                                currentRecord.value = tmpArr[0] = val;
                                valueTxt.setText(UnitConverter.formatMeasurement(RecordEditAct.this, currentRecord));
                            }
                        }
                    });
                }
            });

            // Labels the row with the circumference caption.
            TextView valueTitle = (TextView) findViewById(R.id.valueTitle);
            if (valueTitle != null) {
                valueTitle.setVisibility(View.VISIBLE);
                valueTitle.setText(getResources().getString(R.string.record_value_name_cir));
            }
        }
    }

    /**
     * Same flow for solid food amounts. The unit comes from KEY_SOLID_FOOD_MEAS, and ozFromGrams
     * is used when that setting maps to OZ. The title uses the record_value_name_appetite caption,
     * as the bottle binder does.
     */
    private void bindSolidValue( )
    {
        SettingsStore settingsStore = SettingsStore.getInstance();
        final UnitConverter.SolidFoodUnit unit = UnitConverter.solidUnitOf(settingsStore.getInt("KEY_SOLID_FOOD_MEAS", 0));

        // An unset amount starts at 50 in the stored unit.
        final float[] tmpArr = {currentRecord.value == -1? 50: currentRecord.value};

        // The default is copied into both records so the comparison on back does not see it as a
        // change.
        if (currentRecord.value == -1) {
            currentRecord.value = tmpArr[0];
            originalRecord.value = tmpArr[0];
        }

        final TextView valueTxt = (TextView) findViewById(R.id.value);
        if (valueTxt != null) {
            valueTxt.setText(UnitConverter.formatMeasurement(this, currentRecord));

            ((ViewGroup)valueTxt.getParent()).getChildAt(0).setBackgroundDrawable(
                    ThemeDrawables.createStateColorDrawable(ThemeDrawables.ThemeColors.getColorNinth(), 0));
            ((ViewGroup)valueTxt.getParent()).getChildAt(0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppMain.getInstance().getStatCollector().addEvent("UI.Click.RecordEditAct."+ RecordUtils.RecordNames.recordTypeName(recordType) +".Value.Pop");
                    EventTracker.onEvent(RecordEditAct.this,"RecordEditAct_RecType_Value_Pop");
                    float inputVal;
                    inputVal = tmpArr[0];
                    // For OZ the picker receives the ozFromGrams conversion rounded to one
                    // decimal.
                    if (unit == UnitConverter.SolidFoodUnit.OZ) {
                        inputVal = Float.valueOf(RecordUtils.createDecimalFormat(1).format(UnitConverter.ozFromGrams(inputVal)));
                    }
                    DialogHelper.showSolidWeightPicker( RecordEditAct.this, unit,inputVal,
                                                        "UI.Click.Select.RecordEditAct."+ RecordUtils.RecordNames.recordTypeName(recordType) + ".Value.Pop.", recordType, new UIPickerView.FloatListener() {
                        @Override
                        public void onFloatSelected(float val) {
                            // A pick above maxValueFor(recordType), after the one-decimal
                            // rounding, shows a toast with the limit and reopens the picker.
                            float value2check = Float.parseFloat(RecordUtils.createDecimalFormat(1).format(val).replace(".0",""));
                            float maxlimit = UnitConverter.maxValueFor(recordType);
                            if ((value2check - maxlimit) > 0) {
                                final float tmp = currentRecord.value;
                                currentRecord.value = maxlimit;

                                String maxDis = UnitConverter.formatMeasurement(RecordEditAct.this, currentRecord) ;
                                Toast.makeText(RecordEditAct.this,String.format(getString(R.string.meas_unit_limit_alert), maxDis),Toast.LENGTH_SHORT).show();
                                currentRecord.value = tmp;
                                ((ViewGroup)valueTxt.getParent()).getChildAt(0).performClick();
                            } else {
                                // An accepted amount updates the record and tmpArr and refreshes
                                // the text.
                                currentRecord.value = tmpArr[0] = val;
                                valueTxt.setText(UnitConverter.formatMeasurement(RecordEditAct.this, currentRecord));
                            }
                        }
                    });
                }
            });

            // Labels the row with the appetite caption when the title view exists.
            TextView valueTitle = (TextView)findViewById(R.id.valueTitle);
            if (valueTitle != null) {
                valueTitle.setVisibility(View.VISIBLE);
                valueTitle.setText(getResources().getString(R.string.record_value_name_appetite));
            }
        }
    }

    /**
     * Same flow for bottle volume. The unit comes from KEY_LIQUID_FOOD_MEAS, and fluidOzFromMl is
     * used when that setting maps to OZ. The picker is showVolumePicker, the same one the pumping
     * value tiles open.
     */
    private void bindBottleValue( )
    {
        SettingsStore settingsStore = SettingsStore.getInstance();
        final UnitConverter.LiquidFoodUnit unit = UnitConverter.liquidUnitOf(settingsStore.getInt("KEY_LIQUID_FOOD_MEAS", 0));

        // An unset volume starts at 50 in the stored unit.
        final float[] tmpArr = {currentRecord.value == -1? 50: currentRecord.value};
        // The default is stored in both records so an untouched value compares as unchanged.
        if (currentRecord.value == -1) {
            currentRecord.value = tmpArr[0];
            originalRecord.value = tmpArr[0];
        }

        final TextView valueTxt = (TextView) findViewById(R.id.value);
        if (valueTxt != null) {
            valueTxt.setText(UnitConverter.formatMeasurement(this, currentRecord));
            ((ViewGroup)valueTxt.getParent()).getChildAt(0).setBackgroundDrawable(
                    ThemeDrawables.createStateColorDrawable(ThemeDrawables.ThemeColors.getColorNinth(), 0));
            ((ViewGroup)valueTxt.getParent()).getChildAt(0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppMain.getInstance().getStatCollector().addEvent("UI.Click.RecordEditAct."+ RecordUtils.RecordNames.recordTypeName(recordType) +".Value.Pop");
                    EventTracker.onEvent(RecordEditAct.this,"RecordEditAct_RecType_Value_Pop");
                    float inputVal;
                    inputVal = tmpArr[0];
                    // For OZ the stored volume is converted and rounded to one decimal before the
                    // picker opens.
                    if (unit == UnitConverter.LiquidFoodUnit.OZ) {
                        inputVal = Float.valueOf(RecordUtils.createDecimalFormat(1).format(UnitConverter.fluidOzFromMl(inputVal)));
                    }
                    DialogHelper.showVolumePicker( RecordEditAct.this, unit,inputVal,
                                                    "UI.Click.Select.RecordEditAct."+ RecordUtils.RecordNames.recordTypeName(recordType) + ".Value.Pop.", recordType, new UIPickerView.FloatListener() {
                        @Override
                        public void onFloatSelected(float val) {
                            // The pick is rounded to one decimal and compared with
                            // maxValueFor(recordType). Anything above it is refused and the picker
                            // reopens.
                            float value2check = Float.parseFloat(RecordUtils.createDecimalFormat(1).format(val).replace(".0",""));
                            float maxlimit = UnitConverter.maxValueFor(recordType);
                            if ((value2check - maxlimit) > 0) {
                                final float tmp = currentRecord.value;
                                currentRecord.value = maxlimit;

                                String maxDis = UnitConverter.formatMeasurement(RecordEditAct.this, currentRecord) ;
                                Toast.makeText(RecordEditAct.this,String.format(getString(R.string.meas_unit_limit_alert), maxDis),Toast.LENGTH_SHORT).show();
                                currentRecord.value = tmp;
                                ((ViewGroup)valueTxt.getParent()).getChildAt(0).performClick();
                            } else {
                                // An accepted volume is written to the record and tmpArr, and the
                                // text is updated.
                                currentRecord.value = tmpArr[0] = val;
                                valueTxt.setText(UnitConverter.formatMeasurement(RecordEditAct.this, currentRecord));

                                if (isTimedType()) {
                                    if (!isNewRecord && !currentRecord.isDone) {
                                        saveAfterLayout();
                                    }
                                }
                            }
                        }
                    });
                }
            });


            // The appetite caption is set only when the screen's type is bottle.
            if (recordType == R.string.record_bottle) {
                TextView valueTitle = (TextView) findViewById(R.id.valueTitle);
                if (valueTitle != null) {
                    valueTitle.setVisibility(View.VISIBLE);
                    valueTitle.setText(getResources().getString(R.string.record_value_name_appetite));
                }
            }
        }
    }

    /**
     * Binds the start and end date rows, their date-time pickers and the minutes total. It must
     * run after the type layout is inflated, because every view is looked up by id; a row the
     * layout lacks is skipped.
     */
    private void bindDateTimeViews( )
    {
        final TextView dateAndTimeI = (TextView) findViewById(R.id.dateAndTimeI);
        TextView dateAndTimeITxt = (TextView) findViewById(R.id.dateAndTimeITxt);
        final TextView dateAndTimeII = (TextView) findViewById(R.id.dateAndTimeII);

        // Layouts without a start row return null here and skip the start binding.
        if (dateAndTimeI != null) {
            // A running timed record keeps its start time fixed
            if (!isTimedType() || currentRecord.isDone) {
                ((ViewGroup)dateAndTimeI.getParent().getParent()).getChildAt(0).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Logs the start-time tap, then opens the combined date and time picker at
                        // the current startTime.
                        AppMain.getInstance().getStatCollector().addEvent("UI.Click.RecordEditAct."+ RecordUtils.RecordNames.recordTypeName(recordType) +".StartTime.Pop");
                        EventTracker.onEvent(RecordEditAct.this,"RecordEditAct_RecType_StartTime_Pop");
                        DialogHelper.showTabDateTimePicker( RecordEditAct.this, startTime, "UI.Click.Select.RecordEditAct."+ RecordUtils.RecordNames.recordTypeName(recordType) + ".StartTime.Pop.", false, new UIPickerView.TimeListener() {
                            // A picked time goes through two checks. Each failure shows a toast
                            // and reopens the picker with performClick. Only a time that passes
                            // both reaches setStartTime, which may also move the end.
                            @Override
                            public void onTimeSelected(long time) {
                                // Compare calendar days in UTC+8
                                if ( ( babyInfo.birthTime + 28800000L ) / 86400000L > ( 28800000L + time ) / 86400000L ) {
                                    // Whole day numbers are compared after both times are shifted
                                    // by eight hours. An earlier hour on the birth day itself
                                    // still passes: with birth at 10:00 and a pick of 08:00 the
                                    // same day, both give the same day number.
                                    Toast.makeText(RecordEditAct.this, String.format(getString(R.string.warning_tick_timer_fmt),getString(R.string.time_picker_begin)), Toast.LENGTH_SHORT).show();
                                    ((ViewGroup)dateAndTimeI.getParent().getParent()).getChildAt(0).performClick();
                                } else if (time > System.currentTimeMillis()) {
                                    // A start later than the clock at the moment of selection is
                                    // refused.
                                    Toast.makeText(RecordEditAct.this, getString(R.string.time_picker_alert), Toast.LENGTH_SHORT).show();
                                    ((ViewGroup)dateAndTimeI.getParent().getParent()).getChildAt(0).performClick();
                                } else {
                                    // setStartTime moves the end when needed and refreshes both
                                    // texts and the totals.
                                    setStartTime(time);
                                }
                            }
                        });
                    }
                });
                ((ViewGroup)dateAndTimeI.getParent().getParent()).getChildAt(0).setBackgroundDrawable(
                        ThemeDrawables.createStateColorDrawable(ThemeDrawables.ThemeColors.getColorNinth(), 0));
            }
            // The start text is written whether or not the row was made tappable.
            dateAndTimeI.setText(RecordUtils.formatDateTime(this, startTime));
        }

        // Only layouts that show an end time contain this row.
        if (dateAndTimeII != null) {
            ((ViewGroup)dateAndTimeII.getParent().getParent()).getChildAt(0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppMain.getInstance().getStatCollector().addEvent("UI.Click.RecordEditAct."+ RecordUtils.RecordNames.recordTypeName(recordType) +".EndTime.Pop");
                    EventTracker.onEvent(RecordEditAct.this,"RecordEditAct_RecType_EndTime_Pop");
                    // The picker opens at endTime. The assignment a few steps below runs before
                    // any tap can happen, so the -1 default has already been replaced.
                    DialogHelper.showTabDateTimePicker( RecordEditAct.this, endTime, "UI.Click.Select.RecordEditAct."+ RecordUtils.RecordNames.recordTypeName(recordType) + ".EndTime.Pop.", false, new UIPickerView.TimeListener() {
                        @Override
                        public void onTimeSelected(long time) {
                            // Same birth-day check as the start picker; the warning names the end
                            // caption instead.
                            if ( ( babyInfo.birthTime + 28800000L ) / 86400000L > ( 28800000L + time ) / 86400000L ) {
                                Toast.makeText(RecordEditAct.this, String.format(getString(R.string.warning_tick_timer_fmt),getString(R.string.time_picker_end)), Toast.LENGTH_SHORT).show();
                                ((ViewGroup)dateAndTimeII.getParent().getParent()).getChildAt(0).performClick();
                            } else if (time > System.currentTimeMillis()) {
                                Toast.makeText(RecordEditAct.this, getString(R.string.time_picker_alert), Toast.LENGTH_SHORT).show();
                                ((ViewGroup)dateAndTimeII.getParent().getParent()).getChildAt(0).performClick();
                            } else {
                                // setEndTime may move the start so that it stays before the end
                                // and within earliestAllowed.
                                setEndTime(time);
                            }
                        }
                    });
                }
            });
            ((ViewGroup)dateAndTimeII.getParent().getParent()).getChildAt(0).setBackgroundDrawable(
                    ThemeDrawables.createStateColorDrawable(ThemeDrawables.ThemeColors.getColorNinth(), 0));

            // A record without an end shows the start as its end, which makes the total 0 minutes.
            if (currentRecord == null || currentRecord.endTime == -1) {
                endTime = startTime;
            } else {
                endTime = currentRecord.endTime;
            }
            dateAndTimeII.setText(RecordUtils.formatDateTime(this, endTime));
            // Both times are floored to whole minutes before subtracting. Start 10:00:50 and end
            // 10:01:10 give 1 minute although 20 seconds passed; 10:00:10 to 10:00:50 gives 0.
            int diff = (int)(endTime / 60000L - startTime / 60000L);
            TextView active_time_sum = (TextView) findViewById(R.id.done_time_sum);
            int tmpId;
            String tmpStr;
            // The unit text follows the count: plural above 1, singular at exactly 1, and the
            // time_minute_less string at 0 or below.
            if (diff > 1) tmpId = R.string.time_plural_minute;
            else if(diff == 1) tmpId = R.string.time_minute;
            else tmpId = R.string.time_minute_less;

            tmpStr = getString(tmpId);

            // A total of 0 leaves the number slot of record_use_time_fmt empty, so only the
            // time_minute_less text shows.
            active_time_sum.setText(String.format(getString(R.string.record_use_time_fmt),diff == 0? "": String.valueOf(diff),tmpStr));
        }
        // Timed types relabel the start caption with record_begin.
        if (isTimedType()) {
            dateAndTimeITxt.setText(R.string.record_begin);
        }
    }

    /**
     * Keeps a new timed record's start time at the current time while the screen waits for the
     * timer to start. The system sends ACTION_TIME_TICK once a minute, and each broadcast resets
     * startTime and its text. setupContent is the only caller, and only for new timed records.
     */
    private void registerTimeTicker() {
        timeTickReceiver = new CallbackReceiver(new CallbackReceiver.Listener() {
            @Override
            public void onBroadcast() {
                TextView dateAndTimeI = (TextView) findViewById(R.id.dateAndTimeI);
                if (dateAndTimeI != null) {
                    startTime = System.currentTimeMillis();
                    dateAndTimeI.setText(RecordUtils.formatDateTime(RecordEditAct.this,    startTime));
                }
            }
        });
        // TIME_TICK is delivered only to receivers registered while the app runs, as done here.
        IntentFilter filter = new IntentFilter("android.intent.action.TIME_TICK");
        registerReceiver( timeTickReceiver, filter);
    }

    /**
     * A second call finds the field null and does nothing. The timer buttons, the edit button, the
     * continue dialog and onDestroy all call it, in any order.
     */
    private void unregisterTimeTicker() {
        if (timeTickReceiver != null) {
            unregisterReceiver(timeTickReceiver);
            timeTickReceiver = null;
        }
    }

    /**
     * Produces tag chip views from an array of display texts. It is not attached to an
     * AdapterView: setupTagEditor and refreshTagViews call getView themselves and add the chips to
     * the bindLayout row, so the chip order in that row follows the array order.
     */
    private class TagAdapter extends BaseAdapter
    {
        final protected LayoutInflater inflater = LayoutInflater.from(RecordEditAct.this);
        /**
         * Starts empty, so getCount is 0 until setTags runs after the background tag load.
         */
        private String[] tags   = new String[0];
        final private int       itemMargin      = RecordUtils.dpToPx(RecordEditAct.this, 4);
        final private int       checkedColor    = readCheckedColor();   // text on the checked chip's theme fill (index 0)
        final private int       uncheckedColor  = ThemeDrawables.ThemeColors.getColorSecond();

        /**
         * Display text of the chip that getView checks. It is compared with chip texts, not with
         * tag codes.
         */
        String selectedTag;

        public String getSelectedTag() {
            return selectedTag;
        }

        /**
         * Reads the color from the activity's current theme. A missing attribute gives 0, which is
         * fully transparent.
         */
        private int readCheckedColor() {
            TypedArray attrs = obtainStyledAttributes(R.styleable.ThemeAttrs);
            int color = attrs.getColor(R.styleable.ThemeAttrs_textAndIconColorHaveBg, 0);
            attrs.recycle();
            return color;
        }

        /**
         * No bounds check; callers must pass an index below getCount.
         */
        public String getTagAt(int pos) {
            return tags[pos];
        }

        /**
         * The array is kept by reference, not copied. notifyDataSetChanged is called for any
         * observers; the chip row itself changes only through callers that add or remove views.
         */
        public void setTags(String[] tags, String selectTag) {
            this.tags = tags;
            selectedTag = selectTag;
            notifyDataSetChanged();
        }

        public String[] getTags() {
            return tags;
        }

        @Override
        public int getCount() {
            return tags.length;
        }

        @Override
        public Object getItem(int pos) {
            return getTagAt(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public View getView(final int pos, View convertView, ViewGroup parent) {

            final String 				tag;
            final UITagCheckTxtView 	view;

            tag = getTagAt(pos);

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.widget_scroll_tag_check, parent, false);
                view = (UITagCheckTxtView)convertView.findViewById(R.id.check1);
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // The chip swallows touches only when it shows the not_set_yet text and
                        // the current tag's text is that same text. That chip therefore cannot be
                        // unchecked by tapping it.
                        if (TagManager.getInstance().getTagText(
                                currentRecord.recordType, tagValue).compareTo(tag) == 0
                                && tag.compareTo(getResources().getString(R.string.not_set_yet)) == 0)
                            return true;
                        return false;
                    }
                });
                // The check view is stored as the row's tag, so a reused convertView finds it
                // without another lookup.
                convertView.setTag(view);
            } else {
                view = (UITagCheckTxtView) convertView.getTag();
            }
            // The chip row is reached through the tag edit icon's parent, the same path selectTag
            // and refreshTagViews use.
            final LinearLayout layout = (LinearLayout) ((View) findViewById(R.id.tagEdit).getParent()).findViewById(R.id.bindLayout);

            // A tag written as "[name]" is shown as "name*". selectTag applies the same rewrite
            // before comparing chip texts, so the two must stay in step.
            if (tag.endsWith("]") && tag.startsWith("[")){
                view.setText(String.format("%1$s*", tag.substring(1, tag.length() - 1)));
            }else {
                view.setText(tag);
            }
            // Each chip is 32 dp high with a 4 dp left gap.
            LinearLayout.LayoutParams layoutParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, RecordUtils.dpToPx(RecordEditAct.this, 32));
            layoutParams.leftMargin = itemMargin;
            view.setLayoutParams(layoutParams);

            view.refreshTheme();

            // The chip whose raw tag equals selectedTag is checked, and 200 ms later the row
            // scrolls to it. getX only reflects the chip's position once it has been laid out.
            if (tag.compareTo(selectedTag) == 0) {
                view.setChecked(true);
                final UITagCheckTxtView cView = view;
                runDelayed(new RecordUtils.Task() {
                    @Override
                    public void run() {
                        ((HorizontalScrollView) layout.getParent()).smoothScrollTo((int) cView.getX(), (int) cView.getY());
                    }
                }, 200l);
            }

            // The text color matches the checked state when the chip is built. The listener below
            // keeps it current as the state changes.
            if (view.isChecked()) {
                view.setTextColor(checkedColor);
            } else {
                view.setTextColor(uncheckedColor);
            }

            view.setOnCheckedChangeListenerEx(new UITagCheckTxtView.OnTagCheckedListener() {
                @Override
                public void onTagChecked(CompoundButton buttonView, boolean isChecked) {
                    // 点击后将自己选择，并取消其他选择
                    if (isChecked) {
                        buttonView.setTextColor(checkedColor);

                        // Checking one chip unchecks every other CompoundButton in the row, so the
                        // chips act as a single-choice group. Children that are not buttons are
                        // skipped.
                        for (int i = 0; i < layout.getChildCount(); i ++) {
                            if (!(layout.getChildAt(i) instanceof CompoundButton)) continue;
                            if (layout.getChildAt(i) == buttonView) continue;
                            ((CompoundButton) layout.getChildAt(i)).setChecked(false);
                        }

                        // selectTag turns the display text into a tag code and checks the matching
                        // chip again.
                        selectTag(tag);
                        AppMain.getInstance().getStatCollector().logEvent("UI.Click.Select.RecordEditAct."
                                + RecordUtils.RecordNames.recordTypeName(recordType)
                                + "." + RecordUtils.RecordNames.tagValueName(currentRecord.recordType,
                                TagManager.getInstance().getTagResIdString(currentRecord.recordType, tag)));
                        EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_RecTag");
                    } else {
                        buttonView.setTextColor(uncheckedColor);
                        // With more than one chip, unchecking the last checked chip falls back to
                        // the not_set_yet tag.
                        if (tags.length != 1) {
                            //没有选中的tag时设为未设置
                            boolean hasChecked = false;
                            for (int i = 0; i < layout.getChildCount(); i ++)
                                if (layout.getChildAt(i) instanceof CompoundButton)
                                    if ((hasChecked = ((CompoundButton) layout.getChildAt(i)).isChecked())) break;

                            if (!hasChecked) selectTag(getResources().getString(R.string.not_set_yet));

                        } else {
                            // With a single chip, unchecking it resets tagValue and the record's
                            // tag to the not-set id. The empty Intent array makes refreshTagViews
                            // load the list from TagManager.
                            currentRecord.tag = tagValue =
                                    String.valueOf(TagManager.TagTypes.NotSetTag.RECORD_TAG_NOT_SET_YET.getId());
                            refreshTagViews(new Intent[0]);
                        }
                    }
                }
            });
            return convertView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The titleStrId extra names the record type as a string resource id. Without it app_name
        // is used, which matches none of the type branches, so setupContent adds only an empty
        // view.
        recordType      = getIntent().getIntExtra( "titleStrId", R.string.app_name );
        // A missing "record" extra marks the screen as creating a new record.
        currentRecord   = (com.lorsalix.mamamia.RecordUtils.BabyRecord) getIntent().getSerializableExtra( "record" );
        babyId          = SettingsStore.getInstance().getString( "CURRENT_BABY_ID", "baby" );
        logTag          = getClass().getSimpleName();

        if( currentRecord == null ) {
            isNewRecord     = true;
            // The recordId field stays empty for a new record until initRecordView copies the
            // record's id into it. Meanwhile that empty string is the key of this screen's timer
            // group in TimeTickerService.
            recordId        = "";
            tagValue        = String.valueOf(TagManager.TagTypes.NotSetTag.RECORD_TAG_NOT_SET_YET.getId());
            noteText        = "";

            // This local shadows the field, so the random id goes only into the two BabyRecord
            // objects and the field stays empty.
            String recordId = RecordUtils.randomId();
            // Here startTime is still 0 and endTime is -1 from the initializer. The real start is
            // assigned at the end of this branch and copied into the record by saveRecord.
            currentRecord   = new com.lorsalix.mamamia.RecordUtils.BabyRecord( babyId, recordId, RecordUtils.toRecordType(recordType), startTime, endTime );
            originalRecord  = new com.lorsalix.mamamia.RecordUtils.BabyRecord( babyId, recordId, RecordUtils.toRecordType(recordType), startTime, endTime );

            // A cached tag ("-1" when none is stored) is reused only when a draft for this baby
            // and type has exactly that content. If the database is not ready the draft list stays
            // empty and no tag is restored.
            String tag = getCachedTag( currentRecord.recordType.getCode() );
            if( !tag.equals( "-1" ) ) {
                List<RecordUtils.RecordDraft> drafts = new ArrayList<>();
                if( AppMain.getInstance().isDbReady() ) {
                    drafts = AppMain.getInstance().getDb().getRecordDrafts( babyId, currentRecord.recordType.getCode() );
                }

                for( RecordUtils.RecordDraft draft : drafts ) {
                    if( draft.content.equals( tag ) ) {
                        currentRecord.tag   = tag;
                        tagValue            = tag;
                        break;
                    }
                }
            }

            // Cached value for this type code, -1 when none was stored.
            float value = getCachedValue( currentRecord.recordType.getCode() );
            if(currentRecord.recordType == RecordUtils.RecordType.RECORD_PUMPING) {
                // Pumping prefers the cached left/right pair: "30.0#20.0" gives a total of 50.0.
                // Without a pair, the cached total (or 0) goes entirely to the left side, so 12.5
                // becomes "12.5#0".
                String lrValueStr  =  getCachedLeftRightValue( currentRecord.recordType.getCode() );
                if( lrValueStr.equals("") ) {
                    if( value != -1 ) {
                        currentRecord.value = value;
                    } else {
                        currentRecord.value = 0f;
                    }
                    currentRecord.lrValue = currentRecord.value + "#" + 0;
                } else {
                    currentRecord.lrValue =lrValueStr;
                    String[] lrValueList = currentRecord.lrValue.split("#");
                    float leftValue = Float.parseFloat(lrValueList[0]);
                    float rightValue = Float.parseFloat(lrValueList[1]);
                    value = rightValue + leftValue;
                    currentRecord.value = value;
                }
                // Only pumping copies the pair into amounts; every other type keeps "0#0" there.
                amounts = currentRecord.lrValue;
            } else {
                if( value != -1 ) {
                    currentRecord.value = value;
                }
            }
            // The start time of a new record is the moment the screen opens.
            startTime       = System.currentTimeMillis();
        } else {
            isNewRecord     = false;
            originalRecord  = new com.lorsalix.mamamia.RecordUtils.BabyRecord();
            // Despite its name, copyRecordToEdit copies the passed record into originalRecord. The
            // snapshot is taken before any of the adjustments below.
            copyRecordToEdit();

            recordId    = currentRecord.recordId;
            startTime   = currentRecord.startTime;
            endTime     = currentRecord.endTime;
            noteText    = currentRecord.note;
            // durationSum and amounts start from the stored pairs and are rewritten below for
            // pumping records saved without a split.
            durationSum = currentRecord.lrDuration;
            amounts     = currentRecord.lrValue;
            long times;
            // 未分左右的数据，按记录的侧别归入左侧或右侧
            if(currentRecord.recordType == RecordUtils.RecordType.RECORD_PUMPING) {
                // A total saved without a split goes to the side in unitSide: value 40 with
                // unitSide 1 becomes "0#40.0". A total of 0 or less keeps "0#0".
                if( currentRecord.lrValue.equals("0#0") ) {
                    if(currentRecord.unitSide == 0) {
                        if(currentRecord.value > 0) {
                            amounts= currentRecord.value + "#0";
                        }
                    } else {
                        if(currentRecord.value > 0) {
                            amounts = "0#" + currentRecord.value;
                        }
                    }
                    currentRecord.lrValue = amounts;
                }
                // An unsplit duration gives the whole start-to-end span to one side. A record from
                // 10:00 to 10:15 with unitSide 0 becomes "900000#0".
                if( currentRecord.lrDuration.equals("0#0") ) {
                    times = currentRecord.endTime - currentRecord.startTime;
                    if(currentRecord.unitSide == 0) {
                        durationSum = times + "#" + 0;
                    } else {
                        durationSum = 0  + "#" + times;
                    }
                    currentRecord.lrDuration = durationSum;
                }
            }
            // Attachments are reloaded from the database by record id, after originalRecord took
            // its copy from the extra. A null result or an unready database leaves an empty
            // TreeMap, so later code can iterate without null checks.
            if( AppMain.getInstance().isDbReady() )
                currentRecord.photoAttachments = AppMain.getInstance().getDb().getPhotoAttachments( recordId );
            else
                currentRecord.photoAttachments = null;
            if( currentRecord.photoAttachments == null )
                currentRecord.photoAttachments = new TreeMap<>();
            // From here tagValue holds the code of the tag being edited.
            tagValue    = currentRecord.tag;
        }

        // Without babyInfo the type layout is not added, and the screen shows only what initViews
        // set up.
        if( AppMain.getInstance().isDbReady() )
            babyInfo = AppMain.getInstance().getDb().getBaby( babyId );


        // The limits in milliseconds are 7,200,000 (two hours) for pumping, nursing and bath, and
        // 86,400,000 (24 hours) for the other timed types. Both products fit in an int before
        // being widened to long.
        if( (recordType == R.string.record_pumping) || (recordType == R.string.record_nursing) || (recordType == R.string.record_bath) ) {  // 两小时
            earliestAllowed = 2 * 60 * 60 * 1000;
        } else if( isTimedType() ) {                                                                                                                // 24小时
            earliestAllowed = 24 * 60 * 60 * 1000;
        } else {                                                                                                                                    // 任意时间
            earliestAllowed = Long.MAX_VALUE;
        }

        // The layout must be set before initViews, which looks up the title bar views by id.
        setContentView( R.layout.act_record_edit );
        initViews();
        if( babyInfo != null )
            setupContent();
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        // An existing, unfinished record whose type is in the GOING_RECORD_TYPE set is checked
        // against its limit on each resume. Passing -1 lets checkLimitTime estimate the end time
        // itself.
        if( goingRecordTypes.contains( getString(recordType) ) && !isNewRecord && !currentRecord.isDone)
            checkLimitTime( -1 );

        // 键盘弹出时，让备注输入框下方留出足够的空间
        layoutListener = KeyboardUtil.observe(getWindow().getDecorView(), new KeyboardUtil.KeyboardListener() {
            @Override
            public void onKeyboardChanged(boolean visible, int height) {
                // When the keyboard hides, focus moves to the focusV view that setupEditNoteLayout
                // stored, which takes it off the note.
                if (visible == false) {
                    contentView.requestFocus();
                } else {
                    // When the keyboard shows, the note is scrolled up until at least 120 dp
                    // remain below its top edge. With a 1920 px screen, an 800 px keyboard and the
                    // note top at 1100 px, 20 px remain; at a density where 120 dp is 360 px, the
                    // scroll view moves by 340 px.
                    int[] location = new int[2];
                    findViewById(R.id.note).getLocationOnScreen(location);
                    int screenHeight = RecordUtils.getScreenHeight(RecordEditAct.this);
                    int spaceBottom = screenHeight - height - location[1];
                    int active = RecordUtils.dpToPx(RecordEditAct.this, 120.0f);
                    if (spaceBottom < active) {
                        ((ScrollView) findViewById(R.id.scrollRoot)).smoothScrollBy(0, active - spaceBottom);
                    }
                }
            }
        });
    }
    @Override
    protected void onPause() {
        super.onPause();
        // The API check picks the removal method: removeOnGlobalLayoutListener exists from API 16,
        // and older releases only offer removeGlobalOnLayoutListener.
        if (layoutListener != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            } else {
                getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            }
        }
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The service is unbound only when a timer setup created a connection and bound it.
        if( serviceConnection != null )
            unbindService( serviceConnection );
        if( isTimedType() ) {
            // While the recordId field is still empty, the timer group kept under the empty key is
            // removed when the screen closes. After initRecordView, and for existing records, the
            // group is left in the service.
            if( TextUtils.isEmpty(recordId) && timeTicker != null ) {
                timeTicker.removeGroup( recordId );
            }
        }
        releaseResources();
    }

    @Override
    public void onBackPressed()
    {

        // isRecordUnchanged first copies the edit fields into currentRecord. The screen then
        // closes without saving when nothing differs and the record is either still running or was
        // already finished with the same side durations.
        if(isRecordUnchanged(originalRecord) && ( !currentRecord.isDone || ( originalRecord.isDone && currentRecord.lrDuration.equals(originalRecord.lrDuration) ) )) {
            Intent data = new Intent();
            if( changed )
                data.putExtra( "measureChanged", true );
            setResult( RESULT_OK, data );
            finish();
            // Running records close with the slide-out animation; finished ones use the default
            // exit.
            if(!currentRecord.isDone) {
                overridePendingTransition( 0, R.anim.out_from_bottom );
            }
            return;
        }


        // initRecordView hides this flow layout. While it is still visible the screen closes
        // without saving.
        if( findViewById( R.id.rightLayoutFlow ).getVisibility() == View.VISIBLE ) {
            setResult( RESULT_OK, new Intent() );
            finish();
            return;
        }

        // The list filter selections are read so the check at the end can test the saved record
        // against them.
        List<RecordUtils.RecordType>                                 selected   = RecordFilterAct.selectedBasicCategories();
        Map<RecordUtils.RecordType, ArrayList<String>> selectedSubCat = RecordFilterAct.loadSelectedItems();

        // saveRecord adds or updates the record. Its outcome is not reported back, so the result
        // below is built whether or not the save worked.
        saveRecord();

        Intent data = new Intent();
        // While the recordId field is still empty, the timer group kept under the empty key is
        // renamed to the record's id, so TimeTickerService keeps it under the id the saved record
        // carries.
        if( TextUtils.isEmpty(recordId) && isTimedType() )
            timeTicker.renameGroup( recordId, currentRecord.recordId );

        // The caller receives the edited record, a false delete flag and the record type.
        data.putExtra( "record", currentRecord );
        data.putExtra( "delete", false );
        data.putExtra( "recordType", currentRecord.recordType );


        // 发送计时的使用时长
        if( originalRecord.isDone != currentRecord.isDone ) {
            // 打开或完成计时
            if( ( recordType == R.string.record_nursing ) || (recordType == R.string.record_pumping) ) {

                // Nursing and pumping report each side separately, and only sides that are not
                // zero: "300000#0" reports 300000 ms for Left only.
                String[]    lrDurationList = currentRecord.lrDuration.split("#");
                if( Long.parseLong(lrDurationList[0]) != 0 )
                    AppMain.getInstance().getUsageTracker().addUsageTime("UI.UsageTime." + RecordUtils.RecordNames.recordTypeName(recordType) + ".Left", Long.parseLong(lrDurationList[0]));
                if( Long.parseLong(lrDurationList[1]) != 0 )
                    AppMain.getInstance().getUsageTracker().addUsageTime("UI.UsageTime." + RecordUtils.RecordNames.recordTypeName(recordType) + ".Right", Long.parseLong(lrDurationList[1]));
            } else {
                // The other timed types report the whole span from start to end.
                long timeDuration = currentRecord.endTime - currentRecord.startTime;
                AppMain.getInstance().getUsageTracker().addUsageTime("UI.UsageTime." + RecordUtils.RecordNames.recordTypeName(recordType), timeDuration);
            }
        } else if( isTimedType() && originalRecord.isDone ) {
            // For a record that was already finished: other types, and nursing or pumping with
            // unchanged side durations, report the span only when it differs from the stored one.
            if( ( recordType != R.string.record_nursing && recordType != R.string.record_pumping ) || originalRecord.lrDuration.equals(currentRecord.lrDuration) ) {
                long timeDuration = currentRecord.endTime - currentRecord.startTime;
                if( timeDuration != originalRecord.endTime - originalRecord.startTime )
                    AppMain.getInstance().getUsageTracker().addUsageTime("UI.UsageTime." + RecordUtils.RecordNames.recordTypeName(recordType), timeDuration);
            } else {
                // Otherwise each side whose duration text changed reports its new total, not the
                // difference from the old value.
                String[]    lrDurationList = currentRecord.lrDuration.split("#");
                String[]    orgLrDurationList = originalRecord.lrDuration.split("#");
                if( !lrDurationList[0].equals(orgLrDurationList[0]) )
                    AppMain.getInstance().getUsageTracker().addUsageTime("UI.UsageTime." + RecordUtils.RecordNames.recordTypeName(recordType) + ".Left", Long.parseLong(lrDurationList[0]));
                if( !lrDurationList[1].equals(orgLrDurationList[1]) )
                    AppMain.getInstance().getUsageTracker().addUsageTime("UI.UsageTime." + RecordUtils.RecordNames.recordTypeName(recordType) + ".Right", Long.parseLong(lrDurationList[1]));
            }
        }


        // A record that still matches the list filter returns normally. Otherwise
        // packRecordToFilter tells the caller the record falls outside the current filter, and the
        // screen closes without animation.
        if( RecordUtils.matchesRecordFilter(selected, selectedSubCat, babyId, currentRecord ) ) {
            setResult( RESULT_OK, data );
            finish();
            // For a finished record the method returns right after finish, so the slide-out
            // animation applies only to running records.
            if( recordType != -1 && currentRecord.isDone )
                return;
            overridePendingTransition( 0, R.anim.out_from_bottom );
        } else {
            data.putExtra( "packRecordToFilter", true );
            setResult( RESULT_OK, data );
            finish();
            overridePendingTransition( 0, 0 );
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data )
    {
        switch(requestCode) {
            // Request 1001 is the tag editor started by setupTagEditor. Its "tag" text is turned
            // into a code, and the chips are rebuilt from its "tagArray" extra when one is
            // present.
            case 1001:
                if (resultCode == RESULT_OK) {
                    String tag = data.getStringExtra( "tag" );
                    if (!TextUtils.isEmpty(tag)) {
                        tagValue = TagManager.getInstance().toTagCode(currentRecord.recordType , tag);
                    }
                    refreshTagViews( data );

                }
                break;
            case 1002:
                // A null result Intent gives false; the result code is not consulted for this
                // request.
                changed = data != null && data.getBooleanExtra( "measureChanged", false );
                // The value rows are rebuilt for the current state so they show the unit the
                // setting now holds. The matching picker is then reopened below.
                if( isTimedType() && currentRecord.isDone) {
                    switch (recordType) {
                        case R.string.record_bath:
                            // Bath uses level 1 and a 42.0 default, the same call refreshUi makes
                            // for bath.
                            bindTemperatureValue( 1, 42.0F );
                            break;
                        case R.string.record_pumping:
                            setupDoneTexts();
                            break;
                    }
                } else if( isTimedType() ) {
                    switch (recordType) {
                        case R.string.record_bath:
                            bindTemperatureValue( 1, 42.0F );
                            break;
                        case R.string.record_pumping:
                            setupTickerTexts();
                            break;
                    }
                } else {
                    switch (recordType) {
                        case R.string.record_bottle:
                            bindBottleValue();
                            break;
                        case R.string.record_chest_size:
                            bindSizeValue();
                            break;
                        case R.string.record_head_size:
                            bindSizeValue();
                            break;
                        case R.string.record_height:
                            bindHeightValue();
                            break;
                        case R.string.record_solid:
                            bindSolidValue();
                            break;
                        case R.string.record_temperature:
                            bindTemperatureValue( 0, 37.5F );
                            break;
                        case R.string.record_weight:
                            bindWeightValue();
                            break;
                    }
                }

                // callOnClick exists from API 15 and runs the listener directly. Older releases
                // fall back to performClick.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    if (currentRecord.recordType == RecordUtils.RecordType.RECORD_PUMPING) {
                        if (currentRecord.isDone) {
                            // dataKind selects which pumping value tile to reopen. Any value other
                            // than 1 or 2 reopens nothing.
                            if (dataKind == (byte) (1))
                                findViewById(R.id.done_left_fl_value).callOnClick();
                            else if (dataKind == (byte) (2))
                                findViewById(R.id.done_right_fl_value).callOnClick();
                        } else {
                            if (dataKind == (byte) (1))
                                findViewById(R.id.left_fl_value).callOnClick();
                            else if (dataKind == (byte) (2))
                                findViewById(R.id.right_fl_value).callOnClick();
                        }
                    } else {
                        ((ViewGroup) findViewById(R.id.value).getParent()).getChildAt( 0 ).callOnClick();
                    }
                } else {
                    if (currentRecord.recordType == RecordUtils.RecordType.RECORD_PUMPING) {
                        if (currentRecord.isDone) {
                            if (dataKind == (byte) (1))
                                findViewById(R.id.done_left_fl_value).performClick();
                            else if (dataKind == (byte) (2))
                                findViewById(R.id.done_right_fl_value).performClick();
                        } else {
                            if (dataKind == (byte) (1))
                                findViewById(R.id.left_fl_value).performClick();
                            else if (dataKind == (byte) (2))
                                findViewById(R.id.right_fl_value).performClick();
                        }
                    } else {
                        ((ViewGroup) findViewById(R.id.value).getParent()).getChildAt( 0 ).performClick();
                    }
                }
        }

        // The superclass also sees every result, including 1001 and 1002, after the handling
        // above.
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Stores the last nursing side; callers pass 0 for left and 1 for right.
     */
    public void saveNursingSide( int lastNursingSide )
    {
        SettingsStore.getInstance().setInt( "LAST_NURSING_SIDE", lastNursingSide );
    }
    /**
     * Same for pumping, under its own key.
     */
    public void savePumpingSide( int lastPumpingSide )
    {
        SettingsStore.getInstance().setInt( "LAST_PUMPING_SIDE", lastPumpingSide );
    }
    /**
     * -1 means no side was saved yet. updateTimerDesc then hides both captions.
     */
    public int getNursingSide() {
        return SettingsStore.getInstance().getInt( "LAST_NURSING_SIDE", -1 );
    }
    public int getPumpingSide()
    {
        return SettingsStore.getInstance().getInt( "LAST_PUMPING_SIDE", -1 );
    }
    /**
     * Shows a bitmap on the photo button, or switches back to the add button when the bitmap is
     * null. The corner radius is the smaller of the two half sides: a 120 px button and a 180x135
     * bitmap give min(60, 67) = 60. Before layout the button width is 0, which would give radius
     * 0, so setupPhotoButtons calls this from a global-layout callback.
     */
    public void setPicture( Bitmap bitmap )
    {
        ImageButton editPic = (ImageButton) findViewById( R.id.editPic );
        View newPic = findViewById( R.id.newPic );
        if( bitmap != null ) {
            editPic.setVisibility( View.VISIBLE );
            int buttonRadius = Math.min( editPic.getWidth(), editPic.getHeight() ) / 2;
            int bitmapRadius = Math.min( bitmap.getWidth(), bitmap.getHeight() ) / 2;
            editPic.setBackgroundDrawable( new BitmapDrawable( BitmapUtils.toRoundCorner( bitmap, true, 4, Math.min( buttonRadius, bitmapRadius ) ) ) );
            newPic.setVisibility( View.INVISIBLE );
        } else {
            editPic.setVisibility( View.INVISIBLE );
            editPic.setBackgroundDrawable( null );
            newPic.setVisibility( View.VISIBLE );
        }
        // Existing, unfinished timed records are saved right after a photo change.
        if( isTimedType() && !isNewRecord && !currentRecord.isDone ) {
            saveAfterLayout();
        }
    }
    /**
     * Records the tag code for a display text and checks the matching chip, unchecking the rest.
     */
    public void selectTag( String tag )
    {
        if( isTimedType() && !isNewRecord && !currentRecord.isDone ) {
            saveAfterLayout();
        }
        // TagManager turns the display text into the code stored on the record.
        tagValue = TagManager.getInstance().toTagCode( currentRecord.recordType, tag );
        LinearLayout bindLayout = (LinearLayout) ((View) findViewById( R.id.tagEdit ).getParent()).findViewById( R.id.bindLayout );
        UITagCheckTxtView selectedView = null;
        // 带方括号的标签显示为去掉括号并加星号
        if( tag.startsWith( "[" ) && tag.endsWith( "]" ) ) {
            tag = tag.substring( 1, tag.length() - 1 ) + "*";
        }
        // Every child of the chip row is cast to UITagCheckTxtView, so only chips may be added to
        // that row.
        for( int i = 0; i < bindLayout.getChildCount(); i++ ) {
            UITagCheckTxtView child = (UITagCheckTxtView) bindLayout.getChildAt( i );
            if( child.getText().toString().compareTo( tag ) == 0 ) {
                child.setChecked( true );
                selectedView = child;
            } else {
                child.setChecked( false );
            }
        }
        // When no chip text matches, every chip ends unchecked and the row does not scroll.
        if( selectedView != null ) {
            selectedView.requestLayout();
            ((HorizontalScrollView) bindLayout.getParent()).smoothScrollTo( (int) selectedView.getX(), (int) selectedView.getY() );
        }
    }
    /**
     * Rebinds every view of the current content for the record's state. initRecordView calls it
     * again after swapping in the finished layout, so each step looks up its views again.
     */
    public void refreshUi()
    {
        // Chips from an earlier pass are removed before refreshCommonViews adds the new ones.
        prepareRefresh();
        refreshCommonViews();

        // The date rows come first. bindDateTimeViews also resolves endTime from the record.
        bindDateTimeViews();
        // Finished timed records: nursing and pumping get their editable side tiles, bath its
        // water temperature, and the others clearPending only.
        if( isTimedType() && currentRecord.isDone ) {
            switch( recordType ) {
                case R.string.record_activity:
                case R.string.record_edu:
                    clearPending();
                    break;
                case R.string.record_bath:
                    bindTemperatureValue( 1, 42.0F );
                    clearPending();
                    break;
                case R.string.record_nursing:
                    setupRecordViews();
                    break;
                case R.string.record_pumping:
                    setupRecordViews();
                    break;
                case R.string.record_sleep:
                    clearPending();
                    break;
                case R.string.record_walk:
                    clearPending();
                    break;
            }
        } else if( isTimedType() ) {
            switch( recordType ) {
                case R.string.record_activity:
                case R.string.record_edu:
                    initCenterTimerButton();
                    break;
                case R.string.record_bath:
                    initCenterTimerButton();
                    bindTemperatureValue( 1, 42.0F );
                    break;
                case R.string.record_nursing:
                    initDualTimerButtons();
                    break;
                case R.string.record_pumping:
                    setupTimers();
                    break;
                case R.string.record_sleep:
                    initCenterTimerButton();
                    break;
                case R.string.record_walk:
                    initCenterTimerButton();
                    break;
            }

            setupEditFlow();
        } else {
            // Value types bind their picker row; types not listed here have no value row to bind.
            switch( recordType ) {
                case R.string.record_bottle:
                    bindBottleValue();
                    break;
                case R.string.record_chest_size:
                    bindSizeValue();
                    break;
                case R.string.record_head_size:
                    bindSizeValue();
                    break;
                case R.string.record_height:
                    bindHeightValue();
                    break;
                case R.string.record_solid:
                    bindSolidValue();
                    break;
                case R.string.record_temperature:
                    bindTemperatureValue( 0, 37.5F );
                    break;
                case R.string.record_weight:
                    bindWeightValue();
                    break;
            }
        }

        final EditText noteEdit = (EditText) findViewById( R.id.note );
        // The caption size in pixels is converted with pxToDp and passed to setTextSize.
        noteEdit.setTextSize( RecordUtils.pxToDp(this, ((TextView) findViewById(R.id.dateAndTimeITxt)).getTextSize()) );
        if( !TextUtils.isEmpty(currentRecord.note) )
            noteEdit.setText( currentRecord.note );
        noteEdit.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // noteText keeps the latest note so initRecordView can copy it into the record.
                noteText = noteEdit.getText().toString();
                // Only existing, unfinished timed records are saved while the note is typed.
                if( isTimedType() && !isNewRecord && !currentRecord.isDone ) {
                    saveAfterLayout();
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        } );

        // Sizes the note box and sets the focus target used by the keyboard listener.
        setupEditNoteLayout();

        findViewById( R.id.scrollRoot ).setVerticalScrollBarEnabled( false );
    }
    /**
     * The photo and tag rows. Each setup returns early when its views are not in the layout.
     */
    private void refreshCommonViews()
    {
        setupPhotoButtons();
        setupTagEditor();
    }
    /**
     * setupTagEditor adds its tag views to what bindLayout holds, so the views of an earlier
     * pass are dropped first.
     */
    private void prepareRefresh()
    {
        ViewGroup bindLayout = (ViewGroup) findViewById( R.id.bindLayout );
        if( bindLayout != null )
            bindLayout.removeAllViews();
    }
    /**
     * Drops the TIME_TICK receiver, which would otherwise outlive the screen.
     */
    private void releaseResources()
    {
        unregisterTimeTicker();
    }
    /**
     *   Stops the running timer and switches the content to the finished layout.
     */
    private void initRecordView() {

        // When the service is bound, nursing and pumping take their side from the timer group's
        // position: LEFT is 0, RIGHT is 1, anything else -1. The side is stored in unitSide before
        // the group is removed.
        if( timeTicker != null ) {
            if( currentRecord.recordType == RecordUtils.RecordType.RECORD_NURSING || currentRecord.recordType == RecordUtils.RecordType.RECORD_PUMPING ) {
                int side;
                // A new record's group is keyed by the empty recordId field; an existing record's
                // group is keyed by its id.
                if( TextUtils.isEmpty(recordId) ) {
                    switch (timeTicker.getPosition(recordId)) {
                        case LEFT:
                            side = 0;
                            break;
                        case RIGHT:
                            side = 1;
                            break;
                        case INVALID:
                            side = -1;
                            break;
                        default:
                            side = -1;
                            break;
                    }
                } else {
                    switch (timeTicker.getPosition(currentRecord.recordId)) {
                        case LEFT:
                            side = 0;
                            break;
                        case RIGHT:
                            side = 1;
                            break;
                        case INVALID:
                            side = -1;
                            break;
                        default:
                            side = -1;
                            break;
                    }
                }
                currentRecord.unitSide = side;
            }
            // Removing the group stops its ticks for this record.
            if(TextUtils.isEmpty(recordId)) {
                timeTicker.removeGroup(recordId);
            } else {
                timeTicker.removeGroup(currentRecord.recordId);
            }
        }

        // From here recordId is non-empty, so setupEditFlow hides the edit button, and onDestroy
        // and onBackPressed no longer treat the timer group as keyed by the empty string.
        recordId = currentRecord.recordId;

        // Puts the delete button back in place of the edit button. This also stops onBackPressed
        // from taking its close-without-saving path.
        if( findViewById( R.id.rightLayout ).getVisibility() == View.INVISIBLE ) {
            findViewById( R.id.rightLayout ).setVisibility( View.VISIBLE );
            findViewById( R.id.rightLayoutFlow ).setVisibility( View.GONE );
        }


        FrameLayout layout = (FrameLayout) findViewById( R.id.contentLayout );
        layout.removeAllViews();

        View contentView = null;

        // Types without a finished layout leave contentView null, and the record is not marked
        // done.
        switch( recordType ) {
            case R.string.record_activity:
            case R.string.record_edu:
                contentView = LayoutInflater.from(RecordEditAct.this).inflate( R.layout.layout_edit_record_timer_normal_tag_done, null );
                break;
            case R.string.record_bath:
                contentView = LayoutInflater.from(RecordEditAct.this).inflate( R.layout.layout_edit_record_timer_normal_value_done, null );
                break;
            case R.string.record_sleep:
                contentView = LayoutInflater.from(RecordEditAct.this).inflate( R.layout.layout_edit_record_timer_normal_done, null );
                break;
            case R.string.record_walk:
                contentView = LayoutInflater.from(RecordEditAct.this).inflate( R.layout.layout_edit_record_timer_normal_done, null );
                break;
            case R.string.record_nursing:
                contentView = LayoutInflater.from(RecordEditAct.this).inflate( R.layout.layout_edit_record_timer_side_nursing_done, null );
                break;
            case R.string.record_pumping:
                contentView = LayoutInflater.from(RecordEditAct.this).inflate( R.layout.layout_edit_record_timer_side_pumping_done, null );
                break;
        }
        if( contentView != null) {
            FrameLayout.LayoutParams fillParent = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT );
            contentView.setLayoutParams( fillParent );
            layout.addView( contentView );

            // The record is marked done, its end set to the current time and its note to the
            // latest text, and refreshUi then binds the finished layout.
            currentRecord.isDone = true;
            currentRecord.endTime = endTime = System.currentTimeMillis();
            currentRecord.note = noteText;
            refreshUi();
        }
    }

    /**
     * Stores the tag under a key per record type code. getCachedTag reads it back when a new
     * record of that type opens.
     */
    private void setCachedTag(int recordKind, String tag) {
        SettingsStore.getInstance().setString("CACHE_RECORD_TAG_" + recordKind, tag);
    }

    /**
     * Applies a picked start and keeps the end consistent with it. A start after the end pulls the
     * end up to the start; a gap larger than earliestAllowed moves the end to start +
     * earliestAllowed.
     */
    private void setStartTime(long time) {
        if (endTime != -1) {
            // diff is the gap in whole minutes, expressed in milliseconds. With a two-hour limit,
            // end 12:00 and a new start of 09:00 give diff -3 h, beyond the limit, so the end
            // becomes 11:00. A new start of 12:30 gives diff +30 min and the end becomes 12:30.
            long diff = 60000L * (time / 60000L - endTime / 60000L);
            boolean adjustedEnd = (Math.abs(diff) > earliestAllowed);
            if (diff > 0 || adjustedEnd) {
                boolean startAfterEnd = diff > 0;
                if (startAfterEnd) {
                    endTime = time;
                } else if (adjustedEnd) {
                    endTime = earliestAllowed + time;
                }

                // The end text is refreshed only when the end moved.
                String timeStr = com.lorsalix.mamamia.RecordUtils.formatDateTime(RecordEditAct.this, endTime);
                ((TextView)findViewById(R.id.dateAndTimeII)).setText(timeStr);
            }
        }

        //format show start time.
        String timeStr = com.lorsalix.mamamia.RecordUtils.formatDateTime(RecordEditAct.this, time);
        ((TextView)findViewById(R.id.dateAndTimeI)).setText(timeStr);
        // The field takes the new value after the adjustment, which worked from the argument.
        startTime = time;
        // Nursing trims its side durations to fit the new span. Other timed types recompute the
        // minutes total, floored per minute as in bindDateTimeViews.
        if (currentRecord.recordType == RecordType.RECORD_NURSING) {
            adjustUsageDurations(startTime, endTime);
        } else if (isTimedType()) {
            int duration = (int)((endTime/60000) - (startTime/60000));
            TextView timeText = (TextView)findViewById(R.id.done_time_sum);
            String durationUnit = getString((duration > 1) ? R.string.time_plural_minute : ((duration == 1) ? R.string.time_minute : R.string.time_minute_less));
            timeText.setText(String.format(getString(R.string.record_use_time_fmt), (duration ==0 ? "" : String.valueOf(duration)), durationUnit));
        }
    }

    /**
     * Returns -1 when no value was cached for the code.
     */
    private float getCachedValue(int i) {
        return SettingsStore.getInstance().getFloat("CACHE_RECORD_VALUE_"+i, -1.0F);
    }

    /**
     * Mirror of setStartTime that moves the start instead. With a two-hour limit, start 09:00 and
     * a new end of 12:00 give diff -3 h, so the start becomes 10:00. An end of 08:30 gives diff
     * +30 min and the start becomes 08:30.
     */
    private void setEndTime(long time) {
        long diff = 60000L * (startTime / 60000L - time / 60000L);
        boolean adjustedStart = (Math.abs(diff) > earliestAllowed);

        if (diff > 0 || adjustedStart) {
            boolean endBeforeStart = (diff > 0);
            if (endBeforeStart) {
                startTime = time;
            } else if (adjustedStart) {
                startTime = time - earliestAllowed;
            }

            //format show start time.
            String timeStr = com.lorsalix.mamamia.RecordUtils.formatDateTime(RecordEditAct.this, startTime);
            ((TextView)findViewById(R.id.dateAndTimeI)).setText(timeStr);
        }

        //format show end time.
        String timeStr = com.lorsalix.mamamia.RecordUtils.formatDateTime(RecordEditAct.this, time);
        ((TextView)findViewById(R.id.dateAndTimeII)).setText(timeStr);
        // The field is updated after the start adjustment, and the totals below use both final
        // values.
        endTime = time;
        if (currentRecord.recordType == RecordType.RECORD_NURSING) {
            adjustUsageDurations(startTime, endTime);
        } else if (isTimedType()) {
            // Same floored minutes total and unit choice as in setStartTime.
            int durations = (int)((endTime/60000) - (startTime/60000));
            TextView timeSum = (TextView)findViewById(R.id.done_time_sum);
            String timeUnit = getString((durations > 1) ? R.string.time_plural_minute : ((durations == 1) ? R.string.time_minute : R.string.time_minute_less));
            String resStr = String.format(getString(R.string.record_use_time_fmt), (durations == 0 ? "" : String.valueOf(durations)), timeUnit);
            timeSum.setText(resStr);
        }
    }

    /**
     * Returns an empty string when no pair is cached, which onCreate treats as "use the single
     * cached value".
     */
    private String getCachedLeftRightValue(int i) {
        return SettingsStore.getInstance().getString("CACHE_RECORD_LEFT_RIGHT_VALUE_"+i, "");
    }

    /**
     * Splits milliseconds into zero-padded minute and second strings; minutes are not capped at
     * 59. 754,000 ms gives "12" and "34"; 3,725,000 ms gives "62" and "05".
     */
    private String[] splitMinuteSecond(long duration) {
        long minute = duration / 1000 / 60;
        long second = duration / 1000 % 60;
        String[] minS = new String[2];
        minS[0] = (minute < 10) ? "0"+minute : String.valueOf(minute);
        minS[1] = (second < 10) ? "0"+second : String.valueOf(second);
        return minS;
    }

    /**
     * "-1" means no tag is cached.
     */
    private String getCachedTag(int i) {
        return SettingsStore.getInstance().getString("CACHE_RECORD_TAG_" + i, "-1");
    }

    /**
     * 3,725,000 ms gives "01", "02" and "05". Hours of 100 or more print with three digits.
     */
    private String[] splitHourMinuteSecond(long duration) {
        long hour = duration / 1000 / 60 / 60;
        long minute = duration / 1000 / 60 % 60;
        long second = duration / 1000 % 60;
        String[] minS = new String[3];
        minS[0] = (hour < 10) ? "0"+hour : String.valueOf(hour);
        minS[1] = (minute < 10) ? "0"+minute : String.valueOf(minute);
        minS[2] = (second < 10) ? "0"+second : String.valueOf(second);
        return minS;
    }

    /**
     * Copies the record being edited into originalRecord field by field. pauseTime and id are not
     * copied, and isRecordUnchanged does not compare them.
     */
    private void copyRecordToEdit() {
        originalRecord.babyId = currentRecord.babyId;
        originalRecord.recordId = currentRecord.recordId;
        originalRecord.recordType = currentRecord.recordType;
        originalRecord.startTime = currentRecord.startTime;
        originalRecord.endTime = currentRecord.endTime;
        originalRecord.value = currentRecord.value;
        originalRecord.tag = currentRecord.tag;
        originalRecord.isDone = currentRecord.isDone;
        originalRecord.unitSide = currentRecord.unitSide;
        originalRecord.lrDuration = currentRecord.lrDuration;
        originalRecord.lrValue = currentRecord.lrValue;
        // Each attachment key is rebuilt as a new PhotoAttachment holding only photoId and
        // filePath, while the map values are reused. The raw types let the put compile.
        for (Map.Entry entry : currentRecord.photoAttachments.entrySet()) {
            PhotoAttachment value = new PhotoAttachment();
            value.photoId = ((PhotoAttachment) entry.getKey()).photoId;
            value.filePath = ((PhotoAttachment) entry.getKey()).filePath;

            ((Map) originalRecord.photoAttachments).put(value, entry.getValue());
        }
        originalRecord.note = currentRecord.note;
        originalRecord.isTaggable = currentRecord.isTaggable;
    }

    /**
     * True for the seven timed types listed. The list is rebuilt on each call and compared by
     * resource id.
     */
    private boolean isTimedType() {
        final List<Integer> timedRecordTypes = new ArrayList<>();
        timedRecordTypes.add(R.string.record_nursing);
        timedRecordTypes.add(R.string.record_pumping);
        timedRecordTypes.add(R.string.record_activity);
        timedRecordTypes.add(R.string.record_walk);
        timedRecordTypes.add(R.string.record_bath);
        timedRecordTypes.add(R.string.record_sleep);
        timedRecordTypes.add(R.string.record_edu);
        return timedRecordTypes.contains(recordType);
    }

    /**
     * Sets up the title bar: back and delete buttons, their icons and the caption.
     */
    private void initViews() {
        TextView rightText = (TextView)findViewById(R.id.rightText);
        ImageView rightIcon = (ImageView)findViewById(R.id.rightIcon);

        rightText.setVisibility(View.VISIBLE);
        rightIcon.setVisibility(View.VISIBLE);

        rightText.setTextColor(ThemeDrawables.getButtonColorStateList(true));

        ((ImageView)findViewById(R.id.leftIcon)).setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(this, R.drawable.ic_back));
        rightIcon.setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(this, R.drawable.ic_delete_small));

        // A new timed record hides the delete button and shows the edit button in its place.
        // onBackPressed and the timer buttons check this visibility.
        if (isTimedType() && TextUtils.isEmpty(recordId)) {
            findViewById(R.id.rightLayout).setVisibility(View.INVISIBLE);
            findViewById(R.id.rightLayoutFlow).setVisibility(View.VISIBLE);

            TextView eText = (TextView)findViewById(R.id.rightLayoutFlow).findViewById(R.id.rightTextFlow);
            eText.setVisibility(View.VISIBLE);
            eText.setTextColor(ThemeDrawables.getButtonColorStateList(true));
        }

        findViewById(R.id.leftLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.lorsalix.mamamia.AppMain.getInstance().getStatCollector()
                    .report(String.format("UI.Click.Select.RecordEditAct.%s.Back.Normal", com.lorsalix.mamamia.RecordUtils.RecordNames.recordTypeName(recordType)));
                EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Back_RecEditBackType");
                // The back icon goes through onBackPressed, so it saves exactly as the system back
                // key does.
                onBackPressed();
            }
        });
        findViewById(R.id.rightLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.lorsalix.mamamia.AppMain.getInstance().getStatCollector()
                    .report(String.format("UI.Click.Select.RecordEditAct.%s.Del", com.lorsalix.mamamia.RecordUtils.RecordNames.recordTypeName(recordType)));
                // Deletion asks for confirmation first. The message names a record or a task
                // depending on isDone.
                DialogHelper.showNormalDialog(false, RecordEditAct.this, new DialogHelper.ConfirmCallback() {
                    @Override
                    public void onPrimary() {
                        com.lorsalix.mamamia.AppMain.getInstance().getStatCollector()
                            .report(String.format("UI.Click.Select.RecordEditAct.%s.Del.Pop.Del", com.lorsalix.mamamia.RecordUtils.RecordNames.recordTypeName(recordType)));
                        EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Del_Pop_Del");
                        // Deleting a timed record first removes its timer group, under the empty
                        // key for a record not yet switched by initRecordView, and drops its type
                        // from GOING_RECORD_TYPE.
                        if (isTimedType() && timeTicker != null) {
                            // delete timeTicker cache
                            if (TextUtils.isEmpty(recordId)) {
                                timeTicker.removeGroup(recordId);
                            } else {
                                timeTicker.removeGroup(currentRecord.recordId);
                            }
                            // delete records cache -> GOING_RECORD_TYPE
                            if (goingRecordTypes.size() > 0) {
                                goingRecordTypes.remove(getString(recordType));
                                SettingsStore.getInstance().setStringSet("GOING_RECORD_TYPE", goingRecordTypes);
                            }
                        }
                        // Starts as true, so a record whose id is "-1", or a cache that is not
                        // ready, still reports deleted to the caller.
                        boolean deleted = true;
                        try {
                            if (currentRecord.recordId.compareTo("-1") != 0 && com.lorsalix.mamamia.AppMain.getInstance().isCacheReady()) {
                                deleted = com.lorsalix.mamamia.AppMain.getInstance().getCacheManager().deleteRecord(currentRecord.recordId).getErrorCode() == com.lorsalix.mamamia.BabyManager.Result.OK;
                            }
                        } catch (Exception e) {
                            Logger.error(logTag, "Exception e: " + e.getMessage());
                            deleted = false;
                            // The finally block still runs after this return, so the result with
                            // deleted false is set and the screen finishes even when deletion
                            // throws.
                            return;
                        } finally {
                            Intent data = new Intent();
                            data.putExtra("record", currentRecord);
                            data.putExtra("delete", deleted);
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    }

                    @Override
                    public void onSecondary() {
                        com.lorsalix.mamamia.AppMain.getInstance().getStatCollector()
                            .report(String.format("UI.Click.Select.RecordEditAct.%s.Del.Pop.Cancel", com.lorsalix.mamamia.RecordUtils.RecordNames.recordTypeName(recordType)));
                        EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Del_Pop_Cancel");
                    }
                }, String.format(getString(R.string.record_delete_alert), getString(currentRecord.isDone ? R.string.record_txt : R.string.record_task_txt)), null);
            }
        });

        ((TextView)findViewById(R.id.captionTitle)).setText(recordType);
    }

    /**
     * Copies the edit fields into currentRecord and writes it through the cache manager, adding or
     * updating it. On success it caches the tag and values that the next new record of this type
     * starts from.
     */
    private void saveRecord() {
        currentRecord.startTime = startTime;
        if ((recordType == R.string.record_nursing || recordType == R.string.record_pumping)
                && currentRecord.pauseTime.equals("-1") && !currentRecord.isDone) {
            if ((recordType == R.string.record_nursing || recordType == R.string.record_pumping)
                    && currentRecord.pauseTime.equals("-1") && !currentRecord.isDone) {
                // For a running nursing or pumping record that is not paused, the time since the
                // last saved endTime is added to the active side. "600000#0" with unitSide 0 and
                // endTime 5 s ago becomes "605000#0". With no end time nothing is added.
                long[] durs = {0, 0};
                long endT = System.currentTimeMillis();
                String[] sp = durationSum.split("#");
                durs[0] = Long.valueOf(sp[0]);
                durs[1] = Long.valueOf(sp[1]);
                if (currentRecord.endTime != -1) {
                    if (currentRecord.unitSide == 0) {
                        durs[0] += (endT - currentRecord.endTime);
                    } else {
                        durs[1] += (endT - currentRecord.endTime);
                    }
                } else if (currentRecord.unitSide == 0) {
                    durs[0] += 0;
                } else {
                    durs[1] += 0;
                }
                durationSum = durs[0]+"#"+durs[1];
                // endTime moves to now, so the next save or tick counts only from here.
                currentRecord.endTime = endT;
                currentRecord.lrDuration = durationSum;

                this.endTime = endT;
            }
        } else {
            // Every other record takes the endTime field as its end.
            currentRecord.endTime = this.endTime;
        }
        currentRecord.tag = tagValue;
        currentRecord.note = noteText;
        // lrDuration is taken from durationSum again for every type, after the running branch
        // updated it.
        currentRecord.lrDuration = this.durationSum;

        int saveRecordSuccess = 0;
        try {
            // isNewRecord turns false after the attempt whenever the cache is ready, whether or
            // not addRecord reported OK.
            if (isNewRecord) {
                if (com.lorsalix.mamamia.AppMain.getInstance().isCacheReady()) {
                    if (com.lorsalix.mamamia.AppMain.getInstance().getCacheManager().addRecord(currentRecord).getErrorCode() == com.lorsalix.mamamia.BabyManager.Result.OK) {
                        saveRecordSuccess = 1;
                    }
                    isNewRecord = false;
                }
            } else {
                if (com.lorsalix.mamamia.AppMain.getInstance().isCacheReady()) {
                    saveRecordSuccess = com.lorsalix.mamamia.AppMain.getInstance().getCacheManager().updateRecord(currentRecord).getErrorCode() != com.lorsalix.mamamia.BabyManager.Result.OK ? 0 : 1;
                }
                if (saveRecordSuccess != 0 && com.lorsalix.mamamia.AppMain.getInstance().isCacheReady()) {
                    // After a successful update the database id is read back into the record.
                    com.lorsalix.mamamia.RecordUtils.BabyRecord rec = com.lorsalix.mamamia.AppMain.getInstance().getCacheManager().queryRecord(currentRecord.recordId);
                    if (rec != null) {
                        currentRecord.id = rec.id;
                    }
                }
            }

            // The caches are written only after a successful save, and the not-set tag is not
            // cached.
            if (saveRecordSuccess != 0) {
                if (!String.valueOf(TagTypes.NotSetTag.RECORD_TAG_NOT_SET_YET.getId()).equals(currentRecord.tag)) {
                    setCachedTag(currentRecord.recordType.getCode(), currentRecord.tag);
                }

                // save the value
                if (currentRecord.recordType == RecordType.RECORD_PUMPING) {
                    // Pumping caches its total when set and always its left/right pair; other
                    // types cache only a set value.
                    if (currentRecord.value != -1.0F) {
                        cacheValue(currentRecord.recordType.getCode(), currentRecord.value);
                    }
                    cacheLeftRightValue(currentRecord.recordType.getCode(), currentRecord.lrValue);
                } else if (currentRecord.value != -1.0F) {
                    cacheValue(currentRecord.recordType.getCode(), currentRecord.value);
                }
            }
        } catch (Exception e) {
            // Exceptions are only logged, so callers cannot tell that the save failed.
            Logger.error(logTag, "Exception e: " + e.getMessage());
        }
    }

    /**
     * Wraps saveRecord in a Task handed to runTask. Every auto-save path in this class goes
     * through here.
     */
    private void saveAfterLayout() {
        runTask(new Task() {
            @Override
            public void run() {
                saveRecord();
            }
        });
    }

    /**
     * Inflates the layout for the record type into contentLayout and binds it through refreshUi.
     * For new records it then sets up start-time tracking. Running timed types get their timer
     * layout; finished ones get their done layout.
     */
    private void setupContent() {
        // An empty View is used for types not listed, so contentLayout receives a child in every
        // case.
        View content = new View(this);

        FrameLayout contentLayout = (FrameLayout)findViewById(R.id.contentLayout);
        FrameLayout.LayoutParams cLayoutParams = new FrameLayout.LayoutParams(
                                                        FrameLayout.LayoutParams.MATCH_PARENT,
                                                        FrameLayout.LayoutParams.MATCH_PARENT);

        LayoutInflater inflater = LayoutInflater.from(this);
        switch (recordType) {
        case R.string.record_nursing:
		{
			// Timed types choose between the running and the finished layout from isDone.
			if (!currentRecord.isDone) {
				content = inflater.inflate(R.layout.layout_edit_record_breast_feeding, null);
			} else{
				content = inflater.inflate(R.layout.layout_edit_record_breast_feeding_done, null);
			}
		}
		break;
        case R.string.record_diaper:
        {
            content = inflater.inflate(R.layout.layout_edit_record_diapering, null);
        }
        break;
        case R.string.record_pumping:
		{
		    if (!currentRecord.isDone) {
                content = inflater.inflate(R.layout.layout_edit_record_pumping, null);
            } else {
                content = inflater.inflate(R.layout.layout_edit_record_pumping_done, null);
            }
		}
		break;
        case R.string.record_bottle:
		{
			content = inflater.inflate(R.layout.layout_edit_record_bottle_feeding, null);
		}
		break;
        case R.string.record_solid:
        {
            content = inflater.inflate(R.layout.layout_edit_record_feeding, null);
        }
            break;
        case R.string.record_milestone:
        {
            content = inflater.inflate(R.layout.layout_edit_record_achievement, null);
        }
        break;
        case R.string.record_event:
        {
            content = inflater.inflate(R.layout.layout_edit_record_important_event, null);
        }
        break;
        case R.string.record_procedure:
        {
            content = inflater.inflate(R.layout.layout_edit_record_regular_attendance, null);
        }
        break;
        case R.string.record_mood:
        {
            content = inflater.inflate(R.layout.layout_edit_record_emotion, null);
        }
        break;
        case R.string.record_note:
		{
			content = inflater.inflate(R.layout.layout_edit_record_memorandum, null);
		}
		break;
        case R.string.record_activity:
		{
			if (!currentRecord.isDone) {
				content = inflater.inflate(R.layout.layout_edit_record_playing, null);
			} else{
				content = inflater.inflate(R.layout.layout_edit_record_playing_done, null);
			}
		}
		break;
        case R.string.record_walk:
		{
			if (!currentRecord.isDone) {
				content = inflater.inflate(R.layout.layout_edit_record_take_a_walk, null);
			} else{
				content = inflater.inflate(R.layout.layout_edit_record_take_a_walk_done, null);
			}
		}
		break;
        case R.string.record_bath:
		{
			if (!currentRecord.isDone) {
				content = inflater.inflate(R.layout.layout_edit_record_bathing, null);
			} else{
				content = inflater.inflate(R.layout.layout_edit_record_bathing_done, null);
			}
		}
		break;
        case R.string.record_sleep:
		{
			if (!currentRecord.isDone) {
				content = inflater.inflate(R.layout.layout_edit_record_sleeping, null);
			} else{
				content = inflater.inflate(R.layout.layout_edit_record_sleeping_done, null);
			}
		}
		break;
        case R.string.record_edu:
		{
			if (!currentRecord.isDone) {
				content = inflater.inflate(R.layout.layout_edit_record_edu, null);
			} else{
				content = inflater.inflate(R.layout.layout_edit_record_edu_done, null);
			}
		}
		break;
        case R.string.record_pool:
		{
			content = inflater.inflate(R.layout.layout_edit_record_swimming, null);
		}
		break;
        case R.string.record_health:
        {
            content = inflater.inflate(R.layout.layout_edit_record_health_status, null);
        }
        break;
        case R.string.record_temperature:
        {
            content = inflater.inflate(R.layout.layout_edit_record_body_temperature, null);
        }
        break;
        case R.string.record_medicine:
		{
			content = inflater.inflate(R.layout.layout_edit_record_medicine, null);
		}
		break;
        case R.string.record_doctor_visit:
		{
			content = inflater.inflate(R.layout.layout_edit_record_see_a_doctor, null);
		}
		break;
        case R.string.record_vaccine:
		{
			content = inflater.inflate(R.layout.layout_edit_record_take_vaccine, null);
		}
		break;
        case R.string.record_weight:
		{
			content = inflater.inflate(R.layout.layout_edit_record_weight, null);
		}
		break;
        case R.string.record_height:
        {
            content = inflater.inflate(R.layout.layout_edit_record_height, null);
        }
		break;
        case R.string.record_head_size:
        {
            content = inflater.inflate(R.layout.layout_edit_record_head_circum, null);
        }
		break;
        case R.string.record_chest_size:
        {
            content = inflater.inflate(R.layout.layout_edit_record_chest_circum, null);
        }
		break;
        default:
        {
        }
        break;
        }

        // The content fills contentLayout in both directions.
        content.setLayoutParams(cLayoutParams);
        contentLayout.addView(content);

        // refreshUi must run after the content is added, because its binders find the type views
        // by id.
        refreshUi();

        if (isNewRecord) {
            if (isTimedType()) {
                // Only new timed records follow the clock before the timer starts.
                registerTimeTicker();
            }
            // When this type is already marked running in GOING_RECORD_TYPE, a dialog opens.
            // Confirming stops the tick receiver, sets the start to now and finishes the new
            // record at once through initRecordView. Cancelling closes the screen without a
            // result.
            if (goingRecordTypes.contains(getString(recordType))) {
                DialogHelper.showNormalDialog(false, this, new DialogHelper.ConfirmCallback () {
                    @Override
                    public void onPrimary() {
                        com.lorsalix.mamamia.AppMain.getInstance().getStatCollector()
                            .report(String.format("UI.Click.Select.RecordEditAct.%s.Pop.Apply", com.lorsalix.mamamia.RecordUtils.RecordNames.recordTypeName(recordType)));
                        // Continue record to a new startTime.
                        unregisterTimeTicker();
                        startTime = System.currentTimeMillis();
                        ((TextView)findViewById(R.id.dateAndTimeI)).setText(com.lorsalix.mamamia.RecordUtils.formatDateTime(RecordEditAct.this, startTime));
                        initRecordView();
                    }

                    @Override
                    public void onSecondary() {
                        com.lorsalix.mamamia.AppMain.getInstance().getStatCollector()
                            .report(String.format("UI.Click.Select.RecordEditAct.%s.Pop.Cancel", com.lorsalix.mamamia.RecordUtils.RecordNames.recordTypeName(recordType)));
                        finish();
                    }
                }, null, null);
            }
        }
    }

    /**
     * Sizes the note box to fill the screen below the photo row once layout is known, then
     * captures a screenshot into AppMain.cachedBitmap just before the next draw.
     */
    private void setupEditNoteLayout() {
        // set content height according to pics display.
        final View editPic = findViewById(R.id.editPic);
        final View divider = findViewById(R.id.divider);
        ViewTreeObserver vto = editPic.getViewTreeObserver();

        // The listener runs once. The note height is the screen height minus the photo's margins
        // and height, the note's own margins and the divider's bottom edge. Screen 1920 px, photo
        // margins 16 and 16, photo height 180, note margins 20 in total, divider top 600 with
        // height 2: 1920 - 196 - 16 - 20 - 602 = 1086 px.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    editPic.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    editPic.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams)editPic.getLayoutParams();
                View content = findViewById(R.id.note);
                int[] location = new int[2];
                divider.getLocationOnScreen(location);

                LinearLayout.LayoutParams cParams = (LinearLayout.LayoutParams)content.getLayoutParams();

                int ch = com.lorsalix.mamamia.RecordUtils.getScreenHeight(RecordEditAct.this);

                ch = ch - (lParams.topMargin+editPic.getHeight())
                         - lParams.bottomMargin
                         - (cParams.topMargin+cParams.bottomMargin)
                         - (location[1]+ divider.getHeight());

                cParams.height = ch;
                content.setLayoutParams(cParams);

                final View decorView = getWindow().getDecorView();
                // Also runs once; it removes itself before capturing, so later frames are not
                // captured.
                decorView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        ViewTreeObserver vto = decorView.getViewTreeObserver();
                        vto.removeOnPreDrawListener(this);

                        // Capture bitmap
                        com.lorsalix.mamamia.AppMain.cachedBitmap = com.lorsalix.mamamia.RecordUtils.captureScreenshot(RecordEditAct.this);
                        return true;
                    }
                });
            }
        });

        // The keyboard listener moves focus to this view when the keyboard hides.
        contentView = findViewById(R.id.focusV);

        View content = findViewById(R.id.note);
        // The note starts without focus.
        content.clearFocus();
    }

    /**
     * Shows the edit button only for a new timed record. Tapping it stops the tick receiver, fixes
     * the start at the current time and finishes the record through initRecordView without running
     * a timer.
     */
    private void setupEditFlow() {
        View flow = findViewById(R.id.rightLayoutFlow);

        if (null != flow) {
            if (!TextUtils.isEmpty(recordId)) {
                flow.setVisibility(View.GONE);
                return;
            }
            flow.setVisibility(View.VISIBLE);
            TextView txt = (TextView)flow.findViewById(R.id.rightTextFlow);
            txt.setText(getResources().getString(R.string.edit));
            flow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    com.lorsalix.mamamia.AppMain.getInstance().getStatCollector()
                        .report(String.format("UI.Click.RecordEditAct.%s.EndTick", com.lorsalix.mamamia.RecordUtils.RecordNames.recordTypeName(recordType)));
                    EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_EndTick");
                    unregisterTimeTicker();
                    startTime = System.currentTimeMillis();
                    ((TextView)findViewById(R.id.dateAndTimeI)).setText(com.lorsalix.mamamia.RecordUtils.formatDateTime(RecordEditAct.this, startTime));
                    initRecordView();
                }
            });
        }
    }

    /**
     * Binds a temperature row. bindLevel is passed to the picker unchanged: 0 from body
     * temperature, 1 from bath. temperatureInC is both the default for an unset value and the key
     * for the title: 37.5 shows the body caption, 42.0 the water caption, and any other value
     * leaves the title text as it was.
     */
    private void bindTemperatureValue(final int bindLevel, float temperatureInC) {

        SettingsStore settingsStore = SettingsStore.getInstance();
        // The unit comes from the KEY_TEMPERATURE_MEAS setting.
        final UnitConverter.TemperatureUnit temperatureUnit = UnitConverter.temperatureUnitOf(settingsStore.getInt("KEY_TEMPERATURE_MEAS", 0));

        // 记录尚无数值时使用传入的默认温度
        final float[] finalTemperatureInC = {currentRecord.value == -1.0F ? temperatureInC : currentRecord.value};
        if(currentRecord.value == -1.0F) {
            currentRecord.value = finalTemperatureInC[0];
            originalRecord.value = finalTemperatureInC[0];
        }

        final TextView recordUnit = (TextView) findViewById(R.id.value);
        if (recordUnit != null) {
            // The stored value is formatted for display in the current unit.
            recordUnit.setText(UnitConverter.formatMeasurement(this, currentRecord));
            ((ViewGroup)recordUnit.getParent()).getChildAt(0).setBackgroundDrawable(ThemeDrawables.createStateColorDrawable(ThemeDrawables.ThemeColors.getColorNinth(), 0));

            ((ViewGroup)recordUnit.getParent()).getChildAt(0).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // This binder logs with logEvent, while the other value binders use addEvent.
                    AppMain.getInstance().getStatCollector().logEvent("UI.Click.RecordEditAct." + RecordUtils.RecordNames.recordTypeName(recordType) + ".Value.Pop");
                    EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Value_Pop");

                    float modifyTemperature = finalTemperatureInC[0];
                    // For F the picker receives the fahrenheitFromCelsius conversion, rounded to
                    // one decimal through the format.
                    if (temperatureUnit == UnitConverter.TemperatureUnit.F) {
                        modifyTemperature = Float.valueOf(RecordUtils.createDecimalFormat(1).format(UnitConverter.fahrenheitFromCelsius(finalTemperatureInC[0]))).floatValue();
                    }

                    DialogHelper.showTemperaturePicker(RecordEditAct.this, bindLevel, temperatureUnit, modifyTemperature, "UI.Click.Select.RecordEditAct." + RecordUtils.RecordNames.recordTypeName(recordType) + ".Value.Pop.", recordType, new UIPickerView.FloatListener() {
                        @Override
                        public void onFloatSelected(float modifyTemperature) {
                            // Same one-decimal rounding and strict upper-limit test as the other
                            // value binders; the limit comes from maxValueFor(recordType).
                            float currenttemperature = Float.parseFloat(RecordUtils.createDecimalFormat(1).format(modifyTemperature).replace(".0",""));
                            float fMostValue = UnitConverter.maxValueFor(recordType);
                            float fValue = currenttemperature - fMostValue;
                            if (fValue > 0.0f) {

                                float originTemp = currentRecord.value;
                                currentRecord.value = fMostValue;

                                String recordUnitText = UnitConverter.formatMeasurement(RecordEditAct.this, currentRecord);

                                String strOutOfLimit = String.format(getString(R.string.meas_unit_limit_alert), recordUnitText);
                                Toast.makeText(RecordEditAct.this, strOutOfLimit, Toast.LENGTH_SHORT).show();
                                currentRecord.value = originTemp; //前面最大阈值的判断，只做提示

                                //重新弹出选择框
                                ((ViewGroup) recordUnit.getParent()).getChildAt(0).performClick();
                            }
                            else{
                                // An accepted temperature is written to the record and to the
                                // captured array, so the next tap starts from it.
                                currentRecord.value = modifyTemperature;
                                finalTemperatureInC[0] = modifyTemperature;
                                recordUnit.setText(UnitConverter.formatMeasurement(RecordEditAct.this, currentRecord));
                                // Only existing, unfinished timed records are saved at once here.
                                // New records are left to the normal save path.
                                if (isTimedType() && !isNewRecord && !currentRecord.isDone) {
                                    saveAfterLayout();
                                }
                            }
                        }
                    });
                }
            });

            TextView recordTitle = (TextView) findViewById(R.id.valueTitle);
            if (recordTitle != null) {
                recordTitle.setVisibility(View.VISIBLE);
                // The exact float comparison works because callers pass the same literals, 37.5F
                // and 42.0F.
                if (temperatureInC == 37.5F) {
                    recordTitle.setText(this.getResources().getString(R.string.record_value_name_body_temperature));
                } else if (temperatureInC == 42.0f) {
                    recordTitle.setText(this.getResources().getString(R.string.record_value_name_water_temperature));
                }
            }
        }
    }

    /**
     * Widens the start-to-end span when edited side durations no longer fit inside it. All
     * quantities are whole minutes. The missing minutes first push the end forward, no later than
     * the current minute; whatever remains moves the start earlier.
     */
    private void advanceTime(int leftDuration, int rightDuration) {
        long duration = (leftDuration + rightDuration) / (60 * 1000);

        long startMinute = startTime / (60 * 1000);
        long endMinute   = endTime   / (60 * 1000);

        // 时间段不足以容纳时长时，先把结束时间推到当前时间，其余部分提前开始时间
        if (endMinute - startMinute < duration) {
            // Example: start 10:00, end 10:20, sides 50 min in total, so 30 minutes are missing.
            // At 10:35 there are 15 spare minutes; 30 exceeds that, so the end becomes 10:35 and
            // the start moves back 15 minutes to 09:45, giving 50 minutes. With only 10 missing,
            // the end alone moves, to 10:30.
            duration -= (endMinute - startMinute);
            long now = System.currentTimeMillis();
            long nowMinute = now / (60 * 1000);
            long needSpareDuration = nowMinute - endMinute;
            if (duration <= needSpareDuration) {
                endTime = endTime + duration * 60 * 1000;
                TextView dateAndTimeII = (TextView) findViewById(R.id.dateAndTimeII);
                dateAndTimeII.setText(RecordUtils.formatDateTime(this, endTime));
            } else {
                // When the end is already at or after the current minute, it stays put and the
                // whole shortfall moves the start.
                if (needSpareDuration > 0) {
                    endTime = now;
                    TextView dateAndTimeII = (TextView) findViewById(R.id.dateAndTimeII);
                    dateAndTimeII.setText(RecordUtils.formatDateTime(this, now));
                }

                startTime -= (duration - needSpareDuration) * 60 * 1000;
                TextView dateAndTimeI = (TextView) findViewById(R.id.dateAndTimeI);
                dateAndTimeI.setText(RecordUtils.formatDateTime(this, startTime));
            }
        }
    }

    /**
     * At the call in saveRecord the first argument is the record type code.
     * getCachedLeftRightValue reads the pair back for new pumping records.
     */
    private void cacheLeftRightValue(int side, String value) {
        SettingsStore settingsStore = SettingsStore.getInstance();
        settingsStore.setString("CACHE_RECORD_LEFT_RIGHT_VALUE_" + side, value);
    }

    /**
     * Shows the duration warning once the record spans more than earliestAllowed. isEditing stays
     * true after an alert, so later ticks skip the check. Only the paused branch sets it back to
     * false.
     */
    private void checkLimitTime(long endTime) {
        if (!isEditing) {
            // For nursing and pumping, -1 means the end is estimated as start plus both side
            // durations, with the running side extended to now.
            if ((recordType == R.string.record_nursing || recordType == R.string.record_pumping) && endTime == -1) {
                // A paused record (pauseTime other than "-1") is skipped entirely.
                if (!currentRecord.pauseTime.equals("-1")) {
                    isEditing = false;
                    return;
                }

                // 正在计时的一侧加上从记录结束时间到现在的时长
                String[] items = currentRecord.lrDuration.split("#");
                long highLeftValue = Long.valueOf(items[0]);
                long highRightValue = Long.valueOf(items[1]);
                if (currentRecord.unitSide == 0) {
                    highLeftValue = highLeftValue + System.currentTimeMillis() - currentRecord.endTime;
                } else {
                    highRightValue = highRightValue + System.currentTimeMillis() - currentRecord.endTime;
                }
                // Example: start 10:00, "1800000#600000", unitSide 0 and endTime one minute ago
                // give a left of 1,860,000 ms, so the estimated end is start + 2,460,000 ms, about
                // 10:41.
                endTime = highLeftValue + startTime + highRightValue;
            }

            // Other types pass -1 through, and showLimitAlertIfNeeded measures up to the current
            // time.
            isEditing = showLimitAlertIfNeeded(earliestAllowed, startTime, endTime,
                    new DialogHelper.ActionCallback() {
                        @Override
                        public void onAction() {
                            AppMain.getInstance().getStatCollector().logEvent("UI.Click.RecordEditAct." + RecordUtils.RecordNames.recordTypeName(recordType) + ".Pop.LimitTime");
                            EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Pop_LimitTime");

                            // Confirming caps both sides at one hour each, finishes the record and
                            // sets the end to the start. For nursing, setEndTime then trims the
                            // durations through adjustUsageDurations, and the nursing branch below
                            // writes the one-hour pair and its texts again.
                            RecordEditAct.this.currentRecord.lrDuration = "3600000#3600000";
                            RecordEditAct.this.durationSum = "3600000#3600000";
                            RecordEditAct.this.initRecordView();
                            RecordEditAct.this.setEndTime(RecordEditAct.this.startTime);

                            // The type leaves GOING_RECORD_TYPE, so the next open of this type
                            // does not offer to continue it.
                            RecordEditAct.this.goingRecordTypes.remove(getString(recordType));
                            SettingsStore.getInstance().setStringSet("GOING_RECORD_TYPE", RecordEditAct.this.goingRecordTypes);

                            if (recordType == R.string.record_nursing) {
                                TextView done_left_fl_text = (TextView)findViewById(R.id.done_left_fl_text);
                                TextView done_right_fl_text = (TextView)findViewById(R.id.done_right_fl_text);
                                TextView done_time_sum = (TextView)findViewById(R.id.done_time_sum);

                                // Nursing shows 60 minutes per side and 120 in total.
                                int nursingLimit = 60;
                                currentRecord.lrDuration = "3600000#3600000";
                                RecordEditAct.this.durationSum = "3600000#3600000";
                                done_left_fl_text.setText(String.format(getString(R.string.record_use_time_fmt),
                                        String.valueOf(nursingLimit), getString(R.string.time_plural_minute)));

                                done_right_fl_text.setText(String.format(getString(R.string.record_use_time_fmt),
                                        String.valueOf(nursingLimit), getString(R.string.time_plural_minute)));

                                done_time_sum.setText(String.format(getString(R.string.record_use_time_fmt),
                                        String.valueOf(nursingLimit * 2), getString(R.string.time_plural_minute)));
                            } else if (recordType == R.string.record_pumping) {
                                TextView done_left_fl_time = (TextView)findViewById(R.id.done_left_fl_time);
                                TextView done_left_fl_value = (TextView)findViewById(R.id.done_left_fl_value);
                                TextView done_right_fl_time = (TextView)findViewById(R.id.done_right_fl_time);
                                TextView done_right_fl_value = (TextView)findViewById(R.id.done_right_fl_value);
                                TextView done_time_sum = (TextView)findViewById(R.id.done_time_sum);

                                float leftAmount;
                                float rightAmount;

                                int pumpingLimit = 60;
                                // Amounts saved without a split use the total on the side in
                                // unitSide, as in onCreate.
                                if (currentRecord.lrValue.equals("0#0")) {
                                    if (currentRecord.unitSide == 0) {
                                        leftAmount = currentRecord.value > 0 ? currentRecord.value : 0.0f;
                                        rightAmount = 0.0f;
                                    } else {
                                        leftAmount = 0.0f;
                                        rightAmount = currentRecord.value > 0 ? currentRecord.value : 0.0f;
                                    }
                                } else {
                                    String[] items = currentRecord.lrValue.split("#");
                                    leftAmount = Float.parseFloat(items[0]);
                                    rightAmount = Float.parseFloat(items[1]);
                                }

                                currentRecord.lrDuration = "3600000#3600000";
                                RecordEditAct.this.durationSum = "3600000#3600000";
                                String left_fl_amount = UnitConverter.formatMeasurement(RecordEditAct.this, currentRecord.recordType, leftAmount);
                                String right_fl_amount = UnitConverter.formatMeasurement(RecordEditAct.this, currentRecord.recordType, rightAmount);
                                float totalAmount = leftAmount + rightAmount;
                                String totalAmount_str = UnitConverter.formatMeasurement(RecordEditAct.this, currentRecord.recordType, totalAmount);
                                done_left_fl_time.setText(String.format(getString(R.string.record_use_time_fmt),
                                        String.valueOf(pumpingLimit), getString(R.string.time_plural_minute)));

                                done_left_fl_value.setText(left_fl_amount);
                                done_right_fl_time.setText(String.format(getString(R.string.record_use_time_fmt),
                                        String.valueOf(pumpingLimit), getString(R.string.time_plural_minute)));

                                done_right_fl_value.setText(right_fl_amount);
                                // The pumping total shows 120 minutes followed by the summed
                                // amount.
                                done_time_sum.setText(String.format(getString(R.string.record_use_time_fmt),
                                        String.valueOf(pumpingLimit * 2), getString(R.string.time_plural_minute)) + " " + totalAmount_str);
                            }
                        }
                    });
        }
    }

    /**
     * Trims the side durations so their sum fits the span from start to end. The excess minutes
     * come first from the side in unitSide, then from the other side, which stops at 0. Example: a
     * 30-minute span with left 25 and right 15 minutes and unitSide 0 leaves left at 15.
     */
    private void adjustUsageDurations(long startTime, long endTime) {
        long duration = endTime / (60 * 1000) - startTime / (60 * 1000);
        String[] items = this.durationSum.split("#");
        long leftDuration = Long.parseLong(items[0]);
        long rightDuration = Long.parseLong(items[1]);

        // 时间段比两侧时长之和短时，从当前一侧开始扣减多出的分钟
        if (duration < (leftDuration + rightDuration) / (60 * 1000)) {
            // Second example: unitSide 0, left 5 min, right 35 min, span 20 min. The excess of 20
            // exceeds the left, so left becomes 0 and right loses the remaining 15 minutes, ending
            // at 20.
            duration = (leftDuration + rightDuration) / (60 * 1000) - duration;
            if (this.currentRecord.unitSide == 0) {
                if (duration <= leftDuration / (60 * 1000)) {
                    leftDuration -= duration * 60 * 1000;
                } else {
                    rightDuration = rightDuration - (duration - (leftDuration / (60 * 1000))) * 60 * 1000 < 0 ? 0 : rightDuration - (duration - (leftDuration / (60 * 1000))) * 60 * 1000;
                    leftDuration = 0;
                }
            } else if (this.currentRecord.unitSide == 1) {
                // Same rule with the right side trimmed first. A unitSide other than 0 or 1 leaves
                // both sides as they were.
                if (duration <= rightDuration / (60 * 1000)) {
                    rightDuration -= duration * 60 * 1000;
                } else {
                    leftDuration = leftDuration - (duration - (rightDuration / (60 * 1000))) * 60 * 1000 < 0 ? 0 : leftDuration - (duration - (rightDuration / (60 * 1000))) * 60 * 1000;
                    rightDuration = 0;
                }
            }

            // The trimmed pair is written back to both durationSum and the record.
            this.durationSum = leftDuration + "#" + rightDuration;
            this.currentRecord.lrDuration = this.durationSum;

            TextView done_left_fl_text = (TextView)findViewById(R.id.done_left_fl_text);
            TextView done_right_fl_text = (TextView)findViewById(R.id.done_right_fl_text);
            TextView done_time_sum = (TextView)findViewById(R.id.done_time_sum);

            // The texts use whole minutes per side; a zero count leaves the number slot empty.
            int left_fl_duration = (int)(leftDuration / (60 * 1000));
            int right_fl_duration = (int)(rightDuration / (60 * 1000));
            String left_fl_unit = left_fl_duration > 1 ? getResources().getString(R.string.time_plural_minute) : (left_fl_duration == 1 ? getResources().getString(R.string.time_minute) : getResources().getString(R.string.time_minute_less));
            String right_fl_unit = right_fl_duration > 1 ? getResources().getString(R.string.time_plural_minute) : (right_fl_duration == 1 ? getResources().getString(R.string.time_minute) : getResources().getString(R.string.time_minute_less));
            String time_sum_unit = left_fl_duration + right_fl_duration > 1 ? getResources().getString(R.string.time_plural_minute) : (left_fl_duration + right_fl_duration == 1 ? getResources().getString(R.string.time_minute) : getResources().getString(R.string.time_minute_less));

            done_left_fl_text.setText(String.format(getString(R.string.record_use_time_fmt),
                    left_fl_duration == 0 ? "" : String.valueOf(left_fl_duration), left_fl_unit));

            done_right_fl_text.setText(String.format(getString(R.string.record_use_time_fmt),
                    right_fl_duration == 0 ? "" : String.valueOf(right_fl_duration), right_fl_unit));

            done_time_sum.setText(String.format(getString(R.string.record_use_time_fmt),
                    left_fl_duration + right_fl_duration == 0 ? "" : String.valueOf(left_fl_duration + right_fl_duration), time_sum_unit));
        }
    }

    /**
     * Shows a "last time" or "in progress" caption over the side last used for pumping or nursing,
     * read from the LAST_*_SIDE settings. -1 hides both captions; values other than -1, 0 and 1
     * leave them as they were.
     */
    private void updateTimerDesc(RecordUtils.RecordType recordType) {
        int slot;

        if (recordType == RecordUtils.RecordType.RECORD_PUMPING)
            slot = getPumpingSide();
        else if (recordType == RecordUtils.RecordType.RECORD_NURSING)
            slot = getNursingSide();
        else
            return;

        TextView leftTimerDesc = (TextView) findViewById(R.id.leftTimerDesc);
        TextView rightTimerDesc = (TextView) findViewById(R.id.rightTimerDesc);

        switch (slot) {
            case -1:
                leftTimerDesc.setVisibility(TextView.INVISIBLE);
                rightTimerDesc.setVisibility(TextView.INVISIBLE);
                break;

            case 0:
                leftTimerDesc.setVisibility(TextView.VISIBLE);
                rightTimerDesc.setVisibility(TextView.INVISIBLE);

                // The in-progress text is used only while the service is bound and the left slot
                // of this record's group is enabled.
                if (timeTicker == null || !timeTicker.isSlotEnabled(recordId, TimeTickerService.Position.LEFT)) {
                    if (recordType == RecordUtils.RecordType.RECORD_NURSING) {
                        leftTimerDesc.setText(getResources().getString(R.string.record_breast_feeding_last_time));
                    } else {
                        leftTimerDesc.setText(getResources().getString(R.string.record_pumping_last_time));
                    }
                } else {
                    if (recordType == RecordUtils.RecordType.RECORD_NURSING) {
                        leftTimerDesc.setText(getResources().getString(R.string.record_breast_feeding_in_left));
                    } else {
                        leftTimerDesc.setText(getResources().getString(R.string.record_pumping_in_left));
                    }
                }
                break;

            case 1:
                leftTimerDesc.setVisibility(TextView.INVISIBLE);
                rightTimerDesc.setVisibility(TextView.VISIBLE);

                // Same rule for the right side and its slot.
                if (timeTicker == null || !timeTicker.isSlotEnabled(recordId, TimeTickerService.Position.RIGHT)) {
                    if (recordType == RecordUtils.RecordType.RECORD_NURSING) {
                        rightTimerDesc.setText(getResources().getString(R.string.record_breast_feeding_last_time));
                    } else {
                        rightTimerDesc.setText(getResources().getString(R.string.record_pumping_last_time));
                    }
                } else {
                    if (recordType == RecordUtils.RecordType.RECORD_NURSING) {
                        rightTimerDesc.setText(getResources().getString(R.string.record_breast_feeding_in_right));
                    } else {
                        rightTimerDesc.setText(getResources().getString(R.string.record_pumping_in_right));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Writes one side's elapsed time. From one hour up it shows hours, minutes and seconds at size
     * 30. Below an hour the hour field and three marks are hidden, and only minutes and seconds
     * are written.
     */
    private void updateTimerTexts(TimeTickerService.Position position, long time) {

        TextView leftTime1 = (TextView) findViewById(R.id.leftTime1);
        TextView leftTime2 = (TextView) findViewById(R.id.leftTime2);
        TextView leftTime3 = (TextView) findViewById(R.id.leftTime3);
        TextView rightTime1 = (TextView) findViewById(R.id.rightTime1);
        TextView rightTime2 = (TextView) findViewById(R.id.rightTime2);
        TextView rightTime3 = (TextView) findViewById(R.id.rightTime3);

        TextView leftMark1 = (TextView) findViewById(R.id.leftMark1);
        TextView leftMark1_1 = (TextView) findViewById(R.id.leftMark1_1);
        TextView leftMark2 = (TextView) findViewById(R.id.leftMark2);
        TextView leftMark3 = (TextView) findViewById(R.id.leftMark3);

        TextView rightMark1 = (TextView) findViewById(R.id.rightMark1);
        TextView rightMark1_1 = (TextView) findViewById(R.id.rightMark1_1);
        TextView rightMark2 = (TextView) findViewById(R.id.rightMark2);
        TextView rightMark3 = (TextView) findViewById(R.id.rightMark3);

        // 满一小时显示时:分:秒，否则只显示分:秒
        if (time / 1000 - 3600 >= 0) {
            String[] texts = splitHourMinuteSecond(time);

            if (position == TimeTickerService.Position.LEFT) {
                leftTime1.setVisibility(TextView.VISIBLE);
                leftMark1.setVisibility(TextView.VISIBLE);
                leftMark2.setVisibility(TextView.VISIBLE);
                leftMark3.setVisibility(TextView.VISIBLE);

                leftMark1.setTextSize(30);
                leftMark1_1.setTextSize(30);
                leftTime1.setTextSize(30);
                leftTime2.setTextSize(30);
                leftTime3.setTextSize(30);

                leftTime1.setText(texts[0]);
                leftTime2.setText(texts[1]);
                leftTime3.setText(texts[2]);

            } else if (position == TimeTickerService.Position.RIGHT) {
                rightTime1.setVisibility(TextView.VISIBLE);
                rightMark1.setVisibility(TextView.VISIBLE);
                rightMark2.setVisibility(TextView.VISIBLE);
                rightMark3.setVisibility(TextView.VISIBLE);

                rightMark1.setTextSize(30);
                rightMark1_1.setTextSize(30);
                rightTime1.setTextSize(30);
                rightTime2.setTextSize(30);
                rightTime3.setTextSize(30);

                rightTime1.setText(texts[0]);
                rightTime2.setText(texts[1]);
                rightTime3.setText(texts[2]);
            }
        }
        else {
            // The text sizes set in the hour branch are not reset here.
            String[] texts = splitMinuteSecond(time);

            if (position == TimeTickerService.Position.LEFT) {
                leftTime1.setVisibility(TextView.GONE);
                leftMark1.setVisibility(TextView.GONE);
                leftMark2.setVisibility(TextView.GONE);
                leftMark3.setVisibility(TextView.GONE);

                leftTime2.setText(texts[0]);
                leftTime3.setText(texts[1]);

            } else if (position == TimeTickerService.Position.RIGHT) {
                rightTime1.setVisibility(TextView.GONE);
                rightMark1.setVisibility(TextView.GONE);
                rightMark2.setVisibility(TextView.GONE);
                rightMark3.setVisibility(TextView.GONE);
                rightTime2.setText(texts[0]);
                rightTime3.setText(texts[1]);
            }
        }
    }

    /**
     * Rebuilds the chip row in place, removing chips whose tags are gone and inserting new ones,
     * then checks the selected tag. With an Intent it prefers that Intent's "tagArray"; otherwise
     * it loads the list from TagManager.
     */
    private void refreshTagViews(Intent... datas) {

        ImageView tagEdit = (ImageView)findViewById(R.id.tagEdit);
        if(tagEdit == null) {
            return;
        }
        LinearLayout bind = (LinearLayout)((View)tagEdit.getParent()).findViewById(R.id.bindLayout);
        String nameValue;
        String curTag = tagValue;
        // When tagValue equals the string form of R.id.record_tag_not_set_yet, the name to select
        // is the record_choose_tag text.
        if(curTag.compareTo(String.valueOf( R.id.record_tag_not_set_yet)) == 0) {
            nameValue = getResources().getString(R.string.record_choose_tag);
        }
        else {
            nameValue = TagManager.getInstance().getTagText(currentRecord.recordType, curTag);
        }

        // A row holding only the chip for this name is left as it is.
        if(pickerHelper.getCount() == 1 && pickerHelper.getTags()[0].compareTo(nameValue)==0) {
            return;
        }

        String[] newTags;
        if(datas.length==0) {
            newTags = TagManager.getInstance().loadTags(babyId, currentRecord.recordType, true);
        }
        else {
            newTags = datas[0].getStringArrayExtra("tagArray");
            if(newTags==null) {
                newTags = TagManager.getInstance().loadTags(babyId, currentRecord.recordType, true);
            }
        }

        // The old and new arrays are compared by Arrays.hashCode of their contents. When the
        // hashes match, only the selection is refreshed.
        if(Arrays.hashCode(pickerHelper.getTags()) == Arrays.hashCode(newTags)) {
            this.selectTag(nameValue);
            return;
        }
        else {
            //挑选出当前选中tag
            boolean hasSelected = false;
            for(String tag : newTags) {
                if(tag.compareTo(nameValue)==0) {
                    hasSelected = true;
                    break;
                }
            }
            // A selected name missing from the new list reduces the list to that one name, so the
            // selection stays visible.
            if(!hasSelected) {
                newTags = new String[] {nameValue};//保留选中
            }

            String[] oldTags = pickerHelper.getTags();
            List<View> wait2Remove = new ArrayList<>();
            // Chip i is assumed to belong to old tag i, so the removals follow the old array
            // order.
            for(int i = 0;  i < oldTags.length; i++) {
                boolean stayed = false;
                for(String newTag : newTags) {
                    if(newTag.compareTo(oldTags[i])==0) {
                        stayed = true;
                        break;
                    }
                }
                if(!stayed) {
                    wait2Remove.add(bind.getChildAt(i));
                }
            }
            for(View rmView : wait2Remove) {
                bind.removeView(rmView);
            }

            // setTags must run before getView, which reads the new array.
            pickerHelper.setTags(newTags, nameValue);
            for(int i = 0;  i < newTags.length; i++) {
                boolean isNew = true;
                for(String oldTag : oldTags) {
                    if(oldTag.compareTo(newTags[i])==0) {
                        isNew = false;
                        break;
                    }
                }
                if(isNew) {
                    // New chips are inserted at their index in the new list. Old [A, B, C] and new
                    // [A, C, D]: B's chip is removed, then D is inserted at index 2, giving A, C,
                    // D.
                    bind.addView(pickerHelper.getView(i, null, null), i);
                }
            }
            this.selectTag(nameValue);
        }
    }

    /**
     * The span is truncated to whole seconds before the comparison, and -1 stands for the current
     * time. With a limit of 7,200,000 ms, a span of 7,200,700 ms truncates to 7,200,000 and shows
     * no alert.
     */
    private boolean showLimitAlertIfNeeded(long earliestAllowed, long startTime, long endTime, DialogHelper.ActionCallback listener) {
        if(Math.abs((startTime - (endTime == -1 ? System.currentTimeMillis() : endTime)) / 1000 * 1000) > earliestAllowed) {
            DialogHelper.showDurationWarning(earliestAllowed, this, false, listener);
            return true;
        }
        return false;
    }

    /**
     * Copies startTime, endTime, tagValue, noteText and durationSum into currentRecord before
     * comparing, so every call also syncs the record. Nursing ignores endTime, values match within
     * 0.001, and attachments must have equal counts and matching keys.
     */
    private boolean isRecordUnchanged(RecordUtils.BabyRecord record) {
        currentRecord.startTime = startTime;
        currentRecord.endTime = endTime;
        currentRecord.tag = tagValue;
        currentRecord.note = noteText;
        currentRecord.lrDuration = durationSum;

        if (record.startTime == currentRecord.startTime &&
                (currentRecord.recordType == RecordUtils.RecordType.RECORD_NURSING || (record.endTime == currentRecord.endTime)) &&
                Math.abs((record.value) - (currentRecord.value)) < 1e-3 &&
                record.tag.equals(currentRecord.tag) &&
                record.isDone == currentRecord.isDone &&
                record.unitSide == currentRecord.unitSide &&
                record.photoAttachments.size() == currentRecord.photoAttachments.size() &&
                record.note.equals(currentRecord.note) &&
                record.lrValue.equals(currentRecord.lrValue)) {

            if (record.photoAttachments.size() == currentRecord.photoAttachments.size()) {

                // Every key of the compared record must also be present in the edited record's
                // attachments.
                for (RecordUtils.PhotoAttachment attachment : record.photoAttachments.keySet()) {
                    if (!currentRecord.photoAttachments.containsKey(attachment)) {
                        return false;
                    }
                }

                return true;
            }
            else {
                return false;
            }
        }

        return false;
    }

    //缓存体温控件输入的输入值
    private void cacheValue(int level,final float temperatureInC) {
        SettingsStore settingsStore =  SettingsStore.getInstance();
        settingsStore.setFloat("CACHE_RECORD_VALUE_" + level, temperatureInC);
    }

    /**
     * Binds the add-photo and photo buttons. When the record has a photo it is shown after layout;
     * a click on either button opens a list dialog whose items are matched by their text.
     */
    private void setupPhotoButtons()
    {
        final ImageButton editPicView = (ImageButton) findViewById(R.id.editPic);
        final TextView newPicView = (TextView) findViewById(R.id.newPic);

        if( editPicView == null || newPicView == null )
            return;

        // A record with a photo waits for layout, so setPicture can read the button size.
        if( currentRecord.photoAttachments.size() > 0 )
        {
            editPicView.getViewTreeObserver().addOnGlobalLayoutListener( new OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout()
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        editPicView.getViewTreeObserver().removeOnGlobalLayoutListener( this );
                    else
                        editPicView.getViewTreeObserver().removeGlobalOnLayoutListener( this );

                    // Only the first attachment is shown.
                    Set<Entry<PhotoAttachment, Long>> photoSet = currentRecord.photoAttachments.entrySet();
                    Iterator<Entry<PhotoAttachment, Long>> it = photoSet.iterator();
                    if (!it.hasNext())
                        return;
                    final String photoPath = it.next().getKey().filePath;
                    // the local file is missing: download the picture first
                    if (!TextUtils.isEmpty(photoPath) && !new File(photoPath).exists()) {
                        // A path whose file is missing locally is fetched by file name from
                        // SyncManager on a background thread. The result is handed back to the
                        // main thread through postTask.
                        new Thread() {
                            public void run() {
                                List<String> names = new ArrayList<>();
                                names.add(FileUtils.getFileName(photoPath));
                                List<Bitmap> list1 = SyncManager.getInstance().loadPictureBitmaps(names);
                                if(list1.size() > 0) {
                                    postTask(new Task() {
                                        @Override
                                        public void run() {
                                            // With the cache ready the fetched bitmap is
                                            // registered as a cached file and saved to the
                                            // record's path, so the next open finds it locally.
                                            if(AppMain.getInstance().isCacheReady()) {
                                                AppMain.getInstance().getCacheManager()
                                                        .addCachedFile(FileUtils.getFileName(photoPath));

                                                //先保存到本地缓存目录，下来再浏览不需要去服务器下载
                                                BitmapUtils.saveBitmap(list1.get(0) , photoPath);
                                            }

                                            // The fetched bitmap is scaled to 180x180 before it is
                                            // shown.
                                            setPicture(BitmapUtils.scaleBitmap(list1.get(0),
                                                    180, 180));
                                        }
                                    });
                                }
                                super.run();
                            }
                        }.start();
                    } else {
                        setPicture(BitmapUtils.decodeBitmap(photoPath, 180, 1));
                    }
                }
            } );
        }
        else
        {
            editPicView.setVisibility( View.INVISIBLE );
            editPicView.setBackgroundDrawable( null );
            newPicView.setVisibility( View.VISIBLE );
        }

        // The four colors are read by their index in this array, with 0 when an attribute is
        // missing.
        TypedArray styledAttributes = obtainStyledAttributes( SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple),
        new int[] {
            R.attr.bottomAVColor,
            R.attr.bottomAVHighlightColor,
            R.attr.textAndIconColorHaveBg,
            R.attr.textAndIconColorHighlightHaveBg,
        	});

        int bottomAVColor = styledAttributes.getColor(0, 0);
        int bottomAVHighlightColor = styledAttributes.getColor(1, 0);
        int textAndIconColorHaveBg = styledAttributes.getColor(2, 0);
        int textAndIconColorHighlightHaveBg = styledAttributes.getColor(3, 0);
        styledAttributes.recycle();
        newPicView.setBackgroundDrawable ( ThemeDrawables.createBackground(bottomAVHighlightColor, bottomAVColor));
        newPicView.setTextColor ( ThemeDrawables.createTextColors(textAndIconColorHighlightHaveBg, textAndIconColorHaveBg));

        // One listener serves both buttons and branches on the clicked view's id.
        OnClickListener clickListener = new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	AppMain.getInstance().getStatCollector().track("UI.Click.RecordEditAct." + RecordNames.recordTypeName(recordType) + ".Photo.Pop");
                EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Photo_Pop");
                switch( v.getId() )
                {
                    case R.id.newPic:
                        {
                            // First group: take or choose; second group: cancel.
                            int[][] it = {
                                    {R.string.photo_take, R.string.photo_choose},
                                    {R.string.cancel}};

                            // The array lets the item listeners cancel the dialog that is created
                            // after them.
                            Dialog[] di = new Dialog[1];
                            OnItemClickListener[] or = {
                            		new OnItemClickListener() {

    									@Override
    									public void onItemClick(AdapterView<?> arg0,
    											View arg1, int arg2, long arg3) {
    										
    										TextView title = ((TextView)arg1);
    	        							if (title.getText().toString().compareTo(getResources().getString(R.string.photo_take)) == 0) {
    	        								AppMain.getInstance().getStatCollector()
    	        								.track("UI.Click.Select.RecordEditAct." + RecordNames.recordTypeName(recordType) + ".Photo.Pop.Take");
    	        								EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Photo_Pop_Take");
    	        								takePhoto(new ImageCallback() {
													@Override
													public void onImageReady(final Bitmap bitmap, 
															String imagePath) {
														// Taking a photo when one is already attached
														// deletes that file and clears the map, then adds
														// the new image with -1 as its value.
														if (currentRecord.photoAttachments.size() == 1)
														{
															Set<Entry<PhotoAttachment, Long>> set = currentRecord.photoAttachments.entrySet();
															Iterator<Entry<PhotoAttachment, Long>> itor = set.iterator();
															while(itor.hasNext())
															{
																Entry<PhotoAttachment, Long> entry = itor.next();
																if (!TextUtils.isEmpty(entry.getKey().filePath))
																	new File(entry.getKey().filePath).delete();
															}
															currentRecord.photoAttachments.clear();
														}
														
														PhotoAttachment photo = new PhotoAttachment(imagePath);
														currentRecord.photoAttachments.put(photo, -1L);
														setPicture(BitmapUtils.decodeBitmap(imagePath, 180, 1));
													}
												});
    	        							}
    	        							else if (title.getText().toString().compareTo(getResources().getString(R.string.photo_choose)) == 0) {
    	        								AppMain.getInstance().getStatCollector()
    	        								.track("UI.Click.Select.RecordEditAct." + RecordNames.recordTypeName(recordType) + ".Photo.Pop.Choose");
    	        								EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Photo_Pop_Choose");
    	        								// Choosing from the gallery replaces a single
    	        								// existing attachment with the picked image.
    	        								pickImage(new ImageCallback() {
													@Override
													public void onImageReady(final Bitmap bitmap, 
															String imagePath) {
														if (currentRecord.photoAttachments.size() == 1)
														{
															Set<Entry<PhotoAttachment, Long>> set = currentRecord.photoAttachments.entrySet();
															currentRecord.photoAttachments.clear();
															Iterator<Entry<PhotoAttachment, Long>> itor = set.iterator();
															while(itor.hasNext())
															{
																Entry<PhotoAttachment, Long> entry = itor.next();
																if (!TextUtils.isEmpty(entry.getKey().filePath))
																	new File(entry.getKey().filePath).delete();
															}
														}
														PhotoAttachment photo = new PhotoAttachment(imagePath);
														currentRecord.photoAttachments.put(photo, -1L);
														setPicture(BitmapUtils.decodeBitmap(imagePath, 180, 1));
													}
												}, true);
    	        							}
    										
        									// The dialog closes after any item of the first group.
        									di[0].cancel();
    									}
                            			
                            		},
                            		new OnItemClickListener() {

    									@Override
    									public void onItemClick(AdapterView<?> arg0,
    											View arg1, int arg2, long arg3) {
    										
    										AppMain.getInstance().getStatCollector()
    										.track("UI.Click.Select.RecordEditAct." + RecordNames.recordTypeName(recordType) + ".Photo.Pop.Cancel");
    										EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Photo_Pop_Cancel");
    										di[0].cancel();
    									}
                            			
                            		}
                            };
                            // The dialog is created after its listeners, and the array slot lets
                            // them reach it.
                            di[0] = DialogHelper.showIosListDialog( RecordEditAct.this, it, or);
                        }
                        break;
                    case R.id.editPic:
                        {
                            // Menu for an existing photo: preview, take, choose and delete, then
                            // cancel.
                            final int[][] it =
                            {
                                {R.string.photo_preview, R.string.photo_take, R.string.photo_choose, R.string.photo_delete},
                                {R.string.cancel}
                            };

                            // Slot 0 holds the menu, slot 1 the delete confirmation opened from
                            // it.
                            final Dialog[] di = new Dialog[2];
                            OnItemClickListener[] or = 
                            {
                            	new OnItemClickListener() {

									@Override
									public void onItemClick(AdapterView<?> arg0,
											View arg1, int arg2, long arg3) 
									{										
										TextView title = ((TextView)arg1);
    	        						if (title.getText().toString().compareTo(getResources().getString(R.string.photo_take)) == 0) {
    	        							AppMain.getInstance().getStatCollector()
    	        							.track("UI.Click.Select.RecordEditAct." + RecordNames.recordTypeName(recordType) + ".Photo.Pop.Take");
    	        							EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Photo_Pop_Take");
    	        							takePhoto(new ImageCallback() {
												@Override
												public void onImageReady(final Bitmap bitmap, String imagePath)
												{
													// Here a replaced attachment is only removed from
													// the map; its file is left on disk.
													if (currentRecord.photoAttachments.size() == 1)
														currentRecord.photoAttachments.clear();

													currentRecord.photoAttachments.put(new PhotoAttachment(imagePath), -1L);
													setPicture(BitmapUtils.decodeBitmap(imagePath, 180, 1));
												}
											});
    	        						}
    	        						else if (title.getText().toString().compareTo(getResources().getString(R.string.photo_choose)) == 0) {
    	        							AppMain.getInstance().getStatCollector()
    	        							.track("UI.Click.Select.RecordEditAct." + RecordNames.recordTypeName(recordType) + ".Photo.Pop.Choose");
    	        							EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Photo_Pop_Choose");
    	        							pickImage(new ImageCallback() {
												@Override
												public void onImageReady(final Bitmap bitmap, String imagePath)
												{
													if (currentRecord.photoAttachments.size() == 1)
														currentRecord.photoAttachments.clear();

													currentRecord.photoAttachments.put(new PhotoAttachment(imagePath), -1L);
													setPicture(BitmapUtils.decodeBitmap(imagePath, 180, 1));
												}
											}, true);
    	        						}
    	        						else if (title.getText().toString().compareTo(getResources().getString(R.string.photo_preview)) == 0) {
    	        							// The preview receives the path of the last attachment
    	        							// the iteration reaches.
    	        							Intent preIntent = new Intent(RecordEditAct.this, PhotoPreViewAct.class);
    	        							String filePath = "";
    	        							Set<PhotoAttachment> photoSet = currentRecord.photoAttachments.keySet();
    	        							Iterator<PhotoAttachment> itorPhoto = photoSet.iterator();
    	        							while(itorPhoto.hasNext()) {
    	        								PhotoAttachment photo = itorPhoto.next();
    	        								filePath = photo.filePath;
    	        							}
    	        							preIntent.putExtra("imagePath", filePath);
    	        							startActivity(preIntent);

                                                overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);

						        		}
    	        						else if (title.getText().toString().compareTo(getResources().getString(R.string.photo_delete)) == 0) {
    	        							AppMain.getInstance().getStatCollector()
									        .track("UI.Click.Select.RecordEditAct." + RecordNames.recordTypeName(recordType) + ".Photo.Pop.Delete");
    	        							EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Photo_Pop_Delete");
    	        							// Deletion works on the first attachment with a
    	        							// non-null path.
    	        							String imagePath = null;
    	        							Set<Entry<PhotoAttachment, Long>> photoSet = currentRecord.photoAttachments.entrySet();
    	        			                Iterator<Entry<PhotoAttachment, Long>> it = photoSet.iterator();
    	        			                while(it.hasNext())
    	        			                {
    	        			                	Entry<PhotoAttachment, Long> photo = it.next();
    	        			                    imagePath = photo.getKey().filePath;
    	        			                    if (imagePath != null)
    	        			                    	break;
    	        			                }

    	        			                // no file kept by the app: only detach the photo
    	        			                if (TextUtils.isEmpty(imagePath)
                                                    || !(imagePath.contains(AppConfig.DATA_DIR)
                                                        && imagePath.contains(AppConfig.PHOTO_DIR)))
    	        			                {
    	        			                	// The record loses its attachment and, for an
    	        			                	// existing unfinished timed record, is saved.
    	        			                	currentRecord.photoAttachments.clear();
    	        								if( isTimedType() && !isNewRecord && !currentRecord.isDone )
    	        									saveAfterLayout();
    				
    	        								editPicView.setBackgroundDrawable(null);
    	        								editPicView.setVisibility( View.INVISIBLE );
    	        								newPicView.setVisibility( View.VISIBLE );
    	        			                }
    	        			                else
    	        			                {
    	        			    				// A file inside the app's data and photo directories
    	        			    				// is deleted only after a second confirmation.
    	        			    				int[][] deleteItems = {
    	        			                            {R.string.photo_delete},
    	        			                            {R.string.cancel}};

                                                final String deletePath = imagePath;
    	        			                    OnItemClickListener[] or = {
    	        			                    		new OnItemClickListener() {

    	    											@Override
    	    											public void onItemClick(AdapterView<?> arg0,
    	    													View arg1, int arg2, long arg3) {
    	    												
    	    												AppMain.getInstance().getStatCollector()
    	    												.track("UI.Click.Select.RecordEditAct." + RecordNames.recordTypeName(recordType) + ".Photo.Pop.Delete.Pop.Del");
												        	// The file is removed from disk if present, then the
												        	// attachment is dropped and the buttons reset.
												        	File photoFile = new File( deletePath );
    	    												if(photoFile.exists())
    	    												{
												        		photoFile.delete();
												        	}

												   			currentRecord.photoAttachments.clear();
												   			if( isTimedType() && !isNewRecord && !currentRecord.isDone )
												   				saveAfterLayout();
												
												            editPicView.setBackgroundDrawable(null);
												            editPicView.setVisibility( View.INVISIBLE );
												            newPicView.setVisibility( View.VISIBLE );
												        	
    	                                                    di[1].cancel();
    	    											}
    	                                    			
    	                                    		},
    	                                    		new OnItemClickListener() {

    	    											@Override
    	    											public void onItemClick(AdapterView<?> arg0,
    	    													View arg1, int arg2, long arg3) {
    	    												AppMain.getInstance().getStatCollector()
    	    												.track("UI.Click.Select.RecordEditAct." + RecordNames.recordTypeName(recordType) + ".Photo.Pop.Delete.Pop.Cancel");
                                                            di[1].cancel();
    	    											}
    	                                    			
    	                                    		}
    	        			                    	};
    	        			                    di[1] = DialogHelper.showIosListDialog( RecordEditAct.this, deleteItems, or);
    	        			                }
                                        }
    	                                // The menu closes after any item, including when the
    	                                // delete confirmation opens.
    	                                di[0].cancel();
    	        					}
                            	},
                            	new OnItemClickListener() {

    								@Override
    								public void onItemClick(AdapterView<?> arg0,
    										View arg1, int arg2, long arg3) {
    									di[0].cancel();
    								}
                        			
                        		}
                            };
                            di[0] = DialogHelper.showIosListDialog( RecordEditAct.this, it, or);
                        }
                        break;
                }
            }
        };

        newPicView.setOnClickListener(clickListener);
        editPicView.setOnClickListener(clickListener);
    }

    /**
     * Labels the tag row per record type, themes the edit icon, and loads the tag list on a
     * background thread before filling the chip row. Tapping the icon opens RecordTagAct for
     * request 1001.
     */
    private void setupTagEditor()
    {
        ImageView tagEditView = (ImageView) findViewById(R.id.tagEdit);
        if( tagEditView == null )
            return;

        // Types not listed keep the label the layout defines.
        switch(currentRecord.recordType)
        {
            case RECORD_DIAPER:
                {
                    TextView typeView = (TextView)findViewById(R.id.type);
                    typeView.setText(getResources().getString(R.string.record_tag_type_status));
                }
                break;
            case RECORD_BOTTLE:
            case RECORD_SOLID:
            	{
            		TextView typeView = (TextView)findViewById(R.id.type);
            		typeView.setText(getResources().getString(R.string.record_tag_type_normal));
            	}
            	break;
            case RECORD_ACTIVITY:
                {
                    TextView typeView = (TextView)findViewById(R.id.type);
                    typeView.setText(getResources().getString(R.string.record_tag_type_status));
                }
                break;
            case RECORD_PROCEDURE:
            	{
            		TextView typeView = (TextView)findViewById(R.id.type);
            		typeView.setText(getResources().getString(R.string.record_tag_type_normal));
            	}
            	break;
            case RECORD_MEDICINE:
            case RECORD_VACCINE:
            	{
            		TextView typeView = (TextView)findViewById(R.id.type);
            		typeView.setText(getResources().getString(R.string.record_tag_type_name));
            	}
            	break;
            case RECORD_DOCTOR_VISIT:
            case RECORD_EDU:
            	{
            		TextView typeView = (TextView)findViewById(R.id.type);
            		typeView.setText(getResources().getString(R.string.record_tag_type_normal));
            	}
            	break;
            case RECORD_MOOD:
            case RECORD_HEALTH:
            	{
            		TextView typeView = (TextView)findViewById(R.id.type);
            		typeView.setText(getResources().getString(R.string.record_tag_type_status));
            	}
            	break;
            case RECORD_MILESTONE:
            	{
            		TextView typeView = (TextView)findViewById(R.id.type);
            		typeView.setText(getResources().getString(R.string.record_tag_type_status));
            	}
                break;
        }

        int styleId = SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);

        // Colors are read from ThemeAttrs, falling back to 0.
        TypedArray styledAttributes = AppMain.getInstance().obtainStyledAttributes(styleId, R.styleable.ThemeAttrs);
        int textAndIconColor = styledAttributes.getColor(R.styleable.ThemeAttrs_textAndIconColor, 0);
        int textAndIconColorHighlight = styledAttributes.getColor(R.styleable.ThemeAttrs_textAndIconColorHighlight, 0);
        styledAttributes.recycle();

        // The same icon is tinted in the normal and highlight colors for the two states.
        TintedBitmapDrawable normalDrawable = new TintedBitmapDrawable( getResources(), R.drawable.ic_mode_edit_white, textAndIconColor );
        TintedBitmapDrawable pressedDrawable = new TintedBitmapDrawable( getResources(), R.drawable.ic_mode_edit_white, textAndIconColorHighlight );
        tagEditView.setImageDrawable ( ThemeDrawables.createStateDrawable ( pressedDrawable, normalDrawable ) );

        // set once the tag list has been loaded in the background
        final boolean[] isTagReady = { false };

        tagEditView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick (View v) {
                if( isTagReady[0] ) {
                	AppMain.getInstance().getStatCollector()
                    .track("UI.Click.RecordEditAct." + RecordNames
                            .recordTypeName(recordType) + ".Tag.Edit");
                    EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Tag_Edit");
                    Intent intent = new Intent(RecordEditAct.this,RecordTagAct.class);
                    intent.putExtra("titleStrId", recordType);
                    intent.putExtra("semiTag", tagValue );

                    // A row holding only the selected chip means the selection was missing from
                    // the full list. The editor then receives the full list with the selection
                    // appended and a tagRemoved flag: full [A, B] with selection X sends [A, B,
                    // X].
                    if (pickerHelper.getCount() == 1 && pickerHelper.getTags()[0].compareTo(pickerHelper.getSelectedTag()) == 0)
                    {
                        String[] allTags = TagManager.getInstance().loadTags(babyId, currentRecord.recordType, true);
                        String[] tags = new String[allTags.length + 1];
                        for(int i=0;i<tags.length;i++)
                        {
                            if (i != tags.length - 1)
                                tags[i] = allTags[i];
                            else
                                tags[i] = pickerHelper.getSelectedTag();
                        }
                        
                        intent.putExtra("tagArray", tags);
                        intent.putExtra("tagRemoved", true);
                    }
                    else
                        intent.putExtra("tagArray", pickerHelper.getTags());
                    // The result comes back through onActivityResult as request 1001.
                    startActivityForResult( intent, 1001 );
                }
            }
        });

        final LinearLayout bindLayout = (LinearLayout)(((View)tagEditView.getParent()).findViewById(R.id.bindLayout));
        // Each call creates a new adapter, replacing the one refreshTagViews and the icon click
        // use.
        pickerHelper = new TagAdapter();

        // The tag list and the selected tag's text are loaded off the main thread; the chips are
        // added back on the main thread through postTask.
        new Thread("RecordEditAct::getEndTagsThd") {
		    @Override
		    public void run() {
		        super.run();
		    	String tagName = null;
		    	// Same not-set test as refreshTagViews, against the string form of
		    	// R.id.record_tag_not_set_yet.
		    	if(tagValue.compareTo(String.valueOf(R.id.record_tag_not_set_yet)) == 0)
		    		tagName = getResources().getString(R.string.record_choose_tag);
		    	else
		    		tagName = TagManager.getInstance().getTagText(currentRecord.recordType, tagValue);
		        final String[] tags = TagManager.getInstance().loadTags(babyId, currentRecord.recordType, true);
		        // Set as soon as the list is loaded, before the chips are posted.
		        isTagReady[0] = true;
		        final String selectedTag = tagName;
		      	boolean tagFound = false;
		      	for(int i=0;i<tags.length;i++)
		      	{
		      		if (tags[i].compareTo(selectedTag) == 0)
		      		{
		      			tagFound = true;
		      			break;
		      		}
		      	}
		      	// When the selected text is not in the list, the row shows that text alone.
		      	final String[] finalTags = tagFound ? tags : new String[] {selectedTag};
		        postTask(new Task() {
					@Override
					public void run() {
						pickerHelper.setTags(finalTags, selectedTag);
				        for( int i = 0; i < finalTags.length; ++i )
				            bindLayout.addView( pickerHelper.getView(i, null, null) );
					}
		        });
		    }
		}.start();
    }

    /**
     * Writes the running pumping tiles from amounts, left then right, each behind its side label.
     */
    private void setupTickerTexts()
    {
        ((TextView)findViewById(R.id.left_fl_value)).setText(getResources().getString(R.string.record_ticker_left)+" "+UnitConverter.formatMeasurement(this, currentRecord.recordType, Float.parseFloat(amounts.split("#")[0])));
        ((TextView)findViewById(R.id.right_fl_value)).setText(getResources().getString(R.string.record_ticker_right)+" "+UnitConverter.formatMeasurement(this, currentRecord.recordType, Float.parseFloat(amounts.split("#")[1])));
    }
    
    /**
     * Writes the finished pumping tiles and the total. Minutes are floored per side before being
     * summed: "90000#90000" gives 1 + 1 = 2 minutes.
     */
    private void setupDoneTexts()
    {
        float leftAmount = Float.parseFloat(amounts.split("#")[0]);
        float rightAmount = Float.parseFloat(amounts.split("#")[1]);
        String[] durationValue = durationSum.split("#");
        int durationMin = Integer.parseInt(durationValue[0]) / (1000*60) +
                Integer.parseInt(durationValue[1]) / (1000*60);
        String formatedLeft = UnitConverter.formatMeasurement(this, currentRecord.recordType, leftAmount);
        String formatedRight = UnitConverter.formatMeasurement(this, currentRecord.recordType, rightAmount);
        String formatedTotal = UnitConverter.formatMeasurement(this, currentRecord.recordType, leftAmount + rightAmount);
        String minStr = durationMin > 1 ? getResources().getString(R.string.time_plural_minute) :
               (durationMin == 1 ? getResources().getString(R.string.time_minute) :
                   getResources().getString(R.string.time_minute_less));

        ((TextView)findViewById(R.id.done_left_fl_value)).setText(formatedLeft);
        ((TextView)findViewById(R.id.done_right_fl_value)).setText(formatedRight);
        ((TextView)findViewById(R.id.done_time_sum)).setText(String.format(this.getString(R.string.record_use_time_fmt),
                durationMin == 0 ? "" : String.valueOf(durationMin), minStr)+
                " "+ formatedTotal);
    }

    /**
     * 设置计时器布局
     */
    private void setupTimers()
    {
        final long[] durations = new long[]{0 ,0};
        final float[] amount   = new float[]{0 ,0};
        final long now = System.currentTimeMillis();
        boolean isPause = false;
        // For an existing record, a paused timer keeps its stored durations. A running one adds
        // the time since the last endTime to the active side: "120000#0" with endTime 30 s ago and
        // unitSide 0 becomes "150000#0".
        if(!isNewRecord)
        {
            isPause = !currentRecord.pauseTime.equals("-1");
            String[] tmp = currentRecord.lrDuration.split("#");
            durations[0] = Long.valueOf(tmp[0]);
            durations[1] = Long.valueOf(tmp[1]);
            long duration = now - currentRecord.endTime;
            if(!isPause)
            {
                if(currentRecord.unitSide == 0)
                    durations[0] = durations[0] + duration;
                else
                    durations[1] = durations[1] + duration;
            }
            currentRecord.lrDuration = durations[0] + "#" + durations[1];
            durationSum = currentRecord.lrDuration;

            // Amounts saved without a split use the total on the side in unitSide, as in onCreate.
            if(currentRecord.lrValue.equals("0#0"))
            {
                if(currentRecord.unitSide == 0)
                {
                    if(currentRecord.value > 0)
                        amounts = currentRecord.value + "#" + 0;
                }
                else
                {
                    if(currentRecord.value > 0)
                        amounts = 0 + "#" + currentRecord.value;
                }
                currentRecord.lrValue = amounts;
            }
        }

        // The tiles show the pair currently held in amounts.
        String[] tmp = amounts.split("#");
        amount[0] = Float.parseFloat(tmp[0]);
        amount[1] = Float.parseFloat(tmp[1]);

        // The record's endTime becomes the baseline from which the first tick counts.
        currentRecord.endTime = now;
        updateTimerDesc(RecordUtils.RecordType.RECORD_PUMPING);
        final Button leftButton = (Button) findViewById(R.id.leftTimerBtn);
        final Button rightButton = (Button) findViewById(R.id.rightTimerBtn);
        final TextView leftValue = (TextView) this.findViewById(R.id.left_fl_value);
        final TextView rightValue = (TextView) this.findViewById(R.id.right_fl_value);
        // The two value tiles get the pressed-state background and open the volume picker through
        // the listener below.
        leftValue.setBackgroundDrawable(ThemeDrawables.createStateColorDrawable(ThemeDrawables.ThemeColors.getColorNinth(), Color.TRANSPARENT));
        rightValue.setBackgroundDrawable(ThemeDrawables.createStateColorDrawable(ThemeDrawables.ThemeColors.getColorNinth(), Color.TRANSPARENT));
        leftValue.setText(getResources().getString(R.string.record_ticker_left) + " " + UnitConverter.formatMeasurement(this,currentRecord.recordType, amount[0]));
        rightValue.setText(getResources().getString(R.string.record_ticker_right) + " " + UnitConverter.formatMeasurement(this,currentRecord.recordType, amount[1]));
        int themeId = SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
        TypedArray attrs = obtainStyledAttributes(themeId, new int[] {R.attr.btnBgColorSpecial, R.attr.themeColor });
        final int btnColor = attrs.getColor(0, 0);
        final int colorFourth = attrs.getColor(1, 0);
        // 按钮的未选中/选中背景，在布局完成后按按钮高度生成
        final Drawable[] leftUnselected = new Drawable[1];
        final Drawable[] leftSelected = new Drawable[1];
        attrs.recycle();

        // Both side buttons and the stop button share the special button color from the theme.
        rightButton.setTextColor(btnColor);
        leftButton.setTextColor(btnColor);
        // 结束计时功能
        final Button stopTimer = (Button) findViewById(R.id.stop);
        // The stop button stays hidden until a side is running or restored from the service.
        stopTimer.setVisibility(View.INVISIBLE);
        stopTimer.setTextColor(btnColor);
        stopTimer.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Runs once, after the left button has a height. It builds the rounded drawables from that
        // height, then creates the ServiceConnection and binds, so the drawables exist when the
        // connection restores the buttons.
        leftButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    leftButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    leftButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                leftUnselected[0] = ThemeDrawables.createStrokedRoundRect(
                        2,
                        leftButton.getHeight()/2,
                        btnColor,
                        Color.TRANSPARENT
                );
                leftSelected[0] = ThemeDrawables.createStrokedRoundRect(
                        2,
                        leftButton.getHeight()/2,
                        btnColor,
                        colorFourth
                );
                leftButton.setBackgroundDrawable(ThemeDrawables.createStateDrawable(leftSelected[0], leftUnselected[0]));

                serviceConnection = new ServiceConnection()
                {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service)
                    {
                        // A finished existing record does not attach to the timer.
                        if(!TextUtils.isEmpty(recordId) && currentRecord.isDone)
                            return;

                        final TimeTickerService.TimeTickerBinder timerBinder = (TimeTickerService.TimeTickerBinder) service;
                        timeTicker = timerBinder.getService();
                        // The group's position tells which side was running. The matching button
                        // is restored to pause or resume, and enableSlot or disableSlot reapplies
                        // the slot's stored state.
                        TimeTickerService.Position timing = timeTicker.getPosition(recordId);
                        if(timing == TimeTickerService.Position.LEFT)
                        {
                            stopTimer.setVisibility(View.VISIBLE);
                            if(timeTicker.getSlots(recordId).get(0).enabled == true)
                            {
                                timeTicker.enableSlot(recordId, TimeTickerService.Position.LEFT);
                                leftButton.setText(getResources().getString(R.string.record_pause));
                                leftButton.setBackgroundDrawable(ThemeDrawables.createStateDrawable(leftUnselected[0], leftSelected[0]));
                            }
                            else
                            {
                                timeTicker.disableSlot(recordId, TimeTickerService.Position.LEFT);
                                leftButton.setText(getResources().getString(R.string.record_resume));
                                leftButton.setBackgroundDrawable(ThemeDrawables.createStateDrawable(leftUnselected[0], leftSelected[0]));
                            }
                        }
                        else if(timing == TimeTickerService.Position.RIGHT)
                        {
                            stopTimer.setVisibility(View.VISIBLE);
                            if(timeTicker.getSlots(recordId).get(1).enabled == true)
                            {
                                timeTicker.enableSlot(recordId, TimeTickerService.Position.RIGHT);
                                rightButton.setText(getResources().getString(R.string.record_pause));
                                // Despite their names, both buttons use the same two drawables.
                                rightButton.setBackgroundDrawable(ThemeDrawables.createStateDrawable(leftUnselected[0], leftSelected[0]));
                            }
                            else
                            {
                                timeTicker.disableSlot(recordId, TimeTickerService.Position.RIGHT);
                                rightButton.setText(getResources().getString(R.string.record_resume));
                                rightButton.setBackgroundDrawable(ThemeDrawables.createStateDrawable(leftUnselected[0], leftSelected[0]));
                            }
                        }
                        // Both sides show their current durations before the first tick arrives.
                        updateTimerTexts(TimeTickerService.Position.LEFT, durations[0]);
                        updateTimerTexts(TimeTickerService.Position.RIGHT, durations[1]);
                        TimeTickerService.SlotListener slotListener = new TimeTickerService.SlotListener()
                        {
                            @Override
                            public void onTick(final TimeTickerService.Slot slot)
                            {
                                // Each tick adds the time since the record's endTime to the side
                                // in unitSide, moves endTime to now, and refreshes only the
                                // ticking side's text. It then runs checkLimitTime with start plus
                                // both durations.
                                RecordEditAct.this.runTask(new RecordUtils.Task()
                                {
                                    @Override
                                    public void run()
                                    {
                                        long time = System.currentTimeMillis();
                                        long duration = time - currentRecord.endTime;
                                        if(currentRecord.unitSide == 0)
                                            durations[0] += duration;
                                        else
                                            durations[1] += duration;
                                        currentRecord.endTime = time;
                                        endTime = time;
                                        if(slot.position == TimeTickerService.Position.LEFT)
                                        {
                                            updateTimerTexts(slot.position, durations[0]);
                                        }
                                        else if(slot.position == TimeTickerService.Position.RIGHT)
                                        {
                                            updateTimerTexts(slot.position, durations[1]);
                                        }
                                        // The pair is written to both durationSum and the record
                                        // on every tick.
                                        durationSum = currentRecord.lrDuration = durations[0] + "#" + durations[1];
                                        String[] sum = durationSum.split("#");
                                        long sumTime = Long.parseLong(sum[0]) + Long.parseLong(sum[1]);

                                        checkLimitTime(startTime + sumTime);
                                    }
                                });
                            }
                        };

                        // 注册
                        timerBinder.register(recordId, true, slotListener);
                        updateTimerDesc(currentRecord.recordType);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name)
                    {

                    }
                };

                // The service is created on bind when it is not already running.
                Intent intent = new Intent(RecordEditAct.this, TimeTickerService.class);
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
        });

        rightButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    rightButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    rightButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                rightButton.setBackgroundDrawable(ThemeDrawables.createStateDrawable(leftSelected[0], leftUnselected[0]));
            }
        });

        View.OnClickListener listener = new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                switch (v.getId())
                {
                    case R.id.leftTimerBtn: // 左侧
                    case R.id.rightTimerBtn: // 右侧
                    {

                        // The first press on a new record swaps the edit button for the delete
                        // button, stops the tick receiver and sets start and end to the current
                        // time.
                        if(findViewById(R.id.rightLayout).getVisibility() == View.INVISIBLE)
                        {
                            findViewById(R.id.rightLayout).setVisibility(View.VISIBLE);
                            findViewById(R.id.rightLayoutFlow).setVisibility(View.GONE);

                            unregisterTimeTicker();
                            endTime = startTime = System.currentTimeMillis();
                            currentRecord.endTime = startTime;

                            TextView textView = (TextView) findViewById(R.id.dateAndTimeI);
                            textView.setText(RecordUtils.formatDateTime(RecordEditAct.this, startTime));
                        }
                        // The stop button appears with the first press.
                        if(stopTimer.getVisibility() == View.INVISIBLE)
                            stopTimer.setVisibility(View.VISIBLE);
                        // Without a bound service only the view changes above take effect.
                        if(timeTicker != null){
                            // The type is marked running in GOING_RECORD_TYPE, so onResume checks
                            // its limit and the next new record of this type offers to continue
                            // it.
                            goingRecordTypes.add(getString(recordType));
                            SettingsStore.getInstance().setStringSet("GOING_RECORD_TYPE", goingRecordTypes);
                            if(v.getId() ==R.id.leftTimerBtn){
                                AppMain.getInstance().getStatCollector().addEvent("UI.Click.RecordEditAct." + RecordUtils.RecordNames.recordTypeName(recordType) + ".LeftTicker");
                                EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_LeftTicker");

                                // An enabled left slot is paused: pauseTime records the moment.
                                // Otherwise it resumes: pauseTime returns to "-1" and endTime
                                // moves to now, so the paused gap is not counted by the ticks or
                                // by saveRecord.
                                if(timeTicker.isSlotEnabled(recordId, TimeTickerService.Position.LEFT)){
                                    currentRecord.pauseTime = String.valueOf(System.currentTimeMillis() );
                                    timeTicker.disableSlot(recordId ,TimeTickerService.Position.LEFT);
                                    leftButton.setText(getResources().getString(R.string.record_resume));
                                    leftButton.setBackgroundDrawable(ThemeDrawables.createStateDrawable(leftUnselected[0] ,leftSelected[0]));

                                }else {
                                    currentRecord.pauseTime = "-1";
                                    currentRecord.endTime = System.currentTimeMillis();
                                    timeTicker.enableSlot(recordId ,TimeTickerService.Position.LEFT);
                                    leftButton.setText(getResources().getString(R.string.record_pause));
                                    leftButton.setBackgroundDrawable(ThemeDrawables.createStateDrawable(leftUnselected[0] ,leftSelected[0]));

                                }

                                // The left side becomes the active side for ticks and saves.
                                currentRecord.unitSide = 0 ; //左侧
                                float amountL = Float.valueOf(amounts.split("#")[0]);
                                float amountR = Float.valueOf(amounts.split("#")[1]);

                                // Starting the left side with a zero left amount puts a default of
                                // 50 there: "0#20.0" becomes "50.0#20.0" with a total of 70.
                                if(amountL ==0) {
                                    amounts = 50.0F + "#" + amountR;
                                    currentRecord.lrValue = amounts;
                                    currentRecord.value = amountR + 50;
                                    leftValue.setText(getResources().getString(R.string.record_ticker_left) + " " + UnitConverter.formatMeasurement(RecordEditAct.this, currentRecord.recordType, 50));

                                }
                                // Only one side runs at a time; the right slot is disabled and its
                                // button shows its side label again.
                                timeTicker.disableSlot(recordId ,TimeTickerService.Position.RIGHT);
                                rightButton.setText(getResources().getString(R.string.record_ticker_right));
                                rightButton.setBackgroundDrawable(ThemeDrawables.createStateDrawable(leftSelected[0] ,leftUnselected[0]));
                                // The side is remembered for updateTimerDesc and later screens.
                                savePumpingSide(0);  //左侧保存

                                updateTimerDesc(RecordUtils.RecordType.RECORD_PUMPING);

                                // Every side press saves; on a new record this save adds it.
                                saveAfterLayout();

                            }else {
                                AppMain.getInstance().getStatCollector().addEvent("UI.Click.RecordEditAct." + RecordUtils.RecordNames.recordTypeName(recordType) + ".RightTicker");
                                EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_RightTicker");

                                // Here unitSide changes before the toggle, unlike the left branch;
                                // both set it before the save.
                                currentRecord.unitSide = 1 ; //右侧
                                if(timeTicker.isSlotEnabled(recordId ,TimeTickerService.Position.RIGHT))
                                {
                                    currentRecord.pauseTime = String.valueOf(System.currentTimeMillis() );
                                    timeTicker.disableSlot(recordId ,TimeTickerService.Position.RIGHT);
                                    rightButton.setText(getResources().getString(R.string.record_resume));
                                    rightButton.setBackgroundDrawable(ThemeDrawables.createStateDrawable(leftUnselected[0] ,leftSelected[0]));
                                }
                                else
                                {
                                    currentRecord.pauseTime = "-1";
                                    currentRecord.endTime = System.currentTimeMillis();
                                    timeTicker.enableSlot(recordId ,TimeTickerService.Position.RIGHT);
                                    rightButton.setText(getResources().getString(R.string.record_pause));
                                    rightButton.setBackgroundDrawable(ThemeDrawables.createStateDrawable(leftUnselected[0] ,leftSelected[0]));
                                }
                                float amountL = Float.valueOf(amounts.split("#")[0]);
                                float amountR = Float.valueOf(amounts.split("#")[1]);
                                // A zero right amount gets the same default of 50 when the right
                                // side starts.
                                if(amountR ==0) {
                                    amounts = amountL + "#" + 50.0F;
                                    currentRecord.lrValue = amounts;
                                    currentRecord.value = amountL + 50;
                                    rightValue.setText(getResources().getString(R.string.record_ticker_right) + " " + UnitConverter.formatMeasurement(RecordEditAct.this, currentRecord.recordType, 50));

                                }

                                // The left slot is disabled and its button shows its side label.
                                timeTicker.disableSlot(recordId ,TimeTickerService.Position.LEFT);
                                leftButton.setText(getResources().getString(R.string.record_ticker_left));
                                leftButton.setBackgroundDrawable(ThemeDrawables.createStateDrawable(leftSelected[0] ,leftUnselected[0]));

                                savePumpingSide(1);  //右侧保存
                                updateTimerDesc(RecordUtils.RecordType.RECORD_PUMPING);

                                saveAfterLayout();
                            }
                        }

                        break;
                    }
                    // Stopping asks for confirmation. Confirming removes the type from
                    // GOING_RECORD_TYPE, finishes the record through initRecordView and saves.
                    case R.id.stop:
                    {//结束计时功能
                        AppMain.getInstance().getStatCollector().addEvent("UI.Click.RecordEditAct." + RecordUtils.RecordNames.recordTypeName(recordType) + ".Stop.Pop");
                        EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Stop_Pop");
                        final Dialog[] dialogs = new Dialog[1];
                        AdapterView.OnItemClickListener stopRecord = new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                AppMain.getInstance().getStatCollector().addEvent("UI.Click.Select.RecordEditAct." + RecordUtils.RecordNames.recordTypeName(recordType) + ".Stop.Pop.Stop");
                                dialogs[0].cancel();
                                goingRecordTypes.remove(getString(recordType));
                                SettingsStore.getInstance().setStringSet("GOING_RECORD_TYPE", goingRecordTypes);
                                initRecordView();
                                saveAfterLayout();
                            }
                        };
                        AdapterView.OnItemClickListener cancelStop = new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                AppMain.getInstance().getStatCollector().addEvent("UI.Click.Select.RecordEditAct." + RecordUtils.RecordNames.recordTypeName(recordType) + ".Stop.Pop.Cancel");
                                dialogs[0].cancel();
                            }
                        };
                        dialogs[0] = DialogHelper.showIosListDialog(
                                RecordEditAct.this ,
                                new int[][]{{R.string.record_stop},{R.string.cancel}},
                                new AdapterView.OnItemClickListener[]{stopRecord ,cancelStop}
                        );
                        break;
                    }
                    // The value tiles set dataKind, so onActivityResult and a rejected pick can
                    // reopen the same side.
                    case R.id.left_fl_value:
                    case R.id.right_fl_value:{
                        if(v.getId() == R.id.left_fl_value){
                            dataKind =1;//点击了左侧的容量

                            AppMain.getInstance().getStatCollector().addEvent("UI.Click.Select.RecordEditAct." + RecordUtils.RecordNames.recordTypeName( recordType) + ".LeftValue.Pop");
                            EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_LeftValue_Pop");

                        }else {
                            dataKind =2;
                            AppMain.getInstance().getStatCollector().addEvent("UI.Click.Select.RecordEditAct." + RecordUtils.RecordNames.recordTypeName( recordType) + ".RightValue.Pop");
                            EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_RightValue_Pop");
                        }
                        float valueMl ;
                        if(dataKind == 1){
                            valueMl = Float.parseFloat( amounts.split("#")[0]);
                        }else {
                            valueMl = Float.parseFloat( amounts.split("#")[1]);
                        }
                        // The picker works in the user's liquid unit; the stored value is
                        // converted to fluid ounces when the KEY_LIQUID_FOOD_MEAS setting maps to
                        // OZ.
                        UnitConverter.LiquidFoodUnit unit = UnitConverter.liquidUnitOf(SettingsStore.getInstance().getInt("KEY_LIQUID_FOOD_MEAS", 0));
                        float curValue = valueMl;
                        if (unit == UnitConverter.LiquidFoodUnit.OZ)
                        {
                            NumberFormat nf = RecordUtils.createDecimalFormat(1);
                            curValue = Float.valueOf(nf.format(UnitConverter.fluidOzFromMl(valueMl)));
                        }

                        DialogHelper.showVolumePicker(
                                RecordEditAct.this ,
                                unit ,
                                curValue ,
                                "UI.Click.Select.RecordEditAct." + RecordUtils.RecordNames.recordTypeName( recordType) + ".Value.Pop.",
                                 recordType ,new UIPickerView.FloatListener(){

                                    @Override
                                    public void onFloatSelected(float value){

                                        // The same one-decimal rounding and strict upper-limit
                                        // test as the value binders; a refused pick reopens the
                                        // tile it came from.
                                        String valueFormat = RecordUtils.createDecimalFormat(1).format(value);
                                                valueFormat = valueFormat.replace(".0","");
                                        float currentMaxValue = UnitConverter.maxValueFor(recordType);
                                        float offset = Float.parseFloat(valueFormat) - currentMaxValue;
                                        if(offset>0){
                                            String maxValue = UnitConverter.formatMeasurement(RecordEditAct.this ,currentRecord.recordType, currentMaxValue);
                                            Toast.makeText(RecordEditAct.this,String.format(getString(R.string.meas_unit_limit_alert) ,maxValue ),Toast.LENGTH_SHORT).show();
                                            if( dataKind==1){
                                                findViewById( R.id.left_fl_value ).performClick();
                                            }else if ( dataKind ==2){
                                                findViewById( R.id.right_fl_value ).performClick();
                                            }
                                            return;
                                        }

                                        // The clicked tile decides which half of amounts changes.
                                        // The total becomes the sum of both halves: left 30 with
                                        // right 20 gives a total of 50.
                                        switch (v.getId()){
                                            case R.id.left_fl_value:{
                                                float rightValue = Float.parseFloat( amounts.split("#")[1]);
                                                amounts = value + "#" + rightValue ;
                                                currentRecord.lrValue = amounts;
                                                currentRecord.value = value + rightValue;
                                                leftValue.setText(getResources().getString(R.string.record_ticker_left) + " " + UnitConverter.formatMeasurement(RecordEditAct.this, currentRecord.recordType,value));
                                                break;

                                            }
                                            case R.id.right_fl_value:{
                                                float leftValue = Float.parseFloat( amounts.split("#")[0]);
                                                amounts = leftValue + "#" + value ;
                                                currentRecord.lrValue = amounts;
                                                currentRecord.value = leftValue + value;
                                                rightValue.setText(getResources().getString(R.string.record_ticker_right) + " " + UnitConverter.formatMeasurement(RecordEditAct.this, currentRecord.recordType,value));
                                                break;
                                            }
                                        }
                                        // Every accepted amount is saved; on a new record this
                                        // adds it.
                                        saveAfterLayout();
                                    }
                                }

                        );
                        break;
                    }

                    default:
                        break;
                }
            }
        };
        // One listener serves both side buttons, the stop button and both value tiles.
        leftButton.setOnClickListener(listener);
        rightButton.setOnClickListener(listener);
        stopTimer.setOnClickListener(listener);
        leftValue.setOnClickListener(listener);
        rightValue.setOnClickListener(listener);
    }

    /**
     * Nursing version of setupTimers without amounts. It restores both side durations, builds the
     * buttons once laid out, binds TimeTickerService, and lets the side buttons start, pause and
     * switch sides.
     */
    private void initDualTimerButtons() {

        final long times[] = {0, 0};
        long time = System.currentTimeMillis();
        if (!isNewRecord) {

            // A pauseTime other than "-1" marks a paused timer, whose durations are not extended.
            boolean finishedRecord = !(currentRecord.pauseTime.equals("-1"));
            // Left and right durations in milliseconds, stored as "left#right".
            String[] str = currentRecord.lrDuration.split("#");
            times[0] = Long.valueOf(str[0]);
            times[1] = Long.valueOf(str[1]);

            // A running side gains the time since the record's last endTime, as in setupTimers.
            long delt = time - currentRecord.endTime;

            // A side that was still running keeps counting since the last saved time.
            if (!finishedRecord) {

                if (currentRecord.unitSide == 0) {
                    times[0] += delt;
                } else {
                    times[1] += delt;
                }
            }
            durationSum = currentRecord.lrDuration = times[0] + "#" + times[1];
        }
        // The record's endTime becomes the baseline for the first tick.
        currentRecord.endTime = time;
        updateTimerDesc(RecordUtils.RecordType.RECORD_NURSING);
        final Button leftBtn = (Button) findViewById(R.id.leftTimerBtn);
        final Button rightBtn = (Button) findViewById(R.id.rightTimerBtn);
        TypedArray typedArray = obtainStyledAttributes(SettingsStore.getInstance().getInt(
                "THEME_ID", R.style.AppThemePurple), new int[]{R.attr.btnBgColorSpecial, R.attr.themeColor});
        final int color = typedArray.getColor(0, 0);
        final int themeColorDefault = typedArray.getColor(1, 0);
        final Drawable[] drawables = new Drawable[1];
        final Drawable[] draw = new Drawable[1];
        typedArray.recycle();
        rightBtn.setTextColor(color);
        leftBtn.setTextColor(color);
        final Button stopBtn = (Button) findViewById(R.id.stop);
        // The stop button stays hidden until a side runs or is restored.
        stopBtn.setVisibility(View.INVISIBLE);
        stopBtn.setTextColor(color);
        stopBtn.setBackgroundDrawable(new ColorDrawable(0));

        // Runs once after layout. It builds the drawables from the button height, then binds the
        // service.
        leftBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    leftBtn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    leftBtn.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                drawables[0] = ThemeDrawables.createStrokedRoundRect(2, leftBtn.getHeight() / 2, color, 0);
                draw[0] = ThemeDrawables.createStrokedRoundRect(2, leftBtn.getHeight() / 2, color, themeColorDefault);
                leftBtn.setBackgroundDrawable(ThemeDrawables.createStateDrawable(draw[0], drawables[0]));

                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

                        // Same rule as in setupTimers: only a finished existing record skips
                        // attaching to the timer.
                        if (TextUtils.isEmpty(recordId) || !currentRecord.isDone) {
                            TimeTickerService.TimeTickerBinder binder = (TimeTickerService.TimeTickerBinder) iBinder;
                            timeTicker = binder.getService();
                            // The group's position restores the running side's button to pause or
                            // resume.
                            Position position = timeTicker.getPosition(recordId);
                            if (position == Position.LEFT) {
                                stopBtn.setVisibility(View.VISIBLE);

                                if (timeTicker.getSlots(recordId).get(0).enabled) {
                                    timeTicker.enableSlot(recordId, Position.LEFT);
                                    leftBtn.setText(getResources().getString(R.string.record_pause));
                                    leftBtn.setBackgroundDrawable(ThemeDrawables.createStateDrawable(drawables[0], draw[0]));

                                } else {
                                    timeTicker.disableSlot(recordId, Position.LEFT);
                                    leftBtn.setText(getResources().getString(R.string.record_resume));
                                    leftBtn.setBackgroundDrawable(ThemeDrawables.createStateDrawable(drawables[0], draw[0]));

                                }
                            } else if (position == Position.RIGHT) {
                                stopBtn.setVisibility(View.VISIBLE);

                                if (timeTicker.getSlots(recordId).get(1).enabled) {
                                    timeTicker.enableSlot(recordId, Position.RIGHT);
                                    rightBtn.setText(getResources().getString(R.string.record_pause));
                                    rightBtn.setBackgroundDrawable(ThemeDrawables.createStateDrawable(drawables[0], draw[0]));

                                } else {
                                    timeTicker.disableSlot(recordId, Position.RIGHT);
                                    rightBtn.setText(getResources().getString(R.string.record_resume));
                                    rightBtn.setBackgroundDrawable(ThemeDrawables.createStateDrawable(drawables[0], draw[0]));

                                }
                            }

                            // Both sides show their stored durations before the first tick.
                            updateTimerTexts(Position.LEFT, times[0]);
                            updateTimerTexts(Position.RIGHT, times[1]);
                            SlotListener slotListener = new SlotListener() {
                                @Override
                                public void onTick(final Slot slot) {
                                    // Each tick updates the durations on the main thread, then
                                    // checks the limit with start plus both sides.
                                    RecordEditAct.this.runOnMainThread(new RecordUtils.Task() {
                                        @Override
                                        public void run() {
                                            long time = System.currentTimeMillis();
                                            long delt = time - currentRecord.endTime;
                                            if (currentRecord.unitSide == 0) {
                                                times[0] += delt;
                                            } else {
                                                times[1] += delt;
                                            }
                                            currentRecord.endTime = time;
                                            endTime = time;
                                            if (slot.position == Position.LEFT) {
                                                updateTimerTexts(slot.position, times[0]);
                                            } else if (slot.position == Position.RIGHT) {
                                                updateTimerTexts(slot.position, times[1]);
                                            }
                                            durationSum = currentRecord.lrDuration = times[0] + "#" + times[1];
                                            String[] spDurationSum = durationSum.split("#");
                                            checkLimitTime(startTime + Long.parseLong(spDurationSum[0]) + Long.parseLong(spDurationSum[1]));
                                        }
                                    });
                                }
                            };
                            // Listens to this screen's group, keyed by recordId.
                            binder.register(recordId, true, slotListener);
                            updateTimerDesc(currentRecord.recordType);
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName componentName) {

                    }
                };

                bindService(new Intent(RecordEditAct.this, TimeTickerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            }
        });

        rightBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    rightBtn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    rightBtn.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                rightBtn.setBackgroundDrawable(ThemeDrawables.createStateDrawable(draw[0], drawables[0]));
            }
        });

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                switch (view.getId()) {
                    // Stopping asks for confirmation, then clears the running mark, finishes the
                    // record and saves.
                    case R.id.stop: {
                        AppMain.getInstance().getStatCollector().logEvent("UI.Click.RecordEditAct." +
                                RecordUtils.RecordNames.recordTypeName(recordType) + ".Stop.Pop");
                        EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Stop_Pop");
                        final Dialog[] dialogs = new Dialog[1];
                        dialogs[0] = DialogHelper.showIosListDialog(RecordEditAct.this, new int[][]{
                                {R.string.record_stop},
                                {R.string.cancel}
                        }, new AdapterView.OnItemClickListener[]{
                                new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        AppMain.getInstance().getStatCollector().logEvent("UI.Click.Select.RecordEditAct." +
                                                RecordUtils.RecordNames.recordTypeName(recordType) + ".Stop.Pop.Stop");
                                        dialogs[0].cancel();
                                        goingRecordTypes.remove(getString(recordType));
                                        SettingsStore.getInstance().setStringSet("GOING_RECORD_TYPE", goingRecordTypes);
                                        initRecordView();
                                        saveAfterLayout();
                                    }
                                },
                                new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        AppMain.getInstance().getStatCollector().logEvent("UI.Click.Select.RecordEditAct." +
                                                RecordUtils.RecordNames.recordTypeName(recordType) + ".Stop.Pop.Cancel");
                                        dialogs[0].cancel();
                                    }
                                }
                        });
                        break;
                    }
                    case R.id.leftTimerBtn:
                    case R.id.rightTimerBtn: {
                        // The first press on a new record leaves the edit-button state and fixes
                        // start, end and the record's end at the current time.
                        if (findViewById(R.id.rightLayout).getVisibility() == View.INVISIBLE) {
                            findViewById(R.id.rightLayout).setVisibility(View.VISIBLE);
                            findViewById(R.id.rightLayoutFlow).setVisibility(View.GONE);
                            unregisterTimeTicker();
                            currentRecord.endTime = endTime = startTime = System.currentTimeMillis();
                            ((TextView) findViewById(R.id.dateAndTimeI)).setText(RecordUtils.formatDateTime(RecordEditAct.this, startTime));
                        }

                        if (stopBtn.getVisibility() == View.INVISIBLE) {
                            stopBtn.setVisibility(View.VISIBLE);
                        }
                        // Without a bound service the press ends here, after the view changes
                        // above.
                        if (timeTicker == null) {
                            break;
                        }
                        // The type is marked running so onResume checks its limit.
                        goingRecordTypes.add(getString(recordType));
                        SettingsStore.getInstance().setStringSet("GOING_RECORD_TYPE", goingRecordTypes);
                        if (view.getId() == R.id.leftTimerBtn) {
                            AppMain.getInstance().getStatCollector()
                                    .logEvent("UI.Click.RecordEditAct." + RecordUtils.RecordNames.recordTypeName(recordType) + ".LeftTicker");
                            EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_LeftTicker");
                            // Pausing records pauseTime. Resuming clears it and moves endTime to
                            // now so the paused gap is not counted.
                            if (timeTicker.isSlotEnabled(recordId, Position.LEFT)) {
                                currentRecord.pauseTime = String.valueOf(System.currentTimeMillis());
                                timeTicker.disableSlot(recordId, Position.LEFT);
                                leftBtn.setText(getResources().getString(R.string.record_resume));
                                leftBtn.setBackgroundDrawable(ThemeDrawables.createStateDrawable(drawables[0], draw[0]));
                            } else {
                                currentRecord.pauseTime = "-1";
                                currentRecord.endTime = System.currentTimeMillis();
                                timeTicker.enableSlot(recordId, Position.LEFT);
                                leftBtn.setText(getResources().getString(R.string.record_pause));
                                leftBtn.setBackgroundDrawable(ThemeDrawables.createStateDrawable(drawables[0], draw[0]));
                            }
                            // The left side becomes active and the right slot is disabled, so only
                            // one side runs.
                            currentRecord.unitSide = 0;
                            timeTicker.disableSlot(recordId, Position.RIGHT);
                            rightBtn.setText(getResources().getString(R.string.record_ticker_right));
                            rightBtn.setBackgroundDrawable(ThemeDrawables.createStateDrawable(draw[0], drawables[0]));
                            // The side is remembered for updateTimerDesc.
                            saveNursingSide(0);

                            updateTimerDesc(RecordUtils.RecordType.RECORD_NURSING);
                            saveAfterLayout();
                        } else {
                            AppMain.getInstance().getStatCollector()
                                    .logEvent("UI.Click.RecordEditAct." + RecordUtils.RecordNames.recordTypeName(recordType) + ".RightTicker");
                            EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_RightTicker");
                            // Right side: same toggle, with the left slot disabled and side 1
                            // remembered.
                            currentRecord.unitSide = 1;

                            if (timeTicker.isSlotEnabled(recordId, Position.RIGHT)) {
                                currentRecord.pauseTime = String.valueOf(System.currentTimeMillis());
                                timeTicker.disableSlot(recordId, Position.RIGHT);
                                rightBtn.setText(getResources().getString(R.string.record_resume));
                                rightBtn.setBackgroundDrawable(ThemeDrawables.createStateDrawable(drawables[0], draw[0]));
                            } else {
                                currentRecord.pauseTime = "-1";
                                currentRecord.endTime = System.currentTimeMillis();
                                timeTicker.enableSlot(recordId, Position.RIGHT);
                                rightBtn.setText(getResources().getString(R.string.record_pause));
                                rightBtn.setBackgroundDrawable(ThemeDrawables.createStateDrawable(drawables[0], draw[0]));
                            }
                            timeTicker.disableSlot(recordId, Position.LEFT);
                            leftBtn.setText(getResources().getString(R.string.record_ticker_left));
                            leftBtn.setBackgroundDrawable(ThemeDrawables.createStateDrawable(draw[0], drawables[0]));
                            saveNursingSide(1);

                            updateTimerDesc(RecordUtils.RecordType.RECORD_NURSING);
                            saveAfterLayout();
                        }
                        break;
                    }
                }

            }
        };

        leftBtn.setOnClickListener(onClickListener);
        rightBtn.setOnClickListener(onClickListener);
        stopBtn.setOnClickListener(onClickListener);
    }

    /**
     * Single-slot timer for activity, education, bath, sleep and walk. It shows the time since
     * startTime, binds TimeTickerService after layout, and lets one button start the timer or,
     * after confirmation, finish the record.
     */
    private void initCenterTimerButton() {

        final long times[] = {0};
        if (!isNewRecord) {
            // For an existing record, the first display shows the time since its start.
            times[0] = System.currentTimeMillis() - currentRecord.startTime;
        }

        final TextView time1 = (TextView) findViewById(R.id.cenTime1);
        final TextView time2 = (TextView) findViewById(R.id.cenTime2);
        final TextView time3 = (TextView) findViewById(R.id.cenTime3);
        final Button timerBtn = (Button) findViewById(R.id.timerBtn);
        // The button starts with the start label; a restored running slot switches it to stop.
        timerBtn.setText(getResources().getString(R.string.record_start));

        TypedArray typedArray = obtainStyledAttributes(SettingsStore.getInstance().getInt(
                "THEME_ID", R.style.AppThemePurple), new int[]{R.attr.btnBgColorSpecial, R.attr.themeColor});
        final int color = typedArray.getColor(0, 0);
        final int themeColorDefault = typedArray.getColor(1, 0);
        final Drawable[] drawables = new Drawable[1];
        final Drawable[] draw = new Drawable[1];
        typedArray.recycle();

        timerBtn.setTextColor(color);

        timerBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    timerBtn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    timerBtn.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // The drawables take their corner radius from the laid-out button height.
                drawables[0] = ThemeDrawables.createStrokedRoundRect(2, timerBtn.getHeight() / 2, color, 0);
                draw[0] = ThemeDrawables.createStrokedRoundRect(2, timerBtn.getHeight() / 2, color, themeColorDefault);
                timerBtn.setBackgroundDrawable(ThemeDrawables.createStateDrawable(draw[0], drawables[0]));

                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

                        // As in the side timers, only a finished existing record skips attaching.
                        if (TextUtils.isEmpty(recordId) || !currentRecord.isDone) {
                            TimeTickerService.TimeTickerBinder binder = (TimeTickerService.TimeTickerBinder) iBinder;
                            timeTicker = binder.getService();
                            Position position = timeTicker.getPosition(recordId);
                            // Only a group in the central position restores the button state and
                            // shows the elapsed time.
                            if (position == Position.CENTRAL) {

                                if (timeTicker.getSlots(recordId).get(0).enabled) {
                                    timeTicker.enableSlot(recordId, Position.CENTRAL);
                                    timerBtn.setText(getResources().getString(R.string.record_stop));
                                    timerBtn.setBackgroundDrawable(ThemeDrawables.createStateDrawable(drawables[0], draw[0]));
                                } else {
                                    timeTicker.disableSlot(recordId, Position.CENTRAL);
                                    timerBtn.setText(getResources().getString(R.string.record_start));
                                    timerBtn.setBackgroundDrawable(ThemeDrawables.createStateDrawable(drawables[0], draw[0]));
                                }
                                String[] strTime = splitHourMinuteSecond(times[0]);
                                time1.setText(strTime[0]);
                                time2.setText(strTime[1]);
                                time3.setText(strTime[2]);
                            }

                            SlotListener slotListener = new SlotListener() {
                                @Override
                                public void onTick(final Slot slot) {
                                    RecordEditAct.this.runOnMainThread(new RecordUtils.Task() {
                                        @Override
                                        public void run() {
                                            // Each central tick shows now minus startTime and
                                            // checks the limit against now.
                                            switch (slot.position) {
                                                case CENTRAL: {
                                                    long time = System.currentTimeMillis();
                                                    String[] strTime = splitHourMinuteSecond(time - startTime);
                                                    time1.setText(strTime[0]);
                                                    time2.setText(strTime[1]);
                                                    time3.setText(strTime[2]);
                                                    checkLimitTime(time);
                                                    break;
                                                }
                                            }
                                        }
                                    });
                                }
                            };
                            // Listens to this screen's group, keyed by recordId.
                            binder.register(recordId, false, slotListener);
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {

                    }
                };

                bindService(new Intent(RecordEditAct.this, TimeTickerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            }
        });

        timerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                switch (view.getId()) {
                    case R.id.timerBtn:
                        AppMain.getInstance().getStatCollector().logEvent("UI.Click.RecordEditAct." +
                                RecordUtils.RecordNames.recordTypeName(recordType) + ".CenterTicker");
                        EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_CenterTicker");
                        // The first tap on a new record swaps the edit button for the delete
                        // button, stops the tick receiver and sets the start to now.
                        if (findViewById(R.id.rightLayout).getVisibility() == View.INVISIBLE) {
                            findViewById(R.id.rightLayout).setVisibility(View.VISIBLE);
                            findViewById(R.id.rightLayoutFlow).setVisibility(View.GONE);
                            unregisterTimeTicker();
                            startTime = System.currentTimeMillis();
                            ((TextView) findViewById(R.id.dateAndTimeI)).setText(RecordUtils.formatDateTime(RecordEditAct.this, startTime));
                        }
                        // Without a bound service the tap only performs the view switch above.
                        if (timeTicker == null) {
                            break;
                        }
                        // A disabled slot starts: the type is marked running, the slot enabled,
                        // the button relabelled and the record saved.
                        if (!timeTicker.isSlotEnabled(recordId, Position.CENTRAL)) {
                            goingRecordTypes.add(getString(recordType));
                            SettingsStore.getInstance().setStringSet("GOING_RECORD_TYPE", goingRecordTypes);
                            timeTicker.enableSlot(recordId, Position.CENTRAL);
                            timerBtn.setText(getResources().getString(R.string.record_stop));
                            timerBtn.setBackgroundDrawable(ThemeDrawables.createStateDrawable(drawables[0], draw[0]));
                            saveAfterLayout();
                        } else {
                            // A running slot asks for confirmation before stopping. Confirming
                            // clears the running mark, finishes the record through initRecordView
                            // and saves.
                            final Dialog[] dialogs = new Dialog[1];
                            dialogs[0] = DialogHelper.showIosListDialog(RecordEditAct.this, new int[][]{
                                    {R.string.record_stop},
                                    {R.string.cancel}
                            }, new AdapterView.OnItemClickListener[]{
                                    new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            AppMain.getInstance().getStatCollector().logEvent("UI.Click.Select.RecordEditAct." +
                                                    RecordUtils.RecordNames.recordTypeName(recordType) + ".CenterTicker.Pop.Stop");
                                            dialogs[0].cancel();
                                            goingRecordTypes.remove(getString(recordType));
                                            SettingsStore.getInstance().setStringSet("GOING_RECORD_TYPE", goingRecordTypes);
                                            initRecordView();
                                            saveAfterLayout();
                                        }
                                    },
                                    new AdapterView.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                            AppMain.getInstance().getStatCollector().logEvent("UI.Click.Select.RecordEditAct." +
                                                    RecordUtils.RecordNames.recordTypeName(recordType) + ".CenterTicker.Pop.Cancel");
                                            dialogs[0].cancel();
                                        }
                                    }
                            });
                        }
                        break;
                }

            }
        });

    }

    /**初始化左右侧选择、时长和数量控件*/
    private void setupRecordViews() {
        // 设置左右侧选择
        UIRadioGroup urg = (UIRadioGroup) findViewById(R.id.radioGroup);
        // The side selector shows the saved side. Nursing and pumping without one default to left
        // and write 0 into unitSide; other types hide the selector.
        if(currentRecord.unitSide == 0) {
            urg.check(R.id.radioI);
        } else if(currentRecord.unitSide == 1) {
            urg.check(R.id.radioII);
        } else if(currentRecord.recordType == RecordType.RECORD_NURSING || currentRecord.recordType == RecordType.RECORD_PUMPING) {
            currentRecord.unitSide = 0;
            urg.check(R.id.radioI);
        } else {
            urg.setVisibility(View.INVISIBLE);
        }
        // Picking a side stores it as the last nursing or pumping side and as the record's
        // unitSide.
        urg.addListener(new UIRadioGroup.SelectionListener() {
            @Override
            public void onSelected(int rId) {
                switch (rId) {
                    case R.id.radioI:
                        AppMain.getInstance().getStatCollector().collect("UI.Click.Select.RecordEditAct." +
                                RecordUtils.RecordNames.recordTypeName(recordType) + ".Left");

                        if(currentRecord.recordType == RecordType.RECORD_NURSING) {
                            saveNursingSide(0);
                        }
                        if(currentRecord.recordType == RecordType.RECORD_PUMPING) {
                            savePumpingSide(0);
                        }

                        currentRecord.unitSide = 0;
                        break;
                    case R.id.radioII:
                        AppMain.getInstance().getStatCollector().collect("UI.Click.Select.RecordEditAct." +
                                RecordUtils.RecordNames.recordTypeName(recordType) + ".Right");

                        if(currentRecord.recordType == RecordType.RECORD_NURSING) {
                            saveNursingSide(1);
                        }
                        if(currentRecord.recordType == RecordType.RECORD_PUMPING) {
                            savePumpingSide(1);
                        }
                        currentRecord.unitSide = 1;
                        break;
                    default:
                }
            }
        });

        // 设置左右时间和总和时间
        if(currentRecord.recordType == RecordType.RECORD_NURSING) {
            // Nursing shows each side's minutes and their sum, with tappable rows for editing.
            final TextView leftTimeTv = (TextView)findViewById(R.id.done_left_fl_text);
            final TextView rightTimeTv = (TextView)findViewById(R.id.done_right_fl_text);
            final TextView totalTimeTv = (TextView)findViewById(R.id.done_time_sum);

            ((View)leftTimeTv.getParent()).setBackgroundDrawable(
                    ThemeDrawables.createStateColorDrawable(ThemeDrawables.ThemeColors.getColorNinth(), Color.TRANSPARENT));
            ((View)rightTimeTv.getParent()).setBackgroundDrawable(
                    ThemeDrawables.createStateColorDrawable(ThemeDrawables.ThemeColors.getColorNinth(), Color.TRANSPARENT));

            // Durations are floored to whole minutes per side: "150000#30000" shows 2 and 0
            // minutes.
            String[] result = durationSum.split("#");
            int left = Integer.parseInt(result[0])/60000;
            int right = Integer.parseInt(result[1])/60000;
            String tL;
            String tR;
            String tLR;
            if(left > 1) {
                tL = getResources().getString(R.string.time_plural_minute);
            } else if(left == 1){
                tL = getResources().getString(R.string.time_minute);
            } else {
                tL = getResources().getString(R.string.time_minute_less);
            }
            if(right > 1) {
                tR = getResources().getString(R.string.time_plural_minute);
            } else if(right == 1){
                tR = getResources().getString(R.string.time_minute);
            } else {
                tR = getResources().getString(R.string.time_minute_less);
            }
            if(left+right > 1) {
                tLR = getResources().getString(R.string.time_plural_minute);
            } else if(left+right == 1){
                tLR = getResources().getString(R.string.time_minute);
            } else {
                tLR = getResources().getString(R.string.time_minute_less);
            }
            leftTimeTv.setText(String.format(getString(R.string.record_use_time_fmt),
                    left == 0 ? "" : String.valueOf(left), tL));
            rightTimeTv.setText(String.format(getString(R.string.record_use_time_fmt),
                    right == 0 ? "" : String.valueOf(right), tR));
            totalTimeTv.setText(String.format(getString(R.string.record_use_time_fmt),
                    left+right == 0 ? "" : String.valueOf(left+right), tLR));
            // Tapping a side reads its current minutes back from the shown text, opens a number
            // picker, and writes the pick into that side.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int oldV = 0;
                    if(view.getId() == R.id.done_left_fl) {
                        AppMain.getInstance().getStatCollector().collect("UI.Click.Select.RecordEditAct." +
                                RecordUtils.RecordNames.recordTypeName(recordType) + ".Left.Pop");

                        String s = leftTimeTv.getText().toString();
                        // A text holding the time_minute_less string reads as 0.
                        if(s.contains(getResources().getString(R.string.time_minute_less))) {
                            oldV = 0;
                        } else if(s.contains("minute")) {
                            // A text containing "minute" is read from the part before its first
                            // space: "15 minutes" gives 15.
                            oldV = Integer.valueOf(s.split(" ")[0]);
                        } else {
                            // Any other text drops its last two characters before parsing: "15ab"
                            // gives 15.
                            oldV = Integer.parseInt(s.substring(0, s.length()-2));
                        }
                    } else {
                        AppMain.getInstance().getStatCollector().collect("UI.Click.Select.RecordEditAct." +
                                RecordUtils.RecordNames.recordTypeName(recordType) + ".Right.Pop");
                        String s = rightTimeTv.getText().toString();
                        if(s.contains(getResources().getString(R.string.time_minute_less))) {
                            oldV = 0;
                        } else if(s.contains("minute")) {
                            oldV = Integer.valueOf(s.split(" ")[0]);
                        } else {
                            oldV = Integer.parseInt(s.substring(0, s.length() - 2));
                        }
                    }
                    DialogHelper.showSingleFloatPicker(RecordEditAct.this, oldV,
                            "UI.Click.Select.RecordEditAct." +
                                    RecordUtils.RecordNames.recordTypeName(recordType) + ".Right.Pop",
                            new UIPickerView.FloatListener() {
                        @Override
                        public void onFloatSelected(float val) {
                            int leftt = 0;
                            int rightt = 0;

                            switch (view.getId()) {
                                case R.id.done_left_fl:
                                    // The cast applies to val before the multiplication, so a pick
                                    // of 12.7 stores 12 minutes, 720,000 ms.
                                    leftt = (int)val*60*1000;
                                    // The other side keeps its stored milliseconds.
                                    rightt = Integer.parseInt(durationSum.split("#")[1]);
                                    durationSum = leftt+"#"+rightt;
                                    currentRecord.lrDuration = leftt+"#"+rightt;
                                    String t;
                                    if((int)val > 1) {
                                        t = getResources().getString(R.string.time_plural_minute);
                                    } else if((int)val == 1) {
                                        t = getResources().getString(R.string.time_minute);
                                    } else {
                                        t = getResources().getString(R.string.time_minute_less);
                                    }
                                    leftTimeTv.setText(String.format(getString(R.string.record_use_time_fmt),
                                            (int)val == 0 ? "" : String.valueOf((int)val), t));
                                    break;
                                case R.id.done_right_fl:
                                    leftt = Integer.parseInt(durationSum.split("#")[0]);
                                    rightt = (int)val*60*1000;
                                    durationSum = leftt +"#"+rightt;
                                    currentRecord.lrDuration = leftt +"#"+rightt;
                                    String tt;
                                    if((int)val > 1) {
                                        tt = getResources().getString(R.string.time_plural_minute);
                                    } else if((int)val == 1) {
                                        tt = getResources().getString(R.string.time_minute);
                                    }  else {
                                        tt = getResources().getString(R.string.time_minute_less);
                                    }
                                    rightTimeTv.setText(String.format(getString(R.string.record_use_time_fmt),
                                            (int)val == 0 ? "" : String.valueOf((int)val), tt));
                                    break;
                                default:
                            }
                            int leftAndRight = 0;
                            // The total is the sum of both sides floored to whole minutes.
                            leftAndRight = (leftt+rightt)/60000;
                            String tLR;
                            if(leftAndRight > 1) {
                                tLR = getResources().getString(R.string.time_plural_minute);
                            } else if(leftAndRight == 1) {
                                tLR = getResources().getString(R.string.time_minute);
                            } else {
                                tLR = getResources().getString(R.string.time_minute_less);
                            }
                            totalTimeTv.setText(String.format(getString(R.string.record_use_time_fmt),
                                    leftAndRight == 0 ? "" : String.valueOf(leftAndRight), tLR));

                            // When the sides no longer fit between start and end, advanceTime
                            // widens the span.
                            advanceTime(leftt, rightt);
                        }
                    });
                }
            };
            findViewById(R.id.done_left_fl).setOnClickListener(onClickListener);
            findViewById(R.id.done_right_fl).setOnClickListener(onClickListener);
        }
        // Pumping shows time and amount per side, each tappable, plus a total of both.
        if(currentRecord.recordType == RecordType.RECORD_PUMPING) {
            // amounts is reloaded from the record; a "0#0" pair is filled from the total on the
            // side in unitSide, as in onCreate.
            amounts = currentRecord.lrValue;
            if(currentRecord.lrValue.equals("0#0")) {
                if(currentRecord.unitSide == 0) {
                    if(currentRecord.value > 0) {
                        amounts = currentRecord.value+"#0";
                    }
                } else {
                    if(currentRecord.value > 0) {
                        amounts = "0#"+currentRecord.value;
                    }
                }
                currentRecord.lrValue = amounts;
            }
            final TextView leftTimeTv = (TextView)findViewById(R.id.done_left_fl_time);
            final TextView leftValueTv = (TextView)findViewById(R.id.done_left_fl_value);
            final TextView rightTimeTv = (TextView)findViewById(R.id.done_right_fl_time);
            final TextView rightValueTv = (TextView)findViewById(R.id.done_right_fl_value);
            final TextView totalTimeTv = (TextView)findViewById(R.id.done_time_sum);

            leftTimeTv.setBackgroundDrawable(
                    ThemeDrawables.createStateColorDrawable(ThemeDrawables.ThemeColors.getColorNinth(), Color.TRANSPARENT));
            rightTimeTv.setBackgroundDrawable(
                    ThemeDrawables.createStateColorDrawable(ThemeDrawables.ThemeColors.getColorNinth(), Color.TRANSPARENT));
            leftValueTv.setBackgroundDrawable(
                    ThemeDrawables.createStateColorDrawable(ThemeDrawables.ThemeColors.getColorNinth(), Color.TRANSPARENT));
            rightValueTv.setBackgroundDrawable(
                    ThemeDrawables.createStateColorDrawable(ThemeDrawables.ThemeColors.getColorNinth(), Color.TRANSPARENT));

            // Minutes are floored per side, as for nursing.
            String[] result = durationSum.split("#");
            int left = Integer.parseInt(result[0])/60000;
            int right = Integer.parseInt(result[1])/60000;

            String[] vresult = amounts.split("#");
            float valueLeftFloat = Float.parseFloat(vresult[0]);
            float valueRightFloat = Float.parseFloat(vresult[1]);

            String tL;
            String tR;
            String tLR;
            if(left > 1) {
                tL = getResources().getString(R.string.time_plural_minute);
            } else if(left == 1){
                tL = getResources().getString(R.string.time_minute);
            } else {
                tL = getResources().getString(R.string.time_minute_less);
            }
            if(right > 1) {
                tR = getResources().getString(R.string.time_plural_minute);
            } else if(right == 1){
                tR = getResources().getString(R.string.time_minute);
            } else {
                tR = getResources().getString(R.string.time_minute_less);
            }
            if(left+right > 1) {
                tLR = getResources().getString(R.string.time_plural_minute);
            } else if(left+right == 1){
                tLR = getResources().getString(R.string.time_minute);
            } else {
                tLR = getResources().getString(R.string.time_minute_less);
            }
            String valueLeft =  UnitConverter.formatMeasurement(this,
                    currentRecord.recordType, valueLeftFloat);
            String valueRight =  UnitConverter.formatMeasurement(this,
                    currentRecord.recordType, valueRightFloat);
            // The total row shows the minutes text, four spaces, and the summed amount in the
            // user's unit.
            tLR = tLR + "    " + UnitConverter.formatMeasurement(this,
                    currentRecord.recordType, valueLeftFloat + valueRightFloat);
            leftTimeTv.setText(String.format(getString(R.string.record_use_time_fmt),
                    left == 0 ? "" : String.valueOf(left), tL));
            leftValueTv.setText(valueLeft);
            rightTimeTv.setText(String.format(getString(R.string.record_use_time_fmt),
                    right == 0 ? "" : String.valueOf(right), tR));
            rightValueTv.setText(valueRight);
            totalTimeTv.setText(String.format(getString(R.string.record_use_time_fmt),
                    left+right == 0 ? "" : String.valueOf(left+right), tLR));
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String s = "";
                    int oldV = 0;
                    // -1 marks a time tile; the value tiles replace it with the side's amount.
                    float oldValue = -1.0f;
                    if(view.getId() == R.id.done_left_fl_time) {
                        AppMain.getInstance().getStatCollector().collect("UI.Click.Select.RecordEditAct." +
                                RecordUtils.RecordNames.recordTypeName(recordType) + ".LeftTime.Pop");
                        EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_LeftTime_Pop");

                        s = leftTimeTv.getText().toString();
                        if(s.contains(getResources().getString(R.string.time_minute_less))) {
                            oldV = 0;
                        } else if(s.contains("minute")) {
                            oldV = Integer.valueOf(s.split(" ")[0]);
                        } else {
                            oldV = Integer.parseInt(s.substring(0, s.length()-2));
                        }
                    } else if(view.getId() == R.id.done_left_fl_value) {
                        AppMain.getInstance().getStatCollector().collect("UI.Click.Select.RecordEditAct." +
                                RecordUtils.RecordNames.recordTypeName(recordType) + ".LeftValue.Pop");
                        EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_LeftValue_Pop");

                        String[] result = amounts.split("#");
                        oldValue = Float.parseFloat(result[0]);
                        // dataKind records the value side so a refused pick, or a request 1002
                        // result, reopens the same tile.
                        dataKind = 1;
                    } else if(view.getId() == R.id.done_right_fl_time) {
                        AppMain.getInstance().getStatCollector().collect("UI.Click.Select.RecordEditAct." +
                                RecordUtils.RecordNames.recordTypeName(recordType) + ".RightTime.Pop");
                        EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_RightTime_Pop");

                        s = rightTimeTv.getText().toString();
                        if(s.contains(getResources().getString(R.string.time_minute_less))) {
                            oldV = 0;
                        } else if(s.contains("minute")) {
                            oldV = Integer.valueOf(s.split(" ")[0]);
                        } else {
                            oldV = Integer.parseInt(s.substring(0, s.length() - 2));
                        }
                    } else {
                        AppMain.getInstance().getStatCollector().collect("UI.Click.Select.RecordEditAct." +
                                RecordUtils.RecordNames.recordTypeName(recordType) + ".RightValue.Pop");
                        EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_RightValue_Pop");

                        String[] result = amounts.split("#");
                        oldValue = Float.parseFloat(result[1]);
                        dataKind = 2;
                    }
                    // Time tiles open the minutes picker; value tiles open the volume picker.
                    if(oldValue == -1) {
                        DialogHelper.showSingleFloatPicker(RecordEditAct.this, oldV,
                                "UI.Click.Select.RecordEditAct." + RecordUtils.RecordNames.
                                        recordTypeName(recordType) + ".Time.Pop",
                                new UIPickerView.FloatListener() {
                                    @Override
                                    public void onFloatSelected(float val) {
                                        int leftt = 0;
                                        int rightt = 0;

                                        switch (view.getId()) {
                                            case R.id.done_left_fl_time:
                                                // As for nursing, the cast keeps whole minutes: 12.7
                                                // becomes 720,000 ms.
                                                leftt = (int)val*60*1000;
                                                rightt = Integer.parseInt(durationSum.split("#")[1]);
                                                durationSum = leftt+"#"+rightt;
                                                currentRecord.lrDuration = leftt+"#"+rightt;
                                                String t;
                                                if((int)val > 1) {
                                                    t = getResources().getString(R.string.time_plural_minute);
                                                } else if((int)val == 1) {
                                                    t = getResources().getString(R.string.time_minute);
                                                } else {
                                                    t = getResources().getString(R.string.time_minute_less);
                                                }
                                                leftTimeTv.setText(String.format
                                                        (getString(R.string.record_use_time_fmt),
                                                (int)val == 0 ? "" : String.valueOf((int)val), t));
                                                break;
                                            case R.id.done_right_fl_time:
                                                leftt = Integer.parseInt(durationSum.split("#")[0]);
                                                rightt = (int)val*60*1000;
                                                durationSum = leftt +"#"+rightt;
                                                currentRecord.lrDuration = leftt +"#"+rightt;
                                                String tt;
                                                if((int)val > 1) {
                                                    tt = getResources().getString(R.string.time_plural_minute);
                                                } else if((int)val == 1) {
                                                    tt = getResources().getString(R.string.time_minute);
                                                }  else {
                                                    tt = getResources().getString(R.string.time_minute_less);
                                                }
                                                rightTimeTv.setText(String.format
                                                        (getString(R.string.record_use_time_fmt),
                                                (int)val == 0 ? "" : String.valueOf((int)val), tt));
                                                break;
                                            default:
                                        }
                                        int leftAndRight = (leftt+rightt)/60000;
                                        String tLR;
                                        if(leftAndRight > 1) {
                                            tLR = getResources()
                                                    .getString(R.string.time_plural_minute);
                                        } else if(leftAndRight == 1) {
                                            tLR = getResources().getString(R.string.time_minute);
                                        } else {
                                            tLR = getResources().getString(R.string.time_minute_less);
                                        }
                                        // The total line keeps the current summed amount after the
                                        // time change.
                                        String[] values = amounts.split("#");
                                        float lv = Float.parseFloat(values[0]);
                                        float rv = Float.parseFloat(values[1]);
                                        String sumV = UnitConverter.formatMeasurement(
                                                RecordEditAct.this,
                                                currentRecord.recordType, lv+rv);
                                        totalTimeTv.setText(String.format
                                                        (getString(R.string.record_use_time_fmt),
                                                leftAndRight == 0 ? "" : String.valueOf(leftAndRight), tLR) +
                                                "    " + sumV);

                                        // A side time that no longer fits widens the span through
                                        // advanceTime.
                                        advanceTime(leftt, rightt);
                                    }
                                });
                    } else {
                        // The picker works in the user's liquid unit, converting the stored value
                        // with fluidOzFromMl when the unit setting maps to OZ.
                        UnitConverter.LiquidFoodUnit unit = UnitConverter.liquidUnitOf(
                                SettingsStore.getInstance().getInt(
                                        "KEY_LIQUID_FOOD_MEAS",
                                        0));
                        float convertedOld = oldValue;
                        if (unit == UnitConverter.LiquidFoodUnit.OZ) {
                            convertedOld = Float.valueOf(RecordUtils.createDecimalFormat(1)
                                    .format(UnitConverter.fluidOzFromMl(oldValue)));
                        }
                        DialogHelper.showVolumePicker(RecordEditAct.this, unit,
                                convertedOld,
                                "UI.Click.Select.RecordEditAct." + RecordUtils.
                                        RecordNames.recordTypeName(recordType) + ".Value.Pop.",
                                recordType, new UIPickerView.FloatListener() {
                                    @Override
                                    public void onFloatSelected(float val) {
                                        String f = RecordUtils.createDecimalFormat(1).format(val);
                                        f = f.replace(".0", "");
                                        float valuef = Float.parseFloat(f);
                                        float maxV = UnitConverter.maxValueFor(recordType);
                                        // A pick above the type's maximum after rounding shows the
                                        // limit and reopens the same side's tile.
                                        if (valuef - maxV > 0) {
                                            String mS = UnitConverter.formatMeasurement(
                                                    RecordEditAct.this,
                                                    currentRecord.recordType, maxV);
                                            Toast.makeText(RecordEditAct.this,
                                                    String.format(getString(R.string.meas_unit_limit_alert), mS),
                                                    Toast.LENGTH_SHORT).show();
                                            if (dataKind == 1) {
                                                findViewById(R.id.done_left_fl_value).performClick();
                                            } else if (dataKind == 2) {
                                                findViewById(R.id.done_right_fl_value).performClick();
                                            }
                                        } else {
                                            float otherValueFloat = 0;
                                            float valueFloat = 0;
                                            String[] result = amounts.split("#");

                                            // The tapped tile decides which half of amounts takes
                                            // the pick; the record's total becomes the sum of both
                                            // halves.
                                            switch (view.getId()) {
                                                case R.id.done_left_fl_value:
                                                    otherValueFloat = Float.parseFloat(result[1]);
                                                    valueFloat = val;
                                                    amounts = val + "#" + otherValueFloat;
                                                    currentRecord.lrValue = amounts;
                                                    currentRecord.value = val + otherValueFloat;
                                                    leftValueTv.setText(UnitConverter.formatMeasurement(
                                                            RecordEditAct.this,
                                                            currentRecord.recordType, val));
                                                    break;
                                                case R.id.done_right_fl_value:
                                                    otherValueFloat = Float.parseFloat(result[0]);
                                                    valueFloat = val;
                                                    amounts = otherValueFloat + "#" + val;
                                                    currentRecord.lrValue = amounts;
                                                    currentRecord.value = otherValueFloat + val;
                                                    rightValueTv.setText(UnitConverter.formatMeasurement(
                                                            RecordEditAct.this,
                                                            currentRecord.recordType, val));
                                                    break;
                                                default:
                                            }
                                            // The total minutes are recomputed from durationSum,
                                            // floored per side.
                                            String[] r = durationSum.split("#");
                                            int leftAndRight = Integer.parseInt(r[0]) / 60000 +
                                                    Integer.parseInt(r[1]) / 60000;
                                            String tLR;
                                            if (leftAndRight > 1) {
                                                tLR = getResources()
                                                        .getString(R.string.time_plural_minute);
                                            } else if (leftAndRight == 1) {
                                                tLR = getResources()
                                                        .getString(R.string.time_minute);
                                            } else {
                                                tLR = getResources()
                                                        .getString(R.string.time_minute_less);
                                            }
                                            totalTimeTv.setText(String.format
                                                            (getString(R.string.record_use_time_fmt),
                                                    leftAndRight == 0 ? "" : String.valueOf(leftAndRight), tLR) + "    " +
                                                    UnitConverter.formatMeasurement(
                                                            RecordEditAct.this,
                                                            currentRecord.recordType,
                                                            valueFloat + otherValueFloat));
                                            // This layout belongs to a finished record, so isDone
                                            // is true and nothing is saved here; onBackPressed
                                            // stores the change through saveRecord.
                                            if (isTimedType() && !isNewRecord && !currentRecord.isDone) {
                                                saveAfterLayout();
                                            }
                                        }
                                    }
                                });
                    }
                }
            };
            // All four tiles share one listener, which branches on the view id.
            findViewById(R.id.done_left_fl_time).setOnClickListener(onClickListener);
            findViewById(R.id.done_left_fl_value).setOnClickListener(onClickListener);
            findViewById(R.id.done_right_fl_time).setOnClickListener(onClickListener);
            findViewById(R.id.done_right_fl_value).setOnClickListener(onClickListener);
        }
    }

    private void clearPending() {
    }

}
