package com.lorsalix.mamamia.act.record;

import android.graphics.Color;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.RecordUtils.BabyRecord;
import com.lorsalix.mamamia.RecordUtils.RecordType;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.act.ImagePickAct;
import com.lorsalix.mamamia.dialogs.DialogHelper;
import com.lorsalix.mamamia.dialogs.ThemeDrawables;
import com.lorsalix.mamamia.dialogs.UnitConverter;
import com.lorsalix.mamamia.sync.EventTracker;
import com.lorsalix.mamamia.uiCustomVs.view.other.UIRadioGroup;
import com.lorsalix.mamamia.uiCustomVs.view.picker.UIPickerView;

/**
 * Screen for editing one baby record. It builds the side selector and the left, right and total
 * tiles for nursing and pumping records.
 */
public class RecordEditAct extends ImagePickAct {

    // UI 组件
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    private View            contentView;

    // 辅助变量
    private int             recordType;

    private boolean         isNewRecord;

    private boolean         changed         = false;
    private long            startTime;
    /**
     * Left and right durations in milliseconds, joined as "left#right". Every reader splits on '#'
     * and parses both parts as int, so the string must always hold exactly two integer parts.
     */
    private String          durationSum     = "0#0";
    /**
     * Left and right amounts as "left#right". Both parts are parsed as floats, so a pair written
     * as "12.5#0.0" reads back unchanged.
     */
    private String          amounts         = "0#0";

    private BabyRecord      dirtyRecord;

    private BabyRecord      currentRecord;

    /**
     * Static, so the value is shared by every instance of this screen. Only the value tiles set
     * it, just before the volume picker opens.
     */
    private static byte dataKind;    //1:leftPumpValue  2:rightPumpValue

    private String tagValue;

