package com.lorsalix.mamamia.act.reminder;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.act.BaseActivity2;
import com.lorsalix.mamamia.dialogs.ThemeDrawables;
import com.lorsalix.mamamia.service.ReminderService;

/**
 * The ringing alert that ReminderService starts with the "reminder" extra. Snooze and Dismiss go
 * to the service as its broadcasts, suffixed with the reminderId. The service
 * launches one alert at a time and frees the next one in removeAlert; Dismiss reaches that
 * through rescheduleReminder, Snooze does not, so this screen calls it. Back snoozes.
 */
public class ReminderNotifyAct extends BaseActivity2 {

    private static final String ACTION_DISMISS = "ReminderService.ReminderBroadcastReceiver.ACTION_DISMISS#";
    private static final String ACTION_SNOOZE = "ReminderService.ReminderBroadcastReceiver.ACTION_SNOOZE#";

    private RecordUtils.Reminder reminder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service may open this screen in a process that LoadingAct did not start; the app's
        // startup runs first, as there.
        if (!AppMain.started) {
            AppMain.getInstance().initStartup();
        }
        // The service wakes the screen; the alert shows over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.act_reminder_notify);

        reminder = (RecordUtils.Reminder) getIntent().getSerializableExtra("reminder");
        ((ImageView) findViewById(R.id.icon)).setImageDrawable(reminder.recordType.getIcon(this));
        ((TextView) findViewById(R.id.title)).setText(reminder.title);
        ((TextView) findViewById(R.id.time)).setText(RecordUtils.formatDateTime(this, reminder.baseTime));
        TextView remark = (TextView) findViewById(R.id.remark);
        remark.setText(reminder.remark);
        remark.setVisibility(TextUtils.isEmpty(reminder.remark) ? View.GONE : View.VISIBLE);

        TextView snooze = (TextView) findViewById(R.id.snooze);
        TextView dismiss = (TextView) findViewById(R.id.dismiss);
        snooze.setTextColor(ThemeDrawables.getButtonColorStateList(true));
        dismiss.setTextColor(ThemeDrawables.getButtonColorStateList(true));
        snooze.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snooze();
            }
        });
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendBroadcast(new Intent(ACTION_DISMISS + reminder.reminderId));
                finish();
            }
        });
    }

    private void snooze() {
        sendBroadcast(new Intent(ACTION_SNOOZE + reminder.reminderId));
        // Bound through the application, since this screen finishes at once.
        final Context app = getApplicationContext();
        app.bindService(new Intent(app, ReminderService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ((ReminderService.ReminderBinder) service).getService().removeAlert(reminder.reminderId);
                app.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        finish();
    }

    @Override
    public void onBackPressed() {
        snooze();
    }
}
