/*
 * Keeps the record-list filter in SettingsStore: one string set of selected category ids under a
 * fixed key, plus one string set of selected item texts per tag category under a key from
 * advFilterKey. The static readers turn those sets into typed lists and maps, and the overridden
 * select and query methods read, rebuild and write the same keys. initState runs first: unless the
 * reopen flag is on, it resets everything to all-selected. When a saved time range exists, it also
 * snapshots the range, categories and items. onBackPressed compares the live state with that
 * snapshot and either finishes quietly or returns a day-aligned time range.
 */
package com.lorsalix.mamamia.act.record;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.act.BaseAct;
import com.lorsalix.mamamia.dialogs.ThemeDrawables;
import com.lorsalix.mamamia.sync.EventTracker;
import com.lorsalix.mamamia.uiCustomVs.view.other.UIFadeTextView;
import com.lorsalix.mamamia.uiCustomVs.view.other.UISwitchCheckBox;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class RecordFilterAct extends BaseAct
{
    /**
     * Held so onDestroy can detach scrollLayoutListener from this view's tree observer.
     */
    private ScrollView                  filterScrollView    = null;
    private ViewTreeObserver.OnGlobalLayoutListener
                                        scrollLayoutListener = null;
    /**
     * Snapshot taken in initState only when a saved time range exists, and compared in
     * onBackPressed to detect changes.
     */
    List<RecordUtils.RecordType>        selectedCategories;
    Map<RecordUtils.RecordType, ArrayList<String>>
                                        selectedItemsByCategory;
    /**
     * True only after initState found a saved RECORD_FILTER_TIME; it gates the change check and,
     * with the filter off, whether any result is sent back.
     */
    boolean                             filterLoaded;
    /**
     * Time-range snapshot; startTime and endTime are the working values compared against these on
     * exit.
     */
    long                                filterStartTime;
    long                                filterEndTime;

    /**
     * The key uses the record type's name rather than the raw id, so two ids resolving to the same
     * type share one stored set.
     */
    public static String advFilterKey(int s) {
        return "KEY_SELECTED_ADV_FILTER_RECORD_" + RecordUtils.toRecordType(s).name();
    }

    public static List<RecordUtils.RecordType> selectedBasicCategories() {
        List<RecordUtils.RecordType> recordTypes = new ArrayList<RecordUtils.RecordType>();

        // The result follows the order of RecordUtils.recordNames, not the unordered stored set;
        // an id absent from recordNames is never returned.
        for (int s : RecordUtils.recordNames) {
            Set<String> selectedRecords = SettingsStore.getInstance().getStringSet("KEY_SELECTED_BASIC_FILTER_RECORD_STR_IDS", new HashSet<String>());
            if (selectedRecords.contains(String.valueOf(s))) {
                recordTypes.add(RecordUtils.toRecordType(s));
            }
        }
        return recordTypes;
    }

    public static Map<RecordUtils.RecordType, ArrayList<String>> loadSelectedItems() {
        // TreeMap keeps entries sorted by the type's natural order, and only categories with at
        // least one stored item are added, so a missing key means nothing is selected.
        Map<RecordUtils.RecordType, ArrayList<String>> results = new TreeMap<RecordUtils.RecordType, ArrayList<String>>();
        for (int strId : RecordUtils.tagRecordNames) {
            ArrayList<String> selectedItems = new ArrayList<String>();
            Set<String> tmpRecord = SettingsStore.getInstance().getStringSet(advFilterKey(strId), new HashSet<String>());
            for (String tmpS : tmpRecord) {
                selectedItems.add(tmpS);
            }
            if (selectedItems.size() > 0) {
                results.put(RecordUtils.toRecordType(strId), selectedItems);
            }
        }
        return results;
    }

    /**
     * Resets to everything selected: every id in recordNames becomes a selected category, and each
     * tag category gets all draft contents for the current baby as its items.
     */
    private void saveDefaultFilter() {
        //保存根目录选择记录
        int[] strIds = RecordUtils.recordNames;
        Set<String> recordStrIds = new HashSet<String>();
        for (int s : strIds) {
            recordStrIds.add(String.valueOf(s));
        }
        SettingsStore.getInstance().remove("KEY_SELECTED_BASIC_FILTER_RECORD_STR_IDS");
        SettingsStore.getInstance().setStringSet("KEY_SELECTED_BASIC_FILTER_RECORD_STR_IDS", recordStrIds);

        //保存子目录选择记录
        int tagStrIds[] = RecordUtils.tagRecordNames;
        String babyId = SettingsStore.getInstance().getString("CURRENT_BABY_ID", "-1");
        for (int s : tagStrIds) {
            List<RecordUtils.RecordDraft> drafts = new ArrayList<RecordUtils.RecordDraft>();
            // If the cache is not ready, drafts stays empty and that category's item set is
            // written as empty.
            if (AppMain.getInstance().isCacheReady()) {
                drafts = AppMain.getInstance().getCacheManager().queryDrafts(babyId, RecordUtils.toRecordType(s).getCode());
            }
            Set<String> draftSet = new HashSet<String>();
            for (RecordUtils.RecordDraft draft : drafts) {
                // Drafts with equal content collapse into one entry in the set.
                draftSet.add(draft.content);
            }
            String draftKey = advFilterKey(s);
            SettingsStore.getInstance().remove(draftKey);
            SettingsStore.getInstance().setStringSet(draftKey, draftSet);
        }
    }

    /**
     * Builds a fresh set instead of changing the one returned by the store: it copies every entry
     * except value when deselecting, then adds value when selecting. Example: stored {a,b}, value
     * b, selected false gives {a}.
     */
    @Override
    public void setItemSelected(int key, String value, boolean selected, boolean updateKey) {
        Set<String> tmpList = new HashSet<String>();
        Set<String> currentRecord = SettingsStore.getInstance().getStringSet(advFilterKey(key), new HashSet<String>());
        for (String s : currentRecord)
        {
            if (s.compareTo(String.valueOf(value)) == 0 && !selected) {
                continue;
            }
            tmpList.add(s);
        }
        if (selected) {
            tmpList.add(value);
        }
        SettingsStore.getInstance().setStringSet(advFilterKey(key), tmpList);

        // With updateKey the category follows the items: it stays or turns on while items remain
        // and turns off once the last item goes.
        if (updateKey) {
            if (tmpList.size() > 0 && !isCategorySelected(key)) {
                // updateItems is false here so the category change does not reseed the item set
                // just written from drafts.
                setCategorySelected(key, true, false);
            }
            if (tmpList.size() == 0 && isCategorySelected(key)) {
                setCategorySelected(key, false, false);
            }
        }
    }

    /**
     * Rebuilds the category-id set the same way setItemSelected rebuilds item sets. With
     * updateItems and a tag category, selecting it reseeds its items with all drafts, and
     * deselecting it clears them.
     */
    @Override
    public void setCategorySelected(int key, boolean selected, boolean updateItems) {
        Set<String> tmpList = new HashSet<String>();
        Set<String> currentRecord = SettingsStore.getInstance().getStringSet("KEY_SELECTED_BASIC_FILTER_RECORD_STR_IDS", new HashSet<String>());
        for (String s : currentRecord) {
            if (s.compareTo(String.valueOf(key)) == 0 && !selected) {
                continue;
            }
            tmpList.add(s);
        }
        if (selected) {
            tmpList.add(String.valueOf(key));
        }
        SettingsStore.getInstance().setStringSet("KEY_SELECTED_BASIC_FILTER_RECORD_STR_IDS", tmpList);

        if (updateItems) {
            int tagStrIds[] = RecordUtils.tagRecordNames;
            // Only a key that appears in tagRecordNames touches item sets; other keys change just
            // the category set.
            for (int s : tagStrIds) {
                if (key == s) {
                    //刷新子目录选择记录
                    String babyId = SettingsStore.getInstance().getString("CURRENT_BABY_ID", "-1");
                    List<RecordUtils.RecordDraft> drafts = new ArrayList<RecordUtils.RecordDraft>();
                    if (AppMain.getInstance().isCacheReady()) {
                        drafts = AppMain.getInstance().getCacheManager().queryDrafts(babyId, RecordUtils.toRecordType(key).getCode());
                    }
                    Set<String> draftSet = new HashSet<String>();
                    for (RecordUtils.RecordDraft draft : drafts) {
                        draftSet.add(draft.content);
                    }
                    String draftKey = advFilterKey(key);
                    // Removing always and writing only when selected leaves a deselected category
                    // with no item key, which loadSelectedItems then skips.
                    SettingsStore.getInstance().remove(draftKey);
                    if (selected) {
                        SettingsStore.getInstance().setStringSet(draftKey, draftSet);
                    }
                }
            }
        }
    }

    @Override
    public boolean isItemSelected(int key, String value) {
        // The value is matched as an exact member of the stored set for key's type.
        Set<String> tmpList2 = SettingsStore.getInstance().getStringSet(advFilterKey(key), new HashSet<String>());
        return tmpList2.contains(value);
    }

    @Override
    public boolean isCategorySelected(int key) {
        Set<String> tmpList = SettingsStore.getInstance().getStringSet("KEY_SELECTED_BASIC_FILTER_RECORD_STR_IDS", new HashSet<String>());
        return tmpList.contains(String.valueOf(key));
    }

    @Override
    public void initState() {
        // Order matters: with the reopen flag off, defaults are written before the snapshot below,
        // so the snapshot holds the all-selected state.
        boolean isChecked = SettingsStore.getInstance().getBoolean("RESET_RECORD_FILTER_AT_REOPEN", false);
        if (!isChecked) saveDefaultFilter();
        String saveStrTime = SettingsStore.getInstance().getString("RECORD_FILTER_TIME", "-1");
        if (!saveStrTime.equals("-1")) {
            // The saved form is start and end milliseconds joined by "-". The stored end is the
            // exclusive next midnight, so one day (86400000 ms) is taken off to get the last
            // included day. Example: end at midnight of day D+1 becomes midnight of day D.
            String[] time = saveStrTime.split("-");
            // Both the snapshot and the working fields start from the same values, so an unchanged
            // range compares equal on exit.
            filterStartTime = startTime = Long.parseLong(time[0]);
            filterEndTime = endTime = Long.parseLong(time[1]) - 86400000L;

            selectedCategories = selectedBasicCategories();
            selectedItemsByCategory = loadSelectedItems();
            filterLoaded = true;
        }
        setContentView(R.layout.act_record_filter);
        pageName = getClass().getSimpleName();
    }

    @Override
    protected void initToolbar() {
        //init ActionBar
        //set left
        ImageView img = (ImageView) findViewById(R.id.leftIcon);
        img.setImageDrawable(ThemeDrawables.createCheckedBitmapDrawable(this, R.drawable.ic_back));
        View.OnClickListener clickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switch (v.getId())
                {
                    case R.id.leftLayout:
                        // Logs the back tap to both the stat collector and EventTracker before
                        // leaving.
                        AppMain.getInstance().getStatCollector().logEvent("UI.Click.RecordFilterAct.Back");
                        EventTracker.onEvent(RecordFilterAct.this, "RecordFilterAct_Back");
                        onBackPressed();
                        break;
                }
            }
        };
        findViewById(R.id.leftLayout).setOnClickListener(clickListener);

        TextView titleCaption = (TextView) findViewById(R.id.captionTitle);
        titleCaption.setText(R.string.record_filter);
    }

    @Override
    protected void initViews() {
        //init Content
        final UIFadeTextView desc = (UIFadeTextView)findViewById(R.id.desc1);
        // The reopen flag decides the description text, the scroll view's visibility and the
        // switch state.
        boolean isChecked = SettingsStore.getInstance().getBoolean("RESET_RECORD_FILTER_AT_REOPEN", false);
        if (isChecked)
        {
            desc.setText(getResources().getString(R.string.rec_filter_desc_yes));
        }
        else
        {
            desc.setText(getResources().getString(R.string.rec_filter_desc_no));
        }
        final UISwitchCheckBox checkBox = (UISwitchCheckBox) findViewById(R.id.resetCheck);
        filterScrollView = (ScrollView)findViewById(R.id.filterScrollV);

        checkBox.addToggleListener(new UISwitchCheckBox.OnToggleListener() {
            @Override
            public void onToggled(boolean isChecked) {
                if (isChecked) {
                    AppMain.getInstance().getStatCollector().logEvent("UI.Click.Check.RecordFilterAct.OpenFilter");
                    EventTracker.onEvent(RecordFilterAct.this, "RecordFilterAct_OpenFilter");
                    desc.setText(getResources().getString(R.string.rec_filter_desc_yes));
                    filterScrollView.setVisibility(View.VISIBLE);
                    filterScrollView.requestLayout();
                } else {
                    AppMain.getInstance().getStatCollector().logEvent("UI.Click.Uncheck.RecordFilterAct.OpenFilter");
                    EventTracker.onEvent(RecordFilterAct.this, "RecordFilterAct_OpenFilter_Uncheck");
                    desc.setText(getResources().getString(R.string.rec_filter_desc_no));
                    // INVISIBLE hides the filter but keeps its layout space.
                    filterScrollView.setVisibility(View.INVISIBLE);
                }
                // The flag is written on every toggle, so onBackPressed reads the latest choice.
                SettingsStore.getInstance().setBoolean("RESET_RECORD_FILTER_AT_REOPEN", isChecked);
            }
        });

        ViewTreeObserver viewTreeObserver = filterScrollView.getViewTreeObserver();
        // On each global layout pass while the switch is on, the filter list scrolls back to the
        // top. The listener lives until onDestroy removes it.
        scrollLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (checkBox.isChecked()) {
                    filterScrollView.smoothScrollTo(0, 0);
                }
            }
        };
        viewTreeObserver.addOnGlobalLayoutListener(scrollLayoutListener);

        ViewGroup layout = (ViewGroup) findViewById(R.id.reopenResetLayout);
        layout.setBackgroundDrawable(ThemeDrawables.createStateColorDrawable(ThemeDrawables.ThemeColors.getColorNinth(), Color.TRANSPARENT));
        View.OnClickListener clickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switch (v.getId())
                {
                    case R.id.reopenResetLayout:
                        // Tapping anywhere on the row flips the switch.
                        checkBox.setChecked(!checkBox.isChecked());
                        break;
                }
            }
        };
        if (isChecked)
        {
            desc.setText(getResources().getString(R.string.rec_filter_desc_yes));
            filterScrollView.setVisibility(View.VISIBLE);
        }
        else
        {
            desc.setText(getResources().getString(R.string.rec_filter_desc_no));
            filterScrollView.setVisibility(View.INVISIBLE);
        }
        // The switch is set after its toggle listener is attached.
        checkBox.setChecked(isChecked);
        layout.setOnClickListener(clickListener);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        boolean isChecked = SettingsStore.getInstance().getBoolean("RESET_RECORD_FILTER_AT_REOPEN", false);
        if (isChecked) {
            boolean equal = false;
            if (this.filterLoaded) {
                // Equality needs a loaded snapshot and an unchanged time range before categories
                // and items are checked.
                if (filterEndTime == endTime && filterStartTime == startTime) {
                    List<RecordUtils.RecordType> basicCategories = selectedBasicCategories();
                    equal = false;
                    // Equal size plus containsAll is used as "same members" for the category
                    // lists.
                    if (selectedCategories.size() == basicCategories.size() && selectedCategories.containsAll(basicCategories)) {
                        Map<RecordUtils.RecordType, ArrayList<String>> selectedItems = loadSelectedItems();
                        equal = true;
                        // The loop walks the current item map, so each current list must have a
                        // snapshot list for the same type with the same size and members.
                        for (Map.Entry<RecordUtils.RecordType, ArrayList<String>> entry : selectedItems.entrySet()) {
                            ArrayList<String> items1 = entry.getValue();
                            ArrayList<String> items2 = selectedItemsByCategory.get(entry.getKey());
                            if (items2 == null || items1.size() != items2.size() || !items1.containsAll(items2)) {
                                equal = false;
                                break;
                            }
                        }
                    }
                }
            }
            if (equal) {
                finish();
                return;
            }

            //修正过滤器起止时间
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(startTime);
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            startTime = calendar.getTimeInMillis();
            calendar.setTimeInMillis(endTime);
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            endTime = calendar.getTimeInMillis() + 86400000L;
            intent.putExtra("filterTime", new long[]{
                    startTime,
                    endTime,
            });
        } else {
            // Filtering is off, so the stored selections return to all-selected and the saved
            // range is dropped.
            saveDefaultFilter();
            //清空保存的记录过滤器时间
            String recordFilterTimeStr = SettingsStore.getInstance().getString("RECORD_FILTER_TIME", "-1");
            if (!recordFilterTimeStr.equals("-1"))
            {
                SettingsStore.getInstance().remove("RECORD_FILTER_TIME");
            }

            // Without a snapshot, there was no active filter to clear, so it finishes without
            // setting a result.
            if (!filterLoaded) {
                finish();
                return;
            }
        }

        // When the flag is off, the intent carries no filterTime; with the flag on, it carries the
        // aligned range.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        if (filterScrollView != null && scrollLayoutListener != null) {
            ViewTreeObserver viewTreeObserver = filterScrollView.getViewTreeObserver();
            // From Jelly Bean onward the listener is removed with removeOnGlobalLayoutListener;
            // older releases only offer removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                viewTreeObserver.removeOnGlobalLayoutListener(scrollLayoutListener);
            } else {
                viewTreeObserver.removeGlobalOnLayoutListener(scrollLayoutListener);
            }
        }

        super.onDestroy();
    }
}
