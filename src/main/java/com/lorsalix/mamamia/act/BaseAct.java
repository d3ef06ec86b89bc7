/*
 * Draws an editable filter made of a date range, one checkbox per record category and indented
 * item checkboxes under tagged categories, and keeps it in step with selection state that the
 * subclass owns. onCreate runs the subclass hooks, settles the range and then draws. After that,
 * every tick or date pick writes through a hook or setRange and redraws the whole filter from
 * scratch. setRange keeps both pairs of range fields equal, so either subclass reads the same
 * range whichever pair it uses.
 */
package com.lorsalix.mamamia.act;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.dialogs.TagManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Shared filter screen of RecordFilterAct and ReportRequestAct: a time range, the record categories
 * and the tag items of each tagged category, built into the subclass layout's R.id.filterLayout.
 * The two subclasses name their hooks differently; each name here hands on to its twin, so a
 * subclass overrides one of each pair.
 */
public class BaseAct extends BaseActivity2 {

    protected String pageName;
    // The range edited here; RecordFilterAct reads startTime/endTime, ReportRequestAct the others.
    protected long startTime, endTime, startTimeMillis, stopTimeMillis;

    /**
     * Each name of a pair only calls its twin. A subclass must therefore override at least one
     * name of every pair it uses, or the two would call each other until the stack overflows.
     */
    public void initState() { initData(); }
    public void initData() { initState(); }
    /**
     * These hooks are empty here. onCreate runs them once, after the state hook, in the order
     * toolbar, views, options, so a subclass fills in only the ones it needs.
     */
    protected void initToolbar() { }
    protected void initViews() { }
    protected void initOptions() { }

    public boolean isCategorySelected(int strId) { return isBasicFilterSelected(strId); }
    public boolean isBasicFilterSelected(int strId) { return isCategorySelected(strId); }
    public boolean isItemSelected(int strId, String item) { return isAdvFilterSelected(strId, item); }
    public boolean isAdvFilterSelected(int strId, String item) { return isItemSelected(strId, item); }
    public void setCategorySelected(int strId, boolean selected, boolean updateItems) { setBasicFilterSelected(strId, selected, updateItems); }
    public void setBasicFilterSelected(int strId, boolean selected, boolean updateItems) { setCategorySelected(strId, selected, updateItems); }
    public void setItemSelected(int strId, String item, boolean selected, boolean updateCategory) { setAdvFilterSelected(strId, item, selected, updateCategory); }
    public void setAdvFilterSelected(int strId, String item, boolean selected, boolean updateCategory) { setItemSelected(strId, item, selected, updateCategory); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The state hook runs before the range check below, so a range the subclass presets in
        // startTime/endTime is already set and the default is skipped.
        initState();
        initToolbar();
        initViews();
        initOptions();
        // No preset range: the last 30 days up to now.
        if (startTime == 0 && endTime == 0) {
            endTime = System.currentTimeMillis();
            // The L suffix makes the product a long. As int arithmetic, 30 * 86400000 =
            // 2,592,000,000 would overflow.
            startTime = endTime - 30 * 86400000L;
        }
        // The range goes through setRange even when it was preset, so a subclass that filled only
        // startTime/endTime also finds startTimeMillis/stopTimeMillis set.
        setRange(startTime, endTime);
        refreshFilterViews();
    }

    private void setRange(long start, long end) {
        startTime = startTimeMillis = start;
        endTime = stopTimeMillis = end;
    }

    /** Rebuilds the range row, the categories and their items from the current selections. */
    protected void refreshFilterViews() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.filterLayout);
        // A subclass layout without R.id.filterLayout gets no filter rows, and nothing else
        // happens.
        if (layout == null) {
            return;
        }
        // Each call clears and rebuilds every row, so the boxes always show the hooks' current
        // answers. No listener patches a single box.
        layout.removeAllViews();
        DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, getResources().getConfiguration().locale);
        LinearLayout range = new LinearLayout(this);
        range.addView(dateView(format.format(startTime), true));
        range.addView(dateView(format.format(endTime), false));
        layout.addView(range);

        // Items come from the drafts of the baby saved as current, with "-1" read when none is
        // saved.
        String babyId = SettingsStore.getInstance().getString("CURRENT_BABY_ID", "-1");
        for (final int strId : RecordUtils.recordNames) {
            layout.addView(checkView(getString(strId), isCategorySelected(strId), new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton v, boolean checked) {
                    // Passing true for updateItems lets the subclass carry the category tick down
                    // to its items before the redraw reads them back.
                    setCategorySelected(strId, checked, true);
                    refreshFilterViews();
                }
            }));
            // An untagged category, or any category while the store cache is not ready, shows only
            // its own box.
            if (!isTagCategory(strId) || !AppMain.getInstance().isCacheReady()) {
                continue;
            }
            RecordUtils.RecordType type = RecordUtils.toRecordType(strId);
            List<RecordUtils.RecordDraft> drafts = AppMain.getInstance().getCacheManager().queryDrafts(babyId, type.getCode());
            List<String> items = new ArrayList<>();
            for (RecordUtils.RecordDraft draft : drafts) {
                // Drafts with the same content give a single item box, keyed by that content.
                if (items.contains(draft.content)) {
                    continue;
                }
                items.add(draft.content);
                final String item = draft.content;
                CheckBox box = checkView(TagManager.getInstance().getTagText(type, item), isItemSelected(strId, item), new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton v, boolean checked) {
                        setItemSelected(strId, item, checked, true);
                        refreshFilterViews();
                    }
                });
                // Indents an item 32dp beyond the box's own left padding, which places it under
                // its category.
                box.setPadding(box.getPaddingLeft() + RecordUtils.dpToPx(this, 32), 0, 0, 0);
                layout.addView(box);
            }
        }
    }

    private static boolean isTagCategory(int strId) {
        for (int id : RecordUtils.tagRecordNames) {
            if (id == strId) {
                return true;
            }
        }
        return false;
    }

    private CheckBox checkView(String text, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        CheckBox box = new CheckBox(this);
        box.setText(text);
        box.setChecked(checked);
        box.setOnCheckedChangeListener(listener);
        return box;
    }

    private TextView dateView(String text, final boolean isStart) {
        TextView view = new TextView(this);
        view.setText(text);
        // These are raw pixels, not dp.
        view.setPadding(24, 24, 24, 24);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Calendar calendar = Calendar.getInstance();
                // The picker opens on the date of the edge that was tapped.
                calendar.setTimeInMillis(isStart ? startTime : endTime);
                new DatePickerDialog(BaseAct.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker picker, int year, int month, int day) {
                        // Only the year, month and day change, so the edge keeps its earlier time
                        // of day.
                        calendar.set(year, month, day);
                        long time = calendar.getTimeInMillis();
                        // A start after the end, or an end before the start, moves the other edge too.
                        if (isStart) {
                            // Example: with an end of Mar 5, picking a start of Mar 10 gives Mar
                            // 10 to Mar 10. With a start of Mar 10, picking an end of Mar 5 gives
                            // Mar 5 to Mar 5.
                            setRange(time, Math.max(time, endTime));
                        } else {
                            setRange(Math.min(time, startTime), time);
                        }
                        refreshFilterViews();
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        return view;
    }
}
