/*
 * Runs one worker thread that calls SyncManager.syncPictures when a one-shot upload request is
 * set, or every five minutes while periodic sync is enabled. A pass also needs a network, a ready
 * app cache, a non-empty current account equal to the stored one, and a stored token for it.
 * requestPictureSync sets the one-shot flag, as CloudSyncService's network listener does on
 * reconnect; onDestroy stops and joins the worker.
 */
package com.lorsalix.mamamia.service;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.lorsalix.mamamia.AppConfig;
import com.lorsalix.mamamia.AppMain;
import com.lorsalix.mamamia.SettingsStore;
import com.lorsalix.mamamia.sync.AccountStore;
import com.lorsalix.mamamia.sync.NamedThread;
import com.lorsalix.mamamia.util.NetworkUtils;
import com.lorsalix.mamamia.sync.SyncManager;

public class PictureSyncService extends ForegroundBaseService
{
    private static PictureSyncThread syncThread;

    /**
     * Periodic mode: the worker never clears it, so syncs repeat each wait interval while it stays
     * true.
     */
    private static volatile boolean pendingSync = true;
    /**
     * One-shot request: cuts the wait short and is cleared after a pass that meets every
     * condition.
     */
    private static volatile boolean uploadPending = true;

    private Context context;

    /**
     * Counts 10 ms steps: 30000 × 10 ms = 300 s between periodic syncs.
     */
    final int waitInterval = 30000;

    public PictureSyncService()
    {
    }

    public static void requestPictureSync() { uploadPending = true; }
    public static void setPendingSync( boolean b ) { pendingSync = b; }
    public static void setEnabled( boolean b ) { setPendingSync( b ); }

    @Override
    public IBinder onBind( Intent intent ) {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        context = this;
        syncThread = new PictureSyncThread( "PictureSyncThread" );
        syncThread.start();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The flag is checked in the 10 ms wait, so join returns once a running sleep or sync call
        // ends.
        syncThread.requestStop();
        syncThread.awaitFinish();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        return super.onStartCommand(intent, flags, startId);
    }

    private class PictureSyncThread extends NamedThread {

        private PictureSyncThread( String name ) {
            super( name );
        }

        private volatile boolean stopRequested = false;

        private void requestStop()
        {
            stopRequested = true;
        }

        private void awaitFinish()
        {
            // An interrupt retries the join, so this returns only after the worker ends.
            try { join(); } catch ( InterruptedException e ){ e.printStackTrace(); awaitFinish(); }
        }

        @Override
        public void run()
        {
            super.run();

            while ( !stopRequested )
            {
                if ( !pendingSync && !uploadPending )
                {
                    try { Thread.sleep( 1000 ); continue; } catch ( Exception e ) { e.printStackTrace(); }
                }

                try
                {
                    for ( int i = 0; i < waitInterval; ++i ) {
                        // Example: pendingSync true and uploadPending false waits the full 300 s;
                        // an upload request ends the wait within 10 ms.
                        if ( uploadPending || !pendingSync || stopRequested )
                            break;

                        Thread.sleep( 10 );
                    }

                    if ( stopRequested ) break;

                    // If any condition fails, both flags stay as they are and the next pass tries
                    // again.
                    if ( ( pendingSync || uploadPending ) && NetworkUtils.getNetworkType( context ) != -1 && AppMain.getInstance().isCacheReady() && AppConfig.currentAccount != null && !AppConfig.currentAccount.isEmpty() && AppConfig.currentAccount.equals( SettingsStore.getInstance().getString( "SETTING_KEY_CUR_ACCOUNT", "") ) && !TextUtils.isEmpty( AccountStore.getToken( AppConfig.currentAccount) ) )
                    {

                        if ( pendingSync || uploadPending ) {

                            if ( !SyncManager.getInstance().isPictureSyncing() ) {
                                SyncManager.getInstance().syncPictures();
                            }
                            // Cleared even when a picture sync was already running and no new one
                            // started.
                            uploadPending = false;
                        }
                    }

                } catch ( Exception e ) {
                    e.printStackTrace();
                }
            }
        }
    }
}
