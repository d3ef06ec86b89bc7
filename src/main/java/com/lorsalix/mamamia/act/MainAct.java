/*
 * Shows the current baby's records that pass the filter saved by RecordFilterAct, grouped by day
 * in a sticky-header expandable list, and sends the side menu and title buttons to the other
 * screens. loadRecords is the one path that rereads the store and rebuilds days and dayRecords,
 * the two parallel lists that RecordAdapter serves. It runs after the permission answer, on each
 * resume, after every returned screen, and after a baby switch, a delete or a cloud sync. A bound
 * TimeTickerService calls back on each tick, and the callback rewrites only the detail text of
 * visible running records. Flags left in the settings by other screens are consumed in onResume.
 */
package com.lorsalix.mamamia.act;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.PermissionHelper;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.act.allergic.AllergicListAct;
import com.lorsalix.mamamia.act.dailyGraph.DailyGraphAct;
import com.lorsalix.mamamia.act.pdfReport.ReportRequestAct;
import com.lorsalix.mamamia.act.record.LatestUpdatesAct;
import com.lorsalix.mamamia.act.record.RecordEditAct;
import com.lorsalix.mamamia.act.record.RecordFilterAct;
import com.lorsalix.mamamia.act.record.RecordListAct;
import com.lorsalix.mamamia.act.record.RecordOrderAct;
import com.lorsalix.mamamia.act.reminder.ReminderListAct;
import com.lorsalix.mamamia.act.settings.SettingsLanguageAct;
import com.lorsalix.mamamia.act.settings.SettingsMeasAct;
import com.lorsalix.mamamia.act.userInfo.AccountMngAct;
import com.lorsalix.mamamia.act.userInfo.RegisterInfoAct;
import com.lorsalix.mamamia.dialogs.DialogHelper;
import com.lorsalix.mamamia.dialogs.TagManager;
import com.lorsalix.mamamia.dialogs.UnitConverter;
import com.lorsalix.mamamia.service.TimeTickerService;
import com.lorsalix.mamamia.sync.SyncManager;
import com.lorsalix.mamamia.uiCustomVs.layout.UISwipeListLayout;
import com.lorsalix.mamamia.uiCustomVs.view.slideLayout.UIDragLayout;
import com.lorsalix.mamamia.uiCustomVs.view.stickyHeaderExpandableListView.StickyHeaderAdapter;
import com.lorsalix.mamamia.uiCustomVs.view.stickyHeaderExpandableListView.UIStickyHeaderExpandableListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The home screen: the current baby's records grouped by day, a side menu leading to every other
 * screen, and the running timers ticking in the list.
 */
public class MainAct extends BaseActivity2 {

    /**
     * This field is static and is set only once the binding connects. It is cleared on disconnect,
     * so it is null before the first connection.
     */
    public static TimeTickerService tickerService;

    private static final int REQUEST_STORAGE = 1;
    /**
     * onActivityResult checks REQUEST_RECORD and REQUEST_FILTER. Screens opened with REQUEST_OTHER
     * only cause the reload that follows every result.
     */
    private static final int REQUEST_RECORD = 2;
    private static final int REQUEST_FILTER = 3;
    private static final int REQUEST_OTHER = 4;

    // The side menu, dispatched on its title ids.
    private static final int[] MENU_IDS = {
            R.string.main_add_record, R.string.record_filter, R.string.record_latest_updates,
            R.string.act_graph_of_the_day, R.string.act_report, R.string.reminders,
            R.string.act_allergies, R.string.main_baby_profile, R.string.main_switch_baby,
            R.string.settings_account_mng, R.string.main_theme, R.string.settings_language,
            R.string.main_units,
    };

