/*
 * Builds or loads one reminder in onCreate and binds it to the form, and save later reads the form
 * back into that same object. The reminder field is shared by the repeat dialog callbacks and
 * save, so a repeat choice changes it at once, while title, remark and time are taken from the
 * views only on save. isNew is fixed in onCreate and picks addReminder or updateReminder. After
 * storing, save binds ReminderService for a single call, then returns the reminder and finishes.
 */
package com.lorsalix.mamamia.act.reminder;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.act.BaseActivity2;
import com.lorsalix.mamamia.dialogs.DialogHelper;
import com.lorsalix.mamamia.service.ReminderService;
import com.lorsalix.mamamia.uiCustomVs.view.picker.UIPickerView;

/**
 * Creates a reminder for the record type in the "strId" extra (a record-name resource id), or
 * edits the one in the "data" extra: title, time, repeat and remark. It is stored for the current
 * baby, and ReminderService drops the old schedule and reschedules. Save returns RESULT_OK with the
 * reminder as "data"; Back returns RESULT_CANCELED.
 */
public class ReminderEditAct extends BaseActivity2 {

    /**
     * Item order of the repeat dialog: a tapped position indexes this array, and only the last
     * entry opens the hour picker instead of setting a repeat directly.
     */
    private static final int[] REPEATS = {R.string.reminders_repeat_never, R.string.reminders_repeat_every_day,
            R.string.reminders_repeat_every_week, R.string.reminders_repeat_every_month,
            R.string.reminders_repeat_every_year, R.string.reminders_repeat_every_custom};

    /**
     * Holds the reminder from the "data" extra, or a fresh one; the dialog callbacks and save
     * change it in place, and save returns it.
     */
    private RecordUtils.Reminder reminder;
    private boolean isNew;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_reminder_edit);

        reminder = (RecordUtils.Reminder) getIntent().getSerializableExtra("data");
        // Without a "data" extra the defaults follow: the type from "strId" (record_note when
        // absent), that type's label as title, the current time, and no repeat.
        isNew = reminder == null;
        if (isNew) {
            reminder = new RecordUtils.Reminder();
            reminder.recordType = RecordUtils.toRecordType(getIntent().getIntExtra("strId", R.string.record_note));
            reminder.title = reminder.recordType.getLabel(this);
            reminder.baseTime = System.currentTimeMillis();
            reminder.repeat = new RecordUtils.Repeat(RecordUtils.RepeatType.NEVER.getCode());
        }

        initTitleBar(R.string.reminders, R.drawable.ic_apply, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        ((ImageView) findViewById(R.id.icon)).setImageDrawable(reminder.recordType.getIcon(this));
        ((EditText) findViewById(R.id.title)).setText(reminder.title);
        ((EditText) findViewById(R.id.remark)).setText(reminder.remark);
        // The picker starts at baseTime; save reads the chosen time back with getPickedTimeMillis.
        DialogHelper.initWeekdayTimePicker(this, (UIPickerView) findViewById(R.id.pickView), reminder.baseTime);

        final TextView repeatView = (TextView) findViewById(R.id.repeat);
        repeatView.setText(reminder.repeat.describe(this, false));
        findViewById(R.id.repeatLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A one-slot array lets the listeners, which are built before the dialog exists,
                // cancel the dialog that showIosListDialog returns.
                final Dialog[] dialogs = new Dialog[1];
                dialogs[0] = DialogHelper.showIosListDialog(ReminderEditAct.this, new int[][]{REPEATS, {R.string.cancel}},
                        new AdapterView.OnItemClickListener[]{new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                dialogs[0].cancel();
                                // Maps the tapped label back to its RepeatType through the
                                // resource id held in REPEATS.
                                RecordUtils.RepeatType type = RecordUtils.repeatFromResId(REPEATS[position]);
                                // Every entry but the custom one stores its RepeatType code as the
                                // interval and refreshes the row text at once.
                                if (type != RecordUtils.RepeatType.EVERY_CUSTOM_TIME_HOUR) {
                                    reminder.repeat.setInterval(type.getCode());
                                    repeatView.setText(reminder.repeat.describe(ReminderEditAct.this, false));
                                    return;
                                }
                                // A custom repeat is a period of 1 to 72 hours.
                                String[] hours = new String[72];
                                // Labels run from "1" to "72": i = 0 gives "1" and i = 71 gives
                                // "72"; the picker opens on "10".
                                for (int i = 0; i < hours.length; i++) hours[i] = String.valueOf(i + 1);
                                DialogHelper.showStringPickerDialog(ReminderEditAct.this, getString(R.string.reminders_repeat_every_custom),
                                        hours, "10", new UIPickerView.StringListener() {
                                            @Override
                                            public void onStringSelected(String selectedValue) {
                                                // Cancel reports the text "Cancel".
                                                if (TextUtils.isDigitsOnly(selectedValue)) {
                                                    // The picked hour count becomes the interval, so
                                                    // picking "24" sets 24.
                                                    reminder.repeat.setInterval(Long.parseLong(selectedValue));
                                                    repeatView.setText(reminder.repeat.describe(ReminderEditAct.this, false));
                                                }
                                            }
                                        }, null, false, 1);
                            }
                        }, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                dialogs[0].cancel();
                            }
                        }});
            }
        });
    }

    private void save() {
        String title = RecordUtils.trimSpaces(((EditText) findViewById(R.id.title)).getText().toString());
        reminder.title = TextUtils.isEmpty(title) ? reminder.recordType.getLabel(this) : title;
        reminder.remark = ((EditText) findViewById(R.id.remark)).getText().toString();
        reminder.baseTime = ((UIPickerView) findViewById(R.id.pickView)).getPickedTimeMillis();
        // When the cache is not ready nothing is stored, but the service is still bound and
        // RESULT_OK is still returned.
        if (AppMain.getInstance().isCacheReady()) {
            if (isNew) {
                // A new reminder is filed under the CURRENT_BABY_ID setting, or under "-1" when
                // that is unset.
                AppMain.getInstance().getCacheManager().addReminder(SettingsStore.getInstance().getString("CURRENT_BABY_ID", "-1"), reminder);
            } else {
                AppMain.getInstance().getCacheManager().updateReminder(reminder);
            }
        }
        // Bound through the application, since this screen finishes at once.
        final Context app = getApplicationContext();
        // The connection unbinds itself once its work is done, so the binding lasts only for this
        // one call.
        app.bindService(new Intent(app, ReminderService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ReminderService reminderService = ((ReminderService.ReminderBinder) service).getService();
                // removeStored runs before refreshReminders, so this reminder's old schedule is
                // gone before the reminders are scheduled again.
                reminderService.removeStored(reminder);
                reminderService.refreshReminders();
                app.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The result carries the same reminder object that save changed and stored, and it is set
        // before finish.
        setResult(RESULT_OK, new Intent().putExtra("data", reminder));
        finish();
    }
}
