// Stand-in for the libXray Go binding (Xray core + tun2socks), which no registry serves: see LibXray.
package libXray;

/** Settings for tun2socks: the tun device, the SOCKS proxy it forwards to, MTU and log level. */
public class Tun2SocksConfig {
    public long mtu;
    public String proxy;
    public String device;
    public String logLevel;
}
