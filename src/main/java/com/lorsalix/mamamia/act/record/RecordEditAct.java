package com.lorsalix.mamamia.act.record;

import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.act.ImagePickAct;
import com.lorsalix.mamamia.broadcast.CallbackReceiver;
import com.lorsalix.mamamia.dialogs.DialogHelper;
import com.lorsalix.mamamia.dialogs.ThemeDrawables;
import com.lorsalix.mamamia.dialogs.UnitConverter;
import com.lorsalix.mamamia.service.TimeTickerService;
import com.lorsalix.mamamia.sync.EventTracker;
import com.lorsalix.mamamia.uiCustomVs.view.picker.UIPickerView;
import java.util.HashSet;
import java.util.Set;

/**
 * Edit screen for one baby record. Edits go to currentRecord while originalRecord keeps the values
 * the screen opened with.
 */
public class RecordEditAct extends ImagePickAct
{
    //
    // 存储Edit界面需要的变量
    //

    private RecordEditAct.TagAdapter        pickerHelper;

    private String          recordId;
    private boolean         isNewRecord;
    private String          babyId;
    private RecordUtils.Baby babyInfo;
    private int             recordType;
    private String          noteText;
    private String          tagValue;
    private Set<String>     goingRecordTypes;
    private long            startTime;
    private long            earliestAllowed;
    private long            endTime;
    private String          durationSum;
    private String          amounts;
    private boolean         isEditing;
    private String          logTag;



    private RecordUtils.BabyRecord  currentRecord;          // 当前的修改缓冲区
    private RecordUtils.BabyRecord  originalRecord;         // 最初的record内容

    private View                    contentView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;     // 窗口变化监听器

    private CallbackReceiver       timeTickReceiver;     // 更新Timer定时器


    private static byte dataKind;
    private boolean changed = false;

    private TimeTickerService   timeTicker;
    private ServiceConnection   serviceConnection;


    {
        // Both start as "0#0" until a record supplies its own value.
        durationSum = "0#0";
        amounts = "0#0";
        // -1 means no end time; bindDateTimeViews falls back to startTime when it sees -1 on the
        // record.
        endTime = -1L;
        // If the setting has never been stored, this is an empty set.
        goingRecordTypes = SettingsStore.getInstance().getStringSet("GOING_RECORD_TYPE", new HashSet<String>());
        // Long.MAX_VALUE is above every real timestamp, so any time compared against it is the
        // smaller one.
        earliestAllowed = Long.MAX_VALUE;
    }

