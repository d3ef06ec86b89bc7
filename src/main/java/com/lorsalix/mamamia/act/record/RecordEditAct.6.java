package com.lorsalix.mamamia.act.record;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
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

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.act.ImagePickAct;
import com.lorsalix.mamamia.dialogs.DialogHelper;
import com.lorsalix.mamamia.dialogs.ThemeDrawables;
import com.lorsalix.mamamia.service.TimeTickerService;
import com.lorsalix.mamamia.service.TimeTickerService.Position;
import com.lorsalix.mamamia.service.TimeTickerService.Slot;
import com.lorsalix.mamamia.service.TimeTickerService.SlotListener;
import com.lorsalix.mamamia.sync.EventTracker;
import java.util.HashSet;
import java.util.Set;

public class RecordEditAct extends ImagePickAct {

    private static byte dataKind;
    private String recordId;
    private int recordType;
    private long startTime;
    private long endTime = -1;
    /**
     * This uses the same "left#right" millisecond format as lrDuration, with both sides at zero.
     */
    private String durationSum = "0#0";
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private boolean isNewRecord;
    private RecordUtils.Record currentRecord;
    private boolean changed = false;
    /**
     * The set is loaded once when the activity is created. Later changes edit this copy and store
     * the whole set again.
     */
    private Set<String> goingRecordTypes = SettingsStore.getInstance().getStringSet("GOING_RECORD_TYPE", new HashSet<String>());
    private TimeTickerService timeTicker;
    private ServiceConnection serviceConnection;
    private View contentView;


