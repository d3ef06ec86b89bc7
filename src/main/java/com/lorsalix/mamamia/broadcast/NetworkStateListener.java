package com.lorsalix.mamamia.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.lorsalix.mamamia.service.CloudSyncService;
import com.lorsalix.mamamia.service.PictureSyncService;
import com.lorsalix.mamamia.util.NetworkUtils;

/**
 * Registered by CloudSyncService: when a network comes up, both sync services run a pass at once
 * instead of waiting out their interval.
 */
public class NetworkStateListener extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())
                && NetworkUtils.getNetworkType(context) != -1) {
            CloudSyncService.setPendingSync(true);
            PictureSyncService.requestPictureSync();
        }
    }
}
