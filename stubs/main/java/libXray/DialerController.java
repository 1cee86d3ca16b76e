// Stand-in for the libXray Go binding (Xray core + tun2socks), which no registry serves: see LibXray.
package libXray;

/** Lets the core ask the app to protect a socket from the tun before it dials. */
public interface DialerController {
    boolean protectFd(long fd);
}
