/*
 * Drives each reminder feature in Robolectric from the app's start via AppStartTest.start,
 * clicking real views and handing activity results between the activities it builds by hand.
 * Helpers bind to ReminderService through AppMain to read its stored times and status, and read
 * its private static player and vibrator fields by reflection. Reminders are stored through
 * AppMain's cache manager under the current baby id, then the service is told to refresh. Alerts
 * come from the service's own thread rather than the looper, so waitFor polls in real time and
 * idles the main looper between checks.
 */
package com.lorsalix.mamamia.act.reminder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorsalix.mamamia.AppConfig;
import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.RecordUtils;
import com.lorsalix.mamamia.RecordUtils.Reminder;
import com.lorsalix.mamamia.RecordUtils.RepeatType;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.act.AppStartTest;
import com.lorsalix.mamamia.act.BaseActivity;
import com.lorsalix.mamamia.act.MainAct;
import com.lorsalix.mamamia.act.record.RecordListAct;
import com.lorsalix.mamamia.service.ReminderService;
import com.lorsalix.mamamia.uiCustomVs.layout.UISwipeListLayout;
import com.lorsalix.mamamia.uiCustomVs.view.picker.UIPickerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import standin.StandIn;

/** The reminder jobs, each from the app's start: add, edit/delete, ring/snooze/dismiss, alert settings. */
@RunWith(RobolectricTestRunner.class)
public class ReminderJobsTest {

    /**
     * 60 * 60 is int arithmetic (3600), and multiplying by 1000L makes it long, so HOUR is
     * 3,600,000 ms and DAY 86,400,000 ms.
     */
    private static final long HOUR = 60 * 60 * 1000L, DAY = 24 * HOUR;

    /**
     * Only alertSettingsAreSavedAndUsed uses it, for the folders it passes to StandIn.start; JUnit
     * deletes them after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * MediaInfo(1000, 0) gives each source a 1000 ms duration and no preparation delay, and it is
     * set before every test.
     */
    @Before
    public void playableMedia() {
        // Robolectric's MediaPlayer plays only sources it is told about; every ringtone is one here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void stopService() {
        // Ends the service's thread and releases its player while its receiver is still registered.
        service().onDestroy();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so work posted by clicks and service-bind
        // callbacks has taken effect before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until cond holds; the service's thread makes a pass every second. */
    private static void waitFor(Callable<Boolean> cond) throws Exception {
        // Wall-clock deadline, since the condition depends on another thread and not only on
        // looper tasks.
        long end = System.currentTimeMillis() + 6000;
        while (!cond.call()) {
            // The condition is tested before the deadline, so a condition that already holds
            // returns at once; otherwise the test fails after about six seconds instead of
            // hanging.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep lets the service's thread move on, and the idle then delivers whatever it
            // posted to the main thread.
            Thread.sleep(50);
            idle();
        }
    }

    private static <T extends Activity> T build(Class<T> cls, Intent intent) {
        // Fails here if the screen started a different activity, rather than as a confusing error
        // later; getComponent needs an explicit intent.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start, postCreate, resume and visible.
        T act = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return act;
    }

    /** The home screen's side menu: Reminders. */
    private static ReminderListAct openList(MainAct main) {
        // Menu rows are read as TextViews, and each one whose text equals the Reminders string is
        // clicked.
        ViewGroup menu = (ViewGroup) main.findViewById(R.id.menuList);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (((TextView) menu.getChildAt(i)).getText().toString().equals(main.getString(R.string.reminders))) {
                menu.getChildAt(i).performClick();
            }
        }
        // The menu starts the list for a result; if no row matched, no started activity is
        // recorded and reading its intent throws.
        return build(ReminderListAct.class, shadowOf(main).getNextStartedActivityForResult().intent);
    }

