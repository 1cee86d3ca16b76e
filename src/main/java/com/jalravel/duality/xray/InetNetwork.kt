package com.jalravel.duality.xray

import java.net.InetAddress

/** An IP network: an address and its prefix length, e.g. 0.0.0.0/0. */
data class InetNetwork(val address: InetAddress, val prefixLength: Int)
