package com.jalravel.duality.xray;

import android.net.Network;

import kotlin.jvm.functions.Function1;

public final class VpnServiceFunction implements Function1 {
    public final int operation;
    public final DualityVpnService service;

    public VpnServiceFunction(DualityVpnService service, int operation) {
        this.operation = operation;
        this.service = service;
    }

    /**
     * 0 passes p1 as a Network to handleNetwork. Any other value passes it as a String to
     * handleStatus.
     */
    @Override
    public final Object invoke(Object p1) {
        switch (operation) {
            case 0:
                // The handler's return value is returned unchanged. A p1 of the wrong type throws
                // ClassCastException.
                return DualityVpnService.handleNetwork(service, (Network) p1);

             default:
                 return DualityVpnService.handleStatus(service, (String) p1);
        }
    }
}