    /**初始化左右侧选择、时长和数量控件*/
    private void setupRecordViews() {
        // 设置左右侧选择
        UIRadioGroup urg = (UIRadioGroup) findViewById(R.id.radioGroup);
        // unitSide 0 is the left side and 1 the right.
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
        urg.addListener(new UIRadioGroup.SelectionListener() {
            @Override
            public void onSelected(int rId) {
                switch (rId) {
                    case R.id.radioI:
                        AppMain.getInstance().getStatCollector().collect("UI.Click.Select.RecordEditAct." +
                                RecordUtils.RecordNames.recordTypeName(recordType) + ".Left");

                        // The side is saved while unitSide still holds the previous side. unitSide
                        // changes only after these calls.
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
            final TextView leftTimeTv = (TextView)findViewById(R.id.done_left_fl_text);
            final TextView rightTimeTv = (TextView)findViewById(R.id.done_right_fl_text);
            final TextView totalTimeTv = (TextView)findViewById(R.id.done_time_sum);

            ((View)leftTimeTv.getParent()).setBackgroundDrawable(
                    ThemeDrawables.createStateColorDrawable(ThemeDrawables.ThemeColors.getColorNinth(), Color.TRANSPARENT));
            ((View)rightTimeTv.getParent()).setBackgroundDrawable(
                    ThemeDrawables.createStateColorDrawable(ThemeDrawables.ThemeColors.getColorNinth(), Color.TRANSPARENT));

            String[] result = durationSum.split("#");
            // Milliseconds are shown as whole minutes by integer division. 150000 ms gives 2, and
            // anything under 60000 gives 0, which shows the time_minute_less text with no number.
            int left = Integer.parseInt(result[0])/60000;
            int right = Integer.parseInt(result[1])/60000;
            String tL;
            String tR;
            String tLR;
            // The unit word depends on the count: above 1 gives the plural, exactly 1 the
            // singular, and 0 the time_minute_less form. Every label below repeats the same
            // three-way choice.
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
            // For a zero count the number argument is an empty string, so only the unit text
            // shows.
            leftTimeTv.setText(String.format(getString(R.string.record_use_time_fmt),
                    left == 0 ? "" : String.valueOf(left), tL));
            rightTimeTv.setText(String.format(getString(R.string.record_use_time_fmt),
                    right == 0 ? "" : String.valueOf(right), tR));
            totalTimeTv.setText(String.format(getString(R.string.record_use_time_fmt),
                    left+right == 0 ? "" : String.valueOf(left+right), tLR));
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int oldV = 0;
                    if(view.getId() == R.id.done_left_fl) {
                        AppMain.getInstance().getStatCollector().collect("UI.Click.Select.RecordEditAct." +
                                RecordUtils.RecordNames.recordTypeName(recordType) + ".Left.Pop");

                        String s = leftTimeTv.getText().toString();
                        // The minute count is read back from the label text, so these branches
                        // follow what record_use_time_fmt and the unit strings produce. The
                        // time_minute_less text means zero. Text containing "minute" starts with
                        // the number and a space. Any other text is taken as the number followed
                        // by exactly two characters. Changing the format or unit strings means
                        // changing this parsing in all four places.
                        if(s.contains(getResources().getString(R.string.time_minute_less))) {
                            oldV = 0;
                        } else if(s.contains("minute")) {
                            oldV = Integer.valueOf(s.split(" ")[0]);
                        } else {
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
                    // The picker starts at the minutes parsed from the label, not at the stored
                    // milliseconds.
                    DialogHelper.showSingleFloatPicker(RecordEditAct.this, oldV,
                            "UI.Click.Select.RecordEditAct." +
                                    RecordUtils.RecordNames.recordTypeName(recordType) + ".Right.Pop",
                            new UIPickerView.FloatListener() {
                        @Override
                        public void onFloatSelected(float val) {
                            int leftt = 0;
                            int rightt = 0;

                            // The id of the clicked tile decides which side the picked minutes
                            // replace. The other side is taken unchanged from durationSum.
                            switch (view.getId()) {
                                case R.id.done_left_fl:
                                    // The cast binds to val before the multiplication, so the
                                    // picked minutes are truncated first and then turned into
                                    // milliseconds: 2.7 becomes 2, stored as 120000. Milliseconds
                                    // are held in an int, so more than 35791 minutes would
                                    // overflow.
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
                            // The total divides the summed milliseconds, so 90000 + 90000 ms shows
                            // 3 minutes.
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
                                    (int)leftAndRight == 0 ? "" : String.valueOf((int)leftAndRight), tLR));

                            // Both sides are passed in milliseconds, after durationSum and
                            // lrDuration already hold the new pair.
                            advanceTime(leftt, rightt);
                        }
                    });
                }
            };
            findViewById(R.id.done_left_fl).setOnClickListener(onClickListener);
            findViewById(R.id.done_right_fl).setOnClickListener(onClickListener);
        }
        // Only pumping records load amounts from lrValue. For nursing, amounts keeps its default.
        if(currentRecord.recordType == RecordType.RECORD_PUMPING) {
            amounts = currentRecord.lrValue;
            // A record with a total but no split ("0#0") gets its whole total put on the selected
            // side. lrValue is updated to match, so a later edit of one side starts from that
            // split. A total of zero leaves "0#0".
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

            // Pumping makes each time and value label tappable, whereas nursing colours the parent
            // of each time label.
            leftTimeTv.setBackgroundDrawable(
                    ThemeDrawables.createStateColorDrawable(ThemeDrawables.ThemeColors.getColorNinth(), Color.TRANSPARENT));
            rightTimeTv.setBackgroundDrawable(
                    ThemeDrawables.createStateColorDrawable(ThemeDrawables.ThemeColors.getColorNinth(), Color.TRANSPARENT));
            leftValueTv.setBackgroundDrawable(
                    ThemeDrawables.createStateColorDrawable(ThemeDrawables.ThemeColors.getColorNinth(), Color.TRANSPARENT));
            rightValueTv.setBackgroundDrawable(
                    ThemeDrawables.createStateColorDrawable(ThemeDrawables.ThemeColors.getColorNinth(), Color.TRANSPARENT));

            // This reads the durationSum field, not the record, so the field has to hold the
            // record's durations before this method runs.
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
            // The total label carries both the minutes and the summed amount, separated by four
            // spaces. Every later update rebuilds both parts, because setText replaces the whole
            // label.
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
                    // -1 marks a time tile, because the value tiles always replace it with the
                    // stored amount. This is what chooses between the minute picker and the volume
                    // picker.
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
                                        // After a time change the amount part of the total is
                                        // rebuilt from amounts, so the summed volume stays in the
                                        // label.
                                        String[] values = amounts.split("#");
                                        float lv = Float.parseFloat(values[0]);
                                        float rv = Float.parseFloat(values[1]);
                                        String sumV = UnitConverter.formatMeasurement(
                                                RecordEditAct.this,
                                                currentRecord.recordType, lv+rv);
                                        totalTimeTv.setText(String.format
                                                        (getString(R.string.record_use_time_fmt),
                                                (int)leftAndRight == 0 ? "" : String.valueOf((int)leftAndRight), tLR) +
                                                "    " + sumV);

                                        advanceTime(leftt, rightt);
                                    }
                                });
                    } else {
                        UnitConverter.LiquidFoodUnit unit = UnitConverter.liquidUnitOf(
                                SettingsStore.getInstance().getInt(
                                        "KEY_LIQUID_FOOD_MEAS",
                                        0));
                        float convertedOld = oldValue;
                        // The stored amount is handed to the picker in the unit chosen in
                        // settings. For OZ it is converted with fluidOzFromMl and rounded to one
                        // decimal first.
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
                                        // Rounding to one decimal and dropping ".0" apply only to
                                        // the limit check. The unrounded val is what gets stored
                                        // below.
                                        String f = RecordUtils.createDecimalFormat(1).format(val);
                                        f = f.replace(".0", "");
                                        float valuef = Float.parseFloat(f);
                                        float maxV = UnitConverter.maxValueFor(recordType);
                                        if (valuef - maxV > 0) {
                                            String mS = UnitConverter.formatMeasurement(
                                                    RecordEditAct.this,
                                                    currentRecord.recordType, maxV);
                                            Toast.makeText(RecordEditAct.this,
                                                    String.format(getString(R.string.meas_unit_limit_alert), mS),
                                                    Toast.LENGTH_SHORT).show();
                                            // Over the limit nothing is stored. The toast names
                                            // the maximum, and the same tile is clicked again so
                                            // its picker reopens. dataKind records which value
                                            // tile was opened last. performClick runs onClick
                                            // again, so the statistics events are logged a second
                                            // time.
                                            if (dataKind == 1) {
                                                findViewById(R.id.done_left_fl_value).performClick();
                                            } else if (dataKind == 2) {
                                                findViewById(R.id.done_right_fl_value).performClick();
                                            }
                                        } else {
                                            float otherValueFloat = 0;
                                            float valueFloat = 0;
                                            String[] result = amounts.split("#");

                                            switch (view.getId()) {
                                                case R.id.done_left_fl_value:
                                                    otherValueFloat = Float.parseFloat(result[1]);
                                                    valueFloat = val;
                                                    // The edited side takes val and the other side keeps
                                                    // its parsed amount. value is kept equal to the sum
                                                    // of both sides.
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
                                            String[] r = durationSum.split("#");
                                            // Here each side is rounded down to minutes before
                                            // adding, so 90000 and 90000 ms show 2.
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
                                                    (int) leftAndRight == 0 ? "" : String.valueOf((int) leftAndRight), tLR) + "    " +
                                                    UnitConverter.formatMeasurement(
                                                            RecordEditAct.this,
                                                            currentRecord.recordType,
                                                            valueFloat + otherValueFloat));
                                            // Only an existing, unfinished record of a timed type
                                            // is saved from here, after the next layout pass. For
                                            // new or finished records the change stays in
                                            // currentRecord.
                                            if (isTimedType() && !isNewRecord && !currentRecord.isDone) {
                                                saveAfterLayout();
                                            }
                                        }
                                    }
                                });
                    }
                }
            };
            findViewById(R.id.done_left_fl_time).setOnClickListener(onClickListener);
            findViewById(R.id.done_left_fl_value).setOnClickListener(onClickListener);
            findViewById(R.id.done_right_fl_time).setOnClickListener(onClickListener);
            findViewById(R.id.done_right_fl_value).setOnClickListener(onClickListener);
        }
    }

    private void clearPending() {
    }

}
