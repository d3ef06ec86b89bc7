package com.lorsalix.mamamia.act.record;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.act.ImagePickAct;
import com.lorsalix.mamamia.dialogs.DialogHelper;
import com.lorsalix.mamamia.dialogs.ThemeDrawables;
import com.lorsalix.mamamia.dialogs.UnitConverter;
import com.lorsalix.mamamia.service.TimeTickerService;
import com.lorsalix.mamamia.sync.EventTracker;
import com.lorsalix.mamamia.uiCustomVs.view.picker.UIPickerView;
import java.text.NumberFormat;
import java.util.HashSet;
import java.util.Set;

public class RecordEditAct extends ImagePickAct {

    private Set<String> goingRecordTypes    = SettingsStore.getInstance().getStringSet("GOING_RECORD_TYPE", new HashSet<String>());

    /**
     * The field is static, so all instances share it. It records which side's picker was opened,
     * so an out-of-range value reopens the same side.
     */
    private static byte dataKind;  //取值范围 ： 1(左侧容量) 2(右侧容量)
    
    private boolean changed = false;
    private boolean isNewRecord;

    private int recordType;

    private RecordUtils.BabyRecord currentRecord;

    private long startTime;
    private long endTime = -1;

    private View contentView;
    private String tagValue;
    private String durationSum = "0#0";         // 左右侧时间用#隔开
    private String amounts = "0#0";             // 左右侧容量用#隔开
    private String recordId;                    // 记录id
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private ServiceConnection serviceConnection;
    private TimeTickerService timeTicker;

