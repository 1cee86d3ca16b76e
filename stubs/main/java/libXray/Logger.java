// Stand-in for the libXray Go binding (Xray core + tun2socks), which no registry serves: see LibXray.
package libXray;

/** Hears what the core does. */
public interface Logger {
    void log(String message);
}