    /**
     * Binds the height row. The stored value is in centimetres; the picker shows the unit chosen
     * in KEY_HEIGHT_MEAS, where a missing setting reads as 0.
     */
    private void bindHeightValue( )
    {
        SettingsStore settingsStore = SettingsStore.getInstance();
        final UnitConverter.HeightUnit unit = UnitConverter.heightUnitOf(settingsStore.getInt("KEY_HEIGHT_MEAS", 0));

        // -1 marks an unset value, and the picker then starts at 50. The one-element array lets
        // the listeners below replace the value a final local holds, so the next open starts from
        // the last pick.
        final float[] tmpArr = {currentRecord.value == -1? 50: currentRecord.value};

        // The default goes into both records, so the default alone is not a difference between the
        // edit buffer and the original.
        if (currentRecord.value == -1) {
            currentRecord.value = tmpArr[0];
            originalRecord.value = tmpArr[0];
        }

        // Layouts without a value row skip all binding here, including the title.
        final TextView valueTxt = (TextView) findViewById(R.id.value);
        if (valueTxt != null) {
            valueTxt.setText(UnitConverter.formatMeasurement(this, currentRecord));

            ((ViewGroup)valueTxt.getParent()).getChildAt(0).setBackgroundDrawable(
                    ThemeDrawables.createStateColorDrawable(ThemeDrawables.ThemeColors.getColorNinth(), 0));
            ((ViewGroup)valueTxt.getParent()).getChildAt(0).setOnClickListener(new View.OnClickListener() {
                // The click target is the first child of the value text's parent, not the text
                // itself.
                @Override
                public void onClick(View v) {
                    AppMain.getInstance().getStatCollector().addEvent("UI.Click.RecordEditAct."+ RecordUtils.RecordNames.recordTypeName(recordType) +".Value.Pop");
                    EventTracker.onEvent(RecordEditAct.this,"RecordEditAct_RecType_Value_Pop");
                    float inputVal;
                    // The picker receives the value in the display unit, rounded with
                    // createDecimalFormat(1); the stored value stays in centimetres.
                    inputVal = tmpArr[0];
                    if (unit == UnitConverter.HeightUnit.INCH) {
                        inputVal = Float.valueOf(RecordUtils.createDecimalFormat(1).format(UnitConverter.inchFromCm(inputVal)));
                    }
                    DialogHelper.showHeightPicker( RecordEditAct.this, unit,inputVal,
                            "UI.Click.Select.RecordEditAct."+ RecordUtils.RecordNames.recordTypeName(recordType) + ".Value.Pop.", recordType, new UIPickerView.FloatListener() {
                        @Override
                        public void onFloatSelected(float val) {
                            // The limit test uses the rounded text with ".0" removed, so "120.0"
                            // is compared as 120. The unrounded val is what gets stored below.
                            float value2check = Float.parseFloat(RecordUtils.createDecimalFormat(1).format(val).replace(".0",""));
                            float maxlimit = UnitConverter.maxValueFor(recordType);
                            if ((value2check - maxlimit) > 0) {
                                // formatMeasurement formats a record rather than a number, so the
                                // limit is written into the buffer only long enough to format it,
                                // and the old value is then put back.
                                final float tmp = currentRecord.value;
                                currentRecord.value = maxlimit;

                                String maxDis = UnitConverter.formatMeasurement(RecordEditAct.this, currentRecord) ;
                                // After the toast the picker is opened again by clicking the same
                                // row, so the user picks again instead of having the value
                                // clamped.
                                Toast.makeText(RecordEditAct.this,String.format(getString(R.string.meas_unit_limit_alert), maxDis),Toast.LENGTH_SHORT).show();
                                currentRecord.value = tmp;
                                ((ViewGroup)valueTxt.getParent()).getChildAt(0).performClick();
                            } else {
                                // Updating tmpArr as well makes the next open start from this
                                // pick.
                                currentRecord.value = tmpArr[0] = val;
                                valueTxt.setText(UnitConverter.formatMeasurement(RecordEditAct.this, currentRecord));
                            }
                        }
                    });
                }
            });

            TextView valueTitle = (TextView) findViewById(R.id.valueTitle);
            if (valueTitle != null) {
                valueTitle.setVisibility(View.VISIBLE);
                valueTitle.setText(getResources().getString(R.string.record_value_name_height));
            }
        }
    }

