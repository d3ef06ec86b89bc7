/*
 * Runs a background service that tracks baby reminders, decides whether each is coming, ringing,
 * snoozed or missed, and drives the alarm sound, vibration, wake lock and alert screen. Each
 * reminder's schedule is kept in the "reminder" preferences as start and snooze times keyed by
 * reminderId, and getStatus reads those times against the clock rounded down to the minute. A
 * notify thread started in onCreate waits for setReady(true), loads schedules through
 * reloadReminders, then polls about once a second, rebuilding entries, queueing alerts through
 * registerAlert and showing them one at a time through showNextAlert. Dismiss and snooze
 * broadcasts, whose actions carry the reminderId, feed back into rescheduleReminder and snooze.
 * Bound clients reach the service through the binder and receive a tick each pass and a removal
 * after each dismiss or snooze.
 */
package com.lorsalix.mamamia.service;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.lorsalix.mamamia.AppConfig;
import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.BabyManager;
import com.lorsalix.mamamia.PermissionHelper;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.MainAct;
import com.lorsalix.mamamia.act.reminder.ReminderNotifyAct;
import com.lorsalix.mamamia.act.reminder.ReminderPerformanceAct;
import com.lorsalix.mamamia.RecordUtils.Baby;
import com.lorsalix.mamamia.RecordUtils.Reminder;
import com.lorsalix.mamamia.RecordUtils.RepeatType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class ReminderService extends ForegroundBaseService {

    /**
     * Guards the preference reads and writes, and the handoff of notifyThread and receiver between
     * the notify thread and onDestroy.
     */
    private final static Object stateLock = new Object();

    /**
     * Static flag set through setReady; the notify thread waits on readyCondition until it turns
     * true, and most preference and cache work is skipped while it is false.
     */
    private static boolean          ready           = false;
    private static ReentrantLock    signalLock      = new ReentrantLock();
    private static Condition        readyCondition  = signalLock.newCondition();

    /**
     * Number of stored reminders found ON_GOING in the latest pass; reset to 0 at the start of
     * each pass and decides whether the alarm sounds.
     */
    private static int      ongoingCount    = 0;
    /**
     * Keeps the vibration pattern from being restarted on every pass while a reminder rings.
     */
    private static boolean  vibrating       = false;
    /**
     * Records whether the loop started the player, so updateRingtone can resume playback after
     * swapping the source.
     */
    private static AtomicBoolean ringing    = new AtomicBoolean(false);

    /**
     * The vibrator, wake lock and player are static, so they are shared by every instance of the
     * service.
     */
    private static Vibrator vibrator;
    private static PowerManager.WakeLock wakeLock;
    private static MediaPlayer player;

    /**
     * Guards pendingIntents and shownMap, which both the notify thread and receiver callbacks
     * touch; being reentrant, it can be taken again by a thread that already holds it.
     */
    private final static ReentrantLock      mapLock     = new ReentrantLock();
    /**
     * Each key is a reminderId and each value is the "start#snooze" string written by
     * saveSchedule.
     */
    private static SharedPreferences        prefs       = AppMain.getInstance().getSharedPreferences("reminder",Context.MODE_PRIVATE);
    /**
     * For each queued reminderId, whether its alert screen has been started; a true value blocks
     * every further alert until removeAlert drops that id.
     */
    private static TreeMap<String,Boolean>  shownMap    = new TreeMap<String,Boolean>();
    /**
     * Queued ReminderNotifyAct intents keyed by reminderId; the first key is the next alert to
     * show.
     */
    private static TreeMap<String,Intent>   pendingIntents;

    static {
        // orders keys by their natural string order
        pendingIntents = new TreeMap<String,Intent>(new Comparator() {
            public int compareKeys(String s, String s1) {
                if(s.compareTo(s1)==0)
                    return 0;
                return s.compareTo(s1);
            }
            @Override
            public int compare(Object o, Object o1) {
                return compareKeys((String)o,(String)o1);
            }
        });
    }

    /**
     * onTick is called from the notify thread after each one-second sleep; onRemoved is called
     * from the broadcast receiver after a dismiss or snooze.
     */
    public interface ReminderListener {
        void onTick();
        void onRemoved(String id);
    }

    /**
     * States produced by getStatus and resolveStatus; ON_COMING means the next occurrence lies
     * within the upcoming window, and getCode exposes codes -1 to 3.
     */
    public enum ReminderStatus {
        INVALID(-1),
        ON_MISSED(0),       //已过期
        ON_GOING(1),        //闹铃中
        ON_SNOOZING(2),     //延时中
        ON_COMING(3);

        int code = -1;
        ReminderStatus(int code){
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Looks up a localized label in the app resources for each status; INVALID gets the
         * literal "INVALID" instead of a resource string.
         */
        public String getLabel() {
            String result = "";
            switch (this) {
                case ON_GOING:
                    result = AppMain.getInstance().getResources().getString(R.string.reminders_stats_is_going);
                    break;
                case ON_MISSED:
                    result = AppMain.getInstance().getResources().getString(R.string.reminders_stats_is_missed);
                    break;
                case ON_COMING:
                    result = AppMain.getInstance().getResources().getString(R.string.reminders_stats_upcoming);
                    break;
                case ON_SNOOZING:
                    result = AppMain.getInstance().getResources().getString(R.string.reminders_stats_is_snoozing);
                    break;
                default:
                    result ="INVALID";
                    break;
            }
            return result;
        }
    }

    /**
     * Pairs a reminder with the status seen in the latest poll; the loop compares that stored
     * status with a fresh one to decide whether to call registerAlert.
     */
    private static class ReminderEntry{
        Reminder   reminder;
        ReminderStatus              status;
        /**
         * Set to the reminderId's hash when the entry is built. -1 means it was never set.
         */
        int keyHash = -1;
        ReminderEntry(Reminder reminder){
            this(reminder, ReminderStatus.INVALID);
        }

        ReminderEntry(Reminder reminder,ReminderStatus status){
            this.reminder = reminder;
            this.status = status;
        }
    }

    private ReminderBinder binder = new ReminderBinder();
    /**
     * Refreshed from the cache in reloadReminders; the loop waits for readiness only while this
     * list is non-empty.
     */
    private List<Baby>          babies      = new ArrayList<>();
    /**
     * A copy-on-write list, so the binder can add listeners while the notify thread iterates.
     */
    private List<ReminderListener>          listeners   = new CopyOnWriteArrayList<>();
    /**
     * Last seen status per reminderId, filled by the polling loop.
     */
    private TreeMap<String,ReminderEntry>   entries     = new TreeMap<>();

    /**
     * Read only by the loop's readiness wait: when false, the loop skips that wait and polls even
     * if the cache is not ready.
     */
    private AtomicBoolean  running  = new AtomicBoolean(true);
    /**
     * Alternates between 0 and 1 so that reloadReminders runs on every second pass.
     */
    private AtomicInteger  tickCount= new AtomicInteger(0);

    /**
     * Created by the notify thread; registerAlert registers it again for each ringing reminder's
     * snooze and dismiss actions.
     */
    private ReminderBroadcastReceiver receiver;
    /**
     * The loop runs only while this field still points at its own thread; onDestroy clears it.
     */
    private Thread notifyThread;

    /**
     * Acts only on ON_GOING entries: registers the receiver for this reminder's snooze and dismiss
     * actions and queues a ReminderNotifyAct intent carrying the reminder. Relies on the receiver
     * created by the notify thread before polling starts.
     */
    private void registerAlert(final ReminderEntry entry){
        if(entry.status==ReminderStatus.ON_GOING){
            try {
                mapLock.lock();
                IntentFilter filter = new IntentFilter();
                // The reminderId is appended to the action so the receiver can recover the id
                // by stripping the prefix.
                filter.addAction(ReminderBroadcastReceiver.ACTION_SNOOZE + entry.reminder.reminderId);
                filter.addAction(ReminderBroadcastReceiver.ACTION_DISMISS + entry.reminder.reminderId);

                registerReceiver(receiver, filter);

                Intent myIntent = new Intent(this, ReminderNotifyAct.class);
                myIntent.putExtra("reminder", entry.reminder);

                String reminderId = entry.reminder.reminderId;
                // An id already queued keeps its intent and shown flag, so an alert already on
                // screen is not shown a second time.
                if(!pendingIntents.containsKey(reminderId)){
                    pendingIntents.put(reminderId, myIntent);
                    shownMap.put(reminderId, false);
                }
            }
            finally {
                mapLock.unlock();
            }
        }
    }

    /**
     * True when the next occurrence lies ahead and at most the window away; diff is in
     * milliseconds and is compared directly with the window value. With a window value of 3600000,
     * an occurrence 30 minutes ahead (diff 1800000) is upcoming, one 2 hours ahead is not, and a
     * past one (diff of 0 or less) never is.
     */
    private static boolean isUpcoming(Reminder reminder) {
        long diff   = reminder.nextOccurrence() - System.currentTimeMillis();
        long hours  = ReminderPerformanceAct.ReminderSettings.isTestMode() ? ReminderPerformanceAct.TEST_UPCOMING_WINDOW : ReminderPerformanceAct.ReminderSettings.getAccessTime();

        return (diff > 0 && diff <= hours);
    }

    /**
     * Alias for setReady.
     */
    public static void setEnabled(boolean ready){ setReady(ready); }

    /**
     * Controls the static ready flag shared by all instances; turning it true wakes the notify
     * thread waiting in onCreate.
     */
    public static void setReady(boolean ready){
        // Waiters are signalled only on a false-to-true change, and the flag is set under the
        // lock before the signal.
        if(!ReminderService.ready && ready){
            try{
                signalLock.lock();
                ReminderService.ready = true;
                readyCondition.signalAll();
            }
            finally {
                signalLock.unlock();
            }
        }
       // This assignment also covers a change from true to false, which sends no signal.
       ReminderService.ready = ready;
    }

    /**
     * Called from the broadcast receiver after a dismiss or snooze has been handled.
     */
    private void notifyRemoved(String id){
        for(ReminderListener listener : listeners)
            listener.onRemoved(id);
    }

    /**
     * Called by the notify thread once per pass, after its one-second sleep.
     */
    private void notifyTick() {
        for(ReminderListener listener : listeners)
            listener.onTick();
    }

    /**
     * Starts at most one alert screen per call, and none while any queued alert is marked shown,
     * so alerts appear one after another as removeAlert clears the shown one.
     */
    private void showNextAlert(){
        try{
            mapLock.lock();
            boolean shown = false;
            for (Map.Entry<String,Boolean> entry : shownMap.entrySet()){
                if(entry.getValue()) {
                    shown = true;
                    break;
                }
            }
            if (shown)
                return;

            if(pendingIntents.size()>0){
                // The comparator uses natural string order, so firstKey is the alert whose reminderId
                // sorts first.
                String firstKey = pendingIntents.firstKey();
                if(pendingIntents.get(firstKey) != null) {
                    if(!shownMap.get(firstKey)) {
                        Intent intent = pendingIntents.firstEntry().getValue();
                        // If a running task has a top activity from this package, the notify
                        // screen is started by itself with FLAG_ACTIVITY_NEW_TASK, which starting
                        // an activity from a Service context needs. Otherwise a back stack of
                        // MainAct then the notify screen is built, so leaving the alert lands in
                        // MainAct.
                        List<ActivityManager.RunningTaskInfo> taskList = AppConfig.getRunningTasks(this);
                        String packageName = this.getPackageName();

                        ComponentName topActivity = null;
                        for (ActivityManager.RunningTaskInfo info : taskList) {
                            if (packageName.compareTo(info.topActivity.getPackageName())==0) {
                                topActivity = info.topActivity;
                                break;
                            }
                        }
                        if(topActivity!=null) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                        else {
                            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                            stackBuilder.addNextIntent(new Intent(this, MainAct.class));
                            stackBuilder.addNextIntent(intent);
                            stackBuilder.startActivities();
                        }
                        // Marking it shown holds back every other queued alert until removeAlert
                        // drops this id.
                        shownMap.put(firstKey,true);
                    }
                }
            }
        }
        finally {
            mapLock.unlock();
        }
    }

    /**
     * Drops stored schedules whose reminder is not found in the cache or whose status is INVALID.
     * INVALID here also covers a start still in the future but outside the upcoming window, and a
     * value that cannot be parsed. Runs only with write-storage permission and while ready.
     */
    public synchronized void pruneStored(){
        if(!PermissionHelper.of(this).request(-1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}))
            return;

        synchronized (stateLock) {
            SharedPreferences.Editor editor = prefs.edit();
            if (ReminderService.ready) {
                for (Map.Entry entry : prefs.getAll().entrySet()) {
                    Reminder reminder = null;
                    if(AppMain.getInstance().isCacheReady()) {
                        reminder = AppMain.getInstance().getCacheManager().getReminder((String) entry.getKey());
                    }
                    if (reminder == null || getStatus(reminder)==ReminderStatus.INVALID) {
                        editor.remove((String) entry.getKey());
                        editor.apply();
                    }
                }
            }
        }
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so
     * isStored sees the removal immediately.
     */
    public void removeStored(Reminder reminder){
        synchronized (stateLock) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(reminder.reminderId);
            editor.apply();
        }
    }

    /**
     * Overwrites any earlier schedule for the same id; for example saveSchedule(r, 480000, -1)
     * stores "480000#-1", which getStoredTimes reads back as {480000, -1}.
     */
    public void saveSchedule(Reminder reminder,long startTimeMillis, long snoozeTimeMillis){
        synchronized (stateLock){
            // Stored value is "start#snooze" in milliseconds, keyed by the reminderId. A snooze
            // of -1 means not snoozed, so getStatus only checks the ring window.
            String value = "";
            value+=String.valueOf(startTimeMillis);
            value+="#";
            value+=String.valueOf(snoozeTimeMillis);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(reminder.reminderId, value);
            editor.apply();
        }
    }

    /**
     * Handles a dismissed alarm: drops its alert and stored schedule, then, while ready, deletes
     * skipped or one-time reminders from the cache, or moves a ringing repeating reminder's
     * baseTime forward and saves it. The passed reminder object is changed in place. Exceptions
     * inside the locked block are swallowed, and finally releases mapLock on the early return too.
     */
    public void rescheduleReminder(Reminder reminder, boolean skipped){
        // removeAlert runs before the permission check, so the alert leaves the queue even when
        // storage access is refused.
        removeAlert(reminder.reminderId);
        if (!PermissionHelper.of(this).request(-1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) { return; }
        removeStored(reminder);
        try {
            mapLock.lock();
            if(ready) {
                BabyManager mgr= AppMain.getInstance().getCacheManager();
                ReminderEntry   entry   = entries.get(reminder.reminderId);
                if(skipped) {
                    mgr.deleteReminder(reminder.reminderId);
                    return;
                }

                ReminderStatus  status  = entry.status;
                long            base    = reminder.nextOccurrence();
                RepeatType type    = reminder.repeat.getType();

                // Hours is the default field, which is also the unit the custom-hour repeat uses.
                int field   = Calendar.HOUR_OF_DAY;
                Calendar advances = Calendar.getInstance();
                switch (type) {
                    case NEVER:
                        mgr.deleteReminder(reminder.reminderId);
                        break;
                    case EVERY_CUSTOM_TIME_HOUR:
                    case EVERY_DAY:
                    case EVERY_WEEK:
                    case EVERY_MONTH:
                    case EVERY_YEAR:
                        // Repeating reminders advance only while ringing. In any other status only
                        // the stored schedule is removed. Once the ring's minute has passed (or after
                        // a snooze), base is already the next occurrence and stays. A base of -1
                        // (no next occurrence) leaves the stored time as it is.
                        if(status==ReminderStatus.ON_GOING && base != -1 && base <= System.currentTimeMillis()) {
                            if (type == RepeatType.EVERY_DAY) {
                                field = Calendar.DAY_OF_YEAR;
                            } else if (type == RepeatType.EVERY_WEEK) {
                                field = Calendar.WEEK_OF_YEAR;
                            } else if (type == RepeatType.EVERY_MONTH) {
                                field = Calendar.MONTH;
                            } else if (type == RepeatType.EVERY_YEAR) {
                                field = Calendar.YEAR;
                            } else {
                                field = Calendar.HOUR_OF_DAY;
                            }

                            // Clearing and then setting the time starts the calendar exactly at
                            // base before the unit is added.
                            advances.clear();
                            advances.setTimeInMillis(base);
                            // The custom repeat interval is taken as a number of hours. Other types
                            // move one calendar unit, so a daily reminder based at 08:00 moves to
                            // 08:00 the next day.
                            if (type == RepeatType.EVERY_CUSTOM_TIME_HOUR)
                                advances.add(field, (int) reminder.repeat.getInterval());
                            else advances.add(field, 1);
                            // The new baseTime is written on the passed reminder itself and then
                            // saved through the cache manager.
                            reminder.baseTime = advances.getTimeInMillis();
                            mgr.updateReminder(reminder);
                        }
                        break;
                }
            }
        }
        catch (Exception e){ }
        finally {
            mapLock.unlock();
        }
    }

    /**
     * Removes the stored schedule of each reminder the cache lists for one baby; without
     * permission or readiness it does nothing.
     */
    public void removeStoredGroup(String babyId){
        if(!PermissionHelper.of(this).request(-1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) { return; }
        if(!ReminderService.ready) return;
        List<Reminder> reminders = AppMain.getInstance().getCacheManager().getReminders(babyId);

        for(Reminder reminder : reminders)
            removeStored(reminder);
    }

    /**
     * Rebuilds stored schedules from the cache: each reminder gets a fresh schedule, keeps one
     * that is in its ring or snooze window, or is saved at its next time so the loop can poll it.
     * Run by the notify thread once ready and then every second pass, and by refreshReminders.
     */
    public void reloadReminders() {
        // If the cache is not ready, babies keeps its previous list.
        if (AppMain.getInstance().isCacheReady())
            babies = AppMain.getInstance().getCacheManager().getBabies();

        if (babies.size() == 0) { return ; }
        for (Baby baby : babies) {
            String babyId = baby.babyId;
            // Stored schedules are pruned and entries cleared once per baby, so entries ends up
            // holding only the last baby's reminders.
            pruneStored();
            entries.clear();

            List<Reminder> reminders = new ArrayList<>();
            if (AppMain.getInstance().isCacheReady())
                reminders = AppMain.getInstance().getCacheManager().getReminders(babyId);

            for (Reminder reminder : reminders) {
                // A reminder due within the upcoming window gets a fresh, unsnoozed schedule
                // unless its stored times put it ringing or snoozing now. Example: nextOccurrence
                // 20 minutes ahead and nothing stored saves "next#-1".
                if (isUpcoming(reminder) && (!isStored(reminder) || (!isInStartWindow(reminder) && !isInSnoozeWindow(reminder))))
                    saveSchedule(reminder, reminder.nextOccurrence(), -1);
                else if (isInStartWindow(reminder) || isStored(reminder)) {
                    ReminderStatus sta = resolveStatus(reminder);
                    if(sta==ReminderStatus.ON_MISSED) {
                        long times[] = getStoredTimes(reminder);
                        saveSchedule(reminder, times[0], times[1]);
                    }
                } else {
                    // A reminder neither upcoming nor stored is saved at its next occurrence, or
                    // at baseTime when nextOccurrence is -1.
                    long stime = reminder.nextOccurrence();
                    if (stime == -1) stime = reminder.baseTime;
                    saveSchedule(reminder, stime, -1);
                }
            }
        }
    }

    /**
     * Clears any snooze and restarts the schedule at the next occurrence, only for a reminder that
     * already has a stored entry. stateLock is a reentrant monitor, so the nested lock in
     * saveSchedule does not block.
     */
    public void resetStored(Reminder reminder){
        synchronized (stateLock){
            if (!prefs.contains(reminder.reminderId)) { return; }
            saveSchedule(reminder, reminder.nextOccurrence(), -1);
        }
    }

    /**
     * Drops one id from the alert queue and its shown flag, then calls showNextAlert so the next
     * queued alert can appear. An id that is not queued leaves the contents unchanged.
     */
    public void removeAlert(String id){
        mapLock.lock();
        // The rebuilt maps use natural string order, the same order as the static map's
        // comparator.
        TreeMap<String,Intent>    intents   = new TreeMap<>();
        TreeMap<String,Boolean>   showns    = new TreeMap<>();
        for(Map.Entry entry : pendingIntents.entrySet()){
            if(((String) entry.getKey()).compareTo(id)==0)
                continue;
            intents.put((String)entry.getKey(),(Intent)entry.getValue());
        }
        for(Map.Entry entry : shownMap.entrySet()){
            if(((String) entry.getKey()).compareTo(id)==0)
                continue;
            showns.put((String)entry.getKey(),(boolean)entry.getValue());
        }
        // The static fields are switched to the rebuilt maps together while the lock is held, so
        // readers never see one map without the other updated.
        pendingIntents.clear();
        shownMap.clear();
        pendingIntents  = intents;
        shownMap        = showns;
        // The lock is released before showNextAlert, which takes it again itself.
        mapLock.unlock();
        showNextAlert();
    }

    public void setRunning(boolean running) {
        this.running.set(running);
    }

    /**
     * Every client receives the same binder instance.
     */
    @Override
    public IBinder onBind(Intent i) {
        return binder;
    }

    /**
     * Returns {start, snooze}. A missing key, a value without "#" or a non-number gives {-1, -1};
     * for example "480000#-1" gives {480000, -1} and "abc" gives {-1, -1}.
     */
    public long[] getStoredTimes(Reminder reminder){
        long result[] = new long[]{-1,-1};
        synchronized (stateLock){
            try {
                if (!isStored(reminder))
                    return result;
                String content = prefs.getString(reminder.reminderId, "");

                int split = content.indexOf("#");
                result = new long[]{Long.parseLong(content.substring(0, split)), Long.parseLong(content.substring(split + 1))};
            }
            catch (Exception e){
                return new long[]{-1,-1};
            }
        }
        return result;
    }

    /**
     * Classifies a reminder from its stored times. With no snooze it is ON_GOING from start until
     * start plus the ring length, ON_MISSED after that, and before start INVALID unless the cached
     * reminder is upcoming. With a snooze it is ON_SNOOZING for the snooze length from the snooze
     * time, otherwise ON_GOING within the start window or ON_MISSED. Any exception gives INVALID.
     */
    public ReminderStatus getStatus(Reminder reminder){
        ReminderStatus result = ReminderStatus.INVALID;
        try {
            long    times[]     =  getStoredTimes(reminder);
            long    startTime   = times[0];
            long    snoozeTime  = times[1];
            long    now         = System.currentTimeMillis();

            Calendar calc = Calendar.getInstance();
            calc.setTimeInMillis(now);

            int year  = calc.get(Calendar.YEAR);
            int month = calc.get(Calendar.MONTH);
            int dom   = calc.get(Calendar.DAY_OF_MONTH);
            int hour  = calc.get(Calendar.HOUR_OF_DAY);
            int minute= calc.get(Calendar.MINUTE);

            // Setting only up to the minute drops seconds and milliseconds, so status changes only
            // on minute boundaries; at 08:03:40, now becomes 08:03:00.
            calc.clear();
            calc.set(year,month,dom,hour,minute);

            now                     = calc.getTimeInMillis();
            boolean        testMode = ReminderPerformanceAct.ReminderSettings.isTestMode();
            // Test mode uses a 5-minute ring and 10-minute snooze; otherwise both come from
            // settings. With start 08:00 and a 5-minute ring, now 08:04 gives ON_GOING and 08:05
            // gives ON_MISSED.
            long        startFactory= testMode?5*60000:ReminderPerformanceAct.ReminderSettings.getSilenceAfter();
            long        snoozeFactory=  testMode?10*60000:ReminderPerformanceAct.ReminderSettings.getSnoozeLength();

            // A reminder with no stored schedule reads as {-1, -1}, lands in this branch and comes
            // out ON_MISSED.
            if (snoozeTime == -1) {
                boolean isOnGoing = now >= startTime&& now < (startTime + startFactory);
                if (isOnGoing) {
                    result = ReminderStatus.ON_GOING;
                } else if (now < startTime) {
                    result = ReminderStatus.INVALID;
                    // ON_COMING needs storage permission, readiness and the cached copy of the
                    // reminder; that cached copy, not the argument, is checked against the
                    // upcoming window.
                    if(PermissionHelper.of(this).request(-1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                        if(ReminderService.ready){
                            Reminder r = AppMain.getInstance().getCacheManager().getReminder(reminder.reminderId);
                            if(isUpcoming(r)){
                                 result=ReminderStatus.ON_COMING;
                            }
                        }
                    }
                } else {
                    result = ReminderStatus.ON_MISSED;
                }
            } else {
                boolean isSnoozing = now >= snoozeTime && now < (snoozeTime + snoozeFactory);
                if (isSnoozing) {
                    result = ReminderStatus.ON_SNOOZING;
                } else {
                    boolean isOnGoing = now >= startTime&& now < (startTime + startFactory);
                    if (isOnGoing) {
                        result = ReminderStatus.ON_GOING;
                    } else {
                        result = ReminderStatus.ON_MISSED;
                    }
                }
            }
        }
        catch (Exception e){
            return ReminderStatus.INVALID;
        }
        return result;
    }

    public void updateRingtone() {
        // If the player exists it is reset and reused; otherwise a new player is made.
        // Playback restarts only if an alarm was already ringing.
        Uri uri = ReminderPerformanceAct.ReminderSettings.getRingtoneUri();
        boolean isRing = ringing.get();
        if(player!= null)
            player.reset();
        else player = new MediaPlayer();

        if(uri !=null) {
            try {
                player.setDataSource(this, uri);
                player.prepare();
                player.setLooping(true);
                if(isRing)
                    player.start();
            }
            catch (IOException e){
                e.printStackTrace();
            }
        }
        else {
            // A null ringtone URI releases the player and leaves it null, so the loop skips sound.
            player.release();
            player = null;
        }
    }

    /**
     * Refines INVALID or ON_MISSED by the next occurrence: any occurrence still ahead, even beyond
     * the upcoming window, gives ON_COMING; -1 gives ON_MISSED; one already past gives INVALID.
     * ON_GOING, ON_SNOOZING and ON_COMING pass through unchanged.
     */
    public ReminderStatus resolveStatus(Reminder reminder){
        ReminderStatus  status          = getStatus(reminder);
        if (status == ReminderStatus.INVALID || status == ReminderStatus.ON_MISSED) {//提醒已失效或已过期时，按下一次提醒时间重新判断
            long nextTime = reminder.nextOccurrence();
            if (nextTime> System.currentTimeMillis()) {
                status = ReminderStatus.ON_COMING;
            } else {
                if(nextTime==-1)
                    status = ReminderStatus.ON_MISSED;
                else status = ReminderStatus.INVALID;
            }
        }
        return status;
    }

    /**
     * Public entry to reloadReminders, guarded by permission and readiness.
     */
    public void refreshReminders() {
        if (!PermissionHelper.of(this).request(-1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) { return; }
        if (!ReminderService.ready){ return; }
        reloadReminders();
    }

    /**
     * Size of the alert queue, taken as the smaller of the two map sizes.
     */
    public int getCount(){
        return Math.min(shownMap.size(),pendingIntents.size());
    }

    /**
     * True from the moment saveSchedule writes the id until removeStored or pruneStored deletes
     * it.
     */
    boolean isStored(Reminder reminder){
        return prefs.contains(reminder.reminderId);
    }

    /**
     * Unlike getStatus, compares the unrounded current time and includes the window's end. With no
     * stored times the start is -1, so the result is false.
     */
    boolean isInStartWindow(Reminder reminder) {
        long startTime [] = getStoredTimes(reminder);
        long now           = System.currentTimeMillis();
        long lWindow = startTime[0] + (ReminderPerformanceAct.ReminderSettings.isTestMode()?5*60000:ReminderPerformanceAct.ReminderSettings.getSilenceAfter());
        return now >= startTime[0] &&  now <= lWindow;
    }

    /**
     * With no snooze stored, the snooze time reads as -1 and the window ends just after it, so the
     * result is false.
     */
    boolean isInSnoozeWindow(Reminder reminder) {
        long snoozeTime []  = getStoredTimes(reminder);
        long now            = System.currentTimeMillis();
        long lWindow = snoozeTime[1] + (ReminderPerformanceAct.ReminderSettings.isTestMode()?10*60000:ReminderPerformanceAct.ReminderSettings.getSnoozeLength());
        return now >= snoozeTime[1] && now <= lWindow;
    }

    /**
     * Stores the current minute as the snooze time and that minute plus the snooze length as the
     * start, so getStatus gives ON_SNOOZING until the snooze ends and ON_GOING from then. Snoozing
     * at 08:02:30 with 10 minutes stores start 08:12 and snooze 08:02: 08:02 to 08:11 is snoozing
     * and ringing resumes at 08:12.
     */
    public void snooze(Reminder reminder) {
        Calendar calc = Calendar.getInstance();
        calc.setTimeInMillis(System.currentTimeMillis());

        int year  = calc.get(Calendar.YEAR);
        int month = calc.get(Calendar.MONTH);
        int dom   = calc.get(Calendar.DAY_OF_MONTH);
        int hour  = calc.get(Calendar.HOUR_OF_DAY);
        int minute= calc.get(Calendar.MINUTE);

        calc.clear();
        calc.set(year,month,dom,hour,minute);
        long    now         = calc.getTimeInMillis();
        long    snoozeTime  = now + (ReminderPerformanceAct.ReminderSettings.isTestMode()?600000:ReminderPerformanceAct.ReminderSettings.getSnoozeLength());
        saveSchedule(reminder, snoozeTime,now);
    }

    /**
     * Sets up the shared media and power handles, records the music stream volume, and starts the
     * notify thread that does all polling.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        AppMain app = AppMain.getInstance();
        // The tick service is started here, and again in onDestroy, whenever it is not running.
        if(!app.isServiceRunning("com.lorsalix.mamamia.service.TimeTickerService")) {
            app.startService(new Intent(app, TimeTickerService.class));
        }

        // The player, vibrator and wake lock are created only when absent, so a recreated service
        // reuses them; cancel stops any vibration left over.
        if(player == null) {
            Uri uri = ReminderPerformanceAct.ReminderSettings.getRingtoneUri();
            if(uri!=null)
                player = MediaPlayer.create(this, uri);
        }
        if(vibrator==null) {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        }
        vibrator.cancel();
        if(wakeLock==null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the loop acquires the lock while the
            // screen is off.
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        }

        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        ReminderPerformanceAct.ReminderSettings.saveVolume(am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The Handler is bound to the thread running onCreate, so the delayed wake-lock release
        // runs there rather than on the notify thread.
        final Handler handler = new Handler();
        notifyThread = new Thread("ReminderService_NotifyThd:: ") {
            @Override
            public void run() {
                super.run();
                // Permission is checked once; if refused, the thread never reloads and its loop
                // only sleeps.
                boolean granted = PermissionHelper.of(ReminderService.this).request(-1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                if(granted) {
                    // The flag is checked again under signalLock, and setReady sets it under the
                    // same lock before signalling, so a change between the two checks cannot be
                    // missed.
                    if(!ReminderService.ready){
                        try{
                            signalLock.lock();
                            if(!ReminderService.ready)
                                readyCondition.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        finally {signalLock.unlock();}
                    }
                    reloadReminders();
                }

                // The receiver is created only if onDestroy has not already dropped this thread,
                // so onDestroy either sees it and unregisters it or it is never made.
                synchronized (stateLock) {
                    if (notifyThread == this) {
                        receiver = new ReminderBroadcastReceiver();
                        registerReceiver(receiver,new IntentFilter("INIT"));
                    }
                }

                // Runs until onDestroy drops this thread.
                while (notifyThread == this) {
                    // Without permission each pass only sleeps a second; an interrupt falls
                    // through to the polling below.
                    if(!granted) {
                        try {
                            Thread.sleep(1000);
                            continue;
                        }
                        catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // While there are babies, the loop idles until the service is ready and the
                    // cache is loaded.
                    if(running.get() && babies.size()>0 && (!ReminderService.ready || !AppMain.getInstance().getCacheManager().isReady())) {
                        try {
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }
                    // Each pass recounts ringing reminders across every stored key, rebuilding
                    // entries and queueing alerts for reminders whose status changed.
                    ongoingCount = 0;
                    synchronized(stateLock) {
                        try {
                            for (Map.Entry entry : prefs.getAll().entrySet()) {
                                if (ReminderService.ready) {
                                    // update entries;
                                    Reminder reminder = AppMain.getInstance().getCacheManager().getReminder((String) entry.getKey());
                                    ReminderStatus sta = ReminderStatus.INVALID;
                                    if (reminder != null)
                                        sta = getStatus(reminder);

                                    if (sta == ReminderStatus.ON_GOING)
                                        ongoingCount++;

                                    // An INVALID reminder is recorded without an alert; any other
                                    // status calls registerAlert only when it is new or differs
                                    // from the previous pass, so a ringing alarm is queued once
                                    // per status change.
                                    if (reminder != null) {
                                        ReminderEntry newOne = new ReminderEntry(reminder);
                                        newOne.keyHash = reminder.reminderId.hashCode();
                                        newOne.status = sta;
                                        if (sta == ReminderStatus.INVALID) {
                                            entries.put(reminder.reminderId, newOne);
                                        }
                                        else if (!entries.containsKey(reminder.reminderId) || entries.get(entry.getKey()).status != sta) {
                                            entries.put(reminder.reminderId, newOne);
                                            registerAlert(newOne);
                                        }
                                    }
                                }
                            }
                        }
                        catch (Exception e){

                        }
                    }
                    // Runs every pass so a queued alert appears as soon as none is on screen.
                    showNextAlert();

                    // Sound, vibration and screen wake follow ongoingCount: any ringing reminder
                    // starts them and none stops them.
                    if (ongoingCount > 0) {
                        if (player != null && !player.isPlaying()) {
                            player.start();
                            ringing.set(true);
                        }
                        if (vibrator.hasVibrator() && (ReminderPerformanceAct.ReminderSettings.isTestMode() || ReminderPerformanceAct.ReminderSettings.isVibrate()) && !vibrating) {
                            // The pattern waits 1200 ms, vibrates 1000 ms, waits 1200 ms and
                            // vibrates 1000 ms; repeat index 0 loops it from the start until
                            // cancel.
                            long[] pattern = {1200, 1000, 1200, 1000};
                            vibrator.vibrate(pattern, 0);
                            vibrating = true;
                        } else if (!ReminderPerformanceAct.ReminderSettings.isTestMode() && !ReminderPerformanceAct.ReminderSettings.isVibrate()) {
                            // With vibration off in settings outside test mode, a running
                            // vibration is stopped even while the alarm rings.
                            vibrator.cancel();
                            vibrating = false;
                        }

                        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                        // When the screen is off, the wake lock turns it on and the Handler
                        // releases it 3 minutes later.
                        if (!pm.isScreenOn()) {
                            wakeLock.acquire();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    wakeLock.release();
                                }
                            }, 3 * 60 * 1000);
                        }
                    } else if (ongoingCount == 0) {
                        // pause rather than stop keeps the player prepared, so the next ring can
                        // start it again.
                        if (player != null) {
                            if (player.isPlaying()) player.pause();
                            ringing.set(false);
                        }
                        if (vibrating || !ReminderPerformanceAct.ReminderSettings.isVibrate()) {
                            vibrator.cancel();
                            vibrating = false;
                        }
                    }
                    // The toggle makes tickCount 1 on every second pass, so the reload below runs
                    // about every two seconds: a step from 0 to 1 reloads, one from 1 to 0 does
                    // not.
                    try {
                        Thread.sleep(1000);
                        notifyTick();
                        if(tickCount.get()==1) {
                            tickCount.set(0);
                        }
                        else tickCount.incrementAndGet();

                        if(granted && tickCount.get()==1 && ReminderService.ready) {
                               reloadReminders();
                        }
                    }
                    catch (InterruptedException e){
                        e.printStackTrace();
                    }
                }
            }
        };
        notifyThread.setDaemon(true);
        notifyThread.start();
    }

    /**
     * Clearing notifyThread under stateLock ends the loop at its next check and keeps the thread
     * from registering a receiver afterwards; the interrupt cuts a pending sleep short. Vibration
     * stops and the player is released here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AppMain app = AppMain.getInstance();
        if(!app.isServiceRunning("com.lorsalix.mamamia.service.TimeTickerService")) {
            app.startService(new Intent(app, TimeTickerService.class));
        }

        synchronized (stateLock) {
            if(notifyThread!=null) {
                notifyThread.interrupt();
                notifyThread = null;
            }

            if(receiver!=null)
                unregisterReceiver(receiver);
        }

        if (vibrator != null) {
            vibrator.cancel();
            vibrating = false;
        }

        if (player != null) {
            if(player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
    }

    /**
     * Gives bound clients the service instance and lets them add listeners.
     */
    public class ReminderBinder extends Binder {
        public ReminderService getService(){
            return ReminderService.this;
        }

        public void addListener(ReminderListener listener){
            listeners.add(listener);
        }
    }

    /**
     * Handles the per-reminder snooze and dismiss broadcasts registered in registerAlert; other
     * actions, including INIT, are ignored, as is every broadcast without permission or readiness.
     */
    public class ReminderBroadcastReceiver extends BroadcastReceiver {
        private static final String ACTION_DISMISS = "ReminderService.ReminderBroadcastReceiver.ACTION_DISMISS#";
        private static final String ACTION_SNOOZE = "ReminderService.ReminderBroadcastReceiver.ACTION_SNOOZE#";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!PermissionHelper.of(ReminderService.this).request(-1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) { return; }
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) { return; }
            if (!(action.startsWith(ACTION_DISMISS) || action.startsWith(ACTION_SNOOZE))) { return; }
            if(!ReminderService.ready) return;

            BabyManager mgr = AppMain.getInstance().getCacheManager();

            if (action.startsWith(ACTION_DISMISS)) {
                // The reminder id is whatever follows the prefix, matching the reminderId appended in
                // registerAlert.
                String rid = action.replace(ACTION_DISMISS, "");
                Reminder reminder = mgr.getReminder(rid);
                if (reminder != null) {
                    // A dismiss reschedules the reminder and tells listeners it is gone; an id no
                    // longer in the cache is ignored.
                    rescheduleReminder(reminder, false);
                    notifyRemoved(rid);
                }
            } else if (action.startsWith(ACTION_SNOOZE)) {
                String rid = action.replace(ACTION_SNOOZE, "");
                Reminder reminder = mgr.getReminder(rid);
                if (reminder != null) {
                    // A snooze replaces the stored schedule, so the loop sees ON_SNOOZING on its
                    // next pass.
                    ReminderService.this.snooze(reminder);
                    ReminderService.this.notifyRemoved(rid);
                }
            }
        }
    };
}
