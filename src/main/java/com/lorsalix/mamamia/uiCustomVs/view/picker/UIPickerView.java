/*
 * Shows a row of vertically scrolling wheels, one for each column of a string table, and keeps
 * their centred rows in step with a picked time, a number with one decimal, a two-part measurement
 * or a chosen string. Callers set the type and a starting value with setPickerData, register one
 * StringListener per column, and then call setSources, which builds a ListView wheel for each
 * column; after the first layout pass the stored value is applied by the matching set method. Each
 * wheel records its top position in selectedOffsets, and the row two below that position is the
 * centred one; every sync method moves a wheel by the difference between the target value and the
 * value shown there. When a wheel stops, its scroll listener reports the centred text, updates
 * selectedOffsets and pickedMillis, rebuilds the day column when the month length changes and
 * nudges the linked weekday, AM/PM and hour wheels. onDraw shades the areas above and below the
 * centre row and draws the two lines that border it.
 */
package com.lorsalix.mamamia.uiCustomVs.view.picker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.dialogs.DialogHelper;
import com.lorsalix.mamamia.uiCustomVs.view.absListV.ParentScrollListView;
import com.lorsalix.mamamia.uiCustomVs.view.absListV.StaticListView;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

public class UIPickerView extends LinearLayout {
    /**
     * Stroke paint for the two lines around the centre row, also passed when the shade bitmaps are
     * drawn; initView sets its colour and width.
     */
    private Paint borderPaint;
    /**
     * Colour of each shade at the edge next to the centre row: the theme colour at 5.5% of its
     * alpha. shadeColorEnd is the same colour at zero alpha and fills the outer edge.
     */
    private int shadeColorTop;
    private int shadeColorEnd;
    /**
     * Gradient bitmaps for onDraw. They are built at the start of every draw, then recycled and
     * set back to null at its end, so they are never kept between frames.
     */
    private Bitmap upperShade;
    private Bitmap lowerShade;
    /**
     * Last scroll state reported by each wheel's listener, indexed by column; buildWheels resets
     * every entry to 0.
     */
    private int[] scrollStates;

    /**
     * Currently picked instant in milliseconds. setPickerData seeds it when given a Long;
     * buildWheels and getDaysInMonth read it; it is rewritten when a wheel comes to rest and by
     * setTimeMillis.
     */
    private long pickedMillis;
    /**
     * For each column, the adapter position last placed at the top of the wheel. The centred row
     * is this value plus 2, because five rows fit in the picker height. Cyclic wheels start at
     * Integer.MAX_VALUE / 2. Finite wheels start at 0, which puts the first source entry in the
     * centre.
     */
    private int[] selectedOffsets;

    /**
     * 数据源
     * 每组为一列，垂直滑动
     */
    private String[][] sources = {};
    /**
     * Must be set through setPickerData before setSources, because buildWheels and the adapter
     * switch on it, and a switch on a null enum throws NullPointerException.
     */
    private PickerType pickerType;
    /**
     * Value handed to setPickerData. The one-shot layout listener in buildWheels applies it
     * according to its runtime type, and getPickedValue returns it unchanged.
     */
    private Object pendingValue;
    /**
     * One listener per column, indexed like sources. Every path that selects a row calls
     * stringListeners[column], so the array needs at least as many entries as there are columns.
     */
    private StringListener[] stringListeners;
    /**
     * True until the first layout pass has applied pendingValue. While it is true, the sync
     * methods move a wheel even when it already shows the target value; afterwards such columns
     * are skipped.
     */
    private boolean initialLayout = true;

    /**
     * Created with Handler's no-argument constructor, so it is bound to the Looper of the thread
     * that constructs the view.
     */
    private MessageHandler messageHandler = new MessageHandler(this);
    /**
     * Text size range in sp used by onScroll. A row at the centre is drawn at maxTextSize, and
     * rows near the top or bottom edge approach minTextSize.
     */
    public int maxTextSize = 16;
    public int minTextSize = 11;

    /**
     * Chooses which wheel stands for which field, how many rows each adapter reports, and which
     * branch the scroll listener and the set methods take.
     */
    public enum PickerType {
        LONG_YYYY_MM_DD,

        LONG_YYYY_MM,

        LONG_MM_DD_WEEK_AMPM_HH_MM,

        LONG_MM_DD,

        LONG_AMPM_HH_MM,

        LONG_HH_MM,

        FLOAT_VALUE_DECIMAL_1,

        STRING_FILTER,

        MULT_MEAS_HEIGHT,

        MULT_MEAS_WEIGHT
    }

    /**
     * Receives the centred text of one column each time its wheel settles or a set method moves
     * it.
     */
    public interface StringListener {
        void onStringSelected(String selectedValue);
    }

    public interface FloatListener {
        void onFloatSelected(float selectedValue);
    }

    public interface TimeListener {
        void onTimeSelected(long milli);
    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Each constructor ends with initView, which sets the orientation, enables drawing and sets
     * the colours; no wheels exist until setSources is called.
     */
    public UIPickerView(Context context) {
        super(context);
        initView();
    }

    public UIPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public UIPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Stores the array itself; each index matches the column index of a wheel.
     */
    public void setPickerListeners(StringListener[] listeners) {
        stringListeners = listeners;
    }

    /**
     * The array is kept, not copied, so when buildWheels replaces the day column the change also
     * appears in the caller's array. selectedOffsets is sized and zeroed here, before the wheels
     * are built.
     */
    public void setSources(String[][] sources) {
        this.sources = sources;
        selectedOffsets = new int[sources.length];
        buildWheels();
    }

    /**
     * 创建各列滚轮
     */
    private void buildWheels() {
        // With no columns, nothing is built and no layout listener is registered, so pendingValue
        // is never applied and initialLayout stays true.
        if (sources.length == 0) return;

        scrollStates = new int[sources.length];

        // c and timeFields are created once here and shared by every column's scroll listener.
        // timeFields holds the year, month, day, hour and minute of pickedMillis, and is updated
        // in place when a year or month wheel settles.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(pickedMillis);
        final int[] timeFields = {c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)};
        // The date types replace the day column with the days of the month of pickedMillis: column
        // 2 for LONG_YYYY_MM_DD and column 1 for the month-day types. sources must therefore
        // already have that many columns.
        switch (pickerType) {
            case LONG_YYYY_MM_DD:
                sources[2] = getDaysInMonth(timeFields[0], timeFields[1]);
                break;
            case LONG_MM_DD:
            case LONG_MM_DD_WEEK_AMPM_HH_MM:
                sources[1] = getDaysInMonth(timeFields[0], timeFields[1]);
                break;
            default:
                break;
        }

        for (int column = 0; column < sources.length; column++) {
            scrollStates[column] = 0;
            final int columnIndex = column;
            final ListView wheel;
            // Column 2 of LONG_MM_DD_WEEK_AMPM_HH_MM is the weekday wheel and uses StaticListView.
            // Every other wheel is a ParentScrollListView that is given this picker's current
            // parent.
            if (pickerType == PickerType.LONG_MM_DD_WEEK_AMPM_HH_MM && column == 2) {
                wheel = new StaticListView(getContext());
            } else {
                wheel = new ParentScrollListView(getContext());
                ((ParentScrollListView) wheel).setParentScrollableView((ViewGroup) getParent());
            }
            // A friction 1.5 times the platform default makes flings slow down sooner.
            wheel.setFriction(ViewConfiguration.getScrollFriction() * 1.5f);
            wheel.setDivider(null);
            wheel.setVerticalScrollBarEnabled(false);
            wheel.setHorizontalScrollBarEnabled(false);
            wheel.setSmoothScrollbarEnabled(false);

            // A width of 0 with weights shares the row by weight. Two columns or fewer split it
            // evenly. Measurement types give the first column 4, the last 3 and any middle column
            // 1 (4:1:3 for three columns). LONG_HH_MM gives column 0 no share. Other types give
            // the end columns 2 and the middle ones 1, so year, month and day get 40%, 20% and
            // 40%.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            if (sources.length <= 2) {
                params.weight = 1.0f;
            } else if (pickerType == PickerType.MULT_MEAS_HEIGHT || pickerType == PickerType.MULT_MEAS_WEIGHT) {
                if (column == 0) {
                    params.weight = 4.0f;
                } else if (column == sources.length - 1) {
                    params.weight = 3.0f;
                } else {
                    params.weight = 1.0f;
                }
            } else {
                if (pickerType == PickerType.LONG_HH_MM) {
                    if (column == 0) {
                        params.weight = 0.0f;
                    } else {
                        params.weight = 1.0f;
                    }
                } else {
                    if (column > 0 && column < sources.length - 1) {
                        params.weight = 1.0f;
                    } else {
                        params.weight = 2.0f;
                    }
                }
            }
            wheel.setLayoutParams(params);
            addView(wheel);

