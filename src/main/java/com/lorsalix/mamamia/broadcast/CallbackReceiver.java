package com.lorsalix.mamamia.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands every broadcast it is registered for on to its listener.
 */
public class CallbackReceiver extends BroadcastReceiver
{
    public interface Listener
    {
        void onBroadcast();
    }

    private final Listener listener;

    public CallbackReceiver(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        listener.onBroadcast();
    }
}
