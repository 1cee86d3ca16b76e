// Part of the tun stand-in (see ShadowTunBuilder): Robolectric's ParcelFileDescriptor cannot hand
// its raw descriptor over. This shadow keeps a detached descriptor by its number until adoptFd
// takes it back, so that whoever holds the number owns it. Listed in robolectric.properties.
package com.jalravel.duality.host;

import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunFileDescriptor extends ShadowParcelFileDescriptor {
    /** Descriptors that were detached and not adopted back, by number. */
    public static final Map<Integer, ParcelFileDescriptor> detached = new ConcurrentHashMap<>();

    @RealObject private ParcelFileDescriptor descriptor;
    private boolean isDetached;

    @Implementation
    protected int detachFd() {
        int fd = getFd();
        isDetached = true;
        detached.put(fd, descriptor);
        return fd;
    }

    @Implementation
    protected static ParcelFileDescriptor adoptFd(int fd) {
        ParcelFileDescriptor descriptor = detached.remove(fd);
        if (descriptor == null) throw new IllegalArgumentException("fd " + fd + " was not detached");
        ((ShadowTunFileDescriptor) Shadow.extract(descriptor)).isDetached = false;
        return descriptor;
    }

    /** A detached descriptor is no longer this object's to close. */
    @Implementation
    @Override
    protected void close() throws IOException {
        if (!isDetached) super.close();
    }
}