    /**
     * 设置计时器布局
     */
    private void setupTimers()
    {
        // One-element-style holders: the inner listeners below must change these values, and Java
        // only lets them capture final locals. Index 0 is the left side and index 1 the right,
        // durations in milliseconds.
        final long[] durations = new long[]{0 ,0};
        final float[] amount   = new float[]{0 ,0};
        final long now = System.currentTimeMillis();
        boolean isPause = false;
        if(!isNewRecord)
        {
            // pauseTime holds "-1" while the timer runs; any other value is the moment it was
            // paused.
            isPause = !currentRecord.pauseTime.equals("-1");
            String[] tmp = currentRecord.lrDuration.split("#");
            durations[0] = Long.valueOf(tmp[0]);
            durations[1] = Long.valueOf(tmp[1]);
            // Time that passed since the record was last saved is added to the active side
            // (unitSide), unless the record is paused. For example, lrDuration "60000#0", unitSide
            // 0 and endTime 10 s ago give "70000#0".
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

            // Older records keep only a total in value. When lrValue is still "0#0", that total
            // goes to the unitSide side. A value of zero or less leaves amounts at its default.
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

        // amounts is always "left#right". For a new record it is still the "0#0" default, so both
        // sides start at zero.
        String[] tmp = amounts.split("#");
        amount[0] = Float.parseFloat(tmp[0]);
        amount[1] = Float.parseFloat(tmp[1]);

        // endTime moves to now so the next tick measures only from here. Without it, the gap
        // already added above would be counted again.
        currentRecord.endTime = now;
        updateTimerDesc(RecordUtils.RecordType.RECORD_PUMPING);
        final Button leftButton = (Button) findViewById(R.id.leftTimerBtn);
        final Button rightButton = (Button) findViewById(R.id.rightTimerBtn);
        final TextView leftValue = (TextView) this.findViewById(R.id.left_fl_value);
        final TextView rightValue = (TextView) this.findViewById(R.id.right_fl_value);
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

        rightButton.setTextColor(btnColor);
        leftButton.setTextColor(btnColor);
        // 结束计时功能
        final Button stopTimer = (Button) findViewById(R.id.stop);
        // Stop stays hidden until a side is started or the service reports a running side.
        stopTimer.setVisibility(View.INVISIBLE);
        stopTimer.setTextColor(btnColor);
        stopTimer.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The pill backgrounds need the button height, which is known only after layout. The
        // listener removes itself so it runs once. A height of 96 px gives a corner radius of 48.
        leftButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // removeOnGlobalLayoutListener exists only from API 16. Older devices need the
                // deprecated name.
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

                // The service is bound inside this callback so the left drawables already exist
                // when onServiceConnected applies them.
                serviceConnection = new ServiceConnection()
                {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service)
                    {
                        // A stored record that is already finished gets no ticker and no listener.
                        if(!TextUtils.isEmpty(recordId) && currentRecord.isDone)
                            return;

                        final TimeTickerService.TimeTickerBinder timerBinder = (TimeTickerService.TimeTickerBinder) service;
                        timeTicker = timerBinder.getService();
                        // Restores the running or paused state of whichever side the service
                        // reports, so the screen matches the timer after reopening.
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
                                rightButton.setBackgroundDrawable(ThemeDrawables.createStateDrawable(leftUnselected[0], leftSelected[0]));
                            }
                            else
                            {
                                timeTicker.disableSlot(recordId, TimeTickerService.Position.RIGHT);
                                rightButton.setText(getResources().getString(R.string.record_resume));
                                rightButton.setBackgroundDrawable(ThemeDrawables.createStateDrawable(leftUnselected[0], leftSelected[0]));
                            }
                        }
                        // Shows the current totals at once instead of waiting for the first tick.
                        updateTimerTexts(TimeTickerService.Position.LEFT, durations[0]);
                        updateTimerTexts(TimeTickerService.Position.RIGHT, durations[1]);
                        TimeTickerService.SlotListener slotListener = new TimeTickerService.SlotListener()
                        {
                            @Override
                            public void onTick(final TimeTickerService.Slot slot)
                            {
                                RecordEditAct.this.runTask(new RecordUtils.Task()
                                {
                                    @Override
                                    public void run2()
                                    {
                                        long time = System.currentTimeMillis();
                                        // Each tick adds the time since the last endTime to the
                                        // side in unitSide. The side of the ticking slot only
                                        // picks which text is refreshed. A tick 1000 ms after the
                                        // last one adds 1000.
                                        long duration = time - currentRecord.endTime;
                                        if(currentRecord.unitSide == 0)
                                            durations[0] += duration;
                                        else
                                            durations[1] += duration;
                                        // Moving both end times forward keeps each millisecond
                                        // counted once across ticks.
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
                                        // durationSum and lrDuration are kept in the same
                                        // "left#right" form as amounts.
                                        durationSum = currentRecord.lrDuration = durations[0] + "#" + durations[1];
                                        String[] sum = durationSum.split("#");
                                        long sumTime = Long.parseLong(sum[0]) + Long.parseLong(sum[1]);

                                        // The limit is checked against the start time plus the
                                        // total of both sides.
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

                Intent intent = new Intent(RecordEditAct.this, TimeTickerService.class);
                // BIND_AUTO_CREATE starts the service if it is not running yet.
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
                // The right button reuses the drawables built in the left button's layout
                // callback.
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

                        // First tap on a side: switch to the timer layout, drop any earlier ticker
                        // registration, and restart the start and end times from now.
                        if(findViewById(R.id.rightLayout).getVisibility() == View.INVISIBLE)
                        {
                            findViewById(R.id.rightLayout).setVisibility(View.VISIBLE);
                            findViewById(R.id.rightLayoutFlow).setVisibility(View.GONE);

                            unregisterTimeTicker();
                            // With startTime equal to endTime, the limit check and the ticks count
                            // from this tap.
                            endTime = startTime = System.currentTimeMillis();
                            currentRecord.endTime = startTime;

                            TextView textView = (TextView) findViewById(R.id.dateAndTimeI);
                            textView.setText(RecordUtils.formatDateTime(RecordEditAct.this, startTime));
                        }
                        if(stopTimer.getVisibility() == View.INVISIBLE)
                            stopTimer.setVisibility(View.VISIBLE);
                        // timeTicker stays null until the service connects. A tap before that only
                        // changes the layout.
                        if(timeTicker != null){
                            // Marks this record type as running, keyed by the string of
                            // recordType. The stop action removes it again.
                            goingRecordTypes.add(getString(recordType));
                            SettingsStore.getInstance().setStringSet("GOING_RECORD_TYPE", goingRecordTypes);
                            if(v.getId() ==R.id.leftTimerBtn){
                                AppMain.getInstance().getStatCollector().addEvent("UI.Click.RecordEditAct." + RecordUtils.RecordNames.recordTypeName(recordType) + ".LeftTicker");
                                EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_LeftTicker");

                                // The button toggles: a running slot is paused and the pause
                                // moment stored, and a paused slot resumes with pauseTime reset to
                                // "-1".
                                if(timeTicker.isSlotEnabled(recordId, TimeTickerService.Position.LEFT)){
                                    currentRecord.pauseTime = String.valueOf(System.currentTimeMillis() );
                                    timeTicker.disableSlot(recordId ,TimeTickerService.Position.LEFT);
                                    leftButton.setText(getResources().getString(R.string.record_resume));
                                    leftButton.setBackgroundDrawable(ThemeDrawables.createStateDrawable(leftUnselected[0] ,leftSelected[0]));

                                }else {
                                    currentRecord.pauseTime = "-1";
                                    timeTicker.enableSlot(recordId ,TimeTickerService.Position.LEFT);
                                    leftButton.setText(getResources().getString(R.string.record_pause));
                                    leftButton.setBackgroundDrawable(ThemeDrawables.createStateDrawable(leftUnselected[0] ,leftSelected[0]));

                                }

                                // From here on, ticks add their time to the left side.
                                currentRecord.unitSide = 0 ; //左侧
                                float amountL = Float.valueOf(amounts.split("#")[0]);
                                float amountR = Float.valueOf(amounts.split("#")[1]);

                                // A side with no amount gets a default of 50 when its timer is
                                // used, and the total becomes the other side plus 50. For example,
                                // "0#30" becomes "50.0#30.0" with value 80.
                                if(amountL ==0) {
                                    amounts = 50.0F + "#" + amountR;
                                    currentRecord.lrValue = amounts;
                                    currentRecord.value = amountR + 50;
                                    leftValue.setText(getResources().getString(R.string.record_ticker_left) + " " + UnitConverter.formatMeasurement(RecordEditAct.this, currentRecord.recordType, 50));

                                }
                                // Only one side times at a time. The other slot is stopped and its
                                // label reset.
                                timeTicker.disableSlot(recordId ,TimeTickerService.Position.RIGHT);
                                rightButton.setText(getResources().getString(R.string.record_ticker_right));
                                rightButton.setBackgroundDrawable(ThemeDrawables.createStateDrawable(leftSelected[0] ,leftUnselected[0]));
                                savePumpingSide(0);  //左侧保存

                                updateTimerDesc(RecordUtils.RecordType.RECORD_PUMPING);

                                saveAfterLayout();

                            }else {
                                AppMain.getInstance().getStatCollector().addEvent("UI.Click.RecordEditAct." + RecordUtils.RecordNames.recordTypeName(recordType) + ".RightTicker");
                                EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_RightTicker");

                                // From here on, ticks add their time to the right side.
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
                                    timeTicker.enableSlot(recordId ,TimeTickerService.Position.RIGHT);
                                    rightButton.setText(getResources().getString(R.string.record_pause));
                                    rightButton.setBackgroundDrawable(ThemeDrawables.createStateDrawable(leftUnselected[0] ,leftSelected[0]));
                                }
                                float amountL = Float.valueOf(amounts.split("#")[0]);
                                float amountR = Float.valueOf(amounts.split("#")[1]);
                                // Same default of 50 as on the left side, applied to the right
                                // amount.
                                if(amountR ==0) {
                                    amounts = amountL + "#" + 50.0F;
                                    currentRecord.lrValue = amounts;
                                    currentRecord.value = amountL + 50;
                                    rightValue.setText(getResources().getString(R.string.record_ticker_right) + " " + UnitConverter.formatMeasurement(RecordEditAct.this, currentRecord.recordType, 50));

                                }

                                // Starting the right side stops the left slot.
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
                    case R.id.stop:
                    {//结束计时功能
                        AppMain.getInstance().getStatCollector().addEvent("UI.Click.RecordEditAct." + RecordUtils.RecordNames.recordTypeName(recordType) + ".Stop.Pop");
                        EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_Stop_Pop");
                        // Array holder so the item listeners can cancel the dialog, which is
                        // created only after them.
                        final Dialog[] dialogs = new Dialog[1];
                        AdapterView.OnItemClickListener stopRecord = new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                AppMain.getInstance().getStatCollector().addEvent("UI.Click.Select.RecordEditAct." + RecordUtils.RecordNames.recordTypeName(recordType) + ".Stop.Pop.Stop");
                                dialogs[0].cancel();
                                // Stopping removes the type from the running set before the view
                                // is rebuilt and saved.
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
                        // Amounts are kept in ml. For the ounce setting the picker starts at the
                        // converted value, rounded to one decimal.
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

                                        // The limit check uses the value rounded to one decimal
                                        // with ".0" removed, so a formatted "120.0" is compared as
                                        // 120.
                                        String valueFormat = RecordUtils.createDecimalFormat(1).format(value);
                                                valueFormat = valueFormat.replace(".0","");
                                        float currentMaxValue = UnitConverter.maxValueFor(recordType);
                                        // Any positive offset is above maxValueFor(recordType). A
                                        // toast shows the limit and the picker reopens for the
                                        // same side without saving.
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

                                        // v is the tapped value view, captured by the enclosing
                                        // onClick.
                                        switch (v.getId()){
                                            case R.id.left_fl_value:{
                                                float rightValue = Float.parseFloat( amounts.split("#")[1]);
                                                // amounts, lrValue and value are updated together,
                                                // so value always equals left plus right.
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
                                        // Every accepted change is saved right away.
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
        // One listener serves all five views and tells them apart by id.
        leftButton.setOnClickListener(listener);
        rightButton.setOnClickListener(listener);
        stopTimer.setOnClickListener(listener);
        leftValue.setOnClickListener(listener);
        rightValue.setOnClickListener(listener);
    }

}