    /**
     * Binds the weight row in the same way as height. The stored value is in kilograms, an unset
     * value starts at 5, and pounds are shown when KEY_WEIGHT_MEAS selects LBS.
     */
    private void bindWeightValue( )
    {
        SettingsStore settingsStore = SettingsStore.getInstance();
        final UnitConverter.WeightUnit unit = UnitConverter.weightUnitOf(settingsStore.getInt("KEY_WEIGHT_MEAS", 0));

        final float[] tmpArr = {currentRecord.value == -1? 5: currentRecord.value};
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
                        inputVal = Float.valueOf(RecordUtils.createDecimalFormat(1).format(UnitConverter.lbsFromKg(inputVal)));
                    }
                    DialogHelper.showWeightPicker( RecordEditAct.this, unit,inputVal,
                            "UI.Click.Select.RecordEditAct."+ RecordUtils.RecordNames.recordTypeName(recordType) + ".Value.Pop.", recordType, new UIPickerView.FloatListener() {
                        @Override
                        public void onFloatSelected(float val) {
                            // Same check as for height: the rounded value is tested, the unrounded
                            // one is stored.
                            float maxlimit = UnitConverter.maxValueFor(recordType);
                            float value2check = Float.parseFloat(RecordUtils.createDecimalFormat(1).format(val).replace(".0",""));

                            if ((value2check - maxlimit) > 0) {
                                final float tmp = currentRecord.value;
                                currentRecord.value = maxlimit;

                                String maxDis = UnitConverter.formatMeasurement(RecordEditAct.this, currentRecord) ;
                                Toast.makeText(RecordEditAct.this,String.format(getString(R.string.meas_unit_limit_alert), maxDis),Toast.LENGTH_SHORT).show();
                                currentRecord.value = tmp;
                                ((ViewGroup)valueTxt.getParent()).getChildAt(0).performClick();
                            } else {
                                currentRecord.value = tmpArr[0] = val;
                                valueTxt.setText(UnitConverter.formatMeasurement(RecordEditAct.this, currentRecord));
                            }
                        }
                    });
                }
            });

            TextView valueTitle = (TextView) findViewById(R.id.valueTitle);
            if (valueTitle != null) {
                valueTitle.setVisibility(View.VISIBLE);
                valueTitle.setText(getResources().getString(R.string.record_value_name_weight));
            }
        }
    }

    /**
     * Binds the circumference row. The value is stored in centimetres, an unset value starts at
     * 50, and inches are shown when KEY_CIRCUMFERENCE_MEAS selects INCH.
     */
    private void bindCircumferenceValue( )
    {
        SettingsStore settingsStore = SettingsStore.getInstance();
        final UnitConverter.CircumferenceUnit unit = UnitConverter.circumferenceUnitOf(settingsStore.getInt("KEY_CIRCUMFERENCE_MEAS", 0));

        final float[] tmpArr = {currentRecord.value == -1? 50: currentRecord.value};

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
                    if (unit == UnitConverter.CircumferenceUnit.INCH) {
                        inputVal = Float.valueOf(RecordUtils.createDecimalFormat(1).format(UnitConverter.inchFromCm(inputVal)));
                    }
                    DialogHelper.showLengthPicker( RecordEditAct.this, unit,inputVal,
                            "UI.Click.Select.RecordEditAct."+ RecordUtils.RecordNames.recordTypeName(recordType) + ".Value.Pop.", recordType, new UIPickerView.FloatListener() {
                        @Override
                        public void onFloatSelected(float val) {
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
                                currentRecord.value = tmpArr[0] = val;
                                valueTxt.setText(UnitConverter.formatMeasurement(RecordEditAct.this, currentRecord));
                            }
                        }
                    });
                }
            });

            TextView valueTitle = (TextView) findViewById(R.id.valueTitle);
            if (valueTitle != null) {
                valueTitle.setVisibility(View.VISIBLE);
                valueTitle.setText(getResources().getString(R.string.record_value_name_cir));
            }
        }
    }

    /**
     * Binds the solid food amount. The value is stored in grams, an unset value starts at 50, and
     * ounces are shown when KEY_SOLID_FOOD_MEAS selects OZ.
     */
    private void bindSolidFoodValue( )
    {
        SettingsStore settingsStore = SettingsStore.getInstance();
        final UnitConverter.SolidFoodUnit unit = UnitConverter.solidUnitOf(settingsStore.getInt("KEY_SOLID_FOOD_MEAS", 0));

        final float[] tmpArr = {currentRecord.value == -1? 50: currentRecord.value};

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
                    if (unit == UnitConverter.SolidFoodUnit.OZ) {
                        inputVal = Float.valueOf(RecordUtils.createDecimalFormat(1).format(UnitConverter.ozFromGrams(inputVal)));
                    }
                    DialogHelper.showSolidWeightPicker( RecordEditAct.this, unit,inputVal,
                                                        "UI.Click.Select.RecordEditAct."+ RecordUtils.RecordNames.recordTypeName(recordType) + ".Value.Pop.", recordType, new UIPickerView.FloatListener() {
                        @Override
                        public void onFloatSelected(float val) {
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
                                currentRecord.value = tmpArr[0] = val;
                                valueTxt.setText(UnitConverter.formatMeasurement(RecordEditAct.this, currentRecord));
                            }
                        }
                    });
                }
            });

            TextView valueTitle = (TextView)findViewById(R.id.valueTitle);
            if (valueTitle != null) {
                valueTitle.setVisibility(View.VISIBLE);
                valueTitle.setText(getResources().getString(R.string.record_value_name_appetite));
            }
        }
    }

    /**
     * Binds the liquid food amount. The value is stored in millilitres, an unset value starts at
     * 50, and fluid ounces are shown when KEY_LIQUID_FOOD_MEAS selects OZ.
     */
    private void bindLiquidFoodValue( )
    {
        SettingsStore settingsStore = SettingsStore.getInstance();
        final UnitConverter.LiquidFoodUnit unit = UnitConverter.liquidUnitOf(settingsStore.getInt("KEY_LIQUID_FOOD_MEAS", 0));

        final float[] tmpArr = {currentRecord.value == -1? 50: currentRecord.value};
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
                    if (unit == UnitConverter.LiquidFoodUnit.OZ) {
                        inputVal = Float.valueOf(RecordUtils.createDecimalFormat(1).format(UnitConverter.fluidOzFromMl(inputVal)));
                    }
                    DialogHelper.showVolumePicker( RecordEditAct.this, unit,inputVal,
                                                    "UI.Click.Select.RecordEditAct."+ RecordUtils.RecordNames.recordTypeName(recordType) + ".Value.Pop.", recordType, new UIPickerView.FloatListener() {
                        @Override
                        public void onFloatSelected(float val) {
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
                                currentRecord.value = tmpArr[0] = val;
                                valueTxt.setText(UnitConverter.formatMeasurement(RecordEditAct.this, currentRecord));

                                // Only here does a pick trigger saveAfterLayout, and only for an
                                // existing timed record that is still running; new or finished
                                // records wait for the normal save.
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


            // Only bottle records show the value title; other liquid types leave it as the layout
            // has it.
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
     * Binds the start and end rows. Both pickers reject a day before the birth day and any time
     * later than now, and reopen themselves after the toast.
     */
    private void bindDateTimeViews( )
    {
        final TextView dateAndTimeI = (TextView) findViewById(R.id.dateAndTimeI);
        TextView dateAndTimeITxt = (TextView) findViewById(R.id.dateAndTimeITxt);
        final TextView dateAndTimeII = (TextView) findViewById(R.id.dateAndTimeII);

        if (dateAndTimeI != null) {
            // A running timed record keeps its start time fixed
            if (!isTimedType() || currentRecord.isDone) {
                ((ViewGroup)dateAndTimeI.getParent().getParent()).getChildAt(0).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppMain.getInstance().getStatCollector().addEvent("UI.Click.RecordEditAct."+ RecordUtils.RecordNames.recordTypeName(recordType) +".StartTime.Pop");
                        EventTracker.onEvent(RecordEditAct.this,"RecordEditAct_RecType_StartTime_Pop");
                        DialogHelper.showTabDateTimePicker( RecordEditAct.this, startTime, "UI.Click.Select.RecordEditAct."+ RecordUtils.RecordNames.recordTypeName(recordType) + ".StartTime.Pop.", false, new UIPickerView.TimeListener() {
                            @Override
                            public void onTimeSelected(long time) {
                                // Compare calendar days in UTC+8
                                if ( ( babyInfo.birthTime + 28800000L ) / 86400000L > ( 28800000L + time ) / 86400000L ) {
                                    // Offsetting both values by 28,800,000 ms (8 h) and dividing
                                    // by 86,400,000 ms (one day) gives day numbers. For example,
                                    // birthTime 90,000,000 gives day 1, and a picked time of
                                    // 60,000,000 also gives day 1, so it is accepted even though
                                    // it is earlier than birthTime.
                                    Toast.makeText(RecordEditAct.this, String.format(getString(R.string.warning_tick_timer_fmt),getString(R.string.time_picker_begin)), Toast.LENGTH_SHORT).show();
                                    ((ViewGroup)dateAndTimeI.getParent().getParent()).getChildAt(0).performClick();
                                } else if (time > System.currentTimeMillis()) {
                                    Toast.makeText(RecordEditAct.this, getString(R.string.time_picker_alert), Toast.LENGTH_SHORT).show();
                                    ((ViewGroup)dateAndTimeI.getParent().getParent()).getChildAt(0).performClick();
                                } else {
                                    setEndTime(time);
                                }
                            }
                        });
                    }
                });
                ((ViewGroup)dateAndTimeI.getParent().getParent()).getChildAt(0).setBackgroundDrawable(
                        ThemeDrawables.createStateColorDrawable(ThemeDrawables.ThemeColors.getColorNinth(), 0));
            }
            // The start time is shown even when the row is not clickable.
            dateAndTimeI.setText(RecordUtils.formatDateTime(this, startTime));
        }

        if (dateAndTimeII != null) {
            AppMain.getInstance().getStatCollector().addEvent("UI.Click.RecordEditAct."+ RecordUtils.RecordNames.recordTypeName(recordType) +".EndTime.Pop");
            EventTracker.onEvent(RecordEditAct.this,"RecordEditAct_RecType_EndTime_Pop");
            ((ViewGroup)dateAndTimeII.getParent().getParent()).getChildAt(0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogHelper.showTabDateTimePicker( RecordEditAct.this, endTime, "UI.Click.Select.RecordEditAct."+ RecordUtils.RecordNames.recordTypeName(recordType) + ".EndTime.Pop.", false, new UIPickerView.TimeListener() {
                        @Override
                        public void onTimeSelected(long time) {
                            // This is the same birth-day check as for the start picker, with the
                            // end label in the message.
                            if ( ( babyInfo.birthTime + 28800000L ) / 86400000L > ( 28800000L + time ) / 86400000L ) {
                                Toast.makeText(RecordEditAct.this, String.format(getString(R.string.warning_tick_timer_fmt),getString(R.string.time_picker_end)), Toast.LENGTH_SHORT).show();
                                ((ViewGroup)dateAndTimeII.getParent().getParent()).getChildAt(0).performClick();
                            } else if (time > System.currentTimeMillis()) {
                                Toast.makeText(RecordEditAct.this, getString(R.string.time_picker_alert), Toast.LENGTH_SHORT).show();
                                ((ViewGroup)dateAndTimeII.getParent().getParent()).getChildAt(0).performClick();
                            } else {
                                setStartTime(time);
                            }
                        }
                    });
                }
            });
            ((ViewGroup)dateAndTimeII.getParent().getParent()).getChildAt(0).setBackgroundDrawable(
                    ThemeDrawables.createStateColorDrawable(ThemeDrawables.ThemeColors.getColorNinth(), 0));

            // A missing or unset end falls back to the start, so the duration reads as zero
            // minutes.
            if (currentRecord == null || currentRecord.endTime == -1) {
                endTime = startTime;
            } else {
                endTime = currentRecord.endTime;
            }
            dateAndTimeII.setText(RecordUtils.formatDateTime(this, endTime));
            // Each timestamp is cut to whole minutes before subtracting. A start at 10:00:59 and
            // an end at 10:01:00 give 1, while 10:00:00 to 10:00:59 gives 0.
            int diff = (int)(endTime / 60000L - startTime / 60000L);
            TextView active_time_sum = (TextView) findViewById(R.id.done_time_sum);
            int tmpId;
            String tmpStr;
            // Any diff below 1, including a negative one, uses time_minute_less; only 0 leaves the
            // number blank.
            if (diff > 1) tmpId = R.string.time_plural_minute;
            else if(diff == 1) tmpId = R.string.time_minute;
            else tmpId = R.string.time_minute_less;

            tmpStr = getString(tmpId);

            active_time_sum.setText(String.format(getString(R.string.record_use_time_fmt),diff == 0? "": String.valueOf(diff),tmpStr));
        }
        // Timed records label the first row as the begin time.
        if (isTimedType()) {
            dateAndTimeITxt.setText(R.string.record_begin);
        }
    }

    /**
     * TIME_TICK is sent once a minute and can only be received by a receiver registered in code.
     * Each tick moves startTime to the current time and redraws the start row.
     */
    private void registerTimeTicker() {
        // Calling this again without unregisterTimeTicker replaces the field, and the earlier
        // receiver can then no longer be unregistered.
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
        IntentFilter filter = new IntentFilter("android.intent.action.TIME_TICK");
        registerReceiver( timeTickReceiver, filter);
    }

    /**
     * The null check makes repeated calls harmless; unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    private void unregisterTimeTicker() {
        if (timeTickReceiver != null) {
            unregisterReceiver(timeTickReceiver);
            // Clearing the field is what lets the next call skip the unregister.
            timeTickReceiver = null;
        }
    }

}