    private static ReminderService service() {
        // One-element array so the anonymous connection can hand the instance out; it is filled
        // only if the connection callback runs during the idle below.
        final ReminderService[] out = new ReminderService[1];
        AppMain app = AppMain.getInstance();
        app.bindService(new Intent(app, ReminderService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName n, IBinder b) {
                out[0] = ((ReminderService.ReminderBinder) b).getService();
            }

            public void onServiceDisconnected(ComponentName n) {
            }
        }, 0);
        idle();
        return out[0];
    }

    @SuppressWarnings("unchecked")
    private static <T> T serviceField(String name) throws Exception {
        // get(null) works only for static fields; the cast to T is unchecked, so a wrong type
        // fails at the caller's assignment.
        java.lang.reflect.Field f = ReminderService.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(null);
    }

    private static String babyId() {
        // Reminders are stored and read per baby id; "-1" is what is returned when no id is set.
        return SettingsStore.getInstance().getString("CURRENT_BABY_ID", "-1");
    }

    /**
     * Truncates now to the start of its minute, e.g. 10:42:37.512 becomes 10:42:00.000, giving a
     * base time no later than now.
     */
    private static long thisMinute() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Stores a reminder and has the service schedule it, as ReminderEditAct's save does. */
    private static Reminder addReminder(long time, RepeatType repeat) {
        // recordType is the first RecordType constant and baseTime is used unchanged.
        Reminder r = new Reminder();
        r.title = "Feed " + repeat;
        r.baseTime = time;
        r.repeat = new RecordUtils.Repeat(repeat.getCode());
        r.recordType = RecordUtils.RecordType.values()[0];
        AppMain.getInstance().getCacheManager().addReminder(babyId(), r);
        // Without this refresh the service would not know of the new reminder, and its stored
        // times would not be set.
        service().refreshReminders();
        return r;
    }

    /** Waits for the service to open its next alert screen. */
    private static ReminderNotifyAct awaitAlert() throws Exception {
        // One-element array because the lambda may only capture effectively final locals.
        final Intent[] alert = new Intent[1];
        waitFor(() -> {
            // Drains every activity the app started since the last read, keeping the last
            // ReminderNotifyAct intent and dropping the rest.
            for (Intent i; (i = shadowOf(AppMain.getInstance()).getNextStartedActivity()) != null; ) {
                if (i.getComponent().getClassName().equals(ReminderNotifyAct.class.getName())) alert[0] = i;
            }
            return alert[0] != null;
        });
        // Building from the service's own intent gives the alert its reminder extra.
        return build(ReminderNotifyAct.class, alert[0]);
    }

    private static String reminderId(ReminderNotifyAct alert) {
        // The "reminder" extra tells which of several due reminders this alert belongs to.
        return ((Reminder) alert.getIntent().getSerializableExtra("reminder")).reminderId;
    }

    private static boolean ringing() throws Exception {
        // A null player counts as not ringing.
        MediaPlayer player = serviceField("player");
        return player != null && player.isPlaying();
    }

    private static boolean vibrating() throws Exception {
        return shadowOf((Vibrator) serviceField("vibrator")).isVibrating();
    }

    private static List<String> texts(Activity act) {
        // Gathers the strings visible under the window's decor view, for contains checks.
        return AppStartTest.visibleTexts(act.getWindow().getDecorView());
    }

    /** Picks value in the latest picker dialog and applies it. */
    private static void pick(String value) {
        // The latest dialog is the picker opened by the click just before; idling lets its posted
        // setup run before the picker is used.
        Dialog dialog = ShadowDialog.getLatestDialog();
        idle();
        ((UIPickerView) dialog.findViewById(R.id.pickView)).setSelectedStrings(new String[]{value}, new boolean[]{false});
        // The selection takes effect only when apply is clicked.
        dialog.findViewById(R.id.apply).performClick();
        idle();
    }

    @Test
    public void addReminderFromList() {
        // AppStartTest.start returns the home screen once the app's start has run.
        MainAct main = AppStartTest.start();
        ReminderListAct list = openList(main);
        list.findViewById(R.id.add).performClick();
        Intent toRecords = shadowOf(list).getNextStartedActivityForResult().intent;
        // The default 1 makes the check fail if the extra is missing, so the add button must send
        // action 0.
        assertEquals(0, toRecords.getIntExtra("action", 1));
        RecordListAct records = build(RecordListAct.class, toRecords);
        GridView grid = (GridView) records.findViewById(R.id.gridView);
        // Chooses the first record type in the grid, which opens the editor for a result.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent toEdit = shadowOf(records).getNextStartedActivityForResult().intent;
        ReminderEditAct edit = build(ReminderEditAct.class, toEdit);
        // An hour ahead, so the reminder is upcoming and not yet due.
        long due = System.currentTimeMillis() + HOUR;
        ((UIPickerView) edit.findViewById(R.id.pickView)).setTimeMillis(due, true);
        // rightLayout saves; the results then go back by hand, editor to record list, then record
        // list to reminder list.
        edit.findViewById(R.id.rightLayout).performClick();
        idle();
        shadowOf(records).receiveResult(toEdit, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // The record list finishes once it has the editor's result, so the relayed result comes
        // from it.
        assertTrue(records.isFinishing());
        shadowOf(list).receiveResult(toRecords, shadowOf(records).getResultCode(), shadowOf(records).getResultIntent());
        idle();

        List<Reminder> stored = AppMain.getInstance().getCacheManager().getReminders(babyId());
        assertEquals(1, stored.size());
        Reminder r = stored.get(0);
        // The editor's strId extra maps to the record type that gets stored.
        assertEquals(RecordUtils.toRecordType(toEdit.getIntExtra("strId", 0)), r.recordType);
        assertEquals(due, r.baseTime);
        // Index 0 of the stored times is the scheduled time; a never-repeating reminder is
        // scheduled at its base time.
        assertEquals(due, service().getStoredTimes(r)[0]);
        List<String> shown = texts(list);
        // Rows read as the type label, two spaces, then the repeat name in parentheses.
        assertTrue(shown.toString(), shown.contains(r.recordType.getLabel(list) + "  (" + list.getString(R.string.reminders_repeat_never) + ")"));
        assertTrue(shown.toString(), shown.contains(list.getString(R.string.reminders_stats_upcoming)));
        // The countdown text is formatted from now to the due time.
        assertTrue(shown.toString(), shown.contains(list.getString(R.string.reminders_count_timer) + " "
                + RecordUtils.formatTimeSpan(list, System.currentTimeMillis(), due, true)));
    }

    @Test
    public void editToRepeatingThenDeleteFromList() {
        MainAct main = AppStartTest.start();
        // Stored before the list opens, so the list has a single row to click.
        Reminder r = addReminder(System.currentTimeMillis() + HOUR, RepeatType.NEVER);
        ReminderListAct list = openList(main);
        ListView rows = (ListView) list.findViewById(R.id.listView);
        // Clicking the row's content opens the editor with the reminder in its "data" extra.
        rows.getChildAt(0).findViewById(R.id.content_view).performClick();
        Intent toEdit = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(r.reminderId, ((Reminder) toEdit.getSerializableExtra("data")).reminderId);
        ReminderEditAct edit = build(ReminderEditAct.class, toEdit);
        edit.findViewById(R.id.repeatLayout).performClick();
        // The repeat choices are the first child of the dialog's bindLayout; position 1 is checked
        // below as EVERY_DAY.
        ListView repeats = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.bindLayout)).getChildAt(0);
        repeats.performItemClick(null, 1, 1);
        // An hour in the past, so the next daily occurrence falls one day later.
        long hourAgo = System.currentTimeMillis() - HOUR;
        ((UIPickerView) edit.findViewById(R.id.pickView)).setTimeMillis(hourAgo, true);
        edit.findViewById(R.id.rightLayout).performClick();
        idle();
        shadowOf(list).receiveResult(toEdit, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        idle();

        Reminder edited = AppMain.getInstance().getCacheManager().getReminder(r.reminderId);
        assertEquals(RepeatType.EVERY_DAY, edited.repeat.getType());
        assertEquals(hourAgo, edited.baseTime);
        // The service schedules its next occurrence, tomorrow, and the row shows that date.
        assertEquals(hourAgo + DAY, service().getStoredTimes(edited)[0]);
        // The child is fetched again since the list rebinds its rows after the edit.
        View row = rows.getChildAt(0);
        // Year, then month and day without leading zeros, each after a slash and a space.
        assertEquals(new SimpleDateFormat("yyyy/ M/ d", Locale.US).format(hourAgo + DAY), ((TextView) row.findViewById(R.id.date)).getText().toString());

        ((UISwipeListLayout) row.findViewById(R.id.slideRoot)).setStatus(UISwipeListLayout.Status.Open, false);
        // The row is swiped open without animation first, so its delete view is shown before the
        // click.
        row.findViewById(R.id.delete).performClick();
        idle();
        assertNull(AppMain.getInstance().getCacheManager().getReminder(r.reminderId));
        // -1 as the stored time means the deleted reminder is no longer scheduled.
        assertEquals(-1, service().getStoredTimes(edited)[0]);
        // The empty view shows once the last row is gone.
        assertEquals(View.VISIBLE, list.findViewById(R.id.emptyV).getVisibility());
    }

    @Test
    public void editCancelledWhileRecreatedListBinds() {
        MainAct main = AppStartTest.start();
        addReminder(System.currentTimeMillis() + HOUR, RepeatType.NEVER);
        // The list's intent is kept to build a second instance from it.
        Intent toList = openList(main).getIntent();
        // The list made anew while the editor was open; the editor's cancel comes before the
        // service is bound.
        ActivityController<ReminderListAct> again = Robolectric.buildActivity(ReminderListAct.class, toList).create().start();
        ReminderListAct list = again.get();
        // The cancel result arrives after create and start but before resume, when the service is
        // bound.
        list.onActivityResult(0, Activity.RESULT_CANCELED, null);
        // Resuming then binds the service, and the row must still show as upcoming.
        again.resume().visible();
        idle();
        assertTrue(texts(list).toString(), texts(list).contains(list.getString(R.string.reminders_stats_upcoming)));
    }

    @Test
    public void dueReminderRingsThenSnoozeAndDismiss() throws Exception {
        // The store and services of an earlier run, set up by a start whose LoadingAct runs no
        // startup here; then a process that the reminder service started: no startup has run, and
        // the user was last active long ago, so the alert's resume reports a join.
        AppMain.started = true;
        AppStartTest.start();
        AppMain.started = false;
        // lastUserActivityTime is a static AtomicLong on BaseActivity; setting it to 0 makes the
        // last user activity as old as it can be.
        java.lang.reflect.Field clock = BaseActivity.class.getDeclaredField("lastUserActivityTime");
        clock.setAccessible(true);
        ((AtomicLong) clock.get(null)).set(0);
        // One bound instance is kept for the whole test and the checks after the loop.
        final ReminderService service = service();
        Reminder once = addReminder(thisMinute(), RepeatType.NEVER);
        Reminder daily = addReminder(thisMinute(), RepeatType.EVERY_DAY);
        // This one fell due two minutes ago, when the service had scheduled it; it rings on.
        Reminder late = addReminder(thisMinute() - 2 * 60000L, RepeatType.EVERY_DAY);
        // Stores a schedule at the late reminder's own base time, two minutes before this minute.
        service.saveSchedule(late, late.baseTime, -1);
        // A second never-repeating reminder, dismissed rather than snoozed, to show it is deleted.
        Reminder last = addReminder(thisMinute(), RepeatType.NEVER);

        // One alert at a time: the first is snoozed, the others dismissed.
        for (int i = 0; i < 4; i++) {
            // The order of the alerts is not fixed, so each one is told apart by its reminder id.
            ReminderNotifyAct alert = awaitAlert();
            if (reminderId(alert).equals(once.reminderId)) {
                assertTrue(texts(alert).contains(once.title));
                waitFor(() -> ringing() && vibrating());
                MediaPlayer player = serviceField("player");
                // No tone has been chosen in this test, so the service plays the default
                // ringtone's URI.
                assertEquals(DataSource.toDataSource(AppMain.getInstance(), ReminderPerformanceAct.ReminderSettings.getDefaultRingtoneUri()),
                        shadowOf(player).getDataSource());
                assertArrayEquals(new long[]{1200, 1000, 1200, 1000}, shadowOf((Vibrator) serviceField("vibrator")).getPattern());
            }
            // The once reminder is snoozed and the other three are dismissed.
            alert.findViewById(reminderId(alert).equals(once.reminderId) ? R.id.snooze : R.id.dismiss).performClick();
            idle();
        }
        long[] times = service.getStoredTimes(once);
        assertEquals(ReminderService.ReminderStatus.ON_SNOOZING, service.getStatus(once));
        // Snooze moves the time 600,000 ms, ten minutes, past the second stored value.
        assertEquals(600000L, times[0] - times[1]);
        // A dismissed daily reminder moves on one day from its base time.
        assertEquals(daily.baseTime + DAY, AppMain.getInstance().getCacheManager().getReminder(daily.reminderId).nextOccurrence());
        assertEquals(late.baseTime + DAY, AppMain.getInstance().getCacheManager().getReminder(late.reminderId).nextOccurrence());
        // A dismissed never-repeating reminder is removed from the store.
        assertNull(AppMain.getInstance().getCacheManager().getReminder(last.reminderId));
        // Ringing and vibration stop once the last alert is handled.
        waitFor(() -> !ringing() && !vibrating());
    }

    @Test
    public void stoppedServiceGoesQuietAndRingsWhenStartedAgain() throws Exception {
        AppStartTest.start();
        addReminder(thisMinute(), RepeatType.NEVER);
        ReminderNotifyAct alert = awaitAlert();
        waitFor(() -> ringing() && vibrating());
        // The system stops the service while the reminder rings.
        service().onDestroy();
        // Vibration stops as soon as the service is destroyed.
        assertFalse(vibrating());
        // Started again, it rings on until the alert is dismissed.
        AppStartTest.start();
        waitFor(() -> ringing() && vibrating());
        // The alert built before the stop still controls the service that came back.
        alert.findViewById(R.id.dismiss).performClick();
        idle();
        waitFor(() -> !ringing() && !vibrating());
    }

    @Test
    public void alertSettingsAreSavedAndUsed() throws Exception {
        // The server gets two fresh folders; its app settings supply the download host used below.
        StandIn server = StandIn.start(0, tmp.newFolder("store"), tmp.newFolder("files"));
        // AppConfig.downloadHost is kept here and restored in finally, so later tests don't use
        // this server.
        String host = AppConfig.downloadHost;
        try {
            SettingsStore.getInstance().setString(AppConfig.KEY_DOWNLOAD_HOST, server.appSettings().get(AppConfig.KEY_DOWNLOAD_HOST));
            AppConfig.init(AppMain.getInstance());
            ReminderListAct list = openList(AppStartTest.start());
            // rightLayout on the list opens the alert settings, not for a result.
            list.findViewById(R.id.rightLayout).performClick();
            final ReminderPerformanceAct settings = build(ReminderPerformanceAct.class, shadowOf(list).getNextStartedActivity());

            // The ringtone pack: the screen offers the files it lacks, then downloads them.
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_normal_yes) != null);
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_normal_yes).performClick();
            final File bell = new File(AppConfig.RINGTONE_PATH, "Bell.ogg");
            // Three ringtone files must be listed once the download has finished, Bell.ogg among
            // them.
            waitFor(() -> bell.exists() && ReminderPerformanceAct.ReminderSettings.listRingtoneFiles().length == 3);
            // Chosen while a reminder rings, the new tone rings on.
            Reminder r = addReminder(thisMinute(), RepeatType.NEVER);
            ReminderNotifyAct alert = awaitAlert();
            waitFor(() -> ringing() && vibrating());
            settings.findViewById(R.id.ringtoneLayout).performClick();
            pick("Bell");
            // Changing the tone does not stop the ringing; the player now has Bell's file as its
            // source.
            assertTrue(ringing());
            MediaPlayer player = serviceField("player");
            assertEquals(DataSource.toDataSource(AppMain.getInstance(), Uri.fromFile(bell)), shadowOf(player).getDataSource());
            // Picker labels are a number, a space, then the plural minute string; 1 uses the
            // singular string.
            String minutes = " " + settings.getString(R.string.time_plural_minute);
            settings.findViewById(R.id.snoozeLenLayout).performClick();
            pick("15" + minutes);
            settings.findViewById(R.id.silenceAfterLayout).performClick();
            pick("1 " + settings.getString(R.string.time_minute));
            settings.findViewById(R.id.accessTimeLayout).performClick();
            pick("30" + minutes);
            // Clicking the row turns vibration off, which is checked by waiting for it to stop.
            settings.findViewById(R.id.vibrateLayout).performClick();
            settings.findViewById(R.id.volumeLayout).performClick();
            idle();
            SeekBar volume = (SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seekBar);
            // Calls the listener directly with fromUser true, as a user's drag would.
            shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 3, true);
            assertEquals(3, ((AudioManager) settings.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
            List<String> shown = texts(settings);
            assertTrue(shown.toString(), shown.contains("Bell"));
            assertTrue(shown.toString(), shown.contains(ReminderPerformanceAct.ReminderSettings.getSnoozeText(false)));

            waitFor(() -> !vibrating());
            alert.findViewById(R.id.snooze).performClick();
            idle();
            ReminderService service = service();
            long[] times = service.getStoredTimes(r);
            // The chosen 15-minute snooze gives a 900,000 ms gap.
            assertEquals(15 * 60000L, times[0] - times[1]);
            // One minute of ringing: two minutes after its start a reminder is missed.
            service.saveSchedule(r, thisMinute() - 2 * 60000L, -1);
            assertEquals(ReminderService.ReminderStatus.ON_MISSED, service.getStatus(r));
            // Only reminders due within the access time, 30 minutes, are upcoming.
            assertEquals(ReminderService.ReminderStatus.INVALID, service.getStatus(addReminder(System.currentTimeMillis() + HOUR, RepeatType.NEVER)));
        } finally {
            AppConfig.downloadHost = host;
            server.stop();
        }
    }

    @Test
    public void useDefaultsOverridesCustomAlertSettings() {
        // Custom values are saved before the screen opens, so use-defaults has something to
        // override.
        ReminderPerformanceAct.ReminderSettings.saveSnoozeLength(15 * 60000L);
        ReminderPerformanceAct.ReminderSettings.saveSilenceAfter(60000L);
        ReminderPerformanceAct.ReminderSettings.saveAccessTime(30 * 60000L);
        ReminderPerformanceAct.ReminderSettings.saveVibrate(false);
        ReminderListAct list = openList(AppStartTest.start());
        list.findViewById(R.id.rightLayout).performClick();
        ReminderPerformanceAct settings = build(ReminderPerformanceAct.class, shadowOf(list).getNextStartedActivity());
        settings.findViewById(R.id.useDefaultLayout).performClick();
        idle();
        // getSnoozeText(true) is the text for the default snooze length.
        assertTrue(texts(settings).contains(ReminderPerformanceAct.ReminderSettings.getSnoozeText(true)));

        // The service works with what the screen shows: 10 minutes' snooze, 5 minutes' ringing,
        // 2 hours' access time, and vibration.
        Reminder r = addReminder(System.currentTimeMillis() + HOUR, RepeatType.NEVER);
        ReminderService service = service();
        // An hour away lies within the default two hours' access time, so it is coming.
        assertEquals(ReminderService.ReminderStatus.ON_COMING, service.getStatus(r));
        service.snooze(r);
        long[] times = service.getStoredTimes(r);
        // The default snooze is 600,000 ms, ten minutes.
        assertEquals(600000L, times[0] - times[1]);
        service.saveSchedule(r, thisMinute() - 2 * 60000L, -1);
        // Two minutes in is still within the default five minutes' ringing, so the status is
        // ON_GOING, not ON_MISSED.
        assertEquals(ReminderService.ReminderStatus.ON_GOING, service.getStatus(r));
        assertTrue(ReminderPerformanceAct.ReminderSettings.isVibrate());
    }

    @Test
    public void noRingtoneChosenOverDefaults() {
        ReminderListAct list = openList(AppStartTest.start());
        list.findViewById(R.id.rightLayout).performClick();
        ReminderPerformanceAct settings = build(ReminderPerformanceAct.class, shadowOf(list).getNextStartedActivity());
        // Defaults are applied first, so the choice of no tone is made over them.
        settings.findViewById(R.id.useDefaultLayout).performClick();
        idle();
        settings.findViewById(R.id.ringtoneLayout).performClick();
        pick(settings.getString(R.string.ringtoneNameNone));
        // Reminders ring with no tone, as the screen shows.
        assertTrue(texts(settings).contains(settings.getString(R.string.ringtoneNameNone)));
        // A null ringtone URI is how no tone is stored.
        assertNull(ReminderPerformanceAct.ReminderSettings.getRingtoneUri());
    }
}