    private UIDragLayout dragLayout;
    private UIStickyHeaderExpandableListView listView;
    private TextView emptyView;
    private TextView titleView;
    /**
     * days and dayRecords run in parallel: days[i] is the local midnight of group i, and
     * dayRecords[i] holds that day's records, newest first. Only loadRecords changes them.
     */
    private final List<Long> days = new ArrayList<>();
    private final List<List<RecordUtils.BabyRecord>> dayRecords = new ArrayList<>();
    private final RecordAdapter adapter = new RecordAdapter();
    private ServiceConnection tickerConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_main);
        dragLayout = (UIDragLayout) findViewById(R.id.dragLayout);
        titleView = (TextView) findViewById(R.id.captionTitle);
        emptyView = (TextView) findViewById(R.id.emptyText);
        listView = (UIStickyHeaderExpandableListView) findViewById(R.id.listView);
        // With a null indicator no expand arrow is drawn, since groups are kept open.
        listView.setGroupIndicator(null);
        listView.setAdapter(new StickyHeaderAdapter(adapter));
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int group, long id) {
                // Returning true consumes the click, so a day group cannot be collapsed.
                // loadRecords expands every group.
                return true;
            }
        });

        findViewById(R.id.leftLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dragLayout.open();
            }
        });
        findViewById(R.id.rightLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMenu(R.string.main_add_record);
            }
        });
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap leads to the baby profile only while no baby is current. With a baby,
                // tapping the empty text does nothing.
                if (!hasCurrentBaby()) {
                    onMenu(R.string.main_baby_profile);
                }
            }
        });
        LinearLayout menu = (LinearLayout) findViewById(R.id.menuList);
        // Each menu row keeps its title id, and onMenu dispatches on that id. A new menu entry
        // needs both an id in MENU_IDS and a case in onMenu.
        for (final int id : MENU_IDS) {
            TextView item = (TextView) LayoutInflater.from(this).inflate(R.layout.list_item_main_menu, menu, false);
            item.setText(id);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The drawer is closed before the chosen screen or dialog opens.
                    dragLayout.close();
                    onMenu(id);
                }
            });
            menu.addView(item);
        }

        tickerConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                tickerService = ((TimeTickerService.TimeTickerBinder) binder).getService();
                // The callback is registered under this class's name, and onDestroy removes it
                // with the same key.
                tickerService.addCallback(MainAct.class.getName(), new TimeTickerService.TickCallback() {
                    @Override
                    public void onTick() {
                        // Only the running records' elapsed times change; rebinding the rows would close a swiped one.
                        for (int i = 0; i < listView.getChildCount(); i++) {
                            // Only rows now on screen are walked. Group header rows carry no
                            // record tag, so the instanceof check skips them, as it skips done
                            // records.
                            Object record = listView.getChildAt(i).getTag();
                            if (record instanceof RecordUtils.BabyRecord && !((RecordUtils.BabyRecord) record).isDone) {
                                ((TextView) listView.getChildAt(i).findViewById(R.id.detail)).setText(describe((RecordUtils.BabyRecord) record));
                            }
                        }
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                tickerService = null;
            }
        };
        // BIND_AUTO_CREATE creates the ticker service if it is not running. The tick callback is
        // attached only when onServiceConnected runs.
        bindService(new Intent(this, TimeTickerService.class), tickerConnection, Context.BIND_AUTO_CREATE);

        // The answer arrives in onRequestPermissionsResult, which also loads the records.
        PermissionHelper.of(this).request(REQUEST_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial asks again; from the second one on PermissionHelper shows its settings dialog.
        if (requestCode == REQUEST_STORAGE && PermissionHelper.of(this).anyDenied(permissions)) {
            PermissionHelper.of(this).request(REQUEST_STORAGE, permissions);
        }
        // The list is loaded after any answer, whether granted or denied.
        loadRecords();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SettingsStore settings = SettingsStore.getInstance();
        // The flag is cleared before the sync starts, so setting it once causes one sync.
        if (settings.getBoolean("cloudDataDifferent", false)) {
            settings.setBoolean("cloudDataDifferent", false);
            syncCloudData();
        }
        // Both account-invalid markers are reset together once this screen is reached.
        if (settings.getBoolean("accountInvalid", false) || accountInvalidHandled) {
            settings.setBoolean("accountInvalid", false);
            accountInvalidHandled = false;
        }
        // Reloading on every resume picks up changes that other screens or the sync services made
        // while this screen was hidden.
        loadRecords();
    }

    @Override
    protected void onDestroy() {
        if (tickerService != null) {
            tickerService.removeCallback(MainAct.class.getName());
        }
        unbindService(tickerConnection);
        super.onDestroy();
    }

    /** Pulls and merges the cloud data off the UI thread, then shows the list again. */
    public void syncCloudData() {
        // The sync runs on its own thread. loadRecords is posted back through runOnUi because it
        // touches views, and the post is dropped if this screen was destroyed meanwhile.
        new Thread("MainAct_SyncCloudData") {
            @Override
            public void run() {
                SyncManager.getInstance().startSync();
                runOnUi(new RecordUtils.Task() {
                    @Override
                    public void run() {
                        loadRecords();
                    }
                });
            }
        }.start();
    }

    private void onMenu(int id) {
        switch (id) {
            case R.string.main_add_record:
                // The list screen opens with action 1, and a record result may carry the
                // outside-filter flag that onActivityResult checks.
                startActivityForResult(new Intent(this, RecordListAct.class).putExtra("action", 1), REQUEST_RECORD);
                break;
            case R.string.record_filter:
                startActivityForResult(new Intent(this, RecordFilterAct.class), REQUEST_FILTER);
                break;
            case R.string.record_latest_updates:
                // The sorted records travel inside the intent, and the screen starts without a
                // request code, so no result comes back from it.
                startActivity(new Intent(this, LatestUpdatesAct.class).putExtra("records", latestRecords()));
                break;
            case R.string.act_graph_of_the_day:
                // Every type is ticked until the graph's choice is first saved; from then on that choice rules.
                if (SettingsStore.getInstance().getStringSet("KEY_SELECTED_DAILY_GRAPH_FILTER_RECORD_STR_IDS", null) == null) {
                    // The saved set holds the record types from RecordOrderAct's order, each as a
                    // decimal string.
                    Set<String> all = new HashSet<>();
                    for (int type : RecordOrderAct.getRecordOrder()) {
                        all.add(String.valueOf(type));
                    }
                    SettingsStore.getInstance().setStringSet("KEY_SELECTED_DAILY_GRAPH_FILTER_RECORD_STR_IDS", all);
                }
                startActivityForResult(new Intent(this, DailyGraphAct.class).putExtra("ids", new int[0]), REQUEST_OTHER);
                break;
            case R.string.act_report:
                startActivityForResult(new Intent(this, ReportRequestAct.class), REQUEST_OTHER);
                break;
            case R.string.reminders:
                startActivityForResult(new Intent(this, ReminderListAct.class), REQUEST_OTHER);
                break;
            case R.string.act_allergies:
                startActivityForResult(new Intent(this, AllergicListAct.class), REQUEST_OTHER);
                break;
            case R.string.main_baby_profile:
                startActivityForResult(new Intent(this, RegisterInfoAct.class), REQUEST_OTHER);
                break;
            case R.string.main_switch_baby:
                showBabyChooser();
                break;
            case R.string.settings_account_mng:
                startActivityForResult(new Intent(this, AccountMngAct.class), REQUEST_OTHER);
                break;
            case R.string.main_theme:
                DialogHelper.showThemeDialog(this, new DialogHelper.IntSelectionCallback() {
                    @Override
                    public void onIndexSelected(int themeId) {
                        // A themeId of -1 means nothing was picked, and picking the current theme
                        // changes nothing. Otherwise the id is saved and recreate rebuilds this
                        // screen under the new theme.
                        if (themeId != -1 && themeId != getThemeId()) {
                            SettingsStore.getInstance().setInt("THEME_ID", themeId);
                            recreate();
                        }
                    }
                });
                break;
            case R.string.settings_language:
                // The language screen starts without a result, so only onResume reloads after it.
                startActivity(new Intent(this, SettingsLanguageAct.class));
                break;
            case R.string.main_units:
                startActivityForResult(new Intent(this, SettingsMeasAct.class), REQUEST_OTHER);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The filter screen returns its range as a two-element long array, stored as "start-end".
        // For example, 1000 and 2000 are stored as "1000-2000".
        if (requestCode == REQUEST_FILTER && resultCode == RESULT_OK && data != null && data.hasExtra("filterTime")) {
            long[] time = data.getLongArrayExtra("filterTime");
            SettingsStore.getInstance().setString("RECORD_FILTER_TIME", time[0] + "-" + time[1]);
        }
        // This check ignores resultCode and needs only returned data with the flag set to true.
        if (requestCode == REQUEST_RECORD && data != null && data.getBooleanExtra("packRecordToFilter", false)) {
            Toast.makeText(this, R.string.main_record_outside_filter, Toast.LENGTH_SHORT).show();
        }
        // Every returned screen reloads the list, whatever the request or result.
        loadRecords();
    }

    private void showBabyChooser() {
        // While the store cache is not ready, this menu entry does nothing.
        if (!AppMain.getInstance().isCacheReady()) {
            return;
        }
        final List<RecordUtils.Baby> babies = AppMain.getInstance().getCacheManager().getBabies();
        // names[i] belongs to babies[i], so the dialog's index picks the matching baby.
        String[] names = new String[babies.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = babies.get(i).name;
        }
        new AlertDialog.Builder(this).setTitle(R.string.main_switch_baby).setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SettingsStore settings = SettingsStore.getInstance();
                String babyId = babies.get(which).babyId;
                settings.setString("CURRENT_BABY_ID", babyId);
                // The role saved under that baby's role key becomes the store's current role, or
                // "Mother" when none is saved.
                AppMain.getInstance().getCacheManager().setCurrentRole(settings.getString(settings.babyRoleKey(babyId), "Mother"));
                loadRecords();
            }
        }).show();
    }

    private List<RecordUtils.BabyRecord> babyRecords(String babyId) {
        // "-1" means no current baby. In that case, or while the cache is not ready, callers get a
        // fresh empty list that they may sort or add to.
        if (babyId.equals("-1") || !AppMain.getInstance().isCacheReady()) {
            return new ArrayList<>();
        }
        return AppMain.getInstance().getCacheManager().listRecords(babyId);
    }

    // The current baby's records, most recently changed first (a record's id is its change time).
    private ArrayList<RecordUtils.BabyRecord> latestRecords() {
        // The sort below works on this copy rather than on the list the store returned.
        ArrayList<RecordUtils.BabyRecord> records = new ArrayList<>(babyRecords(SettingsStore.getInstance().getString("CURRENT_BABY_ID", "-1")));
        Collections.sort(records, new Comparator<RecordUtils.BabyRecord>() {
            @Override
            public int compare(RecordUtils.BabyRecord a, RecordUtils.BabyRecord b) {
                // Comparing b to a sorts in descending order: ids 5, 9, 7 come out as 9, 7, 5.
                return Long.compare(b.id, a.id);
            }
        });
        return records;
    }

    /** Reads the current baby and its records that pass the saved filter, newest day first. */
    private void loadRecords() {
        SettingsStore settings = SettingsStore.getInstance();
        String babyId = settings.getString("CURRENT_BABY_ID", "-1");
        RecordUtils.Baby baby = null;
        if (AppMain.getInstance().isCacheReady()) {
            List<RecordUtils.Baby> babies = AppMain.getInstance().getCacheManager().getBabies();
            // With no saved current baby, the first baby in the store becomes current and is
            // saved, so the other screens see it too.
            if (babyId.equals("-1") && !babies.isEmpty()) {
                babyId = babies.get(0).babyId;
                settings.setString("CURRENT_BABY_ID", babyId);
            }
            baby = babyId.equals("-1") ? null : AppMain.getInstance().getCacheManager().getBaby(babyId);
        }
        // Without a baby the title is the app name. Otherwise it is the baby's name, two spaces,
        // and the age from birth to now.
        titleView.setText(baby == null ? getString(R.string.app_name)
                : baby.name + "  " + RecordUtils.formatAgeBetween(this, baby.birthTime, System.currentTimeMillis()));

        List<RecordUtils.BabyRecord> records = new ArrayList<>();
        List<RecordUtils.RecordType> categories = RecordFilterAct.selectedBasicCategories();
        List<RecordUtils.BabyRecord> all = babyRecords(babyId);
        for (RecordUtils.BabyRecord record : all) {
            // A record is kept only if it passes the saved categories and the saved items for this
            // baby.
            if (RecordUtils.matchesRecordFilter(categories, RecordFilterAct.loadSelectedItems(), babyId, record)) {
                records.add(record);
            }
        }
        // Sorting by newest start first lets the grouping below open a new group only when the day
        // changes.
        Collections.sort(records, new Comparator<RecordUtils.BabyRecord>() {
            @Override
            public int compare(RecordUtils.BabyRecord a, RecordUtils.BabyRecord b) {
                return Long.compare(b.startTime, a.startTime);
            }
        });
        days.clear();
        dayRecords.clear();
        Calendar calendar = Calendar.getInstance();
        for (RecordUtils.BabyRecord record : records) {
            calendar.setTimeInMillis(record.startTime);
            // Moves the calendar to local midnight of the record's day, so records of one day
            // share the same key.
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long day = calendar.getTimeInMillis();
            // Only the last group is compared, which relies on the sort. For example, Mar 3 20:00,
            // Mar 3 08:00 and Mar 2 23:00 give a Mar 3 group of two and a Mar 2 group of one.
            // Comparing the Long with a long unboxes it, so values are compared.
            if (days.isEmpty() || days.get(days.size() - 1) != day) {
                days.add(day);
                dayRecords.add(new ArrayList<RecordUtils.BabyRecord>());
            }
            dayRecords.get(dayRecords.size() - 1).add(record);
        }
        // The adapter is notified before the groups are expanded, so the list already has the new
        // group count.
        adapter.notifyDataSetChanged();
        // Every group is expanded after each reload, because groups of an ExpandableListView start
        // collapsed.
        for (int i = 0; i < days.size(); i++) {
            listView.expandGroup(i);
        }
        emptyView.setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
        // The text names the cause. If the baby has records but the filter hides them all, it says
        // records are hidden. If there are none at all, it says no records when a baby is current
        // and no baby otherwise. The text is set even while the view is gone.
        emptyView.setText(!all.isEmpty() ? R.string.main_records_hidden : hasCurrentBaby() ? R.string.main_no_records : R.string.main_no_baby);
    }

    private void editRecord(RecordUtils.BabyRecord record) {
        Intent intent = new Intent(this, RecordEditAct.class);
        // The edit screen gets the record and the name resource of its type, which it uses as its
        // title.
        intent.putExtra("titleStrId", record.recordType.getNameResId());
        intent.putExtra("record", record);
        startActivityForResult(intent, REQUEST_RECORD);
        // Replaces the default opening animation with one coming from the bottom.
        overridePendingTransition(R.anim.out_from_bottom, 0);
    }

    // The swiped-open row's delete button is the confirmation.
    private void deleteRecord(RecordUtils.BabyRecord record) {
        // Deletion goes by recordId, not by the id that latestRecords sorts on.
        AppMain.getInstance().getCacheManager().deleteRecord(record.recordId);
        loadRecords();
    }

    /** Days as groups, their records as children; a running record shows its time so far. */
    private class RecordAdapter extends BaseExpandableListAdapter {
        @Override
        public int getGroupCount() { return days.size(); }

        @Override
        public int getChildrenCount(int group) { return dayRecords.get(group).size(); }

        @Override
        public Object getGroup(int group) { return days.get(group); }

        @Override
        public Object getChild(int group, int child) { return dayRecords.get(group).get(child); }

        /**
         * Ids are positions and hasStableIds is false, so the list does not track rows across
         * reloads.
         */
        @Override
        public long getGroupId(int group) { return group; }

        @Override
        public long getChildId(int group, int child) { return child; }

        @Override
        public boolean hasStableIds() { return false; }

        @Override
        public boolean isChildSelectable(int group, int child) { return true; }

        @Override
        public View getGroupView(int group, boolean expanded, View view, ViewGroup parent) {
            // A recycled group view is a TextView whose day text is set again on every call.
            if (view == null) {
                view = LayoutInflater.from(MainAct.this).inflate(R.layout.list_item_main_group, parent, false);
            }
            ((TextView) view).setText(RecordUtils.formatDateYYMMDD(MainAct.this, days.get(group)));
            return view;
        }

        @Override
        public View getChildView(int group, int child, boolean last, View view, ViewGroup parent) {
            if (view == null) {
                // A recycled row gets every field, its tag and its listeners set again, so nothing
                // from its earlier record remains.
                view = LayoutInflater.from(MainAct.this).inflate(R.layout.list_item_main_record, parent, false);
            }
            final RecordUtils.BabyRecord record = dayRecords.get(group).get(child);
            ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(record.recordType.getIcon(MainAct.this));
            ((TextView) view.findViewById(R.id.name)).setText(record.recordType.getLabel(MainAct.this));
            ((TextView) view.findViewById(R.id.time)).setText(RecordUtils.formatTimeHourMinute(MainAct.this, record.startTime));
            ((TextView) view.findViewById(R.id.detail)).setText(describe(record));
            UISwipeListLayout swipe = (UISwipeListLayout) view.findViewById(R.id.swipeItem);
            // A recycled row may still be swiped open from its earlier record, so it is closed
            // before it is shown.
            swipe.setStatus(UISwipeListLayout.Status.Close, false);
            // The tag lets the tick callback find running rows without rebinding them.
            view.setTag(record);
            view.findViewById(R.id.content_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editRecord(record);
                }
            });
            // The delete button is reached only by swiping the row open, and tapping it deletes at
            // once.
            view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteRecord(record);
                }
            });
            return view;
        }
    }

    /**
     * Builds a row's detail line: the running time or the duration, then the measurement, the tag
     * and the note, with two spaces before each part that follows text.
     */
    private String describe(RecordUtils.BabyRecord record) {
        StringBuilder text = new StringBuilder();
        if (!record.isDone) {
            // A running record shows the time since its start, computed afresh on each tick.
            text.append(getString(R.string.main_ongoing)).append(' ')
                    .append(RecordUtils.formatDurationHms(this, System.currentTimeMillis() - record.startTime));
        } else if (record.recordType == RecordUtils.RecordType.RECORD_NURSING || record.recordType == RecordUtils.RecordType.RECORD_PUMPING) {
            // The sides' timed "left#right" milliseconds, pauses left out.
            String[] sides = record.lrDuration.split("#");
            // For example, "60000#30000" sums to 90000 ms.
            text.append(RecordUtils.formatDurationDays(this, Long.parseLong(sides[0]) + Long.parseLong(sides[1])));
        } else if (record.endTime > record.startTime) {
            // Any other done record shows a span only when its end is after its start. An equal or
            // earlier end shows no duration.
            text.append(RecordUtils.formatDuration(this, record.startTime, record.endTime));
        }
        // A value of -1 means no measurement, so none is shown.
        if (record.value != -1) {
            text.append(text.length() > 0 ? "  " : "").append(UnitConverter.formatMeasurement(this, record));
        }
        if (record.isTaggable && record.tag != null && record.tag.length() > 0
                && !record.tag.equals(String.valueOf(TagManager.TagTypes.NotSetTag.RECORD_TAG_NOT_SET_YET.getId()))) {
            // The tag shows only on a taggable record with a non-empty tag that differs from the
            // not-set marker's id.
            String tag = TagManager.getInstance().getTagText(record.recordType, record.tag);
            // A user's tag, "[ Rash ]", shows as in RecordEditAct: " Rash *".
            if (tag.startsWith("[") && tag.endsWith("]")) {
                tag = tag.substring(1, tag.length() - 1) + "*";
            }
            text.append(text.length() > 0 ? "  " : "").append(tag);
        }
        if (record.note != null && record.note.length() > 0) {
            // A non-empty note goes last, after any other parts.
            text.append(text.length() > 0 ? "  " : "").append(record.note);
        }
        return text.toString();
    }
}