    /**
     * This sets up the left/right nursing timers. It restores saved totals, binds the ticker
     * service after layout, and handles pause, resume and stop taps.
     */
    private void initDualTimerButtons() {

        // This is a one-element holder per side so the anonymous listeners can update the totals.
        // Index 0 is left and index 1 is right, in milliseconds.
        final long times[] = {0, 0};
        long time = System.currentTimeMillis();
        if (!isNewRecord) {

            // A pauseTime of "-1" marks a record whose active side was still running when it was
            // saved. Any other value means it was paused.
            boolean finishedRecord = !(currentRecord.pauseTime.equals("-1"));
            // Left and right durations in milliseconds, stored as "left#right".
            String[] str = currentRecord.lrDuration.split("#");
            times[0] = Long.valueOf(str[0]);
            times[1] = Long.valueOf(str[1]);

            // This is the time elapsed since the record was last saved. With lrDuration
            // "60000#30000", unitSide 0 and a save 10000 ms ago, the totals become 70000 and
            // 30000.
            long delt = time - currentRecord.endTime;

            // A side that was still running keeps counting since the last saved time.
            if (!finishedRecord) {

                if (currentRecord.unitSide == 0) {
                    times[0] += delt;
                } else {
                    times[1] += delt;
                }
            }
            // durationSum and the record's lrDuration are kept as the same "left#right" string.
            durationSum = currentRecord.lrDuration = times[0] + "#" + times[1];
        }
        // This resets the baseline to now so the first tick only adds time from this point on.
        // currentRecord must already be set here, even for a new record.
        currentRecord.endTime = time;
        updateTimerDesc(RecordUtils.RecordType.RECORD_NURSING);
        final Button leftBtn = (Button) findViewById(R.id.leftTimerBtn);
        final Button rightBtn = (Button) findViewById(R.id.rightTimerBtn);
        // The theme id comes from settings and defaults to purple. Attribute 0 gives the text and
        // stroke color, and attribute 1 the fill color.
        TypedArray typedArray = obtainStyledAttributes(SettingsStore.getInstance().getInt(
                "THEME_ID", R.style.AppThemePurple), new int[]{R.attr.btnBgColorSpecial, R.attr.themeColor});
        final int color = typedArray.getColor(0, 0);
        final int themeColorDefault = typedArray.getColor(1, 0);
        // These are one-element holders so the layout listener can fill them later and the click
        // handlers read the same drawables.
        final Drawable[] drawables = new Drawable[1];
        final Drawable[] draw = new Drawable[1];
        typedArray.recycle();
        rightBtn.setTextColor(color);
        leftBtn.setTextColor(color);
        final Button stopBtn = (Button) findViewById(R.id.stop);
        // The stop button stays hidden until the service reports an active side or the user taps a
        // side.
        stopBtn.setVisibility(View.INVISIBLE);
        stopBtn.setTextColor(color);
        stopBtn.setBackgroundDrawable(new ColorDrawable(0));

        // Sizes are only known after layout. The corner radius is half the button height, so the
        // shape is a pill. The service is bound from here so the drawables exist before
        // onServiceConnected applies them.
        leftBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // The listener removes itself on its first call, so it runs once. The method was
                // renamed in API 16, and older releases only have removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= 16) {
                    leftBtn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    leftBtn.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // drawables[0] is an outline with no fill, and draw[0] is filled with the theme
                // color. The argument order passed to createStateDrawable picks the look. Idle
                // sides pass (draw, drawables), while running or paused sides pass (drawables,
                // draw).
                drawables[0] = ThemeDrawables.createStrokedRoundRect(2, leftBtn.getHeight() / 2, color, 0);
                draw[0] = ThemeDrawables.createStrokedRoundRect(2, leftBtn.getHeight() / 2, color, themeColorDefault);
                leftBtn.setBackgroundDrawable(ThemeDrawables.createStateDrawable(draw[0], drawables[0]));

                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

                        // The ticker is attached only for a new record (empty recordId) or one
                        // that is not done. A finished record never gets a timeTicker, so taps
                        // stop at the null check.
                        if (TextUtils.isEmpty(recordId) || !currentRecord.isDone) {
                            TimeTickerService.TimeTickerBinder binder = (TimeTickerService.TimeTickerBinder) iBinder;
                            timeTicker = binder.getService();
                            Position position = timeTicker.getPosition(recordId);
                            if (position == Position.LEFT) {
                                stopBtn.setVisibility(View.VISIBLE);

                                // Slot index 0 holds the left state and index 1 the right.
                                // Re-applying the enabled state keeps the service and the button
                                // text in agreement after the activity is recreated.
                                if (((TimeTickerService.Slot) timeTicker.getSlots(recordId).get(0)).enabled) {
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

                                if (((TimeTickerService.Slot) timeTicker.getSlots(recordId).get(1)).enabled) {
                                    timeTicker.enableSlot(recordId, Position.RIGHT);
                                    rightBtn.setText(getResources().getString(R.string.record_pause));
                                    rightBtn.setBackgroundDrawable(ThemeDrawables.createStateDrawable(drawables[0], draw[0]));

                                } else {
                                    timeTicker.disableSlot(recordId, Position.RIGHT);
                                    rightBtn.setText(getResources().getString(R.string.record_resume));
                                    rightBtn.setBackgroundDrawable(ThemeDrawables.createStateDrawable(drawables[0], draw[0]));

                                }
                            }

                            // The restored totals are shown right away instead of waiting for the
                            // first tick.
                            updateTimerTexts(Position.LEFT, times[0]);
                            updateTimerTexts(Position.RIGHT, times[1]);
                            SlotListener slotListener = new SlotListener() {
                                @Override
                                public void onTick(final Slot slot) {
                                    // Tick callbacks change views, so the work goes through
                                    // runOnMainThread.
                                    RecordEditAct.this.runOnMainThread(new RecordUtils.Task() {
                                        @Override
                                        public void run() {
                                            // Each tick adds the time since the last tick to the
                                            // side named by unitSide, not by slot.position, then
                                            // moves endTime forward so no interval is counted
                                            // twice. With ticks 1000 ms apart and unitSide 1, the
                                            // right total grows by 1000 per tick.
                                            long time = System.currentTimeMillis();
                                            long delt = time - currentRecord.endTime;
                                            if (currentRecord.unitSide == 0) {
                                                times[0] += delt;
                                            } else {
                                                times[1] += delt;
                                            }
                                            currentRecord.endTime = time;
                                            endTime = time;
                                            // Only the text of the ticking side is refreshed. Both
                                            // totals are still written back to the record.
                                            if (slot.position == Position.LEFT) {
                                                updateTimerTexts(slot.position, times[0]);
                                            } else if (slot.position == Position.RIGHT) {
                                                updateTimerTexts(slot.position, times[1]);
                                            }
                                            durationSum = currentRecord.lrDuration = times[0] + "#" + times[1];
                                            String[] spDurationSum = durationSum.split("#");
                                            // The limit check gets startTime plus both side
                                            // totals. With startTime T and durations
                                            // "60000#30000", it checks T + 90000.
                                            checkLimitTime(startTime + Long.parseLong(spDurationSum[0]) + Long.parseLong(spDurationSum[1]));
                                        }
                                    });
                                }
                            };
                            // The dual-side timer registers with true, and the center timer with
                            // false.
                            binder.register(recordId, true, slotListener);
                            updateTimerDesc(currentRecord.recordType);
                        }
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName componentName) {

                    }
                };

