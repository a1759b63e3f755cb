/*
 * Stand-in for the native engine of the hev-socks5-tunnel library, which no package registry
 * serves (not part of the app). It lets the app's code run: a start succeeds when the config
 * file it is given is readable and the descriptor valid; it then reads the packets written to
 * that descriptor and counts them, and reports running until stopped. It forwards nothing.
 */
package hev.htproxy;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;

public final class TProxyService {
    private static volatile boolean running;
    private static final long[] stats = new long[2];

    /** Packets and bytes read since the first start. */
    public static long[] TProxyGetStats() {
        synchronized (stats) { return stats.clone(); }
    }

    public static boolean TProxyIsRunning() {
        return running;
    }

    public static synchronized boolean TProxyStartService(String str, int i) {
        if (running || str == null || !new File(str).canRead() || i < 0 || !new File("/proc/self/fd/" + i).exists()) return false;
        FileDescriptor descriptor = new FileDescriptor();
        try {
            Field fd = FileDescriptor.class.getDeclaredField("fd");
            fd.setAccessible(true);
            fd.setInt(descriptor, i);
        } catch (ReflectiveOperationException e) {
            return false;
        }
        running = true;
        // The descriptor stays the caller's to close; a read in progress at a stop is left to end
        // with the next packet, and its packet is not counted.
        Thread reader = new Thread(() -> {
            byte[] packet = new byte[65535];
            FileInputStream in = new FileInputStream(descriptor);
            try {
                while (running) {
                    int n = in.read(packet);
                    if (n < 0 || !running) break;
                    synchronized (stats) { stats[0]++; stats[1] += n; }
                }
            } catch (IOException ignored) {
            }
        }, "hev-stand-in");
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    public static synchronized boolean TProxyStopService() {
        boolean was = running;
        running = false;
        return was;
    }

    private TProxyService() {
    }
}
