/*
 * Stand-in for the native library hev-socks5-tunnel (not part of the app), which no package
 * registry serves: a shadow of the app's own JNI binding hev.htproxy.TProxyService, whose
 * System.loadLibrary does nothing in Robolectric. A start succeeds when the config file it is
 * given is readable and the descriptor valid; it then reads the packets written to that descriptor
 * and counts them, and reports running until stopped. It forwards nothing: what the network
 * answers is handed to it by a run (answer()), and it writes that to the descriptor as the engine
 * does with a reply.
 */
package vpnhost;

import hev.htproxy.TProxyService;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TProxyService.class)
public class HevEngineShadow {
    private static volatile boolean running;
    private static volatile FileDescriptor descriptor;
    private static final long[] stats = new long[2];

    /** Packets and bytes read since the first start. */
    @Implementation
    protected static long[] TProxyGetStats() {
        synchronized (stats) { return stats.clone(); }
    }

    @Implementation
    protected static boolean TProxyIsRunning() {
        return running;
    }

    @Implementation
    protected static synchronized boolean TProxyStartService(String configPath, int fd) {
        if (running || configPath == null || !new File(configPath).canRead() || fd < 0 || !new File("/proc/self/fd/" + fd).exists()) return false;
        FileDescriptor given = new FileDescriptor();
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            field.setInt(given, fd);
        } catch (ReflectiveOperationException e) {
            return false;
        }
        descriptor = given;
        running = true;
        // The descriptor stays the caller's to close; a read in progress at a stop is left to end
        // with the next packet, and its packet is not counted.
        Thread reader = new Thread(() -> {
            byte[] packet = new byte[65535];
            FileInputStream in = new FileInputStream(given);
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

    @Implementation
    protected static synchronized boolean TProxyStopService() {
        boolean was = running;
        running = false;
        return was;
    }

    /** Writes one IP packet to the running engine's descriptor, as a reply from the network. */
    public static synchronized void answer(byte[] packet) throws IOException {
        if (!running) throw new IOException("engine not running");
        new FileOutputStream(descriptor).write(packet);
    }
}
