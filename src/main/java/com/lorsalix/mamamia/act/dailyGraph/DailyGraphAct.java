/*
 * Shows a baby's records as one scatter chart per calendar month, with hour of day on the X axis
 * and day of month on the Y axis, next to a grid of record-type filters whose checked state
 * decides which points appear. onCreate reads preselected ids from the intent, and initViews then
 * builds the filter grid and starts a task on the single-thread executor. That task reads record
 * snapshots from the cache, buckets them into month and day maps, and hands the result to
 * DailyGraphAdapter through runOnUi. Toggling a filter updates its FilterItem, copies the new
 * state into every RecordEntry of that type through refreshChecked and isItemChecked, and stores
 * the selection in SettingsStore under the daily-graph filter key. The grid's adapter is set
 * before the month list and loading start, because isItemChecked reads it.
 */
package com.lorsalix.mamamia.act.dailyGraph;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.Logger;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.act.BaseActivity2;
import com.lorsalix.mamamia.act.record.RecordOrderAct;
import com.lorsalix.mamamia.dialogs.ThemeDrawables;
import com.lorsalix.mamamia.sync.EventTracker;
import com.lorsalix.mamamia.uiCustomVs.view.loadView.LoadingDialog;
import com.lorsalix.mamamia.uiCustomVs.view.other.UICheckBox;
import com.lorsalix.mamamia.uiCustomVs.view.stickyHeaderExpandableListView.StickyHeaderAdapter;
import com.lorsalix.mamamia.uiCustomVs.view.stickyHeaderExpandableListView.UIStickyHeaderExpandableListView;
import com.github.mikephil.charting.charts.ScatterChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.data.ScatterDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IScatterDataSet;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DailyGraphAct extends BaseActivity2
{
    /**
     * One point on a chart: the record's start time in epoch milliseconds, the name resource id of
     * its record type (the same id the filters use), its type color from colorOf, and whether its
     * type is currently checked. Only checked entries are plotted.
     */
    private class RecordEntry
    {
        long        time;
        boolean     checked;
        int         typeId;
        int         color;

        public RecordEntry(long time, int typeId, int color, boolean checked)
        {
            this.time   = time;
            this.typeId = typeId;
            this.color  = color;
            this.checked= checked;
        }
    }

    /**
     * One cell of the filter grid. The cell's checkbox listener flips checked, and isItemChecked
     * reports that flag for this type.
     */
    private class FilterItem
    {
        RecordUtils.RecordType   type;
        boolean                  checked;
        int                      color;

        FilterItem(RecordUtils.RecordType type, int color, boolean checked)
        {
            this.type = type;
            this.checked = checked;
            this.color = color;
        }
    }

    /**
     * Expandable-list adapter where each group is a month, headed by year and month abbreviation,
     * with exactly one child: a scatter chart covering every day of that month. It holds the
     * activity weakly, and each method that needs the activity bails out when it is gone or
     * destroyed.
     */
    private static class DailyGraphAdapter extends BaseExpandableListAdapter
    {
        class GroupHolder
        {
            TextView                dateText;
        }

        class ChartHolder
        {
            ScatterChart            chart;
        }

        /**
         * Parallel to groupKeys. Entry i maps day of month (1 to the number of days in the month,
         * after the loader's filling) to that day's records for month i.
         */
        private ArrayList<Map<Integer, ArrayList<RecordEntry>>> dayGroups = new ArrayList<>();
        /**
         * Epoch millis of day 1 at 00:00 local time for each month, newest first as the loader
         * produces them.
         */
        private ArrayList<Long>                                 groupKeys = new ArrayList<>();

        private LayoutInflater  inflater;
        private WeakReference<DailyGraphAct>  activityRef;

        public DailyGraphAdapter(DailyGraphAct activity)
        {
            this.activityRef = new WeakReference<>(activity);
            this.inflater = LayoutInflater.from(activity);
        }

        /** 获取指定列表中的指定数据 */
        public Long getGroupKey(int groupPosition)
        {
            return groupKeys.get(groupPosition);
        }

        /** 获取指定列表中的指定数据 */
        public Map<Integer, ArrayList<RecordEntry>> getChildMap(int groupPosition, int childPosition)
        {
            // childPosition is unused: each group has a single child, so the whole day map of the
            // month is returned.
            return dayGroups.get(groupPosition);
        }

        /**
         * Copies the grid's current checked state into every entry whose type equals target,
         * across all months, then redraws. Entries of other types are untouched, so one toggle
         * costs one pass over all loaded records.
         */
        void refreshChecked(RecordUtils.RecordType target)
        {
            DailyGraphAct activity = activityRef.get();
            // isDestroyed exists only from API 17 (JELLY_BEAN_MR1); on older devices only a
            // cleared reference stops the update.
            if(activity == null || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()))
                return;

            for(Map<Integer, ArrayList<RecordEntry>> childMap : dayGroups)
            {
                Iterator iter = childMap.entrySet().iterator();
                while (iter.hasNext())
                {
                    HashMap.Entry entry = (HashMap.Entry)iter.next();
                    ArrayList<RecordEntry> children = (ArrayList<RecordEntry>)entry.getValue();
                    for(RecordEntry entry2 : children)
                    {
                        RecordUtils.RecordType type = RecordUtils.toRecordType(entry2.typeId);
                        if (target == type)
                        {
                            // typeId holds a name resource id, which is what isItemChecked matches
                            // against.
                            entry2.checked = activity.isItemChecked(entry2.typeId);
                        }
                    }
                }
            }

            // Rebinds visible rows so getChildView rebuilds each chart's datasets from the new
            // flags.
            this.notifyDataSetChanged();
        }

        /**
         * Replaces both lists by reference. They must match in size and order, since group i is
         * read from both.
         */
        void setData(ArrayList<Map<Integer, ArrayList<RecordEntry>>> dayGroups, ArrayList<Long> groupKeys)
        {
            this.dayGroups = dayGroups;
            this.groupKeys = groupKeys;

            this.notifyDataSetChanged();
        }

        @Override
        public Object getChild(int groupPosition, int childPosition)
        {
            return getChildMap(groupPosition, childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            return childPosition;
        }

        /**
         * Builds the month's chart: X is hour of day 0..24, Y is day of month 1..days, with one
         * colored scatter set per record type holding only checked entries. Everything that
         * depends on the month is reset on every bind, because a recycled convertView may still
         * hold another month's chart.
         */
        @Override
        public View getChildView(final int groupPosition,final int childPosition,boolean isLastChild,View convertView, ViewGroup parent)
        {
            final DailyGraphAct activity = activityRef.get();
            if(activity == null || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()))
                return null;

            ChartHolder holder;
            // Month-independent settings (X range, limit lines, hour formatter) are applied only
            // when the view is first inflated; the holder is kept in the view's tag for reuse.
            if(convertView == null)
            {
                convertView = inflater.inflate(R.layout.list_item_daily_graph_child, null);

                holder = new ChartHolder();
                holder.chart = (ScatterChart)convertView.findViewById(R.id.chart1);

                XAxis xAxis = holder.chart.getXAxis();
                xAxis.setTextColor(activity.displayMode);
                xAxis.setPosition(XAxis.XAxisPosition.BOTH_SIDED);
                xAxis.setLabelCount( 24, false);
                xAxis.setAxisMinimum(0);
                xAxis.setAxisMaximum(24);
                xAxis.setDrawLimitLinesBehindData(true);
                // Vertical guide lines every four hours, drawn behind the points.
                xAxis.addLimitLine(new LimitLine(4));
                xAxis.addLimitLine(new LimitLine(8));
                xAxis.addLimitLine(new LimitLine(12));
                xAxis.addLimitLine(new LimitLine(16));
                xAxis.addLimitLine(new LimitLine(20));

                xAxis.setValueFormatter(new IAxisValueFormatter(){
                    @Override
                    public String getFormattedValue(float value, AxisBase axis) {

                        // Only hours 4, 8 and 12 get the AM format, and 16 and 20 get the PM
                        // format with 12 subtracted. For example, value 16 gives t=16, 16%4==0 and
                        // 16<24, so the PM string receives "4". Values 0 and 24 and all
                        // non-multiples of four return an empty label.
                        if( value < 13 )
                        {
                            int t = (int)value;
                            if( t % 4 == 0 && value >= 4 )
                                return String.format(activity.getString(R.string.graph_format_am), String.valueOf((int) value));
                        }
                        else
                        {
                            int t = (int)value;
                            if( t % 4 == 0 && value <24  )
                                return String.format(activity.getString(R.string.graph_format_pm), String.valueOf((int)value-12));
                        }
                        return "";
                    }

                    @Override
                    public int getDecimalDigits() {
                        return 0;
                    }
                });

                convertView.setTag(holder);
            }
            else
            {
                holder = (ChartHolder)convertView.getTag();
            }

            // Drops the previous data, since a recycled view keeps its chart.
            holder.chart.clear();

            holder.chart.setScaleEnabled(false);

            holder.chart.getDescription().setText("");
            holder.chart.getLegend().setEnabled(false);

            YAxis leftAxis = holder.chart.getAxisLeft();
            leftAxis.setTextColor(activity.displayMode);
            leftAxis.setSpaceTop(0); // 顶部不要留空
            // Inverted so day 1 sits at the top and later days run down the chart.
            leftAxis.setInverted(true);

            YAxis rightAxis = holder.chart.getAxisRight();
            rightAxis.setEnabled(false);

            Map<Integer, ArrayList<RecordEntry>> dataMap = getChildMap(groupPosition, childPosition);
            // Equals the number of days in the month, because the loader fills every missing day
            // with an empty list. For example, a 30-day month gives a 1..30 axis with up to 30
            // labels.
            int nLines = dataMap.size();

            leftAxis.setAxisMinimum(1);
            leftAxis.setAxisMaximum(nLines);
            leftAxis.setLabelCount( nLines, false );

            ArrayList<IScatterDataSet> scatterDataList = new ArrayList<>();

            // Regroups the month's records by type. The TreeMap orders the types by their natural
            // order, so datasets are added in the same order on every bind.
            Map <RecordUtils.RecordType, ArrayList<RecordEntry>> recordsByType = new TreeMap<>();
            Iterator entryIterator = dataMap.entrySet().iterator();
            while (entryIterator.hasNext())
            {
                HashMap.Entry entry = (HashMap.Entry)entryIterator.next();
                ArrayList<RecordEntry> records = (ArrayList<RecordEntry>)entry.getValue();
                for(RecordEntry record : records)
                {
                    RecordUtils.RecordType type = RecordUtils.toRecordType(record.typeId);
                    if( recordsByType.containsKey(type) )
                    {
                        recordsByType.get(type).add(record);
                    }
                    else
                    {
                        ArrayList<RecordEntry> typedList = new ArrayList<>();
                        typedList.add(record);
                        recordsByType.put(type, typedList);
                    }
                }
            }

            Iterator typeIterator = recordsByType.entrySet().iterator();
            while (typeIterator.hasNext())
            {
                HashMap.Entry entry = (HashMap.Entry)typeIterator.next();
                ArrayList<RecordEntry> records = (ArrayList<RecordEntry>)entry.getValue();

                ArrayList<Entry> lineEntries = new ArrayList<>();
                Integer lineColor = 0;

                for(RecordEntry entry1 : records)
                {
                    // Unchecked entries are skipped, so a type with nothing checked still yields a
                    // dataset, but an empty one with color 0.
                    if(entry1.checked)
                    {
                        long timeMillis = entry1.time;
                        Calendar tmpCal = Calendar.getInstance();
                        tmpCal.setTimeInMillis(timeMillis);
                        int date = tmpCal.get(Calendar.DATE);
                        int hour = tmpCal.get(Calendar.HOUR_OF_DAY);
                        int minute = tmpCal.get(Calendar.MINUTE);
                        // Fractional hour: a record at 14:45 on the 9th gives x = 14 + 45/60 =
                        // 14.75 and y = 9, and the RecordEntry travels along as the entry's data.
                        float val = hour + ((float) minute) / 60;
                        lineEntries.add(new Entry( val, date, entry1));

                        // Takes the first checked entry's color. Entries of one type all get
                        // colorOf's value for that type, so this is the type color.
                        lineColor = (lineColor==0)?entry1.color:lineColor;
                    }
                }

                ScatterDataSet lineDataSet = new ScatterDataSet(lineEntries, "");
                lineDataSet.setScatterShapeSize(22);
                lineDataSet.setColor( lineColor );
                lineDataSet.setDrawValues( false );
                lineDataSet.setHighlightEnabled(false);
                lineDataSet.setScatterShape(ScatterChart.ScatterShape.CIRCLE);

                scatterDataList.add(lineDataSet);
            }

            ScatterData data = new ScatterData(scatterDataList);


            holder.chart.setData(data);

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            // One chart per month, so each group has exactly one child.
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition)
        {
            return getGroupKey(groupPosition);
        }

        @Override
        public int getGroupCount()
        {
            return dayGroups.size();
        }

        @Override
        public long getGroupId(int groupPosition)
        {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            DailyGraphAct activity = activityRef.get();
            if(activity == null || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()))
                return null;

            GroupHolder holder;
            if(convertView == null)
            {
                convertView = inflater.inflate(R.layout.list_item_daily_graph_group, null);

                holder = new GroupHolder();
                holder.dateText = (TextView)convertView.findViewById(R.id.date);

                convertView.setTag(holder);
            }
            else
            {
                holder = (GroupHolder)convertView.getTag();
            }

            // The key is day 1 of the month, so only year and month are shown.
            long groupKey = getGroupKey(groupPosition);

            Calendar tmpCal = Calendar.getInstance();
            tmpCal.setTimeInMillis(groupKey);
            int curyear = tmpCal.get(Calendar.YEAR);
            int curmonth = tmpCal.get(Calendar.MONTH);

            holder.dateText.setText( RecordUtils.formatYear(curyear) + "   " + RecordUtils.getMonthAbbrev(curmonth) );

            // setOnClickListener marks the view clickable even with a null listener, so the header
            // itself takes taps rather than the list's group click handling.
            convertView.setOnClickListener(null);

            return convertView;
        }

        @Override
        public boolean hasStableIds()
        {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return true;
        }
    }

    /**
     * Read once at construction from SettingsStore, defaulting to "-1" when nothing is stored. It
     * selects which records the loader asks the cache for.
     */
    private String      babyId;
    /**
     * Theme color from ThemeDrawables, used as the text color of the chart axes.
     */
    private int         displayMode;

    /**
     * Single thread, so loading tasks run one at a time. It is created in onCreate and shut down
     * in onDestroy.
     */
    private ExecutorService executor;

    /**
     * Ids from the intent extra "ids". They count as selected whatever the stored filter says, and
     * they are placed first in the filter grid.
     */
    private int[]           selectedIds;

    private DailyGraphAdapter   graphAdapter;

    public DailyGraphAct()
    {
        babyId          = SettingsStore.getInstance().getString("CURRENT_BABY_ID", "-1");
    }

    /**
     * Fixed opaque ARGB color per record type. Any type not listed gives 0, which is fully
     * transparent.
     */
    private int colorOf(RecordUtils.RecordType type)
    {
        switch (type)
        {
            case RECORD_WEIGHT:         return 0xffa0e4b0;
            case RECORD_HEIGHT:         return 0xff52d681;
            case RECORD_CHEST_SIZE:     return 0xfff933f9;
            case RECORD_HEAD_SIZE:      return 0xffff41ba;
            case RECORD_NURSING:        return 0xff5e88fc;
            case RECORD_ACTIVITY:       return 0xffc190f0;
            case RECORD_SLEEP:          return 0xff48d7f3;
            case RECORD_DIAPER:         return 0xff9876de;
            case RECORD_BOTTLE:         return 0xffeadb9d;
            case RECORD_BATH:           return 0xff029d07;
            case RECORD_PUMPING:        return 0xffbfcfff;
            case RECORD_SOLID:          return 0xff89c4ff;
            case RECORD_MOOD:           return 0xffffd200;
            case RECORD_PROCEDURE:      return 0xffff9090;
            case RECORD_HEALTH:         return 0xff85a6b1;
            case RECORD_TEMPERATURE:   return 0xffb9e937;
            case RECORD_MEDICINE:       return 0xff7e94bf;
            case RECORD_VACCINE:       return 0xff8bd7d1;
            case RECORD_DOCTOR_VISIT:  return 0xffff6000;
            case RECORD_MILESTONE:     return 0xfffff024;
            case RECORD_POOL:           return 0xff0c9cee;
            case RECORD_EVENT:         return 0xffda1212;
            case RECORD_EDU:           return 0xff527f76;
            case RECORD_NOTE:          return 0xff384259;
            case RECORD_WALK:          return 0xff37916d;
        }
        return 0;
    }

    /**
     * Rewrites the stored filter set: selected adds the id, otherwise the id is dropped. For
     * example, {"5","7"} with (7,false) becomes {"5"}, and with (9,true) becomes {"5","7","9"}. A
     * new set is built and stored instead of editing the one returned.
     */
    private void saveFilter( int recordName, boolean selected )
    {
        Set<String> newset = new HashSet<>();
        Set<String> oldSet = SettingsStore.getInstance().getStringSet("KEY_SELECTED_DAILY_GRAPH_FILTER_RECORD_STR_IDS", new HashSet<String>() );

        for(String name : oldSet )
        {
            // When deselecting, keeps every name except recordName; when selecting, keeps
            // everything, and recordName is added below.
            if( name.compareTo( String.valueOf(recordName) ) != 0 || selected )
                newset.add(name);
        }

        if( selected )
            newset.add( String.valueOf(recordName) );

        SettingsStore.getInstance().setStringSet("KEY_SELECTED_DAILY_GRAPH_FILTER_RECORD_STR_IDS", newset);
    }

    /**
     * Needs at least 25 ids. The grid fills rows left to right with nine columns, so this index
     * order makes each three-column block read its nine ids row by row. Columns 0-2 show ids 0-2,
     * 3-5 and 6-8; columns 3-5 show ids 9-17; the last block shows ids 18-24.
     */
    private FilterItem[] buildFilterItems(int[] ids)
    {
        FilterItem[] filterItems = {
                new FilterItem(RecordUtils.toRecordType(ids[0]), colorOf(RecordUtils.toRecordType(ids[0])), isSelectedId(ids[0])),
                new FilterItem(RecordUtils.toRecordType(ids[1]), colorOf(RecordUtils.toRecordType(ids[1])), isSelectedId(ids[1])),
                new FilterItem(RecordUtils.toRecordType(ids[2]), colorOf(RecordUtils.toRecordType(ids[2])), isSelectedId(ids[2])),
                new FilterItem(RecordUtils.toRecordType(ids[9]), colorOf(RecordUtils.toRecordType(ids[9])), isSelectedId(ids[9])),
                new FilterItem(RecordUtils.toRecordType(ids[10]), colorOf(RecordUtils.toRecordType(ids[10])), isSelectedId(ids[10])),
                new FilterItem(RecordUtils.toRecordType(ids[11]), colorOf(RecordUtils.toRecordType(ids[11])), isSelectedId(ids[11])),
                new FilterItem(RecordUtils.toRecordType(ids[18]), colorOf(RecordUtils.toRecordType(ids[18])), isSelectedId(ids[18])),
                new FilterItem(RecordUtils.toRecordType(ids[19]), colorOf(RecordUtils.toRecordType(ids[19])), isSelectedId(ids[19])),
                new FilterItem(RecordUtils.toRecordType(ids[20]), colorOf(RecordUtils.toRecordType(ids[20])), isSelectedId(ids[20])),
                new FilterItem(RecordUtils.toRecordType(ids[3]), colorOf(RecordUtils.toRecordType(ids[3])), isSelectedId(ids[3])),
                new FilterItem(RecordUtils.toRecordType(ids[4]), colorOf(RecordUtils.toRecordType(ids[4])), isSelectedId(ids[4])),
                new FilterItem(RecordUtils.toRecordType(ids[5]), colorOf(RecordUtils.toRecordType(ids[5])), isSelectedId(ids[5])),
                new FilterItem(RecordUtils.toRecordType(ids[12]), colorOf(RecordUtils.toRecordType(ids[12])), isSelectedId(ids[12])),
                new FilterItem(RecordUtils.toRecordType(ids[13]), colorOf(RecordUtils.toRecordType(ids[13])), isSelectedId(ids[13])),
                new FilterItem(RecordUtils.toRecordType(ids[14]), colorOf(RecordUtils.toRecordType(ids[14])), isSelectedId(ids[14])),
                new FilterItem(RecordUtils.toRecordType(ids[21]), colorOf(RecordUtils.toRecordType(ids[21])), isSelectedId(ids[21])),
                new FilterItem(RecordUtils.toRecordType(ids[22]), colorOf(RecordUtils.toRecordType(ids[22])), isSelectedId(ids[22])),
                new FilterItem(RecordUtils.toRecordType(ids[23]), colorOf(RecordUtils.toRecordType(ids[23])), isSelectedId(ids[23])),
                new FilterItem(RecordUtils.toRecordType(ids[6]), colorOf(RecordUtils.toRecordType(ids[6])), isSelectedId(ids[6])),
                new FilterItem(RecordUtils.toRecordType(ids[7]), colorOf(RecordUtils.toRecordType(ids[7])), isSelectedId(ids[7])),
                new FilterItem(RecordUtils.toRecordType(ids[8]), colorOf(RecordUtils.toRecordType(ids[8])), isSelectedId(ids[8])),
                new FilterItem(RecordUtils.toRecordType(ids[15]), colorOf(RecordUtils.toRecordType(ids[15])), isSelectedId(ids[15])),
                new FilterItem(RecordUtils.toRecordType(ids[16]), colorOf(RecordUtils.toRecordType(ids[16])), isSelectedId(ids[16])),
                new FilterItem(RecordUtils.toRecordType(ids[17]), colorOf(RecordUtils.toRecordType(ids[17])), isSelectedId(ids[17])),
                new FilterItem(RecordUtils.toRecordType(ids[24]), colorOf(RecordUtils.toRecordType(ids[24])), isSelectedId(ids[24])),

        };
        return filterItems;
    }

    /**
     * Scans the grid's adapter in order and returns the checked flag of the first filter whose
     * type's name resource id equals recordName, or false if none matches. It depends on the grid
     * adapter that initViews sets.
     */
    private boolean isItemChecked(int recordName)
    {
        boolean checked = false;

        GridView gridView = (GridView)findViewById(R.id.gridView);
        BaseAdapter adapter = (BaseAdapter)gridView.getAdapter();
        for(int i=0; i<adapter.getCount(); i++)
        {
            DailyGraphAct.FilterItem item = (DailyGraphAct.FilterItem)adapter.getItem(i);
            if(recordName == item.type.getNameResId())
            {
                checked = item.checked;
                break;
            }
        }

        return checked;
    }

    /**
     * Wires the back icon to log the click, return RESULT_OK and finish. It also hides the right
     * icon and sets the caption.
     */
    private void initTitleBar()
    {
        ImageView leftIconImageView = (ImageView)findViewById(R.id.leftIcon);
        leftIconImageView.setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(this, R.drawable.ic_back));
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId())
                {
                    case R.id.leftLayout:
                        AppMain.getInstance().getStatCollector().logEvent("UI.Click.DailyGraphAct.Back");
                        EventTracker.onEvent(DailyGraphAct.this, "DailyGraphAct_Back");
                        setResult(Activity.RESULT_OK,null);
                        finish();
                        break;

                    default:
                        break;
                }
            }
        };

        findViewById(R.id.leftLayout).setOnClickListener( onClickListener );

        findViewById(R.id.rightIcon).setVisibility(View.INVISIBLE);

        TextView caption = (TextView)findViewById(R.id.captionTitle);
        caption.setText( getResources().getString(R.string.act_graph_of_the_day) );
    }

    private int[] loadRecordOrder()
    {
        return RecordOrderAct.getRecordOrder();
    }

    /**
     * True when id is among the intent's ids or in the stored filter set, which keeps ids as
     * decimal strings. It seeds both the filter checkboxes and each loaded entry's checked flag.
     */
    public boolean isSelectedId(int id)
    {
        boolean inLocalSelector = false;
        for(int t : selectedIds )
        {
            if( t == id )
            {
                inLocalSelector = true;
                break;
            }
        }

        Set<String> temp = SettingsStore.getInstance().getStringSet("KEY_SELECTED_DAILY_GRAPH_FILTER_RECORD_STR_IDS", new HashSet<String>());
        boolean inDisplaySelector = temp.contains(String.valueOf(id));

        return inLocalSelector || inDisplaySelector;
    }

    /**
     * Builds the filter grid, attaches the month list's adapter, then loads records on the
     * executor.
     */
    private void initViews()
    {
        // 1、载入记录的顺序
        int[] ids = loadRecordOrder();
        // newids starts as all zeros. The intent's ids fill its front, and the record order fills
        // the rest.
        int newids[] = new int[ids.length];

        // 先放传入的id，其余按记录顺序补齐
        System.arraycopy(selectedIds, 0, newids, 0, selectedIds.length);
        boolean found = false;
        // For each free slot, takes the first id in record order that is not yet in newids. For
        // example, selected {B} with order {A,B,C} gives {B,A,C}.
        for(int i=selectedIds.length; i<newids.length; i++)
        {
            for(int id : ids)
            {
                found = false;
                for (int selectedId : newids)
                {
                    if(id == selectedId)
                    {
                        found=true;
                        break;
                    }
                }
                if( !found )
                {
                    newids[i] = id;
                    break;
                }
            }
        }

        final GridView gridView = (GridView)findViewById(R.id.gridView);
        final FilterItem[] filterItems = buildFilterItems(newids);

        // Ceiling of items/3, so three rows hold all items: 25 items give 9 columns.
        int cols = filterItems.length%3==0?(filterItems.length/3):(filterItems.length/3+1);
        gridView.setNumColumns( cols );
        // Widens the grid once the window width is known after first layout. Each column gets a
        // third of the window, so three columns fill one window width and 9 columns make the grid
        // three windows wide. The listener removes itself so this runs once; the removal method
        // was renamed in API 16.
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                int width = cols*getWindow().getDecorView().getWidth()/3;
                LinearLayout.LayoutParams linear_Params =new LinearLayout.LayoutParams(width, gridView.getHeight());

                gridView.setLayoutParams(linear_Params);
            }
        });

        gridView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount()
            {
                // Pads the count up to rows times columns: 25 items give 9*3 = 27 cells, the last
                // two empty.
                return filterItems.length%3==0?filterItems.length :cols*3;

            }

            @Override
            public Object getItem(int i)
            {
                // Padding positions fall outside filterItems. The index error is swallowed, and
                // null marks an empty cell.
                Object item = null;
                try
                {
                    item = filterItems[i];
                }
                catch (Exception e)
                {

                }
                return item;
            }

            @Override
            public long getItemId(int i)
            {
                return i;
            }

            class ItemHolder
            {
                UICheckBox              checkBox;
                TextView                nameText;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup)
            {
                if(view == null)
                {

                    view = LayoutInflater.from(DailyGraphAct.this).inflate(R.layout.list_item_daily_graph_filter, null);
                    ItemHolder holder = new ItemHolder();
                    holder.checkBox = (UICheckBox) view.findViewById(R.id.icon);
                    holder.nameText = (TextView) view.findViewById(R.id.name);
                    view.setTag(holder);

                }
                ItemHolder holder = (ItemHolder) view.getTag();
                final FilterItem item = (FilterItem)getItem(i);
                // Each cell is a third of the grid's height and a third of the window width,
                // matching three rows and three columns per window.
                int itemheight = gridView.getHeight()/3;
                int itemwidth = getWindow().getDecorView().getWidth()/3;
                LinearLayout.LayoutParams linear_Params =new LinearLayout.LayoutParams(itemwidth, itemheight);

                holder.nameText.setLayoutParams(linear_Params);


                // Padding cell: no label and a hidden checkbox.
                if( item == null )
                {
                    holder.nameText.setText( "" );
                    holder.checkBox.setVisibility(View.INVISIBLE);
                }
                else
                {
                    holder.nameText.setText( getResources().getString(item.type.getNameResId()) );
                    holder.checkBox.setVisibility(View.VISIBLE);
                    holder.checkBox.updateBackground(item.color ,0xfffffafa,1);
                    holder.checkBox.setTag(item);

                    // On change, stores the flag on the item, pushes it into every entry of that
                    // type through refreshChecked, then persists it with saveFilter.
                    // refreshChecked reads the grid through isItemChecked, so item.checked must be
                    // set first.
                    holder.checkBox.addListener(new UICheckBox.CheckChangeListener(item) {
                        @Override
                        public void onCheckChanged(boolean checked) {

                            item.checked = checked;

                            graphAdapter.refreshChecked(item.type);
                            saveFilter( item.type.getNameResId(), item.checked );
                        }
                    });

                    // Syncs the charts with this item's flag each time the cell is bound, which
                    // also redraws the month list.
                    graphAdapter.refreshChecked(item.type);

                    final ItemHolder holderRef = holder;
                    view.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v)
                        {
                            // Records which filter the tap targets before toggling the checkbox.
                            holderRef.checkBox.pendingTarget = item;
                            boolean checked = holderRef.checkBox.isChecked()?false:true;
                            holderRef.checkBox.setChecked(checked);

                            if (checked)
                            {
                                AppMain.getInstance().getStatCollector().logEvent("UI.Click.Check.DailyGraphAct."+item.type.getLabel(DailyGraphAct.this));
                            }
                            else
                            {
                                AppMain.getInstance().getStatCollector().logEvent("UI.Click.Uncheck.DailyGraphAct."+item.type.getLabel(DailyGraphAct.this));
                            }
                        }
                    });

                    // Shows the item's current flag on the possibly recycled checkbox.
                    holder.checkBox.setChecked( item.checked );
                }

                return view;
            }
        });

        final UIStickyHeaderExpandableListView listView = (UIStickyHeaderExpandableListView) findViewById(R.id.listView);
        listView.setVerticalScrollBarEnabled(false);

        listView.setGroupIndicator(null); // 去掉默认带的箭头
        listView.setChildIndicator(null);
        listView.setChildDivider(null);
        listView.setDivider(null);

        graphAdapter = new DailyGraphAdapter(this);
        listView.setAdapter(new StickyHeaderAdapter(graphAdapter));

        // Loading runs on the executor's thread; the view work inside it is handed to runOnUi.
        executor.execute(new Runnable() {
            @Override
            public void run() {

                // One-slot array, so the dialog created in the first UI task can be reached and
                // dismissed by the later one.
                final LoadingDialog dialogs[] = new LoadingDialog[1];
                runOnUi(new RecordUtils.Task() {
                    @Override
                    public void run() {
                        dialogs[0] = new LoadingDialog(DailyGraphAct.this);
                        dialogs[0].show();
                        dialogs[0].setState(LoadingDialog.LoadingState.LOADING);
                        dialogs[0].setProgress(0);
                    }
                });

                // Maps month key to day map, with a reversed comparator so the newest month comes
                // first.
                TreeMap<Long,  Map<Integer, ArrayList<RecordEntry>>> map = new TreeMap<>(
                        new Comparator<Long>()
                        {
                            public int compare(Long o1, Long o2)
                            {
                                return -o1.compareTo(o2);
                            }
                        }
                );

                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());

                try
                {
                    List<RecordUtils.RecordSnapshot> snapshots =new ArrayList<>();
                    // When the cache is not ready, the list stays empty and the no-data notice is
                    // shown.
                    if(AppMain.getInstance().isCacheReady())
                        snapshots = AppMain.getInstance().getCacheManager().getRecords(babyId);

                    for(RecordUtils.RecordSnapshot snapshot : snapshots)
                    {
                        RecordUtils.RecordType type = snapshot.recordType;
                        int color = colorOf(type);
                        int nameResId = type.getNameResId();

                        // The initial flag comes from the intent ids and the stored filter, before
                        // any grid toggles.
                        boolean checked = isSelectedId( nameResId );

                        RecordEntry entry = new RecordEntry( snapshot.startTime, nameResId, color, checked);
                        cal.clear();
                        cal.setTimeInMillis( snapshot.startTime );

                        int year = cal.get(Calendar.YEAR);
                        int month = cal.get(Calendar.MONTH);
                        int date = cal.get(Calendar.DAY_OF_MONTH);

                        Map<Integer, ArrayList<RecordEntry>> childMap;
                        ArrayList<RecordEntry> childList;
                        // Clearing and then setting only year and month leaves day 1 at
                        // 00:00:00.000 local time, so every record in a month gets the same key.
                        cal.clear();
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.MONTH, month);
                        long firstDayTimeMillis = cal.getTimeInMillis();
                        // Reuses the month's existing map and the day's list when present,
                        // otherwise starts new ones. The puts below store them either way.
                        if( map.containsKey(firstDayTimeMillis) )
                        {
                            childMap = map.get(firstDayTimeMillis);
                            if( childMap.containsKey(date) )
                            {
                                childList = childMap.get(date);
                            }
                            else
                            {
                                childList = new ArrayList<>();
                            }
                        }
                        else
                        {
                            childMap = new TreeMap<>();
                            childList = new ArrayList<>();
                        }
                        childList.add(entry);
                        childMap.put(date, childList);

                        map.put(firstDayTimeMillis, childMap);
                    }

                    // 填充
                    Iterator iterAllDay = map.entrySet().iterator();
                    // Fills every missing day of each month with an empty list, so each month map
                    // has one key per day and the chart's Y axis spans the whole month. For
                    // example, a 28-day month with records on 3 days ends with 28 keys.
                    while (iterAllDay.hasNext())
                    {
                        HashMap.Entry entry = (HashMap.Entry)iterAllDay.next();
                        cal.setTimeInMillis( ((Long)entry.getKey()).longValue() );
                        int year = cal.get(Calendar.YEAR);
                        int month = cal.get(Calendar.MONTH);
                        int days = RecordUtils.getDaysInMonth(year, month);
                        Map<Integer, ArrayList<RecordEntry>> tmap = (Map<Integer, ArrayList<RecordEntry>>)entry.getValue();
                        for (int day = 1; day <= days; day++ )
                        {
                            if(  !tmap.containsKey(day) )
                            {
                                tmap.put(day, new ArrayList());
                            }
                        }
                        // Uses the current entry's key, so the value is replaced without a
                        // structural change and the iterator stays valid.
                        map.put(((Long)entry.getKey()).longValue(), tmap);
                    }

                    // Flattens the sorted map into the two parallel lists the adapter expects,
                    // keeping newest-first order.
                    final ArrayList<Map<Integer, ArrayList<RecordEntry>>> ret = new ArrayList<>();
                    final ArrayList<Long> keys = new ArrayList<>();
                    iterAllDay = map.entrySet().iterator();
                    while (iterAllDay.hasNext())
                    {
                        HashMap.Entry entry = (HashMap.Entry)iterAllDay.next();
                        ret.add( (Map<Integer, ArrayList<RecordEntry>>)entry.getValue() );
                        keys.add( (Long)entry.getKey() );
                    }

                    runOnUi(new RecordUtils.Task() {
                        @Override
                        public void run() {

                            graphAdapter.setData(ret, keys);

                            if(ret.size() == 0 ) {
                                findViewById(R.id.no_data_alert).setVisibility(View.VISIBLE);
                            } else {
                                findViewById(R.id.no_data_alert).setVisibility(View.GONE);
                            }

                            // Every month starts expanded so all charts are visible.
                            for (int i = 0; i < graphAdapter.getGroupCount(); i++) {
                                listView.expandGroup(i);
                            }

                            dialogs[0].dismiss();
                        }
                    });

                }
                catch (Exception e)
                {
                    // Errors are only logged, and nothing is delivered to the adapter.
                    Logger.error("MamaMiaEngine.Exception", "Engine cause exception:"+e.getMessage() );
                }
            }
        });
    }

    /**
     * Back returns RESULT_OK with no data, the same as the title-bar back button.
     */
    @Override
    public void onBackPressed()
    {
        setResult(Activity.RESULT_OK,null);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        executor= Executors.newSingleThreadExecutor();

        // initViews and isSelectedId read selectedIds, so it is set before initViews runs.
        selectedIds = getIntent().getIntArrayExtra("ids");

        displayMode = ThemeDrawables.ThemeColors.getColorFourth();

        // The layout must be set before the init methods look up views.
        setContentView(R.layout.act_daily_graph);

        initTitleBar();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown accepts no new tasks but lets a running load finish.
        executor.shutdown();
    }
}
