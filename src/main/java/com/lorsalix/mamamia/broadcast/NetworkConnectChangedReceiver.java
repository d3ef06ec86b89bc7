/*
 * Turns connectivity-change broadcasts into a callback. On each CONNECTIVITY_ACTION intent it
 * reads the current network type through NetworkUtils. It hands that type to the listener taken
 * from ReceiverListeners.networkListener.
 */
package com.lorsalix.mamamia.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.lorsalix.mamamia.util.ReceiverListeners;
import com.lorsalix.mamamia.util.NetworkUtils;

public class NetworkConnectChangedReceiver extends BroadcastReceiver
{
    public OnNetworkChangedListener listener;

    public NetworkConnectChangedReceiver()
    {
        // The listener is read once, at construction, so a listener assigned to ReceiverListeners
        // later is not seen by this instance.
        listener = ReceiverListeners.networkListener;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
        {
            return;
        }

        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
        {
            int networkType = NetworkUtils.getNetworkType(context);

            if (listener != null)
            {
                listener.onNetworkChanged(networkType);
            }
        }
    }

    public interface OnNetworkChangedListener
    {
        void onNetworkChanged(int networkType);
    }
}
