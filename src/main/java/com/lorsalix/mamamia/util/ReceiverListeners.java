package com.lorsalix.mamamia.util;

import com.lorsalix.mamamia.broadcast.NetworkConnectChangedReceiver;

/**
 * Listeners that broadcast receivers built by the system pick up at construction.
 */
public class ReceiverListeners
{
    public static NetworkConnectChangedReceiver.OnNetworkChangedListener networkListener;
}
