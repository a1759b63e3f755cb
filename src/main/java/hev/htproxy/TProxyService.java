/*
 * Static JNI entry points into the hev-socks5-tunnel native library.
 */
package hev.htproxy;

public final class TProxyService {
    public static final int DEFAULT_VALUE = 0;

    public static native long[] TProxyGetStats();

    public static native boolean TProxyIsRunning();

    public static native boolean TProxyStartService(String configPath, int fd);

    public static native boolean TProxyStopService();

    private TProxyService() {
    }

    static {
        // Runs once at class initialization; if the library is missing, it throws before any
        // native call.
        System.loadLibrary("hev-socks5-tunnel");
    }
}
