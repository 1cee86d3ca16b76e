/*
 * Replays one network event on a NetworkChangeMonitor when run: operation 0 reports the stored
 * network as available, and any other value, negative included, reports it as lost.
 */
package com.jalravel.duality.xray;

import android.net.Network;

public final class NetworkChangeRunnable implements Runnable {
    public final int operation;
    public final NetworkChangeMonitor monitor;
    public final Network network;

    public NetworkChangeRunnable(NetworkChangeMonitor monitor, Network network, int operation) {
        this.operation = operation;
        this.monitor = monitor;
        this.network = network;
    }

    @Override
    public final void run() {
        switch (operation) {
            case 0:
                NetworkChangeMonitor.onNetworkAvailable(monitor, network);
                return;

             default:
                 NetworkChangeMonitor.onNetworkLost(monitor, network);
        }
    }
}