            // The adapter is created after the wheel is added, and it takes its cell height from
            // the picker height at this moment.
            final WheelAdapter adapter = new WheelAdapter(column);
            wheel.setAdapter(adapter);

            // Cyclic wheels are parked in the middle of their huge range so they can be scrolled a
            // long way in either direction; position 1073741823 is recorded as the top row. Finite
            // wheels keep offset 0.
            if (adapter.getCount() == Integer.MAX_VALUE) {
                int center = adapter.getCount() / 2;
                wheel.setSelection(center);
                selectedOffsets[column] = center;
            }

            // Each wheel gets its own listener, which captures columnIndex, wheel, adapter, c and
            // timeFields. oldFirstVisiblePosition, oldVisibleItemCount and isScrollingUp are
            // per-wheel fields written in onScroll.
            wheel.setOnScrollListener(new AbsListView.OnScrollListener() {
                int oldFirstVisiblePosition;
                int oldVisibleItemCount;
                boolean isScrollingUp = false;

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Every state change is recorded, and all further work runs only when the
                    // wheel comes to rest.
                    scrollStates[columnIndex] = scrollState;
                    if (scrollState == SCROLL_STATE_IDLE) {
                        // 滚动停止后，根据中间项更新偏移和选中的时间
                        final TextView firstV = (TextView) view.getChildAt(0);
                        TextView pressTextView = (TextView) findCenterItem(wheel);
                        // The listener for this column gets the centred text before any offset or
                        // date bookkeeping runs.
                        stringListeners[columnIndex].onStringSelected(pressTextView.getText().toString());
                        // Each branch moves selectedOffsets by the difference between the value at
                        // the old centre row (offset + 2) and the value now centred, which assumes
                        // the rows hold consecutive values. For example, if 2020 was recorded and
                        // 2023 is now centred, the offset grows by 3.
                        switch (pickerType) {
                            case LONG_YYYY_MM_DD:
                            case LONG_YYYY_MM:
                                if (columnIndex == 0) {
                                    int originValue = RecordUtils.parseYear(adapter.getItem(selectedOffsets[columnIndex] + 2).toString());
                                    int newValue = RecordUtils.parseYear(pressTextView.getText().toString());
                                    selectedOffsets[0] += (newValue - originValue);
                                } else if (columnIndex == 1) {
                                    int originValue = RecordUtils.parseMonth(adapter.getItem(selectedOffsets[columnIndex] + 2).toString());
                                    int newValue = RecordUtils.parseMonth(pressTextView.getText().toString());
                                    selectedOffsets[1] += (newValue - originValue);
                                }

                                // This check sits outside the else-if chain, so it also runs for
                                // the day column, which only LONG_YYYY_MM_DD has.
                                if (pickerType == PickerType.LONG_YYYY_MM_DD && columnIndex == 2) {
                                    int originValue = RecordUtils.parseDay(adapter.getItem(selectedOffsets[columnIndex] + 2).toString());
                                    int newValue = RecordUtils.parseDay(pressTextView.getText().toString());
                                    selectedOffsets[2] += (newValue - originValue);
                                }
                                break;
                            case LONG_MM_DD_WEEK_AMPM_HH_MM:
                            case LONG_MM_DD:
                                if (columnIndex == 0) {
                                    int originValue = RecordUtils.parseMonth(adapter.getItem(selectedOffsets[columnIndex] + 2).toString());
                                    int newValue = RecordUtils.parseMonth(pressTextView.getText().toString());
                                    selectedOffsets[0] += (newValue - originValue);
                                } else if (columnIndex == 1) {
                                    int originValue = RecordUtils.parseDay(adapter.getItem(selectedOffsets[columnIndex] + 2).toString());
                                    int newValue = RecordUtils.parseDay(pressTextView.getText().toString());
                                    selectedOffsets[1] += (newValue - originValue);
                                }

                                // Column 3 is the AM/PM wheel in the six-column layout. The
                                // weekday column 2 gets no offset update here.
                                if (pickerType == PickerType.LONG_MM_DD_WEEK_AMPM_HH_MM && columnIndex == 3) {
                                    int originValue = RecordUtils.parseAmPm(adapter.getItem(selectedOffsets[columnIndex] + 2).toString());
                                    int newValue = RecordUtils.parseAmPm(pressTextView.getText().toString());
                                    selectedOffsets[columnIndex] += (newValue - originValue);
                                }
                                break;
                            case LONG_AMPM_HH_MM:
                            case LONG_HH_MM:
                                // The time types count columns from the right: the last is minutes
                                // and the one before it is hours. For LONG_AMPM_HH_MM, column 0 is
                                // AM/PM.
                                if (columnIndex == sources.length - 1) {
                                    int originValue = RecordUtils.parseMinute(adapter.getItem(selectedOffsets[columnIndex] + 2).toString());
                                    int newValue = RecordUtils.parseMinute(pressTextView.getText().toString());
                                    selectedOffsets[columnIndex] += (newValue - originValue);
                                } else if (columnIndex == sources.length - 2) {
                                    int originValue = RecordUtils.parseHour(adapter.getItem(selectedOffsets[columnIndex] + 2).toString());
                                    int newValue = RecordUtils.parseHour(pressTextView.getText().toString());
                                    selectedOffsets[columnIndex] += (newValue - originValue);
                                }

                                if (pickerType == PickerType.LONG_AMPM_HH_MM && columnIndex == 0) {
                                    int originValue = RecordUtils.parseAmPm(adapter.getItem(selectedOffsets[columnIndex] + 2).toString());
                                    int newValue = RecordUtils.parseAmPm(pressTextView.getText().toString());
                                    selectedOffsets[columnIndex] += (newValue - originValue);
                                }
                                break;
                            // The whole-number column is parsed after removing spaces. The decimal
                            // column also has its dot removed, so ".7" reads as 7.
                            case FLOAT_VALUE_DECIMAL_1:
                                if (columnIndex == 0) {
                                    int originValue = Integer.parseInt(adapter.getItem(selectedOffsets[columnIndex] + 2).toString().replaceAll(" ", ""));
                                    int newValue = Integer.parseInt(pressTextView.getText().toString().replaceAll(" ", ""));
                                    selectedOffsets[0] += (newValue - originValue);
                                } else if (columnIndex == 1) {
                                    int originValue = Integer.parseInt(adapter.getItem(selectedOffsets[columnIndex] + 2).toString().replaceAll(" ", "").replaceAll("\\.", ""));
                                    int newValue = Integer.parseInt(pressTextView.getText().toString().replaceAll(" ", "").replaceAll("\\.", ""));
                                    selectedOffsets[1] += (newValue - originValue);
                                }
                                break;
                            case MULT_MEAS_HEIGHT:
                            case MULT_MEAS_WEIGHT:
                                // The first column's text carries the ft or lbs unit string and
                                // the third column's text the inch or oz unit string; both are
                                // removed, along with spaces and, for the third column, the dot,
                                // before parsing. The middle column holds a plain number.
                                if (columnIndex == 0) {
                                    int resId = 0;
                                    if (pickerType == PickerType.MULT_MEAS_HEIGHT) {
                                        resId = R.string.meas_unit_height_ft;
                                    } else {
                                        resId = R.string.meas_unit_weight_lbs;
                                    }
                                    int originValue = Integer.parseInt(adapter.getItem(selectedOffsets[columnIndex] + 2).toString().replaceAll(getResources().getString(resId), "").replaceAll(" ", ""));
                                    int newValue = Integer.parseInt(pressTextView.getText().toString().replaceAll(getResources().getString(resId), "").replaceAll(" ", ""));
                                    selectedOffsets[0] += (newValue - originValue);
                                } else if (columnIndex == 1) {
                                    int originValue = Integer.parseInt(adapter.getItem(selectedOffsets[columnIndex] + 2).toString().replaceAll(" ", ""));
                                    int newValue = Integer.parseInt(pressTextView.getText().toString().replaceAll(" ", ""));
                                    selectedOffsets[1] += (newValue - originValue);
                                } else if (columnIndex == 2) {
                                    int resId = 0;
                                    if (pickerType == PickerType.MULT_MEAS_HEIGHT) {
                                        resId = R.string.meas_unit_height_inch;
                                    } else {
                                        resId = R.string.meas_unit_weight_oz;
                                    }
                                    int originValue = Integer.parseInt(adapter.getItem(selectedOffsets[columnIndex] + 2).toString().replaceAll(getResources().getString(resId), "").replaceAll(" ", "").replaceAll("\\.", ""));
                                    int newValue = Integer.parseInt(pressTextView.getText().toString().replaceAll(getResources().getString(resId), "").replaceAll(" ", "").replaceAll("\\.", ""));
                                    selectedOffsets[2] += (newValue - originValue);
                                }
                                break;
                            case STRING_FILTER:
                            default:
                                break;
                        }

                        // Month length before this settle, taken from timeFields. It is compared
                        // with the length after a year or month change to decide whether the day
                        // column must be rebuilt.
                        int originDaysInMonth = RecordUtils.getDaysInMonth(timeFields[0], timeFields[1]);
                        // Runs only when a year or month wheel of a date type settled: columns 0
                        // and 1 for LONG_YYYY_MM_DD, or column 0 for the month-day types.
                        if ((pickerType == PickerType.LONG_YYYY_MM_DD && columnIndex < 2) || ((pickerType == PickerType.LONG_MM_DD || pickerType == PickerType.LONG_MM_DD_WEEK_AMPM_HH_MM) && columnIndex < 1)) {
                            switch (pickerType) {
                                case LONG_YYYY_MM_DD:
                                    if (columnIndex == 0) {
                                        timeFields[0] = RecordUtils.parseYear(pressTextView.getText().toString());
                                    } else if (columnIndex == 1) {
                                        timeFields[1] = RecordUtils.parseMonth(pressTextView.getText().toString());
                                    }
                                    break;
                                case LONG_MM_DD:
                                case LONG_MM_DD_WEEK_AMPM_HH_MM:
                                    if (columnIndex == 0) {
                                        timeFields[1] = RecordUtils.parseMonth(pressTextView.getText().toString());
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // The calendar gets the new fields. Its day stays the old one unless
                            // the rebuild below sets a clamped day.
                            c.set(timeFields[0], timeFields[1], timeFields[2], timeFields[3], timeFields[4]);
                            int tmpDaysInMonth = RecordUtils.getDaysInMonth(timeFields[0], timeFields[1]);
                            // The day column is rebuilt only when the month length changes, for
                            // example from January (31 days) to February (28 days), but not from
                            // January to March.
                            if (originDaysInMonth != tmpDaysInMonth) {
                                String[] daysInMonth = getDaysInMonth(timeFields[0], timeFields[1]);
                                switch (pickerType) {
                                    case LONG_MM_DD_WEEK_AMPM_HH_MM:
                                    case LONG_MM_DD:
                                        // Rebuild steps: read the day now shown, swap in the new
                                        // day list, jump to the cyclic middle, then shift by the
                                        // difference between the kept day and the day shown at the
                                        // middle. A day past the new month's end is clamped, so 31
                                        // becomes 28 in a 28-day month; if the middle then shows
                                        // 12, the offset grows by 16.
                                        ListView wheelMonthDay = (ListView) getChildAt(1);
                                        WheelAdapter monthDayAdapter = (WheelAdapter) wheelMonthDay.getAdapter();
                                        int originSelectValue = RecordUtils.parseDay(monthDayAdapter.getItem(selectedOffsets[1] + 2).toString());
                                        sources[1] = daysInMonth;
                                        monthDayAdapter.notifyDataSetChanged();
                                        int center = monthDayAdapter.getCount() / 2;
                                        wheelMonthDay.setSelection(center);
                                        selectedOffsets[1] = center;
                                        int centerValue = RecordUtils.parseDay(monthDayAdapter.getItem(center + 2).toString());
                                        if (originSelectValue > tmpDaysInMonth) {
                                            originSelectValue = tmpDaysInMonth;
                                        }
                                        selectedOffsets[1] += originSelectValue - centerValue;
                                        wheelMonthDay.setSelection(selectedOffsets[1]);
                                        stringListeners[1].onStringSelected(RecordUtils.formatDay(originSelectValue));
                                        c.set(Calendar.DAY_OF_MONTH, originSelectValue);
                                        break;
                                    // The same rebuild, applied to the third column of the
                                    // year-month-day layout.
                                    case LONG_YYYY_MM_DD:
                                        ListView wheelYMD = (ListView) getChildAt(2);
                                        WheelAdapter adapterYMD = (WheelAdapter) wheelYMD.getAdapter();
                                        int originSelectYMDValue = RecordUtils.parseDay(adapterYMD.getItem(selectedOffsets[2] + 2).toString());
                                        sources[2] = daysInMonth;
                                        adapterYMD.notifyDataSetChanged();
                                        int centerYMD = adapterYMD.getCount() / 2;
                                        wheelYMD.setSelection(centerYMD);
                                        selectedOffsets[2] = centerYMD;
                                        int centerYMDValue = RecordUtils.parseDay(adapterYMD.getItem(centerYMD + 2).toString());
                                        if (originSelectYMDValue > tmpDaysInMonth) {
                                            originSelectYMDValue = tmpDaysInMonth;
                                        }
                                        selectedOffsets[2] += originSelectYMDValue - centerYMDValue;
                                        wheelYMD.setSelection(selectedOffsets[2]);
                                        stringListeners[2].onStringSelected(RecordUtils.formatDay(originSelectYMDValue));
                                        c.set(Calendar.DAY_OF_MONTH, originSelectYMDValue);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }

                        // Saved now so the Calendar read further down starts from the updated
                        // instant.
                        pickedMillis = c.getTimeInMillis();

                        // Snap step: when the top row is cut off by the top edge, the wheel
                        // scrolls so the rows line up. With a row height of 100 and a top of -40
                        // (more than 35% hidden), it scrolls 60 and brings the next row to the
                        // top; at -20 it scrolls -20 and pulls the row back down.
                        if (firstV.getY() < 0) {
                            wheel.post(new Runnable() {
                                @Override
                                public void run() {
                                    int top_top = (int) firstV.getY();
                                    if (firstV.getY() < -0.65f * firstV.getHeight()) {
                                        top_top = (int) (firstV.getY() + firstV.getHeight());
                                    } else if (firstV.getY() < -0.35f * firstV.getHeight()) {
                                        top_top = (int) (firstV.getY() + firstV.getHeight());
                                    }
                                    wheel.smoothScrollBy(top_top, 200);
                                }
                            });
                        }

                        // In the month-day-weekday layout, after the month, day or weekday
                        // settles, the weekday wheel is rolled so it agrees with the date in the
                        // other two wheels.
                        if (pickerType == PickerType.LONG_MM_DD_WEEK_AMPM_HH_MM && columnIndex < 3) {
                            ListView wheelWeekday = (ListView) getChildAt(2);
                            ListView wheelMonthDay = (ListView) getChildAt(0);
                            ListView wheelDay = (ListView) getChildAt(1);
                            TextView pressWeekdayTextView = (TextView) findCenterItem(wheelWeekday);
                            TextView pressMonthdayTextView = (TextView) findCenterItem(wheelMonthDay);
                            TextView pressDayTextView = (TextView) findCenterItem(wheelDay);
                            final int weekValue = RecordUtils.parseWeekday(pressWeekdayTextView.getText().toString());
                            int monthValue = RecordUtils.parseMonth(pressMonthdayTextView.getText().toString());
                            int dayValue = RecordUtils.parseDay(pressDayTextView.getText().toString());

                            Calendar cal = Calendar.getInstance();
                            // The year is timeFields[0], which the month-day branches above never
                            // change.
                            cal.set(timeFields[0], monthValue, dayValue, 0, 0);
                            int nowDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                            // dis is the number of rows to move the weekday wheel. A difference of
                            // 6 or -6 becomes one row in the opposite direction: nowDayOfWeek 7
                            // with weekValue 1 gives -1 instead of 6.
                            if (weekValue != nowDayOfWeek) {
                                final int dis;
                                int originDis = nowDayOfWeek - weekValue;
                                if (originDis == 6) {
                                    dis = -1;
                                } else if (originDis == -6) {
                                    dis = 1;
                                } else {
                                    dis = nowDayOfWeek - weekValue;
                                }
                                wheelWeekday.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        wheelWeekday.smoothScrollBy(dis * pressWeekdayTextView.getHeight(), 500);
                                    }
                                });
                            }
                        }
                        // Fresh fields are read from the saved pickedMillis, then overwritten from
                        // the wheel that just settled.
                        Calendar now = Calendar.getInstance();
                        now.setTimeInMillis(pickedMillis);
                        int y = now.get(Calendar.YEAR);
                        int m = now.get(Calendar.MONTH);
                        int d = now.get(Calendar.DAY_OF_MONTH);
                        int amPm = now.get(Calendar.AM_PM);
                        int h = now.get(Calendar.HOUR_OF_DAY);
                        int min = now.get(Calendar.MINUTE);
                        switch (pickerType) {
                            case LONG_MM_DD_WEEK_AMPM_HH_MM:
                                ListView wheel = (ListView) getChildAt(columnIndex);
                                TextView centerView = (TextView) findCenterItem(wheel);
                                // The six-column layout, from the right: minutes, hours, AM/PM,
                                // weekday, day, month. The weekday column sets nothing here.
                                if (columnIndex == sources.length - 1) {
                                    min = RecordUtils.parseMinute(centerView.getText().toString());
                                } else if (columnIndex == sources.length - 2) {
                                    h = RecordUtils.parseHour(centerView.getText().toString());
                                    ListView otherWheel = (ListView) getChildAt(columnIndex - 1);
                                    TextView otherTextView = (TextView) findCenterItem(otherWheel);
                                    int otherAmPm = RecordUtils.parseAmPm(otherTextView.getText().toString());
                                    if (h < 12 && otherAmPm == 1) {
                                        otherWheel.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                otherWheel.smoothScrollBy(-centerView.getHeight(), 500);
                                            }
                                        });
                                    } else if (h >= 12 && otherAmPm == 0) {
                                        otherWheel.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                otherWheel.smoothScrollBy(centerView.getHeight(), 500);
                                            }
                                        });
                                    }
                                } else if (columnIndex == sources.length - 3) {
                                    amPm = RecordUtils.parseAmPm(centerView.getText().toString());
                                    ListView otherWheel = (ListView) getChildAt(columnIndex + 1);
                                    TextView otherTextView = (TextView) findCenterItem(otherWheel);
                                    int otherH = RecordUtils.parseHour(otherTextView.getText().toString());
                                    if (amPm == 0 && otherH > 11) {
                                        otherWheel.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                otherWheel.smoothScrollBy(centerView.getHeight() * 12, 500);
                                            }
                                        });
                                    } else if (amPm == 1 && otherH < 12) {
                                        otherWheel.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                otherWheel.smoothScrollBy(centerView.getHeight() * -12, 500);
                                            }
                                        });
                                    }
                                } else if (columnIndex == sources.length - 5) {
                                    d = RecordUtils.parseDay(centerView.getText().toString());
                                } else if (columnIndex == sources.length - 6) {
                                    m = RecordUtils.parseMonth(centerView.getText().toString());
                                }
                                break;
                            case LONG_YYYY_MM_DD:
                            case LONG_YYYY_MM:
                                ListView wheelYear = (ListView) getChildAt(columnIndex);
                                TextView textYear = (TextView) findCenterItem(wheelYear);
                                // Columns from the left: year, month and, in LONG_YYYY_MM_DD, day.
                                // LONG_YYYY_MM keeps d as read from pickedMillis.
                                if (columnIndex == 2) {
                                    d = RecordUtils.parseDay(textYear.getText().toString());
                                } else if (columnIndex == 1) {
                                    m = RecordUtils.parseMonth(textYear.getText().toString());
                                } else if (columnIndex == 0) {
                                    y = RecordUtils.parseYear(textYear.getText().toString());
                                }
                                break;
                            // The same AM/PM and hour coupling as in the six-column case, for the
                            // shorter time layouts. This case falls through into default, which
                            // only breaks.
                            case LONG_AMPM_HH_MM:
                            case LONG_HH_MM:
                                ListView wheel2 = (ListView) getChildAt(columnIndex);
                                TextView centerView2 = (TextView) findCenterItem(wheel2);
                                if (columnIndex == sources.length - 1) {
                                    min = RecordUtils.parseMinute(centerView2.getText().toString());
                                } else if (columnIndex == sources.length - 2) {
                                    h = RecordUtils.parseHour(centerView2.getText().toString());
                                    ListView otherWheel = (ListView) getChildAt(columnIndex - 1);
                                    TextView otherTextView = (TextView) findCenterItem(otherWheel);
                                    int otherAmPm = RecordUtils.parseAmPm(otherTextView.getText().toString());
                                    if (h < 12 && otherAmPm == 1) {
                                        otherWheel.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                otherWheel.smoothScrollBy(-centerView2.getHeight(), 500);
                                            }
                                        });
                                    } else if (h >= 12 && otherAmPm == 0) {
                                        otherWheel.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                otherWheel.smoothScrollBy(centerView2.getHeight(), 500);
                                            }
                                        });
                                    }
                                } else if (columnIndex == sources.length - 3) {
                                    amPm = RecordUtils.parseAmPm(centerView2.getText().toString());
                                    ListView otherWheel = (ListView) getChildAt(columnIndex + 1);
                                    TextView otherTextView = (TextView) findCenterItem(otherWheel);
                                    int otherH = RecordUtils.parseHour(otherTextView.getText().toString());
                                    if (amPm == 0 && otherH > 11) {
                                        otherWheel.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                otherWheel.smoothScrollBy(centerView2.getHeight() * 12, 500);
                                            }
                                        });
                                    } else if (amPm == 1 && otherH < 12) {
                                        otherWheel.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                otherWheel.smoothScrollBy(centerView2.getHeight() * -12, 500);
                                            }
                                        });
                                    }
                                }
                            default:
                                break;
                        }
                        // The date, hour and minute are written into the shared calendar; its
                        // seconds and milliseconds stay as they were.
                        c.set(y, m, d);
                        c.set(Calendar.HOUR_OF_DAY, h);
                        c.set(Calendar.MINUTE, min);
                        pickedMillis = c.getTimeInMillis();
                    }
                }

                /**
                 * 根据每行的位置计算字号、透明度和旋转角度
                 */
                @Override
                public void onScroll(AbsListView view, int visibleFirstPosition, int visibleItemCount, int totalItemCount) {
                    // isScrollingUp becomes true when the first visible position falls and false
                    // when it rises, and is left unchanged otherwise.
                    if (visibleFirstPosition > oldFirstVisiblePosition) {
                        isScrollingUp = false;
                    } else if (visibleFirstPosition < oldFirstVisiblePosition) {
                        isScrollingUp = true;
                    }
                    oldFirstVisiblePosition = visibleFirstPosition;

                    if (visibleItemCount != oldVisibleItemCount) {
                        oldVisibleItemCount = visibleItemCount;
                    }
                    // Uses the picker's height, which is also the wheels' height because they fill
                    // the picker vertically.
                    int h = getHeight();
                    float halfH = h / 2.0f;
                    for (int i = 0; i < visibleItemCount; i++) {
                        TextView v = (TextView) view.getChildAt(i);
                        if (v != null) {
                            float centerV = v.getY() + v.getHeight() / 2.0f;
                            // Ratio of the row's centre to the full height: 0 at the top, 0.5 in
                            // the middle and 1 at the bottom.
                            float quarterToHalfRatio = (centerV * 0.5f) / halfH;

                            float sizeScale = 1;
                            float alpha = 1;
                            float scrX = 12.0f;
                            int diff = maxTextSize - minTextSize;
                            // In the upper half, size and alpha grow toward the centre while
                            // rotation shrinks; the lower half mirrors this. With a height of 500,
                            // a row centred at 150 has ratio 0.3, which gives size 14 sp, alpha
                            // 0.668 and rotation 16.8 degrees. A row exactly at the centre gets 16
                            // sp, alpha 1 and rotation 1.
                            if (quarterToHalfRatio <= 0.5f) {
                                sizeScale = minTextSize + (diff * quarterToHalfRatio * 2.0f);
                                alpha = 0.17f + (0.83f * quarterToHalfRatio * 2.0f);
                                if (quarterToHalfRatio < 0.5f) {
                                    scrX *= ((1 - quarterToHalfRatio) * 2.0f);
                                } else {
                                    scrX = 1;
                                }
                            } else {
                                sizeScale = minTextSize + (diff * (1 - quarterToHalfRatio) * 2.0f);
                                alpha = 0.17f + (0.83f * (1 - quarterToHalfRatio) * 2.0f);
                                scrX *= (quarterToHalfRatio * 2.0f);
                            }
                            // setTextSize with a plain float is read in sp units.
                            v.setTextSize(sizeScale);
                            v.setAlpha(alpha);
                            v.setRotationX(scrX);
                        }
                    }
                }
            });

            // For LONG_HH_MM, column 0 is removed from the layout (GONE) when the second column
            // has three entries.
            if (column == 0 && pickerType == PickerType.LONG_HH_MM && sources[1].length == 3) {
                wheel.setVisibility(GONE);
            }
        }

        // Runs once, after the next layout pass, when the wheels have children and heights, and
        // then removes itself. Below API 16 the older removeGlobalOnLayoutListener name is used.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // pendingValue is dispatched by runtime type. A Float goes to setFloatValue. A
                // Long goes to setTimeMillis with smooth set, so there is no fling stop and no
                // one-minute skip. A string resource id with non-empty text goes to setTextRes. A
                // String[] is applied with force false for two columns. A float[] has its first
                // two entries turned into a Float range. A single String is selected in column 0.
                try {
                    if (pendingValue != null) {
                        if (pendingValue instanceof Float) {
                            Float value = (Float) pendingValue;
                            setFloatValue(value);
                        } else if (pendingValue instanceof Long) {
                            Long millis = (Long) pendingValue;
                            setTimeMillis(millis, true);
                        } else if (pendingValue instanceof Integer && !TextUtils.isEmpty(getResources().getString((Integer) pendingValue))) {
                            int textResId = (int) pendingValue;
                            setTextRes(textResId);
                        } else if (pendingValue instanceof String[]) {
                            String[] texts = (String[]) pendingValue;
                            setSelectedStrings(texts, new boolean[]{false, false});
                        } else if (pendingValue instanceof float[]) {
                            float[] floatArr = (float[]) pendingValue;
                            Float[] floatLst = new Float[2];
                            floatLst[0] = floatArr[0];
                            floatLst[1] = floatArr[1];
                            setFloatRange(floatLst);
                        } else if (pendingValue instanceof String) {
                            String text = (String) pendingValue;
                            setSelectedStrings(new String[]{text}, new boolean[]{false});
                        }
                    }
                    // Reached only when nothing above throws; an exception is printed and leaves
                    // initialLayout true.
                    initialLayout = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 查找中间那一行
     */
    private View findCenterItem(ListView wheel) {
        // Records the distance from each child's centre to the middle of the picker, keyed by
        // child index so the TreeMap walks the children from top to bottom.
        TreeMap<Integer, Float> distance = new TreeMap<>();
        for (int c = 0; c < wheel.getChildCount(); c++) {
            TextView tv = (TextView) wheel.getChildAt(c);
            if (tv == null) continue;
            float y = tv.getY();
            float concreteY = y + tv.getHeight() / 2f;
            float halfVisibleHeight = getHeight() / 2.0f;
            float f = Math.abs(concreteY - halfVisibleHeight);
            distance.put(c, f);
        }
        Map.Entry<Integer, Float> centerViewEntry = null;
        // Keeps the smallest distance; on a tie the earlier child wins because the comparison is
        // strict. The wheel needs at least one child, otherwise centerViewEntry stays null.
        for (Map.Entry<Integer, Float> i : distance.entrySet()) {
            if (centerViewEntry == null) {
                centerViewEntry = i;
                continue;
            }

            float maxValue = centerViewEntry.getValue();
            if (maxValue > i.getValue()) {
                centerViewEntry = i;
            }
        }
        assert centerViewEntry != null;
        return wheel.getChildAt(centerViewEntry.getKey());
    }

    /**
     * Moves the minute, hour and AM/PM wheels, counted from the right, to the given values.
     * Minutes and hours shift their offset by the difference, jump there and report the formatted
     * value; a centre showing 05 with min 30 adds 25.
     */
    private void syncHourMinute(int amPm, int h, int min) {
        for (int w = 0; w < sources.length; w++) {
            ListView wheel = (ListView) getChildAt(w);
            WheelAdapter adapter = (WheelAdapter) wheel.getAdapter();
            // The current value is read at the stored centre row rather than from the laid-out
            // children. The AM/PM column reads its centre child instead.
            String str = adapter.getItem(selectedOffsets[w] + 2).toString();
            if (w == sources.length - 1) {
                int originValue = RecordUtils.parseMinute(str);
                if (!initialLayout && originValue == min) continue;
                int dis = min - originValue;
                selectedOffsets[w] += dis;
                wheel.setSelection(selectedOffsets[w]);
                stringListeners[w].onStringSelected(RecordUtils.formatMinute(min));
            } else if (w == sources.length - 2) {
                int originValue = RecordUtils.parseHour(str);
                if (!initialLayout && originValue == h) continue;
                int dis = h - originValue;
                selectedOffsets[w] += dis;
                wheel.setSelection(selectedOffsets[w]);
                stringListeners[w].onStringSelected(RecordUtils.formatHour(h));
            } else if (w == sources.length - 3) {
                TextView centerTV = (TextView) findCenterItem(wheel);
                int originAMPM = RecordUtils.parseAmPm(centerTV.getText().toString());
                if (!initialLayout && amPm == originAMPM) continue;
                // The AM/PM column is a 6-row finite list with entries at rows 2 and 3. A top
                // position of 0 centres the first entry (AM) and 1 the second (PM).
                // selectedOffsets is left unchanged for this column.
                wheel.setSelection(amPm);
                stringListeners[w].onStringSelected(RecordUtils.getAmPm(amPm));
            }
        }
    }

    /**
     * Looks up the text and scrolls column 0 smoothly to it; no other column is touched.
     */
    public void setTextRes(int resId) {
        String text = getResources().getString(resId);
        setSelectedStrings(new String[]{text}, new boolean[]{true});
    }

    /**
     * Stores the type and the starting value. A Long also becomes pickedMillis, which buildWheels
     * uses to fill the day column.
     */
    public void setPickerData(PickerType type, Object object) {
        pendingValue = object;
        this.pickerType = type;
        if (object != null && object instanceof Long) {
            pickedMillis = (Long) object;
        }
    }

    /**
     * With two columns, only FLOAT_VALUE_DECIMAL_1 acts and the other types just break. Any other
     * column count moves column 0 to the whole part, without the initialLayout check.
     */
    public void setFloatValue(Float value) {
        if (sources.length == 2) {
            NumberFormat percentFormatter = NumberFormat.getPercentInstance();
            // "#.0" keeps one decimal, so 36.6 formats as "36.6". Its last character is the tenth
            // digit, 6, and the whole part is value.intValue(), 36.
            DecimalFormat df = new DecimalFormat( "#.0" );
            percentFormatter.setMinimumFractionDigits(1);
            String str = df.format(value);
            int v = value.intValue();
            switch (pickerType) {
                case FLOAT_VALUE_DECIMAL_1:
                    String finalStr = str.substring(str.length() - 1);
                    int finalInt = Integer.valueOf(finalStr);
                    for (int w = 0; w < sources.length; w++) {
                        ListView wheel = (ListView) getChildAt(w);
                        TextView centerV = (TextView) findCenterItem(wheel);
                        int wheelCurrentIndex = selectedOffsets[w];
                        if (w == sources.length - 1) {
                            // Decimal labels start with a dot, so substring(1) of ".4" gives 4;
                            // moving from 4 to 6 shifts the top position by 2.
                            int centerInt = Integer.valueOf(centerV.getText().toString().substring(1));
                            if (!initialLayout && centerInt == finalInt) continue;
                            int dis = finalInt - centerInt;
                            wheel.setSelection(wheelCurrentIndex + dis);
                            stringListeners[w].onStringSelected("." + String.valueOf(finalInt));
                            selectedOffsets[w] += dis;
                        } else if (w == sources.length - 2) {
                            int centerInt = Integer.valueOf(centerV.getText().toString());
                            if (!initialLayout && centerInt == v) continue;
                            int dis = v - centerInt;
                            wheel.setSelection(wheelCurrentIndex + dis);
                            stringListeners[w].onStringSelected(String.valueOf(v));
                            selectedOffsets[w] += dis;
                        }
                    }
                    break;
                case LONG_YYYY_MM:
                case LONG_YYYY_MM_DD:
                case LONG_MM_DD:
                case LONG_MM_DD_WEEK_AMPM_HH_MM:
                case LONG_AMPM_HH_MM:
                case LONG_HH_MM:
                case STRING_FILTER:
                default:
                    break;
            }
        } else {
            // For example, if the centre shows 50 and the value is 57.9, v is 57, so the wheel
            // jumps 7 rows and the listener gets "57".
            int v = value.intValue();
            ListView wheel = (ListView) getChildAt(0);
            TextView centerV = (TextView) findCenterItem(wheel);
            int wheelCurrentIndex = selectedOffsets[0];
            int centerInt = Integer.valueOf(centerV.getText().toString());
            int dis = v - centerInt;
            wheel.setSelection(wheelCurrentIndex + dis);
            stringListeners[0].onStringSelected(String.valueOf(v));
            selectedOffsets[0] += dis;
        }
    }

    /**
     * With smooth false, the method first stops any fling on every wheel, then ignores a target
     * within one minute of pickedMillis; smooth true skips both steps. Either way the sync methods
     * move the wheels with setSelection.
     */
    public void setTimeMillis(Long millis, boolean smooth) {
        if (!smooth) {
            for (int i = 0; i < sources.length; i++) {
                ListView wheel = (ListView) getChildAt(i);
                DialogHelper.ListFlingStopper.stopFling(wheel);
            }
        }

        // 1000 * 60 is one minute in milliseconds.
        if (!smooth && Math.abs(pickedMillis - millis) < 1000 * 60) return;
        pickedMillis = millis;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        int y = c.get(Calendar.YEAR);
        int m = c.get(Calendar.MONTH);
        int d = c.get(Calendar.DAY_OF_MONTH);
        int amPm = c.get(Calendar.AM_PM);
        int h = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, the range the weekday sync
        // compares against.
        int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        // LONG_YYYY_MM and LONG_MM_DD have no sync here, but pickedMillis is still updated for
        // them.
        switch (pickerType) {
            case LONG_YYYY_MM_DD:
                syncYearMonthDay(y, m, d);
                break;
            case LONG_AMPM_HH_MM:
            case LONG_HH_MM:
                syncHourMinute(amPm, h, min);
                break;
            case LONG_MM_DD_WEEK_AMPM_HH_MM:
                syncMonthDayWeekTime(m, d, dayOfWeek, amPm, h, min);
                break;
            case LONG_YYYY_MM:
            case LONG_MM_DD:
            case STRING_FILTER:
            default:
                break;
        }
    }

    /**
     * Columns from the right: day, month, year. Each column moves its offset by the target minus
     * the value at its centre row, jumps there and reports the text; if month 3 is shown and m is
     * 5, the offset grows by 2. The month label comes from getMonthAbbrev(m).
     */
    private void syncYearMonthDay(int y, int m, int d) {
        for (int w = 0; w < sources.length; w++) {
            ListView wheel = (ListView) getChildAt(w);
            WheelAdapter adapter = (WheelAdapter) wheel.getAdapter();
            String str = adapter.getItem(selectedOffsets[w] + 2).toString();
            if (w == sources.length - 1) {
                int originValue = RecordUtils.parseDay(str);
                if (!initialLayout && originValue == d) continue;
                int dis = d - originValue;
                selectedOffsets[w] += dis;
                wheel.setSelection(selectedOffsets[w]);
                stringListeners[w].onStringSelected(RecordUtils.formatDay(d));
            } else if (w == sources.length - 2) {
                int originValue = RecordUtils.parseMonth(str);
                if (!initialLayout && originValue == m) continue;
                int dis = m - originValue;
                selectedOffsets[w] += dis;
                wheel.setSelection(selectedOffsets[w]);
                stringListeners[w].onStringSelected(RecordUtils.getMonthAbbrev(m));
            } else if (w == sources.length - 3) {
                int originValue = RecordUtils.parseYear(str);
                if (!initialLayout && originValue == y) continue;
                int dis = y - originValue;
                selectedOffsets[w] += dis;
                wheel.setSelection(selectedOffsets[w]);
                stringListeners[w].onStringSelected(RecordUtils.formatYear(y));
            }
        }
    }

    /**
     * The same scheme over six columns from the right: minute, hour, AM/PM, weekday, day, month.
     * The weekday target is a Calendar.DAY_OF_WEEK value, and AM/PM moves by amPm minus the shown
     * 0 or 1.
     */
    private void syncMonthDayWeekTime(int m, int d, int dayOfWeek, int amPm, int h, int min) {
        for (int w = 0; w < sources.length; w++) {
            ListView wheel = (ListView) getChildAt(w);
            WheelAdapter adapter = (WheelAdapter) wheel.getAdapter();
            String str = adapter.getItem(selectedOffsets[w] + 2).toString();
            if (w == sources.length - 1) {
                int originValue = RecordUtils.parseMinute(str);
                if (!initialLayout && originValue == min) continue;
                int dis = min - originValue;
                selectedOffsets[w] += dis;
                wheel.setSelection(selectedOffsets[w]);
                stringListeners[w].onStringSelected(RecordUtils.formatMinute(min));
            } else if (w == sources.length - 2) {
                int originValue = RecordUtils.parseHour(str);
                if (!initialLayout && originValue == h) continue;
                int dis = h - originValue;
                selectedOffsets[w] += dis;
                wheel.setSelection(selectedOffsets[w]);
                stringListeners[w].onStringSelected(RecordUtils.formatHour(h));
            } else if (w == sources.length - 3) {
                int originValue = RecordUtils.parseAmPm(str);
                if (!initialLayout && amPm == originValue) continue;
                int dis = amPm - originValue;
                selectedOffsets[w] += dis;
                wheel.setSelection(selectedOffsets[w]);
                stringListeners[w].onStringSelected(RecordUtils.getAmPm(amPm));
            } else if (w == sources.length - 4) {
                int originValue = RecordUtils.parseWeekday(str);
                if (!initialLayout && originValue == dayOfWeek) continue;
                int dis = dayOfWeek - originValue;
                selectedOffsets[w] += dis;
                wheel.setSelection(selectedOffsets[w]);
                stringListeners[w].onStringSelected(RecordUtils.getWeekdayNameByIndex(dayOfWeek));
            } else if (w == sources.length - 5) {
                int originValue = RecordUtils.parseDay(str);
                if (!initialLayout && originValue == d) continue;
                int dis = d - originValue;
                selectedOffsets[w] += dis;
                wheel.setSelection(selectedOffsets[w]);
                stringListeners[w].onStringSelected(RecordUtils.formatDay(d));
            } else if (w == sources.length - 6) {
                int originValue = RecordUtils.parseMonth(str);
                if (!initialLayout && originValue == m) continue;
                int dis = m - originValue;
                selectedOffsets[w] += dis;
                wheel.setSelection(selectedOffsets[w]);
                stringListeners[w].onStringSelected(RecordUtils.getMonthAbbrev(m));
            }
        }
    }

    /**
     * range[0] feeds the first column (the ft or lbs part), the whole part of range[1] feeds the
     * middle column, and its tenth digit feeds the last column. Only the two measurement types
     * act.
     */
    public void setFloatRange(Float[] range) {
        NumberFormat formatter = NumberFormat.getPercentInstance();
        DecimalFormat df = new DecimalFormat( "#.0" );
        formatter.setMinimumFractionDigits(1);
        int v0 = range[0].intValue();
        int v1 = range[1].intValue();

        // Extracts the tenth digit of range[1]. For 5.3, about 0.3 is left, "#.0" formats it as
        // ".3", and removing the dot gives "3". A result longer than one digit loses a leading
        // zero.
        String str = df.format(range[1] - v1).replace(".", "");
        if (str.length() > 1) {
            if (str.startsWith("0")) {
                str = str.substring(1);
            }
        }
        int finalInt = Integer.valueOf(str);
        switch (pickerType) {
            case MULT_MEAS_HEIGHT:
            case MULT_MEAS_WEIGHT:
                String text = null;
                String originStr = null;
                int originValue = 0;
                for (int w = 0; w < sources.length; w++) {
                    ListView wheel = (ListView) getChildAt(w);
                    TextView centerV = (TextView) findCenterItem(wheel);
                    int wheelCurrentIndex = selectedOffsets[w];
                    // The last column's label is stripped of spaces, the inch or oz unit text and
                    // the dot before parsing, so only its digit remains. It is then moved toward
                    // finalInt.
                    if (w == sources.length - 1) {
                        if (pickerType == PickerType.MULT_MEAS_HEIGHT) {
                            originStr = centerV.getText().toString().replaceAll(" ", "").replaceAll(getResources().getString(R.string.meas_unit_height_inch), "").replace(".", "");
                        } else {
                            originStr = centerV.getText().toString().replaceAll(" ", "").replaceAll(getResources().getString(R.string.meas_unit_weight_oz), "").replace(".", "");
                        }
                        if (originStr.length() > 1) {
                            if (originStr.startsWith("0")) {
                                originStr = originStr.substring(1);
                            }
                        }
                        originValue = Integer.valueOf(originStr);
                        if (!initialLayout && originValue == finalInt) continue;
                        int dis = finalInt - originValue;
                        wheel.setSelection(wheelCurrentIndex + dis);
                        text = String.valueOf(finalInt);
                        if (pickerType == PickerType.MULT_MEAS_HEIGHT) {
                            stringListeners[w].onStringSelected("." + text + getResources().getString(R.string.meas_unit_height_inch));
                        } else {
                            stringListeners[w].onStringSelected("." + text + getResources().getString(R.string.meas_unit_weight_oz));
                        }
                        selectedOffsets[w] += dis;
                    } else if (w == sources.length - 2) {
                        originValue = Integer.valueOf(centerV.getText().toString().replaceAll(" ", ""));
                        if (!initialLayout && originValue == v1) continue;
                        int dis = v1 - originValue;
                        wheel.setSelection(wheelCurrentIndex + dis);
                        String st = String.valueOf(v1);
                        stringListeners[w].onStringSelected(st);
                        selectedOffsets[w] += dis;
                    } else if (w == sources.length - 3) {
                        if (pickerType == PickerType.MULT_MEAS_HEIGHT) {
                            originValue = Integer.valueOf(centerV.getText().toString().replaceAll(getResources().getString(R.string.meas_unit_height_ft), "").replaceAll(" ", ""));
                        } else {
                            originValue = Integer.valueOf(centerV.getText().toString().replaceAll(getResources().getString(R.string.meas_unit_weight_lbs), "").replaceAll(" ", ""));
                        }

                        if (!initialLayout && originValue == v0) continue;
                        int dis = v0 - originValue;
                        wheel.setSelection(wheelCurrentIndex + dis);
                        String st = String.valueOf(v0);
                        if (pickerType == PickerType.MULT_MEAS_HEIGHT) {
                            stringListeners[w].onStringSelected(st + getResources().getString(R.string.meas_unit_height_ft));
                        } else {
                            stringListeners[w].onStringSelected(st + getResources().getString(R.string.meas_unit_weight_lbs));
                        }
                        selectedOffsets[w] += dis;
                    }
                }
                break;
            case LONG_YYYY_MM:
            case STRING_FILTER:
            case LONG_AMPM_HH_MM:
            case LONG_YYYY_MM_DD:
            case LONG_HH_MM:
            case LONG_MM_DD:
            case LONG_MM_DD_WEEK_AMPM_HH_MM:
            case FLOAT_VALUE_DECIMAL_1:
            default:
                break;
        }
    }

    /**
     * Column w is searched for an exact match (compareTo == 0), and the first match is brought to
     * the centre. With force[w] true the wheel scrolls smoothly; with false it jumps and reports
     * the text. strings and force must both cover every column searched, and selectedOffsets is
     * left as it was.
     */
    public void setSelectedStrings(String[] strings, boolean[] force) {
        for (int w = 0; w < strings.length; w++) {
            final ListView wheel = (ListView) getChildAt(w);
            // Half the laid-out child count; e.g. 5 rows → 2, so setSelection(i - 2) puts item i
            // in the centre. The smooth branch instead scrolls from the current top row to i - 2.
            final int distance = wheel.getChildCount() / 2;
            // The centre child supplies the row height used by the smooth branch.
            final View centerView = findCenterItem(wheel);
            int selectedIndex = 0;
            WheelAdapter adapter = (WheelAdapter) wheel.getAdapter();
            // Only finite wheels, whose count is the entries plus four, are searched; cyclic
            // wheels are skipped.
            if (sources[w].length + 4 != adapter.getCount()) {
                continue;
            }
            for (int i = 0; i < adapter.getCount(); i++) {
                // Rows 0 and 1 and the last two rows are blank padding; row i shows sources[w][i -
                // 2].
                if (i >= 2 && i <= adapter.getCount() - 3) {
                    String text = sources[w][i - 2];
                    if (!TextUtils.isEmpty(text)) {
                        if (text.compareTo(strings[w]) == 0) {
                            selectedIndex = i;
                            if (force[w]) {
                                final int finalW = selectedIndex;
                                wheel.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Scrolls by whole rows from the current first visible
                                        // row; a match at row 9 with distance 2 and first visible
                                        // row 3 moves 4 rows. The listener is not called in this
                                        // branch.
                                        wheel.smoothScrollBy((finalW - distance - wheel.getFirstVisiblePosition()) * centerView.getHeight(), 800);
                                    }
                                });
                            }else {
                                // For example, an hour "07" at source index 7 sits at row 9;
                                // setSelection(7) shows rows 7 to 11 with row 9 in the middle.
                                wheel.setSelection(selectedIndex - distance);
                                stringListeners[w].onStringSelected(text);
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Supplies the rows of one column. Finite wheels have two blank rows before and after the
     * entries so the first and last entries can reach the centre. Cyclic wheels repeat the entries
     * across Integer.MAX_VALUE rows.
     */
    private class WheelAdapter extends BaseAdapter {
        final int column;
        /**
         * One fifth of the picker height, read when the adapter is built, so five rows fill the
         * wheel. This matches the centre band that onDraw outlines.
         */
        AbsListView.LayoutParams cellParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getHeight() / 5);

        WheelAdapter(int column) {
            this.column = column;
        }

        @Override
        public int getCount() {
            // The count is finite (length + 4) for STRING_FILTER, for LONG_HH_MM columns with 24
            // entries and for any two-entry column; every other column is cyclic. So 24 hour
            // entries give 28 rows, while a 60-entry column gives Integer.MAX_VALUE.
            return pickerType == PickerType.STRING_FILTER || (pickerType == PickerType.LONG_HH_MM && sources[column].length == 24) ? sources[column].length + 4 : sources[column].length == 2 ? sources[column].length + 4 : Integer.MAX_VALUE;
        }

        @Override
        public Object getItem(int i) {
            // In finite mode, positions 0 and 1 and the last two return empty strings; with 24
            // entries, rows 0, 1, 26 and 27 are blank.
            if (getCount() == sources[column].length + 4) {
                if (i < 2 || i > getCount() - 3) {
                    return "";
                }
                return sources[column][i - 2];
            }
            // Cyclic rows wrap by index modulo the entry count; with 12 entries, row 14 shows
            // entry 2.
            return sources[column][i % sources[column].length];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView cellLabel;
            View cellV;
            // New cells take their text colour from the buttonTextColor attribute of the theme id
            // stored in SettingsStore, with AppThemeBlue as the default. The cell is stored as its
            // own tag so a recycled view is found again through getTag.
            if (convertView == null) {
                cellV = new TextView(getContext());
                cellLabel = (TextView) cellV;
                int themeId = SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemeBlue);
                TypedArray ta = getContext().obtainStyledAttributes(themeId, R.styleable.ThemeAttrs);
                int colorFrame = ta.getColor(R.styleable.ThemeAttrs_buttonTextColor, 0);
                ta.recycle();
                cellLabel.setTextColor(colorFrame);
                cellV.setTag(cellLabel);
            } else {
                cellV = convertView;
                cellLabel = (TextView) cellV.getTag();
            }
            // All cells share the one LayoutParams object held by the adapter.
            cellV.setLayoutParams(cellParams);
            // The first column is right-aligned and the last left-aligned, each padded on its
            // inner side: 80 px, or 10 px on the last column of the measurement types. Middle
            // columns are centred, or right-aligned with 10 px of right padding in the measurement
            // types. In LONG_HH_MM, column 1 is right-aligned and column 2 left-aligned, each with
            // 100 px on the side facing the other; column 0 keeps the defaults.
            if (sources.length > 1) {
                if (pickerType == PickerType.LONG_HH_MM) {
                    if (column >= 1) {
                        int paddingLeft = (column == 1) ? 0 : 100;
                        int paddingRight = (column == 2) ? 0 : 100;
                        int gravity = (column == 1) ? Gravity.END : Gravity.START;
                        cellLabel.setGravity(gravity | Gravity.CENTER_VERTICAL);
                        cellLabel.setPadding(paddingLeft, 0, paddingRight, 0);
                    }
                } else {
                    if (column == 0) {
                        cellLabel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                        cellLabel.setPadding(0, 0, 80, 0);
                    } else if (column == sources.length - 1) {
                        if (pickerType == PickerType.MULT_MEAS_HEIGHT || pickerType == PickerType.MULT_MEAS_WEIGHT) {
                            cellLabel.setPadding(10, 0, 0, 0);
                        } else {
                            cellLabel.setPadding(80, 0, 0, 0);
                        }
                        cellLabel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    } else {
                        if (pickerType == PickerType.MULT_MEAS_HEIGHT || pickerType == PickerType.MULT_MEAS_WEIGHT) {
                            cellLabel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                            cellLabel.setPadding(0, 0, 10, 0);
                        } else {
                            cellLabel.setGravity(Gravity.CENTER);
                        }
                    }
                }
            } else if (sources.length == 1) {
                cellLabel.setGravity(Gravity.CENTER);
            }

            // The text is set on every bind, so a recycled cell shows its current row.
            cellLabel.setText(getItem(position).toString());

            final TextView cellLabel2 = cellLabel;

            // A new click listener is set on each bind and captures this row's position.
            cellLabel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ListView wheel = (ListView) getChildAt(column);
                    // Taps on blank padding rows are ignored.
                    if (getItem(position).toString().isEmpty())
                        return;

                    int wheelHeight = getHeight();
                    // Offset of the tapped row from the top of the centre band, which starts at (h
                    // - h/5) / 2. With h at 500 the band starts at 200, so a row at y 300 scrolls
                    // 100 to reach it.
                    final int disFromCenter = (int) (cellLabel2.getY() - (wheelHeight - wheelHeight / 5) / 2);

                    if (disFromCenter == 0)
                        return;

                    wheel.post(new Runnable() {
                        @Override
                        public void run() {
                            wheel.smoothScrollBy(disFromCenter, 500);
                        }
                    });
                    // Continues only for the AM/PM column (third from the right) of the time
                    // types. Tapping AM moves the hour wheel 12 rows forward and tapping PM moves
                    // it 12 rows back, whatever hour is shown.
                    if (pickerType != PickerType.LONG_AMPM_HH_MM && pickerType != PickerType.LONG_HH_MM && pickerType != PickerType.LONG_MM_DD_WEEK_AMPM_HH_MM || column != sources.length - 3)
                        return;
                    final ListView wheel2 = (ListView) getChildAt(column + 1);
                    int overallValue = RecordUtils.parseAmPm(getItem(position).toString());
                    if (overallValue == 0) {
                        wheel2.post(new Runnable() {
                            @Override
                            public void run() {
                                wheel2.smoothScrollBy(cellLabel2.getHeight() * 12, 500);
                            }
                        });
                    } else if (overallValue == 1) {
                        wheel2.post(new Runnable() {
                            @Override
                            public void run() {
                                wheel2.smoothScrollBy(cellLabel2.getHeight() * -12, 500);
                            }
                        });
                    }
                }
            });

            return cellV;
        }
    }


    /**
     * Returns the object passed to setPickerData; scrolling does not change it.
     */
    public Object getPickedValue() {
        return pendingValue;
    }

    /**
     * Returns labels for days 1 to RecordUtils.getDaysInMonth(year, month), formatted by
     * RecordUtils.formatDay. Both branches build the same list, because in the second branch the
     * two counts are equal. month uses Calendar.MONTH numbering, as the callers pass it.
     */
    public String[] getDaysInMonth(int year, int month) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(pickedMillis);
        int nowDaysOfMonth = RecordUtils.getDaysInMonth(c.get(Calendar.YEAR), c.get(Calendar.MONTH));
        int showDaysOfMonth = RecordUtils.getDaysInMonth(year, month);
        if (nowDaysOfMonth != showDaysOfMonth) {
            String[] daysInMonth = new String[showDaysOfMonth];
            for (int i = 0; i < showDaysOfMonth; i++) {
                daysInMonth[i] = RecordUtils.formatDay(i + 1);
            }
            return daysInMonth;
        } else {
            String[] daysInMonth = new String[nowDaysOfMonth];
            for (int i = 0; i < daysInMonth.length; i++) {
                daysInMonth[i] = RecordUtils.formatDay(i + 1);
            }
            return daysInMonth;
        }
    }

    /**
     * Updated when a wheel settles and by setTimeMillis, and seeded by setPickerData when given a
     * Long.
     */
    public long getPickedTimeMillis() {
        return pickedMillis;
    }

    /**
     * Runs the RecordUtils.Task carried in a message's obj, but only while the picker is still
     * reachable through the weak reference, so a queued message does not keep the view alive.
     * Messages without a task are ignored.
     */
    private static class MessageHandler extends Handler {
        private WeakReference<UIPickerView> view;

        public MessageHandler(UIPickerView view) {
            super();
            this.view = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            UIPickerView view = this.view.get();
            if (view == null)
                return;
            RecordUtils.Task task = (RecordUtils.Task) msg.obj;
            if (task == null)
                return;
            task.run();
        }
    }

    /**
     * onDraw runs before the children are drawn, so the shades and lines lie under the wheels.
     * Each shade is as tall as the space above or below the centre row; with a height of 500 the
     * band is 100, the shades are 200 each, and the lines sit at y 200 and 300.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        if (upperShade == null) {
            upperShade = Bitmap.createBitmap(getWidth(), (getHeight() - getHeight() / 5) / 2, Bitmap.Config.ARGB_8888);
            Canvas canvas1 = new Canvas(upperShade);
            // BOTTOM_TOP puts shadeColorTop at the bottom edge, next to the centre band, and fades
            // to transparent at the top. The lower shade uses TOP_BOTTOM to give the mirror image.
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{shadeColorTop, shadeColorEnd});
            gradient.setBounds(0, 0, upperShade.getWidth(), upperShade.getHeight());
            gradient.draw(canvas1);
        }
        if (lowerShade == null) {
            lowerShade = Bitmap.createBitmap(getWidth(), (getHeight() - getHeight() / 5) / 2, Bitmap.Config.ARGB_8888);
            Canvas canvas1 = new Canvas(lowerShade);
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{shadeColorTop, shadeColorEnd});
            gradient.setBounds(0, 0, lowerShade.getWidth(), lowerShade.getHeight());
            gradient.draw(canvas1);
        }
        canvas.drawBitmap(upperShade, 0, 0, borderPaint);
        canvas.drawBitmap(lowerShade, 0, (getHeight() + getHeight() / 5) / 2, borderPaint);
        canvas.drawLine(0, (getHeight() - getHeight() / 5) / 2, getWidth(), (getHeight() - getHeight() / 5) / 2, borderPaint);
        canvas.drawLine(0, (getHeight() + getHeight() / 5) / 2, getWidth(), (getHeight() + getHeight() / 5) / 2, borderPaint);
        canvas.restore();
        // Both bitmaps are freed after each frame, so the null checks above rebuild them on every
        // draw.
        upperShade.recycle();
        upperShade = null;
        lowerShade.recycle();
        lowerShade = null;
    }

    private void initView() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // LinearLayout skips onDraw unless this flag is cleared, and onDraw is what paints the
        // centre band.
        setWillNotDraw(false);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The line colour is buttonTextPressedColor from the stored theme id, falling back to
        // AppThemePurple; the cells fall back to AppThemeBlue instead.
        int themeId = SettingsStore.getInstance().getInt("THEME_ID", R.style.AppThemePurple);
        TypedArray ta = getContext().obtainStyledAttributes(themeId, R.styleable.ThemeAttrs);
        int green = ta.getColor(R.styleable.ThemeAttrs_buttonTextPressedColor, 0);
        ta.recycle();
        borderPaint.setColor(green);
        borderPaint.setStyle(Paint.Style.STROKE);
        // 0.3 dp, converted to pixels by RecordUtils.dpToPx.
        borderPaint.setStrokeWidth(RecordUtils.dpToPx(getContext(), 0.3f));
        // The alpha is 5.5% of the theme colour's alpha, so an opaque colour (255) gives 14;
        // shadeColorEnd has alpha 0.
        shadeColorTop = Color.argb((int)(0.055f * Color.alpha(green)), Color.red(green), Color.green(green), Color.blue(green));
        shadeColorEnd = Color.argb((int)(0.0f * Color.alpha(green)), Color.red(green), Color.green(green), Color.blue(green));
    }
}
