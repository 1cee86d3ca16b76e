// Stand-in for the tun device, which Robolectric (the Android host here) cannot create: a
// shadow of VpnService.Builder that records what the app asks for and whose establish() opens a
// plain temporary file as the tun's descriptor. Listed in robolectric.properties.
package com.jalravel.duality.host;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    /** What a tun was built with, and its descriptor once established. */
    public static final class Tun {
        public String session;
        public final List<String> addresses = new ArrayList<>();
        public final List<String> routes = new ArrayList<>();
        public final List<String> dnsServers = new ArrayList<>();
        public final List<String> searchDomains = new ArrayList<>();
        public final List<String> disallowedApps = new ArrayList<>();
        public int mtu;
        public boolean bypassAllowed;
        public ParcelFileDescriptor descriptor;
    }

    /** Every tun established since the last clear, oldest first. */
    public static final List<Tun> established = new ArrayList<>();

    @RealObject private VpnService.Builder realBuilder;
    private final Tun tun = new Tun();

    @Implementation
    protected VpnService.Builder setSession(String session) {
        tun.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        tun.addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        tun.routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    /** As on a device, only a numeric address is taken. */
    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        if (!address.matches("[0-9.]+|.*:.*")) throw new IllegalArgumentException("Not a numeric address: " + address);
        tun.dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addSearchDomain(String domain) {
        tun.searchDomains.add(domain);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        tun.mtu = mtu;
        return realBuilder;
    }

    /** As on a device, a package that is not installed cannot be excluded. */
    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        tun.disallowedApps.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder allowBypass() {
        tun.bypassAllowed = true;
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File device = File.createTempFile("tun", null, RuntimeEnvironment.getTempDirectory().createIfNotExists("tun").toFile());
        tun.descriptor = ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
        synchronized (established) {
            established.add(tun);
        }
        return tun.descriptor;
    }
}