                // BIND_AUTO_CREATE starts the service if it is not already running.
                bindService(new Intent(RecordEditAct.this, TimeTickerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            }
        });

        // This listener only sets the idle background. It reuses draw[0] and drawables[0], which
        // the left button's listener fills, and that listener is registered first.
        rightBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (Build.VERSION.SDK_INT >= 16) {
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
                    // Stop needs confirmation. Confirming drops the type from the going set,
                    // persists it, rebuilds the record view and saves. Cancel only closes the
                    // dialog.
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
                                        // The going set holds the text of the string resource
                                        // whose id is recordType. Adds and removes must use the
                                        // same key.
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
                        // While the flow layout is showing, the first tap switches to the edit
                        // layout and detaches the old ticker. It also restarts startTime, endTime
                        // and the record's endTime at the same instant, so the next tick measures
                        // from that moment.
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
                        // Until the service connects, a tap only reveals the layout and the stop
                        // button. No slot changes and nothing is saved.
                        if (timeTicker == null) {
                            break;
                        }
                        // The type is marked as ongoing, and the whole set is written back to
                        // settings on every change.
                        goingRecordTypes.add(getString(recordType));
                        SettingsStore.getInstance().setStringSet("GOING_RECORD_TYPE", goingRecordTypes);
                        if (view.getId() == R.id.leftTimerBtn) {
                            AppMain.getInstance().getStatCollector()
                                    .logEvent("UI.Click.RecordEditAct." + RecordUtils.RecordNames.recordTypeName(recordType) + ".LeftTicker");
                            EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_LeftTicker");
                            // Tapping the running side pauses it and stamps pauseTime with the
                            // current time. Tapping a paused or idle side resumes it and sets
                            // pauseTime to "-1", which is the value checked when the record is
                            // reopened.
                            if (timeTicker.isSlotEnabled(recordId, Position.LEFT)) {
                                currentRecord.pauseTime = String.valueOf(System.currentTimeMillis());
                                timeTicker.disableSlot(recordId, Position.LEFT);
                                leftBtn.setText(getResources().getString(R.string.record_resume));
                                leftBtn.setBackgroundDrawable(ThemeDrawables.createStateDrawable(drawables[0], draw[0]));
                            } else {
                                currentRecord.pauseTime = "-1";
                                timeTicker.enableSlot(recordId, Position.LEFT);
                                leftBtn.setText(getResources().getString(R.string.record_pause));
                                leftBtn.setBackgroundDrawable(ThemeDrawables.createStateDrawable(drawables[0], draw[0]));
                            }
                            currentRecord.unitSide = 0;
                            // Only one side runs at a time. The opposite slot is disabled and its
                            // button reset to the idle label and look.
                            timeTicker.disableSlot(recordId, Position.RIGHT);
                            rightBtn.setText(getResources().getString(R.string.record_ticker_right));
                            rightBtn.setBackgroundDrawable(ThemeDrawables.createStateDrawable(draw[0], drawables[0]));
                            // The saved side uses the same numbering as unitSide: 0 for left, 1
                            // for right.
                            saveNursingSide(0);

                            updateTimerDesc(RecordUtils.RecordType.RECORD_NURSING);
                            saveAfterLayout();
                        } else {
                            AppMain.getInstance().getStatCollector()
                                    .logEvent("UI.Click.RecordEditAct." + RecordUtils.RecordNames.recordTypeName(recordType) + ".RightTicker");
                            EventTracker.onEvent(RecordEditAct.this, "RecordEditAct_RecType_RightTicker");
                            currentRecord.unitSide = 1;

                            if (timeTicker.isSlotEnabled(recordId, Position.RIGHT)) {
                                currentRecord.pauseTime = String.valueOf(System.currentTimeMillis());
                                timeTicker.disableSlot(recordId, Position.RIGHT);
                                rightBtn.setText(getResources().getString(R.string.record_resume));
                                rightBtn.setBackgroundDrawable(ThemeDrawables.createStateDrawable(drawables[0], draw[0]));
                            } else {
                                currentRecord.pauseTime = "-1";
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
     * This sets up the single start/stop timer. The elapsed time is shown as hours, minutes and
     * seconds from startTime.
     */
    private void initCenterTimerButton() {

        final long times[] = {0};
        if (!isNewRecord) {
            // For an existing record, elapsed time is counted from its stored start up to now.
            times[0] = System.currentTimeMillis() - currentRecord.startTime;
        }

        final TextView time1 = (TextView) findViewById(R.id.cenTime1);
        final TextView time2 = (TextView) findViewById(R.id.cenTime2);
        final TextView time3 = (TextView) findViewById(R.id.cenTime3);
        final Button timerBtn = (Button) findViewById(R.id.timerBtn);
        timerBtn.setText(getResources().getString(R.string.record_start));

        TypedArray typedArray = obtainStyledAttributes(SettingsStore.getInstance().getInt(
                "THEME_ID", R.style.AppThemePurple), new int[]{R.attr.btnBgColorSpecial, R.attr.themeColor});
        final int color = typedArray.getColor(0, 0);
        final int themeColorDefault = typedArray.getColor(1, 0);
        final Drawable[] drawables = new Drawable[1];
        final Drawable[] draw = new Drawable[1];
        typedArray.recycle();

        timerBtn.setTextColor(color);

        // This follows the same once-only pattern as the dual buttons. The height-based shape is
        // built, then the service is bound.
        timerBtn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (Build.VERSION.SDK_INT >= 16) {
                    timerBtn.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    timerBtn.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                drawables[0] = ThemeDrawables.createStrokedRoundRect(2, timerBtn.getHeight() / 2, color, 0);
                draw[0] = ThemeDrawables.createStrokedRoundRect(2, timerBtn.getHeight() / 2, color, themeColorDefault);
                timerBtn.setBackgroundDrawable(ThemeDrawables.createStateDrawable(draw[0], drawables[0]));

                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

                        if (TextUtils.isEmpty(recordId) || !currentRecord.isDone) {
                            TimeTickerService.TimeTickerBinder binder = (TimeTickerService.TimeTickerBinder) iBinder;
                            timeTicker = binder.getService();
                            Position position = timeTicker.getPosition(recordId);
                            // The display is only restored when the service reports the central
                            // slot for this record. Otherwise the button keeps its "start" label.
                            if (position == Position.CENTRAL) {

                                if (((TimeTickerService.Slot) timeTicker.getSlots(recordId).get(0)).enabled) {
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
                                            switch (slot.position) {
                                                case CENTRAL: {
                                                    long time = System.currentTimeMillis();
                                                    // The display is recomputed from startTime on every
                                                    // tick, so nothing accumulates in times[0].
                                                    String[] strTime = splitHourMinuteSecond(time - startTime);
                                                    time1.setText(strTime[0]);
                                                    time2.setText(strTime[1]);
                                                    time3.setText(strTime[2]);
                                                    // Here the limit check gets the current wall time.
                                                    // The dual-side timer passes start plus durations
                                                    // instead.
                                                    checkLimitTime(time);
                                                    break;
                                                }
                                            }
                                        }
                                    });
                                }
                            };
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
                        if (findViewById(R.id.rightLayout).getVisibility() == View.INVISIBLE) {
                            findViewById(R.id.rightLayout).setVisibility(View.VISIBLE);
                            findViewById(R.id.rightLayoutFlow).setVisibility(View.GONE);
                            unregisterTimeTicker();
                            startTime = System.currentTimeMillis();
                            ((TextView) findViewById(R.id.dateAndTimeI)).setText(RecordUtils.formatDateTime(RecordEditAct.this, startTime));
                        }
                        if (timeTicker == null) {
                            break;
                        }
                        // The center timer has no pause. The first tap starts it and marks the
                        // type as ongoing, and a tap while it runs asks whether to stop.
                        if (!timeTicker.isSlotEnabled(recordId, Position.CENTRAL)) {
                            goingRecordTypes.add(getString(recordType));
                            SettingsStore.getInstance().setStringSet("GOING_RECORD_TYPE", goingRecordTypes);
                            timeTicker.enableSlot(recordId, Position.CENTRAL);
                            timerBtn.setText(getResources().getString(R.string.record_stop));
                            timerBtn.setBackgroundDrawable(ThemeDrawables.createStateDrawable(drawables[0], draw[0]));
                            saveAfterLayout();
                        } else {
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

}
