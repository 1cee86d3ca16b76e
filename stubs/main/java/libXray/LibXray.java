// Stand-in for the libXray Go binding (the Xray core and tun2socks), which no registry serves.
// It moves no traffic: it checks what it is given and keeps the state that a real core would
// report; tun2socks owns the tun descriptor that it is given until it stops. Calls answer "" for
// success and an error text otherwise, as the binding does.
package libXray;

import android.os.ParcelFileDescriptor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LibXray {
    private static boolean xrayRunning;
    private static boolean tun2SocksRunning;
    private static long tunFd = -1;
    private static String assetsPath;
    private static Logger logger;
    private static DialerController dialerController;
    private static DialerController listenerController;

    private LibXray() {}

    private static String log(String message) {
        if (logger != null) logger.log(message);
        return message;
    }

    /** "" when the file holds a JSON config with outbounds, else what is wrong with it. */
    private static String checkConfig(String configPath) {
        try {
            String text = new String(Files.readAllBytes(Paths.get(configPath)), StandardCharsets.UTF_8);
            JSONArray outbounds = new JSONObject(text).optJSONArray("outbounds");
            if (outbounds == null || outbounds.length() == 0) return "config has no outbounds";
            return "";
        } catch (java.io.IOException e) {
            return "cannot read config " + configPath + ": " + e;
        } catch (org.json.JSONException e) {
            return "config is not JSON: " + e.getMessage();
        }
    }

    public static synchronized void initXray(String path) {
        assetsPath = path;
        log("init assets " + path);
    }

    public static synchronized String runXray(String geoDir, String configPath, long maxMemory) {
        if (xrayRunning) return log("xray is already running");
        String error = checkConfig(configPath);
        if (!error.isEmpty()) return log(error);
        xrayRunning = true;
        log("xray started with " + configPath);
        return "";
    }

    public static synchronized String stopXray() {
        xrayRunning = false;
        log("xray stopped");
        return "";
    }

    public static String testXray(String geoDir, String configPath) {
        return log(checkConfig(configPath));
    }

    public static String xrayVersion() {
        return "libXray stand-in";
    }

    public static synchronized String initLogger(Logger value) {
        logger = value;
        log("logger set");
        return "";
    }

    public static synchronized boolean isRunning() {
        return xrayRunning;
    }

    public static synchronized String registerListenerController(DialerController controller) {
        listenerController = controller;
        return "";
    }

    public static synchronized String registerDialerController(DialerController controller) {
        dialerController = controller;
        return "";
    }

    public static synchronized String startTun2Socks(Tun2SocksConfig config, long fd) {
        if (!xrayRunning) return log("tun2socks needs a running xray core");
        if (config.proxy == null || config.proxy.isEmpty()) return log("tun2socks needs a proxy");
        if (config.device == null || config.device.isEmpty()) return log("tun2socks needs a device");
        tun2SocksRunning = true;
        tunFd = fd;
        log("tun2socks started on " + config.device + " via " + config.proxy);
        return "";
    }

    public static synchronized String stopTun2Socks() {
        tun2SocksRunning = false;
        if (tunFd >= 0) {
            try {
                ParcelFileDescriptor.adoptFd((int) tunFd).close();
            } catch (Exception e) {
                log("tun2socks could not close fd " + tunFd + ": " + e);
            }
            tunFd = -1;
        }
        log("tun2socks stopped");
        return "";
    }

    /** The stand-in moves no traffic, so it has no counters to report. */
    public static String queryStats(String server, String dir) {
        return "";
    }

    public static synchronized String getStatus() {
        return "xray=" + xrayRunning + ",tun2socks=" + tun2SocksRunning;
    }

    public static String customUUID(String text) {
        return UUID.nameUUIDFromBytes(text.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
