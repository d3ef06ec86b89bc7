package com.lorsalix.mamamia.act.record;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.act.ImagePickAct;
import com.lorsalix.mamamia.dialogs.DialogHelper;
import com.lorsalix.mamamia.dialogs.TagManager;
import com.lorsalix.mamamia.dialogs.ThemeDrawables;
import com.lorsalix.mamamia.dialogs.UnitConverter;
import com.lorsalix.mamamia.service.TimeTickerService;
import com.lorsalix.mamamia.sync.EventTracker;
import com.lorsalix.mamamia.uiCustomVs.view.picker.UIPickerView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Screen for editing one baby record. Durations are kept as "left#right" strings of milliseconds,
 * and start and end times are epoch milliseconds.
 */
public class RecordEditAct extends ImagePickAct {

    private static byte dataKind;

    private TagAdapter pickerHelper;

    private long startTime;
    /**
     * -1 means the record has no end time yet. It is treated as still running, so the limit check
     * measures up to the current time.
     */
    private long endTime = -1L;
    private String  noteText;
    private String  tagValue;

    /**
     * Left and right durations in milliseconds, joined as "left#right". It is kept in step with
     * currentRecord.durations and is what isRecordUnchanged copies back.
     */
    private String durationSum = "0#0";

    private boolean isNewRecord;
    private String  recordId;

    private int recordType;
    private boolean isEditing;
    private RecordUtils.BabyRecord originalRecord;
    private RecordUtils.BabyRecord currentRecord;
    private String  babyId;
    private View contentView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private boolean changed = false;

    /**
     * Read once when the screen is created. After a type is removed from it, the whole set is
     * written back under the same key.
     */
    private Set<String> goingRecordTypes = SettingsStore.getInstance().getStringSet("GOING_RECORD_TYPE", new HashSet<String>());

    /**
     * With Long.MAX_VALUE, showLimitAlertIfNeeded never shows its warning unless a real limit is
     * set.
     */
    private long earliestAllowed = Long.MAX_VALUE;

    private TimeTickerService timeTicker;

