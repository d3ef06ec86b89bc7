/*
 * Drives a once-a-second tick for keyed timer groups and keeps an ongoing notification while any
 * are active. Clients bind, register a SlotListener under a key with either one central slot or a
 * left/right pair, then enable slots; a daemon thread posts a message each second, and the handler
 * calls each enabled slot's listener and each TickCallback, then shows or cancels the
 * notification. Listeners, groups, states, callbacks and the count are static, so they outlive a
 * single service instance. The service also binds to ReminderService, whose count picks the
 * notification's tap target, and starts it on destroy when it is not running.
 */
package com.lorsalix.mamamia.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.PermissionHelper;
import com.lorsalix.mamamia.R;
import com.lorsalix.mamamia.act.MainAct;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TimeTickerService extends ForegroundBaseService
{
    /**
     * INVALID is what getPosition returns for a key with no state or no slot enabled yet; the
     * other three map to state codes 0, 1 and 2.
     */
    public enum Position
    {
        INVALID,
        CENTRAL,
        LEFT,
        RIGHT
    }

    /**
     * The enabled flag is read on every tick, so toggling it takes effect from the next second.
     */
    public class Slot
    {
        public boolean   enabled  = false;
        public Position  position;

        public Slot( Position p ) { position = p; }
    }

    public class SlotGroup
    {
        public String             key;
        public ArrayList<Slot>    slots         = new ArrayList<>();

        /**
         * Positions are fixed here: paired gives LEFT then RIGHT, otherwise a single CENTRAL slot.
         */
        public SlotGroup( String key, boolean paired )
        {
            this.key = key;
            if ( !paired )
            {
                slots.add( new Slot( Position.CENTRAL ) );
            }
            else
            {
                slots.add( new Slot( Position.LEFT ) );
                slots.add( new Slot( Position.RIGHT ) );
            }
        }
    }

    public interface SlotListener
    {
        void onTick( Slot slot );
    }

    public interface TickCallback
    {
        void onTick();
    }

    /**
     * Ticked after all slot listeners; clearAll keeps these, and only removeCallback or stop
     * removes them.
     */
    private static TreeMap<String,TickCallback>    callbacks      = new TreeMap<>();

    private static TreeMap<String,SlotListener>    listeners      = new TreeMap<>();
    private static TreeMap<String,SlotGroup>       groups         = new TreeMap<>();
    /**
     * Last enabled position per key: -1 until enableSlot runs, then 0 left, 1 right, 2 central;
     * disableSlot leaves it unchanged.
     */
    private static TreeMap<String,AtomicInteger>   states         = new TreeMap<>();
    /**
     * Shown in the notification title when no listener is registered; onCreate may load it from
     * the record count, and register, renameGroup and removeGroup overwrite it with the listener
     * count.
     */
    private static AtomicInteger                   count          = new AtomicInteger( 0 );

    private ReminderService reminderService;
    private ServiceConnection connection;

    private static NotificationManager        notificationManager;

    /**
     * Built during construction, so its no-arg Handler binds to the creating thread's Looper and
     * ticks run on the main thread, where services are created.
     */
    private TickHandler                       handler        = new TickHandler( this );
    private TimeTickerBinder                  binder         = new TimeTickerBinder();
    private Thread                            timer;

    private static class TickHandler extends Handler
    {
        /**
         * Weak, so a queued tick does not keep a destroyed service alive; once collected, ticks
         * are dropped.
         */
        private WeakReference<TimeTickerService>    service;

        private TickHandler( TimeTickerService service ) { this.service = new WeakReference<>( service ); }

        @Override
        public void handleMessage( Message msg )
        {
            super.handleMessage( msg );
            TimeTickerService s = service.get();
            if ( s != null )
            {
                s.notifyListeners();
                s.updateNotification();
            }
        }
    }

    public TimeTickerService()
    {

    }

    public class TimeTickerBinder extends Binder
    {
        public TimeTickerService getService() { return TimeTickerService.this; }

        /**
         * Replaces any listener under the key, but builds the group and state only on first
         * registration, so paired is ignored for a known key. Example: register("a", true, l1)
         * then register("a", false, l2) keeps LEFT and RIGHT and their enabled flags, and l2
         * receives the ticks.
         */
        public void register( String key, boolean paired, SlotListener listener )
        {
            TimeTickerService.listeners.put( key, listener );
            if ( TimeTickerService.groups.get( key ) == null )
            {
                SlotGroup group = new SlotGroup( key, paired );
                TimeTickerService.groups.put( key, group );
                TimeTickerService.states.put( key, new AtomicInteger( -1 ) );
            }
            TimeTickerService.count.set( listeners.size() );
        }
    }

    @Override
    public IBinder onBind( Intent intent )
    {
        return binder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        connection = new ServiceConnection() {

            @Override
            public void onServiceConnected( ComponentName name, IBinder binder ) {
                // Stays null until connected; showNotification treats null like a reminder count
                // of zero.
                ReminderService.ReminderBinder ctr = (ReminderService.ReminderBinder) binder;
                reminderService = ctr.getService();
            }

            @Override
            public void onServiceDisconnected( ComponentName name ) {
            }
        };

        bindService( new Intent( this, ReminderService.class ), connection, Context.BIND_AUTO_CREATE );

        AppMain appMain = AppMain.getInstance();
        String currentBabyId = appMain.getSettings().getString( "CURRENT_BABY_ID", "-1" );
        boolean permission = PermissionHelper.of( this ).request( -1, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE } );
        // The default "-1" means no stored id; the record count is loaded only when an id exists
        // and the permission request returns true.
        if ( currentBabyId.compareTo( "-1" ) != 0 && permission )
        {
            count.set( appMain.getCacheManager().countRecords( currentBabyId ) );
        }

        // Posts one message per second until interrupted in onDestroy. As a
        // daemon it does not keep the process alive.
        timer = new Thread( "TimeTickerService_Thread" )
        {
            @Override
            public void run()
            {
                super.run();
                while ( true )
                {
                    try
                    {
                        // Sleeping first makes the first tick arrive one second after start.
                        Thread.sleep( 1000 );
                        handler.sendMessage( Message.obtain() );
                    }
                    catch ( InterruptedException e )
                    {
                        return;
                    }
                }
            }
        };
        timer.setDaemon( true );
        timer.start();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if ( timer != null ) timer.interrupt();
        // Drops ticks already queued so no listener is called after the timer has been
        // interrupted.
        handler.removeCallbacksAndMessages( null );
        AppMain main = AppMain.getInstance();
        // Starting ReminderService before unbinding makes it a started service, so the unbind
        // below does not end it.
        if ( !main.isServiceRunning( "com.lorsalix.mamamia.service.ReminderService" ) )
            main.startService( new Intent( main, ReminderService.class ) );

        if ( connection != null ) unbindService( connection );
    }

    private void notifyListeners()
    {
        // TreeMap iterates in key order, so listeners tick sorted by key; a key without a group is
        // skipped, and a pair with both slots enabled gets two onTick calls per second.
        for ( Map.Entry<String,SlotListener> entry : listeners.entrySet() )
        {
            String key = entry.getKey();
            SlotGroup group = groups.get( key );
            if ( null != group ) {
                for (Slot slot : group.slots) {
                    if (slot.enabled) {
                        entry.getValue().onTick(slot);
                    }
                }
            }
        }

        for ( Map.Entry<String,TickCallback> entry : callbacks.entrySet() )
            entry.getValue().onTick();
    }

    private void updateNotification()
    {
        // Example: no listeners but a record count of 2 still shows the notification, titled with
        // 2.
        if ( listeners.size() == 0 && count.get() == 0 )
        {
            cancelNotification();
        }
        else
        {
            showNotification();
        }
    }

    private void showNotification()
    {
        if ( null == notificationManager )
        {
            notificationManager = (NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE );
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder( this );
        Intent intent = new Intent( this, MainAct.class );
        intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );

        PendingIntent pendingIntent = null;
        // Shadows the static count; the title falls back to the static value only when this is
        // zero.
        int count = listeners.size();
        // No bound ReminderService or zero reminders opens MainAct; otherwise the package's
        // launcher activity is targeted.
        if ( reminderService == null || reminderService.getCount() == 0 ) {
            pendingIntent = PendingIntent.getActivity( this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );

        } else {

            // While reminders are active, open the launcher activity instead of the main screen
            try {
                PackageInfo pi = getPackageManager().getPackageInfo( getPackageName(), 0 );

                Intent queryIntent = new Intent( Intent.ACTION_MAIN, null );
                queryIntent.addCategory( Intent.CATEGORY_LAUNCHER );
                queryIntent.setPackage( pi.packageName );

                List<ResolveInfo> apps = getPackageManager().queryIntentActivities( queryIntent, 0 );
                // On an empty result next() throws, the catch prints it, and the notification is
                // built with a null content intent.
                ResolveInfo ri = apps.iterator().next();
                if ( ri != null ) {
                    String packageName = ri.activityInfo.packageName;
                    String className = ri.activityInfo.name;

                    Intent contentIntent = new Intent( Intent.ACTION_MAIN );
                    contentIntent.addCategory( Intent.CATEGORY_LAUNCHER );
                    int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
                    contentIntent.setFlags( flags );

                    ComponentName cn = new ComponentName( packageName, className );

                    contentIntent.setComponent( cn );
                    pendingIntent = PendingIntent.getActivity( this, 0, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT );
                }

            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }

        // With 3 listeners the title is "3 " plus the record_on_going text; with none, the
        // AtomicInteger's value is printed instead.
        builder.setColor( getResources().getColor( R.color.themePurple ) ).setSmallIcon( R.drawable.ic_launcher_notify ).setContentTitle( ( count == 0 ? TimeTickerService.count : count ) + " " + getResources().getString( R.string.record_on_going ) ).setWhen( System.currentTimeMillis() ).setShowWhen( true ).setGroup( "TimeTickerService_KEY_NOTIFY_GROUP" ).setContentIntent( pendingIntent ).setOngoing( true ).setAutoCancel( false ).setPriority( NotificationCompat.PRIORITY_MAX );
        // Before Jelly Bean the builder's getNotification is used in place of build.
        Notification notification = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? builder.build() : builder.getNotification();

        // The fixed id 123 makes each tick replace the same notification, and cancelNotification
        // removes it by that id.
        notificationManager.notify( 123, notification );
    }

    private void cancelNotification()
    {
        if ( null == notificationManager )
        {
            notificationManager = (NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE );
        }

        notificationManager.cancel( 123 );
    }

    public void clearAll()
    {
        // Leaves callbacks and the notification; with listeners empty and count zero, the next
        // tick cancels it.
        listeners.clear();
        groups.clear();
        states.clear();
        count.set( 0 );
    }

    // Stops every running timer: groups, listeners and tick callbacks go, and so does the notification.
    public void stop()
    {
        clearAll();
        callbacks.clear();
        cancelNotification();
    }

    public void setCount( int count )
    {
        // count is static, so this sets the shared value, which the next register, rename or
        // remove overwrites.
        this.count.set( count );
    }

    public void removeCallback( String key )
    {
        callbacks.remove( key );
    }

    public void addCallback( String key, TickCallback tcb )
    {
        callbacks.put( key, tcb );
    }

    /**
     * Example: on a pair, enabling LEFT then RIGHT leaves both enabled with state 1, so
     * getPosition returns RIGHT; with no state stored, the slot is enabled and the method returns.
     */
    public void enableSlot( String key, Position position )
    {
        if ( null != groups.get( key ) )
        {
            for ( Slot slot : groups.get( key ).slots )
            {
                if ( slot.position == position )
                {
                    slot.enabled = true;
                    if ( null != states.get( key ) )
                    {
                        if ( position == Position.LEFT )
                            states.get( key ).set( 0 );
                        else if ( position == Position.RIGHT )
                            states.get( key ).set( 1 );
                        else if ( position == Position.CENTRAL )
                            states.get( key ).set( 2 );
                    }
                    else
                        return;
                }
            }
        }
    }

    // Move the listener, slot group and state registered under oldKey to newKey
    public void renameGroup( String oldKey, String newKey )
    {
        SlotListener listener = listeners.remove( oldKey );
        // If oldKey is absent, newKey is mapped to null in each map; an existing entry under
        // newKey is replaced.
        listeners.put( newKey, listener );

        SlotGroup group = groups.remove( oldKey );
        groups.put( newKey, group );

        AtomicInteger state = states.remove( oldKey );
        states.put( newKey, state );

        count.set(listeners.size());
    }

    // Remove the listener, slot group and state registered under the given key
    public void removeGroup( String key )
    {
        listeners.remove( key );
        groups.remove( key );

        states.remove( key );
        // The count becomes the listener count, replacing any value loaded from records in
        // onCreate.
        count.set(listeners.size());
    }

    public void disableSlot( String key, Position position )
    {
        if ( null != groups.get( key ) )
        {
            for ( Slot slot : groups.get( key ).slots )
            {
                if ( slot.position == position )
                {
                    // The stored state keeps the last enabled position, so getPosition is
                    // unaffected.
                    slot.enabled = false;
                }
            }
        }
    }

    public ArrayList<Slot> getSlots( String key )
    {
        // Returns the group's own list, so changing its slots changes what is ticked; null for an
        // unknown key.
        return groups.get( key ) == null ? null : groups.get( key ).slots;
    }

    public boolean isSlotEnabled( String key, Position position )
    {
        if ( null != groups.get( key ) )
        {
            for ( Slot slot : groups.get( key ).slots )
            {
                if ( slot.position == position )
                {
                    // Each group has one slot per position, so the first match decides.
                    return slot.enabled;
                }
            }
        }
        return false;
    }

    public Position getPosition( String key )
    {
        // Decodes the stored state: 0 LEFT, 1 RIGHT, 2 CENTRAL; -1 or a missing key gives INVALID.
        return states == null ? Position.INVALID : states.get( key ) == null ? Position.INVALID : states.get( key ).get() == 0 ? Position.LEFT : states.get( key ).get() == 1 ? Position.RIGHT : states.get( key ).get() == 2 ? Position.CENTRAL : Position.INVALID;
    }
}
