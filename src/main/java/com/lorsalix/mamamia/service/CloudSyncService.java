/*
 * Runs one worker thread that calls SyncManager.startSync about once a minute while auto sync is
 * on, or at once when a request is pending, linked to callers only by the static volatile flags.
 * onCreate starts the worker and registers a connectivity receiver whose listener raises requests
 * here and in PictureSyncService; onDestroy stops and joins the worker before unregistering. A
 * pass runs only once the app cache is ready and AppConfig.currentAccount is non-empty and equals
 * the stored current account.
 */
package com.lorsalix.mamamia.service;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.lorsalix.mamamia.AppConfig;
import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.broadcast.NetworkConnectChangedReceiver;
import com.lorsalix.mamamia.sync.NamedThread;
import com.lorsalix.mamamia.sync.SyncManager;
import com.lorsalix.mamamia.util.ReceiverListeners;

public class CloudSyncService extends ForegroundBaseService
{
    private static CloudSyncThread syncThread;

    /**
     * True only while startSync runs on the worker; setPendingSync reads it to drop requests made
     * during a sync.
     */
    private static volatile boolean syncing = false;
    /**
     * When false and no request is pending, the worker only polls the flags once a second.
     */
    private static volatile boolean autoSync = true;
    /**
     * Starts true so the first eligible pass syncs without waiting out the interval; the worker
     * clears it after each pass.
     */
    private static volatile boolean pendingSync = true;

    private static NetworkConnectChangedReceiver connectivityReceiver = null;

    public CloudSyncService() { }

    public static void setAutoSync( boolean b ) { autoSync = b; }
    public static void setEnabled( boolean b ) { setAutoSync( b ); }
    public static void setFullSync( boolean b ) { setPendingSync( b ); }

    public static void setPendingSync( boolean b )
    {
        // A request made during a sync is ignored, since the worker clears pendingSync once
        // startSync returns.
        if ( syncing ) return;
        pendingSync = b;
    }

    @Override
    public IBinder onBind( Intent intent ) {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        syncThread = new CloudSyncThread( "CloudSyncThread" );
        syncThread.start();

        IntentFilter filter = new IntentFilter();
        filter.addAction( ConnectivityManager.CONNECTIVITY_ACTION );
        // Back on a network, both sync services run a pass at once instead of waiting out their
        // interval. Set before the receiver is built, since its constructor reads it.
        ReceiverListeners.networkListener = new NetworkConnectChangedReceiver.OnNetworkChangedListener() {
            @Override
            public void onNetworkChanged( int networkType ) {
                // Type -1 is skipped, so only a change to some other network type raises the
                // requests.
                if ( networkType != -1 ) {
                    setPendingSync( true );
                    PictureSyncService.requestPictureSync();
                }
            }
        };
        connectivityReceiver = new NetworkConnectChangedReceiver();
        getApplicationContext().registerReceiver( connectivityReceiver, filter );
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The flag is set before joining: the worker checks it in its 10 ms wait and before
        // syncing, so join returns once a running sleep or startSync ends.
        syncThread.requestStop();
        syncThread.awaitFinish();
        getApplicationContext().unregisterReceiver( connectivityReceiver );
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        return super.onStartCommand(intent, flags, startId);
    }

    private class CloudSyncThread extends NamedThread
    {
        public CloudSyncThread( String name )
        {
            super( name );
        }

        private volatile boolean stopRequested = false;

        public void requestStop()
        {
            stopRequested = true;
        }

        public void awaitFinish()
        {
            // An interrupt retries the join recursively, so this returns only after the worker has
            // ended.
            try { join(); } catch ( InterruptedException e ){ e.printStackTrace(); awaitFinish(); }
        }

        @Override
        public void run()
        {
            super.run();
            while ( !stopRequested )
            {                
                // If this sleep throws, control falls through into the wait below instead of
                // looping back.
                if ( !autoSync && !pendingSync )
                {
                    try { Thread.sleep( 1000 ); continue; } catch ( Exception e ) { e.printStackTrace(); }
                }
                
                try
                {
                    // Wait up to 60 seconds between automatic syncs; a pending sync request ends the wait early
                    // If current account can't sync, skip till next interval
                    for ( int i = 0; i < 6000; i++ ) {
                        // Waits only while auto sync is on and nothing is pending; with auto sync
                        // off but a request pending it breaks at once.
                        if ( ( autoSync && !pendingSync ) && !stopRequested )
                            Thread.sleep( 10 );
                        else
                            break;
                    }

                    // A skipped pass leaves pendingSync set, so the request is tried again on the
                    // next pass.
                    if ( ( !autoSync && !pendingSync ) || !AppMain.getInstance().isCacheReady() || AppConfig.currentAccount == null || AppConfig.currentAccount.isEmpty() || !AppConfig.currentAccount.equals( SettingsStore.getInstance().getString( "SETTING_KEY_CUR_ACCOUNT", "") ) ) {
                        continue;
                    }

                    if ( SyncManager.getInstance().isSyncing() ) continue;

                } catch ( Exception e ) {
                    // A failed check is printed and control falls through to the stop check and
                    // the sync attempt below.
                    try {
                        e.printStackTrace();
                    } catch ( Exception e1 ) {
                        e1.printStackTrace();
                        continue;
                    }
                }

                // A request still pending when the service stops stays for the next service.
                if ( stopRequested ) break;

                try
                {
                    if ( ( autoSync || pendingSync ) && !SyncManager.getInstance().isSyncing() )
                    {
                        syncing = true;
                        try {
                            SyncManager.getInstance().startSync();
                        } finally {
                            // Reset in finally so a throwing startSync does not leave later
                            // setPendingSync calls ignored.
                            syncing = false;
                        }
                    }
                    // Cleared even when SyncManager was already syncing and nothing started; if
                    // startSync throws, this is skipped and the request stays.
                    pendingSync = false;
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