    /**
     * Binds the temperature row and its picker. temperatureInC is the default used when the record
     * has no value yet, and it also picks the row title.
     */
    private void bindTemperatureValue(final int bindLevel, float temperatureInC) {

        SettingsStore settingsStore = SettingsStore.getInstance();
        final UnitConverter.TemperatureUnit i8TemperatureUnit = UnitConverter.temperatureUnitOf(settingsStore.getInt("KEY_TEMPERATURE_MEAS", 0));

        // 记录尚无数值时使用传入的默认温度
        final float[] finalTemperatureInC = {currentRecord.value == -1.0F ? temperatureInC : currentRecord.value};
        // The original record gets the same default, so filling it in is not counted as a change
        // by isRecordUnchanged.
        if(currentRecord.value == -1.0F) {
            currentRecord.value = finalTemperatureInC[0];
            originalRecord.value = finalTemperatureInC[0];
        }

        // The first sibling of the value text is the clickable area that opens the picker.
        final TextView recordUnit = (TextView) findViewById(R.id.value);
        if (recordUnit != null) {
            recordUnit.setText(UnitConverter.formatMeasurement(this, currentRecord));
            ((ViewGroup)recordUnit.getParent()).getChildAt(0).setBackgroundDrawable(ThemeDrawables.createStateColorDrawable(ThemeDrawables.ThemeColors.getColorNinth(), 0));

            ((ViewGroup)recordUnit.getParent()).getChildAt(0).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AppMain.getInstance().getStatCollector().logEvent("UI.Click.RecordEditAct." + RecordUtils.RecordNames.recordTypeName(recordType) + ".Value.Pop");
                    EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Value_Pop");

                    // finalTemperatureInC is a one-element array so the click and pick listeners
                    // can both read and update the shared value.
                    float modifyTemperature = finalTemperatureInC[0];
                    if (i8TemperatureUnit == UnitConverter.TemperatureUnit.F) {
                        // In Fahrenheit the picker starts from the converted value, rounded to one
                        // decimal through format and parse.
                        modifyTemperature = Float.valueOf(RecordUtils.createDecimalFormat(1).format(UnitConverter.fahrenheitFromCelsius(finalTemperatureInC[0]))).floatValue();
                    }

                    DialogHelper.showTemperaturePicker(RecordEditAct.this, bindLevel, i8TemperatureUnit, modifyTemperature, "UI.Click.Select.RecordEditAct." + RecordUtils.RecordNames.recordTypeName(recordType) + ".Value.Pop.", recordType, new UIPickerView.FloatListener() {
                        @Override
                        public void onFloatSelected(float modifyTemperature) {
                            // The pick is rounded to one decimal and a trailing ".0" is stripped
                            // before parsing, so 37.0 is parsed from "37".
                            float currenttemperature = Float.parseFloat(RecordUtils.createDecimalFormat(1).format(modifyTemperature).replace(".0",""));
                            float fMostValue = UnitConverter.maxValueFor(recordType);
                            float fValue = currenttemperature - fMostValue;
                            // Over the maximum, the value is set to the maximum only long enough
                            // to format the warning text, then restored. The picker is then
                            // reopened and nothing is stored.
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
                                currentRecord.value = modifyTemperature;
                                finalTemperatureInC[0] = modifyTemperature;
                                recordUnit.setText(UnitConverter.formatMeasurement(RecordEditAct.this, currentRecord));
                                // Only existing, unflagged timed records are saved at once here.
                                // New records are left to the normal save path.
                                if (isTimedType() && !isNewRecord && !currentRecord.flagged) {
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
                // Exact float comparison with the defaults passed in. Any other default leaves the
                // title visible with its current text.
                if (temperatureInC == 37.5F) {
                    recordTitle.setText(this.getResources().getString(R.string.record_value_name_body_temperature));
                } else if (temperatureInC == 42.0f) {
                    recordTitle.setText(this.getResources().getString(R.string.record_value_name_water_temperature));
                }
            }
        }
    }

    /**
     * Both durations are in milliseconds and are compared in whole minutes. If the start-to-end
     * span is shorter than the total, end time is first moved forward, but not past now. Whatever
     * is still missing moves start time earlier. For example, with start 10:00, end 10:10, 30
     * minutes in total and now 10:20, end becomes 10:20 and start becomes 9:50.
     */
    private void advanceTime(int leftDuration, int rightDuration) {
        long duration = (leftDuration + rightDuration) / (60 * 1000);

        long startMinute = startTime / (60 * 1000);
        long endMinute   = endTime   / (60 * 1000);

        // 时间段不足以容纳时长时，先把结束时间推到当前时间，其余部分提前开始时间
        if (endMinute - startMinute < duration) {
            duration -= (endMinute - startMinute);
            long now = System.currentTimeMillis();
            long nowMinute = now / (60 * 1000);
            long needSpareDuration = nowMinute - endMinute;
            if (duration <= needSpareDuration) {
                // There is enough room before now, so only the end moves, by the missing minutes.
                endTime = endTime + duration * 60 * 1000;
                TextView dateAndTimeII = (TextView) findViewById(R.id.dateAndTimeII);
                dateAndTimeII.setText(RecordUtils.formatDateTime(this, endTime));
            } else {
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

    private void cacheLeftRightValue(int side, String value) {
        SettingsStore settingsStore = SettingsStore.getInstance();
        settingsStore.setString("CACHE_RECORD_LEFT_RIGHT_VALUE_" + side, value);
    }

    /**
     * The endTime parameter shadows the field. Here -1 means the record has no end, so an
     * effective end is worked out below. isEditing is set to true while the limit dialog is
     * showing, which keeps this from running again.
     */
    private void checkLimitTime(long endTime) {
        if (!isEditing) {
            if ((recordType == R.string.record_nursing || recordType == R.string.record_pumping) && endTime == -1) {
                // A record with a timer id other than "-1" is skipped entirely.
                if (!currentRecord.timerId.equals("-1")) {
                    isEditing = false;
                    return;
                }

                // 正在计时的一侧加上从记录结束时间到现在的时长
                String[] items = currentRecord.durations.split("#");
                long highLeftValue = Long.valueOf(items[0]);
                long highRightValue = Long.valueOf(items[1]);
                if (currentRecord.side == 0) {
                    highLeftValue = highLeftValue + System.currentTimeMillis() - currentRecord.endTime;
                } else {
                    highRightValue = highRightValue + System.currentTimeMillis() - currentRecord.endTime;
                }
                endTime = highLeftValue + startTime + highRightValue;
            }

            isEditing = showLimitAlertIfNeeded(earliestAllowed, startTime, endTime,
                    new DialogHelper.ActionCallback() {
                        @Override
                        public void onAction() {
                            AppMain.getInstance().getStatCollector().logEvent("UI.Click.RecordEditAct." + RecordUtils.RecordNames.recordTypeName(recordType) + ".Pop.LimitTime");
                            EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Pop_LimitTime");

                            // Accepting the limit caps each side at 3600000 ms, which is 60
                            // minutes. The end is then set equal to the start, and the type is no
                            // longer listed as going.
                            RecordEditAct.this.currentRecord.durations = "3600000#3600000";
                            RecordEditAct.this.durationSum = "3600000#3600000";
                            RecordEditAct.this.initRecordView();
                            RecordEditAct.this.setEndTime(RecordEditAct.this.startTime);

                            RecordEditAct.this.goingRecordTypes.remove(getString(recordType));
                            SettingsStore.getInstance().setStringSet("GOING_RECORD_TYPE", RecordEditAct.this.goingRecordTypes);

                            if (recordType == R.string.record_nursing) {
                                TextView done_left_fl_text = (TextView)findViewById(R.id.done_left_fl_text);
                                TextView done_right_fl_text = (TextView)findViewById(R.id.done_right_fl_text);
                                TextView done_time_sum = (TextView)findViewById(R.id.done_time_sum);

                                int nursingLimit = 60;
                                currentRecord.durations = "3600000#3600000";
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
                                // "0#0" means the amount was not split by side. The whole value
                                // goes to the current side, and a value of 0 or less is shown as
                                // 0.
                                if (currentRecord.amounts.equals("0#0")) {
                                    if (currentRecord.side == 0) {
                                        leftAmount = currentRecord.value > 0 ? currentRecord.value : 0.0f;
                                        rightAmount = 0.0f;
                                    } else {
                                        leftAmount = 0.0f;
                                        rightAmount = currentRecord.value > 0 ? currentRecord.value : 0.0f;
                                    }
                                } else {
                                    String[] items = currentRecord.amounts.split("#");
                                    leftAmount = Float.parseFloat(items[0]);
                                    rightAmount = Float.parseFloat(items[1]);
                                }

                                currentRecord.durations = "3600000#3600000";
                                RecordEditAct.this.durationSum = "3600000#3600000";
                                String left_fl_amount = UnitConverter.formatMeasurement(RecordEditAct.this, currentRecord.type, leftAmount);
                                String right_fl_amount = UnitConverter.formatMeasurement(RecordEditAct.this, currentRecord.type, rightAmount);
                                float totalAmount = leftAmount + rightAmount;
                                String totalAmount_str = UnitConverter.formatMeasurement(RecordEditAct.this, currentRecord.type, totalAmount);
                                done_left_fl_time.setText(String.format(getString(R.string.record_use_time_fmt),
                                        String.valueOf(pumpingLimit), getString(R.string.time_plural_minute)));

                                done_left_fl_value.setText(left_fl_amount);
                                done_right_fl_time.setText(String.format(getString(R.string.record_use_time_fmt),
                                        String.valueOf(pumpingLimit), getString(R.string.time_plural_minute)));

                                done_right_fl_value.setText(right_fl_amount);
                                done_time_sum.setText(String.format(getString(R.string.record_use_time_fmt),
                                        String.valueOf(pumpingLimit * 2), getString(R.string.time_plural_minute)) + " " + totalAmount_str);
                            }
                        }
                    });
        }
    }

    /**
     * When the span between start and end, in whole minutes, is shorter than both durations
     * together, the extra minutes are taken off the current side first. Any remainder comes off
     * the other side, which never drops below 0. For example, with left 20 and right 15 minutes,
     * side 0 and a 10-minute span, the extra is 25: left becomes 0 and right becomes 10.
     */
    private void adjustUsageDurations(long startTime, long endTime) {
        long duration = endTime / (60 * 1000) - startTime / (60 * 1000);
        String[] items = this.durationSum.split("#");
        long leftDuration = Long.parseLong(items[0]);
        long rightDuration = Long.parseLong(items[1]);

        // 时间段比两侧时长之和短时，从当前一侧开始扣减多出的分钟
        if (duration < (leftDuration + rightDuration) / (60 * 1000)) {
            duration = (leftDuration + rightDuration) / (60 * 1000) - duration;
            if (this.currentRecord.side == 0) {
                if (duration <= leftDuration / (60 * 1000)) {
                    leftDuration -= duration * 60 * 1000;
                } else {
                    rightDuration = rightDuration - (duration - (leftDuration / (60 * 1000))) * 60 * 1000 < 0 ? 0 : rightDuration - (duration - (leftDuration / (60 * 1000))) * 60 * 1000;
                    leftDuration = 0;
                }
            } else if (this.currentRecord.side == 1) {
                if (duration <= rightDuration / (60 * 1000)) {
                    rightDuration -= duration * 60 * 1000;
                } else {
                    leftDuration = leftDuration - (duration - (rightDuration / (60 * 1000))) * 60 * 1000 < 0 ? 0 : leftDuration - (duration - (rightDuration / (60 * 1000))) * 60 * 1000;
                    rightDuration = 0;
                }
            }

            // This is written even when side is neither 0 nor 1, in which case nothing was
            // trimmed.
            this.durationSum = leftDuration + "#" + rightDuration;
            this.currentRecord.durations = this.durationSum;

            TextView done_left_fl_text = (TextView)findViewById(R.id.done_left_fl_text);
            TextView done_right_fl_text = (TextView)findViewById(R.id.done_right_fl_text);
            TextView done_time_sum = (TextView)findViewById(R.id.done_time_sum);

            int left_fl_duration = (int)(leftDuration / (60 * 1000));
            int right_fl_duration = (int)(rightDuration / (60 * 1000));
            // Zero minutes shows an empty number with the time_minute_less unit, exactly 1 uses
            // the singular, and more uses the plural.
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
     * Only pumping and nursing have a side caption. Slot -1 hides both captions. A side reads "in
     * left" or "in right" only while the ticker has that side enabled for this recordId.
     * Otherwise, or with no ticker, it reads as last time.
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
     * time is in milliseconds. From 3600000 (one hour) upward, the hour field and its marks are
     * shown as hour:minute:second. Below that, they are hidden and only minute:second is filled
     * in.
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
     * Brings the tag strip in line with the newest tag list, from the "tagArray" extra of the
     * first intent or else loaded for this baby and type, and keeps the current tag selected.
     */
    private void refreshTagViews(Intent... datas) {

        ImageView tagEdit = (ImageView)findViewById(R.id.tagEdit);
        if(tagEdit == null) {
            return;
        }
        LinearLayout bind = (LinearLayout)((View)tagEdit.getParent()).findViewById(R.id.bindLayout);
        String nameValue;
        String curTag = tagValue;
        // A tag value equal to the id of record_tag_not_set_yet, as a string, means no tag is
        // chosen, so the prompt text is used as the name.
        if(curTag.compareTo(String.valueOf( R.id.record_tag_not_set_yet)) == 0) {
            nameValue = getResources().getString(R.string.record_choose_tag);
        }
        else {
            nameValue = TagManager.getInstance().getTagText(currentRecord.type, curTag);
        }

        // The strip already holds only the current name, so nothing is rebuilt.
        if(pickerHelper.getCount() == 1 && pickerHelper.getTags()[0].compareTo(nameValue)==0) {
            return;
        }

        String[] newTags;
        if(datas.length==0) {
            newTags = TagManager.getInstance().loadTags(babyId, currentRecord.type, true);
        }
        else {
            newTags = datas[0].getStringArrayExtra("tagArray");
            if(newTags==null) {
                newTags = TagManager.getInstance().loadTags(babyId, currentRecord.type, true);
            }
        }

        // Lists with the same array hash are taken as the same list, and only the selection is
        // refreshed.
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
            // If the selected name is missing from the new list, the list is cut down to that one
            // name so the selection is not lost.
            if(!hasSelected) {
                newTags = new String[] {nameValue};//保留选中
            }

            String[] oldTags = pickerHelper.getTags();
            List<View> wait2Remove = new ArrayList<>();
            // Child i of bind is taken to show oldTags[i]. Views are collected first and removed
            // afterwards, so the indexes stay valid while scanning.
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

            // The adapter gets the new tags before getView is called, so position i gives the view
            // for newTags[i]. Inserting in ascending order puts each new view at its list
            // position.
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
                    bind.addView(pickerHelper.getView(i, null, null), i);
                }
            }
            this.selectTag(nameValue);
        }
    }

    /**
     * A duration of -1 as endTime is measured up to now. The span is truncated to whole seconds
     * and taken as an absolute value before being compared with the limit in milliseconds. For
     * example, 3600999 ms counts as 3600000. Returns true only when the warning was shown.
     */
    private boolean showLimitAlertIfNeeded(long earliestAllowed, long startTime, long endTime, DialogHelper.ActionCallback listener) {
        if(Math.abs((startTime - (endTime == -1 ? System.currentTimeMillis() : endTime)) / 1000 * 1000) > earliestAllowed) {
            DialogHelper.showDurationWarning(earliestAllowed, this, false, listener);
            return true;
        }
        return false;
    }

    /**
     * This also copies the edited start, end, tag, note and durations into currentRecord before
     * comparing. End time is ignored for nursing, and values within 1e-3 count as equal. The tag,
     * note and amounts of record must not be null.
     */
    private boolean isRecordUnchanged(RecordUtils.BabyRecord record) {
        currentRecord.startTime = startTime;
        currentRecord.endTime = endTime;
        currentRecord.tag = tagValue;
        currentRecord.note = noteText;
        currentRecord.durations = durationSum;

        if (record.startTime == currentRecord.startTime &&
                (currentRecord.type == RecordUtils.RecordType.RECORD_NURSING || (record.endTime == currentRecord.endTime)) &&
                Math.abs((record.value) - (currentRecord.value)) < 1e-3 &&
                record.tag.equals(currentRecord.tag) &&
                record.flagged == currentRecord.flagged &&
                record.side == currentRecord.side &&
                record.attachments.size() == currentRecord.attachments.size() &&
                record.note.equals(currentRecord.note) &&
                record.amounts.equals(currentRecord.amounts)) {

            if (record.attachments.size() == currentRecord.attachments.size()) {

                // The sizes already match, so each attachment key of record being present in
                // currentRecord means the key sets are the same.
                for (RecordUtils.PhotoAttachment attachment : record.attachments.keySet()) {
                    if (!currentRecord.attachments.containsKey(attachment)) {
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
        // Each level has its own key, so cached values from different levels do not overwrite each
        // other.
        SettingsStore settingsStore =  SettingsStore.getInstance();
        settingsStore.setFloat("CACHE_RECORD_VALUE_" + level, temperatureInC);
    }
}
